/*
 * Adds the fragmentation channel processor test class ten times to a parallel suite and runs it
 * with the text runner, so the ten copies run at once.
 */
package com.priritia.communication;

import com.priritia.communication.channel.channelProcessor.TestFragmentationChannelProcessor;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.kohsuke.junit.ParallelTestSuite;

public class CommunicationTest {

	public static void main(String[] args) {
		TestSuite suite = new ParallelTestSuite ();
        
		int parallelCount = 10;
        for (int i = 0; i < parallelCount; i++) {
	        suite.addTestSuite (TestFragmentationChannelProcessor.class);
        }
        TestRunner.run (suite);

	}

}
