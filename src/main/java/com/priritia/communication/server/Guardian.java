package com.priritia.communication.server;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;

import java.util.List;

/**
 * Guardian coordinates activities among top tier super nodes
 * 
 */
public interface Guardian {

    /**
     * ConnectionServer calls this only when the EnableGuardian resource is true. GuardianImpl uses
     * it to register itself for pipe events and to start its keep-alive loop, so none of the
     * pipe-driven bookkeeping happens before it is called.
     */
    void start();

    
    /**
     * a RoutingAgentId send out a presence export subscription request
     * so add it to the guardian delegate's subscription list.
     * and notify the rid if the pid was in this guardian's BST
     */
    void addPresenceSubscription(RoutingAgentId sourceRid,
            ParticipantId interestingPid);

    /**
     * a RoutingAgentId cancels a presence export subscription
     * so remove it from the guardian delegate's subscription list.
     */
    void removePresenceSubscription(RoutingAgentId sourceRid,
            ParticipantId interestingPid);

    /**
     * check if this user is in this guardian's BST
     */
    boolean isPresent(ParticipantId participantId);

    /**
     * if there is someone other who is interested in the participantId
     * publish this message to them.
     */
    void handleParticipantRegistered(RoutingAgentId rid,
            List participantIds);

    /**
     * if there is someone other who is interested in the participantId
     * publish this message to them.
     */
    void handleParticipantRegistered(RoutingAgentId rid,
            ParticipantId participantId);

    /**
     * if there is someone other who is interested in the participantId
     * publish this message to them.
     */
    void handleParticipantUnRegistered(RoutingAgentId rid,
            List participantIds);

    /**
     * if there is someone other who is interested in the participantId
     * publish this message to them.
     */
    void handleParticipantUnRegistered(RoutingAgentId rid,
            ParticipantId participantId);
}
