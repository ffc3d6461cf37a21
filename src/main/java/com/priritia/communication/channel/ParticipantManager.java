package com.priritia.communication.channel;

import com.priritia.communication.LocalParticipant;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.pipe.PipeState;
import com.priritia.communication.security.Authentication;

import java.util.List;

/**
 * This interface provides the abstraction layer for handling participants and how they connect to each other.
 */
public interface ParticipantManager
{
    
    /**
     * Interface fields are implicitly public, static and final. These literals are compile-time
     * constants that are inlined into callers, so changing a value requires recompiling every
     * user.
     */
    public final String PARTICIPANT_SYSTEM_MESSAGE_REQUEST_TYPE = "PartSystemMessageRequestType";

    /**
     * Request codes. Keep the three values distinct so that no code stands for two requests.
     */
    public final int REQUEST_SYSTEM_MESSAGE_REGISTER_PARTICIPANT = 1;

    public final int REQUEST_SYSTEM_MESSAGE_LIST_PARTICIPANT_ROUTINGAGENT_MAP = 2;
    
    public static final int REQUEST_SYSTEM_MESSAGE_UNREGISTER_PARTICIPANT = 3;
    
    /**
     * Connection-kind codes 1 to 6. They reuse values of the request codes above, so a number has
     * meaning only within its own group.
     */
    public static final int TYPE_ACTIVE_CONNECTION_HTTP_RELAY = 1;
    public static final int TYPE_ACTIVE_CONNECTION_TCP_RELAY = 2;
    public static final int TYPE_ACTIVE_CONNECTION_UDP_LAN = 3;
    public static final int TYPE_ACTIVE_CONNECTION_UDP_WAN = 4;
    public static final int TYPE_ACTIVE_CONNECTION_TCP_LAN = 5;
    public static final int TYPE_ACTIVE_CONNECTION_TCP_WAN = 6;

    /**
     * Registers a participant for the given client device item.
     * @param deviceItem The client device item which the owner of this participant whishes to register.
     * @param auth the participant's current authentication.
     * @throws Exception
     */
    void registerParticipant(ClientDeviceItem deviceItem, Authentication auth) throws Exception;
    
    /**
     * Registers the participant against the Central Server, and if available also any directory servers that have been
     * defined in the system. 
     * @param participant The participant to register.
     */
    void registerParticipant(LocalParticipant participant);
    
    /**
     * Registers a list of participants against the Central Server, and if available also any directory servers that 
     * have been defined in the system.
     * @param list The list of local participants to register.
     */
    void registerParticipants(List list);

    /**
     * This will remove a participant from the central server and any directory servers that were registered against.
     */
    void unRegisterParticipant(LocalParticipant participant);
    
    /**
     * This will remove a list of participants from the central server and any directory servers that were registered 
     * against.
     */
    void unRegisterParticipants(List participantList);

    /**
     * This method will try and retrieve a list of RoutingAgentId for the given participants.
     * @param participantList the list of participants you wish to look for.
     * @return the list of RoutingAgentId for the participant.
     */
    List getRoutingAgentIds(List participantList) throws Exception;
    
    /**
     * This method will return the routing agent address for a given device.
     * @param partId the participantId of the desired device.
     * @return the RoutingAgendId of the desired device.
     */
    RoutingAgentId getRoutingAgentId(ParticipantId partId) throws Exception;

    /**
     * Returns the routing agent id of the Central Server for this participant Manager.
     */
    RoutingAgentId getCentalServerRoutingAgentId();

    /**
     * Returns the participant id of the Central Server object that this participant manager is connected to.
     */
    ParticipantId getCentalServerParticipantId();

    /**
     * Retrieves a participant's node connection information.
     * 
     * @param participantId the participant's id who's node connection information we want.
     * @return the participant's node connection information.
     */
    ConnectionInfo getNodeConnectionInformation(ParticipantId participantId) throws Exception;
    
    /**
     * These four lookups return plain ints and are declared to throw Exception, so each caller
     * must catch or propagate it.
     */
    int getActiveConnectionType(ParticipantId participantId) throws Exception;
    
    int getActiveConnectionSpeed(ParticipantId participantId) throws Exception;

    int getActiveSendSpeed(ParticipantId participantId) throws Exception;

    int getActiveReceiveSpeed(ParticipantId participantId) throws Exception;
    
    /**
     * Removes the participant from the cache.
     * 
     * @return the RoutingAgentId that was associated with this participant, or null if there was none.
     */
    RoutingAgentId removeParticipantFromCache(ParticipantId participantId);

    /**
     * This method should be used to remove a RoutingAgentId from the cache and then return the ParticipantId that was
     * associated with it. 
     * 
     * @return the associated ParticipantId with this key.
     */
    ParticipantId removeRoutingAgentIdFromCache(RoutingAgentId routingAgentId);

    /**
     * This method returns the current pipes related to a participant and the status of those pipes.
     * @param participantId the participant's participantId that has pipes.
     * @return an empty PipeState object, if none exists or a PipeState object with the current pipes in it.
     */
    PipeState getCurrentPipes(ParticipantId participantId);
    
    /**
     * Closes all currently open pipes to the participant provided.
     * @param participantId the id of the participant you wish to close open pipes to.
     */
    void closeCurrentPipes(ParticipantId participantId) throws Exception;

    /**
     * Returns all of the participants that have been loaded onto this system.
     * @return List of all participants on this system.
     */
    List getLocalRegisteredParticipants();
    
    /**
     * Adds a change of participant connection change listener.
     * 
     * @param connectionInfoListener
     */
    void addConnectionTypeChangeListener(ConnectionTypeChangeListener connectionInfoListener);

    /**
     * Removes the connection type change listener.
     * 
     * @param connectionInfoListener
     */
    void removeConnectionTypeChangeListener(ConnectionTypeChangeListener connectionInfoListener);
    
    /**
     * Finds out whether the specified routingagent is online or not.
     * 
     * @param routingAgentId the routing agent id
     * @return true if the routing agent is online
     */
    boolean routingAgentIsOnline(RoutingAgentId routingAgentId);

}
