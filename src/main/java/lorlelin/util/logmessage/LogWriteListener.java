package lorlelin.util.logmessage;

import java.util.Vector;

/**
 * This interface is used to write the content of messages to external location
 */
public interface LogWriteListener {

	/**
	 * Return true only once all messages are stored; on false LogMessage keeps them queued and
	 * retries.
	 */
	public boolean writeMessage(Vector messages);
	
}
