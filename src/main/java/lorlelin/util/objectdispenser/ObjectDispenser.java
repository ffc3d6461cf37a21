package lorlelin.util.objectdispenser;

import java.util.Vector;

import lorlelin.util.CurrentTime;
import lorlelin.util.ThreadUtil;
import lorlelin.util.Signaler;
import lorlelin.util.threadpool.ThreadBuffer;
import lorlelin.util.threadpool.ThreadTarget;

/**
 * An object dispenser will hold a list of objects and a list of listeners. The
 * listeners will listen to the object dispenser, and the dispenser will dispense
 * the pending objects to each of the listeners as they become available.
 */
public class ObjectDispenser implements Runnable {

  protected Vector objects = null;
  private Vector objectListeners = null;
  //False when the object is created.
  //  Becomes true when terminate is called. The dispenser is dead and useless after that.
  private boolean isTerminate = false; 
  private boolean keepRunning = false;
  private Signaler signaler = null;
  private  String threadPoolName = null;
  /**
   * Without a pool name, a dedicated thread runs run() and waits on signaler when the queue is
   * empty. With a pool name, a pool thread runs run() until the queue drains and then returns.
   */
  boolean isUsingThreadPool = false;
  private ThreadTarget target = null;
  /**
   * A pool run checks this often, in ms, whether the pool is saturated. If it is, the run gives up
   * its thread and retries 3000 ms later.
   */
  private static final int    MONITOR_TIME_OUT = 20000; //interval between checks whether all pool threads are in use
  /**
   * Values of 0 or less mean no delay, because run() only sleeps when this is above 0.
   */
  private int delayedDistribution = -1; //delay before distributing next object (in milliseconds).
  private boolean isOnlyDispenseLastestObject = false; 

  public ObjectDispenser() {
    init(null);
  }
  public ObjectDispenser(String threadPoolName) {
    init(threadPoolName);
  }
  public synchronized int getDelayedDistribution() {
    return delayedDistribution;
  }
  public synchronized void setDelayedDistribution(int delayedDistribution) {
    this.delayedDistribution = delayedDistribution;
  }  
  public void setOnlyDispenseLastestObject( boolean onlyDispenseLastestObjectL) {
    isOnlyDispenseLastestObject = onlyDispenseLastestObjectL;
  }


  private void init(String threadPoolNameL) {
    threadPoolName = threadPoolNameL;  //When poolname is null, not using a thread pool
    isUsingThreadPool = (threadPoolName != null);
    //Guess some initial size for the vector. It will resize if the used space exceeds the capacity.
    objects = new Vector(16, 16);
    objectListeners = new Vector(4, 4);
    // Must be true before the dedicated thread starts, or its loop would exit at once.
    setKeepRunning(true);
    if (!isUsingThreadPool) { 
      signaler = new Signaler();
      Thread t = new Thread(this);
      t.start();
    }   
  }
  
  private synchronized boolean isKeepRunning() {
    return keepRunning;
  }
  private synchronized void setKeepRunning(boolean status) {
    keepRunning = status;
  }
  /**
   * @return Returns true if this object dispenser has already been terminated.
   */
  public synchronized boolean isTerminate() {
    return isTerminate;
  }
  /**
   * Stops the run method and clears the queue and listener list.
   */
  public synchronized void terminate() {
    // keepRunning is cleared before signaling so the woken thread leaves its loop instead of
    // waiting again. isTerminate makes later addObject and addListener calls no-ops.
    setKeepRunning(false);
    isTerminate = true;
    objects.removeAllElements();
    objectListeners.removeAllElements();
    if (signaler != null) {
      signaler.signal();
    }
  }

  /**
   * Asks the thread pool to call dispenseNow after the given delay.
   */

  private synchronized void dispenseLater(int delay){
    // Goes through dispenseNow, so a new pool run starts only if none is in play when the delay
    // expires.
    Runnable runner = new Runnable() {
      public void run() {
        dispenseNow();
      }
      };
      lorlelin.util.threadpool.ThreadPoolManager.requestDelayedExecution(threadPoolName, 
                  runner,
                  delay);
 }
    
  /**
   * Wakes up the dispenser thread, or requests a pool thread to run the
   * dispenser if none is currently running it.
   */

  private synchronized void dispenseNow() { 
    if (!isUsingThreadPool) { //WE WILL RUN ON THE DISPENSER MAIN THREAD
      signaler.signal();
    } else {
      // At most one pool run at a time. A new one is requested only when there is no handle or the
      // last one is not in play.
      if (target == null || !target.isInPlay()) {
        target = ThreadBuffer.get().execute(threadPoolName, this, -1);
      }
    }
  }

  /**
   * Add an object to this.
   */
  public synchronized void addObject(Object object) {
    if (object == null) {
      return;
    }
    if (isTerminate) {
      return;
    }
    // In latest-only mode at most one object is pending, and a newer one replaces it.
    if (isOnlyDispenseLastestObject) {
      objects.removeAllElements();
    }
    objects.addElement(object);
    dispenseNow();
  }
  /**
   * Returns the leading pending object, or null when there is none.
   */
  private synchronized Object getNextPendingObject() {
    if (objects.size() == 0) {
      return null;
    }
    // Example: queue [A, B, C] becomes [C] and C is returned. The returned head stays queued until
    // run() removes it after distribution.
    if (isOnlyDispenseLastestObject ) {
      if ( objects.size() > 1) {
        Object lastObject = objects.elementAt(objects.size()-1);
        objects.removeAllElements();
        objects.addElement(lastObject);
      }      
    }
    return objects.elementAt(0);
  }
   /**
    * Removes the first pending object equal to the specified object. If no
    * pending object is equal to it, nothing is removed.
    * 
    * @param object The object to remove
    * @return the number of objects still pending
    */
  protected synchronized int removeObject(Object object) {
    if (object == null) {
      return objects.size();
    }
    for (int i = 0; i < objects.size(); i++) {
      if (objects.elementAt(i).equals(object)) {
        objects.removeElementAt(i);
        break;
      }
    }
    if (objects.size() == 0) {
      if (target != null) {
        target.terminate();
      }
      target = null;
    }
    return objects.size();
  }

  /**
   * Add a listener.
   */
  public synchronized void addListener(ObjectDispenserListener objectDispenserListener) {
    if (objectDispenserListener == null) {
      return;
    }
    if (isTerminate) {
      return;
    }
    objectListeners.addElement(objectDispenserListener);
  }
  /**
   * Remove a listener
   */
  public synchronized void removeListener(ObjectDispenserListener objectDispenserListener) {
    if (objectDispenserListener == null) {
      return;
    }
    for (int i = 0; i < objectListeners.size(); i++) {
      if (objectListeners.elementAt(i).equals(objectDispenserListener)) {
        objectListeners.removeElementAt(i);
        break;
      }
    }
  }

  /**
   * Remove all objectDispenser listeners
   */
  public synchronized void removeAllListeners() {
    objectListeners.removeAllElements();
  }
  /**
   * Gets the current number of object that are pending.
   */
  public synchronized int getObjectCount() {
    return objects.size();
  }

  /**
   * Call the getObject() on all the listeners, with the given object.
   */
  private void distributeObject(Object object) {
    ObjectDispenserListener objectDispenserListener;
    // Listeners are called in registration order on the dispensing thread. An exception from one
    // is logged and the rest still get the object.
    for (int i = 0; i < objectListeners.size(); i++) {
      objectDispenserListener = (ObjectDispenserListener) objectListeners.elementAt(i);
      if (objectDispenserListener != null) {
        try {
          objectDispenserListener.getObject(object);
        } catch (Exception e) {
          System.out.println("Error in distributeObject (ObjectDispenser): "+e);
        }
      }
    }
  }


  //
  // Thread
  //

  public void run() {
    // Reset per run() invocation, so a pool run checks for saturation only after 20 s of
    // continuous dispensing.
    long monitorStartTime = CurrentTime.get();
    Object nextPendingObject = null;
    int pendingObjectCount = 0;
    int waitTime = 0;
    while (isKeepRunning()) {
      try {
        // Removes the object distributed in the previous pass; the first pass passes null. The
        // head stays queued while listeners run, so getObjectCount includes it.
        pendingObjectCount = removeObject(nextPendingObject);
        nextPendingObject = null;
        if (pendingObjectCount == 0) { 
          if (!isUsingThreadPool) { //WAIT IN THE DISPENSER MAIN THREAD
            signaler.waitForSignal();
          } else {
            return;
          }
        } else {
          //distribute on this thread if timeSinceLastThreadFind < MONITOR_TIME_OUT
          if (isUsingThreadPool) {
            if ((CurrentTime.get() - monitorStartTime) > MONITOR_TIME_OUT) {
              //reset elapsed time indicator
              monitorStartTime = CurrentTime.get();
              if (lorlelin.util.threadpool.ThreadPoolManager.areAllThreadsInUse (threadPoolName)) {
                // The pool is busy, so this run returns and another is asked for after 3000 ms.
                dispenseLater(3000);
                return;
              }
            }
          } //end if isUsingThreadPool
          waitTime = getDelayedDistribution() ;
          if (waitTime > 0) {
            ThreadUtil.snore(waitTime);
          }
          // Null if terminate cleared the queue during the delay.
          nextPendingObject = getNextPendingObject();
          if (nextPendingObject != null) {
            distributeObject(nextPendingObject);
          }
        }
      } catch (Exception e) {
        System.out.println("Error in the Run of ObjectDispenser: "+e);
      }
    }
  }
}
