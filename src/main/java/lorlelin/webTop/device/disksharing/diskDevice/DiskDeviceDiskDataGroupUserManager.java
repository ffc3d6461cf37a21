/*
 * Tracks one device's DiskDeviceDiskDataGroupUser entries by file ID: it creates them on demand,
 * decides whether one may be released, and removes and terminates them. It also sends incoming
 * disk requests and update items to the per-subscriber FileSubscriptionProcessor held by its
 * FileSubscriptionProcessorManager. When the static flag is on at construction, a
 * WatchTreeInformer is told of each folder added or removed. All methods that touch the list are
 * synchronized on the instance.
 */
package lorlelin.webTop.device.disksharing.diskDevice;

import java.util.Vector;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.util.Log;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.FileSubscriptionProcessor;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.FileSubscriptionProcessorManager;

public class DiskDeviceDiskDataGroupUserManager
{
	private long ownerUserID = -1;
	
	private long deviceID = -1;
	

	private Vector diskDataGroupUserList = null;
	
	
	private FileSubscriptionProcessorManager fileSubscriptionProcessorManager = null;
	
	/**
	 * Read only in the constructor, so changing it affects only managers built afterwards.
	 */
	public static boolean isWatchTreeUpdaterEnable = false;
	private WatchTreeInformer watchTreeInformer = null;
    
	public DiskDeviceDiskDataGroupUserManager(long ownerUserID, long deviceID, DiskDeviceComm diskDeviceComm)
	{
		this.ownerUserID = ownerUserID;
		this.deviceID = deviceID;

		// Starts with room for 1024 entries and grows 1024 at a time.
		diskDataGroupUserList = new Vector(1024, 1024);
		
		fileSubscriptionProcessorManager = new FileSubscriptionProcessorManager(this, diskDeviceComm);

		if (isWatchTreeUpdaterEnable)
			watchTreeInformer = new WatchTreeInformer();
		
	}

	
	public long getOwnerUserID() 
	{
		return ownerUserID;
	}


	public long getDeviceID() 
	{
		return deviceID;
	}


	public FileSubscriptionProcessorManager getFileSubscriptionProcessorManager() 
	{
		return fileSubscriptionProcessorManager;
	}

	
	/**
	 * Terminates and clears every entry before the processor manager and the watch informer are
	 * terminated; a failure in the informer is printed, not rethrown.
	 */
	public synchronized void terminate()
	{
		for (int i=0;i < diskDataGroupUserList.size(); i++)
		{
			((DiskDeviceDiskDataGroupUser)diskDataGroupUserList.elementAt(i)).terminate();
		}
		diskDataGroupUserList.removeAllElements();
		
		fileSubscriptionProcessorManager.terminate();
		
		if (watchTreeInformer != null)
		{
			try
			{
				watchTreeInformer.terminate();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	public synchronized int getCount()
	{
		return diskDataGroupUserList.size();
	}
	
	
	/**
	 * The first entry with this file ID decides. A terminated entry or one without a group may be
	 * released. Otherwise release needs no active data subscriber and no registered downloader on
	 * the reference disk data; for example, no subscriber but 2 downloaders gives false. An
	 * unknown file ID gives true.
	 */
	public synchronized boolean canReleaseDiskDataGroupUser(long fileID)
	{
		DiskDeviceDiskDataGroupUser diskDeviceDiskDataGroupUser = null;
		for (int i=0;i < diskDataGroupUserList.size(); i++)
		{
			diskDeviceDiskDataGroupUser = ((DiskDeviceDiskDataGroupUser)diskDataGroupUserList.elementAt(i));
			if (diskDeviceDiskDataGroupUser.getFileID() == fileID)
			{
				if (diskDeviceDiskDataGroupUser.isTerminated()) 
				{
        			System.out.println("canReleaseDiskDataGroupUser (DeviceSide) 1 +++>>>: "+true);

					return true;
				}
				else
				{
					DiskDataGroupAppsInterface diskDataGroup = diskDeviceDiskDataGroupUser.getDiskDataGroupAppsInterface();
					
					if (diskDataGroup == null)
					{
		        			System.out.println("canReleaseDiskDataGroupUser (DeviceSide) 2 +++>>>: "+true);

						return true;
					}
					
					boolean isActiveSubscriberAvailable = diskDataGroup.isActiveDataSubscriberAvailable();
                    if (!isActiveSubscriberAvailable)
                    {
                      DiskData referenceDiskData = diskDataGroup.getReferenceDiskData();
                      if ((referenceDiskData != null)  &&
                          (referenceDiskData.getReferenceDiskDataDownloaderRegistry().getCount() > 0))
                          isActiveSubscriberAvailable = true;
                    }
                    
                    
                	System.out.println("canReleaseDiskDataGroupUser (DeviceSide) 3 +++>>>: "+(!isActiveSubscriberAvailable));
                    
                    
					return !isActiveSubscriberAvailable;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Terminated entries found during the scan are removed too, and i is decremented so the
	 * element moved into slot i is not skipped. The scan stops at the first live match, so
	 * terminated entries after it stay in the list.
	 */
	public synchronized void removeDiskDataGroupUser(long fileID)
	{
		DiskDeviceDiskDataGroupUser diskDeviceDiskDataGroupUser = null;
		
		for (int i=0;i < diskDataGroupUserList.size(); i++)
		{
			diskDeviceDiskDataGroupUser = ((DiskDeviceDiskDataGroupUser)diskDataGroupUserList.elementAt(i));
			if (diskDeviceDiskDataGroupUser.isTerminated())
			{
				diskDataGroupUserList.removeElementAt(i);
				i--;
				if (watchTreeInformer != null)
					watchTreeInformer.removeFolder(deviceID, diskDeviceDiskDataGroupUser.getFileID());
				
				System.out.println("RRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR R R R 10: "+fileID+":"+diskDeviceDiskDataGroupUser.getFileID());
			}
			else
			if (diskDeviceDiskDataGroupUser.getFileID() == fileID)
			{
				diskDeviceDiskDataGroupUser.terminate();
				diskDataGroupUserList.removeElementAt(i);
				
				
				if (watchTreeInformer != null)
					watchTreeInformer.removeFolder(deviceID, fileID);
				System.out.println("RRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR R R R 20: "+fileID);
				
				return;
			}
		}
	}
	

	/**
	 * Returns the existing entry for the file ID; otherwise it creates, stores and registers a new
	 * one, and returns null if construction throws.
	 */
	public synchronized DiskDeviceDiskDataGroupUser getDiskDataGroupUser(long fileID)
	{
		DiskDeviceDiskDataGroupUser diskDeviceDiskDataGroupUser = null;
		for (int i=0;i< diskDataGroupUserList.size(); i++)
		{
			diskDeviceDiskDataGroupUser = (DiskDeviceDiskDataGroupUser)diskDataGroupUserList.elementAt(i);
			if (diskDeviceDiskDataGroupUser.getFileID() == fileID)
				return diskDeviceDiskDataGroupUser;
		}
		
		try
		{
			
			
			diskDeviceDiskDataGroupUser = new DiskDeviceDiskDataGroupUser(deviceID, fileID, this);
			diskDataGroupUserList.addElement(diskDeviceDiskDataGroupUser);
			
			if (watchTreeInformer != null)
				watchTreeInformer.addFolder(deviceID, fileID);
			
			return diskDeviceDiskDataGroupUser;
		}
		catch (Throwable t)
		{
			System.out.println("Error in getDiskDataGroupUser ***jk: "+t);
			t.printStackTrace();
			
			return null;
		}
	}
	
	
	public void addFolderToWatchTree(long fileID)
	{
		if (watchTreeInformer != null)
			watchTreeInformer.addFolder(deviceID, fileID);
	}
	
	
	public void removeFolderFromWatchTree(long fileID)
	{
		if (watchTreeInformer != null)
			watchTreeInformer.removeFolder(deviceID, fileID);
	}
	
	
	
	
	/**
	 * Input messages are expected to be of type 0; any other type gets an exception message. An
	 * exception or a null reply from the processor is turned into a generic exception message, so
	 * this method never returns null.
	 */
	public Message processIncomingDiskRequest(long subscriberID, long subsriberInternalID, Message reqMessage, DiskDeviceComm diskDeviceComm)
	{
		Message returnMessage = null;	

		try
		{
			Log.log("DISKMOUNT","DiskDeviceDiskDataGroupUserManager:processIncomingDiskRequest() subscriberID = ["+subscriberID+"] subsriberInternalID = ["+subsriberInternalID+"]");	

			if (reqMessage.getMessageType() != 0) 
			{		
				returnMessage = MessageFactory.createExceptionMessage(DiskConstants.GENERAL_DISK_DEVICE_EXCEPTION_EXP);
				returnMessage.addParameterString("Input message is not of Input type.");
				return returnMessage;
			}
				
			FileSubscriptionProcessor fileSubscriptionProcessor = fileSubscriptionProcessorManager.get(subscriberID, subsriberInternalID);
			
			returnMessage = fileSubscriptionProcessor.processIncomingDiskRequest(reqMessage);
						
		}
		catch (Exception e)
		{
			System.out.println("Error in processIncomingDiskRequest: "+e);
			e.printStackTrace();		

			returnMessage = null;
		}
			
		if (returnMessage == null)
		{
			returnMessage = MessageFactory.createExceptionMessage(DiskConstants.GENERAL_DISK_DEVICE_EXCEPTION_EXP);
			returnMessage.addParameterString("Error in processing message command");
		}
		return returnMessage;
		
	}

	

	/**
	 * Gets the processor for the subscriber pair and adds the items to its update distribution; no
	 * exception is caught here.
	 */
	public void addUpdateItems(long subcriberIDL, long subsriberInternalIDL, Vector updateItems)
	{
			FileSubscriptionProcessor fileSubscriptionProcessor = fileSubscriptionProcessorManager.get(subcriberIDL, subsriberInternalIDL);
			
			fileSubscriptionProcessor.getFileOverhadUpdateDistribution().addUpdateItems(updateItems);
	}
	
	
	/**
	 * Same lookup as addUpdateItems; queues one file ID for a binary update.
	 */
	public void addFileIDForBinaryUpdate(long subcriberIDL, long subsriberInternalIDL, long fileID)
	{
			FileSubscriptionProcessor fileSubscriptionProcessor = fileSubscriptionProcessorManager.get(subcriberIDL, subsriberInternalIDL);
			
			fileSubscriptionProcessor.getFileOverhadUpdateDistribution().addFileIDForBinaryUpdate(fileID);
	}
	

	
}
