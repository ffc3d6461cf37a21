/*
 * Groups the authorization agent tests into one JUnit 3 suite named after this package; suite()
 * builds it from two test classes.
 */
package com.priritia.communication.authorization;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase {
	public static Test suite() {
        TestSuite suite = 
            new TestSuite("Test for com.priritia.communication.authorization");
        //$JUnit-BEGIN$
        suite.addTestSuite(TestAuthorizationAgentImpl.class);
        suite.addTestSuite(TestUserFinder.class);
        //$JUnit-END$
        return suite;
    }
}
