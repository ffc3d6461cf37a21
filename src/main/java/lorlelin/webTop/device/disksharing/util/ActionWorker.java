/*
 * Runs a listener's action on its own thread once a quiet period has passed since the last
 * trigger. init must come first, because it stores the listener, may raise the wait and creates
 * the signaler. Each startActionThread call restarts the countdown and launches one thread only if
 * none is running. performNow zeroes the countdown and signals, so the action runs at once. After
 * an action that returns false, the countdown restarts, so the action repeats every wait period
 * until the listener returns true or terminate clears keepRunning.
 */
package lorlelin.webTop.device.disksharing.util;

import lorlelin.util.Signaler;

public class ActionWorker implements Runnable {
	private boolean keepRunning = false;
	private Signaler signaler = null;

    /**
     * This field is static, so init on any instance changes the wait for all of them. Values of
     * 5000 or less are ignored, which means the wait can be raised but never lowered.
     */
    private static int minWaitTime_m = 5 * 1_000; // 5 sec
	private long trigerTimeStamp = 0;
	
	private boolean isThreadRunning = false;
	private boolean isActionPerforming = false;

	private ActionWorkerListener actionWorkerListener = null;
	
	public ActionWorker() {
		super();

	}
	
	public void init(ActionWorkerListener actionWorkerListener, int minWaitTime)
	{
		this.actionWorkerListener = actionWorkerListener;
		
		if(minWaitTime > (5 * 1_000))
		{
			minWaitTime_m = minWaitTime;
		}
		
		keepRunning = true;
		signaler = new Signaler();
	}
	
	public void terminate() {
		keepRunning = false;
		
		if(signaler != null) {
			signaler.signal();
			signaler.signal();
			signaler.signal();
		}
	}

	/**
	 * Each call pushes the deadline back. With a 5000 ms wait, triggers at t and t+3000 make the
	 * action run no earlier than t+8000.
	 */
	public synchronized void startActionThread()
	{
		if(!keepRunning)
			return;

		trigerTimeStamp = System.currentTimeMillis();

		if(isThreadRunning)
			return;

		Thread actionWorker = new Thread(this, "ActionWorker");
		actionWorker.start();

		isThreadRunning = true;
	}

	/**
	 * performNow is synchronized, so its nested call to startActionThread reenters the same lock.
	 * A zero timestamp makes the computed wait deeply negative, so the next loop pass acts right
	 * away.
	 */
	public synchronized void performNow()
	{
		startActionThread();

		trigerTimeStamp = 0;
		signaler.signal();
	}

	private synchronized void resetIsThreadRunning()
	{
		isThreadRunning = false;
	}

	private synchronized long getTrigerTimeStamp()
	{
		return trigerTimeStamp;
	}
	
	private synchronized void resetTrigerTimeStamp()
	{
		trigerTimeStamp = System.currentTimeMillis();
	}

	public synchronized boolean isActionPerforming()
	{
		return isActionPerforming;
	}

	private synchronized void setActionPerforming(boolean actionPerforming)
	{
		isActionPerforming = actionPerforming;
	}
	
	@Override
	public void run()
	{
		long waitTime = 0;

		while(keepRunning)
		{
			try
			{
				// Example: with a 5000 ms wait and a trigger 1200 ms ago, waitTime is 3800 ms.
				waitTime = minWaitTime_m - (System.currentTimeMillis() - getTrigerTimeStamp());

				// A remaining wait of 100 ms or less counts as elapsed, so the action runs.
				if(waitTime > 100)
				{
					long start = System.currentTimeMillis();
					System.out.println("action worker wait 1: " + waitTime);
					signaler.waitForSignal(waitTime);
					System.out.println("action worker wait 2: " + (System.currentTimeMillis() - start));
					// After waking, the wait is recomputed, because a new trigger or performNow
					// may have moved the timestamp.
					continue;
				}
				else if(keepRunning && actionWorkerListener != null)
				{
					setActionPerforming(true);
					
					try
					{
						// A true return ends the loop; false or a thrown error keeps the worker
						// alive.
						if(actionWorkerListener.performAction())
							break;
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
					
					setActionPerforming(false);
					
					resetTrigerTimeStamp();
				}
				else
				{
					break;
				}
			}
			catch(Throwable e)
			{
				System.out.println("Error in perform action: " + e);
				e.printStackTrace();
			}
		}

		// Clearing both flags on exit lets a later startActionThread launch a fresh thread.
		setActionPerforming(false);
		
		resetIsThreadRunning();

		System.out.println("action worker out");
	}
}
