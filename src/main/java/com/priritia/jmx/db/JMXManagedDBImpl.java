package com.priritia.jmx.db;

import com.priritia.communication.server.database.CentralserverService;
import com.priritia.communication.server.database.CentralserverServiceImpl;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.Centralserver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

/**
 * JMXManagedDB over the central server service and the database agent (one instance).
 */
public class JMXManagedDBImpl implements JMXManagedDB
{
    private static JMXManagedDBImpl singleton;

    public static synchronized JMXManagedDB getJMXManagedDBSingleton()
    {
        if (singleton == null)
        {
            singleton = new JMXManagedDBImpl();
        }
        return singleton;
    }

    private JMXManagedDBImpl()
    {
    }

    private CentralserverService getService()
    {
        return CentralserverServiceImpl.getCentralserverServiceSingleton();
    }

    private DatabaseAgent getDatabaseAgent()
    {
        return DatabaseAgentImpl.getDatabaseAgentSingleton();
    }

    public List getCentralServers()
    {
        return getService().getAllCentralservers();
    }

    public Centralserver getCentralserver(String routingagentId)
    {
        return getService().get(routingagentId);
    }

    public void updateCentralServer(Centralserver centralserver)
    {
        getDatabaseAgent().updateCentralServer(centralserver);
    }

    public Set getRoutingFromCentralServer(String routingagentId)
    {
        Session session = getDatabaseAgent().openSession();
        try
        {
            return new HashSet(session.createQuery(
                    "select raId from Centralserver cs inner join cs.routingagentIds raId where cs.routingagentId = ?")
                    .setString(0, routingagentId).list());
        } finally
        {
            getDatabaseAgent().closeSession(session);
        }
    }
}
