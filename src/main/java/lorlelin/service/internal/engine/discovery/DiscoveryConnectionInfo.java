/*
 * Adds discovery bookkeeping to a remote device connection record: a connection ID, a version and
 * an off timestamp set at creation, with device ID, type and connection ID starting at the
 * NOT_DEFINED sentinel.
 */
package lorlelin.service.internal.engine.discovery;

import lorlelin.service.device.RemoteDeviceConnectionInfo;

// Local connection information.
public class DiscoveryConnectionInfo extends RemoteDeviceConnectionInfo {
	public static final long NOT_DEFINED = Long.MIN_VALUE;
	public static final long NONE = Long.MIN_VALUE + 1;
	public long connectionID = NOT_DEFINED;
	public long connectionOFFTimeStamp = System.currentTimeMillis();
	public long version = 0;
	
	
	
	public DiscoveryConnectionInfo() {
		this.deviceID = NOT_DEFINED;
		this.deviceTypeID = NOT_DEFINED;

		this.deviceName = null;
		this.connectionStatus = false; 
	}
}
