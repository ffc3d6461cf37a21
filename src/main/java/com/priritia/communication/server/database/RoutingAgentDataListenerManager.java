/*
 * Records which routing agents listen for changes on another routing agent, in a
 * routingagentchangelistener table that uses a soft-delete flag. addPair resolves both ids through
 * the central server service and upserts a row with deleted = 0. removePair sets deleted = 1 on
 * the matching row, and getValues reads the listener id collection of the Routingagent loaded
 * through the database agent. Each method runs in its own session and transaction, and logs and
 * swallows any failure, so callers never receive an exception. One instance is created lazily and
 * shared.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.hibernate.Routingagent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * RoutingAgent allow multiple listeners and multiple centralservers can monitor loading information for a routingagent.
 * So, these monitorings and data storing informations must be stored in database and database is shared for all centralservers and routingagents.
 * This class provide APIs to store and query manually monitoring database.
 * 
 */
public class RoutingAgentDataListenerManager extends DataListenerManagerImpl
{
  private static DataListenerManager singleton = null;
  private static Logger log = LoggerFactory.getLogger( RoutingAgentDataListenerManager.class);

  /**
   * Every session opened by this manager comes from this database agent singleton.
   */
  private final DatabaseAgent dba = DatabaseAgentImpl.getDatabaseAgentSingleton();
  private final CentralserverService cs = CentralserverServiceImpl.getCentralserverServiceSingleton();

  /**
   * Get singleton object
   * 
   * @return The singleton object
   */
  public synchronized static DataListenerManager getDataListenerSingleton()
  {
    // Synchronized, so concurrent first calls create a single instance.
    if (singleton == null)
    {
      singleton = new RoutingAgentDataListenerManager();
    }

    return singleton;
  }

  protected RoutingAgentDataListenerManager()
  {}

  /**
   * If either routing agent cannot be found, the call silently does nothing.
   */
  public void addPair( Object routingagentid, Object listener)
  {
    Routingagent routingagent = cs.findRoutingagent( (RoutingAgentId)routingagentid);
    Routingagent listenerRA = cs.findRoutingagent( (RoutingAgentId)listener);
    // Nothing is stored unless both routing agents are known
    if (routingagent != null && listenerRA != null)
    {
      Transaction tx = null;
      Session session = this.dba.openSession();
      try
      {
        tx = session.beginTransaction();

        // When the insert collides on a unique key, ON DUPLICATE KEY UPDATE clears the deleted
        // flag instead. Adding a pair after removing it therefore revives the existing row rather
        // than failing.
        String sql = "INSERT INTO routingagentchangelistener (routingagentId, listenerRaId, deleted) VALUES (:routingagentId, :listenerRaId, 0) ON DUPLICATE KEY UPDATE deleted = 0";
        SQLQuery sqlQuery = session.createSQLQuery( sql);
        // Binds the ids taken from the looked-up entities, not the raw arguments.
        sqlQuery.setString( "routingagentId", routingagent.getRoutingagentId());
        sqlQuery.setString( "listenerRaId", listenerRA.getRoutingagentId());
        sqlQuery.executeUpdate();

        tx.commit();
      }
      catch (Exception e)
      {
        // Failures are only logged at warn level, so the caller cannot tell whether the pair was
        // stored.
        log.warn( "", e);
        if (tx != null)
          tx.rollback();
      }
      finally
      {
        this.dba.closeSession( session);
      }
    }
  }

  /**
   * Does not check that the agents exist. If no row matches, the update changes zero rows and
   * raises no error. A removed row is kept with deleted = 1.
   */
  public void removePair( Object routingagentid, Object listener)
  {
    Transaction tx = null;
    Session session = this.dba.openSession();
    try
    {
      tx = session.beginTransaction();

      String sql = "UPDATE routingagentchangelistener SET deleted = 1 WHERE routingagentId = :routingagentId AND listenerRaId = :listenerRaId";
      SQLQuery sqlQuery = session.createSQLQuery( sql);
      sqlQuery.setString( "routingagentId", ((RoutingAgentId)routingagentid).getName());
      sqlQuery.setString( "listenerRaId", ((RoutingAgentId)listener).getName());
      sqlQuery.executeUpdate();

      tx.commit();
    }
    catch (Exception e)
    {
      log.warn( "", e);
      if (tx != null)
        tx.rollback();
    }
    finally
    {
      this.dba.closeSession( session);
    }
  }

  public List getValues( Object routingagentid)
  {
    // Starts empty, so an unknown agent or a failed query both return an empty list.
    List listeners = new ArrayList( 0);
    Transaction tx = null;
    Session session = this.dba.openSession();
    try
    {
      tx = session.beginTransaction();

      // Uses the database agent's lookup within this session, so the listener collection is read
      // before the session closes.
      Routingagent routingagent = dba.findRoutingagentById( (RoutingAgentId)routingagentid, session);
      if ((routingagent != null) && !routingagent.getListeners().isEmpty())
      {
        for (Iterator iterator = routingagent.getListeners().iterator(); iterator.hasNext();)
        {
          String raId = (String)iterator.next();
          listeners.add( new RoutingAgentId( raId));
        }
      }
      tx.commit();
    }
    catch (Exception e)
    {
      log.warn( "", e);
      if (tx != null)
        tx.rollback();
    }
    finally
    {
      this.dba.closeSession( session);
    }
    return listeners;
  }
}
