/*
 * Builds a JUnit 3 suite from four test classes, each loaded by name through Class.forName on
 * first use and cached in a static field.
 */
package com.priritia.fileSystem.implementations.d;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class VirtualDirectoryDecoratorTestSuite
  extends TestCase
{
  /**
   * Null until suite() first loads the class; later calls reuse the cached Class.
   */
  static Class performanceTestClass;
  static Class mappingManagerTestClass;
  static Class decoratorTestClass;
  static Class notificationRequestManagerTestClass;
  
  public static Test suite()
  {
    // Each addTestSuite call below loads its class only if the cached field is still null.
    TestSuite suite = new TestSuite("Test for com.priritia.fileSystem.implementations.virtualDirectoryDecorator");
    
    suite.addTestSuite(performanceTestClass == null ? (performanceTestClass = loadClass("com.priritia.fileSystem.implementations.d.d")) : performanceTestClass);
    
    suite.addTestSuite(mappingManagerTestClass == null ? (mappingManagerTestClass = loadClass("com.priritia.fileSystem.implementations.d.j")) : mappingManagerTestClass);
    
    suite.addTestSuite(decoratorTestClass == null ? (decoratorTestClass = loadClass("com.priritia.fileSystem.implementations.d.a")) : decoratorTestClass);
    
    suite.addTestSuite(notificationRequestManagerTestClass == null ? (notificationRequestManagerTestClass = loadClass("com.priritia.fileSystem.implementations.d.m")) : notificationRequestManagerTestClass);
    



    return suite;
  }
  
  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError carrying the original as its cause,
   * so suite() fails with an unchecked error.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {

      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
