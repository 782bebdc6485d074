/*
 * Holds one named block of bytes, with its namespace and an optional mime type; a null mime type
 * means none, and toString then shows just "namespace:name".
 */
package net.ixnerix.j2me;

/**
 * One named piece of data of a Message, in a namespace.
 */
public final class Element {
	final String name;
	final byte[] data;
	final String nameSpace;
	final String mimeType;

	public Element(String name, byte[] data, String nameSpace, String mimeType) {
		this.name = name;
		this.data = data;
		this.nameSpace = nameSpace;
		this.mimeType = mimeType;
	}

	public String getName() {
		return name;
	}

	public byte[] getData() {
		return data;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public String toString() {
		return nameSpace + ":" + name + (mimeType == null ? "" : " (" + mimeType + ")");
	}
}
