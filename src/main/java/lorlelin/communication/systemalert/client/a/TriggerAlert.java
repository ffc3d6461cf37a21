/*
 * Wraps an alert event together with the TriggerInfo of the agent it concerns, built either from
 * an existing event's code, timestamp and description or from raw values.
 */
package lorlelin.communication.systemalert.client.a;

import lorlelin.communication.systemalert.b.AlertEvent;

public class TriggerAlert extends AlertEvent{
	private TriggerInfo triggerInfo;
	public TriggerAlert(TriggerInfo triggerInfo, AlertEvent event){
		super(event.getEventCode(), event.getTimeStamp(), event.getDescription());
		this.triggerInfo = triggerInfo;
	}
	
	public TriggerAlert(TriggerInfo triggerInfoL, int eventCode, long timeStamp, String description){
		super(eventCode, timeStamp, description);
		triggerInfo = triggerInfoL;
	}
	
	public TriggerInfo getTriggerInfo(){
		return triggerInfo;
	}
}
