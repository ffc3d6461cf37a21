package com.priritia.jmx.db;

import com.priritia.communication.server.database.hibernate.Centralserver;

import java.util.List;
import java.util.Set;

/**
 * The database reads and writes that the monitoring MBeans make on central server records.
 */
public interface JMXManagedDB
{
    /** Every registered central server. */
    public List getCentralServers();

    /** The central server of that routing agent id, or null. */
    public Centralserver getCentralserver(String routingagentId);

    public void updateCentralServer(Centralserver centralserver);

    /** The ids (strings) of the routing agents that the database links to that central server. */
    public Set getRoutingFromCentralServer(String routingagentId);
}
