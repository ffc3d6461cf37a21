package com.priritia.fileSystem.integration;

import com.priritia.communication.LocalParticipant;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchronizedFileSystem;
import com.priritia.fileSystem.implementations.d.VirtualDirectoryDecorator;
import com.priritia.fileSystem.implementations.pririTiaJlanAdapter.JLanAdapterUtil;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationUser;
import com.priritia.fileSystem.FileSystemFactory;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.exception.PririTiaException;
import com.drabedor.smb.TcpipSMB;

import java.util.ArrayList;
import java.util.Hashtable;

import lorlelin.webTop.client.AuthenticationInfo;

/**
 * Provides the services provided by the file system running on a user.  Ordinarily this only occurs
 * on client shells since they provide the visualization of the file system.
 */
public class FileSystemUserStack  {
    private static boolean startedUp = false;
    
    private static com.priritia.fileSystem.FileSystemInterface fileSystem;
    private static VirtualDirectoryDecorator virtualDirectoryDecorator;
    private static SingleDestinationUser singleDestinationUser;
    
    private static SynchronizedFileSystem synchronizedFileSystem;

    
    /**
     * Devices listed with particular logical subdirectories of the currently 
     * logged in user.
     */
    private static Hashtable deviceFileIdentifiers = new Hashtable(50);
    
    /**
     * Room for the same amount as the deviceFileIdentifiers in the other direction.
     */
    private static Hashtable fileIdentifierDevices = new Hashtable(50);
       
    /*
     * 
     * Configuration options
     * 
     */
    /**
     * Turn this flag on to log the file access that is occurring.
     */
    public static boolean enableLogging = ResourceUtilities.getResourceBoolean("priritia4", "EnableFileSystemLogging", false);
    
    /**
     * Enable the caching and read ahead logic in the priritia system.  Turn this off when
     * debugging the existence and locations of high latency logic in the file system.
     */
    public static boolean enableCachingAndReadAhead = ResourceUtilities.getResourceBoolean(
    			"priritia4", "EnableFileSystemCaching", true);

    /*
     *  Setup methods
     */
    
    /**
     * Start up the user file system environment.  After this
     * the file system services are viewable as available.
     */
	public static boolean startUp() throws Exception {
        
        // Printed before the startedUp check, so every call logs, even a no-op.
        System.out.println("FileSystemUserStack.startUp " + 
        		"enableLogging: " + enableLogging + " " +
        		"enableCache: " + enableCachingAndReadAhead);
		
		if (startedUp) {
			return true;
		}
		
		
		// Build the layers decorating the base layer ( the SingleDestinationUser ) file system
		singleDestinationUser = FileSystemFactory.createSingleDestinationUser();
		// Layers from the bottom are singleDestinationUser, the optional cache with logging on
		// each side, the virtual directory decorator, then the outer wrapper. The outermost layer
		// is what getTopLayer() returns.
		fileSystem = singleDestinationUser;
		if (enableCachingAndReadAhead) {
		    if (enableLogging) {
		    	fileSystem = new com.priritia.fileSystem.implementations.b.LoggerDecorator(fileSystem, "Below Cache  : ");
		    }
			fileSystem = new com.priritia.fileSystem.implementations.c.CacheAgent(fileSystem);
			if (enableLogging) {
			    fileSystem = new com.priritia.fileSystem.implementations.b.LoggerDecorator(fileSystem, "Above Cache: ");
			}
		}

		if (enableLogging) {
			fileSystem = new com.priritia.fileSystem.implementations.b.LoggerDecorator(fileSystem, "Below VirtDir: ");
		}
        // A direct reference is kept because the outer layers hide it, and the virtual directory
        // calls below must reach it.
        virtualDirectoryDecorator = FileSystemFactory.createEmptyVirtualDirectoryDecorator(fileSystem);
        fileSystem = virtualDirectoryDecorator;
        fileSystem = new com.priritia.fileSystem.implementations.i.WriteConfirmationDecorator(fileSystem);
		if (enableLogging) {
			fileSystem = new com.priritia.fileSystem.implementations.b.LoggerDecorator(fileSystem, "Above VirtDir: ");
		}
		
		startedUp = true;
		
		return true;
	}
	
	/**
	 * Shutdown the file system without unconfiguring any devices or tearing down the virtual directories.
	 */
	public static boolean shutDown() {
		if (!startedUp) {
			return true;
		}
		// Device maps, virtual directories and synchronizedFileSystem are left as they are; only
		// the layer references are dropped.
		singleDestinationUser = null;
		
		virtualDirectoryDecorator = null;
		fileSystem = null;
		
		// JLan is stopped only if startUpUser started it.
		if(isJLanAlreadyInitialized == true) {
			// Stop the server
			JLanAdapterUtil.stopServer(true);
			isJLanAlreadyInitialized = false;
		}
		
		startedUp = false;
		
		return true;		
	}
	
	private static boolean isJLanAlreadyInitialized = false;
	
	public static boolean startUpUser(boolean startJLanServer) {
		// Cleared first so that any failure below leaves isUserLoggedIn() false.
		userLoggedIn = false;
		
		try {
		LocalParticipant user = AuthenticationInfo.getAuthenticatedLocalParticipant();
		// Requires startUp(); before it, singleDestinationUser is null and the call fails into the
		// catch block, returning false.
		singleDestinationUser.startup();
		singleDestinationUser.addUser(AuthenticationInfo.getAuthenticatedLocalParticipant(),
		                                new ArrayList(10));
		
		// start the JLan server if requested
		if(startJLanServer == true) {
			SessionIdentifier sessionId = ParticipantSessions.getSessionIdentifier(user.getParticipantId());
			
			// check if it is not initialized, if not, then initialize it
			if(isJLanAlreadyInitialized == false) {
				// Only the first JLan start initializes and starts the server over the top layer.
				// Later starts reuse that server and only switch its session.
				isJLanAlreadyInitialized = true;
				
				// set it so that we use dynamic ports
				TcpipSMB.setUseDynamicPortLogic(true);
				
				// now initialize it
				JLanAdapterUtil.initializeServer("jlanserver.xml", 
						FileSystemUserStack.getTopLayer(), sessionId);
				
				JLanAdapterUtil.startup();
				JLanAdapterUtil.startServer();
			} else {
				// if we have an old instance, then lets use the old instance
				JLanAdapterUtil.startup();
				
				JLanAdapterUtil.updateSession(sessionId);
			}	
		}
		
		// Recreated on every login, using the top layer and the root user's session.
		synchronizedFileSystem = new SynchronizedFileSystem(FileSystemUserStack.fileSystem, getSession());
		userLoggedIn = true;
		return true;
		}
		catch (Exception e) { e.printStackTrace();}
		return false;
	}
	
	private static boolean userLoggedIn = false;
	
	public static boolean isUserLoggedIn() {
		return userLoggedIn;
	}

	public static SynchronizedFileSystem getSynchronizedFileSystem() {
		return synchronizedFileSystem;
	}

	public static boolean shutDownUser() {
		
		// Per-user cleanup runs only after a completed login. The destination user and JLan are
		// shut down in either case.
		if(userLoggedIn == true) {
			// virutal directory code
			  try {
				SessionIdentifier sessionIdentifier = getSession();
				if (sessionIdentifier != null) {
					virtualDirectoryDecorator.removeVirtualDirectories(sessionIdentifier);
				}
			} catch (Exception e) {
				e.printStackTrace();
		 	}
			
			// stop the synchronizer
			synchronizedFileSystem.close();
			
			singleDestinationUser.removeUser(AuthenticationInfo.getAuthenticatedLocalParticipant());
		}
		
		singleDestinationUser.shutdown();
		// isJLanAlreadyInitialized stays true here, so the next startUpUser with JLan takes the
		// reuse branch.
		JLanAdapterUtil.shutdown();
		return true;
	}

	public static com.priritia.fileSystem.FileSystemInterface getTopLayer() {
		return fileSystem;
	}
		
	/**
	 * Get the path of the device item, resolving it through its top most parent
	 * when the item itself has no file identifier.
	 */
	public static String getPath(DeviceItem userDeviceItem) {
		// Set up to get the path
		String postFix = "";		
		
		// Worked example: top parent location "/dev1" is mapped to identifier path "/Devices/A"
		// and the item location is "/dev1/photos". postFix is then "/photos" and the result is
		// "/Devices/A/photos".
		FileIdentifier fileIdentifier = (FileIdentifier) deviceFileIdentifiers.get(userDeviceItem);
		if (fileIdentifier == null) {
			// Need to resolve the divice item up to the point where there is a fileIdentifier
			DeviceItem topDeviceItem = DeviceItemUtil.getTopMostParent(userDeviceItem);
			if (topDeviceItem == null) {
				return null;
			}
			
			fileIdentifier = (FileIdentifier) deviceFileIdentifiers.get(topDeviceItem);
			if (fileIdentifier == null) {
				return null;
			}
			
			// Assumes the item location starts with the top parent's location. A shorter location
			// makes substring throw StringIndexOutOfBoundsException.
			postFix = userDeviceItem.getLocationStr().substring(topDeviceItem.getLocationStr().length());
		}
		
		return fileIdentifier.getPathName() + postFix;
	}
	
	public static void addVirtualDirectory(FileIdentifier virtualParentDirectory,
										   FileIdentifier virtualChildDirectory, 
										   DeviceItem logicalDevice) throws PririTiaException {
		SessionIdentifier session = virtualParentDirectory.getSession();
		
		// Map the logical device to the virtual directory
		FileIdentifier logicalIdentifier = new FileIdentifier(session, "/" + 
				CommunicationUtility.generateDeviceParticipantId(logicalDevice).getName());
			
		// The two tables are inverses of each other and are always updated together.
		deviceFileIdentifiers.put(logicalDevice, virtualChildDirectory);
		fileIdentifierDevices.put(virtualChildDirectory, logicalDevice);
		
		virtualDirectoryDecorator.addVirtualDirectory(virtualParentDirectory, virtualChildDirectory, logicalIdentifier);
	}
	
	public static void addVirtualDirectory(FileIdentifier virtualParentDirectory,
										   FileIdentifier virtualChildDirectory) throws PririTiaException {
		// No device is recorded, so the tables never hold this child and getPath cannot resolve
		// through it.
		virtualDirectoryDecorator.addVirtualDirectory(virtualParentDirectory, virtualChildDirectory, null);
	}
	
	public static void removeVirtualDirectory(FileIdentifier identifierToRemove) throws PririTiaException {
		// Drop the mapping between the logical device and the virtual directory
		DeviceItem logicalDevice = (DeviceItem) fileIdentifierDevices.get(identifierToRemove);
		// Only mapped directories touch the tables; the decorator removal below runs in every
		// case.
		if (logicalDevice != null) {
			fileIdentifierDevices.remove(identifierToRemove);
			deviceFileIdentifiers.remove(logicalDevice);
		}
		
		virtualDirectoryDecorator.removeVirtualDirectory(identifierToRemove);
	}
	
	
	/**
	 * Register a new device with this FileSystemUserStack.
	 * @param deviceId participant id of the priritia enabled device to register for the session.
	 */
	public static void addParticipant(SessionIdentifier sessionToUse, ParticipantId deviceId) {
		singleDestinationUser.addUserDevice(sessionToUse.getSessionName(), deviceId);
	}
	
	public static void removeParticipant(SessionIdentifier sessionToUse, ParticipantId deviceId) {
		singleDestinationUser.removeUserDevice(sessionToUse.getSessionName(), deviceId);
	}

	public static FileIdentifier getFileIdentifier(DeviceItem userDeviceItem) {
		return (FileIdentifier) deviceFileIdentifiers.get(userDeviceItem);
	}
		
	/**
	 * Get the user name based session identifier associated with the root user
	 */
	public static SessionIdentifier getSession() {
		// With no root user this returns null, and getRootIdentifier then builds its identifier
		// with a null session.
		if (AuthorizationUtil.getRootUser() == null) {
			return null;
		}
		
		ParticipantId user =
			CommunicationUtility.generateUserParticipantId(AuthorizationUtil.getRootUser());
		return ParticipantSessions.getSessionIdentifier(user);		
	}
	
	public static FileIdentifier getRootIdentifier() {
		return new FileIdentifier(getSession(), "/");	
	}
}
