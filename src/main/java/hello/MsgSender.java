/*
 * Text box for writing a message of up to 200 characters to the named user. The midlet, as the
 * listener, handles Send and Back and reads the text through getmessage.
 */
package hello;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

//=======================================TBox class for writing message to friends===============================================
public class MsgSender extends TextBox
{
    Display display;
    MainMIDlet midlet;
    public static final Command SEND_MSG_COMMAND = new Command("Send Message", Command.OK, 1);
    public static final Command BACK_COMMAND = new Command("Back", Command.BACK, 0);
    String name;
    String source;
    public MsgSender(String name, MainMIDlet midlet) //constructor
    {
        // The box starts empty and accepts any characters; a null name shows in the title as "To:
        // null" through string concatenation.
        super("To: "+name,"", 200, TextField.ANY);
        this.name = name;
        this.midlet = midlet;
        // source is set to "other_profile" for every instance of this box.
        source = "other_profile";
        this.addCommand(SEND_MSG_COMMAND);
        this.addCommand(BACK_COMMAND);
        this.setCommandListener(midlet);
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }

        String getmessage() //return msg as string
        {
            return this.getString();
        }
}
