/*
 * Builds the JUnit 3 suite for this package: the two test case classes here, then the TestAll
 * suites of the authorization, channel, presence, routing, security, server, subscription and util
 * subpackages, run in the order added.
 */
package com.priritia.communication;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase
{
    /**
     * JUnit 3 runners look up this method by name, so it must stay public and static and return
     * Test.
     */
    public static Test suite()
    {
        TestSuite suite = new TestSuite("Test for com.priritia.communication");

        suite.addTestSuite(com.priritia.communication.TestMessage.class);
        suite.addTestSuite(com.priritia.communication.TestCommunicationInitializer.class);

        suite.addTest(com.priritia.communication.authorization.TestAll.suite());
        suite.addTest(com.priritia.communication.channel.TestAll.suite());
        suite.addTest(com.priritia.communication.presence.TestAll.suite());
        suite.addTest(com.priritia.communication.routing.TestAll.suite());
        suite.addTest(com.priritia.communication.security.TestAll.suite());
        suite.addTest(com.priritia.communication.server.TestAll.suite());
        suite.addTest(com.priritia.communication.subscription.TestAll.suite());
        suite.addTest(com.priritia.communication.util.TestAll.suite());

        return suite;
    }
}
