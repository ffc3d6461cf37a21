package lorlelin.communication.messaging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.datastructures.numeric.DateTime;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;
import com.priritia.util.ResourceUtilities;

/**
 * Runs a socket round-trip test chosen by the first command-line argument. As "server" it listens
 * on port 2121 and echoes each message back marked as a response. As "client", "multiple" or
 * "multipleASync" it connects to a fixed server and sends a numbered message each second, from one
 * thread or from ten. The SocketHandlerManager callbacks keep addressToHandler in step with open
 * connections and reconnect clients whose handler finishes. pendingSequenceNumbers links each send
 * to its reply, because handleReceivedMessage removes every echoed number, and the synchronous
 * modes wait for that removal.
 */
public class TestSockets implements GenericEventListener, SocketHandlerManager {
    private static Log log = LogFactory.getLog(TestSockets.class);
    public String type;
    /**
     * Keyed by the remote InetAddress, so a second handler from the same remote host replaces the
     * first one; Hashtable makes each put or remove synchronized.
     */
    private Hashtable addressToHandler = new Hashtable();
    /**
     * Seeded with a random long so numbers differ between runs; incrementing past Long.MAX_VALUE
     * wraps to Long.MIN_VALUE.
     */
    private long sequenceNumber;
    /**
     * Holds Long values shared by the sender threads and the receive callback; contains and remove
     * compare by Long.equals, so an echoed number matches even as a different Long object.
     */
    public Vector pendingSequenceNumbers = new Vector();

    public TestSockets()
    {
        Random random = new Random();
        sequenceNumber = random.nextLong();
    }

    private synchronized long getNextSequenceNumber()
    {
        // Pre-increment, so a seed of 41 gives 42 to the first message; synchronized so that
        // concurrent client threads never get the same number.
        return ++sequenceNumber;
    }

    public void handleNewSocketHandler(SocketHandler handler)
    {
        InetAddress address = handler.getSocket().getInetAddress();
        addressToHandler.put(address, handler);
        log.info("---> TestSockets.java::handleFinishedSocketHandler() HANDLER ADDED");
    }

    public void handleFinishedSocketHandler(SocketHandler handler)
    {
        InetAddress address = handler.getSocket().getInetAddress();
        addressToHandler.remove(address);
        log.info("---> TestSockets.java::handleFinishedSocketHandler() HANDLER REMOVED");

        // Only client-side modes reconnect, and a server simply drops the handler; the reconnect
        // blocks this callback until connectToServer succeeds or runs out of attempts.
        if ("client".equals(type) || "multiple".equals(type) || "multipleASync".equals(type))
        {
            try{
                establishConnection();
            }
            catch (WrappedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void handleReceivedMessage(SocketHandler handler, SocketMessage message) {
        if ("server".equals(type))
        {
            try{
                // Clearing the request flag turns the same message into the reply, keeping its
                // sequence number so the client can match it.
                message.setRequest(false);
                handler.sendMessage(message);
            }
            catch (WrappedException e)
            {
                log.error(e);
            }
        }
        else if ("client".equals(type) || "multiple".equals(type) || "multipleASync".equals(type))
        {
            Long seqNum = new Long(message.getSequenceNumber());
            // contains only decides whether PAIRED is logged; the remove runs in every client mode
            // and is what ends sendTestMessage's wait.
            if ("multipleASync".equals(type) && pendingSequenceNumbers.contains(seqNum))
            {
                log.info("---> TestSockets.java::handleReceivedMessage() PAIRED seq # ["+seqNum+"]");
            }
            pendingSequenceNumbers.remove(seqNum);
            log.info("---> TestSockets.java::handleReceivedMessage() message = " + message);
        }
    }

    private void establishConnection() throws WrappedException
    {
        // connectToServer treats -1 as retry forever, and any other value as the maximum number of
        // attempts.
        int connectRetryAttempts = Integer.parseInt(ResourceUtilities.getResourceString("failover", "ConnectRetryAttempts"));
        SocketBuilder builder = new SocketBuilder();
        builder.connectToServer("192.168.100.20",
                                2121,
                                this,
                                connectRetryAttempts);
    }

    private SocketHandler obtainHandler()
    {
        // Polls every two seconds until handleNewSocketHandler has registered at least one
        // handler.
        while (addressToHandler.size()<1)
        {
            log.info("---> TestSockets.java::startClient() waiting for handler...");
            try{
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // With several connections this takes whichever key the Hashtable lists first, so the
        // chosen handler is not fixed.
        InetAddress address = (InetAddress)addressToHandler.keys().nextElement();
        return (SocketHandler)addressToHandler.get(address);
    }

    public void startMultipleClients()
    {
        int numOfClients = 10;
        for (int i=0; i<numOfClients; i++)
        {
            // Each thread runs startClient on this same instance, so all ten share the map, the
            // sequence counter and the pending list.
            WorkThread tmpWorkThread = new WorkThread(this, "startClient");
            tmpWorkThread.addThreadListener(this);
            tmpWorkThread.start();
            log.info("---> Starting client ["+i+"]...");
        }
    }

    public void startClient()
    {
        try
        {
            establishConnection();
            // Only establishConnection can throw WrappedException here, because the send methods
            // catch their own, so once connected this loop runs until the process ends.
            while (true)
            {
                SocketHandler handler = obtainHandler();

                if ("client".equals(type) || "multiple".equals(type))
                {
                    sendTestMessage(handler);
                }
                else if ("multipleASync".equals(type))
                {
                    sendASyncTestMessage(handler);
                }

                try{
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (WrappedException e)
        {
            log.error(e);
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so in "multiple" mode one thread at a time sends and waits while the others
     * queue; handleReceivedMessage is not synchronized, so the reply can clear the number while
     * this lock is held.
     */
    private synchronized void sendTestMessage(SocketHandler handler)
    {
        try{
            Long currentSeqNum = new Long(getNextSequenceNumber());
            // Recorded before sending, so a fast reply always finds the number to remove.
            pendingSequenceNumbers.add(currentSeqNum);
            SocketMessage socketMessage =
                    new SocketMessage(true, currentSeqNum, "Hello its ["+DateTime.getCurrentTimeStamp()+"]");
            handler.sendMessage(socketMessage);

            while (pendingSequenceNumbers.contains(currentSeqNum))
            {
                try{
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            log.info("---> TestSockets.java::sendTestMessage() GOT RESPONSE");
        }
        catch (WrappedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does not wait for the reply, so several numbers can be pending at once until their replies
     * remove them.
     */
    private void sendASyncTestMessage(SocketHandler handler)
    {
        try{
            Long currentSeqNum = new Long(getNextSequenceNumber());
            pendingSequenceNumbers.add(currentSeqNum);
            SocketMessage socketMessage =
                    new SocketMessage(true, currentSeqNum, "Hello its ["+DateTime.getCurrentTimeStamp()+"]");
            handler.sendMessage(socketMessage);
        }
        catch (WrappedException e)
        {
            e.printStackTrace();
        }
    }

    private void startServer()
    {
        SocketBuilder builder = new SocketBuilder();
        builder.startServer(2121,
                            this);
    }

    public static void main(String[] args)
    {
        // With no arguments main does nothing, and an unknown type creates the object and returns.
        if (args.length > 0)
        {
            TestSockets test = new TestSockets();
            test.type = args[0];

            if ("client".equals(test.type))
            {
                // Runs on the main thread, so main does not return in client mode.
                test.startClient();
            }
            else if ("server".equals(test.type))
            {
                // Returns at once, because SocketBuilder accepts connections on its own
                // WorkThread.
                test.startServer();
            }
            else if ("multiple".equals(test.type))
            {
                test.startMultipleClients();
            }
            else if ("multipleASync".equals(test.type))
            {
                // Starts the same ten threads as "multiple"; only the send method that startClient
                // picks from type is different.
                test.startMultipleClients();
            }
        }
    }

    //---------------------------------------------------------------------
    // This method handles events generated by the thread we are monitoring
    //
    //---------------------------------------------------------------------
    public void eventGenerated(GenericEvent event) {
        // The events come from the WorkThreads started in startMultipleClients, which registered
        // this object as their listener.
        String eventType = (String) event.getAttribute("EventType");

        if ("FinishedEvent".equals(eventType)) {
            log.debug("SocketHandler received finish event from read socket thread");
        }
        else if ("ExceptionEvent".equals(eventType)) {
            log.error("SocketHandler received exception event");
            Throwable t = (Throwable)event.getAttribute("Inner Throwable");
            // The stack trace is written into a string so that it reaches the log as one message
            // instead of going to standard error.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            t.printStackTrace(printWriter);
            log.error("SocketHandler providing error stack trace\n"+stringWriter.toString());
        }
    }
}
