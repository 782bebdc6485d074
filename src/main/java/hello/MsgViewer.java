/*
 * Opens one stored inbox message by file name and shows it read-only. readmsg reads the four UTF
 * fields that Inbox.writemsg writes, in the same order. The constructor then puts the sender and
 * formatted time in the title and the text in the body. Back is handled by the midlet as the
 * listener.
 */
package hello;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

//================================================TBox class for viewing messages======================

public class MsgViewer extends TextBox
{
    Display display;
    MainMIDlet midlet;
    public static final Command BACK_COMMAND = new Command("Back", Command.BACK, 0);
    String path; //filename of message
    String ID; //sender userID
    String msg; //msg content
    String name; //sendername
    String datetime;

    public MsgViewer(String path, MainMIDlet midlet)
    {
        super("From: ", "", 200, TextField.ANY | TextField.UNEDITABLE);
        this.path = path;
        this.midlet = midlet;

        // The fields are filled before the title uses them; if the file is missing or unreadable
        // they stay null, and the title shows null for both name and time.
        setmessage(path);
        this.setTitle("From: "+name+"\n"+ datetime);
        this.setString(msg);
        this.addCommand(BACK_COMMAND);
        this.setCommandListener(midlet);

        display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }

    void setmessage(String path)
    {
        readmsg(path);
    }

    public void readmsg(String path)
    {
        try
        {
            FileConnection sc = (FileConnection)Connector.open("file:///root1/data/inbox/"+path);
            if(sc.exists())
            {
                DataInputStream input = sc.openDataInputStream();
                String temp;
		// Fields must be read in the order they were written: ID, name, time string, then text.
		ID = input.readUTF();
                name = input.readUTF();
                temp = input.readUTF();
                // The time is the millisecond string from writemsg, turned into the device's Date
                // text form.
                Date tempdate = new Date(Long.parseLong(temp));
                datetime = tempdate.toString();
                msg = input.readUTF();
                input.close();
             }
             sc.close();
          }
          catch(IOException e){}
        }

}
