/*
 * JUnit 3 suite that holds the TestSubscriptionManager tests. The test class is loaded by name on
 * the first suite() call and cached in a static field, which later calls reuse.
 */
package com.priritia.communication.subscription;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase {

	/**
	* @return the suite of tests being tested
	*/
	public static Test suite() {
		final TestSuite suite = new TestSuite("Test for com.priritia.communication.subscription");
		suite.addTestSuite(testSubscriptionManagerClass == null ?
			(testSubscriptionManagerClass = loadClass("com.priritia.communication.subscription.TestSubscriptionManager")) :
			testSubscriptionManagerClass);
		return suite;
	}

	// lazily resolved test class
	static Class testSubscriptionManagerClass;

	static Class loadClass(final String className) {
		try {
			return Class.forName(className);
		}
		catch (final ClassNotFoundException e) {
			// A missing test class surfaces as NoClassDefFoundError, with the
			// ClassNotFoundException as its cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
