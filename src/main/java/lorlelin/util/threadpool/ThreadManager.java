package lorlelin.util.threadpool;

/**
 * A named pool. threadCluster has max_thread_num slots: the first min_thread_num are filled at
 * init and the rest are created on demand. A maintenance thread retires idle extra threads.
 */
public class ThreadManager implements Runnable
{
	// constants
	private static final long NOT_IN_USE_TIME_OUT = 600000;
	private static final int MAINTANCE_PERIOD = 12000;

	// threadpool name
	public String poolName = "";
	// thread pool control, configurable at init, no later modification
	private int min_thread_num = 10;
	private int max_thread_num = 20;
	private int currentPoolSize = 0;

	// will use the min, and allocate only when necessary
	private WorkerThread[] threadCluster = null;

	// main maintence loop control
	private boolean keepRunning = false;
	private Thread thisThread = null;

	public ThreadManager(String poolName) {
		this.poolName = poolName;
	}

	public void init(int min_thread_num, int max_thread_num) throws Exception {
		// verify the input to avoid possible misconfig
		if (min_thread_num < 1 || max_thread_num < 1) {
			throw new Exception("Invalid thread pool parameter(s)");
		}
		if (min_thread_num > max_thread_num) {
			throw new Exception("Invalid thread pool parameters, minimum is larger than maximun");
		}
		this.min_thread_num = min_thread_num;
		this.max_thread_num = max_thread_num;
		this.init();
	}

	public void init() throws Exception {
		// construct the pool
		threadCluster = new WorkerThread[max_thread_num];
		for (int i = 0; i < min_thread_num; i++) {
			// Thread names read like "pool 3/5-16": slot index, minimum, maximum.
			threadCluster[i] = new WorkerThread(this.poolName + " " + i + "/" + min_thread_num + "-" + max_thread_num);
			threadCluster[i].init();
		}

		for (int i = min_thread_num; i < max_thread_num; i++) {
			threadCluster[i] = null;
		}

		currentPoolSize = min_thread_num;

		// start this thread
		keepRunning = true;
		thisThread = new Thread(this);
		thisThread.setName(this.poolName + "-maintenance");
		thisThread.start();

		System.out.println("THREAD POLL STARTED: " + poolName);
	}

	// controlled by loop signal or external method call of terminate
	public synchronized void terminate() {
		// shut down the maintainence thread
		keepRunning = false;

		// keepRunning is cleared first, so runTarget and maintanance refuse work while the workers
		// are stopped.
		for (int i = 0; i < max_thread_num; i++) {
			if (threadCluster[i] != null) {
				try {
					// shut down the worker thread
					threadCluster[i].terminate();
					threadCluster[i] = null;
				} catch (Exception e) {
				}
			}
		}
	}

	public boolean isRunning() {
		return keepRunning;
	}

	public synchronized boolean runTarget(TimedTarget target) {

		if (!keepRunning) {
			return false;
		}

		if (target == null) {
			return false;
		}

		// Existing threads are tried first, in slot order.
		for (int i = 0; i < max_thread_num; i++) {
			if (threadCluster[i] != null) {
				if (threadCluster[i].executeTarget(target)) {

					return true;
				}
			}
		}

		// no available thread take the job, lets take a look if uncreated threads can do it for us
		if (currentPoolSize < max_thread_num) {

			// While running, only slots at or above min_thread_num can be empty, so the search
			// starts there.
			for (int i = min_thread_num; i < max_thread_num; i++) {
				if (threadCluster[i] == null) {
					// create the worker thread immediately
					threadCluster[i] = new WorkerThread(this.poolName + " " + i + "/" + min_thread_num + "-" + max_thread_num);
					threadCluster[i].init();
					currentPoolSize++;

					// now threadCluster[i] is guaranteed to be non null
					return threadCluster[i].executeTarget(target);
				}
			}
		}

		return false;
	}

	public synchronized boolean areAllThreadsInUse() {

		// count the worker threads in use
		int threadInUseCount = 0;
		for (int i = 0; i < max_thread_num; i++) {
			if (threadCluster[i] != null) {
				if (threadCluster[i].isInUse()) {
					threadInUseCount++;
				}
			}
		}

		return (threadInUseCount == max_thread_num);
	}
	
	public synchronized String getStatus() {

		int threadNum = 0;
		int threadNumInUse = 0;
		for (int i = 0; i < max_thread_num; i++) {
			if (threadCluster[i] != null) {
				threadNum++;
				if (threadCluster[i].isInUse()) {
					threadNumInUse++;
				}
			}
		}
		
		int usagePercent = (100 * threadNumInUse) / threadNum;

		return "Min:"+min_thread_num+", Max:"+max_thread_num+", Num:"+threadNum+", Use:"+threadNumInUse+", Util(%):"+usagePercent;
	}
	
	public synchronized void maintanance() {
		if (!keepRunning) {
			return;
		}

		// release idle threads above the minimum that have not been used for too long
		for (int i = max_thread_num - 1; i >= min_thread_num; i--) {
			if (	threadCluster[i] != null && 
					!threadCluster[i].isInUse() && 
					(System.currentTimeMillis() - threadCluster[i].getLastAccessTime()) > NOT_IN_USE_TIME_OUT) {
				threadCluster[i].terminate();
				// release it
				threadCluster[i] = null;
				currentPoolSize--;
			}
		}
	}

	public void run() {
		while (keepRunning) {
			try {
				thisThread.sleep(MAINTANCE_PERIOD);
				this.maintanance();
			} catch (Exception e) {
				System.out.println("Error in thread maitanance run: " + e);
			}
		}

		System.out.println("Thread Pool Management STOP STOP STOP: " + poolName);
	}
}
