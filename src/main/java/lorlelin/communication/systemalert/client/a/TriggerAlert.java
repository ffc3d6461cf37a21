package lorlelin.communication.systemalert.client.a;

import lorlelin.communication.systemalert.b.a_2;

public class TriggerAlert extends a_2{
	private TriggerInfo triggerInfo;
	public TriggerAlert(TriggerInfo triggerInfo, a_2 event){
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
