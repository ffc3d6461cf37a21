/*
 * Holds delayed file action batches from every DelaySimulator in one shared, time-ordered queue
 * and delivers each batch once its wake-up time has passed. Adding a batch inserts a
 * FileActionDelayer under the set's lock, wakes any waiting worker, then makes sure a worker is
 * running. The worker takes the earliest entry, waits out its remaining delay and hands it back to
 * its simulator. It ends when the queue empties, and the next add starts a new worker.
 */
package com.priritia.fileSystem.implementations.a;

import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

class FileActionQueueManager {
    
    private static Logger logger = 
        LoggerFactory.getLogger(FileActionQueueManager.class);
    
    /**
     * Sorted by wake-up time through FileActionDelayer.compareTo. This set is also the wait/notify
     * monitor that guards its contents and the worker's flag.
     */
    private final SortedSet fileActionQueue = new TreeSet();
    private static FileActionQueueManager  fileActionQueueManager = new FileActionQueueManager();
    private boolean threadRunning = false;
    
    private FileActionQueueManager() {
        // locallyVisibleOnly
    }
    
    static FileActionQueueManager getInstance() {
        return fileActionQueueManager;
    }
    
    private void  startThread() {
        synchronized (fileActionQueue) {
            if (threadRunning) {
                // we're already running.
                return;
            }
            
            Runnable work = new Runnable() {
                public void run() {
                    process();
                }
            };

            threadRunning = true;
            WorkDistributor.getWorkDistributorSingleton().doWork(
                2, work);
        }
    }
    
    synchronized void stopThread() {
        threadRunning = false;
    }
    
    private void process() {
        while (true) {
            try {
                FileActionDelayer delayer = null;
                synchronized (fileActionQueue) {
                    // The flag is cleared inside the same lock that adds use. So an add either
                    // lands before this check and gets processed, or its later startThread call
                    // sees false and starts a fresh worker.
                    if (fileActionQueue.size() <= 0) {
                        threadRunning = false;
                        break;
                    }
                    
                    delayer = (FileActionDelayer)fileActionQueue.first();
                    long sleepTime = delayer.getWakeUpTimeMs() - 
                        System.currentTimeMillis();
                    // wait releases the lock, so an earlier entry added meanwhile wakes this
                    // worker through notifyAll. For example, with a wake-up time of 1500 and now
                    // at 1200, the worker waits at most 300 ms.
                    if (sleepTime > 0) {
                        // wait until it's time to wake up, or something with
                        // an earlier time is entered into the queue.
                        fileActionQueue.wait(sleepTime);
                    }
                
                    // Checked again because the wait can end early. If the entry is not yet due it
                    // stays queued, and the loop re-reads the earliest entry, which may now be a
                    // different one.
                    if (System.currentTimeMillis() >= 
                        delayer.getWakeUpTimeMs()) {
                        // remove it and continue out.  We're done.
                        fileActionQueue.remove(delayer);
                    }
                    else {
                        delayer = null;
                    }
                }
                
                // Delivery happens outside the lock so slow sends do not block adds, and a failure
                // is logged without stopping the worker.
                if (delayer != null) {
                    try {
                        delayer.sendFileActionList();
                    } catch (Exception e) {
                        logger.error("Failed while sending file actions.",
                            e);
                    }
                }
                
            } catch (InterruptedException e) {
                // An interrupt ends this worker and clears the flag so the next add can start
                // another. Other exceptions are logged and the loop continues.
                logger.error(e);
                threadRunning = false;
                break;
            } catch (Exception e) {
                logger.error(e);
            }
        }
        
    }
    
    private void addFileActionDelayer(FileActionDelayer delayer) {
        synchronized (fileActionQueue) {
            // compareTo returns 0 for equal wake-up times, so the TreeSet would treat a second
            // batch with the same time as a duplicate and drop it. Bumping keeps both: 1000
            // becomes 1001, or 1002 if 1001 is taken.
            while (fileActionQueue.contains(delayer)) {
                // bump up the wakeup time by 1 ms.
                delayer.setWakeUpTime(
                    delayer.getWakeUpTimeMs() + 1);
            }
            fileActionQueue.add(delayer);
            fileActionQueue.notifyAll();
        }
        
        startThread();
    }
    
    void addRequestList(DelaySimulator fileSystem, List list, long timeMs) {
        addFileActionDelayer(new FileActionDelayer(
            fileSystem, list, timeMs, false));
    }
    
    void addResponseList(DelaySimulator fileSystem, List list, long timeMs) {
        addFileActionDelayer(new FileActionDelayer(
            fileSystem, list, timeMs, true));
    }
    
    private class FileActionDelayer implements Comparable {
        
        private boolean toListeners = false;
        private List fileActionList = null;
        private DelaySimulator delaySimulator = null;
        private long wakeUpTime = 0;
        
        private FileActionDelayer(DelaySimulator fileSystem, List fileActionList,
            long milliseconds, boolean toListeners) {
            this.toListeners = toListeners;
            this.delaySimulator = fileSystem;
            this.fileActionList = fileActionList;
            this.wakeUpTime = System.currentTimeMillis() + milliseconds;
        }
        
        private long getWakeUpTimeMs() {
            return this.wakeUpTime;
        }
        
        private void setWakeUpTime(long wakeUpTimeMs) {
            this.wakeUpTime = wakeUpTimeMs;
        }

        private void sendFileActionList() {
            if (this.fileActionList == null || 
                this.fileActionList.size() == 0 ||
                delaySimulator == null) {
                return;
            }

            // Batches from addResponseList go up to the simulator's listeners. Batches from
            // addRequestList go down to the decorated file system.
            if (toListeners) {
                delaySimulator.sendToUpperLevel(fileActionList);
            }
            else {
                delaySimulator.sendToLowerLevel(fileActionList);
            }
            
        }
        
        public int compareTo(Object o) {
            FileActionDelayer otherDelayer = (FileActionDelayer)o;
            if (this.wakeUpTime > otherDelayer.wakeUpTime) {
                return 1;
            }
            else if (this.wakeUpTime == otherDelayer.wakeUpTime) {
                return 0;
            }
            else {
                return -1;
            }
        }
        
    }
}
