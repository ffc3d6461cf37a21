package com.priritia.util.concurrent;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestWorkDistributor extends TestCase {

    private String testVar = "Hello"; // just for testng WorkDistributor

    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Synchronized because notify() needs this object's monitor, the same one the test waits on.
     */
    protected synchronized void changeValue() {
        this.testVar = "Good-Bye";
        notify(); // Tell the test fixture object that something happened
    }

    public void testWorkDistributor() {
        try {
            // Create a Runnable object whose run() method will call
            // the changeValue() method of this test fixture.
            Runnable runnable = new Runnable() {

                public void run() {
                    changeValue();
                }
            };

            // Tell the work distributor to invoke our
            // Runnable object asynchronously at some point in the future. The
            // work distributor will call the run() method of the
            // Runnable object. Note that we've wrapped this
            // call with a synchronized block to make use of the wait() and
            // notify() methods. This is to keep this testcase from
            // exiting until after the invocation of the run() method
            synchronized (this) {
                WorkDistributor.getWorkDistributorSingleton().doWork(1, runnable);
                // Releases the monitor while waiting, which lets changeValue() enter and call
                // notify().
                this.wait();
            }
            
            Assert.assertEquals("Good-Bye", this.testVar);
            
        } catch (Exception exception) {
            exception.printStackTrace();
            Assert.fail();
        }
    }

    public void testDelayedWorkDistributor() {
        try {
            // Create a Runnable object whose run() method will call
            // the changeValue() method of this test fixture.
            Runnable runnable = new Runnable() {
                public void run() {
                    changeValue();
                }
            };

            // Tell the work distributor to invoke our Runnable object
            // asynchronously at some point in the future, but after at least a
            // two second
            // delay from the time that the doWork() method of the
            // work distributor is called. The work distributor will call the run()
            // method of the Runnable object. Note that we've
            // wrapped this call with a synchronized block to make use of
            // the wait() and notify() methods. This is to keep this testcase
            // from exiting until after the invocation of the run() method
            synchronized (this) {
                WorkDistributor.getWorkDistributorSingleton().doWork(1, runnable, (long) 2000);
                this.wait();
            }
            
            Assert.assertEquals("Good-Bye", this.testVar);
            
        } catch (Exception exception) {
            exception.printStackTrace();
            Assert.fail();
        }
    }
}
