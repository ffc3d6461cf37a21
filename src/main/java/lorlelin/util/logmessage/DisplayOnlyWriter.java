package lorlelin.util.logmessage;

import java.util.Vector;

/**
 * This class is used to override the logging. Output goes to the display,
 * not to a file. Use when in testing environment
 */
public class DisplayOnlyWriter implements LogWriteListener {

	/**
	 * Prints one message per line and always returns true, so the queue is always cleared.
	 */
	public boolean writeMessage(Vector messages){
		for(int i=0; i<messages.size(); i++)
			System.out.println(messages.elementAt(i));
		return true;
	}
}
