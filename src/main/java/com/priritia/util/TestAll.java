/*
 * Builds the JUnit suite for this package from TestObjectUtil, PackedClassTest and the concurrent
 * package's own suite, so running this class runs all three.
 */
package com.priritia.util;

import com.priritia.util.performance.PackedClassTest;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase {

	public static Test suite() {
		TestSuite suite = new TestSuite("Test for com.priritia.util");
		// $JUnit-BEGIN$
		suite.addTestSuite(TestObjectUtil.class);
		suite.addTestSuite(PackedClassTest.class);
		suite.addTest(com.priritia.util.concurrent.TestAll.suite());
		// $JUnit-END$
		return suite;
	}

}
