/*
 * Shows the names of online non-friends from the midlet's nonfriendsonline vector as an implicit
 * list and makes that list the current screen. Command handling is left to the midlet, which is
 * registered as the listener. A static helper rewrites the friend list file from a vector of
 * strings, writing one writeUTF record per element.
 */
package hello;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

//===========================this class handles the screen that lists non-friends in the vector nonfriendsonline========================
//======================this vector contain non friends that are online=======================================

public class AddedFriendList extends List
{
	public static final Command VIEW_COMMAND = new Command("View profile",Command.OK, 1);
	public static final Command ADD_COMMAND = new Command("Add as friend",Command.OK, 1);
	public static final Command BACK_COMMAND = new Command("Back",Command.BACK, 0);
	MainMIDlet midlet;
	Display display;
		
	/**
	 * Commands and the listener are attached, and the rows filled, before the list is made
	 * current, so the screen is complete when it appears.
	 */
	public AddedFriendList(MainMIDlet midlet)
	{
		super("Add new friends", Choice.IMPLICIT);
		this.midlet = midlet;
		this.setCommandListener(midlet);
		this.addCommand(ADD_COMMAND);
		this.addCommand(VIEW_COMMAND);
		this.addCommand(BACK_COMMAND);
		
		fromnonfriendsonlinevector();
	
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		
	}
	
	void fromnonfriendsonlinevector()
	{
		//to intialize the list using the vector that contains non-friends that are online
		
		for(int i=0; i<midlet.nonfriendsonline.size(); i++)
		{
			// Rows are appended in vector order, so a selected row index is also the index of that
			// friend entry in nonfriendsonline.
			String temp = ((MainMIDlet.friend)(midlet.nonfriendsonline.elementAt(i))).name;
			append(temp, null);
		}
	}
	static void writefriendfile(Vector storage)
	{
		try
		{
			FileConnection sc = (FileConnection)Connector.open("file:///root1/data/friendlist.dat");
			if(sc.exists() == false)
			{
				sc.create();
			}
			else
			{
				// Truncating an existing file to zero length means it ends up holding exactly the
				// vector's strings, with no old records left after them.
				sc.truncate(0);
			}
			DataOutputStream os = sc.openDataOutputStream();
			for(int i=0; i<storage.size(); i++)
			{
				String temp = (String)storage.elementAt(i);
				os.writeUTF(temp);
			}
			os.flush();
			os.close();
			sc.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
}
