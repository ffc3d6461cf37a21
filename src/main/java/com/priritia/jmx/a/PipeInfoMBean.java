/*
 * Standard MBean interface for PipeInfo. Every method is a getter, so all become read-only
 * attributes, and the unmatch list is recomputed, with a database query and pipe lookups, on each
 * read.
 */
package com.priritia.jmx.a;

public interface PipeInfoMBean
{

    public int getAlivePipes();

    public int getMaxPipes();

    public int getPipeSum();

    public long getReceivedBytes();

    public long getReceivedMessages();

    public long getSentBytes();

    public long getSentMessages();

    public long getOnlineCount();

    public long getOnlineListenerCount();

    public long getSumOnlineCount();

    public long getOfflineCount();

    public long getOfflineListenerCount();

    public long getSumOfflineCount();

    public int getClosePipesCount();

    public String[] getUnMatchIpWithRoutingMapAndDB();

}
