/*
 * Runs caller work on shared thread pools chosen by an integer work type, and runs delayed and
 * repeating work on a scheduled pool or a single Timer. One process-wide instance builds a bounded
 * general pool, a cached long-life pool and a scheduled pool when the class loads. Each submission
 * first checks the closed flag and then wraps the work so failures are logged. The wrapped work
 * then goes to the executor that the type lookup returns. After shutdown has stopped every pool
 * and the Timer, submissions return null, and the pool-size getters find no pool to read.
 */
package com.priritia.util.concurrent;

import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.RejectedExecutionHandler;
import edu.emory.mathcs.backport.java.util.concurrent.ScheduledExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.ScheduledFuture;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadFactory;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.TimeoutException;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 任务执行器表
 *
 *
 * FIXME: still use timer for repeat work.
 *
 */
public class WorkDistributor {

    /**
     * Declared before the singleton field so that it is already set when the constructor runs
     * during class initialization.
     */
    private static Logger log = LoggerFactory.getLogger(WorkDistributor.class);

    public static final int GENERAL_WORK_TYPE = 1;

    public static final int LONG_LIFE_WORK_TYPE = 2;

    /**
     * Read through ResourceUtilities with a default of 20; init raises any value below 2 to 2.
     */
    private static final int GENERAL_CORE_POOL_SIZE = ResourceUtilities.getResourceInt("priritia4", "GENERAL_CORE_POOL_SIZE", 20);

    /**
     * Defaults to the maximum size, which makes init pick the fixed-size branch unless a smaller
     * initial size is configured.
     */
    private static final int GENERAL_CORE_POOL_INITIAL_SIZE = ResourceUtilities.getResourceInt("priritia4", "GENERAL_CORE_POOL_INITIAL_SIZE", GENERAL_CORE_POOL_SIZE);

    /**
     * Free-heap threshold of 1,048,576 bytes that the rejection handler checks before it starts an
     * extra thread.
     */
    private static final long CHECK_MEMORY = (1024l * 1024l);

    /**
     * Must stay below the size constants: those are computed by method calls, so they are not
     * compile-time constants and would still read 0 if this field were initialized first. Creating
     * it also starts the Timer thread.
     */
    private static final WorkDistributor workDistributorSingleton = new WorkDistributor();

    /**
     * Maps an Integer work type to its ExecutorService; HashMap is not thread-safe, so every
     * access synchronizes on the map itself.
     */
    protected final Map executors;

    /**
     * Holds only the GENERAL_WORK_TYPE entry; it is guarded the same way as executors.
     */
    protected final Map scheduledExecutors;

    /**
     * Set once by shutdown; each submit method reads it first and returns null once it is true.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * One background thread runs every fixed-rate, fixed-delay and time-limited repeating task in
     * sequence.
     */
    private final Timer timer = new Timer();

    /**
     * Constructor.
     */
    protected WorkDistributor() {
        executors = new HashMap(2);
        scheduledExecutors = new HashMap(1);
        init();
    }

    /**
     * Get singleton instance of WorkDistributor.
     *
     * @return WorkDistributor
     */
    public static WorkDistributor getWorkDistributorSingleton() {
        return workDistributorSingleton;
    }

    private void init() {
        // Clamps both sizes to at least 2 and the core size to at most the maximum. For example,
        // an initial size of 5 and a maximum of 20 give the first branch: a 60-second keep-alive
        // and the custom rejection handler. Two equal sizes of 20 give the second branch with no
        // keep-alive.
        int poolCoreSize = GENERAL_CORE_POOL_INITIAL_SIZE;
        if (poolCoreSize < 2) {
            poolCoreSize = 2;
        }
        int poolSize = GENERAL_CORE_POOL_SIZE;
        if (poolSize < 2) {
            poolSize = 2;
        }
        if (poolCoreSize > poolSize) {
            poolCoreSize = poolSize;
        }
        synchronized (executors) {
            if (poolCoreSize < poolSize) {
                executors.put(new Integer(GENERAL_WORK_TYPE), new ThreadPoolExecutor(poolCoreSize, poolSize, 60000l, TimeUnit.MILLISECONDS, new SimpleBlockingQueue(poolCoreSize), new NamedThreadFactory("general-core"), new Priritia4RejectedExecutionHandler()));
            } else {
                executors.put(new Integer(GENERAL_WORK_TYPE), new ThreadPoolExecutor(poolCoreSize, poolSize, 0l, TimeUnit.MILLISECONDS, new SimpleBlockingQueue(), new NamedThreadFactory("general-core")));
            }
            executors.put(new Integer(LONG_LIFE_WORK_TYPE), Executors.newCachedThreadPool(new NamedThreadFactory("long-life")));
        }
        synchronized (scheduledExecutors) {
            // The scheduled pool gets half the general core size, so a core size of 20 gives 10
            // threads, 5 gives 2 and 2 gives 1.
            scheduledExecutors.put(new Integer(GENERAL_WORK_TYPE), Executors.newScheduledThreadPool(poolCoreSize / 2, new NamedThreadFactory("general-rate")));
        }
    }

    /**
     * do shutdown.
     */
    public void shutdown() {
        // compareAndSet lets only the first caller stop the pools; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            synchronized (executors) {
                for (Iterator it = executors.values().iterator(); it.hasNext();) {
                    ExecutorService es = (ExecutorService) it.next();
                    es.shutdownNow();
                    // Removing each entry empties the maps, so after shutdown both lookup methods
                    // return null.
                    it.remove();
                }
            }
            synchronized (scheduledExecutors) {
                for (Iterator it = scheduledExecutors.values().iterator(); it.hasNext();) {
                    ExecutorService es = (ExecutorService) it.next();
                    es.shutdownNow();
                    it.remove();
                }
            }
            synchronized (timer) {
                try {
                    // Cancelling the Timer discards every repeating task and ends its thread.
                    timer.cancel();
                } catch (Exception ex) {
                    log.error(ex);
                }
            }
        }
    }

    public boolean getShutdownStatus() {
        return closed.get();
    }

    /**
     * find Executor Service by type
     *
     * @param type
     * @return Executor Service
     */
    public ExecutorService findExecutorService(int type) {
        ExecutorService ex = null;
        Integer tmp;
        // An unknown type falls back to the general pool. For example, type 7 returns the same
        // executor as type 1.
        if (type == GENERAL_WORK_TYPE
                || type == LONG_LIFE_WORK_TYPE) {
            tmp = new Integer(type);
        } else {
            tmp = new Integer(GENERAL_WORK_TYPE);
        }
        synchronized (executors) {
            ex = (ExecutorService) executors.get(tmp);
        }
        return ex;
    }

    /**
     * find Executor Service by type
     *
     * @param type
     * @return Executor Service
     */
    public ScheduledExecutorService findScheduledExecutorService(int type) {
        ScheduledExecutorService ex = null;
        synchronized (scheduledExecutors) {
            // The type argument is not used; every caller gets the general scheduled pool.
            ex = (ScheduledExecutorService) scheduledExecutors.get(new Integer(GENERAL_WORK_TYPE));
        }
        return ex;
    }

    /**
     * Logs a warning and throws NullPointerException for null work. Callers run it after the
     * closed check, so after shutdown null work returns null instead of throwing.
     */
    private void checkWork(Object work) {
        if (work == null) {
            log.warn("work is empty!");
            throw new NullPointerException();
        }
    }

    /**
     * Do work async from specified work type
     *
     * @param type
     * @param work
     *
     * @return Future
     */
    public Future doWork(int type, java.lang.Runnable work) {
        if (closed.get()) {
            return null;
        }
        checkWork(work);
        ExecutorService executorService = findExecutorService(type);
        // RunTask catches every throwable from the work, so the returned Future completes normally
        // with a null result.
        RunTask task = new RunTask(work);
        return executorService.submit(task);
    }

    /**
     * Do work async from specified work type
     *
     * @param type
     * @param work
     *
     * @return Future
     */
    public Future doWork(int type, Callable work) {
        if (closed.get()) {
            return null;
        }
        checkWork(work);
        ExecutorService executorService = findExecutorService(type);
        // RunCallable rethrows Exceptions, so Future.get reports them as ExecutionException.
        RunCallable task = new RunCallable(work);
        return executorService.submit(task);
    }

    /**
     * Do work after a delay from specified work type.
     *
     * @param type
     * @param work
     * @param delay
     *
     * @return ScheduledFuture
     */
    public ScheduledFuture doWork(int type, java.lang.Runnable work, long delay) {
        if (closed.get()) {
            return null;
        }
        checkWork(work);
        ScheduledExecutorService executorService = findScheduledExecutorService(type);
        RunTask task = new RunTask(work);
        // The delay is in milliseconds and the type is ignored by the lookup.
        return executorService.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Do work periodically repeat for fixed rate
     *
     * @param type
     * @param work
     * @param initialDelay
     * @param period
     *
     * @return Future
     */
    public ScheduledFuture doWorkAtFixedRate(int type, java.lang.Runnable work, long initialDelay, long period) {
        if (closed.get()) {
            return null;
        }
        checkWork(work);
        try {
            PriritiaTimerTask task = new PriritiaTimerTask(work);
            // Runs on the shared Timer, not on a pool. Timer rejects a negative initialDelay or a
            // period that is not positive with IllegalArgumentException, which is logged with both
            // values and rethrown.
            timer.scheduleAtFixedRate(task, initialDelay, period);
            // The returned TimerTask doubles as the ScheduledFuture; its cancel(boolean) is the
            // way to stop the repetition.
            return task;
        } catch (java.lang.IllegalArgumentException ex) {
            log.error("initialDelay = " + initialDelay + "; period = " + period);
            throw ex;
        }
    }

    /**
     * Do work periodically repeat for fixed delay
     *
     * @param type
     * @param work
     * @param initialDelay
     * @param delay
     *
     * @return Future
     */
    public ScheduledFuture doWorkAtFixedDelay(int type, java.lang.Runnable work, long initialDelay, long delay) {
        if (closed.get()) {
            return null;
        }
        checkWork(work);
        try {
            PriritiaTimerTask task = new PriritiaTimerTask(work);
            // With Timer.schedule, each run is timed from when the previous run actually executed,
            // so a late run shifts all later ones.
            timer.schedule(task, initialDelay, delay);
            return task;
        } catch (java.lang.IllegalArgumentException ex) {
            log.error("initialDelay = " + initialDelay + "; delay = " + delay);
            throw ex;
        }
    }

    /**
     * 在 initialDelay 之后开始执行，并以 period 为周期循环执行 Runable, 在 runTime 之后停止执行
     *
     * @param type
     * @param work
     * @param initialDelay
     * @param period
     * @param runTime
     * @return ScheduledFuture
     */
    public ScheduledFuture doWorkAtFixedRate(int type, java.lang.Runnable work, long initialDelay, long period, long runTime) {
        if (closed.get()) {
            return null;
        }
        checkWork(work);
        final PriritiaTimerTask task = new PriritiaTimerTask(work);
        try {
            timer.scheduleAtFixedRate(task, initialDelay, period);
        } catch (java.lang.IllegalArgumentException ex) {
            log.error("initialDelay = " + initialDelay + "; delay = " + period);
            throw ex;
        }

        // The second task cancels the repeating task runTime milliseconds after this call, not
        // after initialDelay. For example, initialDelay 1000, period 500 and runTime 3000 give
        // runs near 1000, 1500, 2000 and 2500 ms, with one near 3000 depending on which task the
        // Timer runs first.
        java.util.TimerTask checkTask = new java.util.TimerTask() {

            public void run() {
                // Calls TimerTask.cancel() directly, which stops further runs but leaves the
                // cancelled flag unchanged.
                task.cancel();
            }
        };
        try {
            timer.schedule(checkTask, runTime);
        } catch (java.lang.IllegalArgumentException ex) {
            log.error("runTime = " + runTime);
            throw ex;
        }
        return task;
    }

    /**
     * An interrupt ends the sleep early and is logged only at debug level; Thread.sleep clears the
     * interrupt status when it throws.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            log.debug("", ex);
        }
    }

    public int getPoolSize(int type) {
        // Casts the looked-up executor, so this needs a live pool; after shutdown the lookup
        // returns null.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) findExecutorService(type);
        return pool.getPoolSize();
    }

    public int getActivePoolSize(int type) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) findExecutorService(type);
        return pool.getActiveCount();
    }

    public int getLargestPoolSize(int type) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) findExecutorService(type);
        return pool.getLargestPoolSize();
    }

    public int getQueueSize(int type) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) findExecutorService(type);
        return pool.getQueue().size();
    }

    /**
     * Returns 100 when the distributor is closed, when no pool is found or when reading the pool
     * throws. Otherwise it returns active threads as a rounded share of the maximum pool size; for
     * example, 7 active threads and a maximum of 20 give 35.
     */
    public int getActivePercentage(int type) {
        int ret = 100;
        try {
            if (closed.get()) {
                return ret;
            }
            ThreadPoolExecutor pool = (ThreadPoolExecutor) findExecutorService(type);
            if (null != pool) {
                int active = pool.getActiveCount();
                int max = pool.getMaximumPoolSize();
                ret = (int) Math.round((active * 100.0) / (max * 1.0));
            }
        } catch (Exception ex) {
            log.warn("", ex);
        }
        return ret;
    }

    /**
     * Adapts a TimerTask to ScheduledFuture so Timer-based scheduling can return the same type as
     * the pools. get returns null without waiting, isDone is always false and all instances
     * compare as equal.
     */
    private static class PriritiaTimerTask extends TimerTask implements ScheduledFuture {

        private final Runnable task;

        /**
         * Nothing assigns this field, so getDelay always converts 0.
         */
        private long delay = 0;

        private AtomicBoolean cancelled = new AtomicBoolean(false);

        public PriritiaTimerTask(Runnable work) {
            this.task = work;
        }

        public void run() {
            try {
                //If we are already cancelled, then there is no point running the rest of this.
                if (cancelled.get()) {
                    return;
                }
                //Run the task
                task.run();
            } catch (Exception e) {
                // Catching everything keeps a failing task from ending the Timer thread, which
                // would stop every other repeating task.
                log.error("=== Scheduled TimerTask error.", e);
            } catch (Throwable e1) {
                log.error("=== Scheduled TimerTask error2.", e1);
            }
        }

        public long getDelay(TimeUnit unit) {
            return unit.convert(delay, TimeUnit.MILLISECONDS);
        }

        public int compareTo(Object arg0) {
            return 0;
        }

        /**
         * mayInterruptIfRunning is ignored. The flag guards TimerTask.cancel() so it runs once,
         * and the method returns true for any cancelled task, including one cancelled earlier.
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (cancelled.compareAndSet(false, true)) {
                this.cancel(); //cancels the timer task - never gets run again.
            }
            return cancelled.get();
        }

        public Object get() throws InterruptedException, ExecutionException {
            return null;
        }

        public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return null;
        }

        public boolean isCancelled() {
            return cancelled.get();
        }

        public boolean isDone() {
            return false;
        }
    }

    public static class Priritia4RejectedExecutionHandler implements RejectedExecutionHandler {

        /**
         * Runs the rejected task in a new thread if more than CHECK_MEMORY bytes of memory are free;
         * otherwise the task is only logged and dropped.
         */
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            Runtime runtime = Runtime.getRuntime();
            if (runtime.freeMemory() > CHECK_MEMORY) {
                log.warn("******** Start a new thread to run task:" + r);
                // The extra thread is a plain Thread, so it bypasses the pool and its named thread
                // factory.
                Thread tmp = new Thread(r);
                tmp.start();
            } else {
                log.error("******** no more thread allocated for " + r);
            }
        }
    }

    public static class NamedThreadFactory implements ThreadFactory {

        /**
         * Per-factory counter starting at 1, giving names such as general-core-1 and
         * general-core-2.
         */
        private final AtomicInteger threadNum = new AtomicInteger(1);

        private String threadName;

        /**
         * constructor
         */
        public NamedThreadFactory(String name) {
            this.threadName = name;
        }

        /**
         * @see edu.emory.mathcs.backport.java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
         */
        public Thread newThread(Runnable r) {
            String name = threadName + "-" + threadNum.getAndIncrement();
            Thread ret = new Thread(r,name);
            // A new Thread inherits daemon status and priority from the thread that creates it, so
            // both are reset here. Threads from this factory are therefore non-daemon and run at
            // normal priority.
            if (ret.isDaemon()) {
                ret.setDaemon(false);
            }
            if (ret.getPriority() != Thread.NORM_PRIORITY) {
                ret.setPriority(Thread.NORM_PRIORITY);
            }
            return ret;
        }
    }

    /**
     * callable task for execution
     */
    private class RunCallable implements Callable {

        private Callable callable = null;

        public RunCallable(Callable callable) {
            this.callable = callable;
        }

        public Object call() throws Exception {
            Object ret = null;
            try {
                ret = callable.call();
            } catch (Exception e1) {
                log.error("=== doWork call error.", e1);
                // Exceptions are rethrown after logging, but an Error or other Throwable is only
                // logged and call returns null.
                throw e1;
            } catch (Throwable e1) {
                log.error("=== doWork call error2.", e1);
            }
            return ret;
        }
    }

    /**
     * runnable task for execution
     *
     *
     */
    private class RunTask implements Runnable {

        private Runnable runnable = null;

        /**
         * constructor
         *
         * @param runnable
         */
        public RunTask(Runnable runnable) {
            this.runnable = runnable;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {
            try {
                // Every throwable is logged and swallowed, so the pool never sees a failure from
                // the work.
                runnable.run();
            } catch (Exception e1) {
                log.error("=== doWork run error.", e1);
            } catch (Throwable e1) {
                log.error("=== doWork run error2.", e1);
            }
        }
    }

    public static void main(String[] args) {
        // Counts down from 100 as each demo task finishes, so reaching 0 means every submitted
        // task has run.
        final AtomicInteger counter = new AtomicInteger(100);
        for (int i = 0; i < 100; i++) {
            class _1Task implements Runnable {

                /**
                 * Captured when the task is built, so the printed gap up to now shows how long the
                 * task waited in the queue.
                 */
                long creationTime = System.currentTimeMillis();
                int value;

                public _1Task(int v) {
                    value = v;
                }

                public void run() {
                    System.out.println("creationTime=" + creationTime + "; now=" + System.currentTimeMillis() + "; value=" + value);
                    WorkDistributor.sleep(3000);
                    counter.decrementAndGet();
                }
            }
            Runnable t = new _1Task(i);
             System.out.println("submit task id:" + i);
            getWorkDistributorSingleton().doWork(GENERAL_WORK_TYPE, t);
        }
        // Polls once a second, logging the largest and active thread counts until every task has
        // finished.
        while (true) {
            log.info("Monotir LargestPoolSize:" + getWorkDistributorSingleton().getLargestPoolSize(GENERAL_WORK_TYPE) + ",pool size:" + WorkDistributor.getWorkDistributorSingleton().getActivePoolSize(GENERAL_WORK_TYPE));
            if (counter.get() == 0) {
                break;
            }
            WorkDistributor.sleep(1000);
        }
        // Needed to end the process, because the non-daemon pool threads and the Timer thread
        // would keep the JVM running.
        System.exit(0);
    }
}
