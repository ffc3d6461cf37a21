/*
 * Runs a diagnostics console that sits between connection servers and diagnostic clients, passing
 * Base64-compressed XML messages over sockets. At start-up it opens a listening socket and loads
 * the list of connection servers from the database. It then dials each of those servers on
 * background threads. Socket callbacks arrive through the manager interface and are dispatched by
 * message type. Some are relayed unchanged to the recipient's handler, some are broadcast to every
 * tunnel, and some make the console send a request to a connection server or answer from the
 * database. The two address tables are shared by all socket threads, and each thread that touches
 * the DAOs must first build its own DAO pair.
 */
package lorlelin.communication.server.manage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.GenericObjectBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.datastructures.IndexedHashMap;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.injection.SpringApplicationContext;
import com.priritia.util.ResourceUtilities;

import lorlelin.util.Base64;

/**
 * Serves as the socket-handler manager for both the listening server and the outbound connections,
 * so every connect, disconnect and received message comes back through this one instance.
 */
public class ManageDiagConsole implements GenericEventListener, lorlelin.communication.messaging.SocketHandlerManager {

	  private static Log log = LogFactory.getLog(ManageDiagConsole.class);
	  /**
	   * Message-type strings compared against MessageBean.getMessageType(); these first few are
	   * requests a client sends to the console, along with the reply types the console sends back.
	   */
	  public static final String GETCSSTATS =   "ManageDiagConsole.GetCSStats";
	  public static final String GETCSCANSTATS = "ManageDiagConsole.GetCSCanStats";
	  public static final String GETCANDETAILS = "ManageDiagConsole.GetCanDetails";
	  public static final String GETUSERITEMFROMCAN  = "ManageDiagConsole.GetUserItemFromCan";
	  public static final String RETURNUSERITEM  = "ManageDiagConsole.ReturnUserItem";
	  public static final String GETCSMANAGEDIAGBEANS = "ManageDiagConsole.GetCsManageDiagBeans";
	  public static final String RETURNCSMANAGEDIAGBEANS = "ManageDiagConsole.ReturnCsManageDiagBeans";
	  public static final String RETRIEVEMONITOREDCAN  = "ManageDiagConsole.RetrieveMonitoredCan";
	  public static final String SETMONITOREDCAN  = "ManageDiagConsole.SetMonitoredCan";
	  
	  public static final String REGISTERTUNNEL  = "ManageDiagConsole.RegisterTunnel";
	  public static final String FINDINCONSISTENTCANS  = "ManageDiagConsole.FindInconsistentCans";
	  public static final String RETRIEVESERVERINCONSIST  = "ManageDiagConsole.RetrieveServerInconsist";
	  public static final String CLEARSERVERINCONSIST  = "ManageDiagConsole.ClearServerInconsist";
	  public static final String RETRIEVEDETAILEDCANS  = "ManageDiagConsole.RetrieveDetailedCans";
	  
	  
	  /**
	   * Keys into each thread's DAO table, used by buildDAOsForCurrentThread and
	   * getDAOForCurrentThread.
	   */
	  public static final String CONNECTIONSERVERDAO = "ConnectionServerDao";
	  public static final String USERITEMDAO = "UserItemDao";
	  private static ManageDiagConsole instance=null;
	  
	  
	  /**
	   * Maps a Thread object to that thread's own Hashtable of DAOs, so DAOs are never shared
	   * across socket threads.
	   */
	  private Hashtable threadToDAOHash = new Hashtable();
	  
	  /**
	   * Last sequence number handed out; it starts at a random long and is advanced only under the
	   * instance lock.
	   */
	  private long  sequenceNumber;
	
	  /**
	   * Holds two kinds of key: a bare host address, added when a socket connects, and a
	   * "host:port" endpoint, added when a peer registers a tunnel. Both kinds map to the same
	   * handler object for that socket.
	   */
	  private Hashtable addressToHandler = new Hashtable();

	  /**
	   * Maps an address a client asked to be reached at to the "host:port" endpoint of the socket
	   * that registered it, which is then looked up in addressToHandler.
	   */
	  private Hashtable addressToTunneledEP = new Hashtable();
	
	  /**
	   * Connection servers keyed by local IP address; null until loadConnectionServerListFromDB
	   * runs, and replaced wholesale each time it runs.
	   */
	  private IndexedHashMap ipAddressToCsManageDiagBean;

   
   
/**
 * Construction does all the start-up work through init, so the first getInstance call opens
 * sockets and reads the database.
 */
protected ManageDiagConsole() throws WrappedException {
  super();
  
  log.info("---> ManageDiagConsole.java::ManageDiagConsole()");
  
 
  init();
  
}


/**
 * The order matters here. The server starts listening before any outbound connections are made.
 * The DAOs are built on this thread before the connection server list is read, because
 * getDAOForCurrentThread looks up the calling thread's table.
 */
private void init() throws WrappedException {
	  
	  // A random starting point keeps sequence numbers from one run apart from those of an earlier
	  // run. For example, if the start is 41, the first request goes out as 42.
	  Random random = new Random();
	  sequenceNumber = random.nextLong();
	  
	  int consolePort = Integer.parseInt(ResourceUtilities.getResourceString("managediag", "ConsolePort"));
	  
	  lorlelin.communication.messaging.SocketBuilder messaging = new lorlelin.communication.messaging.SocketBuilder();
	  
	  // Passing this as the manager means incoming sockets and messages are reported back to
	  // handleNewSocketHandler and handleReceivedMessage.
	  messaging.startServer(consolePort, this);
			
	  int tcpPort = Integer.parseInt(ResourceUtilities.getResourceString("managediag", "TCPPort"));
	  
	  
	  buildDAOsForCurrentThread();
	  
	  loadConnectionServerListFromDB();
			   
	  // Each listed connection server gets its own connection attempt on TCPPort.
	  // establishConnection returns at once, so this loop does not wait for any server to answer.
	  if( null != ipAddressToCsManageDiagBean ) {
		int csListSize = ipAddressToCsManageDiagBean.size();   
	    CsManageDiagBean tmpCsManageDiagBean = null;

	    for( int index = 0; index < csListSize; index++ ) {
			tmpCsManageDiagBean = (CsManageDiagBean)ipAddressToCsManageDiagBean.getValue( index );
			//Establish connection to tcpPort
			log.info( "---> ManageDiagConsole.java::init() initialize connection to ["+tmpCsManageDiagBean.getIpAddress()+":"+tcpPort+"]" );
			establishConnection(tmpCsManageDiagBean.getIpAddress(), tcpPort);
  		}
	  }				   
  }
  
  /**
   * Lazily creates the single instance; there is no locking around the null check.
   */
  public static ManageDiagConsole getInstance() throws WrappedException {
	  if(instance==null) instance=new ManageDiagConsole();
	  return instance;
	  
  }
  
	 
	  
  /**
 * @return Returns the ipAddressToCsManageDiagBean.
 */
public IndexedHashMap getIpAddressToCsManageDiagBean() {
	return ipAddressToCsManageDiagBean;
}
/**
 * @param ipAddressToCsManageDiagBean The ipAddressToCsManageDiagBean to set.
 */
public void setIpAddressToCsManageDiagBean( IndexedHashMap ipAddressToCsManageDiagBean ) {
	this.ipAddressToCsManageDiagBean = ipAddressToCsManageDiagBean;
}
  
  
  /**
   * Reads every connection server row and keeps only its name and local IP address in a new
   * CsManageDiagBean. Beans are inserted in the order the named query returns them, and that order
   * later drives updateConnectionServerStats and the GETCSMANAGEDIAGBEANS reply.
   */
  public void loadConnectionServerListFromDB() throws WrappedException {
	  
	  ipAddressToCsManageDiagBean = new IndexedHashMap();   
	  //Get list of connection servers as of initialization...
	  
	  DAO csDAO = getDAOForCurrentThread( CONNECTIONSERVERDAO );
	  lorlelin.beans.ConnectionServerBean criteriaBean = new lorlelin.beans.ConnectionServerBean();
	  // An empty criteria bean is passed, so the query is not narrowed by any field.
	  ListBean csListBean = (ListBean)csDAO.getNamedQueryList( "AllCSOrderByCSID", criteriaBean );
	  lorlelin.beans.ConnectionServerBean tmpCSBean = null;
	  String tmpIpAddress;
	  CsManageDiagBean tmpCSManageDiagBean;
	  
	  
	  for ( int index = 0; index < csListBean.size(); index++ ) {
			  
          tmpCSBean = (lorlelin.beans.ConnectionServerBean)csListBean.getChild( index );
          tmpIpAddress = tmpCSBean.getLocalIpAddress(); 
          
          tmpCSManageDiagBean = new CsManageDiagBean();
          tmpCSManageDiagBean.setCsName( tmpCSBean.getName() );
          tmpCSManageDiagBean.setIpAddress( tmpIpAddress );
          
          ipAddressToCsManageDiagBean.put( tmpIpAddress, tmpCSManageDiagBean );
      }
	    
	    
  }
  
  /**
   * Returns the first user row for the given can id. It returns null when no row matches or when
   * the lookup throws WrappedException, and the caller sends that null back unchanged.
   */
  public lorlelin.beans.UserBean getUserItemForCan( Integer canId ){
	  lorlelin.beans.UserBean userItemBean   = null;

	  try{ 
	  		// Called again here because this method can run on any socket thread; the call does
	  		// nothing if the thread already has DAOs.
	  		buildDAOsForCurrentThread();
	  		DAO userItemDAO = getDAOForCurrentThread( USERITEMDAO );
	  		  
	  		lorlelin.beans.UserBean criteriaBean = new lorlelin.beans.UserBean();
			criteriaBean.setCanId( canId );
			ListBean userItemListBean = (ListBean)userItemDAO.getNamedQueryList( "UserItemFromCanId", criteriaBean );
	  		if( userItemListBean.size() > 0 )
	  			userItemBean     =  (lorlelin.beans.UserBean)userItemListBean.getChild( 0 ); 
		
	  }catch( WrappedException e ) {
		
	  	e.printStackTrace();
	  }	 	
	  return userItemBean;
	  
  }
  
  /**
   * The connect is handed to a WorkThread that calls the messaging object's connectToServer by
   * name. It passes host, port, this manager and the configured retry count, so retries and
   * failures happen off the calling thread.
   */
  public void establishConnection(String host, int port) throws WrappedException {
	  
	   int connectRetryAttempts = Integer.parseInt(ResourceUtilities.getResourceString("managediag", "ConnectRetryAttempts"));
	   lorlelin.communication.messaging.SocketBuilder messaging = new lorlelin.communication.messaging.SocketBuilder();
	   
	   WorkThread w=new WorkThread(messaging,"connectToServer", new Object[]{host, new Integer(port),this,new Integer(connectRetryAttempts)});
	   w.start();
	   
	  
  }
  
  /**
   * Builds a DAO pair at most once per thread: one DAO comes from the Spring context and one is a
   * new UserItemDAO. If the Spring lookup fails, the error is logged and no table is stored for
   * the thread.
   */
  public void buildDAOsForCurrentThread(){
	  try{  
			if( !threadToDAOHash.containsKey( Thread.currentThread() ) ){
				
	    		DAO connectionServerDAO   = (DAO)SpringApplicationContext.getBeanByName( "lorlelinInjectableBeans.xml", "ConnectionServerDAO" );
				DAO userItemDAO          =  new lorlelin.daos.UserItemDAO();
				
				Hashtable daoHash = new Hashtable();
				daoHash.put( CONNECTIONSERVERDAO  , connectionServerDAO );
				daoHash.put( USERITEMDAO , userItemDAO );
				threadToDAOHash.put( Thread.currentThread(), daoHash );
			}
		}	
		catch( WrappedException e ){
			log.error( e );
			e.printStackTrace();
		}
  }
  
  /**
   * Drops the calling thread's DAO table, so the next buildDAOsForCurrentThread on this thread
   * creates fresh DAOs.
   */
  public void removeDAOsForCurrentThread(){
	  	threadToDAOHash.remove( Thread.currentThread() );
  }
  
  /**
   * Precondition: buildDAOsForCurrentThread must already have succeeded on this thread, because
   * the per-thread table is dereferenced without a null check.
   */
  public DAO getDAOForCurrentThread( String daoType ){
		Hashtable daoHash = (Hashtable)threadToDAOHash.get( Thread.currentThread() );
		return (DAO)daoHash.get( daoType );
  }
  
  /**
   * Synchronized because several socket threads send requests at once. The pre-increment returns
   * the new value, and past Long.MAX_VALUE it wraps to Long.MIN_VALUE under Java arithmetic.
   */
  private synchronized long getNextSequenceNumber() { 
     return ++sequenceNumber;
  }
  
  /**
   * Every failure while decoding or handling, including a null message type, ends in the catch
   * block at the bottom. So one bad message is only logged and the socket keeps serving.
   */
  public void processMessage( lorlelin.communication.messaging.SocketHandler messageHandler, lorlelin.communication.messaging.SocketMessage socketMessage ) {
	
	  try {
	       // process message...
           
           // decode message...
	       String messageText = Base64.decodeAndDecompress( socketMessage.getMessage() );
           
           // Replies built below reuse this incoming number, so the requester can match the reply
           // to its request. Outbound requests instead take a fresh number from
           // getNextSequenceNumber.
           long seqNum = socketMessage.getSequenceNumber();
           
		   lorlelin.beans.MessageBean messageBean = (lorlelin.beans.MessageBean) GenericObjectBean.decodeXML( messageText );
		   String messageType = messageBean.getMessageType();
		   String sender = messageBean.getSender();
		   String recipient = messageBean.getRecipient();
		   Object message = messageBean.getMessage();
		   Class messageClass = null;
		   if ( null != message )
		   	  messageClass = message.getClass();
           
		   log.info( "ManageDiagConsole received message, messageType ["+messageType+"], sender ["+sender+"], recipient ["+recipient+"]" );
		   
		   // This branch covers both agent replies and console-level commands. It forwards the
		   // original socketMessage untouched, sequence number included, to whichever socket
		   // serves the recipient address. If no handler turns up, the message is dropped
		   // silently.
		   if ( messageType.equals( "ManageDiagAgent.ReturnCSStats" ) 
		   		|| messageType.equals( "ManageDiagAgent.ReturnCSCanStats" )
		   		|| messageType.equals( "ManageDiagAgent.ReturnCanDetails" ) 
				|| messageType.equals( "ManageDiagAgent.ReturnMonitorCanId" )
				|| messageType.equals( "ManageDiagAgent.ReturnInconsistentCans" )
				|| messageType.equals( "ManageDiagAgent.ReturnServerInconsist" )	
				|| messageType.equals( "ManageDiagAgent.ClearedServerInconsist" )
				|| messageType.equals( "ManageDiagAgent.ReturnDetailedCans" )	
				|| messageType.equals( SETMONITOREDCAN )			
				|| messageType.equals( RETRIEVEMONITOREDCAN )
				|| messageType.equals( FINDINCONSISTENTCANS )
				|| messageType.equals( RETRIEVESERVERINCONSIST )
				|| messageType.equals( CLEARSERVERINCONSIST )
				|| messageType.equals( RETRIEVEDETAILEDCANS)){
			   
			   //This message is passed between a Connection Server and a client:
			   //relay it to the recipient's handler
			   lorlelin.communication.messaging.SocketHandler tunnelHandler = obtainHandler( recipient );
			   if ( null != tunnelHandler ) {
			   		 log.info( "ManageDiagConsole relaying message to ["+recipient+"]" );
			   		 // relay to recipient...
			   		 tunnelHandler.sendMessage( socketMessage ); 
			   }
					 
		   }
		   else if ( messageType.equals( "ManageDiagAgent.SendingDebugMessage" )){
		   		//This is a message that must be sent to all listeners
		   		Enumeration keys = addressToTunneledEP.keys();
		   		String ipAddress;
		   		String tunneledEP;
		   		lorlelin.communication.messaging.SocketHandler destHandler;
		   		while ( keys.hasMoreElements() ){
		   			ipAddress = (String)keys.nextElement();	
		   			tunneledEP = (String)addressToTunneledEP.get( ipAddress );
		   			destHandler = (lorlelin.communication.messaging.SocketHandler)addressToHandler.get( tunneledEP );
		   			if ( null != destHandler )
		   				destHandler.sendMessage( socketMessage ); 
		   			
		   		}
		   	} else if ( messageType.equals( GETCSSTATS ) ) {
				// Here the sender is the client to reply to, and requests go out to every
				// connection server that currently has a direct socket.
				updateConnectionServerStats(sender);
				 
		    } else if ( messageType.equals( GETCSCANSTATS ) ) {
				// The recipient field names the connection server to query, and the sender is the
				// client that will get the answer.
				updateCanStats(recipient, sender);
					  
			} else if ( messageType.equals( GETCANDETAILS ) ) {
				// The payload must be an Integer can id; any other type throws ClassCastException
				// and is logged by the catch block.
				Integer canId = (Integer) message;
				updateCanDetails(recipient, canId,sender);
				
			} else if ( messageType.equals( GETCSMANAGEDIAGBEANS ) ) {
				// Answers from the console's own table without contacting any server. Sender and
				// recipient are swapped so the reply is addressed back to the requester on the
				// same socket.
				GenericListBean csManageDiagBeans = new GenericListBean(ipAddressToCsManageDiagBean.getOrderedValues());
				lorlelin.beans.MessageBean returnMessageBean = new lorlelin.beans.MessageBean();
				returnMessageBean.setSender( recipient );
				returnMessageBean.setRecipient( sender );
				returnMessageBean.setMessage( (Object)csManageDiagBeans );
				returnMessageBean.setMessageType( RETURNCSMANAGEDIAGBEANS );
				
				
				lorlelin.communication.messaging.SocketMessage returnSocketMessage = new lorlelin.communication.messaging.SocketMessage(false, seqNum,
                        Base64.compressAndEncode( returnMessageBean.toXML() ));
           
				log.info( "ManageDiagConsole sending message, dest ["+sender+"], messageType ["+RETURNCSMANAGEDIAGBEANS+"]" );
			  	messageHandler.sendMessage( returnSocketMessage );
				
			} 
			else if(messageType.equals(GETUSERITEMFROMCAN)){
				// A reply is sent even when no user row matched, in which case its payload is
				// null.
				Integer canId = (Integer)message;
				lorlelin.beans.UserBean userItemBean = getUserItemForCan( canId );
				
				lorlelin.beans.MessageBean returnMessageBean = new lorlelin.beans.MessageBean();
				returnMessageBean.setSender( recipient );
				returnMessageBean.setRecipient( sender );
				returnMessageBean.setMessage( (Object)userItemBean );
				returnMessageBean.setMessageType( RETURNUSERITEM );
				
				
				lorlelin.communication.messaging.SocketMessage returnSocketMessage = new lorlelin.communication.messaging.SocketMessage(false, seqNum,
                        Base64.compressAndEncode( returnMessageBean.toXML() ));
           
				log.info( "ManageDiagConsole sending message, dest ["+sender+"], messageType ["+RETURNUSERITEM+"]" );
			  	messageHandler.sendMessage( returnSocketMessage );
			}
			else if(messageType.equals(REGISTERTUNNEL)){
				 //Register the tunnel to the CS...
				 registerTunnel(sender, messageHandler);
			}
      

         
      } catch ( Exception e ) {
         log.error( e );
		 e.printStackTrace();
      }
	}
	
  /**
	 * Obtains a socket handler for the MessageReceiver process of the specified
	 * IP address.
	 * @param ipAddress
	 * @return
	 * @throws WrappedException
	 */
	private lorlelin.communication.messaging.SocketHandler obtainHandler( String ipAddress )
			throws WrappedException {

		lorlelin.communication.messaging.SocketHandler handler = null;
		log.debug("ManageDiagConsole: obtainHandler(), ipAddress ["+ipAddress+"], addressToTunneledEP ["+addressToTunneledEP+"], addressToHandler ["+addressToHandler+"]");

		try {
			// try for a few seconds to find the handler before giving up
			int loopCounter = 0;
			// Polls once a second for up to 15 tries, so a missing handler can block the calling
			// socket thread for about fifteen seconds. The waiting message is logged on tries 0, 5
			// and 10.
			while ( loopCounter < 15 ) {
				if(addressToTunneledEP.containsKey(ipAddress)||addressToHandler.containsKey(ipAddress)){
					break;
				}
				if(loopCounter%5==0){
					log.info("---> ManageDiagConsole.java::obtainHandler() waiting for handler...ipAddress = ["
							+ ipAddress + "],  addressToHandler = ["
							+ addressToHandler + "]");
				}
				loopCounter++;
				try {
					Thread.sleep( 1000 );
				} catch ( InterruptedException e ) {
					e.printStackTrace();
					
				}

			}
			// A tunnel mapping takes precedence over a direct socket for the same address. If a
			// tunnel entry exists but its endpoint handler has since been removed, null is
			// returned.
			if(addressToTunneledEP.containsKey(ipAddress)){
				String tunneledEP = (String)addressToTunneledEP.get(ipAddress);
				handler = (lorlelin.communication.messaging.SocketHandler)addressToHandler.get(tunneledEP);
				log.info("ManageDiagConsole found tunnel handler, ipAddress ["+ipAddress+"], tunneledEP ["+tunneledEP+"]");
			}
			else {
				handler = (lorlelin.communication.messaging.SocketHandler) addressToHandler.get( ipAddress );	
			}
		
		} catch ( Exception e ) {
			throw new WrappedException( "managediag",
					"ManageDiagConsole.ErrorObtainingSocketHandler", e );
		}
		return handler;
	}

  /**
   * Only servers with a direct socket keyed by their bare address are queried; servers that are
   * not yet connected are skipped without logging.
   */
  public void updateConnectionServerStats( String returnToAddress ) {
	  // First, retrieve stats that reside on Connection Servers
	  List ipAddresses = ipAddressToCsManageDiagBean.getOrderedKeys();
	  int size = ipAddresses.size();
	  String tmpIpAddress;
	  lorlelin.communication.messaging.SocketHandler tmpHandler;
	  for ( int i = 0; i < size; i++ ) {
		  tmpIpAddress = (String)ipAddresses.get( i );
		  tmpHandler = (lorlelin.communication.messaging.SocketHandler)addressToHandler.get( tmpIpAddress );
		  if ( null != tmpHandler )
			  updateCSRelatedStats( tmpIpAddress, GETCSSTATS, getCsManageDiagBean( tmpIpAddress ), returnToAddress );
	  }
	 
  }
  
  /**
   * No check is made that ipAddress is a known server; an unknown address sends a null bean.
   */
  public void updateCanStats( String ipAddress, String returnToAddress ) {
	  updateCSRelatedStats( ipAddress, GETCSCANSTATS, getCsManageDiagBean( ipAddress ), returnToAddress );
  }	
  
  /**
   * The server's bean is cloned before a can entry is added, so the shared bean in
   * ipAddressToCsManageDiagBean never gains per-request cans. The address must be a known
   * connection server, since the bean lookup is cloned directly.
   */
  public void updateCanDetails( String ipAddress, Integer canId, String returnToAddress ) {
	  CsManageDiagBean csManageDiagBean = (CsManageDiagBean)getCsManageDiagBean( ipAddress ).clone();
	  CanManageDiagBean canManageDiagBean = new CanManageDiagBean();
	  canManageDiagBean.setCanId( canId );
	  csManageDiagBean.addCanManageDiagBean( canManageDiagBean );
	  updateCSRelatedStats( ipAddress, GETCANDETAILS, csManageDiagBean, returnToAddress );
  }

  /**
   * Builds and sends a single request to one connection server. The requesting client's address
   * goes in as sender rather than the console's own, and the request is sent with the flag set to
   * true and a new sequence number. A send failure is logged at info level and treated as the
   * server being gone.
   */
  public void updateCSRelatedStats( String ipAddress, String messageType, CsManageDiagBean csManageDiagBean, String returnToAddress ) {
	  try{
	      // Retrieve handler...
		  lorlelin.communication.messaging.SocketHandler handler = obtainHandler( ipAddress );
		  if ( null != handler ) {
			  lorlelin.beans.MessageBean messageBean = new lorlelin.beans.MessageBean();
			  messageBean.setSender( returnToAddress );
			  messageBean.setRecipient( ipAddress );
			  messageBean.setMessage( (Object)csManageDiagBean );
			  messageBean.setMessageType( messageType );
    			
			  // Wrap in a socket message...
			  lorlelin.communication.messaging.SocketMessage socketMessage = new lorlelin.communication.messaging.SocketMessage(true,
				  getNextSequenceNumber(), Base64.compressAndEncode( messageBean.toXML() ) );

				  try {
					  log.info( "ManageDiagConsole sending message, dest ["+ipAddress+"], messageType ["+messageType+"]" );
					  handler.sendMessage( socketMessage );
				  } catch ( WrappedException e ) {
					  // If a connection exception occurs it means that the CS is no longer
					  // available.
					  log.info( "---> ManageDiagConsole.java::updateCSRelatedStats(), cannot retrieve CS Stats" );
						    
				  }
		  } else
			  log.error("---> ManageDiagConsole.java::updateCSRelatedStats(), unable to get socket handler");
	  }catch(WrappedException e){
	  	e.printStackTrace();
	  }
  }	

  /**
   * Returns null for an address that is not in the loaded connection server list.
   */
  public CsManageDiagBean getCsManageDiagBean( String ipAddress ) {
	  return (CsManageDiagBean)ipAddressToCsManageDiagBean.get( ipAddress );
  }
  
  /**
   * Gives the peer's "host:port". For example, a peer on host A at port 5000 yields "A:5000",
   * which is the key form used for tunnel handlers.
   */
  public String getRemoteEndPoint(lorlelin.communication.messaging.SocketHandler handler){
	String remoteAddress = handler.getSocket().getInetAddress().getHostAddress();
	int remotePort = handler.getSocket().getPort();
	return remoteAddress + ":" + remotePort;
  }
  
  /**
   * Records two mappings: the socket's endpoint string points to its handler, and the requested
   * address points to that endpoint. A later register for the same address replaces the earlier
   * tunnel, while the old endpoint's handler entry stays until its socket finishes.
   */
  public void registerTunnel(String ipAddress, lorlelin.communication.messaging.SocketHandler handler ){
	
	//A tunnel may not take a connection server's address: that server's messages would go down it
	if ( null != ipAddressToCsManageDiagBean && ipAddressToCsManageDiagBean.containsKey( ipAddress ) )
		return;
	//Add to addresses with tunnels to connect back here:
	String tunnelEndPoint = getRemoteEndPoint(handler);
  	addressToHandler.put(tunnelEndPoint, handler);
	addressToTunneledEP.put( ipAddress , tunnelEndPoint);
	log.info("ManageDiagConsole REGISTERED TUNNEL HANDLER ipAddress = ["
					+ ipAddress+ "], tunnelEndPoint = ["+tunnelEndPoint+"]"
					+ ",  addressToHandler = ["
					+ addressToHandler + "]");
  }
  
  /**
   * Keyed by host address only, so a second socket from the same host replaces the first one's
   * entry.
   */
  public void handleNewSocketHandler( lorlelin.communication.messaging.SocketHandler handler ) {
	       
      String address = handler.getSocket().getInetAddress().getHostAddress();
      addressToHandler.put( address, handler );
  
      log.info( "ManageDiagConsole ADDED HANDLER" + " thread = ["
						+ Thread.currentThread() + "], address = [" + address
						+ "]," + "  addressToHandler = [" + addressToHandler
						+ "]" );
		  
 
  }
  
  /**
   * Cleanup covers both key forms. The bare host address entry goes first, then every tunnel that
   * pointed at this socket's "host:port", then the endpoint handler itself. For example, if the
   * socket A:5000 had registered tunnels for X and Y, both X and Y lose their routes here.
   */
  public void handleFinishedSocketHandler( lorlelin.communication.messaging.SocketHandler handler ) { 
  	  String address = handler.getSocket().getInetAddress().getHostAddress();

  	  // Remove address to handler mapping
	  addressToHandler.remove( address );

	  log.info( "ManageDiagConsole REMOVED HANDLER" + " thread = ["
				+ Thread.currentThread() + "], address = [" + address
				+ "]," + "  addressToHandler = [" + addressToHandler
				+ "]" );
	  // Remove tunnel from the MD
	  
	  String tunnelEndPoint = getRemoteEndPoint(handler);
	  addressToTunneledEP.values().removeAll( Collections.singleton( tunnelEndPoint ) );
	  	
  	  if(null != addressToHandler.remove( tunnelEndPoint ) ){
  	  	log.info( "ManageDiagConsole REMOVED TUNNEL HANDLER" + " thread = ["
				+ Thread.currentThread() + "], tunnelEndPoint = [" + tunnelEndPoint
				+ "]," + "  addressToHandler = [" + addressToHandler
				+ "]" );
  	  }
  
 
   }
   
   /**
    * DAOs are built first because this callback may arrive on a socket thread that has never
    * touched the database, and processMessage can query the user DAO.
    */
   public void handleReceivedMessage( lorlelin.communication.messaging.SocketHandler messageHandler,  lorlelin.communication.messaging.SocketMessage message ) {
	  buildDAOsForCurrentThread();
	  processMessage( messageHandler, message );
   }
   
  /*
	 * Logs finished events and reports the stack trace of exception events.
	 */
	public void eventGenerated( GenericEvent event ) {
		// Only two event types are acted on; any other type is ignored without logging.
		String eventType = (String)event.getAttribute( "EventType" );
		if ( "FinishedEvent".equals( eventType ) ) {
			log.info( "ManageDiagConsole received finish event" );
		} else if ( "ExceptionEvent".equals( eventType ) ) {
			log.error( "ManageDiagConsole detected an error while refreshing CS stats, attributesMap = \n" 
							+ event.getAttributesMap() );
			Throwable t =  (Throwable)event.getAttribute( "Inner Throwable" );
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter( stringWriter );
			t.printStackTrace( printWriter );
			log.error( "ManageDiagConsole providing error stack trace\n"+stringWriter.toString());

		}
	}
	
	/**
	 * Creating the instance starts the listener and outbound connections; main returns while those
	 * threads keep running.
	 */
	public static void main( String[] args ) {
		
		try {
			getInstance();
		} catch ( WrappedException e ) {
			e.printStackTrace();
		}
	}
  
	
}
