/*
 * JUnit test that gives a JobSequencer 1992 messages flagged LIST as one batch, then 2110 messages
 * flagged false one at a time, then a plain string. The processor counts each kind of message in
 * its own atomic counter. Any job that is not a Message counts down the latch. Each test blocks on
 * the latch until the string has been processed, then checks one counter. JUnit builds a fresh
 * instance and runs setUp for each test method, so the counts start at zero every time.
 */
package com.priritia.util.concurrent;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestJobSequencer extends TestCase {

    private static transient Logger log = LoggerFactory.getLogger(TestJobSequencer.class);

    public static final int LIST_MAX = 1992;

    public static final int SINGLE_MAX = 2110;

    /**
     * The counters are atomic because they are incremented inside processJob and read by the test
     * thread after the latch opens.
     */
    private final AtomicInteger listCount = new AtomicInteger();

    private final AtomicInteger singleCount = new AtomicInteger();

    private List jobs = new ArrayList();

    private JobProcessor jobProcessor;

    private JobSequencer jobSequencer;

    /**
     * The count of 1 means the first non-Message job releases every waiting test.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    public TestJobSequencer(String name) {
        super(name);
        jobProcessor = new JobProcessor() {

            public void processJob(Object job) {
                if (job instanceof Message) {
                    Message message = (Message) job;
                    // The LIST flag set in setUp decides which counter grows: true counts toward
                    // LIST_MAX, and false counts toward SINGLE_MAX.
                    boolean isList = message.getBooleanAttribute("LIST");
                    if (isList) {
                        listCount.incrementAndGet();
                    } else {
                        singleCount.incrementAndGet();
                    }
                } else {
                    // Only the end-of-test string reaches this branch.
                    latch.countDown();
                }
                log.info(listCount + "; " + singleCount);
            }

        };
        jobSequencer = new JobSequencer(jobProcessor, 5);
    }

    /*
     * @see TestCase#setUp()
     */
    protected void setUp() throws Exception {
        super.setUp();
        for (int i = 0; i < LIST_MAX; i++) {
            Message message = CommunicationFactory.getSingleton().createMessage();
            message.addAttribute("LIST", true);
            jobs.add(message);
        }
        // All list messages go in through one addBatchJobs call, and only afterwards are the
        // single jobs added.
        jobSequencer.addBatchJobs(jobs);

        for (int i = 0; i < SINGLE_MAX; i++) {
            Message message = CommunicationFactory.getSingleton().createMessage();
            message.addAttribute("LIST", false);
            jobSequencer.addJob(message);
        }
        // This string is added after every message, and both assertions rely on it being processed
        // after all of them.
        jobSequencer.addJob("end test");
    }

    /*
     * @see TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /*
     * Test method for 'com.priritia.util.concurrent.JobSequencer.addBatchJobs(List)'
     */
    public final void testAddJobs() {
        try {
            // The test waits here until processJob has seen the string job.
            latch.await();
            Assert.assertEquals(listCount.get(), LIST_MAX);
        } catch (InterruptedException e) {
            log.error("", e);
        }
    }

    /*
     * Test method for 'com.priritia.util.concurrent.JobSequencer.addJob(Object)'
     */
    public final void testAddJob() {
        try {
            latch.await();
            // This test checks the single-job count, while testAddJobs checks the batch count,
            // after the same wait.
            Assert.assertEquals(singleCount.get(), SINGLE_MAX);
        } catch (InterruptedException e) {
            log.error("", e);
        }
    }

}
