/*
 * Contract for central-server records: a lifecycle (open, startCentralServer, keepAlive, close),
 * registration and unregistration of participants and routing agents, lookups between them,
 * presence checks against both the store and a cache, and clearing of the database or the cache.
 * Lists are raw, so their element types are not fixed by this interface.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.communication.server.database.hibernate.Participant;
import com.priritia.communication.server.database.hibernate.Routingagent;

import java.util.List;

public interface CentralserverService
{
  public abstract Centralserver get(String id);
  
  public abstract Centralserver getLocalCentralserver();
  
  /**
   * The two Longs, the Integer, the String array and the flag are passed through with no meaning
   * fixed here.
   */
  public abstract String getQueryString(String query, Long first, Long second, Integer number, String[] values, boolean flag);
  
  public abstract void keepAlive();
  
  /**
   * Declared to throw any Exception, so every caller must handle or rethrow it.
   */
  public abstract Centralserver open()
    throws Exception;
  
  public abstract void startCentralServer();
  
  public abstract void close();
  
  public abstract void updateCurrentLoad(int load);
  
  /**
   * Registration methods report their outcome as a boolean rather than by throwing.
   */
  public abstract boolean register(ParticipantId participantId, RoutingAgentId routingAgentId);
  
  public abstract boolean registerRoutingagent(RoutingAgentId routingAgentId);
  
  public abstract boolean unregisterRoutingagent(RoutingAgentId routingAgentId);
  
  public abstract boolean registerParticipant(ParticipantId participantId);
  
  public abstract boolean unregisterParticipant(ParticipantId participantId);
  
  public abstract Participant findParticipant(ParticipantId participantId);
  
  /**
   * Takes the routing agent id as a String, unlike most methods here, which take a RoutingAgentId.
   */
  public abstract Centralserver findCentralserverByRoutingAgentId(String routingAgentId);
  
  public abstract List getParticipantsByRoutingAgentId(RoutingAgentId routingAgentId);
  
  public abstract Routingagent findRoutingagent(RoutingAgentId routingAgentId);
  
  public abstract List findCentralserversByClientRoutingAgentId(RoutingAgentId routingAgentId);
  
  /**
   * Paired with the isPresentInCache overloads, so a caller can check presence with or without the
   * cache.
   */
  public abstract boolean isPresent(ParticipantId participantId);
  
  public abstract boolean isPresent(RoutingAgentId routingAgentId);
  
  public abstract boolean isPresentInCache(ParticipantId participantId);
  
  public abstract boolean isPresentInCache(RoutingAgentId routingAgentId);
  
  public abstract void cleanDatabase();
  
  public abstract List getAllAliveCentralservers();
  
  public abstract List getAllCentralservers();
  
  public abstract Centralserver getAliveCentralserver(String id);
  
  public abstract Centralserver getCentralserverByRoutingAgentId(String routingAgentId);
  
  public abstract void clearCache();
}
