/*
 * Runs an OS command on a worker thread and returns what the process's standard output yields,
 * waiting at most a given number of milliseconds. getResultFromCommand builds a one-use instance,
 * getResult starts its thread and polls the shared result field, and run fills that field from
 * getResultFromCommandInternal, whose FAILURE marker becomes null. runFromCurrentDirectory only
 * launches a command and does not wait for it.
 */
package lorlelin.util.j;

import java.util.concurrent.TimeUnit;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.nas.StreamGobbler;

/**
 * A class which executes command and get back the output as String
 *
 */
public class CommandRunner implements Runnable {

	String commandStr;
	/**
	 * Written by the worker thread and polled by getResult; null means no answer yet.
	 */
	String result = null;
	int timeout;
	Thread thread;
	public static final String FAILURE = "SNVD_FAILURE";

	private CommandRunner(String commandStr, int timeout) {
		this.commandStr = commandStr;
		this.timeout = timeout;
		// The thread is created but not started here; getResult starts it, so an instance serves
		// one call only.
		this.thread = new Thread(this);
	}
	
	public void run() {
		this.result = getResultFromCommandInternal(commandStr, timeout);
	}
	
	private String getResult() {
		thread.start();
		// wait for maximum timeout millis from the time of starting to run this command
		long startTime = System.currentTimeMillis();
		// Example: with timeout 500 the caller gets whatever result holds after about 500 ms, or
		// null if the worker has not finished; the worker keeps running either way.
		while ((System.currentTimeMillis() - startTime) < this.timeout && this.result == null) {
			ThreadUtil.snore(10);
		}
		if (this.result != null && this.result.equals(FAILURE)) {
			return null;
		}
		return this.result;
	}

	/**
	 * Get result by running os command 
	 * @param commandStr
	 * @param timeout
	 * @return null if there is a failure or no result within the timeout
	 */
	public static String getResultFromCommand(String commandStr, int timeout) {
		CommandRunner runner = new CommandRunner(commandStr, timeout);
		return runner.getResult();
	}
	
	/**
	 * Get result by running os command 
	 * @param commandStr
	 * @param timeout
	 * @return FAILURE if there is a failure
	 */
	private static String getResultFromCommandInternal(String commandStr, int timeout) {
		String rc = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(commandStr);
			
	        // consume standard output
	        StreamGobbler errorGobbler = new StreamGobbler("stdin",
	                                            process.getInputStream());            

	        // consume standard error
	        StreamGobbler outputGobbler = new StreamGobbler("stderr",
	                process.getErrorStream());
	            
	        // start gobblers
	        errorGobbler.start();
	        outputGobbler.start();
	        
	        // wait for the process to finish
			process.waitFor(timeout, TimeUnit.MILLISECONDS);
	    	rc = errorGobbler.getResult(timeout);
		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		} finally {
			if (process != null) {
				// Runs on every path, so the process is destroyed even after a timeout or an
				// exception.
				process.destroy();
			}
		}
		
		return rc;
	}
	
	/**
	 * Run command from current installed Directory (ie with wd set to installed
	 * directory)
	 * @param commandStr
	 */
	public static boolean runFromCurrentDirectory(String commandStr) {
		String dir = AppRegistry.getInstallDirectoryStr();
		
		System.out.println("Command : " + commandStr);
		System.out.println("Directory : " + dir);
		
		// The directory is set only when loadLibrary returns true; exec does not wait, so true
		// means only that the process was launched.
		if (WindowsUtil.loadLibrary())
			WindowsUtil.setCurrentDir(dir);
		try {
			Runtime.getRuntime().exec(commandStr);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
