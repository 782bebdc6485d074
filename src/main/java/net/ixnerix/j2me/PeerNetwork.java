package net.ixnerix.j2me;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of a JXTA relay. Each call is one HTTP POST to the relay: a serialized Message
 * whose elements in namespace "proxy" name the request. What the relay holds for this
 * peer (search results, answers, messages from pipes) comes back through poll.
 * On the wire an element is its namespace, name and mime type (UTF), then its data
 * (int length, bytes); a message is its elements up to the end of the body.
 */
public final class PeerNetwork {
	private static final String PROXY = "proxy";

	private final String peerName;
	private String relayUrl;
	private String peerId;   // this peer's id at the relay: the state that connect answers

	private PeerNetwork(String peerName) {
		this.peerName = peerName;
	}

	public static PeerNetwork createInstance(String peerName) {
		return new PeerNetwork(peerName);
	}

	/** Joins the relay at relayUrl; state is what an earlier connect answered, or null. */
	public byte[] connect(String relayUrl, byte[] state) throws IOException {
		this.relayUrl = relayUrl;
		peerId = state == null ? null : new String(state);
		Message answer = request("connect", new String[] {"name", peerName}, null);
		peerId = new String(answer.getElement(0).getData());
		return peerId.getBytes();
	}

	/** Each match comes back as a polled message. */
	public void search(String type, String attribute, String value, int threshold) throws IOException {
		request("search", new String[] {"type", type, "attribute", attribute, "value", value,
				"threshold", String.valueOf(threshold)}, null);
	}

	/** The polled answer holds the pipe's id in element "id" of namespace "proxy". */
	public void create(String type, String name, String id, String pipeType) throws IOException {
		request("create", new String[] {"type", type, "name", name, "id", id, "pipetype", pipeType}, null);
	}

	public void listen(String pipeId) throws IOException {
		request("listen", new String[] {"id", pipeId}, null);
	}

	public void send(String pipeId, Message msg) throws IOException {
		request("send", new String[] {"id", pipeId}, msg);
	}

	/** The next message for this peer, or null when none comes within timeoutMillis. */
	public Message poll(int timeoutMillis) throws IOException {
		return request("poll", new String[] {"timeout", String.valueOf(timeoutMillis)}, null);
	}

	private Message request(String request, String[] args, Message msg) throws IOException {
		Vector elements = new Vector();
		elements.addElement(new Element("request", request.getBytes(), PROXY, null));
		if (peerId != null) {
			elements.addElement(new Element("peer", peerId.getBytes(), PROXY, null));
		}
		for (int i = 0; i < args.length; i += 2) {
			if (args[i + 1] != null) {
				elements.addElement(new Element(args[i], args[i + 1].getBytes(), PROXY, null));
			}
		}
		for (int i = 0; msg != null && i < msg.getElementCount(); i++) {
			elements.addElement(msg.getElement(i));
		}
		Element[] body = new Element[elements.size()];
		elements.copyInto(body);
		ByteCounterOutputStream counter = new ByteCounterOutputStream();
		write(body, counter);

		HttpConnection c = (HttpConnection) Connector.open(relayUrl);
		try {
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			c.setRequestProperty("Content-Length", String.valueOf(counter.size()));
			OutputStream out = c.openOutputStream();
			write(body, out);
			out.close();
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("relay answered " + c.getResponseCode() + " to " + request);
			}
			return read(c.openDataInputStream());
		} finally {
			c.close();
		}
	}

	private static void write(Element[] elements, OutputStream out) throws IOException {
		DataOutputStream os = new DataOutputStream(out);
		for (int i = 0; i < elements.length; i++) {
			Element e = elements[i];
			os.writeUTF(e.nameSpace);
			os.writeUTF(e.name);
			os.writeUTF(e.mimeType == null ? "" : e.mimeType);
			os.writeInt(e.data.length);
			os.write(e.data);
		}
		os.flush();
	}

	private static Message read(DataInputStream is) throws IOException {
		Vector elements = new Vector();
		try {
			while (true) {
				String nameSpace = is.readUTF();
				String name = is.readUTF();
				String mimeType = is.readUTF();
				byte[] data = new byte[is.readInt()];
				is.readFully(data);
				elements.addElement(new Element(name, data, nameSpace, mimeType.length() == 0 ? null : mimeType));
			}
		} catch (EOFException end) {
			is.close();
		}
		if (elements.isEmpty()) {
			return null;
		}
		Element[] result = new Element[elements.size()];
		elements.copyInto(result);
		return new Message(result);
	}
}
