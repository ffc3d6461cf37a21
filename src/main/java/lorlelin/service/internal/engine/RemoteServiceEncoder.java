/*
 * Turns a service call into a DataPacket. Destination connection IDs go on the packet itself. Then
 * come a fixed sequence of tagged fields under the service component ID, the message parameters
 * and an end-packet flag. The registree overload unpacks a CallRegistree, and the single-ID
 * overload wraps its IDs in one-element arrays. Both pass their values to the array overload,
 * which does all the writing. When logging applies, the server's connection is added as one more
 * destination. Exceptions thrown while the array overload builds the packet are printed and become
 * a null return, so callers must check for null.
 */
package lorlelin.service.internal.engine;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.CommunicationClient;
import lorlelin.service.internal.InternalMessage;
import lorlelin.service.internal.ServiceConstants;

public class RemoteServiceEncoder
{

	/**
	 * Addresses every valid remote connection and device of the registree. The listener flag is
	 * true only when the service has an update-message listener, and the monitor ID is fixed at
	 * Long.MIN_VALUE. The service's input message must be an InternalMessage because of the cast.
	 */
	public static DataPacket encode(int sourceConnectionID, CallRegistree serviceCallRegistree)
	{
		return encode(sourceConnectionID,
						serviceCallRegistree.getValidRemoteConnectionIDs().getArray(),
						serviceCallRegistree.getValidRemoteDeviceIDs().getArray(),
						serviceCallRegistree.getCallerID(),
						serviceCallRegistree.getService().getServiceID(),
						(InternalMessage)serviceCallRegistree.getService().getInputMessage(),
						serviceCallRegistree.getRegistreeID(),
						serviceCallRegistree.getService().getUpdateMessageListener() != null,
						serviceCallRegistree.getLogID(),
						serviceCallRegistree.getParentLogID(),
						serviceCallRegistree.getLockID(),
						Long.MIN_VALUE);

	} // end public encode

	
	/**
	 * Convenience form for one connection and one device; for example connection 7 and device 42
	 * become the arrays {7} and {42} before delegating.
	 */
	public static DataPacket encode(int sourceConnectionID,
	        long validRemoteConnectionID,
	        long validRemoteDeviceID,
	        long callerID,
	        long serviceID,
	        InternalMessage message,
	        int registreeID,
	        boolean listenerStatus, int logID, int logParentID, long lockID, long monitorID)
	{
		long[] validRemoteConnectionIDs = new long[1];
		validRemoteConnectionIDs[0] = validRemoteConnectionID;
		
		long[] validRemoteDeviceIDs = new long[1];
		validRemoteDeviceIDs[0] = validRemoteDeviceID;
		
		return encode(sourceConnectionID, validRemoteConnectionIDs, validRemoteDeviceIDs, callerID, serviceID, message, registreeID, listenerStatus, logID, logParentID, lockID, monitorID);
	}
	
	/**
	 * Adds the server device's connection as an extra destination when logging applies. It is
	 * skipped when logID is negative or when any device ID is negative. For example, logID 5 with
	 * devices {12, 30} and a server connection of 4 appends destination 4, while devices {-1000}
	 * add nothing. A server connection ID of zero or less is also skipped.
	 */
	private static void addDestinationIDForLogging(int logID, long[] validRemoteDeviceIDs, DataPacket dataPacket)
	{
		if(logID < 0)
			return;
		
		for(int i=0; i<validRemoteDeviceIDs.length; i++)
		{
			if(validRemoteDeviceIDs[i] < 0)
				return;
		}
		
		int serverConectionID = DeviceManager.getDeviceManager().getRemoteConnectionID(lorlelin.service.internal.ServiceConstants.getServerDeviceID());
		
		if(serverConectionID > 0)
		{
			dataPacket.addDestinationID(serverConectionID);
		}
	}
	
	/**
	 * Writes the fields in a fixed order, each tagged with the service component ID and its own
	 * command ID. The message type is narrowed to a byte. If any step throws, the error is printed
	 * and null is returned instead of a partial packet.
	 */
	public static DataPacket encode(int sourceConnectionID,
											long[] validRemoteConnectionIDs,
											long[] validRemoteDeviceIDs,
											long callerID,
											long serviceID,
											InternalMessage message,
											int registreeID,
											boolean listenerStatus, int logID, int logParentID, long lockID, long monitorID)
	{
		try
		{
			DataPacket dataPacket = new DataPacket(sourceConnectionID);

			for (int i = 0; i < validRemoteConnectionIDs.length; i++)
			{
				// The narrowing cast keeps only the low 32 bits, so connection IDs must fit in an
				// int.
				dataPacket.addDestinationID((int) validRemoteConnectionIDs[i]);
			} // end for (int i = 0; i < validRemoteConnectionIDs.length; i++)
			
			// Runs after the explicit destinations, so the server connection is appended after
			// them.
			addDestinationIDForLogging(logID, validRemoteDeviceIDs, dataPacket);
			
			// 2012131568 is the component ID of the service DNP packets, followed by the field tag
			CommunicationClient.addLongArray(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_DEVICE_IDS, validRemoteDeviceIDs);
			CommunicationClient.addLong(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_CALLER_ID, callerID);
			CommunicationClient.addLong(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_SERVICE_ID, serviceID);
			CommunicationClient.addByte(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_MESSAGE_TYPE, (byte)message.getMessageType());
			CommunicationClient.addLong(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_MESSAGE_ID, message.getMessageID());
			CommunicationClient.addInt(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_REGISTREE_ID, registreeID);
			CommunicationClient.addBoolean( dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_LISTENER_STATUS, listenerStatus);
			CommunicationClient.addInt(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_LOG_ID, logID);
			CommunicationClient.addInt(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARENT_LOG_ID, logParentID);
			CommunicationClient.addLong(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_LOCK_ID, lockID);
			CommunicationClient.addLong(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_MONITOR_ID, monitorID);

			// Parameters follow all fixed header fields and come before the end marker.
			encodeMessageParameter(dataPacket, message);

			// Written last, after every other field, to close this packet's field sequence.
			CommunicationClient.addBoolean( dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_END_PACKET, true);

			return dataPacket;
		} // end try
		catch (Exception e)
		{
			System.out.println("Error in encoding service for DNP: " + e);
			return null;
		}
	} // end public static encode

	/**
	 * Writes the parameter count, then each parameter in index order. Every value uses the same
	 * PARAMS_VALUE tag, so position in the packet is the only thing tying a value to its index.
	 */
	private static void encodeMessageParameter(DataPacket dataPacket, InternalMessage message) throws Exception
	{
		int paramCount = message.getParameterCount();

		CommunicationClient.addInt(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_COUNT, paramCount);

		for (int i = 0; i < paramCount; i++)
		{
			addParameter(dataPacket, message, i);
		} // end for (int i = 0; i < paramCount; i++)
	} // end private static void encodeMessageParameter

	private static void addParameter(DataPacket dataPacket, InternalMessage message, int paramIndex)
			throws Exception
	{
		// Each array type code is the scalar code plus 16: boolean 0/16, byte 1/17, short 2/18,
		// int 3/19, long 4/20, float 8/24, double 9/25, string 10/26. Any other code writes
		// nothing for this parameter.
		int dataType = message.getDataType(paramIndex);

		// parameter data is written under field tag 13
		if (dataType == 0)
		{
			CommunicationClient.addBoolean( dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message.getParameterBoolean(paramIndex));
		}
		else if (dataType == 16)
		{
			CommunicationClient.addBooleanArray(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message
					.getParameterBooleanArray(paramIndex));
		}
		else if (dataType == 1)
		{
			CommunicationClient.addByte(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message.getParameterByte(paramIndex));
		}
		else if (dataType == 17)
		{
			CommunicationClient.addByteArray(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message
					.getParameterByteArray(paramIndex));
		}
		else if (dataType == 9)
		{
			CommunicationClient.addDouble(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message.getParameterDouble(paramIndex));
		}
		else if (dataType == 25)
		{
			CommunicationClient.addDoubleArray(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message
					.getParameterDoubleArray(paramIndex));
		}
		else if (dataType == 8)
		{
			CommunicationClient.addFloat(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message.getParameterFloat(paramIndex));
		}
		else if (dataType == 24)
		{
			CommunicationClient.addFloatArray(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message
					.getParameterFloatArray(paramIndex));
		}
		else if (dataType == 3)
		{
			CommunicationClient.addInt(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message.getParameterInt(paramIndex));
		}
		else if (dataType == 19)
		{
			CommunicationClient.addIntArray(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message.getParameterIntArray(paramIndex));
		}
		else if (dataType == 4)
		{
			CommunicationClient.addLong(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message.getParameterLong(paramIndex));
		}
		else if (dataType == 20)
		{
			CommunicationClient.addLongArray(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message
					.getParameterLongArray(paramIndex));
		}
		else if (dataType == 2)
		{
			CommunicationClient.addShort(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message.getParameterShort(paramIndex));
		}
		else if (dataType == 18)
		{
			CommunicationClient.addShortArray(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message
					.getParameterShortArray(paramIndex));
		}
		else if (dataType == 10)
		{
			CommunicationClient.addString(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message.getParameterString(paramIndex));
		}
		else if (dataType == 26)
		{
			CommunicationClient.addStringArray(dataPacket, ServiceConstants.COMPONENT_ID, ServiceConstants.COMMAND_ID_PARAMS_VALUE, message
					.getParameterStringArray(paramIndex));
		} // end if...else
	} // end private static void addParameter

}
