package lorlelin.communication.oasis.client.connection.tunnel;

import java.util.Vector;

/**
 * Delayed tunnel closing. A node queued by addNodeToClose is passed to closeInternal once its
 * request is over 20 minutes old, unless removeNodeToClose cancels it first.
 */
public class TunnelCloser implements Runnable
{
    private Vector destinationNodeIDs = null;
    private TunnelManager tunnelManager = null;
    private boolean keepRunning = true;
    private boolean isRunning = false;

    // Class for a request for closing an established tunnel
    private class CloseRequest
    {
	private long destinationNodeID = -1;
	private long closeRequestTime = -1;
	private CloseRequest(long destinationNodeID)
	{
	    this.destinationNodeID = destinationNodeID;
	    this.closeRequestTime = System.currentTimeMillis();
	}
    }
    // define timeout value for closing tunnels 
    private static final int TIME_OUT_FOR_CLOSING_TUNNEL = 20 * 60 * 1000;
    public TunnelCloser(TunnelManager tunnelManager)
    {
	this.destinationNodeIDs = new Vector();
	this.tunnelManager = tunnelManager;
	this.keepRunning = true;
	isRunning = false;
    }

    /**
     * Stops the thread at its next loop check. Requests still queued are not closed.
     */
    public void terminate()
    {  
	setKeepRunning(false);
    }

    public synchronized void addNodeToClose(long nodeID)
    {  
	// Check if the node has already been added
	for (int i = 0; i < this.destinationNodeIDs.size(); i ++) {
	    // A repeated request keeps its original time, so the 20-minute delay is not restarted.
	    if(((CloseRequest)destinationNodeIDs.elementAt(i)).destinationNodeID == nodeID) {
		// Start the thread if it is not running
		startThread();
		return;
	    }
	}

	// Add the destination node ID
	destinationNodeIDs.addElement(new CloseRequest(nodeID));

	// Start a thread
	startThread();
    }

    public synchronized void removeNodeToClose(long nodeID)
    {
	// Look for the request of the node
	for (int i = 0; i < this.destinationNodeIDs.size(); i ++) {
	    if(((CloseRequest)destinationNodeIDs.elementAt(i)).destinationNodeID == nodeID) {
		// Remove the request
		destinationNodeIDs.removeElementAt(i);	    
		return;
	    }
	}
    }

    // Returns the number of items in the queue
    private synchronized int getCount()
    {  
	return destinationNodeIDs.size();
    }

    private synchronized void processRemoval()
    {
	CloseRequest node = null;
	long now = System.currentTimeMillis();
	for (int i = 0; i < destinationNodeIDs.size(); i ++) {
	    node = (CloseRequest)destinationNodeIDs.elementAt(i);
	    // The queue is checked every 1.6 seconds, so a tunnel closes up to about 1.6 seconds after
	    // its timeout.
	    if (now - node.closeRequestTime > TIME_OUT_FOR_CLOSING_TUNNEL) {
		// Close the tunnel and remove the node
		try {
		    // closeInternal runs while this object's lock is held, so add and remove calls wait
		    // for it. Its failures are ignored and the request is removed anyway.
		    tunnelManager.closeInternal(node.destinationNodeID);
		} catch (Throwable ex) {
		}

		destinationNodeIDs.removeElementAt(i);
		i --; // stay on the index of the next element
	    }
	}
    }


    private synchronized boolean isKeepRunning()
    {
	return this.keepRunning;
    }

    private synchronized void setKeepRunning(boolean keepRunning)
    {
	this.keepRunning = keepRunning;
    }

    private synchronized boolean isRunning()
    {
	return this.isRunning;
    }

    private synchronized void setRunning(boolean isRunning)
    {
	this.isRunning = isRunning;
    }

    private synchronized void startThread()
    { 
	if(isRunning()) {
	    return;
	}

	setRunning(true);
	new Thread(this).start();
    }

    public void run()
    {  
	// The thread ends once the queue is empty, and setRunning(false) lets startThread launch a new
	// one later.
	while ((isKeepRunning() == true) && (this.getCount() != 0)) {
	    processRemoval();

	    try {
		Thread.sleep(1600);
	    } catch (Throwable t) {
	    }
	}
	setRunning(false);
    }
}
