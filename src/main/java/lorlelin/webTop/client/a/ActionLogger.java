/*
 * Aggregates user actions into per-(type, subtype) counts and byte totals for one user at a time
 * and sends them as summary messages. A single instance is created lazily and registered as an
 * hourly timer job, whose run builds a summary, clears the groups and sends it. addActionEvent
 * flushes the current summary on the scheduler whenever the acting user changes and, in applet or
 * portable mode, after every event. The groups, start time and current user form shared state
 * reset after each summary is built.
 */
package lorlelin.webTop.client.a;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.util.ActionLoggingManager;

import java.util.Vector;

import lorlelin.util.b.LongVector;
import lorlelin.webTop.client.AuthenticationInfo;

public class ActionLogger implements Runnable {
	/**
	 * Action type codes; the four device variants are attributed to the root node owner rather
	 * than the logged-in user.
	 */
	public static final int TYPE_LOGIN = 10;
	
	public static final int TYPE_START_APP = 20;
	public static final int TYPE_SHARE_OFFER = 30; 
	public static final int TYPE_SHARE_ACCEPT = 31; 
	public static final int TYPE_SHARE_REJECT = 32; 
	public static final int TYPE_CAMERA_USER = 100;
	public static final int TYPE_CAMERA_DEVICE = 101;
	public static final int TYPE_DESKTOP_USER = 110;
	public static final int TYPE_DESKTOP_DEVICE = 111;
	public static final int TYPE_FILE_USER_READ = 120;
	public static final int TYPE_FILE_DEVICE_READ = 121;
	public static final int TYPE_FILE_USER_WRITE = 122;
	public static final int TYPE_FILE_DEVICE_WRITE = 123;
	
	
	/**
	 * Subtype codes, combined with the type as the grouping key.
	 */
	public static final int SUBTYPE_MANUAL = 10;
	public static final int SUBTYPE_START_APP = 20;
	public static final int SUBTYPE_SHARER = 30; 
	public static final int SUBTYPE_SHAREE = 31; 
	public static final int SUBTYPE_OWNER = 100;
	public static final int SUBTYPE_NONOWNER = 101;
	
	private static ActionLogger singleton = null;
	/**
	 * Builds and sends the summary messages for both the hourly run and MessageSender jobs.
	 */
	private  com.priritia.communication.util.ActionLoggingManager newActionLoggingManager = CommunicationFactory.getSingleton().getActionLoggingManagerSingleton();    

	
	/**
	 * Synchronized so only one instance and one timer job are created; 60 * 60 * 1000 is 3,600,000
	 * ms, so the first run comes after one hour and repeats hourly.
	 */
	public synchronized static ActionLogger getSingleton() {
		if( singleton == null ) {
			singleton = new ActionLogger();
 
			int initialDelay = 60 * 60 * 1000;
			int period = initialDelay;
			
			lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(
				singleton,
				initialDelay,
				period);
		}
		
		return singleton;
	}
	
	private long startTime;
	/**
	 * Holds each distinct (type, subtype) pair at most once; emptied by reset.
	 */
	private Vector eventGroups;

	/**
	 * Starts at -1, so the first event always counts as a user change.
	 */
	private long currentUserItemID = -1;
	
	private ActionLogger() {
		startTime = System.currentTimeMillis();
		eventGroups = new Vector(20);
	}		
	
	/**
	 * Accumulates the number of events and the sum of their sizes for one (type, subtype) pair.
	 */
	class EventGroup {
		int actionType;
		int actionSubType;
		int eventCount;
		long eventSize;
		
		public EventGroup(int actionType, int actionSubType) {
			this.actionType = actionType;
			this.actionSubType = actionSubType;
			eventCount = 0;
			eventSize = 0;
		}
		
		public void addEvent(long eventSize) {
			eventCount++;
			this.eventSize += eventSize;
		}
	}
	
	/**
	 * Linear search; a missing pair gets a new group appended, so the result is never null.
	 */
	private EventGroup getActionLoggingEventGroup(int actionType, int actionSubType) {
		for( int i = 0; i < eventGroups.size(); i++ ) {
			EventGroup event = (EventGroup)eventGroups.elementAt(i);
			if( event.actionType == actionType && event.actionSubType == actionSubType ) {
				return event;
			}
		}
	
		EventGroup event = new EventGroup(actionType, actionSubType);	
		eventGroups.addElement(event);
		return event;
	}
	
	/**
	 * The message is built before reset so it covers everything since the last reset; reset runs
	 * even when there was nothing to send.
	 */
	public void run() {
		Message message = createMessage();
		reset();
		
		if( message != null ) {
			newActionLoggingManager.sendMessage(message);
		}
	}
	
	/**
	 * Wraps the message in a MessageSender job and hands it to the timer scheduler.
	 */
	private void sendMessageOnSeparateThread(Message message) {		
		MessageSender serviceCallerThread = new MessageSender(message);
		lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(serviceCallerThread);
	}
	
	class MessageSender implements Runnable  {
		private Message message;
		
		public MessageSender(Message message) {
			this.message = message;
		}
		
		public void run() {
			newActionLoggingManager.sendMessage(message);
		}
	}
	
	/**
	 * Rate limit of 6 sends per 60,000 ms. addSendTime keeps the newest time first and trims the
	 * list to 6; isSendLimitExceeded is false with fewer than 6 entries, otherwise true when the
	 * oldest kept time is under 60 s old, e.g. sends at 0, 10, 20, 30, 40, 50 s checked at 55 s.
	 */
	private int sendLimitCount = 6;
	private int sendLimitDuration = 60000;
	private LongVector sendTimes = new LongVector(10);
	
	private void addSendTime(long sendTime) {
		sendTimes.insertElementAt(new Long(sendTime), 0);
		
		if( sendTimes.size() > sendLimitCount ) {
			sendTimes.removeElementAt(sendLimitCount);
		}	
	}
		
	private boolean isSendLimitExceeded() {
		if( sendTimes.size() < sendLimitCount ) {
			return false; 
		} else {
			long oldestTime = sendTimes.getLong(sendTimes.size() - 1);
			
			return (System.currentTimeMillis() - oldestTime) < sendLimitDuration; 
		}
	}
	
	/**
	 * Restarts the duration window reported in the next summary.
	 */
	private void reset() {
		startTime = System.currentTimeMillis();
		eventGroups.removeAllElements();
	}

	/**
	 * Only the four device types return false.
	 */
	private boolean isUserActionType(int actionType) {
		switch (actionType) {
		case TYPE_CAMERA_DEVICE:
		case TYPE_DESKTOP_DEVICE:
		case TYPE_FILE_DEVICE_READ:
		case TYPE_FILE_DEVICE_WRITE:
			return false;
		default:
			return true;
		}		
	}
	
	/**
	 * Example: user 7 logs three events, then user 9 logs one; the user 7 summary is built and
	 * queued, the groups are cleared, and then hold only the user 9 event.
	 */
	public synchronized void addActionEvent(int actionType, int actionSubType, long eventSize) {
		long userItemID = -1;
		
		boolean isUserActionType = isUserActionType(actionType);		
		if (isUserActionType) {
			userItemID = AuthenticationInfo.getAuthenticatedUserItemID(); 
		}	
				
		if( userItemID == -1 ) {
			// Device actions, or no authenticated user, fall back to the root node owner's ID.
			userItemID = AuthorizationUtil.getRootNode().getOwner().getUserItemId().intValue();
		}
		boolean isUserChanged = userItemID != currentUserItemID;
			
		if( isUserChanged ) {
			Message message = createMessage();
			reset();
			
			if( message != null ) {
				sendMessageOnSeparateThread(message);
			}
			
			currentUserItemID = userItemID;
		}		
		
		EventGroup eventGroup = getActionLoggingEventGroup(actionType, actionSubType);
		eventGroup.addEvent(eventSize);

		
		// In applet or portable mode every event is flushed at once, so each message then holds a
		// single group.
		if (lorlelin.webTop.client.apps.AppRegistry.isApplet() || lorlelin.webTop.client.apps.AppRegistry.isPortable()) {
			Message message = createMessage();
			reset();

			if (message != null) {
				sendMessageOnSeparateThread(message);
			}
		}
	}
	
	/**
	 * Returns null when there are no groups. Attribute keys are consecutive index strings: "0"
	 * user ID, "1" node ID (-1 without a node agent or root object), "2" duration in ms, "3" group
	 * count n, then four per group (type, subtype, count, size), so two groups end at key "11".
	 */
	private synchronized Message createMessage() {
		
		
		System.out.println("ActionLoggingManager: creating message for userItemID=" + currentUserItemID);
						
		if( eventGroups.size() == 0 ) return null;
			
		long userItemID = currentUserItemID;
		
		int nodeID = -1;
		{
			AuthorizationAgent nodeAgent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
			if( nodeAgent != null ) {
				if( nodeAgent.getRootDataObject() != null ) {
					nodeID = ((NodeItem)nodeAgent.getRootDataObject()).getNodeId().intValue();
				}
			}
		}

		
		Message message = newActionLoggingManager.createMessage();
		int index = 0;
		message.addAttribute("" + index++, (int)userItemID);
		message.addAttribute("" + index++, nodeID);
		
		int duration = (int)(System.currentTimeMillis() - startTime);
		message.addAttribute("" + index++, duration);
		
		int count = eventGroups.size();
		message.addAttribute("" + index++, count);

		for( int i = 0; i < count; i++ ) {
			EventGroup actionLoggingEventGroup = (EventGroup)eventGroups.elementAt(i);
	
			System.out.println("ActionLoggingManager: added type=" + actionLoggingEventGroup.actionType);
			
			message.addAttribute("" + index++, actionLoggingEventGroup.actionType);
			message.addAttribute("" + index++, actionLoggingEventGroup.actionSubType);
			message.addAttribute("" + index++, actionLoggingEventGroup.eventCount);
			message.addAttribute("" + index++, actionLoggingEventGroup.eventSize);
		}
		
		System.out.println("ActionLoggingManager: added " + count + " event types for nodeID=" + nodeID);
		
		return message;		
	}
}
