/*
 * Starts the communication layer in unit-test mode, waits two seconds, then runs one keep-alive
 * generation and check pass over the singleton agent's direct pipe map and over its central pipe
 * map. It then sleeps 100 seconds while pipe activity runs, and stops the layer. It makes no
 * assertions, so it passes unless an exception is thrown, and the casts require the singleton to
 * be a RoutingAgentImpl.
 */
package com.priritia.communication.routing;

import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.util.InternalCommunicationFactory;

import junit.framework.TestCase;

/**
 * Test routing agent keep-alive generation and checking on direct and
 * central pipes.
 */
public class TestKeepAlive  extends TestCase {

  public TestKeepAlive() {
  }

  protected void setUp() throws Exception {
    super.setUp();
  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

    public void testKeepAlive() throws Exception {

        CommunicationInitializer.startForUnitTest(null, 10 * 1000L);

        Thread.sleep(2 * 1000);

        RoutingAgent ra = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();

        // for connect pipe
        ((RoutingAgentImpl) ra).generateAndCheckKeepAlives(((RoutingAgentImpl) ra).directRoutingAgentToPipeMap);
        // for central pipe
        ((RoutingAgentImpl) ra).generateAndCheckKeepAlives(((RoutingAgentImpl) ra).centralRoutingAgentToPipeMap);

        Thread.sleep(100 * 1000);

        CommunicationInitializer.stop();
    }
}
