/*
 * Same profile layout as OtherProfile, with four 40-pixel-high text rows and an empty picture
 * item, but Back is its only command, so the form offers viewing with no actions. It registers the
 * midlet as the listener and makes itself current on construction.
 */
package hello;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

//=================================OtherProfile2 Screen============================
public class OtherProfile2 extends Form
{
	
	public static final Command BACK_COMMAND = new Command("Back",Command.BACK, 0);	
	Display display;	
	protected StringItem nameItem;
	protected StringItem addressItem;
	protected StringItem genderItem;
	protected StringItem desItem;
	protected ImageItem imageItem;
	String name;
	private MainMIDlet midlet;
	
	public OtherProfile2(String name, MainMIDlet midlet)
	{
		// The title appends "'s Profile Page" to the given name; for example, "Ann" gives "Ann's
		// Profile Page".
		super(name+"'s Profile Page");
		this.midlet = midlet;
		this.name = name;
		 
		nameItem = new StringItem("Name:", null);
        nameItem.setPreferredSize(-1,40);
		
		addressItem = new StringItem("Address:", null);
		addressItem.setPreferredSize(-1,40);
		
		genderItem = new StringItem("Gender:", null);
		genderItem.setPreferredSize(-1,40);
		
		desItem = new StringItem("Description:", null);
		desItem.setPreferredSize(-1,40);
		
		imageItem = new ImageItem("Display picture", null, ImageItem.LAYOUT_DEFAULT, "<Missing Image>");
		
		//Add all items to the Form
		
		append(nameItem);
		append(addressItem);
		append(genderItem);
		append(desItem);
		append(imageItem);
		
		this.addCommand(BACK_COMMAND);
		this.setCommandListener(midlet);
		
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
	}
}
