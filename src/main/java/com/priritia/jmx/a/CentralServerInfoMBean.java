/*
 * Standard MBean interface for CentralServerInfo. A getter with a matching setter is a writable
 * attribute; routing agent id, pipe type, current load, last update and active are read-only. The
 * change methods are operations invoked from a console.
 */
package com.priritia.jmx.a;

import java.util.Date;

public interface CentralServerInfoMBean
{
    public String getRoutingAgentId();

    public String getHostName();

    public void setHostName(String hostName);

    public String getInitString();

    public void setInitString(String initString);

    public void changeInitString(String initString);

    public int getPipeType();

    public int getCurrentLoad();

    public int getMaxLoad();

    public void setMaxLoad(int maxLoad);

    public void changeMaxLoad(int maxLoad);

    public Date getLastUpdate();

    public int getActive();

    public void changeActive(int active);
}
