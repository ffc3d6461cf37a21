/*
 * Keeps a running total of units per device type in a hashtable keyed by the boxed type. addUsage
 * adds to the stored total or starts a new one, and lookups of a type never added return 0.
 */
package lorlelin.webTop.device.usageSystemClient.internals.d;

import java.io.Serializable;
import java.util.Hashtable;

public class UsageAggregate implements Serializable {
	
	public UsageAggregate() {
		usageAggregateByDeviceType = new Hashtable();
	}
	
	public void addUsage(Integer deviceType, Integer units) {
		// Boxed Integer keys compare by value, so adding 100 and then 50 for type 101 leaves 150
		// stored under that key.
		Integer currentUnitsUsed = (Integer) usageAggregateByDeviceType.get(deviceType);
		if(currentUnitsUsed == null)  {
			usageAggregateByDeviceType.put(deviceType, units);
		} else {
			usageAggregateByDeviceType.put(
					deviceType,
					new Integer(currentUnitsUsed.intValue() + units.intValue()));
		}
	}
	
	public int getUnitsUsedForDeviceType(int deviceType) {
		Integer unitsUsed = (Integer) usageAggregateByDeviceType.get(new Integer(deviceType));
		if(unitsUsed == null) 
			return 0;
		else return ((int) unitsUsed);
	}
	
	// device type -> units used
	private Hashtable usageAggregateByDeviceType;
}
