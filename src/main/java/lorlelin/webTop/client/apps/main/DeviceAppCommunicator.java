/*
 * Answers IPC requests that arrive on the device channel and feeds desktop data packets to
 * DesktopExecutableManager in sequence order. dataReadFromChannel routes replies (MessageType 2)
 * to responseMessages and wakes a waiting caller; every other message is dispatched by its action
 * string, and most branches reply through sendResponse with the same action. Desktop packets are
 * keyed by sequence number in a static map and handed on by a single serializer thread running
 * run(). The map is also the wait/notify object between the two. Stop and update announcements go
 * to up to MAX_SESSION_COUNT user channels, one after another.
 */
package lorlelin.webTop.client.apps.main;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.NodeItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.NetworkAddressTranslator;
import lorlelin.webTop.client.apps.WebtopClientApp;
import lorlelin.webTop.client.autoUpdate.WindowsUpdateManager;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.interProcessCommManager.IPCXMLMessage;
import lorlelin.webTop.client.registration.NodeRegistration;
import lorlelin.webTop.device.fastDesktop.a.DesktopExecutableManager;

/**
 * Extends AppCommunicator for channel plumbing (callFunction, sendResponse, isChannelConnected)
 * and is itself the Runnable used as the packet serializer thread.
 */
public class DeviceAppCommunicator  extends AppCommunicator implements Runnable{
	
	/**
	 * Created lazily by getSingleton, but the constructor is public and every instance shares the
	 * static sequence state.
	 */
	private static DeviceAppCommunicator singleton = null;	

	/**
	 * These fields are static, so constructing any instance resets the shared expected sequence
	 * number to 0, zeroes the byte total and discards any queued packets.
	 */
	public DeviceAppCommunicator () {
		expectedDataPacketSequenceNumber = 0;
		totalDataPacketSize = 0;
		dataPacketsWaitingToBeProcessed = new HashMap (1);
	}
	
	//Functions to help test the speed of the connection to the desktop
	private void runPingTimer () {
		// Waits 15 seconds, then every 10 seconds appends two timings to a log file; the log text
		// labels getPingTime(0) as DEVICE and getPingTime(1) as DESKTOP.
		Thread pingTimer = new Thread(){
			public void run(){
				try{
					Thread.sleep(15000);
				}catch(java.lang.InterruptedException e){
					e.printStackTrace();
				}
				
				PrintWriter pw = null;
				try {
					// Opened in append mode, so entries from earlier runs are kept.
					pw = new PrintWriter(new FileOutputStream ("c:\\time.log", true));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
				while (true) {
					long pingTime = DesktopExecutableManager.getPingTime(0);
					pw.println("pingTime: " + pingTime + "ms " + " DEVICE " +
						" ==> (DeviceAppCommunicator to WindowSourceIPC to WindowsUtil2005.dll to " +
						"WindowsUtil2005.dll to IPCRouter to WindowsUtil2005.dll to " +
						"WindowsUtil2005.dll to WindowSourceIPC to DeviceAppCommunicator");
					pw.flush();
					pingTime = DesktopExecutableManager.getPingTime(1);
					pw.println("pingTime: " + pingTime + "ms " +
						" DESKTOP ==> (DeviceAppCommunicator to WindowSourceIPC to WindowsUtil2005.dll to " +
						"WindowsUtil2005.dll to IPCRouter to WindowsUtil2005.dll to " +
						"WindowSourceDLL.exe to WindowSourceNative.cpp to WindowSourceDLL.exe to " +
						"WindowsUtil2005.dll to IPCRouter to WindowsUtil2005.dll to " +
						"WindowsUtil2005.dll to WindowSourceIPC to DeviceAppCommunicator");
					pw.flush();
					
					try{
						Thread.sleep(10000);
					}catch(java.lang.InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		};
		pingTimer.start();
	}	
	// Function which returns the one and only
	// DeviceAppCommunicator in a synchronized thread safe way.
	public synchronized static DeviceAppCommunicator getSingleton () { 
		if (singleton == null) 
			singleton = new DeviceAppCommunicator ();

		return singleton; 
	}

	/**
	 * Starts at 10 and is set to 0 only by announceStop; SHUTDOWN_COMPLETE sets the shutdown flag
	 * only once it is 0, so that message has no effect before a stop has been announced.
	 */
	public static int clientCount = 10;	
	/**
	 * Session IDs 0 through 9 are the ones probed by the announce methods.
	 */
	public static final int MAX_SESSION_COUNT = 10;
	/**
	 * Used as the source channel of every reply and request this class builds.
	 */
	public String getChannelName () {
		return "PririTiaDevice";
	}
	
	/**
	 * Next packet number the serializer will hand on; arrivals numbered below it are dropped, and
	 * run advances it by one per packet.
	 */
	private static long expectedDataPacketSequenceNumber;
	
	/**
	 * Bytes of queued packets: increased on arrival and reduced when run removes a packet.
	 */
	private static int totalDataPacketSize;
	
	IPCXMLMessage tempMessage;
	
	//Gap added to the sequence when a new packet sequence is started
	public final static int NEW_SEQUENCE_SEPERATION = 1000;
	
	public static long getExpectedDataPacketSequenceNumber(){
		return expectedDataPacketSequenceNumber;
	}
	
	public static void setExpectedDataPacketSequenceNumber(long expectedDataPacketSequenceNumberIn){
		expectedDataPacketSequenceNumber = expectedDataPacketSequenceNumberIn;
	}
	
	/**
	 * Pre-increment, so it returns the new value: 5 becomes 6 and 6 is returned.
	 */
	public static long incrementExpectedDataPacketSequenceNumber(){
		return ++expectedDataPacketSequenceNumber;
	}
	
	/**
	 * A reply (MessageType 2) to a call made by this side is queued and one thread waiting on this
	 * object is woken. Anything else is a request; an action with no matching branch gets no
	 * reply.
	 */
	public void dataReadFromChannel (IPCXMLMessage message) {
		if (message.getMessagePiece("MessageType", -1) == 2) {
			System.out.println("DeviceAppCommunicator.dataReadFromChannel received response message");
			responseMessages.addElement(message);
			// notify requires holding this monitor; it wakes one waiter.
			synchronized (this) {
				notify();
			}
		} else {
		
			String actionStr = message.getAction();
			
			if (actionStr.equals("NODE_ID")) {
	
				// Yields -1 when no node ID is stored.
				long nodeID = getNodeID();
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", nodeID);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("NAT_HEALTH")) {
				
				// Defaults to healthy, so if the translator never initializes within the wait the
				// reply still says true.
				boolean isHealthy = true;
				
				// If the NAT used by the device is not initialized, wait 
				// until it is or time out
				long t0 = System.currentTimeMillis();
				if (!NetworkAddressTranslator.isInitialized()) {
	
					// Polls every 100 ms for at most 5000 ms, about 50 checks, blocking this
					// message's handling meanwhile.
					while (!NetworkAddressTranslator.isInitialized() && (System.currentTimeMillis() - t0) < 5000) {
						ThreadUtil.snore(100);
					}

					if (!NetworkAddressTranslator.isInitialized()) {
						System.out.println("DeviceAppCommunicator.dataReadFromChannel.MESSAGE_ID_NAT_HEALTH ERROR: timeout waiting for initialization");
					}
				}
				
				if (NetworkAddressTranslator.isInitialized()) {
					isHealthy = NetworkAddressTranslator.getIsHealthy();				
				}
				
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", isHealthy);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("TRIGGER_PRIRITIA_STOP")) {

				// The value is read but its result is not used.
				message.getMessagePiece("ValueKey", -1);
				
				// The acknowledgement goes out before doProgramExit so the requester gets its
				// answer before the program exits.
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", true);
				sendResponse(messageResponse, message);
	
				WebtopClientApp.getWebtopClientApp().doProgramExit(true);
	
			} else if (actionStr.equals("REGISTRATION_DONE")) {
	
				try {
					// Re-reads the property file; a failure is only printed and the reply still
					// reports true.
					WebtopProperties.getWebtopProperties().loadPropertyFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", true);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("ROOT_NODE_NAME")) {
	
				// Sent as-is when no root node exists.
				String rootNodeName = "Unregistered";
				NodeItem nodeData = AuthorizationUtil.getRootNode();
				if (nodeData != null) {
					rootNodeName = nodeData.getNodeName();
				}
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", rootNodeName);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("ROOT_NODE_OWNER_FULL_NAME")) {
	
				String rootNodeOwnerFullName = "Unregistered DEVICE";
				NodeItem nodeData = AuthorizationUtil.getRootNode();
				if (nodeData != null) {
					rootNodeOwnerFullName = UserItemUtil.getFullName(nodeData.getOwner());
				}
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", rootNodeOwnerFullName);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("IS_CAMERA_CONNECTED")) {
	
				// Defaults to -1 when absent; boxed as a Long for the device lookup.
				int deviceID = message.getMessagePiece("ValueKey", -1);

				boolean isConnected = false;
				lorlelin.webTop.device.DeviceHandler device = WebtopClientApp.getDevice(new Long(deviceID));
				// True only for a VideoDevice that has a current source, or when any video source
				// exists; unknown IDs and other device types give false.
				if (device instanceof lorlelin.webTop.device.video.VideoDevice) {
					lorlelin.webTop.device.video.VideoDevice videoDevice = (lorlelin.webTop.device.video.VideoDevice)device;
					if (videoDevice.getCurrentVideoSource() != null) {
						isConnected = true;
					} else if (lorlelin.webTop.device.video.VideoDevice.doesVideoSourceExist()) {
						isConnected = true;
					}
				}
	
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", isConnected);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("DESKTOP_getPingTime")) {
				// Empty reply with the same action; the requester can time the round trip from it.
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				sendResponse(messageResponse, message);
			} else if (actionStr.equals("DESKTOP_notifyPendingMessage")) {
				// A missing sequence number yields -1, which is below the expected number as long
				// as that stays at or above 0, so such a packet is dropped.
				int incomingSequenceNumber = message.getMessagePiece("SequenceNumber", -1);
				String dataStr = message.getMessagePiece("ValueKey");
				// Sends no reply; the data is handed to the desktop later, on the serializer
				// thread.
				byte[] data = IPCXMLMessage.convertToByteArray(dataStr);

				// Add the data to the input queue to be serialized and process the results
				addDesktopNotifyPendingMessage(data, incomingSequenceNumber);
				
			} else if (actionStr.equals("GET_VERSION_STATUS")) {
				
				int progress = WindowsUpdateManager.getSingleton().getVersionStatus();
	
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", progress);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("BEGIN_DOWNLOAD")) {
				
				WindowsUpdateManager.getSingleton().beginDownload();
	
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("GET_UPDATE_PROGRESS_PERCENT")) {
				
				int progressPercent = WindowsUpdateManager.getSingleton().getProgressPercent();
	
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", progressPercent);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("CREATE_UPDATE_SCRIPT")) {
				
				// Order matters: script created, restart flag set and committed, restart marker
				// written, and only then the reply sent.
				WindowsUpdateManager.getSingleton().createUpdateScript();
				
				// Indicate that we are restarting because of a client update
				WebtopProperties.getWebtopProperties().setDoingRegistrationRestart(true);
				WebtopProperties.getWebtopProperties().commitToFile();
				
				lorlelin.webTop.client.autoUpdate.AppCommunicatorUpdateChecker.writeRestartMarker();
	
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("EXECUTE_UPDATE")) {
				
				// The reply goes out before the update runs, and the 100 ms pause gives the
				// requester time to read it before sessions are told to stop.
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				sendResponse(messageResponse, message);
	
				// Wait for 0.1 seconds to make sure the client has handled the response message
				ThreadUtil.snore(100);
	
				announceUpdateStop();
				WindowsUpdateManager.getSingleton().executeUpdateScript();
	
			} else if (actionStr.equals("DO_REGISTRATION")) {
				// Replies whatever doRegistration returns; the boolean result is not forwarded.
				doRegistration(message);
	
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				sendResponse(messageResponse, message);
	
			} else if (actionStr.equals("GET_DRIVE_PID")) {
				// Uses the first character as the drive letter; an empty value throws
				// StringIndexOutOfBoundsException and no reply is sent.
				char driveLetter = message.getMessagePiece("ValueKey").charAt(0);
				String pid = WindowsUtil2005.getDrivePId(driveLetter);
	
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", pid);
	
				sendResponse(messageResponse, message);
	
	
			} else if (actionStr.equals("GET_DRIVE_VID")) {
				char driveLetter = message.getMessagePiece("ValueKey").charAt(0);
	
				String vId = WindowsUtil2005.getDriveVId(driveLetter);
	
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				messageResponse.addMessagePiece("ValueKey", vId);
	
				sendResponse(messageResponse, message);		
			
			}else if (actionStr.equals("SHUTDOWN_COMPLETE")) {
				// Always replies; marks shutdown complete only after announceStop has zeroed
				// clientCount.
				IPCXMLMessage messageResponse = new IPCXMLMessage (getChannelName(), message.getSourceID(), actionStr);
				sendResponse(messageResponse, message);	
				if(clientCount == 0){	
					clientShutDownComplete = true;		
					
				}
			}
		}
	}

	/**
	 * Reads ValueKey1 to ValueKey11; missing integers become -1. A nodeID of 0 or less returns
	 * false before any property changes. Otherwise it stores the connection settings, sets the
	 * alliance only when non-empty, commits, and returns the commit result. clientShutDownComplete
	 * is set even when the commit fails.
	 */
	public boolean doRegistration (IPCXMLMessage requestMessage) {
		System.out.println("DeviceAppCommunicator.doRegistration");

		int nodeID = requestMessage.getMessagePiece("ValueKey1", -1);
		int connectionID = requestMessage.getMessagePiece("ValueKey2", -1);
		int canID= requestMessage.getMessagePiece("ValueKey3", -1);
		int canUserTypeID= requestMessage.getMessagePiece("ValueKey4", -1);
		int authCode= requestMessage.getMessagePiece("ValueKey5", -1);
		int keyID= requestMessage.getMessagePiece("ValueKey6", -1);
		String serverName = requestMessage.getMessagePiece("ValueKey7");
		int serverPort = requestMessage.getMessagePiece("ValueKey8", -1);
		String allianceID = requestMessage.getMessagePiece("ValueKey9");
		requestMessage.getMessagePiece("ValueKey10", -1);
		String messageDataStr = requestMessage.getMessagePiece("ValueKey11");

		System.out.println("   nodeID    : " + nodeID);
		System.out.println("   serverName: " + serverName);

		if (nodeID <= 0) {
			System.out.println("DeviceAppCommunicator.doRegistration aborting due to invalid nodeID");
			return false;
		}

		// ValueKey11 is decoded to bytes and passed to NodeRegistration.getMessage; that call's
		// result is not kept.
		byte[] messageData = IPCXMLMessage.convertToByteArray(messageDataStr);

		NodeRegistration.getMessage(messageData);
		NodeRegistration.createMessageDirectoryIfNeeded();
		// The node message is not saved here; it is always reported as saved
		boolean isSaved = true;
		
		System.out.println("   Is node message saved = " + isSaved);

		WebtopProperties webtopProperties = WebtopProperties.getWebtopProperties();
		webtopProperties.setNodeID(nodeID);
		webtopProperties.setConnectionServerName(serverName);
		webtopProperties.setConnectionServerPort(serverPort);
		webtopProperties.setAuthCode(authCode);
		webtopProperties.setConnectionID(connectionID);
		webtopProperties.setKeyID(keyID);
		webtopProperties.setCanUserTypeID(canUserTypeID);
		webtopProperties.setCanID(canID);
		
		// Make sure the updater knows the current node ID
		WindowsUpdateManager.getSingleton().updateNodeId();
		
		if (allianceID != null && allianceID.length() > 0) {
			webtopProperties.setAlliance(allianceID);
		}
		
		// Persists every property set above in one write; its boolean is the method's result.
		boolean success = webtopProperties.commitToFile();

		System.out.println("   commit successful: " + success);

		clientShutDownComplete = true;
		return success;
	}

	/**
	 * Long sequence number to packet bytes. Every read and write happens while holding this map's
	 * monitor, and run waits on it until a packet arrives.
	 */
	private static Map dataPacketsWaitingToBeProcessed;
	/**
	 * Backlog limit; beyond it the serializer stops waiting for a missing packet.
	 */
	private static final int MAX_WAIT_SIZE = 2000; 
	
	/**
	 * Set by SHUTDOWN_COMPLETE once clientCount is 0, or by doRegistration; never reset here.
	 */
	private static boolean clientShutDownComplete = false;
	
	/**
	 * Drops packets older than expected. When over 2000 are queued and the expected packet itself
	 * arrives, the backlog is cleared first so it can be processed. A duplicate number replaces
	 * the earlier bytes but both lengths are counted.
	 */
	private void addDesktopNotifyPendingMessage (byte[] data, int sequenceNumber) {
		synchronized(dataPacketsWaitingToBeProcessed){
			
			if(sequenceNumber < expectedDataPacketSequenceNumber){
				System.out.println("DeviceAppCommunicator.addDesktopNotifyPendingMessage throwing out packet actual:" +
					sequenceNumber + " expected: " + expectedDataPacketSequenceNumber);
				return;
			}
			
			totalDataPacketSize += data.length;
			//Put any incoming packets into the queue
			if(dataPacketsWaitingToBeProcessed.size()>MAX_WAIT_SIZE && 
				sequenceNumber == expectedDataPacketSequenceNumber){
				// The cleared packets' bytes are not subtracted from totalDataPacketSize.
				dataPacketsWaitingToBeProcessed.clear();
			}
			dataPacketsWaitingToBeProcessed.put(new Long(sequenceNumber),data);
			int size = dataPacketsWaitingToBeProcessed.size();
			
			// data[0] is logged as the type; an empty array throws here after it has already been
			// queued.
			System.out.println("Packet of type:" + data[0] + "  length:"+data.length+ 
				"  sequence #:" +
				sequenceNumber+	" added to queue of " + size +  
				" elements.");
			
			// Example: expected 50 never arrives and 51 to 2051 pile up (2001 entries); expected
			// becomes 51, so run can take 51 after this notify.
			if(size > MAX_WAIT_SIZE){
				//This logic is here to prevent the device from waiting on the desktop to recover
				System.err.println("lose message sequence=" +expectedDataPacketSequenceNumber);
				expectedDataPacketSequenceNumber++;
			}
			// Wakes the serializer, which re-checks whether the expected packet is now present.
			dataPacketsWaitingToBeProcessed.notify();
		}

		
		//If not done already fire up another thread to process any data packets in the queue
		if(!isRunning){
			Thread thread = new Thread (this, "Desktop Message Serializer");
			thread.start();
		}	
	}
	
	/**
	 * Under the map lock, jumps the expected number by NEW_SEQUENCE_SEPERATION, discards queued
	 * packets and returns the new expected number.
	 */
	public long startNewPacketSequence () {
		synchronized (dataPacketsWaitingToBeProcessed) {
			expectedDataPacketSequenceNumber += NEW_SEQUENCE_SEPERATION;
			dataPacketsWaitingToBeProcessed.clear();
			return expectedDataPacketSequenceNumber;
		}
	}

	/**
	 * Set once by run and never cleared, since the serializer loop does not end.
	 */
	private boolean isRunning = false;
	/**
	 * Sentinel for userChosenDelayResult; a runner also ignores a reply value of -1.
	 */
	public static final int NO_RESULT = -1;
	
	//The run method of this thread will serialize all the sequence numbers so we can process them in the correct order.
	public void run(){
		//Return if a serializer thread is already running
		synchronized(this){
			// The check and set share one lock on this, so only the first serializer thread
			// continues.
			if(isRunning)
				return;
			//We now know this thread is the only non main thread processing calls for the desktop we can turn this flag on
			isRunning = true;
		}
		
		// Example: expected 7 with 8 and 9 queued waits; when 7 arrives and notifies, three passes
		// hand on 7, 8 and 9 in order. Exceptions are printed and the loop continues.
		while(true){
			try{		
				byte[] packetToProcess = null;
		
				//Grab synchronized lock on the standby message queue
				synchronized(dataPacketsWaitingToBeProcessed){
					//Check to see if we have the packet expected in the queue of packets waiting to be processed
					if (dataPacketsWaitingToBeProcessed.containsKey(new Long(expectedDataPacketSequenceNumber))){
						//If we match get the message from queue and increment the expected packet number.
						packetToProcess = (byte[])dataPacketsWaitingToBeProcessed.remove(new Long(expectedDataPacketSequenceNumber));
						expectedDataPacketSequenceNumber++;
						//Adjust total queued bytes
						totalDataPacketSize -= packetToProcess.length;
					}
					else{
						//If no correct message is waiting to be called force this thread into a blocking queue
						dataPacketsWaitingToBeProcessed.wait();
					}
				}
				// Runs outside the map lock, so new packets can be queued while this one is
				// processed.
				if(packetToProcess != null)
					DesktopExecutableManager.notifyPendingMessage(packetToProcess);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private long getNodeID () {
		// -1 is returned when no node ID is stored.
		return WebtopProperties.getWebtopProperties().getNodeID(-1);
	}

	/**
	 * Tells each connected session (IDs 0 to 9) to stop with stopType, one at a time with a 1000
	 * ms timeout each, so it can take about 10 seconds. Afterwards clientCount is zeroed.
	 */
	public void announceStop (int stopType) {
	
		System.out.println("DeviceAppCommunicator.announceStop beginning");
		for (int sessionID = 0; sessionID < MAX_SESSION_COUNT; sessionID++) {
	
			String destChannelName = getUserChannelName(sessionID);
			boolean isChannelConnected = isChannelConnected(destChannelName, true);
			System.out.println("DeviceAppCommunicator.announceStop index: " + sessionID + " connected: " + isChannelConnected);
					
			if (isChannelConnected) {
				IPCXMLMessage requestMessage = new IPCXMLMessage (getChannelName(), destChannelName, "ANNOUNCE_PRIRITIA_STOP");
				requestMessage.addMessagePiece("ValueKey", stopType);
				callFunction(requestMessage, 1000);
			}
			
		}
		//With no clients left, the next shutdown-complete message marks the shutdown as complete
		clientCount = 0;
		System.out.println("DeviceAppCommunicator.announceStop ending");
	}

	/**
	 * Same sequential broadcast without a stop type and with 10000 ms per session, so up to about
	 * 100 seconds before EXECUTE_UPDATE runs the script.
	 */
	public void announceUpdateStop() {
		
		System.out.println("DeviceAppCommunicator.announceUpdateStop beginning");
		for (int sessionID = 0; sessionID < MAX_SESSION_COUNT; sessionID++) {
	
			String destChannelName = getUserChannelName(sessionID);
			boolean isChannelConnected = isChannelConnected(destChannelName, true);
			System.out.println("DeviceAppCommunicator.announceUpdateStop index: " + sessionID + " connected: " + isChannelConnected);
					
			if (isChannelConnected) {
				IPCXMLMessage requestMessage = new IPCXMLMessage (getChannelName(),
						destChannelName, "ANNOUNCE_UPDATE_STOP");
				
				long t0 = System.currentTimeMillis();
				callFunction(requestMessage, 10000);
				System.out.println("DeviceAppCommunicator.announceUpdateStop  dt:" + (System.currentTimeMillis() - t0));
			}
			
		}
		
		System.out.println("DeviceAppCommunicator.announceUpdateStop ending");
	}

	/**
	 * Volatile so the polling loop sees values written by the runner threads.
	 */
	private volatile int userChosenDelayResult = -1;
	/**
	 * Starts one runner per connected session and polls every second for up to timeout ms. It
	 * returns the first non-sentinel value seen, or 0 when time runs out or no session is
	 * connected. Runners keep going after it returns; a late answer is overwritten by the reset on
	 * the next call.
	 */
	public int getFirstUserChosenDelay(int timeout) {
		userChosenDelayResult = NO_RESULT;
		
		System.out.println("DeviceAppCommunicator.announceUpdateStop beginning");
		// The result is only printed.
		boolean sanityCheck = isChannelConnected("PririTiaDevice", true);
		System.out.println("Sane?: " + sanityCheck);
		for (int sessionID = 0; sessionID < MAX_SESSION_COUNT; sessionID++) {
	
			String destChannelName = getUserChannelName(sessionID);
			boolean isChannelConnected = isChannelConnected(destChannelName, true);
			System.out.println("DeviceAppCommunicator.announceUpdateStop index: " + sessionID + " connected: " + isChannelConnected);
					
			if (isChannelConnected) {
				UserChosenDelayRunner userChosenDelayRunner = new UserChosenDelayRunner(destChannelName, timeout);
				Thread thread = new Thread(userChosenDelayRunner);
				thread.start();
			}
			
		}
		
		//Now we wait for one of these to come back
		long t0 = System.currentTimeMillis();
		// Checked once a second: an answer at 2.3 s is noticed near 3 s, and a value written later
		// can replace an earlier one before a check.
		while (System.currentTimeMillis() - t0 < timeout) {
			if (userChosenDelayResult != NO_RESULT) {
				return userChosenDelayResult;
			}
			
			ThreadUtil.snore(1000);
		}
		
		System.out.println("DeviceAppCommunicator.announceUpdateStop ending");
		
		return 0;
	}
	
	/**
	 * One per session; asks it to choose an update delay with the same timeout and records a
	 * usable answer in the shared field.
	 */
	class UserChosenDelayRunner implements Runnable {
		String destChannelName;
		int timeout;
		
		UserChosenDelayRunner(String destChannelName, int timeout) {
			this.destChannelName = destChannelName;
			this.timeout = timeout;
		}
		
		public void run () {
			IPCXMLMessage requestMessage = new IPCXMLMessage (DeviceAppCommunicator.this.getChannelName(),
					destChannelName, "CHOOSE_UPDATE_DELAY");
			
			long t0 = System.currentTimeMillis();
			IPCXMLMessage responseMessage = DeviceAppCommunicator.this.callFunction(requestMessage, timeout);
			System.out.println("DeviceAppCommunicator.announceUpdateStop  dt:" + (System.currentTimeMillis() - t0));
			
			// A timed-out call (null) or a reply of -1 leaves the shared result unchanged.
			if (responseMessage == null) return;
			
			int responseValue = responseMessage.getMessagePiece("ValueKey", -1);
			if (responseValue == -1) return;
			
			userChosenDelayResult = responseValue; 
		}
	}
	
	/**
	 * Opens, appends, flushes and closes on every call; any error is printed and ignored.
	 */
	private static void log (String logStr) {
		try {
			PrintWriter pw = new PrintWriter (new FileOutputStream("c:\\pleaseWork.txt", true));
			pw.println(logStr);
			pw.flush();
			pw.close();
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}

	public static int getTotalDataPacketSize() {
		// Read without the map lock.
		return totalDataPacketSize;
	}
	
	public static boolean getClientShutDownStatus(){
		// True once shutdown completion or registration has set the flag.
		return clientShutDownComplete;		
	}
}
