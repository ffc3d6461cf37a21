package lorlelin.service.internal;

import lorlelin.service.b.Message;

/**
 * Runs a service for a caller and returns its response message.
 */
public interface ServiceProcessor
{
	/**
	 * Call service "serviceID". And get service response.
	 */
	public Message processService(long callerID, long serviceID, Message inputMessage);
}
