/*
 * Shows that a finally block runs when its catch block throws. test throws an Exception, the catch
 * wraps it in a WrappedException with the key ErrorKey, the finally block logs before that
 * exception leaves, and main logs the wrapped exception.
 */
package lorlelin.communication.failover;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.exceptions.WrappedException;

public class TestTryCatchFinally {

	private static Log log = LogFactory.getLog(TestTryCatchFinally.class);

	private static void processAndRethrow(Exception e) throws WrappedException {

		throw new WrappedException("ErrorKey", e);
	}

	private static void test() throws WrappedException {

		Object resultObj = null;
		try {
					throw new Exception("THIS IS MY EXCEPTION!!!");
		} catch (Exception e) {
			processAndRethrow(e);
		} finally {
			log.error("Finally reached");
		}
	}

	public static void main(String[] args) {
		try {
			test();
		} catch (WrappedException e) {
			log.error(e);
		}
	}

}
