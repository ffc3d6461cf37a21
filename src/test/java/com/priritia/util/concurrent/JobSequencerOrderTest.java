package com.priritia.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The channel and relay queues rely on JobSequencer doing jobs one at a time in queue order, with
 * cutInJob going first and offerJob refusing when full.
 */
public class JobSequencerOrderTest {

    /** Records jobs; the first job blocks until released, so later jobs stay queued. */
    static class Recorder extends JobSequencer {
        final List done = Collections.synchronizedList(new ArrayList());
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        volatile int running = 0;
        volatile int maxRunning = 0;
        CountDownLatch finished;

        Recorder(int maxSize, int jobs) {
            super(maxSize, -1);
            finished = new CountDownLatch(jobs);
        }

        public void processJob(Object job) {
            synchronized (this) {
                running++;
                maxRunning = Math.max(maxRunning, running);
            }
            if ("first".equals(job)) {
                started.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            done.add(job);
            synchronized (this) {
                running--;
            }
            finished.countDown();
        }
    }

    @Test
    public void jobsRunOneAtATimeInQueueOrderAndCutInGoesFirst() throws Exception {
        Recorder sequencer = new Recorder(10, 6);
        sequencer.addJob("first");
        assertTrue(sequencer.started.await(5, TimeUnit.SECONDS));
        sequencer.addJob("a");
        sequencer.addBatchJobs(Arrays.asList(new Object[] { "b", "c" }));
        assertTrue(sequencer.offerJob("d"));
        assertTrue(sequencer.cutInJob("urgent"));
        assertEquals(5, sequencer.size());
        sequencer.release.countDown();

        assertTrue(sequencer.finished.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(new Object[] { "first", "urgent", "a", "b", "c", "d" }), sequencer.done);
        assertEquals(1, sequencer.maxRunning);
    }

    @Test
    public void fullQueueRefusesOfferAndStopDropsQueuedJobs() throws Exception {
        Recorder sequencer = new Recorder(2, 1);
        sequencer.addJob("first");
        assertTrue(sequencer.started.await(5, TimeUnit.SECONDS));
        assertTrue(sequencer.offerJob("a"));
        assertTrue(sequencer.offerJob("b"));
        assertFalse(sequencer.offerJob("c"));
        assertFalse(sequencer.cutInJob("d"));

        sequencer.stop();
        assertEquals(0, sequencer.size());
        assertFalse(sequencer.offerJob("e"));
        sequencer.release.countDown();
        assertTrue(sequencer.finished.await(5, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertEquals(Arrays.asList(new Object[] { "first" }), sequencer.done);
    }
}
