/*
 * Declares only getters, so RoutingAgentInfo exposes three read-only attributes.
 */
package com.priritia.jmx.a;

public interface RoutingAgentInfoMBean
{

    public int getRelayQueueSize();

    public int getMaxRelayQueueSize();

    public String getRelayServerInfo();

}
