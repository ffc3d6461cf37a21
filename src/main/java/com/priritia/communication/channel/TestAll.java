/*
 * Builds the JUnit suite for the channel package from three test classes, loaded by name and
 * cached in static fields, plus the suites of the channelProcessor and scalability subpackages.
 */
package com.priritia.communication.channel;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase
{
  /**
   * Each field holds the Class found on the first call to suite(), so later calls skip the lookup
   * by name.
   */
  static Class testParticipantManagerClass;
  static Class testChannelCommunicationClass;
  static Class testSimpleChannelCommunicationClass;

  public static Test suite()
  {
    TestSuite suite= new TestSuite("Test for com.priritia.communication.channel");
    suite.addTestSuite(testParticipantManagerClass == null ? (testParticipantManagerClass= classForName("com.priritia.communication.channel.TestParticipantManager")) : testParticipantManagerClass );
    suite.addTestSuite(testChannelCommunicationClass == null ? (testChannelCommunicationClass= classForName("com.priritia.communication.channel.TestChannelCommunication")) : testChannelCommunicationClass );
    suite.addTestSuite(testSimpleChannelCommunicationClass == null ? (testSimpleChannelCommunicationClass= classForName("com.priritia.communication.channel.TestSimpleChannelCommunication")) : testSimpleChannelCommunicationClass );
    suite.addTest(com.priritia.communication.channel.channelProcessor.TestAll.suite());
    suite.addTest(com.priritia.communication.channel.scalability.TestAll.suite());
    return suite;
  }
  /**
   * Loads a class by name and turns a missing class into a NoClassDefFoundError with the
   * ClassNotFoundException as its cause, so suite() needs no checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw(NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
