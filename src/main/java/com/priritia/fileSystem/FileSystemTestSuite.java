package com.priritia.fileSystem;

import com.priritia.fileSystem.implementations.ImplementationsTestSuite;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class FileSystemTestSuite  extends TestCase
{
    /**
     * @return the suite of tests being tested
     */
    public static Test suite()
    {
        // Gathers the file system tests; only the ImplementationsTestSuite suite is added.
        TestSuite suite = new TestSuite("Test for com.priritia.fileSystem" );

        suite.addTest(ImplementationsTestSuite.suite());
        return suite;
    }
}
