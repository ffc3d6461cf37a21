/*
 * Exposes six authentication and authorization counters as read-only JMX attributes. Each getter
 * asks StatisticUtils.getAliveCount for a fixed key on every read, so this class stores no values.
 * JMXInitiatorServlet registers it as priritia:type=authorization,name=statistic.
 */
package com.priritia.jmx.a;

import com.priritia.communication.util.StatisticUtils;

public class AuthStatistic implements AuthStatisticMBean
{

    public long getAuthenticationFailed()
    {
        return StatisticUtils.getAliveCount("authentication-failed");
    }

    public long getAuthenticationSuccess()
    {
        return StatisticUtils.getAliveCount("authentication-success");
    }

    public long getAuthorizationQueryFailed()
    {
        return StatisticUtils.getAliveCount("authorization-query-failed");
    }

    public long getAuthorizationQuerySuccess()
    {
        return StatisticUtils.getAliveCount("authorization-query-success");
    }

    public long getAuthorizationUpdateFailed()
    {
        return StatisticUtils.getAliveCount("authorization-update-failed");
    }

    public long getAuthorizationUpdateSuccess()
    {
        return StatisticUtils.getAliveCount("authorization-update-success");
    }

}
