/*
 * Publishes a video device as a node rather than as a user. main starts the communication layer
 * and the node authorization agent, then loads the device item for the given node and item IDs. It
 * next loads the native libraries and opens a VideoDevice with a node-only Authentication and an
 * empty list. If the device item cannot be loaded, main throws before any native library is
 * loaded.
 */
package lorlelin.webTop.device.video;

import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.security.Authentication;

import java.util.ArrayList;

import lorlelin.device.camera.WebCam;
import lorlelin.nativeCode.AddressTranslator;
import lorlelin.nativeCode.ChangeNotifyNative;
import lorlelin.nativeCode.Detector;
import lorlelin.nativeCode.ProxySettingsNative;
import lorlelin.nativeCode.WindowsRegistryNative;
import lorlelin.nativeCode.WindowsUtil;
import lorlelin.nativeCode.WindowsUtil2005;

public class VideoDeviceDemo {
	
	public static void main(String args[]) throws Exception {

		long publisherNodeId 	 = 1058;
		int publisherDeviceItemId= 76494;

		CommunicationInitializer.start(null);
		
//		start the node authorization agent
		AuthorizationUtil.getAuthorizationAgent(publisherNodeId,-1L);
		
		// The auth code is read from the webtop properties by calling getAuthCode with -1, and is
		// boxed as a Long for the lookup.
		ClientDeviceItem clientDeviceItem = AuthorizationUtil.getDeviceItem(publisherNodeId, publisherDeviceItemId, new Long(lorlelin.webTop.client.WebtopProperties.getWebtopProperties().getAuthCode(-1)));
		if(clientDeviceItem == null) {
			throw new Exception("Node Authorization Agent couldn't load the Device object ");
		}
		
		loadWindowsLibs();
		
		VideoDevice videoDevice = new VideoDevice();
		
		Authentication nodeAuthentication = new Authentication();
		nodeAuthentication.setNodeId(publisherNodeId);
		try {			
		// Any exception from open is printed and not rethrown, so main still returns normally.
		videoDevice.open(clientDeviceItem,nodeAuthentication, new ArrayList());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

		/**
		 * Marks the process as an application first, then loads each native library in turn.
		 * ProxySettingsNative is set up through init instead of loadLibrary.
		 */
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
			lorlelin.webTop.device.fastDesktop.a.WindowSource.loadLibrary();	
			WindowsUtil2005.loadLibrary();
			WindowsUtil.loadLibrary();
		}
}
