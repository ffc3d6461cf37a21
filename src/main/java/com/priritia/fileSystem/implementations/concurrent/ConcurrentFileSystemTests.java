/*
 * Supplies a JUnit suite with the adapter's truncate-file test; each suite() call adds another
 * copy of it to one shared static suite.
 */
package com.priritia.fileSystem.implementations.concurrent;

import junit.framework.Test;
import junit.framework.TestSuite;

public class ConcurrentFileSystemTests extends junit.framework.TestSuite{
  static TestSuite suite = new TestSuite ();
  
  public static Test suite() {
    suite.addTest (new com.priritia.fileSystem.implementations.a.PririTiaJavaFileAdapterTest ("testTruncateFileRequest"));

    return suite;
  }
}
