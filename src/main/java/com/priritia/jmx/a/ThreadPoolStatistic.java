/*
 * Read-only JMX view of one WorkDistributor thread pool, selected by a work type fixed at
 * construction. Every getter calls getThreadPoolExecutor afresh, so values are live, and a pool
 * replaced in the distributor is picked up. Subclasses change which pool is read by overriding
 * that one method, as ScheduledThreadPoolStatistic does.
 */
package com.priritia.jmx.a;

import com.priritia.util.concurrent.WorkDistributor;

import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolStatistic implements ThreadPoolStatisticMBean
{

    /**
     * Protected and final so subclasses can use the same work type in their own lookup.
     */
    protected final int workType;

    public ThreadPoolStatistic(int workType)
    {
        this.workType = workType;
    }

    protected ThreadPoolExecutor getThreadPoolExecutor()
    {
        // A null result makes every getter throw NullPointerException; an executor of another type
        // makes this cast throw ClassCastException.
        return (ThreadPoolExecutor) WorkDistributor.
                                                getWorkDistributorSingleton()
                                                .findExecutorService(this.workType);
    }

    public int getActiveCount()
    {
        return getThreadPoolExecutor().getActiveCount();
    }

    public int getCorePoolSize()
    {
        return getThreadPoolExecutor().getCorePoolSize();
    }

    public int getLargestPoolSize()
    {
        return getThreadPoolExecutor().getLargestPoolSize();
    }

    public int getMaximumPoolSize()
    {
        return getThreadPoolExecutor().getMaximumPoolSize();
    }

    public int getPoolSize()
    {
        return getThreadPoolExecutor().getPoolSize();
    }

    public long getCompletedTaskCount()
    {
        return getThreadPoolExecutor().getCompletedTaskCount();
    }

    public long getTaskCount()
    {
        return getThreadPoolExecutor().getTaskCount();
    }
}
