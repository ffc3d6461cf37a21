/*
 * Contract for an object that handles one device: open it with its item, authentication and site
 * list, update or return its item, and close it.
 */
package lorlelin.webTop.device;

import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.security.Authentication;

import java.util.List;

public interface DeviceHandler
{
	public void open(ClientDeviceItem clientDeviceItem,
			Authentication authentication, List deviceSiteItemList) throws Exception;
	public void close();
	public void update(ClientDeviceItem clientDeviceItem);
	public ClientDeviceItem getClientDeviceItem();
}
