/*
 * Drives the profile form's display-picture choice through the file browser and checks what Done
 * writes to pic.dat. Two 40x30 single-colour PNGs go into root1/pics. Picking one shows a preview
 * scaled to half the form's size, and Done stores that size and the first pixel. A second pick
 * replaces the stored picture, and option 0 stores the 16x16 cross image, whose first pixel is
 * white.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PictureTest {
	@Test
	public void browserPicksAPictureThatIsScaledAndStoredAndNoneStoresTheCross() throws Exception {
		final MainMIDlet m = Phone.start();
		// pics sits beside data under root1, so the browser reaches it as root1/ and then pics/.
		File pics = new File(Phone.DATA.getParentFile(), "pics");
		pics.mkdirs();
		image(new File(pics, "photo.png"), 0xff0000);
		image(new File(pics, "blue.png"), 0x0000ff);

		Phone.menu(m, 0);
		m.getNamefield().setString("Ann");
		pick(m, 1);
		Browser browser = (Browser) Phone.screen(m);
		// Inside root1/ the browser lists its folders plus "..". Choosing ".." goes back to the
		// top, where root1/ is listed without "..".
		Phone.browse(m, new String[] {"root1/"});
		assertTrue(has(browser, "data/") && has(browser, ".."));
		Phone.browse(m, new String[] {".."});
		assertTrue(has(browser, "root1/") && !has(browser, ".."));
		Phone.browse(m, new String[] {"root1/", "pics/", "photo.png"});

		// Once a file is chosen, the profile form shows again and keeps the name typed before
		// browsing.
		assertSame(m.getProfile(), Phone.screen(m));
		assertEquals("Ann", m.getNamefield().getString());
		assertEquals("photo.png", m.getPreview_img().getLabel());
		Image preview = m.getPreview_img().getImage();
		Form form = new Form("");
		// The expected size comes from a fresh Form halved, not from the 40x30 source; a form 240
		// wide gives a preview 120 wide.
		assertEquals(form.getWidth() / 2, preview.getWidth());
		assertEquals(form.getHeight() / 2, preview.getHeight());
		Phone.press(m, m.getDoneCommand());
		int[] stored = picture();
		assertEquals(preview.getWidth(), stored[0]);
		assertEquals(preview.getHeight(), stored[1]);
		// Only the low 24 bits are compared, so the alpha byte of the stored pixel does not
		// matter.
		assertEquals(0xff0000, stored[2] & 0xffffff);

		Phone.menu(m, 0);   // another picture replaces the first
		pick(m, 1);
		Phone.browse(m, new String[] {"root1/", "pics/", "blue.png"});
		Phone.press(m, m.getDoneCommand());
		assertEquals(0x0000ff, picture()[2] & 0xffffff);

		Phone.menu(m, 0);
		pick(m, 0);
		assertSame(m.getCross_img(), m.getPreview_img().getImage());
		Phone.press(m, m.getDoneCommand());
		stored = picture();
		assertEquals(16, stored[0]);
		assertEquals(16, stored[1]);
		assertEquals(0xffffff, stored[2] & 0xffffff);
	}

	/** A 40x30 picture of one colour. */
	private static void image(File file, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, "png", file);
	}

	/** Chooses a "Display picture" option, as the phone tells the form's listener. */
	private static void pick(final MainMIDlet m, final int option) throws Exception {
		// Setting the selection does not reach the form's listener, so itemStateChanged is queued
		// on the event thread, and settle waits until it has run.
		m.getPic_choice().setSelectedIndex(option, true);
		m.getDisplay().callSerially(new Runnable() {
			public void run() {
				m.itemStateChanged(m.getPic_choice());
			}
		});
		Phone.settle(m);
	}

	private static boolean has(Browser browser, String entry) {
		for (int i = 0; i < browser.size(); i++) {
			if (browser.getString(i).equals(entry)) {
				return true;
			}
		}
		return false;
	}

	/** pic.dat: width, height, first pixel */
	private static int[] picture() throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(new File(Phone.DATA, "pic.dat")));
		int[] read = {in.readInt(), in.readInt(), in.readInt()};
		in.close();
		return read;
	}
}
