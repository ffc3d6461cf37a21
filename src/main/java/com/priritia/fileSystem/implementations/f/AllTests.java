/*
 * Builds one JUnit 3 suite that runs the notification simulator tests and then the notification
 * file system tests, in the order they are added.
 */
package com.priritia.fileSystem.implementations.f;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * test notificationSimulator
 * 
 */
public class AllTests extends TestCase
{
	/**
	 * get suite
	 * 
	 * @return test
	 */
	public static Test suite()
	{
		TestSuite suite = new TestSuite(
				"Test for com.priritia.fileSystem.implementations.notificationSimulator");

		// $JUnit-BEGIN$
		suite.addTestSuite(NotificationSimulatorTest.class);
		suite.addTestSuite(NotificationFileSystemTest.class);
		// $JUnit-END$
		return suite;
	}
}
