/*
 * Keeps the pairing of a routing agent with the central servers it is attached to, and keeps load
 * counts in step with it. A pair is written through the superclass only after the service call
 * that registers the routing agent succeeds, and removed only after unregistration succeeds. Reads
 * go straight to the database: queryData and getCount each open a session from the shared database
 * agent, load the Routingagent row by its name inside a transaction, and read its central server
 * id collection. One instance is created lazily and shared, and building it links it to the
 * routing-agent listener manager singleton.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.hibernate.Routingagent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Implement DataStorage object for storring single routing agent pair in database.
 * Specially, this class implement APIs to garantee the correct update of load information
 * relevent with storring routing agent pairs also.
 * 
 */
public class RoutingAgentCentralServerStorage extends DataStorageImpl
{
  private static Logger log = LoggerFactory.getLogger( RoutingAgentCentralServerStorage.class);
  /**
   * Read once when the class loads, so later changes to the logger level do not turn the debug
   * calls here on or off.
   */
  private final static boolean DEBUG = log.isDebugEnabled();

  /**
   * Set on the first call to getDataStorageSingleton and reused after that.
   */
  private static DataStorage singleton = null;
  private final DatabaseAgent dba = DatabaseAgentImpl.getDatabaseAgentSingleton();

  /**
   * Get singleton object
   * 
   * @return The singleton object
   */
  public synchronized static DataStorage getDataStorageSingleton()
  {
    // The check runs inside a synchronized static method, so concurrent first calls still create
    // only one instance.
    if (singleton == null)
      singleton = new RoutingAgentCentralServerStorage();

    return singleton;
  }

  protected RoutingAgentCentralServerStorage()
  {
    // Protected, so outside this package and its subclasses the instance is only reached through
    // getDataStorageSingleton.
    setListenerManager( RoutingAgentDataListenerManager.getDataListenerSingleton());
  }

  /**
   * Both arguments must be RoutingAgentId values, or the casts throw ClassCastException. When
   * registration returns false, nothing is stored and false is returned.
   */
  protected boolean storePair( Object routingAgentId, Object serverId) throws Exception
  {
    // register() API will increase loading.
    boolean result = cs.registerRoutingagent( (RoutingAgentId)routingAgentId);

    // Only store pair if increase loading successfully
    if( result)
      super.store( routingAgentId, serverId);

    return result;
  }

  /**
   * Mirrors storePair. When unregistration returns false, the stored pair is left in place and
   * false is returned.
   */
  protected boolean deletePair( Object routingAgentId, Object serverId) throws Exception
  {
    // unregister() API will decrease loading.
    boolean result = cs.unregisterRoutingagent( (RoutingAgentId)routingAgentId);

    // Only delete pair if decrease loading successfully
    if( result)
      super.remove( routingAgentId, serverId);

    return result;
  }

  /**
   * Wraps each central server id of the routing agent in a RoutingAgentId; for example, ids "A"
   * and "B" give a list of two. An agent with no row gives an empty list.
   */
  protected List queryData( Object routingAgentId) throws Exception
  {
    List serverRaIds = new ArrayList();
    Transaction tx = null;
    Session session = this.dba.openSession();

    try
    {
      tx = session.beginTransaction();
      RoutingAgentId rid = (RoutingAgentId)routingAgentId;
      // Looks the row up by the agent's name. Hibernate's get returns null when no row has that
      // key.
      Routingagent routingagent = (Routingagent)session.get( Routingagent.class, rid.getName());
      if( routingagent == null)
      {
        if( DEBUG) log.debug( rid + " is Null in database.");
      }
      else
      {
        for( Iterator iterator = routingagent.getCentralserverIds().iterator(); iterator.hasNext();)
        {
          String serverId = (String)iterator.next();
          serverRaIds.add( new RoutingAgentId( serverId));
        }
      }
      tx.commit();
    }
    catch (Exception e)
    {
      if (tx != null)
        tx.rollback();

      // Rethrows after the rollback, so the caller sees the failure, while finally still closes
      // the session.
      throw e;
    }
    finally
    {
      this.dba.closeSession( session);
    }

    return serverRaIds;
  }

  /**
   * Unlike queryData, errors are logged and swallowed here. A result of 0 can mean there is no
   * row, no servers, or a failed query.
   */
  public int getCount( Object routingAgentId) throws Exception
  {
    if( DEBUG) log.debug( "count");

    int count = 0;
    Transaction tx = null;
    Session session = dba.openSession();

    try
    {
      tx = session.beginTransaction();
      RoutingAgentId rid = (RoutingAgentId)routingAgentId;
      Routingagent routingagent = (Routingagent)session.get( Routingagent.class, rid.getName());
      if( routingagent != null)
      {
        count = routingagent.getCentralserverIds().size();
      }
      tx.commit();
    }
    catch (Exception e)
    {
      log.error( "", e);

      if (tx != null)
        tx.rollback();
    }
    finally
    {
      dba.closeSession( session);
    }

    return count;
  }
}
