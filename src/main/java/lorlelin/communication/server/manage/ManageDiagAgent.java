/*
 * Runs a diagnostics agent that answers console requests over TCP and pushes debug messages back
 * to every connected console. activate() reads a port from the "managediag" resources and starts a
 * socket server, passing this object as the callback target. Each received message goes through
 * handleReceivedMessage: per-thread DAOs are prepared first, then processMessage decodes the
 * compressed Base64 XML into a MessageBean. It dispatches on the message type to fill methods that
 * read ConnectionCanManager's register, DeviceRegistry and DeviceManager, and replies on the same
 * handler. Open handlers are kept by remote address, and a bounded list collects server connection
 * problems until a console clears it.
 */
package lorlelin.communication.server.manage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.GenericObjectBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.datastructures.IndexedHashMap;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.injection.SpringApplicationContext;
import com.priritia.util.ResourceUtilities;

import lorlelin.communication.client.p;
import lorlelin.communication.server.ConnectionTable;
import lorlelin.util.Base64;
import lorlelin.util.ThreadUtil;
import lorlelin.communication.internalserver.InternalServerManager;

/**
 * A singleton: getInstance only creates the object, and activate must be called once to seed the
 * sequence counter and open the listening socket.
 */
public class ManageDiagAgent implements lorlelin.communication.messaging.SocketHandlerManager
{
	/**
	 * Message types set on replies and pushed messages; the console's request types are matched as
	 * string literals in processMessage.
	 */
	public static final String RETURNCSSTATS = "ManageDiagAgent.ReturnCSStats";
	public static final String RETURNCSCANSTATS = "ManageDiagAgent.ReturnCSCanStats";
	public static final String RETURNCANDETAILS = "ManageDiagAgent.ReturnCanDetails";
	public static final String SENDINGDEBUGMESSAGE = "ManageDiagAgent.SendingDebugMessage";
	public static final String RETURNMONITOREDCANID = "ManageDiagAgent.ReturnMonitorCanId";
	public static final String RETURNINCONSISTENTCANS = "ManageDiagAgent.ReturnInconsistentCans";
	public static final String RETURNSERVERINCONSIST = "ManageDiagAgent.ReturnServerInconsist";
	public static final String CLEAREDSERVERINCONSIST = "ManageDiagAgent.ClearedServerInconsist";
	public static final String RETURNDETAILEDCANS = "ManageDiagAgent.ReturnDetailedCans";
	
	/**
	 * Key of the connection server DAO inside each thread's DAO hash; getDAOForCurrentThread
	 * callers must pass this same key.
	 */
	public static final String CONNECTIONSERVERDAO = "ConnectionServerDao";

	/**
	 * addServerInconsistencyBean drops the oldest entry only once the size exceeds this value and
	 * then appends, so the list settles at 1001 entries.
	 */
	public static final int MAX_SERVER_PROB_LIST_SIZE = 1000;

	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static ManageDiagAgent instance = null;
	/**
	 * Maps a Thread to a Hashtable of DAO key to DAO, so each socket handler thread works with its
	 * own DAO instances.
	 */
	private Hashtable threadToDAOHash = new Hashtable();
	/**
	 * Starts at a random value in init and only advances through getNextSequenceNumber.
	 */
	private long sequenceNumber;
	/**
	 * Remote host address to SocketHandler, filled by handleNewSocketHandler and emptied by
	 * handleFinishedSocketHandler; a second connection from the same address replaces the first
	 * entry.
	 */
	private Hashtable addressToHandler = new Hashtable();
	/**
	 * Starts at -1; distributeDebugMessage(int, String) forwards a message only when its canId
	 * equals this value.
	 */
	private int monitoredCanId = -1;
	/**
	 * StackTraceBean records, oldest first, appended by addServerInconsistencyBean and returned or
	 * cleared on console request.
	 */
	private List serverConnInconsistBeans = new Vector();


	/**
	 * Protected so callers go through getInstance.
	 */
	protected ManageDiagAgent()
	{
	}

	private void init()
	{
		//Initialize the random number generator for sequence numbers
		Random random = new Random();
		// A random start makes the sequence numbers of pushed messages differ from one run to the
		// next.
		sequenceNumber = random.nextLong();

		//Start the server
		int tcpPort = Integer.parseInt(ResourceUtilities.getResourceString("managediag", "TCPPort"));
		lorlelin.communication.messaging.SocketBuilder builder = new lorlelin.communication.messaging.SocketBuilder();
		// The server is given this object, so new connections, received messages and closed
		// connections call back into the handle methods below.
		builder.startServer(tcpPort, this);
	}
	
	/**
	 * Synchronized so that concurrent first callers all receive the same instance.
	 */
	public static synchronized ManageDiagAgent getInstance()
	{
		if (instance == null)
		{
			instance = new ManageDiagAgent();
		}
		
		return instance;
	}

	public int getMonitoredCanId()
	{
		return monitoredCanId;
	}

	public void setMonitoredCanId(int monitoredCanId)
	{
		this.monitoredCanId = monitoredCanId;
		// The change is also broadcast to every connected console, including the one that made the
		// request.
		distributeDebugMessage("ManageDiagAgent set monitoredCanId to ["+monitoredCanId+"]");
	}

	public void activate()
	{
		// init runs before the activated flag is set, so the flag is only raised once the server
		// start call has returned without throwing.
		init();
		ActivationState.setActivated(true);
	}

	/**
	 * Creates the DAOs only once per thread, so later messages on the same thread reuse them. If
	 * the lookup throws WrappedException, the stack trace is printed and no entry is stored for
	 * the thread.
	 */
	public void buildDAOsForCurrentThread()
	{
		DAO connectionServerDAO;
		try
		{
			if(!threadToDAOHash.containsKey(Thread.currentThread()))
			{
				connectionServerDAO = (DAO)SpringApplicationContext.getBeanByName("lorlelinInjectableBeans.xml", "ConnectionServerDAO");
				Hashtable daoHash = new Hashtable();
				daoHash.put(CONNECTIONSERVERDAO, connectionServerDAO);
				threadToDAOHash.put(Thread.currentThread(), daoHash);
			}
		} catch (WrappedException e)
		{
			e.printStackTrace();
		}
	}

	public void removeDAOsForCurrentThread()
	{
		// Drops the calling thread's DAOs so that finished handler threads are not kept in the
		// map.
		threadToDAOHash.remove(Thread.currentThread());
	}

	/**
	 * Requires buildDAOsForCurrentThread to have stored an entry for this thread first; otherwise
	 * daoHash is null and the call throws NullPointerException.
	 */
	public DAO getDAOForCurrentThread(String daoType)
	{
		Hashtable daoHash = (Hashtable)threadToDAOHash.get(Thread.currentThread());
		
		return (DAO) daoHash.get(daoType);
	}

	//This method causes the sequence number of the messages to appear sequential
	private synchronized long getNextSequenceNumber()
	{
		// Synchronized so the increment stays atomic when several threads push debug messages; on
		// overflow the value wraps from Long.MAX_VALUE to Long.MIN_VALUE.
		return ++sequenceNumber;
	}

	/**
	 * A reply is sent for every decoded request, including unrecognised types and SetMonitoredCan,
	 * which then carry no message type. If decoding, a cast or the dispatch throws, the stack
	 * trace is printed and no reply is sent.
	 */
	public void processMessage(lorlelin.communication.messaging.SocketHandler handler, lorlelin.communication.messaging.SocketMessage socketMessage)
	{
		try
		{
			//Extract the message and the sequence number
			String messageText = Base64.decodeAndDecompress(socketMessage.getMessage());
			// The request's sequence number is echoed in the reply. Replies are built with false
			// as the first SocketMessage argument, while pushed debug messages use true.
			long seqNum = socketMessage.getSequenceNumber();
			lorlelin.beans.MessageBean messageBean = (lorlelin.beans.MessageBean)GenericObjectBean.decodeXML(messageText);

			String messageType = messageBean.getMessageType();
			String sender = messageBean.getSender();
			String recipient = messageBean.getRecipient();
			Object message = messageBean.getMessage();

			Class messageClass = null;
			if (message != null)
			{
				messageClass = message.getClass();
			}

			lorlelin.beans.MessageBean returnMessageBean = new lorlelin.beans.MessageBean();

			//Send back a reply in kind of the message type
			returnMessageBean.setSender(recipient);
			// Sender and recipient are swapped so the reply is addressed back to the requesting
			// console.
			returnMessageBean.setRecipient(messageBean.getSender());
			
			if(messageType.equals("ManageDiagConsole.GetCSStats"))
			{
				// The CsManageDiagBean the console sent is filled in place and returned as the
				// reply payload.
				CsManageDiagBean csManageDiagBean = (CsManageDiagBean)message;
				this.fillWithSummaryOfCS(csManageDiagBean);
				returnMessageBean.setMessage(csManageDiagBean);
				returnMessageBean.setMessageType(RETURNCSSTATS);
			} else if(messageType.equals("ManageDiagConsole.GetCSCanStats"))
			{
				CsManageDiagBean csManageDiagBean = (CsManageDiagBean)message;
				this.fillWithCANList(csManageDiagBean);
				returnMessageBean.setMessage(csManageDiagBean);
				returnMessageBean.setMessageType(RETURNCSCANSTATS);
			} else if(messageType.equals("ManageDiagConsole.GetCanDetails"))
			{
				CsManageDiagBean csManageDiagBean = (CsManageDiagBean)message;
				this.fillWithCanDetails(csManageDiagBean);
				returnMessageBean.setMessage(csManageDiagBean);
				returnMessageBean.setMessageType(RETURNCANDETAILS);
			} else if(messageType.equals("ManageDiagConsole.SetMonitoredCan"))
			{
				// Expects an Integer payload; a null payload throws NullPointerException on
				// intValue, and no reply is sent.
				Integer canId = (Integer)message;
				this.setMonitoredCanId(canId.intValue());
			} else if(messageType.equals("ManageDiagConsole.RetrieveMonitoredCan"))
			{
				returnMessageBean.setMessage(new Integer(this.getMonitoredCanId()));
				returnMessageBean.setMessageType(RETURNMONITOREDCANID);
			} else if(messageType.equals("ManageDiagConsole.FindInconsistentCans"))
			{
				ListBean listBean = this.findInconsistentCans();
				returnMessageBean.setMessage(listBean);
				returnMessageBean.setMessageType(RETURNINCONSISTENTCANS);
			} else if(messageType.equals("ManageDiagConsole.RetrieveServerInconsist"))
			{
				// Returns the accumulated problem list that addServerInconsistencyBean maintains.
				ListBean listBean = new GenericListBean(serverConnInconsistBeans);
				returnMessageBean.setMessage(listBean);
				returnMessageBean.setMessageType(RETURNSERVERINCONSIST);
			} else if(messageType.equals("ManageDiagConsole.ClearServerInconsist"))
			{
				// Empties the problem list; the reply carries only the CLEAREDSERVERINCONSIST type
				// and no payload.
				serverConnInconsistBeans.clear();
				returnMessageBean.setMessageType(CLEAREDSERVERINCONSIST);
			} else if(messageType.equals("ManageDiagConsole.RetrieveDetailedCans"))
			{
				CsManageDiagBean csManageDiagBean = (CsManageDiagBean)message;
				retrieveDetailedCans(csManageDiagBean);
				returnMessageBean.setMessage(csManageDiagBean);
				returnMessageBean.setMessageType(RETURNDETAILEDCANS);
			}

            //Need to return the message
            lorlelin.communication.messaging.SocketMessage returnSocketMessage = new lorlelin.communication.messaging.SocketMessage(false, seqNum,  Base64.compressAndEncode(returnMessageBean.toXML()));

            handler.sendMessage(returnSocketMessage);
	
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Polls once per second, up to 15 times, until a handler from ipAddress has been registered.
	 * It returns null if none appears in about 15 seconds. An interrupted sleep is printed and the
	 * loop continues.
	 */
	private lorlelin.communication.messaging.SocketHandler obtainHandler(String ipAddress) throws WrappedException
	{
		lorlelin.communication.messaging.SocketHandler handler = null;
		try
		{
			int loopCounter = 0;
			while(loopCounter < 15 && (addressToHandler.size() < 1 || !addressToHandler.containsKey(ipAddress)))
			{
				if(loopCounter % 5 == 0)
				{
				}
				loopCounter++;
				try
				{
					Thread.sleep(1*1000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			handler = (lorlelin.communication.messaging.SocketHandler)addressToHandler.get(ipAddress);
		} catch (Exception e)
		{
			throw new WrappedException("managediag", "ManageDiagAgent.ErrorObtainingSocketHandler", e);
		}
		
		return handler;
	}

	/**
	 * Counts the register's tables and sums their connection lists. For example, two tables
	 * holding 3 and 0 connections give 2 cans and 3 connections.
	 */
	public void fillWithSummaryOfCS(CsManageDiagBean csManageDiagBean)
	{
		//Get the connection canManager and obtain the register's contents
		Vector canRegister = lorlelin.communication.server.ConnectionCanManager.getConnectionCanManager().getRegister();
		
		int totalNumOfConnections = 0;
		ConnectionTable connCan = null;
		for(int index = 0; index < canRegister.size(); index++)
		{
			connCan = (ConnectionTable)canRegister.elementAt(index);
			totalNumOfConnections += connCan.getConnectionData().size();
		}

		csManageDiagBean.setNumOfCansManaged(new Integer(canRegister.size()));
		csManageDiagBean.setTotalNumOfConnections(new Integer(totalNumOfConnections));
	}

	public void fillWithCANList(CsManageDiagBean csManageDiagBean)
	{
		//Get the connection canManager and obtain the register's contents
		Vector canRegister = lorlelin.communication.server.ConnectionCanManager.getConnectionCanManager().getRegister();

		// One CanManageDiagBean per register table, keyed by its Integer can id, carrying only the
		// id and the connection count.
		IndexedHashMap canIdToBeanMap = new IndexedHashMap();

		ConnectionTable connCan = null;
		for(int index = 0; index < canRegister.size(); index++)
		{
			connCan = (ConnectionTable)canRegister.elementAt(index);
			Integer tmpCanId = new Integer(connCan.getCanId());
			Integer tmpNumOfConnections = new Integer(connCan.getConnectionData().size());

			//Build the transfer bean
			CanManageDiagBean tmpCanManageDiagBean = new CanManageDiagBean();
			tmpCanManageDiagBean.setCanId(tmpCanId);
			tmpCanManageDiagBean.setNumOfConnections(tmpNumOfConnections);
			canIdToBeanMap.put(tmpCanId, tmpCanManageDiagBean);
		}

		csManageDiagBean.setCanIdToBeanMap(canIdToBeanMap);
	}

	/**
	 * Only the first entry of the map sent by the console is used; an empty map leaves the bean
	 * unchanged. Each of the four fill methods looks up that first entry again on its own.
	 */
	public void fillWithCanDetails(CsManageDiagBean csManageDiagBean)
	{
		
		IndexedHashMap canIdToBeanMap = new IndexedHashMap();
		canIdToBeanMap = csManageDiagBean.getCanIdToBeanMap();
		
		if(canIdToBeanMap.size() > 0)
		{
			CanManageDiagBean canManageDiagBean = (CanManageDiagBean)canIdToBeanMap.getValue(0);
			Integer tmpCanId = canManageDiagBean.getCanId();
			
			fillWithDeviceList(csManageDiagBean);
			fillWithConnectionList(csManageDiagBean);
			fillWithConfirmDataList(csManageDiagBean);
			fillWithConnectionMatrix(csManageDiagBean);
		}		
	}

	/**
	 * Loads the DeviceRegistry's remote device connection info for the first requested can,
	 * passing the id as a long.
	 */
	public void fillWithDeviceList(CsManageDiagBean csManageDiagBean)
	{
		IndexedHashMap canIdToBeanMap = csManageDiagBean.getCanIdToBeanMap();
		if(canIdToBeanMap.size() > 0)
		{
			CanManageDiagBean canManageDiagBean = (CanManageDiagBean)canIdToBeanMap.getValue(0);
			Integer tmpCanId = canManageDiagBean.getCanId();
			List rdcInfos = lorlelin.service.device.DeviceRegistry.getDeviceRegistry().getRDCInfoForCan(tmpCanId.longValue());
			canManageDiagBean.loadRDCInfos(rdcInfos);
		}
	}

	/**
	 * Scans the register for the first table whose can id matches and loads its connection data;
	 * if none matches, the bean is left unchanged.
	 */
	public void fillWithConnectionList(CsManageDiagBean csManageDiagBean)
	{
		IndexedHashMap canIdToBeanMap = csManageDiagBean.getCanIdToBeanMap();
		if(canIdToBeanMap.size() > 0)
		{
			CanManageDiagBean canManageDiagBean = (CanManageDiagBean)canIdToBeanMap.getValue(0);
			Integer tmpCanId = canManageDiagBean.getCanId();

			//Get the connection canManager and obtain the register's contents
			Vector canRegister = lorlelin.communication.server.ConnectionCanManager.getConnectionCanManager().getRegister();

			ConnectionTable connCan = null;
			for(int index = 0; index < canRegister.size(); index++)
			{
				connCan = (ConnectionTable)canRegister.elementAt(index);
				if(tmpCanId.intValue() == connCan.getCanId())
				{
					List connDataList = connCan.getConnectionData();
					canManageDiagBean.loadConnectionData(connDataList);

					return;
				}
			}
		}
	}

	/**
	 * Takes the p object that DeviceManager returns for the internal connection id and this can.
	 * It copies that object's buffer sizes, then wraps each confirm data stream in its own
	 * ConfirmDataManageDiagBean appended to the can bean.
	 */
	public void fillWithConfirmDataList(CsManageDiagBean csManageDiagBean)
	{
		IndexedHashMap canIdToBeanMap = csManageDiagBean.getCanIdToBeanMap();
		if(canIdToBeanMap.size() > 0)
		{
			CanManageDiagBean canManageDiagBean = (CanManageDiagBean)canIdToBeanMap.getValue(0);
			Integer canId = canManageDiagBean.getCanId();
			p labClient =
				lorlelin.service.internal.engine.DeviceManager.getDeviceManager().
					getSecondaryConnection(InternalServerManager.connectionID_M,canId);

			canManageDiagBean.setOutputPacketContainerSize(new Integer(labClient.getOutputPacketContainerSize()));
			canManageDiagBean.setSendBufferSize(new Integer(labClient.getSendBufferSize()));
			lorlelin.communication.client.ConfirmDataManagement cdManagement = labClient.getConfirmDataManagement();
			Vector dataStreams = cdManagement.getDataStreams();

			int size = dataStreams.size();
			for(int index = 0; index < size; index++)
			{
				lorlelin.communication.client.ConfirmDataStream tmpStream = (lorlelin.communication.client.ConfirmDataStream)dataStreams.get(index);
				ConfirmDataManageDiagBean tmpBean =	new ConfirmDataManageDiagBean(tmpStream);
				canManageDiagBean.addConfirmDataManageDiagBean(tmpBean);
			}
		}
	}

	/**
	 * Lets callers log for any can while only the monitored can's messages reach the consoles.
	 */
	public void distributeDebugMessage(int canId, String message)
	{
		 if(canId == this.monitoredCanId)
		 {
		 	this.distributeDebugMessage(message);
		 } 
	}

	/**
	 * One MessageBean is reused for all handlers, with sender and recipient reset per handler; the
	 * sender is the local address of that handler's socket. Each push gets a fresh sequence
	 * number, and a failed send is printed without stopping the loop.
	 */
	public void distributeDebugMessage(String message)
	{
		DebugMessageBean debugMessageBean = new DebugMessageBean();
		debugMessageBean.setMessage(message);
		debugMessageBean.setDateTime(System.currentTimeMillis());
		lorlelin.beans.MessageBean messageBean = new lorlelin.beans.MessageBean();
		messageBean.setMessage(debugMessageBean);
		messageBean.setMessageType(SENDINGDEBUGMESSAGE);

		// Hashtable.keys() returns a non fail-fast Enumeration, so handlers added or removed
		// concurrently do not throw here. The null check covers a key removed between enumeration
		// and get.
		Enumeration keys = addressToHandler.keys();
		while(keys.hasMoreElements())
		{
			String ipAddress = (String)keys.nextElement();
			lorlelin.communication.messaging.SocketHandler handler = (lorlelin.communication.messaging.SocketHandler)addressToHandler.get(ipAddress);

			if(handler != null)
			{
				messageBean.setSender(handler.getSocket().getLocalAddress().getHostAddress());
				messageBean.setRecipient(ipAddress);
				lorlelin.communication.messaging.SocketMessage socketMessage = new lorlelin.communication.messaging.SocketMessage(true, this.getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
				try
				{
					handler.sendMessage(socketMessage);
				} catch (WrappedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the matrix filtered to the first requested can and stores its values in map order.
	 */
	public void fillWithConnectionMatrix(CsManageDiagBean csManageDiagBean)
	{
		IndexedHashMap canIdToBeanMap = csManageDiagBean.getCanIdToBeanMap();
		if(canIdToBeanMap.size() > 0)
		{
			CanManageDiagBean canManageDiagBean = (CanManageDiagBean)canIdToBeanMap.getValue(0);
			Integer tmpCanId = canManageDiagBean.getCanId();
			IndexedHashMap connIdToInconsistencyBean = buildConnectionMatrix(tmpCanId);
			canManageDiagBean.setConnectionMatrix(connIdToInconsistencyBean.getOrderedValues());
		}
	}

	/**
	 * Builds the matrix for all cans, then keeps only the connections missing from one of their
	 * expected sources.
	 */
	public ListBean findInconsistentCans()
	{
		IndexedHashMap connIdToInconsistencyBean = buildConnectionMatrix(null);

		//Remove the consistent connections
		String internalIdKey = String.valueOf(InternalServerManager.connectionID_M);
		int size = connIdToInconsistencyBean.size();
		// Iterates from the end so that removing an entry does not shift the indexes still to be
		// visited.
		for(int i = size-1; i>=0; i--)
		{
			String tmpConnIdKey = (String)connIdToInconsistencyBean.getKey(i);
			DeviceLocationBean tmpInconsistencyBean = (DeviceLocationBean)connIdToInconsistencyBean.get(tmpConnIdKey);

			//We create copies of the connection CAN managers entries to link the same connections
			//with different can Ids when we obtain them from the device manager
			if(tmpConnIdKey.endsWith(internalIdKey))
			{
				if(tmpInconsistencyBean.getInDeviceManager() && tmpInconsistencyBean.getInConnCanManager())
				{
					connIdToInconsistencyBean.remove(tmpConnIdKey);
				}
			} else
			{
				if(tmpInconsistencyBean.getInDeviceRegistry() && tmpInconsistencyBean.getInConnCanManager())
				{
					connIdToInconsistencyBean.remove(tmpConnIdKey);
				}				
			}
		}
		
		return new GenericListBean(connIdToInconsistencyBean.getOrderedValues());
	}

	/**
	 * A null filter takes every can. Each of the three sources marks the connections it knows, and
	 * DeviceRegistry entries count only when their connectionStatus is true.
	 */
	public IndexedHashMap buildConnectionMatrix(Integer filterByCanId)
	{
		IndexedHashMap connIdToInconsistencyBean = new IndexedHashMap();

		//Pull the data out of the connection canManager
		Vector canRegister = lorlelin.communication.server.ConnectionCanManager.getConnectionCanManager().getRegister();
		ConnectionTable connCan = null;
		for(int i = 0; i < canRegister.size(); i++)
		{
			connCan = (ConnectionTable)canRegister.elementAt(i);
			Integer tmpCanId = new Integer(connCan.getCanId());
			if(filterByCanId == null || tmpCanId.equals(filterByCanId))
			{
				List connDataList = connCan.getConnectionData();
				int size = connDataList.size();
				for(int j = 0; j < size; j++)
				{
					lorlelin.communication.server.ConnectionData tmpConnData = (lorlelin.communication.server.ConnectionData)connDataList.get(j);
					Integer tmpConnectionId = new Integer(tmpConnData.connectionID);
					ManageDiagAgent.markConnection(connIdToInconsistencyBean, tmpCanId, tmpConnectionId, 2);
					// Logs every connection found in the register to standard output each time the
					// matrix is built.
					System.out.println("---> ManageDiagAgent:CCM: canId = ["+tmpCanId+"], connId = ["+tmpConnectionId+"]");
				}
			}
		}
		
		//Pull the data out of the device registry
		lorlelin.service.device.RemoteDeviceConnectionInfo[] rdciArray = lorlelin.service.device.DeviceRegistry.getDeviceRegistry().getRemoteDeviceConnectionInfos();
		for(int i = 0; i < rdciArray.length; i++)
		{
			lorlelin.service.device.RemoteDeviceConnectionInfo tmpRdcInfo = rdciArray[i];
			Integer tmpCanId = new Integer(tmpRdcInfo.canID);
			Integer tmpConnectionId = new Integer(tmpRdcInfo.connectionID);
			if((filterByCanId == null || tmpCanId.equals(filterByCanId)) && (tmpRdcInfo.connectionStatus))
			{
				ManageDiagAgent.markConnection(connIdToInconsistencyBean, tmpCanId, tmpConnectionId, 1);
			}
		}
		
		//Pull the data out of the device manager
		p[] secondaryLCList = lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getSecondaryConnections();
		for(int i = 0; i < secondaryLCList.length; i++)
		{
			p tmpLabClient = secondaryLCList[i];			
			Integer tmpCanId = new Integer(tmpLabClient.canID);
			// For DeviceManager entries, the p object's userID field is used as the connection id.
			Integer tmpConnectionId = new Integer(tmpLabClient.userID);
			if(filterByCanId == null || tmpCanId.equals(filterByCanId))
			{
				ManageDiagAgent.markConnection(connIdToInconsistencyBean, tmpCanId, tmpConnectionId, 0);
			}
		}

		return connIdToInconsistencyBean;
	}

	/**
	 * Finds or creates the DeviceLocationBean for a connection and sets the flag for the given
	 * source: 0 for DeviceManager, 1 for DeviceRegistry, 2 for ConnectionCanManager. Any other
	 * code creates the entry without setting a flag.
	 */
	public static void markConnection(IndexedHashMap connIdToInconsistencyBean, Integer canId, Integer connectionId, int location)
	{
		//Identify that the connection exists in the specified location
		String key = String.valueOf(connectionId);
		//This connection id is shared by several cans, so the can id is added to keep the key unique
		if(connectionId.intValue() == InternalServerManager.connectionID_M)
		{
			// Connection 7 gets the key "7", while the internal connection of can 5 gets "5:"
			// followed by the internal id, so each can keeps its own entry.
			key = canId+":"+connectionId;
		}
					
		DeviceLocationBean tmpInconsistencyBean;

		if(!connIdToInconsistencyBean.containsKey(key))
		{
			tmpInconsistencyBean = new DeviceLocationBean();
			tmpInconsistencyBean.setCanId(canId);
			tmpInconsistencyBean.setConnectionId(connectionId);
			// The can id stored is the one from the first source that created the entry; later
			// sources only set their own flag.
			connIdToInconsistencyBean.put(key, tmpInconsistencyBean);
		} else
		{
			tmpInconsistencyBean = (DeviceLocationBean)connIdToInconsistencyBean.get(key);
		}

		switch(location)
		{
			case 0://DeviceManager
				tmpInconsistencyBean.setInDeviceManager(Boolean.TRUE);
				break;
			case 1://DeviceRegistry
				tmpInconsistencyBean.setInDeviceRegistry(Boolean.TRUE);
				break;
			case 2://ConnectionCanManager
				tmpInconsistencyBean.setInConnCanManager(Boolean.TRUE);
				break;
			default:
				//Do nothing 
				break;
		}
	}

	/**
	 * Called when a server connection is removed; a problem is recorded only under the conditions
	 * checked by addServerProblemIfInconsistent.
	 */
	public void registerRemoveServerConnection(lorlelin.communication.server.ConnectionHandler handler)
	{
		int canId = handler.canID;
		int connectionId = handler.userID;

		addServerProblemIfInconsistent(canId, connectionId, null);
	}

	public void addServerProblem(int canId, int connectionId)
	{
		addServerProblem(canId, connectionId, null);
	}

	/**
	 * Records a problem without checking any source. A null Throwable captures the calling
	 * thread's stack; otherwise the stack of t is captured.
	 */
	public void addServerProblem(int canId, int connectionId, Throwable t)
	{
		StackTraceBean connInconsistBean = new StackTraceBean();

		connInconsistBean.setCanId(new Integer(canId));
		connInconsistBean.setConnectionId(new Integer(connectionId));

		//Need to capture the stack trace
		if(t == null)
		{
			connInconsistBean.setStackTrace(ThreadUtil.getStackTrace());
		} else
		{
			connInconsistBean.setStackTrace(ThreadUtil.getStackTrace(t));
		}

		this.addServerInconsistencyBean(connInconsistBean);
	}

	/**
	 * Acts only for the internal connection id. It records one problem when DeviceManager still
	 * holds a p entry with the same can and connection id, and the loop stops at the first match.
	 */
	public void addServerProblemIfInconsistent(int canId, int connectionId, Throwable t)
	{
		if(connectionId != InternalServerManager.connectionID_M)
			return;
		
		//Pull the data out of the device manager
		p[] secondaryLCList = lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getSecondaryConnections();
		for(int i = 0; i < secondaryLCList.length; i++)
		{
			p tmpLabClient = secondaryLCList[i];			
			int tmpCanId = tmpLabClient.canID;
			int tmpConnectionId = tmpLabClient.userID;
			if(tmpCanId == canId && tmpConnectionId == connectionId)
			{
				StackTraceBean connInconsistBean = new StackTraceBean();
				connInconsistBean.setCanId(new Integer(canId));
				connInconsistBean.setConnectionId(new Integer(connectionId));
				if(t == null)
				{
					connInconsistBean.setStackTrace(ThreadUtil.getStackTrace());
				} else
				{
					connInconsistBean.setStackTrace(ThreadUtil.getStackTrace(t));
				}
				addServerInconsistencyBean(connInconsistBean);
				break;
			}
		}		

	}

	public void addServerInconsistencyBean(StackTraceBean connInconsistBean)
	{
		int currentSize = serverConnInconsistBeans.size();
		// Vector synchronizes each call on its own, but the size check and the removal are two
		// separate calls.
		if(currentSize > MAX_SERVER_PROB_LIST_SIZE)
		{
			//We need to remove the front item
			serverConnInconsistBeans.remove(0);
		}

		serverConnInconsistBeans.add(connInconsistBean);
	}

	/**
	 * Rebuilds the console's map with one bean per register table. It runs a named query for the
	 * user name, taking the first result, and adds buffer sizes, stream count and the keepRunning
	 * flag from DeviceManager. A failed query is printed and leaves the user name unset.
	 */
	public void retrieveDetailedCans(CsManageDiagBean csManageDiagBean)
	{
		// Builds its own UserItemDAO for each call instead of using the per-thread DAOs.
		DAO userItemDAO = new lorlelin.daos.UserItemDAO();
		//Get the connection canManager and obtain the register's contents
		Vector canRegister = lorlelin.communication.server.ConnectionCanManager.getConnectionCanManager().getRegister();

		IndexedHashMap canIdToBeanMap = new IndexedHashMap();

		ConnectionTable connCan = null;
		for(int index = 0; index < canRegister.size(); index++)
		{
			connCan = (ConnectionTable)canRegister.elementAt(index);
			Integer tmpCanId = new Integer(connCan.getCanId());
			Integer tmpNumOfConnections = new Integer(connCan.getConnectionData().size());

			//Build the transfer bean
			CanManageDiagBean tmpCanManageDiagBean = new CanManageDiagBean();
			tmpCanManageDiagBean.setCanId(tmpCanId);
			tmpCanManageDiagBean.setNumOfConnections(tmpNumOfConnections);

			//Obtain the user name
			try
			{			
				lorlelin.beans.UserBean criteriaBean = new lorlelin.beans.UserBean();
				criteriaBean.setCanId(tmpCanId);
				ListBean userItemListBean = (ListBean)userItemDAO.getNamedQueryList("UserItemFromCanId", criteriaBean);
				if(userItemListBean.size() > 0)
				{
					lorlelin.beans.UserBean userItemBean = (lorlelin.beans.UserBean)userItemListBean.getChild(0);
					tmpCanManageDiagBean.setUserName(userItemBean.getUserName());
				}
			} catch (WrappedException e)
			{
				e.printStackTrace();
			}

			//Obtain the pertinent data out of the confirm data manager
			p labClient =
				lorlelin.service.internal.engine.DeviceManager.getDeviceManager().
					getSecondaryConnection(InternalServerManager.connectionID_M,tmpCanId);
			tmpCanManageDiagBean.setOutputPacketContainerSize(new Integer(labClient.getOutputPacketContainerSize()));
			tmpCanManageDiagBean.setSendBufferSize(new Integer(labClient.getSendBufferSize()));
			tmpCanManageDiagBean.setNumOfConfirmDataStreams(new Integer(labClient.getConfirmDataManagement().getDataStreams().size()));
			tmpCanManageDiagBean.setLabClientKeepRunning(new Boolean(labClient.keepRunning));

			canIdToBeanMap.put(tmpCanId, tmpCanManageDiagBean);
		}

		csManageDiagBean.setCanIdToBeanMap(canIdToBeanMap);
	}

	public void handleNewSocketHandler(lorlelin.communication.messaging.SocketHandler handler)
	{
		//Add the handler to our reference hash table
		String address = handler.getSocket().getInetAddress().getHostAddress();
		// Keyed by the remote host address, which is the same key distributeDebugMessage uses as
		// the recipient.
		addressToHandler.put(address, handler);
	}

	public void handleFinishedSocketHandler(lorlelin.communication.messaging.SocketHandler handler)
	{
		String address = handler.getSocket().getInetAddress().getHostAddress();
		addressToHandler.remove(address);
		// Also drops the DAOs of the thread that reports the finished handler.
		removeDAOsForCurrentThread();
	}

	public void handleReceivedMessage(lorlelin.communication.messaging.SocketHandler handler, lorlelin.communication.messaging.SocketMessage message)
	{
		// DAOs are built first so that getDAOForCurrentThread has an entry for this thread while
		// the message is processed.
		buildDAOsForCurrentThread();
		processMessage(handler, message);
	}
}
