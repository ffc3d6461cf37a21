package com.priritia.communication.routing.discovery.tcpDirect;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.DiscoveryEvent;
import com.priritia.communication.routing.discovery.DiscoveryListener;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.util.AvailableTcpPortFinder;

import junit.framework.TestCase;

public class TestTcpDirectPipeDiscovery extends TestCase {

	private static final String REMOTE_SERVER = "RemoteServer";
	private static final String LOCAL_SERVER = "LocalServer";
		
	
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testStartDiscovery() {
		
		// The next free port from 1234, as the discovery agent picks its own, so the handler binds
		// the port the initiator connects to.
		int port=AvailableTcpPortFinder.getNextAvailable(1234);
		String host= "localhost";
		RoutingAgentId localAgentid = new RoutingAgentId(LOCAL_SERVER);
		// Uses LOCAL_SERVER because that is the name the handler answers with. This lets the
		// initiator's name check pass.
		RoutingAgentId remoteAgentid = new RoutingAgentId(LOCAL_SERVER);

		
		// junit assertion failures are Errors, not Exceptions, so they pass through this catch.
		// Other exceptions are printed and fail the test.
		try {

			TcpDirectPipeDiscoveryHandler handler;
			handler = new TcpDirectPipeDiscoveryHandler(localAgentid, port);
			TestDiscoveryHandlerListener handlerListener = new TestDiscoveryHandlerListener();
			handler.addDiscoveryListener(handlerListener);
			handler.startDiscoveryHandling();

			TcpDirectPipeDiscoveryInitiator initiator = 
				new TcpDirectPipeDiscoveryInitiator(
						localAgentid,
						remoteAgentid,
						host, 
						port);
			
			Message message = CommunicationFactory.getSingleton()
					.createMessage();

			TestDiscoveryInitiatorListener initiatorListener = new TestDiscoveryInitiatorListener();
			initiator.addDiscoveryListener(initiatorListener);

			initiator.startDiscovery(message);
			
			// Both discovery callbacks are asynchronous, so the flags are checked only after a
			// fixed one-second wait.
			try {Thread.sleep(1000);} catch (Exception ex){}
			
			assertEquals(true, handlerListener.isListenerInvoked());
			assertEquals(true, initiatorListener.isListenerInvoked());
			
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.toString());
		}
	}

	/**
	 * 
	 * This is the dummy class to test the DiscoveryHandlerListener
	 * 
	 */

	public class TestDiscoveryHandlerListener implements DiscoveryListener {

		boolean handlerListenerInvoked = false;

		public void handleDiscovery(DiscoveryEvent event) {

			int type = event.getType();
			Pipe pipe = event.getPipe();
			int pipeType = pipe.getPipeType();
			handlerListenerInvoked = true;
			// The accepting side reports event type 2; the initiator side reports type 1.
			assertEquals(type, 2);
			assertEquals(pipeType, 1);
			System.out.println("TestDiscoveryHandlerListener,"+pipe.getDescription());
		}

		boolean isListenerInvoked() {
			return handlerListenerInvoked;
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

			assertEquals(type, 1);
			assertEquals(pipeType, 1);
			System.out.println("TestDiscoveryInitiatorListener, "+pipe.getDescription());

		}

		boolean isListenerInvoked() {
			return initiatorListenerInvoked;
		}
	}
}
