/*
 * JMX view of one central server row that caches a Centralserver object and reloads it from
 * JMXManagedDB at most once per DELAY. Only getCurrentLoad, getLastUpdate and getActive trigger
 * update; the other getters return the cached fields. Every set and change method edits the cached
 * object and then persists the whole object through updateCentralServer. In standard MBean terms,
 * set methods are attribute writes and change methods are operations.
 */
package com.priritia.jmx.a;

import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.jmx.db.JMXManagedDB;
import com.priritia.jmx.db.JMXManagedDBImpl;

import java.util.Date;

public class CentralServerInfo implements CentralServerInfoMBean
{
    public static final long DELAY = 1000; //1 second.

    private Centralserver server;

    private JMXManagedDB jmxManagedDB = JMXManagedDBImpl.getJMXManagedDBSingleton();

    /**
     * Starts at construction time, so reads within the first second return the row passed to the
     * constructor.
     */
    private long lastUpdate = System.currentTimeMillis();

    public CentralServerInfo(Centralserver server)
    {
        this.server = server;
    }

    public void update()
    {
        long now = System.currentTimeMillis();
        // The time check and the reload both happen under the lock, so concurrent readers trigger
        // at most one database query per interval. For example, with lastUpdate at 10000, a read
        // at 10500 is skipped, while a read at 11000 reloads and sets lastUpdate to 11000.
        synchronized (this)
        {
            if (now - this.lastUpdate >= CentralServerInfo.DELAY)
            {
                Centralserver server = this.jmxManagedDB.getCentralserver(this.server
                                                                                  .getRoutingagentId());
                // When the lookup returns null, the cached row is kept but lastUpdate still
                // advances, so the next reload waits another full DELAY.
                if (server != null)
                {
                    this.server = server;
                }

                this.lastUpdate = now;
            }
        }
    }


    public String getRoutingAgentId()
    {
        return this.server.getRoutingagentId();
    }

    public String getHostName()
    {
        return this.server.getHostName();
    }

    public String getInitString()
    {
        return this.server.getInitString();
    }

    public int getPipeType()
    {
        return this.server.getPipeType();
    }

    public int getCurrentLoad()
    {
        update();
        return this.server.getCurrentLoad();
    }

    public int getMaxLoad()
    {
        return this.server.getMaxLoad();
    }

    public Date getLastUpdate()
    {
        update();
        return this.server.getLastUpdate();
    }

    public int getActive()
    {
        update();
        return this.server.getActive();
    }


    /**
     * The whole cached row is written, so fields refreshed by the last update are written back
     * together with the new host name.
     */
    public void setHostName(String hostName)
    {
        this.server.setHostName(hostName);
        this.jmxManagedDB.updateCentralServer(this.server);
    }

    public void setInitString(String initString)
    {
        this.server.setInitString(initString);
        this.jmxManagedDB.updateCentralServer(this.server);
    }

    public void setMaxLoad(int maxLoad)
    {
        this.server.setMaxLoad(maxLoad);
        this.jmxManagedDB.updateCentralServer(this.server);
    }

    public void changeActive(int active)
    {
        this.server.setActive(active);
        this.jmxManagedDB.updateCentralServer(this.server);
    }

    /**
     * Does the same as setInitString, but is exposed as an operation rather than an attribute
     * write.
     */
    public void changeInitString(String initString)
    {
        this.server.setInitString(initString);
        this.jmxManagedDB.updateCentralServer(this.server);
    }

    public void changeMaxLoad(int maxLoad)
    {
        this.server.setMaxLoad(maxLoad);
        this.jmxManagedDB.updateCentralServer(this.server);
    }

}
