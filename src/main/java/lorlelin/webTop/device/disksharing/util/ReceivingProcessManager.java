/*
 * Keeps one ReceivingProcess per device and file pair and routes a decoded update message to them.
 * receiveDiskDataUpdates walks the message by a parameter index: a start marker, then groups, each
 * a header followed by data items up to a group end, then a count of check entries, each a long
 * array holding a device ID and a file ID. Each group or check yields a
 * DiskDataGroupReceivingObject, collected with one entry per pair, and the collected statuses are
 * encoded into the reply. Processes with status 2 are removed after the whole message is handled.
 * A parse failure or exception instead sets the exception message ID with parameter 100.
 */
package lorlelin.webTop.device.disksharing.util;

import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;
import lorlelin.webTop.device.disksharing.cache.monitor.CacheMonitorTime;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataInstructionManager;

public class ReceivingProcessManager
{

	/**
	 * Lookups scan linearly, match both deviceID and fileID, and return the first match.
	 */
	private Vector receivingProcesses = null;
	
	// C O N S T R U C T O R 
	
	public ReceivingProcessManager()
	{
		receivingProcesses = new Vector(8,8);
	}

	// P U B L I C     F U N C T I O N S 

	public void terminate()
	{
		for (int i=0;i<receivingProcesses.size();i++)
		{
			((ReceivingProcess) receivingProcesses.elementAt(i)).terminate();
		}
		receivingProcesses.removeAllElements();
	}
	
	/**
	 * Creates and registers a process when none matches, so every received group gets one; the
	 * overload taking IDs below only looks up and returns null.
	 */
	private synchronized ReceivingProcess getReceivingProcess(DiskDataGroupTransmissionObject diskDataGroupTransObject)
	{
		ReceivingProcess receivingProcess = null;
		
		for (int i=0;i<receivingProcesses.size();i++)
		{
			receivingProcess = (ReceivingProcess) receivingProcesses.elementAt(i);
			if (  diskDataGroupTransObject.deviceID == receivingProcess.getDeviceID() &&
				  diskDataGroupTransObject.fileID   == receivingProcess.getFileID() )
			{
				return receivingProcess;
			}
		}
		
		receivingProcess = new ReceivingProcess(diskDataGroupTransObject.deviceID,diskDataGroupTransObject.fileID);
		receivingProcesses.addElement(receivingProcess);
		return receivingProcess;
	}
	private synchronized ReceivingProcess getReceivingProcess(long deviceID,long fileID)
	{
		ReceivingProcess receivingProcess = null;

		for (int i=0;i<receivingProcesses.size();i++)
		{
			receivingProcess = (ReceivingProcess) receivingProcesses.elementAt(i);
			if ( deviceID == receivingProcess.getDeviceID() && fileID == receivingProcess.getFileID() )
			{
				return receivingProcess;
			}
		}
        return null;
    }

	
	/**
	 * Terminates and drops the first matching process; an unknown pair is ignored.
	 */
	public synchronized void removeReceivingProcess(long deviceID,long fileID)
	{
		ReceivingProcess receivingProcess = null;

		for (int i=0;i<receivingProcesses.size();i++)
		{
			receivingProcess = (ReceivingProcess) receivingProcesses.elementAt(i);
			if ( deviceID == receivingProcess.getDeviceID() && fileID == receivingProcess.getFileID() )
			{
				receivingProcess.terminate();
				receivingProcesses.removeElementAt(i);
				System.out.println("removeReceivingProcess REMOVE REMOVE REMOVE:"+receivingProcesses.size());
				return;
			}
		}
	}
	
	/**
	 * With no process yet, a cancelled one is registered, so data arriving later for that pair is
	 * answered with status 2, after which the process is removed.
	 */
	public synchronized void cancelReceivingProcess(long deviceID,long fileID)
	{
		
		ReceivingProcess receivingProcess = null;

		for (int i=0;i<receivingProcesses.size();i++)
		{
			receivingProcess = (ReceivingProcess) receivingProcesses.elementAt(i);
			if ( deviceID == receivingProcess.getDeviceID() && fileID == receivingProcess.getFileID() )
			{
				receivingProcess.cancel();
				System.out.println("CCCCCCCCCCCCCCCCMMMMMMMMMMMMMMMMMM @@@@@@@@@@@@@@@@@@ &&&& 1111");
				return;
			}
		}

		receivingProcess = new ReceivingProcess(deviceID,fileID);
		receivingProcess.cancel();
		receivingProcesses.addElement(receivingProcess);

		System.out.println("CCCCCCCCCCCCCCCCMMMMMMMMMMMMMMMMMM @@@@@@@@@@@@@@@@@@ &&&& 2222");
	}
	
	
	
	public void receiveDiskDataUpdates(Message updateMessage,
									   Message replyMessage,
									   ReceivingProcessListener receivingProcessListener,
									   DiskDataInstructionManager diskMessageManager,
									   long theirDeviceID,
									   long theirUserID,
									   long myDeviceID,
									   long myUserID)
	{
		CacheMonitorTime.get().setLastCacheMonitorTime();
		
		// A single transmission object is refilled by each group header, and the data item vector
		// is cleared for each group.
		DiskDataGroupTransmissionObject diskDataGroupTransObject = new DiskDataGroupTransmissionObject();
		DiskDataTransmissionObject diskDataTransObjectTemp = null;
		Vector diskDataTransObjects = new Vector(4,4);
		Vector replyStatuses = new Vector();
		DiskDataGroupReceivingObject diskDataGroupReceivingObject = null;
		try
		{

			int currentIndex = 0;

			// Index 0 must hold the start marker; without it the reply is 100.
			if ( ! DiskDataEncoder.isDiskDataTransmissionStarted(updateMessage,currentIndex))
			{
				replyMessage.setMessageID(DiskConstants.UPDATE_DISK_DATAS_REQUEST_MSG_ID_EXP);
				replyMessage.addParameterInt(100);
				return;
			}

			currentIndex++;
			ReceivingProcess receivingProcess = null;
			
			while(!DiskDataEncoder.isDiskDataTransmissionEnded(updateMessage,currentIndex))
			{

				if ( ! DiskDataEncoder.isDiskDataGroupStarted(updateMessage,currentIndex))
				{
					replyMessage.setMessageID(DiskConstants.UPDATE_DISK_DATAS_REQUEST_MSG_ID_EXP);
					replyMessage.addParameterInt(100);
					return;
				}

				// Returns the index after the header, or -1 on failure, which ends the whole
				// message with 100 and discards the statuses gathered so far.
				currentIndex = DiskDataEncoder.decodeStartDiskDataGroup(updateMessage,currentIndex,diskDataGroupTransObject);

                if ( currentIndex == -1)
                {
                    replyMessage.setMessageID(DiskConstants.UPDATE_DISK_DATAS_REQUEST_MSG_ID_EXP);
                    replyMessage.addParameterInt(100);
                    return;
                }
				
				diskDataTransObjects.removeAllElements();
				while(!DiskDataEncoder.isDiskDataGroupEnded(updateMessage,currentIndex))
				{
					diskDataTransObjectTemp = new DiskDataTransmissionObject();
					// Returns the index following the decoded item.
					currentIndex = DiskDataEncoder.decodeDiskData(updateMessage,currentIndex,diskDataTransObjectTemp);
					
					
					diskDataTransObjects.addElement(diskDataTransObjectTemp);
				}
				
				diskDataGroupReceivingObject = new DiskDataGroupReceivingObject();
				diskDataGroupReceivingObject.deviceID = diskDataGroupTransObject.deviceID;
				diskDataGroupReceivingObject.fileID   = diskDataGroupTransObject.fileID;

				receivingProcess = getReceivingProcess(diskDataGroupTransObject);
				
				
				receivingProcess.receiveDiskDataUpdates(diskDataGroupTransObject,
														diskDataTransObjects,
														receivingProcessListener,
														diskDataGroupReceivingObject
														);

				// A later group for the same pair replaces the earlier status in the reply.
				addReveivingStatus(replyStatuses,diskDataGroupReceivingObject);
				
				// Moves past the group end position.
				currentIndex++;
			}

			// Moves past the transmission end position to the check count.
			currentIndex++;
			int numCheckMessages = updateMessage.getParameterInt(currentIndex);
					
			System.out.println("Data Transmision check check check 10: "+numCheckMessages);
			
			if ( numCheckMessages > 0  )
            {
                long[] longArr = null;
                for (int i=0;i<numCheckMessages;i++)
                {
                	currentIndex++;
                    longArr = updateMessage.getParameterLongArray(currentIndex);
                    
                    if ( longArr != null )
                    {
                    	
                    	System.out.println("Data Transmision check check check 20: "+longArr[0]+":"+longArr[1]);
                    	
                        // Checks apply only to existing processes; an unknown pair adds no reply
                        // entry. Element 0 is the device ID and element 1 the file ID.
                        receivingProcess = getReceivingProcess(longArr[0],longArr[1]);
                       
                    	
            			if ( receivingProcess != null)
            			{
            			    
	                        diskDataGroupReceivingObject = new DiskDataGroupReceivingObject();
	            			diskDataGroupReceivingObject.deviceID = longArr[0];
	            			diskDataGroupReceivingObject.fileID   = longArr[1];
	            			receivingProcess.receiveDiskDataCheck(diskDataGroupReceivingObject,receivingProcessListener);
	                    	System.out.println("Data Transmision check check check 30: "+longArr[0]+":"+longArr[1]);
            				addReveivingStatus(replyStatuses,diskDataGroupReceivingObject);
            			}
            			            	
                    }
                }
            }
			
			System.out.println("Data Transmision check check check 40: ");

			System.out.println("Data Transmision check check check 50: "+" size="+replyStatuses.size());
			
			// Removal waits until every group and check is handled, so a process cancelled during
			// this message still answers its later groups with status 2.
			for (int i=0;i< replyStatuses.size();i++)
			{
				System.out.println("Data Transmision check check check 60: i="+i);

				diskDataGroupReceivingObject = (DiskDataGroupReceivingObject) replyStatuses.elementAt(i);
				if ( diskDataGroupReceivingObject.statusCode == 2)
				{
					System.out.println("receiveDiskDataUpdate ::::::::::::::::::::::::;; CANCEL: " + diskDataGroupReceivingObject.statusCode);
					removeReceivingProcess(diskDataGroupReceivingObject.deviceID,diskDataGroupReceivingObject.fileID);
				}
			}


			System.out.println("Data Transmision check check check 100: ");

			
			replyMessage.setMessageID(DiskConstants.UPDATE_DISK_DATAS_REQUEST_MSG_ID_OUT);
			DiskDataEncoder.encodeReplyDiskDataGroup(replyMessage,replyStatuses);
		
			System.out.println("Data Transmision check check check 110: ");
		
			return;
		}
		catch(Throwable e)
		{
			System.out.println("Error in receiveDiskDataUpdate: "+e);
			e.printStackTrace();
		}
		replyMessage.setMessageID(DiskConstants.UPDATE_DISK_DATAS_REQUEST_MSG_ID_EXP);
		replyMessage.addParameterInt(100);
	}
	
	// P R I V A T E     F U N C T I O N S 
		
	
	private void addReveivingStatus(Vector receivingStatuses,DiskDataGroupReceivingObject receivingStatus)
	{
		// Keeps one status per pair in arrival order: a repeated pair overwrites the earlier entry
		// at its position, and a new pair is appended.
		DiskDataGroupReceivingObject diskDataGroupReceivingObject = null;
		
		for (int i=0;i<receivingStatuses.size();i++)
		{
			diskDataGroupReceivingObject = (DiskDataGroupReceivingObject) receivingStatuses.elementAt(i);
			
			if ( diskDataGroupReceivingObject.deviceID ==  receivingStatus.deviceID && 
				 diskDataGroupReceivingObject.fileID   ==  receivingStatus.fileID)
			{
				receivingStatuses.setElementAt(receivingStatus,i);
				return;
			}
		}
		receivingStatuses.addElement(receivingStatus);
	}
	
	
}
