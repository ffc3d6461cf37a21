/*
 * Supplies a JUnit 3 suite for this package through the static suite method that JUnit runners
 * look up.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Test suite for the change notification package.
 */
public class ChangeNotifyTest extends TestCase
{
  public static Test suite()
  {
  	// Returns a named suite with no tests added.
  	return new TestSuite(
    "Test for com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify");
  }

}
