/*
 * Builds an empty JUnit suite named after this package; no tests are added to it.
 */
package com.priritia.communication.channel.scalability;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestAll extends TestCase {
	public static Test suite() {
		return new TestSuite(
				"Test for com.priritia.communication.channel.scalability");
	}
}
