/*
 * Reuses every ThreadPoolStatistic getter but overrides the lookup to read WorkDistributor's
 * scheduled executor for the stored work type.
 */
package com.priritia.jmx.a;

import com.priritia.util.concurrent.WorkDistributor;

import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;

public class ScheduledThreadPoolStatistic extends ThreadPoolStatistic
{
    public ScheduledThreadPoolStatistic()
    {
        super(1);
    }

    /**
     * The executor is looked up afresh on every attribute read; an executor that is not a
     * ThreadPoolExecutor makes the cast fail.
     */
    protected ThreadPoolExecutor getThreadPoolExecutor()
    {
        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) WorkDistributor.
                                                getWorkDistributorSingleton()
                                                .findScheduledExecutorService(this.workType);

        return threadPoolExecutor;
    }

}
