/*
 * Lists messages stored one per file in the inbox directory, showing the sender and time parsed
 * from each file name, and deletes the selected message file. storage holds the file names in the
 * same order as the list rows, so a row index finds its file for viewing or deletion. writemsg
 * produces these files: it creates the directory if needed and writes ID, name, timestamp and text
 * as four UTF strings. Each file is named from the sender and the millisecond time, which is the
 * layout extract_nametime expects.
 */
package hello;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

//=================================Inbox screen==========================

public class Inbox extends List
{
	 public static final Command VIEW_COMMAND = new Command("View message", Command.OK, 1);
	 public static final Command DEL_COMMAND = new Command("Delete message", Command.OK, 1);
	 public static final Command BACK_COMMAND = new Command("Back", Command.BACK, 0);
	 MainMIDlet midlet;
	 Display display;
	 List mylist;
	 Image mailIcon;
	 /**
	  * name and datetime are scratch fields: extract_nametime sets them, and listmsg reads them
	  * immediately afterwards for each row.
	  */
	 String name = "";
	 String datetime = "";
	 Vector storage = new Vector();

	 public Inbox(MainMIDlet midlet)
	 {
           super("View messages", Choice.IMPLICIT);
           this.midlet = midlet;
           this.setCommandListener(midlet);
		this.addCommand(VIEW_COMMAND);
		this.addCommand(DEL_COMMAND);
           this.addCommand(BACK_COMMAND);            
           
           try 
           {
               mailIcon = Image.createImage("/mail.png");
           } catch (IOException ex) 
           {
               mailIcon = null;
           }   
           
           // Rows are built before the screen is shown; if the directory cannot be opened, the
           // list simply stays empty.
           listmsg();
           
	 
           display = Display.getDisplay(midlet);
           display.setCurrent(this);
  
         }

         void delete()
         {
		// The same index removes both the row and the storage entry, keeping them aligned before
		// the file itself is deleted; any error while deleting the file is ignored.
		int removeindex = this.getSelectedIndex();
		this.delete(removeindex);
		String removepath = (String)storage.elementAt(removeindex);
		storage.removeElementAt(removeindex);
		try
		{
			FileConnection sc = (FileConnection)Connector.open("file:///root1/data/inbox/"+removepath);
			sc.delete();
			sc.close();
		}
		catch(Exception e)
		{}
   
          }

	 void listmsg()
	 {
           try 
           {
               FileConnection sc = (FileConnection) Connector.open("file:///root1/data/inbox/");
               Enumeration temp = sc.list();

               if(sc.exists())
               {
		    while(temp.hasMoreElements())
                    {
			    String tempstr = (String)temp.nextElement();
			    // Names ending in "/" are subdirectories, so they are skipped and only message
			    // files are listed.
			    if(tempstr.endsWith("/") == false)
			    {
				    extract_nametime(tempstr);
				    storage.addElement(tempstr);

				    this.append("From: "+name+"\n"+timestamp2time(datetime), mailIcon);
			    }
                     }
               }
               sc.close();
           } catch (IOException ex) {
           }
         }
	 
	 String timestamp2time(String timestamp)
	 {		
           // The string is read as milliseconds since the epoch, the form writemsg puts in the
           // file name.
           long temp = Long.parseLong(timestamp);
           Date tempdate = new Date(temp);
           return tempdate.toString();
           
         }
         void extract_nametime(String input)
         {
           // Worked example: "bob(1234567890123).dat" loses its extension to become
           // "bob(1234567890123)", length 18. datetime takes characters 4 to 16, the 13 digits,
           // and name takes the first 3, "bob". This relies on a 13-digit time between the
           // parentheses.
           int len = input.lastIndexOf('.');
           String temp = input.substring(0,len);
           len = temp.length();

           //===========get user date and time
           datetime = temp.substring(len-14, len-1);

           //================get username of message sender
           name = temp.substring(0,len - 15);
         }

         public static void writemsg(String ID, String name, String msg)//write msg on file
         {
           try
           {
                Date date = new Date();

                FileConnection sc = (FileConnection) Connector.open("file:///root1/data/inbox/");
                
                if(sc.exists() == false)
                sc.mkdir();
                
                sc.close();

                // The file name is the cleaned sender name followed by the current time in
                // milliseconds in parentheses, so two messages from one sender get different files
                // unless written in the same millisecond.
                sc = (FileConnection)Connector.open("file:///root1/data/inbox/"+filenamepart(name)+"("+date.getTime()+").dat");
                
                if(sc.exists() == false)
                   sc.create();

                DataOutputStream os = sc.openDataOutputStream();

                os.writeUTF(ID);
                os.writeUTF(name);
                // The time is stored as a decimal string, which MsgViewer parses back with
                // Long.parseLong.
                os.writeUTF(Long.toString(date.getTime()));
                os.writeUTF(msg);

                os.flush();
		os.close();
                sc.close();

           }
           catch(IOException e)
           {}
         }

         private static String filenamepart(String name)
         {
           // String.valueOf turns a null name into "null". Slash, backslash and percent become
           // underscores so they do not act as path separators or escape characters in the file
           // URL.
           return String.valueOf(name).replace('/', '_').replace('\\', '_').replace('%', '_');
         }
}
