package lorlelin.webTop.device.disksharing.diskClient.driveMounting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.server.servlet.CentralServerDiscoveryServlet;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.exception.PririTiaAccessDeniedException;
import com.priritia.fileSystem.SynchronizedFileSystem;
import com.priritia.fileSystem.integration.FileSystemDevice;
import com.priritia.fileSystem.integration.FileSystemUserStack;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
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
import lorlelin.webTop.client.AuthenticationInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A shared folder over the communication engine on loopback: the device service (its own
 * process, see main) serves a folder of its node through FileSystemDevice, as WebtopClientApp
 * creates it for a type 11 device, and checks every request against the node's authorization data
 * (AuthorizationVerifier); the user application mounts the folder (FileSystemUserStack with a
 * SingleDeviceDrive, as the drive mounting does) and lists and fetches its file through the
 * connection server.
 */
public class SharedFolderTest {

    private static final long USER_ID = 5311L;
    private static final long NODE_ID = 5312L;
    private static final long DEVICE_ID = 5313L;

    private static Process server;
    private static LoopbackServletHost web;
    private static File folder;
    private static Process device;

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
        String discovery = web.url() + "servlet/" + CentralServerDiscoveryServlet.class.getName();
        startEngine(discovery);

        folder = Files.createTempDirectory("shared").toFile();
        Files.write(new File(folder, "note.txt").toPath(), "shared through the engine".getBytes("UTF-8"));
        // the device service is a program of its own on the node
        File log = File.createTempFile("device-service", ".log");
        device = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), SharedFolderTest.class.getName(), discovery, folder.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 90000;
        while (!new String(Files.readAllBytes(log.toPath()), "ISO-8859-1").contains("NODE READY")) {
            assertTrue("the device service did not start, see " + log, device.isAlive() && System.currentTimeMillis() < deadline);
            Thread.sleep(300);
        }
    }

    @AfterClass
    public static void stopEngine() {
        if (device != null) {
            device.destroyForcibly();
        }
        if (web != null) {
            web.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    /**
     * The device service: its node's data as the authorization servlet hands it out, and a
     * file system device for each folder of the node, as WebtopClientApp creates them.
     */
    public static void main(String[] args) throws Exception {
        startEngine(args[0]);
        folder = new File(args[1]);
        authorize(CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton(), node());
        List folders = AuthorizationUtil.getRootNode().getDeviceItems();
        FileSystemDevice.startUp();
        List participants = new ArrayList();
        for (int i = 0; i < folders.size(); i++) {
            FileSystemDevice.create((ClientDeviceItem) folders.get(i), participants);
        }
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipants(participants);
        System.out.println("NODE READY");
        // the parent ends this process; this is a guard against an orphan
        Thread.sleep(300000);
        System.exit(0);
    }

    private static void startEngine(String discoveryUrl) throws Exception {
        Map config = new HashMap();
        config.put("routingAgentIdFileName", File.createTempFile("routingAgentId", ".txt").getPath() + ".new");
        config.put("InitParameterUrlPath", discoveryUrl);
        CommunicationInitializer.startForUnitTest(config, 60000);
    }

    /** The user application: the signed-in user, its file system, the drive of a folder. */
    private static String mount(int grant) throws Exception {
        if (!FileSystemUserStack.isUserLoggedIn()) {
            authorize(CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton(), node().getOwner());
            LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant(
                    CommunicationUtility.generateUserParticipantId(USER_ID).getName(), new Authentication());
            AuthenticationInfo.setAuthenticatedLocalParticipant(user);
            CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);
            FileSystemUserStack.enableCachingAndReadAhead = false;
            FileSystemUserStack.startUp();
            assertTrue(FileSystemUserStack.startUpUser(false));
            FileSystemUserStack.getSynchronizedFileSystem().setTimeout(60000);
        }
        DeviceItem shared = ((ClientGrantItem) AuthorizationUtil.getRootUser().getGrants().get(grant)).getDeviceItem();
        SingleDeviceDrive drive = new SingleDeviceDrive(shared, false);
        drive.registerWithFileSystem();
        return "/" + drive.getDisplayName();
    }

    @Test(timeout = 120000)
    public void aSharedFolderIsListedAndItsFileFetchedByTheUser() throws Exception {
        String path = mount(0);

        SynchronizedFileSystem files = FileSystemUserStack.getSynchronizedFileSystem();
        List children = files.getChildren(path);
        List names = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            names.add(((GetFileInfoResponse) children.get(i)).getFile().getName());
        }
        assertEquals(Arrays.asList(new String[] {"note.txt"}), names);
        assertArrayEquals("shared through the engine".getBytes("UTF-8"), files.readFile(path + "/note.txt", 0, 1000));
    }

    @Test(timeout = 120000)
    public void aFolderTheGrantDoesNotLetTheUserReadIsRefusedByTheDevice() throws Exception {
        String path = mount(1);

        SynchronizedFileSystem files = FileSystemUserStack.getSynchronizedFileSystem();
        List request = new ArrayList();
        request.add(new GetChildListRequest(new FileIdentifier(files.getSession(), path), "*", 0, 100000, (short) 1));
        GetChildListResponse answer = (GetChildListResponse) files.getResponse(request).get(0);
        assertEquals(1, answer.getResult());
        assertTrue(answer.getException() instanceof PririTiaAccessDeniedException);
        assertEquals(0, answer.getPririTiaFileList().size());
        assertEquals(0, files.readFile(path + "/note.txt", 0, 1000).length);
    }

    /**
     * The node's data: its owner, the signed-in user, holds a grant to read Photos (10) and one
     * to view a desktop (6), which does not let it read, on Private; both share the same folder.
     */
    private static NodeItem node() {
        UserItem owner = new UserItem();
        owner.setUserItemId(new Long(USER_ID));
        owner.setUserName("p8owner");
        NodeItem node = new NodeItem();
        node.setNodeId(new Long(NODE_ID));
        node.setNodeName("pc");
        node.setOwnerId(owner.getUserItemId());
        node.setOwner(owner);
        List devices = new ArrayList();
        List grants = new ArrayList();
        String[] names = {"Photos", "Private"};
        int[] codes = {10, 6};
        for (int i = 0; i < names.length; i++) {
            DeviceItem device = new DeviceItem();
            device.setDeviceItemId(new Long(DEVICE_ID + 10 * i));
            device.setName(names[i]);
            device.setType(new Integer(11));
            device.setNodeId(node.getNodeId());
            device.setNode(node);
            device.setProperties("<location>" + folder.getPath() + "</location>");
            GrantItem grant = new GrantItem();
            grant.setGrantItemId(new Long(DEVICE_ID + 10 * i + 1));
            // the answer's grant names its user by a copy of its own (the node's translation
            // clears the owner's id)
            UserItem grantee = new UserItem();
            grantee.setUserItemId(owner.getUserItemId());
            grantee.setUserName(owner.getUserName());
            grant.setUserItem(grantee);
            grant.setUserItemId(owner.getUserItemId());
            grant.setDeviceItem(device);
            grant.setDeviceItemId(device.getDeviceItemId());
            grant.setTransmitPermissionCodes(new ArrayList(Arrays.asList(new Integer[] {new Integer(codes[i])})));
            device.setGrantItems(new ArrayList(Arrays.asList(new Object[] {grant})));
            devices.add(device);
            grants.add(grant);
        }
        node.setDeviceItems(devices);
        owner.setNodes(new ArrayList(Arrays.asList(new Object[] {node})));
        owner.setGrants(grants);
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
