/*
 * Runs a background thread that keeps remote devices told about one monitor receiver, tracking
 * which info version each device has confirmed. setNewInfoVersion and stop raise a shared version
 * number and push it at once, while the run loop re-sends to every device whose confirmed version
 * still lags. updateVersionConfirmation records acknowledgements. After stop, the thread ends when
 * every device confirms the final version or thirty minutes pass, then removes the receiver from
 * its manager. init supplies the manager and receiver that sending and shutdown rely on, and
 * starts the thread.
 */
package lorlelin.service.internal.a.b;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.p;
import lorlelin.service.b.Message;
import lorlelin.service.internal.InternalMessage;
import lorlelin.service.internal.engine.RemoteServiceEncoder;
import lorlelin.service.internal.ServiceConstants;

public class InfoUpdater implements Runnable 
{
	private InternalMonitorReceiver monitorReceiver = null;
	private MonitorReceiverManager monitorReceiverManager = null;
	/**
	 * Parallel vectors: entry i here pairs with entry i of remoteDeviceIDUpdateVersion_U, which
	 * holds the version that device last confirmed, starting at 0. Add and remove keep both in
	 * step.
	 */
	private lorlelin.util.b.LongVector remoteDeviceIDs_U = new lorlelin.util.b.LongVector(5, 5);
	private lorlelin.util.b.LongVector remoteDeviceIDUpdateVersion_U = new lorlelin.util.b.LongVector(5, 5);
	/**
	 * A device whose stored version equals this value needs no resend. Because it starts at 0,
	 * like new device entries, nothing is sent until the first setNewInfoVersion or stop raises it
	 * to 1.
	 */
	private long currentInfoVesion = 0;
	private long currentVesionUpdater = 0;
	private long lastUpdateTime = 0;
	private boolean keepRunningR = false;
	private boolean isStopped = false;
	private long isStoppedTimeStamp = 0;
	
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms after stop; UPDATE_INTERVAL is 8,000 ms between periodic
	 * resends.
	 */
	private static final int IS_STOP_TIMEOUT = 30 * 60 * 1000;
	private static final int UPDATE_INTERVAL = 8 * 1000;
	
	public InfoUpdater()
	{	
	}
	
	public void init(InternalMonitorReceiver monitorReceiverL)
	{
		this.monitorReceiverManager = lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getMonitorReceiverManager();
		this.monitorReceiver = monitorReceiverL;
		this.keepRunningR = true;		
		new Thread(this,"InfoUpdater").start();
	}
	
	/**
	 * Acts only on the first call. Raising the version makes the stop message a new version that
	 * every device must confirm before updateVersionConfirmation can end the thread. The timestamp
	 * is taken after sending and starts the thirty-minute fallback.
	 */
	public synchronized void stop(long currentVersionUpdaterL)
	{
		if (this.isStopped == false)
		{			
			this.currentVesionUpdater = currentVersionUpdaterL;
			this.currentInfoVesion ++;
			this.isStopped = true;
			this.sendUpdateMonitorInfo();
			this.isStoppedTimeStamp = System.currentTimeMillis();
		}
	}
	
	private synchronized boolean getKeepRunning()
	{
		return this.keepRunningR;
	}
	
	private synchronized void stopKeepRunning()
	{
		this.keepRunningR = false;
	}
	
	private synchronized boolean isStopped()
	{
		return this.isStopped;
	}
	
	private synchronized long getLastUpdateTime()
	{
		return this.lastUpdateTime;
	}
	
	private synchronized long setLastUpdateTime()
	{
		this.lastUpdateTime = System.currentTimeMillis();
		
		return this.lastUpdateTime;
	}
	
	public void run()
	{		
		// Wakes about once a second. A resend happens on the first wake more than 8 s after the
		// last send, so roughly every 9 s, and any send, including one from setNewInfoVersion,
		// restarts that clock.
		while (this.getKeepRunning() == true)
		{
			try
			{
				Thread.currentThread().sleep(1000);
				
				if ((this.isStopped() == true) && ((System.currentTimeMillis() - this.isStoppedTimeStamp) > IS_STOP_TIMEOUT))
				{					
					this.stopKeepRunning();					
				}
				
				if ((System.currentTimeMillis() - this.getLastUpdateTime()) > UPDATE_INTERVAL)
				{
					this.sendUpdateMonitorInfo();
				}
			}
			catch (Exception e)
			{
				System.out.println("Error in InfoUpdater run method: " + e);
			}
		}
		
		// Runs once, after either shutdown path, so the manager drops this monitor only when
		// updating is finished.
		this.monitorReceiverManager.removeMonitorReceiver(this.monitorReceiver.getMonitorID());
		System.out.println("FINAL MONITOR SHUT DOWN ::::::::::::>>>> " + this.monitorReceiver.getMonitorID() + ":" + this.monitorReceiver.getReceiverID());
	}	
	
	public synchronized void addRemoteDeviceID(long deviceID)
	{
		// No duplicate check: adding an ID twice creates two entries, and removal and confirmation
		// each touch only the first match.
		this.remoteDeviceIDs_U.addElement(new Long(deviceID));
		this.remoteDeviceIDUpdateVersion_U.addElement(new Long(0));
	}
	
	public synchronized void removeRemoteDeviceID(long deviceID)
	{
		for (int i = 0; i < this.remoteDeviceIDs_U.size(); i++)
		{
			if (this.remoteDeviceIDs_U.getLong(i) == deviceID)
			{
				this.remoteDeviceIDs_U.removeElementAt(i);
				this.remoteDeviceIDUpdateVersion_U.removeElementAt(i);
				
				return;
			}
		}
	}
	
	/**
	 * Stores whatever version the device reports, even an older one, and ignores IDs not in the
	 * list. A null array is ignored entirely, even when stopped.
	 */
	public synchronized void updateVersionConfirmation(long[] deviceIDL, long version)
	{
		if (deviceIDL == null)
			return;
		
		for (int j = 0; j < deviceIDL.length; j++)
		{
			for (int i = 0; i < this.remoteDeviceIDs_U.size(); i++)
			{
				if (deviceIDL[j] == this.remoteDeviceIDs_U.getLong(i))
				{
					this.remoteDeviceIDUpdateVersion_U.setElementAt(new Long(version), i);
					System.out.println("VErsion :" + deviceIDL[j] + ":" + version);
					break;
				}
			}
		}
		
		if (this.isStopped() == true)
		{
			// once stopped, shut down as soon as every remote device has confirmed the final version
			boolean status = true;

			// With no devices left, this loop finds no mismatch and the thread is told to stop at
			// once.
			for (int i = 0; i < this.remoteDeviceIDs_U.size(); i++)
			{
				if (this.currentInfoVesion != this.remoteDeviceIDUpdateVersion_U.getLong(i))
				{
					status = false;
					break;
				}
			}
			
			if (status == true)
			{
				this.stopKeepRunning();
			}
			
			return;
		}
	}
	
	/**
	 * Ignored once stopped, so the stop version stays the last one sent.
	 */
	public synchronized void setNewInfoVersion(long currentVesionUpdaterL)
	{
		if (this.isStopped == false)
		{			
			this.currentInfoVesion ++;
			this.currentVesionUpdater = currentVesionUpdaterL;
			this.sendUpdateMonitorInfo();
		}
	}
	
	private synchronized long getCurrentVesionUpdater()
	{
		return this.currentVesionUpdater;
	}
	
	private synchronized long getCurrentInfoVersion()
	{
		return this.currentInfoVesion;
	}
	
	/**
	 * True only if the client is communicating and at least one connection ID, cast to int, is an
	 * available group user.
	 */
	private boolean checkConnectionIDs(p labClientL, long[] connectionIDsL)
	{
		if (labClientL == null)
			return false;
		
		if (labClientL.communicationStatus() == false)
			return false;
		
		for (int i = 0; i < connectionIDsL.length; i++) 
		{
			if (labClientL.groupUsersRegistry.isGroupUserAvailable((int)connectionIDsL[i]) == true)
			{
				return true;
			}		
		}
		
		return false;
	}
	
	private synchronized void sendUpdateMonitorInfo()
	{		
		// Set before any early return, so even a call that finds nothing to send pushes back the
		// next periodic resend.
		this.setLastUpdateTime();
		
		lorlelin.util.b.LongVector devicesToUpdate = new lorlelin.util.b.LongVector(2, 2);
		
		// Picks devices whose confirmed version differs from the current one; with versions {3, 2}
		// and current 3, only the second is selected.
		for (int i = 0; i < this.remoteDeviceIDs_U.size(); i++)
		{
			if (this.getCurrentInfoVersion() != this.remoteDeviceIDUpdateVersion_U.getLong(i))
			{
				devicesToUpdate.addElement(this.remoteDeviceIDs_U.elementAt(i));
			}
		}
		
		if (devicesToUpdate.size() == 0)
		{
			return;
		}
		
		lorlelin.service.internal.engine.DeviceManager deviceManager = lorlelin.service.internal.engine.DeviceManager.getDeviceManager();
		
		lorlelin.util.b.LongVector remoteConnectionIDs = new lorlelin.util.b.LongVector(devicesToUpdate.size());
		
		long connID = -1;

		for (int i = 0; i < devicesToUpdate.size(); i++)
		{
			connID = deviceManager.getRemoteConnectionID(devicesToUpdate.getLong(i));
			
			// A device without a connection ID (-1) is skipped this round but stays pending, so a
			// later send retries it.
			if (connID != -1)
			{
				remoteConnectionIDs.addElement(new Long(connID));
			}
		}
		
		if (remoteConnectionIDs.size() == 0)
		{
			return;
		}
		
		long[] remoteConnectionIDArray = remoteConnectionIDs.getArray();  
		
		
		p labClient = this.monitorReceiverManager.getLabClient();

		if (labClient == null)			
			return;
		
		if (this.checkConnectionIDs(labClient, remoteConnectionIDArray) == false)			
			return;		
		
		long[] callerIDLs = this.monitorReceiver.getCallerIDs();		
		
		// no callers: send a single placeholder ID instead of an empty array
		if (callerIDLs.length == 0)
		{
			callerIDLs = new long[1];
			callerIDLs[0] = Long.MIN_VALUE;
		}

		try
		{		
			Message info = null;
			long serviceIDL = 0;
			
			// The stop message carries only the version, monitor ID and receiver ID. The info
			// message carries the receiver's full settings, the version updater and the embedded
			// input message.
			if (this.isStopped() == true)
			{
				//create output message for service 1300000008.
				info = lorlelin.service.b.MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_STOP);
				
				info.addParameterLong(this.getCurrentInfoVersion());
				info.addParameterLong(this.monitorReceiver.getMonitorID());
				info.addParameterLong(this.monitorReceiver.getReceiverID());
				
				serviceIDL = ServiceConstants.SERVICE_ID_MONITOR_STOP;
			}
			else
			{
				//create output message for service 1300000006.
				info = lorlelin.service.b.MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_INFO);
				
				info.addParameterLong(this.getCurrentInfoVersion());
				info.addParameterLong(this.monitorReceiver.getMonitorID());
				info.addParameterString(this.monitorReceiver.getMonitorName());
				info.addParameterLong(this.monitorReceiver.getServiceID());
				info.addParameterLong(this.monitorReceiver.getReceiverID());
				info.addParameterLongArray(callerIDLs);
				info.addParameterInt(this.monitorReceiver.getUpdatePeriod());
				info.addParameterLong(this.monitorReceiver.getExclusiveController());
				info.addParameterBoolean(this.monitorReceiver.getAllowOthersToJoinStatus());
				info.addParameterBoolean(this.monitorReceiver.getAutoRefresh());
				info.addParameterLong(this.monitorReceiver.getCreatorDeviceID());
				info.addParameterLong(this.monitorReceiver.getMonitorRequestID());
				info.addParameterLong(this.getCurrentVesionUpdater());
				
				lorlelin.service.internal.a.MessageEmbedding.embedMessage(info, this.monitorReceiver.getInputMessage());
				
				serviceIDL = ServiceConstants.SERVICE_ID_MONITOR_INFO;
			}
							
			// One packet addresses all selected connections at once. A null packet sends nothing,
			// and the next periodic call tries again because no device has confirmed.
			DataPacket dataPacket = RemoteServiceEncoder.encode(labClient.userID, remoteConnectionIDArray, new long[] {-1001}, this.monitorReceiver.getReceiverID(), serviceIDL, (InternalMessage)info, Integer.MIN_VALUE, false, -1, -1, Long.MIN_VALUE, this.monitorReceiver.getMonitorID());
				
			if (dataPacket != null)
			{
				labClient.sendDataPacket(dataPacket);
				System.out.println("InfoUpdater.sendUpdateMonitorInfo infoVersion=" + this.getCurrentInfoVersion() + " versionUpdater=" + this.getCurrentVesionUpdater());
			}
		}
		catch (Exception e)
		{
			System.out.println("Error in sendUpdateMonitorInfo by monitor receiver: " + e);
		}		
	}
}
