package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Groups three test classes and the change-notify suite into one JUnit 3 suite for this package.
 * Running suite() runs them in the order they are added.
 */
public class PririTiaJavaFileAdapterTestSuite extends TestCase {

	public static Test suite() {
		TestSuite suite = new TestSuite(
			"Test for com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter");

		suite.addTestSuite(PririTiaJavaFileAdapterTest.class);
		suite.addTestSuite(NewPririTiaJavaFileAdapterTest.class);
		suite.addTestSuite(FileLockTest.class);
		suite.addTest(com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.ChangeNotifyTest.suite());

		return suite;
	}
}
