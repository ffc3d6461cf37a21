package lorlelin.webTop.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lorlelin.service.b.Message;
import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Service;
import lorlelin.service.b.ServiceFactory;
import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.device.DeviceRegistry;
import lorlelin.service.examples.DemoDevice;
import lorlelin.service.internal.engine.DeviceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This process joins as the client programs do, through CommManager, and reaches devices on two
 * other nodes through a connection server on loopback: DemoDevice 2002 (service calls) and the
 * example SignalGenerator 10001 on node -10001 (subscriptions). Every node is its own process.
 */
public class CommManagerTest {

	private static final long CALLER_DEVICE = 1001;
	private static final long REMOTE_DEVICE = 2002;
	private static final long PROVIDER_DEVICE = 10001;
	private static final long PROVIDER_NODE = -10001;
	private static final long CLIENT_NODE = -20001;

	private static ServiceTestNodes nodes = new ServiceTestNodes();

	@BeforeClass
	public static void startNodes() throws Exception {
		ServiceTestNodes.clearSecurityFlags();
		int port = ServiceTestNodes.freePort();
		nodes.start(new String[] { "server", "" + port });
		nodes.start(new String[] { "device", "" + port, "202", "" + REMOTE_DEVICE });
		nodes.start(new String[] { "generator", "" + port, "102", "" + PROVIDER_NODE, "" + PROVIDER_DEVICE });

		ServiceTestNodes.useLoopbackClientProperties();
		CommManager.getCommManager().setPrimaryConnection(ServiceTestNodes.connect(port, 201));
		CommManager.getCommManager().setDeviceID(CLIENT_NODE);
		lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().add(PROVIDER_DEVICE, PROVIDER_NODE);
		DemoDevice caller = new DemoDevice();
		caller.setDeviceID(CALLER_DEVICE);
		DeviceRegistry.getDeviceRegistry().addDevice(caller);

		// the other nodes' device lists arrive through the discovery engine
		long end = System.currentTimeMillis() + 40000;
		while (!(DeviceManager.getDeviceManager().isServiceCallPossible(REMOTE_DEVICE)
				&& DeviceManager.getDeviceManager().isServiceCallPossible(PROVIDER_NODE)) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue("remote devices never announced", DeviceManager.getDeviceManager().isServiceCallPossible(REMOTE_DEVICE)
				&& DeviceManager.getDeviceManager().isServiceCallPossible(PROVIDER_NODE));
	}

	@AfterClass
	public static void stopNodes() {
		CommManager.getCommManager().terminate();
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
	public void updatesOfARemoteCallReachTheCallersListener() throws Exception {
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
		// each received update is handed on from its own pool thread: no order is promised here, and an
		// update handed on after the answer has ended the call finds no call (ReceiveProcessor skips it)
		List expected = new ArrayList();
		for (int i = 1; i <= 3; i++)
			expected.add(REMOTE_DEVICE + " hello!!!: " + REMOTE_DEVICE + " : " + i);
		assertFalse(updates.isEmpty());
		for (int i = 0; i < updates.size(); i++)
			assertTrue(updates.toString(), expected.contains(updates.get(i)) && updates.indexOf(updates.get(i)) == i);
	}

	@Test
	public void callToAnUnknownDeviceAnswersWithAnException() throws Exception {
		Message output = squareService(2).call(4242);

		assertEquals(Message.MESSAGE_TYPE_EXCEPTION, output.getMessageType());
		assertEquals(1100000002L, output.getMessageID());
		assertEquals("No such device is currently connected.", output.getParameterString(0));
	}

	/** Records the number that each update it is handed carries. */
	static class UpdateRecorder implements DeviceCommSubscriber {
		final List numbers = new ArrayList();

		public boolean initialize(long subscriberID, String uri, long websiteID) { return true; }
		public long getProviderDeviceID() { return PROVIDER_DEVICE; }
		public long getSubscriberID() { return 20001; }
		public void processSubscriptionDefinitionMessageUpdate(ClientCommSubscription subscription, Message definition) { }
		public void processSubscriptionUpdate(ClientCommSubscription subscription, Message update) { record(update); }
		public void processSubscriptionUpdate(ClientCommSubscription subscription, Message update, Message reply) { record(update); }
		public void notifySubscriptionStatus(ClientCommSubscription subscription, int statusCode) { }
		public void notifyIsConnected(boolean isConnected) { }

		private void record(Message update) {
			// SignalGenerator: " *Update (CFRM) <subscriber index>: <round>: <payload size>"
			String[] parts = update.getParameterString(0).split(":");
			synchronized (numbers) {
				numbers.add(Integer.valueOf(parts[parts.length > 1 ? 1 : 0].trim()));
				numbers.notifyAll();
			}
		}

		void waitFor(int count) throws InterruptedException {
			synchronized (numbers) {
				long end = System.currentTimeMillis() + 20000;
				while (numbers.size() < count && System.currentTimeMillis() < end)
					numbers.wait(500);
			}
		}
	}

	@Test
	public void subscriptionDeliversTheNumberedUpdatesInOrder() throws Exception {
		Message creation = MessageFactory.createInputMessage();
		creation.addParameterInt(1);
		creation.addParameterFloat(4.0f);
		creation.addParameterShortArray(new short[] { 123, 234, 245 });
		creation.addParameterString("Test Message 1234567890");
		creation.addParameterStringArray(new String[] { "s123", "s234", "s345" });
		UpdateRecorder recorder = new UpdateRecorder();

		assertNotNull(ClientCommManager.getClientCommManager().createSubscription(recorder, creation));

		recorder.waitFor(5);
		synchronized (recorder.numbers) {
			assertTrue("updates received: " + recorder.numbers, recorder.numbers.size() >= 5);
			for (int i = 1; i < recorder.numbers.size(); i++)
				assertEquals("updates received: " + recorder.numbers, ((Integer) recorder.numbers.get(i - 1)).intValue() + 1,
						((Integer) recorder.numbers.get(i)).intValue());
		}
	}

	private static Message sequencedUpdate(int number, int sequence) {
		Message update = MessageFactory.createInputMessage();
		update.addParameterString("update: " + number);
		Message commMessage = MessageFactory.createInputMessage(1071L);
		lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(commMessage, PROVIDER_DEVICE, 77, -1, -1, new Message[] { update });
		commMessage.addParameterLong(20001);
		commMessage.addParameterLong(CLIENT_NODE);
		commMessage.addParameterInt(sequence);
		commMessage.addParameterInt(1);
		commMessage.addParameterInt(SequenceRegistry.SEQUENCE_CODE);
		return commMessage;
	}

	@Test
	public void updatesArrivingOutOfOrderAreHandedOnInSequence() throws Exception {
		ClientCommSubscription subscription = new ClientCommSubscription(PROVIDER_DEVICE, 77, MessageFactory.createInputMessage());
		UpdateRecorder recorder = new UpdateRecorder();
		subscription.internalRegistrationClientCommSubscriber2(recorder);

		int[] sequences = { 40, 42, 43, 41, 44 };
		for (int i = 0; i < sequences.length; i++)
			subscription.receiveCommMessage(sequencedUpdate(sequences[i], sequences[i]));

		recorder.waitFor(5);
		List expected = new ArrayList();
		for (int i = 40; i <= 44; i++)
			expected.add(Integer.valueOf(i));
		assertEquals(expected, recorder.numbers);
	}
}
