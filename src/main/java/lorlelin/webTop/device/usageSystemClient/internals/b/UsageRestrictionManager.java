/*
 * Looks up the restriction and the friendly unit name for a device type. It uses an array and a
 * Hashtable that the caller fills through the two setters, and both lookups return null when
 * nothing matches.
 */
package lorlelin.webTop.device.usageSystemClient.internals.b;

import java.io.Serializable;
import java.util.Hashtable;

public class UsageRestrictionManager implements Serializable
{
	static final long serialVersionUID = -2186373945883770341L;
	
	private UsageRestriction[] usageRestrictions = null;
	private Hashtable deviceTypeFriendlyNames = new Hashtable();
	
	public UsageRestriction getUsageRestrictionForDeviceType( int deviceType )
	{
		// Linear scan in which the first array entry with a matching type wins if types repeat;
		// setUsageRestrictions has to run first, because the array starts as null.
		for ( int i = 0; i < usageRestrictions.length; i++ )
		{
			UsageRestriction usageRestriction = usageRestrictions[ i ];
			if ( usageRestriction.getDeviceType().intValue() == deviceType )
			{
				return usageRestriction;
			}
		}
		
		return null;
	}

	public void setUsageRestrictions( UsageRestriction[] usageRestrictions )
	{
		this.usageRestrictions = usageRestrictions;
	}

	public String getRestrictionTypeFriendlyName( int deviceType )
	{
		// Keys are stored as boxed Integers, so the int is wrapped before the lookup to match
		// them.
		return (String)deviceTypeFriendlyNames.get( new Integer( deviceType ) );
	}

	public void setDeviceTypeFriendlyNames( Hashtable friendlyNames )
	{
		this.deviceTypeFriendlyNames = friendlyNames;
	}
}
