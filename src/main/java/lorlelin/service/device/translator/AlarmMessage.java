package lorlelin.service.device.translator;

import lorlelin.service.b.Message;

/**
 * Data holder with public fields. Each numeric field starts at its type's MIN_VALUE, and message
 * at null, until assigned.
 */
public class AlarmMessage
{
	/**Status or error code for the alarm */
	public short stsCode = Short.MIN_VALUE;
	
	/**Source system where the alarm was initiated */
	public long srcDeviceID = Long.MIN_VALUE;
	
	/**Device system/service/driver the alarm is destined to */
	public long desDeviceID = Long.MIN_VALUE;
	
	/**Sequence number of the alarm message */
	public int seqNum = Integer.MIN_VALUE;
	
	/**Lifetime of this alarm if this is a RPC call */
	public int timeLimit = Integer.MIN_VALUE; 
	
	/**ServiceID called by this alarm */
	public long serviceID = Long.MIN_VALUE;
	
	/**
	 * This is the reply or response message for a RPC call 
	 * or a status message for pastEvents, alarm, logging 
	 * and tracking.
	 */
	public Message message = null;
}
