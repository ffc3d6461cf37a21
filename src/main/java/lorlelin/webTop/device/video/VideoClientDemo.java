/*
 * Starts a video client as a signed-in user. main sets up the UI shell and starts the
 * communication layer. It then finds the device item that the user holds a grant for and hands
 * that item, with the user's credentials, to a new VideoClient. The UI setup and the start of the
 * communication layer both run before any authorization lookup.
 */
package lorlelin.webTop.device.video;

import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.security.Authentication;

import java.util.Iterator;
import java.util.List;

import lorlelin.device.camera.WebCam;
import lorlelin.nativeCode.AddressTranslator;
import lorlelin.nativeCode.ChangeNotifyNative;
import lorlelin.nativeCode.Detector;
import lorlelin.nativeCode.ProxySettingsNative;
import lorlelin.nativeCode.WindowsRegistryNative;
import lorlelin.nativeCode.WindowsUtil;
import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.device.webDisk.user.frameUI.ShellApplication;

public class VideoClientDemo {
	
	public static void main(String args[]) {

		String userName = "DEMOUSER";
		String password = "YOUR_PASSWORD";
		long   deviceItemID  = 571682;

		// Registers the shell application as the app, then loads the style, the string table and
		// the image loader, in that order.
		initializeUI();
		
     	CommunicationInitializer.start(null);
		
//		start the user authorization agent	
		ClientDeviceItem clientDeviceItem = getDeviceItem(userName, password, deviceItemID);
		
		
		// The same name and password used for the grant lookup are also passed to the client as
		// its Authentication.
		Authentication authentication = new Authentication();
		authentication.setUserName(userName);
		authentication.setPassword(password);
		
		VideoClient videoClient = new VideoClient();
		videoClient.setSubscriberName(userName);
		
		// clientDeviceItem is whatever getDeviceItem returned, and that is null when no grant
		// matched.
		videoClient.initialize(clientDeviceItem,authentication);
	}
	
	public static void initializeUI() {

        ShellApplication app = new ShellApplication();
        lorlelin.webTop.client.apps.AppRegistry.setTheApp(app);
		SVStyle.setupStyle();
		lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.setupStringTable();
		lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.setupImageLoader();
		
	}

		private static void loadWindowsLibs() {

			lorlelin.communication.client.ClientUtilities
					.setIsApplication(true);

			// Load Libraries
			AddressTranslator.loadLibrary();
			ChangeNotifyNative.loadLibrary();
			lorlelin.device.camera.NativeVideoEncoder.loadLibrary();
			Detector.loadLibrary();
			lorlelin.util.compression.difference.FileDifference
					.loadLibrary();
			ProxySettingsNative.init();

			lorlelin.ui.support.TrayIcon.loadLibrary();
			WebCam.loadLibrary();
			WindowsRegistryNative.loadLibrary();
			WindowsUtil2005.loadLibrary();
			WindowsUtil.loadLibrary();
		}
	
	/**
	 * Finds the device through the user's grants. It gets an authorization agent for the
	 * credentials, treats the agent's root object as the user item and walks that user's grant
	 * list in order.
	 */
	public static ClientDeviceItem getDeviceItem(String userName, String password, long deviceItemID) {
		ClientDeviceItem deviceItem = null;
	
		AuthorizationAgent userAuthorizationAgent = AuthorizationUtil.getAuthorizationAgent(userName, password);
		
		ClientUserItem clientUserItem = (ClientUserItem) userAuthorizationAgent.getRootDataObject();
		List clientGrantItemsList = clientUserItem.getGrants();
		Iterator clinetGrantItemsIterator = clientGrantItemsList.iterator();
		
		while(clinetGrantItemsIterator.hasNext()) {
			ClientGrantItem clientGrantItem = (ClientGrantItem) clinetGrantItemsIterator.next();
			// A grant matches only when its device item ID equals deviceItemID and its user's name
			// equals userName ignoring case, so "demouser" matches "DEMOUSER". The first match
			// ends the loop.
			if(clientGrantItem.getDeviceItemId().longValue() == deviceItemID && clientGrantItem.getUserItem().getUserName().equalsIgnoreCase(userName)) {
				deviceItem = (ClientDeviceItem) clientGrantItem.getDeviceItem();
				break;
			}
		}
		
		// Null when no grant in the list matched.
		return deviceItem;
	}

}
