package com.priritia.communication.server.database;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.hibernate.Participant;
import com.priritia.communication.server.database.hibernate.Routingagent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * 
 * Implement data storage for routing agent and participant pairs.
 * Specially, we need to use this storage carefully since it always updates load information in single transaction too.
 * APIs like delete() and queryData() also access to centralserver database to garantee the update of load information of participants and routingagents.
 */
public class RoutingAgentParticipantStorage extends DataStorageImpl
{
  private static DatabaseAgent dba = DatabaseAgentImpl.getDatabaseAgentSingleton();
  private static DataStorage singleton = null;
  private static Logger log = LoggerFactory.getLogger( RoutingAgentParticipantStorage.class);

  /**
   * Get singleton object
   * 
   * @return The singleton object
   */
  public synchronized static DataStorage getDataStorageSingleton()
  {
    if (singleton == null)
    {
      singleton = new RoutingAgentParticipantStorage();
    }

    return singleton;
  }

  protected RoutingAgentParticipantStorage()
  {
    // Passes null, so this storage has no listener manager.
    setListenerManager( null);
  }

  /**
   * cs.register() is the only write. super.store() is not called, and the result is returned as it
   * is.
   */
  protected boolean storePair( Object routingagentId, Object participantid) throws Exception
  {
    // register() API also update laoding for participants and central servers.
    return cs.register( (ParticipantId)participantid, (RoutingAgentId)routingagentId);
  }

  /**
   * The routing agent is unregistered first and its result is ignored. Only the participant result
   * decides the return value.
   */
  protected boolean deletePair( Object routingagentId, Object participantid) throws Exception
  {
    // unregister() API also update laoding for participants and central servers.
    cs.unregisterRoutingagent( (RoutingAgentId)routingagentId);
    return cs.unregisterParticipant( (ParticipantId)participantid);
  }

  /**
   * An unknown routing agent is logged as an error and gives an empty list. Other failures are
   * logged and swallowed too, so the caller cannot tell them apart from an empty agent.
   */
  protected List queryData( Object routingagentId) throws Exception
  {
    List participantIds = new ArrayList();
    Transaction tx = null;
    Session session = dba.openSession();

    try
    {
      tx = session.beginTransaction();
      RoutingAgentId raId = (RoutingAgentId)routingagentId;

      Routingagent routingagent = dba.findRoutingagentById( raId, session);
      if (routingagent == null)
      {
        log.error( "Can not find routingagentId(" + routingagentId + ")");
      }
      else
      {
        for( Iterator iter = routingagent.getParticipants().iterator(); iter.hasNext();)
        {
          Participant participant = (Participant)iter.next();
          // Each Participant row is converted with toParticipantId().
          participantIds.add( participant.toParticipantId());
        }
      }

      tx.commit();
    }
    catch (Exception e)
    {
      log.error( routingagentId, e);

      if (tx != null)
        tx.rollback();
    }
    finally
    {
      dba.closeSession( session);
    }

    return participantIds;
  }
}
