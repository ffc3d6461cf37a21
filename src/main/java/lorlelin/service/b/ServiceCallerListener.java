package lorlelin.service.b;

/**
 * Called on the ServiceCaller worker thread with the results of one call.
 */
public interface ServiceCallerListener {
	/**
	 * Gets return values after a service call.
	 * 
	 * @param outputMessages
	 *            return values. Object type is Message.
	 * @param service
	 *            the service that is handled
	 * @param deviceID
	 *            the output messages is associate to the indicated deviceID
	 */
	public void gotReturnMessages(Message[] outputMessages, Service service,
			long[] deviceID);
}
