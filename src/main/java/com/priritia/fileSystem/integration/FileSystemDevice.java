package com.priritia.fileSystem.integration;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.security.Authentication;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.NotificationFileSystem;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationDevice;
import com.priritia.fileSystem.FileSystemFactory;
import com.priritia.util.ResourceUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorlelin.webTop.parser.SimpleXML;

/**
 * Provide the services provided by the file system running on a device.  Ordinarily this only occurs
 * on devices since they store physical files.
 */
public class FileSystemDevice {
	/**
	 * The services of the file system only become available after startUp is called and lost when shutDown() is called.
	 */
	private static boolean startedUp = false;
	/**
	 * Store all the currently configured devices
	 */
	private static List fileSystemDevices = Collections.synchronizedList(new ArrayList(64));
	/**
	 * The gateway to file system services on this device
	 */
	private static com.priritia.fileSystem.FileSystemInterface javaFileAdapter;
	/**
	 * Gateway to file system services for all devices
	 */
	private static SingleDestinationDevice singleDestinationDevice;
	/**
	 * The configuration of the device associated with this instance
	 */
	private ClientDeviceItem deviceItem;
	/**
	 * Convenience variable to get to the participant associated with the item
	 */
	LocalParticipant deviceParticipant;
	/**
	 * Tells whether this object is currently associated with the communication system
	 */
	private boolean configured;
	
	public static boolean enableLogging = false;
	public static boolean enableAuthorizationVerification = true;
	public static boolean enableChangeNotification = true;
	/**
	 * Read once at class load; only used to decide whether a bare drive spec such as "C:" gets a
	 * trailing separator.
	 */
	private static final boolean isWindows = System.getProperty("os.name").startsWith("Windows");

	/**
	 * Turn on/off whether files should be accessed crawling 
	 */
	private static boolean enableCrawlFileAdaptor = 
		ResourceUtilities.getResourceBoolean("priritia4", "EnableCrawlAdapter", false);
	
	/**
	 * Find the file system device that matches the userDeviceItem
	 */
	public static FileSystemDevice find(ClientDeviceItem userDeviceItem) {
		// Lookup goes by ClientDeviceItem.equals and returns the first match, so at most one
		// device per item is expected in the list.
		for (int i = 0; i < fileSystemDevices.size(); i++) {
			FileSystemDevice fileSystemDevice = (FileSystemDevice) fileSystemDevices.get(i);
			if (fileSystemDevice.getClientDeviceItem().equals(userDeviceItem)) {
				return fileSystemDevice;
			}
		}
		
		// There is no matching file system device
		return null;
	}
	
	/**
	 * Is the file system device that matches the userDeviceItem currently created
	 */
	public static boolean isCreated(ClientDeviceItem userDeviceItem) {
		return find(userDeviceItem) != null;
	}
	
	/**
	 * Create a new file system device that matches the userDeviceItem
	 */
	public static FileSystemDevice create(ClientDeviceItem userDeviceItem, List communicationParticipants) throws Exception {
		// A second create for the same item returns null, not the existing instance; callers must
		// use find() to get that one.
		if (isCreated(userDeviceItem)) {
			return null;
		}
		FileSystemDevice fileSystemDevice = new FileSystemDevice(userDeviceItem);
		// The device is listed before it is configured. addConfiguration throws
		// IllegalStateException if startUp() has not run.
		fileSystemDevices.add(fileSystemDevice);
		try {
			fileSystemDevice.addConfiguration(communicationParticipants);
		} catch (Exception e) {
			fileSystemDevices.remove(fileSystemDevice);
			throw e;
		}
		
		return fileSystemDevice;
	}
	
	/**
	 * Shutdown the devices without destroying the ClientDeviceItem.  This enables the reusing of the ClientDeviceItem.
	 */
	public static void destroy(FileSystemDevice deviceToDestroy) {
		// removeConfiguration throws IllegalStateException when the stack is not started, and in
		// that case the device stays in the list.
		deviceToDestroy.removeConfiguration();
		fileSystemDevices.remove(deviceToDestroy);
	}

	/**
	 * Start up the device stack enabling all facets than are configured to be running.
	 */
	public static boolean startUp() {
		// Repeated calls are no-ops, so the adapter chain is built only once per start.
		if (startedUp) {
			return true;
		}

		// Build the layers decorating the base layer java.io.File file system
		javaFileAdapter = FileSystemFactory.createEmptyJavaFileAdapter();
		if (enableChangeNotification) {
			javaFileAdapter = new NotificationFileSystem(javaFileAdapter);
		}
		if (enableLogging) {
			javaFileAdapter = new com.priritia.fileSystem.implementations.b.LoggerDecorator(javaFileAdapter, "Device Side(below crawl): ");
		}
		if (enableCrawlFileAdaptor) {
			// The crawl layer needs both the resource flag and an application type of 21 to 24;
			// otherwise the chain skips it.
			if (lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType() == 21 || 
				lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType() == 22 || 
				lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType() == 23 ||
				lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType() == 24) {
				javaFileAdapter = FileSystemFactory.createCrawlJavaFileAdapter(javaFileAdapter);
			}
		}
		if (enableLogging) {
			javaFileAdapter = new com.priritia.fileSystem.implementations.b.LoggerDecorator(javaFileAdapter, "Device Side(above crawl): ");
		}
		if (enableAuthorizationVerification) {
			javaFileAdapter = new com.priritia.fileSystem.implementations.authorization.AuthorizationVerifier(javaFileAdapter);
		}
		// Built over the fully decorated adapter, so device requests pass through every enabled
		// layer.
		singleDestinationDevice = 
			FileSystemFactory.createEmptySingleDestinationDevice(javaFileAdapter);
			      
		// Set only after the whole chain is built; if any step throws, the next startUp() rebuilds
		// it from the start.
		startedUp = true;

		return true;
	}

	/**
	 * Shut down the file system device stack.  The services are now no longer available.  All of the
	 * configured devices are also shut so that they may viewed as unconfigured.  For further processing
	 * they would need to be reconfigured.
	 */
	public static boolean shutDown() {
		if (!startedUp) {
			return true;
		}
		
		// Destroy all the device file system instances registered
		while (fileSystemDevices.size() > 0) {
			FileSystemDevice fileSystemDevice = (FileSystemDevice) fileSystemDevices.get(0);
			destroy(fileSystemDevice);
		}
		
		// Cleared only after the devices are destroyed, because removeConfiguration still calls
		// singleDestinationDevice.
		singleDestinationDevice = null;
		javaFileAdapter = null;

		startedUp = false;
		
		return true;
	}
	
	/**
	 * Get the interface to the local file system on this device
	 */
	public static com.priritia.fileSystem.FileSystemInterface getFileSystemInterface() {
		// Null before startUp() and after shutDown().
		return javaFileAdapter;
	}
	
	/**
	 * Constructor that is private to this class and only instantiated internal to this class.
	 */
	private FileSystemDevice(ClientDeviceItem userDeviceItem) {
		this.deviceItem = userDeviceItem;	
	}
	
	/**
	 * Get the configuration item for this device  
	 */
	public ClientDeviceItem getClientDeviceItem() {
		return deviceItem;
	}
	
	/**
	 * Tells whether this object is currently associated with the communication system
	 */
	public boolean isConfigured() {
		return configured;
	}
	
	/**
	 * Register this device with the communication factory singleton and add an entry to the 
	 * SingleDestinationDevice object. The SingleDestinationDevice object is a: producer, used
	 * by users, which accepts the file system service requests. 
	 * @param communicationParticipants The list of Participant
	 * objects to be used in later communication operations
	 */
	private void addConfiguration(List communicationParticipants) throws Exception {
		// Registration needs singleDestinationDevice, which exists only after startUp().
		if (!startedUp) {
			throw new IllegalStateException("Serving cannot occur before startup() has been called.");
		}
		if (configured) {
			return;
		}
		
		// The same participant string names the local participant and keys the path mapping.
		String participant = ParticipantSessions.getParticipant(deviceItem);
		
		// Register this priritia device with the communication system
		CommunicationFactory communicationFactory = CommunicationFactory.getSingleton();
		deviceParticipant = 
			communicationFactory.createLocalParticipant(participant, new Authentication());
		communicationParticipants.add(deviceParticipant);
		
		// Add the device participant to the SingleDestinationDevice object from
		// which it obtains the file system topology.
		singleDestinationDevice.addDevice(deviceParticipant);
		
		// Add a mapping information for each the device specific part of the 
		// FileIdentifier to the real path (ie. "C:" -> "C:\", "/" -> "/home/user/foo") 
		StringBuffer pathStr = new StringBuffer(getPathStr());
		// The location property must be present: a null path makes the StringBuffer constructor
		// throw NullPointerException. On Windows "C:" alone means the current directory of drive
		// C, so it becomes "C:\" to map the drive root.
		if (isWindows && pathStr.charAt(pathStr.length() - 1) == ':') {
			pathStr.append(File.separatorChar);
		}
		com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().addMapping(
				participant, pathStr.toString());
		System.out.println("addConfiguration done " + "participant: " + participant + " real path: " + pathStr.toString());
		// Set only after every registration step succeeds, so a failure leaves the device
		// unconfigured and a retry repeats all steps.
		configured = true;
	}
	
	/**
	 * Shutdown the mapping and remove the list of participants from the appropriate classes
	 */
	private void removeConfiguration() {
		if (!startedUp) {
			throw new IllegalStateException("Serving cannot occur before startup() has been called.");
		}
		if (!configured) {
			return;
		}
		
		// Unregister this priritia device from the communication system
		CommunicationFactory communicationFactory = CommunicationFactory.getSingleton();
		communicationFactory.getParticipantManagerSingleton().unRegisterParticipant(deviceParticipant);

		singleDestinationDevice.removeDevice(deviceParticipant);
		
		// Remove the mapping information for the device specific part of the 
		// FileIdentifier to the real path(ie. "C:/" -> "C:\", "/" -> "/home/user/foo")  
		com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().removeMapping(getPathStr());
		
		configured = false;
	}
	
	/**
	 * Get the location property from the item of this device.
	 * @return root directory of this device or null if the property is missing
	 */
	private String getPathStr() {
		return getPathStr(deviceItem);
	}
	
	/**
	 * Get the location property from this item.
	 * @return resolved location to a directory or a null
	 */
	public static String getPathStr(ClientDeviceItem userDeviceItem) {
		// Get the attributes of the device
		String userDeviceAttributesXML = userDeviceItem.getProperties();
		
		// Grab the path from the attributes
		return SimpleXML.getString(userDeviceAttributesXML, "location", null);
	}
	
	/**
	 * Determine whether two FileSystemDevices represent the same PririTia device
	 * @return true if the devices are equals 
	 */
	public boolean equals(Object x) {
		if (x == null) {
			return false;
		}
		
		if ((x instanceof FileSystemDevice) == false) {
			return false;
		}
		
		FileSystemDevice y = (FileSystemDevice) x;
		
		// Equality follows the ClientDeviceItem, the same test that find() uses.
		return deviceItem.equals(y.getClientDeviceItem());	
	}

}
