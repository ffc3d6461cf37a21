/*
 * Builds a JUnit 3 suite of the two database test classes, found by name and cached in static
 * Class fields. A name that cannot be resolved raises NoClassDefFoundError, with the
 * ClassNotFoundException as its cause.
 */
package com.priritia.communication.server;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll
  extends TestCase
{
  public static Test suite()
  {
    TestSuite suite = new TestSuite("Test for com.priritia.communication.server");
    
    //$JUnit-BEGIN$
    suite.addTestSuite(testDatabaseAgentClass == null ? (testDatabaseAgentClass = classForName("com.priritia.communication.server.database.TestDatabaseAgent")) : testDatabaseAgentClass);
    suite.addTestSuite(testRoutingAgentDataListenerManagerClass == null ? (testRoutingAgentDataListenerManagerClass = classForName("com.priritia.communication.server.database.TestRoutingAgentDataListenerManager")) : testRoutingAgentDataListenerManagerClass);
    //$JUnit-END$
    return suite;
  }
  /**
   * Null until suite() first resolves the class, then reused on later calls.
   */
  static Class testDatabaseAgentClass;
  static Class testRoutingAgentDataListenerManagerClass;
  
  /**
   * Turns the checked lookup failure into an Error, so suite() needs no throws clause.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw ((NoClassDefFoundError)new NoClassDefFoundError().initCause(e));
    }
  }
  
}
