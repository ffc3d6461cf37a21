/*
 * Holds messages that arrived ahead of their turn, keyed by sequence number, until a caller asks
 * for that sequence or a background thread gives up waiting. addMessage stores each sequence once,
 * keeps the list sorted and starts the thread if it is not running; getBufferedMassage removes a
 * match and resets the idle clock. Every 2 seconds the thread checks whether more than 40 seconds
 * have passed since the last retrieval or more than 400 messages are held. If so, it hands all of
 * them to the ObjectDispenser as one array and stops; list access is synchronized on the registry.
 */
package lorlelin.webTop.comm;

import java.util.Collections;
import java.util.Vector;

import lorlelin.util.CurrentTime;

// this class saves any messages that come later than expected
// so that we can handle out of order messages

public class BufferedMessageRegistry implements Runnable {
    
    private Vector registry = null;
    private lorlelin.util.objectdispenser.ObjectDispenser messageDispenser = null;
    private boolean keepRunning = false;
    private boolean isRunning = false;
    
    /**
     * Idle period after which held messages are flushed; it is compared against differences of
     * CurrentTime values.
     */
    private static final long TIMEOUT_UNLEASE = 40000;	// in ms
    private static final int MAX_BUFFERED_MESSAGES = 400;
    
    /**
     * Identify the subscriber this registry serves; both stay -1 with the one-argument
     * constructor, and RegistryManager matches registries on this pair.
     */
    private long subscriberID = -1;
    private long subInternalDeviceID = -1;
    
    /**
     * Time of the thread's start or of the last successful getBufferedMassage; the run loop
     * measures the timeout from here.
     */
    private long threadUpdateTime = 0;
    
    public BufferedMessageRegistry(lorlelin.util.objectdispenser.ObjectDispenser messageDispenser) {
        registry = new Vector();
        this.messageDispenser = messageDispenser;
        this.keepRunning = true;
    }
    
    public BufferedMessageRegistry(lorlelin.util.objectdispenser.ObjectDispenser messageDispenser, long subscriberID, long subInternalDeviceID) {
        this.subscriberID = subscriberID;
        this.subInternalDeviceID = subInternalDeviceID;
        
        this.registry = new Vector();
        this.messageDispenser = messageDispenser;
        this.keepRunning = true;
    }
    
    public long getSubscriberID() { return subscriberID; }
    public long getSubInternalDeviceID() { return subInternalDeviceID; }
    
    private synchronized void setThreadUpdateTime(long threadUpdateTime) { this.threadUpdateTime = threadUpdateTime; }
    private synchronized long getThreadUpdateTime() { return this.threadUpdateTime; }
    
    public void terminate() {
        this.keepRunning = false;
    }
    
    private synchronized void setRunning(boolean running) { isRunning = running; }
    
    public synchronized void addMessage(BufferedMessage bufferedMassage) {
        
        // activate the thread if needed
        if ((this.keepRunning) && (!this.isRunning)) {
            try {
                // Set before start, so another addMessage call waiting on this monitor sees the
                // flag and does not start a second thread.
                this.isRunning = true;
                new Thread(this, "BufferedMessageRegistry").start();
            } catch (Throwable t) {
                System.out.println("Error in starting BufferedMessageRegistry thread: " + t);
                t.printStackTrace();
            }
        }
        
        // Linear scan: the first message stored for a sequence wins and later copies are dropped,
        // so adding sequence 1 twice leaves one entry.
        for (int i=0; i<this.registry.size(); i++) {
            if (((BufferedMessage) registry.elementAt(i)).getSequence() == bufferedMassage.getSequence()) {
                return;	// sequence number already exists. so don't add.
            }
        }
        registry.addElement(bufferedMassage);
        
        // Resorted after each insertion, so getBufferedMassages returns messages in
        // BufferedMessage.compareTo order.
        Collections.sort(registry);
    }
    
    public synchronized BufferedMessage getBufferedMassage(int sequence) {
        
        if (registry.size() == 0) {
            return null;
        }
        
        BufferedMessage bufferedMassage = null;
        
        for (int i=0; i<registry.size(); i++) {
            bufferedMassage = (BufferedMessage) registry.elementAt(i);
            if (bufferedMassage.getSequence() == sequence) {
                // A successful lookup postpones the flush, so the thread waits another full
                // TIMEOUT_UNLEASE from this moment.
                this.threadUpdateTime = CurrentTime.get();
                registry.removeElementAt(i);
                return bufferedMassage;
            }
        }
        // Null both when the registry is empty and when the sequence is absent; other entries stay
        // for later.
        return null;
    }
    
    private synchronized BufferedMessage[] getBufferedMassages() {
        
        System.out.println("getAll: " + registry.size());
        BufferedMessage[] result = new BufferedMessage[registry.size()];
        
        for (int i=0; i<registry.size(); i++) {
            result[i] = (BufferedMessage) registry.elementAt(i);
        }
        
        // remove all elements present in the registry currently
        registry.removeAllElements();
        return result;
    }
    
    public synchronized void removeAll() {
        System.out.println("removeAll !!!");
        registry.removeAllElements();
    }
    
    private synchronized int getCount() {
        return this.registry.size();
    }
    
    private synchronized void print() {
        System.out.println("Size: " + this.registry.size());
        for (int i=0; i<this.registry.size(); i++) {
            System.out.println("    (" + i + ") BufferedMassage: " + ((BufferedMessage) registry.elementAt(i)).getSequence());
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        
        int count = 0;
        this.setThreadUpdateTime(CurrentTime.get());
        
        // the thread stops once the registry is empty or its messages were delivered
        while (keepRunning) {
            try {
                // Because of this sleep, terminate takes effect up to 2 seconds later, and a flush
                // happens on the first tick after a limit is crossed.
                Thread.sleep(2000);
                count = this.getCount();
                
                if (count > 0) {
                    // if no increase in update time and not too many buffered messages, then no need to take any action
                    if (((CurrentTime.get() - this.getThreadUpdateTime()) <= TIMEOUT_UNLEASE) && (count <= MAX_BUFFERED_MESSAGES)) {
                        continue;
                    }
                    // deliver all messages
                    if (this.messageDispenser != null) {
                        // With no dispenser the messages are not removed, yet the loop still
                        // breaks below; the next addMessage starts a fresh thread.
                        this.messageDispenser.addObject(this.getBufferedMassages());
                    }
                }
            } catch (Throwable t) {
                // Any exception, including an interrupt during sleep, keeps the thread looping
                // instead of ending it.
                continue;
            }
            break;
        }
        
        // Cleared on exit so the next addMessage can start a new thread.
        this.setRunning(false);
    }
    
    public static void main(String[] args) {
        // Has no dispenser, so the demo exercises only deduplication and ordering. The non-daemon
        // thread it starts keeps the JVM alive until about 40 seconds after the thread starts,
        // then ends without delivering anything.
        BufferedMessageRegistry registry = new BufferedMessageRegistry(null);
        
        registry.addMessage(new BufferedMessage(null, 1));
        registry.addMessage(new BufferedMessage(null, 1));
        
        registry.print();
        
        registry.addMessage(new BufferedMessage(null, 5));
        registry.addMessage(new BufferedMessage(null, 5));
        // Sequence 1 is already stored, so this call is ignored and the next print shows two
        // entries, 1 and 5.
        registry.addMessage(new BufferedMessage(null, 1));
        
        registry.print();
        
        registry.addMessage(new BufferedMessage(null, 2));
        
        registry.print();
        registry.addMessage(new BufferedMessage(null, 3));
        registry.print();
        
        // Sequences just below Integer.MAX_VALUE show where SequenceLoop.compare places them
        // relative to the small ones.
        registry.addMessage(new BufferedMessage(null, 2147483550));
        registry.print();
        
        registry.addMessage(new BufferedMessage(null, 2147483549));
        registry.print();
    }
    
}
