/*
 * Shows online friends' names from the midlet's friendsonline vector, reads the stored friend IDs
 * from friendlist.dat as writeUTF strings, and removes a friend. A removal updates several places
 * together. The entry leaves friendsonline and is passed to addtovector along with
 * nonfriendsonline. Every matching ID is dropped from midlet.friends while the remaining IDs are
 * written back to the file, and the row is deleted from the list. List rows must stay aligned with
 * friendsonline indices for removefriend to pick the right entry.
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
import javax.microedition.lcdui.List;

//===============================Friendlists screen==========================
public class FriendList extends List
{
	public static final Command SELECT_FRIEND_COMMAND = new Command("Select", Command.OK, 1);
	public static final Command Remove_FRIEND_COMMAND = new Command("Remove friend", Command.OK, 1);	
	public static final Command BACK_COMMAND = new Command("Back",Command.BACK, 0);
	MainMIDlet midlet;
	Display display;
		
	public FriendList(MainMIDlet midlet)
	{
		super("View friends", Choice.IMPLICIT);
		this.midlet = midlet;
		this.setCommandListener(midlet);
		this.addCommand(SELECT_FRIEND_COMMAND);
		this.addCommand(Remove_FRIEND_COMMAND);
		this.addCommand(BACK_COMMAND);
		display = Display.getDisplay(midlet);
		display.setCurrent(this);	
		
	
		fromfriendsonlinevector();
	}
	
	void fromfriendsonlinevector()
	{

		//for loop to populate the list using friendsonline vector
		
		for(int i=0; i<midlet.friendsonline.size(); i++)
		{
			String temp = ((MainMIDlet.friend)(midlet.friendsonline.elementAt(i))).name;
			append(temp, null);
		}
	}
	
	/**
	 * Returns an empty vector when the file is missing or unreadable, because load swallows the
	 * IOException.
	 */
	public static Vector readfriendlist()
	{
		Vector temp = new Vector();
		load(temp);
		return temp;		
	}
	
	private static void load(Vector storage)
	{
		
		try
		{
			FileConnection sc=(FileConnection)Connector.open("file:///root1/data/friendlist.dat");
			DataInputStream input = sc.openDataInputStream();
			String temp;
			
			// reads until the end of the file ends the loop with an exception
			while((temp = input.readUTF()) != null)
			{
				storage.addElement(temp);
				System.out.println(temp);
			}
			
		}
		catch(IOException e)
		{
			
		}
		
	}

	void removefriend(int index)
	{
		try
		{
			// The index must be a valid friendsonline position that matches the list row; the
			// entry is fetched before removal so its ID is still available for the file rewrite.
			MainMIDlet.friend removed = ((MainMIDlet.friend)(midlet.friendsonline.elementAt(index)));
			midlet.friendsonline.removeElementAt(index);
			System.out.println(removed.ID);
			midlet.addtovector(midlet.nonfriendsonline, removed);
			FileConnection sc = (FileConnection)Connector.open("file:///root1/data/friendlist.dat");
			if(sc.exists() == false)
			{
				sc.create();
			}
			else
			{
				sc.truncate(0);
			}
			DataOutputStream os = sc.openDataOutputStream();
			for(int i=0; i<midlet.friends.size(); i++)
			{
				if(((String)midlet.friends.elementAt(i)).equals(removed.ID))
				{
					midlet.friends.removeElementAt(i);
					// Stepping back after a removal stops the loop from skipping the element that
					// shifts into slot i. For example, with friends [a, b, b, c] and b removed,
					// both b entries are dropped and only a and c are written.
					i--;
				}
				else
				{
					String temp = (String)midlet.friends.elementAt(i);
					os.writeUTF(temp);		
				}		
			}
			os.flush();
			os.close();
			// The row is deleted last, so if opening or writing the file throws, the list still
			// shows the friend even though the vectors have already changed.
			this.delete(index);
		}
		catch(IOException e)
		{
			
		}
		
	}
}
