/*
 * Standard MBean interface: each getter becomes a read-only attribute of AuthStatistic, and the
 * order of declarations does not matter.
 */
package com.priritia.jmx.a;

public interface AuthStatisticMBean
{

    public long getAuthorizationQuerySuccess();

    public long getAuthorizationQueryFailed();

    public long getAuthorizationUpdateSuccess();

    public long getAuthorizationUpdateFailed();

    public long getAuthenticationSuccess();

    public long getAuthenticationFailed();
}
