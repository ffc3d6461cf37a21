package lorlelin.service.internal.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lorlelin.service.b.Message;
import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Service;
import lorlelin.service.b.ServiceFactory;
import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.device.DeviceRegistry;
import lorlelin.service.examples.DemoDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A service call from this node's device 1001 to device 2002 on another node, through a connection
 * server on loopback; both nodes and the server run as separate processes, as in the field.
 */
public class RemoteServiceEngineTest {

	private static final long CALLER_DEVICE = 1001;
	private static final long REMOTE_DEVICE = 2002;

	private static ServiceTestNodes nodes = new ServiceTestNodes();

	@BeforeClass
	public static void startNodes() throws Exception {
		ServiceTestNodes.clearSecurityFlags();
		int port = ServiceTestNodes.freePort();
		nodes.start(new String[] { "server", "" + port });
		nodes.start(new String[] { "device", "" + port, "202", "" + REMOTE_DEVICE });

		DeviceRegistry.start();
		DeviceRegistry.getDeviceRegistry().setLabClient(ServiceTestNodes.connect(port, 101));
		DemoDevice caller = new DemoDevice();
		caller.setDeviceID(CALLER_DEVICE);
		DeviceRegistry.getDeviceRegistry().addDevice(caller);

		// the remote node's device list arrives through the discovery engine
		long end = System.currentTimeMillis() + 40000;
		while (!DeviceManager.getDeviceManager().isServiceCallPossible(REMOTE_DEVICE) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue("remote device never announced", DeviceManager.getDeviceManager().isServiceCallPossible(REMOTE_DEVICE));
	}

	@AfterClass
	public static void stopNodes() {
		DeviceRegistry.stop();
		nodes.stopAll();
	}

	private static Service squareService(int value) {
		Message input = MessageFactory.createInputMessage(DemoDevice.MESSAGE_ID_REQUEST_SQUARE);
		input.addParameterInt(value);
		return ServiceFactory.createService(CALLER_DEVICE, DemoDevice.SERVICE_ID_SQUARE, input);
	}

	@Test
	public void remoteCallReturnsTheRemoteDevicesResult() throws Exception {
		Message output = squareService(11).call(REMOTE_DEVICE);

		assertEquals(Message.MESSAGE_TYPE_OUTPUT, output.getMessageType());
		assertEquals(DemoDevice.MESSAGE_ID_RESPOND_SQUARE, output.getMessageID());
		assertEquals(121, output.getParameterInt(0));
		assertEquals("output >> 121 from >> " + REMOTE_DEVICE, output.getParameterString(1));
	}

	@Test
	public void updatesOfARemoteCallArriveInOrder() throws Exception {
		final List updates = new ArrayList();
		Service service = squareService(3);
		service.setUpdateMessageListener(new UpdateMessageListener() {
			public void processUpdateMessage(Message update, long senderID) {
				synchronized (updates) {
					updates.add(senderID + " " + update.getParameterString(0));
					updates.notifyAll();
				}
			}
		});

		assertEquals(9, service.call(REMOTE_DEVICE).getParameterInt(0));

		synchronized (updates) {
			long end = System.currentTimeMillis() + 10000;
			while (updates.size() < 3 && System.currentTimeMillis() < end)
				updates.wait(500);
		}
		List expected = new ArrayList();
		for (int i = 1; i <= 3; i++)
			expected.add(REMOTE_DEVICE + " hello!!!: " + REMOTE_DEVICE + " : " + i);
		assertEquals(expected, updates);
	}

	@Test
	public void callToAnUnknownDeviceAnswersWithAnException() throws Exception {
		Message output = squareService(2).call(4242);

		assertEquals(Message.MESSAGE_TYPE_EXCEPTION, output.getMessageType());
		assertEquals(1100000002L, output.getMessageID());
		assertEquals("No such device is currently connected.", output.getParameterString(0));
	}

	@Test
	public void sequenceNumbersRestartAtOneBeforeTheIntRangeEnds() throws Exception {
		RemoteServiceEngine engine = new RemoteServiceEngine();
		Field field = RemoteServiceEngine.class.getDeclaredField("sequenceNumber");
		field.setAccessible(true);
		field.setInt(engine, Integer.MAX_VALUE - 1000);

		assertEquals(Integer.MAX_VALUE - 1000, engine.getNextSequenceNumber());
		assertEquals(1, engine.getNextSequenceNumber());
		assertEquals(2, engine.getNextSequenceNumber());
	}
}
