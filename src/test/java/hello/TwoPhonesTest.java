/*
 * Runs two phones as separate processes through phone.sh, each with its own address, plus the
 * relay. It drives them with one-line commands to Phone.main and compares the screen description
 * that comes back. The tests share both phones and run in name order, each starting from the
 * screen the previous one left. So a to h form one scenario: friends, profiles, messages, shared
 * files, sent files, removal, exit, and a peer that cannot be reached. Handset.await retries until
 * an update has crossed to the other phone.
 */
package hello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.ixnerix.j2me.Element;
import net.ixnerix.j2me.Message;
import net.ixnerix.j2me.PeerNetwork;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ann's and Bob's phones, each started as the README starts a second phone (its own network namespace), and the relay stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPhonesTest {
	/**
	 * Bob's profile as Phone.describe renders it: items joined by " | ", each a label followed by
	 * its text, and the picture given by its size.
	 */
	private static final String BOBS_PROFILE = "Bob's Profile Page | Name:Bob | Address:1 Main St | Gender:Female"
			+ " | Description:likes phones | Display picture 16x16";
	private static final String MAIN_MENU = "Form: Main Menu | Connected | Options";
	/**
	 * The ID that h_ announces by hand for a third peer.
	 */
	private static final String CY = "0B10000000C3";
	/**
	 * stop destroys each process in this list, the relay included.
	 */
	private static final List<Process> started = new ArrayList<Process>();   // the relay and the phones
	private static Handset ann;
	private static Handset bob;

	@BeforeClass
	public static void start() throws Exception {
		started.add(Phone.relay());
		ann = new Handset("test-a", "0B10000000A1", "10.9.0.201", "Ann");
		bob = new Handset("test-b", "0B10000000B2", "10.9.0.202", "Bob");
		// Bob counts as seen once Ann's Add new friends lists him; each miss presses Back so that
		// the next try starts from the main menu.
		ann.await("AddedFriendList: Add new friends | Bob", "menu 4", "press hello.AddedFriendList.BACK_COMMAND");
	}

	@AfterClass
	public static void stop() {
		for (Process p : started) {
			p.destroy();
		}
	}

	@Test
	public void a_addNewFriends() throws Exception {
		// Ann is still on Add new friends, because the successful await in start ran no Back after
		// it.
		ann.ask("press hello.AddedFriendList.VIEW_COMMAND");
		ann.await("OtherProfile2: " + BOBS_PROFILE, "look");
		ann.ask("press hello.OtherProfile2.BACK_COMMAND");
		String asked = "addalert: New friend alert | Add Ann as a friend?";
		ann.ask("press hello.AddedFriendList.ADD_COMMAND");
		bob.await(asked, "look");
		// Bob's No returns him to the main menu; Ann must not then have a friend list file.
		assertEquals(MAIN_MENU, bob.ask("press hello.addalert.No_COMMAND"));
		Thread.sleep(1000);   // Bob's No reaches Ann
		assertFalse(new File(ann.data, "friendlist.dat").exists());
		// After the refusal, Ann stays on the list and can ask again.
		assertEquals("AddedFriendList: Add new friends | Bob", ann.ask("press hello.AddedFriendList.ADD_COMMAND"));
		bob.await(asked, "look");
		bob.ask("press hello.addalert.Yes_COMMAND");

		// Each side's friend list may lag the acceptance, so both are polled; each file then holds
		// only the other phone's ID.
		ann.await("FriendList: View friend | Bob", "menu 1", "press hello.FriendList.BACK_COMMAND");
		bob.await("FriendList: View friend | Ann", "menu 1", "press hello.FriendList.BACK_COMMAND");
		assertEquals("0B10000000B2", friends(ann));
		assertEquals("0B10000000A1", friends(bob));
		// Both phones go back to the main menu for the next test.
		ann.ask("press hello.FriendList.BACK_COMMAND");
		bob.ask("press hello.FriendList.BACK_COMMAND");
	}

	@Test
	public void b_viewFriendsProfile() throws Exception {
		ann.ask("menu 1");
		// Bob is Ann's only friend, so this opens his profile.
		ann.ask("press hello.FriendList.SELECT_FRIEND_COMMAND");
		ann.await("OtherProfile: " + BOBS_PROFILE, "look");
	}

	@Test
	public void c_sendMessage() throws Exception {
		for (String text : new String[] {"hello Bob", "see you"}) {
			// Each round starts from Bob's profile, which b_ left open, and Bob dismisses each
			// alert before the next message.
			ann.ask("press hello.OtherProfile.SEND_MSG_COMMAND");
			ann.ask("text " + text);
			ann.ask("press hello.MsgSender.SEND_MSG_COMMAND");
			bob.await("Alert: Incoming message | You have new message(s).", "look");
			bob.ask("press javax.microedition.lcdui.Alert.DISMISS_COMMAND");
		}
		String[] inbox = new File(bob.data, "inbox").list();
		assertEquals(2, inbox.length);
		// Inbox file names are the sender's name and a 13-digit millisecond time.
		assertTrue(inbox[0].matches("Ann\\(\\d{13}\\)\\.dat") && inbox[1].matches("Ann\\(\\d{13}\\)\\.dat"));

		bob.ask("menu 3");
		// Which message shows first is not fixed, so the check after the delete accepts either
		// order.
		String first = bob.ask("press hello.Inbox.VIEW_COMMAND");
		bob.ask("press hello.MsgViewer.BACK_COMMAND");
		// After the delete, the inbox shows one row from Ann.
		assertTrue(bob.ask("press hello.Inbox.DEL_COMMAND").matches("Inbox: View messages \\| From: Ann [^|]+"));
		String second = bob.ask("press hello.Inbox.VIEW_COMMAND");
		assertTrue(first + " then " + second, first.endsWith("| hello Bob") && second.endsWith("| see you")
				|| first.endsWith("| see you") && second.endsWith("| hello Bob"));
		// The delete also removed the stored file.
		assertEquals(1, new File(bob.data, "inbox").list().length);
		bob.ask("press hello.MsgViewer.BACK_COMMAND");
		bob.ask("press hello.Inbox.BACK_COMMAND");
	}

	@Test
	public void d_viewSharedFile() throws Exception {
		// Writes 5000 random bytes to Bob's root1/docs.
		byte[] shared = file(bob, "b.bin");
		bob.ask("menu 2");
		bob.ask("press hello.FileSharer.ADD_FILE_COMMAND");
		bob.ask("browse root1/ docs/ b.bin");
		// Done on the shared files returns Bob to the main menu.
		assertEquals(MAIN_MENU, bob.ask("press hello.FileSharer.DONE_COMMAND"));
		// Ann is still on Bob's profile from c_.
		ann.ask("press hello.OtherProfile.VIEW_FILE_COMMAND");
		ann.await("SharedViewer: Bob's shared files | file:///root1/docs/b.bin", "look");
		ann.ask("press hello.SharedViewer.SELECT_FILE_COMMAND");
		ann.await("sendfilealert: Accept incoming file alert | Accept file (b.bin) from Bob?", "look");
		ann.ask("press hello.sendfilealert.Yes_COMMAND");
		// The copy in Ann's incoming folder must match byte for byte.
		assertArrayEquals(shared, Files.readAllBytes(new File(ann.data, "incoming/b.bin").toPath()));
		// the answer shows the main menu or, when the file came before it showed, the shared files
		ann.ask("press hello.SharedViewer.BACK_COMMAND");
		ann.ask("press hello.OtherProfile.BACK_COMMAND");
		assertEquals(MAIN_MENU, ann.ask("press hello.FriendList.BACK_COMMAND"));

		// a file that Bob no longer shares is not sent, though Ann's list still shows it
		b_viewFriendsProfile();
		ann.ask("press hello.OtherProfile.VIEW_FILE_COMMAND");
		ann.await("SharedViewer: Bob's shared files | file:///root1/docs/b.bin", "look");
		bob.ask("menu 2");
		bob.ask("press hello.FileSharer.DEL_FILE_COMMAND");
		bob.ask("press hello.FileSharer.DONE_COMMAND");
		// Bob removed b.bin before Ann chose it, so her choice returns to the main menu, and two
		// seconds later no accept alert has replaced it.
		assertEquals(MAIN_MENU, ann.ask("press hello.SharedViewer.SELECT_FILE_COMMAND"));
		Thread.sleep(2000);
		assertEquals(MAIN_MENU, ann.ask("look"));
	}

	@Test
	public void e_sendFileToUser() throws Exception {
		byte[] sent = file(ann, "a.bin");
		b_viewFriendsProfile();
		// No comes first and leaves no file; Yes then writes it, so the later byte check tests the
		// Yes round.
		for (String answer : new String[] {"No", "Yes"}) {
			ann.ask("press hello.OtherProfile.SEND_FILE_COMMAND");
			ann.ask("browse root1/ docs/ a.bin");
			bob.await("sendfilealert: Accept incoming file alert | Accept file (a.bin) from Ann?", "look");
			assertEquals(MAIN_MENU, bob.ask("press hello.sendfilealert." + answer + "_COMMAND"));
			assertEquals(answer.equals("Yes"), new File(bob.data, "incoming/a.bin").exists());
		}
		assertArrayEquals(sent, Files.readAllBytes(new File(bob.data, "incoming/a.bin").toPath()));
		ann.ask("press hello.OtherProfile.BACK_COMMAND");
		assertEquals(MAIN_MENU, ann.ask("press hello.FriendList.BACK_COMMAND"));
	}

	@Test
	public void f_removeFriend() throws Exception {
		// Ann is the one removing, yet Bob's open list must empty too.
		bob.ask("menu 1");   // Bob's friends show while Ann removes him
		ann.ask("menu 1");
		// Removal leaves Ann on an empty list, and her friendlist.dat still exists but is empty.
		assertEquals("FriendList: View friend", ann.ask("press hello.FriendList.Remove_FRIEND_COMMAND"));
		assertEquals("", friends(ann));
		bob.await("FriendList: View friend", "look");
		bob.ask("press hello.FriendList.BACK_COMMAND");
		ann.ask("press hello.FriendList.BACK_COMMAND");
		// Once no longer friends, each shows up again under the other's Add new friends.
		assertEquals("AddedFriendList: Add new friends | Bob", ann.ask("menu 4"));
		bob.await("AddedFriendList: Add new friends | Ann", "menu 4", "press hello.AddedFriendList.BACK_COMMAND");
		bob.ask("press hello.AddedFriendList.BACK_COMMAND");
		assertEquals("FriendList: View friend", bob.ask("menu 1"));
		bob.ask("press hello.FriendList.BACK_COMMAND");
	}

	@Test
	public void g_exit() throws Exception {
		// A name with no dot is taken by Phone.main as a MainMIDlet getter. Bob's exit removes him
		// from Ann's Add new friends.
		bob.ask("press getExitCommand2");
		ann.await("AddedFriendList: Add new friends", "look");
	}

	@Test
	public void h_aPeerThatIsGoneOrCutOffIsGivenUp() throws Exception {
		// Cy joins at this machine's address, where nothing listens on port 79
		PeerNetwork cy = Phone.client("Cy");
		String pipe = Phone.ownPipe(cy, "Cy");
		// The join is built by hand as name and value pairs; element i takes join[2i] and
		// join[2i+1], so i = 2 gives content with Cy's pipe.
		String[] join = {"id", CY, "type", Peer.JOIN, "content", pipe, "name", "Cy", "ip", "10.9.0.1"};
		Element[] elements = new Element[5];
		for (int i = 0; i < 5; i++) {
			elements[i] = new Element(join[2 * i], join[2 * i + 1].getBytes(), "demo", null);
		}
		cy.send(Peer.PROP_PIPE_ID, new Message(elements));
		ann.await("AddedFriendList: Add new friends | Cy", "menu 4", "press hello.AddedFriendList.BACK_COMMAND");
		assertTrue(ann.ask("press hello.AddedFriendList.VIEW_COMMAND").startsWith("OtherProfile2: Cy's Profile Page"));
		ann.ask("press hello.OtherProfile2.BACK_COMMAND");
		ann.ask("press hello.AddedFriendList.BACK_COMMAND");
		ann.ask("menu 2");
		ann.ask("press hello.FileSharer.ADD_FILE_COMMAND");
		ann.ask("browse root1/ docs/ a.bin");
		// Ann now shares a.bin, which e_ wrote, so the request below names a file she shares.
		ann.ask("press hello.FileSharer.DONE_COMMAND");

		request(10, CY);   // Ann's answers find no one: she gives each up within a second
		// Each pause gives Ann time to try her answer and give it up before the next request.
		Thread.sleep(2000);
		request(8, CY, "file:///root1/docs/a.bin");
		Thread.sleep(2000);
		request(4, CY, "Yes");   // Ann never asked Cy
		Thread.sleep(500);
		request(3);   // cut off after its type, and the next request right after it
		Thread.sleep(100);
		request(3, CY, "add");
		// The failed and cut-off requests leave Ann's listener working: Cy's add request still
		// reaches her as an alert.
		ann.await("addalert: New friend alert | Add Cy as a friend?", "look");
		// Nothing is stored until Ann answers the alert.
		assertEquals("", friends(ann));
	}

	/** A request to Ann's port 79 from this machine: its type, then its strings. */
	private static void request(int type, String... strings) throws Exception {
		// Ann's address; each request is its own connection, and closing the stream ends it.
		Socket s = new Socket("10.9.0.201", 79);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(type);
		for (String string : strings) {
			out.writeUTF(string);
		}
		out.close();
	}

	/** A file of random bytes in the phone's root1/docs. */
	private static byte[] file(Handset h, String name) throws IOException {
		byte[] bytes = new byte[5000];
		new Random().nextBytes(bytes);
		File docs = new File(h.data.getParentFile(), "docs");
		docs.mkdirs();
		Files.write(new File(docs, name).toPath(), bytes);
		return bytes;
	}

	/** The IDs in the phone's friendlist.dat. */
	private static String friends(Handset h) throws IOException {
		// Reads UTF IDs until end of file and joins them with single spaces; an empty file gives
		// "".
		DataInputStream in = new DataInputStream(new FileInputStream(new File(h.data, "friendlist.dat")));
		String ids = "";
		try {
			while (true) {
				ids += (ids.length() > 0 ? " " : "") + in.readUTF();
			}
		} catch (EOFException end) {
			in.close();
		}
		return ids;
	}

	/** A phone in its own network namespace, driven through Phone.main; it starts with a new profile, connected. */
	private static final class Handset {
		final File data;
		private final BufferedReader screens;
		private final PrintStream commands;

		Handset(String name, String bluetooth, String ip, String user) throws Exception {
			// Paths are relative to the working directory; the phone's folder is deleted first so
			// that each run starts with a new profile.
			data = new File("phones/" + name + "/.microemulator/filesystem/root1/data");
			Phone.delete(new File("phones/" + name));
			// phone.sh gets the handset name, Bluetooth ID and address, and the phone's stderr
			// goes to a log in target. PHONE_MAIN and PHONE_CP make the script run Phone.main with
			// the test classes on the path.
			ProcessBuilder start = new ProcessBuilder("./phone.sh", name, bluetooth, ip).redirectError(new File("target/" + name + ".log"));
			start.environment().put("PHONE_MAIN", "hello.Phone");
			start.environment().put("PHONE_CP", ":target/test-classes");
			Process phone = start.start();
			started.add(phone);
			screens = new BufferedReader(new InputStreamReader(phone.getInputStream()));
			// Autoflush sends each command as soon as it is printed.
			commands = new PrintStream(phone.getOutputStream(), true);
			// Saving the profile starts the connection, and looking until the main menu shows
			// Connected waits for it.
			ask("profile " + user);
			await(MAIN_MENU, "look");
		}

		String ask(String command) throws IOException {
			commands.println(command);
			// Phone.main prints one line per command, either a screen or an error, so each read
			// stays paired with its command.
			return screens.readLine();
		}

		/** Gives the commands in turn until the screen after the first is the one expected. */
		void await(String expected, String... commands) throws Exception {
			long end = System.currentTimeMillis() + 30000;
			// Only the first command's screen is compared. The others run after each miss to
			// restore the starting screen; on a match they are skipped, which leaves the phone on
			// the expected screen.
			for (String screen; !(screen = ask(commands[0])).equals(expected);) {
				for (int i = 1; i < commands.length; i++) {
					ask(commands[i]);
				}
				// Past 30 seconds, the assertion fails and shows the last screen seen.
				if (System.currentTimeMillis() > end) {
					assertEquals(expected, screen);
				}
				Thread.sleep(200);
			}
		}
	}
}
