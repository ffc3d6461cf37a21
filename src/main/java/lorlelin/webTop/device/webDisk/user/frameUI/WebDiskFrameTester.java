/*
 * Starts the WebDisk frames from a command line for testing. main reads an optional user name and
 * node id, and doTest authorizes that user, builds a file-system stack (a Java file adapter
 * wrapped by a virtual-directory decorator, wrapped by a logging decorator), lets configure
 * register the node's devices as virtual directories, and opens a WebDiskFrame for each registered
 * device. configure must run before the frames open, since it adds the directories they browse.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemFactory;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.parser.SimpleXML;

/**
 * Start WebDisk client DataFrame as a standalone test.
 */
public class WebDiskFrameTester
{
    /** main method */
    public static void main(final String[] args)
    {

        // Defaults apply when arguments are missing; the first argument is upper-cased and the
        // second must parse as a long, otherwise the parse exception leaves main before doTest
        // runs.
        final WebDiskFrameTester tester = new WebDiskFrameTester();
        String username = "TESTUSER";
        long nodeID = 1058L;
        if(args.length > 0)
            username = args[0].toUpperCase();
        if (args.length > 1)
            nodeID = Long.parseLong(args[1]);
        tester.doTest(username, nodeID);
    }

    public void doTest(final String username, final long nodeID)
    {
        try
        {
            // Runs before any authorization agent is fetched from the CommunicationFactory.
            ShellApplication.initialize();

            // set up the CommunicationFactory so that webDisk can be
            // configured.
            final AuthorizationAgent webDiskAgent =
                    CommunicationFactory.getSingleton().
                    getUserAuthorizationAgentSingleton();

            final AuthorizationRequest request = 
                    new AuthorizationRequest();
            request.setUserName(username);
            webDiskAgent.init(request);

            final Frame parent = new JFrame("Testing");
            parent.setVisible(true);

            System.out.println("Starting demo. user: "+username);

            // The session identifier comes from the root user's participant id, not from the user
            // name given on the command line.
            final ParticipantId participantID =
                    CommunicationUtility.generateUserParticipantId(
                        AuthorizationUtil.getRootUser());
            final SessionIdentifier sessionIdentifier =
                    com.priritia.fileSystem.integration.ParticipantSessions.
                        getSessionIdentifier(participantID);
            // configure receives the undecorated virtual-directory layer to register directories,
            // while the frames receive the logging wrapper around that same decorator, so they see
            // those directories with logging.
            com.priritia.fileSystem.FileSystemInterface realDataSystem =
                    FileSystemFactory.createEmptyJavaFileAdapter();
            com.priritia.fileSystem.implementations.d.VirtualDirectoryDecorator dataDecorator =
                    FileSystemFactory.
                        createEmptyVirtualDirectoryDecorator(realDataSystem);
            com.priritia.fileSystem.FileSystemInterface dataSystem =
                    new com.priritia.fileSystem.implementations.b.LoggerDecorator(dataDecorator, "Basic Demo: ");

            // Any exception in setup or configuration is printed and stops the loop, so no further
            // devices are opened.
            final List deviceItems = configure(sessionIdentifier, dataDecorator, nodeID);
            for (int i = 0; i < deviceItems.size(); i++) {
                final ClientDeviceItem deviceItem =
                        (ClientDeviceItem) deviceItems.get(i);
                WebDiskFrame.openDevice(sessionIdentifier, dataSystem,
                        deviceItem);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Authorizes the node with nodeID and the auth code from the webtop properties, then keeps
     * only devices of types 11 and 14. For each kept device it maps the participant to the
     * device's location path and adds a virtual directory "/" plus the device name under the root
     * that points at "/" plus the participant string. It returns the kept devices in the node's
     * order.
     */
    private static List configure(final SessionIdentifier sessionIdentifier,
                                  final com.priritia.fileSystem.implementations.d.VirtualDirectoryDecorator dataDecorator,
                                  final long nodeID)
        throws Exception
    {
        final FileIdentifier root =
                new FileIdentifier(sessionIdentifier, "/");

        // configure the node authorization agent generically
        final AuthorizationAgent nodeAuthorizationAgent =
            CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
        final AuthorizationRequest authorizationRequest =
                new AuthorizationRequest();
        authorizationRequest.setNodeId(nodeID);
        authorizationRequest.setAuthCode( WebtopProperties.getWebtopProperties().getAuthCode(-1));
        nodeAuthorizationAgent.init(authorizationRequest);

        // collects the devices that get registered
        final List returnMe = new ArrayList(10);

        final ClientNodeItem rootNodeItem =
                (ClientNodeItem) nodeAuthorizationAgent.getRootDataObject();
        final List deviceItems = rootNodeItem.getDeviceItems();
        for(int i=0; i<deviceItems.size(); i++)
        {
            final ClientDeviceItem deviceItem =
                (ClientDeviceItem) deviceItems.get(i);
            // The device type arrives as a Long and is narrowed to int for the comparison.
            final int deviceType = (int)deviceItem.getType().longValue();

            // only these device types are mapped into the file system
            if((deviceType == 11) ||
                        (deviceType == 14))
            {
                returnMe.add(deviceItem);
                final String pathStr = getPathStr(deviceItem);
                System.out.println("Registering device: " +deviceItem.getName() +
                                   " path: " + pathStr);

                final String participantStr =
                    com.priritia.fileSystem.integration.ParticipantSessions.
                        getParticipant(deviceItem);
                com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.
                    getInstance().
                        addMapping(participantStr, pathStr+"\\");


                // set up virtual directories in participant identifier space
                final FileIdentifier virtualChild =
                        new FileIdentifier(sessionIdentifier, "/" + deviceItem.getName());
                final FileIdentifier logicalChild =
                        new FileIdentifier(sessionIdentifier, "/" + participantStr);
                System.out.println("Adding Virtual Directory");
                System.out.println("   virtual parent: " + root);
                System.out.println("   virtual child : " + virtualChild);
                System.out.println("   logical child : " + logicalChild);
                // Registered on the shared decorator, so the directory is visible to the frames
                // opened afterwards through the logging wrapper.
                dataDecorator.addVirtualDirectory(root, virtualChild, logicalChild);

            }
        }
        return returnMe;
    } // end configure

    // Grab the location from the client device item's properties.
    private static String getPathStr(final ClientDeviceItem deviceItem)
    {
        // Reads the "location" entry from the device's XML properties, passing null as the
        // fallback.
        return SimpleXML.getString(
                deviceItem.getProperties(), "location", null);
    }
}
