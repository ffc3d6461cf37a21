/*
 * Holds messages in one FIFO queue per configured priority and always hands out the message from
 * the highest-priority non-empty queue first. A message is routed by looking its priority up in a
 * map from priority to queue, and a priority with no queue makes the insert methods return false.
 * The AtomicInteger size also serves as the one monitor. Each method here that changes the queues
 * holds it while doing so and adjusts the count. The insert methods call notifyAll on it, so take
 * and the timed poll, which wait on the same monitor, wake and rescan the queues from the highest
 * priority down.
 */
package com.priritia.communication.util;

import com.priritia.communication.Message;
import com.priritia.communication.MessageImpl;
import com.priritia.util.concurrent.SimpleBlockingQueue;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A queue where the messages are sorted according to the priority that are
 * set in the messages.
 * 
 * The highest priority ones will be taken out of the queue first, if multiple
 * items of the same priority, it is a first-in, first-out (FIFO) queue.
 * 
 */
public class MessagePriorityBlockingQueue {

    private static Log log = LogFactory.getLog(MessagePriorityBlockingQueue.class);

    /**
     * This array store the queues for different priorities. The smaller index
     * is the higher priority.
     */
    private final BlockingQueue[] queues;

    /**
     * The map of with the valid priorities as keys and the queues as values.
     */
    private final Map priorityMap = new ConcurrentHashMap();

    /**
     * Indicates how many elements in the queue.
     */
    private final AtomicInteger size = new AtomicInteger(0);

    /**
     * Create queues for priorities : 10, 0, -10 where 10 is the highest
     * priority.
     */
    public MessagePriorityBlockingQueue() {
        // Gives three queues, indexed 0, 1 and 2 for priorities 10, 0 and -10.
        this(new int[] { 10, 0, -10 });
    }

    /**
     * Construct a priority queue with the priorities specified in the array.
     * 
     * @param priorities
     *            the provided priorities and it will be sorted.
     */
    public MessagePriorityBlockingQueue(int[] priorities) {
        // Sorting is ascending and happens in place, so the caller's array is reordered.
        Arrays.sort(priorities);

        this.queues = new BlockingQueue[priorities.length];
        for (int i = 0; i < priorities.length; i++) {
            // Walks the sorted array from its end so that index 0 gets the largest value; for {10,
            // 0, -10}, sorted to {-10, 0, 10}, i = 0 reads priorIndex 2 and pairs queues[0] with
            // priority 10.
            int priorIndex = priorities.length - 1 - i;
            queues[i] = new SimpleBlockingQueue();
            priorityMap.put(new Integer(priorities[priorIndex]), queues[i]);
        }
    }

    /**
     * 
     * @param msg
     *            the passed in message.
     * @return the <code>BlockingQueue</code> that message should be put into.
     */
    public BlockingQueue getQueue(Message msg) {
        if (msg == null) {
            throw new NullPointerException();
        }
        // Lookup is by exact value, so a message whose priority is not one of the constructor's
        // values yields null.
        return (BlockingQueue) priorityMap.get(new Integer(msg.getPriority()));
    }

    /**
     * 
     * @return the first non-empty <code>BlockingQueue</code> with higher
     *         priority.
     */
    public BlockingQueue getUnemptyQueue() {
        // Scans from index 0, the highest priority, so the first non-empty queue found holds the
        // next message to serve; it does not take the size lock itself, so callers that need a
        // stable answer hold it.
        for (int i = 0; i < queues.length; i++) {
            if (!queues[i].isEmpty()) {
                return queues[i];
            }
        }

        return null;
    }

    public BlockingQueue takeUnemptyQueue() throws InterruptedException {
        while (true) {
            synchronized (size) {
                BlockingQueue queue = getUnemptyQueue();
                if (queue != null) {
                    return queue;
                } else {
                    // Releases the monitor until an insert calls notifyAll, then the loop rescans,
                    // so a wakeup that finds every queue empty just waits again.
                    size.wait();
                }
            }
        }
    }

    public BlockingQueue takeUnemptyQueue(long timeout, TimeUnit unit) throws InterruptedException {
        synchronized (size) {
            BlockingQueue queue = getUnemptyQueue();
            if (queue != null) {
                return queue;
            } else {
                // Waits at most once; the timeout is converted to milliseconds, and a value below
                // one millisecond becomes 0, which Object.wait treats as waiting until notified.
                size.wait(TimeUnit.MILLISECONDS.convert(timeout, unit));
                // After the single wait, whether it was notified or timed out, the queues are
                // checked once more and null is returned if all are empty.
                queue = getUnemptyQueue();
                if (queue != null) {
                    return queue;
                } else {
                    return null;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Holding the size lock keeps inserts and removals made through this class from changing
        // the queues while they are listed, highest priority first, one line per queue.
        synchronized (size) {
            for (int i = 0; i < queues.length; i++) {
                buffer.append("Qeueue: ");
                for (Iterator iterator = queues[i].iterator(); iterator.hasNext();) {
                    Message msg = (Message) iterator.next();
                    buffer.append(msg.getMessageId()).append("; ");
                }
                buffer.append("\n");
            }
        }

        return buffer.toString();
    }

    /**
     * Returns false both when the priority has no queue and when the queue refuses the message;
     * the count only rises on success.
     */
    public boolean add(Message msg) {
        BlockingQueue queue = this.getQueue(msg);

        if (queue != null) {
            synchronized (size) {
                if (!queue.add(msg)) {
                    return false;
                }

                size.incrementAndGet();
                // Wakes every thread waiting on the monitor; each one re-checks the queues itself,
                // so an extra wakeup only costs a rescan.
                size.notifyAll();
            }
            return true;
        }

        return false;
    }

    public boolean contains(Message msg) {
        BlockingQueue queue = this.getQueue(msg);

        if (queue != null) {
            return queue.contains(msg);
        }

        return false;
    }

    public boolean offer(Message msg) {
        BlockingQueue queue = this.getQueue(msg);

        if (queue != null) {
            synchronized (size) {
                if (!queue.offer(msg)) {
                    return false;
                }

                size.incrementAndGet();
                size.notifyAll();
            }
            return true;
        }

        return false;
    }

    public boolean offer(Message msg, long timeout, TimeUnit unit) throws InterruptedException {
        BlockingQueue queue = this.getQueue(msg);

        if (queue != null) {
            synchronized (size) {
                if (!queue.offer(msg, timeout, unit)) {
                    return false;
                }

                size.incrementAndGet();
                size.notifyAll();
            }
            return true;
        }

        return false;
    }

    public Message poll(long timeout, TimeUnit unit) throws InterruptedException {
        // First waits, within the timeout, for some queue to hold a message; the queue it returns
        // is only a hint.
        BlockingQueue queue = this.takeUnemptyQueue(timeout, unit);

        if (queue != null) {
            synchronized (size) {
                // Picks the queue again under the lock, since another consumer may have emptied
                // the hinted one between the two steps; a null result means nothing is left, and
                // the count is not touched.
                queue = this.getUnemptyQueue();
                Message message = queue == null ? null : (Message) queue.poll();
                if (message == null) {
                    return null;
                }

                size.decrementAndGet();
                return message;
            }
        }

        return null;
    }

    public void put(Message msg) throws InterruptedException {
        BlockingQueue queue = getQueue(msg);

        if (queue != null) {
            synchronized (size) {
                // Has no return value: a message whose priority maps to no queue is simply not
                // stored.
                queue.put(msg);
                size.incrementAndGet();
                size.notifyAll();
            }
        }
    }

    public int remainingCapacity() {
        // Sums in a long so the per-queue capacities cannot overflow an int; once the total
        // reaches Integer.MAX_VALUE it is clamped and the loop stops, so a first queue that
        // reports Integer.MAX_VALUE ends the loop at once.
        long remaining = 0;
        for (int i = 0; i < queues.length; i++) {
            remaining += queues[i].remainingCapacity();
            if (remaining >= Integer.MAX_VALUE) {
                remaining = Integer.MAX_VALUE;
                break;
            }
        }
        return (int) remaining;
    }

    public boolean remove(Message msg) {
        BlockingQueue queue = this.getQueue(msg);

        if (queue != null) {
            synchronized (size) {
                // Removal uses the queue's own equality test, and only a successful removal lowers
                // the count.
                if (!queue.remove(msg)) {
                    return false;
                }

                size.decrementAndGet();
                return true;
            }
        }

        return false;
    }

    /*
     * Waits for and takes the message with the highest priority.
     */
    public Message take() throws InterruptedException {
        BlockingQueue queue = this.takeUnemptyQueue();

        if (queue != null) {
            synchronized (size) {
                Message message = (Message) queue.poll();
                // Another consumer may have taken the message between the wait and this lock, so
                // the loop keeps picking the highest non-empty queue and, when there is none,
                // waits on the monitor again.
                while (message == null) {
                    queue = this.getUnemptyQueue();
                    if (queue != null) {
                        message = (Message) queue.poll();
                    } else {
                        size.wait();
                    }
                }
                size.decrementAndGet();
                return message;
            }
        }

        return null;
    }

    /**
     * Reads the head of the highest non-empty queue without removing it, without changing the
     * count and without the size lock.
     */
    public Message element() {
        BlockingQueue queue = this.getUnemptyQueue();

        if (queue != null) {
            return (Message) queue.element();
        }

        return null;
    }

    public Message peek() {
        BlockingQueue queue = this.getUnemptyQueue();

        if (queue != null) {
            return (Message) queue.peek();
        }

        return null;
    }

    /**
     * Non-blocking: returns null at once when all queues are empty, and only a message that was
     * actually polled lowers the count.
     */
    public Message poll() {
        BlockingQueue queue = this.getUnemptyQueue();

        if (queue != null) {
            synchronized (size) {
                Message message = (Message) queue.poll();
                if (message != null) {
                    size.decrementAndGet();
                }

                return message;
            }
        }

        return null;
    }

    public Message remove() {
        try {
            return take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void clear() {
        synchronized (size) {
            for (int i = 0; i < queues.length; i++) {
                queues[i].clear();
            }
            // The queues are emptied and the count set to zero under one lock, so no insert lands
            // between the two steps.
            size.set(0);
        }
    }

    /**
     * Checks each element against its priority's queue; an empty collection gives true, and the
     * first missing message ends the scan.
     */
    public boolean containsAll(Collection c) {
        Iterator iter = c.iterator();
        while (iter.hasNext()) {
            Message msg = (Message) iter.next();
            if (!this.contains(msg)) {
                return false;
            }
        }

        return true;
    }

    public boolean isEmpty() {
        // Reads only the counter, which follows changes made through this class rather than the
        // queues themselves.
        return size.get() == 0;
    }

    public boolean removeAll(Collection c) {
        // Removes messages in iteration order and stops with false at the first one not found,
        // leaving earlier removals in place; the monitor is re-entrant, so taking it again in the
        // loop and in remove does not block.
        synchronized (size) {
            Iterator iter = c.iterator();
            while (iter.hasNext()) {
                Message msg = (Message) iter.next();
                synchronized (size) {
                    boolean result = this.remove(msg);
                    if (!result) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    public int size() {
        return size.get();
    }

    private static class TestQueue implements Runnable {
        private final MessagePriorityBlockingQueue queue;
        private final int priority;
        private final StringBuffer buffer;

        public TestQueue(MessagePriorityBlockingQueue queue, int priority, StringBuffer buffer) {
            this.queue = queue;
            this.priority = priority;
            this.buffer = buffer;
        }

        public void run() {
            for (int i = 0; i < 10; i++) {
                Message message = new MessageImpl();
                message.setPriority((short) priority);
                message.addAttribute("MyId", priority + "-" + i);
                // Recording the id and offering it under the buffer's lock keeps the recorded
                // input order the same as the order in which the producers offered.
                synchronized (this.buffer) {
                    this.buffer.append(message.getAttribute("MyId") + ";  ");
                    queue.offer(message);
                }
                try {
                    // Higher priorities pause less, 90 ms for 10, 100 ms for 0 and 110 ms for -10,
                    // so the producers drift apart over their ten messages.
                    Thread.sleep(100 - priority);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Demo: three producers each offer ten messages, and after 150 ms one consumer polls and
     * prints, so the input list can be compared with the output list to see how priority reorders
     * messages.
     */
    public static void main(String[] args) {
        int[] priorities = new int[] { 10, 0, -10 };
        final MessagePriorityBlockingQueue queue = new MessagePriorityBlockingQueue();

        final StringBuffer inBuffer = new StringBuffer();
        for (int i = 0; i < priorities.length; i++) {
            Runnable work = new TestQueue(queue, priorities[i], inBuffer);
            WorkDistributor.getWorkDistributorSingleton().doWork(1, work);
        }
        try {
            Thread.sleep(150);
        } catch (InterruptedException e1) {
        }

        Runnable work = new Runnable() {
            public void run() {
                StringBuffer buffer = new StringBuffer();
                // Makes sixty non-blocking polls for thirty messages; only a poll that returns a
                // message is followed by a 60 ms pause, so empty polls run back to back.
                for (int i = 0; i < 60; i++) {
                    try {
                        System.out.println(queue.toString());
                        Message message = queue.poll();
                        if (message != null) {
                            System.out.println(">> " + message.getAttribute("MyId"));
                            buffer.append(message.getAttribute("MyId") + ";  ");
                            Thread.sleep(60);
                        }
                    } catch (InterruptedException e) {
                        log.error("", e);
                    }
                }

                System.out.println("<--< " + inBuffer.toString());
                System.out.println(">--> " + buffer.toString());
                System.exit(0);
            }
        };

        WorkDistributor.getWorkDistributorSingleton().doWork(1, work);
    }

}
