/*
 * Pool thread that runs one TimedTarget at a time. executeTarget claims an idle worker and signals
 * it; run wakes, executes the target's runnable, then releases the worker and stamps its last
 * access time.
 */
package lorlelin.util.threadpool;

import lorlelin.util.Signaler;

public class WorkerThread extends Thread {

	// loop signal
	private boolean inUse = false;
	private boolean keepRunning = false;
	private long lastAccessTime = 0;
	private Signaler signaler = null;

	// target
	private TimedTarget runTarget = null;

    public WorkerThread() {
	    super();
    }

    public WorkerThread(String name) {
	    super(name);
    }

    /**
     * Must be called once before executeTarget, which relies on the signaler created here.
     */
    public void init() {
		signaler = new Signaler();
		inUse = false;
		keepRunning = true;
		this.start();
    }
    
   public synchronized boolean isInUse() { return inUse;}
    public synchronized long getLastAccessTime() { return lastAccessTime;}
    
    // execute target
    public  synchronized boolean executeTarget(TimedTarget target) {
		if(target == null) {
			return false;
		}
		
		// Accepts only when idle and not terminated; inUse is set under the lock, so two callers
		// cannot both claim this worker.
		if(!inUse && keepRunning) {
			inUse = true;
			runTarget = target;
			runTarget.internalStartRun();
			signaler.signal();
			
			return true;	// Borrowed
		}
		
		return false;		// Discarded
    }

    // release thread from service
    private void release() {
		TimedTarget target = this.processRelease();
		if(target!= null) {
		    // Called after the synchronized release has ended, when the worker already reports
		    // idle.
		    target.internalFinishRun();
		}
    }
    
    private synchronized TimedTarget processRelease() {
	    this.inUse = false;
		this.lastAccessTime = System.currentTimeMillis();
		
		TimedTarget target = runTarget;
	    runTarget = null;

	    return target;
    }

    public void run() {
		while(keepRunning) {
			try {
			    // waiting for available target to run
			    signaler.waitForSignal();
				// A wake from terminate finds no target and goes straight to release.
				if(inUse && runTarget != null) {
					runTarget.getTarget().run();
				}
			} catch (Exception e) {
				System.out.println("Error in running threadworker tatget: + " + e);
				e.printStackTrace();
			} 
				
			// Runs after every wake, even when the target threw an Exception.
			this.release();
		}
    }
    
    public void terminate() {
    	this.keepRunning = false;
		signaler.signal();
    }
}
