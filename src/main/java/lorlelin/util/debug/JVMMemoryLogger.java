/*
 * Logs JVM heap figures from Runtime under a caller's label through a commons-logging logger. main
 * is a demo that grows a static vector once a second for ten rounds and logs after each addition.
 */
package lorlelin.util.debug;

import java.util.Date;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JVMMemoryLogger {

	/**
	 * The class is resolved by name once and cached in jvmMemoryLoggerClass; a
	 * ClassNotFoundException surfaces as a NoClassDefFoundError with the cause attached.
	 */
	private static Log log = LogFactory.getLog(
			((JVMMemoryLogger.jvmMemoryLoggerClass == null) ? (JVMMemoryLogger.jvmMemoryLoggerClass = classForName("lorlelin.util.debug.JVMMemoryLogger")) : JVMMemoryLogger.jvmMemoryLoggerClass));
	private static Vector tempVec = new Vector();
	
	public static void logMemoryStats(String label) {
	    	
    	Runtime runTime = Runtime.getRuntime();
    	
    	Date date = new Date();
    	
    	log.info("/--------- ["+label+"] ["+date+"] ----------\\");
    	// Used memory is total minus free, in bytes, e.g. a total of 64 MB with 40 MB free logs 24
    	// MB.
    	log.info("Used Memory ["
    			+(runTime.totalMemory() - runTime.freeMemory())+"]");
    	log.info("Free Memory ["+runTime.freeMemory()+"]");
    	log.info("Total Memory ["+runTime.totalMemory()+"]");
    	log.info("Max Memory [" + runTime.maxMemory()+"]");
    	log.info("\\-------------------------------------------------------------/");
	}

	public static void main(String[] args) {
		for (int i=0; i<10; i++) {
			tempVec.add("11111111111111111111111111111111111111111111111111111111111" + i);
			logMemoryStats("Label "+i);
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	static Class jvmMemoryLoggerClass;
	static Class classForName(String className) {
	try {
	return Class.forName(className);
	} catch (ClassNotFoundException e) {
	throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
	}
}
