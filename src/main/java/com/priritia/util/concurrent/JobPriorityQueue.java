package com.priritia.util.concurrent;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A job queue whose jobs are done one at a time, the first by the comparator's order first. A
 * subclass overrides processJob; a worker from the WorkDistributor pool of the given work type runs
 * while there are jobs.
 */
public class JobPriorityQueue implements JobProcessor {

    private static Logger log = LoggerFactory.getLogger(JobPriorityQueue.class);

    private final PriorityQueue jobs;

    private final int workType;

    /**
     * Guarded by jobs: true while a worker is running.
     */
    private boolean working = false;

    private final Runnable runnable = new Runnable() {
        public void run() {
            processJobsInQueue();
        }
    };

    /**
     * @param size the initial capacity
     * @param comparator the order of the jobs
     * @param workType the WorkDistributor work type whose pool runs the jobs
     */
    public JobPriorityQueue(int size, Comparator comparator, int workType) {
        this.jobs = new PriorityQueue(Math.max(size, 1), comparator);
        this.workType = workType;
    }

    public int size() {
        synchronized (jobs) {
            return jobs.size();
        }
    }

    public void addJob(Object job) {
        synchronized (jobs) {
            jobs.add(job);
            if (!working) {
                working = WorkDistributor.getWorkDistributorSingleton().doWork(workType, runnable) != null;
            }
        }
    }

    public void processJob(Object job) {
    }

    private void processJobsInQueue() {
        while (true) {
            Object job;
            synchronized (jobs) {
                job = jobs.poll();
                if (job == null) {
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
