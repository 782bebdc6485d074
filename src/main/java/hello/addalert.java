/*
 * Asks the user whether to accept a friend request from a peer, found by ID in the parent MIDlet's
 * nonfriendsonline vector. Yes moves the peer into friendsonline, appends the ID to the friend
 * list and saves it, sends a "Yes" reply to the peer's address, then updates a list or screen
 * based on the parent's state. No only sends a "No" reply. Both choices first return the display
 * to the previous screen.
 */
package hello;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class addalert extends Alert implements CommandListener {
	public static final Command Yes_COMMAND = new Command("Yes", Command.OK, 1);
	public static final Command No_COMMAND = new Command("No", Command.OK, 1);

	private Display display;
	private Displayable temps;
	private MainMIDlet parent;	
	private String id;
	
	public addalert(Display d, Displayable temps, MainMIDlet p, String ID) {

		super("New friend alert");
		display = d;
		this.temps = temps;
		id = ID;
		parent = p;   
		
		/*ADDING COMMANDS*/
		addCommand(Yes_COMMAND);        
		// Never times out, so the question stays on screen until Yes or No is chosen.
		setTimeout(Alert.FOREVER);		
		addCommand(No_COMMAND);        

		try {
			Image img = Image.createImage("/qnmark.png");
			setImage(img);
		}
		catch(IOException ie){
			
		}
		String temp_name = parent.getname(parent.nonfriendsonline,id); 
		setString("Add "+temp_name+" as a friend?");

		// Once a listener is set, the alert no longer dismisses itself on a command, so each
		// branch below must set the next screen itself.
		setCommandListener(this);

	}
	/*EVENT HANDLING FOR COMMANDS*/
	public void commandAction(Command c, Displayable d) {

		if (c == Yes_COMMAND){
			System.out.println("yes");
			display.setCurrent(temps);       
			// Builds the friend entry from the nonfriendsonline record; these lookups, and the
			// ones for the reply, must run before the removal below, which deletes that record.
			parent.addtovector(parent.friendsonline,
					parent.new friend(id,parent.getname(parent.nonfriendsonline,id),parent.getpipeid
							(parent.nonfriendsonline,id),parent.getip(parent.nonfriendsonline,id)));
			parent.friends.addElement(id); //add to friend's list
			System.out.println(parent.friends.elementAt(0));
			AddedFriendList.writefriendfile(parent.friends); //write to file
		
			System.out.println(parent.getpipeid(parent.nonfriendsonline,id));
			//send yes reply
			parent.mypeer.sendText(parent.getip(parent.nonfriendsonline,id),
					Integer.parseInt(MainMIDlet.REP_ADD),parent.ID,"Yes");
					
			//remove from non-friend online list
			parent.removefromvector(parent.nonfriendsonline,id);

			if (parent.state == 1){//addfriendlist
				//delete from temp_addfriendlist
				for (int i = 0; i<parent.temp_addfriendlist.size(); i++)
					if(parent.temp_addfriendlist.getString(i).equals(parent.getname
									(parent.friendsonline,id))){
						parent.temp_addfriendlist.delete(i);
						break;
					}
			}
			else if (parent.state == 2){//onlinelist
				parent.switchDisplayable(null,parent.getMainpage());

			}

		}        
		if (c == No_COMMAND){
			System.out.println("no");
			display.setCurrent(temps);       
			//send no reply
			parent.mypeer.sendText(parent.getip(parent.nonfriendsonline,id),
					Integer.parseInt(MainMIDlet.REP_ADD),parent.ID,"No");
	
				
		}

	}

}
