package lorlelin.webTop.device.disksharing.diskClient.driveMounting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.server.servlet.CentralServerDiscoveryServlet;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.f;
import com.priritia.fileSystem.integration.FileSystemDevice;
import com.priritia.fileSystem.integration.FileSystemUserStack;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorlelin.communication.util.LoopbackServletHost;
import lorlelin.webTop.client.k;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C1/C2 shared folder over the communication engine on loopback: the device service serves a
 * folder of its node (FileSystemDevice, as WebtopClientApp creates it for a type 11 device) and the
 * user application mounts it (FileSystemUserStack with a SingleDeviceDrive, as the drive mounting
 * does) and lists and fetches its file through the connection server. Every request is checked on
 * the device side against the node's authorization data (AuthorizationVerifier).
 */
public class SharedFolderTest {

    private static final long USER_ID = 5311L;
    private static final long NODE_ID = 5312L;
    private static final long DEVICE_ID = 5313L;

    private static Process server;
    private static LoopbackServletHost web;
    private static File folder;

    static {
        // the file actions' no-argument constructors, by which the receiving side unpacks them,
        // pass a null file to a constructor that asserts a file: the programs run without -ea
        SharedFolderTest.class.getClassLoader().setPackageAssertionStatus("com.priritia.fileSystem.priritiaFileAction", false);
    }

    @BeforeClass
    public static void startEngine() throws Exception {
        // unless this machine's connection server already runs (the web application that .ci/run
        // starts in Jetty runs one), one is started here
        if (!listening(9900)) {
            File log = File.createTempFile("connection-server", ".log");
            server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), "com.priritia.communication.server.ConnectionServer")
                    .redirectErrorStream(true).redirectOutput(log).start();
            long deadline = System.currentTimeMillis() + 60000;
            while (!listening(9900)) {
                assertTrue("the connection server did not start, see " + log, System.currentTimeMillis() < deadline);
                Thread.sleep(500);
            }
            // ServerInitWaitTime passes before the server is handed out to clients
            Thread.sleep(7000);
        }
        web = new LoopbackServletHost();
        web.add(new CentralServerDiscoveryServlet());
        Map config = new HashMap();
        config.put("routingAgentIdFileName", File.createTempFile("routingAgentId", ".txt").getPath() + ".new");
        config.put("InitParameterUrlPath", web.url() + "servlet/" + CentralServerDiscoveryServlet.class.getName());
        CommunicationInitializer.startForUnitTest(config, 60000);

        folder = Files.createTempDirectory("p8-shared").toFile();
        Files.write(new File(folder, "note.txt").toPath(), "shared through the engine".getBytes("UTF-8"));
    }

    @AfterClass
    public static void stopEngine() {
        FileSystemDevice.shutDown();
        if (web != null) {
            web.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    @Test(timeout = 180000)
    public void aSharedFolderIsListedAndItsFileFetchedByTheUser() throws Exception {
        // the device service (C1): its node's data as the authorization servlet hands it out, and
        // a file system device for each folder of the node
        authorize(CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton(), node(10));
        ClientDeviceItem shared = (ClientDeviceItem) ((ClientNodeItem) AuthorizationUtil.getRootNode()).getDeviceItems().get(0);
        FileSystemDevice.startUp();
        List participants = new ArrayList();
        FileSystemDevice.create(shared, participants);
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipants(participants);

        // the user application (C2): the signed-in user, the user file system, the folder's drive
        authorize(CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton(), node(10).getOwner());
        LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant(
                CommunicationUtility.generateUserParticipantId(USER_ID).getName(), new Authentication());
        k.setAuthenticatedLocalParticipant(user);
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);
        FileSystemUserStack.enableCachingAndReadAhead = false;
        FileSystemUserStack.startUp();
        assertTrue(FileSystemUserStack.startUpUser(false));
        DeviceItem mounted = ((ClientGrantItem) AuthorizationUtil.getRootUser().getGrants().get(0)).getDeviceItem();
        SingleDeviceDrive drive = new SingleDeviceDrive(mounted, false);
        drive.registerWithFileSystem();

        f files = FileSystemUserStack.getSynchronizedFileSystem();
        files.setTimeout(60000);
        String path = "/" + drive.getDisplayName();
        List children = files.getChildren(path);
        List names = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            names.add(((GetFileInfoResponse) children.get(i)).getFile().getName());
        }
        assertEquals(Arrays.asList(new String[] {"note.txt"}), names);
        assertArrayEquals("shared through the engine".getBytes("UTF-8"), files.readFile(path + "/note.txt", 0, 1000));
    }

    /** The node of the folder: its owner, the signed-in user, holds a grant with the given code. */
    private static NodeItem node(int permissionCode) {
        UserItem owner = new UserItem();
        owner.setUserItemId(new Long(USER_ID));
        owner.setUserName("p8owner");
        NodeItem node = new NodeItem();
        node.setNodeId(new Long(NODE_ID));
        node.setNodeName("p8-pc");
        node.setOwnerId(owner.getUserItemId());
        node.setOwner(owner);
        DeviceItem device = new DeviceItem();
        device.setDeviceItemId(new Long(DEVICE_ID));
        device.setName("Photos");
        device.setType(new Integer(11));
        device.setNodeId(node.getNodeId());
        device.setNode(node);
        device.setProperties("<location>" + folder.getPath() + "</location>");
        GrantItem grant = new GrantItem();
        grant.setGrantItemId(new Long(DEVICE_ID + 1));
        grant.setUserItem(owner);
        grant.setUserItemId(owner.getUserItemId());
        grant.setDeviceItem(device);
        grant.setDeviceItemId(device.getDeviceItemId());
        grant.setTransmitPermissionCodes(new ArrayList(Arrays.asList(new Integer[] {new Integer(permissionCode)})));
        device.setGrantItems(new ArrayList(Arrays.asList(new Object[] {grant})));
        node.setDeviceItems(new ArrayList(Arrays.asList(new Object[] {device})));
        owner.setNodes(new ArrayList(Arrays.asList(new Object[] {node})));
        owner.setGrants(new ArrayList(Arrays.asList(new Object[] {grant})));
        return node;
    }

    /** Hands the agent the answer of the authorization servlet, as its init does. */
    private static void authorize(AuthorizationAgent agent, Object answer) throws Exception {
        Method process = agent.getClass().getDeclaredMethod("processResponseObject", Object.class);
        process.setAccessible(true);
        process.invoke(agent, answer);
    }

    private static boolean listening(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
