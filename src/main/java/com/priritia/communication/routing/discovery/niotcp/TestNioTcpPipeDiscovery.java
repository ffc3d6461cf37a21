/*
 * Stress-tests TCP pipe discovery with echo round trips over loopback. setUp starts a discovery
 * handler on port 9099 under the server id, then the test creates NUM initiators that connect from
 * the client id. Each client-side discovery attaches a ClientPipeListener and sends one empty
 * message. The server side answers each message with one carrying "echo" set to true. Each reply
 * counts down the shared latch and adds to the byte sum. The test then waits up to ten seconds,
 * prints counts and throughput, and asserts that every initiator got an echo back.
 */
package com.priritia.communication.routing.discovery.niotcp;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.DiscoveryEvent;
import com.priritia.communication.routing.discovery.DiscoveryListener;
import com.priritia.communication.routing.discovery.PipeDiscoveryHandlerImpl;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeListener;
import com.priritia.communication.routing.pipe.niotcp.NioTcpPipeImpl;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import junit.framework.TestCase;

public class TestNioTcpPipeDiscovery extends TestCase {

	private static final String REMOTE_SERVER = "RA-Server";
	private static final String LOCAL_SERVER = "RA-Client";
	private static final int localPort = 9099;

		
	private RoutingAgentId clientAgentid;

	private RoutingAgentId serverAgentid;

	private PipeDiscoveryHandlerImpl handler;

	private TestDiscoveryHandlerListener handlerListener;
	private int NUM = 300;
	private final AtomicInteger clientReceivedCounter      = new AtomicInteger();
	private final AtomicInteger clientSentCounter      = new AtomicInteger();
	private final AtomicInteger serverReceivedCounter      = new AtomicInteger();
	private final AtomicLong sumbytes = new AtomicLong();
	/**
	 * Sized to NUM because each ClientPipeListener.receiveMessage counts it down once, so the
	 * await returns as soon as NUM replies have arrived across all pipes.
	 */
	private final CountDownLatch latch = new CountDownLatch(NUM);
	
	public TestNioTcpPipeDiscovery(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		super.setUp();

		clientAgentid = new RoutingAgentId(LOCAL_SERVER);
		serverAgentid = new RoutingAgentId(REMOTE_SERVER);

		handler = new NioTcpPipeDiscoveryHandler(serverAgentid, localPort);
		handlerListener = new TestDiscoveryHandlerListener();
		handler.addDiscoveryListener(handlerListener);
		handler.startDiscoveryHandling();
		
	}

	protected void tearDown() throws Exception {
		super.tearDown();
		
	}

	/**
	 * start is set only by the first client send, and end is overwritten on every client receive,
	 * so end - start spans from the first send to the latest reply.
	 */
	private long start;
	private long end;
	public void testStartDiscovery() {
		try {
			
			for(int i=0; i<NUM; i++) {
				NioTcpPipeDiscoveryInitiator initiator = new NioTcpPipeDiscoveryInitiator(clientAgentid, serverAgentid, "127.0.0.1", localPort);

				TestDiscoveryInitiatorListener initiatorListener = new TestDiscoveryInitiatorListener();
				initiator.addDiscoveryListener(initiatorListener);

				initiator.startDiscovery(null);
				// Spaces the connections 10 ms apart, so launching 300 initiators takes at least
				// three seconds of the run.
				Thread.sleep(10);
			}
			
			// If ten seconds pass first, the code still goes on to the prints and assertions with
			// whatever counts were reached by then.
			latch.await(10000, TimeUnit.MILLISECONDS);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("\n\n\n\n\n\nreceived message count: " + clientReceivedCounter.get());
		long runtime = end - start;
		System.out.println("SUM      = " + sumbytes.get());
		System.out.println("RUN TIME = " + runtime);
		// The +0.0 forces floating-point division: for example, 30000 bytes over 1500 ms gives
		// 30000/1500*1000 = 20000 B/s.
		System.out.println("AVG      = " + Math.round((sumbytes.get()+0.0)/runtime*1000) + " B/s");
		System.out.println("serverReceivedCounter      = " + serverReceivedCounter.get());
		System.out.println("clientSentCounter          = " + clientSentCounter.get());
		System.out.println("clientReceivedCounter      = " + clientReceivedCounter.get());
		
		assertEquals(true, handlerListener.isListenerInvoked());
		// Only replies carrying the echo attribute are counted, so this needs one echo for each of
		// the NUM initiators.
		assertEquals(NUM, clientReceivedCounter.get());
	}

	/**
	 * 
	 * This test is to test the DiscoveryHandlerListener
	 * 
	 */

	public class TestDiscoveryHandlerListener implements DiscoveryListener {

		boolean handlerListenerInvoked = false;

		public void handleDiscovery(DiscoveryEvent event) {

			int type = event.getType();
			Pipe pipe = event.getPipe();
			// The echo listener goes on the server-side pipe, so every message arriving from a
			// client is answered on that same pipe.
			pipe.addPipeListener( new EchoPipeListener(pipe) );
			int pipeType = pipe.getPipeType();
			handlerListenerInvoked = true;
			// Server-side discoveries are expected to report event type 2, and initiator-side ones
			// type 1, with pipe type 1 on both sides.
			assertEquals(type, 2);
			assertEquals(pipeType, 1);
		}

		boolean isListenerInvoked() {
			return handlerListenerInvoked;
		}
	}

	
	
	
	
	private class EchoPipeListener implements PipeListener {

		private Pipe pipe;
		
		public EchoPipeListener(Pipe pipe) {
			this.pipe = pipe;
		}
		
		public void handlePipeClosed(Pipe pipe) {

		}

		public void handlePipeConnected(Pipe pipe) {

		}

		/**
		 * Each incoming message is counted and answered with a fresh message whose "echo"
		 * attribute is true, which the client side checks for.
		 */
		public void receiveMessage(Message msg) {
			serverReceivedCounter.incrementAndGet();
			System.out.println("serverReceivedCounter = " + serverReceivedCounter.get());
		
			Message message = CommunicationFactory.getSingleton()
			.createMessage();
			message.addAttribute("echo", true );
			pipe.sendMessage(message);
		}

	}
	
	
	
	
	

	/**
	 * 
	 * This is the dummy class test the functionality of discovery listener for
	 * the initiator
	 * 
	 */

	public class TestDiscoveryInitiatorListener implements DiscoveryListener {

		boolean initiatorListenerInvoked = false;

		public void handleDiscovery(DiscoveryEvent event) {

			int type = event.getType();
			Pipe pipe = event.getPipe();
			int pipeType = pipe.getPipeType();
			initiatorListenerInvoked = true;
			pipe.addPipeListener( new ClientPipeListener(pipe) );
			Message message = CommunicationFactory.getSingleton()
			.createMessage();
			pipe.sendMessage(message);

			// Only the first send, while start is still 0, records the start time, and later sends
			// leave it unchanged.
			if (start==0)
				start = System.currentTimeMillis();
			
			clientSentCounter.incrementAndGet();
			System.out.println("clientSentCounter = " + clientSentCounter.get());
			assertEquals(type, 1);
			assertEquals(pipeType, 1);

		}

		boolean isListenerInvoked() {
			return initiatorListenerInvoked;
		}
	}
	
	

	
	
	private class ClientPipeListener implements PipeListener {

		private NioTcpPipeImpl pipe;

		public ClientPipeListener(Pipe pipe) {
			// The cast gives access to getReceivedBytes; any pipe that is not an NioTcpPipeImpl
			// throws ClassCastException here.
			this.pipe = (NioTcpPipeImpl) pipe;
		}

		public void handlePipeClosed(Pipe pipe) {

		}

		public void handlePipeConnected(Pipe pipe) {

		}

		public void receiveMessage(Message message) {
			end = System.currentTimeMillis();
			if ( message.getBooleanAttribute("echo") ) {
				clientReceivedCounter.incrementAndGet();
				System.out.println( clientReceivedCounter.get() );
			}
			
			// Every received message adds the pipe's current getReceivedBytes value and releases
			// one latch count, whether or not it carried the echo flag.
			sumbytes.addAndGet(pipe.getReceivedBytes());
			latch.countDown();
		}

	}
	
}
