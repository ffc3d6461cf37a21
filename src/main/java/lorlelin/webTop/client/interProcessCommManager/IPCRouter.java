/*
 * Routes XML messages between local processes over named IPC channels. The constructor creates a
 * setup channel named "PririTiaService" and listens on it. A client asks on that channel to
 * connect, and the router then creates a channel under the client's ID, listens on it, and posts a
 * confirmation back on the setup channel. Every message read reaches dataReadFromChannel. Messages
 * addressed to the service are handled as control requests, and all others are queued by
 * destination ID. A processing thread drains the queues of destinations that have a channel by
 * scheduling a RouteTask per message, which posts it or queues it again; messageQueueLock guards
 * the queue map.
 */
package lorlelin.webTop.client.interProcessCommManager;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.util.ThreadUtil;

public class IPCRouter implements IPCChannelListener {

    /**
     * Status codes returned by createNewClientChannel.
     */
    public static final int XML_IPC_ROUTER_NEW_CHANNEL_CREATED = 0;
    public static final int XML_IPC_ROUTER_CHANNEL_ALREADY_EXISTS = 1;

    /**
     * Native address of the service channel; connection confirmations are posted here rather than
     * on the client's own channel.
     */
    private long setupChannel;
    /**
     * Created on the first message for a destination, and removed only by
     * shutdownChannelImmediately; read and written only while holding messageQueueLock.
     */
    private HashMap clientMessageQueues; // HashMap [client][MessageQueue]
    /**
     * Long addresses of client channels in creation order; lookups ask each channel for its native
     * ID, so finding one is a linear scan.
     */
    private Vector interProcessChannels;

    public IPCRouter() {
        //run channel on appropriate channel and accept requests from local applications
        //when an application wants to connect/disconnect from the router
        System.out.println("IPCRouter creating channel");
        setupChannel = WindowsUtil2005.ipcChannelCreateNew("PririTiaService", 0, 10000);
        System.out.println("IPCRouter creating channel with address of " + setupChannel);
        WindowsUtil2005.ipcChannelAddListener(setupChannel, this);
        System.out.println("Router listening to channel: " + setupChannel);

        clientMessageQueues = new HashMap(0,1.0f);
        interProcessChannels = new Vector(0,1);

        // Starts the thread that drains queues before the waker, so the waker's notifications
        // always have a waiter to reach.
        startProcessingClientMessageQueues();

		// start a thread that periodically wakes the client message queues
		Thread waker = new Thread() {
			public void run() {
				while(true) {
					ThreadUtil.snore(5000);
					// A null message enqueues nothing; the call only notifies the lock, which
					// makes the processor rescan queues whose destination channel may have been
					// created since the last pass.
					IPCRouter.this.addToClientMessageQueue(null);
				}
			}
		};
		waker.start();
    }

    /**
     * Guards clientMessageQueues and carries wait/notify between the threads that add messages and
     * the processing thread.
     */
    private Object messageQueueLock = new Object();
    /**
     * Files a message under its DESTINATION_ID, creating the queue on first use, then wakes the
     * processor. For example, the first message for "JavaFred" creates that queue, and later ones
     * append to it in arrival order.
     */
    private void addToClientMessageQueue(IPCXMLMessage message) {
    	synchronized(messageQueueLock) {
    		if(message != null) {
    	    	String destinationID = message.getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_DESTINATION_ID);
    	        MessageQueue queue = null;
    	        if(clientMessageQueues.containsKey(destinationID)) {
    	            queue = (MessageQueue)clientMessageQueues.get(destinationID);
    	        } else {
    	            queue = new MessageQueue();
    	            clientMessageQueues.put(destinationID,queue);
    	        }
    	        // A message for a destination with no channel yet stays here until
    	        // createNewClientChannel registers that ID.
    	        queue.enqueue(message);
    		}
    		// let's signal the client message queue (in case it had been notified earlier and 
    		// while we were busy with the message, a new incoming message came along
    		messageQueueLock.notify();
    	}
    }

    /**
     * Loops forever holding messageQueueLock: it scans every queue, empties those whose
     * destination has a channel, then waits up to one second or until notified. Because wait
     * releases the lock, producers can enqueue while the thread sleeps. Posting happens on timer
     * threads, not here, so a RouteTask that requeues a message blocks only until this thread
     * waits again.
     */
    private void startProcessingClientMessageQueues() {
        Thread thread = new Thread()  {
            public void run() {
                while(true) {
                	synchronized(messageQueueLock) {
	                    Iterator queueIterator = clientMessageQueues.entrySet().iterator();
	                    while(queueIterator.hasNext()) {
	                        Map.Entry entry = (Map.Entry)queueIterator.next();
	                        MessageQueue queue = (MessageQueue)entry.getValue();
	                        String channelID = (String)entry.getKey();
	
	
	                        // Queues for unconnected destinations are skipped and keep their
	                        // messages in order.
	                        if(channelExists(channelID)) {
	                            while(queue.getSize() > 0) {
	                                IPCXMLMessage message = (IPCXMLMessage)queue.dequeue();
	                                if(message != null) {
	                                	// The constructor schedules the task itself, so no
	                                	// reference needs to be kept.
	                                	new RouteTask(IPCRouter.this, message);
	                                }
	                            }
	                        }
	                    }
	                    try {
							// The one-second timeout bounds delivery delay even when no notify
							// arrives.
							messageQueueLock.wait(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                	}
                }
            }
        };
        thread.start();
    }

    /**
     * One-shot timer job carrying a single message; constructing it is enough to schedule it.
     */
    private static class RouteTask implements Runnable {
    	IPCRouter router;
    	IPCXMLMessage message;

    	public RouteTask(IPCRouter routerIn, IPCXMLMessage messageIn) {
    		message = messageIn;
    		router = routerIn;
        	lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(this);
    	}

		public void run() {
			router.routeMessageToAnotherClient(message);
		}
    }

    /**
     * Appends one line to a fixed file, opening and closing it on each call; any failure is
     * ignored.
     */
    private static void logString(String str) {
        try {
            PrintWriter pw = new PrintWriter(new FileOutputStream("c:\\pleaseWork.txt", true));
            pw.println(str);
            pw.flush();
            pw.close();
        }
        catch(Throwable x) {
        }
    }

    //Here's where we accept any inter-process messages between clients and
    //route them appropriately - no autonomous actions should be performed here
    public void dataReadFromChannel(IPCXMLMessage message) {

        String destinationID = message.
        	getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_DESTINATION_ID);

        // Messages addressed to the service are control requests and are never queued. An action
        // matching none of the three branches below is dropped.
        if (destinationID.equals("PririTiaService")) {
            String sourceID = message.
            	getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_SOURCE_ID);

            String action = message.
            	getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_ACTION);

            if(action.equals(IPCXMLMessage.XML_IPC_REQUEST_CONNECTION_WITH_ROUTER)) {
                // The returned status is not used here; createNewClientChannel posts its
                // confirmation either way.
                createNewClientChannel(sourceID);
            } else if(action.equals(IPCXMLMessage.XML_IPC_REQUEST_DISCONNECTION_FROM_ROUTER)) {
                closeConnectionWithClient(sourceID);
            } else if(action.equals(IPCXMLMessage.XML_IPC_REQUEST_HAS_THIS_CHANNEL_CONNECTED)) {
                //does a client channel have a connection to the router in question?
                String channelInQuestion = message.
                	getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_CHANNEL_ID);

                // The response goes from the service to the requester. Queuing it like any other
                // message means it is delivered once the requester's channel exists.
                IPCXMLMessage responseMessage = new IPCXMLMessage(
                    "PririTiaService",
                    sourceID,
                    IPCXMLMessage.XML_IPC_RESPONSE_HAS_THIS_CHANNEL_CONNECTED
                );

                //add a true/false piece to the response for "is connected"
                responseMessage.addMessagePiece(
                    IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_TRUE_FALSE,
                    channelExists(channelInQuestion)
                );
                //carry the request's function pieces over to the response and queue it for the requester
                lorlelin.webTop.client.apps.main.AppCommunicator.addFunctionPieces(responseMessage, message);

                addToClientMessageQueue(responseMessage);
            }
        } else {
            // Every message for another client goes through the queues, even when its channel
            // already exists, so delivery always happens on a RouteTask.
            addToClientMessageQueue(message);
        }
    }

    /**
     * Runs on a timer-scheduler thread. It posts the message on every channel whose ID matches, so
     * duplicate IDs each get a copy. If no channel matches, the message is queued again. This
     * happens, for example, when the channel closed after the processor saw it, and the message
     * then waits for that ID to reconnect.
     */
    private void routeMessageToAnotherClient(IPCXMLMessage message) {
        String destinationID = message.
        	getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_DESTINATION_ID);

        boolean channelFound = false;
        // A copy, so a post that waits for its channel does not hold the list's lock.
        Object[] channels = interProcessChannels.toArray();
        for(int i = 0; i < channels.length; i++) {
            Long channel = (Long)channels[i];
            String channelID = WindowsUtil2005.ipcChannelGetID(channel);
            if(channelID.equals(destinationID)) {
                //replicate the XML byte array data verbatim and send it over the specified channel
                WindowsUtil2005.ipcChannelPostData(channel, message);
                channelFound = true;
            }
        }

        if(!channelFound) {
            addToClientMessageQueue(message);
        }
    }

    /**
     * Removes the router's listener first, then drops the channel from the list, shuts it down,
     * and discards its queue along with any pending messages. Returns false when no client channel
     * has that ID.
     */
    public boolean shutdownChannelImmediately(String clientChannelID) {
        long clientChannelAddress = getChannelAddress(clientChannelID);
        if(clientChannelAddress != -1) {
            // stop listening to the channel
            WindowsUtil2005.ipcChannelRemoveListener(clientChannelAddress, this);
            // remove the channel from the list of channels
            interProcessChannels.remove(new Long(clientChannelAddress));
            // finish by removing the actual channel
            WindowsUtil2005.ipcChannelShutdown(clientChannelAddress);
            //destroy message queue
            synchronized(messageQueueLock) {
                // Done under messageQueueLock because the processor iterates this map under the
                // same lock; removing it unlocked could break that iteration.
                clientMessageQueues.remove(clientChannelID);
            }
            return true;
        } else {
            System.out.println("Client Channel [" + clientChannelID + "] not found");
            return false;
        }
    }

    /**
     * Asks each channel for its native ID and returns the first match, or -1, which callers treat
     * as "not found". Holding the Vector's monitor makes its synchronized add and remove wait
     * until the scan ends.
     */
    private long getChannelAddress(String channelIDToFind) {
        long foundChannelAddress = -1;
        synchronized(interProcessChannels) {
            for(int i = 0; i < interProcessChannels.size(); i++) {
                Long channelAddress = (Long)interProcessChannels.elementAt(i);
                String channelID = WindowsUtil2005.ipcChannelGetID(channelAddress);
                if(channelID.equals(channelIDToFind)) {
                    foundChannelAddress = channelAddress.longValue();
                    break;
                }
            }
        }
        return foundChannelAddress;
    }

    private boolean channelExists(String channelIDToFind) {
        return getChannelAddress(channelIDToFind) != -1;
    }

    /**
     * Creates and registers a channel for the client unless one with that ID exists. In either
     * case it posts a YouMayNowConnect message for that client on the setup channel. Returns 0 for
     * a new channel and 1 for an existing one.
     */
    private int createNewClientChannel(String clientChannelID) {
        int status = -1;

        //first determine if channel exists
        if(channelExists(clientChannelID)) {
            System.out.println("channelExists() == true");
            status = XML_IPC_ROUTER_CHANNEL_ALREADY_EXISTS;
        }

        //add the new channel to the channel list
        if(status != XML_IPC_ROUTER_CHANNEL_ALREADY_EXISTS) {
            System.out.println("IPCRouter creating CLIENT channel [" + clientChannelID + "]");
            long newChannel = WindowsUtil2005.ipcChannelCreateNew(clientChannelID, 0, 10000);
            System.out.println("IPCRouter creating CLIENT channel [" + clientChannelID + "] with address of [" + newChannel + "]");
            // Listening here is what delivers the client's posted messages to dataReadFromChannel.
            WindowsUtil2005.ipcChannelAddListener(newChannel, this);
            System.out.println("Router listening to channel: " + newChannel);
            // Added to the list only after the listener is attached, so channelExists turns true
            // only for a channel the router already hears.
            interProcessChannels.addElement(new Long(newChannel));
            status = XML_IPC_ROUTER_NEW_CHANNEL_CREATED;
        }

        //send back message letting client know they may proceed in constructing a channel
        System.out.println("About to send channel confirmation...");
        IPCXMLMessage message = new IPCXMLMessage();
        message.addMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_SOURCE_ID,"PririTiaService");
        message.addMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_DESTINATION_ID,clientChannelID);
        message.addMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_ACTION,IPCXMLMessage.XML_IPC_RESPONSE_CONNECTION_WITH_ROUTER);

        //send the data
        WindowsUtil2005.ipcChannelPostData(setupChannel, message);
        System.out.println("Channel Confirmation sent");
        if(status == XML_IPC_ROUTER_NEW_CHANNEL_CREATED) {
            System.out.println("New channel " + clientChannelID + " created!");
        } else {
            System.out.println("Channel " + clientChannelID + " already exists!");
        }
        return status;
    }

    /**
     * Unlike shutdownChannelImmediately, it closes the channel with ipcChannelCloseExisting and
     * keeps the client's queue. Messages for that ID keep collecting and flow again if the client
     * reconnects. Always returns 0.
     */
    private int closeConnectionWithClient(String clientChannelID) {
        long clientChannelAddress = getChannelAddress(clientChannelID);
        if(clientChannelAddress != -1) {
            WindowsUtil2005.ipcChannelRemoveListener(clientChannelAddress, this);
            interProcessChannels.remove(new Long(clientChannelAddress));
            WindowsUtil2005.ipcChannelCloseExisting(clientChannelAddress);
        }
        return 0;
    }

    public static void main(String[] args) {
        // The native library must be loaded before the router's constructor makes its first native
        // call.
        WindowsUtil2005.loadLibrary();
        new IPCRouter();

		// The test clients are created on a separate thread, after the router's service channel
		// exists.
		Thread thread = new Thread() {
			public void run() {
				new IPCTestClient("JavaFred");
				new IPCTestClient("JavaPete");
			}
		};
		thread.start();

    }
}
