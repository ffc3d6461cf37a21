/*
 * Writes and reads disk-data transfers as ordered parameters on a Message. A transfer is a start
 * marker, then for each group a start marker with header fields, the data entries and an end
 * marker, then the transfer end marker. Each decoder takes an index and returns the index just
 * past what it read, so callers can chain decoders along one message. The field order in each
 * decoder must match its encoder exactly. Replies are a separate layout: a count followed by six
 * fields per status entry.
 */
package lorlelin.webTop.device.disksharing.util;

import java.util.Vector;

import lorlelin.service.b.Message;

public class DiskDataEncoder
{
	/**
	 * Each marker is recognised by string equality with the parameter at a given index, so no
	 * other string parameter may carry the same text.
	 */
	public static final String DISK_DATA_TRANSMISSION_START_CHARACTERS = "START_DISK_DATA_TRANSMISSION_KORVAL_1232188";
	public static final String DISK_DATA_TRANMISSION_END_CHARACTERS = "END_DISK_DATA_TRANSMISSION_KORVAL_1232188";
	public static final String DISK_DATA_GROUP_START_CHARACTERS = "START_DISK_DATA_GROUP_KORVAL_1232188";
	public static final String DISK_DATA_GROUP_END_CHARACTERS = "END_DISK_DATA_GROUP_KORVAL_1232188";
	

	
	public static void encodeStartDiskDataTransmission(Message message)
	{
		message.addParameterString(DISK_DATA_TRANSMISSION_START_CHARACTERS);
	}
	
	public static void encodeEndDiskDataTranmsission(Message message)
	{
		message.addParameterString(DISK_DATA_TRANMISSION_END_CHARACTERS);
	}
	
	/**
	 * Writes five parameters, the marker plus four header fields, which decodeStartDiskDataGroup
	 * reads back in the same order.
	 */
	public static void encodeStartDiskDataGroup(Message message, DiskDataGroupTransmissionObject diskDataGroupTransObject)
	{
		message.addParameterString(DISK_DATA_GROUP_START_CHARACTERS);
		message.addParameterLong(diskDataGroupTransObject.deviceID);
		message.addParameterLong(diskDataGroupTransObject.fileID);
		message.addParameterInt(diskDataGroupTransObject.spatialCompressionLinkNumber);
		message.addParameterBoolean(diskDataGroupTransObject.isNewBlockSet);
	}
	
	public static void encodeDiskData(Message message, DiskDataTransmissionObject diskDataTransObject)
	{
		message.addParameterInt(diskDataTransObject.versionNumber);
		// codeType is narrowed to a byte and widened again on decode, so only values from -128 to
		// 127 survive; for example, 200 comes back as -56.
		message.addParameterByte((byte) diskDataTransObject.codeType);
		message.addParameterInt(diskDataTransObject.segmentNumber);
		message.addParameterLong(diskDataTransObject.totalSize);
		message.addParameterBoolean(diskDataTransObject.isDataCompressed);
		message.addParameterBoolean(diskDataTransObject.isDynamicLoading);
		// An entry is exactly seven parameters, matching the seven steps in decodeDiskData.
		message.addParameterByteArray(diskDataTransObject.transmittingData);
	}
	
	public static void encodeEndDiskDataGroup(Message message)
	{
		message.addParameterString(DISK_DATA_GROUP_END_CHARACTERS);
	}
	
	/**
	 * Writes 1 + 6n parameters, so two statuses take 13. A null segment array is written as the
	 * one-element array {Integer.MIN_VALUE}, because the decoder turns that sentinel back into
	 * null.
	 */
	public static void encodeReplyDiskDataGroup(Message replyMessage, Vector replyStatuses)
	{
		DiskDataGroupReceivingObject diskDataGroupReceivingObject = null;
		
		replyMessage.addParameterInt(replyStatuses.size());
		
		for(int i = 0; i < replyStatuses.size(); i++)
		{
			// Every element must be a DiskDataGroupReceivingObject, or the cast throws
			// ClassCastException.
			diskDataGroupReceivingObject = (DiskDataGroupReceivingObject) replyStatuses.elementAt(i);
			
			replyMessage.addParameterLong(diskDataGroupReceivingObject.deviceID);
			replyMessage.addParameterLong(diskDataGroupReceivingObject.fileID);
			replyMessage.addParameterInt(diskDataGroupReceivingObject.statusCode);
			
			if(diskDataGroupReceivingObject.dynamicRequestedSegments == null)
			{
				replyMessage.addParameterIntArray(
						new int[]{Integer.MIN_VALUE});
			}
			else
			{
				replyMessage.addParameterIntArray(diskDataGroupReceivingObject.dynamicRequestedSegments);
			}
			
			if(diskDataGroupReceivingObject.dynamicNullifiedSegments == null)
			{
				replyMessage.addParameterIntArray(
						new int[]{Integer.MIN_VALUE});
			}
			else
			{
				replyMessage.addParameterIntArray(diskDataGroupReceivingObject.dynamicNullifiedSegments);
			}
			
			replyMessage.addParameterInt(diskDataGroupReceivingObject.transmissionPriority);
		}
	}

	/**
	 * A null string at the index yields false instead of an exception from equals.
	 */
	public static boolean isDiskDataTransmissionStarted(Message message, int index)
	{
		String startCharaters = message.getParameterString(index);

		if(startCharaters == null)
		{
			return false;
		}

		return startCharaters.equals(DISK_DATA_TRANSMISSION_START_CHARACTERS);
	}

	public static boolean isDiskDataTransmissionEnded(Message message, int index)
	{
		String endCharaters = message.getParameterString(index);
		
		if(endCharaters == null)
		{
			return false;
		}
		
		return endCharaters.equals(DISK_DATA_TRANMISSION_END_CHARACTERS);
	}
	
	public static boolean isDiskDataGroupStarted(Message message, int index)
	{
		String startCharaters = message.getParameterString(index);
		
		if(startCharaters == null)
		{
			return false;
		}
		
		return startCharaters.equals(DISK_DATA_GROUP_START_CHARACTERS);
	}

	public static boolean isDiskDataGroupEnded(Message message, int index)
	{
		String endChars = message.getParameterString(index);
		
		if(endChars == null)
		{
			return false;
		}
		
		return endChars.equals(DISK_DATA_GROUP_END_CHARACTERS);
	}

	/**
	 * Returns -1 and leaves the object untouched when the group marker is absent. Otherwise it
	 * returns the index past the header, so startIndex 1 gives 6.
	 */
	public static int decodeStartDiskDataGroup(Message message, int startIndex,
			DiskDataGroupTransmissionObject diskDataGroupTransObject)
	{
		if(!isDiskDataGroupStarted(message, startIndex))
		{
			return -1;
		}
		
		startIndex++;
		
		diskDataGroupTransObject.deviceID = message.getParameterLong(startIndex);
		startIndex++;

		diskDataGroupTransObject.fileID = message.getParameterLong(startIndex);
		startIndex++;

		diskDataGroupTransObject.spatialCompressionLinkNumber = message.getParameterInt(startIndex);
		startIndex++;
		
		diskDataGroupTransObject.isNewBlockSet = message.getParameterBoolean(startIndex);
		startIndex++;
		
		return startIndex;
	}
	
	/**
	 * Unlike the group decoder, this one checks no marker; it always reads seven parameters and
	 * returns startIndex + 7.
	 */
	public static int decodeDiskData(Message message, int startIndex,
			DiskDataTransmissionObject diskDataTransObject)
	{
		diskDataTransObject.versionNumber = message.getParameterInt(startIndex);
		startIndex++;

		diskDataTransObject.codeType = message.getParameterByte(startIndex);
		startIndex++;

		diskDataTransObject.segmentNumber = message.getParameterInt(startIndex);
		startIndex++;
		
		diskDataTransObject.totalSize = message.getParameterLong(startIndex);
		startIndex++;
		
		diskDataTransObject.isDataCompressed = message.getParameterBoolean(startIndex);
		startIndex++;

		diskDataTransObject.isDynamicLoading = message.getParameterBoolean(startIndex);
		startIndex++;

		diskDataTransObject.transmittingData = message.getParameterByteArray(startIndex);
		startIndex++;

		return startIndex;
	}
	
	/**
	 * Reading starts at parameter 0, so the reply message must begin with the count written by
	 * encodeReplyDiskDataGroup.
	 */
	public static Vector decodeReplyDiskDataGroup(Message replyMessage)
	{
		Vector replyStatuses = new Vector();
		DiskDataGroupReceivingObject diskDataGroupReceivingObject = null;
		int index = 0;
		
		int size = replyMessage.getParameterInt(index);
		index++;
		
		for(int i = 0; i < size; i++)
		{
			diskDataGroupReceivingObject = new DiskDataGroupReceivingObject();
			
			diskDataGroupReceivingObject.deviceID = replyMessage.getParameterLong(index);
			index++;

			diskDataGroupReceivingObject.fileID = replyMessage.getParameterLong(index);
			index++;
			
			diskDataGroupReceivingObject.statusCode = replyMessage.getParameterInt(index);
			index++;
			
			diskDataGroupReceivingObject.dynamicRequestedSegments = replyMessage.getParameterIntArray(index);
			index++;
			
			diskDataGroupReceivingObject.dynamicNullifiedSegments = replyMessage.getParameterIntArray(index);
			index++;
			
			diskDataGroupReceivingObject.transmissionPriority = replyMessage.getParameterInt(index);
			index++;
			
			// a single Integer.MIN_VALUE entry marks an absent segment list
			if(diskDataGroupReceivingObject.dynamicRequestedSegments[0]
			       == Integer.MIN_VALUE)
			{
				diskDataGroupReceivingObject.dynamicRequestedSegments = null;
			}
			
			if(diskDataGroupReceivingObject.dynamicNullifiedSegments[0]
						== Integer.MIN_VALUE)
			{
				diskDataGroupReceivingObject.dynamicNullifiedSegments = null;
			}
			
			replyStatuses.addElement(diskDataGroupReceivingObject);
		}
		
		return replyStatuses;
	}
}
