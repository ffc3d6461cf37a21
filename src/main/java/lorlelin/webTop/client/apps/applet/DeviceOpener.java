/*
 * Callback for opening a client device, with a flag for reopening.
 */
package lorlelin.webTop.client.apps.applet;

import com.priritia.communication.authorization.dataObject.ClientDeviceItem;

public interface DeviceOpener {
	public void openDevice(ClientDeviceItem deviceItem, boolean reopen);

	public final static int BUILD_WORKAROUND = -1;
}
