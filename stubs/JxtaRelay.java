// Stand-in for the JXTA relay that hello.Peer joins through net.ixnerix.j2me.PeerNetwork (the real
// relay can't be had). It does the relay's work for the calls that PeerNetwork makes: peers connect
// and get a message queue each, pipes are created and searched by id or name, a peer listens on a
// pipe, and what is sent on a propagate pipe reaches every listener, on a unicast pipe its listener.
// Wire format as PeerNetwork writes it. Start: java stubs/JxtaRelay.java [port]   (default 9700)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class JxtaRelay {
	record Element(String nameSpace, String name, String mimeType, byte[] data) {
	}

	record Pipe(String id, String name, String type, List<String> listeners) {
	}

	private final Map<String, Deque<List<Element>>> queues = new HashMap<>();   // peer id -> messages from pipes
	private final Map<String, Deque<List<Element>>> answers = new HashMap<>();  // peer id -> answers to its requests
	private final Map<String, Pipe> pipes = new LinkedHashMap<>();               // pipe id -> pipe

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9700;
		JxtaRelay relay = new JxtaRelay();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", relay::handle);
		server.start();
		System.out.println("JXTA relay stand-in listening on port " + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Map<String, String> args = new HashMap<>();
			List<Element> payload = new ArrayList<>();
			for (Element e : read(exchange.getRequestBody())) {
				if (e.nameSpace().equals("proxy")) {
					args.put(e.name(), new String(e.data()));
				} else {
					payload.add(e);
				}
			}
			List<Element> answer;
			try {
				answer = answer(args, payload);
			} catch (RuntimeException | InterruptedException e) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			write(answer, body);
			exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
			exchange.getResponseBody().write(body.toByteArray());
		}
	}

	private synchronized List<Element> answer(Map<String, String> args, List<Element> payload) throws InterruptedException {
		String request = args.get("request");
		String peer = args.get("peer");
		if (request.equals("connect")) {
			if (peer == null || !queues.containsKey(peer)) {
				peer = newId();
				queues.put(peer, new ArrayDeque<>());
				answers.put(peer, new ArrayDeque<>());
			}
			return List.of(proxy("peer", peer));
		}
		// a peer polls right after each request for its answer, so answers come before messages from pipes
		Deque<List<Element>> queue = answers.get(peer);
		if (queue == null) {
			throw new IllegalStateException("peer not connected: " + peer);
		}
		String id = args.get("id");
		Pipe pipe = id == null ? null : pipes.get(id);
		switch (request) {
			case "search":
				int found = 0;
				boolean byName = args.get("attribute").equals("Name");
				for (Pipe p : pipes.values()) {
					if (found < Integer.parseInt(args.get("threshold")) && args.get("type").equals("PIPE")
							&& (byName ? p.name() : p.id()).equals(args.get("value"))) {
						queue.add(advertisement(p));
						found++;
					}
				}
				break;
			case "create":
				if (pipe == null) {
					pipe = new Pipe(id == null ? newId() : id, args.get("name"), args.get("pipetype"), new ArrayList<>());
					pipes.put(pipe.id(), pipe);
				}
				queue.add(advertisement(pipe));
				break;
			case "listen":
				if (pipe != null && !pipe.listeners().contains(peer)) {
					pipe.listeners().add(peer);
				}
				queue.add(List.of(proxy("response", pipe == null ? "error" : "success"), proxy("id", id)));
				break;
			case "send":
				if (pipe != null) {
					List<Element> delivered = new ArrayList<>(payload);
					delivered.add(proxy("id", id));
					for (String listener : pipe.listeners()) {
						queues.get(listener).add(delivered);
						if (!pipe.type().equals("JxtaPropagate")) {
							break;
						}
					}
				}
				queue.add(List.of(proxy("response", pipe == null ? "error" : "success"), proxy("id", id)));
				break;
			case "poll":
				long end = System.currentTimeMillis() + Long.parseLong(args.get("timeout"));
				Deque<List<Element>> messages = queues.get(peer);
				while (queue.isEmpty() && messages.isEmpty() && System.currentTimeMillis() < end) {
					wait(Math.max(1, end - System.currentTimeMillis()));
				}
				return !queue.isEmpty() ? queue.remove() : messages.isEmpty() ? List.of() : messages.remove();
			default:
				throw new IllegalArgumentException(request);
		}
		notifyAll();
		return List.of();
	}

	private static List<Element> advertisement(Pipe pipe) {
		return List.of(proxy("response", "success"), proxy("type", "PIPE"), proxy("name", pipe.name()),
				proxy("id", pipe.id()), proxy("arg", pipe.type()));
	}

	private static Element proxy(String name, String value) {
		return new Element("proxy", name, "", value.getBytes());
	}

	private static String newId() {
		return "urn:jxta:uuid-" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	private static List<Element> read(InputStream in) throws IOException {
		DataInputStream is = new DataInputStream(in);
		List<Element> elements = new ArrayList<>();
		try {
			while (true) {
				String nameSpace = is.readUTF();
				String name = is.readUTF();
				String mimeType = is.readUTF();
				byte[] data = new byte[is.readInt()];
				is.readFully(data);
				elements.add(new Element(nameSpace, name, mimeType, data));
			}
		} catch (EOFException end) {
			return elements;
		}
	}

	private static void write(List<Element> elements, OutputStream out) throws IOException {
		DataOutputStream os = new DataOutputStream(out);
		for (Element e : elements) {
			os.writeUTF(e.nameSpace());
			os.writeUTF(e.name());
			os.writeUTF(e.mimeType());
			os.writeInt(e.data().length);
			os.write(e.data());
		}
	}
}
