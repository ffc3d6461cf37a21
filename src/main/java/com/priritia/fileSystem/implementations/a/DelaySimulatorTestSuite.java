/*
 * Builds a JUnit 3 suite holding one test class, which is loaded by name on the first call and
 * cached in a static field for later calls.
 */
package com.priritia.fileSystem.implementations.a;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class DelaySimulatorTestSuite extends TestCase {
    
    public DelaySimulatorTestSuite() {
        super();
    }
    
    public static Test suite() {
        TestSuite suite = new TestSuite(
            "Test for com.priritia.fileSystem.implementations.delayDecorator");

        suite.addTestSuite(
            delaySimulatorTestClass == null ?
                (delaySimulatorTestClass = classForName("com.priritia.fileSystem.implementations.a.d"))
                : delaySimulatorTestClass);
        
        return suite;
    }
    
    static Class delaySimulatorTestClass;
    
    static Class classForName(String className) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes NoClassDefFoundError with the original exception as its
            // cause, so building the suite fails with an Error rather than a checked exception.
            NoClassDefFoundError ncdfe = new NoClassDefFoundError();
            ncdfe.initCause(e);
            throw ncdfe;
        }
        
        return clazz;
    }
}
