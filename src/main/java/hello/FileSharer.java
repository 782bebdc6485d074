/*
 * Keeps a user's list of shared file names. On construction it reads the names stored as writeUTF
 * records in sharingfile.dat into storage and shows each one with a file icon. savesharedfile
 * writes the list's current rows back to the file and rebuilds storage to match. The midlet is the
 * command listener, so adding, removing and saving are triggered from there.
 */
package hello;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FileSharer extends List
{
	
	/*------------------------------- Variables/Objects ----------------------------------*/
		public static final Command ADD_FILE_COMMAND = new Command("Add new file to list", Command.OK, 1);
		public static final Command DEL_FILE_COMMAND = new Command("Remove file from list", Command.OK, 1);		
		public static final Command DONE_COMMAND = new Command("Save Changes", Command.OK, 1);		
		public static final Command BACK_COMMAND = new Command("Back",Command.BACK, 0);
		
		private Display display;
		private MainMIDlet midlet;
		protected Vector storage;
		Image fileIcon;
		String source;
	
	public void loadsharedfile()
	{
		// A fresh vector on each call keeps stored names from doubling, though rows already
		// appended to the list stay on screen.
		storage = new Vector();
		load();
		for(int i=0; i<storage.size(); i++)
		{
			String temp = (String)storage.elementAt(i);
			// The same icon is reloaded for every row; if the image cannot be read, that row gets
			// no icon.
			getimage();
			append(temp, fileIcon);
		}			
	}
	public void savesharedfile()
	{
		try
		{
			FileConnection sc=(FileConnection)Connector.open("file:///root1/data/sharingfile.dat");
			if(sc.exists() == false)
				sc.create();
			else
				sc.truncate(0);
			// storage is cleared and then refilled from the displayed rows in the same loop, so
			// after a save it mirrors the screen exactly, in list order.
			storage.removeAllElements();
			DataOutputStream os = sc.openDataOutputStream();
			for(int i=0; i< this.size(); i++)
			{
				os.writeUTF(this.getString(i));
				storage.addElement(this.getString(i));
			}
			os.flush();
			os.close();
		} catch (IOException ex) {
                }
	}
	
	private void load()
	{
		try
		{
			// A missing file and the end of the records both raise an IOException, which is
			// caught, so storage keeps whatever names were read before it, possibly none.
			FileConnection sc=(FileConnection)Connector.open("file:///root1/data/sharingfile.dat");
			DataInputStream input = sc.openDataInputStream();
			String temp;
			
			// reads until the end of the file ends the loop with an exception
			while((temp = input.readUTF()) != null)
			{
				storage.addElement(temp);
			}
			
		}
		catch(IOException e){}
	}
	private void getimage()
	{
		try
		{
			 fileIcon = Image.createImage("/file.png");
		}
		catch(IOException e)
		{
			fileIcon = null;
		}
	}	

	//===========================My files constructor===========================
		public FileSharer(String name, MainMIDlet midlet)
		{
			// The title is built from the given name; for example, "Ann" gives "Ann's shared
			// files".
			super(name+"'s shared files", Choice.IMPLICIT);
			this.midlet = midlet;
			source = "sharefile";
			loadsharedfile();
			this.addCommand(DONE_COMMAND);
			this.addCommand(ADD_FILE_COMMAND);
			this.addCommand(DEL_FILE_COMMAND);
			this.addCommand(BACK_COMMAND);
			this.setCommandListener(midlet);
		
			display = Display.getDisplay(midlet);
			display.setCurrent(this);
		}
}
