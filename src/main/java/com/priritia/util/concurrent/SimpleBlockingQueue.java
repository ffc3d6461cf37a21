/*
 * A bounded, thread-safe FIFO queue built on a LinkedList that one ReentrantLock guards, with two
 * conditions. Producers wait on notFull while the size has reached poolSize and signal notEmpty
 * after adding. Consumers wait on notEmpty while the queue is empty and signal notFull after
 * removing. Every public method, including plain reads such as size and contains, takes the same
 * lock around the list. Timed waits recompute the remaining nanoseconds from a fixed deadline
 * after each wakeup, and an interrupted waiter passes its signal on before rethrowing. A main
 * method runs two producers and one consumer against a capacity of 10 as a manual demonstration.
 */
package com.priritia.util.concurrent;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.AbstractQueue;
import edu.emory.mathcs.backport.java.util.LinkedList;
import edu.emory.mathcs.backport.java.util.Queue;
import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.helpers.Utils;
import edu.emory.mathcs.backport.java.util.concurrent.locks.Condition;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;

public class SimpleBlockingQueue extends AbstractQueue implements BlockingQueue {

    private final static Logger log = LoggerFactory.getLogger(SimpleBlockingQueue.class);
    /**
     * The backing list is touched only while lock is held, and it never holds null because offer,
     * timed offer and put all reject null before inserting.
     */
    private final Queue queue;
    /**
     * This is the capacity, and it is never changed after construction; the no-argument
     * constructor passes Integer.MAX_VALUE.
     */
    private final int poolSize;
    private final ReentrantLock lock;
    /**
     * Consumers wait on this condition while the list is empty; every insert signals it.
     */
    private final Condition notEmpty;
    /**
     * Producers wait on this condition while the size has reached poolSize; every successful
     * removal signals it.
     */
    private final Condition notFull;

    public SimpleBlockingQueue() {
        this(Integer.MAX_VALUE);
    }

    public SimpleBlockingQueue(int poolSize) {
        this(poolSize, false);
    }

    public SimpleBlockingQueue(int poolSize, boolean fair) {
        // Zero or a negative capacity is rejected, so every queue can hold at least one element.
        if (poolSize <= 0) {
            throw new IllegalArgumentException("Pool size must greate than 0!");
        }
        this.poolSize = poolSize;
        queue = new LinkedList();
        // With fair set to true, the lock is granted to waiting threads in roughly arrival order
        // instead of allowing barging.
        lock = new ReentrantLock(fair);
        notEmpty = lock.newCondition();
        notFull = lock.newCondition();
    }

    public boolean contains(Object o) {
        // Null is never stored, so it is answered without taking the lock.
        if (o == null) {
            return false;
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return queue.contains(o);
        } finally {
            lock.unlock();
        }
    }

    public int drainTo(Collection c) {
        if (c == null) {
            throw new NullPointerException();
        }
        // Draining into itself is refused because the iteration would also be adding to the list
        // it walks.
        if (c == this) {
            throw new IllegalArgumentException();
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int count = 0;
            // Elements move in FIFO order, and each is removed from the backing list before c.add
            // runs; the whole move happens while the lock is held.
            for (Iterator iterator = queue.iterator(); iterator.hasNext();) {
                count++;
                Object object = iterator.next();
                iterator.remove();
                c.add(object);
            }
            if (count > 0) {
                // signalAll is used because several slots may have freed, so every blocked
                // producer gets to recheck the size.
                notFull.signalAll();
            }
            return count;
        } finally {
            lock.unlock();
        }
    }

    public int drainTo(Collection c, int maxElements) {
        if (c == null) {
            throw new NullPointerException();
        }
        if (c == this) {
            throw new IllegalArgumentException();
        }
        // A non-positive limit returns 0 without taking the lock.
        if (maxElements <= 0) {
            return 0;
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int count = 0;
            for (Iterator iterator = queue.iterator(); iterator.hasNext();) {
                // The limit is checked before next(), so with 5 elements queued and maxElements 3,
                // exactly 3 move and the last 2 stay at the head.
                if (count >= maxElements) {
                    break;
                }
                count++;
                Object object = iterator.next();
                iterator.remove();
                c.add(object);
            }
            if (count > 0) {
                notFull.signalAll();
            }
            return count;
        } finally {
            lock.unlock();
        }
    }

    public boolean offer(Object e) {
        if (e == null) {
            throw new NullPointerException();
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // This offer does not block: it returns false at once when the size has reached
            // poolSize.
            if (poolSize <= queue.size()) {
                return false;
            } else {
                boolean flag = queue.offer(e);
                if (flag) {
                    // Only one consumer is woken, since one new element can satisfy only one
                    // taker.
                    notEmpty.signal();
                    return true;
                }
                return false;
            }

        } finally {
            lock.unlock();
        }
    }

    public boolean offer(Object e, long timeout, TimeUnit unit) throws InterruptedException {
        if (e == null) {
            throw new NullPointerException();
        }
        // The timeout is converted once, so a zero or negative timeout makes a full queue return
        // false without waiting.
        long nanos = unit.toNanos(timeout);
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            // The deadline is fixed up front so an early wakeup does not restart the full wait;
            // for example, with a 500 ms timeout and a wakeup after 200 ms with the queue still
            // full, nanos becomes about 300 ms.
            long deadline = Utils.nanoTime() + nanos;
            for (;;) {
                if (poolSize <= queue.size()) {
                    if (nanos <= 0) {
                        return false;
                    }
                    try {
                        notFull.await(nanos, TimeUnit.NANOSECONDS);
                        nanos = deadline - Utils.nanoTime(); // remaining timeout
                    } catch (InterruptedException ie) {
                        notFull.signal(); // propagate to non-interrupted thread
                        throw ie;
                    }
                } else {
                    boolean result = queue.offer(e);
                    if (result) {
                        notEmpty.signal();
                    }
                    return result;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Each pass tries poll before it checks the remaining time, so a zero timeout still returns an
     * element that is already available.
     */
    public Object poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            long startNano = Utils.nanoTime();
            long deadline = startNano + nanos;
            for (;;) {
                Object x = queue.poll();
                if (x != null) {
                    notFull.signal();
                    // The elapsed time is in milliseconds, while the right side is the raw timeout
                    // argument plus 1000; for a 2000 ms timeout, a warning is logged once the call
                    // has taken more than 3000 ms.
                    long realTimeout = TimeUnit.NANOSECONDS.toMillis(Utils.nanoTime() - startNano);
                    if (realTimeout > timeout + 1000) {
                        log.warn("!!!  realTimeout=" + realTimeout + " > timeout=" + timeout + "  !!!");
                    }
                    return x;
                }
                // When the deadline has passed and nothing is available, the method returns null
                // after the same slow-call check.
                if (nanos <= 0) {
                    long realTimeout = TimeUnit.NANOSECONDS.toMillis(Utils.nanoTime() - startNano);
                    if (realTimeout > timeout + 1000) {
                        log.warn("!!!  realTimeout=" + realTimeout + " > timeout=" + timeout + "  !!!");
                    }
                    return null;
                }
                try {
                    notEmpty.await(nanos, TimeUnit.NANOSECONDS);
                    nanos = deadline - Utils.nanoTime();
                } catch (InterruptedException ie) {
                    notEmpty.signal(); // propagate to non-interrupted thread
                    throw ie;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void put(Object e) throws InterruptedException {
        if (e == null) {
            throw new NullPointerException();
        }
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            try {
                // The loop rechecks after each wakeup because another producer may have taken the
                // freed slot first. Equality is enough here because every insert path stops at
                // poolSize, so the size never exceeds it.
                while (poolSize == queue.size()) {
                    notFull.await();
                }
            } catch (InterruptedException ie) {
                notFull.signal(); // propagate to non-interrupted thread
                throw ie;
            }
            // add cannot hit the capacity here, since the size was checked under this same lock
            // hold.
            queue.add(e);
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    public int remainingCapacity() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // For the no-argument queue, this is Integer.MAX_VALUE minus the current size.
            return poolSize - queue.size();
        } finally {
            lock.unlock();
        }
    }

    public boolean remove(Object o) {
        if (o == null) {
            return false;
        }
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Only the first equal element is removed, which frees one slot, so a single producer
            // is signalled.
            boolean result = queue.remove(o);
            if (result) {
                notFull.signal();
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    public Object take() throws InterruptedException {
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            try {
                // The loop guards against spurious wakeups and against another consumer taking the
                // element first.
                while (queue.size() == 0)
                    notEmpty.await();
            } catch (InterruptedException ie) {
                notEmpty.signal(); // propagate to non-interrupted thread
                throw ie;
            }
            Object x = queue.poll();
            if (x != null) {
                notFull.signal();
            }
            return x;
        } finally {
            lock.unlock();
        }
    }

    public Object element() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // element throws NoSuchElementException on an empty list, while peek returns null;
            // neither removes anything or signals.
            return queue.element();
        } finally {
            lock.unlock();
        }
    }

    public Object peek() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return queue.peek();
        } finally {
            lock.unlock();
        }
    }

    public Object poll() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // A null result means the list was empty, since elements are never null; only a real
            // removal signals a producer.
            Object x = queue.poll();
            if (x != null) {
                notFull.signal();
            }
            return x;
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            queue.clear();
            // signalAll is used because any number of producers may now proceed.
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public boolean containsAll(Collection c) {
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return queue.containsAll(c);
        } finally {
            lock.unlock();
        }
    }

    public boolean removeAll(Collection c) {
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Producers are signalled only when at least one element was actually removed.
            boolean result = queue.removeAll(c);
            if (result) {
                notFull.signalAll();
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    public boolean retainAll(Collection c) {
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Like removeAll, this wakes every producer only if the list shrank.
            boolean result = queue.retainAll(c);
            if (result) {
                notFull.signalAll();
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return queue.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    public Iterator iterator() {
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // The iterator walks a snapshot copied under the lock, so it never sees later changes,
            // and its remove affects only the copy.
            Queue clone = new LinkedList(queue);
            return clone.iterator();
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return queue.size();
        } finally {
            lock.unlock();
        }
    }

    public Object[] toArray() {
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return queue.toArray();
        } finally {
            lock.unlock();
        }
    }

    public Object[] toArray(Object[] a) {
        Queue queue = this.queue;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return queue.toArray(a);
        } finally {
            lock.unlock();
        }
    }


    public static void main(String[] args) {
        // The capacity of 10 lets the two producers fill the queue during the 800 ms before the
        // consumer starts.
        final BlockingQueue testQueue = new SimpleBlockingQueue(10);
        // Each producer sends this sentinel once, and the consumer stops after seeing it twice.
        final String last = "last";
        System.out.println("TEST " + testQueue.getClass().getName());
        Runnable putWork = new Runnable() {
            public void run() {
                for (int i = 0; i < 20; i++) {
                    try {
                        testQueue.put(i + "-put-" + System.currentTimeMillis());
                        Thread.sleep(80);
                    } catch (InterruptedException ignore) {
                    }
                }
                try {
                    testQueue.put(last);
                } catch (InterruptedException ignore) {
                }
            }
        };
        Runnable offerWork = new Runnable() {
            public void run() {
                for (int i = 0; i < 80; i++) {
                    try {
                        // The offer result is ignored, so items offered while the queue holds 10
                        // are dropped, whereas put waits for room.
                        testQueue.offer(i + "-offer-" + System.currentTimeMillis());
                        Thread.sleep(50);
                    } catch (InterruptedException ignore) {
                    }
                }
                try {
                    testQueue.put(last);
                } catch (InterruptedException ignore) {
                }
            }
        };
        Runnable takeWork = new Runnable() {
            public void run() {
                int lastCount = 0;
                while (lastCount < 2) {
                    try {
                        int size;
                        String info;
                        // This block uses the object monitor, which the queue's own methods do not
                        // take, so it only keeps other code synchronized on testQueue from running
                        // between size and take.
                        synchronized (testQueue) {
                            size = testQueue.size();
                            info = (String) testQueue.take();
                        }
                        if (last.equals(info)) {
                            lastCount++;
                        }
                        PrintStream out = System.out;
                        // Items from put are printed to stderr and offered items to stdout, which
                        // makes the two producers easy to tell apart.
                        if (info.indexOf("put") >= 0) {
                            out = System.err;
                        }
                        out.println(size + " <--> " + info);
                        Thread.sleep(40);
                    } catch (InterruptedException ignore) {
                    }
                }
                // System.exit ends the whole JVM, because the pooled worker threads would
                // otherwise keep running.
                System.exit(0);
            }
        };
        WorkDistributor.getWorkDistributorSingleton().doWork(1, offerWork);
        WorkDistributor.getWorkDistributorSingleton().doWork(1, putWork);
        try {
            Thread.sleep(800);
        } catch (InterruptedException ignore) {
        }
        // The consumer starts last, after the sleep, so the printed sizes show a full queue being
        // drained.
        WorkDistributor.getWorkDistributorSingleton().doWork(1, takeWork);
    }


}
