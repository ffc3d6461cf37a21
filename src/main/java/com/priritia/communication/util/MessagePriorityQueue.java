/*
 * Keeps jobs in a comparator-ordered priority queue and runs them one at a time on a worker
 * submitted to the WorkDistributor singleton. A fair single-permit Semaphore acts as the lock for
 * every change to the queue. Each added Message is stamped with a rising sequence number under
 * that lock. A worker is started when an add leaves exactly one job queued. It processes the head
 * outside the lock and removes it only afterwards, so the queue does not look empty while a job
 * runs and later adds do not start a second worker.
 */
package com.priritia.communication.util;

import com.priritia.communication.Message;
import com.priritia.util.concurrent.JobProcessor;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import edu.emory.mathcs.backport.java.util.PriorityQueue;
import edu.emory.mathcs.backport.java.util.concurrent.Semaphore;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.util.Comparator;
import java.util.List;

/**
 * A synchronized <code>JobQueue</code> wrappers to put jobs in the queue and
 * submit multiple tasks into the work distributor. The underlining queue
 * collection is <tt>PriorityQueue</tt> so the messages will be sorted based on
 * the priority.
 * 
 * @see MessagePriorityJobQueue
 * 
 */
public class MessagePriorityQueue implements JobProcessor {

   private final PriorityQueue jobs;

   private int workType = 1;
   
   private JobProcessor jobProcessor = null;

   private Semaphore sequenceLock = new Semaphore(1, true);
   
   private final AtomicLong jobPriorityQueueSequenceId = new AtomicLong();
   
   public static final String JOBPRIORITYQUEUESEQUENCEID = "JobPriorityQueueSequenceId";
   
   private static Log log = LogFactory.getLog(MessagePriorityQueue.class);

   /**
    * The argument order differs from the four-argument constructor, since size comes first here.
    */
   public MessagePriorityQueue(int size, Comparator comparator, int workType) {
      this(null, comparator, size, workType);
   }

   public MessagePriorityQueue(JobProcessor jobProcessor, Comparator comparator, int size, int workType) {
      jobs = new PriorityQueue(size, comparator);
      this.workType = workType;
      this.jobProcessor = jobProcessor;
   }
   
   public MessagePriorityQueue(int size, Comparator comparator) {
      // Constructors without a work type pass -1 to the work distributor.
      this(null, comparator, size, -1);
   }

   public MessagePriorityQueue(JobProcessor jobProcessor, Comparator comparator, int size) {
      this(jobProcessor, comparator, size, -1);
   }

   public int size() {
      return jobs.size();
   }

   public void addJobs(List newJobs) {
      this.sequenceLock.acquireUninterruptibly();
      try {
         for (int i = 0; i < newJobs.size(); i++) {
            Object job = newJobs.get(i);
            Message msg = (Message) job;
            // The stamp comes from the shared counter, so the ids rise in the order jobs enter
            // through either add method; unlike addJob, this method does not skip duplicates.
            msg.addAttribute(JOBPRIORITYQUEUESEQUENCEID, jobPriorityQueueSequenceId
               .incrementAndGet());
            jobs.add(job);
            launchThreadIfNeeded();
         }
      } catch (Exception e) {
         // A failure, such as a non-Message element, is logged and ends the rest of the list,
         // while jobs already added stay queued.
         log.error(this.getClass(), e);
      } finally {
         this.sequenceLock.release();
      }
   }

   public void addJob(Object job) {
      this.sequenceLock.acquireUninterruptibly();
      try {
         // A job already in the queue is not added again.
         if (!jobs.contains(job)) {
            Message msg = (Message) job;
            msg.addAttribute(JOBPRIORITYQUEUESEQUENCEID, jobPriorityQueueSequenceId
               .incrementAndGet());
            jobs.offer(job);
            launchThreadIfNeeded();
         }
      } catch (Exception e) {
         log.error(this.getClass(), e);
      } finally {
         this.sequenceLock.release();
      }
   }

   private void launchThreadIfNeeded() {
      // A size of exactly one means the queue was empty before this add, and while the queue is
      // empty no worker is holding a job.
      if (jobs.size() == 1) {
         Runnable runnable = new Runnable() {
            public void run() {
               processJobsInQueue();
            };
         };
         WorkDistributor.getWorkDistributorSingleton().doWork(workType, runnable);
      }
   }

   public void processJob(Object job) {
      if (jobProcessor != null) {
         jobProcessor.processJob(job);
      }
   }

   private void processJobsInQueue() {
      while (true) {
         Object job = null;

         this.sequenceLock.acquireUninterruptibly();
         try {
            // Uses peek, not poll, so the job stays in the queue while it runs and the size stays
            // at least one.
            job = jobs.peek();
         } finally {
            this.sequenceLock.release();
         }

         if (job == null) {
            break;
         }
         
         try {
            this.processJob(job);
         } catch (RuntimeException e) {
            // Only runtime exceptions are caught, and the failed job is still removed below, so it
            // is not retried.
            log.error(this.getClass(), e);
         }

         this.sequenceLock.acquireUninterruptibly();
         try {
            jobs.remove(job);
         } finally {
            this.sequenceLock.release();
         }
      }
   }
 
}
