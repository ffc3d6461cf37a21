/*
 * Runs a load test. beginTest loads a class by name and builds one ActionTest instance per thread.
 * Each thread calls doActionTest in a loop, sleeping iterationDelay ms between calls and recording
 * the minimum, maximum and total call time. The threads share the static doAbort flag and the
 * runningThreads counter. endTest raises the flag, polls until the counter is zero, then prints
 * each thread's report, so it must follow beginTest.
 */
package lorlelin.util.testing;

public class ActionTimer implements Runnable {
	public static int threadCount = 20;
	public static int iterationDelay = 400;
	private static boolean doAbort = false;
	private static volatile int runningThreads = 0;

	Thread thisThread;
	ActionTest actionTest = null;
	int id;
	int maxTime;
	int minTime;
	int totalTime;
	int iteration;

	public ActionTimer() {
	}

	public ActionTimer(int id, String className) {
		iteration = 0;
		totalTime = 0;
		// These sentinels make the first measured duration both the minimum and the maximum.
		maxTime = Integer.MIN_VALUE;
		minTime = Integer.MAX_VALUE;
		try {
			Class ActionTestClass = Class.forName(className);
			actionTest = (ActionTest) ActionTestClass.newInstance();
		} catch (Exception e) {
			System.out
					.println("Could not find specified class: " + className + e);
			// A failed load sets the shared abort flag, so the loops of all threads end, not only
			// this one's.
			doAbort = true;
		}
		thisThread = new Thread(this);
		thisThread.start();
		this.id = id;
	}

	public static void snore(int snoreDelay) {
		try {
			Thread.currentThread().sleep(snoreDelay);
		} catch (Exception e) {
			// pass
		}
	}

	public static void beginTest(int threadCountLocal, int iterationDelayLocal,
			String className) {
		threadCount = threadCountLocal;
		iterationDelay = iterationDelayLocal;
		tests = new ActionTimer[threadCount];
		for (int i = 0; i < threadCount; i++)
			tests[i] = new ActionTimer(i, className);

	}

	private static ActionTimer[] tests;

	public static void endTest() {
		doAbort = true;
		while (runningThreads > 0)
			snore(100);
		// Cleared again so that a later beginTest starts threads that loop.
		doAbort = false;
		System.out.println("All threads have ended.");
		for (int i = 0; i < threadCount; i++) {
			tests[i].displayTimingReport();
		}
	}

	public void run() {
		synchronized (ActionTimer.class) {
			runningThreads++;
		}
		while (!doAbort) {
			long startTime = System.currentTimeMillis();
			try {
				actionTest.doActionTest();
			} catch (Exception e) {
				System.out.println("Exception caught: " + e);
				e.printStackTrace();
			} catch (Error e) {
				System.out.println("Error caught: " + e);
				e.printStackTrace();
			}

			long endTime = System.currentTimeMillis();
			// Wall-clock milliseconds for one call, counted even when the call threw.
			int duration = (int) (endTime - startTime);
			if (duration < minTime)
				minTime = duration;
			if (duration > maxTime)
				maxTime = duration;
			totalTime += duration;
			iteration++;
			snore(iterationDelay);
		}
		System.out.println("Thread " + id + " has now ended.");
		synchronized (ActionTimer.class) {
			runningThreads--;
		}
	}

	public void displayTimingReport() {
		System.out.println("Timing report on thread " + id);
		System.out.println("Maximum time: " + maxTime);
		System.out.println("Minimum time: " + minTime);
		// Skips the average when no call completed, avoiding division by zero; the average
		// truncates, e.g. a total of 1005 ms over 4 calls prints 251.
		if (iteration != 0)
			System.out.println("Average time: " + (totalTime / iteration));

	}
}
