package lorlelin.service.b;

/**
 * Implementations come from ServiceFactory. ServiceCaller runs call(long[]) on its own worker
 * thread, while cancelService can invoke cancel from another thread during that call. Since cancel
 * is not synchronized with call, an implementation must tolerate that overlap. Results come back
 * as the return value; update messages produced during a call go to the UpdateMessageListener.
 */
public interface Service {

	/**
	 * set the information of this service
	 * 
	 * @param callerID
	 *            the caller of the service
	 * @param serviceID
	 *            the service ID of the service
	 * @param input
	 *            the input message of the service
	 */
	public void setServiceInfo(long callerID, long serviceID, Message input);

	/**
	 * set the caller that wants to run this service
	 * 
	 * @param callerID
	 *            the caller of the service
	 */
	public void setCallerID(long callerID);

	/**
	 * get the caller that wants to run this service
	 * 
	 * @return callerID
	 */

	public long getCallerID();

	/**
	 * set the service ID of the service
	 * 
	 * @param serviceID
	 *            the service ID of the service
	 */

	public void setServiceID(long serviceID);

	/**
	 * get the service ID of the service
	 * 
	 * @return the service ID of the service
	 */

	public long getServiceID();

	/**
	 * set the input message of the service
	 * 
	 * @param input
	 *            the input message of the service
	 */

	public void setInputMessage(Message input);

	/**
	 * get the input message of the service
	 * 
	 * @return the input message of the service. Object type is Message.
	 */

	public Message getInputMessage();

	/**
	 * set the listener of the service
	 * 
	 * @param ums
	 *            the listener of the service
	 */

	public void setUpdateMessageListener(UpdateMessageListener ums);

	/**
	 * get the listener of the service
	 * 
	 * @return the listener of the service
	 */

	public UpdateMessageListener getUpdateMessageListener();

	/**
	 * call the service to process the request, and the result is send to this
	 * receivers if the service is not repeatedly executed, the result is get
	 * after the first time execution, on the other hand, each execution is
	 * distributed to all of the listeners.
	 * 
	 * @param receiverID
	 *            receiver of the service
	 * @return the values of the service. The Object type is Message. Exceptions
	 *         : if service failed.
	 */
	public Message call(long receiverID) throws Exception;

	/**
	 * call the service to process the request, and the result is send to this
	 * receivers if the service is not repeatedly executed, the result is get
	 * after the first time execution, on the other hand, each execution is
	 * distributed to all of the listeners.
	 * 
	 * @param receiverIDs
	 *            receivers of the service
	 * @return the values of the service. The Object type is Message. Exceptions
	 *         : if service failed.
	 */
	public Message[] call(long[] receiverIDs) throws Exception;

	/**
	 * stop the repeat checking. Currently, service call is not synchronized!
	 */
	public void cancel();
}
