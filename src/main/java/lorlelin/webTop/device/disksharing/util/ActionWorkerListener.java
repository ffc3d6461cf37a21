package lorlelin.webTop.device.disksharing.util;

/**
 * Called only on the ActionWorker's own thread, and anything it throws is caught and printed.
 */
public interface ActionWorkerListener
{
	/**
	 * When return value is true the action worker will be terminated.
	 * When return value is false the action worker will continue.
	 */
	public boolean performAction();
}
