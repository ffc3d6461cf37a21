package lorlelin.util.thread;

import lorlelin.util.ThreadUtil;

public class RepeatRunner implements Runnable {
	private int subrunRepeatInterval = 1000;
	private boolean isRunning = false;
	private boolean doExit = false;
	String threadName = "RepeatRunner: no thread name";
	Thread thread;
	
	public int getSubrunRepeatInterval() {
		return subrunRepeatInterval;
	}
	
	public void setSubrunRepeatInterval(int subrunRepeatInterval) {
		this.subrunRepeatInterval = subrunRepeatInterval;
	}

	public boolean getIsRunning() {
		return isRunning;
	}
	
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public void startRunning() { 
		startRunning(false);
	}
	public void startRunning(boolean isDaemon) { 
		doExit = false;
		isRunning = true;
		thread = new Thread(this, threadName);
		thread.setDaemon(isDaemon);
		thread.start();
	}
	
	public void breakOutOfWaitingState () {
	    // For overriding as desired.
	}
	
	/**
	 * Must follow startRunning; thread is null until then.
	 */
	public void stopRunning() {
		doExit = true;
		breakOutOfWaitingState();
		// Interrupts the thread in case it is sleeping between runs.
		thread.interrupt();
		try {
			// startRunning sets isRunning before the thread starts, so a stop right after start
			// still waits.
			while (thread.isAlive() && isRunning) {
				Thread.sleep(10);	// This is to wait for thread to exit
									// before returning to caller.
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		// Clearing doExit lets startRunning be called again on this object.
		doExit = false;
	}
	
	// This version will wait up to timeout ms for the thread to exit.  If
	// it hasn't exited by timeout, this call will return false to
	// indicate that something must be wrong.
	public boolean stopRunning(int timeout) {
		doExit = true;
		breakOutOfWaitingState();
		thread.interrupt();
		long maxTime = System.currentTimeMillis() + timeout;
		try {
			while (thread.isAlive() && isRunning && 
						(System.currentTimeMillis() < maxTime)) {
				Thread.sleep(10);	// This is to wait for thread to exit
									// before returning to caller.
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		// True when the thread has ended or its loop has finished; false means the timeout passed
		// first.
		boolean stopped = !thread.isAlive() || !isRunning;
		if (stopped) {
			doExit = false;
		}
		return stopped;
	}

	public boolean getIsExitPending() {
		return doExit;
	}

	public void run() {
		isRunning = true;
		while (!doExit) {
			long lastStartTime = System.currentTimeMillis();
		    try {
		        subrun ();
		    } catch (Exception e) {
			    e.printStackTrace();
			}
			if (!doExit) {
				long nextStartTime = lastStartTime+subrunRepeatInterval;
				// Timed from the previous start, so runs keep a fixed rate; e.g. interval 1000 and
				// a 300 ms subrun gives a 700 ms pause. An overrun gives zero or less.
				ThreadUtil.snore((int)(nextStartTime-System.currentTimeMillis()));
		    }		    
		}
		isRunning = false;
	}
	
    public void subrun() {
        System.out.println("Override this empty run method");
    }
}
