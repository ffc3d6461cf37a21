/*
 * Bundles the two synch disk driver test classes into one named JUnit 3 suite, run in the order
 * added.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase {

	/**
	 * JUnit 3 runners find this public static suite() method by name.
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite(
				"Test for com.priritia.fileSystem.implementations.pririTiaJlanAdapter");
		suite.addTestSuite(PririTiaSynchDiskDriverWithVDMTest.class);
		suite.addTestSuite(PririTiaSynchDiskDriverTest.class);
		return suite;
	}

}
