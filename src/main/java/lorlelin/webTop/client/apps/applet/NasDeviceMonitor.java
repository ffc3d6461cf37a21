/*
 * Keeps the file system view in step with the root user's granted devices. startup registers the
 * single shared instance for authorization changes and presence events, then runs update once.
 * After that, every online, offline or authorization event runs update again. update adds a
 * participant once per device, adds a virtual directory for the device on every pass, and starts a
 * background LAN check once per node. Both tracking lists are kept on the static instance, so they
 * persist across shutdown and a later startup.
 */
package lorlelin.webTop.client.apps.applet;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.integration.FileSystemUserStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorlelin.webTop.device.disksharing.diskClient.nas.NASConnector;

public class NasDeviceMonitor implements AuthorizationChangeNotifyListener, PresenceListener {
	/**
	 * Devices whose participant has already been added; membership is checked with List.contains,
	 * so it relies on DeviceItem equality.
	 */
	private List initializedDevices = new ArrayList(20);

	private static final NasDeviceMonitor singleton = new NasDeviceMonitor();

	public static void startup() {
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addDataSetListener(singleton);
		lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().addListener(singleton);

		singleton.update();
	}

	public static void shutdown() {
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().removeDataSetListener(singleton);
		lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().removeListener(singleton);
	}

	public void online(ParticipantId participantId) {
		update();
	}

	public void offline(ParticipantId participantId) {
		update();
	}

	public void notifyAuthorizationChanged() {
		update();
	}

	/**
	 * Synchronized so events arriving on different threads do not interleave the check-and-add on
	 * the two tracking lists.
	 */
	private synchronized void update() {
		SessionIdentifier session = FileSystemUserStack.getSession();
		FileIdentifier rootIdentifier = FileSystemUserStack.getRootIdentifier();

		ClientUserItem user = AuthorizationUtil.getRootUser();
		List grants = user.getGrants();
		for (int i=0; i<grants.size(); ++i) {
			GrantItem grantItem = (GrantItem) grants.get(i);
			DeviceItem deviceItem = grantItem.getDeviceItem();
			int type = deviceItem.getType();
			
			// Only device types 14 and 11 are handled here
			if (! (type==14 || type==11)) 
			{
				continue;
			}
			// Devices that are not present are skipped on this pass and picked up again by the
			// next online event.
			boolean present = lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().isPresent(deviceItem);
			if (!present)
				continue;

			// An exception for one device is printed and the loop moves on to the next grant.
			try {
				// Do this early so let it load while the EXE is connecting
				startIsNASOnLanEarly(deviceItem);
			
	
				if (!initializedDevices.contains(deviceItem)) {
					initializedDevices.add(deviceItem);
	
					ParticipantId deviceParticipantID = CommunicationUtility.generateDeviceParticipantId(deviceItem);
					FileSystemUserStack.addParticipant(session, deviceParticipantID);
				}
				// The virtual directory is named "/VirtualDevice" followed by the device item id
				// and is added on every pass, not only the first.
				String virtualPath = "/VirtualDevice" + deviceItem.getDeviceItemId();
				FileIdentifier virtualIdentifier = new FileIdentifier(session, virtualPath);
				FileSystemUserStack.addVirtualDirectory(rootIdentifier, virtualIdentifier, deviceItem);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing for non-NAS nodes or for nodes already scheduled. Otherwise it records the node
	 * before starting the thread, so each node gets at most one detection thread.
	 */
	private void startIsNASOnLanEarly(DeviceItem deviceItem) {
		final NodeItem nodeItem = deviceItem.getNode();
		
		if (!nodeItem.isNAS())
			return; // Not a NAS

		if (isNASonLANCacheNodeKey.contains(nodeItem))
			return; // already scheduled
	
		isNASonLANCacheNodeKey.add(nodeItem);

		Thread runThread = new Thread("is NAS on LAN detect") {
			public void run() {
				NASConnector.isNodeOnLAN(nodeItem);
			} };
		runThread.start();
	}
	
	/**
	 * Nodes that already have a LAN detection thread; entries are never removed.
	 */
	private Vector isNASonLANCacheNodeKey = new Vector(); // <NodeItem>
}
