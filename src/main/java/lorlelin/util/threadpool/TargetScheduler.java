/*
 * Keeps a registry of ThreadTarget objects and, on each scheduling pass, splits them into targets
 * due to run now and the earliest future time any other target becomes due. A caller is expected
 * to call getReadyToExecuteTargets, then read getTargetsToRun and getEarliestNextExecutionTime,
 * because both results are rebuilt only by that pass. Every public method synchronizes on the
 * scheduler, so registration and the scheduling pass never interleave. When logName is set,
 * reading the earliest time also logs per-pool counts at most once every logPeriod milliseconds.
 */
package lorlelin.util.threadpool;

import java.util.Collections;
import java.util.Vector;

import lorlelin.util.logmessage.CentralLog;

/**
 * TargetScheduler.
 * 
 */

public class TargetScheduler {

	/**
	 * Every registered target; stale ones are pruned only during getReadyToExecuteTargets.
	 */
	private Vector targets = null;

	/**
	 * Output of the last scheduling pass, reused and cleared on the next one.
	 */
	private Vector targetsToRun = null;

	private long earliestNextExecutionTime = 0;

	private long lastPrintStatus = 0;

	public static String logName = null;

	/**
	 * Minimum gap in milliseconds between status dumps; zero or less disables them.
	 */
	public static int logPeriod = 30 * 1000;

	/**
	 * constructor
	 */
	public TargetScheduler() {
		// Initial capacity 2048, growing by 2048 elements at a time.
		targets = new Vector(2048, 2048);

		targetsToRun = new Vector(2048, 2048);

		// Starts the logging clock here so the first dump waits a full logPeriod.
		lastPrintStatus = System.currentTimeMillis();
	}

	/**
	 * terminate
	 */
	public synchronized void terminate() {
		ThreadTarget target = null;

		for (int i = 0; i < targets.size(); i++) {

			target = (ThreadTarget) targets.elementAt(i);

			target.terminate();

		}

		targets.removeAllElements();
	}

	/**
	 * isExist.
	 * 
	 * @param targetL
	 */
	public synchronized boolean isExist(ThreadTarget targetL) {
		ThreadTarget target = null;

		for (int i = 0; i < targets.size(); i++) {

			target = (ThreadTarget) targets.elementAt(i);

			// Identity is judged by hashCode alone, so two targets with equal hash codes count as
			// the same entry.
			if (target.hashCode() == targetL.hashCode())
				return true;

		}
		return false;
	}

	/**
	 * remove
	 * 
	 * @param targetL
	 */
	public synchronized void remove(ThreadTarget targetL) {
		ThreadTarget target = null;

		for (int i = 0; i < targets.size(); i++) {

			target = (ThreadTarget) targets.elementAt(i);

			// Removes only the first match, then stops.
			if (target.hashCode() == targetL.hashCode()) {
				targets.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * add.
	 * 
	 * @param targetToAdd
	 */
	public synchronized boolean add(ThreadTarget targetToAdd) {

		// Calls isExist while already holding this lock, which Java's reentrant monitors allow.
		if (isExist(targetToAdd))
			return false;

		targets.addElement(targetToAdd);

		return true;
	}

	/* -- scheduler implementation -- */

	/**
	 * updateEarliestNextExecutionTime
	 * 
	 */
	private synchronized void updateEarliestNextExecutionTime(
			long nextExecutionTime) {
		// Keeps the running minimum; it only works because the pass resets the field to
		// Long.MAX_VALUE first.
		if (nextExecutionTime < earliestNextExecutionTime)
			this.earliestNextExecutionTime = nextExecutionTime;
	}

	/**
	 * getReadyToExecuteTargets.
	 * 
	 */
	public synchronized void getReadyToExecuteTargets() {

		targetsToRun.removeAllElements();

		// If no target has a future time, this stays Long.MAX_VALUE after the pass.
		earliestNextExecutionTime = Long.MAX_VALUE;

		ThreadTarget target = null;
		long now = System.currentTimeMillis();

		for (int i = 0; i < targets.size(); i++) {

			target = (ThreadTarget) targets.elementAt(i);

			if (target.isTerminated() == false && target.isInPlay() == true) {

				if (target.isRunning() == false) {

					// A target due exactly now (difference 0) or overdue joins the run list; for
					// example, with now 1000 and next times 1500 and 990, the first sets the
					// earliest time to 1500 and the second is queued.
					if ((target.getNextExecutionTime() - now) > 0)
						updateEarliestNextExecutionTime(target
								.getNextExecutionTime());
					else
						targetsToRun.addElement(target);
				}
			} else {
				// Terminated or no-longer-in-play targets are dropped, and i-- keeps the loop from
				// skipping the element shifted into slot i.
				target.terminate();
				targets.removeElementAt(i);
				i--;
			}

		}

		// Elements must be Comparable; for TimedTarget this puts the least recently executed
		// target first.
		Collections.sort(targetsToRun);
	}

	public synchronized Vector getTargetsToRun() {
		// Returns the live list, which the next scheduling pass clears, so callers should use it
		// before then.
		return targetsToRun;
	}

	/**
	 * getEarliestNextExecutionTime, obtains undetermined time wait
	 */
	public synchronized long getEarliestNextExecutionTime() {
		if (logName != null && logPeriod > 0) {
			if (System.currentTimeMillis() - lastPrintStatus > logPeriod) {
				lastPrintStatus = System.currentTimeMillis();
				print();
			}
		}
		return earliestNextExecutionTime;
	}

	private synchronized void print() {

		String[] poolNames = ThreadPoolManager.getPoolNames();

		// thread status

		// calculate toExecNum
		int[] targetToRunNum = new int[poolNames.length];
		for (int i = 0; i < targetToRunNum.length; i++)
			targetToRunNum[i] = 0;

		ThreadTarget target = null;
		for (int i = 0; i < targetsToRun.size(); i++) {
			target = (ThreadTarget) targetsToRun.elementAt(i);
			for (int j = 0; j < poolNames.length; j++) {
				// A target whose pool name matches none of poolNames is left out of every count.
				if (target.getThreadPoolName().equals(poolNames[j]))
					targetToRunNum[j]++;
			}
		}

		// calculate all
		int[] targetNum = new int[poolNames.length];
		for (int i = 0; i < targetNum.length; i++)
			targetNum[i] = 0;

		for (int i = 0; i < targets.size(); i++) {
			target = (ThreadTarget) targets.elementAt(i);
			for (int j = 0; j < poolNames.length; j++) {
				if (target.getThreadPoolName().equals(poolNames[j]))
					targetNum[j]++;
			}
		}

		// display message
		String poolName = null;
		ThreadManager threadManagement = null;
		String statMsg = null;

		log("Thread Status ----------------------a");
		log("Thread Status, poolNum: " + poolNames.length + "  *  *  *, TTE:"
				+ (lastPrintStatus - earliestNextExecutionTime));

		for (int i = 0; i < poolNames.length; i++) {
			poolName = poolNames[i];

			threadManagement = ThreadPoolManager.getThreadManagement(poolName);

			// A pool name without a manager still gets its three log lines, with a placeholder
			// status.
			if (threadManagement != null)
				statMsg = threadManagement.getStatus();
			else
				statMsg = "NULL Thread Stat";

			log("Thread status, (" + (i + 1) + " a) " + poolName);
			log("Thread status, (" + (i + 1) + " b) " + statMsg);
			log("Thread status, (" + (i + 1) + " c) targetToRun:"
					+ targetToRunNum[i] + "/" + targetNum[i]);
		}
		log("Thread Status ----------------------b");
	}

	/**
	 * log
	 * 
	 * @param msg
	 */
	private void log(String msg) {

		// -- timestamp log here
		CentralLog.get(logName).addMessageWithTimeStamp(msg);

		// Each message goes to both the named central log and standard output; print only runs
		// when logName is non-null.
		System.out.println(msg);
	}

}
