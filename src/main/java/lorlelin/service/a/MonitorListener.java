package lorlelin.service.a;

import lorlelin.service.b.Message;

/**
 * Receives a monitor's output messages, its requests for input, and notices that its properties
 * changed.
 */
public interface MonitorListener {
	/**
	 * The message send to the user.
	 * 
	 * @param monitor
	 * @param outputMessage
	 * @param callerID
	 * @param receiverID
	 */
	public void processMonitorMessage(Monitor monitor, Message outputMessage,
			long callerID, long receiverID);

	/**
	 * Request Input Message from Monitor.
	 * 
	 * @param monitor
	 * @param receiverID
	 */
	public void processMonitorInputMessage(Monitor monitor, long receiverID);

	/**
	 * The monitor's property has been changed.
	 * 
	 * @param monitor
	 */
	public void processMonitorInfo(Monitor monitor);
}
