package lorlelin.util.thread;

import com.priritia.util.concurrent.WorkDistributor;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;
import edu.emory.mathcs.backport.java.util.concurrent.Future;

/**
 *  Use this class to manage a system wide timer management.
 *
 */
public class TimerScheduler {
    /**
     * The initial thread count given to the singleton.
     */
    public static final int DEFAULT_INITIAL_THREAD_COUNT = 3;
    public static final int INITIAL_ALLOCATION_SIZE = 10;
    public static final int DO_NO_REPEAT = -1;
    /**
     * Holds the Future of each repeating runnable so removeTimerJob can cancel it; one-shot jobs
     * are never stored here.
     */
    private final ConcurrentMap initialWorks = new ConcurrentHashMap();
    
    /**
     *  The implemented singleton pattern for a TimerScheduler.
     */
    private static TimerScheduler singleton = null;
    
    /**
     *  Get the shared TimerScheduler.  If none has been
     *  created yet, a default one is created.
     *
     *  @return The TimerScheduler.
     */
    public synchronized static TimerScheduler getSingleton() {
        // Synchronized, so concurrent first calls still create only one instance.
        if (singleton == null)
            singleton = new TimerScheduler(DEFAULT_INITIAL_THREAD_COUNT);
        return singleton;
    }

    /**
     * Create a TimerScheduler.  Jobs are handed to the shared WorkDistributor.
     * @param initialThreadCount Not used.
     */
    public TimerScheduler(int initialThreadCount) {
    }
    
    /**
     *  Hand a runnable job to the shared WorkDistributor to be run once.
     *  @param runnable The runnable object to place on the work queue.
     */
    public synchronized void addTimerJob(Runnable runnable) {
        // Work type 1 is used for jobs added without one.
        WorkDistributor.getWorkDistributorSingleton().doWork(1,runnable);
    }
    
    /**
     *  Hand a runnable job to the shared WorkDistributor to be run once.
     *  @param workType An arbitrary value used to help handle different 
     *  types of work for situations in which different behaviors, logging, 
     *  or resource allocation is appropriate.
     *  @param runnable The runnable object to place on the work queue.
     */
    public synchronized void addTimerJob(int workType,Runnable runnable) {
        WorkDistributor.getWorkDistributorSingleton().doWork(workType,runnable);
    }

    /**
     * A negative repeatInterval runs the job once and ignores startDelay; zero or more schedules
     * it at a fixed rate.
     */
    public synchronized void addTimerJob(Runnable runnable, long startDelay, long repeatInterval) {
        if (repeatInterval < 0) {
            addTimerJob(runnable);
        } else {
            Future future = WorkDistributor.getWorkDistributorSingleton().
                            doWorkAtFixedRate(1,runnable, startDelay, repeatInterval);
            // Keyed by the runnable, so adding the same runnable twice keeps only the latest
            // Future, and the earlier one can no longer be cancelled here.
            initialWorks.put(runnable,future);
        }
    }
    
    /**
     *  Hand a runnable job to the shared WorkDistributor.  With a negative
     *  repeatInterval the job is run once; otherwise it is run at a fixed
     *  rate after startDelay and can be cancelled with removeTimerJob.
     *  @param workType An arbitrary value used to help handle different 
     *  types of work for situations in which different behaviors, logging, 
     *  or resource allocation is appropriate.
     *  @param runnable The runnable object to place on the work queue.
     *  @param startDelay Delay before the first run.
     *  @param repeatInterval Interval between runs, or negative for no repeat.
     */
    public synchronized void addTimerJob(int workType,Runnable runnable
                                        , long startDelay, long repeatInterval) {
        if (repeatInterval < 0) {
            addTimerJob(workType, runnable);
        } else {
            Future future = WorkDistributor.getWorkDistributorSingleton().
                            doWorkAtFixedRate(workType, runnable, startDelay, repeatInterval);
            // Same rule as above: a repeated runnable replaces its earlier Future in the map.
            initialWorks.put(runnable,future);
        }
    }

    public synchronized void removeTimerJob(Runnable runnable) {
        Future future = (Future) initialWorks.remove(runnable);
        if (future != null) {
            // cancel(true) may interrupt a run in progress. A runnable that was never stored, or
            // was already removed, is ignored.
            future.cancel(true);
        }
    }
}
