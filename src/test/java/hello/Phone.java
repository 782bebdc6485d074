package hello;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import net.ixnerix.j2me.Message;
import net.ixnerix.j2me.PeerNetwork;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** One phone as the runtime starts it (MicroEmulator, no window; one MIDlet per JVM), and the relay stand-in. */
final class Phone {
	/**
	 * Under the user's home, as the runtime lays out its file system. start clears its parent
	 * root1, so every test begins empty.
	 */
	static final File DATA = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1/data");

	/** Starts the app on an empty root1. */
	static MainMIDlet start() throws Exception {
		delete(DATA.getParentFile());
		DATA.getParentFile().mkdirs();
		// The casts to MainMIDlet need the app's classes from the same class loader as the tests.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "hello.jad", "hello.MainMIDlet"});
		return midlet();
	}

	/**
	 * A phone that a test in another process drives (./phone.sh with PHONE_MAIN=hello.Phone): the app as Headless
	 * starts it, then a command a line on stdin (menu N, profile NAME, select ROW, text TEXT, browse ENTRY...,
	 * press CLASS.FIELD or press GETTER of MainMIDlet, look) and the screen after it, a line on stdout.
	 */
	public static void main(String[] args) throws Exception {
		// Screens keep the real stdout and the app's prints go to stderr, so the driving process
		// reads exactly one line per command.
		PrintStream screens = System.out;
		System.setOut(System.err);   // what the app prints
		String[] runtime = new String[args.length + 1];
		runtime[0] = "--usesystemclassloader";
		// The given arguments follow the class loader flag.
		System.arraycopy(args, 0, runtime, 1, args.length);
		Headless.main(runtime);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// Command and argument are split at the first space only, since text and browse
			// arguments may hold spaces.
			String[] word = line.split(" ", 2);
			try {
				// Fetched for each line. If no MainMIDlet runs any more, the cast fails and the
				// failure is printed as the line.
				MainMIDlet m = midlet();
				if (word[0].equals("menu")) {
					menu(m, Integer.parseInt(word[1]));
				} else if (word[0].equals("profile")) {
					profile(m, word[1]);
				} else if (word[0].equals("select")) {
					((List) screen(m)).setSelectedIndex(Integer.parseInt(word[1]), true);
				} else if (word[0].equals("text")) {
					((TextBox) screen(m)).setString(word[1]);
				} else if (word[0].equals("browse")) {
					browse(m, word[1].split(" "));
				} else if (word[0].equals("press")) {
					// A dot means CLASS.FIELD, e.g. hello.Inbox.VIEW_COMMAND, split at the last
					// dot so the package stays with the class. No dot means a getter, e.g.
					// getExitCommand2.
					int dot = word[1].lastIndexOf('.');
					press(m, (Command) (dot < 0 ? MainMIDlet.class.getMethod(word[1]).invoke(m)
							: Class.forName(word[1].substring(0, dot)).getField(word[1].substring(dot + 1)).get(null)));
				}
				// One line per command, the screen or the failure, so the reader never waits on a
				// line that does not come.
				screens.println(describe(screen(m)));
			} catch (Throwable t) {
				screens.println(t);
			}
		}
	}

	/** The screen on one line: its class and title, then the rows of a list, the text of an alert or text box, the items of a form. */
	static String describe(Displayable d) {
		StringBuffer s = new StringBuffer(d.getClass().getSimpleName() + ": " + d.getTitle());
		for (int i = 0; d instanceof List && i < ((List) d).size(); i++) {
			s.append(" | ").append(((List) d).getString(i));
		}
		for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
			Item item = ((Form) d).get(i);
			s.append(" | ").append(item.getLabel());
			if (item instanceof StringItem) {
				s.append(String.valueOf(((StringItem) item).getText()).trim());
			}
			if (item instanceof ImageItem && ((ImageItem) item).getImage() != null) {
				s.append(" " + ((ImageItem) item).getImage().getWidth() + "x" + ((ImageItem) item).getImage().getHeight());
			}
		}
		if (d instanceof Alert || d instanceof TextBox) {
			s.append(" | ").append(d instanceof Alert ? ((Alert) d).getString() : ((TextBox) d).getString());
		}
		// Labels and alert texts may hold newlines, e.g. "Not Connected\n", and the screen must
		// stay on one line.
		return s.toString().replace('\n', ' ');
	}

	static MainMIDlet midlet() {
		return (MainMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the app again, as after the phone was switched off: the old one's listener on port 79 ends. */
	static MainMIDlet restart(MainMIDlet old) throws Exception {
		// Without a peer nothing listens on port 79 and there are no timers to stop.
		if (old.mypeer != null) {
			// Stopped so the old app's timers no longer run beside the new one's.
			old.mypeer.pollTimer.cancel();
			old.mypeer.listenTimer.cancel();
			try {
				Socket s = new Socket("127.0.0.1", 79);
				s.getOutputStream().write(new byte[4]);   // a request that nothing answers: the listener closes
				s.close();
			} catch (IOException notListening) {
			}
			// Gives the old listener time to close before the new app listens on the same port.
			Thread.sleep(500);
		}
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return midlet();
	}

	static Displayable screen(MainMIDlet m) {
		return m.getDisplay().getCurrent();
	}

	/** Presses a command on the screen that shows, on the phone's event thread. */
	static void press(final MainMIDlet m, final Command c) throws Exception {
		// An array, so the anonymous Runnable can set it.
		final boolean[] done = {false};
		m.getDisplay().callSerially(new Runnable() {
			public void run() {
				Displayable d = screen(m);
				try {   // the screen's own listener, as a key press reaches it
					// MIDP's Displayable has no public getter for its listener.
					Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
					listener.setAccessible(true);
					((CommandListener) listener.invoke(d)).commandAction(c, d);
				} catch (Exception e) {
					// This is thrown on the event thread, so done stays false and the press shows
					// as a 30 s timeout.
					throw new RuntimeException(e);
				}
				done[0] = true;
			}
		});
		await("pressed " + c.getLabel(), new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		// A command that ended the app, such as Exit, leaves no event queue to settle.
		if (MIDletBridge.getCurrentMIDlet() == m) {
			settle(m);
		}
	}

	/** Waits until the phone's event queue has run what was queued before. */
	static void settle(MainMIDlet m) throws Exception {
		// It runs twice, so events queued by those the first pass waited on have also run.
		for (int i = 0; i < 2; i++) {
			final boolean[] done = {false};
			m.getDisplay().callSerially(new Runnable() {
				public void run() {
					done[0] = true;
				}
			});
			await("event queue", new Callable<Boolean>() {
				public Boolean call() {
					return done[0];
				}
			});
		}
	}

	/** Chooses these entries of the Browser that shows, one after the other. */
	static void browse(MainMIDlet m, String[] entries) throws Exception {
		for (int e = 0; e < entries.length; e++) {
			Browser browser = (Browser) screen(m);
			// No match leaves the selection as it was. With several matches, the last one is
			// selected.
			for (int i = 0; i < browser.size(); i++) {
				if (browser.getString(i).equals(entries[e])) {
					browser.setSelectedIndex(i, true);
				}
			}
			press(m, List.SELECT_COMMAND);
		}
	}

	/** Chooses an option of the main menu and presses Ok. */
	static void menu(MainMIDlet m, int option) throws Exception {
		// Options in order: 0 profile, 1 friends, 2 shared files, 3 inbox, 4 add new friends.
		m.getOptions_menu().setSelectedIndex(option, true);
		press(m, m.getOkCommand());
	}

	/** Edits the profile through the Profile screen and presses Done. */
	static void profile(MainMIDlet m, String name) throws Exception {
		menu(m, 0);
		m.getNamefield().setString(name);
		m.getAddressfield().setString("1 Main St");
		// Index 1 is stored as Female.
		m.getGendergrp().setSelectedIndex(1, true);
		m.getDesfield().setString("likes phones");
		press(m, m.getDoneCommand());
	}

	static void awaitConnected(final MainMIDlet m) throws Exception {
		await("Connected", new Callable<Boolean>() {
			public Boolean call() {
				// Before connecting the label is "Not Connected\n", so only the exact "Connected"
				// counts.
				return "Connected".equals(m.statusItem.getLabel());
			}
		});
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		// Checks every 50 ms for up to 30 s, then fails the test naming what it waited for.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	static Process relay() throws Exception {
		Process relay = new ProcessBuilder("java", "stubs/JxtaRelay.java").inheritIO().start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				// Ready once port 9700 accepts a connection. After 30 s the last connection error
				// is thrown.
				new Socket("127.0.0.1", 9700).close();
				return relay;
			} catch (IOException notYet) {
				if (System.currentTimeMillis() > end) {
					throw notYet;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Another relay client, connected to the relay stand-in. */
	static PeerNetwork client(String name) throws IOException {
		PeerNetwork client = PeerNetwork.createInstance(name);
		client.connect("http://127.0.0.1:9700", null);
		return client;
	}

	/** Creates a unicast pipe for the client and listens on it; the pipe's id. */
	static String ownPipe(PeerNetwork client, String name) throws IOException {
		client.create("PIPE", name, null, "JxtaUnicast");
		// The reply to create carries the new pipe's id as element id of namespace proxy.
		String pipe = value(client.poll(3000), "proxy", "id");
		client.listen(pipe);
		// Takes the reply to listen, so next does not meet it.
		client.poll(3000);
		return pipe;
	}

	/** The next message that holds element "type" of namespace "demo", or null. */
	static Message next(PeerNetwork client) throws IOException {
		// Messages without a demo type, such as replies to create or listen, are dropped. Returns
		// null after 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Message msg = client.poll(1000);
			for (int i = 0; msg != null && i < msg.getElementCount(); i++) {
				if (msg.getElement(i).getName().equals("type") && msg.getElement(i).getNameSpace().equals("demo")) {
					return msg;
				}
			}
		}
		return null;
	}

	/** The data of the element of that name and namespace. */
	static String value(Message msg, String nameSpace, String name) {
		for (int i = 0; i < msg.getElementCount(); i++) {
			if (msg.getElement(i).getName().equals(name) && msg.getElement(i).getNameSpace().equals(nameSpace)) {
				return new String(msg.getElement(i).getData());
			}
		}
		return null;
	}

	static void delete(File f) {
		// Null for a plain file or a missing path. A failed delete goes unnoticed.
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}
}
