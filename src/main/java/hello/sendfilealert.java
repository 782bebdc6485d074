/*
 * Asks the user whether to accept a file from an online friend, and holds the file bytes and the
 * stripped file name until the user answers. Yes writes the data through the parent MIDlet, then
 * turns this same alert into a "File received" notice with no commands. No just returns to the
 * previous screen.
 */
package hello;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class sendfilealert extends Alert implements CommandListener {
	public static final Command Yes_COMMAND = new Command("Yes", Command.OK, 1);
	public static final Command No_COMMAND = new Command("No", Command.OK, 1);

	private Display display;
	private Displayable temps;
	private MainMIDlet parent;	
	private String id;
	private byte[] data;
	private String filename;
	
	public sendfilealert(Display d, Displayable temps, MainMIDlet p, String ID, String filename_, byte[] data_) {

		super("Accept incoming file alert");
		display = d;
		this.temps = temps;
		// Keeps only the last path segment, so neither the name shown to the user nor the name
		// passed to writeFile carries directories.
		filename = baseName(filename_);
		id = ID;
		parent = p;   
		data = data_;
		/*ADDING COMMANDS*/
		addCommand(Yes_COMMAND);        
		setTimeout(Alert.FOREVER);		
		addCommand(No_COMMAND);        

		try {
			Image img = Image.createImage("/qnmark.png");
			setImage(img);
		}
		catch(IOException ie){
			
		}
		String temp_name = parent.getname(parent.friendsonline,id); 
		setString("Accept file ("+filename+") from "+temp_name+"?");

		setCommandListener(this);

	}
	/*KEEPS ONLY THE LAST PATH SEGMENT OF A FILE NAME*/
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		// Uses whichever separator comes last. With no separator, cut is -1 and the whole name is
		// kept. For example, a/b\c.txt gives cut 3 and returns c.txt.
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(cut + 1);
	}

	/*EVENT HANDLING FOR COMMANDS*/
	public void commandAction(Command c, Displayable d) {

		if (c == Yes_COMMAND){
			display.setCurrent(temps);       
			//write to file
			parent.writeFile(filename,data);
			
			// Rewrites this alert into a notice: only its title, text and image change, and
			// removing both commands leaves nothing to choose.
			setTitle("File received");
			setTimeout(Alert.FOREVER);		
			setString("You have new message(s).");
			removeCommand(Yes_COMMAND);        
			removeCommand(No_COMMAND);        
			try {
				Image img = Image.createImage("/file.png");
				setImage(img);
			}
			catch(IOException ie){
				
			}
		}        
		
		
		if (c == No_COMMAND){
			display.setCurrent(temps);       
		}


	}

}
