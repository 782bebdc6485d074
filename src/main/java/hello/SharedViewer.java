/*
 * Lists one peer's shared files on an implicit screen titled with that peer's name, offering
 * select and back commands, and becomes the current screen as soon as it is built.
 */
package hello;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

public class SharedViewer extends List
{
    public static final Command    SELECT_FILE_COMMAND = new Command("Select file to download", Command.OK, 1);
    public static final Command    BACK_COMMAND = new Command("Back", Command.BACK, 0);
    
	private Display      display;
    private MainMIDlet               midlet;
    String name;
    public SharedViewer(String name,MainMIDlet midlet) {
        super(name+"'s shared files", List.IMPLICIT);
        this.midlet      = midlet;
        this.name=name;
        // Add the commands and set up the listener
        addCommand(SELECT_FILE_COMMAND);
        addCommand(BACK_COMMAND);
        // Both commands go to the midlet, which must act as this list's CommandListener and tell
        // these commands apart.
        setCommandListener(midlet);
        this.display=Display.getDisplay(midlet);
        display.setCurrent(this);
    }

    
}
