/*
 * Keeps the list of device transfers in progress, fed by TransferStatusManager through the
 * listener callbacks, and sums sizes and progress for the UI. transferAdded appends each transfer
 * that is not excluded. transferRemoved logs an action event by device type and then drops the
 * entry. subrun repeats at an interval of 100 and prunes finished entries that are more than 2000
 * ms past their done time. The popup sums read a separate list that TransferStatusPopup polls.
 */
package lorlelin.webTop.client.gui3.l;

import java.util.Vector;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.device.disksharing.util.transferStatus.DeviceTransfer;
import lorlelin.webTop.device.disksharing.util.transferStatus.DeviceTransferListener;
import lorlelin.webTop.device.disksharing.util.transferStatus.TransferStatusManager;

public class TransferStatusTracker extends lorlelin.util.thread.RepeatRunner implements DeviceTransferListener
{
	private static TransferStatusTracker singleton = null;
	public static synchronized TransferStatusTracker getSingleton()
	{
		if(singleton == null)
		{
			singleton = new TransferStatusTracker();
		}
		return singleton;
	}

	/**
	 * This list is filled by transferAdded and emptied by transferRemoved and by subrun's timeout
	 * pruning; the synchronized methods guard it with this object's monitor.
	 */
	private Vector detailsDeviceTransfers = new Vector(10, 10);
	/**
	 * Each popup sum over this list is 0 while it is empty, which the popup then treats as a total
	 * of 1.
	 */
	private Vector popupFileTransfers = new Vector(10, 10);
	private long popupStartTime = -1;
	private int popupUnfinishedTransferCount = 0;
	
	private static final int PRIVATE_FILTER_DESKTOP = 64;
	private static final int PRIVATE_FILTER_CAMERA = 32;
	private static final int PRIVATE_FILTER_FOLDER = 16;
	private static final int PRIVATE_FILTER_DRIVE = 8;
	/**
	 * The file mask is folder | drive = 16 | 8 = 24.
	 */
	private static final int PRIVATE_FILTER_FILE = PRIVATE_FILTER_FOLDER | PRIVATE_FILTER_DRIVE;
	private static final int PRIVATE_FILTER_TO_DEVICE = 2;
	private static final int PRIVATE_FILTER_TO_USER = 1;

	/**
	 * 127 sets all seven low bits, so every named type and direction passes; the sending filter is
	 * 24 | 2 = 26, which is drive, folder and to-device without to-user.
	 */
	public static final int FILTER_ALL_EVENTS = 127;
	public static final int FILTER_MY_FILE_SENDING_EVENTS = PRIVATE_FILTER_FILE | PRIVATE_FILTER_TO_DEVICE;
	public static final int FILTER_POPUP = FILTER_MY_FILE_SENDING_EVENTS;

	private TransferStatusTracker()
	{
		// The listener is attached once, when getSingleton first builds the tracker; startRunning
		// then begins the repeated subrun calls.
		TransferStatusManager.getSingleton().addDeviceTransferListener(this);
		setSubrunRepeatInterval(100);
		startRunning(true);
	}

	/**
	 * Ignores "Thumbs.db" files on drive and folder transfers
	 */
	private static boolean isFileExcluded(DeviceTransfer transfer)
	{
		// 14 = drive, 11 = folder
		if(transfer.getDeviceType() == 14 || transfer.getDeviceType() == 11)
		{
			String filename = transfer.getPath();
			// This is a case-insensitive substring match anywhere in the path, so
			// "C:\Pics\THUMBS.DB" matches, as does any path that contains the text.
			if(StringFunctions.indexOfIgnoreCase(filename, "thumbs.db", 0) != -1)
			{
				return true;
			}
		}
		
		return false;
	}

	public void transferUpdated(DeviceTransfer ts)
	{
	}
	
	public synchronized void transferAdded(DeviceTransfer ts)
	{
		System.out.println("Started Transfer: " + ts.getPath());
		// The same exclusion is applied in transferRemoved, so excluded transfers never enter the
		// list and are never searched for on removal.
		if(isFileExcluded(ts)) return;

		detailsDeviceTransfers.addElement(ts);
	}

	public synchronized void transferRemoved(DeviceTransfer ts)
	{
		// Logging runs inside a catch-all block so that a failure there still lets the transfer be
		// removed from the list below.
		try
		{
			int deviceType = ts.getDeviceType();
			boolean isOwner = ts.isOwner();

			int logType = -1;
			int logSubtype = -1;
			long size = -1;
			
			switch(deviceType)
			{
				case 10: // desktop
				{
					logType = 110;
					logSubtype = isOwner ? 100 : 101;
					// For desktop and camera transfers the logged size is the elapsed seconds
					// since start; e.g. a start 90500 ms ago gives 90. For folder and drive it is
					// the total size.
					size = (System.currentTimeMillis() - ts.getStartTime()) / 1000;
					break;
				}
				case 11: // folder
				case 14: // drive
				{
					// Direction -1 logs type 120 and any other direction logs 122; the subtype is
					// 100 for the owner and 101 otherwise.
					if(ts.getDirection() == -1)
					{
						logType = 120;
					}
					else
					{
						logType = 122;
					}
					
					logSubtype = isOwner ? 100 : 101;
					size = ts.getTotalSize();
					break;
				}
				case 12: // camera
				{
					logType = 100;
					logSubtype = isOwner ? 100 : 101;
					size = (System.currentTimeMillis() - ts.getStartTime()) / 1000;				
					break;
				}
			}

			// Device types other than 10, 11, 12 and 14 keep logType -1, so they are not logged,
			// but they are still removed below.
			if(logType != -1)
			{
				lorlelin.webTop.client.a.ActionLogger.getSingleton().addActionEvent(logType, logSubtype, size);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		System.out.println("Done Transfer: " + ts.getPath());
		if(isFileExcluded(ts)) return;
		
		detailsDeviceTransfers.removeElement(ts);
	}

	public long getPopupStartTime()
	{
		return popupStartTime;
	}
	
	public long getPopupFileTotalSize()
	{
		long size = 0;
		for(int i = 0; i < popupFileTransfers.size(); i++)
		{
			DeviceTransfer fileTransfer = (DeviceTransfer)popupFileTransfers.elementAt(i);
			size += fileTransfer.getTotalSize();
		}
		return size;
	}
	public long getPopupFileFinishedSize()
	{
		long size = 0;
		for(int i = 0; i < popupFileTransfers.size(); i++)
		{
			DeviceTransfer fileTransfer = (DeviceTransfer)popupFileTransfers.elementAt(i);
			size += fileTransfer.getBytesTransferred();
		}
		return size;
	}
	
	
	private boolean passesFilter(DeviceTransfer event, int filter)
	{
		int type = event.getDeviceType();
		short direction = event.getDirection();
		
		// E.g. with filter 26, a drive (14) sending to the device (direction 1) passes, since bits
		// 8 and 2 are set; the same drive with direction -1 fails because bit 1 is clear. Other
		// types and directions skip these checks.
		if(type == 14 && (filter & PRIVATE_FILTER_DRIVE) == 0) return false;
		if(type == 11 && (filter & PRIVATE_FILTER_FOLDER) == 0) return false;
		if(type == 12 && (filter & PRIVATE_FILTER_CAMERA) == 0) return false;
		if(type == 10 && (filter & PRIVATE_FILTER_DESKTOP) == 0) return false;

		if(direction == -1 && (filter & PRIVATE_FILTER_TO_USER) == 0) return false;
		if(direction == 1 && (filter & PRIVATE_FILTER_TO_DEVICE) == 0) return false;
		
		return true;
	}

	private synchronized int getIndex(DeviceTransfer findTransferEvent)
	{
		for(int i = 0; i < detailsDeviceTransfers.size(); i++)
		{
			DeviceTransfer transferEvent = (DeviceTransfer)detailsDeviceTransfers.elementAt(i);
			
			// Matching uses equals, and -1 means the transfer is not listed.
			if(transferEvent.equals(findTransferEvent)) return i;
		}
		return -1;
	}

	public synchronized int getDeviceTransferCountOfTypeFile()
	{
		int driveCount = getDeviceTransferCount(14);
		int folderCount = getDeviceTransferCount(11);
		
		return driveCount + folderCount;
	}
	
	public synchronized int getDeviceTransferCount(int deviceType)
	{
		int count = detailsDeviceTransfers.size();
		int matchingCount = 0;
		
		for(int i = 0; i < count; i++)
		{
			DeviceTransfer transferEvent = (DeviceTransfer)detailsDeviceTransfers.elementAt(i);
			
			if(transferEvent.getDeviceType() == deviceType)
			{
				matchingCount++;
			}
		}
		
		return matchingCount;
	}
	
	public synchronized DeviceTransfer[] getDeviceTransfers()
	{
		int count = detailsDeviceTransfers.size();
		// Copying into a fresh array lets callers iterate without holding the lock while subrun
		// prunes the list.
		DeviceTransfer[] result = new DeviceTransfer[count];

		for(int i = 0; i < count; i++)
		{
			DeviceTransfer transferEvent = (DeviceTransfer)detailsDeviceTransfers.elementAt(i);
				
			result[i] = transferEvent;
		}
		return result;
	}
	
	public int getItemCount()
	{
		return detailsDeviceTransfers.size();
	}
	public synchronized long getTotalSize()
	{
	    long size = 0;
	    for(int i = 0; i < detailsDeviceTransfers.size(); i++)
	    {
			DeviceTransfer transferEvent = (DeviceTransfer)detailsDeviceTransfers.elementAt(i);
			size += transferEvent.getTotalSize();
	    }
	    return size;
	}

	public synchronized long getBytesTransferred()
	{
	    long size = 0;
	    for(int i = 0; i < detailsDeviceTransfers.size(); i++)
	    {
			DeviceTransfer transferEvent = (DeviceTransfer)detailsDeviceTransfers.elementAt(i);
			size += transferEvent.getBytesTransferred();
	    }
	    return size;
	}

	public synchronized long getMostRecentStopTime()
	{
	    long recentStopTime = -1;
	    for(int i = 0; i < detailsDeviceTransfers.size(); i++)
	    {
			DeviceTransfer transferEvent = (DeviceTransfer)detailsDeviceTransfers.elementAt(i);
			
			// Returns -1 as soon as any listed transfer is unfinished, and also for an empty list;
			// otherwise it returns the latest done time, e.g. done times 1000 and 1500 give 1500.
			if(!transferEvent.isDone())
			{
				return -1;
			}
			if(transferEvent.getDoneTime() > recentStopTime)
			{
				recentStopTime = transferEvent.getDoneTime();
			}
	    }
	    return recentStopTime;
	}
	
	/**
	 * Amount of time "completed" items stay around in the list.
	 */
	private long individualItemTimeout = 2000;

	public synchronized void subrun()
	{
		// Walking backwards means removeElementAt shifts only entries already checked; a transfer
		// done at 5000 is dropped on the first tick after 7000.
		for(int i = detailsDeviceTransfers.size() - 1; i >= 0; i--)
		{
			DeviceTransfer transferEvent = (DeviceTransfer)detailsDeviceTransfers.elementAt(i);
			
			if(!transferEvent.isDone()) continue;

		    if(System.currentTimeMillis() - transferEvent.getDoneTime() > individualItemTimeout)
		    {
		        detailsDeviceTransfers.removeElementAt(i);
		    }
		}
		
	}
}
