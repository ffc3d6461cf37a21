/*
 * Declares the Hibernate data access contract for central servers, routing agents, participants,
 * users, security nodes, devices, notes, grants and action logs. Many lookups and updates come in
 * pairs, one taking the caller's Session and one without, so a caller can group several calls in a
 * transaction it begins and commits itself. The storages shown open a session, begin a
 * transaction, call the Session-taking overloads, commit or roll back, and pass the session to
 * closeSession in a finally block. List results are raw and must be cast by the caller.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.hibernate.ActionLog;
import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.IdTable;
import com.priritia.communication.server.database.hibernate.LoginItem;
import com.priritia.communication.server.database.hibernate.NoteItem;
import com.priritia.communication.server.database.hibernate.Participant;
import com.priritia.communication.server.database.hibernate.Routingagent;
import com.priritia.communication.server.database.hibernate.SecurityNodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.io.Serializable;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public interface DatabaseAgent {
	/**
	 * In the callers shown, every session opened here is handed to closeSession in a finally
	 * block, including after a rollback.
	 */
	public Session openSession() ;
	public void closeSession(Session s) ;

	public void cleanup(Centralserver hostname) ;

	public void createCentralServer(final Centralserver centralserver) ;
	/**
	 * HibernateException is unchecked, so callers are not forced by the compiler to handle it.
	 */
	public Long getUniqueId(IdTable table, Session session) throws HibernateException ;
	public Long getUniqueId(IdTable table) throws HibernateException ;

	public List findCentralServers() ;
	public List findCentralServers(Session session) ;



	public Centralserver findCentralServerByHostname(final String hostname) ;
	public List findCentralServersByRoutingAgent(final String routingAgentName) ;
	public List findCentralServersByRoutingAgent(final String routingAgentName, Session session) ;
	public Centralserver findCentralserverByRoutingAgentId(final String routingAgentId) ;
	/**
	 * DataStorageImpl.getCentralServer calls this overload with a RoutingAgentId's name and the
	 * caller's open session.
	 */
	public Centralserver findCentralserverByRoutingAgentId(final String routingAgentId, Session session) ;

	public Centralserver getAssocCentralServer(final String routingAgentId) ;


	public void updateCentralServer(final Centralserver centralserver) ;
	public void updateCentralServer(final Centralserver centralserver, Session session) ;
	public void deleteCentralServer(final Centralserver centralserver) ;

	public void createParticipant(final Participant participant) ;
	
	
	
	/**
	 * Unlike most lookups here, which identify entities by string names or Long ids, this one
	 * takes int ids and needs the caller's session.
	 */
	public void createReferralInfo(int raId, int csId, Session session);
	
	
	public List findRoutingAgentByParticipants(final List ids) ;
	public Participant findParticipant(final ParticipantId participantId) ;
	/**
	 * ParticipantCentralServerStorage.queryData and ParticipantDataListenerManager.getValues call
	 * this inside their own transactions and treat null as no data.
	 */
	public Participant findParticipant(final ParticipantId participantId, Session session) ;
	public void deleteParticipant(final Participant participant) ;
	public void deleteParticipantById(final Serializable participantId) ;
	public void updateParticipant(final Participant participant) ;
	public void updateParticipant(final Participant participant, Session session) ;



	public Routingagent findOrCreateRoutingagent(final RoutingAgentId routingAgentId) ;
	public Routingagent findOrCreateRoutingagent(final RoutingAgentId routingAgentId, Session session) ;
	/**
	 * ParticipantDataListenerManager.addPair calls this before opening its own session and writes
	 * nothing when it returns null.
	 */
	public Participant findOrCreateParticipant(final ParticipantId participantId) ;

	public void createRoutingagent(final Routingagent routingagent) ;
	public void deleteRoutingagent(final Routingagent routingagent) ;
	public void updateRoutingagent(final Routingagent routingagent) ;
	public void updateRoutingagent(final Routingagent routingagent, Session session) ;

	public Routingagent findRoutingagentById(final RoutingAgentId routingAgentId) ;
	public Routingagent findRoutingagentById(final RoutingAgentId routingAgentId, Session session) ;

	public int getConnectedCentralServerCountByParticipant(final Participant participant) ;
	public int getConnectedCentralServerCountByParticipant(final Participant participant, Session session) ;
	
	
	public void createUser(final LoginItem loginItem) ;
	public void createUser(final LoginItem loginItem, Session session) ;
	public void updateUser(final LoginItem loginItem);
	public void updateUser(final LoginItem loginItem, Session session);
	/**
	 * The String and Long overloads of findLoginUser make a bare null argument ambiguous at
	 * compile time, so a null must be cast to pick one.
	 */
	public LoginItem findLoginUser(final String UserId);
	public LoginItem findLoginUser(final Long UserId);
	public LoginItem findLoginUser(final String userId, Session session);
	public UserItem findUser(final String currentUser);
	public LoginItem findLoginByUserNameAndPassword(final String userName, final String password);
	public UserItem findUserByUserNameAndPassword(final String userName, final String password);
	/**
	 * As with findLoginUser, findUser(null, session) does not compile without a cast choosing the
	 * String or Long overload.
	 */
	public UserItem findUser(final String userId, Session session);
	public UserItem findUser(final Long userItemId, Session session);
	public void createNode(final SecurityNodeItem node);
	public void createNode(final SecurityNodeItem node, Session session);
	public void updateNode(final SecurityNodeItem node);
	/**
	 * The ids here are primitive longs, so null cannot be passed, unlike the Long ids of
	 * findDeviceById and findLoginUser.
	 */
	public SecurityNodeItem findNodeById(final long id);
	public SecurityNodeItem findNodeById(final long nodeId, final long ownerId);
	public SecurityNodeItem findNodeById(final long id, Session session);
	public void createDevice(final DeviceItem device);
	public void updateDevice(final DeviceItem device);
	public DeviceItem findDeviceById(final Long id);
	public void createNote(final NoteItem note);
	public void updateNote(final NoteItem note);
	public void deleteNote(final NoteItem note);
	public NoteItem findNote(final NoteItem note);
	public void createGrant(final GrantItem grant);
	public void updateGrant(final GrantItem grant);
	public void deleteGrant(final GrantItem grant);
	public GrantItem findGrant(final GrantItem grant);
	public List findCreatedGrantsByUserName(final String userName, final Long userItemId) throws HibernateException;
	public List findGrantPermissionsByUserName(final String userName);
	public List findGrantPermissionsByUserItemId(final Long id);
	/**
	 * The only method here declaring a checked Exception, so every caller must catch or declare
	 * it.
	 */
	public List findGrantPermissionsByNodeId(final long id) throws Exception;
	public String findRoutingAgentBySingleParticipant(ParticipantId participantId);
	public List findUserItemByQueryField(UserItem userItem);
	public List getParticipants(Session session, String userItemId);
	public List getParticipants(String currentUser);
	public List findNodeItemByUserItemId(Long userItemId);
	public List findNodeItemByUserItemId(Long userItemId, Session session);
	public List findGrantItemByDeviceItemId(Long devId, Session session);
	public List findGrantItemByNodeId(Long nodeId, Session session);
	public List getParticipantsByUserItemId(Long userItemId, Session session);
	public List getParticipantsByUserItemName(String userItemId);
	public List getDeviceParticipantByNodeId(Long nodeId, Session session);
	/**
	 * Answers a yes or no question about a user and node within the caller's session instead of
	 * returning the matching items.
	 */
	public boolean isHaveAdministrativeGrantItem(Long userItemId, Long nodeId, Session session);
	public List findDeviceItemsByNodeId(Long nodeId);
	public List findDeviceItemsByNodeId(Long nodeId, Session session);
	
	
	/**
	 * Generic lookup by entity class and id; the caller casts the returned Object to the class it
	 * passed.
	 */
	public Object get(final Class clazz, final Serializable id);

	public void createActionLog(final ActionLog actionLog) throws HibernateException;
	
	public void deleteDeviceRelatedObject(DeviceItem deviceItem, Session session);
	public void deleteNodeRelatedObject(SecurityNodeItem securityNode, Session session);
	public void deleteGrantPermissionByGrantItemId(Long grantItemId, Session session);
	public List getOwnedNodeIdsByOneNodeId(long nodeId);
	public List getOwnedNodesByOneNodeId(long nodeId, Session session);
	/**
	 * Paged listing by page number and page size, while the String overloads filter by name
	 * instead.
	 */
	public List getUserList(int pageNum, int pageSize);
	public List getUserList(final String userName);
	public List getNodeList(int pageNum, int pageSize);
	public List getNodeList(final String nodeName);
	public List getGrantPermissionByGrantItemId(Long grantId, Session session);
	public List getParticipantRelatedToSpecialGrantItem(GrantItem grantItem, Session session);
	public List getParticipantRelatedToSpecialUserGroup(List participantIdList, Session session);
}
