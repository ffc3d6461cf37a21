package com.priritia.fileSystem;

import com.priritia.fileSystem.implementations.b_2;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class c  extends TestCase
{
    /**
     * @return the suite of tests being tested
     */
    public static Test suite()
    {
        // Gathers the file system tests; only the b_2 suite is added.
        TestSuite suite = new TestSuite("Test for com.priritia.fileSystem" );

        suite.addTest(b_2.suite());
        return suite;
    }
}
