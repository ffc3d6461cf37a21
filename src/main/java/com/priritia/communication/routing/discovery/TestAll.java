/*
 * Groups the pipe discovery tests for HTTP relay, NIO TCP and direct TCP into one JUnit 3 suite,
 * which a runner gets through the static suite() method and executes together.
 */
package com.priritia.communication.routing.discovery;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase {

	public static Test suite() {
		TestSuite suite = new TestSuite(
				"Test for com.priritia.communication.routing.discovery");
		suite.addTestSuite(com.priritia.communication.routing.discovery.httpRelay.TestHttpRelayPipeDiscovery.class);
		suite.addTestSuite(com.priritia.communication.routing.discovery.niotcp.TestNioTcpPipeDiscovery.class);
		suite.addTestSuite(com.priritia.communication.routing.discovery.tcpDirect.TestTcpDirectPipeDiscovery.class);
		return suite;
	}

}
