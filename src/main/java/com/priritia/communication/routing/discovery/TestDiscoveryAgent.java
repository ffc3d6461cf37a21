/*
 * Checks that a mock discovery agent, started against a locally running mock central server,
 * delivers exactly one discovery event of type 4 carrying a pipe to its registered listener. setUp
 * builds a fresh server, listener and agent for each test, and tearDown closes the server and
 * finishes the listener.
 */
package com.priritia.communication.routing.discovery;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.mock.MockCentralServer;

import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestDiscoveryAgent extends TestCase {

	private static Logger log = LoggerFactory
			.getLogger(TestDiscoveryAgent.class);

	private MockCentralServer server;
	static final int serverPort = 1111;
	private MockDiscoveryListener myListener;
	private MockDiscoveryAgent discoveryAgent;

	protected void setUp() throws Exception {

		super.setUp();
		// Authentication is switched off in the shared properties map before the server starts,
		// and the entry is not removed afterwards.
		ResourceUtilities.getPropertiesMap().put(
				"FORCE_AUTHENTICATION", Boolean.FALSE);
		this.server = new MockCentralServer();
		this.server.startServer();

		this.myListener = new MockDiscoveryListener();

		discoveryAgent = new MockDiscoveryAgent("LocalServer", "LocalServer",
				"CentralServer", "localhost");
		this.discoveryAgent.addDiscoveryListener(myListener);
	}

	protected void tearDown() throws Exception {
		this.server.close();
		this.myListener.done();
		super.tearDown();
	}

	/**
	 * JUnit 3 runs only public methods whose names begin with lowercase "test", so this method is
	 * not run.
	 */
	public void TestDiscoveryAgentInit() {

	}

	/**
	 * Creates a Discovery Event for the Central Server.
	 */
	public void testAddDiscoveryAgent() {
		try {
			log.info("discoveryAgent.start");
			this.discoveryAgent.start(new RoutingAgentId("LocalServer"));

			// This fixed one-second wait is the only synchronization with the agent, so events
			// delivered later are not counted.
			Thread.sleep(1000);

			List events = this.myListener.getDiscoveryEvents();
			Iterator iterator = events.iterator();
			while (iterator.hasNext()) {
				DiscoveryEvent discovery = (DiscoveryEvent) iterator.next();
				log.info("DiscoveryEvent Type: " + discovery.getType()
						+ "; Pipe: " + discovery.getPipe().getDescription());
			}

			// check if there is a new pipe in the discoveryEvent
			Assert.assertEquals(1, events.size());

			DiscoveryEvent event2 = (DiscoveryEvent) events.get(0);

			log.info("4 == " + event2.getType());
			Assert.assertEquals(4, event2.getType());
			Assert.assertNotNull(event2.getPipe());
			Thread.currentThread().join(1000L);
		} catch (Exception e) {
			log.error("", e);

		} finally {
			// The server is closed here and again in tearDown, so close() is called twice per run.
			this.server.close();
		}
	}
}
