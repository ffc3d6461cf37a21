/*
 * Runs one node of a dispatcher failover group. At start it registers itself in the dispatcher
 * table, opens a TCP server and decides whether to take authority or stand by behind the
 * dispatcher already marked authoritative. A monitor loop on its own thread then wakes every
 * interval. As the authority it judges each worker failed or recovered from check-in times that
 * socket messages recorded, resets the jobs of failed workers and fills open connection-server
 * jobs with unemployed workers. As a standby it polls the authority and takes over when the
 * authority's heartbeat goes stale. Socket handler threads and the monitor thread each get their
 * own DAO set keyed by thread, and they share the timestamp tables and the address-to-handler map;
 * init must finish before start.
 */
package lorlelin.communication.failover;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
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
import org.resilientefforts.mail.MailUtilities;
import org.resilientefforts.network.NetworkUtilities;
import com.priritia.util.ResourceUtilities;

import lorlelin.beans.RegisteredComputerBean;
import lorlelin.beans.ConnectionServerBean;
import lorlelin.beans.FailureContactBean;
import lorlelin.beans.MachineBean;
import lorlelin.beans.MessageBean;
import lorlelin.communication.messaging.SocketBuilder;
import lorlelin.communication.messaging.SocketHandlerManager;
import lorlelin.communication.messaging.SocketHandler;
import lorlelin.communication.messaging.SocketMessage;
import lorlelin.daos.FailureContactDAO;

public class Dispatcher implements GenericEventListener, SocketHandlerManager {
	public static final String ASSIGNCONNECTIONSERVER = "Dispatcher.AssignConnectionServer";
	public static final String NOTIFYWORKERSOFNEWAUTHDISPATCHER = "Dispatcher.NotifyWorkersOfNewAuthDispatcher";
	public static final String RECEIVEDCSHEARTBEAT = "Dispatcher.ReceivedCsHeartBeat";
	public static final String RECEIVEDWORKERCHECKIN = "Dispatcher.ReceivedWorkerCheckin";
	public static final String RECEIVEDDISPATCHERPOLL = "Dispatcher.ReceivedDispatcherPoll";
	public static final String REQUESTINGAUTHHEARTBEAT = "Dispatcher.RequestingAuthHeartBeat";
	public static final String DISPATCHERDAO = "DispatcherDao";
	public static final String WORKERDAO = "WorkerDao";
	public static final String CONNECTIONSERVERDAO = "ConnectionServerDao";
	public static final String FAILURECONTACTDAO = "FailureContactDao";
	private static Log log = LogFactory.getLog(Dispatcher.class);
	private WorkThread monitorThread;
	/**
	 * Maps each Thread to its own Hashtable of DAOs keyed by the DISPATCHERDAO, WORKERDAO,
	 * CONNECTIONSERVERDAO and FAILURECONTACTDAO constants; buildDAOsForCurrentThread fills it and
	 * getDAOForCurrentThread reads it.
	 */
	private Hashtable threadToDAOHash = new Hashtable();
	/**
	 * The four per-MAC tables hold Vectors of Timestamps, newest at index 0 and capped at 10
	 * entries. "Updates" are arrival times of check-ins or heartbeats received over sockets;
	 * "reads" are the newest update as seen by each monitor pass. Worker tables are used while
	 * authoritative and dispatcher tables while on standby, and each pair is replaced with empty
	 * tables on a role change.
	 */
	private Hashtable workerMacToLast10Reads = new Hashtable();
	private Hashtable workerMacToLast10Updates = new Hashtable();
	private Hashtable dispatcherMacToLast10Reads = new Hashtable();
	private Hashtable dispatcherMacToLast10Updates = new Hashtable();
	private String macAddress;
	private String ipAddress;
	private RegisteredComputerBean dispatcherBean;
	/**
	 * Null means this node itself is the authority; otherwise this is the record of the dispatcher
	 * it stands behind, and monitor branches on exactly this test.
	 */
	private RegisteredComputerBean authoritativeDispatcherBean;
	/**
	 * Starts at a random long in initSockets and is incremented for every outgoing request;
	 * replies reuse the sequence number of the message they answer.
	 */
	private long sequenceNumber;
	/**
	 * Keyed by the remote host's IP address string, so a newer connection from the same address
	 * replaces the older handler in the map.
	 */
	private Hashtable addressToHandler = new Hashtable();

	
	public Dispatcher() throws WrappedException {
		init();
	}
	
	
	/**
	 * Queries with a criteria bean that has only authority set and takes the first match; returns
	 * null when the list is null or empty, and ignores any further matches.
	 */
	public static RegisteredComputerBean findAuthoritativeDispatcher(DAO dispatcherDAO) throws WrappedException {
		RegisteredComputerBean authoritativeDispatcherBean = null;
		RegisteredComputerBean criteriaBean = new RegisteredComputerBean();
		criteriaBean.setAuthority(true);
		ListBean listBean = (ListBean) dispatcherDAO.getList(criteriaBean);
		if (listBean != null && listBean.size() > 0) authoritativeDispatcherBean = (RegisteredComputerBean) listBean.getChild(0);
		return authoritativeDispatcherBean;
	}
	
	
	/**
	 * Marks the worker failed, moves its IP back to the failed IP address and clears its CS name,
	 * then mails every enabled failure contact. The record update runs first, so a DAO error
	 * throws before any mail is sent.
	 */
	private void writeWorkerFailure(MachineBean workerBean) throws WrappedException {
		DAO workerDAO = getDAOForCurrentThread(WORKERDAO);
		DAO failureContactDAO = getDAOForCurrentThread(FAILURECONTACTDAO);
		String environment = ResourceUtilities.getResourceString("failover", "Environment");
		workerBean.setFailed(true);
		workerBean.setFailedOn(DateTime.getCurrentTimeStamp());
		workerBean.setIpAddress(workerBean.getFailedIpAddress());
		workerBean.setCsName(null);
		workerDAO.executeUpdate(workerBean);
		
		String subject = "Failure of Worker [" +
			workerBean.getMacAddress() +
			"] in [" +
			environment +
			"]";
		
		String body = "Worker [" +
			workerBean.getMacAddress() +
			"]\n" +
			"Failure Time [" +
			DateTime.getCurrentTimeStamp() +
			"]";
		
		String[] fromAddresses = {"support@mailer.example"};
		String smtpHost = lorlelin.summit.util.ServerConfig.getSmtpServer();
		
		FailureContactBean failureContactBean = new FailureContactBean();
		failureContactBean.setEnabled(true);
		ListBean listBean = (ListBean) failureContactDAO.getList(failureContactBean);
		// A null contact list sends no mail; an empty list still calls sendMail, with a
		// zero-length recipient array.
		if (listBean != null) {
			int contactsSize = listBean.size();
			String[] toAddresses = new String[contactsSize];
			for (int i = 0; i < contactsSize; i++) {
				FailureContactBean tmpFailureContact = (FailureContactBean) listBean.getChild(i);
				toAddresses[i] = tmpFailureContact.getEmail(); 
			}
			MailUtilities.sendMail(subject, body, fromAddresses, toAddresses, smtpHost);
		}
	}
	
	
	/**
	 * Clears only the failed flag and failure time; the IP address and CS name set at failure are
	 * left as they are.
	 */
	private void writeWorkerRecover(MachineBean workerBean) throws WrappedException {
		DAO workerDAO = getDAOForCurrentThread(WORKERDAO);
		workerBean.setFailed(false);
		workerBean.setFailedOn(null);
		workerDAO.executeUpdate(workerBean);
	}
	
	
	/**
	 * Sends mail only; the failed dispatcher's record is demoted in becomeAuthoritative, not here.
	 */
	private void writeDispatcherFailure(RegisteredComputerBean dispatcherBean) throws WrappedException {
		DAO failureContactDAO = getDAOForCurrentThread(FAILURECONTACTDAO);
		String environment = ResourceUtilities.getResourceString("failover", "Environment");
		
		String subject = "Failure of Dispatcher [" +
			dispatcherBean.getMacAddress() +
			"] in [" +
			environment +
			"]";
		
		String body = "Dispatcher [" +
			dispatcherBean.getMacAddress() +
			"]\n" +
			"Failure Time [" +
			DateTime.getCurrentTimeStamp() +
			"]";
		
		String[] fromAddresses = {"support@mailer.example"};
		String smtpHost = lorlelin.summit.util.ServerConfig.getSmtpServer();
		
		FailureContactBean failureContactBean = new FailureContactBean();
		failureContactBean.setEnabled(true);
		ListBean listBean = (ListBean) failureContactDAO.getList(failureContactBean);
		if (listBean != null) {
			int contactsSize = listBean.size();
			String[] toAddresses = new String[contactsSize];
			for (int i = 0; i < contactsSize; i++) {
				FailureContactBean tmpFailureContact = (FailureContactBean) listBean.getChild(i);
				toAddresses[i] = tmpFailureContact.getEmail(); 
			}
			MailUtilities.sendMail(subject, body, fromAddresses, toAddresses, smtpHost);
		}
	}
	
	
	/**
	 * Uses the calling thread's connection-server DAO, so that thread must have built its DAO set
	 * first.
	 */
	public ListBean getConnectionServerJobs() throws WrappedException {
		DAO connectionServerDAO = getDAOForCurrentThread(CONNECTIONSERVERDAO);
		ConnectionServerBean criteriaBean = new ConnectionServerBean();
		// Get the list of open CS jobs ordered by MaxPowerUnits and CS id
		return (ListBean) connectionServerDAO.getNamedQueryList("OpenCsJobsOrderByMaxPowerUnitsCsId", criteriaBean);
	}
	
	
	/**
	 * Synchronized because the monitor thread and socket handler threads both send requests; on
	 * overflow the long wraps to negative values.
	 */
	private synchronized long getNextSequenceNumber() {
		return ++sequenceNumber;
	}
	
	
	/**
	 * Order matters: DAOs for the constructing thread come first because everything below reads
	 * them, and the server socket opens before the role is chosen. A failure to read the MAC or IP
	 * is only logged. Three cases follow: with no authority this node claims it; if the stored
	 * authority has this MAC the stored record is reused; otherwise this node stands by and
	 * connects to the authority on a background thread.
	 */
	public void init() throws WrappedException {
		this.buildDAOsForCurrentThread();
		DAO dispatcherDAO = getDAOForCurrentThread(DISPATCHERDAO);
		
		try {
			macAddress = NetworkUtilities.getNICMACAddress();
			ipAddress = NetworkUtilities.getIPAddress();
		} catch (WrappedException e) {
			log.error(e);
		}
		
		this.initSockets();
		
		log.info("Dispatcher [" + macAddress + "] initializing");
		
		dispatcherBean = new RegisteredComputerBean();
		dispatcherBean.setMacAddress(macAddress);
		dispatcherBean.setIpAddress(ipAddress);
		
		authoritativeDispatcherBean = findAuthoritativeDispatcher(dispatcherDAO);
		
		if (authoritativeDispatcherBean == null) {
			dispatcherBean.setAuthority(true);
			log.info("Dispatcher [" +
					macAddress +
					"] detected no current authoritative Dispatcher, it will become one");
		} else if (macAddress.equals(authoritativeDispatcherBean.getMacAddress())) {
			// Seeds the worker table so the first monitor pass can time workers from their stored
			// check-ins.
			this.initWorkerStateTable();
			dispatcherBean = authoritativeDispatcherBean;
			// Adopting the stored record keeps its database identity, and nulling the field is how
			// the rest of the class knows this node is the authority.
			authoritativeDispatcherBean = null;
			log.info("Dispatcher [" +
					macAddress +
					"] detected itself authoritative");
		} else {
			// Seeds the dispatcher table with the authority's stored check-in, so the standby
			// check has a reference time before any heartbeat reply arrives.
			this.initDispatcherStateTable();
			dispatcherBean.setAuthority(false);
			log.info("Dispatcher [" +
					macAddress +
					"] detected authoritative Dispatcher [" +
					authoritativeDispatcherBean.getMacAddress() +
					"]");
			
			log.info("Dispatcher [" +
					macAddress +
					"] establishing connection to authoritative Dispatcher [" +
					authoritativeDispatcherBean.getMacAddress() +
					"]");
			
			// Reads the same TCPPort key as the server in initSockets, so every dispatcher must
			// listen on one shared port.
			int tcpPort = Integer.parseInt(ResourceUtilities.getResourceString("failover", "TCPPort"));
			Object[] args = {authoritativeDispatcherBean.getIpAddress(), new Integer(tcpPort)};
			// WorkThread invokes establishConnection by name with these args on its own thread, so
			// connect retries do not hold up init.
			WorkThread tmpWorkThread = new WorkThread(this, "establishConnection", args);
			tmpWorkThread.start();
		}
		
		dispatcherBean.setRegisteredOn(DateTime.getCurrentTimeStamp());
		dispatcherBean.setLastCheckInOn(DateTime.getCurrentTimeStamp());
		// Writes the registration for whichever bean was chosen above, with the registration and
		// check-in times set to now.
		dispatcherDAO.executeUpdate(dispatcherBean);

		// The monitor thread is created but not started; start() runs it. The listener routes its
		// finish and exception events to eventGenerated.
		monitorThread = new WorkThread(this, "monitor");
		monitorThread.addThreadListener(this);
		log.info("Dispatcher [" +
				macAddress +
				"] has been initialized");
	}
	
	
	/**
	 * Seeds each non-failed worker's update table with its stored last check-in. Failed workers
	 * get no entry, so monitor skips them until they check in again over a socket.
	 */
	public void initWorkerStateTable() throws WrappedException {
		DAO workerDAO = getDAOForCurrentThread(WORKERDAO);
		MachineBean criteriaWorkerBean = new MachineBean();
		ListBean listBean = (ListBean) workerDAO.getNamedQueryList("AllWorkersOrderByRegisteredOn", criteriaWorkerBean);
		if (listBean != null && listBean.size() > 0) {
			Iterator iter = listBean.iterator();
			while (iter.hasNext()) {
				MachineBean workerBean = (MachineBean) iter.next();
				if (!workerBean.isFailed()) {
					String mac = workerBean.getMacAddress();
					Timestamp checkInOn = workerBean.getLastCheckInOn();
					Vector last10Updates = new Vector();
					last10Updates.insertElementAt(checkInOn, 0);
					workerMacToLast10Updates.put(mac, last10Updates);
				}
			}
		}
	}
	
	
	/**
	 * Needs authoritativeDispatcherBean to be set; it reads that field's MAC and last check-in.
	 */
	public void initDispatcherStateTable() throws WrappedException {
		Vector last10Updates = new Vector();
		last10Updates.insertElementAt(authoritativeDispatcherBean.getLastCheckInOn(), 0);
		dispatcherMacToLast10Updates.put(authoritativeDispatcherBean.getMacAddress(), last10Updates);
	}
	
	
	/**
	 * Builds a DAO set only once per thread; later calls on the same thread do nothing. If a
	 * lookup fails, the error is logged and the thread gets no entry.
	 */
	public void buildDAOsForCurrentThread() {
		try {
			if (!threadToDAOHash.containsKey(Thread.currentThread())) {
				DAO dispatcherDAO = (DAO) SpringApplicationContext.getBeanByName("lorlelinInjectableBeans.xml", "DispatcherDAO");
				DAO connectionServerDAO = (DAO) SpringApplicationContext.getBeanByName("lorlelinInjectableBeans.xml", "ConnectionServerDAO");
				DAO workerDAO = (DAO) SpringApplicationContext.getBeanByName("lorlelinInjectableBeans.xml", "WorkerDAO");
				// The failure-contact DAO is constructed directly, while the other three come from
				// the application context.
				DAO failureContactDAO = new FailureContactDAO();
				
				Hashtable daoHash = new Hashtable();
				daoHash.put(DISPATCHERDAO, dispatcherDAO);
				daoHash.put(WORKERDAO, workerDAO);
				daoHash.put(CONNECTIONSERVERDAO, connectionServerDAO);
				daoHash.put(FAILURECONTACTDAO, failureContactDAO);
				
				threadToDAOHash.put(Thread.currentThread(), daoHash);
			}
		} catch (WrappedException e) {
			log.error(e);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Drops the calling thread's DAO set so that finished handler threads do not stay as keys in
	 * the table.
	 */
	public void removeDAOsForCurrentThread() {
		threadToDAOHash.remove(Thread.currentThread());
	}
	
	
	/**
	 * Precondition: buildDAOsForCurrentThread has run on this same thread; otherwise daoHash is
	 * null and the lookup throws.
	 */
	public DAO getDAOForCurrentThread(String daoType) {
		Hashtable daoHash = (Hashtable) threadToDAOHash.get(Thread.currentThread());
		return (DAO) daoHash.get(daoType); 
	}
	
	
	/**
	 * Seeds the sequence counter and starts the server with this object as the handler manager.
	 * Accepted connections then reach handleNewSocketHandler, handleReceivedMessage and
	 * handleFinishedSocketHandler.
	 */
	public void initSockets () throws WrappedException {
		Random random = new Random();
		sequenceNumber = random.nextLong();
		int tcpPort = Integer.parseInt(ResourceUtilities.getResourceString("failover", "TCPPort"));
		SocketBuilder builder = new SocketBuilder();
		builder.startServer(tcpPort, this);
	}
	
	
	/**
	 * Takes an Integer because WorkThread passes its arguments as an Object array. The connection
	 * that opens is registered through handleNewSocketHandler like an accepted one.
	 */
	public void establishConnection(String host, Integer port) throws WrappedException {
		log.info("Dispatcher [" + macAddress + "] in establishConnection()");
		int connectRetryAttempts = Integer.parseInt(ResourceUtilities.getResourceString("failover", "ConnectRetryAttempts"));
		SocketBuilder builder = new SocketBuilder();
		builder.connectToServer(host, port, this, connectRetryAttempts);
	}
	
	
	/**
	 * Blocks the calling thread and checks the map once a second for up to 15 tries, logging on
	 * tries 0, 5 and 10. If no handler for the address shows up, it returns null, not an error; a
	 * handler added after 3 seconds is found on the fourth check.
	 */
	private SocketHandler obtainHandler(String ipAddress) throws WrappedException {
		SocketHandler handler = null;
		try {
			// Wait up to 15 seconds for a handler to the address to register
			int loopCounter = 0;
			while (loopCounter < 15 && (addressToHandler.size() < 1 || !(addressToHandler.containsKey(ipAddress)))){
				if(loopCounter % 5 == 0){
					log.info("---> Dispatcher.java::obtainHandler() waiting for handler...ipAddress = [" + ipAddress + "],  addressToHandler = [" + addressToHandler + "]");
				}
				loopCounter++;
				try { Thread.sleep(1000); } catch (InterruptedException e){e.printStackTrace();}
			}
			handler = (SocketHandler) addressToHandler.get(ipAddress);
			return handler;
		} catch (Exception e) {
			throw new WrappedException ("failover", "Failover.ErrorObtainingSocketHandler", e);
		}
	}
	
	
	/**
	 * Runs forever on the monitor thread: refresh its own record, settle the role, write a
	 * check-in, then do authoritative or standby work and sleep. Each pass catches its own
	 * exceptions, so one failed pass does not end the loop.
	 */
	public void monitor() {
		this.buildDAOsForCurrentThread();
		DAO dispatcherDAO = getDAOForCurrentThread(DISPATCHERDAO);
		DAO connectionServerDAO = getDAOForCurrentThread(CONNECTIONSERVERDAO);
		DAO workerDAO = getDAOForCurrentThread(WORKERDAO);
		
		log.info("Dispatcher [" + macAddress + "] beginning to monitor");
		// Thresholds are compared with DateTime.secondsBetween, and the interval is multiplied by
		// 1000 for sleep, so all five values are in seconds.
		long monitorInterval = Long.parseLong(ResourceUtilities.getResourceString("failover", "DispatcherMonitorInterval"));
		long connServerFailureThreshold = Long.parseLong(ResourceUtilities.getResourceString("failover", "DispatcherConnServerFailureThreshold"));
		long workerFailureThreshold = Long.parseLong(ResourceUtilities.getResourceString("failover", "WorkerFailureThreshold"));
		long workerRecoverThreshold = Long.parseLong(ResourceUtilities.getResourceString("failover", "WorkerRecoverThreshold"));
		long dispatcherFailureThreshold = Long.parseLong(ResourceUtilities.getResourceString("failover", "DispatcherFailureThreshold"));
		
		while (true) {
			try {
				// The stored authority flag is what decides the role, so a change made to this
				// node's record in the database takes effect on the next pass.
				dispatcherBean = (RegisteredComputerBean) dispatcherDAO.getSingle(dispatcherBean);
				
				// Four cases: authority and flagged means nothing to change; not authority and not
				// flagged means this node just lost authority; holding another authority while
				// flagged means it takes over; otherwise it keeps polling.
				if (authoritativeDispatcherBean == null) {
					if (dispatcherBean.isAuthority()) {
						// It's the authoritative, no extra work to do.
					} else {
						// Switches to standby: drops the worker tables, finds the new authority,
						// seeds its dispatcher table and sends the first heartbeat request.
						authoritativeDispatcherBean = this.findAuthoritativeDispatcher(dispatcherDAO);
						workerMacToLast10Reads = new Hashtable();
						workerMacToLast10Updates = new Hashtable();
						this.initDispatcherStateTable();
						this.requestHeartBeatFromDispatcher(authoritativeDispatcherBean);
					}					
				} else {
					if (dispatcherBean.isAuthority()) {
						// Demotes the previous authority and notifies workers before switching
						// from dispatcher tables to worker tables.
						this.becomeAuthoritative();
						dispatcherMacToLast10Reads = new Hashtable();
						dispatcherMacToLast10Updates = new Hashtable();
						this.initWorkerStateTable();
					} else {
						this.requestHeartBeatFromDispatcher(authoritativeDispatcherBean);
					}
				}
				
				log.info("Dispatcher [" + macAddress + "] reporting in");
				
				// A check-in is written on every pass whatever the role, and a standby node reads
				// the authority's stored check-in from this same column.
				dispatcherBean.setLastCheckInOn(DateTime.getCurrentTimeStamp());				
				dispatcherDAO.executeUpdate(dispatcherBean);
				
				if (authoritativeDispatcherBean == null) {
					// This guy is the authoritative
					MachineBean criteriaWorkerBean = new MachineBean();
					ListBean listBean = (ListBean) workerDAO.getNamedQueryList("AllWorkersOrderByRegisteredOn", criteriaWorkerBean);
					if (listBean != null && listBean.size() > 0) {
						Iterator iter = listBean.iterator();
						while (iter.hasNext()) {
							MachineBean workerBean = (MachineBean) iter.next();
							String mac = workerBean.getMacAddress();
							// A worker with no update entry is skipped. That covers workers never
							// seen, failed workers that have not checked in since, and workers
							// whose tables were just cleared.
							Vector last10Updates = (Vector) workerMacToLast10Updates.get(mac);
							if (last10Updates == null || last10Updates.size() < 1) {
								// Not opting to report in this trip around.
							} else {
								Timestamp lastCheckIn = (Timestamp) last10Updates.elementAt(0);
								Vector last10Reads = (Vector) workerMacToLast10Reads.get(mac);
								if (last10Reads == null) {
									last10Reads = new Vector();
									workerMacToLast10Reads.put(workerBean.getMacAddress(), last10Reads);
								}
								// The newest update is pushed into the reads table each pass and
								// trimmed to 10, only for the state dump logged on failure.
								last10Reads.insertElementAt(lastCheckIn, 0);
								if (last10Reads.size() > 10) last10Reads.removeElementAt(10);
								// Example: with a failure threshold of 60, a last check-in 75
								// seconds ago fails a live worker; a failed worker whose check-in
								// was 10 seconds ago recovers if the recover threshold is above
								// 10.
								long timeBetween = DateTime.secondsBetween(lastCheckIn, DateTime.getCurrentTimeStamp());
								// Workers flagged as updating are never declared failed, however
								// old their last check-in.
								if (!workerBean.isFailed() && !workerBean.isUpdating() && timeBetween > workerFailureThreshold) {
									log.info("Dispatcher [" +
											macAddress +
											"] detected failure of Worker [" +
											workerBean.getMacAddress() +
											"], timeBetween [" +
											timeBetween +
											"], threshold [" +
											workerFailureThreshold +
											"]");
									log.info("Dispatcher [" +
											macAddress +
											"] lastCheckInOn = [" +
											DateTime.convertDateToString(workerBean.getLastCheckInOn(), "MM/dd/yyyy HH:mm:ss") + "], " +
											"currentDate = [" +
											DateTime.convertDateToString(DateTime.getCurrentTimeStamp(), "MM/dd/yyyy HH:mm:ss") + 
											"]");
									
									StringBuffer localStateInfo = new StringBuffer();
									localStateInfo.append("last 10 updates: \n");
									for (int i = 0; i < last10Updates.size(); i++) {
										Timestamp timeStamp = (Timestamp) last10Updates.elementAt(i);
										localStateInfo.append("[" + i + "] [" + timeStamp + "]\n");
									}
									
									localStateInfo.append("last 10 reads: \n");
									for (int i = 0; i < last10Reads.size(); i++) {
										Timestamp timeStamp = (Timestamp) last10Reads.elementAt(i);
										localStateInfo.append("[" + i + "] [" + timeStamp + "]\n");
									}
									log.info(localStateInfo.toString());
									
									// If the Worker had a CS job, reset it
									ConnectionServerBean csBean = new ConnectionServerBean();
									csBean.setMacAddress(workerBean.getMacAddress());
									ListBean csListBean = (ListBean) connectionServerDAO.getNamedQueryList("ConnectionServerFromMAC", csBean);
									// Only the first connection server linked to this worker's MAC
									// is reset, freeing that job for the fill step below.
									if (csListBean != null && csListBean.size() > 0) {
										csBean = (ConnectionServerBean) csListBean.getChild(0);
										this.resetConnectionServer(csBean);
										workerBean.setIpAddress(workerBean.getFailedIpAddress());
										workerBean.setCsName(null);
									}
									// Write worker failure
									this.writeWorkerFailure(workerBean);
									// Clearing both tables makes later passes skip this worker, so
									// a failure is reported and mailed once. Recovery can then
									// only be detected after a fresh check-in message.
									workerMacToLast10Reads.remove(mac);
									workerMacToLast10Updates.remove(mac);
								} else if (workerBean.isFailed() && timeBetween < workerRecoverThreshold) {
									// Write worker recovery
									this.writeWorkerRecover(workerBean);
									log.info("Dispatcher [" +
											macAddress +
											"] detected recovery of Worker [" +
											workerBean.getMacAddress() +
											"], timeBetween [" +
											timeBetween +
											"], threshold [" +
											workerRecoverThreshold +
											"]");
								}
							}
						}
					} else {
						// No outstanding workers
					}
					log.debug("Dispatcher [" + macAddress + "] filling vacant CS's");
					// Fill all available CS jobs
					listBean = this.getConnectionServerJobs();
					if (listBean != null && listBean.size() > 0) {
						criteriaWorkerBean = new MachineBean();
						// Find all unemployed Workers ordered by MaxPowerUnits and RegisteredOn
						ListBean listBean2 = (ListBean) workerDAO.getNamedQueryList("UnemployedWorkersOrderByMaxPowerRegisteredOn", criteriaWorkerBean);
						Iterator iter2 = listBean2.iterator();
						Iterator iter = listBean.iterator();
						while (iter.hasNext()) {
							ConnectionServerBean csBean = (ConnectionServerBean) iter.next();
							boolean filled = false;
							while (!filled && iter2.hasNext()) {
								MachineBean workerBean = (MachineBean) iter2.next();
								// If worker is failed or the max power is less, continue
								if (workerBean.isFailed() || workerBean.getMaxPowerUnits() < csBean.getMaxPowerUnits()) continue;
								try {
									this.assignConnectionServerToWorker(csBean, workerBean);
									filled = true;
									log.info("Dispatcher [" +
											macAddress +
											"] has assigned CS [" +
											csBean.getName() +
											"] to Worker [" +
											workerBean.getMacAddress() +
											"]");
								} catch (WrappedException we) {
									log.error(we);
									filled = false;
								}
							}
						}
					}
				}	
				else {
					// Standby path: decides whether the authority is still alive, judged by
					// heartbeat replies received over the socket.
					log.info("Dispatcher [" +
							macAddress +
							"] is on standby, checking authoritative Dispatcher [" +
							authoritativeDispatcherBean.getMacAddress() +
							"]");
					
					String mac = authoritativeDispatcherBean.getMacAddress();
					Vector last10Updates = (Vector) dispatcherMacToLast10Updates.get(mac);
					if (last10Updates == null || last10Updates.size() <= 0) {
						// Not opting to report in this trip around.
					} else {
						// The newest heartbeat arrival time is pushed into the reads table and
						// trimmed to 10 entries, for the state dump below.
						Timestamp lastCheckIn = (Timestamp) last10Updates.elementAt(0);
						Vector last10Reads = (Vector) dispatcherMacToLast10Reads.get(mac);
						if (last10Reads == null) {
							last10Reads = new Vector();
							dispatcherMacToLast10Reads.put(mac, last10Reads);
						}
						last10Reads.insertElementAt(lastCheckIn, 0);
						if (last10Reads.size() > 10) last10Reads.removeElementAt(10);
						// Get the most recent copy
						RegisteredComputerBean criteriaDispatcherBean = new RegisteredComputerBean();
						criteriaDispatcherBean.setMacAddress(authoritativeDispatcherBean.getMacAddress());
						// The authority's record is re-read from the database, but the failure
						// test below uses the socket heartbeat time, not that record's check-in.
						authoritativeDispatcherBean = (RegisteredComputerBean) dispatcherDAO.getSingle(criteriaDispatcherBean);
						long timeBetween = DateTime.secondsBetween(lastCheckIn, DateTime.getCurrentTimeStamp());
						// Example: with a threshold of 30, a newest heartbeat 45 seconds old makes
						// this node take over; one 20 seconds old does nothing this pass.
						if (timeBetween > dispatcherFailureThreshold) {
							log.info("Dispatcher [" +
									macAddress +
									"] has detected failure of authoritative Dispatcher [" +
									authoritativeDispatcherBean.getMacAddress() +
									"], timeBetween [" +
									timeBetween +
									"], threshold [" +
									dispatcherFailureThreshold +
									"]");
							
							StringBuffer localStateInfo = new StringBuffer();
							localStateInfo.append("last 10 updates: \n");
							for (int i = 0; i < last10Updates.size(); i++) {
								Timestamp timeStamp = (Timestamp) last10Updates.elementAt(i);
								localStateInfo.append("[" + i + "] [" + timeStamp + "]\n");
							}
							
							localStateInfo.append("last 10 reads: \n");
							for (int i = 0; i < last10Reads.size(); i++) {
								Timestamp timeStamp = (Timestamp) last10Reads.elementAt(i);
								localStateInfo.append("[" + i + "] [" + timeStamp + "]\n");
							}
							log.info(localStateInfo.toString());
							
							// Set the local dispatcherBean to authoritative
							dispatcherBean.setAuthority(true);
							dispatcherBean.setLastCheckInOn(DateTime.getCurrentTimeStamp());
							dispatcherDAO.executeUpdate(dispatcherBean);
							
							RegisteredComputerBean failedDispatcherBean = authoritativeDispatcherBean;
							this.becomeAuthoritative();
							
							this.writeDispatcherFailure(failedDispatcherBean);
							dispatcherMacToLast10Reads = new Hashtable();
							dispatcherMacToLast10Updates = new Hashtable();
							
							this.initWorkerStateTable();
						}
					}
				}
			} catch (WrappedException e) {
				log.error(e);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(monitorInterval * 1000);
			} catch (InterruptedException e) {
				log.error(e);
			}
		}
	}
	
	
	/**
	 * Requires init to have created monitorThread, which the constructor does.
	 */
	public void start() {
		monitorThread.start();
	}
	
	
	/**
	 * Decodes the XML payload into a MessageBean and handles it only when the recipient is this
	 * node's MAC. The reply swaps sender and recipient and reuses the incoming sequence number.
	 * Relayed jobs and heartbeat replies return without a reply, and an ASSIGNCONNECTIONSERVER
	 * request gets a reply carrying only sender and recipient.
	 */
	public void processMessage(SocketHandler handler, SocketMessage socketMessage) {
		try {
			// Force the appropriate DAO's
			DAO dispatcherDAO = getDAOForCurrentThread(DISPATCHERDAO);
			DAO connectionServerDAO = getDAOForCurrentThread(CONNECTIONSERVERDAO);
			DAO workerDAO = getDAOForCurrentThread(WORKERDAO);

			// Only messages addressed to this Dispatcher's MAC address are handled
			String messageText = socketMessage.getMessage();
			long seqNum = socketMessage.getSequenceNumber();
			log.info("Dispatcher [" + macAddress + "] received message with seqNum [" + seqNum + "]");
			MessageBean messageBean = (MessageBean) GenericObjectBean.decodeXML(messageText);
			String messageType = messageBean.getMessageType();
			String recipient = messageBean.getRecipient();
			if (recipient.equals(macAddress)) {
				log.debug("Dispatcher [" +
						macAddress + 
						"] received message = \n[\n" + 
						messageText + 
						"\n]\n");
				Object message = messageBean.getMessage();
				
				message.getClass();
				
				MessageBean returnMessageBean = new MessageBean();
				returnMessageBean.setSender(macAddress);
				returnMessageBean.setRecipient(messageBean.getSender());
				
				if (messageType.equals("Worker.WorkerCheckingInWithDispatcher")) {
					MachineBean workerBean = (MachineBean) message;
					String mac = workerBean.getMacAddress();
					// Records the arrival time of the check-in as the newest update, which is the
					// timestamp the authority's monitor pass compares with its thresholds.
					Vector last10Updates = (Vector) workerMacToLast10Updates.get(mac);
					if (last10Updates == null) {
						last10Updates = new Vector();
						this.workerMacToLast10Updates.put(mac, last10Updates);
					}
					last10Updates.insertElementAt(DateTime.getCurrentTimeStamp(), 0);
					if (last10Updates.size() > 10) last10Updates.removeElementAt(10);
					// Always get the most up to date record out of the db
					
					MachineBean updatedWorkerBean = (MachineBean) workerDAO.getSingle(workerBean);
					if (updatedWorkerBean != null)
						workerBean = updatedWorkerBean;
					else
						log.error("Dispatcher [" +
								macAddress + 
								"] failed to get latest record, workerBean = \n[\n" + 
								workerBean + 
								"\n]\n");
					if (workerBean.getRegisteredOn() == null) {
						workerBean.setRegisteredOn(DateTime.getCurrentTimeStamp());	
					}
					
					// If the network IP address is equal to the failed IP address, set the worker to have no cs
					if (workerBean.getIpAddress().equals(workerBean.getFailedIpAddress()))
						workerBean.setCsName(null);
					workerBean.setLastCheckInOn(DateTime.getCurrentTimeStamp());
					workerDAO.executeUpdate(workerBean);
					
					updatedWorkerBean = (MachineBean) workerDAO.getSingle(workerBean);
					Timestamp checkInOn = workerBean.getLastCheckInOn();
					// The local time is truncated to whole seconds before comparing, so storage
					// that drops fractions does not look like a failed write. Example:
					// 12:00:05.700 becomes 12:00:05 and matches a stored 12:00:05.
					checkInOn.setNanos(0);
					Timestamp latestCheckInOn = updatedWorkerBean.getLastCheckInOn();
					if (checkInOn.compareTo(latestCheckInOn) > 0) {
						log.error("Dispatcher [" + macAddress + "] failed to update Worker [" + workerBean.getMacAddress() + "]");
						log.error("checkInOn [" + checkInOn + "], latestCheckInOn [" + latestCheckInOn + "]");
					} else {
						log.info("Dispatcher [" + macAddress + "] updated Worker [" + workerBean.getMacAddress() + "], latestCheckInOn [" + latestCheckInOn + "]");
					}
					
					// See if this guy has a CS, if so get the CS and update the heart beat
					ConnectionServerBean csBean = new ConnectionServerBean();
					csBean.setMacAddress(workerBean.getMacAddress());
					ListBean listBean = (ListBean) connectionServerDAO.getNamedQueryList("ConnectionServerFromMAC", csBean);
					if (listBean != null && listBean.size() > 0) {
						csBean = (ConnectionServerBean) listBean.getChild(0);
						csBean.setHeartBeatOn(DateTime.getCurrentTimeStamp());
						connectionServerDAO.executeUpdate(csBean);
					}
					
					returnMessageBean.setMessage(workerBean);
					returnMessageBean.setMessageType(RECEIVEDWORKERCHECKIN);
				} else if (messageType.equals(ASSIGNCONNECTIONSERVER)) {
					// The destination worker is found by the MAC address carried in the
					// connection-server bean.
					ConnectionServerBean csBean = (ConnectionServerBean) message;
					// Get the recepient
					MachineBean criteria = new MachineBean();
					criteria.setMacAddress(csBean.getMacAddress());
					MachineBean destWorker = (MachineBean) workerDAO.getSingle(criteria);
					this.assignConnectionServerToWorker(csBean, destWorker);
				} else if (messageType.equals("Commander.RelayJob")) {
					// Forwards the inner message unchanged as a new request under the outer
					// sequence number to the handler of the destination worker's IP. Nothing is
					// sent back, and the message is dropped if no handler appears within the wait.
					MessageBean childMessageBean = (MessageBean) message;
					SocketMessage relayedSocketMessage = new SocketMessage(true, socketMessage.getSequenceNumber(), childMessageBean.toXML());
					String destMAC = childMessageBean.getRecipient();
					MachineBean criteria = new MachineBean();
					criteria.setMacAddress(destMAC);
					log.info("Dispatcher [" + macAddress + "] looking for handler to [" + destMAC + "]");
					MachineBean destWorker = (MachineBean) workerDAO.getSingle(criteria);
					SocketHandler destHandler = this.obtainHandler(destWorker.getIpAddress());
					if (destHandler != null) {
						log.info("Dispatcher [" +
								macAddress + 
								"] relaying message to [" +
								destMAC +
								"] [" +
								destWorker.getIpAddress() +
								"]");
						destHandler.sendMessage(relayedSocketMessage);
					}
					return;
				}
				else if (messageType.equals(REQUESTINGAUTHHEARTBEAT)) {
					// Answers a standby's poll with this node's own record as the heartbeat reply.
					returnMessageBean.setMessage(dispatcherBean);
					returnMessageBean.setMessageType(RECEIVEDDISPATCHERPOLL);
				} else if (messageType.equals(RECEIVEDDISPATCHERPOLL)){
					// A heartbeat reply arrives here, and its arrival time is recorded under the
					// replying dispatcher's MAC, which the standby monitor pass reads.
					log.debug("Dispatcher [" + macAddress + "] has received heartbeat from Dispatcher [" + authoritativeDispatcherBean.getMacAddress() + "]");
					RegisteredComputerBean returnedDispatcherBean = (RegisteredComputerBean) message;
					String mac = returnedDispatcherBean.getMacAddress();
					Vector last10Updates = (Vector) dispatcherMacToLast10Updates.get(mac);
					if (last10Updates == null) {
						last10Updates = new Vector();
						this.dispatcherMacToLast10Updates.put(mac, last10Updates);
					}
					last10Updates.insertElementAt(DateTime.getCurrentTimeStamp(), 0);
					if (last10Updates.size() > 10) last10Updates.removeElementAt(10);
					return;
				}
				
				log.debug("Dispatcher [" +
						macAddress + 
						"] sending return message = \n[\n" + 
						returnMessageBean.toXML() + 
						"\n]\n");
				try {
					SocketMessage returnSocketMessage = new SocketMessage(false, seqNum, returnMessageBean.toXML());
					handler.sendMessage(returnSocketMessage);
				} catch (WrappedException we) {
					Throwable inner = we.getCause();
					// Only check-in replies are retried: when the send failed on a socket error,
					// the worker's current IP is looked up and the same reply goes through
					// whatever handler is registered for it.
					if (inner instanceof SocketException && messageType.equals("Worker.WorkerCheckingInWithDispatcher")) {
						// retrieve the latest worker object
						MachineBean workerBean = (MachineBean) message;
						workerBean = (MachineBean) workerDAO.getSingle(workerBean);
						SocketHandler newHandler = obtainHandler(workerBean.getIpAddress());
						if (newHandler != null) {
							// send the return message
							SocketMessage returnSocketMessage = new SocketMessage(false, seqNum, returnMessageBean.toXML());
							newHandler.sendMessage(returnSocketMessage);
						}
					}
					
				}
			}
			
		} catch (WrappedException e) {
			log.error(e);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes the connection-server row first, then the worker row (IP switched to the CS's local
	 * IP, CS name set, updating cleared), then tells the worker. If obtaining a handler or sending
	 * fails, the connection server is reset and the error is rethrown to the caller.
	 */
	private void assignConnectionServerToWorker (
			ConnectionServerBean csBean,
			MachineBean workerBean
	) throws WrappedException {
		DAO connectionServerDAO = getDAOForCurrentThread(CONNECTIONSERVERDAO);
		DAO workerDAO = getDAOForCurrentThread(WORKERDAO);
		
		// Taken before the worker's IP is replaced below, because the message must go to the
		// address the worker is connected from now.
		String ipAddress = workerBean.getIpAddress();
		csBean.setMacAddress(workerBean.getMacAddress());
		csBean.setStartedOn(DateTime.getCurrentTimeStamp());
		csBean.setHeartBeatOn(DateTime.getCurrentTimeStamp());
		connectionServerDAO.executeUpdate(csBean);

		workerBean.setIpAddress(csBean.getLocalIpAddress());
		workerBean.setUpdating(false);
		workerBean.setCsName(csBean.getName());
		workerDAO.executeUpdate(workerBean);
		
		MessageBean messageBean = new MessageBean();
		messageBean.setSender(macAddress);
		messageBean.setRecipient(workerBean.getMacAddress());
		messageBean.setMessage(csBean);
		messageBean.setMessageType(ASSIGNCONNECTIONSERVER);
		
		try {
			SocketHandler handler = obtainHandler(ipAddress);
			if (handler != null)	{
				handler.sendMessage(new SocketMessage(true, getNextSequenceNumber(), messageBean.toXML()));
				// The connection is closed right after sending the assignment.
				handler.close();
			}
		} catch (WrappedException e) {
			this.resetConnectionServer(csBean);
			throw new WrappedException ("failover", "Dispatcher.CannotSendCSAssignmentToWorker", e);
		}
	}
	
	
	/**
	 * Sends the new authority's record to every worker in the table, since the criteria bean is
	 * empty. A worker with no handler after the wait is skipped; a send error stops the loop and
	 * leaves later workers unnotified.
	 */
	private void informWorkersOfNewAuthDispatcher(RegisteredComputerBean newAuthDispatcher) throws WrappedException {
		DAO workerDAO = getDAOForCurrentThread(WORKERDAO);
		MachineBean workerBean = new MachineBean();
		ListBean list = (ListBean) workerDAO.getList(workerBean);
		if (list != null && list.size() > 0) {
			log.info("Dispatcher [" +
					macAddress + 
					"] has become authoritative, notifying workers");
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				MachineBean tmpWorkerBean = (MachineBean) iterator.next();
				MessageBean messageBean = new MessageBean();
				messageBean.setSender(macAddress);
				messageBean.setRecipient(tmpWorkerBean.getMacAddress());
				// This method gets called when a dispatcher becomes authoritative, so need to send back newAuthDispatcher
				messageBean.setMessage(newAuthDispatcher);
				messageBean.setMessageType(NOTIFYWORKERSOFNEWAUTHDISPATCHER);
				try {
					SocketHandler handler = obtainHandler(tmpWorkerBean.getIpAddress());
					if (handler != null)
						handler.sendMessage(new SocketMessage(true, getNextSequenceNumber(), messageBean.toXML()));
				} catch (WrappedException e) {
					throw new WrappedException ("failover", "Dispatcher.CannotSendAuthDispatcherUpdate", e);
				}
			}
		}
	}
	
	
	/**
	 * Frees the job: blanks its MAC address, clears its start and heartbeat times and its updating
	 * flag.
	 */
	private void resetConnectionServer(ConnectionServerBean csBean) throws WrappedException {
		DAO connectionServerDAO = getDAOForCurrentThread(CONNECTIONSERVERDAO);
		
		csBean.setMacAddress("");
		csBean.setStartedOn(null);
		csBean.setHeartBeatOn(null);
		csBean.setUpdating(false);
		connectionServerDAO.executeUpdate(csBean);
	}
	
	
	/**
	 * The reply comes back later through processMessage as RECEIVEDDISPATCHERPOLL. If no handler
	 * appears within the wait, a new connection is started on a background thread to the IP in
	 * authoritativeDispatcherBean, which every caller passes as the argument.
	 */
	private void requestHeartBeatFromDispatcher(RegisteredComputerBean dispatcher) throws WrappedException {
		MessageBean messageBean = new MessageBean();
		messageBean.setSender(macAddress);
		messageBean.setRecipient(dispatcher.getMacAddress());
		messageBean.setMessage(dispatcher);
		messageBean.setMessageType(REQUESTINGAUTHHEARTBEAT);
		try {
			SocketHandler handler = obtainHandler(dispatcher.getIpAddress());
			if (handler != null)
				handler.sendMessage(new SocketMessage(true, getNextSequenceNumber(), messageBean.toXML()));
			else {
				// Broken connection, re-establish
				log.info("Dispatcher [" + macAddress + "] re-establishing connection to authoritative Dispatcher [" + dispatcher.getMacAddress() + "]");
				int tcpPort = Integer.parseInt(ResourceUtilities.getResourceString("failover", "TCPPort"));
				Object[] args = {authoritativeDispatcherBean.getIpAddress(), new Integer(tcpPort)};
				WorkThread newThread = new WorkThread(this, "establishConnection", args);
				newThread.start();					
			}
		} catch (WrappedException e) {
			throw new WrappedException ("failover", "Dispatcher.CannotRequestAuthDispatchHeartbeat", e);
		}
	}
	
	
	/**
	 * Requires authoritativeDispatcherBean to be set. It demotes that record in the database,
	 * nulls the field to mark this node as authority, and then notifies workers with this node's
	 * record.
	 */
	private void becomeAuthoritative() throws WrappedException {
		DAO dispatcherDAO = getDAOForCurrentThread(DISPATCHERDAO);
		log.info("Dispatcher [" +
				macAddress + 
				"] has become authoritative");
		
		authoritativeDispatcherBean.setAuthority(false);
		authoritativeDispatcherBean.setLastCheckInOn(DateTime.getCurrentTimeStamp());
		dispatcherDAO.executeUpdate(authoritativeDispatcherBean);
		
		log.info("Dispatcher [" +
				macAddress + 
				"] has set Dispatcher [" +
				authoritativeDispatcherBean.getMacAddress() +
				"] to non-authoritative");
		
		authoritativeDispatcherBean = null;
		// Inform the workers of the new dispatcher configuration
		this.informWorkersOfNewAuthDispatcher(dispatcherBean);
	}
	
	
	public void eventGenerated(GenericEvent event) {
		String attribute = (String) event.getAttribute("EventType");
		
		// Handles events from monitorThread, since init registered this object as its listener.
		if ("FinishedEvent".equals(attribute)) {
			log.info("Dispatcher [" +
					macAddress + 
					"] received finish event");
		} else if ("ExceptionEvent".equals(attribute)) {
			log.error("Dispatcher [" +
					macAddress + 
					"] detected an error while monitoring, attributesMap = \n" +
					event.getAttributesMap());
			
			// Reads the throwable stored in the event's "Inner Throwable" attribute to log its
			// stack trace.
			Throwable innerThrowable = (Throwable) event.getAttribute("Inner Throwable");
			
			StringWriter writer = new StringWriter();
			innerThrowable.printStackTrace(new PrintWriter(writer));
			log.error("Dispatcher [" +
					macAddress + 
					"] providing error stack trace\n" +
					writer.toString());
			
			monitorThread.start();
			log.info("Dispatcher [" +
					macAddress + 
					"] restarted monitor thread");
		}
	}
	
	
	/**
	 * Builds the dispatcher, which runs init, and starts the monitor loop; a failure during init
	 * is only logged.
	 */
	public static void main(String[] args) {
		try {
			Dispatcher dispatcher = new Dispatcher();
			dispatcher.start();
		} catch (WrappedException e) {
			log.error(e);
		}
	}


	/**
	 * Both connections accepted by the server from initSockets and connections made by
	 * establishConnection register here under the remote IP that obtainHandler waits for.
	 */
	public void handleNewSocketHandler(SocketHandler handler) {
		String hostAddress = handler.getSocket().getInetAddress().getHostAddress();
		addressToHandler.put(hostAddress, handler);
		log.info("Dispatcher [" + macAddress + "] ADDED HANDLER thread = [" + Thread.currentThread() + "]," +
				" address = [" + hostAddress + "], " +
				" addressToHandler = [" + addressToHandler + "]");
	}


	/**
	 * Removes the handler by remote IP and drops the DAO set of the thread that calls this method.
	 */
	public void handleFinishedSocketHandler(SocketHandler handler) {
		String hostAddress = handler.getSocket().getInetAddress().getHostAddress();
		addressToHandler.remove(hostAddress);
		removeDAOsForCurrentThread();
		log.info("Dispatcher [" + macAddress + "] REMOVED HANDLER thread = [" + Thread.currentThread() + "]," +
				" address = [" + hostAddress + "], " +
				" addressToHandler = [" + addressToHandler + "]");
	}


	/**
	 * Builds this handler thread's DAO set first, because processMessage reads it on the same
	 * thread.
	 */
	public void handleReceivedMessage(SocketHandler handler, SocketMessage message) {
		this.buildDAOsForCurrentThread();
		processMessage(handler, message);
	}
	
	
}
