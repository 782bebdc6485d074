package net.ixnerix.j2me;

/**
 * A message that goes through the relay: a list of elements.
 */
public final class Message {
	private final Element[] elements;

	public Message(Element[] elements) {
		this.elements = elements;
	}

	public int getElementCount() {
		return elements.length;
	}

	public Element getElement(int i) {
		return elements[i];
	}
}
