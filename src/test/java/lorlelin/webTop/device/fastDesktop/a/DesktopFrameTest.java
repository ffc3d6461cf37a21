package lorlelin.webTop.device.fastDesktop.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.security.SecurityAgent;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.server.servlet.CentralServerDiscoveryServlet;
import com.priritia.communication.subscription.SubscriberChannel;
import com.priritia.communication.subscription.SubscriberListener;
import com.priritia.communication.util.CommunicationUtility;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import lorlelin.communication.util.LoopbackServletHost;
import lorlelin.webTop.client.ClientTestObjects;
import lorlelin.webTop.client.databaseObject.DeviceData;
import lorlelin.webTop.client.databaseObject.GrantData;
import lorlelin.webTop.client.databaseObject.TableSetManager;
import lorlelin.webTop.device.fastDesktop.FastDesktopConstants;
import lorlelin.webTop.device.fastDesktop.SubscriberInfo;
import lorlelin.webTop.device.fastDesktop.client.InputManager;
import lorlelin.webTop.device.fastDesktop.client.ManagementFrame;
import lorlelin.webTop.device.fastDesktop.client.RemoteWindow;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote desktop: a frame of the desktop helper program reaches the desktop device handler
 * through the window source stand-in (DesktopExecutableManager.notifyPendingMessage, as DeviceAppCommunicator hands it on)
 * and is published over the communication engine on loopback (the connection server as its own
 * process), cut into slices above CHOP_SIZE, to the viewer (ManagementFrame, needs a display: Xvfb),
 * which joins them and shows the remote desktop. A user without the view permission is not served.
 */
public class DesktopFrameTest {

    private static Process server;
    private static LoopbackServletHost web;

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
    }

    @AfterClass
    public static void stopEngine() {
        if (web != null) {
            web.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    @Test(timeout = 120000)
    public void aFrameOfTheHelperReachesTheViewerInSlices() throws Exception {
        // the viewer's resources, as the client programs set them up (DefaultApp.init)
        ClientTestObjects.setUpClient();
        ManagementFrame viewer = new ManagementFrame();

        DesktopDevice device = openDevice(8101L, 6);
        BlockingQueue received = subscribe(device, "viewer", 5001L, viewer);

        // the helper program is up (the launch thread's part, which needs the host's session API)
        WindowSource.getWindowSourceInstance().openDesktop();
        WindowSource.getWindowSourceInstance().startSendingUpdates();
        // the helper's first update: restart at 640x480, then the end mark (the rest is not read)
        byte[] frame = new byte[DesktopDevice.CHOP_SIZE * 2 + 100];
        frame[0] = RemoteWindow.PACKET_DATA_TYPE_RESTART;
        frame[1] = 1;
        frame[2] = (byte) (640 >> 8);
        frame[3] = (byte) 640;
        frame[4] = (byte) (480 >> 8);
        frame[5] = (byte) 480;
        frame[6] = RemoteWindow.PACKET_DATA_TYPE_END;
        for (int i = 7; i < frame.length; i++) {
            frame[i] = (byte) (i * 31);
        }
        assertFalse(viewer.isVisible());
        DesktopExecutableManager.notifyPendingMessage(frame);

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int slice = 0; slice < 3; slice++) {
            Message message = (Message) received.poll(30, TimeUnit.SECONDS);
            assertTrue("slice " + slice + " did not arrive", message != null);
            assertEquals(FastDesktopConstants.MESSAGE_ID_CHOPPED_GRAPHICS_UPDATE, message.getIntegerAttribute("MESSAGE_ID"));
            assertEquals(slice, message.getIntegerAttribute("sliceIndex"));
            assertEquals(3, message.getIntegerAttribute("sliceCount"));
            assertEquals(frame.length, message.getIntegerAttribute("totalSizeByteCount"));
            joined.write((byte[]) message.getAttribute("choppedData"));
        }
        assertArrayEquals(frame, joined.toByteArray());
        // the viewer joined the slices and its remote window took the restart: it shows itself
        long end = System.currentTimeMillis() + 20000;
        while (!viewer.isVisible() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(viewer.isVisible());

        // a small update goes whole; while the viewers' queue is full nothing is sent
        WindowSource.getWindowSourceInstance().pausePendingRegionManager(true);
        DesktopExecutableManager.notifyPendingMessage(new byte[] {9});
        WindowSource.getWindowSourceInstance().pausePendingRegionManager(false);
        byte[] endOnly = new byte[] {RemoteWindow.PACKET_DATA_TYPE_END};
        DesktopExecutableManager.notifyPendingMessage(endOnly);
        Message whole = (Message) received.poll(30, TimeUnit.SECONDS);
        assertEquals(FastDesktopConstants.MESSAGE_ID_GRAPHICS_UPDATE, whole.getIntegerAttribute("MESSAGE_ID"));
        assertTrue(Arrays.equals(endOnly, (byte[]) whole.getAttribute("Desktop")));
        WindowSource.getWindowSourceInstance().closeWindow();
    }

    @Test
    public void anAltLeftClickReachesTheDesktopAsALeftClick() {
        JPanel view = new JPanel();
        InputManager input = new InputManager(null, view);
        input.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0,
                InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
        input.mouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0,
                InputEvent.ALT_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
        assertEquals(FastDesktopConstants.MESSAGE_ID_MOUSE_LEFT_DOWN, input.removeOldestPendingMouseInputEvent().actionType); // left button down
        assertEquals(FastDesktopConstants.MESSAGE_ID_MOUSE_LEFT_UP, input.removeOldestPendingMouseInputEvent().actionType); // left button up
    }

    @Test(timeout = 120000)
    public void aUserWithoutTheViewPermissionIsNotServed() throws Exception {
        // code 9 is not one of those that imply viewing the desktop (6)
        DesktopDevice device = openDevice(8102L, 9);
        try {
            subscribe(device, "stranger", 5002L, null);
            fail("the subscription was answered");
        } catch (Exception notAnswered) {
            // the device drops the subscriber without an answer
        }
        assertEquals(0, device.publisherChannel.getSubscribers().size());
    }

    @Test
    public void aSubscriberIsGivenTheControlLevelOfItsGrant() {
        // the user application's tables: the desktop, its owner's grant and a viewer's grant
        TableSetManager tables = TableSetManager.getNodeTableSetManager();
        DeviceData desktop = tables.getDeviceManager().findOrCreateDevice(8103);
        GrantData owner = tables.getGrantManager().transactionCreateGrant(desktop, tables.getUserManager().findOrCreateUser(5103));
        tables.getGrantPermissionManager().transactionCreateGrantPermission(owner, 0);
        GrantData viewer = tables.getGrantManager().transactionCreateGrant(desktop, tables.getUserManager().findOrCreateUser(5104));
        tables.getGrantPermissionManager().transactionCreateGrantPermission(viewer, 6);

        assertEquals(FastDesktopConstants.CONTROL_LEVEL_FULL, new SubscriberInfo(1, "owner", 5103L).getAllowedControlLevel(desktop));
        assertEquals(FastDesktopConstants.CONTROL_LEVEL_VIEW, new SubscriberInfo(2, "viewer", 5104L).getAllowedControlLevel(desktop));
        assertEquals(FastDesktopConstants.CONTROL_LEVEL_NONE, new SubscriberInfo(3, "stranger", 5105L).getAllowedControlLevel(desktop));
    }

    private static DesktopDevice openDevice(long deviceId, int permissionCode) throws Exception {
        ClientDeviceItem deviceItem = new ClientDeviceItem();
        deviceItem.setDeviceItemId(new Long(deviceId));
        deviceItem.setName("desktop " + deviceId);
        UserItem user = new UserItem();
        user.setUserItemId(new Long(5000L + deviceId % 100));
        GrantItem grant = new GrantItem();
        grant.setGrantItemId(new Long(deviceId));
        grant.setUserItem(user);
        grant.setDeviceItem(deviceItem);
        grant.setTransmitPermissionCodes(new ArrayList(Arrays.asList(new Integer[] {new Integer(permissionCode)})));
        List grants = new ArrayList();
        grants.add(grant);
        deviceItem.setGrantItems(grants);

        DesktopDevice device = new DesktopDevice();
        // the launch thread starts the helper through the host's session API: not here
        device.isRunning = true;
        List participants = new ArrayList();
        device.open(deviceItem, new Authentication(), participants);
        CommunicationFactory.getSingleton().getParticipantManagerSingleton()
                .registerParticipant((LocalParticipant) participants.get(0));
        return device;
    }

    private static BlockingQueue subscribe(DesktopDevice device, String name, long userId, SubscriberListener frame) throws Exception {
        final BlockingQueue received = new LinkedBlockingQueue();
        CommunicationFactory factory = CommunicationFactory.getSingleton();
        LocalParticipant viewer = factory.createLocalParticipant(name, new Authentication());
        factory.getParticipantManagerSingleton().registerParticipant(viewer);
        // the key pair the central server hands a signed-in user (publisher channels are encrypted)
        SecurityAgent agent = factory.createSecurityAgent();
        Method addKeyPair = agent.getClass().getDeclaredMethod("addKeyPairToMap", ParticipantId.class, KeyPair.class);
        addKeyPair.setAccessible(true);
        addKeyPair.invoke(agent, viewer.getParticipantId(), agent.generateKeyPair());
        SubscriberChannel channel = factory.createSubscriberChannel(viewer);
        channel.addSubscriberListener(new SubscriberListener() {
            public void receiveMessage(Message m) {
                int id = m.getIntegerAttribute("MESSAGE_ID");
                if (id == FastDesktopConstants.MESSAGE_ID_GRAPHICS_UPDATE || id == FastDesktopConstants.MESSAGE_ID_CHOPPED_GRAPHICS_UPDATE) {
                    received.add(m);
                }
            }

            public void handleException(Exception e) {
            }

            public void subscriptionClosed() {
            }
        });
        if (frame != null) {
            channel.addSubscriberListener(frame);
        }
        Message request = factory.createMessage();
        request.addAttribute("MESSAGE_ID", 1);
        request.addAttribute("USER_NAME", name);
        request.addAttribute("CONTROL_DESKTOP", true);
        request.addAttribute("USER_ITEM_ID", userId);
        channel.startSubscription(CommunicationUtility.generateDeviceParticipantId(device.clientDeviceItem), request);
        return received;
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
