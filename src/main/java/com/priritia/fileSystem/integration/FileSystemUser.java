/*
 * Keeps a process-wide registry of users served through one shared user-side file system stack,
 * and gives each user a virtual root holding one directory per granted file-system device. startUp
 * builds the stack once: a SingleDestinationUser wrapped in a logger, a VirtualDirectoryDecorator
 * above it, and an outer logger returned by getFileSystem. create requires startUp first. It
 * registers a local participant named after the user's session, maps "/<device name>" to "/<device
 * participant>" for every type 14 or 11 device on the user's nodes, and gives the device
 * participant ids to SingleDestinationUser. destroy undoes one user; shutDown destroys every user
 * and then drops the stack.
 */
package com.priritia.fileSystem.integration;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.d.VirtualDirectoryDecorator;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationUser;
import com.priritia.fileSystem.FileSystemFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorlelin.webTop.parser.SimpleXML;

/**
 * This class models a FileSystemUser and all the Devices he has been granted.
 */
public class FileSystemUser {
    /**
     * Set only by startUp and cleared by shutDown; addConfiguration and removeConfiguration refuse
     * to run while it is false.
     */
    private static boolean startedUp = false;
    /**
     * Registry of created users in creation order; the wrapper synchronizes each single list call.
     */
    private static List fileSystemUsers = Collections.synchronizedList(new ArrayList(64));
    /**
     * Outermost layer of the stack; null before startUp and after shutDown.
     */
    private static com.priritia.fileSystem.FileSystemInterface fileSystem;
    /**
     * The inner layers are kept so configuration can add virtual directories and users directly,
     * below the logging layers.
     */
    private static VirtualDirectoryDecorator virtualDirectoryDecorator;
    private static SingleDestinationUser singleDestinationUser;

    private ClientUserItem userItem;
    /**
     * Assigned in addConfiguration from the user's participant id; its name is also the local
     * participant's name.
     */
    SessionIdentifier session;
    LocalParticipant userParticipant;
    private boolean configured;
    /**
     * Filled during addConfiguration with the device items that got a virtual directory, in node
     * then device order.
     */
    private List deviceItems = new ArrayList(50);

    public static boolean isCreated(ClientUserItem userItem) {
        return find(userItem) != null;
    }

    /**
     * Linear scan comparing ClientUserItem values with equals; returns the first match or null.
     */
    public static FileSystemUser find(ClientUserItem userItem) {
        for (int i = 0; i < fileSystemUsers.size(); i++) {
            FileSystemUser fileSystemUser = (FileSystemUser) fileSystemUsers.get(i);
            if (fileSystemUser.getClientUserItem().equals(userItem)) {
                return fileSystemUser;
            }
        }
        return null;
    }

    /**
     * Returns null, not the existing instance, when the user item is already registered. If
     * addConfiguration throws, the user is never added to the registry.
     */
    public static FileSystemUser create(ClientUserItem userItem)
            throws Exception {
        if (isCreated(userItem)) {
            return null;
        }
        FileSystemUser fileSystemUser = new FileSystemUser(userItem);
        fileSystemUser.addConfiguration();
        fileSystemUsers.add(fileSystemUser);
        return fileSystemUser;
    }

    /**
     * Throws IllegalStateException from removeConfiguration if called after shutDown, and the user
     * then stays in the registry.
     */
    public static void destroy(FileSystemUser fileSystemUser) {
        fileSystemUser.removeConfiguration();
        fileSystemUsers.remove(fileSystemUser);
    }

    /**
     * A second call returns true without rebuilding. Requests through getFileSystem pass the "User
     * Side 2" logger, the virtual directory decorator, the "User Side 1" logger, then
     * SingleDestinationUser.
     */
    public static boolean startUp() throws Exception {
        if (startedUp) {
            return true;
        }
        singleDestinationUser = FileSystemFactory.createSingleDestinationUser();
        com.priritia.fileSystem.FileSystemInterface decoratedSDU = new com.priritia.fileSystem.implementations.b.LoggerDecorator(
                singleDestinationUser,
                "User Side 1: "
        );
        virtualDirectoryDecorator = FileSystemFactory.createEmptyVirtualDirectoryDecorator(decoratedSDU);
        fileSystem = new com.priritia.fileSystem.implementations.b.LoggerDecorator(
                virtualDirectoryDecorator,
                "User Side 2: "
        );
        startedUp = true;
        return true;
    }

    public static boolean shutDown() {
        if (!startedUp) {
            return true;
        }
        // Always takes index 0, because destroy removes that entry and the list shrinks until it
        // is empty.
        while (fileSystemUsers.size() > 0) {
            FileSystemUser fileSystemUser = (FileSystemUser) fileSystemUsers.get(0);
            destroy(fileSystemUser);
        }
        // Cleared only after every user is destroyed, because removeConfiguration still uses
        // singleDestinationUser.
        singleDestinationUser = null;
        virtualDirectoryDecorator = null;
        fileSystem = null;
        startedUp = false;
        return true;
    }

    public static com.priritia.fileSystem.FileSystemInterface getFileSystem() {
        return fileSystem;
    }

    private FileSystemUser(ClientUserItem userItem) {
        this.userItem = userItem;
    }

    public ClientUserItem getClientUserItem() {
        return userItem;
    }

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Calling this on an already configured user returns without doing anything.
     */
    private void addConfiguration() throws Exception {
        if (!startedUp) {
            throw new IllegalStateException("Serving cannot occur before startup() has been called.");
        }
        if (configured) {
            return;
        }
        {
            final CommunicationFactory factory = CommunicationFactory.getSingleton();
            final ParticipantId participant = CommunicationUtility.generateUserParticipantId(userItem);
            session = ParticipantSessions.getSessionIdentifier(participant);
            {
                // Register participant with Communication layer:
                userParticipant =
                        factory.createLocalParticipant(session.getSessionName(), new Authentication());
                factory.getParticipantManagerSingleton().registerParticipant(userParticipant);
            }
            // Iterate over the user's devices:
            final FileIdentifier virtualRoot;
            {
                // The virtual parent of every device directory is the root of this user's session.
                virtualRoot = new FileIdentifier( session,"/");
            }
            List deviceParticipantIdList = new ArrayList(10);

            List nodes = userItem.getNodes();
            for (int i = 0; i < nodes.size(); i++) {
                ClientNodeItem clientNodeItem = (ClientNodeItem) nodes.get(i);
                List devices = clientNodeItem.getDeviceItems();
                for (int j = 0; j < devices.size(); j++) {
                    ClientDeviceItem clientDeviceItem = (ClientDeviceItem) devices.get(j);
                    int deviceType = (int) clientDeviceItem.getType().longValue();
                    // Only the file system device types are served
                    if (deviceType == 14 ||
                        deviceType == 11
                        ) {
                        this.deviceItems.add(clientDeviceItem);
                        // The device's participant name names the logical directory. For example,
                        // a device "Docs" with participant name D7 shows as "/Docs" and resolves
                        // to "/D7".
                        String participantName = ParticipantSessions.getParticipant(clientDeviceItem);
                        ParticipantId deviceParticipantId = factory.createParticipantId(participantName);
                        deviceParticipantIdList.add(deviceParticipantId);
                        final FileIdentifier virtualChild;
                        {
                            virtualChild =
                                new FileIdentifier(session, "/" + clientDeviceItem.getName());
                        }
                        final FileIdentifier logicalChild;
                        {
                            logicalChild =
                                    new FileIdentifier(session, "/" + participantName);
                        }
                        System.out.println("Adding Virtual Directory");
                        System.out.println("   virtual parent: " + virtualRoot);
                        System.out.println("   virtual child : " + virtualChild);
                        System.out.println("   logical child : " + logicalChild);
                        virtualDirectoryDecorator.addVirtualDirectory(
                                virtualRoot,
                                virtualChild,
                                logicalChild
                        );
                    }
                }
            }
            // Gets every collected device participant id in one call. configured becomes true only
            // after all steps succeed, so an exception leaves it false even though the participant
            // may already be registered.
            singleDestinationUser.addUser(userParticipant, deviceParticipantIdList);
            configured = true;
        }

    }

    public List getClientDeviceItems() {
        return deviceItems;
    }

    /**
     * Does nothing for an unconfigured user. Otherwise it unregisters the participant and then
     * removes it from SingleDestinationUser.
     */
    private void removeConfiguration() {
        if (!startedUp) {
            throw new IllegalStateException("Serving cannot occur before startup() has been called.");
        }
        if (!configured) {
            return;
        }

        CommunicationFactory factory = CommunicationFactory.getSingleton();
        {
            // Unregister participant with Communication layer:
            factory.getParticipantManagerSingleton().unRegisterParticipant(userParticipant);
        }
        singleDestinationUser.removeUser(userParticipant);
        configured = false;
    }

    /**
     * Reads the "location" value from the device's properties XML; returns null when it is absent.
     */
    public static String getPathStr(ClientDeviceItem deviceItem) {
        String attributesXmlStr = deviceItem.getProperties();
        return SimpleXML.getString(attributesXmlStr, "location", null);
    }

    /**
     * Two users are equal when their ClientUserItem values are equal, which is also the test that
     * find and the registry's remove rely on.
     */
    public boolean equals(Object x) {
        if (x == null) {
            return false;
        }
        if (! (x instanceof FileSystemUser)) {
            return false;
        }
        FileSystemUser fileSystemUser = (FileSystemUser) x;
        return this.userItem.equals(fileSystemUser.getClientUserItem());
    }

}
