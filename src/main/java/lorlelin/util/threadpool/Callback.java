/*
 * Declares one no-argument, no-result callback method for implementers to supply.
 */
package lorlelin.util.threadpool;

public interface Callback {
	
	public void callback();

}
