/*
 * JMX view of the relay queue state of the server routing agent. The agent is fetched lazily under
 * the instance lock on the first attribute read, not at construction, so the bean can be created
 * before the factory has an agent. Each getter delegates without caching values.
 */
package com.priritia.jmx.a;

import com.priritia.communication.server.ServerRoutingAgent;
import com.priritia.communication.util.InternalCommunicationFactory;

public class RoutingAgentInfo implements RoutingAgentInfoMBean
{
    private ServerRoutingAgent serverRoutingAgent;

    private synchronized ServerRoutingAgent getServerRoutingAgent()
    {
        if(serverRoutingAgent == null)
        {
            serverRoutingAgent = (ServerRoutingAgent) InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
        }
        return serverRoutingAgent;
    }

    public int getRelayQueueSize()
    {
        return getServerRoutingAgent().getRelayQueueStatSize();
    }

    public int getMaxRelayQueueSize()
    {
        return getServerRoutingAgent().getRelayQueueStatMaxSize();
    }

    public String getRelayServerInfo()
    {
        return getServerRoutingAgent().getRelayServerInfo();
    }
}
