package lorlelin.webTop.comm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lorlelin.service.b.Message;
import lorlelin.service.b.MessageFactory;
import lorlelin.service.internal.engine.DeviceManager;
import lorlelin.service.internal.engine.ServiceTestNodes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A subscription from this node to the example SignalGenerator device 10001 on another node,
 * through a connection server on loopback. The generator numbers its rounds; they must arrive one
 * after the other.
 */
public class ClientCommSubscriptionTest {

	private static final long PROVIDER_DEVICE = 10001;
	private static final long PROVIDER_NODE = -10001;
	private static final long CLIENT_NODE = -20001;

	private static ServiceTestNodes nodes = new ServiceTestNodes();

	@BeforeClass
	public static void startNodes() throws Exception {
		ServiceTestNodes.clearSecurityFlags();
		int port = ServiceTestNodes.freePort();
		nodes.start(new String[] { "server", "" + port });
		nodes.start(new String[] { "generator", "" + port, "102", "" + PROVIDER_NODE, "" + PROVIDER_DEVICE });

		ServiceTestNodes.useLoopbackClientProperties();
		CommManager.getCommManager().setPrimaryConnection(ServiceTestNodes.connect(port, 201));
		ClientCommManager.getClientCommManager().setDeviceID(CLIENT_NODE);
		lorlelin.webTop.comm.a.a.b.getRemoteNodeRegistry().add(PROVIDER_DEVICE, PROVIDER_NODE);

		long end = System.currentTimeMillis() + 40000;
		while (!DeviceManager.getDeviceManager().isServiceCallPossible(PROVIDER_NODE) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue("provider node never announced", DeviceManager.getDeviceManager().isServiceCallPossible(PROVIDER_NODE));
	}

	@AfterClass
	public static void stopNodes() {
		nodes.stopAll();
	}

	/** Records the round number of each update it is handed. */
	static class RoundRecorder implements DeviceCommSubscriber {
		final List rounds = new ArrayList();

		public boolean initialize(long subscriberID, String uri, long websiteID) { return true; }
		public long getProviderDeviceID() { return PROVIDER_DEVICE; }
		public long getSubscriberID() { return 20001; }
		public void processSubscriptionDefinitionMessageUpdate(ClientCommSubscription subscription, Message definition) { }
		public void processSubscriptionUpdate(ClientCommSubscription subscription, Message update) { record(update); }
		public void processSubscriptionUpdate(ClientCommSubscription subscription, Message update, Message reply) { record(update); }
		public void notifySubscriptionStatus(ClientCommSubscription subscription, int statusCode) { }
		public void notifyIsConnected(boolean isConnected) { }

		private void record(Message update) {
			// " *Update (CFRM) <subscriber index>: <round>: <payload size>"
			String[] parts = update.getParameterString(0).split(":");
			synchronized (rounds) {
				rounds.add(Integer.valueOf(parts[1].trim()));
				rounds.notifyAll();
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
		RoundRecorder recorder = new RoundRecorder();

		assertNotNull(ClientCommManager.getClientCommManager().createSubscription(recorder, creation));

		synchronized (recorder.rounds) {
			long end = System.currentTimeMillis() + 20000;
			while (recorder.rounds.size() < 5 && System.currentTimeMillis() < end)
				recorder.rounds.wait(500);
			assertTrue("updates received: " + recorder.rounds, recorder.rounds.size() >= 5);
			for (int i = 1; i < recorder.rounds.size(); i++)
				assertTrue("out of order: " + recorder.rounds,
						((Integer) recorder.rounds.get(i)).intValue() == ((Integer) recorder.rounds.get(i - 1)).intValue() + 1);
		}
	}
}
