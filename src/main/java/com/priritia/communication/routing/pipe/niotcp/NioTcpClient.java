/*
 * A JUnit test that opens NUM pipe discoveries from a client agent to port 9099 on the local
 * address, sends one message on each discovered pipe and counts what comes back.
 * TestDiscoveryInitiatorListener attaches a ClientPipeListener and sends; ClientPipeListener
 * counts replies carrying the echo attribute and counts down the latch. The test waits on the
 * latch for up to 10 seconds, prints totals and a bytes-per-second figure, and expects NUM echoes.
 */
package com.priritia.communication.routing.pipe.niotcp;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.DiscoveryEvent;
import com.priritia.communication.routing.discovery.DiscoveryListener;
import com.priritia.communication.routing.discovery.niotcp.NioTcpPipeDiscoveryInitiator;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeListener;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import junit.framework.TestCase;

public class NioTcpClient extends TestCase {
	private static final Log log = LogFactory.getLog(NioTcpClient.class);

	private static String serverIP = CommunicationUtility.getLocalIPAddress();

	private RoutingAgentId clientAgentid;
	private RoutingAgentId serverAgentid;
	private int NUM = 10;

	private final AtomicInteger clientReceivedCounter = new AtomicInteger();
	private final AtomicInteger clientSentCounter = new AtomicInteger();
	private final AtomicLong sumbytes = new AtomicLong();
	/**
	 * Counts down once per received message, echo or not, so the wait ends after NUM replies or at
	 * the 10-second timeout.
	 */
	private final CountDownLatch latch = new CountDownLatch(NUM);
	private long start;
	private long end;
	private NioTcpServer server;

	public NioTcpClient() {
		super("NioTcpClient");
	}

	protected void setUp() throws Exception {
		super.setUp();
		server = new NioTcpServer();
		clientAgentid = new RoutingAgentId("RA-Client");
		serverAgentid = new RoutingAgentId("RA-Server");
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testStartDiscovery() {
		try {
			for (int i = 0; i < NUM; i++) {
				// start pipe discovery
				NioTcpPipeDiscoveryInitiator initiator = new NioTcpPipeDiscoveryInitiator(
						clientAgentid, serverAgentid, serverIP, 9099);
				initiator
						.addDiscoveryListener(new TestDiscoveryInitiatorListener());
				initiator.startDiscovery(null);
				Thread.sleep(10);
			}
			// The returned boolean is ignored; on timeout the test goes on and the count assertion
			// decides the result.
			latch.await(10, TimeUnit.SECONDS);

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("\n\n\n\n\n\nreceived message count: " + clientReceivedCounter.get());
		// Runtime spans the first send to the latest reply and is taken before the 10-second
		// sleep, so the sleep is not counted.
		long runtime = end - start;
		
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
		System.out.println("SUM      = " + sumbytes.get());
		System.out.println("RUN TIME = " + runtime);
		// Bytes per second from a millisecond runtime; for example 5000 bytes over 250 ms gives
		// 5000 / 250 * 1000 = 20000 B/s.
		System.out.println("AVG      = "
				+ Math.round((sumbytes.get() + 0.0) / runtime * 1000)
				+ " B/s");
		System.out.println("client sent          = " + clientSentCounter.get());
		System.out.println("client received      = " + clientReceivedCounter.get());

		// Only replies whose echo attribute is true are counted here, so other replies do not
		// satisfy the test.
		assertEquals(NUM, clientReceivedCounter.get());
	}

	class TestDiscoveryInitiatorListener implements DiscoveryListener {

		private final AtomicBoolean initiatorListenerInvoked = new AtomicBoolean(false);

		public void handleDiscovery(DiscoveryEvent event) {
			int eventType = event.getType();
			Pipe pipe = event.getPipe();
			int pipeType = pipe.getPipeType();

			initiatorListenerInvoked.set(true);
			pipe.addPipeListener(new ClientPipeListener(pipe));

			Message msg = CommunicationFactory.getSingleton().createMessage();
			pipe.sendMessage(msg);
			// Start is fixed by the first send across all discovered pipes, and later sends leave
			// it unchanged.
			if (start == 0)
				start = System.currentTimeMillis();
			clientSentCounter.incrementAndGet();
			System.out.println("client send = " + clientSentCounter.get()
					);

			// Both checks run after the message has already been sent, so a failure here does not
			// stop the send.
			assertEquals(eventType, 1);
			assertEquals(pipeType, 1);
		}

		/**
		 * @return true if discovery listener is invoked
		 */
		boolean isListenerInvoked() {
			return initiatorListenerInvoked.get();
		}

	}

	class ClientPipeListener implements PipeListener {

		private NioTcpPipeImpl pipe;

		public ClientPipeListener(Pipe p) {
			this.pipe = (NioTcpPipeImpl) p;
		}

		public void handlePipeClosed(Pipe pipe) {
		}

		public void handlePipeConnected(Pipe pipe) {
		}

		public void receiveMessage(Message message) {
			// Overwritten on every reply, so after the run it holds the time of the last reply
			// received.
			end = System.currentTimeMillis();
			System.out.println("client receive:" + clientReceivedCounter.get());
			boolean isEcho = message.getBooleanAttribute("echo");
			if (isEcho) {
				clientReceivedCounter.incrementAndGet();
			}
			// Adds this pipe's received-byte count at each reply.
			sumbytes.addAndGet(pipe.getReceivedBytes());
			latch.countDown();

		}
	}

}
