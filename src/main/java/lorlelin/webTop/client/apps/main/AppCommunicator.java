package lorlelin.webTop.client.apps.main;

import java.util.Vector;

import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.webTop.client.interProcessCommManager.IPCXMLMessage;
import lorlelin.webTop.client.interProcessCommManager.IPCChannelListener;

/**
 * InterProcess Communication endpoint.  Another AppComunicator in another process can also send messages to this
 *     AppCommunicator.
 * Note: extending classes
 *       1) MUST ensure to destroy this object when not used - (i.e. remove event listener, free system resources)
*/
public abstract class AppCommunicator implements IPCChannelListener {



    public static final String MESSAGE_ID_NAT_HEALTH = "NAT_HEALTH";
        /** obtain the node function, root node, penetrator node, etc ... Object with key ValueKey, of type integer, */
    public static final String MESSAGE_ID_NODE_FUNCTION = "NODE_ID";
        /** obtain the registration status, false if not registered, true if registered*/
    public static final String MESSAGE_ID_IS_REGISTERED = "IS_REGISTERED";
        /** notify monet the registration is done*/
    public static final String MESSAGE_ID_NOTIFY_REGISTRATION_DONE = "REGISTRATION_DONE";
        /** triggers the shutdown mullti-step process in PririTia, initiates shutdown of the service*/
    public static final String MESSAGE_ID_TRIGGER_PRIRITIA_STOP = "TRIGGER_PRIRITIA_STOP";
        /** announce that priritia is about to stop */
    public static final String MESSAGE_ID_ANNOUNCE_PRIRITIA_STOP = "ANNOUNCE_PRIRITIA_STOP";
        /** announce that priritia is about to stop due to an update */
    public static final String MESSAGE_ID_ANNOUNCE_UPDATE_STOP = "ANNOUNCE_UPDATE_STOP";
        /** get the delay chosen by the user for an update, returned as an integer */
    public static final String MESSAGE_ID_CHOOSE_UPDATE_DELAY = "CHOOSE_UPDATE_DELAY";

    public static final String MESSAGE_ID_ROOT_NODE_NAME = "ROOT_NODE_NAME";
        /** get the full name associated with the current node which is obtained during registration from the user*/
    public static final String MESSAGE_ID_ROOT_NODE_OWNER_FULL_NAME = "ROOT_NODE_OWNER_FULL_NAME";
        /** xml field example:     <KeyValuePair>
       <Key>ValueKey</Key>
       <Type>integer</Type>
       <Value>2396385</Value>
      </KeyValuePair>*/
    public static final String MESSAGE_ID_IS_CAMERA_CONNECTED = "IS_CAMERA_CONNECTED";
    	/** Instruct the mouse cursor to move */
	public static final String MESSAGE_ID_MOVE_CURSOR = "MOVE_CURSOR";
	public static final String MESSAGE_ID_DOES_DUPLICATE_USER_APP_EXIST = "DOES_DUPLICATE_USER_APP_EXIST";
    public static final String MESSAGE_ID_CLOSE_DESKTOP_EXECUTABLE = "CLOSE_DESKTOP_EXECUTABLE";
	// WEB UPDATE MESSAGES
		/** get update server version number according to local update component */
	public static final String MESSAGE_ID_GET_VERSION_STATUS = "GET_VERSION_STATUS";
		/** get complete/in-progress percentage of current update for download or installation */
	public static final String MESSAGE_ID_GET_UPDATE_PROGRESS_PERCENT = "GET_UPDATE_PROGRESS_PERCENT"; 
		/** starts downloading of updates */
	public static final String MESSAGE_ID_BEGIN_DOWNLOAD = "BEGIN_DOWNLOAD";
        /** create update script file from downloaded files */
    public static final String MESSAGE_ID_CREATE_UPDATE_SCRIPT = "CREATE_UPDATE_SCRIPT";
        /** executes update script to complete update and start new version of PririTia*/
    public static final String MESSAGE_ID_EXECUTE_UPDATE = "EXECUTE_UPDATE";
    	/** move to the service*/
    public static final String MESSAGE_ID_DO_REGISTRATION = "DO_REGISTRATION";
    public static final String MESSAGE_ID_GET_DRIVE_VID = "GET_DRIVE_VID";
    public static final String MESSAGE_ID_GET_DRIVE_PID = "GET_DRIVE_PID";
    public static final String MESSAGE_ID_SHUTDOWN_COMPLETE = "SHUTDOWN_COMPLETE";


    public static final String XML_IPC_REQUEST_VALUE = "ValueKey";
    public static final String XML_IPC_REQUEST_VALUE2 = "ValueKey2";
    public static final String XML_IPC_REQUEST_VALUE3 = "ValueKey3";
    public static final String XML_IPC_REQUEST_VALUE4 = "ValueKey4";

    public static final String XML_IPC_REQUEST_SEQUENCE_NUMBER = "SequenceNumber";



    public static final String DEVICE_CHANNEL_NAME = "PririTiaDevice";
    public static final String USER_CHANNEL_PREFIX = "PririTiaUser";
    public static final String ACTIVE_DESKTOP_CHANNEL_NAME = "PririTiaDesktop";

    protected static final int MESSAGE_TYPE_REQUEST = 1;
    protected static final int MESSAGE_TYPE_RESPONSE = 2;

    protected static final String messageTypeKey = "MessageType";
    protected static final String requestIDKey = "RequestID";


    /**
     * IDs start at 0 and only increase. A missing RequestID is read as -1, so an ID of 0 or more
     * never matches a response that lacks one.
     */
    protected int requestID = 0;
    /**
     * The subclass's receiving code adds responses here, and callFunction removes the one whose
     * RequestID it is waiting for.
     */
    protected Vector responseMessages = new Vector(10);



    /** address for the handle to an Ipc channel object (pipe) on the Windows platform */
    protected long channelAddress = -1;  // invalid
    /**
     * Creation time in milliseconds. UserAppCommunicator appends it to temporary channel names. It
     * is set before the constructor body runs, so it is already valid when the constructor calls
     * getChannelName.
     */
    long temporaryID = System.currentTimeMillis();


    public AppCommunicator() {
        String channelName = getChannelName();
		System.out.println("AppCommunicator about to create channel for " + channelName);
        // Calls the abstract getChannelName during construction, before any subclass field
        // initializers have run. Overrides must therefore rely only on this class's fields or on
        // statics.
        channelAddress = WindowsUtil2005.ipcChannelCreateNew(channelName, 1, 10000);
		System.out.println("AppCommunicator created channel for " + channelName + " with address of " + channelAddress);
        // Registers this object on the channel just created. A subclass must remove it again when
        // the object is no longer used.
        WindowsUtil2005.ipcChannelAddListener(channelAddress, this);
        System.out.println("AppCommunicator.<init> channelName: " + channelName + " channelAddress: " + channelAddress);

    }


    public void sendMessage(IPCXMLMessage message) {
        WindowsUtil2005.ipcChannelPostData(channelAddress, message);
    }

    /** this method guarantees the source machine/channel name will be set properly
     * @param destinationStr name of the channel the message is sent to
     * @param messageStr action string which identifies what to do
     */
    public IPCXMLMessage createMessage(String destinationStr, String messageStr) {
        // The source is always this endpoint's own channel name, so replies come back to the
        // channel it listens on.
        return new IPCXMLMessage(getChannelName(), destinationStr, messageStr);
    }

    Object requestIDSynch = new Object();
    private int getNextRequestID() {
        int result;
        synchronized (requestIDSynch) {
            result = requestID;
            requestID++;
        }
        return result;
    }

    /**
     * For example, session 3 gives "PririTiaUser3".
     */
    public static String getUserChannelName(int sessionID) {
        return USER_CHANNEL_PREFIX + sessionID;
    }

    /** must override */
    public abstract String getChannelName();
    /** must override */
    public abstract void dataReadFromChannel(IPCXMLMessage message);


    // derived classes use this function to send a request and get the response back
    public IPCXMLMessage callFunction(IPCXMLMessage requestMessage, int timeout) {
        // The ID comes from a counter guarded by requestIDSynch, so concurrent callers never share
        // an ID. The response is matched to this call only by this ID.
        int requestID = getNextRequestID();
        requestMessage.addMessagePiece(requestIDKey, requestID);
        requestMessage.addMessagePiece(messageTypeKey, MESSAGE_TYPE_REQUEST);
        WindowsUtil2005.ipcChannelPostData(channelAddress, requestMessage);
        // The deadline is fixed here. Each wakeup waits only for the remaining time: with a
        // timeout of 2000 ms and a wakeup after 1500 ms, it waits at most 500 ms more.
        long startTime = System.currentTimeMillis();
            // loop this way in case we are spuriously awoken and there is still time
        while (System.currentTimeMillis() - startTime < timeout) {
            try {
                // wait until we timeout or notified
                synchronized(this) {
                    // Recomputed on every pass. If it is 0 or less, the wait is skipped, because
                    // wait(0) would block with no time limit.
                    long dt = timeout + startTime - System.currentTimeMillis();
                    if (dt > 0) {
                        this.wait(dt);
                    }
                }
            } catch (Exception e) {e.printStackTrace();}
            // check if any messages came in to the receiver inside the block
            for (int i=0; i<responseMessages.size(); i++) {
                IPCXMLMessage responseMessage = (IPCXMLMessage)responseMessages.elementAt(i);
                // A response without a RequestID reads as -1 and never matches a call.
                if (responseMessage.getMessagePiece(requestIDKey, -1) == requestID) {
                    // Removed before returning, so the same response is never handed to a second
                    // caller.
                    responseMessages.remove(i);
                    return responseMessage;
                }
            }
        }
        // Null means no matching response arrived within the timeout. Callers turn this into their
        // default or failure value.
        return null;
    }



    /** copies the request id into the response message and marks it as a response
     */
    public static void addFunctionPieces(IPCXMLMessage messageResponse, IPCXMLMessage messageRequest) {
        // If the request carries no RequestID, -1 is copied into the response, and no callFunction
        // is waiting for that ID.
        int requestID = messageRequest.getMessagePiece(requestIDKey, -1);
        messageResponse.addMessagePiece(requestIDKey, requestID);
        // The RESPONSE type makes the receiver queue the message for callFunction instead of
        // handling it as a new request.
        messageResponse.addMessagePiece(messageTypeKey, MESSAGE_TYPE_RESPONSE);
    }

    public void sendResponse(IPCXMLMessage messageResponse, IPCXMLMessage messageRequest) {
        addFunctionPieces(messageResponse, messageRequest);
        WindowsUtil2005.ipcChannelPostData(channelAddress, messageResponse);
    }

    public boolean isChannelConnected(String queryChannelName, boolean defaultValue) {
        IPCXMLMessage requestMessage = new IPCXMLMessage(getChannelName(), "PririTiaService", "INeedThe411OnThisChannel");
        requestMessage.addMessagePiece("CHANNEL_ID", queryChannelName);
        // Waits only 100 ms. A service that is slow or absent yields defaultValue.
        IPCXMLMessage responseMessage = callFunction(requestMessage, 100);
        if (responseMessage == null) {
            // no response from the service channel
            System.out.println("AppCommunicator.isChannelConnected ERROR failed to obtain response");
            return defaultValue;
        }
        return responseMessage.getMessagePiece("TRUE_OR_FALSE", defaultValue);
    }




}
