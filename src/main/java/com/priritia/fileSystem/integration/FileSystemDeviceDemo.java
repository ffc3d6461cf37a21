/*
 * Starts a node that serves its file-system devices, runs a child-list test against the
 * device-side file system interface, then waits for a dialog to be dismissed before shutting down.
 * startDemo initializes the communication layer and starts FileSystemDevice. It then authorizes
 * the given node id and creates a FileSystemDevice for each of the node's devices of type 14 or 11
 * that does not exist yet. The participants those creations produce are collected into one list
 * and registered together. startDemo prints and swallows any exception, so main still runs the
 * test and the dialog after a failed start.
 */
package com.priritia.fileSystem.integration;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.CommunicationUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class FileSystemDeviceDemo {

	public static void main(String[] args) {
		// Node 1058 is used when no argument is given; a non-numeric first argument makes
		// Long.parseLong throw before anything is started.
		long nodeID = 1058;
		if (args.length > 0) {
			nodeID = Long.parseLong(args[0]);
		}
		startDemo(nodeID);
        // The tester's session comes from a bare UserItem whose only value set is id 1045, turned
        // into a user participant id and then a session by ParticipantSessions.
        long userItemIDForTesting = 1045;
        UserItem userItem = new UserItem();
        userItem.setUserItemId(new Long(userItemIDForTesting));
        ParticipantId userParticipant = CommunicationUtility.generateUserParticipantId(userItem);
        com.priritia.fileSystem.integrationTest.FileSystemTester test = new com.priritia.fileSystem.integrationTest.FileSystemTester(
                FileSystemDevice.getFileSystemInterface(),
                ParticipantSessions.getSessionIdentifier(userParticipant)
        );
        // Runs only after startDemo has returned, against whatever devices it managed to create
        // and register.
        test.doChildListTest(2);

		JOptionPane.showMessageDialog(
				null,
				"<html>FileSystemDeviceDemo is now running.<br>Press OK when you want to Exit.</html>",
				"FileSystemDeviceDemo",
				JOptionPane.INFORMATION_MESSAGE
			);
		// System.exit ends the process after shutdown even if other threads are still running.
		stopDemo();
		System.exit(0);
	}

    public static void startDemo(long nodeID) {
        try {
        	// Initialize the Communication layer:
            {
                // Communication setup runs before the devices are started and before the node
                // authorization agent is fetched from the factory singleton.
                final Map properties = new HashMap(10);
                properties.put("TcpDiscoveryHandlerPort", new Integer(1800));
                properties.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
                CommunicationUtility.initialize(properties);
            }

            // Start devices:
            FileSystemDevice.startUp();

            // Authorize the node:
            AuthorizationAgent agent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();

            {
                AuthorizationRequest request = new AuthorizationRequest();
                request.setNodeId(nodeID);
                // The request carries only the node id; the agent's root data object is then cast
                // to ClientNodeItem, and any other type throws a ClassCastException that the catch
                // below prints.
                agent.init(request);
            }

            ClientNodeItem node = (ClientNodeItem) agent.getRootDataObject();

            List deviceItems = node.getDeviceItems();
            List localParticipantsToBeRegistered = new ArrayList();
            for (int i = 0; i < deviceItems.size(); i++) {
                ClientDeviceItem clientDeviceItem = (ClientDeviceItem) deviceItems.get(i);
                // The type is read as a Long and narrowed to int before comparison.
                int deviceType = (int) clientDeviceItem.getType().longValue();
                // Only the file system device types are served
                if (deviceType == 14 || deviceType == 11) {
                    System.out.println("Registering device: " +
                                        clientDeviceItem.getName() + " path: " + FileSystemDevice.getPathStr(clientDeviceItem));
                    // Devices that already exist are skipped, so calling startDemo again does not
                    // create them twice or re-add their participants to the bulk list.
                    if (!FileSystemDevice.isCreated(clientDeviceItem)) {
                    	// List of participants populated for a bulk registering...
                        FileSystemDevice.create(clientDeviceItem, localParticipantsToBeRegistered);
                    }
                }
            }
            // Bulk registering the populated participants:            
            CommunicationFactory
            	.getSingleton()
            	.getParticipantManagerSingleton()
            	.registerParticipants(localParticipantsToBeRegistered);
        } catch (Exception e) {
            // A failure part-way leaves devices created before it in place, but their participants
            // are not registered, since registration happens after the loop.
            e.printStackTrace();
        }
    }

    public static void stopDemo() {
        FileSystemDevice.shutDown();
    }

}
