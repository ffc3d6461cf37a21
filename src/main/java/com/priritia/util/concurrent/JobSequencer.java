package com.priritia.util.concurrent;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A bounded job queue whose jobs are done one at a time, in the order they were queued (cutInJob
 * puts a job at the front). A worker from the WorkDistributor pool of the given work type runs
 * while there are jobs; a subclass overrides processJob, or a JobProcessor is handed in.
 */
public class JobSequencer implements JobProcessor {

    private static Logger log = LoggerFactory.getLogger(JobSequencer.class);

    private final LinkedBlockingDeque jobs;

    private final int workType;

    private final JobProcessor jobProcessor;

    private final Object queueLock = new Object();

    /**
     * Guarded by queueLock: true while a worker is running.
     */
    private boolean working = false;

    private volatile boolean stopped = false;

    private final Runnable runnable = new Runnable() {
        public void run() {
            processJobsInQueue();
        }
    };

    /**
     * @param maxSize the most jobs the queue holds
     * @param workType the WorkDistributor work type whose pool runs the jobs
     */
    public JobSequencer(int maxSize, int workType) {
        this(null, maxSize, workType);
    }

    /**
     * An unbounded sequencer that hands each job to the given processor.
     */
    public JobSequencer(JobProcessor jobProcessor, int workType) {
        this(jobProcessor, Integer.MAX_VALUE, workType);
    }

    private JobSequencer(JobProcessor jobProcessor, int maxSize, int workType) {
        this.jobProcessor = jobProcessor;
        this.workType = workType;
        this.jobs = new LinkedBlockingDeque(maxSize);
    }

    public int size() {
        return jobs.size();
    }

    /**
     * Queues a job at the end, waiting while the queue is full.
     */
    public void addJob(Object job) {
        if (stopped) {
            return;
        }
        try {
            jobs.putLast(job);
            launchThreadIfNeeded();
        } catch (InterruptedException e) {
            log.warn("interrupted while queueing a job", e);
        }
    }

    /**
     * Queues the jobs at the end, in list order.
     */
    public void addBatchJobs(List newJobs) {
        for (Iterator iter = newJobs.iterator(); iter.hasNext();) {
            addJob(iter.next());
        }
    }

    /**
     * Queues a job at the end unless the queue is full.
     *
     * @return false when the job was not queued
     */
    public boolean offerJob(Object job) {
        if (stopped || !jobs.offerLast(job)) {
            return false;
        }
        launchThreadIfNeeded();
        return true;
    }

    /**
     * Queues a job at the front, so it is the next one done, unless the queue is full.
     *
     * @return false when the job was not queued
     */
    public boolean cutInJob(Object job) {
        if (stopped || !jobs.offerFirst(job)) {
            return false;
        }
        launchThreadIfNeeded();
        return true;
    }

    /**
     * Drops the queued jobs and refuses new ones; the job being done finishes.
     */
    public void stop() {
        stopped = true;
        jobs.clear();
    }

    public void processJob(Object job) {
        if (jobProcessor != null) {
            jobProcessor.processJob(job);
        }
    }

    private void launchThreadIfNeeded() {
        synchronized (queueLock) {
            if (!working && !jobs.isEmpty()) {
                working = WorkDistributor.getWorkDistributorSingleton().doWork(workType, runnable) != null;
            }
        }
    }

    private void processJobsInQueue() {
        while (true) {
            Object job;
            synchronized (queueLock) {
                job = jobs.pollFirst();
                if (job == null || stopped) {
                    working = false;
                    return;
                }
            }
            try {
                processJob(job);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }
}
