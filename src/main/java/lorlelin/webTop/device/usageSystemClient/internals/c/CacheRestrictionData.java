/*
 * Holds the decoded reply to a restriction data request: the interval window, the restrictions for
 * each device type, and a table from device type to unit name.
 * UsageMessages.convertMessage_toRestrictionData fills it. UsageCacheManager then copies the
 * restrictions and names into a new UsageRestrictionManager and puts the window into the interval
 * cache.
 */
package lorlelin.webTop.device.usageSystemClient.internals.c;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import lorlelin.webTop.device.usageSystemClient.internals.b.UsageRestriction;

public class CacheRestrictionData
{
	private lorlelin.webTop.device.usageSystemClient.internals.a.IntervalWindow intervalWindow;
	
	private UsageRestriction[] usageRestrictions;
	
	private Hashtable restrictionTypeFriendlyNames;
	
	public lorlelin.webTop.device.usageSystemClient.internals.a.IntervalWindow getIntervalWindow()
	{
		return intervalWindow;
	}
	
	public void setIntervalWindow(
			lorlelin.webTop.device.usageSystemClient.internals.a.IntervalWindow intervalWindow )
	{
		this.intervalWindow = intervalWindow;
	}
	
	public UsageRestriction[] getUsageRestrictions()
	{
		return usageRestrictions;
	}
	
	public void setUsageRestrictions(
			UsageRestriction[] usageRestrictions )
	{
		this.usageRestrictions = usageRestrictions;
	}
	
	/**
	 * Returns the table stored by setRestrictionTypeFriendlyNames; the getter and the setter use
	 * different names for the same field.
	 */
	public Hashtable getDeviceTypeFriendlyNames()
	{
		return restrictionTypeFriendlyNames;
	}
	
	public void setRestrictionTypeFriendlyNames(
			Hashtable restrictionTypeFriendlyNames )
	{
		this.restrictionTypeFriendlyNames = restrictionTypeFriendlyNames;
	}
	
	/**
	 * Builds a debug string from the window, then each restriction (each ends in its own newline),
	 * then one UnitNames line for each table pair; it needs all three fields to be set.
	 */
	public String toString()
	{
		String retStr = "";
		
		retStr = new StringBuffer().append( retStr ).append( intervalWindow.toString() ).toString();
		
		for ( int i = 0; i < usageRestrictions.length; i++ )
		{
			UsageRestriction restriction = usageRestrictions[ i ];
			retStr = new StringBuffer().append( retStr ).append( restriction ).toString();
		}

		Enumeration keys = restrictionTypeFriendlyNames.keys();
		Iterator values = restrictionTypeFriendlyNames.values().iterator();

		// Steps through the key enumeration and the value iterator side by side and stops as soon
		// as either runs out.
		while (keys.hasMoreElements() && values.hasNext())
		{
			Integer key = (Integer)keys.nextElement();
			String value = (String)values.next();
			retStr = new StringBuffer().append( retStr ).append( "[UnitNames key=" ).append( key )
				.append( " value=" ).append( value )
				.append( " ]\n" ).toString();

		}
		
		return retStr;
	}
}
