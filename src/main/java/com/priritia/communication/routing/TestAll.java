/*
 * Builds a JUnit 3 suite for the routing package by adding, in order, the routing-agent and
 * authorization-manager tests, the nested discovery and pipe suites, and then the keep-alive test.
 */
package com.priritia.communication.routing;

import com.priritia.communication.routing.messageManager.TestAuthorizationSystemMessageManager;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * junit test manager: Test the functionality of the RoutingAgent package.
 */
public class TestAll extends TestCase {

  public static Test suite() {
    TestSuite suite = new TestSuite("Test for com.priritia.communication.routing");
    suite.addTestSuite(TestRoutingAgent.class);
    suite.addTestSuite(TestAuthorizationSystemMessageManager.class);
    suite.addTest(com.priritia.communication.routing.discovery.TestAll.suite());
    suite.addTest(com.priritia.communication.routing.pipe.TestAll.suite());
    suite.addTestSuite(TestKeepAlive.class);
    return suite;
  }

}
