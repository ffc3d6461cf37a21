/*
 * Builds a JUnit 3 suite for the package that runs every test method of TestPresenceManager.
 */
package com.priritia.communication.presence;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase {

	public static Test suite() {
		TestSuite suite = new TestSuite("Test for com.priritia.communication.presence");
		suite.addTestSuite(TestPresenceManager.class);
		return suite;
	}

}
