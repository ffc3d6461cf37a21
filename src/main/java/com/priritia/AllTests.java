/*
 * Builds the top-level JUnit suite by nesting the file-system suite, the util suite and the
 * communication suite, so one runner call runs all three in the order added.
 */
package com.priritia;

import com.priritia.fileSystem.FileSystemTestSuite;
import com.priritia.util.TestAll;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * This is the main Test Suite class.
 */
public class AllTests extends TestCase {

	
    public static Test suite() {
        TestSuite suite = new TestSuite("Test for com.priritia");        
        suite.addTest(FileSystemTestSuite.suite());
        suite.addTest(TestAll.suite());
        suite.addTest (com.priritia.communication.TestAll.suite());
        
        return suite;
    }

}
