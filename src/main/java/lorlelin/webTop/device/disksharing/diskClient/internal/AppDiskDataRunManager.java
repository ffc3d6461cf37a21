/*
 * Queues AppDiskData items and runs their temporal compression on a background thread started by
 * the constructor, with at most five running at once. addDiskData enqueues an item unless one with
 * an equal hash code is already waiting. The loop wakes on a signal or every 2 seconds and takes a
 * snapshot of the running entries. Only when AppDiskDataRunTime reports inactivity does it start
 * unstarted entries and drop finished ones; then it moves waiting items into the running list. The
 * two shared lists are touched through synchronized methods.
 */
package lorlelin.webTop.device.disksharing.diskClient.internal;

import java.util.Vector;

import lorlelin.util.Signaler;

public class AppDiskDataRunManager implements Runnable
{
	/**
	 * Pending items in arrival order; duplicates are detected by hashCode, not equals.
	 */
	private Vector appDiskDatas = null;
	/**
	 * RunStatus entries for admitted items, kept at no more than five by getNewAppDiskDataToRun.
	 */
	private Vector appDiskDatasInRunning = null;
	private boolean keepRunning = false;
	private Signaler signaler = null;

	public static final int MAX_RUN_NUMBER = 5;

	public AppDiskDataRunManager()
	{
		this.appDiskDatas = new Vector<AppDiskData>(32, 32);
		this.appDiskDatasInRunning = new Vector<RunStatus>(6, 8);
		this.signaler = new Signaler();
		this.keepRunning = true;
		// The worker thread starts in the constructor, so the manager accepts and processes work
		// as soon as it exists.
		new Thread(this, "AppDiskDataRunManager").start();
	}

	public void terminate() {
		// The flag is cleared before signalling so the woken loop sees it and exits instead of
		// waiting out its 2-second timeout.
		this.keepRunning = false;
		this.signaler.signal();
		this.signaler.signal();
		this.signaler.signal();
	}

	public synchronized void addDiskData(AppDiskData newAppDiskData)
	{
		AppDiskData appDiskData = null;

		for (int i = 0; i < this.appDiskDatas.size(); i++) {
			appDiskData = (AppDiskData)this.appDiskDatas.elementAt(i);

			if (appDiskData.hashCode() == newAppDiskData.hashCode()) {
				return;
			}
		}
		this.appDiskDatas.addElement(newAppDiskData);
		this.signaler.signal();
	}

	private synchronized void getNewAppDiskDataToRun() {
		if (this.appDiskDatas.size() == 0) {
			return;
		}
		if (this.appDiskDatasInRunning.size() >= 5) {
			return;
		}
		boolean isExist = false;
		AppDiskData appDiskData = null;
		RunStatus runStatus = null;
		// Takes items from the head of the queue. An item whose hash matches a running entry is
		// discarded, not requeued. Once five entries run, the rest stay queued for a later pass.
		while (this.appDiskDatas.size() > 0) {
			appDiskData = (AppDiskData)this.appDiskDatas.elementAt(0);
			this.appDiskDatas.removeElementAt(0);

			isExist = false;
			for (int i = 0; i < this.appDiskDatasInRunning.size(); i++) {
				runStatus = (RunStatus)this.appDiskDatasInRunning.elementAt(i);

				if (runStatus.getAppDiskData().hashCode() == appDiskData.hashCode()) {
					isExist = true;
					break;
				}
			}

			if (!isExist) {
				this.appDiskDatasInRunning.addElement(new RunStatus(appDiskData));
			}
			if (this.appDiskDatasInRunning.size() >= 5) {
				return;
			}
		}
	}

	private synchronized void getRunStatus(RunStatus[] runStatuses)
	{
		for (int i = 0; i < runStatuses.length; i++) {
			runStatuses[i] = null;
		}
		// Fills from index 0, so the array needs at least as many slots as running entries; run
		// passes five, matching the cap.
		for (int i = 0; i < this.appDiskDatasInRunning.size(); i++)
			runStatuses[i] = ((RunStatus)this.appDiskDatasInRunning.elementAt(i));
	}

	private synchronized void removeRunningRunStatus(RunStatus runStatus)
	{
		for (int i = 0; i < this.appDiskDatasInRunning.size(); i++)
			if (this.appDiskDatasInRunning.elementAt(i).hashCode() == runStatus.hashCode()) {
				this.appDiskDatasInRunning.removeElementAt(i);
				break;
			}
	}

	private void processRunStatus(RunStatus[] runStatuses)
	{
		RunStatus runStatus = null;

		// The first null marks the end of the snapshot, because getRunStatus packs entries from
		// the front.
		for (int i = 0; i < runStatuses.length; i++) {
			runStatus = runStatuses[i];
			if (runStatus == null) {
				break;
			}
			// The started flag ensures each admitted item's compression is launched only once.
			if (!runStatus.isStarted()) {
				runStatus.setStarted();
				runStatus.getAppDiskData().startTemporalCompressionThreadExecute();
			}

		}

		for (int i = 0; i < this.appDiskDatasInRunning.size(); i++) {
			runStatus = runStatuses[i];
			if (runStatus == null) {
				break;
			}
			// Entries whose compression thread has stopped are removed, freeing slots for queued
			// items.
			if (!runStatus.getAppDiskData().isCompressionThreadRunning()){
				removeRunningRunStatus(runStatus);
			}
		}
	}

	public void run()
	{
		RunStatus[] runStatuses = new RunStatus[5];
		while (this.keepRunning)
			try {
				// Waits for a signal from addDiskData or terminate, or up to 2000 ms, so the
				// inactivity check is also re-evaluated periodically.
				this.signaler.waitForSignal(2000L);

				getRunStatus(runStatuses);
				if (AppDiskDataRunTime.get().isNonActive()) {
					processRunStatus(runStatuses);
				}

				getNewAppDiskDataToRun();
			} catch (Throwable t) {
				System.out.println("Error in AppDiskDataRunManager: " + t);
				t.printStackTrace();
			}
		// On exit only the running list is cleared; pending items stay in the queue.
		this.appDiskDatasInRunning.removeAllElements();
	}

	private class RunStatus
	{
		private AppDiskData appDiskData = null;
		private boolean isStarted = false;

		private RunStatus(AppDiskData appDiskData) {
			this.appDiskData = appDiskData;
		}

		public AppDiskData getAppDiskData() {
			return this.appDiskData;
		}

		public void setStarted()
		{
			this.isStarted = true;
		}

		public boolean isStarted() {
			return this.isStarted;
		}
	}
}
