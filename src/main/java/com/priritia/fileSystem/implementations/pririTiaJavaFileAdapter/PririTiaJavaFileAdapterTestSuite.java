package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class PririTiaJavaFileAdapterTestSuite extends TestCase {

	/**
	 * Gathers the package's test cases and the changeNotify suite, so one JUnit run covers the
	 * package.
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite(
			"Test for com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter");

		suite.addTestSuite(u.class);
		suite.addTestSuite(h.class);
		suite.addTestSuite(m.class);
		suite.addTest(com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.k.suite());

		return suite;
	}
}
