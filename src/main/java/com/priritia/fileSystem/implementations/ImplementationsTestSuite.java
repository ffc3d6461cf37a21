/*
 * Collects five JUnit 3 suites for the implementation packages into one named suite, so a single
 * runner entry runs the concurrent, delay simulator, Java file adapter, jlan adapter and virtual
 * directory decorator tests.
 */
package com.priritia.fileSystem.implementations;

import com.priritia.fileSystem.implementations.a.DelaySimulatorTestSuite;
import com.priritia.fileSystem.implementations.concurrent.ConcurrentTests;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapterTestSuite;
import com.priritia.fileSystem.implementations.pririTiaJlanAdapter.TestAll;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class ImplementationsTestSuite extends TestCase {
    public ImplementationsTestSuite() {
        super();
    }

    public static Test suite() {
        TestSuite suite = new TestSuite("Test for com.priritia.fileSystem.implementations");

        // Suites run in the order they are added here.
        suite.addTest(ConcurrentTests.suite());
        suite.addTest(DelaySimulatorTestSuite.suite());
        suite.addTest(PririTiaJavaFileAdapterTestSuite.suite());
        suite.addTest(TestAll.suite());
        suite.addTest(com.priritia.fileSystem.implementations.d.VirtualDirectoryDecoratorTestSuite.suite());

        return suite;
    }
}
