/*
 * A fresh phone shows the main menu, the status "Not Connected" with a trailing newline, and the
 * five options in order.
 */
package hello;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {
	@Test
	public void showsTheMainMenuNotConnectedWithFiveOptions() throws Exception {
		MainMIDlet m = Phone.start();
		Phone.settle(m);
		assertEquals("Main Menu", ((Form) Phone.screen(m)).getTitle());
		assertEquals("Not Connected\n", m.statusItem.getLabel());
		String[] options = {"Edit personal profile", "View friends", "Add shared files", "View message inbox", "Add new friends"};
		assertEquals(options.length, m.getOptions_menu().size());
		for (int i = 0; i < options.length; i++) {
			assertEquals(options[i], m.getOptions_menu().getString(i));
		}
	}
}
