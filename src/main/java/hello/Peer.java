package hello;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import net.ixnerix.j2me.Element;
import net.ixnerix.j2me.Message;
import net.ixnerix.j2me.PeerNetwork;

public class Peer {

	
	/**
	 * Every client uses this fixed id to search for, create, send to and listen on the shared
	 * property pipe. Peers only see each other if the id is the same on all of them.
	 */
	protected static final String PROP_PIPE_ID = "urn:jxta:uuid-59616261646162614E504720503250332E2A0632C96248789171E305C57CF81004";
	
	private static final String PROP_PIPE_NAME = "myPropPipe";
	private static final String UNI_PIPE_NAME = "myUniPipe";
	private static final String M_NAMESPACE = "demo";        // namespace for elements in message
	private static final int POLL_TIME = 3000;    // poll socket for 3 secs
	/**
	 * Message type codes. Codes 1 and 2 travel as the "type" text of a pipe message. Codes 3 to 11
	 * are the int header of a direct socket request, read by listenTask.
	 */
	public static final String JOIN="1";
	public static final String QUIT="2";
	private static final String REQ_ADD="3";
	protected static final String REP_ADD="4";
	public static final String TEXT="5";
	private static final String REQ_DATA_LIST="6";
	private static final String REP_DATA_LIST="7";
	private static final String REQ_DATA="8";
	private static final String REP_DATA="9";
	public static final String REQ_PROFILE="10";
	private static final String REP_PROFILE="11";
	
	public PeerNetwork peer = null;  
	private String peername;
	
	byte[] currentState = null;
	Message msg = null;           // message object that is received
	Message pollMsg = null;       // polled message
    String uniPipeId = null;      // unicast pipe ID
    String searchedResourceIdentifier = null;  // search resource identifier
    private String responseString = null;  // string located by id 'response'
	protected String type;
	protected String name;
	protected String gender;
	protected String address;
	protected String des;
	protected String content;
	protected String id;
	protected String pipeid;
	protected String path;
	protected String length;
	protected String ip;
	protected String id2;
	protected String content2;
	protected String path2;
	protected String name2;
	protected String gender2;
	protected String address2;
	protected String des2;
	protected int numfiles;
	protected byte[] data2=null;
	protected byte[] pic2=null;
    private byte[] list=null;
    private byte[] data=null;
    private byte[] pic;
    String url=null;
	/**
	 * There are two timers because each runs its task on its own thread. The blocking accept in
	 * listenTask then cannot hold up pipe polling.
	 */
	Timer pollTimer = new Timer();
	Timer listenTimer = new Timer();
	String[] files;
	
	/**
	 * This is set only after the setup thread has joined both pipes. Until then pollTask does
	 * nothing, so it cannot take the replies that setup is waiting for.
	 */
	boolean start = false;
	
	MainMIDlet parent;
	private Display display;
	TimerTask pollTask = new TimerTask(){

		public void run() {
			if(start)
			{
				pollMsg = null;
		
				try{
					// This blocks for up to POLL_TIME (3000 ms) and returns null if nothing
					// arrived.
					pollMsg = peer.poll(POLL_TIME);
				
					if(pollMsg != null){   // if message found in pollMsg
					
						// processMessage clears the fields before filling them. A message with no
						// "type" element therefore leaves type null and is skipped below.
						processMessage(pollMsg);
					
						// skip messages sent by this peer itself
						if(type!=null && !(id==null ? parent.ID==null : id.equals(parent.ID)))
						{
					
							// The type text must be a decimal number, so "1" becomes 1 (JOIN).
							switch(Integer.parseInt(type))
							{
								case 1:
									//JOIN
									
									if(parent.friends.contains(id))
									{
										//if the user is a friend
										//add the user to friendonline vector
									    parent.addtovector(parent.friendsonline, parent.new friend(id,name,content,ip));
									    print("friend");
									    
									}
									else 
									{
										//if the user is not a friend 
										//add the user to nonfriendonline vector
										parent.addtovector(parent.nonfriendsonline, parent.new friend(id,name,content,ip));
										print("non friend");
									}
									parent.readfromvector(parent.friendsonline);
									print("1");
									parent.readfromvector(parent.nonfriendsonline);
									// a join announced on the property pipe is answered directly to the sender's unicast pipe
									if(searchedResourceIdentifier.equals(PROP_PIPE_ID))    
									{
										// The reply carries this peer's unicast pipe id as its
										// content, so the other side can answer it directly.
										msg = createMsg(parent.ID,JOIN,uniPipeId,parent.name,parent.ip);
										sendMessage(content,msg);
									}
									
									break;
				
								case 2:
									//QUIT
								
									if(parent.containsfriend(parent.friendsonline, id))
									{
										if(parent.state==1 && parent.temp_friendlist != null)   // the list that shows may be Add new friends
										{
											print("1");
											System.out.println(parent.temp_friendlist.size());
											for(int i=0;i<parent.temp_friendlist.size();i++)
									        {
									        	// The name is looked up in friendsonline, so this
									        	// must run before removefromvector removes the
									        	// entry.
									        	if(parent.temp_friendlist.getString(i).equals(parent.getname(parent.friendsonline,id)))
									        	{
									        		parent.temp_friendlist.delete(i);
									        		break;
									        	}
									        		
									        }
										}
										else if(parent.state==2)
										{
											print("2");
											parent.switchDisplayable(null, parent.getMainpage());
										}
										
										//if the user is in friendsonline vector (user that is going offline is already a friend)
										//delete the user from friendsonline vector
										parent.removefromvector(parent.friendsonline, id);
										
									}
									
									else
									{
										if(parent.state==1 && parent.temp_addfriendlist != null)   // the list that shows may be View friends
										{
											for(int i=0;i<parent.temp_addfriendlist.size();i++)
									        {
									        	// The name is looked up in nonfriendsonline, so this
									        	// must run before removefromvector removes the
									        	// entry.
									        	if(parent.temp_addfriendlist.getString(i).equals(parent.getname(parent.nonfriendsonline,id)))
									        	{
									        		parent.temp_addfriendlist.delete(i);
									        		break;
									        	}
									        		
									        }
										}
										else if(parent.state==2)
										{
											
											parent.switchDisplayable(null, parent.getMainpage());
											
										}
										//if the user is in nonfriendonline vector, delete it from nonfriendonline vector
										parent.removefromvector(parent.nonfriendsonline, id);
										
									}
				                  
									break;
									
								default:
									break;
							}
									
						
						}
					}
				
					} catch(IOException io) {
						io.printStackTrace();
					}
				}
		}
		
	};
	TimerTask listenTask = new TimerTask(){
		
		

		// Each run accepts exactly one connection, handles one request and closes port 79. With a
		// 1 ms period, the next run reopens the port almost at once. A sender that hits the gap is
		// retried by giveup.
		public void run() {
			
			ServerSocketConnection scn = null;
			SocketConnection sc = null;
			try
			{
				
					
				// These are cleared so that fields a request does not send never keep values from
				// an earlier request.
				id2 = null;
				content2 = null;
				numfiles = 0;
				files = null;
				path2 = null;
				data2 = null;
				name2 = null;
				gender2 = null;
				address2 = null;
				des2 = null;
				
				scn = (ServerSocketConnection)Connector.open("socket://:79");	
				sc = (SocketConnection) scn.acceptAndOpen();
				String from = sc.getAddress().substring(sc.getAddress().indexOf('/') + 1);   // MicroEmulator answers "/127.0.0.1"
				DataInputStream is = sc.openDataInputStream();
				
				
				// Each case reads exactly the fields that the matching send method writes, in the
				// same order. If the two ever disagree, the stream goes out of step.
				switch(is.readInt())
				{
				        
				        case 3:
				        	{
				                id2 = is.readUTF();
				                content2 = is.readUTF();
				                // A text of "add" is a friend request. Any other text means the
				                // sender has removed this user as a friend.
				                if(content2.equals("add")) 
				                {
				                	
					                 
									Displayable temps= parent.getDisplay().getCurrent();
									addalert newalert = new addalert(parent.getDisplay(),temps,parent,id2);
									parent.getDisplay().setCurrent(newalert);	
								    
						 			
				                }
				                else
				                {
				                	
				                	// The name, pipe id and ip are copied from friendsonline
				                	// before the entry is removed at the end of this branch.
				                	parent.addtovector(parent.nonfriendsonline, parent.new friend(id2,parent.getname(parent.friendsonline, id2),parent.getpipeid(parent.friendsonline, id2),parent.getip(parent.friendsonline, id2)));
		                		
		                		
		                			if(parent.temp_friendlist != null)   // the friend list loses the remover's row, as on a quit
		                			{
		                				for(int i=0;i<parent.temp_friendlist.size();i++)
		                				{
		                					if(parent.temp_friendlist.getString(i).equals(parent.getname(parent.friendsonline,id2)))
		                					{
		                						parent.temp_friendlist.delete(i);
		                						break;
		                					}
		                				}
		                			}
		                			parent.removefromvector(parent.friendsonline, id2);
				                }
				                break;
				        	}
				         
					    case 4:
				        	{

				                id2 = is.readUTF();
				                content2 = is.readUTF();
			        		
				                // An id is removed from addingfriends on either answer, so a
				                // second answer to the same request is ignored.
				                if(content2.equals("Yes") && parent.addingfriends.contains(id2))   // only a user that this user asked
			        			{		
			        				parent.addingfriends.removeElement(id2);
			        				parent.switchDisplayable(null, parent.getMainpage());
			        				// The details are read from nonfriendsonline before that entry
			        				// is removed on the next line.
			        				parent.addtovector(parent.friendsonline, parent.new friend(id2,parent.getname(parent.nonfriendsonline, id2),parent.getpipeid(parent.nonfriendsonline, id2),parent.getip(parent.nonfriendsonline, id2)));
			        				parent.removefromvector(parent.nonfriendsonline, id2);
			        					//add the user ID to friends vector
			        					
			        					parent.friends.addElement(id2);
			        					// This saves the whole friends vector after the new id is
			        					// added.
			        					AddedFriendList.writefriendfile(parent.friends);
			        				
			        			}
			        			else
			        			{
			        				parent.addingfriends.removeElement(id2);
					       
			        			}
			        			
			                
			                break;
				        	}
				         
					    case 5:
				        	{
				                id2 = is.readUTF();
				                content2 = is.readUTF();
								Inbox.writemsg(id2, parent.getname(parent.friendsonline, id2), content2);
									
								Alert incoming = new Alert("Incoming message");
								incoming.setTimeout(Alert.FOREVER);
								incoming.setString("You have new message(s).");
								try
								{
									incoming.setImage(Image.createImage("/mail.png"));
								}
								catch(IOException ioe)
								{
										
								}
									
								parent.getDisplay().setCurrent(incoming);
				                
				                break;
				        	}
				       
					    case 6:
				        	{
					    			id2 = is.readUTF();
					    			String [] s = new String [parent.temp_sharefile.storage.size()];
					    			for(int i=0;i<parent.temp_sharefile.storage.size();i++)
					    			{
					    				s[i]= parent.temp_sharefile.storage.elementAt(i).toString();
					    			}
							    	// The reply goes to the address the request came from, not to
							    	// an id. An empty share list is sent as a count of 0.
							    	sendFileList(from,Integer.parseInt(REP_DATA_LIST),id2,s);
				        			break;
				        		}
				        	
				        
				        
					    case 7:
				        	{
					        		

				                id2 = is.readUTF();
			        			numfiles=is.readInt();
			        			System.out.println("length = "+numfiles);
			        			// A negative count throws here, and the request ends through the
			        			// catch below.
			        			files = new String [numfiles];
			        			for(int i=0;i<numfiles;i++)
			        				files[i] = is.readUTF();
								for(int i=0;i<files.length;i++)
								{
									print(files[i]);

									parent.temp_viewshared.append(files[i], null);
								}
								
								break;
				        	}
				        
				        
					    case 8:
				        	{
					 		
				                id2 = is.readUTF();
				                content2 = is.readUTF();
				                // A requested path is only served if it is in this user's share
				                // list.
				                if(!parent.temp_sharefile.storage.contains(content2))   // only a file that this user shares is sent
				                	break;
			        			print("before");
			        			byte [] tempbyte = parent.readFile(content2);
			        			print("CASE 8");
			        			sendFile(from,Integer.parseInt(REP_DATA), parent.ID,content2.substring(content2.lastIndexOf('/')+1, content2.length()),tempbyte,tempbyte.length);
			        			print("success");
					            break;
					    	}

					    case 9:
							{
					    		id2=is.readUTF();
								path2=is.readUTF();
								int size=is.readInt();
								data2 = new byte[size];
								// A size of 0 gives an empty array, and nothing more is read.
								if(size>0)
								{
									is.readFully(data2);
								}
						 			Displayable temps= parent.getDisplay().getCurrent();
						 			sendfilealert newalert = new sendfilealert(parent.getDisplay(),temps,parent,id2,path2,data2);
						 			parent.getDisplay().setCurrent(newalert);
								break;
							}
					    case 10:
	           				{
	           					id2 = is.readUTF();
	           					print("1");
								
								print("display pic found");
								// The picture always comes from this one fixed file.
								byte [] b =parent.readFile("file:///root1/data/pic.dat");
							    System.out.println(b.length);
							    sendProfile(from,Integer.parseInt(REP_PROFILE),parent.ID,parent.name,parent.gender,parent.address,parent.des,b,b.length);
								break;
	           				}
					
					    case 11:
	           				{
	           					id2 = is.readUTF();
	           					name2 = is.readUTF();
	           					gender2 = is.readUTF();
	           					address2 = is.readUTF();
	           					des2 = is.readUTF();
	           					int tempsize = is.readInt();
	           					pic2 = new byte [tempsize];
			        			is.readFully(pic2);
			        			
	           					// The profile goes into the friend's profile screen if the sender
	           					// is an online friend, and into the other profile screen if not.
	           					if(parent.containsfriend(parent.friendsonline,id2))
           						{
           							
           							parent.temp_other.nameItem.setText(name2);
	           					
	           						parent.temp_other.addressItem.setText(address2);
	           						
	           						parent.temp_other.genderItem.setText(gender2);
	           						
	           						parent.temp_other.desItem.setText(des2);
           							parent.temp_other.imageItem.setImage(parent.loadProfilePic(pic2));
           							
           						}
           						else
           						{
           							
           							parent.temp_otherprofile2.nameItem.setText(name2);
	           					
	           						parent.temp_otherprofile2.addressItem.setText(address2);
	           						
	           						parent.temp_otherprofile2.genderItem.setText(gender2);
	           						
	           						parent.temp_otherprofile2.desItem.setText(des2);
           							parent.temp_otherprofile2.imageItem.setImage(parent.loadProfilePic(pic2));
           						}
	           					break;
	           				}
							  
					}
                is.close();
            
            
                sc.close();
                scn.close();
            
	
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// a request that fails part way frees port 79 for the next one
				try
				{
					if(sc != null)
						sc.close();
					if(scn != null)
						scn.close();
				}
				catch(IOException io)
				{
				}
			}
		
		}
	};
	public Peer(String address,String name,MainMIDlet m){
		
		// create an instance of PeerNetwork class; specify peer name
		parent=m;

		display = Display.getDisplay(parent);
		peername=name;	
        peer  = PeerNetwork.createInstance(peername);

		url="http://"+address+":9700";
		
		// Setup runs on its own thread because every step polls and blocks. Each request waits for
		// its reply before the next one is sent.
		final Thread t = new Thread(){
			
			public void run(){
				try {
					// establishes connection
    				currentState = peer.connect(url,currentState);
					/* CHECK IF PROP PIPE ALREADY EXISTS CREATE IF ONLY IT DOESNT */
					// Search for property pipe (that all clients connected to a particular rdv
					// peer server will connect to) using pipe id; property id hard
					// coded in this class; threshold of 1 is enough
			        peer.search("PIPE", "Id", PROP_PIPE_ID, 1);
			        
			        // search for message
			        msg = peer.poll(POLL_TIME);
			        
			        // if quick search returns empty, meaning the property pipe doesnt exist
			        if (msg == null) {                             // Indicate that search results are empty
			            // The property pipe is created only when the search brought back no reply
			            // within one poll.
			            peer.create("PIPE", PROP_PIPE_NAME, PROP_PIPE_ID, "JxtaPropagate");
			            while(!viewMessage("PPipe Create"));
			        }
			        
			        // A null id is passed here. The pipe id that is actually used is read from the
			        // reply below.
			        peer.create("PIPE", UNI_PIPE_NAME, null, "JxtaUnicast");
			        // wait until the response to the unicast pipe create request arrives
					waituntilconnected:
		            while(true) { 
		            	msg = peer.poll(POLL_TIME);      
		                if(msg != null) break waituntilconnected;
		                
		            }
		            
		            uniPipeId = processMessage(msg);         // gets unicast pipe ID and place in uniPipeId
		            print(uniPipeId);
		            
		         // listen to unicast messages received at UPipeID in subsequent polls
		            peer.listen(uniPipeId);
		            
		            while(!viewMessage("UPipe Listen"));
		            
		            // * * * # * *  SEND PEER ADVERTISEMENT TO P_PIPE * * * # * * *
		            
		            msg = createMsg(parent.ID,JOIN,uniPipeId,parent.name,parent.ip);   // create message object that needs to be sent
		                 
		            // request to send the message at property pipeID (msg contains the ID of unicast pipe)
		            peer.send(PROP_PIPE_ID, msg);
		            
		            while(!viewMessage("PPipe Send"));
		            
		            // listen to messages received in propPipeID in subsequent polls
		            // check if propagate pipe exists: must use listen even though search was carried out
		            peer.listen(PROP_PIPE_ID);
		            
		            while(!viewMessage("PPipe Listen"));

		       		// Polling is only enabled after both pipes are being listened to.
		       		start = true;
		       		parent.connected=true;
    				parent.statusItem.setLabel("Connected");
		       		
				   } catch (IOException io) {
					   

					   io.printStackTrace();
					   
				   }
					
			}
			
		};
		t.start();

		 // Both tasks start after one second. pollTask runs every 5 s but does nothing until start
		 // is true.
		 pollTimer.schedule(pollTask,1000,5000);
		 listenTimer.schedule(listenTask,1000,1);
	}
	/**
	 * This polls once and prints every element of a reply. It returns true only if a message
	 * arrived. Setup calls it in a loop until the step's reply comes in.
	 */
	public boolean viewMessage(String label) throws IOException
	{
		// obtain polled message
		msg = peer.poll(POLL_TIME);
	
		// view new message
		if (msg != null) {
			System.out.println(label+" Message found");
			for(int i=0;i<msg.getElementCount();i++)
			{
				Element e = msg.getElement(i);
				System.out.println(i+" "+e.toString()+" "+"\""+new String(e.getData())+"\"");
			}
			System.out.println();
			return true;
		}
		else
		{
			System.out.println("No "+label+" message found");
			print("");
			return false;
		}
	}
	public void print(String text)
	{
		System.out.println(text);
	}
	public Message createMsg(String id, String type)
	{
		Element [] elements = new Element[3];
		// The third element is not one of the names that processMessage reads, so a receiver
		// ignores it.
		elements[0]= new Element("id", id.getBytes(), "demo", null);
		elements[1]= new Element("type", type.getBytes(), "demo", null);
		elements[2]= new Element("null", "".getBytes(), "demo", null);
		Message msg = new Message(elements);
		return msg;
	}
	public Message createMsg(String id, String type,String content,String name,String ip)
	{
		Element [] elements = new Element[5];
		// These element names and the "demo" namespace must match those that processMessage reads.
		elements[0]= new Element("id", id.getBytes(), "demo", null);
		elements[1]= new Element("type", type.getBytes(), "demo", null);
		elements[2]= new Element("content", content.getBytes(), "demo", null);
		elements[3]= new Element("name", name.getBytes(), "demo", null);
		elements[4]= new Element("ip", ip.getBytes(), "demo", null);
		Message msg = new Message(elements);
		return msg;
	}
	 /*
     * Processes message: reads the proxy 'id' and 'response' elements
     * and the demo elements into the corresponding fields.
     * Returns the proxy 'id' if present, otherwise the 'response' string.
     */
    final String processMessage(Message msg) {
        // Every field is cleared first, so an element that is missing from this message reads as
        // null rather than keeping an earlier value.
        searchedResourceIdentifier = null;
        responseString = null;
        type = null;//type of message
        name = null;//name of the client
        content = null;//IP or content of message
        id = null;
        ip = null;
        // If an element name is repeated, the last one wins.
        for (int i = 0; i < (msg.getElementCount()); i++) {
           Element e = msg.getElement(i);            // get element
           	
           if (e. getNameSpace().equals("proxy")) {
	            if (e.getName().equals("response")) {
					responseString = new String(e.getData()); 
	            } else
	               if (e.getName().equals("id")) {
	            	   searchedResourceIdentifier = new String(e.getData());  // get id string
	            }
           }
           else if(e.getNameSpace().equals("demo"))
           {
	           if (e.getName().equals("type")) {    										// element name called 'type'
	        	   type = new String(e.getData());  										// assign type to string 'type'
	               print("type = "+type);   														// print the type of message
	           }
	           
	           else if (e.getName().equals("content")) {    										// element name called 'content'
	        	   content = new String(e.getData());  										// assign content to string content
	               print("content = "+content);   														// print the content of message
	           }
	           
	           else if (e.getName().equals("name")) {    										// element name called 'name'
	        	   name = new String(e.getData());  										// assign name to string name
	               print("name = "+name);   														// print the name of message
	           }
	           
	           else if (e.getName().equals("id")) {    										// element name called 'id'
	        	   id = new String(e.getData());  										// assign id to string id
	               print("id = "+id);   														// print the id of message
	           }
	           
	           else if (e.getName().equals("ip")) {    										// element name called 'ip'
	        	   ip = new String(e.getData());  										// assign ip to string ip
	               print("ip = "+ip);   														// print the ip of message
	           }
	           
           }
        }
        if (searchedResourceIdentifier != null)
        	return searchedResourceIdentifier;  // return searched for item (search or uniPipe)
        else
        	return responseString; // return string with id 'response'
    }
    public void pollThread()
    {
    	pollTimer.schedule(pollTask,1000,5000);
    	listenTimer.schedule(listenTask,1000,1);
    }
    public void sendMessage(String id,Message msg)
    {
		try {
			peer.send(id, msg);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    public String getUnipipeid()
    {
    	return uniPipeId;
    }
    /**
     * Every send uses a fresh connection carrying one request, because the listener handles only
     * one request per accept.
     */
    public void sendId(String target,int header,String id)
    {
    	SocketConnection sc = null;
    	for(int tries=1; ; tries++)
    	try
		{
	        sc = (SocketConnection) Connector.open("socket://"+target+":79");
	        // Closing may wait up to 60 seconds for unsent data to go out.
	        sc.setSocketOption(SocketConnection.LINGER, 60);
	        DataOutputStream os = sc.openDataOutputStream();
	        
	        os.writeInt(header);
	        os.writeUTF(id);
	        os.close();
	        sc.close();
	        return;
	        
		}
    	catch(Exception e)
    	{
    		if(giveup(sc,tries,e))
    			return;
    		
    	}
    }
    
    public void sendText(String target,int header,String id,String text)
    {
    	SocketConnection sc = null;
    	for(int tries=1; ; tries++)
    	try {
	        sc = (SocketConnection) Connector.open("socket://"+target+":79");
	        sc.setSocketOption(SocketConnection.LINGER, 60);
	        DataOutputStream os = sc.openDataOutputStream();
	        os.writeInt(header);
	        os.writeUTF(id);
	        os.writeUTF(text);
	        os.close();
	        
	        sc.close();
	        return;
	        
		} catch (Exception e) {
			if(giveup(sc,tries,e))
				return;
		}
    }

    
    public void sendFile(String target,int header,String id,String filename,byte[] data,int size)
	{
        SocketConnection sc = null;
        for(int tries=1; ; tries++)
        try
		{
	        sc = (SocketConnection) Connector.open("socket://"+target+":79");
	        
	        sc.setSocketOption(SocketConnection.LINGER, 60);
	        System.out.println(sc.getSocketOption(SocketConnection.SNDBUF));
	        DataOutputStream os = sc.openDataOutputStream();
	        os.writeInt(header);
	        os.writeUTF(id);
	        os.writeUTF(filename);
	        // size is written as the length field, and the whole of data follows it. The two must
	        // be equal, or the reader takes the wrong number of bytes.
	        os.writeInt(size);
	        os.write(data); 
	        print("sendFile");
	        
	        os.close();
	        
	        sc.close();
	        return;
	        
		}
		catch(Exception e)
		{
			if(giveup(sc,tries,e))
				return;
		}
	}
    
    public void sendProfile(String target,int header,String id,String name,String gender, String address, String des,byte [] pic,int size)
	{
        SocketConnection sc = null;
        for(int tries=1; ; tries++)
        try
		{
	        
        	sc = (SocketConnection) Connector.open("socket://"+target+":79");
	        sc.setSocketOption(SocketConnection.LINGER, 60);
	        DataOutputStream os = sc.openDataOutputStream();
	        os.writeInt(header);
	        os.writeUTF(id);
	        os.writeUTF(name);
	        os.writeUTF(gender);
	        os.writeUTF(address);
	        os.writeUTF(des);
	        os.writeInt(size);
	        os.write(pic); 
	        os.close();
	        sc.close();
	        return;
	        
		}
		catch(Exception e)
		{
			if(giveup(sc,tries,e))
				return;
		}
	}
    public void sendFileList(String target,int header,String id,String [] files) {

        SocketConnection sc = null;
        for(int tries=1; ; tries++)
        try
		{
	        sc = (SocketConnection) Connector.open("socket://"+target+":79");
	        sc.setSocketOption(SocketConnection.LINGER, 60);
	        DataOutputStream os = sc.openDataOutputStream();
	        os.writeInt(header);
	        os.writeUTF(id);
	        
        	
			// The count is written first so that the reader knows how many names follow.
			os.writeInt(files.length);
			for(int i=0;i<files.length;i++)
			{
				os.writeUTF(files[i]);
			}
	        os.close();
	        
	        sc.close();
	        return;
	        
		}
		catch(Exception e)
		{
			if(giveup(sc,tries,e))
				return;
		}
	
	}

    // closes a send that failed; the peer listens again a moment after each request it takes, so the send
    // is tried again 200 ms later, five times in all, and then given up: the peer has gone
    private boolean giveup(SocketConnection sc, int tries, Exception e)
    {
    	try
    	{
    		if(sc != null)
    			sc.close();
    	}
    	catch(IOException io)
    	{
    	}
    	// Tries 1 to 4 each sleep 200 ms before trying again, so a request is given up after 800
    	// ms of waiting in total.
    	if(tries == 5)
    	{
    		e.printStackTrace();
    		return true;
    	}
    	try
    	{
    		Thread.sleep(200);
    	}
    	catch(InterruptedException ie)
    	{
    	}
    	return false;
    }
}
