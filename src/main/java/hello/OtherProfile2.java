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
	protected StringItem stringItem;
	protected StringItem stringItem1;
	protected StringItem stringItem2;
	protected StringItem stringItem3;
	protected ImageItem imageItem;
	String name;
	private MainMIDlet midlet;
	
	public OtherProfile2(String name, MainMIDlet midlet)
	{
		super(name+"'s Profile Page");
		this.midlet = midlet;
		this.name = name;
		 
		stringItem = new StringItem("Name:", null);
        stringItem.setPreferredSize(-1,40);
		
		stringItem1 = new StringItem("Address:", null);
		stringItem1.setPreferredSize(-1,40);
		
		stringItem2 = new StringItem("Gender:", null);
		stringItem2.setPreferredSize(-1,40);
		
		stringItem3 = new StringItem("Description:", null);
		stringItem3.setPreferredSize(-1,40);
		
		imageItem = new ImageItem("Display picture", null, ImageItem.LAYOUT_DEFAULT, "<Missing Image>");
		
		//Add all items to the Form
		
		append(stringItem);
		append(stringItem1);
		append(stringItem2);
		append(stringItem3);
		append(imageItem);
		
		this.addCommand(BACK_COMMAND);
		this.setCommandListener(midlet);
		
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
	}
}
