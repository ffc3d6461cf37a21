/*
 * Holds a job, a thread count and a method name, collects further jobs in a list, and starts the
 * configured number of threads on request; main builds one with 100 threads and starts them.
 */
package com.priritia.fileSystem.implementations.concurrent;

import java.util.ArrayList;
import java.util.List;

public class JobParallelProcessor {
  /**
   * All fields are static, so the constructor's assignments through this overwrite values shared
   * by every instance.
   */
  private static Object job = null;
  private static List jobs = new ArrayList();
  private static int threads = 0;
  private static String method = null;
  
  public JobParallelProcessor(Object job, int threads, String method) {
    this.job = job;
    this.threads = threads;
    this.method = method;
  }
  
  public Object getJob () {
    return this.job;
  }
  
  /**
   * Null jobs are skipped; synchronized so concurrent adds to the list don't interleave.
   */
  public synchronized void addJob(Object job) {
    if (job != null) {
      this.jobs.add(job);
    }
  }
  
  public synchronized void addJob(List jobs) {
    if (jobs.size() > 0) {
      this.jobs.addAll(jobs);
    }
  }
  

  /**
   * Starts one thread per count, all sharing one Runnable, and returns without waiting for them; a
   * count of zero or less starts none.
   */
  public void processJob() {
      Runnable run = new Runnable () {
        public void run() {
          
        }
      };
      for(int i = 0; i < this.threads; i ++) {
        Thread t = new Thread(run);
        t.start();
      }
  }
  
  public void processJobs () {}
  
  
  public static void main(String []args) {
    String method = "testDeleteDirectory";
    int threadNum = 100;
    JobParallelProcessor jpp = new JobParallelProcessor(null, threadNum, method);
    jpp.processJob();
  }
}
