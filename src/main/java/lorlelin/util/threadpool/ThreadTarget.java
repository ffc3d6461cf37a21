/*
 * Handle for a runnable submitted to a named pool, carrying its interval and run state. The state
 * fields are protected; within this class only terminate, setInterval and runNow change them.
 * setInterval and runNow reschedule an idle repeating target and wake the shared ThreadBuffer,
 * while terminate marks the target as finished and no longer in play.
 */
package lorlelin.util.threadpool;

public class ThreadTarget {
	
	private String threadPoolName	= null;
	private Runnable target 		= null;
	
	// read only
	protected int interval = -1;
	protected long nextExecutionTime = 0;
	protected long lastExecutionTime = 0;
	protected boolean isInPlay = false;
	protected boolean isRunning = false;
	protected boolean isTerminated = false;

	public ThreadTarget(String poolName, Runnable target) {
		this.threadPoolName = poolName;
		this.target = target;
    }
	
	public ThreadTarget(String poolName, Runnable target, int interval) {
		this.threadPoolName = poolName;
		this.target = target;
		this.interval = interval;
    }
	
	public String getThreadPoolName() { return threadPoolName; }
	
	public Runnable getTarget() { return target; }
	
	public synchronized void terminate() {
		this.isInPlay = false;
		this.isTerminated = true;
	}
	
	public synchronized boolean isTerminated() { return isTerminated; }
	public synchronized int getInterval() { return interval; }
	
	public synchronized void setInterval(int newInterval) {
		if(this.isTerminated) {
			return;
		}
		
		// A one-time target (current interval 0 or less) cannot be made repeating, and new values
		// below 1 are ignored.
		if(this.isOneTimeExecution(interval)) {
			return;
		}
		
		if(newInterval < 1) {
			return;
		}
		
		this.interval = newInterval;
		if(!this.isRunning) {
			// Reschedules from now; for example, a new interval of 5000 set at time t gives a next
			// execution at t+5000, while a running target keeps its next execution time.
			this.nextExecutionTime = System.currentTimeMillis() + interval;
			ThreadBuffer.get().runNow();
		}
	}
	
	protected boolean isOneTimeExecution(int interval) {
		// a non-positive interval means a one time execution
		return interval <= 0;
	}
	
	public synchronized long getNextExecutionTime() { return nextExecutionTime; }
	public synchronized long getLastExecutionTime() { return lastExecutionTime; }
	public synchronized boolean isInPlay() {return this.isInPlay;}
	public synchronized boolean isRunning() {return this.isRunning;}
	
	public synchronized void runNow() {
		if(this.isTerminated) {
			return;
		}
		
		if(this.isOneTimeExecution(interval)) {
			return;
		}
		
		// Only an idle repeating target is moved to now; ThreadBuffer.get creates the buffer if
		// none exists yet.
		if(!this.isRunning()) {
			this.nextExecutionTime = System.currentTimeMillis();
			ThreadBuffer.get().runNow();
		}
	}
}
