/*
 * Runs a peer-networking phone app. On start it makes sure the data folder exists, loads the saved
 * profile from local.dat, reads the friend list and takes this device's Bluetooth address as its
 * ID, then shows the main menu and, if a name was saved, creates a Peer toward the relay.
 * commandAction is the single dispatcher for every screen; it compares the incoming displayable
 * with each temp_ screen field, so those fields must hold the screens actually shown. Friend
 * records in friendsonline and nonfriendsonline are looked up by ID to find the IP for each send,
 * and tempid carries the chosen friend between screens, while the profile and its picture are kept
 * in DataOutputStream files under home and read back into the Profile form.
 */
package hello;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements CommandListener, ItemStateListener {

    /**
     * Root folder for every file this class writes: local.dat, the per-device profile file,
     * pic.dat, profilepic.dat and the incoming/ subfolder; initialize creates it when absent.
     */
    public static final String home = "file:///root1/data/";
    public static final String RELAYIP = "192.168.2.130";
    /**
     * Message type codes kept as strings; the send calls turn them into ints with
     * Integer.parseInt, so REQ_PROFILE is sent as 10, while createMsg receives QUIT as the string
     * itself.
     */
    public static final String JOIN = "1";
    public static final String QUIT = "2";
    public static final String REQ_ADD = "3";
    public static final String REP_ADD = "4";
    public static final String TEXT = "5";
    public static final String REQ_DATA_LIST = "6";
    public static final String REP_DATA_LIST = "7";
    public static final String REQ_DATA = "8";
    public static final String REP_DATA = "9";
    public static final String REQ_PROFILE = "10";
    public static final String REP_PROFILE = "11";
    /**
     * Set by pauseApp and cleared at the end of startApp, so a later start skips initialize;
     * getPreview_img and loadProfilePic also pass it as the processAlpha argument of
     * createRGBImage, where it is false during normal running.
     */
    private boolean midletPaused = false;
    private Command exitCommand;
    private Command doneCommand;
    private Command itemCommand1;
    private Command itemCommand2;
    private Command exitCommand1;
    private Command exitCommand2;
    private Command backCommand;
    private Command okCommand;
    private Form Profile;
    private StringItem stringItem;
    private TextField namefield;
    private TextField addressfield;
    private Spacer spacer;
    private TextField desfield;
    private ImageItem imageItem;
    private ChoiceGroup gendergrp;
    private Spacer spacer1;
    private ChoiceGroup pic_choice;
    private Spacer spacer3;
    private Spacer spacer2;
    private ImageItem preview_img;
    private Form Mainpage;
    private ChoiceGroup options_menu;
    protected StringItem statusItem;
    private Image profile_img;
    private Image cross_img;
    private Font font1;
    /**
     * Current instance of each secondary screen; commandAction recognises the sender only by
     * reference equality with these fields, so each new screen must be stored here before its
     * commands can be dispatched.
     */
    Browser temp_browser;
    FriendList temp_friendlist;
    FileSharer temp_sharefile;
    MsgSender temp_sendmsg;
    AddedFriendList temp_addfriendlist;
    OtherProfile2 temp_otherprofile2;
    Inbox temp_inbox;
    MsgViewer temp_viewmsg;
    SharedViewer temp_viewshared;
    /**
     * Cache for the scaled picture; getpreview_img1 returns it without reading the file whenever
     * it is non-null, which is why the Profile browser branch clears it before each pick.
     */
    Image preview_img1;
    OtherProfile temp_other;
    /**
     * Created only once a name is known, either saved or just entered; every send in commandAction
     * goes through it.
     */
    Peer mypeer;
    /**
     * ID of the friend last picked in the friend list; the profile, message, file-list,
     * file-request and send-file branches use it to look up that friend's IP in friendsonline.
     */
    String tempid;
    /**
     * Set when mypeer is created; guards the quit message on exit and stops the Done branch from
     * creating a second Peer.
     */
    boolean connected = false;
    /**
     * Set to 0 when returning to the main page, 1 while a peer list is shown and 2 after a peer's
     * profile is requested.
     */
    int state = 0;
    protected String address;
    protected String gender;
    protected String des;
    protected String name;
    /**
     * This device's Bluetooth address from getaddress; it names the per-device profile file and is
     * passed as the sender ID in every send and in the quit message.
     */
    protected String ID;
    /**
     * Local address reported by a server socket that initialize opens and closes at once; stays
     * null if that open fails.
     */
    protected String ip;
    /**
     * True when pic.dat exists (set by readFile) or the user saved a chosen picture; getPic_choice
     * and getPreview_img consult it only when they first build their items.
     */
    boolean displaypic_exist = false;
    MainMIDlet midlet;
    Display display;
    /**
     * The list screens index these vectors with their selected index, so a vector's order must
     * match the order its list shows; addingfriends holds the IDs to which an add request was
     * already sent.
     */
    Vector friendsonline = new Vector();
    Vector nonfriendsonline = new Vector();
    Vector friends = new Vector();
    Vector addingfriends = new Vector();

    /**
     * Order matters: readFile runs before FileSharer is built so the saved profile is loaded, and
     * ID is then overwritten with the live Bluetooth address. A failure creating the folder is
     * ignored, and readFile's own failure then leaves the profile fields null.
     */
    private void initialize() {
        try {
            FileConnection sc = (FileConnection) Connector.open(MainMIDlet.home);
            if (!sc.exists()) {
                sc.mkdir();
            }
        } catch (Exception e) {
        }
        readFile();
        temp_sharefile = new FileSharer("", this);
        friends = FriendList.readfriendlist();
        ID = getaddress();
        // The socket exists only to read the local address; any failure leaves ip null.
        try {
            ServerSocketConnection scn = (ServerSocketConnection) Connector.open("socket://:79");
            ip = scn.getLocalAddress();
            scn.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * The Peer is created only when readFile found a saved name; without a profile the user must
     * save one first, and the Done branch of commandAction then connects.
     */
    public void startMIDlet() {
        switchDisplayable(null, getMainpage());
        if (name != null) {
            mypeer = new Peer(getRelayAddress(), ID, this);
            statusItem.setLabel("Connecting..");
            connected = true;
        }
    }

    // the descriptor's Relay-Address points the phone at the relay; RELAYIP when it is absent
    String getRelayAddress() {
        String relay = getAppProperty("Relay-Address");
        return relay == null ? RELAYIP : relay;
    }

    public void resumeMIDlet() {
    }

    /**
     * Every switch to the Profile form refills its fields from the stored profile through
     * readvariable, so unsaved edits are lost unless the caller restores them afterwards, as the
     * browser branches do.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
        if (nextDisplayable == Profile) {
            readvariable();
        }
    }

    /**
     * The first two branches are exclusive, but each later screen is tested by its own if, so only
     * reference equality with a temp_ field decides which branch runs; a temp_ field that is still
     * null never equals a real displayable.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == Mainpage) {
            // When connected, the poll timer is cancelled and a QUIT message carrying this ID is
            // sent on the peer's pipe before exiting.
            if (command == exitCommand2) {
                if (connected) {
                    mypeer.pollTimer.cancel();
                    mypeer.sendMessage(Peer.PROP_PIPE_ID, mypeer.createMsg(ID, QUIT));
                    try {
                        mypeer.viewMessage("Quit");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                exitMIDlet();
            } else if (command == okCommand) {
                // Positions follow the order of entries in getOptions_menu; cases 1 to 4 only
                // construct a screen object, passing this, and do not call switchDisplayable here.
                int index = options_menu.getSelectedIndex();
                switch (index) {
                    case 0:// view and edit profile
                        switchDisplayable(null, getProfile());
                        break;
                    case 1:// view friend list 
                        state = 1;
                        temp_friendlist = new FriendList(this);
                        temp_friendlist.setTitle("View friend");
                        break;
                    case 2:// adding of files into shared file
                        temp_sharefile = new FileSharer(name, this);
                        break;                        
                    case 3:// view message inbox
                        temp_inbox = new Inbox(this);
                        break;
                    case 4:// send friend request 
                        state = 1;
                        temp_addfriendlist = new AddedFriendList(this);
                        break;
                }
            }
        } else if (displayable == Profile) {
            // Back discards edits, since the next visit to Profile refills the fields from the
            // saved values.
            if (command == backCommand) {
                switchDisplayable(null, getMainpage());
            } else if (command == doneCommand) {
                switchDisplayable(null, getMainpage());
                // Index 1 is <Choose picture>, whose preview image is stored in pic.dat; otherwise
                // displaypic_exist is cleared and any existing pic.dat is deleted before writepic
                // runs with the current preview image.
                if (pic_choice.isSelected(1)) {
                    displaypic_exist = true;
                    writepic(preview_img.getImage());
                } else {
                    displaypic_exist = false;
                    try {
                        FileConnection sc = (FileConnection) Connector.open(home + "pic.dat");
                        if (sc.exists()) {
                            sc.delete();
                        }
                        writepic(preview_img.getImage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                writeFile();
                readvariable();
                // Only the first save that has a name creates a Peer; later saves update the
                // stored values without reconnecting.
                if (!connected) {
                    if (name != null) {
                        mypeer = new Peer(getRelayAddress(), ID, this);
                        connected = true;
                    }
                }
            }
        }        
        // The browser's source string, fixed when it was created, tells which screen opened it:
        // Profile, sharefile or sendfile.
        if (displayable == temp_browser) {
            if (command == Browser.SELECT_FILE_COMMAND) {
                // if Profile calling this browser
                if (temp_browser.source.equals("Profile")) {
                    try {
                        preview_img1 = null;   // each pick loads its own picture
                        // The chosen file is decoded and scaled to half the size of an empty
                        // Form's content area by getpreview_img1.
                        Image temp = getpreview_img1(temp_browser.getSelectedFile());
                        preview_img.setImage(temp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    preview_img.setLabel(temp_browser.getSelectedFileName());
                    // Field values are copied before switching to Profile because
                    // switchDisplayable calls readvariable, which would replace them with the
                    // saved profile; they are written back after the switch.
                    String tempName = getNamefield().getString();
                    String tempAddress = getAddressfield().getString();
                    int tempGender = getGendergrp().getSelectedIndex();
                    String tempDes = getDesfield().getString();
                    switchDisplayable(null, Profile);
                    getNamefield().setString(tempName);
                    getAddressfield().setString(tempAddress);
                    getGendergrp().setSelectedIndex(tempGender, true);
                    getDesfield().setString(tempDes);
                } else if (temp_browser.source.equals("sharefile")) {// if fileshare calling browser
                    // The shared file appears in the FileSharer list by its full URL with the
                    // bundled file icon; if the icon fails to load, nothing is appended and the
                    // screen does not change.
                    String temp = temp_browser.getSelectedFileURL();
                    Image fileIcon;
                    try {// append(name, Image)
                        fileIcon = Image.createImage("/" + "file.png");
                        temp_sharefile.append(temp, fileIcon);
                        switchDisplayable(null, temp_sharefile);
                    } catch (IOException e) {
                        fileIcon = null;
                    }
                } else if (temp_browser.source.equals("sendfile")) {// if other profile calling browser
                    // The whole file is read into memory and sent to the chosen friend's IP as
                    // REP_DATA; the name sent is the part of the URL after the last slash, so a
                    // URL ending in /photos/a.jpg sends a.jpg.
                    byte[] tempbyte = readFile(temp_browser.getSelectedFileURL());
                    mypeer.sendFile(getip(friendsonline, tempid), Integer.parseInt(REP_DATA), ID, temp_browser.getSelectedFileURL().substring(temp_browser.getSelectedFileURL().lastIndexOf('/') + 1, temp_browser.getSelectedFileURL().length()), tempbyte, tempbyte.length);
                    switchDisplayable(null, temp_other);
                }
            } else if (command == getBackCommand()) {
                if (temp_browser.source.equals("Profile")) {
                    if (preview_img.getImage().equals(cross_img)) {
                        pic_choice.setSelectedFlags(new boolean[]{true, false});
                    } else {
                        pic_choice.setSelectedFlags(new boolean[]{false, true});
                    }
                    // Same save-and-restore of the form fields as in the select branch.
                    String tempName = getNamefield().getString();
                    String tempAddress = getAddressfield().getString();
                    int tempGender = getGendergrp().getSelectedIndex();
                    String tempDes = getDesfield().getString();
                    switchDisplayable(null, Profile);
                    getNamefield().setString(tempName);
                    getAddressfield().setString(tempAddress);
                    getGendergrp().setSelectedIndex(tempGender, true);
                    getDesfield().setString(tempDes);
                } else if (temp_browser.source.equals("sharefile")) {
                    switchDisplayable(null, temp_sharefile);
                } else if (temp_browser.source.equals("sendfile")) {
                    switchDisplayable(null, temp_other);
                }
            }
        }
        if (displayable == temp_friendlist) {
            // state is set to 1 for any command here and then raised to 2 or reset to 0 by the
            // branch taken.
            state = 1;
            if (temp_friendlist.getSelectedIndex() != -1) {
            }

            if (command == FriendList.SELECT_FRIEND_COMMAND) {
                state = 2;
                // The list position indexes friendsonline directly; the chosen ID goes into
                // tempid, an OtherProfile screen is built and a REQ_PROFILE request is sent to
                // that friend's IP.
                if (temp_friendlist.getSelectedIndex() != -1) {
                    String tname = temp_friendlist.getString(temp_friendlist.getSelectedIndex());
                    temp_other = new OtherProfile(tname, this);
                    friend temp = (friend) friendsonline.elementAt(temp_friendlist.getSelectedIndex());
                    this.tempid = temp.ID;
                    mypeer.sendId(getip(friendsonline, tempid), Integer.parseInt(REQ_PROFILE), ID);
                }
            } else if (command == FriendList.BACK_COMMAND) {
                state = 0;
                switchDisplayable(null, getMainpage());
            } else if (command == FriendList.Remove_FRIEND_COMMAND) {
                // Removal drops the row from the list screen and sends a REQ_ADD message with the
                // text remove to the record's stored ip.
                if (temp_friendlist.getSelectedIndex() != -1) {
                    friend temp = (friend) friendsonline.elementAt(temp_friendlist.getSelectedIndex());
                    temp_friendlist.removefriend(temp_friendlist.getSelectedIndex());
                    mypeer.sendText(temp.ip, Integer.parseInt(REQ_ADD), ID, "remove");
                }
            }
        }
        if (displayable == temp_other) {
            // Each command on a friend's profile targets the friend in tempid: viewing files
            // builds a SharedViewer and asks for the file list with REQ_DATA_LIST, and sending a
            // file opens a browser with source sendfile.
            if (command == OtherProfile.VIEW_FILE_COMMAND) {
                temp_viewshared = new SharedViewer(temp_other.name, this);
                mypeer.sendId(getip(friendsonline, tempid), Integer.parseInt(REQ_DATA_LIST), ID);
            }
            if (command == OtherProfile.SEND_MSG_COMMAND) {
                temp_sendmsg = new MsgSender(temp_other.name, this);
            }
            if (command == OtherProfile.SEND_FILE_COMMAND) {
                temp_browser = new Browser(getDisplay(), "sendfile");
                temp_browser.setTitle("Select file to send");
                temp_browser.setCommandListener(this);
                temp_browser.addCommand(Browser.SELECT_FILE_COMMAND);
                temp_browser.addCommand(getBackCommand());
                switchDisplayable(null, temp_browser);
            }
            if (command == OtherProfile.BACK_COMMAND) {
                state = 1;
                switchDisplayable(null, temp_friendlist);
            }
        }
        if (displayable == temp_sendmsg) {
            // Only a MsgSender opened from a friend's profile is handled; its text goes to
            // tempid's IP as a TEXT message.
            if (temp_sendmsg.source.equals("other_profile")) {
                if (command == MsgSender.SEND_MSG_COMMAND) {
                    mypeer.sendText(getip(friendsonline, tempid), Integer.parseInt(TEXT), ID, temp_sendmsg.getString());
                    switchDisplayable(null, temp_other);
                }
                if (command == MsgSender.BACK_COMMAND) {
                    switchDisplayable(null, temp_other);
                }
            }
        }
        if (displayable == temp_viewshared) {
            if (command == SharedViewer.SELECT_FILE_COMMAND) {
                // Selecting a shared file returns to the main page and sends REQ_DATA carrying the
                // chosen entry's text as the file name.
                if (temp_viewshared.getSelectedIndex() != -1) {
                    switchDisplayable(null, getMainpage());
                    mypeer.sendText(getip(friendsonline, tempid), Integer.parseInt(REQ_DATA), ID, temp_viewshared.getString(temp_viewshared.getSelectedIndex()));
                }
            }

            if (command == SharedViewer.BACK_COMMAND) {
                switchDisplayable(null, temp_other);
            }
        }
        if (displayable == temp_sharefile) {
            // ADD opens a browser with source sharefile; DONE saves the list through
            // savesharedfile before returning, while BACK returns without saving.
            if (command == FileSharer.ADD_FILE_COMMAND) {
                temp_browser = new Browser(getDisplay(), "sharefile");
                temp_browser.setTitle("Select file to share");
                temp_browser.setCommandListener(this);
                temp_browser.addCommand(Browser.SELECT_FILE_COMMAND);
                temp_browser.addCommand(getBackCommand());
                switchDisplayable(null, temp_browser);
            }
            if (command == FileSharer.DEL_FILE_COMMAND) {
                int removeindex = temp_sharefile.getSelectedIndex();
                temp_sharefile.delete(removeindex);
            }
            if (command == FileSharer.DONE_COMMAND) {
                temp_sharefile.savesharedfile();
                switchDisplayable(null, getMainpage());
            }

            if (command == FileSharer.BACK_COMMAND) {
                switchDisplayable(null, getMainpage());
            }
        }
        if (displayable == temp_addfriendlist) {
            // Entries here index nonfriendsonline; VIEW builds an OtherProfile2 screen and sends
            // REQ_PROFILE to the peer, and ADD sends REQ_ADD with the text add.
            state = 1;
            if (command == AddedFriendList.BACK_COMMAND) {
                state = 0;
                switchDisplayable(null, getMainpage());
            }
            if (command == AddedFriendList.VIEW_COMMAND) {
                state = 2;
                if (temp_addfriendlist.getSelectedIndex() != -1) {
                    friend temp = (friend) nonfriendsonline.elementAt(temp_addfriendlist.getSelectedIndex());
                    // This local tempid shadows the field, so the field keeps the friend last
                    // chosen in the friend list.
                    String tempid = temp.ID;
                    String tname = getname(nonfriendsonline, tempid);
                    temp_otherprofile2 = new OtherProfile2(tname, this);
                    mypeer.sendId(getip(nonfriendsonline, tempid), Integer.parseInt(REQ_PROFILE), ID);
                }
            }
            if (command == AddedFriendList.ADD_COMMAND) {
                if (temp_addfriendlist.getSelectedIndex() != -1) {
                    friend temp = (friend) nonfriendsonline.elementAt(temp_addfriendlist.getSelectedIndex());
                    String tempid = temp.ID;
                    // addingfriends records each ID already asked, so choosing ADD again for the
                    // same peer sends nothing.
                    if (addingfriends.size() == 0 || !addingfriends.contains(tempid)) {
                        addingfriends.addElement(tempid);
                        switchDisplayable(null, temp_addfriendlist);
                        mypeer.sendText(getip(nonfriendsonline, tempid), Integer.parseInt(REQ_ADD), ID, "add");
                    }
                }
            }
        }
        if (displayable == temp_otherprofile2) {
            if (command == OtherProfile2.BACK_COMMAND) {
                switchDisplayable(null, temp_addfriendlist);
            }
        }
        if (displayable == temp_inbox) {
            if (command == Inbox.BACK_COMMAND) {
                switchDisplayable(null, getMainpage());
            }
            if (command == Inbox.DEL_COMMAND) {
                temp_inbox.delete();
            }
            if (command == Inbox.VIEW_COMMAND) {
                // VIEW opens the path stored at the same position in the inbox's storage vector.
                if (temp_inbox.getSelectedIndex() != -1) {
                    String tpath = (String) temp_inbox.storage.elementAt(temp_inbox.getSelectedIndex());
                    temp_viewmsg = new MsgViewer(tpath, this);
                }
            }
        }
        if (displayable == temp_viewmsg) {
            if (command == MsgViewer.BACK_COMMAND) {
                switchDisplayable(null, temp_inbox);
            }
        }
    }

    /**
     * Each get method below creates its command or item on first call and returns the same
     * instance afterwards, which commandAction relies on when it compares commands by reference.
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }
    
    /**
     * Items are added in display order; the form listens to both its own commands and item
     * changes, so changing the picture choice reaches itemStateChanged.
     */
    public Form getProfile() {
        if (Profile == null) {
            Profile = new Form("Welcome", new Item[]{ getStringItem(), getImageItem(), getNamefield(), getSpacer(), 
                                                     getAddressfield(), getSpacer1(), getGendergrp(), getSpacer2(), 
                                                     getDesfield(), getSpacer3(), getPic_choice(), getPreview_img()
                                                    });
            Profile.addCommand(getDoneCommand());
            Profile.addCommand(getBackCommand());
            Profile.setCommandListener(this);
            Profile.setItemStateListener(this);
        }
        return Profile;
    }
    
    public StringItem getStringItem() {
        if (stringItem == null) {
            stringItem = new StringItem("Enter my Profile", "", Item.PLAIN);
            // A preferred size of -1 leaves that dimension unlocked, so only the height is fixed
            // at 40.
            stringItem.setPreferredSize(-1, 40);
            stringItem.setLayout(Item.LAYOUT_SHRINK);
        }
        return stringItem;
    }

    public TextField getNamefield() {
        if (namefield == null) {
            namefield = new TextField("Name:", "", 32, TextField.ANY);
        }
        return namefield;
    }

    public TextField getAddressfield() {
        if (addressfield == null) {
            addressfield = new TextField("Address:", "", 32, TextField.ANY);
        }
        return addressfield;
    }

    public TextField getDesfield() {
        if (desfield == null) {
            desfield = new TextField("Description (max 200 char)", "", 200, TextField.ANY);
            desfield.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            desfield.setPreferredSize(-1, -1);
        }
        return desfield;
    }

    public Spacer getSpacer() {
        if (spacer == null) {
            spacer = new Spacer(16, 1);
            spacer.setPreferredSize(-1, 5);
        }
        return spacer;
    }

    public ImageItem getImageItem() {
        if (imageItem == null) {
            imageItem = new ImageItem("", getProfile_img(), Item.LAYOUT_SHRINK
                    | Item.LAYOUT_VCENTER, "<Missing Image>", Item.PLAIN);
            imageItem.setPreferredSize(-1, 40);
        }
        return imageItem;
    }

    public Image getProfile_img() {
        if (profile_img == null) {
            try {
                profile_img = Image.createImage("/" + "icon_people.gif");
            } catch (java.io.IOException e) {
              e.printStackTrace();
            }
        }
        return profile_img;
    }

    /**
     * Both entries start unselected; readvariable selects one each time the Profile form is shown,
     * Male when no gender is saved.
     */
    public ChoiceGroup getGendergrp() {
        if (gendergrp == null) {
            gendergrp = new ChoiceGroup("Gender:", Choice.POPUP);
            gendergrp.append("Male", null);
            gendergrp.append("Female", null);
            gendergrp.setSelectedFlags(new boolean[]{false, false});
            gendergrp.setFont(0, Font.getDefaultFont());
            gendergrp.setFont(1, Font.getDefaultFont());
        }
        return gendergrp;
    }

    public StringItem getStatusItem() {
        if (statusItem == null) {
            // The value is only spaces, so the label is the visible text until startMIDlet changes
            // it.
            statusItem = new StringItem("Not Connected\n", "           ");
            statusItem.setFont(getFont1());
        }
        return statusItem;
    }

    public Font getFont1() {
        if (font1 == null) {
            font1 = Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD,
                    Font.SIZE_LARGE);
        }
        return font1;
    }

    public Spacer getSpacer1() {
        if (spacer1 == null) {
            spacer1 = new Spacer(16, 1);
            spacer1.setPreferredSize(-1, 5);
        }
        return spacer1;
    }

    public Spacer getSpacer2() {
        if (spacer2 == null) {
            spacer2 = new Spacer(16, 1);
            spacer2.setPreferredSize(-1, 5);
        }
        return spacer2;
    }

    public Spacer getSpacer3() {
        if (spacer3 == null) {
            spacer3 = new Spacer(16, 1);
            spacer3.setPreferredSize(-1, 5);
        }
        return spacer3;
    }

    /**
     * The initial selection reflects displaypic_exist at first build only; afterwards
     * itemStateChanged and the browser Back branch keep it in step with the preview.
     */
    public ChoiceGroup getPic_choice() {
        if (pic_choice == null) {
            pic_choice = new ChoiceGroup("Display picture", Choice.EXCLUSIVE);
            pic_choice.append("<none>", null);
            pic_choice.append("<Choose picture>", null);
            pic_choice.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
            pic_choice.setSelectedFlags(new boolean[]{false, false});
            pic_choice.setFont(0, Font.getDefaultFont());
            pic_choice.setFont(1, Font.getDefaultFont());
            if (!displaypic_exist) {
                pic_choice.setSelectedFlags(new boolean[]{true, false});
            } else {
                pic_choice.setSelectedFlags(new boolean[]{false, true});
            }
        }
        return pic_choice;
    }

    /**
     * With a saved picture, the image is rebuilt from pic.dat: readpic returns the pixels and
     * readdimension re-reads the width and height header, so a 120 by 90 picture yields 10800
     * ints.
     */
    public ImageItem getPreview_img() {
        if (preview_img == null) {
            
            if (!displaypic_exist) {
                preview_img = new ImageItem("Preview", getCross_img(), Item.LAYOUT_VSHRINK
                        | Item.LAYOUT_SHRINK, "<Missing Image>");
            } else {
                int[] b = readpic();
                int[] dimension = readdimension();
                int width = dimension[0];
                int height = dimension[1];
                System.out.println(width);
                System.out.println(height);
                System.out.println(b.length);
                Image temp = Image.createRGBImage(b, width, height, midletPaused);
                preview_img = new ImageItem("Preview", temp, Item.LAYOUT_VSHRINK
                        | Item.LAYOUT_SHRINK, "<Missing Image>");
            }
        }
        return preview_img;
    }

    public Image getCross_img() {
        if (cross_img == null) {
            try {
                cross_img = Image.createImage("/" + "cross.PNG");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return cross_img;
    }

    public Command getDoneCommand() {
        if (doneCommand == null) {
            doneCommand = new Command("Done", Command.ITEM, 0);
        }
        return doneCommand;
    }

    public Command getItemCommand1() {
        if (itemCommand1 == null) {
            itemCommand1 = new Command("Item", Command.ITEM, 0);
        }
        return itemCommand1;
    }

    public Command getItemCommand2() {
        if (itemCommand2 == null) {
            itemCommand2 = new Command("Item", Command.ITEM, 0);
        }
        return itemCommand2;
    }

    public Command getExitCommand1() {
        if (exitCommand1 == null) {
            exitCommand1 = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand1;
    }

    public Form getMainpage() {
        if (Mainpage == null) {
            Mainpage = new Form("Main Menu", new Item[]{getStatusItem(), getOptions_menu()});
            Mainpage.addCommand(getExitCommand2());
            Mainpage.addCommand(getOkCommand());
            Mainpage.setCommandListener(this);
        }
        return Mainpage;
    }

    /**
     * The order of appended entries is the contract with the switch in commandAction: moving an
     * entry changes which action its index runs.
     */
    public ChoiceGroup getOptions_menu() {
        if (options_menu == null) {
            options_menu = new ChoiceGroup("Options", Choice.EXCLUSIVE);
            options_menu.append("Edit personal profile", null);
            options_menu.append("View friends", null);
            options_menu.append("Add shared files", null);
            options_menu.append("View message inbox", null);
            options_menu.append("Add new friends", null);
            options_menu.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
            options_menu.setSelectedFlags(new boolean[]{false, false, false, false, false});
            options_menu.setFont(0, Font.getDefaultFont());
            options_menu.setFont(1, Font.getDefaultFont());
            options_menu.setFont(2, Font.getDefaultFont());
            options_menu.setFont(3, Font.getDefaultFont());
            options_menu.setFont(4, Font.getDefaultFont());
        }
        return options_menu;
    }

    public Command getExitCommand2() {
        if (exitCommand2 == null) {
            exitCommand2 = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand2;
    }

    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 0);
        }
        return okCommand;
    }
    
    public void itemStateChanged(Item item) {
        if (item == pic_choice) {
            int index = pic_choice.getSelectedIndex();
            switch (index) {
                case 0:
                    this.preview_img.setLabel("none");
                    this.preview_img.setImage(getCross_img());
                    break;
                case 1:
                    // let the user pick a picture file from the phone
                    temp_browser = new Browser(getDisplay(), "Profile");
                    // setbrowsertitle
                    temp_browser.setTitle("Select picture file");
                    temp_browser.addCommand(Browser.SELECT_FILE_COMMAND);
                    temp_browser.addCommand(this.getBackCommand());
                    temp_browser.setCommandListener(this);
                    this.getDisplay().setCurrent(temp_browser);
                    break;
            }
        }
    }
    
    /**
     * Opens the chosen file, decodes it and scales it to half the width and height of an empty
     * Form; a decode failure is printed and the cached value, which may be null, is returned.
     */
    public Image getpreview_img1(FileConnection currentRoot) {
        if (preview_img1 == null) {
            try {
                Form tform = new Form("");
                InputStream fis = currentRoot.openInputStream();
                Image temp = Image.createImage(fis);
                // scale the picture to half the form size
                int temp_height = (tform.getHeight() / 2);
                int temp_width = (tform.getWidth() / 2);
                this.preview_img1 = resizeImage(temp, temp_width, temp_height);
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.preview_img1;
    }
    /**
     * Nearest-neighbour scaling in two passes done with clipping, since MIDP Graphics has no
     * scaled draw: the first pass copies one source column per target column into a targetWidth by
     * srcHeight image, the second copies one row per target row. Positions are 16.16 fixed point.
     */
    private Image resizeImage(Image src, int targetWidth, int targetHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // We must reduce the horizontal scale first in order to reduce
        // the vertical component of the image in the second step.
        Image temp = Image.createImage(targetWidth, srcHeight);
        Graphics g = temp.getGraphics();
        // For 200 source columns onto 100 target columns the ratio is 2 in fixed point, and
        // starting half a step in picks source columns 1, 3, 5 and so on.
        int ratio = (srcWidth << 16) / targetWidth;//effectively is srcWidth / targetWidth 
        int pos = ratio / 2;
        for (int x = 0; x < targetWidth; x++) {//for each pixel on x-axis of targetWidth
            g.setClip(x, 0, 1, srcHeight);// set width of clip rgn to 1 pixel 
            // Shifting the source left by the chosen column puts that column under the one-pixel
            // clip at x, so only that column is copied.
            g.drawImage(src, x - (pos >> 16), 0, Graphics.LEFT | Graphics.TOP);//draw image shifts to the left based on position at x pixel
            pos += ratio;
        }
        Image resizedImage = Image.createImage(targetWidth, targetHeight);
        g = resizedImage.getGraphics();
        // Same stepping vertically, applied to the width-scaled intermediate image.
        ratio = (srcHeight << 16) / targetHeight;//equivalent to srcHeight/targetHeight
        pos = ratio / 2;
        for (int y = 0; y < targetHeight; y++) {
            g.setClip(0, y, targetWidth, 1);
            g.drawImage(temp, 0, y - (pos >> 16), Graphics.LEFT | Graphics.TOP);
            pos += ratio;
        }
        return resizedImage;
    }
    
    /**
     * Gender is taken as the selected entry's text, so the stored value is Male or Female, which
     * readvariable compares against; ID is refreshed from the Bluetooth address.
     */
    private void readinputs() {
        this.name = namefield.getString().trim();
        this.address = addressfield.getString().trim();
        this.gender = gendergrp.getString(gendergrp.getSelectedIndex()).trim();
        this.des = desfield.getString().trim();
        this.ID = getaddress();
    }

    /**
     * The same five UTF strings in the order ID, name, address, gender, description go to a file
     * named by ID and to local.dat; readFile reads only local.dat and expects exactly this order.
     * Existing files are truncated rather than recreated.
     */
    private void writeFile() {
        try {
            readinputs();
            FileConnection sc = (FileConnection) Connector.open(home + ID + ".dat");
            FileConnection sc1 = (FileConnection) Connector.open(home + "local.dat");

            if (!sc.exists()) {
                sc.create();
            } else {
                sc.truncate(0);
            }
            DataOutputStream os = sc.openDataOutputStream();
            os.writeUTF(ID);
            os.writeUTF(name);
            os.writeUTF(address);
            os.writeUTF(gender);
            os.writeUTF(des);
            os.flush();
            os.close();

            if (!sc1.exists()) {
                sc1.create();
            } else {
                sc1.truncate(0);
            }
            DataOutputStream os1 = sc1.openDataOutputStream();
            os1.writeUTF(ID);
            os1.writeUTF(name);
            os1.writeUTF(address);
            os1.writeUTF(gender);
            os1.writeUTF(des);
            os1.flush();
            os1.close();
            // Reloading re-reads the fields from local.dat and refreshes displaypic_exist from
            // pic.dat.
            readFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }    
    
    private void readvariable() {// always update variables
        // Null values show as empty text; a gender string other than Male or Female leaves the
        // current selection unchanged.
        getNamefield().setString(name == null ? "" : name);
        getAddressfield().setString(address == null ? "" : address);
        if (this.gender == null) {
            getGendergrp().setSelectedIndex(0, true);
        } else if (this.gender.equals("Male")) {
            getGendergrp().setSelectedIndex(0, true);
        } else if (this.gender.equals("Female")) {
            getGendergrp().setSelectedIndex(1, true);
        }
        getDesfield().setString(des == null ? "" : des);
    }

    /**
     * Any failure, such as no local.dat on first run, is swallowed and leaves the unread fields as
     * they were, so name stays null and startMIDlet creates no Peer.
     */
    private void readFile() {
        try {
            FileConnection sc = (FileConnection) Connector.open(home + "local.dat");
            DataInputStream is = sc.openDataInputStream();
            this.ID = is.readUTF();
            this.name = is.readUTF();
            this.address = is.readUTF();
            this.gender = is.readUTF();
            this.des = is.readUTF();

            // displaypic_exist is refreshed only when all five profile strings were read, since
            // this check follows them.
            sc = (FileConnection) Connector.open(home + "pic.dat");
            if (sc.exists()) {
                this.displaypic_exist = true;
            } else {
                this.displaypic_exist = false;
            }
            is.close();
            sc.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Returns the local Bluetooth address used as this device's ID, or null if getLocalDevice
     * throws.
     */
    public String getaddress() {
        String ID = null;
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            ID = local.getBluetoothAddress();
            System.out.println(ID);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ID;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Clears the display, runs destroyApp, which does nothing here, then tells the platform the
     * MIDlet has ended.
     */
    public void exitMIDlet() {
        switchDisplayable(null, null);
        destroyApp(true);
        notifyDestroyed();
    }
    
    /**
     * The first start runs initialize and startMIDlet; a start after pauseApp calls only the empty
     * resumeMIDlet, so screens and the peer stay as they were.
     */
    public void startApp() {
        if (midletPaused) {
            resumeMIDlet();
        } else {
            initialize();
            startMIDlet();
        }
        midletPaused = false;
    }

    public void pauseApp() {
        midletPaused = true;
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Record for one peer: ID is the key every lookup matches on, and ip is the address passed to
     * the Peer send calls.
     */
    protected class friend {

        String ID, name, pipeID, ip;

        friend(String tID, String tname, String tpipeID, String tip) {
            ID = tID;
            name = tname;
            pipeID = tpipeID;
            ip = tip;
        }
    }
    
    /**
     * Appends added only when no element has the same ID; the vector is changed in place and also
     * returned, and an empty vector simply gets the element.
     */
    Vector addtovector(Vector input, friend added) {
        boolean check = true;
        if (input.size() != 0) {
            for (int i = 0; i < input.size(); i++) {
                friend tempf = (friend) input.elementAt(i);
                String temp = tempf.ID;
                if (added.ID.equals(temp)) {
                    check = false;
                    break;
                }
            }
            if (check) {
                input.addElement(added);
            }
            return input;
        } else {
            input.addElement(added);
            return input;
        }
    }
    
    /**
     * Removes, in place, the elements whose ID equals the given one, and returns the same vector.
     */
    Vector removefromvector(Vector input, String ID) {
        for (int i = 0; i < input.size(); i++) {
            if (((friend) input.elementAt(i)).ID.equals(ID)) {
                input.removeElementAt(i);
            }
        }
        return input;

    }
    
    /**
     * Prints the four fields of every record to standard output; nothing is returned or changed.
     */
    void readfromvector(Vector input) {

        int i = 0;
        while (i < input.size()) {
            String temp = ((friend) input.elementAt(i)).ID;
            String temp2 = ((friend) input.elementAt(i)).name;
            String temp3 = ((friend) input.elementAt(i)).pipeID;
            String temp4 = ((friend) input.elementAt(i)).ip;
            i += 1;
            System.out.println(temp);
            System.out.println(temp2);
            System.out.println(temp3);
            System.out.println(temp4);
        }
    }
    
    /**
     * Matches on ID alone using equals, stopping at the first hit.
     */
    boolean containsfriend(Vector input, String ID) {
        boolean check = false;
        for (int i = 0; i < input.size(); i++) {
            if (((friend) input.elementAt(i)).ID.equals(ID)) {
                check = true;
                break;
            }
        }
        return check;
    }
    
    /**
     * Saves received bytes as incoming/ plus url under home, replacing any file of that name; the
     * folder is created on first use.
     */
    void writeFile(String url, byte[] b) {
        try {
            FileConnection fc = (FileConnection) Connector.open(MainMIDlet.home + "incoming/");
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc = (FileConnection) Connector.open(home + "incoming/" + url);
            if (fc.exists()) {
                fc.delete();
            }
            fc.create(); //<- throws IOException
            DataOutputStream dos = fc.openDataOutputStream();
            dos.write(b, 0, b.length);
            dos.flush();
            dos.close();
            fc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads a whole file into an array sized by fileSize; the result is null when opening or
     * sizing fails.
     */
    byte[] readFile(String url) {
        byte[] b = null;
        try {
            FileConnection fc = (FileConnection) Connector.open(url);
            System.out.println(fc.fileSize());
            b = new byte[(int) fc.fileSize()];
            System.out.println("READFILE");
            System.out.println(b.length);
            DataInputStream dis = fc.openDataInputStream();
            dis.readFully(b);
            dis.close();
            fc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return b;
    }
    
    /**
     * Scans the whole vector and returns the field of the last record whose ID matches, or null
     * when none does.
     */
    String getpipeid(Vector input, String id) {
        String temp = null;

        for (int i = 0; i < input.size(); i++) {
            if (((friend) input.elementAt(i)).ID.equals(id)) {
                temp = ((friend) input.elementAt(i)).pipeID;
            }
        }
        return temp;

    }
    
    /**
     * Same last-match lookup as getpipeid, returning the name.
     */
    String getname(Vector input, String id) {
        String temp = null;

        for (int i = 0; i < input.size(); i++) {
            if (((friend) input.elementAt(i)).ID.equals(id)) {
                temp = ((friend) input.elementAt(i)).name;
            }
        }
        return temp;

    }

    /**
     * Same last-match lookup, returning the ip; the send calls in commandAction use it, so a
     * friend absent from the vector gives a null destination.
     */
    String getip(Vector input, String id) {
        String temp = null;

        for (int i = 0; i < input.size(); i++) {
            if (((friend) input.elementAt(i)).ID.equals(id)) {
                temp = ((friend) input.elementAt(i)).ip;
            }
        }
        return temp;

    }

    /**
     * Stores an image as raw ARGB: width, height, then width times height ints row by row, so 120
     * by 90 takes 8 plus 43200 bytes. Errors are swallowed.
     */
    void writepic(Image input) {
        int height = input.getHeight();
        int width = input.getWidth();
        int[] b = new int[height * width];
        input.getRGB(b, 0, width, 0, 0, width, height);

        try {
            FileConnection sc = (FileConnection) Connector.open(home + "pic.dat");
            if (!sc.exists()) {
                sc.create();
            } else {
                sc.truncate(0);
            }
            DataOutputStream os = sc.openDataOutputStream();
            os.writeInt(width);
            os.writeInt(height);
            for (int i = 0; i < b.length; i++) {
                os.writeInt(b[i]);
            }
            os.flush();
            os.close();
            sc.close();

        } catch (Exception e) {
        }

    }

    /**
     * Reads back the writepic layout and returns only the pixel array, or null on any error.
     */
    int[] readpic() {
        try {
            FileConnection sc = (FileConnection) Connector.open(home + "pic.dat");
            DataInputStream is = sc.openDataInputStream();
            int width = is.readInt();
            int height = is.readInt();
            int[] a = new int[width * height];
            int i;
            for (i = 0; i < (width * height); i++) {

                a[i] = is.readInt();
            }
            is.close();
            sc.close();
            return a;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads only the two header ints and returns them as width then height, or null on error;
     * getPreview_img calls it after readpic, opening the file a second time.
     */
    int[] readdimension() {
        try {
            FileConnection sc = (FileConnection) Connector.open(home + "pic.dat");
            DataInputStream is = sc.openDataInputStream();
            int width = is.readInt();
            int height = is.readInt();
            int[] a = new int[2];
            a[0] = width;
            a[1] = height;
            is.close();
            sc.close();
            return a;
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Takes bytes in the writepic layout, writes them to profilepic.dat, then reads the file back
     * to build the image; a buffer too short for its header's size ends in an IOException from
     * readInt and a null result.
     */
    Image loadProfilePic(byte[] b) {
        try {
            FileConnection fc = (FileConnection) Connector.open(MainMIDlet.home);
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc = (FileConnection) Connector.open(home + "profilepic.dat");
            if (fc.exists()) {
                fc.delete();
            }
            fc.create(); //<- throws IOException
            DataOutputStream dos = fc.openDataOutputStream();
            dos.write(b, 0, b.length);
            dos.flush();
            dos.close();
            fc.close();
            FileConnection fc2 = (FileConnection) Connector.open(home + "profilepic.dat");
            DataInputStream is = fc2.openDataInputStream();
            int width = is.readInt();
            int height = is.readInt();
            int[] a = new int[width * height];
            int i;
            for (i = 0; i < (width * height); i++) {

                a[i] = is.readInt();
            }
            is.close();
            fc2.close();
            return Image.createRGBImage(a, width, height, midletPaused);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
