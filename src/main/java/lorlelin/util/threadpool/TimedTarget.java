/*
 * A ThreadTarget whose run state and schedule are driven through its internal methods:
 * internalStartRun marks it running, and internalFinishRun clears that flag and either ends a
 * one-time target or sets the next run one interval after the finish. compareTo orders targets by
 * last execution time, oldest first.
 */
package lorlelin.util.threadpool;

/**
 * TimedTarget.
 * 
 */

public class TimedTarget extends ThreadTarget implements Comparable {

	/**
	 * constructor
	 * 
	 * @param threadPoolNameL
	 * @param targetL
	 */
	public TimedTarget(String threadPoolNameL, Runnable targetL) {
		super(threadPoolNameL, targetL);
	}

	/**
	 * constructor
	 * 
	 * @param threadPoolNameL
	 * @param targetL
	 * @param intervalL
	 */
	public TimedTarget(String threadPoolNameL, Runnable targetL, int intervalL) {
		super(threadPoolNameL, targetL, intervalL);
	}

	/**
	 * internalResetStatus
	 */
	public synchronized void internalResetStatus() {
		isInPlay = true;
		isRunning = false;
		isTerminated = false;
	}

	/**
	 * internalSetNextExecutionTime
	 * 
	 * @param nextExecutionTime
	 */
	public synchronized void internalSetNextExecutionTime(long nextExecutionTime) {
		this.nextExecutionTime = nextExecutionTime;
	}

	/**
	 * internalStartRun
	 */
	public synchronized void internalStartRun() {
		isRunning = true;
	}

	/**
	 * internalFinishRun
	 */
	public void internalFinishRun() {
		// The state update runs under this object's lock, but runNow is called after that lock is
		// released.
		processInternalFinishRun(System.currentTimeMillis());

		ThreadBuffer.get().runNow();
	}

	private synchronized long processInternalFinishRun(long lastExecutionTimeL) {
		isRunning = false;
		lastExecutionTime = lastExecutionTimeL;
		if (isOneTimeExecution(interval))
			terminate();
		else
			nextExecutionTime = lastExecutionTime + interval;
		return nextExecutionTime;
	}

	/**
	 * compareTo
	 */
	public int compareTo(Object o) {
		// Any other kind of object here throws ClassCastException.
		TimedTarget otherObj = (TimedTarget) o;
		if (this.getLastExecutionTime() > otherObj.getLastExecutionTime())
			return 1;
		else if (this.getLastExecutionTime() == otherObj.getLastExecutionTime())
			return 0;
		else
			return -1;
	}

}
