package com.priritia.util.concurrent;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * A test suite for the com.priritia.util.concurrent package
 *  
 */
public class TestAll extends TestCase {

    /**
     * Builds the JUnit test suite for the com.priritia.util.concurrent package.
     */
    public static Test suite() {
        // Only TestWorkDistributor is registered in this suite.
        TestSuite suite = new TestSuite(
                "Test for com.priritia.util.concurrent");
        suite.addTestSuite(TestWorkDistributor.class);
        return suite;
    }

}
