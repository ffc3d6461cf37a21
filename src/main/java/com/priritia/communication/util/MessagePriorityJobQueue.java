package com.priritia.communication.util;

import com.priritia.communication.Message;
import com.priritia.util.concurrent.JobProcessor;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Future;

import java.util.Iterator;
import java.util.List;

/**
 * A synchronized <code>JobQueue</code> wrappers to put jobs in the queue and
 * submit multiple tasks into the work distributor. The underlining queue
 * collection is <tt>MessagePriorityBlockingQueue</tt> so the messages will be
 * sorted based on the priority.
 * 
 * This <code>MessagePriorityJobQueue</code> assume only one thread will work
 * on it.
 * 
 */
public class MessagePriorityJobQueue {

   private static Log log = LogFactory.getLog(MessagePriorityJobQueue.class);

   private final MessagePriorityBlockingQueue jobs;

   private int workType = 1;

   private JobProcessor jobProcessor = null;

   private Future work = null;

   /**
    * Guarded by queueLock. It is true while a worker submitted by launchThreadIfNeeded is running.
    */
   private boolean working = false;

   private Object queueLock = new Object();

   /**
    * The single thread to work on the queue.
    */
   Runnable runnable = new JobProcessorThread();

   class JobProcessorThread implements Runnable {
      public void run() {
         processJobsInQueue();
      }
   }

   public MessagePriorityJobQueue(int workType) {
      this(null, workType);
   }

   public MessagePriorityJobQueue(JobProcessor jobProcessor, int workType) {
      this.jobs = new MessagePriorityBlockingQueue();
      this.workType = workType;
      this.jobProcessor = jobProcessor;
   }

   public int size() {
      return jobs.size();
   }

   public void addJobs(List newJobs) {
      Iterator iter = newJobs.iterator();
      while (iter.hasNext()) {
         Message msg = (Message) iter.next();
         // A message with a priority other than 10, 0 or -10 is not accepted and starts no worker.
         if (jobs.offer(msg)) {
            launchThreadIfNeeded();
         }
      }
   }

   public void addJob(Object job) {
      Message msg = (Message) job;
      if (jobs.offer(msg)) {
         launchThreadIfNeeded();
      }
   }

   /**
    * If doWork returns null, working stays false, so the next accepted job tries to start a worker
    * again.
    */
   private void launchThreadIfNeeded() {
      synchronized (queueLock) {
         if (!working) {
            work = WorkDistributor.getWorkDistributorSingleton().doWork(workType, runnable);
            working = (work != null);
         }
      }
   }

   public void processJob(Object job) {

      if (jobProcessor != null) {
         jobProcessor.processJob(job);
      }
   }

   private void processJobsInQueue() {
      while (true) {
         Message job = null;
         // Polling and clearing working under the same lock as launchThreadIfNeeded closes the
         // gap. A job offered before the empty poll is taken by this loop; one offered after it
         // sees working false and starts a new worker.
         synchronized (queueLock) {
            job = jobs.poll();
            if (job == null) {
               working = false;
               break;
            }
         }
         try {
            this.processJob(job);
         } catch (Exception e) {
            log.error("", e);
         }
      }
   }

}
