/*
 * Per-destination holder that IPCRouter fills and drains from different threads; every method
 * locks the queue itself.
 */
package lorlelin.webTop.client.interProcessCommManager;

import java.util.LinkedList;

/** A synchronized first-in, first-out queue.
 */

public class MessageQueue {
    private LinkedList queueMembers = new LinkedList();

    public synchronized Object enqueue(Object element) {
        queueMembers.add(element);

        return element;
    }

    /**
     * Returns null when empty; an enqueued null cannot be told apart from that, and the router
     * skips nulls.
     */
    public synchronized Object dequeue() {
        if (queueMembers.isEmpty() == true) {
            return null;
        } else {
            return queueMembers.
                removeFirst();
        }
    }

    public synchronized int getSize() {
        return queueMembers.
            size();
    }

    /**
     * Returns the oldest element without removing it. LinkedList.getFirst throws
     * NoSuchElementException when the queue is empty, whereas dequeue returns null.
     */
    public synchronized Object getEndOfQueue() {
        return queueMembers.
            getFirst();
    }

}
