/*
 * Brings up the user side for one user name. It initializes the shell UI and the communication
 * layer, starts the FileSystemUser stack, authorizes the name with the user authorization agent,
 * and creates a FileSystemUser for it. It then starts the embedded JLAN server over that stack and
 * session and opens a WebDiskFrame for each served device. main keeps the process alive for a
 * fixed time, then shuts the stack down and exits. startDemo prints and swallows any exception, so
 * main still waits and shuts down after a failed start.
 */
package com.priritia.fileSystem.integration;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.pririTiaJlanAdapter.JLanAdapterUtil;
import com.drabedor.smb.TcpipSMB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSystemUserDemo {

	public static void main(String[] args) {
		// A name given as the first argument is upper-cased before use.
		String username = "SAMPLEUSER";
		if (args.length > 0) {
			username = args[0].toUpperCase();
		}
        startDemo(username);

        // Keep the demo running for ten minutes before shutting down:
        try {
            Thread.sleep(600000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    	stopDemo();
		System.exit(0);
	}

    public static void startDemo(String username) {
    	
        lorlelin.webTop.device.webDisk.user.frameUI.ShellApplication.initialize();
        try {
        	// Initialize the Communication layer:
            {
                final Map properties = new HashMap(10);
                properties.put("TcpDiscoveryHandlerPort", new Integer(1800));
                properties.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
                CommunicationUtility.initialize(properties);
            }

            // Must come before FileSystemUser.create, whose configuration step throws
            // IllegalStateException when the stack was not started.
            FileSystemUser.startUp();

            AuthorizationAgent agent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
            AuthorizationRequest request = new AuthorizationRequest();
            request.setUserName(username);
            agent.init(request);

            ClientUserItem userItem = (ClientUserItem) agent.getRootDataObject();
            // Derived the same way as the session that FileSystemUser configures, so the server
            // and the frames address the same virtual root.
            SessionIdentifier session = ParticipantSessions.getSessionIdentifier(CommunicationUtility.generateUserParticipantId(userItem));
            System.out.println(
                "Registering username: " + userItem.getUserName() +
                " userItemID: " + userItem.getUserItemId()
            );

            // Returns null if this user item is already registered in the process.
            FileSystemUser fileSystemUser = FileSystemUser.create(userItem);

        	// Set the NetBios port:
			TcpipSMB.setPort(1700);

			// Start the JLAN Server embedded within the pririTia system:
            JLanAdapterUtil.initializeServer(
            	"jlanserver.xml",
            	FileSystemUser.getFileSystem(),
            	session
            );
            JLanAdapterUtil.startServer();
            
            openAllDevicesasWebDiskFrames(fileSystemUser, session);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens one frame per device recorded during configuration, which covers only types 14 and 11,
     * all sharing the same file system and session.
     */
    public static void openAllDevicesasWebDiskFrames(
    	FileSystemUser fileSystemUser,
    	SessionIdentifier session
    ) throws Exception {
        List deviceItems = fileSystemUser.getClientDeviceItems();
        for (int i = 0; i < deviceItems.size(); i++) {
            ClientDeviceItem deviceItem = (ClientDeviceItem) deviceItems.get(i);
            lorlelin.webTop.device.webDisk.user.frameUI.WebDiskFrame.openDevice(
                    session,
                    FileSystemUser.getFileSystem(),
                    deviceItem
                    );
        }
    }

    /**
     * Only the FileSystemUser stack is shut down here.
     */
    public static void stopDemo() {
    	FileSystemUser.shutDown();
    }

}
