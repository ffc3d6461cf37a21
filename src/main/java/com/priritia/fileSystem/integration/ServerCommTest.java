/*
 * Exercises the server side directly. It looks up a user through the server authorization agent,
 * reports the user's file-system grants whose devices are present, and starts communication. It
 * then builds a user-side stack (SingleDestinationUser under a VirtualDirectoryDecorator under a
 * logger), sets one user up on it, and serves a FileSystemTester through FileSystemHttpServer on
 * port 80. The static stack fields are shared with UserSetup, so setupFileSystemUserStack must run
 * before UserSetup.init, which uses singleDestinationUser and virtualDirectoryDecorator.
 */
package com.priritia.fileSystem.integration;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationResponse;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.server.GuardianImpl;
import com.priritia.communication.server.authorization.ServerAuthorizationAgent;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.d.VirtualDirectoryDecorator;
import com.priritia.fileSystem.implementations.httpServer.FileSystemHttpServer;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationUser;
import com.priritia.fileSystem.FileSystemFactory;

import java.util.ArrayList;
import java.util.List;

public class ServerCommTest {
    private static com.priritia.fileSystem.FileSystemInterface loggingFileSystemInterface;
    private static VirtualDirectoryDecorator virtualDirectoryDecorator;
    private static SingleDestinationUser singleDestinationUser;

    /**
     * Asks with authorization type 1 and returns the first mapped object as a UserItem. An empty
     * result throws IndexOutOfBoundsException.
     */
    public static UserItem getUserItem(String userName, String password) {
        AuthorizationRequest authorizationRequest = new AuthorizationRequest();
        authorizationRequest.setAuthorizationType(1);
        authorizationRequest.setUserName(userName);
        authorizationRequest.setPassword(password);

        ServerAuthorizationAgent saa = ServerAuthorizationAgent.getServerAuthorizationAgentSingleTon();
        AuthorizationResponse response = saa.getAuthorization(authorizationRequest);
        List list = response.getMappedObjects();
        return (UserItem) list.get(0);
    }

    /**
     * Keeps a grant only if it belongs to this user, its device is type 14 or 11, and the guardian
     * reports the device participant as present. Order follows the user's grant list.
     */
    public static List getPresentFileSystemGrants(UserItem userItem) {
        List resultList = new ArrayList(20);

        List grants = userItem.getGrants();
        System.out.println("Grant Count: " + grants.size());
        for (int i = 0; i < grants.size(); i++) {
            GrantItem grant = (GrantItem) grants.get(i);
            DeviceItem deviceItem = grant.getDeviceItem();
            deviceItem.getNode();

            int type = deviceItem.getType();
            if (grant.getUserItem().equals(userItem)) {
                // Only the file system device types are of interest
                if (type == 14 || type == 11) {

                    ParticipantId deviceParticipantId = CommunicationUtility.generateDeviceParticipantId(deviceItem);
                    boolean isPresent = GuardianImpl.getGuardianSingleton().isPresent(deviceParticipantId);
                    if (isPresent) {
                        resultList.add(grant);
                    }
                }
            }
        }
        return resultList;
    }
    
    /**
     * Prints the node count and each node name, numbered from 0.
     */
    private static void doNodeReport(UserItem userItem) {
        List nodeList = userItem.getNodes();
        System.out.println("Nodes count: " + nodeList.size());
        for (int i = 0; i < nodeList.size(); i++) {
            NodeItem node = (NodeItem) nodeList.get(i);
            System.out.println("Node: " + i + ". " + node.getNodeName());
        }        
    }

    /**
     * One line per grant: device name, node name, grantee and device location.
     */
    public static void doGrantReport(List grantList) {
        System.out.println("Grants count: " + grantList.size());

        for (int i = 0; i < grantList.size(); i++) {
            GrantItem grantItem = (GrantItem) grantList.get(i);
            DeviceItem device = grantItem.getDeviceItem();
            System.out.println(
                    "   " +
                    device.getName() + " on " + device.getNode().getNodeName() +
                    " given to " + grantItem.getUserItem().getUserName() +
                    " path: " + device.getLocationStr()
            );
        }

    }

    /**
     * Same layering as FileSystemUser's stack but with a single logger on top.
     */
    private static void setupFileSystemUserStack() throws Exception {
        singleDestinationUser = FileSystemFactory.createSingleDestinationUser();
        virtualDirectoryDecorator = FileSystemFactory.createEmptyVirtualDirectoryDecorator(singleDestinationUser);
        loggingFileSystemInterface = new com.priritia.fileSystem.implementations.b.LoggerDecorator(virtualDirectoryDecorator, "User-side : ");
    }

/**
 * Holds one user's credentials, participant, session and present grants. init fills them in order.
 */
static class UserSetup {
    String username, password;
    ParticipantId participantId;
    Authentication authentication;
    LocalParticipant localParticipant;
    SessionIdentifier session;
    UserItem userItem;
    List grantItems;    // Present file system grants of the user.
    public UserSetup(String userName, String password) {
        this.username = userName;
        this.password = password;
    }
    /**
     * One device participant id per grant, in the same order as the grant list.
     */
    private List getDeviceParticipantIdList(List grantList) {
        List result = new ArrayList(grantList.size());
        for (int i = 0; i < grantList.size(); i++) {
            GrantItem grantItem = (GrantItem) grantList.get(i);
            result.add(
                CommunicationUtility.generateDeviceParticipantId(
                                grantItem.getDeviceItem()
                )
            );
        }
        return result;
    }
    private void doTest() {
        com.priritia.fileSystem.integrationTest.FileSystemTester sfs =
            new com.priritia.fileSystem.integrationTest.FileSystemTester(loggingFileSystemInterface, this.session);
        sfs.doChildListTest(2);
    }
    public void init() throws Exception {
        // Order matters: the user item must be looked up before the participant id can be
        // generated, and the grants before the device list is handed to SingleDestinationUser.
        this.userItem = getUserItem(username, password);
        {
            this.participantId =
                CommunicationUtility.generateUserParticipantId(this.userItem);
            this.authentication = new Authentication(username, password);
            this.localParticipant =
                CommunicationFactory.getSingleton().createLocalParticipant(
                        participantId.getName(),
                        this.authentication
                );
            CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(
                this.localParticipant
            );

            // The name of a participant and their sessions must be the same...
            this.session = ParticipantSessions.getSessionIdentifier(this.participantId);
                    
            this.grantItems = getPresentFileSystemGrants(userItem);
            // The whole device list is given before startup, and each device is then also added by
            // session name inside the loop below.
            singleDestinationUser.addUser(localParticipant, getDeviceParticipantIdList(grantItems));
            singleDestinationUser.startup();
            FileIdentifier rootFileId = new FileIdentifier(this.session,"/");
            for (int i = 0;  i < this.grantItems.size(); i++) {
                GrantItem grantItem = (GrantItem) grantItems.get(i);
                DeviceItem deviceItem = grantItem.getDeviceItem();
                NodeItem nodeItem = deviceItem.getNode();
                ParticipantId deviceParticipantId = CommunicationUtility.generateDeviceParticipantId(deviceItem);
                singleDestinationUser.addUserDevice(this.session.getSessionName(), deviceParticipantId);
                // The visible name joins device and node. For example, device "Docs" with id 42 on
                // node "Laptop" shows as "/Docs - Laptop" and resolves to "/D42".
                String friendlyName = deviceItem.getName()  + " - " + nodeItem.getNodeName();
                FileIdentifier logicalIdentifier = new FileIdentifier(
                    this.session,
                    "/" + ParticipantSessions.getParticipant(deviceItem)
                );
                FileIdentifier childIdentifier = new FileIdentifier(
                    this.session,
                    "/" + friendlyName
                );
                virtualDirectoryDecorator.addVirtualDirectory(
                        rootFileId,
                        childIdentifier,
                        logicalIdentifier
                );
            }
        }

    }
    
}

    public static void main(String[] args) {
        try {
            {
                // The grant report uses the server agent and guardian directly, before the
                // communication layer is started below.
                UserItem userItem = getUserItem("SAMPLEUSER", "PASSWORD_PLACEHOLDER");
                List grantList = getPresentFileSystemGrants(userItem);
                doGrantReport(grantList);
            }
            CommunicationInitializer.start(null);
            setupFileSystemUserStack();
            {
                UserSetup userSetup = new UserSetup("SAMPLEUSER", "PASSWORD_PLACEHOLDER");
                userSetup.init();
                com.priritia.fileSystem.integrationTest.FileSystemTester sfs =
                    new com.priritia.fileSystem.integrationTest.FileSystemTester(loggingFileSystemInterface, userSetup.session);
                // The HTTP server is given the tester, built on the logging interface and the
                // user's session.
                FileSystemHttpServer server =new FileSystemHttpServer(80,sfs);
                server.start();
            }

        } catch (Exception e) {
            // Any failure in the report, the setup or the server start is printed and main ends.
            e.printStackTrace();
        }
    }
}
