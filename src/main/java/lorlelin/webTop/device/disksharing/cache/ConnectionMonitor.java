/*
 * Tracks whether any device connection is up by polling DeviceManager from a thread that the
 * constructor starts, and notifies one registered listener each time the online flag flips. Each
 * loop pass waits on the signaler, then checks, unless the media is marked disconnected, which
 * forces the flag off. terminate clears keepRunning and signals so the loop can wake and exit.
 */
package lorlelin.webTop.device.disksharing.cache;

import lorlelin.service.internal.engine.DeviceManager;
import lorlelin.util.Signaler;

public class ConnectionMonitor implements Runnable
{
	private boolean isOnline_m = false;
	private boolean isDisconnectedMedia_m = false;
	private boolean keepRunning = false;
	private Signaler signaler = null;
	private ConnectionMonitorListener connectionMonitorListener = null;
	private int counter = 0;
	
	public ConnectionMonitor()
	{
		isOnline_m = false;
		keepRunning = true;
		signaler = new Signaler();
		
		(new Thread(this, "ConnectionMonitor")).start();
	}
	
	public synchronized void setConnectionMonitorListener(ConnectionMonitorListener connectionMonitorListener)
	{
		this.connectionMonitorListener = connectionMonitorListener;
	}
	
	private synchronized void setIsOnline(boolean isOnline)
	{
		if (isOnline_m == isOnline) {return;}
		isOnline_m = isOnline;
		// Fires only on a real change, and runs while this object's lock is held, on whichever
		// thread made the change.
		if (connectionMonitorListener != null) {connectionMonitorListener.connectionStatusChanged();}
	}
	
	public synchronized boolean isOnline()
	{
		return isOnline_m;
	}
	
	private synchronized boolean isDisconnectedMedia()
	{
		return isDisconnectedMedia_m;
	}

	public synchronized void setIsDisconnectedMedia(boolean isDisconnectedMedia)
	{
		isDisconnectedMedia_m = isDisconnectedMedia;
		if (isDisconnectedMedia_m) {setIsOnline(false);}
	}
	
	public void terminate()
	{
		keepRunning = false;
		signaler.signal();
		signaler.signal();
		signaler.signal();
	}
	
	public void run()
	{
		System.out.println("CacheConnectionMonitor: Start");
		while (keepRunning)
		{
			try {
				signaler.waitForSignal(3888);
				
				if (!isDisconnectedMedia()) {monitor();}
				
				// messageCounter and lastOnlineStatus are static, so every instance shares them;
				// they reset after 100 passes or on a status change.
				messageCounter++;
				boolean currentOnlineStatus = isOnline();
				if (messageCounter < 100 && currentOnlineStatus == lastOnlineStatus) {continue;}
				
				messageCounter = 0;
				lastOnlineStatus = currentOnlineStatus;
			} catch (Throwable e) 
			{
				System.out.println("Error ConnectionMonitor for cache: "+e);
				e.printStackTrace();
			}
		}
		System.out.println("CacheConnectionMonitor: End");
		
	}
	
	private static boolean lastOnlineStatus = false;
	private static int messageCounter = 0;

	// goes offline only after more than 10 consecutive failed checks
	private void monitor()
	{
		if (DeviceManager.getDeviceManager().isAnyConnectionOK())
		{
			counter = 0;
			setIsOnline(true);
		}
		else
		{
			// counter reaches 11 on the eleventh failure, so the twelfth consecutive failure is
			// the first to go offline; any success resets it.
			if (counter > 10) {setIsOnline(false);}
			else {counter++;}
		}
	}
}
