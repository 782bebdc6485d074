/*
 * Lets the user pick a file: the list first shows the file system roots, then the contents of the
 * folder in currentDir. Choosing ".." climbs one level, a name ending in "/" descends, and any
 * other name is recorded and reported to the owner as SELECT_FILE_COMMAND. All other commands are
 * passed straight on to the owner. The owner must call setCommandListener before the user acts,
 * since commandAction forwards to that listener.
 */
package hello;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

//===============================File browser screen: the roots, then folders and files==========================
public class Browser extends List implements CommandListener
{
	public static final Command SELECT_FILE_COMMAND = new Command("Select", Command.OK, 1);
	private static final String UP = "..";
	private Display display;
	private CommandListener listener;
	/**
	 * Holds either "" or a path ending in "/", so appending a child name or a file name keeps a
	 * well-formed path.
	 */
	private String currentDir = "";   // "" lists the roots, else e.g. "root1/data/"
	private String selectedFile;
	String source;

	public Browser(Display display, String source)
	{
		super("", Choice.IMPLICIT);
		this.display = display;
		this.source = source;
		// The super call registers this list itself as the receiver of its commands, because the
		// overridden setCommandListener only stores the owner.
		super.setCommandListener(this);
		showDir();
	}

	// the screen's owner hears SELECT_FILE_COMMAND when a file is chosen, and its own commands
	public void setCommandListener(CommandListener listener)
	{
		this.listener = listener;
	}

	public void commandAction(Command c, Displayable d)
	{
		if(c != List.SELECT_COMMAND && c != SELECT_FILE_COMMAND)
		{
			listener.commandAction(c, this);
		}
		else if(getSelectedIndex() != -1)
		{
			String chosen = getString(getSelectedIndex());
			if(chosen.equals(UP))
			{
				// Searching from length minus 2 skips the trailing slash: "root1/data/" finds the
				// slash at 5 and becomes "root1/", and "root1/" finds none, giving "" and the
				// roots again.
				currentDir = currentDir.substring(0, currentDir.lastIndexOf('/', currentDir.length() - 2) + 1);
				showDir();
			}
			else if(chosen.endsWith("/"))
			{
				currentDir += chosen;
				showDir();
			}
			else
			{
				selectedFile = chosen;
				listener.commandAction(SELECT_FILE_COMMAND, this);
			}
		}
	}

	private void showDir()
	{
		deleteAll();
		try
		{
			Enumeration names;
			if(currentDir.length() == 0)
			{
				names = FileSystemRegistry.listRoots();
			}
			else
			{
				// The ".." entry is listed inside every folder but not among the roots, so the
				// user can always climb back up to the roots.
				append(UP, null);
				FileConnection dir = (FileConnection) Connector.open("file:///" + currentDir, Connector.READ);
				names = dir.list();
				dir.close();
			}
			while(names.hasMoreElements())
			{
				append((String) names.nextElement(), null);
			}
		}
		catch(IOException e)
		{
			// After the alert, the screen returns to this list, which still holds "..", so the
			// user can go back up.
			display.setCurrent(new Alert("Cannot open " + currentDir, e.getMessage(), null, AlertType.ERROR), this);
		}
	}

	public FileConnection getSelectedFile() throws IOException
	{
		return (FileConnection) Connector.open(getSelectedFileURL(), Connector.READ);
	}

	public String getSelectedFileName()
	{
		return selectedFile;
	}

	public String getSelectedFileURL()
	{
		// Built from currentDir at call time, so read it right after the selection, before the
		// user browses elsewhere.
		return "file:///" + currentDir + selectedFile;
	}
}
