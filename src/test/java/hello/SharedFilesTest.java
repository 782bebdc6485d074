/*
 * Adds two empty files from root1/docs to the shared list through the browser and removes the
 * first. Done then writes only the remaining URL to sharingfile.dat, and reopening the screen
 * lists just that file.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;

public class SharedFilesTest {
	@Test
	public void filesAddedWithTheBrowserAreRemovedSavedAndListedAgain() throws Exception {
		MainMIDlet m = Phone.start();
		File docs = new File(Phone.DATA.getParentFile(), "docs");
		docs.mkdirs();
		new FileOutputStream(new File(docs, "a.txt")).close();
		new FileOutputStream(new File(docs, "b.txt")).close();

		Phone.menu(m, 2);
		add(m, "a.txt");
		add(m, "b.txt");
		FileSharer sharer = (FileSharer) Phone.screen(m);
		assertEquals(2, sharer.size());
		assertEquals("file:///root1/docs/a.txt", sharer.getString(0));
		assertNotNull(sharer.getImage(0));
		sharer.setSelectedIndex(0, true);
		Phone.press(m, FileSharer.DEL_FILE_COMMAND);
		Phone.press(m, FileSharer.DONE_COMMAND);

		DataInputStream in = new DataInputStream(new FileInputStream(new File(Phone.DATA, "sharingfile.dat")));
		assertEquals("file:///root1/docs/b.txt", in.readUTF());
		// Nothing follows the one UTF string, so the removed file was not saved.
		assertEquals(0, in.available());
		in.close();

		Phone.menu(m, 2);
		sharer = (FileSharer) Phone.screen(m);
		assertEquals(1, sharer.size());
		assertEquals("file:///root1/docs/b.txt", sharer.getString(0));
	}

	private static void add(MainMIDlet m, String file) throws Exception {
		Phone.press(m, FileSharer.ADD_FILE_COMMAND);
		Phone.browse(m, new String[] {"root1/", "docs/", file});
	}
}
