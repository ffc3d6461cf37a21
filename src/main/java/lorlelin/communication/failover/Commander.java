package lorlelin.communication.failover;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.network.NetworkUtilities;
import com.priritia.util.ResourceUtilities;

import lorlelin.beans.RegisteredComputerBean;
import lorlelin.beans.MessageBean;
import lorlelin.communication.messaging.SocketBuilder;
import lorlelin.communication.messaging.SocketHandler;
import lorlelin.communication.messaging.SocketHandlerManager;
import lorlelin.communication.messaging.SocketMessage;
import lorlelin.daos.DispatcherDAO;

/**
 * Sends messages to the registered dispatchers over socket connections.
 */
public class Commander implements SocketHandlerManager {
    /**
     * The singleton below is built when the class loads, so the first use of any static method
     * runs init(): address lookup, dispatcher query and connection threads.
     */
    private static Log log = LogFactory.getLog(Commander.class);
    /**
     * Singleton
     */
    private static Commander singleton = new Commander();
    public String ipAddress;
    public String macAddress;
    private long sequenceNumber;
    /** All possible handlers **/
    private Hashtable addressToHandler;

    public static final String STARTCSJOB = "Commander.StartCSJob";
    public static final String STOPCSJOB = "Commander.StopCSJob";
    public static final String RELINQUISHCSJOB = "Commander.RelinquishCSJob";
    public static final String RELAYJOB = "Commander.RelayJob";

    /**
     * Default constructor
     */
    public Commander() {
        // Created before init() because init() starts connection threads. Hashtable is
        // synchronized, so each single put, remove or get from those threads is atomic.
        addressToHandler = new Hashtable();
        init();
    }

    /**
     * Get the current NIC MAC address
     * 
     * @return the current network address
     */
    public static String getMAC() {
        return singleton.macAddress;
    }

    /**
     * Wraps the message in a message bean and sends it through the handler of the recipient's address,
     * waiting until such a handler is available.
     */
    public static void sendMessage(String messageType, Object message, String recipientMacAddress,
            String recipientIpAddress) throws WrappedException {
        MessageBean messageBean = new MessageBean();
        messageBean.setSender(singleton.macAddress);
        messageBean.setRecipient(recipientMacAddress);
        messageBean.setMessageType(messageType);
        messageBean.setMessage(message);
        // Blocks until a handler for exactly this IP string is registered. There is no timeout, so
        // an unknown or unreachable recipient blocks the caller forever.
        SocketHandler handler = singleton.obtainHandler(recipientIpAddress);
        SocketMessage socketMessage = new SocketMessage(true, singleton.getNextSequenceNumber(), messageBean.toXML());
        handler.sendMessage(socketMessage);
    }

    /**
     * Obtains and synchronizes the sequence number
     * 
     * @return the next sequence number
     */
    private synchronized long getNextSequenceNumber() {
        // Synchronized so concurrent senders never get the same number. The start is random, so
        // the value may pass Long.MAX_VALUE and wrap to Long.MIN_VALUE.
        sequenceNumber++;
        return sequenceNumber;
    }

    /**
     * Reads the local network addresses and connects to the dispatchers.
     */
    public void init() {
        // Only WrappedException is caught and logged. The Commander still exists, possibly with
        // null addresses and no handlers, so sendMessage then waits.
        try {
            macAddress = NetworkUtilities.getNICMACAddress();
            ipAddress = NetworkUtilities.getIPAddress();
            initSockets();
            log.info("Commander [" + macAddress + "] initialized");
        } catch (WrappedException e) {
            log.error(e);
            e.printStackTrace();
        }
    }

    /**
     * Uses the Dispatcher persistance layer to retriave all Dispatchers and establish an
     * a connection with each
     */
    public void initSockets() throws WrappedException {
        Random random = new Random();
        // Reseeded on every call, so numbering restarts at a new random value.
        sequenceNumber = random.nextLong();
        // A missing or non-numeric TCPPort value throws NumberFormatException, which is not caught
        // by init().
        int tcpPort = Integer.parseInt(ResourceUtilities.getResourceString("failover", "TCPPort"));

        DispatcherDAO dispatcherDAO = new DispatcherDAO();
        RegisteredComputerBean criteriaBean = new RegisteredComputerBean();
        ListBean listBean = (ListBean) dispatcherDAO.getNamedQueryList("AllDispatchersOrderByRegisteredOn",
                criteriaBean);
        new SocketBuilder();

        // One connection thread per dispatcher, in registration order. An empty list opens no
        // connections.
        for (int i = 0; i < listBean.size(); i++) {
            RegisteredComputerBean tmpDispatcherBean = (RegisteredComputerBean) listBean.getChild(i);
            establishConnection(tmpDispatcherBean.getIpAddress(), tcpPort);
        }//end for (int i = 0; i < listBean.size(); i++)
    }

    /**
     * Connects to the given server in a separate thread.
     * 
     * @param String host
     * @param int port
     */
    private void establishConnection(String host, int port) throws WrappedException {
        // Read again on every connection, including reconnects after a handler finishes.
        int connectRetryAttempts = Integer
                .parseInt(ResourceUtilities.getResourceString("failover", "ConnectRetryAttempts"));
        SocketBuilder builder = new SocketBuilder();
        lorlelin.util.thread.WorkThread workThread = new lorlelin.util.thread.WorkThread(builder, "connectToServer", new Object[] {host,
                new Integer(port), this, new Integer(connectRetryAttempts)});
        // Returns at once. The handler only becomes usable once it has been registered through
        // handleNewSocketHandler.
        workThread.start();
    }

    /**
     * Blocks until a handler for the given address is available.
     * 
     * @param ipAddress
     * @return the handler for the address
     */
    private SocketHandler obtainHandler(String ipAddress) {
        SocketHandler handler = null;
        try {
            while (true) {
                // Polls once a second. An interrupt is printed and the wait goes on.
                if (addressToHandler.size() < 1 || !addressToHandler.containsKey(ipAddress)) {
                    log
                            .info("---> Commander.java::obtainHandler() waiting for handler...ipAddress = ["
                                    + ipAddress
                                    + "],  addressToHandler = ["
                                    + addressToHandler
                                    + "]");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    handler = (SocketHandler) addressToHandler.get(ipAddress);
                    break;
                }//end if (addressToHandler.size() < 1 || !addressToHandler.containsKey(ipAddress)) 
            }//end while (true)
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handler;
    }

    /**
     * Registers the handler under its remote address.
     * 
     * @param handler
     */
    public void handleNewSocketHandler(SocketHandler handler) {
        // The key is the remote IP in textual form. It must match the recipientIpAddress string
        // given to sendMessage, or senders never find it.
        String address = handler.getSocket().getInetAddress().getHostAddress();
        // A second handler for the same address replaces the earlier one.
        this.addressToHandler.put(address, handler);
        log.info("---> Worker.java::handleNewSocketHandler() HANDLER ADDED");
    }

    /**
     * Removes the handler and reconnects to its remote address.
     * 
     * @param handler
     */
    public void handleFinishedSocketHandler(SocketHandler handler) {
        Socket socket = handler.getSocket();
        String address = socket.getInetAddress().getHostAddress();
        // Removed before reconnecting, so senders wait for the new handler instead of getting the
        // finished one.
        this.addressToHandler.remove(address);
        log.info("---> Worker.java::handleNewSocketHandler() HANDLER REMOVED");
        try {
            // Reconnects to the same remote port the finished socket used.
            establishConnection(socket.getInetAddress().getHostAddress(), socket.getPort());
        } catch (WrappedException e) {
            e.printStackTrace();
        }//end catch (WrappedException e)

    }

    /**
     * Received messages are ignored.
     * 
     * @param handler
     * @param message
     */
    public void handleReceivedMessage(SocketHandler handler, SocketMessage message) {
    }
}
