/*
 * Groups the concurrent file-system tests under one named JUnit suite so they can run alongside
 * other suites.
 */
package com.priritia.fileSystem.implementations.concurrent;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 *  All concurrent tests
 */
public class ConcurrentTests extends TestCase {

    /**
     *  Creates the test suite.
     */
    public static Test suite() {
        TestSuite suite = new TestSuite("Test for com.priritia.fileSystem.implementations.concurrent");
        
        // Calling suite() here also grows the shared static suite in ConcurrentFileSystemTests by
        // one test.
        suite.addTest(ConcurrentFileSystemTests.suite());
        return suite;
    }
}
