/*
 * Per-session user side of the IPC link: one shared communicator whose channel is named after the
 * Windows user session, optionally with a temporary suffix. Outgoing calls build a request
 * addressed mostly to the device channel, block in callFunction until a matching response or the
 * timeout, and fall back to a caller-supplied or fixed default when nothing arrives. Incoming
 * traffic reaches dataReadFromChannel, which hands responses to waiting callers through the shared
 * responseMessages queue plus notify, and answers stop, update-stop, duplicate-instance and
 * update-delay requests itself. setTemporary has to be called before the first getSingleton,
 * because the superclass constructor creates the channel from getChannelName only once.
 */
package lorlelin.webTop.client.apps.main;

import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.gui.panel.UpdateDelayFrame;
import lorlelin.webTop.client.interProcessCommManager.IPCXMLMessage;

public class UserAppCommunicator extends AppCommunicator {


    /**
     * Created lazily by getSingleton and cleared by destroySingleton; both are synchronized on the
     * class, so concurrent first calls build a single instance.
     */
    private static UserAppCommunicator singleton = null;
    private static boolean isTemporary = false;

    
    IPCXMLMessage tempMessage;



    /**
     * Sentinel for "not yet asked or no answer", kept apart from -1, which the node ID cache
     * treats as a reported error worth retrying.
     */
    public final static long UNKONWN_NODE_ID = -43;

    public static synchronized UserAppCommunicator getSingleton() {
        if (singleton == null) {
            singleton = new UserAppCommunicator();
        }
        return singleton;
    }
    /**
     * Stops this object receiving channel events and drops the reference, so the next getSingleton
     * constructs a new communicator and creates a new channel.
     */
    public static synchronized void destroySingleton() {
        WindowsUtil2005.ipcChannelRemoveListener(singleton.channelAddress, singleton);
        singleton = null;
    }

    public static void setTemporary(boolean newIsTemporary) {
		isTemporary = newIsTemporary;
	}
    

    /**
     * Evaluated again on every call, so the source name stamped on messages follows the current
     * isTemporary flag; the channel itself keeps whatever name was used at construction.
     */
    public synchronized String getChannelName() {
		String channelName = getUserChannelName(WindowsUtil2005.getUserSessionID());
		if (isTemporary)
		{
			// For example, session 1 with temporaryID 12345 gives "PririTiaUser1_12345".
			channelName += "_" + temporaryID;
			System.out.println("Channel Name: " + temporaryID);
		}
		return channelName;
    }

    public void dataReadFromChannel(IPCXMLMessage message) {
		String actionStr = message.getAction();
        System.out.println("UserAppCommunicator.dataReadFromChannel Message Received actionStr: " + actionStr);
        
		// Responses are recognised by the MessageType piece that addFunctionPieces writes, not by
		// the action string, so any action can come back as a reply.
		if (message.getMessagePiece(messageTypeKey, -1) == MESSAGE_TYPE_RESPONSE) {
        // receiving a response, so just add it to the queue and then notify this communicator
        // that we received a message in here
				responseMessages.addElement(message);
				System.out.println("UserAppCommunicator.dataReadFromChannel notifying thread which is waiting for function response");
				// notify wakes a callFunction wait, and that caller then scans the queue by
				// request ID; the message is queued before notify so the woken thread can find it.
				synchronized(this) {
					notify();
				}
        // The branches below are separate ifs, but the action constants all differ, so at most one
        // of them runs for a given message.
        return;
        }
        // message was not a response, so react to it based on the message ID:
        if (actionStr.equals(MESSAGE_ID_ANNOUNCE_PRIRITIA_STOP)) {
			message.getMessagePiece(XML_IPC_REQUEST_VALUE, -1);

				// send the response back to the invoker
			IPCXMLMessage messageResponse = new IPCXMLMessage(getChannelName(), message.getSourceID(), actionStr);
			messageResponse.addMessagePiece(XML_IPC_REQUEST_VALUE, true);
			// The caller gets true as acknowledgement before this process starts shutting down.
			sendResponse(messageResponse, message);
                            // must wait long enough at least to write xml response to pipe
			System.out.println("Stopping PririTia in 2 seconds");
			// This two-second pause runs on the thread that delivered the message, so nothing else
			// on this channel is handled until the exit begins.
			ThreadUtil.snore(2000);
			MainUserApp.getSingleton().doProgramExit(false);
        }
        if (actionStr.equals(MESSAGE_ID_ANNOUNCE_UPDATE_STOP)) {
            
				// send the response back to the invoker
			IPCXMLMessage messageResponse = new IPCXMLMessage(getChannelName(), message.getSourceID(), actionStr);
			sendResponse(messageResponse, message);
                            // must wait long enough at least to write xml response to pipe
			System.out.println("Stopping PririTia due to an update NEW NEW NEW");
			ThreadUtil.snore(2000);
			// The update helper is started before the exit so that it outlives this process.
			lorlelin.webTop.client.autoUpdate.AppCommunicatorUpdateChecker.launchPririTiaUpdateHelper();
			MainUserApp.getSingleton().doProgramExit(false);
        }
        if (actionStr.equals(UserAppCommunicator.MESSAGE_ID_DOES_DUPLICATE_USER_APP_EXIST)) {
            int callerRandomID = message.getMessagePiece(XML_IPC_REQUEST_VALUE, -1);

            // randomID is static, so it equals the caller's value only when this same process sent
            // the query; an example is a non-temporary instance whose query reaches its own
            // channel.
            boolean isCachedMessageFromSelf = callerRandomID == randomID;

            if (isCachedMessageFromSelf) {
                // No reply is sent, so the sender's callFunction times out and returns its default
                // rather than reporting itself as a duplicate.
                return;
            }

            System.out.println("UserAppCommunicator MESSAGE_ID_DOES_DUPLICATE_USER_APP_EXIST sending response from: " + getChannelName() + " to: " + message.getSourceID());


            // send a response back to indicate the user app still exists and is not a duplicate
			IPCXMLMessage messageResponse = new IPCXMLMessage(getChannelName(), message.getSourceID(), actionStr);
			messageResponse.addMessagePiece(XML_IPC_REQUEST_VALUE, true);

			sendResponse(messageResponse, message);

            System.out.println("UserAppCommunicator MESSAGE_ID_DOES_DUPLICATE_USER_APP_EXIST DONE sending response");
            // The instance that answered also brings itself forward, while the asking instance
            // learns from the true reply that it is the duplicate.
            MainUserApp.getSingleton().activate();
        }
		if (actionStr.equals(MESSAGE_ID_CHOOSE_UPDATE_DELAY)) {
            System.out.println("UserAppCommunicator MESSAGE_ID_CHOOSE_UPDATE_DELAY");
            UpdateDelayFrame updateDialog = new UpdateDelayFrame();
            // Blocks until the user closes the dialog; the requester only gets the delay if its
            // own timeout is longer than the time the user takes.
            updateDialog.waitForFrameToClose();
            int userChosenDelay = updateDialog.getResultingDelay();

            IPCXMLMessage messageResponse = new IPCXMLMessage(getChannelName(), message.getSourceID(), actionStr);
            messageResponse.addMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE, userChosenDelay);
            sendResponse(messageResponse, message);
        }

    }

	// CALLERS

    public boolean isNodeRegistered(boolean defaultValue) {
		try
		{
			// The property file is reloaded each time so a registration written by another process
			// is seen; a load failure is printed and the check then uses whatever values are held.
			WebtopProperties.getWebtopProperties().loadPropertyFile();
		}catch(Exception e){e.printStackTrace();}
		
		// Registration is decided locally from the stored node ID, with -1 meaning none; no IPC
		// call is made and defaultValue does not affect the result.
		return WebtopProperties.getWebtopProperties().getNodeID(-1) != -1;
    }
    public boolean registrationDone() {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_NOTIFY_REGISTRATION_DONE);
        // True means the device channel replied within two seconds; the content of the reply is
        // not inspected.
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        return responseMessage != null;
    }

    public boolean triggerPririTiaStop(int stopType) {
		System.out.println("UserAppCommunicator.triggerPririTiaStop " + ThreadUtil.getStackTrace());
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_TRIGGER_PRIRITIA_STOP);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        // A timeout reports false, and so does a reply that lacks the ValueKey piece.
        if (responseMessage == null) return false;
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE, false);
    }

    public boolean isNATHealthy(boolean defaultValue) {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_NAT_HEALTH);
        // This query waits up to six seconds, longer than most calls here.
        IPCXMLMessage responseMessage = callFunction(requestMessage, 6000);
        if (responseMessage == null) return defaultValue;
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE, defaultValue);
    }

    /**
     * Caches the node ID between calls; resetKnownNodeID forces the next getNodeID to ask the
     * device channel again.
     */
    private long knownNodeID = UNKONWN_NODE_ID;
    public void resetKnownNodeID() {
        knownNodeID = UNKONWN_NODE_ID;
    }
    public long getNodeID(long defaultValue) {
        // if we currently dont know the node id or last we knew it was an error then
        // call the channel to update it
        if (knownNodeID == UNKONWN_NODE_ID || knownNodeID == -1) {
            knownNodeID = getNodeIDFromChannel(UNKONWN_NODE_ID);
        }
            // still dont know node id, return default value and issue this message
        if (knownNodeID == UNKONWN_NODE_ID) {
            System.out.println("UserAppCommunicator.getNodeID NODE_ERROR");
            return defaultValue;
        }
        return knownNodeID;
    }

    /**
     * Static, so the cap covers all instances for the life of the process, and it counts every
     * attempt whether or not it succeeded.
     */
    static private int nodeIDAttemptCount = 0;

    public long getNodeIDFromChannel(long defaultValue) {
        // After 30 attempts this returns the default without any IPC, so getNodeID keeps returning
        // its caller's default when the ID was never learned.
        if (nodeIDAttemptCount >= 30) return defaultValue;
        nodeIDAttemptCount++;
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_NODE_FUNCTION);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        if (responseMessage == null) return defaultValue;
        // The default is narrowed to int for the piece lookup; -43 fits, and the int result widens
        // back to long.
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE, (int) defaultValue);
    }
    public boolean doRegistration(int nodeID, int connectionID, int canID, int canUserTypeID, 
									int authCode, int keyID, String serverName, int serverPort, String allianceID, int versionID, byte[] messageData) {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_DO_REGISTRATION);
		
        // The keys are built by concatenation, giving ValueKey1 through ValueKey11; the receiver
        // must read them under the same numbering.
        requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+1, nodeID);
        requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+2, connectionID);
        requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+3, canID);
        requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+4, canUserTypeID);
        requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+5, authCode);
        requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+6, keyID);
        requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+7, serverName);
        requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+8, serverPort);

		// A null alliance ID goes out as an empty string so that the ValueKey9 piece is always
		// present.
		if ( allianceID == null ) requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+9, "");
		else requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+9, allianceID);

		requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+10, versionID);		
		requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE+11, IPCXMLMessage.convertToString(messageData));

        // Registration gets a ten-second timeout, and success means only that some response came
        // back.
        IPCXMLMessage responseMessage = callFunction(requestMessage, 10000);
        return responseMessage != null;
    }
    public String getRootNodeName() {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_ROOT_NODE_NAME);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        // Null signals a timeout; a reply without the piece yields whatever getMessagePiece
        // returns for a missing key.
        if (responseMessage == null) return null;
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE);
    }
	public String getDriveVId(char driveLetter) {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_GET_DRIVE_VID);
		requestMessage.addMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE, ""+driveLetter);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        if (responseMessage == null) return null;
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE);
    }
	public String getDrivePId(char driveLetter) {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_GET_DRIVE_PID);
		requestMessage.addMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE, ""+driveLetter);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        if (responseMessage == null) return null;
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE);
    }
    public String getRootNodeOwnerFullName() {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_ROOT_NODE_OWNER_FULL_NAME);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        if (responseMessage == null) return null;
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE);
    }
	
    public boolean isCameraConnected(int deviceItemID, boolean defaultValue) {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_IS_CAMERA_CONNECTED);
        requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE, deviceItemID);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        if (responseMessage == null) return defaultValue;
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE, defaultValue);
    }

    /**
     * Masking keeps the low 24 bits of the start time, so the tag lies in 0 to 16777215 and fits
     * an int piece; two processes started in the same millisecond would share it.
     */
    private static int randomID = (int)(System.currentTimeMillis() & 0xFFFFFFL);
    public boolean doesDuplicateUserAppExist(boolean defaultValue) {
        // Always addresses the plain session channel, without the temporary suffix, so a temporary
        // instance can ask the normal one whether it is running.
        String normalChannelName = getUserChannelName(WindowsUtil2005.getUserSessionID());
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), normalChannelName, MESSAGE_ID_DOES_DUPLICATE_USER_APP_EXIST);
        requestMessage.addMessagePiece(XML_IPC_REQUEST_VALUE, randomID);

        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);

        // With no reply in two seconds, or with this process answering its own query, the caller's
        // default is returned.
        if (responseMessage == null) return defaultValue;
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE, defaultValue);
    }


	public int getVersionStatus() {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_GET_VERSION_STATUS);
        // Waits up to twenty seconds; -2 is returned both on timeout and when the reply has no
        // ValueKey piece.
        IPCXMLMessage responseMessage = callFunction(requestMessage, 20000);
        if (responseMessage == null) return -2;
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE, -2);
	}
	
    public boolean beginDownload() {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_BEGIN_DOWNLOAD);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        return responseMessage != null;
	}    

    public boolean creatUpdateScript() {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_CREATE_UPDATE_SCRIPT);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        return responseMessage != null;
	}  
	
	public int getUpdateProgressPercent() {
	 // Fifty percent is reported whenever the device channel does not answer within two seconds or
	 // leaves the value out.
	 int progress=50;
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_GET_UPDATE_PROGRESS_PERCENT);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        if (responseMessage == null) return progress;
        return responseMessage.getMessagePiece(UserAppCommunicator.XML_IPC_REQUEST_VALUE, progress);
	}

    public boolean executeUpdate() {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_EXECUTE_UPDATE);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        return responseMessage != null;
    }


    public boolean shutDownComplete() {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), DEVICE_CHANNEL_NAME, MESSAGE_ID_SHUTDOWN_COMPLETE);
        IPCXMLMessage responseMessage = callFunction(requestMessage, 2000);
        return responseMessage != null;
	}





}
