package lorlelin.communication.ssocket.client;

import lorlelin.util.Signaler;

/**
 * This class check overall workers and ask the dead worker to be terminated
 */

public class SSocketWorkerMonitor implements Runnable {

    /**
     * The monitor thread starts in the constructor. Once a started wait passes its timeout, the
     * worker is terminated.
     */
    private boolean keepRunning = false;
    private SSocketWorker ssocketWorker = null;
    private Signaler signaler = null;
    
	/**
	 * Constants
	 */
		
	// Marker returned when no wait is pending
	public static final int IS_WAIT_DONE = Integer.MIN_VALUE;
      
    // Timeout of the current wait and the time it started
	private long pollingTimeout = 8888;
    /**
     * This is -1 until the first startWait.
     */
    private long pollingStartTime = -1;
    private boolean isWaitDone = true;
    
	/**
	 * Constructor
     *
     * @param ssocketWorker SSocketWorker
	 */
	public SSocketWorkerMonitor(SSocketWorker ssocketWorker) {
		this.ssocketWorker = ssocketWorker;
		
		signaler = new Signaler();
      
        // Keep running the thread
        keepRunning = true;

		// Create a new thread for the timeout service
		new Thread(this, "SSocketWorkerMonitor").start();
	}
  
    /**
     * Start waiting to detect the dead worker by wait timeout
     *
     * @param timeout time before firing the time-out event
     */
    public synchronized void startWait(long timeout) {
		
		if (keepRunning == false) {
			return;
		}
		isWaitDone = false;
        
        // Timeouts under 8888 ms are raised to 8888, so startWait(500) waits as long as
        // startWait(8888).
        if (timeout < 8888) {
        	pollingTimeout = 8888;
        } else {
        	pollingTimeout = timeout;
        }
		pollingStartTime = System.currentTimeMillis();
		
        // This wakes the run loop so it recomputes the remaining time.
        signaler.signal();
    }
    
    /**
     * Stop waiting
     */
    public synchronized void stopWait() {
        
		if (keepRunning == false) {
			return;
		}
	  	if (isWaitDone == false) {
	  		isWaitDone = true;
        	signaler.signal();
		}
	}
    
    /**
     * Stop monitoring the worker
     */
    public void terminate() {
    	// keepRunning is cleared before signalling, so the woken loop sees false and exits.
    	setKeepRunning(false);
    	signaler.signal(); signaler.signal(); signaler.signal();
	}

    /** 
     * Use this function to set keepRunning variable in order to obtain a secure
     * and running variable.
     *
     * @param keepRunning boolean
     */
    private synchronized void setKeepRunning(boolean keepRunning) {
          this.keepRunning = keepRunning;
    }
    	
	/** 
	 * Use this function to get keepRunning variable in order to obtain a secure
	 * running variable.
	 *
	 * @return boolean
	 */
	private synchronized boolean isKeepRunning() {
		return keepRunning;
	}
	
	
	/** 
	 * Evaluate the next time to wait
	 *
	 * @return long the next time gap the service has to wait
	 */
	private synchronized long getWaitTime() {
  	
		// Protected by lock
  	if (isWaitDone) {
  		return IS_WAIT_DONE;
  	}
    	// This is the remaining time in ms. For example, a 9000 ms timeout started 8500 ms ago
    	// leaves 500.
    	return pollingTimeout - (System.currentTimeMillis() - pollingStartTime);
  }
  
  /** 
   * Notify the worker that the waiting for reply has timeout
   */
  private void notifyWorker() {
	  
	  // The wait is marked done first, so the next loop iteration blocks instead of notifying
	  // again.
	  setIsWaitDoneL();

	  System.out.println("SSocketWorkerMonitor: notify notify notify 1");
	  // The worker may be null, as in main, in which case only the wait state changes.
	  if (ssocketWorker != null) {
		  ssocketWorker.terminate();
	  }
	  System.out.println("SSocketWorkerMonitor: notify notify notify 2");
  }

	/**
	 * Set if the wait has done
	 *
	 */
	private synchronized void setIsWaitDoneL() {
  	if (isWaitDone) {
  		return;
  	}
	  	isWaitDone = true;
	}

 /** 
  * Start running the service
  */
  public void run() {
	  
      while (isKeepRunning()) {
        
        // Get next time to wait
        long waitTime = getWaitTime();        
        
        // Nothing to wait for
        if (waitTime == IS_WAIT_DONE) {
      	  signaler.waitForSignal();
      	  continue;
        }
        // request timeout without caring of schedule
        else if (waitTime > 1000) {
          // Only waits of more than 1 s are slept. At 1000 ms or less, including negative values,
          // the worker is treated as timed out. So an 8888 ms timeout fires after about 7888 ms.
          signaler.waitForSignal(waitTime);
          continue;
        }

        // Timeout -> notify the thread
        System.out.println(" www www www SSocketWorkerMonitor (NOTIFY - TIMEOUT)");
        notifyWorker();
        System.out.println(" www www www SSocketWorkerMonitor (NOTIFY - TIMEOUT - DONE)");
      } // end while

      System.out.println(" www www www SSocketWorkerMonitor (TERMINATE)");
  }
  
  public static void main(String args[]) {
	  
	  // A null worker lets the timing be exercised without terminating anything.
	  SSocketWorkerMonitor mon = new SSocketWorkerMonitor(null);
	  
	  for (int i=0; i<3; i++) {
		  
		  System.out.println("   start wait @ *:  " + i);
		  mon.startWait(9000);
		  try {
			  Thread.currentThread().sleep(6000);
		  } catch (Exception e) {
		  }

		  System.out.println("   start wait @ **:  " + i);
		  mon.startWait(500);
		  try {
			  Thread.currentThread().sleep(3000);
		  } catch (Exception e) {
		  }
		  
        try { Thread.currentThread().sleep(7000); } catch (Exception e) { }
	  }
	  
	  System.out.println("   terminate wait:  ");
	  mon.terminate();
  }
}
