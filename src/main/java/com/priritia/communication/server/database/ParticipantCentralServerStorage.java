/*
 * Storage keyed by ParticipantId whose store and delete register or unregister the participant
 * through the central server service, ignoring the value. A query reads the participant's routing
 * agent from the database and returns its central server ids as RoutingAgentIds, and getCount
 * returns how many there are. DataStorageImpl.removePair uses that count to hold back the remove
 * notice while servers remain. The single instance is wired to ParticipantDataListenerManager when
 * it is built.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.hibernate.Participant;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

/** Stores and queries data for Participant-CentralServer relationship. */
public class ParticipantCentralServerStorage extends DataStorageImpl {
  private static DataStorage singleton = null;

  private static Logger log = LoggerFactory.getLogger(
      ParticipantCentralServerStorage.class);

  private static final boolean DEBUG = log.isDebugEnabled();

  private final DatabaseAgent dba = DatabaseAgentImpl
      .getDatabaseAgentSingleton();

  /**
   * Created lazily; the method lock keeps concurrent first calls from building two instances.
   */
  public static synchronized DataStorage getDataStorageSingleton() {
    if (singleton == null) {
      singleton = new ParticipantCentralServerStorage();
    }
    return singleton;
  }

  protected ParticipantCentralServerStorage() {
    setListenerManager(ParticipantDataListenerManager.getDataListenerSingleton());
  }

  protected boolean storePair(Object key, Object value) throws Exception {
    if (DEBUG) {
      log.debug("store pair");
    }
    // A key that is not a ParticipantId throws ClassCastException here, which addPair counts as a
    // failure and retries once.
    return cs.registerParticipant((ParticipantId) key);
  }

  protected boolean deletePair(Object key, Object value) throws Exception {
    if (DEBUG) {
      log.debug("del pair");
    }
    return cs.unregisterParticipant((ParticipantId) key);
  }

  /**
   * Errors are logged and rolled back rather than thrown, so a failure yields an empty or partly
   * filled list.
   */
  protected List queryData(Object key) throws Exception {
    if (DEBUG) {
      log.debug("query");
    }
    List serverRaIds = new ArrayList();

    Transaction tx = null;
    Session session = dba.openSession();
    try {
      tx = session.beginTransaction();
      ParticipantId pId = (ParticipantId) key;
      Participant participant = dba.findParticipant(pId, session);
      // An unknown participant, or one with no routing agent, gives an empty list.
      if (participant == null) {
        if (DEBUG) {
          log.debug("no participant found: " + key);
        }
      } else {

        if (participant.getRoutingagent() != null) {

          for (Iterator iterator = participant.getRoutingagent().
               getCentralserverIds().iterator(); iterator.hasNext(); ) {
            String centralserverId = (String) iterator.next();
            serverRaIds.add(new RoutingAgentId(centralserverId));
          }
        }
      }

      tx.commit();
    } catch (Exception e) {
      log.error("", e);
      if (tx != null) {
        tx.rollback();
      }
    } finally {
      dba.closeSession(session);
    }

    return serverRaIds;
  }

  public int getCount(Object key) throws Exception {
    if (DEBUG) {
      log.debug("count");
    }
    int count = 0;
    Transaction tx = null;
    Session session = dba.openSession();
    try {
      tx = session.beginTransaction();
      ParticipantId pId = (ParticipantId) key;
      // Loads the participant by its name as primary key through the session, instead of going
      // through findParticipant.
      Participant participant = (Participant) session.get(Participant.class,
          pId.getName());
      if (participant != null &&
          participant.getRoutingagent() != null) {
        // e.g. two central server ids give 2, and removePair then returns without notifying; any
        // error leaves the count at 0, which lets the notice go out.
        count = participant.getRoutingagent().getCentralserverIds().size();
      }

      tx.commit();

    } catch (Exception e) {
      log.error("", e);
      if (tx != null) {
        tx.rollback();
      }
    } finally {
      dba.closeSession(session);
    }
    return count;
  }
}
