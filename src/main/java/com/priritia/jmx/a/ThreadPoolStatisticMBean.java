/*
 * Standard MBean interface whose seven getters become read-only attributes of both thread-pool
 * statistic beans.
 */
package com.priritia.jmx.a;

public interface ThreadPoolStatisticMBean
{

    public int getActiveCount();

    public int getCorePoolSize();

    public int getMaximumPoolSize();

    public int getPoolSize();

    public int getLargestPoolSize();

    public long getCompletedTaskCount();

    public long getTaskCount();

}
