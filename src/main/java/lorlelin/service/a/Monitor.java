package lorlelin.service.a;

import lorlelin.service.b.Message;

/**
 * Contract for a device monitor; new instances come from MonitorManager.createMonitor, and the
 * setters declare Exception so an implementation can refuse a change.
 */
public interface Monitor {
	/**
	 * Long.MIN_VALUE marker for an absent body; compare against this constant, not a literal.
	 */
	public static final long NO_BODY = Long.MIN_VALUE;

	/**
	 * Whether this monitor service has been started.
	 */
	public boolean isStarted();

	/**
	 * To start this monitor service. If the service is repeatedly executed,
	 * once a period of time, this function starts the regular invoke.
	 * @throws Exception
	 */
	public void start() throws Exception;

	/**
	 * To stop this monitor service.
	 */
	public void stop() throws Exception;

	/**
	 * publish your monitor attributes to the whole domain
	 * 
	 * @param isAllow the attributes of subscribers are also published to public
	 *            or private
	 * @throws Exception
	 */
	public void submitMonitorAttributes(boolean isAllow) throws Exception;

	/**
	 * set this monitor's service ID; do not change it during the whole lifecycle
	 * 
	 * @param serviceID
	 */
	public void setServiceID(long serviceID) throws Exception;

	/**
	 * Returns the ID given to setServiceID, which must stay fixed for the monitor's whole
	 * lifetime.
	 */
	public long getServiceID();

	/**
	 * set the caller of this monitor
	 * 
	 * @param callerID
	 * @throws Exception
	 */
	public void setCallerID(long callerID) throws Exception;

	public long getCallerID();

	/**
	 * set the receiver of this monitor
	 * 
	 * @param receiverID
	 */
	public void setReceiverID(long receiverID) throws Exception;

	public long getReceiverID();

	/**
	 * set the parameters of this service.
	 * 
	 * @param input
	 * @throws Exception
	 */
	public void setInputMessage(Message input) throws Exception;

	/**
	 * get the parameters of this service
	 */
	public Message getInputMessage();

	/**
	 * Minimum interval for processing requests (in milliseconds)
	 * @param period
	 * @throws Exception
	 */
	public void setPeriod(int period) throws Exception;
	
	/**
	 * Minimum interval between processed requests, in milliseconds, as given to setPeriod.
	 */
	public int getPeriod();

	
	/**
	 * set the name of this monitor
	 * 
	 * @param monitorName
	 */
	public void setMonitorName(String monitorName) throws Exception;

	public String getMonitorName();

	/**
	 * Auto refreshed by monitor manager even there's no subscription/watch
	 * request ?
	 * 
	 * @param autoRefresh
	 */
	public void setAutoRefresh(boolean autoRefresh) throws Exception;

	/**
	 * True when the monitor manager refreshes this monitor even with no subscription or watch
	 * request.
	 */
	public boolean getAutoRefresh();
	
	
	/**
	 * Generate Device Array upon the subscriber list by the subscriber device IDs.
	 */
	public long[] getSubscriberDeviceList();
	
	/**
	 * add a monitor user. if there already is a monitor controller, it is not allowed to add any user when its status is exclusive and only the controller has access rights.
	 * Specifically, registering call back listeners provides the monitors to receive the change of subscriber list.
	 * @param subscriberListener
	 * @throws Exception
	 */
	public void addSubscriber(MonitorListener subscriberListener) throws Exception;

	/**
	 * remove a monitor user. if there already is a controller, it is not allowed to remove any subscriber when <Users Not modifiable>. 
	 * if this user is the monitor creator, the monitor is stopped!!!<br>
	 * Note: any existing user is allowed to remove itself.
	 * Specifically, registering call back listeners provides the monitors to receive the change of subscriber list.
	 * 
	 * @param subscriberListener
	 */
	public void removeSubscriber(MonitorListener subscriberListener);

	/**
	 * Sets whether the monitor is exclusively controlled.
	 * 
	 * @param exclusiveController
	 */
	public void modifyExclusiveController(boolean exclusiveController) throws Exception;

	/**
	 * The methods to get the current exclusive controller.
	 */
	public long getExclusiveController();

	/**
	 * If allowed, others can add itself to the user's list without need to be approved by the controller or time queue. <br>
	 * If not allowed, cannot add itself and can only be added by the controller or time queue.<br>
	 * Note: If there is no controller or the controller has not shown up for a defined time, 
	 * the others can add themselves.
	 * @param isAllowed
	 */
	public void modifyAllowOthersToJoinStatus(boolean isAllowed) throws Exception;

	/**
	 * The methods used to find the current joining settings.<br>
	 * If allowed, others can add its own to the user's list without need to be approved by the controller or time queue. <br>
	 * If not allowed, cannot add themselves and can only be added by the controller or time queue.<br>
	 * Note: If there is no controller or the controller has not shown up for a defined time, 
	 * the others can add themselves.
	 */
	public boolean getAllowOthersToJoinStatus();
}
