package hello;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import net.ixnerix.j2me.Message;
import net.ixnerix.j2me.PeerNetwork;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** One phone as the runtime starts it (MicroEmulator, no window; one MIDlet per JVM), and the relay stand-in. */
final class Phone {
	static final File DATA = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1/data");

	/** Starts the app on an empty root1. */
	static MainMIDlet start() throws Exception {
		delete(DATA.getParentFile());
		DATA.getParentFile().mkdirs();
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "hello.jad", "hello.MainMIDlet"});
		return midlet();
	}

	static MainMIDlet midlet() {
		return (MainMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the app again, as after the phone was switched off: the old one's listener on port 79 ends. */
	static MainMIDlet restart(MainMIDlet old) throws Exception {
		if (old.mypeer != null) {
			old.mypeer.timer.cancel();
			old.mypeer.timer2.cancel();
			try {
				Socket s = new Socket("127.0.0.1", 79);
				s.getOutputStream().write(new byte[4]);   // a request that nothing answers: the listener closes
				s.close();
			} catch (IOException notListening) {
			}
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
		final boolean[] done = {false};
		m.getDisplay().callSerially(new Runnable() {
			public void run() {
				Displayable d = screen(m);
				(d instanceof CommandListener ? (CommandListener) d : m).commandAction(c, d);
				done[0] = true;
			}
		});
		await("pressed " + c.getLabel(), new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		if (MIDletBridge.getCurrentMIDlet() == m) {
			settle(m);
		}
	}

	/** Waits until the phone's event queue has run what was queued before. */
	static void settle(MainMIDlet m) throws Exception {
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
		m.getOptions_menu().setSelectedIndex(option, true);
		press(m, m.getOkCommand());
	}

	/** Edits the profile through the Profile screen and presses Done. */
	static void profile(MainMIDlet m, String name) throws Exception {
		menu(m, 0);
		m.getNamefield().setString(name);
		m.getAddressfield().setString("1 Main St");
		m.getGendergrp().setSelectedIndex(1, true);
		m.getDesfield().setString("likes phones");
		press(m, m.getItemCommand());
	}

	static void awaitConnected(final MainMIDlet m) throws Exception {
		await("Connected", new Callable<Boolean>() {
			public Boolean call() {
				return "Connected".equals(m.stringItem1.getLabel());
			}
		});
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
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

	/** The next message that holds element "type" of namespace "demo", or null. */
	static Message next(PeerNetwork client) throws IOException {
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
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}
}
