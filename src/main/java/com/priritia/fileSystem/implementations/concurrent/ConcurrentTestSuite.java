/*
 * Entry point that runs the truncate-file test many times at once through a parallel JUnit suite
 * and the text runner, printing any setup exception.
 */
package com.priritia.fileSystem.implementations.concurrent;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.kohsuke.junit.ParallelTestSuite;

public class ConcurrentTestSuite {

  
  public static void main(String []args) {
    try {
      // create a TestSuite that will run tests concurrently.
      TestSuite suite = new ParallelTestSuite();
      // create some tests
      ConcurrentFileSystemTests cfsTests = new ConcurrentFileSystemTests();
      // suite() hands back the same static object every time and adds one test per call, so after
      // these ten calls that single suite holds ten tests and is added ten times.
      suite.addTest(cfsTests.suite());
      suite.addTest(cfsTests.suite());
      suite.addTest(cfsTests.suite());
      suite.addTest(cfsTests.suite());
      suite.addTest(cfsTests.suite());
      suite.addTest(cfsTests.suite());
      suite.addTest(cfsTests.suite());
      suite.addTest(cfsTests.suite());
      suite.addTest(cfsTests.suite());
      suite.addTest(cfsTests.suite());
      
      // run all tests concurrently.
      TestRunner.run(suite );
      

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
