/*
 * Checks that Back leaves an edited profile unsaved, while Done writes it to local.dat and to a
 * file named by the phone's ID. Both files hold ID, name, address, gender and description as UTF
 * strings in that order. After a restart the phone connects again and the profile form shows the
 * stored values.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ProfileTest {
	@Test
	public void doneStoresTheProfileConnectsAndShowsItAgainAfterARestart() throws Exception {
		Process relay = Phone.relay();
		try {
			final MainMIDlet m = Phone.start();
			Phone.menu(m, 0);
			m.getNamefield().setString("Nobody");
			Phone.press(m, m.getBackCommand());
			assertEquals("Main Menu", ((Form) Phone.screen(m)).getTitle());
			// Back after editing writes nothing.
			assertFalse(new File(Phone.DATA, "local.dat").exists());

			Phone.profile(m, "Ann");
			// Gender index 1, which Phone.profile selects, reads back as "Female".
			String[] stored = {m.ID, "Ann", "1 Main St", "Female", "likes phones"};
			for (String file : new String[] {"local.dat", m.ID + ".dat"}) {
				DataInputStream in = new DataInputStream(new FileInputStream(new File(Phone.DATA, file)));
				for (String value : stored) {
					assertEquals(file, value, in.readUTF());
				}
				in.close();
			}
			Phone.awaitConnected(m);

			MainMIDlet again = Phone.restart(m);
			Phone.awaitConnected(again);
			Phone.menu(again, 0);
			assertEquals("Ann", again.getNamefield().getString());
			assertEquals("1 Main St", again.getAddressfield().getString());
			assertEquals("Female", again.getGendergrp().getString(again.getGendergrp().getSelectedIndex()));
			assertEquals("likes phones", again.getDesfield().getString());
		} finally {
			relay.destroy();
		}
	}
}
