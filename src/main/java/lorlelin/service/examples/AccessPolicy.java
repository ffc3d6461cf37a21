/*
 * Answers device and service permission checks with fixed rules instead of stored state. The two
 * setters only print the requested change. A later get call therefore returns the same answer as
 * before.
 */
package lorlelin.service.examples;

import lorlelin.service.internal.AllowanceManager;

/**
 * *** DUMMY CLASS ***
 * <p>
 * AccessPolicy
 * 
 */
public class AccessPolicy implements AllowanceManager {

	private long[] deviceIDs;

	public AccessPolicy(long[] deviceIDs) {
		// Keeps the caller's array reference as given; neither allow check reads it.
		this.deviceIDs = deviceIDs;
	}

	public long[] getDeviceIDs() {
		return deviceIDs;
	}

	public void setAllowService(long callerDeviceID, long serviceID,
			boolean doAllow) {
	    System.out.println("Got Allow of device: " +  callerDeviceID + " for service: " + serviceID + " "+ doAllow);		
	}

	public boolean getAllowService(long callerDeviceID, long serviceID) {
		// Service 1001 for caller 1157 only; every other pair is refused.
		if(serviceID == 1001 && callerDeviceID == 1157 )
			return true;
		else
			return false;
	}

	public void setAllowDevice(long callerDeviceID, boolean doAllow) {
		System.out.println("Got Allow of device: " +  callerDeviceID + " "  + doAllow);
	}

	public boolean getAllowDevice(long callerDeviceID) {
		// Only caller 1157 passes the device check; every other ID returns false.
		if(callerDeviceID == 1157)
			return true;
		else
			return false;
	}

}
