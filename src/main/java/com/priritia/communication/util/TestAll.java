/*
 * Groups this package's test classes into one JUnit suite, which a runner finds through the static
 * suite method. Each addTestSuite call adds every test method of the class it is given.
 */
package com.priritia.communication.util;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase
{
  public static Test suite()
  {
    TestSuite suite = new TestSuite("Test for com.priritia.communication.util");
    //$JUnit-BEGIN$
    suite.addTestSuite(TestSystemSynchronizingAgent.class);
    suite.addTestSuite(TestMessagePriorityBlockingQueue.class);
    suite.addTestSuite(TestSystemMessageManager.class);
    suite.addTestSuite(TestXStream.class);
    suite.addTestSuite(TestCommunicationUtility.class);
    suite.addTestSuite(TestHttpClientUtility.class);
    suite.addTestSuite(TestMailUtils.class);
    //$JUnit-END$
    return suite;
  }

}
