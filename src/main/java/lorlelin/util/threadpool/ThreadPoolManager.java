/*
 * Static registry of named thread pools, each a ThreadManager held in one shared Vector. Pools are
 * created by name, found by a linear name search, fed TimedTarget jobs, and terminated one at a
 * time or all together. Six of the public methods are synchronized on the class, so those calls
 * read and change the list one at a time. A submission returns false rather than throwing when its
 * pool is missing or stopped.
 */
package lorlelin.util.threadpool;

import java.util.Vector;

public class ThreadPoolManager {
	
	/**
	 * Starts with room for 10 pools and grows by 5 at a time; lookups scan it in insertion order.
	 */
	private static Vector threadPools = new Vector(10, 5); 
	
	public static synchronized void createPool(String poolName, int min_thread_num, int max_thread_num) throws Exception {
		
		// check if we have the same name thread pool
		if(searchPool(poolName) == -1) { // not find the same name
			System.out.println("Creating thread pool: " + poolName);
			ThreadManager tm = new ThreadManager(poolName);
			// init validates the sizes and throws before the pool is added, so a pool that fails
			// validation never appears in the list.
			tm.init(min_thread_num, max_thread_num);
			threadPools.addElement(tm);
			System.out.println("Creating thread pool: " + poolName + " (Sucess)");
		} else {
			throw new Exception("Thread pool with the same name has already existed: " + poolName);
		}
	}
	
	public static synchronized String[] getPoolNames() {
		
		if(threadPools == null) {
			return new String[0];
		}
		
		String[] result = new String[threadPools.size()];
		ThreadManager tm = null;
		for(int i = 0; i < result.length; i ++ ) {
			tm = (ThreadManager) threadPools.elementAt(i);
			if(tm != null) {
				result[i] = tm.poolName;
			} else {
				result[i] = "NULL POOL !!!";
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the named pool's ThreadManager, or null when no pool has that name.
	 */
	public static synchronized ThreadManager getThreadManagement(String poolName) {
		
		int poolIndex = -1;
		// check if we have the same name thread pool
		poolIndex = searchPool(poolName);
		if(poolIndex != -1) {
			
			return (ThreadManager) threadPools.elementAt(poolIndex);
		}
		
		return null;
	}
	
	/**
	 * Tells whether all threads of a pool are busy running.
	 */
	public static boolean areAllThreadsInUse(String poolName) {

		// An unknown pool reports false, the same as a pool that still has a free thread.
		ThreadManager threadManagement = getThreadManagement(poolName);
		if(threadManagement == null) {
			
			return false;
		}
		
		return threadManagement.areAllThreadsInUse();
	}
	
	public static void requestDelayedExecution(String poolName, Runnable runner, int delayTime) {
		
		if(poolName == null)
			return;
		if(runner == null)
			return;
		
		System.out.println("ThreadPool: breath breath breath (-)-(-)-(-)-(-)-(-)-(-) 1111: ");
		// Only construction happens here; the waiter is built from the pool name, delay and
		// runnable and is not kept or returned.
		new TargetWaiter(poolName, delayTime, runner);
	}
	
	/**
	 * Wraps the runnable in a TimedTarget built without an interval.
	 */
	public static boolean runTarget(String poolName, Runnable targetRun) {
		TimedTarget target = new TimedTarget(poolName, targetRun);
		return runTarget(target);
	}
	
	/**
	 * Returns true only when a registered, running pool handed the target to a worker; a null pool
	 * name matches nothing and gives false.
	 */
	public static synchronized boolean runTarget(TimedTarget target) {
		int poolIndex = -1;
		// check if we have the same name thread pool
		poolIndex = searchPool(target.getThreadPoolName());
		if(poolIndex != -1) {
			ThreadManager tm = (ThreadManager) threadPools.elementAt(poolIndex);
			if(tm != null && tm.isRunning()) {
				return tm.runTarget(target);
			}
		}
		return false;
	}
	
	public static synchronized void terminatePool(String poolName) {
		int poolIndex = -1;
		// check if we have the same name thread pool
		poolIndex = searchPool(poolName);
		if(poolIndex != -1) {
			ThreadManager tm = (ThreadManager) threadPools.elementAt(poolIndex);
			if(tm != null) {
				try {
					System.out.println("Terminating thread pool: " + poolName);
					// The pool leaves the list before terminate runs, so the name is free again
					// and new submissions fail even if terminate throws.
					threadPools.removeElementAt(poolIndex);
					tm.terminate();
				} catch (Exception e) {
					System.out.println("Error in terminating pool: " + poolName);
				}
			}
		}
	}
	
	/**
	 * Terminates each pool, then clears the list whatever the individual failures were, so every
	 * name becomes free.
	 */
	public static synchronized void terminateAllPool() {
		System.out.println("TERMINATING ALL THREADPOOLS...");
		
		int size = threadPools.size();
		ThreadManager tm = null;
		for(int i = 0; i < size; i++ ) {
			tm = (ThreadManager) threadPools.elementAt(i);
			if(tm != null) {
				try {
					tm.terminate();
					System.out.println("Terminating thread pool: " + tm.poolName);
				} catch (Exception e) {
					System.out.println("Error in terminating all pool: " + i);
				}
			}
		}
		threadPools.removeAllElements();
		System.out.println("TERMINATING ALL THREADPOOLS...(DONE)");
	}
	
	/**
	 * True when searchPool finds a pool with exactly this name.
	 */
	public static boolean isPoolExist(String poolName) {
		if(searchPool(poolName) == -1) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the index of the first pool whose name equals poolName (case-sensitive
	 * String.equals), or -1, which all callers treat as not found.
	 */
	private static int searchPool(String poolName) {

		int size = threadPools.size();
		ThreadManager tm = null;
		for(int i = 0; i < size; i++ ) {
			tm = (ThreadManager) threadPools.elementAt(i);
			if(tm != null && tm.poolName.equals(poolName)) {
				return i;
			}
		}
		
		return -1;
	}
	
}
