/*
 * With a stored profile and no relay running, the restarted phone still shows "Connecting.." after
 * five seconds, while the inbox and the profile still open and show stored data.
 */
package hello;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class RelayDownTest {
	@Test
	public void aPhoneWithAProfileStaysConnectingAndTheRestWorks() throws Exception {
		MainMIDlet m = Phone.restart(withProfile());
		Thread.sleep(5000);
		assertEquals("Connecting..", m.statusItem.getLabel());

		Phone.menu(m, 3);
		Displayable inbox = Phone.screen(m);
		assertEquals("View messages", inbox.getTitle());
		Phone.press(m, Inbox.BACK_COMMAND);
		Phone.menu(m, 0);
		assertEquals("Ann", m.getNamefield().getString());
	}

	private static MainMIDlet withProfile() throws Exception {
		MainMIDlet m = Phone.start();
		Phone.profile(m, "Ann");
		return m;
	}
}
