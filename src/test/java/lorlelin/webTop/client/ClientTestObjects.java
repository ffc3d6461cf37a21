package lorlelin.webTop.client;

import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;

import java.awt.Component;
import java.awt.Container;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.DefaultApp;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTable;

/**
 * For the client programs' Swing tests: what a client sets up before its first window, the
 * user's data objects, and a component of a window.
 */
public class ClientTestObjects {

	/** The client's settings, style, strings and images, as a client program sets them up. */
	public static void setUpClient() throws Exception {
		PropertyInterfaceHolder.setPropertyInterface(WebtopProperties.getWebtopProperties());
		AppRegistry.setTopLevelClass(new DefaultApp());
		SVStyle.setupStyle();
		// no missing-font warning (a modal dialog) on a machine without the style's fonts
		SVStyle.fontNotFound = null;
		StringTable.setupStringTable();
		ImageUtilities.setupImageLoader();
	}

	public static ClientUserItem user(long id, String name) {
		ClientUserItem user = new ClientUserItem();
		user.setUserItemId(new Long(id));
		user.setUserName(name);
		return user;
	}

	/** A folder of the owner's computer ("name computer"), shared with the grantee through a grant in both lists. */
	public static ClientDeviceItem device(long id, String name, ClientUserItem owner, ClientUserItem grantee, boolean accepted) {
		ClientNodeItem node = new ClientNodeItem();
		node.setNodeId(new Long(id));
		node.setNodeName(name + " computer");
		node.setOwner(owner);
		node.setOwnerId(owner.getUserItemId());
		ClientDeviceItem device = new ClientDeviceItem();
		device.setDeviceItemId(new Long(id));
		device.setName(name);
		device.setType(new Integer(11));
		device.setNode(node);
		device.setNodeId(node.getNodeId());
		ClientGrantItem grant = new ClientGrantItem();
		grant.setGrantItemId(new Long(id));
		grant.setDeviceItem(device);
		grant.setDeviceItemId(device.getDeviceItemId());
		grant.setUserItem(grantee);
		grant.setUserItemId(grantee.getUserItemId());
		grant.setAccepted(accepted);
		device.addGrantItem(grant);
		grantee.addGrant(grant);
		return device;
	}

	/** The first component of the given type in the container's tree, or null. */
	public static Component find(Container container, Class type) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component component = container.getComponent(i);
			if (type.isInstance(component))
				return component;
			if (component instanceof Container) {
				Component found = find((Container)component, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
