package lorlelin.service.internal;

import lorlelin.service.b.h;

/**
 * Runs a service for a caller and returns its response message.
 */
public interface ServiceProcessor
{
	/**
	 * Call service "serviceID". And get service response.
	 */
	public h processService(long callerID, long serviceID, h inputMessage);
}
