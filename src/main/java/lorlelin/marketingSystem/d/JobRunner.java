/*
 * Runs report jobs on one background thread, which the first addJob call creates and starts. Jobs
 * sit in a list guarded by its own monitor. The thread drains the list oldest first, then sleeps
 * between checks.
 */
package lorlelin.marketingSystem.d;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class JobRunner extends Thread 
{
  private Logger     m_logger     = Logger.getLogger(this.getClass());
  /**
   * A job added while the thread sleeps can wait up to this long before it is picked up.
   */
  private long       m_intervalCheckSleepTime = 30 * 1000; // 30 seconds
  private static JobRunner m_runner = null;
  private LinkedList m_jobList    = new LinkedList();
  
  private JobRunner()
  {
  }

  public static String getJobsInQueue()
  {
    StringBuffer jobStrings = new StringBuffer();
    // no runner yet means no job was ever queued
    if (m_runner == null)
    {
      return jobStrings.toString();
    }
    synchronized (m_runner.m_jobList)
    {
      for (int i = 0; i < m_runner.m_jobList.size(); i++)
      {
        Job job = (Job)m_runner.m_jobList.get(i);
        jobStrings.append(job.toString() + "<br>\n");
      }
    }
    return jobStrings.toString();
  }
  
  public synchronized static void addJob(Job job)
  {
    if (m_runner == null)
    {
      m_runner = new JobRunner();
      m_runner.start();
    }
    
    synchronized (m_runner.m_jobList)
    {
      m_runner.m_jobList.add(job);
    }
  }

  private Job takeJob()
  {
    synchronized (m_jobList)
    {
      // Returning null on an empty list is what ends the draining loop in run and sends the thread
      // to sleep.
      return m_jobList.isEmpty() ? null : (Job)m_jobList.removeFirst();
    }
  }

  public void run()
  {
    try
    {
      while(true)
      {
        m_logger.info("checking for jobs");
        
        Job job;
        while ((job = takeJob()) != null)
        {
          m_logger.info("processing job: " + job.toString());
          
          try
          {
            // The processor class must have a public no-argument constructor and be a
            // ReportGenerator. Any failure to load, create or run it is logged, and the loop moves
            // on to the next job.
            ReportGenerator proc = (ReportGenerator)Class.forName(job.getM_processorName()).newInstance();
            proc.generateReport(job);
          }
          catch(Exception jobEx)
          {
            m_logger.error("job failed: " + job.toString(), jobEx);
          }
        }
        
        m_logger.info("waiting " + m_intervalCheckSleepTime + " ms for new jobs");
        sleep(m_intervalCheckSleepTime);
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
