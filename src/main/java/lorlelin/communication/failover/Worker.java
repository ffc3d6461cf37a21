/*
 * Runs a failover worker that keeps checking in with an authoritative dispatcher over sockets and
 * can take over, resume or give up a connection server (CS) job on this machine. Construction runs
 * init, which builds per-thread DAOs, opens one connection per registered dispatcher, builds the
 * local worker bean and resumes any CS job stored for this MAC address; start then launches the
 * monitor loop. Socket threads deliver dispatcher and commander messages through
 * handleReceivedMessage, and these change csBean, workerBean and the heartbeat date that the
 * monitor loop reads. Each thread must build its DAO map before it looks up a DAO.
 */
package lorlelin.communication.failover;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.beans.GenericObjectBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.datastructures.numeric.DateTime;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.injection.SpringApplicationContext;
import org.resilientefforts.network.NetworkUtilities;
import org.resilientefforts.util.OSUtilities;

import lorlelin.beans.RegisteredComputerBean;
import lorlelin.beans.ConnectionServerBean;
import lorlelin.beans.MachineBean;
import lorlelin.beans.MessageBean;
import lorlelin.communication.messaging.SocketBuilder;
import lorlelin.communication.messaging.SocketHandler;
import lorlelin.communication.messaging.SocketHandlerManager;
import lorlelin.communication.messaging.SocketMessage;
import lorlelin.communication.util.ResourceUtilities;
import lorlelin.daos.FailureContactDAO;
import lorlelin.db.connection.ConnectionPools;

public class Worker implements GenericEventListener, SocketHandlerManager {
	
	public static final String CSCHECKINGINWITHDISPATCHER = "Worker.CsCheckingInWithDispatcher";
	public static final String WORKERCHECKINGINWITHDISPATCHER = "Worker.WorkerCheckingInWithDispatcher";
	/**
	 * Keys into each thread's DAO map, used by buildDAOsForCurrentThread and
	 * getDAOForCurrentThread.
	 */
	public static final String DISPATCHERDAO = "DispatcherDao";
	public static final String WORKERDAO = "WorkerDao";
	public static final String CONNECTIONSERVERDAO = "ConnectionServerDao";
	public static final String FAILURECONTACTDAO = "FailureContactDao";
	
	private static Log log = LogFactory.getLog(Worker.class);
	private WorkThread monitorThread;
	/**
	 * Maps each Thread object to its own map of DAOs, so the monitor thread and each socket thread
	 * use separate DAO instances; Hashtable makes the puts and gets synchronized.
	 */
	private Hashtable threadToDAOHash = new Hashtable();
	private String hostName;
	private String ipAddress;
	private String macAddress;
	private RegisteredComputerBean authoritativeDispatcherBean;
	private MachineBean workerBean;
	private ConnectionServerBean csBean;
	/**
	 * Reset by every incoming message addressed to this MAC and compared by monitor against the CS
	 * failure threshold; set to null when the CS job is given up.
	 */
	private Date localHeartbeatDate = new Date(); //local time not dispatcher time
	/**
	 * Seeded with a random value in initSockets and advanced only through getNextSequenceNumber.
	 */
	private long sequenceNumber;
	/**
	 * Keyed by the dispatcher's host address text; filled by socket connection callbacks on other
	 * threads and polled by obtainHandler, so the key must match the IP string stored in the
	 * dispatcher bean for lookups to succeed.
	 */
	private Hashtable addressToHandler = new Hashtable();
	public Vector pendingSequenceNumbers = new Vector();
	
	public Worker() throws WrappedException {
		init();
	}
	
	/**
	 * Take the machine ConnectionServerBean object and update its updating 
	 * field to true if there is a running CS id that matches this 
	 * machine ConnectionServerBean id, false otherwise.
	 * Idea is that if the machine was the CS, its running CS id and
	 * its ConnectionServerBean id are the same.
	 * @throws WrappedException
	 */
	private void updateCSStatus() throws WrappedException {
		// Looks up its own DAO from the Spring context instead of the per-thread map, so it does
		// not depend on buildDAOsForCurrentThread having run on this thread.
		DAO connectionServerDAO = (DAO) SpringApplicationContext.getBeanByName("lorlelinInjectableBeans.xml", "ConnectionServerDAO");
		long connectionServerId = csBean.getConnectionServerId();
		long runningCSId = CSLauncher.getRunningConnectionServerId();

		boolean serverUp = false;
		
		// A running id of -1 means no CS is running. For example, running id 12 and bean id 12
		// give true; running id 12 and bean id 7, or running id -1, give false.
		if (runningCSId != -1 && runningCSId == connectionServerId){
			serverUp = true;
		}
		
		csBean.setUpdating(serverUp);
		connectionServerDAO.executeUpdate(csBean);
	}
	
	/**
	 * Check-in the worker with the dispatcher by sending its heartbeat.
	 * @param workerBean - the worker's heartbeat bean
	 * @param dispatcherBean - the dispatcher's bean
	 * @throws WrappedException
	 */
	private void checkInWithDispatcher(MachineBean workerBean, RegisteredComputerBean dispatcherBean) throws WrappedException {
		MessageBean messageBean = new MessageBean();
		messageBean.setSender(workerBean.getMacAddress());
		messageBean.setRecipient(dispatcherBean.getMacAddress());
		messageBean.setMessage(workerBean);
		messageBean.setMessageType(WORKERCHECKINGINWITHDISPATCHER);
		log.debug("Worker checking in with message = \n" +
				  "[\n" + messageBean.toXML() + "\n]\n");
		// If no handler for the dispatcher's IP appears within the wait in obtainHandler, the
		// check-in is skipped without an error and the monitor simply tries again on its next
		// pass.
		try {			
			String ipAddress = dispatcherBean.getIpAddress();
			SocketHandler handler = obtainHandler(ipAddress);
			if (handler != null){
				// Each check-in gets a fresh number and asks for confirmation; the dispatcher's
				// reply arrives later through processMessage as a ReceivedWorkerCheckin message.
				Long seqNum = new Long(getNextSequenceNumber());
				SocketMessage socketMessage =
					new SocketMessage(//confirmationRequired, sequence number, message
						true, seqNum, messageBean.toXML());
				log.info("Worker [" + macAddress + "] checking in, seqNum [" + seqNum + "]");
					handler.sendMessage(socketMessage);
			}
		} catch(WrappedException e){
			// Wraps any messaging failure under a failover key, so the monitor loop logs it and
			// carries on.
			throw new WrappedException("failover", "Worker.CannotCheckInWorkerWithDispatcher", e);
		}
	}
	
	/**
	 * Synchronized because check-ins come from the monitor thread while initSockets can reseed the
	 * counter. Pre-increment returns the new value, so a seed of 41 gives 42 first; at
	 * Long.MAX_VALUE the next value wraps to Long.MIN_VALUE.
	 */
	private synchronized long getNextSequenceNumber(){
		return (++sequenceNumber);
	}
	
	/**
	 * Creates the map at most once per thread; a thread that already has one keeps it. If a Spring
	 * lookup fails, the error is only logged and the thread gets no map.
	 */
	public void buildDAOsForCurrentThread(){
		try {
			if (!threadToDAOHash.containsKey(Thread.currentThread())) {
				DAO dispatcherDAO = (DAO) SpringApplicationContext.getBeanByName("lorlelinInjectableBeans.xml", "DispatcherDAO");
				DAO connectionServerDAO = (DAO) SpringApplicationContext.getBeanByName("lorlelinInjectableBeans.xml", "ConnectionServerDAO");
				DAO workerDAO = (DAO) SpringApplicationContext.getBeanByName("lorlelinInjectableBeans.xml", "WorkerDAO");
				DAO failureContactDAO = new FailureContactDAO();
				
				Hashtable daoHash = new Hashtable();
				daoHash.put(DISPATCHERDAO, dispatcherDAO);
				daoHash.put(WORKERDAO, workerDAO);
				daoHash.put(CONNECTIONSERVERDAO, connectionServerDAO);
				daoHash.put(FAILURECONTACTDAO, failureContactDAO);
				
				threadToDAOHash.put(Thread.currentThread(), daoHash);
			}
		}catch(WrappedException e){
			log.error(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when a socket thread's handler finishes, so the map does not keep entries for dead
	 * threads.
	 */
	public void removeDAOsForCurrentThread(){
		threadToDAOHash.remove(Thread.currentThread());
	}
	
	/**
	 * The calling thread must have run buildDAOsForCurrentThread first; otherwise its map is null
	 * and this call throws NullPointerException.
	 */
	public DAO getDAOForCurrentThread(String daoType){
		Hashtable daoHash = (Hashtable) threadToDAOHash.get(Thread.currentThread());
		return (DAO) daoHash.get(daoType);
	}
	
	/**
	 * Get the host name and network addresses, connect to the dispatchers, 
	 * set up the local worker bean and the monitor thread, and resume an 
	 * active CS job if this worker has one.
	 * @throws WrappedException
	 */
	public void init() throws WrappedException {
		// Must come first: initSockets and reinitActiveWorker both fetch DAOs from this thread's
		// map.
		buildDAOsForCurrentThread();
		
		DAO dispatcherDAO = getDAOForCurrentThread(DISPATCHERDAO);
		
		Long defaultMaxPowerUnits = new Long(-1);
		// A failed address or resource lookup is only logged, leaving null addresses and -1 max
		// power units, and startup continues.
		try {
			hostName = NetworkUtilities.getHostName();
			macAddress = NetworkUtilities.getNICMACAddress();
			ipAddress = NetworkUtilities.getIPAddress();
			defaultMaxPowerUnits = new Long(ResourceUtilities.getResourceInt("failover", "DefaultMaxPowerUnits"));
		} catch (WrappedException e){
			log.error(e);
		}
		
		// Connections are started on background threads, so this returns before any handler
		// exists; obtainHandler later waits for them.
		initSockets();
		
		log.info("Worker [" + hostName + "] [" + macAddress + "]" + " initializing");
		
		authoritativeDispatcherBean = Dispatcher.findAuthoritativeDispatcher(dispatcherDAO);
		
		//set up the local worker bean
		workerBean = new MachineBean();
		workerBean.setHostName(hostName);
		workerBean.setMacAddress(macAddress);
		workerBean.setIpAddress(ipAddress);
		// The address held at startup is kept as the failed (standby) address, and
		// relinquishConnectionServer switches the machine back to it after a CS job ends.
		workerBean.setFailedIpAddress(ipAddress);
		workerBean.setFailedOn(null);
		workerBean.setMaxPowerUnits(defaultMaxPowerUnits);
		
		//set up the local monitor thread
		monitorThread = new WorkThread(this, "monitor");
		monitorThread.addThreadListener(this);
		
		/*
		 * check to see if this worker is an active CS - which means that 
		 * it should become active now upon startup
		 */
		try {
			// Any failure here, including finding no stored worker row, is logged as standby and
			// does not stop construction.
			reinitActiveWorker();
		} catch(WrappedException e){
			log.info("Worker [" + macAddress + "] not detected as active CS, starting on standby");
		}
	}
	
	/**
	 * Open the sockets for the Worker - connect to all registered Dispatchers.
	 * @throws WrappedException
	 */
	public void initSockets() throws WrappedException {
		DAO dispatcherDAO = getDAOForCurrentThread(DISPATCHERDAO);
		// Sequence numbers start from a random value rather than zero, so each run of the worker
		// uses a different range.
		Random random = new Random();
		sequenceNumber = random.nextLong();
		
		int tcpPort = Integer.parseInt(ResourceUtilities.getResourceString("failover", "TCPPort"));
		
		RegisteredComputerBean criteriaBean = new RegisteredComputerBean();
		// Connects to every registered dispatcher, in registration order, not only the
		// authoritative one, so a handler is already open when authority moves to another
		// dispatcher.
		ListBean listBean = (ListBean) dispatcherDAO.getNamedQueryList("AllDispatchersOrderByRegisteredOn", criteriaBean);
		
		SocketBuilder builder = new SocketBuilder();
		for (int i = 0; i < listBean.size(); i++){
			RegisteredComputerBean tmpDispatcherBean = (RegisteredComputerBean) listBean.getChild(i);
			establishConnection(tmpDispatcherBean.getIpAddress(), tcpPort);
		}
	}
	
	/**
	 * Connect to the dispatcher - try multiple times until it connects or 
	 * it reaches the attempt threshold.
	 * @param host
	 * @param port
	 * @throws WrappedException
	 */
	public void establishConnection(String host, int port) throws WrappedException {
		// Returns immediately after starting the thread; the retry count read here is handed to
		// the connect call along with this worker as the socket handler manager.
		int connectRetryAttempts = Integer.parseInt(ResourceUtilities.getResourceString("failover", "ConnectRetryAttempts"));
		SocketBuilder builder = new SocketBuilder();
		//start a separate thread to connect
		WorkThread workThread = new WorkThread(
			builder, 
			"connectToServer",
			new Object[]{host, new Integer(port), this, new Integer(connectRetryAttempts)});
		workThread.start();
	}
	
	/**
	 * Wait while looking for a socket handler for the given IP address.
	 * If found return it, otherwise return null.
	 * @param ipAddress
	 * @return - the socket that can talk to the given IP address, null otherwise
	 * @throws WrappedException
	 */
	private SocketHandler obtainHandler(String ipAddress) throws WrappedException {
		SocketHandler handler = null;
		try {
			int loopCounter = 0;
			// Polls up to 15 times with a one-second sleep, so it waits about 15 seconds at most;
			// it logs on passes 0, 5 and 10. If the address never appears, the final get returns
			// null.
			while (loopCounter < 15){
				if (addressToHandler.size() < 1 || !addressToHandler.containsKey(ipAddress)){
					if( (loopCounter % 5) == 0 ){
						log.info("Worker [" + macAddress + "] waiting for handler..." +
								"ipAddress = [" + ipAddress + "],  " +
								 "addressToHandler = [" + addressToHandler + "]");
					}
					loopCounter++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e){
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			handler = (SocketHandler) addressToHandler.get(ipAddress);
		} catch (Exception e){
			throw new WrappedException("failover", "Failover.ErrorObtainingSocketHandler", e);
		}
		return handler;
	}
	
	/**
	 * Runs constantly checking in with the authoritative Dispatcher. If the 
	 * worker has a CS job and no heartbeat arrived within the CS failure 
	 * threshold, the CS job is relinquished.
	 */
	public void monitor(){
		// Runs on the monitor thread, which needs its own DAO map before checkInWithDispatcher or
		// relinquishConnectionServer touch DAOs.
		buildDAOsForCurrentThread();
		
		long csHeartbeatInterval =//if worker has a CS job, ensure it has a heartbeat interval
			Long.parseLong(ResourceUtilities.getResourceString("failover", "ConnectionServerHeartbeatInterval"));
		long workerCheckInInterval =//ensure that workers check in with their dispatchers 
			Long.parseLong(ResourceUtilities.getResourceString("failover", "WorkerCheckInInterval"));
		long csFailureThreshold =//if worker hasn't heard from a CS job in this time, boot it
			Long.parseLong(ResourceUtilities.getResourceString("failover", "WorkerConnServerFailureThreshold"));
		long workerFailureThreshold =//if dispatcher hasn't heard from a worker job in this time, boot it
			Long.parseLong(ResourceUtilities.getResourceString("failover", "WorkerFailureThreshold")); 
		
		while (true){			
			try {
				log.debug("Worker [" + macAddress + "] has CS job [" + (csBean != null) + "]");
				
				// Clones are taken so that message threads replacing csBean or workerBean during
				// this pass do not change the beans this pass reads.
				ConnectionServerBean cloneCsBean = null;
				MachineBean cloneWorkerBean = null;
				if (csBean != null){
					cloneCsBean = (ConnectionServerBean) csBean.clone();
				}
				if (workerBean != null){
					cloneWorkerBean = (MachineBean) workerBean.clone();
				}
				
				checkInWithDispatcher(cloneWorkerBean, authoritativeDispatcherBean);
			
				//see if the CS has failed
				if (cloneCsBean != null){
					//do nothing if worker think its CS is up
					if(!cloneWorkerBean.isUpdating()){
						/*
						 * only bother comparing if the worker is not updating;
						 * compare the last heartbeat date with the current date
						 */
						Date currentLocalDate = new Date();
						// For example, with a threshold of 30 and the last message addressed to
						// this worker 45 seconds ago, 45 > 30 and the CS job is given up.
						long timeBetween = DateTime.secondsBetween(localHeartbeatDate, currentLocalDate);
						if (timeBetween > csFailureThreshold) {
							log.info("Worker [" + macAddress + "] has violated CS threshold, stopping its CS, timeBetween [" + timeBetween + "], threshold [" + csFailureThreshold + "]");
							log.debug("Worker [" + macAddress + "] localHeartbeatDate = [" + DateTime.convertDateToString(localHeartbeatDate, "MM/dd/yyyy HH:mm:ss") + "], " +
									"currentLocalDate = [" + DateTime.convertDateToString(currentLocalDate, "MM/dd/yyyy HH:mm:ss") + "]");
								
							/*
							 * remove the CS job from the worker (for next monitor loop)
							 * null out states for the worker and CS
							 */
							relinquishConnectionServer(cloneWorkerBean);
						}
					}
				}
							
			} catch (WrappedException e){
				log.error(e);
			} catch (Exception e1){
				e1.printStackTrace();
				log.error(e1);
			}
			
			try {
				//smallest of heartbeat and check-in intervals
				long monitorInterval = workerCheckInInterval;
				// With a CS job the loop wakes at the shorter interval; for example heartbeat 5
				// and check-in 10 give a 5000 ms sleep. Without one it uses the check-in interval
				// alone.
				if (csBean != null){
					monitorInterval = Math.min(csHeartbeatInterval, workerCheckInInterval);
				}
				Thread.sleep(monitorInterval * 1000);
			} catch(InterruptedException e){
				log.debug("Worker [" + macAddress + "] monitor interrupted");
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Start running the Worker.
	 * @throws WrappedException
	 */
	public void start() throws WrappedException {
		monitorThread.start();
	}
	
	/**
	 * Runs on the socket handler's thread, after handleReceivedMessage has built that thread's DAO
	 * map.
	 */
	public void processMessage(SocketHandler handler, SocketMessage socketMessage){
		
		try {
			getDAOForCurrentThread(DISPATCHERDAO);
			getDAOForCurrentThread(CONNECTIONSERVERDAO);
			DAO workerDAO = getDAOForCurrentThread(WORKERDAO);

			String messageText = socketMessage.getMessage();
			long seqNum = socketMessage.getSequenceNumber();
			MessageBean messageBean = (MessageBean) GenericObjectBean.decodeXML(messageText);
			String messageType = messageBean.getMessageType();
			String recipient = messageBean.getRecipient();

			// Messages addressed to another MAC are ignored completely and do not count as a
			// heartbeat.
			if (recipient.equals(macAddress)){
				
				/*
				 * all is well - dispatcher check-in return received
				 * (even if no new bean was received from dispatcher),
				 * reset the heartbeat time
				 */
				localHeartbeatDate = new Date();
				log.debug("Worker [" + macAddress + "] localHeartbeatDate = [" + DateTime.convertDateToString(localHeartbeatDate, "MM/dd/yyyy HH:mm:ss") + "]");
				
				log.debug("Worker [" + macAddress + "] received message = \n" +
						"[\n" + messageText + "\n]\n");
				Object message = messageBean.getMessage();
				//a message without a body fails here
				message.getClass();
				
				MessageBean returnMessageBean = new MessageBean();
	
				returnMessageBean.setSender(macAddress);
				returnMessageBean.setRecipient(messageBean.getSender());
	
				if (messageType.equals("Dispatcher.AssignConnectionServer")) {
					ConnectionServerBean assignedCsBean = (ConnectionServerBean) message;
					// -1 is taken as no ping reply, meaning no other machine holds the CS address,
					// so this worker may claim it; any reply means the address is in use and the
					// assignment is declined.
					int reponseTime = NetworkUtilities.getPingResponseTime(assignedCsBean.getLocalIpAddress());
					if (reponseTime == -1){
						csBean = assignedCsBean;
						log.info("Worker [" + macAddress + "] initiating CS using IP [" + csBean.getLocalIpAddress() + "]");
						// Open pooled connections are closed before the local IP changes; reaping
						// is paused around the close and resumed after it.
						ConnectionPools.pauseReap();
						ConnectionPools.closeAllConnections();
						ConnectionPools.resumeReap();
						//change to local CS IP
						String subnetMask = ResourceUtilities.getResourceString("failover", "subnetMask");
						String gateway = ResourceUtilities.getResourceString("failover", "gateway");
						NetworkUtilities.changeLocalStaticIPAddress(csBean.getLocalIpAddress(), subnetMask, gateway);
						// The worker row is updated with the CS address and name before the CS is
						// launched, so the next check-in reports this worker as the CS host.
						workerBean.setIpAddress(csBean.getLocalIpAddress());
						workerBean.setCsName(csBean.getName());
						workerBean.setFailed(false);
						workerBean.setFailedOn(null);
						workerDAO.executeUpdate(workerBean);
						monitorThread.interrupt();//so immediately update
						startConnectionServer(csBean);
					} else {
						//fail no-op
						log.error("Worker [" + macAddress + "] detected IP address is already taken, NOT becoming CS");
					}
				} else if (messageType.equals("Dispatcher.ReceivedWorkerCheckin")){
					// The dispatcher's copy replaces the local worker bean, including the updating
					// flag that monitor reads.
					workerBean = (MachineBean) message;
					log.info("Worker [" + macAddress + "] received check-in return, seqNum [" + seqNum + "]");
				} else if (messageType.equals("Dispatcher.NotifyWorkersOfNewAuthDispatcher")){
					authoritativeDispatcherBean = (RegisteredComputerBean) message;
					log.info("Worker [" + macAddress + "] detected new authoritative Dispatcher [" + authoritativeDispatcherBean.getMacAddress() + "]");
				} else if (messageType.equals("Commander.RelinquishCSJob")){
					// The machine is switched back to the stored failed address and the row saved
					// first; relinquishConnectionServer then changes the real IP and stops the CS.
					csBean = (ConnectionServerBean) message;
					//set the connection server addresses back to standby
					workerBean.setIpAddress(workerBean.getFailedIpAddress());
					workerBean.setCsName(null);
					workerDAO.executeUpdate(workerBean);
					//stop the CS and switch to the standby address
					relinquishConnectionServer(workerBean);
				} else if (messageType.equals("Commander.StartCSJob")){
					csBean = (ConnectionServerBean) message;
					startConnectionServer(csBean);
				} else if (messageType.equals("Commander.StopCSJob")){
					csBean = (ConnectionServerBean) message;
					stopConnectionServer();
				}
			}
		} catch (WrappedException e){
			log.error(e);
		} catch (Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Start a CS job on the local worker.
	 * @param csBean
	 */
	public void startConnectionServer(ConnectionServerBean csBean) throws WrappedException {
		// Handles three cases. For example, running 7 and requested 9 kills the launcher and
		// starts CS 9; running -1 starts CS 9 without a kill; running 9 reuses the existing
		// process.
		DAO connectionServerDAO = getDAOForCurrentThread(CONNECTIONSERVERDAO);
		long connectionServerId = csBean.getConnectionServerId();
		long runningCSId = CSLauncher.getRunningConnectionServerId();
		
		if(runningCSId != -1 && runningCSId != connectionServerId){
			CSLauncher.killLauncher();
		}
		
		log.info("Worker [" + macAddress + "] running CS Id [" + runningCSId + "]");
		if (runningCSId != connectionServerId){
			// Launched through the Windows command shell, with the CS id passed to the batch file
			// as its only argument.
			String command = "cmd /C start \"Connection Server\" Start_CS.bat " + connectionServerId;
			log.info("Worker [" + macAddress + "] starting CS with id [" + connectionServerId + "]");
			OSUtilities.executeCommand(command);
		} else {//CS previously run, just return to active
			log.info("Worker [" + macAddress + "] using already started CS id [" + connectionServerId + "]");
		}
		// Marked updating and saved in both the start and the reuse cases, so the stored row
		// always shows this CS as running once this returns.
		csBean.setUpdating(true);
		connectionServerDAO.executeUpdate(csBean);
		log.info("Worker [" + macAddress + "] running CS [" + csBean.getName() + "]");
	}
	
	/**
	 * Stop a CS job running on the local worker.
	 */
	public void stopConnectionServer() throws WrappedException {
		// Kills the launcher whatever CS id it reports, then saves the bean with updating false;
		// csBean must be non-null.
		DAO connectionServerDAO = getDAOForCurrentThread(CONNECTIONSERVERDAO);
		
		CSLauncher.killLauncher();
		csBean.setUpdating(false);
		connectionServerDAO.executeUpdate(csBean);
		
		log.info("Worker [" + macAddress + "] stopped CS [" + csBean.getName() + "]");
	}
	
	/**
	 * Remove CS information from the worker and use the standby address.
	 * @param workerBean
	 * @throws WrappedException
	 */
	public void relinquishConnectionServer(MachineBean workerBean) throws WrappedException {
		// Takes the worker bean as a parameter, so monitor can pass its clone while the message
		// path passes the live bean.
		log.info("Worker [" + macAddress + "] changing to standby IP [" + workerBean.getFailedIpAddress() + "]");
		try {
			//must close all open connections before resetting the IP address
			ConnectionPools.pauseReap();
			ConnectionPools.closeAllConnections();
			ConnectionPools.resumeReap();
		} catch (Exception e){
			log.error(e);
		}
		
		//have the system reset to the standby address
		String subnetMask = ResourceUtilities.getResourceString("failover", "subnetMask");
		String gateway = ResourceUtilities.getResourceString("failover", "gateway");
		// The IP change comes after the pool connections are closed, so no pooled connection stays
		// bound to the old address.
		NetworkUtilities.changeLocalStaticIPAddress(workerBean.getFailedIpAddress(), subnetMask, gateway);
		
		// Any error from stopping the CS is ignored, so the CS state below is still cleared.
		try {stopConnectionServer();} catch (Exception e){}
		// Clearing both fields ends the CS failure checks in monitor until a later assignment sets
		// csBean again.
		csBean = null;
		localHeartbeatDate = null;
	}
	
	/**
	 * When the worker comes up, check whether there is a CS job 
	 * this worker has and start it.
	 * @throws WrappedException
	 */
	public void reinitActiveWorker() throws WrappedException {
		getDAOForCurrentThread(DISPATCHERDAO);
		DAO connectionServerDAO = getDAOForCurrentThread(CONNECTIONSERVERDAO);
		DAO workerDAO = getDAOForCurrentThread(WORKERDAO);

		// Uses the freshly built local bean as lookup criteria; a stored row replaces it, and no
		// row leaves this worker on standby.
		MachineBean tmpWorkerBean = (MachineBean) workerDAO.getSingle(workerBean);
		if (tmpWorkerBean != null){
			workerBean = tmpWorkerBean;
			ConnectionServerBean localCsBean = new ConnectionServerBean();
			localCsBean.setMacAddress(workerBean.getMacAddress());
			ListBean listBean = null;
			
			listBean = (ListBean) connectionServerDAO.getNamedQueryList("ConnectionServerFromMAC",localCsBean);
			// Only the first CS row for this MAC address is used and started.
			if (listBean != null && listBean.size() > 0){//this worker is an active CS?
				localCsBean = (ConnectionServerBean) listBean.getChild(0);
				csBean = localCsBean;
				startConnectionServer(csBean);
				log.info("Worker [" + macAddress + "] is an active CS [" + csBean.getName() + "], starting as active");
			}
		}
	}

	public void eventGenerated(GenericEvent event){
		String eventType = (String) event.getAttribute("EventType");
		// Finish events are only logged; on an exception event the stack trace is written to the
		// log and the monitor thread is started again.
		if ("FinishedEvent".equals(eventType)) {
			log.info("Worker [" + macAddress + "] received finish event");
		} else if ("ExceptionEvent".equals(eventType)) {
			log.error("Worker [" + macAddress + "] detected an error while monitoring, attributesMap = \n" + event.getAttributesMap());
			
			Throwable t = (Throwable) event.getAttribute("Inner Throwable");
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			log.error("Worker [" + macAddress + "] providing error stack trace\n" + stringWriter.toString());
			monitorThread.start();
			log.info("Worker [" + macAddress + "] restarted monitor thread");
		}
	}

	/**
	 * Add the established socket to the list of sockets.
	 */
	public void handleNewSocketHandler(SocketHandler handler){
		// The host address string becomes the key that obtainHandler looks up with the
		// dispatcher's IP.
		String address = handler.getSocket().getInetAddress().getHostAddress();
		addressToHandler.put(address, handler);
		log.info("Worker [" + macAddress + "] ADDED HANDLER address = [" + address + "],  " +
				 "addressToHandler = [" + addressToHandler + "]");
	}

	/**
	 * Drop the finished socket and reconnect to its dispatcher in a new thread.
	 */
	public void handleFinishedSocketHandler(SocketHandler handler){
		Socket socket = handler.getSocket();
		String address = socket.getInetAddress().getHostAddress();
		// The handler is removed first, so a check-in during reconnection waits in obtainHandler
		// instead of using the finished socket.
		addressToHandler.remove(address);
		int tcpPort = Integer.parseInt(ResourceUtilities.getResourceString("failover", "TCPPort"));
		
		removeDAOsForCurrentThread();
		
		log.info("Worker [" + macAddress + "] REMOVED HANDLER address = [" + address + "],  " +
		 "addressToHandler = [" + addressToHandler + "]");
		
		// Reconnects through establishConnection on a new thread, using the same host and the
		// configured TCP port, so this callback returns immediately.
		Object[] args = {//recreate the Object array from the initial call
			socket.getInetAddress().getHostAddress(),
			new Integer(tcpPort)};
		WorkThread tmpWorkThread = 
			new WorkThread(this, "establishConnection", args);
		tmpWorkThread.start();
	}

	public void handleReceivedMessage(SocketHandler handler, SocketMessage socketMessage) {
		// Builds the DAO map once for each socket thread on its first message; later calls keep
		// the existing map.
		buildDAOsForCurrentThread();
		processMessage(handler, socketMessage);
	}
	
	public static void main(String args[]){
		try {
			// The constructor performs all setup; start only launches the monitor loop, and any
			// failure is logged with its stack trace.
			Worker worker = new Worker();

			worker.start();
		} catch (Exception e){
			log.error(e);
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			log.error("Providing error stack trace\n" + stringWriter.toString());
		}
	}
}
