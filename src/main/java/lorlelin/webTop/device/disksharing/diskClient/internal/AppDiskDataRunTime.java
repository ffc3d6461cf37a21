/*
 * Keeps the last activity time in a lazily created shared instance. isNonActive reports true once
 * more than 15 seconds have passed since the last setActiveTime call, and AppDiskDataRunManager
 * uses this to gate compression work.
 */
package lorlelin.webTop.device.disksharing.diskClient.internal;

import lorlelin.util.CurrentTime;

public class AppDiskDataRunTime
{
	public static final int MIN_WAIT_TIME = 15000;
	private long lastActiveTime = CurrentTime.get();
	private static AppDiskDataRunTime singleton = null;

	public AppDiskDataRunTime()
	{
		this.lastActiveTime = CurrentTime.get();
	}

	public static AppDiskDataRunTime get()
	{
		if (singleton == null) {
			singleton = new AppDiskDataRunTime();
			singleton.setActiveTime();
		}
		return singleton;
	}

	private synchronized long getActiveTime() {
		return this.lastActiveTime;
	}

	public synchronized void setActiveTime() {
		this.lastActiveTime = CurrentTime.get();
	}

	public boolean isNonActive() {
		long lastTime = getActiveTime();

		// Last active at 100000 ms: at 115001 the result is true, at exactly 115000 it is false.
		if (CurrentTime.get() - lastTime > 15000L) {
			return true;
		}
		return false;
	}
}
