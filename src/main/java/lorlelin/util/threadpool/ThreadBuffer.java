/*
 * Runs a background scheduler thread that submits targets to named pools, either once or
 * repeatedly at a fixed interval. execute tries to run a target immediately through
 * ThreadPoolManager, then hands repeating or rejected targets to a TargetScheduler. The loop in
 * run submits whatever the scheduler reports as ready, then waits on a Signaler until the earliest
 * next execution time. execute, runNow and terminate signal that Signaler so the loop recomputes
 * its wait straight away. get returns a lazily created shared instance.
 */
package lorlelin.util.threadpool;

import java.util.Vector;

import lorlelin.util.Signaler;

public class ThreadBuffer implements Runnable {
	
	// Target Scheduler
	private TargetScheduler scheduler = null;
	
	// Main Run
	private boolean keepRunning = false;
	private Signaler signaler = null;
		
	// Singleton 
	private static ThreadBuffer threadBuffer = null;
	
	/**
	 * Because the loop thread starts here, any instance gets its own scheduler thread, including
	 * one built directly rather than through get.
	 */
	public ThreadBuffer () {
		this.scheduler = new TargetScheduler();
		this.signaler = new Signaler();

		keepRunning = true;
		new Thread(this).start();
	}
	
	/**
	 * Stops the scheduler and clears the loop flag, then signals so a waiting loop wakes and exits
	 * instead of sleeping for up to 20 seconds.
	 */
	public void terminate() {
		this.scheduler.terminate();
		this.keepRunning = false;
		this.signaler.signal();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ThreadBuffer get() {
		
		if(threadBuffer == null) {
			threadBuffer = new ThreadBuffer();
		}

		return threadBuffer;
	}
	
	public ThreadTarget execute(String threadPoolName, Runnable runnable) {
		return this.execute(threadPoolName, runnable, -1);
	}
	
	/**
	 * Always returns the target handle; a missing pool name, runnable or pool makes it return
	 * before anything is submitted or scheduled.
	 */
	public ThreadTarget execute(String threadPoolName, Runnable runnable , int interval) {
		TimedTarget target = new TimedTarget(threadPoolName, runnable, interval);
		if(target.getThreadPoolName() == null || target.getTarget() == null) {
			return target;
		}
		
		if(!ThreadPoolManager.isPoolExist(target.getThreadPoolName())) {
			return target;
		}
		
		target.internalResetStatus();
		// check if this is a one time execution
		boolean runIt = ThreadPoolManager.runTarget(target);
		// A one-time target (interval 0 or less) that a worker accepted is finished here; a
		// rejected one-time target, or any repeating target, goes on to the scheduler.
		if(runIt && target.getInterval() <= 0) {
			return target;
		}
		
		// Add to Scheduler if we have to
		if(this.scheduler.add(target)) {
			// Signals only when the scheduler accepted the target, so the loop recomputes its wait
			// to include it.
			this.signaler.signal();
		}
		
		return target;
	}
	
	public void runNow() {
		this.signaler.signal();
	}
	
	public long getEarliestNextExecutionTime() {
		return this.scheduler.getEarliestNextExecutionTime();
	}
	
	/**
	 * Has the scheduler collect the due targets, submits each one to its pool, and returns the
	 * earliest next execution time for the loop to wait on.
	 */
	private long runTarget() {
		scheduler.getReadyToExecuteTargets();
		
		Vector targetsToRun = scheduler.getTargetsToRun();
		for(int index = 0; index < targetsToRun.size(); index ++) {
			TimedTarget target = (TimedTarget) targetsToRun.elementAt(index);
			ThreadPoolManager.runTarget(target);
		}
		
		return scheduler.getEarliestNextExecutionTime();
	}

	public void run() {
		
		long earliestNextExecutionTime = Long.MAX_VALUE;
		long waittime = 0;
	
		while(keepRunning) {
			// Any Throwable from a pass is swallowed so the loop keeps running.
			try {
	
				earliestNextExecutionTime = runTarget();
				waittime = earliestNextExecutionTime - System.currentTimeMillis();
				
				// Caps the wait at 20 seconds, so the loop rechecks the scheduler at least that
				// often; for example, a target due in 35000 ms gives a wait of 20000.
				if(waittime > 20000) {
					waittime = 20000;
				}
				
				// A due or overdue time gives a wait of zero or less, and the loop runs again
				// without waiting.
				if(waittime > 0) {
					signaler.waitForSignal(waittime);
				}
			} catch (Throwable t) {
			}
			
		}
		
		System.out.println("Thread Buffer is Done !!!");
	}
	
	public static void main(String[] args) {
		
		String poolname = "TestPool";
		try {
			// A pool of one to two workers, so at most two of the eight targets below can run at
			// once.
			ThreadPoolManager.createPool(poolname, 1, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// interval execution
		int interval = 2000;
		int executionLength = 100;
		// Each target sleeps 100 ms every 2000 ms. Because the interval is positive, all eight
		// reach the scheduler whether or not their immediate run was accepted.
		ThreadTarget targetTest1 = ThreadBuffer.get().execute(poolname, new SleepingTarget(111, executionLength), interval);
		ThreadTarget targetTest2 = ThreadBuffer.get().execute(poolname, new SleepingTarget(222, executionLength), interval);
		ThreadTarget targetTest3 = ThreadBuffer.get().execute(poolname, new SleepingTarget(333, executionLength), interval);
		ThreadTarget targetTest4 = ThreadBuffer.get().execute(poolname, new SleepingTarget(444, executionLength), interval);
		ThreadTarget targetTest5 = ThreadBuffer.get().execute(poolname, new SleepingTarget(555, executionLength), interval);
		ThreadTarget targetTest6 = ThreadBuffer.get().execute(poolname, new SleepingTarget(666, executionLength), interval);
		ThreadTarget targetTest7 = ThreadBuffer.get().execute(poolname, new SleepingTarget(777, executionLength), interval);
		ThreadTarget targetTest8 = ThreadBuffer.get().execute(poolname, new SleepingTarget(888, executionLength), interval);
		
		System.out.println("targetTest1: " + targetTest1.isInPlay());
		System.out.println("targetTest2: " + targetTest2.isInPlay());
		System.out.println("targetTest3: " + targetTest3.isInPlay());
		System.out.println("targetTest4: " + targetTest4.isInPlay());
		System.out.println("targetTest5: " + targetTest5.isInPlay());
		System.out.println("targetTest6: " + targetTest6.isInPlay());
		System.out.println("targetTest7: " + targetTest7.isInPlay());
		System.out.println("targetTest8: " + targetTest8.isInPlay());
	}
}
