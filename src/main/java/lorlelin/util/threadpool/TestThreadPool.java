/*
 * Manual exercise of ThreadPoolManager. The constructor creates two named pools of 5 to 16
 * workers, and startTest submits this same object fifteen times, alternating between the pools.
 * Each submission prints whether the pool accepted it and the milliseconds since the batch
 * started. Each run prints its own call number and elapsed time, then blocks for three seconds to
 * simulate work. After a long pause the pools are terminated, and two more submissions show what
 * happens once no pool is registered.
 */
package lorlelin.util.threadpool;

public class TestThreadPool implements  Runnable{
	private final String THREAD_POOL_NAME1 = "MyGoodThreadPool1" ;
	private final String THREAD_POOL_NAME2 = "MyGoodThreadPool2" ;
	// for test only
	private int count = 0;
	
	long now = 0;
	
	public TestThreadPool() {
		try {
			// createPool throws if the name already exists or the sizes fail validation (either
			// below 1, or minimum above maximum); the error is only printed, so later submissions
			// to that name return false.
			ThreadPoolManager.createPool(THREAD_POOL_NAME1, 5, 16);
			ThreadPoolManager.createPool(THREAD_POOL_NAME2, 5, 16);
		} catch (Exception e) {
			System.out.println("Error in creating pool: " + e);
		}
	}
	
	// for test only
	public void run() {
		// Every submission runs this one instance, so count is shared by all workers running it;
		// the local copy is the number this call prints.
		this.count++;
		final int localCount = this.count;
		
		System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: TestRunMethod " + localCount + " = " + (System.currentTimeMillis() - now));
		// simulate a heavy job
		try {
			java.lang.Thread.sleep(3000);
		} catch (Exception e) {
			System.out.println("Error in seeeeeep: " + e);
		}
	}
	
	// for test only
	public void startTest() {
		
		// The loop body runs exactly once.
		for(int i = 0; i < 1; i++) {
			
			try {
				// Waits six seconds before the first submission.
				java.lang.Thread.sleep(6000);
				
				// Start of the batch; both the submission lines and run measure elapsed
				// milliseconds from here.
				now = System.currentTimeMillis();

				// runTarget does not wait for the job: it returns true once an idle or newly
				// created worker takes it. Pool 1 gets eight jobs and pool 2 gets seven, both
				// under the maximum of 16, so workers beyond the first five are created on demand.
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME1, this) + " :: " + (System.currentTimeMillis() - now));
				
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME2, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME1, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME2, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME1, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME2, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME1, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME2, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME1, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME2, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME1, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME2, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME1, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME2, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME1, this) + " :: " + (System.currentTimeMillis() - now));
				
				// Fifty seconds is far longer than the three-second jobs, so every accepted job
				// has had time to finish before shutdown.
				java.lang.Thread.sleep(50000);
				
				System.out.println("Exiting Exiting Exiting Exiting Exiting 1");
				// Removes pool 1 from the registry and stops its workers.
				ThreadPoolManager.terminatePool(THREAD_POOL_NAME1);
				// Stops the remaining pool 2 and empties the registry.
				ThreadPoolManager.terminateAllPool();
				// Pool 2 is no longer registered, so this finds nothing and returns without
				// effect.
				ThreadPoolManager.terminatePool(THREAD_POOL_NAME2);
				System.out.println("Exiting Exiting Exiting Exiting Exiting 2");
				// With no pools left, both of these submissions print false.
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME1, this) + " :: " + (System.currentTimeMillis() - now));
				System.out.println("RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN: " + ThreadPoolManager.runTarget(THREAD_POOL_NAME2, this) + " :: " + (System.currentTimeMillis() - now));
				
			} catch (Exception e) {
				System.out.println("Error in seeeeeep: " + e);
			}
		}	
		
		System.out.println("Bye Bye Bye ...");		
	}
	
	/**
	 * Creates the pools, then runs the whole test on the main thread.
	 */
	public static void main(String[] arg) {
		TestThreadPool ttp = new TestThreadPool();
		ttp.startTest();
	}
}
