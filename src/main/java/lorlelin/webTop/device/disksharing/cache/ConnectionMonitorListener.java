/*
 * Callback that ConnectionMonitor invokes, holding its lock, whenever its online status changes.
 */
package lorlelin.webTop.device.disksharing.cache;

public interface ConnectionMonitorListener 
{
	public void connectionStatusChanged();
}
