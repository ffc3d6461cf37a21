/*
 * Stand-in for the small JUnit helper that runs a suite's tests at the same time (no registry
 * serves it). Used by ConcurrentTestSuite and CommunicationTest.
 */
package org.kohsuke.junit;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/** A TestSuite that runs each of its tests on its own thread and waits for all of them. */
public class ParallelTestSuite extends TestSuite {

    public ParallelTestSuite() {
    }

    public ParallelTestSuite(String name) {
        super(name);
    }

    public void run(final TestResult result) {
        List threads = new ArrayList();
        for (int i = 0; i < testCount(); i++) {
            final Test test = testAt(i);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    runTest(test, result);
                }
            }, getName() + "-" + i);
            threads.add(thread);
            thread.start();
        }
        for (int i = 0; i < threads.size(); i++) {
            try {
                ((Thread) threads.get(i)).join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
