/*
 * A synchronized abort flag that one thread sets and others poll with isAbort; reset clears it for
 * reuse.
 */
package lorlelin.webTop.device.disksharing.cache;

public class AbortFileOperation{
	private boolean abort = false;

	public AbortFileOperation(){
	}
	
	public synchronized void abort(){
		abort = true;
	}

	public synchronized void reset(){
		abort = false;
	}
	
	public synchronized boolean isAbort(){
		return abort;
	}
}
