/*
 * Accepts client sockets on port 1543 and keeps the fixed user table that every session
 * authenticates against. The run loop starts one UserAgent thread per socket. Each agent calls
 * isAuthenciated and getPriority, then registerUserAgent to claim its user's slot, and
 * removeUserAgent when it ends. The table is shared by those threads and by sendBroadcast. The
 * constructor reads ConnectionServerAdmin.adminBroker, so the broker must exist first, and it
 * builds the CommandManager whose static table the sessions use.
 */
package lorlelin.communication.monitor.admin;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ConnectionManager extends Thread{
	lorlelin.communication.monitor.connectionServer.ConnectionServerAgent connectionServerAgent;
	HashMap userHashMap;
	CommandManager commandManager;
	ServerSocket serverSocket;
	int port= 1543; 
    int totalConnections = 0;
    private static final int MAXIMUM_CONNECTIONS = 5;
    
    // Each entry: username, password, priority, id, registered UserAgent, e-mail
    private void setUserHashMap(){
    	
    	// Keyed by the same Integer as slot 3 of each entry. isAuthenciated returns that value as
    	// the user id, and the other lookups take it back.
    	userHashMap = new HashMap();
    	ArrayList arrayList = new ArrayList();
    	
    	arrayList.add(0,"userone");
        arrayList.add(1,"PASSWORD_PLACEHOLDER_1"); 
        arrayList.add(2,new Integer("0")); 
        arrayList.add(3,new Integer(0)); 
        // Slot 4 stays null until a session registers; a non-null value means that user is logged
        // in.
        arrayList.add(4,null);
        arrayList.add(5,"userone@mail.example");
        userHashMap.put(new Integer(0),arrayList);

    	arrayList = new ArrayList();

    	arrayList.add(0,"operator");
        arrayList.add(1,"PASSWORD_PLACEHOLDER_2"); 
        arrayList.add(2,new Integer("1")); 
        arrayList.add(3,new Integer(1)); 
        arrayList.add(4,null);
        arrayList.add(5,"operator@company.example");
        userHashMap.put(new Integer(1),arrayList);

    	arrayList = new ArrayList();
    	arrayList.add(0,"usertwo");
        arrayList.add(1,"PASSWORD_PLACEHOLDER_2"); 
        arrayList.add(2,new Integer("1")); 
        arrayList.add(3,new Integer(2)); 
        arrayList.add(4,null);
        arrayList.add(5,"usertwo@company.example");
        userHashMap.put(new Integer(2),arrayList);
    }

	public int getPriority(String username){
        int priority=-1;
        ArrayList arrayList;
    	try{
    		Collection collection = userHashMap.values();
    		Iterator iter = collection.iterator();
    		// The do-while calls next before hasNext, so the table must not be empty. A null
    		// username throws inside equals, and the catch leaves -1.
    		do{
    		    arrayList 	= (ArrayList) iter.next();
    			if(username.equals((String)arrayList.get(0))){
    				priority = ((Integer) arrayList.get(2)).intValue();
    				break;
				}
    		}while(iter.hasNext());
    	}
    	catch (NullPointerException npe){}
    	return priority;
    }
    
    public int isAuthenciated(String username,String password){
    	int id=-1;
        ArrayList arrayList;
    	try{
    		Collection collection = userHashMap.values();
    		Iterator iter = collection.iterator();
    		do{
    		    arrayList 	= (ArrayList) iter.next();
    			// Name and password must match the same entry. The result is slot 3 of that entry,
    			// or -1 when nothing matches or an argument is null.
    			if((username.equals((String)arrayList.get(0)))&&(password.equals((String)arrayList.get(1)))){
    				id = ((Integer) arrayList.get(3)).intValue();
    				break;
				}
    		}while(iter.hasNext());
    	}
    	catch (NullPointerException npe){
    	}
    	return id;
    }
    
    public boolean registerUserAgent(UserAgent userAgent,int id){
    	ArrayList arrayList;
    	try{
    		arrayList = (ArrayList)userHashMap.get(new Integer(id));
    		// One session per user: a second login for the same id is refused while the slot is
    		// taken.
    		if(arrayList.get(4)!=null){
    			return false;
    		}
    		if(totalConnections>=MAXIMUM_CONNECTIONS){
    			return false;
    		}

    		arrayList.set(4,userAgent);
    		totalConnections++;
    		
    		return true;
    	}
    	catch (NullPointerException npe){
			return false;    	    
    	}
    }
    public void removeUserAgent(int id){
    	ArrayList arrayList;

    	try{
    		arrayList = (ArrayList)userHashMap.get(new Integer(id));
    		arrayList.set(4,null);
    		// The count is decremented whether or not the slot held an agent. An unknown id throws
    		// before the decrement.
    		totalConnections--;
    	}
    	catch (NullPointerException npe){
    	}
    
    }
    public UserAgent getUserAgent(int ID){
    	UserAgent userAgent;
    	
		// An unknown ID throws NullPointerException here, and the same holds for getEmail and
		// getUsername.
		ArrayList arrayList = (ArrayList)userHashMap.get(new Integer(ID));
		userAgent = (UserAgent)arrayList.get(4);
		return userAgent;
    }

    public String getEmail(int ID){
    	String email;
    	
		ArrayList arrayList = (ArrayList)userHashMap.get(new Integer(ID));
		email = (String)arrayList.get(5);
		return email;
    }

    public String getUsername(int ID){
    	String username;
    	
		ArrayList arrayList = (ArrayList)userHashMap.get(new Integer(ID));
		username = (String)arrayList.get(0) ;
		return username;
    }
    
    public Vector getAllUserAgent(){
    	Vector vector = null;
    	Iterator iterator = userHashMap.values().iterator();
    	vector = new Vector();
    	
    	while(iterator.hasNext()){
    		Object object = ((ArrayList)iterator.next()).get(4);
    		if(object!=null){
    			vector.add(object);  			
    		}
    	}
    		
    	return vector;
    }
	
	public ConnectionManager(){
		setName("ConnectionManager");
		connectionServerAgent = ConnectionServerAdmin.adminBroker.getConnectionServerAgent();
		setUserHashMap();
	    try{
	     	 // If the bind fails, the trace is printed and serverSocket stays null.
	     	 serverSocket = new ServerSocket(port);   
		}
	    catch (IOException ioe){
	    	ioe.printStackTrace();
	    }
	    commandManager = new CommandManager();
	}
	
	public void sendBroadcast(int id,String line){
		Vector vector = getAllUserAgent();
		Iterator iterator = vector.iterator();
		UserAgent userAgent;
		String username = getUsername(id);
		while(iterator.hasNext()){
			userAgent = (UserAgent)iterator.next();
			// Every registered session gets the line, the sender included, prefixed with the
			// sender's username.
			userAgent.write(username+" : "+line);
		}
	}  
	
	public void run(){
		
		UserAgent userAgent;
		try{
		    while(true){
			    // accept blocks until a client connects. Login and registration happen later
			    // inside the new thread, so unregistered sockets do not count toward the cap.
			    userAgent = new UserAgent(serverSocket.accept(),this);
			    userAgent.start();
		    	System.out.println("One client connects");
			}
		}
		catch(IOException ioe){
		    ioe.printStackTrace();	
		}
	}
}
