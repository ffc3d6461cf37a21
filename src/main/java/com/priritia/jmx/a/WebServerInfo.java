/*
 * Web server monitoring bean whose attributes all read or write static state held elsewhere. That
 * state covers the host name, discovery servlet counts and throttle limit, the scalability access
 * count, the logger level, database pool connection counts and the stop watch switch. The class
 * has no fields, so every instance sees and changes the same process-wide settings, and setter
 * writes take effect at once. JMXInitiatorServlet registers it as
 * priritia:type=WebServer,name=statistic.
 */
package com.priritia.jmx.a;

import com.priritia.communication.server.servlet.CentralServerDiscoveryServlet;
import com.priritia.communication.server.servlet.ScalabilityServlet;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.logger.PriritiaLogger;
import com.priritia.util.performance.StopWatch;

import lorlelin.db.connection.ConnectionPools;

public class WebServerInfo implements WebServerInfoMBean
{

    public String getName()
    {
        return CommunicationUtility.getLocalHostName();
    }

    public int getAccessCountPerSecond()
    {
        return CentralServerDiscoveryServlet.getAccessClientCount();
    }

    public int getRefusedClientCount()
    {
        return CentralServerDiscoveryServlet.getRefusedClientCount();
    }

    public int getRefusedClientCountPerSecond()
    {
        return CentralServerDiscoveryServlet.getRefusedClientCountPerSecond();
    }

    public int getScalabilityAccessCount()
    {
        return ScalabilityServlet.getScalabilityAccessCount();
    }

    /**
     * Paired with the getter, this makes MaxAccessesPerSecond a writable attribute. The value goes
     * straight to the servlet's static setter with no range check here.
     */
    public void setMaxAccessesPerSecond(int maxCount)
    {
        CentralServerDiscoveryServlet.setMaxAccessesPerSecond(maxCount);
    }

    public int getMaxAccessesPerSecond()
    {
        return CentralServerDiscoveryServlet.getMaxAccessesPerSecond();
    }

    /**
     * The level string is passed through unchecked; PriritiaLogger decides which values it
     * accepts.
     */
    public void setLogLevel(String level)
    {
        PriritiaLogger.setLevel(level);
    }

    public String getLogLevel()
    {
       return  PriritiaLogger.getLevel();
    }

    public int getDbActiveConnectionCount()
    {
        return ConnectionPools.getActiveConnectionCount();
    }

    public int getDbMaxConnectionCount()
    {
        return ConnectionPools.getMaxConnectionCount() ;
    }

    /**
     * With getEnableStopWatch, this forms the writable boolean attribute EnableStopWatch, which
     * switches stop watches for the whole process.
     */
    public void setEnableStopWatch(boolean flag)
    {
         StopWatch.setEnableStopWatch(flag);
    }
    public boolean getEnableStopWatch()
    {
        return StopWatch.getEnableStopWatch();
    }
}
