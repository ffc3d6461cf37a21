/*
 * Builds a JUnit 3 suite that collects test classes from the httpRelay, niotcp and tcpDirect
 * subpackages so they run together. A runner finds it through the static suite method.
 */
package com.priritia.communication.routing.pipe;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase {
	public static Test suite() {
		TestSuite suite = new TestSuite(
				"Test for com.priritia.communication.routing.pipe");
		// $JUnit-BEGIN$
		suite.addTestSuite(com.priritia.communication.routing.pipe.httpRelay.TestHttpRelayPipe.class);
		suite
				.addTestSuite(com.priritia.communication.routing.pipe.niotcp.NioTcpClient.class);
		suite
				.addTestSuite(com.priritia.communication.routing.pipe.niotcp.TestNioTcpPipeImpl.class);
		suite
				.addTestSuite(com.priritia.communication.routing.pipe.tcpDirect.TestTcpDirectPipe.class);
		// $JUnit-END$
		return suite;
	}
}
