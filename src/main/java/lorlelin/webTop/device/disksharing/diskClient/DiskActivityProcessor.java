/*
 * Runs a background loop for a disk client that periodically checks its file subscriptions with
 * the provider and trims subscriptions beyond the allowed number. It also acts as the listener
 * that relays transmission results to the disk client. The constructor builds a
 * TransmissionProcessManager and a TransmissionWorker tied to the provider device ID and starts
 * the loop thread at once, so the disk client must already answer getProviderDeviceID.
 * Transmission outcomes are passed on only when the group user manager still knows the file ID.
 * terminate stops the loop and shuts down the manager and worker.
 */
package lorlelin.webTop.device.disksharing.diskClient;

import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.util.Signaler;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.diskClient.internal.DiskClientInterface;
import lorlelin.webTop.device.disksharing.util.TransmissionProcess;
import lorlelin.webTop.device.disksharing.util.TransmissionProcessManager;
import lorlelin.webTop.device.disksharing.util.TransmissionWorker;
import lorlelin.webTop.device.disksharing.util.TransmissionWorkerListener;

/**
 * This class is used to continuously check active files sumitted by 
 * client application to the disk client.
 * 
 * */
public class DiskActivityProcessor implements Runnable, TransmissionWorkerListener
{
	private DiskClientInterface diskClient = null;
	private DiskClientDiskDataGroupUserManager diskDataGroupUserManager = null;
	private TransmissionProcessManager transmissionProcessManager = null;
	private TransmissionWorker tranmissionWorker = null;

	private Signaler           subscriptionVerificationSignal = null;

	private boolean keepRunning = false;

	public DiskActivityProcessor(DiskClientInterface diskClient, DiskClientDiskDataGroupUserManager diskDataGroupUserManager)
	{
		this.diskClient                    = diskClient;
		this.diskDataGroupUserManager      = diskDataGroupUserManager;
		this.transmissionProcessManager    = new TransmissionProcessManager();
		this.tranmissionWorker             = new TransmissionWorker(this.transmissionProcessManager, this, diskClient.getProviderDeviceID(), false);
		this.subscriptionVerificationSignal = new Signaler();
		
		keepRunning = true;
		new Thread(this, "DiskActivityProcessor").start();
	}
	
	public void terminate()
	{
		keepRunning = false;
		// The signals wake the loop from its 20-second wait so it can see keepRunning false.
		subscriptionVerificationSignal.signal();
		subscriptionVerificationSignal.signal();
		transmissionProcessManager.terminate();
		tranmissionWorker.terminate();
	}
	
	// TransmissionWorkerListener begins
	public Message sendDiskDataUpdateFromTransmissionWorker(Message sendingMessage, long timeout)
	{

		// The long timeout is cast to int for the comm call, so it is expected to fit in int
		// range.
		return diskClient.getDiskClientComm().sendDiskDataUpdate(sendingMessage, (int)timeout);
	}
	
	public void tranmissionProcessReceivedSuccessfully(TransmissionProcess transmissionProcess)
	{
		// Results for file IDs the group user manager no longer holds are dropped without telling
		// the disk client.
		DiskClientDiskDataGroupUser diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(transmissionProcess.getFileID());
		if(diskDataGroupUser != null)
		{
			System.out.println("tranmissionProcessReceivedSuccessfully: " + diskDataGroupUser.getDeviceID());
			System.out.println("tranmissionProcessReceivedSuccessfully: " + diskDataGroupUser.getFileID());
			System.out.println("tranmissionProcessReceivedSuccessfully: " + transmissionProcess.getVersionNumberUponSuccededTransmission());
			diskClient.tranmissionProcessReceivedSuccessfully(transmissionProcess);
		}
	}

	public void tranmissionProcessReceivedError(TransmissionProcess transmissionProcess)
	{
		DiskClientDiskDataGroupUser diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(transmissionProcess.getFileID());
		if(diskDataGroupUser != null)
		{
			System.out.println("tranmissionProcessReceivedError: " + diskDataGroupUser.getDeviceID());
			System.out.println("tranmissionProcessReceivedError: " + diskDataGroupUser.getFileID());
			System.out.println("tranmissionProcessReceivedError: " + transmissionProcess.getVersionNumberUponSuccededTransmission());
			diskClient.tranmissionProcessReceivedError(transmissionProcess);
		}
	}
	// TransmissionWorkerListener ends
	
	public void run()
	{
		// Server Disconnection Detection Variables
		int  numberOfverificationProcesses = 4;
		// Two hours split over four gives 1,800,000 ms, so subscriptions are verified every 30
		// minutes.
		int  periodicVerificationInterval = (1000 * 60 * 120) / numberOfverificationProcesses; // In Milliseconds
		// Starting at the current time makes the first verification run on the first loop pass.
		long nextVerificationStartTime = System.currentTimeMillis();
	
		long ttttt = System.currentTimeMillis();
		
		while(keepRunning)
		{
			try
			{
				// (1) Verify connections periodically
				long timeRemaining = nextVerificationStartTime - System.currentTimeMillis();
				if(timeRemaining <= 0)
				{
					nextVerificationStartTime = System.currentTimeMillis() + periodicVerificationInterval;
					verifyActiveAppDiskDatas();
				}				
				// Every 20 minutes the client is asked to drop subscriptions beyond its maximum;
				// the 20-second wait below sets how closely both schedules are followed.
				if((System.currentTimeMillis() - ttttt) > (1000 * 60 * 20))
				{
					ttttt = System.currentTimeMillis();
					verifyMaximumNumberOfAppDiskDatas();
				}
				subscriptionVerificationSignal.waitForSignal(1000 * 20);				
			}
			catch(Throwable e)
			{
				// Any error is logged and the loop continues, so one failed check does not end the
				// thread.
				System.out.println("Error in file subscription verification process " + e);
				e.printStackTrace();
			}
		}
	}  

	private void verifyMaximumNumberOfAppDiskDatas()
	{
		System.out.println("  *verifyMaximumNumberOfAppDiskDatas #!#!#!#!#!# 10: ");
		diskClient.extractAppDiskDatasForOverSubscriptions();		
	}
	
	private void verifyActiveAppDiskDatas()
	{
		Vector     appDiskDatasTobeVerified = null;
		long[]     verifiedFileIDs         = null;

		try
		{
			appDiskDatasTobeVerified = diskClient.extractAppDiskDatasForVerification();			
			System.out.println("  *verifyActiveAppDiskDatas 10 ^()^()^()^()^()^(): ");
			// A null list means nothing to verify, so no request goes to the provider.
			if(appDiskDatasTobeVerified == null)
				return;
			
			System.out.println("  *verifyActiveAppDiskDatas 30 ^()^()^()^()^()^(): " + appDiskDatasTobeVerified.size());
			// Sends the list with a one-minute timeout and gets back the file IDs the provider
			// confirmed.
			verifiedFileIDs = diskClient.getDiskClientComm().sendVerifyFileSubscription(appDiskDatasTobeVerified, 1000 * 60);
			// A first element of Long.MIN_VALUE is treated like no answer, and the disk client
			// receives null in both cases.
			if((verifiedFileIDs != null) && (verifiedFileIDs[0] == Long.MIN_VALUE))
				verifiedFileIDs = null;
			
			System.out.println("  *verifyActiveAppDiskDatas 40 ^()^()^()^()^()^(): ");
			diskClient.verifyAppDiskDatas(verifiedFileIDs);
		}
		catch(Throwable e)
		{
			System.out.println("Error in file subscription verification process " + e);
			e.printStackTrace();
		}
	}
		
	public TransmissionProcess addTransmissionProcess(DiskData[] diskDatas, long deviceID, long fileID, int transmissionPriority, int versionNumberUponSuccededTransmission)
	{
		return null;
	}
	
	public void removeTransmissionProcess(TransmissionProcess transmissionProcess)
	{
		// Pausing, unpausing and removal go straight to the transmission process manager, which
		// identifies processes by device and file ID.
		transmissionProcessManager.removeTransmissionProcess(transmissionProcess);
	}
	
	public void pauseTransmissionProcess(long deviceID, long fileID)
	{
		transmissionProcessManager.pauseTransmissionProcess(deviceID, fileID);
	}
	
	public void unpauseTransmissionProcess(long deviceID, long fileID)
	{
		transmissionProcessManager.unpauseTransmissionProcess(deviceID, fileID);
	}
}
