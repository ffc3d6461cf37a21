/*
 * Watches connection reports for the disk provider device. When that device is reported connected,
 * it checks on a pooled thread whether the client's communication subscription must be recreated.
 * The constructor registers the watcher with the DeviceRegistry, so reports arrive through
 * receiveRemoteDeviceConnectionInfo. startVerifyProcess limits checks to one every three seconds
 * and one at a time through isThreadRunning, which run clears when it finishes. When recreation is
 * needed, run waits until every active app disk data is releasable and then removes them all,
 * unless terminate stops it first.
 */
package lorlelin.webTop.device.disksharing.diskClient;

import lorlelin.service.device.DeviceRegistry;
import lorlelin.service.device.RemoteDeviceConnectionInfo;
import lorlelin.service.device.RemoteDeviceConnectionListener;
import lorlelin.util.g.LoggingFlags;
import lorlelin.util.Signaler;
import lorlelin.util.threadpool.ThreadBuffer;
import lorlelin.webTop.device.disksharing.diskClient.internal.DiskClientInterface;

/**
 * 
 * This class is used to watch remote devices and verify and eliminate unnecessary subscriptions.
 * 
 */
public class DeviceRegistryWatcher implements Runnable, RemoteDeviceConnectionListener
{
	private DiskClientComm      diskClientComm  = null;
	private DiskClientInterface diskClient      = null;

	private boolean             isThreadRunning = false;

	private boolean             keepRunning     = false;

	private static final int    MIN_INTERVAL_TO_CHECK = 3000;
    private long                lastCheckTime   = 0;

    private Signaler           signaler        = null;

	public DeviceRegistryWatcher(DiskClientComm diskClientComm, DiskClientInterface diskClientInterface)
	{
		this.diskClientComm = diskClientComm;
		this.diskClient     = diskClientInterface;

		keepRunning         = true;
		signaler = new Signaler();
		DeviceRegistry.getDeviceRegistry().addRemoteDeviceConnectionListener(this);
	}

	public void terminate() 
	{
		keepRunning         = false;
		// Signals three times so a waiting run loop wakes and sees keepRunning false without
		// waiting out its 5-second timeout.
		signaler.signal();
		signaler.signal();
		signaler.signal();
	}

	public void receiveRemoteDeviceConnectionInfo(RemoteDeviceConnectionInfo[] info)
	{
		if(info == null)
			return;

		RemoteDeviceConnectionInfo remoteDeviceConnectionInfo = null;
		for(int i=0;i<info.length;i++)
		{
			remoteDeviceConnectionInfo = info[i];
			// Only entries for this client's provider device count; the first one reported as
			// connected starts verification and ends the scan.
			if(remoteDeviceConnectionInfo.deviceID == diskClientComm.getProviderDeviceID())
			{
				if( LoggingFlags.isLoggingFileSystem() )
				{
					System.out.println("verify subscription 1: " + remoteDeviceConnectionInfo.deviceID);
					System.out.println("verify subscription 2: " + remoteDeviceConnectionInfo.canID);
					System.out.println("verify subscription 3: " + remoteDeviceConnectionInfo.connectionID);
					System.out.println("verify subscription 4: " + remoteDeviceConnectionInfo.deviceName);
					System.out.println("verify subscription 5: " + remoteDeviceConnectionInfo.connectionStatus);
				}
				if(remoteDeviceConnectionInfo.connectionStatus)
				{
					startVerifyProcess();
					return;
				}
			}
		}
	}

	private synchronized void startVerifyProcess()
	{
		if((System.currentTimeMillis() - lastCheckTime) < MIN_INTERVAL_TO_CHECK)
			return;
		// The timestamp is updated before the running check, so calls made while a check is
		// running still push back the next allowed start.
		lastCheckTime = System.currentTimeMillis();

		if(isThreadRunning)
			return;

		isThreadRunning = true;

		ThreadBuffer.get().execute("GENERAL_SERVICE_THREAD_POOL_M100", this);
	}


	private synchronized void resetIsThreadRunning()
	{
		isThreadRunning = false;
	}

	public void run()
	{
		if( diskClientComm.checkForRecreatingCommSubscription() )
		{
			long startWaitTime = System.currentTimeMillis();
			while(keepRunning && (!(diskClient.isAllActiveAppDiskDatasReleasable())))
			{
				System.out.println("DeviceRegistryWatcher: wait to remove all: " + (System.currentTimeMillis() - startWaitTime));
				signaler.waitForSignal(5000);
			}
			if(keepRunning)
				diskClient.removeAllActiveAppDiskDatas();
		}
		resetIsThreadRunning();
	}
}
