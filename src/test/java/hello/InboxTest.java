/*
 * Writes two inbox files the way the phone stores them, opens the inbox from the main menu and
 * checks that each row shows the sender and time. Viewing a row shows its text under that same
 * title, and Back returns to the same list object.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;

public class InboxTest {
	@Test
	public void storedMessagesAreListedAndViewed() throws Exception {
		MainMIDlet m = Phone.start();
		File inbox = new File(Phone.DATA, "inbox");
		inbox.mkdirs();
		store(inbox, "Bob", 1700000000000L, "hello there");
		store(inbox, "Eve", 1700000600000L, "see you");

		Phone.menu(m, 3);
		Inbox list = (Inbox) Phone.screen(m);
		assertEquals(2, list.size());
		// The test does not fix the list order, so Bob's row is found by its prefix and Eve's is
		// taken to be the other one.
		int bob = list.getString(0).startsWith("From: Bob") ? 0 : 1;
		assertEquals("From: Bob\n" + new Date(1700000000000L), list.getString(bob));
		assertEquals("From: Eve\n" + new Date(1700000600000L), list.getString(1 - bob));

		list.setSelectedIndex(1 - bob, true);
		Phone.press(m, Inbox.VIEW_COMMAND);
		MsgViewer viewer = (MsgViewer) Phone.screen(m);
		assertEquals("see you", viewer.getString());
		assertEquals("From: Eve\n" + new Date(1700000600000L), viewer.getTitle());
		Phone.press(m, MsgViewer.BACK_COMMAND);
		assertSame(list, Phone.screen(m));
	}

	/** A message as the phone stores one that comes in: sender's ID, name, time and text. */
	private static void store(File inbox, String name, long time, String text) throws Exception {
		// The file name is the sender's name followed by the time in parentheses, e.g.
		// Bob(1700000000000).dat; the four UTF strings follow in the order the comment above
		// gives.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(inbox, name + "(" + time + ").dat")));
		out.writeUTF("0B10000000F1");
		out.writeUTF(name);
		out.writeUTF(Long.toString(time));
		out.writeUTF(text);
		out.close();
	}
}
