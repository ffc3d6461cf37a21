package com.priritia.communication.security;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * <p>TestSuit for all testcases of this package</p>
 *
 */
public class TestAll extends TestCase {

	/**
	 * Suit of testcases 
	 */
	public static Test suite() {
		// Only these two suites run here. TestDeviceSideAuthentication is not added, so it runs
		// only when started on its own.
		TestSuite suite = new TestSuite("Test for com.priritia.communication.security");
		//$JUnit-BEGIN$
		suite.addTestSuite( TestServerSecurityAgent.class);
		suite.addTestSuite( TestSecurityAgent.class);

		//$JUnit-END$
		return suite;
	}

}
