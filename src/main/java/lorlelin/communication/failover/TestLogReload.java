/*
 * Logs one message at each of four levels every second, forever, so you can watch which levels a
 * log4j configuration lets through. When the log4j.configuration property is set, that file is
 * applied at startup; otherwise log4j's own default loading applies.
 */
package lorlelin.communication.failover;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class TestLogReload {
	private static Log log = LogFactory.getLog(TestLogReload.class);

	public static void main(String[] args) {		
		String propFile = System.getProperty("log4j.configuration");
		log.info("propFile = " + propFile);
		if (propFile != null) {
			PropertyConfigurator.configure(propFile);
		}
		
		while (true) {
			log.debug("DEBUG TEST");			
			log.info("INFO TEST");
			log.warn("WARN TEST");
			log.error("ERROR TEST");
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
