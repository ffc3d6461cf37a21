/*
 * Writes the segments of one shared file, received from one device, into a local cache file and
 * reports per group how reception went. The manager calls receiveDiskDataUpdates for each decoded
 * group and receiveDiskDataCheck for groups that are only checked. Both fill the supplied
 * DiskDataGroupReceivingObject with a status code and a transmission priority. A segment is stored
 * either by appending it in strict order, or at any offset of a file preset to its full size,
 * where a DynamicTracking object records which segments have arrived. Two synchronized flags mark
 * the process as cancelled, either explicitly or after inactivity on a closed file, and only the
 * inactivity case can be lifted by a later update.
 */
package lorlelin.webTop.device.disksharing.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import lorlelin.util.compression.ZlibCompression;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupUser;
import lorlelin.webTop.device.disksharing.util.dynamicTracking.DynamicTracking;

public class ReceivingProcess
{
	
	public static final int NON_INIT = Integer.MIN_VALUE;

	/**
	 * Together with fileID, this pair is the key the manager matches processes by and the key
	 * passed to the listener.
	 */
	private long deviceID  = -1;
	private long fileID    = -1;
	
	/**
	 * Read and written only through synchronized methods.
	 */
	private boolean isCancelled = false;
	/**
	 * Set to true only by evaluateAutoCancelCondition, right after cancel(); it marks a
	 * cancellation that receiveDiskDataUpdates may undo.
	 */
	private boolean isCancelledDueToInactivity = false;
	
	// C O N S T R U C T O R

	public ReceivingProcess(long myDeviceID,long fileIDTemp)
	{
		deviceID = myDeviceID;
		fileID = fileIDTemp;
		

	}
	
	// A C C E S S      F U N C T I O N S 
	
	private synchronized void setCancelledDueToInactivity(boolean status)
	{
	    isCancelledDueToInactivity = status;
	}
	
	private synchronized boolean isCancelledDueToInactivity()
	{
	    return isCancelledDueToInactivity;
	}
	
	/**
	 * Also clears the inactivity flag, so an explicit cancel is never lifted by the reactivation
	 * check in receiveDiskDataUpdates.
	 */
	public synchronized void cancel()
	{
	    System.out.println("CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCancel 1: "+deviceID+":"+fileID);
		isCancelled = true;
		isCancelledDueToInactivity = false;
		System.out.println("CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCancel 2: "+deviceID+":"+fileID);
	}

	private synchronized void setCancel(boolean status)
	{
	    isCancelled = status;
	}
	private synchronized boolean isCancelled()
	{
	    return isCancelled;
	}

	public long getDeviceID(){return deviceID;}
	public long getFileID()   {return fileID;}


	// P U B L I C     F U N C T I O N S
	
	public void terminate()
	{
		System.out.println("Receiving Processes Ended @@@@@@@@@@");
	}


	public void receiveDiskDataCheck(DiskDataGroupReceivingObject diskDataGroupReceivingObject,ReceivingProcessListener listener)
	{
	    // A check always reports status 3; only the priority varies below.
	    diskDataGroupReceivingObject.statusCode = 3;
	    
		// A cancelled process reports priority 1 and skips the reference lookup and the
		// auto-cancel test.
		if (isCancelled())
		{
		    // Let it be 1 at the Last Time.
		    diskDataGroupReceivingObject.transmissionPriority = 1;
			return;
		}
        
        // The reference DiskData drives both the priority and the auto-cancel test; a null from
        // the listener gives priority -1 and no cancel.
        DiskData refDiskData = listener.getRefereceDiskData(deviceID,fileID);
        diskDataGroupReceivingObject.transmissionPriority = getTranmissionPriority(refDiskData);
        
        evaluateAutoCancelCondition(diskDataGroupReceivingObject,refDiskData);
	}

	public void receiveDiskDataUpdates(DiskDataGroupTransmissionObject diskDataGroupTransObject,
									   Vector diskDataTransObjects,
									   ReceivingProcessListener listener,
									   DiskDataGroupReceivingObject diskDataGroupReceivingObject)
	{
	    // If it is cancelled it autoMatically, mark false and make it active
	    
	   if ( isCancelledDueToInactivity())
	   {
	       DiskData refDiskData = listener.getRefereceDiskData(deviceID,fileID);
	       int priority = getTranmissionPriority(refDiskData);
	        
	        // Reactivates on priority 1 (a write occurred or a recent access) or when the file is
	        // not closed; otherwise the process stays cancelled and the group is answered with
	        // status 2.
	        if ( 1 == priority || ! refDiskData.isFileClosed())
	        {
	            setCancel(false);
	            setCancelledDueToInactivity(false);
	        }
	   }
	   
	   
	    if (isCancelled())
		{
		    System.out.println(">> >> >> >> >> >> >> >> >> >> >> >> >> >> >> >> >> >> 10");
			// A cancelled process writes nothing; status 2 makes the manager remove this process
			// after the whole message is handled, and the group user for the pair is released
			// here.
			diskDataGroupReceivingObject.statusCode = 2;
			DiskDataGroupUser diskDataGroupUser = listener.getDiskDataGroupUser(diskDataGroupTransObject.deviceID,
																				diskDataGroupTransObject.fileID);
			if ( diskDataGroupUser != null)
			{
			    System.out.println(">> >> >> >> >> >> >> >> >> >> >> >> >> >> >> >> >> >> 20");
				diskDataGroupUser.releaseDiskDataGroup();
			}
			System.out.println(">> >> >> >> >> >> >> >> >> >> >> >> >> >> >> >> >> >> 40");
			return;
		}

		DiskDataTransmissionObject diskDataTrans = null;
		// All payloads are decompressed before any segment is written, so a bad payload aborts the
		// group with status 200 without touching the cache file; the decompressed bytes replace
		// transmittingData in place.
		for (int i=0;i<diskDataTransObjects.size();i++)
		{
			diskDataTrans = (DiskDataTransmissionObject) diskDataTransObjects.elementAt(i);

			if (diskDataTrans.isDataCompressed)
			{
				diskDataTrans.transmittingData = spatialDecompress(diskDataTrans.transmittingData);
				if (diskDataTrans.transmittingData == null)
				{
					diskDataGroupReceivingObject.statusCode = 200;
					return;
				}
			}
		}

		processDiskDataGroupUpdate(diskDataGroupTransObject,diskDataTransObjects,listener,diskDataGroupReceivingObject);
	}

	/**
	 * Catches every Throwable, errors included, and returns null instead of throwing; the caller
	 * treats null as failure.
	 */
	private byte[] spatialDecompress(byte[] inData)
	{
	    try
        {
            return ZlibCompression.decompress(inData);
        }
        catch(Throwable e)
        {
            System.out.println("Error in spatialDecompress: "+e);
            e.printStackTrace();
        }

        return null;
	}

	// P R I V A T E    F U N C T I O N S
	private void processDiskDataGroupUpdate(DiskDataGroupTransmissionObject diskDataGroupTransObject,
											Vector diskDataTransObjects,
											ReceivingProcessListener listener,
											DiskDataGroupReceivingObject diskDataGroupReceivingObject)
	{
		try
		{
		    
			DiskData diskdata = null;
			DiskData dynamicRefdiskdata = null;
			// A one-element array serves as an out parameter, so dynamicAppendDiskDataCacheData
			// can report that a nullified segment was written.
			boolean[] isNullifiedExist = {false};
			// Starts at 200, so an empty vector of data objects ends with status 200.
			int appendStatus = 200;
			DiskDataTransmissionObject diskDataTransObject = null;

			System.out.println("ReceivingProcess.processDiskDataGroupUpdate size="+diskDataTransObjects.size());
			
			for (int  i=0;i<diskDataTransObjects.size();i++)
			{
				diskDataTransObject = (DiskDataTransmissionObject) diskDataTransObjects.elementAt(i);
				diskdata = listener.getDiskData(diskDataGroupTransObject,diskDataTransObject);
				if ( diskdata  == null)
				{
					diskDataGroupReceivingObject.statusCode =  200;
					return;
				}

				// Dynamic segments go to any offset of a preset file, while static ones must
				// arrive in order and are appended. Only a reference DiskData is kept for the
				// segment lists and the priority afterwards; if several appear, the last one seen
				// wins.
				if (diskDataTransObject.isDynamicLoading)
				{
					if (diskdata.isReferenceDiskData())
					{
						dynamicRefdiskdata = diskdata;
					}
					System.out.println("RECEIVING_PROCESS is dynamic *: "+diskDataTransObject.segmentNumber);
					appendStatus = dynamicAppendDiskDataCacheData(diskdata.getCacheDataFileName(),
																  diskDataTransObject.transmittingData,
																  diskDataTransObject.segmentNumber,
																  diskDataTransObject.totalSize,
																  diskdata,
																  isNullifiedExist);
				}
				else
				{
					System.out.println("RECEIVING_PROCESS is static: "+diskDataTransObject.segmentNumber);
					appendStatus = appendDiskDataCacheData(diskdata.getCacheDataFileName(),
														   diskDataTransObject.transmittingData,
														   diskDataTransObject.segmentNumber,
														   diskDataTransObject.totalSize);

				}
					
					
					
					
				// 1 = completed, 0 = segment stored; anything else is an error code
				if ( appendStatus == 1 || appendStatus == 0)
				{
					;
				}
				else
				{
					// An error stops the loop; segments already stored earlier in this group stay
					// written, and their listeners have already been notified.
					diskDataGroupReceivingObject.statusCode = appendStatus;
					return;
				}

                // Every stored segment is reported, and a completed file is reported again through
                // diskDataComplete.
                listener.diskDataUpdate(diskdata);
				if ( appendStatus == 1)
				{
					listener.diskDataComplete(diskdata);
				}

			}

			if ( dynamicRefdiskdata != null)
			{
				diskDataGroupReceivingObject.dynamicRequestedSegments = getRequestedSegments(dynamicRefdiskdata);
				if ( isNullifiedExist[0] )
				{
					diskDataGroupReceivingObject.dynamicNullifiedSegments = getNullifiedSegments(dynamicRefdiskdata);
				}
			}

			// With no dynamic reference DiskData seen, the priority is -1 and the auto-cancel test
			// returns at once.
			diskDataGroupReceivingObject.transmissionPriority = getTranmissionPriority(dynamicRefdiskdata);
			
			evaluateAutoCancelCondition(diskDataGroupReceivingObject,dynamicRefdiskdata);
			
			// The group status is that of the last data object, 0 or 1, since any other value has
			// already returned.
			diskDataGroupReceivingObject.statusCode = appendStatus;
			return;
		}
		catch(Throwable e)
		{
			System.out.println("Error in processDiskDataUpdate: "+e);
			e.printStackTrace();
		}
		System.out.println("processDiskDataGroupUpdate 120:");
		// Reached only after an exception; the status is 200 whatever was stored before.
		diskDataGroupReceivingObject.statusCode = 200;
	}

	
	
	/**
	 * Auto-cancels when the priority is above 1, which from getTranmissionPriority means 5, and
	 * the reference file is closed. The reply priority is then forced to 1 and the access time is
	 * reset. The status is not set to 2 here, so the process stays registered and a later update
	 * may reactivate it.
	 */
	private void evaluateAutoCancelCondition(DiskDataGroupReceivingObject diskDataGroupReceivingObject,
			DiskData dynamicRefdiskdata)
	{
	    if (dynamicRefdiskdata == null)
        {
            return;
        }
	    
	    if ( diskDataGroupReceivingObject.transmissionPriority > 1 && dynamicRefdiskdata.isFileClosed())
	    {
	        // file is closed, delay is sufficient change priority to 1.
	        diskDataGroupReceivingObject.transmissionPriority = 1;
    
	        dynamicRefdiskdata.initLastAccessActivity();
	        
	        // cancel() resets the inactivity flag, so the flag is set to true only afterwards; in
	        // the other order it would end false and the process could not be reactivated.
	        cancel();
	        setCancelledDueToInactivity(true);
	    }
	}
	
	/**
	 * Returns 1 after a write or when the last access was under 8888 ms ago, and 5 when it is
	 * older. It returns -1 for null, for a non-reference DiskData and for a last access of 0.
	 * Example: an access 3000 ms ago gives 1 and one 10000 ms ago gives 5; a write gives 1
	 * regardless.
	 */
	private int getTranmissionPriority(DiskData diskdata)
	{
	    if (diskdata != null && diskdata.isReferenceDiskData())
	    {
		    if (diskdata.isWriteOccured())
		    {
		        return 1;
		    }
    		
		    if ( diskdata.getLastAccessActivity() == 0 )
		    {
		        return -1;
		    }
    		
            if ( (System.currentTimeMillis() - diskdata.getLastAccessActivity()) < 8888L)
            {
                return 1;
            }

            return 5;
	    }
	    return -1;
	}
	
	/**
	 * Returns null when the reference has no receiver tracking; otherwise it returns the tracker's
	 * list.
	 */
	private int[] getNullifiedSegments(DiskData refDiskData)
	{
		DynamicTracking dyTrack = refDiskData.getDynamicTrackingManager().getReceiverDynamicTracking();
		if ( dyTrack == null)
		{
			return null;
		}
		return dyTrack.getNullifiedSegments();
	}
	/**
	 * Uses the same lookup as getNullifiedSegments; the list is only logged before it is returned.
	 */
	private int[] getRequestedSegments(DiskData refDiskData)
	{
		DynamicTracking dyTrack = refDiskData.getDynamicTrackingManager().getReceiverDynamicTracking();
		if ( dyTrack == null)
		{
			return null;
		}

		int[] requestedSegments = dyTrack.getRequestedSegments();
		if ( requestedSegments != null )
		{
			for (int i=0;i<requestedSegments.length;i++)
			{
				System.out.println("Requested Segment >>> >>> ()()() >>> >>>" +i+": "+requestedSegments[i]);
			}
		}
		return requestedSegments;
	}
	
	/**
	 * Returns 201 for missing tracking, a size mismatch, a bad segment number or data, and any
	 * exception. A file already complete returns 1 at once, without writing.
	 */
	private int dynamicAppendDiskDataCacheData(File destFile,byte[] srcData,int segmentNumber,long totalSize,
											   DiskData diskdata,boolean[] isNullifiedExist)
	{
		try
		{
			// GET DYNAMIC TRICKING OF DISK DATA
			// CHECK SEGMENT.
			DynamicTracking dynamicTrack = diskdata.getDynamicTrackingManager().getReceiverDynamicTracking();
			if ( dynamicTrack == null)
			{
				return 201;
			}

			// Now mark the complete communication to ReceivingProcess
			if ( dynamicTrack.isAllReceived())
			{
				return 1;
			}
			
			if ( dynamicTrack.getTotalFileSize() != totalSize)
			{
				return 201;
			}
			
			// segments are 31250 bytes long and must lie within the file
			if ( segmentNumber < 0 || srcData == null ||
				 (long) segmentNumber * 31250L + srcData.length > totalSize )
			{
				// Worked bound: with totalSize 100000, segment 3 starts at 93750, so at most 6250
				// bytes are accepted; the long cast keeps the product from overflowing int.
				return 201;
			}
			
			
			// A duplicate segment returns 320 and is not rewritten.
			if ( dynamicTrack.isReceivedSegment(segmentNumber))
			{
				return 320;
			}
			else if ( dynamicTrack.isNullSegment(segmentNumber) && ! dynamicTrack.isNullSegmentCummulative(segmentNumber)){
				
				// A segment that is null but not cumulatively null sets the shared flag, which
				// later adds the nullified list to the group reply; the segment is still written.
				System.out.println("NULLIFIED SEGMENTS exist exist exist !!!!!!!");
				if ( ! isNullifiedExist[0])
				{
					isNullifiedExist[0] = true;
				}
			}
			
			long currentSize = destFile.length();

			RandomAccessFile raf = new RandomAccessFile(destFile,"rw");

			// The file is grown to full size before the first out-of-order write, so every segment
			// offset lies inside it; later calls find the size already correct.
			if ( currentSize != totalSize  )
			{
				raf.setLength(totalSize);
			}

			// segments are 31250 bytes long
			raf.seek( (long) segmentNumber * 31250L);

			raf.write(srcData);
			raf.close();


			// The segment is marked received only after its bytes are written and the file is
			// closed, and diskdata.store() follows for every segment written.
			dynamicTrack.segmentReceived(segmentNumber);
			
			boolean isAllStatus = dynamicTrack.isAllReceived();
			
			diskdata.store();
			
			if ( ! isAllStatus )
			{
				return 0;
			}
			return 1;
		}
		catch(Exception e)
		{
			System.out.println("Error in appendDiskDataCacheData: "+e);
			e.printStackTrace();
		}
		return 201;
	}
	
	/**
	 * Returns -1 when all segments are received or the status array is empty, 0 when the array is
	 * null, and otherwise the count of entries equal to 4. Example: {4,0,4} gives 2.
	 */
	public static long numberOfSegmentsReceived(DynamicTracking dTracking)
	{
		if ( dTracking.isAllReceived() )
		{
			return -1;
		}
		
		long num = 0;
		byte[] sStatus = dTracking.getSegmentStatus();
		
		if ( sStatus == null )
		{
			return 0;
		}
		else if ( sStatus.length == 0 )
		{
			return -1;
		}
		
		
		for (int i=0;i<sStatus.length;i++)
		{
			if ( sStatus[i] == 4)
			{
				num++;
			}
		}
		
		return num;
	}
	
	/**
	 * Ordered append: the next expected segment is derived from the current file length, so the
	 * file itself is the only progress record.
	 */
	private int appendDiskDataCacheData(File destFile,byte[] srcData,int segmentNumber,long totalSize)
	{
		try
		{
			long currentSize = destFile.length();

			// A file at full size is reported complete even when this segment is a repeat.
			if ( currentSize == totalSize )
			{
				return 1;
			}


			long currentSequenceNumber = getCurrentSequenceNumber(currentSize);

			// Example: a 62500-byte file holds segments 0 and 1, so segment 2 is appended, 0 or 1
			// gives 320, and 3 or higher gives 300.
			if ( segmentNumber < (currentSequenceNumber + 1) )
			{
				return 320;
			}

			if ( segmentNumber != (currentSequenceNumber + 1) )
			{
				return 300;
			}

			// Data that would pass totalSize is rejected with 201, and nothing is written.
			if ( srcData == null || currentSize + srcData.length > totalSize )
			{
				return 201;
			}

			RandomAccessFile raf = new RandomAccessFile(destFile,"rw");
			raf.seek(currentSize);

			raf.write(srcData);
			raf.close();

			// Completion is judged by reading the file length again after the write.
			currentSize = destFile.length();

			if (currentSize != totalSize)
			{
				return 0;
			}
			return 1;
		}
		catch(Exception e)
		{
			System.out.println("Error in appendDiskDataCacheData: "+e);
			e.printStackTrace();
		}
		return 201;
	}

	/**
	 * Returns the index of the last segment the file holds, full or partial. Examples: 62500 bytes
	 * gives 62500/31250 = 2 with no remainder, so 1; 40000 bytes gives 1; 0 bytes gives -1, so
	 * segment 0 is expected next.
	 */
	private long getCurrentSequenceNumber(long currentSize)
	{
		long sequenceNumber = currentSize /  31250L;

		if (    (currentSize % 31250L) == 0)
		{
			sequenceNumber = sequenceNumber - 1;
		}
		return sequenceNumber;
	}
}
