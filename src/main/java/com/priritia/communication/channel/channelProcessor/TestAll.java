/*
 * Collects the four channel-processor test classes into one named JUnit suite so that a runner
 * executes them together.
 */
package com.priritia.communication.channel.channelProcessor;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Entry point for running tests.
 * 
 */
public class TestAll extends TestCase {
	
	/**
	 * JUnit 3 runners find this static suite() method by name.
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite("Test for com.priritia.communication.channel.channelProcessor");
		//$JUnit-BEGIN$
		suite.addTestSuite(TestCompressionChannelProcessor.class);
		suite.addTestSuite(TestEncryptionChannelProcessor.class);
		suite.addTestSuite(TestFragmentationChannelProcessor.class);
		suite.addTestSuite(TestReliabilityChannelProcessor.class);
		//$JUnit-END$
		return suite;
	}

}
