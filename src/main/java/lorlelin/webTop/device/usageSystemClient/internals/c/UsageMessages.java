/*
 * Packs and unpacks the database messages for usage and restrictions as flat, index-ordered
 * parameter lists, then sends them through LegacyServiceCalls. Each reader must consume parameters
 * in exactly the order its writer, or the database reply, adds them, so a change to one field
 * order must also be made on the other side. UsageCacheManager uses
 * createMessage_uploadUsageEntries with sendMessageToDb to upload entries. It uses
 * createMessage_getRestrictionData with sendMessageToDbAndGetResponse and
 * convertMessage_toRestrictionData to refresh restrictions.
 */
package lorlelin.webTop.device.usageSystemClient.internals.c;

import java.util.Date;
import java.util.Hashtable;

import lorlelin.service.b.Message;
import lorlelin.util.io.LegacyServiceCalls;
import lorlelin.webTop.device.usageSystemClient.internals.b.UsageRestriction;

public class UsageMessages
{
	public static Message createMessage_uploadUsageEntries(
			lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry[] usageEntries )
	{
		Message msgUsageDataTableUpload = lorlelin.service.b.MessageFactory.createInputMessage(
				10020L );
		
		// Layout is the entry count followed by ten fields per entry: userID, entryID, intervalID,
		// deviceID, deviceType, units, start and finish as longs, txSize, then usageType.
		msgUsageDataTableUpload.addParameterInt( usageEntries.length );
		
		for ( int i = 0; i < usageEntries.length; i++ )
		{
			lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry usageEntry = usageEntries[ i ];
			msgUsageDataTableUpload.addParameterInt( usageEntry.getUserID() );
			msgUsageDataTableUpload.addParameterInt( usageEntry.getUsageEntryID() );
			msgUsageDataTableUpload.addParameterInt( usageEntry.getIntervalID() );
			msgUsageDataTableUpload.addParameterInt( usageEntry.getDeviceID() );
			msgUsageDataTableUpload.addParameterInt( usageEntry.getDeviceType() );
			msgUsageDataTableUpload.addParameterInt( usageEntry.getUnits() );
			msgUsageDataTableUpload.addParameterLong( usageEntry.getStartTime() );
			msgUsageDataTableUpload.addParameterLong( usageEntry.getFinishTime() );
			System.out.println( "DEBUGGGGGGGGGGGGGGGGGG: TX SIZE = " + usageEntry.getTxSize() );
			msgUsageDataTableUpload.addParameterInt( usageEntry.getTxSize() );
			msgUsageDataTableUpload.addParameterInt( usageEntry.getUsageType() );
		}
		
		return msgUsageDataTableUpload;
	}

	public static lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry[] convertMessage_toUsageEntries(
			Message msgUsageDataTableUpload )
	{
		int curIndex = 0;
		// Parameter 0 is the count, and entry i starts at index 1 + 10*i; with 2 entries the
		// message holds 21 parameters, indexes 0 to 20.
		int numEntries = msgUsageDataTableUpload.getParameterInt( curIndex++ );
		lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry[] usageEntries =
			new lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry[ numEntries ];
		
		System.out.println( "In convertMessage_toUsageEntries, numEntries = " + numEntries );
		
		for ( int i = 0; i < numEntries; i++ )
		{
			int userID = msgUsageDataTableUpload.getParameterInt( curIndex++ );
			int usageEntryID = msgUsageDataTableUpload.getParameterInt( curIndex++ );
			int intervalID = msgUsageDataTableUpload.getParameterInt( curIndex++ );
			int deviceID = msgUsageDataTableUpload.getParameterInt( curIndex++ );
			int deviceType = msgUsageDataTableUpload.getParameterInt( curIndex++ );
			int units = msgUsageDataTableUpload.getParameterInt( curIndex++ );
			long start = msgUsageDataTableUpload.getParameterLong( curIndex++ );
			long stop = msgUsageDataTableUpload.getParameterLong( curIndex++ );
			int txSize = msgUsageDataTableUpload.getParameterInt( curIndex++ );
			int usageType = msgUsageDataTableUpload.getParameterInt( curIndex++ );

			usageEntries[ i ] = new lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry(
					userID,
					deviceID,
					deviceType,
					units,
					new Date( start ),
					new Date( stop ),
					txSize,
					usageType );
			
			// The entry ID and interval ID are not constructor arguments, so they are set after
			// construction to carry over the sender's values.
			usageEntries[ i ].setUsageEntryID( new Integer( usageEntryID ) );
			
			usageEntries[ i ].setIntervalID( intervalID );
			
			System.out.println( "UsageEntry[i] => \n" + usageEntries[ i ] );
		}
		
		return usageEntries;
	}

	public static Message createMessage_getRestrictionData(
			int restrictionType )
	{
		Message msgGetRestrictionData = lorlelin.service.b.MessageFactory.createInputMessage(
				10022L );
		
		// The single parameter is the restriction type whose data is requested.
		msgGetRestrictionData.addParameterInt( restrictionType );
		
		return msgGetRestrictionData;
	}

	public static CacheRestrictionData convertMessage_toRestrictionData(
			Message msgRestrictionData )
	{
		int curIndex = 0;
		
		CacheRestrictionData restrictionData = new CacheRestrictionData();
		
		// Reply layout: start time as a long, field type, field amount, restriction count, then
		// deviceType, maxUnits and an XML string for each restriction, then a name count, then
		// deviceType and a unit name for each name. With 2 restrictions and 1 name, indexes 0 to 2
		// are the window, 3 is the count, 4 to 9 the restrictions, 10 the name count and 11 to 12
		// the name.
		long startDate = msgRestrictionData.getParameterLong( curIndex++ );
		int fieldType = msgRestrictionData.getParameterInt( curIndex++ );
		int fieldAmount = msgRestrictionData.getParameterInt( curIndex++ );
		
		lorlelin.webTop.device.usageSystemClient.internals.a.IntervalWindow intervalWindow = new lorlelin.webTop.device.usageSystemClient.internals.a.IntervalWindow(
				new Date( startDate ),
				fieldType,
				fieldAmount );
		restrictionData.setIntervalWindow( intervalWindow );
		
		
		//SET THE USAGE RESTRICTIONS
		int numRestrictions = msgRestrictionData.getParameterInt( curIndex++ );
		// A count of zero gives an empty array, so later scans of the restrictions simply find no
		// match.
		UsageRestriction[] usageRestrictions = new UsageRestriction[ numRestrictions ];
		for ( int i = 0; i < numRestrictions; i++ )
		{
			int deviceType = msgRestrictionData.getParameterInt( curIndex++ );
			int maxUnits = msgRestrictionData.getParameterInt( curIndex++ );
			String xmlAttribs = msgRestrictionData.getParameterString( curIndex++ );
			
			usageRestrictions[ i ] = new UsageRestriction(
					deviceType,
					maxUnits,
					xmlAttribs );
		}
		restrictionData.setUsageRestrictions( usageRestrictions );
		
		
		//SET THE DEVICE TYPE FRIENDLY NAMES
		Hashtable deviceTypeFriendlyNames = new Hashtable();
		int numNames = msgRestrictionData.getParameterInt( curIndex++ );
		for ( int i = 0; i < numNames; i++ )
		{
			int deviceType = msgRestrictionData.getParameterInt( curIndex++ );
			String unitName = msgRestrictionData.getParameterString( curIndex++ );
			
			// A repeated device type in the reply overwrites the earlier name, so the last one
			// wins.
			deviceTypeFriendlyNames.put(
					new Integer( deviceType ),
					unitName );
		}
		restrictionData.setRestrictionTypeFriendlyNames( deviceTypeFriendlyNames );

		
		return restrictionData;
	}

	public static boolean sendMessageToDb(
			Message message )
	{
		//Send the message:
		int timeout = 10000;
		Message resultMessage =
			LegacyServiceCalls.callServiceToServers(
					message,
					10006L,
					-1L,
					timeout );
		
		// Returns true only for a non-null reply whose type is not 2 and whose first parameter is
		// the boolean true; anything else returns false.
		if ( resultMessage != null
				&& resultMessage.getMessageType() != 2
				&& resultMessage.getParameterBoolean( 0 ) == true )
		{
			return true;
		}

		return false;
	}
	
	public static Message sendMessageToDbAndGetResponse(
			Message message )
	{
		//Send the message:
		int timeout = 10000;
		Message resultMessage =
			LegacyServiceCalls.callServiceToServers(
					message,
					10006L,
					-1L,
					timeout );
		
		// Returns the raw reply, which may be null; the caller decodes it without checking.
		return resultMessage;
	}

}
