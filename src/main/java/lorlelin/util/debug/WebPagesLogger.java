/*
 * Logs one commons-logging info entry per call with the current date, page URL, and a parameter
 * name and value, followed by a closing rule line. The logger's class is resolved by name once
 * through classForName and cached in webPagesLoggerClass.
 */
package lorlelin.util.debug;

import java.util.Date;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebPagesLogger {
	
	private static Log log = LogFactory.getLog(
		((WebPagesLogger.webPagesLoggerClass == null) ? (WebPagesLogger.webPagesLoggerClass = classForName("lorlelin.util.debug.WebPagesLogger")) : WebPagesLogger.webPagesLoggerClass));
	private static Vector tempVec = new Vector();
	
	public static void logProcess(String pagerUrl, String parameter, String value) {
    	Date date = new Date();   
    	log.info("/---["+date+"] ["+pagerUrl+"]"+" "+parameter+": "+value+"---\\");
    	log.info("\\-------------------------------------------------------------/");
 	}

	static Class webPagesLoggerClass;
	static Class classForName(String className) {
	try {
	return Class.forName(className);
	} catch (ClassNotFoundException e) {
	throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
	}
}
