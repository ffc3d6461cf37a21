package lorlelin.webTop.device.usageSystemClient.internals.a;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import lorlelin.webTop.client.databaseObject.DeviceData;
import lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry;

// Caches usage data in a time interval format, useful for usage logging.
public class IntervalUsageCache implements Serializable, lorlelin.webTop.device.usageSystemClient.UsageInfoProvider
{
	static final long serialVersionUID = -5648619418514995720L;

	/**
	 * Every time lookup goes through this window, so it must be set before logging or querying.
	 * The constructor leaves it null.
	 */
	private IntervalWindow	intervalWindow;
	/**
	 * Maps Integer interval IDs to UsageInterval. Intervals are created on first lookup, so even
	 * read-only queries add empty intervals.
	 */
	private Hashtable		intervalEntries;
	
	private static Calendar calendar = Calendar.getInstance();
	
	/**
	 * Milliseconds, matching Date and Calendar times.
	 */
	private static int ONE_SECOND = 1000;
	
	private lorlelin.webTop.device.usageSystemClient.internals.b.UsageRestrictionManager usageRestrictionManager = null;
	
	// Constructor
	public IntervalUsageCache()
	{
		intervalEntries = new Hashtable();
	}
	
	public void setUsageRestrictionManager(lorlelin.webTop.device.usageSystemClient.internals.b.UsageRestrictionManager usageRestrictionManager) {
		this.usageRestrictionManager = usageRestrictionManager;
	}
	
	public void setIntervalWindow(IntervalWindow intervalWindow) {
		this.intervalWindow = intervalWindow;
	}
	
	public lorlelin.webTop.device.usageSystemClient.internals.b.UsageRestrictionManager getUsageRestrictionManager() {
		return usageRestrictionManager;
	}

	// Gets the most recently assigned usage entry ID
	public int getMostRecentUsageEntryID()
	{
		// With no intervals this looks up ID -1, which adds an empty interval and returns
		// INVALID_USAGE_ENTRY_ID.
		UsageInterval interval = getEntryForInterval( new Integer( getMaxIntervalID() ) );
		return interval.getMostRecentUsageEntryID();
	}
	
	// Gets the maximum 'intervalID', the time interval in which the most recently logged usage entry belongs to
	private int getMaxIntervalID()
	{
		Enumeration		intervalIDs = intervalEntries.keys();
		
		int				maxIntervalID = -1;
		
		while( intervalIDs.hasMoreElements() )
		{
			Integer intervalID = (Integer) intervalIDs.nextElement();
			
			if( intervalID.intValue() > maxIntervalID )
			{
				maxIntervalID = intervalID.intValue();
			}
		}
		
		return maxIntervalID;
	}
	
	// Retrieves usage entries within the indicated range
	public UsageEntry[] getUsageEntries(int fromUsageEntryID,
												 int toUsageEntryID)
	{
		Vector applicableEntries = new Vector();
		
		// Hashtable value order is unspecified, so the result is not ordered by ID or time.
		Collection intervals = intervalEntries.values();
		Iterator iterator = intervals.iterator();
		while(iterator.hasNext()) {
			UsageInterval interval = (UsageInterval)iterator.next();
			
			applicableEntries.addAll(interval.getUsageEntries(fromUsageEntryID, toUsageEntryID));
		}
		
		return (UsageEntry[]) applicableEntries.toArray( new UsageEntry[0] );
	}

	// Logs an entry, splitting it between two intervals if it crosses an interval boundary.
	public void logUsageEntry(UsageEntry entry)
	{
		IntervalWindow window = intervalWindow;
		
		System.out.println("Logging usage entry, by thread: " + Thread.currentThread().getName());
		
		if( !doesEntrySpanIntervals(entry, window) ) {
			int intervalID = getIntervalID( entry.getStartTime() );
			addEntryToInterval(intervalID, entry);
		}
		else {
			// The entry is split only at the right edge of its start interval; the right part is
			// filed under the finish interval.
			int leftIntervalID = getIntervalID( entry.getStartTime() );
			int rightIntervalID = getIntervalID( entry.getFinishTime() );
			
			UsageEntry leftEntry = (UsageEntry) entry.clone();
			UsageEntry rightEntry = (UsageEntry) entry.clone();
			
			// The left part ends one second before that edge and the right part starts at it, so
			// the two parts never overlap.
			leftEntry.setFinishTime( getIntervalRightEdgeTime(leftIntervalID) - ONE_SECOND ); //(left entry occurs at the end of the 1st interval)
			rightEntry.setStartTime( getIntervalRightEdgeTime(leftIntervalID) ); //(right entry occurs at the beginning of the 2nd interval)
			
			// Prorate usage quantities across both entries (according to the time width they takes up):
			int leftProratedUnits = Math.round( entry.getUnits()*((float)leftEntry.getTimeWidth()/(float)entry.getTimeWidth()) );
			// Left values are rounded and right values truncated. For example, 10 units split
			// 0.44/0.56 of the width gives 4 and 5, so one unit is dropped. Float math also loses
			// precision above 2^24.
			int rightProratedUnits = (int) (entry.getUnits()*((float)rightEntry.getTimeWidth()/(float)entry.getTimeWidth()));
			
			int leftProratedTxSize = Math.round( entry.getTxSize()*((float)leftEntry.getTimeWidth()/(float)entry.getTimeWidth()) );
			int rightProratedTxSize = (int) (entry.getTxSize()*((float)rightEntry.getTimeWidth()/(float)entry.getTimeWidth()));
			
			leftEntry.setUnits(leftProratedUnits);
			leftEntry.setTxSize(leftProratedTxSize);
			rightEntry.setUnits(rightProratedUnits);
			rightEntry.setTxSize(rightProratedTxSize);
			
			// A part with zero units is dropped entirely, including its tx size.
			if( leftEntry.getUnits() > 0 ) addEntryToInterval( leftIntervalID, leftEntry );
			if( rightEntry.getUnits() > 0 ) addEntryToInterval( rightIntervalID, rightEntry );
		}
	}
	
	public boolean isDeviceAvailableForUsage(DeviceData device) {
		// Queries look only at the interval holding the current system time, and create that
		// interval if it is absent.
		UsageInterval interval = getEntryForInterval(getCurrentIntervalID());
		return interval.isDeviceAvailableForUsage(usageRestrictionManager, device);
	}
	
	public int getCurrentUsage(DeviceData device) {
		UsageInterval interval = getEntryForInterval(getCurrentIntervalID());
		return interval.getCurrentUsage(device);
	}

	public int getMaximumUsage(DeviceData device) {
		UsageInterval interval = getEntryForInterval(getCurrentIntervalID());
		return interval.getMaximumUsage(usageRestrictionManager, device);
	}
	
	public String getFriendlyUsageUnitName(DeviceData device) {
		UsageInterval interval = getEntryForInterval(getCurrentIntervalID());
		return interval.getFriendlyUsageUnitName(usageRestrictionManager, device);
	}

	public String getRestrictionXML(DeviceData device) {
		// Throws NullPointerException if setUsageRestrictionManager was never called. The other
		// queries hand the same field on to UsageInterval.
		return usageRestrictionManager.getUsageRestrictionForDeviceType(device.getDeviceType()).getXmlAttribtues();
	}
	
	
	// Adds the given usage entry to the appropriate time interval
	private void addEntryToInterval(int intervalID, UsageEntry entry)
	{
		UsageInterval interval = getEntryForInterval( new Integer(intervalID) );
		
		// Store a pointer to the UsageInterval which this object belongs to
		entry.setIntervalEntry(interval);
		
		interval.addUsageEntry(intervalID, entry);
	}
	
	// Gets the entry to which the time interval maps to
	private UsageInterval getEntryForInterval(Integer intervalID)
	{
		UsageInterval interval = (UsageInterval) intervalEntries.get(intervalID);
		
		if(interval == null)
		{
			interval = new UsageInterval(intervalID);
			intervalEntries.put(intervalID, interval);
		}
		
		return interval;
	}
	
	// Returns 'true' if the given entry spans multiple intervals,
	// 'false' otherwise.
	private boolean doesEntrySpanIntervals(UsageEntry entry, IntervalWindow window)
	{
		long startingInterval = getIntervalID( entry.getStartTime() );
		long endingInterval = getIntervalID( entry.getFinishTime() );
		
		Date from = new Date();
		from.setTime( entry.getStartTime() );
		
		Date to = new Date();
		to.setTime( entry.getFinishTime() );
				
		// Intervals are compared by ID, so an entry that ends exactly on its start interval's
		// right edge counts as one interval.
		return startingInterval != endingInterval;		
	}
	
	// Gets the interval ID marking the current interval
	private Integer getCurrentIntervalID() {
		// Uses the current system time in the default time zone.
		return new Integer( getIntervalID( Calendar.getInstance().getTimeInMillis() ) );
	}
	
	// Returns the time for the absolute time position which marks the ending edge of the given interval
	private long getIntervalRightEdgeTime(int intervalID)
	{
		return intervalWindow.getRightEdge(intervalID);
	}
	
	// Gets the interval ID for the given absolute time position
	private int getIntervalID(long absoluteTimePosition)
	{
		return intervalWindow.mapToIntervalID(absoluteTimePosition);
	}
	
	// Sets up the length of one interval and the start position of the interval window
	private void setupIntervalWindow()
	{
		calendar.set(2004,Calendar.JANUARY,1,0,0,0);
		
		Date startDate = calendar.getTime();
		
		// Intervals are one calendar month long and start at the fixed time set above, in the
		// default time zone.
		intervalWindow = new IntervalWindow( startDate, Calendar.MONTH, 1 );
	}
	
	
	public void printIntervalData() {
		System.out.println(toString());
	}
	
	public String toString() {
		String retStr = "";
		
		Enumeration keyEnum = intervalEntries.keys();
		
		Collection intervals = intervalEntries.values();
		Iterator iterator = intervals.iterator();
		
		// Pairs the nth key with the nth value from two separate traversals of the table.
		while( keyEnum.hasMoreElements() && iterator.hasNext()) {
			Integer intervalID = (Integer) keyEnum.nextElement();
			UsageInterval interval = (UsageInterval) iterator.next();
			
			retStr += "Interval ID: " + intervalID + "\n";
			retStr += interval + "\n";
		}
		
		return retStr;
	}

}
