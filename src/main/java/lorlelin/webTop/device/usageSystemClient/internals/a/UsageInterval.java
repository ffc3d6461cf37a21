package lorlelin.webTop.device.usageSystemClient.internals.a;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import lorlelin.webTop.client.databaseObject.DeviceData;
import lorlelin.webTop.device.usageSystemClient.internals.UsageConstants;
import lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry;
import lorlelin.webTop.device.usageSystemClient.internals.d.UsageAggregate;

/* Contains all UsageEntries that fall within a single time interval as identified by 'intervalID' */
public class UsageInterval implements Serializable
{
	private int			intervalID;						//interval ID associated with this entry
	private Vector		unfilteredUsageEntries;			//a complete list of all usage entries associated
														//with this time interval
	private UsageAggregate usageAggregate;

	// Constructor
	public UsageInterval(int intervalID)
	{
		unfilteredUsageEntries = new Vector();
		// These totals are updated on every add, so usage queries never rescan the entry list.
		usageAggregate = new UsageAggregate();
		
		this.intervalID = intervalID;
	}

	/**
	 * Unboxes the argument, so a null intervalID throws NullPointerException.
	 */
	public UsageInterval(Integer intervalID)
	{
		unfilteredUsageEntries = new Vector();
		usageAggregate = new UsageAggregate();
		
		this.intervalID = intervalID;
	}
	
	public int getIntervalID()
	{
		return intervalID;
	}
	
	public void addUsageEntry(int intervalID, UsageEntry entry)
	{
		// Set a new usage entry ID, offset by the interval ID and growing with each added entry
		entry.setUsageEntryID( new Integer(intervalID + unfilteredUsageEntries.size() + 1) );
		
		// Add entry to list
		unfilteredUsageEntries.add(entry);
		
		// Add usage to existing usage aggregate
		usageAggregate.addUsage(entry.getDeviceType(), entry.getUnits());
	}
	
	// Gets this interval's most recent sequentially assigned usage entry ID
	public int getMostRecentUsageEntryID()
	{
		if(unfilteredUsageEntries.size() > 0) {
			int			maxEntryIdx = unfilteredUsageEntries.size() - 1;
			// Entries are only appended, so the last one has the highest ID.
			UsageEntry	maxUsageEntry = (UsageEntry) unfilteredUsageEntries.get(maxEntryIdx);
			
			return maxUsageEntry.getUsageEntryID();
		}
		else {
			return UsageConstants.INVALID_USAGE_ENTRY_ID;
		}
	}
	
	// Retrieves usage entries within the indicated range from this object's usage entry list
	// The usage entry ID range is inclusive on both ends
	public Collection getUsageEntries(int fromUsageEntryID,
												 int toUsageEntryID)
	{
		Collection		list = new ArrayList();
		
		// The result keeps insertion order, and it is empty when fromUsageEntryID >
		// toUsageEntryID.
		for( int i = 0; i < unfilteredUsageEntries.size(); i++ )
		{
			UsageEntry usageEntry = (UsageEntry) unfilteredUsageEntries.elementAt(i);
			
			int usageEntryID = usageEntry.getUsageEntryID();
			
			if( usageEntryID >= fromUsageEntryID && usageEntryID <= toUsageEntryID ) {
				list.add(usageEntry);
			}
		}
		
		return list;
	}

	/**
	 * Compares this interval's usage only against the limit that urm gives for the device's type.
	 */
	public boolean isDeviceAvailableForUsage(lorlelin.webTop.device.usageSystemClient.internals.b.UsageRestrictionManager urm, DeviceData device)
	{
		int deviceType = device.getDeviceType();
		int currentUnitsUsed = usageAggregate.getUnitsUsedForDeviceType(deviceType);
		if (urm.getUsageRestrictionForDeviceType(deviceType) == null) {
			return true;
		}
		int maxUnitsAvailable = urm.getUsageRestrictionForDeviceType(deviceType).getMaxAvailableUnits();

		// The comparison is strict, so a device exactly at its limit is unavailable; e.g. 10 used
		// of 10 gives false.
		return currentUnitsUsed < maxUnitsAvailable;
	}

	public int getCurrentUsage(DeviceData device) {
		int deviceType = device.getDeviceType();
		return usageAggregate.getUnitsUsedForDeviceType(deviceType);
	}

	public int getMaximumUsage(lorlelin.webTop.device.usageSystemClient.internals.b.UsageRestrictionManager urm, DeviceData device) {
		int deviceType = device.getDeviceType();
		return urm.getUsageRestrictionForDeviceType(deviceType).getMaxAvailableUnits();
	}

	public String getFriendlyUsageUnitName(lorlelin.webTop.device.usageSystemClient.internals.b.UsageRestrictionManager urm, DeviceData device) {
		return urm.getRestrictionTypeFriendlyName(device.getDeviceType());
	}

	
	public String toString()
	{
		String					retStr = "";
		
		for( int i = 0; i < unfilteredUsageEntries.size(); i++ )
		{
			UsageEntry usageEntry = (UsageEntry) unfilteredUsageEntries.elementAt(i);
			retStr += "Usage Entry #" + i + " " + usageEntry + "\n";
		}
		
		return retStr;
	}
}
