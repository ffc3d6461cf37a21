/*
 * Provides one process-wide Hibernate data-access agent for central servers, routing agents,
 * participants, users, security nodes, devices, grants, notes, action logs and referral records.
 * Every session comes from openSession, which draws on a SessionFactory held in static fields and
 * built lazily from the configuration resource. Many operations come in two forms: one opens,
 * commits and closes its own session, and the other takes the caller's Session and leaves
 * transaction handling and closing to that caller, so several steps can share one unit of work.
 * Many routing and participant methods log, roll back and return whatever they had gathered, while
 * most user, node, device, note and grant methods roll back and rethrow. The grant-permission
 * lookups turn join-query rows into a graph of user, nodes, devices and grants with accumulated
 * permission codes, and clear passwords on the user objects before returning it.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.hibernate.ActionLog;
import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.GrantPermission;
import com.priritia.communication.server.database.hibernate.IdTable;
import com.priritia.communication.server.database.hibernate.LoginItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.NoteItem;
import com.priritia.communication.server.database.hibernate.Participant;
import com.priritia.communication.server.database.hibernate.Routingagent;
import com.priritia.communication.server.database.hibernate.SecurityNodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.server.database.hibernate.UserreferralInfo;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.Type;

import lorlelin.util.encryption.PasswordHashing;

public class DatabaseAgentImpl implements DatabaseAgent
{
    private static final Logger log = LoggerFactory.getLogger(DatabaseAgentImpl.class);
    /**
     * Evaluated once when the class loads, so raising the log level later does not enable the
     * debug calls guarded by this flag.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    /**
     * Written only inside the static synchronized getDatabaseAgentSingleton, so the class lock
     * guards it.
     */
    private static DatabaseAgent dbAgentSingleton = null;
    
    /**
     * Classpath resource read by cfg.configure in initSessionFactory.
     */
    private static String CONFIG_FILE_LOCATION = "priritia4.hibernate.cfg.xml";
    /**
     * Configured once by initSessionFactory and then reused by setShowSql, which changes one
     * property and rebuilds the factory without reading the resource again.
     */
    private static Configuration cfg = new Configuration();
    /**
     * Stays null until the first getInstance call, and becomes null again after close until it is
     * rebuilt.
     */
    private static SessionFactory sessionFactory;

    /**
     * Lazy singleton. Because the method is synchronized, concurrent first callers see one
     * instance and the protected constructor runs only once through this path.
     */
    public synchronized static DatabaseAgent getDatabaseAgentSingleton()
    {
        if (dbAgentSingleton == null)
            dbAgentSingleton = new DatabaseAgentImpl();

        return dbAgentSingleton;
    }
    
    /**
     * Open (or Get) the Hibernate session 
     * 
     * @return session under the given factory.
     */
    public Session openSession(){
        // Makes up to three attempts to get a session whose JDBC connection is open, and stops at
        // the first good one.
        org.hibernate.Session session = null;
        
        for(int i = 0; i < 3; i++){
            session = this.getInstance().openSession();

            try{
                // session.connection() hands out the session's JDBC connection. If that connection
                // is already closed, this session is closed and the loop opens another.
                if (session.connection().isClosed()){
                    log.warn("Opened session is closed!");
                    try{
                        session.close();
                    }
                    catch(Exception e){}
                }
                else
                    break;
            }
            catch(Exception e){
                // A failure while checking the connection is only logged, and the next attempt
                // replaces this session.
                log.warn(e);
            }
        }
        
        // After three attempts without an open connection, the session from the last attempt is
        // returned as it is, even if it was closed above.
        return session;
    }

    /**
     * Callers that opened the session through openSession call this from a finally block, so the
     * session is released on success and on failure.
     */
    public void closeSession(Session session)
    {
        session.close();
    }

    /**
     * Protected, so outside the package and subclasses the only way to get an instance is
     * getDatabaseAgentSingleton.
     */
    protected DatabaseAgentImpl()
    {
    }
    
    /**
     * Shorthand for the parameterless form. The HQL must contain no positional placeholders.
     */
    protected List find(String hql, Session session)
    {
        return find(hql, null, session);
    }
    
    
	public LoginItem findLoginByUserNameAndPassword(String userName, String password)
    {
        // Returns the login only if both the name and the password match. An unknown name and a
        // wrong password both give null, so callers cannot tell the two apart.
        LoginItem ret = null;
        Transaction tx = null;
        // Upper-casing first means any casing of the same name produces the same query parameter.
        // A null userName fails here with a NullPointerException before any session is opened.
        String usernameUpper = userName.toUpperCase();
        Session session = openSession();
        
        try
        {
            tx = session.beginTransaction();

            Query query = session.createQuery("from LoginItem where userName =?");            
            query.setString(0, usernameUpper);
            // Only the first matching row is fetched, so if several rows share a name, the others
            // are ignored.
            query.setMaxResults(1);

            List userList = query.list();
            if (userList != null && userList.size() > 0) {				
				ret = (LoginItem)userList.get(0);
			}
            
            if (ret != null) {
                // When a plain password is stored, it is compared byte for byte with
                // MessageDigest.isEqual, whose running time does not depend on where the bytes
                // first differ. A null supplied password never matches in this branch.
                if(ret.getPassword() != null && ret.getPassword().length()>0){
                	if(password != null && MessageDigest.isEqual(ret.getPassword().getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
                		return ret;
                }else{
                	// When no plain password is stored, the supplied password is hashed with the
                	// user item id as the second argument and compared with pswdhash. For example,
                	// user item 42 is checked against hash256(password, 42).
                	String hashedPassword = PasswordHashing.hash256(password, ret.getUserItemId().intValue());
        			if(MessageDigest.isEqual(ret.getPswdhash().getBytes(StandardCharsets.UTF_8), hashedPassword.getBytes(StandardCharsets.UTF_8)))
        				return ret;
                }
                // password did not match
                ret = null;
            }
                        
            // Reached only when the name is unknown or the password failed, so null is returned
            // after the commit. A match returns from inside the try before the commit, and the
            // finally block still closes the session.
            tx.commit();
        }
        catch (HibernateException e)
        {
            // The exception is logged, the transaction is rolled back and the exception is
            // rethrown, so callers see database failures instead of a null that looks like a wrong
            // password.
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            /* Throw the exception again to participator the callers are */
    		/* aware of the failure.*/
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return ret;
    }
    
    public UserItem findUserByUserNameAndPassword(String userName, String password)
    {
    	// Same two-way password check as findLoginByUserNameAndPassword, but against the UserItem
    	// mapping instead of LoginItem.
    	UserItem ret = null;
        Transaction tx = null;
        // The name is upper-cased before matching here as well.
        String usernameUpper = userName.toUpperCase();
        Session session = openSession();
        
        try
        {
            tx = session.beginTransaction();

            Query query = session.createQuery("from UserItem where userName =?");            
            query.setString(0, usernameUpper);
            query.setMaxResults(1);

            List userList = query.list();
            if (userList != null && userList.size() > 0) {				
				ret = (UserItem)userList.get(0);
			}
            
            if (ret != null) {
                // The stored plain password takes precedence. The hash is consulted only when that
                // field is null or empty.
                if(ret.getPassword() != null && ret.getPassword().length()>0){
                	if(password != null && MessageDigest.isEqual(ret.getPassword().getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
                		return ret;
                }else{
                	// The salt-like second argument is the user's own item id, so the same
                	// password hashes differently for different users.
                	String hashedPassword = PasswordHashing.hash256(password, ret.getUserItemId().intValue());
        			if(MessageDigest.isEqual(ret.getPswdhash().getBytes(StandardCharsets.UTF_8), hashedPassword.getBytes(StandardCharsets.UTF_8)))
        				return ret;
                }
                // password did not match
                ret = null;
            }
                        
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            /* Throw the exception again to participator the callers are */
    		/* aware of the failure.*/
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return ret;
    }
    /*
     * create alliance, generation and signup date information
     */
    public void createReferralInfo(int userItemID, int invitingUserItemID, Session session)
    {
    	// retrieve from user referral table
    	String allianceID = "A1";
    	// These defaults apply when the inviting user has no referral record: alliance "A1" and
    	// first generation.
    	int generation = 1;
    	// Runs in the caller's session without its own transaction, so the read and the save below
    	// share the caller's unit of work.
    	Query invitingUserAllianceQuery = session.createQuery("from UserreferralInfo where userItemId = ?");
    	invitingUserAllianceQuery.setLong(0, invitingUserItemID);
    	List invitingUserAlliances = invitingUserAllianceQuery.list();
    	// The new user inherits the inviter's alliance and sits one generation below. For example,
    	// an inviter in alliance "A7" at generation 3 gives a new record with alliance "A7" and
    	// generation 4.
    	if (invitingUserAlliances != null && invitingUserAlliances.size() > 0){
			UserreferralInfo uri = (UserreferralInfo)invitingUserAlliances.get(0);
			allianceID = uri.getAllianceId();
			generation = uri.getGeneration().intValue() + 1;
		}
    	
    	// One referral record per signup, keyed by the new user's id and pointing back to the
    	// inviter.
    	UserreferralInfo refInfo = new UserreferralInfo();
    	refInfo.setUserItemId(new Integer(userItemID));
    	refInfo.setReferral(new Integer(invitingUserItemID));
    	refInfo.setAllianceId(allianceID);
    	refInfo.setGeneration(new Integer(generation));
    	// The signup time is stored as epoch milliseconds from the local clock.
    	refInfo.setSignupDate(new Long(System.currentTimeMillis()));
    	// The record is only scheduled for writing; it reaches the database when the caller
    	// commits or flushes.
    	session.saveOrUpdate(refInfo);    	
    }
    
    protected List find(String hql, Object[] parmas, Session session)
    {
        // Shared query helper. Placeholders are bound by position in array order, starting at
        // index 0.
        Query query = session.createQuery(hql);

        // A null array means the HQL has no placeholders, and nothing is bound.
        if (parmas != null)
        {
            for (int i = 0; i < parmas.length; i++)
            {
                query.setParameter(i, parmas[i]);
            }
        }

        return query.list();
    }
    
    /**
     * Returns the first row of a parameterless query, or null when there is none.
     */
    protected Object findOne(String hql, Session session)
    {
    	return findOne(hql, null, session);
    }

    protected Object findOne(String hql, Object[] parmas, Session session)
    {
        // No row limit is set, so every matching row is loaded and all but the first are
        // discarded. A null or empty result gives null.
        Object result = null;
        List list = find(hql, parmas, session);

        if (list != null && !list.isEmpty())
        {
            result = list.get(0);
        }
        return result;
    }
    
    public void cleanup(Centralserver centralserver)
    {
        // Removes this server's routing-agent change-listener rows, for example when the server is
        // stopped or reset.
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            // cleanup 'routingagentchangelistener' table
            String routingagentId = centralserver.getRoutingagentId();
            // Native SQL, because routingagentchangelistener is addressed as a table and not
            // through an HQL entity.
            String cleanupChangeListenerSQL = "delete from routingagentchangelistener where listenerRaId = ?"; 
            session.createSQLQuery(cleanupChangeListenerSQL).setString(0, routingagentId).executeUpdate();
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            // Failures are logged and rolled back but not rethrown, so the caller cannot tell
            // whether the rows were removed.
            return;
        }
        finally
        {
            closeSession(session);
        }
    }

    public void createCentralServer(Centralserver centralserver)
    {
        // saveOrUpdate inserts or updates depending on the entity's identifier state.
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            session.saveOrUpdate(centralserver);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            // Errors are swallowed after rollback, as in cleanup.
            return;
        }
        finally
        {
            closeSession(session);
        }
    }

    public List findCentralServers()
    {
        // Starts as an empty Vector, so a failure in the query returns an empty list instead of
        // null.
        List servers = new Vector();
        Transaction tx = null;
        Session session = openSession();
        try
        {
            // Delegates to the session form so the keep-alive filter is written in one place.
            tx = session.beginTransaction();
            servers = findCentralServers(session);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }

            return servers;
        }
        finally
        {
            closeSession(session);
        }

        return servers;
    }
    
    /**
     * Find all webserver which are active
     */
    public List findCentralServers(Session session)
    {
    	// Keep-alive interval in milliseconds, read from the "priritia4" resource bundle with a
    	// default of 60000.
    	int interval = ResourceUtilities.getResourceInt("priritia4", "CentralServerKeepAliveInterval", 60*1000);
    	
		// Lists active servers whose lastUpdate is recent enough, least loaded first by the ratio
		// currentLoad / maxLoad. The timediff and now functions are passed through to the
		// database.
		String hql = "from Centralserver cs where cs.active = 1 and (timediff(now(), cs.lastUpdate) + 0) < ? order by (cs.currentLoad / cs.maxLoad) ASC";
        Query query = session.createQuery(hql);
        // The interval is converted from milliseconds to seconds by integer division: the default
        // 60000 binds 60, and 1500 would bind 1.
        query.setInteger(0, interval/1000);

        return query.list();
    }
    
    public Centralserver findCentralserverByRoutingAgentId(String routingAgentId)
    {
    	// Looks up a server by identifier in its own transaction. A failure is logged and gives
    	// null.
    	Transaction tx = null;
        Session session = openSession();
        Centralserver centralserver = null;
        try
        {
            tx = session.beginTransaction();
            centralserver = findCentralserverByRoutingAgentId(routingAgentId, session);
            tx.commit();
            
        }
        catch (HibernateException e)
        {
            log.error("", e);
            if (tx != null)
            {
                tx.rollback();
            }
            return centralserver;
        }
        finally
        {
            closeSession(session);
        }
        return centralserver;
    }

    public Centralserver findCentralserverByRoutingAgentId(String routingAgentId, Session session) {
        // session.get treats the routing-agent id as the server's primary key and returns null
        // when no row has it.
        return (Centralserver) session.get(Centralserver.class, routingAgentId);
    }

    public Centralserver findCentralServerByHostname(String hostname) {
        // Matches on hostName and keeps the first row. Failures are logged and give null.
        Centralserver server = null;
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            String hql = "From Centralserver cs WHERE cs.hostName = ?";
            server = (Centralserver) findOne(hql, new Object[] {hostname}, session);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return server;
        }
        finally
        {
            closeSession(session);
        }
        return server;
    }
    
    public List findCentralServersByRoutingAgent(String routingAgentId)
    {
        // The result stays null if the lookup fails before assignment, so callers must handle null
        // as well as an empty list.
        List ret = null;
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            ret = findCentralServersByRoutingAgent(routingAgentId, session);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return ret;
        }
        finally
        {
            closeSession(session);
        }
        return ret;
    }
    
    public Centralserver getAssocCentralServer(String routingAgentId)
    {
    	// Unlike findCentralserverByRoutingAgentId, this matches the routingagentId property
    	// through HQL instead of loading by primary key.
    	Centralserver centralserver = null;
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            String hql = "FROM Centralserver WHERE routingagentId = ?";
            centralserver = (Centralserver) findOne(hql, new Object[] {routingAgentId}, session);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return centralserver;
        }
        finally
        {
            closeSession(session);
        }
        return centralserver;
    }
    
    public List findCentralServersByRoutingAgent(String routingAgentId, Session session)
    {
    	// Loads the routing agent, then loads each server it lists by id, all in the caller's
    	// session.
    	Routingagent routingagent = (Routingagent) session.get(Routingagent.class, routingAgentId);
        List result = new ArrayList();
        for (Iterator iterator = routingagent.getCentralserverIds().iterator(); iterator.hasNext();) {
			String serverId = (String) iterator.next();
			
			// An id without a matching server row adds null, because session.get returns null when
			// nothing is found.
			Centralserver centralserver = (Centralserver) session.get(Centralserver.class, serverId);
			result.add(centralserver);
		}
        return result;
    }

    public void updateCentralServer(Centralserver centralserver)
    {
        // Wraps the session form in its own transaction. Failures are logged and not rethrown.
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            updateCentralServer(centralserver, session);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return;
        }
        finally
        {
            closeSession(session);
        }
    }
    
    public void deleteCentralServer(Centralserver centralserver)
    {
        // The object is passed to delete as given, so it must carry the identifier of an existing
        // row.
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            session.delete(centralserver);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return;
        }
        finally
        {
            closeSession(session);
        }
    }

    public void createParticipant(Participant participant, Session session)
    {
        // Runs a whole transaction on the caller's session but does not close it, so the caller
        // still owns the session. Failures are logged and swallowed.
        Transaction tx = null;
        try
        {
            tx = session.beginTransaction();
            session.saveOrUpdate(participant);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return;
        }
    }

    public void createParticipant(Participant participant)
    {
        // Same save as the session form, but with its own session that is closed in finally.
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            session.saveOrUpdate(participant);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return;
        }
        finally
        {
            closeSession(session);
        }
    }
    
    public void updateParticipant(Participant participant)
    {
        // Failures are logged and rolled back without rethrowing.
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            updateParticipant(participant, session);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return;
        }
        finally
        {
            closeSession(session);
        }
    }
    
    /**
     * The participant's name is used directly as the primary key, and null is returned when no row
     * matches.
     */
    public Participant findParticipant(ParticipantId pid, Session session) {
		return (Participant) session
				.get(Participant.class, pid.getName());
	}

    public Participant findParticipant(ParticipantId pid) {
    	// Stays null if the lookup fails, and null is returned after rollback.
    	Participant participant = null;
    	Session session = openSession();
    	Transaction tx = null;
    	try{
    		tx = session.beginTransaction();
    		participant = findParticipant(pid, session);
    		tx.commit();
    	}catch(HibernateException e){
    		log.error(e);
    		if(tx!=null)
    		{
    			tx.rollback();
    		}
    		return participant;
    	}
    	finally
    	{
    		closeSession(session);
    	}

		return participant;
	}
    
    public List findRoutingAgentByParticipants(List participantIds) {
		// Result order follows the input order. Two participants on the same routing agent add
		// that agent's id twice, because nothing removes duplicates.
		List routingAgentIds = new ArrayList();
		Transaction tx = null;
		Session session = openSession();
		try {			
			// A single session and transaction cover every lookup in the loop.
			tx = session.beginTransaction();
			for (Iterator iterator = participantIds.iterator(); iterator
					.hasNext();) {
				ParticipantId participantId = (ParticipantId) iterator.next();
				Participant participant = findParticipant(participantId,
						session);
				// Participants that do not exist or have no routing agent are skipped and add
				// nothing.
				if (participant != null && participant.getRoutingagent() != null) {
					routingAgentIds.add(participant.getRoutingagent().getRoutingagentId());
					if (DEBUG)
						log.debug(participant);
				}
			}
			tx.commit();
		} catch (HibernateException e) {
			log.error("", e);
			if (tx != null) {
				tx.rollback();
			}

			// On failure, the ids collected before the error are returned.
			return routingAgentIds;
		} finally {
			closeSession(session);
		}

		return routingAgentIds;
	}
    public void deleteParticipant(Participant participant)
    {
        // Deletes the given instance. Failures are logged and not rethrown.
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            session.delete(participant);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return;
        }
        finally
        {
            closeSession(session);
        }
    }
    
    public void deleteParticipantById(Serializable id)
    {
    	Transaction tx = null;
        Session session = openSession();
        try
        {
        	tx = session.beginTransaction();
        	// Loads by id first so the instance deleted belongs to this session.
        	Participant participant = (Participant)session.get(Participant.class, id);
        	session.delete(participant);
        	tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return;
        }
        finally
        {
            closeSession(session);
        }
    }

    public Routingagent findOrCreateRoutingagent(RoutingAgentId routingAgentId)
    {
        // Creates the routing agent row if it is missing, or refreshes its lastUpdate if it
        // exists, and returns the mapped entity.
        Routingagent routingagent = null;
        Transaction tx = null;
        Session session = openSession();
		try {
			tx = session.beginTransaction();
			// findOrCreate
			String sql = "INSERT INTO routingagent (routingagentId, lastUpdate) VALUES (:routingagentId, CURRENT_TIMESTAMP) ON DUPLICATE KEY UPDATE lastUpdate = CURRENT_TIMESTAMP";
			// MySQL INSERT ... ON DUPLICATE KEY UPDATE does the create-or-touch in one statement,
			// so a concurrent insert of the same id becomes an update instead of a duplicate-key
			// error.
			SQLQuery sqlQuery = session.createSQLQuery(sql);
			sqlQuery.setString("routingagentId", routingAgentId.getName());
			sqlQuery.executeUpdate();

			// The row now exists, so get returns it. It is read from the database because this
			// session has not loaded that id before.
			routingagent = (Routingagent) session.get(Routingagent.class,
					routingAgentId.getName());
			tx.commit();
		} catch (HibernateException e) {
			// Failures are rolled back and give null without being logged.
			if (tx != null) {
				tx.rollback();
			}
			return routingagent;
		} finally {
			closeSession(session);
		}
		return routingagent;
    }
    
    public Routingagent findOrCreateRoutingagent(RoutingAgentId routingAgentId, Session session)
    {
        // Session form: a read followed by a save, with no upsert. lastUpdate is not set here, and
        // nothing is written until the caller flushes.
        Routingagent routingagent = findRoutingagentById(routingAgentId, session);
        if (routingagent == null)
        {
            routingagent = new Routingagent();
            routingagent.setRoutingagentId(routingAgentId.getName());
            session.save(routingagent);
        }
        return routingagent;
    }

    public Participant findOrCreateParticipant(ParticipantId participantId)
    {
        // Creates the participant if it is missing, or marks it as not deleted if it exists, then
        // returns it.
        Participant participant = null;
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            // findOrCreate
            String sql = "INSERT INTO participant (participantId, deleted) VALUES (:participantId, 0) ON DUPLICATE KEY UPDATE deleted = 0";
            
            SQLQuery sqlQuery = session.createSQLQuery(sql);
            sqlQuery.setString("participantId", participantId.getName());
            sqlQuery.executeUpdate();

            participant = (Participant) session.get(Participant.class, participantId.getName());
            tx.commit();
        }
        catch (HibernateException e)
        {
            // As with the routing agent, failures return null without a log entry.
            if (tx != null)
            {
                tx.rollback();
            }
            return participant;
        }
        finally
        {
            closeSession(session);
        }
        return participant;
    }
    
    // merge overwrites an existing one with the same name
    public void createRoutingagent(Routingagent routingagent)
    {
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            // merge copies the state onto a managed instance, inserting or updating as needed. The
            // managed copy it returns is assigned only to the local variable, so the caller's
            // object stays detached.
            routingagent = (Routingagent) session.merge(routingagent);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return;
        }
        finally
        {
            closeSession(session);
        }
    }

    public Routingagent findRoutingagentById(RoutingAgentId routingAgentId, Session session)
    {
    	// Primary-key lookup by the routing agent's name. Gives null when missing.
    	return (Routingagent) session.get(Routingagent.class, routingAgentId.getName());
    }

    public Routingagent findRoutingagentById(RoutingAgentId routingAgentId)
    {
    	Transaction tx = null;
    	// Stays null on failure, and null is also returned after rollback.
    	Routingagent ret = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            ret = findRoutingagentById(routingAgentId, session);
			tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return ret;
        }
        finally
        {
            closeSession(session);
        }
        return ret;
    }

    public int getConnectedCentralServerCountByParticipant(Participant participant)
    {
    	// Gives 0 on failure as well as when nothing is connected.
    	Transaction tx = null;
    	int ret = 0;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            ret = getConnectedCentralServerCountByParticipant(participant, session);
			tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return ret;
        }
        finally
        {
            closeSession(session);
        }
        
        return ret;
    }
    
    public void deleteRoutingagent(Routingagent routingagent)
    {
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            // need re-retrieve the object
            Routingagent deleteRA = (Routingagent) session.get(Routingagent.class, routingagent.getRoutingagentId());
            // The instance loaded in this session is deleted instead of the caller's object, which
            // may come from another session.
            session.delete(deleteRA);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return;
        }
        finally
        {
            closeSession(session);
        }
    }

    public void updateRoutingagent(Routingagent routingagent)
    {
        // Failures are logged and rolled back without rethrowing.
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            updateRoutingagent(routingagent, session);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            return;
        }
        finally
        {
            closeSession(session);
        }
    }

    public void updateCentralServer(Centralserver centralserver, Session session) {
        // update attaches a detached instance to this session for writing at flush. Hibernate
        // rejects it if the session already holds a different instance with the same id.
        session.update(centralserver);
    }

    public void updateParticipant(Participant participant, Session session)
    {
    	// Same reattach-and-update as updateCentralServer. The caller commits.
    	session.update(participant);
    }
    
    public void updateRoutingagent(Routingagent routingagent, Session session) {
        // Same reattach-and-update. The write happens when the caller's transaction commits.
        session.update(routingagent);
    }
    
    public int getConnectedCentralServerCountByParticipant(Participant participant, Session session)
    {
    	int count = 0;
    	
    	// Reloads the participant by id so its routing agent is read through this session and not
    	// from a possibly stale detached copy.
    	Participant participantRecord = (Participant)session.get(Participant.class, participant.getParticipantId());
        
    	if(participantRecord != null){    	
	        Routingagent routingagent = participantRecord.getRoutingagent();
	        if(routingagent != null){
	        	// The count is the number of server ids listed on the participant's routing agent.
	        	// For example, an agent listing three ids gives 3. A missing participant or agent
	        	// gives 0.
	        	count = routingagent.getCentralserverIds().size();
	        }
    	}
        
        return count;
    }

    public static SessionFactory getInstance()
    {
        // Unsynchronized fast path. initSessionFactory checks again under the class lock, so only
        // one thread builds the factory.
        if (sessionFactory == null)
        {
            initSessionFactory();
        }
        return sessionFactory;
    }

    private static synchronized void initSessionFactory()
    {
        if (sessionFactory == null)
        {
            try
            {
            	// Reads the Hibernate configuration resource into the shared cfg.
            	cfg.configure(CONFIG_FILE_LOCATION);
                

                // When a session factory name is configured, building the factory makes Hibernate
                // bind it in JNDI under that name, so the factory is looked up from JNDI instead
                // of keeping the built instance.
                String sessionFactoryJndiName = cfg.getProperty("hibernate.session_factory_name");
                if (sessionFactoryJndiName != null)
                {
                    cfg.buildSessionFactory();

	                if(DEBUG)
	                	log.debug("get a jndi session factory");
	                
	                
                    InitialContext ctx = new InitialContext();
                    sessionFactory = (SessionFactory) ctx.lookup(sessionFactoryJndiName);
                }
                else
                {
	                if(DEBUG)
	                	log.debug("classic factory");
                    // With no JNDI name, the built factory is used directly.
                    sessionFactory = cfg.buildSessionFactory();
                }
            }
            catch (Exception e)
            {

                // The original exception goes only to standard error. The HibernateException
                // thrown to callers carries a fixed message and not the cause.
                System.err.println("%%%% Error Creating HibernateSessionFactory %%%%");
                e.printStackTrace();
                throw new HibernateException("Could not initialize the Hibernate configuration");
            }
        }

    }
    
    /**
     * Replaces the live factory with one built using the new show_sql setting. Sessions already
     * handed out keep using the closed factory.
     */
    public static synchronized void setShowSql(boolean isShow){
    	
    	try
        {
    		// The factory is null between this close and the rebuild below. A concurrent
    		// getInstance in that window calls initSessionFactory, which waits for this class lock
    		// and then finds the rebuilt factory.
    		close();
    		
    		// The boolean is concatenated into the string "true" or "false", the form Hibernate
    		// reads for this property.
    		cfg.setProperty("hibernate.show_sql", ""+isShow);
            
            // Rebuilds the same way as initSessionFactory: through JNDI when a name is configured,
            // directly otherwise.
            String sessionFactoryJndiName = cfg.getProperty("hibernate.session_factory_name");
            if (sessionFactoryJndiName != null)
            {
                cfg.buildSessionFactory();
                InitialContext ctx = new InitialContext();
                sessionFactory = (SessionFactory) ctx.lookup(sessionFactoryJndiName);
            }
            else
            {
                sessionFactory = cfg.buildSessionFactory();
            }
        }
        catch (Exception e)
        {
            System.err.println("%%%% Error Creating HibernateSessionFactory %%%%");
            e.printStackTrace();
            throw new HibernateException("Could not initialize the Hibernate configuration");
        }
    }
    
    public static synchronized boolean getShowSql(){
    	
    	// Case-insensitive, so "TRUE" in the configuration reads as true.
    	return cfg.getProperty("hibernate.show_sql").equalsIgnoreCase("true") ? true : false;
    }

    
    /**
     * Not synchronized itself. setShowSql calls it while holding the class lock.
     */
    public static void close() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        sessionFactory = null;
    }
    
	public void createUser(LoginItem userItem) throws HibernateException 
	{		
		// Inserts a new login in its own transaction. The exception is rethrown after rollback, so
		// callers must handle failures such as a duplicate key.
		Transaction tx = null;
        
        Session session = openSession();        
		try
		{
			tx = session.beginTransaction();
	        session.save(userItem);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            /* Throw the exception again to participator the callers are */
    		/* aware of the failure.*/
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	public void createUser(LoginItem userItem, Session session) {
        // Caller-session form. The insert happens at the caller's flush or commit.
        session.save(userItem);
    }
	
	public void updateUser(LoginItem userItem) throws HibernateException 
	{		
		// Reattaches and updates the login in its own transaction, and rethrows on failure.
		Transaction tx = null;
        
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
	        session.update(userItem);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            /* Throw the exception again to participator the callers are */
    		/* aware of the failure.*/
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	public void updateUser(LoginItem userItem, Session session) throws HibernateException 
	{		
		// The caller's session commits the change.
		session.update(userItem);
	}
	
	public LoginItem findLoginUser(String userName) throws HibernateException 
    {
		// Same upper-cased single-row lookup as findLoginByUserNameAndPassword, without any
		// password check.
		LoginItem ret = null;
        Transaction tx = null;
        String userNameUpper = userName.toUpperCase();
        
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            Query query = session.createQuery("from LoginItem where userName =?");
            query.setMaxResults(1);
            // Binds the array positionally with explicit types, here one string parameter.
            query.setParameters(new String[] { userNameUpper }, new Type[] { Hibernate.STRING});
            List maps = query.list();
            if (maps != null && maps.size() > 0){
                ret = (LoginItem)maps.get(0);
            }
            
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return ret;
    }
	
	public LoginItem findLoginUser(Long userItemId) throws HibernateException 
    {
		// Looks up by id instead of name, so no case conversion applies.
		LoginItem ret = null;
        Transaction tx = null;

        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            Query query = session.createQuery("from LoginItem where userItemId =?");
            query.setMaxResults(1);
            // The single id is bound as a Hibernate LONG.
            query.setParameters(new Long[] { userItemId }, new Type[] { Hibernate.LONG});
            List maps = query.list();
            if (maps != null && maps.size() > 0){
                ret = (LoginItem)maps.get(0);
            }
            
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return ret;
    }
	
	public LoginItem findLoginUser(String userName, Session session) throws HibernateException 
    {
		// Caller-session form of the name lookup, with the same upper-casing.
		String userNameUpper = userName.toUpperCase();
		LoginItem ret = null;
        Query query = session.createQuery("from LoginItem where userName =?");
        query.setMaxResults(1);
        query.setParameters(new String[] { userNameUpper }, new Type[] { Hibernate.STRING});
        List maps = query.list();
        if (maps != null && maps.size() > 0){
            ret = (LoginItem)maps.get(0);
        }
        return ret;
    }
	
	public UserItem findUser(String userName, Session session) 
    {
		// Upper-cased lookup against UserItem in the caller's session. Gives null when there is no
		// match.
		String userNameUpper = userName.toUpperCase();
        Query query = session.createQuery("from UserItem where userName =?");
        query.setMaxResults(1);
        query.setParameters(new String[] { userNameUpper }, new Type[] { Hibernate.STRING});
        List maps = query.list();
        if (maps != null && maps.size() > 0){
            return (UserItem)maps.get(0);
        }
        
        return null;
    }
	
	public UserItem findUser(Long userItemId, Session session) 
    {
        // No row limit is set, so every match is loaded and the first is returned.
        Query query = session.createQuery("from UserItem where userItemId =?");
        query.setParameters(new Long[] { userItemId }, new Type[] { Hibernate.LONG});
        List maps = query.list();
        if (maps != null && maps.size() > 0){
            return (UserItem)maps.get(0);
        }
        
        return null;
    }
	
	public UserItem findUser(String userName) throws HibernateException 
    {
		// Own-session variant of findUser by name. Failures are rethrown after rollback.
		UserItem ret = null;
        Transaction tx = null;
        String usernameUpper = userName.toUpperCase();
        
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            
            Query query = session.createQuery("from UserItem where userName =?");
            
            query.setMaxResults(1);
            query.setParameters(new String[] { usernameUpper }, new Type[] { Hibernate.STRING});
            List maps = query.list();
            if (maps != null && maps.size() > 0){
                ret = (UserItem)maps.get(0);
            }
            
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return ret;
    }
	
	public void createNode(SecurityNodeItem node) throws HibernateException 
	{		
		// The id row and the node are written in one transaction, so a rollback discards both.
		Transaction tx = null;         
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
			// A fresh IdTable row supplies the generated number that becomes the node's id.
			Long id = getUniqueId(new IdTable(), session);
			node.setNodeId(id);		
	        session.save(node);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	public void createNode(SecurityNodeItem node, Session session) throws HibernateException 
	{		
		// Same id allocation inside the caller's transaction. Nothing is committed here.
		Long id = getUniqueId(new IdTable(), session);
		node.setNodeId(id);	
        session.save(node);
	}
	
	public void updateNode(SecurityNodeItem node) throws HibernateException 
	{		
		// Failures are rethrown after rollback.
		Transaction tx = null;
		Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();	        
	        session.update(node);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            /* Throw the exception again to participator the callers are */
    		/* aware of the failure.*/
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	public SecurityNodeItem findNodeById(long nodeId, Session session) throws HibernateException 
	{
		// Primary-key lookup. Gives null when the node does not exist.
		return (SecurityNodeItem)session.get(SecurityNodeItem.class, new Long(nodeId));
	}
	
	public SecurityNodeItem findNodeById(long nodeId) throws HibernateException 
	{
		// Wraps the session form in its own transaction and rethrows failures.
		SecurityNodeItem securityNodeItem = null;
		Transaction tx = null;         
        Session session = openSession();
        try {
        	tx = session.beginTransaction();
			securityNodeItem = findNodeById(nodeId, session);
			tx.commit();
		} catch (HibernateException e) {
            log.error(e);
            if (tx != null) {
                tx.rollback();
            }
            /*
             * Throw the exception again to participator the callers are aware of
             * the failure.
             */
            throw e;
		} finally {
            closeSession(session);
        }
        
		return securityNodeItem;
	}
	
	public SecurityNodeItem findNodeById(long nodeId, long authCode) throws HibernateException 
    {
		List list;
		SecurityNodeItem ret = null;
        Transaction tx = null;
        
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            Query query = session.createQuery("from SecurityNodeItem where nodeId =:nodeId and authCode=:authCode");
            query.setParameter("nodeId", new Long(nodeId));
            query.setParameter("authCode", new Long(authCode));
            
            list = query.list();
            // Only the first row is used. Several rows cannot match because nodeId appears in the
            // filter.
            if (!CollectionUtil.isEmpty(list)){
                ret = (SecurityNodeItem)list.get(0);
            }
            
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return ret;
    }
	
	public void createDevice(DeviceItem deviceItem) throws HibernateException 
	{		
		// As in createNode, the device id comes from an IdTable row saved in the same transaction.
		Transaction tx = null;         
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
			Long id = getUniqueId(new IdTable(), session);
			deviceItem.setDeviceItemId(id);
	        session.save(deviceItem);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	public void updateDevice(DeviceItem deviceItem) throws HibernateException 
	{		
		// Failures are rethrown after rollback.
		Transaction tx = null;         
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
	        session.update(deviceItem);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	
	public DeviceItem findDevice(DeviceItem deviceItem) throws HibernateException 
	{
		return null;
	}
	
	
	public void deleteDevice(DeviceItem deviceItem) throws HibernateException 
	{
		
	}
	
	
	public void createNote(NoteItem note) throws HibernateException 
	{		
		// Note ids are allocated from IdTable in the same transaction as the note.
		Transaction tx = null;         
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
			Long id = getUniqueId(new IdTable(), session);
			note.setNoteId(id);
	        session.save(note);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	
	public void updateNote(NoteItem note) throws HibernateException 
	{		
		// Reattaches and updates the note, and rethrows failures.
		Transaction tx = null;         
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
	        session.update(note);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	public void deleteNote(NoteItem note) throws HibernateException 
	{		
		// Deletes the note in its own transaction, and rethrows failures.
		Transaction tx = null;         
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
	        session.delete(note);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	
	public NoteItem findNote(NoteItem node) throws HibernateException 
	{
		return null;
	}
	
	
	public void createGrant(GrantItem grantItem) throws HibernateException 
	{		
		// Unlike createNode, createDevice and createNote, no IdTable id is assigned here, so the
		// grant's identifier has to be set already or generated by its mapping.
		Transaction tx = null;         
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
	        session.save(grantItem);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	
	public void updateGrant(GrantItem grantItem) throws HibernateException 
	{		
		// Failures are rethrown after rollback.
		Transaction tx = null;         
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
	        session.update(grantItem);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	
	
	public void deleteGrant(GrantItem grantItem) throws HibernateException 
	{		
		// Only the grant row is deleted here. deleteDeviceRelatedObject shows the permission-first
		// order used when permissions must be removed as well.
		Transaction tx = null;         
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
	        session.delete(grantItem);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	public GrantItem findGrant(GrantItem grantItem) throws HibernateException 
	{
		return null;
	}	
	
	
	public List findCreatedGrantsByUserName(String userName, Long userItemId) throws HibernateException 
	{
		// Returns the given user's grants, newest first by grantItemId. Failures are rethrown.
		Transaction tx = null;
		Session session = openSession();
        List list = new ArrayList();
        try
        {
            tx = session.beginTransaction();
            // A positive id takes the direct path. A null or non-positive id falls back to the
            // name, so findCreatedGrantsByUserName("bob", 0L) looks bob up first.
            if (userItemId != null && userItemId.intValue()>0)
            {
            	Query query = session.createQuery("select n from GrantItem n where n.userItemId =:userItemId order by n.grantItemId desc");
                query.setParameter("userItemId", userItemId);
                list = query.list();
            }
            else
            {
	            // The name is matched exactly as given, without the upper-casing the findUser
	            // methods apply.
	            Query query = session.createQuery("select ui from UserItem ui where ui.userName =:userName");                            
	            
	            query.setParameter("userName", userName);
	            list = query.list();
	            // An unknown name leaves the empty user query result in list, so the caller gets
	            // an empty list.
	            if(list !=null && list.size()>0){
		            query = session.createQuery("select n from GrantItem n where n.userItemId =:userItemId order by n.grantItemId desc");
		            Long id = ((UserItem)list.get(0)).getUserItemId();
		            query.setParameter("userItemId", id);
		            list = query.list();
	            }
            }
            
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return list;
	}
	
	
	public Object get(Class oneClass, java.io.Serializable id) 
	{
		// Generic primary-key load in its own transaction. Gives null when missing and rethrows
		// failures.
		Transaction tx = null;
		Session session = openSession();		
		Object object = null;
        try
        {
            tx = session.beginTransaction();
            
            object = session.get(oneClass, id);
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return object;
	}
	
	public List findGrantPermissionsByUserName(String userName) 
	{
		// Builds the authorization graph for a user given by name: the returned list holds only
		// the user item, with grants, nodes, devices and notes attached.
		long start = System.currentTimeMillis();
				
		List returnList = new ArrayList();
    	Map nodeOwnerCache = new HashMap();
    	
    	StopWatch watchGetUserItemInfo = new StopWatch("Authorization.3.2.1.6(getUserItemInfoByUserName)");
        watchGetUserItemInfo.begin();
    	UserItem userItem = getUserItemInfoByUserName(userName);
        watchGetUserItemInfo.end();
    	
    	// An unknown user gives null instead of an empty list.
    	if (userItem == null)
        {
        	return null;
        }

        // The loading session is already closed, so clearing the password only changes the object
        // returned and not the stored row.
        userItem.setPassword(null);
        
    	returnList.add(userItem);

    	// Seeding the cache with the user means that when the user owns a node reached through a
    	// grant, the node's owner is this same instance.
    	nodeOwnerCache.put(userItem.getUserItemId(), userItem);
        
    	// Only the personal grant step is guarded. An exception in it gives null, while exceptions
    	// from the administrative and notes steps propagate to the caller.
    	try{
    		StopWatch watchAddGrantInfo = new StopWatch("Authorization.3.2.1.7(addGrantInfoIntoTransmitObject)");
            watchAddGrantInfo.begin();
    		addGrantInfoIntoTransmitObject(userItem, nodeOwnerCache);
            watchAddGrantInfo.end();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		log.error("the unexpect exception occoured! get authorization failed. ");    		
    		return null;
    	}
    	
        StopWatch watchAddAdministrativeGrantInfo = new StopWatch("Authorization.3.2.1.8(addAdministrativeGrantInfoIntoTransmitObject)");
        watchAddAdministrativeGrantInfo.begin();
    	// Adds the grants on devices where the user holds a low permission code, sharing the same
    	// owner cache so user objects are not duplicated across the two steps.
    	addAdministrativeGrantInfoIntoTransmitObject(userItem, nodeOwnerCache);
        watchAddAdministrativeGrantInfo.end();
    	
    	// Get Notes info
        userItem.setNotes(getNotesInfo(userItem));
        
        long end = System.currentTimeMillis();
        if(DEBUG)
        {
        	log.debug(" time_stamp for findGrantPermissionsByUserName("+userName+"): " + (end - start));
        }
		// One-element list whose only entry is the populated user item.
		return returnList;
	}
	
	public List findGrantPermissionsByUserItemId(Long userItemId) 
	{
		// Same graph build as findGrantPermissionsByUserName, starting from the user item id.
		long start = System.currentTimeMillis();
    	
    	List returnList = new ArrayList();		
    	// Unlike the by-name form, the cache is not seeded with userItem, so a node the user owns
    	// gets the owner instance loaded by the grant query and not the returned user object.
    	Map nodeOwnerCache = new HashMap();
    	Map deviceItemCache = new HashMap();
    	
    	// Get userItemInfo
    	StopWatch watchGetUserItemInfo = new StopWatch("Authorization.3.2.1.1(getUserItemInfoByUserItemId)");
        watchGetUserItemInfo.begin();
        UserItem userItem = getUserItemInfoByUserItemId(userItemId);
        watchGetUserItemInfo.end();
        
        // A missing user gives null.
        if (userItem == null)
        {
        	return null;
        }

        userItem.setPassword(null);
        
    	returnList.add(userItem);
    	
    	// Get granted info
    	StopWatch watchaddGrantInfo = new StopWatch("Authorization.3.2.1.2(addGrantInfoIntoTransmitObject)");
    	watchaddGrantInfo.begin();
		try{        	
    		addGrantInfoIntoTransmitObject(userItem, nodeOwnerCache);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		log.error("the unexpect exception occoured! get authorization failed. ");
    		return null;
    	}
    	watchaddGrantInfo.end();
    	
    	// Get node list which the current user is administrator. // access = 0
    	// For all the administrative nodes, load its grant and device items.
        StopWatch addAdministrativeGrantInfo = new StopWatch("Authorization.3.2.1.3(addAdministrativeGrantInfoIntoTransmitObject)");        
        addAdministrativeGrantInfo.begin();
        // Not in the try block, so its exceptions reach the caller.
        addAdministrativeGrantInfoIntoTransmitObject(userItem, nodeOwnerCache);
        addAdministrativeGrantInfo.end();
    	
    	// Get Notes info
        userItem.setNotes(getNotesInfo(userItem));
    	
    	long end = System.currentTimeMillis();
    	if(DEBUG)
    	{
    		log.debug(" time_stamp for findGrantPermissionsByUserItemId("+userItemId+"): " + (end - start));
    	}
		
		return returnList;
	}
	
	/**
	 * The method is used to get all note related to user. 
	 * @param userItem
	 */
	public List getNotesInfo(UserItem userItem)
	{
		Transaction tx = null;
		Session session = openSession();
        List list ;
        try
        {
            tx = session.beginTransaction();
            // Only the user's notes whose status is below 1500 are returned.
            Query query = session.createQuery("select n from NoteItem n where n.userItemId =:userItemId and  n.status <:status");
            query.setParameter("userItemId", userItem.getUserItemId());
            query.setParameter("status", new Long(1500L));
            list = query.list();            
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            // Failures are rethrown after rollback, and they propagate out of the grant-permission
            // builders.
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return list;
	}
	
	/**
	 * The method is used to get the user item with this user name
	 * @param userName
	 */
	private UserItem getUserItemInfoByUserName(String userName)
	{
		Transaction tx = null;
		Session session = openSession();		
		
		UserItem userItem = null;
        try
        {
            tx = session.beginTransaction();
            // The name is matched exactly as given, without upper-casing.
            String hql = "from UserItem ui where ui.userName = ?";
            // findOne keeps the first match or gives null.
            userItem = (UserItem) findOne(hql, new Object[] {userName}, session);
            
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return userItem;
	}
	
	/**
	 * The method is used to get the user item with this userItemId
	 * @param userItemId
	 */
	private UserItem getUserItemInfoByUserItemId(Long userItemId)
	{
		Transaction tx = null;
		Session session = openSession();		
		
		UserItem userItem = null;
        try
        {
            tx = session.beginTransaction();
            
            
            // Lookup by id through HQL in its own session.
            String hql = "from UserItem ui where ui.userItemId = ?";
            userItem = (UserItem) findOne(hql, new Object[] {userItemId}, session);
            
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return userItem;
	}
	
	/**
	 * The method is used to get grant list related with this user
	 * @param userItem
	 */
	public List getGrantInfo(UserItem userItem)
	{
		Transaction tx = null;
		Session session = openSession();		
		
		List list = null;
        try
        {
            tx = session.beginTransaction();
            
            // A positive id filters by id. Otherwise the query filters by userName, so a user item
            // with id 0 and name "bob" is looked up as "bob".
            if(userItem.getUserItemId().intValue()>0)
            {
            	// Each result row is the array {GrantPermission, GrantItem, DeviceItem, NodeItem,
            	// owner UserItem}, in the order addGrantInfoIntoTransmitObject reads it. A grant
            	// with three permissions yields three rows.
            	String hql = "select gp,gi,di,ni,owner from GrantPermission as gp, GrantItem as gi, UserItem as ui ,DeviceItem as di, NodeItem as ni, UserItem as owner "+
            	 			 " where ui.userItemId = ? and gp.grantItemId = gi.grantItemId and gi.userItemId = ui.userItemId and "+
            	 			 	 " gi.deviceItemId = di.deviceItemId and di.nodeId = ni.nodeId and ni.ownerId = owner.userItemId";                
                list = find(hql, new Object[] {userItem.getUserItemId()}, session);
            }
            else
            {      
            	String hql = "select gp,gi,di,ni,owner from GrantPermission as gp, GrantItem as gi, UserItem as ui ,DeviceItem as di, NodeItem as ni, UserItem as owner "+
            				 " where ui.userName = ? and gp.grantItemId = gi.grantItemId and ui.userItemId = gi.userItemId and "+
            					 " gi.deviceItemId = di.deviceItemId and di.nodeId = ni.nodeId and ni.ownerId = owner.userItemId";            
            	// Same join keyed by name instead of id.
            	list = find(hql, new Object[] {userItem.getUserName()}, session);
            }

            tx.commit();
        }
        catch (HibernateException e)
        {
        	e.printStackTrace();
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
            closeSession(session);
        }
        
        return list;
	}
	
	/**
	 * The method is used to add grant related information into the transmit object
	 * @param userItem
	 * @param nodeOwnerCache
	 */
	private void addGrantInfoIntoTransmitObject(UserItem userItem, Map nodeOwnerCache) throws Exception
	{		
    	// Local to one call, so device instances are shared across rows of this user only.
    	Map deviceItemCache = new HashMap();
    	
    	// Get granted info
    	StopWatch watch = new StopWatch("Authorization.3.2.1.2.1(getGrantInfo)");
    	watch.begin();
    	// Rows come from a separate, already closed session, so every object below is detached and
    	// linking them touches no database.
    	List grantResultSets = getGrantInfo(userItem);
		watch.end();
    	
		StopWatch watch1 = new StopWatch("Authorization.3.2.1.2.2(getGrantInfo)");
    	watch1.begin();
    	for (Object object1 : grantResultSets) 
		{
    		// Indexes follow the select order in getGrantInfo.
    		Object[] objs = (Object[])object1;    		
    		GrantPermission grantPermission = (GrantPermission)objs[0];
    		GrantItem grantItem = (GrantItem)objs[1];
    		DeviceItem deviceItem = (DeviceItem)objs[2];
    		NodeItem nodeItem = (NodeItem)objs[3];
    		UserItem nodeOwner = (UserItem)objs[4];
    		// For group node, userItemId must be the same as transmit object.
			if(nodeItem.isGroupNode() && !nodeOwner.equals(userItem))
			{
				// A group-node row owned by someone else is dropped entirely, so that node is not
				// attached either.
				continue;
			}
			// This branch runs only when the user does not yet hold a grant with this id, so the
			// grant is attached to the user once.
			if(userItem.getGrantItemByGrantItemId(grantPermission.getGrantItemId())==null)
            {
				// prepare grant information.
				GrantItem tmpGrantItem = grantItem;				
				// Rows for the same device reuse the first device instance seen, keyed by
				// deviceItemId.
				DeviceItem tmpDeviceItem = (DeviceItem)deviceItemCache.get(deviceItem.getDeviceItemId()); 
				if(tmpDeviceItem==null)
				{
					tmpDeviceItem = deviceItem;
					deviceItemCache.put(deviceItem.getDeviceItemId(), tmpDeviceItem);
				}
				tmpGrantItem.setDeviceItem(tmpDeviceItem);
				tmpDeviceItem.addGrantItem(tmpGrantItem);
            	tmpGrantItem.setUserItem(userItem);
            	userItem.addGrant(tmpGrantItem);
            	
            	// Records this row's permission code on the grant.
            	tmpGrantItem.addTransmitPermissionCodes(grantPermission.getPermissionCode());
            }       
			
			// The owner cache keeps one UserItem per owner id across nodes and across both grant
			// steps.
			UserItem localNodeOwner = (UserItem)nodeOwnerCache.get(nodeOwner.getUserItemId());
			if(localNodeOwner != null)
			{
				nodeOwner = localNodeOwner;
			}
			else
			{
				nodeOwnerCache.put(nodeOwner.getUserItemId(), nodeOwner);
			}
			
			// A node already attached to the user is reused. Only a newly attached node gets its
			// owner set, and that owner's password is cleared.
			NodeItem tmpNodeItem = userItem.getNodeByNodeId(deviceItem.getNodeId());
        	if(tmpNodeItem==null)
        	{
        		tmpNodeItem = nodeItem;
        		nodeOwner.setPassword(null);
        		tmpNodeItem.setOwner(nodeOwner);
        	}
        	userItem.addNode(tmpNodeItem);
        	
        	// The device is taken from the node's own list if present, so each node lists a device
        	// once.
        	DeviceItem tmpDeviceItem = tmpNodeItem.getDeviceItemByDeviceItemId(deviceItem.getDeviceItemId());
        	if(tmpDeviceItem==null)
        	{
        		tmpDeviceItem = deviceItem;
        		tmpDeviceItem.setNode(tmpNodeItem);
        		tmpNodeItem.addDeviceItem(tmpDeviceItem);
        	}
        	
        	// Within the node's device, a grant already listed is reused instead of being added
        	// again.
        	GrantItem tmpGrantItem = tmpDeviceItem.getGrantItemByGrantItemId(grantItem.getGrantItemId());
        	if(tmpGrantItem==null)
        	{
        		tmpGrantItem = grantItem;
        		tmpGrantItem.setDeviceItem(tmpDeviceItem);
            	tmpGrantItem.setUserItem(userItem);
            	tmpDeviceItem.addGrantItem(tmpGrantItem);
        	}
        	
        	// Codes accumulate across rows. Within one query session, rows for the same grant
        	// return the same GrantItem instance, so a grant with permissions 0 and 2 ends up
        	// carrying both codes.
        	tmpGrantItem.addTransmitPermissionCodes(grantPermission.getPermissionCode());
		}   	
    	// The logged count is the number of joined rows, one per permission, not the number of
    	// grants.
    	watch1.end("grant count:"+grantResultSets.size());
	}
	
	
	/**
	 * The method is used to get administrative grant list related with this user
	 * @param userItem
	 */
	private List getAdministrativeGrantInfo(UserItem userItem)
	{
		Transaction tx = null;
		Session session = openSession();		
		
		List list = null;
        try
        {
            tx = session.beginTransaction();

            // get the devices controlled by this user.
            String hql01 = "select gi.deviceItemId from GrantItem gi, UserItem ui, GrantPermission gp where " + 
            			   "ui.userName =:userName and gp.permissionCode<=1 and ui.userItemId=gi.userItemId and gi.grantItemId= gp.grantItemId "; 
            // The string is run as native SQL, so the names in it are resolved as table and column
            // names by the database.
            Query query = session.createSQLQuery(hql01);            
            // Returns the device ids of the named user's grants that have a permission code of at
            // most 1.
            query.setParameter("userName", userItem.getUserName());
            list = query.list();

            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }            
            throw e;
        }
        finally
        {
            closeSession(session);
        }        
        return list;
	}	
	
	
	/**
	 * The method is used to add administrative grant list related information into the transmit object
	 * @param userItem
	 */
	private void addAdministrativeGrantInfoIntoTransmitObject(UserItem userItem, Map nodeOwnerCache)
	{
		StopWatch watch = new StopWatch("Authorization.3.2.1.3.1(findAdministrativeGrantItemByUserItemId)");
		watch.begin();
		// Each row is {GrantItem, DeviceItem, grantee UserItem, NodeItem, GrantPermission, owner
		// UserItem}, in the addEntity order used by findAdministrativeGrantItemByUserItemId.
		List deviceItemIds = findAdministrativeGrantItemByUserItemId(userItem);
		watch.end();
		
		for (int j=0;j<deviceItemIds.size();j++)
		{
			// Unlike the personal grant step, these grants may belong to other users of the same
			// devices.
			Object[] objs = (Object[])deviceItemIds.get(j);
		
			GrantItem grantItem = (GrantItem)objs[0];
			DeviceItem deviceItem = (DeviceItem)objs[1];
			UserItem grantUserItem = (UserItem)objs[2];
			NodeItem nodeItem = (NodeItem)objs[3];
			GrantPermission grantPermission = (GrantPermission)objs[4];
			UserItem nodeOwner = (UserItem)objs[5];
	
	    	// For group node, userItemId must be the same as transmit object.
	    	if(nodeItem.isGroupNode() && !nodeOwner.equals(userItem))
			{
				// As in the personal step, a group node owned by someone else is skipped.
				continue;
			}

			// The grantee is deduplicated through the shared cache, and its password is cleared
			// the first time that user is seen.
			UserItem localGrantUserItem = (UserItem)nodeOwnerCache.get(grantUserItem.getUserItemId());
			if(localGrantUserItem != null)
			{
				grantUserItem = localGrantUserItem;
			}
			else
			{
				nodeOwnerCache.put(grantUserItem.getUserItemId(), grantUserItem);
				grantUserItem.setPassword(null);
			}
				
			// The grant is pointed at its grantee and the row's device before the device is looked
			// up on the node.
			GrantItem tmpGrantItem = grantItem;
	    	tmpGrantItem.setUserItem(grantUserItem);
	    	tmpGrantItem.setDeviceItem(deviceItem);         			
			
			// get the owner of this node which the deviceItem belong to.
			UserItem localNodeOwner = (UserItem)nodeOwnerCache.get(nodeOwner.getUserItemId());
			if(localNodeOwner != null)
			{
				nodeOwner = localNodeOwner;
			}
			else
			{
				nodeOwnerCache.put(nodeOwner.getUserItemId(), nodeOwner);
				nodeOwner.setPassword(null);				
			}
			
			// Nodes and devices are reused exactly as in addGrantInfoIntoTransmitObject, so both
			// steps extend the same graph.
			NodeItem tmpNodeItem = userItem.getNodeByNodeId(deviceItem.getNodeId());
			if(tmpNodeItem==null)
			{
				tmpNodeItem = nodeItem;
				
				nodeOwner.setPassword(null);
				
				tmpNodeItem.setOwner(nodeOwner);
			}
			userItem.addNode(tmpNodeItem);
			
			DeviceItem tmpDeviceItem = tmpNodeItem.getDeviceItemByDeviceItemId(deviceItem.getDeviceItemId());
			if(tmpDeviceItem==null)
			{
				tmpDeviceItem = deviceItem;
				tmpDeviceItem.setNode(tmpNodeItem);
				tmpNodeItem.addDeviceItem(tmpDeviceItem);
			}
        	
        	// A grant already listed on the device, for example from the personal step, gets this
        	// code added instead of being attached a second time.
        	GrantItem tmpGrantItem1 = tmpDeviceItem.getGrantItemByGrantItemId(grantItem.getGrantItemId());
        	if(tmpGrantItem1==null)
        	{
        		tmpGrantItem1 = grantItem;
            	tmpGrantItem1.setUserItem(grantUserItem);
            	tmpGrantItem1.setDeviceItem(tmpDeviceItem);
        		
        		tmpDeviceItem.addGrantItem(tmpGrantItem1);
        	}
        	    	
        	// One code per row. A grant with several permissions collects all of them.
        	tmpGrantItem1.addTransmitPermissionCodes(grantPermission.getPermissionCode());
		}    
	}	
	
	
	/**
	 * The method is used to find grant items with the same deviceItemId
	 * @param deviceItemId
	 */
	private List findGrantItemsByDeviceItemId(Long deviceItemId)
	{
		Session session = openSession();
		Transaction tx = null;
        List grantList = null;
        try
        {
        	// Each row is {GrantPermission, GrantItem, grantee UserItem, DeviceItem, NodeItem,
        	// owner UserItem} for every permission on every grant of the device.
        	String hql = "select gp,gi,ui,di,ni,owner from GrantPermission as gp, GrantItem as gi, UserItem as ui, DeviceItem as di, NodeItem as ni,UserItem as owner"+
			 			 " where gi.deviceItemId = ? and gp.grantItemId = gi.grantItemId and gi.userItemId = ui.userItemId and"+
			 			 " gi.deviceItemId = di.deviceItemId and di.nodeId = ni.nodeId and ni.ownerId = owner.userItemId";                
        	tx = session.beginTransaction();
        	grantList = find(hql, new Object[] {deviceItemId}, session);
        	
            tx.commit();
        }
        catch (HibernateException e)
        {
        	log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
        	closeSession(session);
        }        
        
        return grantList;
	}
	
	
	/**
	 * The method is used to get administrative grant list related with this user
	 * @param userItem
	 */
	public List findAdministrativeGrantItemByUserItemId(UserItem userItem)
	{
		Transaction tx = null;
		Session session = openSession();	
		List list ;
		
        try
        {
            tx = session.beginTransaction();
            
            String hql02;
            
            // A positive id selects the id-keyed SQL. Otherwise the user name is used, mirroring
            // getGrantInfo.
            if(userItem.getUserItemId().intValue()>0)
            {
            	// The derived table di holds the devices on which this user has a grant with
            	// permission code at most 1. The outer query returns every grant on those devices,
            	// whoever holds it, with each permission, node and node owner.
            	hql02 = " select {gi.*},{di.*},{ui.*},{ni.*},{g1p.*},{owner.*} from grantitem as gi, useritem as ui, node as ni, grantpermission as g1p, UserItem owner, (select d.* from useritem as u, grantitem as g, grantpermission as gp, deviceitem as d "+
            	  		  " where u.USERITEMID=:userItemId and gp.PERMISSIONCODE<=1"+
            	  		  " and g.USERITEMID=u.USERITEMID   and g.GRANTITEMID=gp.GRANTITEMID and g.DEVICEITEMID=d.DEVICEITEMID ) di "+            	  
            	  		  " where gi.USERITEMID=ui.USERITEMID and gi.DEVICEITEMID=di.DEVICEITEMID and di.NODEID=ni.NODEID and gi.GRANTITEMID = g1p.GRANTITEMID and ni.ownerId = owner.userItemId ";
            	  
                // addEntity maps each {alias.*} column group to an entity. The call order fixes
                // the positions in each result array, and
                // addAdministrativeGrantInfoIntoTransmitObject depends on it.
                Query query = session.createSQLQuery(hql02).
                		  addEntity("gi", GrantItem.class).
                		  addEntity("di", DeviceItem.class).
                		  addEntity("ui", UserItem.class).
                		  addEntity("ni", NodeItem.class).
                		  addEntity("g1p", GrantPermission.class).
                		  addEntity("owner", UserItem.class);
                    
            	query.setParameter("userItemId", userItem.getUserItemId());        
    			list = query.list();
            }
            else
            {
            	hql02 = " select {gi.*},{di.*},{ui.*},{ni.*},{g1p.*},{owner.*} from grantitem as gi, useritem as ui, node as ni, grantpermission as g1p, UserItem owner, (select d.* from useritem as u, grantitem as g, grantpermission as gp, deviceitem as d "+
            			  " where u.USERNAME=:userName and gp.PERMISSIONCODE<=1"+
            			  " and u.USERITEMID=g.USERITEMID   and g.GRANTITEMID=gp.GRANTITEMID and g.DEVICEITEMID=d.DEVICEITEMID ) di "+
            			  " where gi.USERITEMID=ui.USERITEMID and gi.DEVICEITEMID=di.DEVICEITEMID and di.NODEID=ni.NODEID and gi.GRANTITEMID = g1p.GRANTITEMID and ni.ownerId = owner.userItemId ";        		         
                Query query = session.createSQLQuery(hql02).
                			  addEntity("gi", GrantItem.class).
                			  addEntity("di", DeviceItem.class).
                			  addEntity("ui", UserItem.class).
                			  addEntity("ni", NodeItem.class).
                			  addEntity("g1p", GrantPermission.class).
                			  addEntity("owner", UserItem.class);
    			
    			// The name-keyed variant is bound by the named parameter userName.
    			query.setParameter("userName", userItem.getUserName());
    			list = query.list();
            }            
            
            tx.commit();
		} catch (HibernateException e) {
			log.error(e);
			if (tx != null) {
				tx.rollback();
			}

			throw e;
		} finally {
			closeSession(session);
		}

		return list;
	}
	
	
	/**
	 * The method is used to get grant list related with this group node.
	 * @param nodeId
	 */
	public List findGrantPermissionsByNodeId(long nodeId) throws Exception
	{
    	// Builds a one-element list holding the node with its devices, grants and owner attached.
    	// Gives null if the node is missing.
    	List list = new ArrayList();    	
    	
    	// Loaded in its own transaction. The later steps use separate sessions, so the node is
    	// detached while it is filled in.
    	NodeItem nodeItem = (NodeItem)get(NodeItem.class, new Long(nodeId));
    	
    	if(nodeItem==null)
    	{
    		return null;
    	}
    	
    	list.add(nodeItem);
    	
    	addNodeRelatedMessageIntoTransmitObject(nodeItem);
		
    	return list;
	}
	
	/**
	 * The method is used to get device items related with a specify node.
	 */
	private List getDeviceItemByNodeId(NodeItem nodeItem)
	{
		Transaction tx = null;
		Session session = openSession();
        List list;
        try
        {        	
        	// get DeviceItem, GrantItem, GrantPermission related information.
        	String hql = "select di,gi,gp,u from DeviceItem as di, GrantItem as gi, GrantPermission as gp, UserItem as u where "+
        					 "di.nodeId = ? and di.deviceItemId = gi.deviceItemId and gi.grantItemId = gp.grantItemId and gi.userItemId = u.userItemId ";
        	tx = session.beginTransaction();
        	// Each row is {DeviceItem, GrantItem, GrantPermission, grantee UserItem}. The inner
        	// joins leave out devices that have no grant with a permission.
        	list = find(hql, new Object[] {nodeItem.getNodeId()}, session);        	
        	tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
        	closeSession(session);
        }
        
        return list;
	}
	
	/**
	 * The method is used to add group node related message into the transmit object
	 */
	private void addNodeRelatedMessageIntoTransmitObject(NodeItem nodeItem)
	{
		// Attaches devices, grants and permission codes to the given node instance, then sets its
		// owner.
		List list = getDeviceItemByNodeId(nodeItem);
			
		for (int i=0;i<list.size();i++)
		{
			Object[] objs = (Object[])list.get(i);
			DeviceItem dItem = (DeviceItem)objs[0];
			GrantItem gItem = (GrantItem)objs[1];
			GrantPermission gpItem = (GrantPermission)objs[2];
			UserItem uItem = (UserItem)objs[3];
			
			// A device already on the node is reused, so each device appears once however many
			// grant rows it has.
			DeviceItem tmpDeviceItem = nodeItem.getDeviceItemByDeviceItemId(dItem.getDeviceItemId());
			if(tmpDeviceItem==null)
			{
				tmpDeviceItem = dItem;
				tmpDeviceItem.setNode(nodeItem);
				nodeItem.addDeviceItem(tmpDeviceItem);
			}
			
			GrantItem tmpGrantItem = tmpDeviceItem.getGrantItemByGrantItemId(gItem.getGrantItemId());
			if(tmpGrantItem==null)
			{
				tmpGrantItem = gItem;
				tmpGrantItem.setDeviceItem(tmpDeviceItem);
				tmpDeviceItem.addGrantItem(tmpGrantItem);
				// The grantee's password is cleared when the grant is first attached.
				uItem.setPassword(null);
				tmpGrantItem.setUserItem(uItem);
			}
			
			// Codes for the same grant accumulate across its permission rows.
			tmpGrantItem.addTransmitPermissionCodes(gpItem.getPermissionCode());
		}
		// The owner is loaded by id in yet another session and has its password cleared before it
		// is attached.
		UserItem ownerItem = (UserItem) get(UserItem.class,nodeItem.getOwnerId());
    	ownerItem.setPassword(null);
    	nodeItem.setOwner(ownerItem);
	}
	
	
	/**
	 * The method is used to find grant item with devicItemId.
	 * @param deviceItemId
	 */
	private List findGrantItemByDeviceItemId(Long deviceItemId)
	{
		Transaction tx = null;
		Session session = openSession();
        List grantList = null;
        try
        {
        	String hql = "from GrantItem gi where gi.deviceItemId = ?";
        	tx = session.beginTransaction();
        	// Returns every grant on the device, without permissions, in its own session.
        	grantList = find(hql, new Object[] {deviceItemId}, session);
        	
            tx.commit();
        }
        catch (HibernateException e)
        {
        	log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            throw e;
        }
        finally
        {
        	closeSession(session);
        }        
        
        return grantList;
	}	
	
	/**
	 * The function is used to get the participant ids starting with the given prefix
	 * @param participantPrefix
	 */
	public List getParticipants(Session session, String participantPrefix)
	{
		//collect all
		log.info("----------- participantPrix : " + participantPrefix);
		// LIKE with a trailing %, so every participant id that starts with the prefix matches.
		Query query = session.createQuery("select p.participantId from Participant p where p.participantId like ?");
		query.setString(0, participantPrefix + "%");
		List participantIds = new ArrayList();
		// Each string is wrapped as a ParticipantId and added only if contains reports no equal
		// entry, so deduplication relies on ParticipantId.equals and checks the list on every add.
		for (Iterator iterator = query.list().iterator(); iterator.hasNext();) {
			String participantId = (String) iterator.next();
			ParticipantId pid = CommunicationFactory.getSingleton().createParticipantId(participantId);
			if (!participantIds.contains(pid))
				participantIds.add(pid);
		}
		
		log.info("____ participant size : " + participantIds.size());
		
		return participantIds;
	}
	
	
	/**
	 * The function is used to get the participant ids starting with the given prefix
	 * @param participantPrefix
	 */
	public List getParticipants(String participantPrefix)
	{		
		// Own-session variant of the prefix lookup.
		Session session = openSession();
		List participantIds = null;
        try
        {
        	Transaction tx = session.beginTransaction();
    		//collect all
    		log.info("----------- participantPrix : " + participantPrefix);
    		Query query = session.createQuery("select p.participantId from Participant p where p.participantId like ?");
    		query.setString(0, participantPrefix + "%");
    		participantIds = new ArrayList();
    		for (Iterator iterator = query.list().iterator(); iterator.hasNext();) {
    			String participantId = (String) iterator.next();
                ParticipantId pid = CommunicationFactory.getSingleton().createParticipantId(participantId);
                if (!participantIds.contains(pid))
                    participantIds.add(pid);
    		}

            tx.commit();
        }
        catch (HibernateException e)
        {
            // Only HibernateException is caught, with a printed stack trace and no rollback. The
            // session is still closed in finally.
            e.printStackTrace();
        }
        finally
        {
            closeSession(session);
        }        
		
		log.info("____ participant size : " + participantIds.size());
		return participantIds;
	}

	
	
	/**
	 * The function is used to get the participant ids of a user
	 * @param userItemId
	 */
	public List getParticipantsByUserItemId(Long userItemId, Session session)
	{		
		// The prefix comes from the user item id, so this returns every participant registered for
		// that user.
		String participantPrefix = CommunicationUtility.generateUserParticipantPrefix(userItemId);
		if(DEBUG)
		{
			log.debug("----------- participantPrix : " + participantPrefix);
		}
		
		// Delegates to the prefix lookup in the same session, which also logs at info level.
		List participantIds = getParticipants(session, participantPrefix);
		if(DEBUG)
		{
			log.debug("____ participant size : " + participantIds.size());
		}
		
		return participantIds;
	}
	
	
	/**
	 * The function is used to get the participant ids of a user
	 * @param userItemName
	 */
	public List getParticipantsByUserItemName(String userItemName)
	{
		List participantIds = null;
        Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            
            // The login lookup upper-cases the name, so any casing of the user name works here.
            LoginItem recordOwner = findLoginUser(userItemName, session);
            
            // Participant ids come from the login's user item id.
            participantIds = getParticipantsByUserItemId(recordOwner.getUserItemId(), session);            
            tx.commit();
        }
        catch (HibernateException e)
        {
        	log.error("", e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            // On failure, the list is whatever was assigned before the error, possibly null.
            return participantIds;
        }
        finally
        {
            closeSession(session);
        }        
		
		return participantIds;
	}
	
	/**
	 * find grant item with deviceItemId
	 * @param deviceItemId
	 */
	public List findGrantItemByDeviceItemId(Long deviceItemId, Session session)
	{
		// Caller-session form. Returns the device's grants without their permissions.
		return find("from GrantItem gi where gi.deviceItemId = ?", new Object[] {deviceItemId}, session);
	}

	/**
	 * find grant item with nodeId
	 * @param nodeId
	 * @param session
	 */
	public List findGrantItemByNodeId(Long nodeId, Session session)
	{
		// Joins through DeviceItem to collect the grants on every device of the node.
		return find("select gi from GrantItem gi, DeviceItem di where di.nodeId = ? and gi.deviceItemId = di.deviceItemId", new Object[] {nodeId}, session);
	}
	
	/**
	 * The method is used to find nodes related with userItemId.
	 * @param userItemId
	 */
	public List findNodeItemByUserItemId(Long userItemId)
	{
		// Own-session wrapper. A failure is logged and gives null.
		List nodeList = null;
		Transaction tx = null;
		Session session = openSession();
        try
        {        	
        	tx = session.beginTransaction();
        	
        	nodeList = findNodeItemByUserItemId(userItemId,session);
            
            tx.commit();
        }
        catch (HibernateException e)
        {
        	log.error("", e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            return nodeList;
        }
        finally
        {
        	closeSession(session);
        }
        
        return nodeList;
	}
	
	/**
	 * find nodes related with userItemId
	 * @param userItemId
	 * @param session
	 */
	public List findNodeItemByUserItemId(Long userItemId, Session session)
	{
		// Matches on ownerId, so the user's item id must be passed.
		return find("from NodeItem n where n.ownerId = ?", new Object[] {userItemId}, session);
	}
	
	/**
	 * The method is used to find device items related with a specific nodeItemId.
	 * @param nodeItemId
	 */
	public List findDeviceItemsByNodeId(Long nodeItemId)
	{
		// Own-session wrapper. A failure is logged and gives null.
		List deviceItems = null;
		Transaction tx = null;
		Session session = openSession();
        try
        {        	
        	tx = session.beginTransaction();
        	
        	deviceItems = findDeviceItemsByNodeId(nodeItemId,session);
            
            tx.commit();
        }
        catch (HibernateException e)
        {
        	log.error("", e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            return deviceItems;
        }
        finally
        {
        	closeSession(session);
        }
        
        return deviceItems;
	}
	
	/**
	 * find device items related with nodeItemId
	 * @param nodeItemId
	 * @param session
	 */
	public List findDeviceItemsByNodeId(Long nodeItemId, Session session)
	{
		// Every device on the node, whether or not it has grants.
		return find("from DeviceItem d where d.nodeId = ?", new Object[] {nodeItemId}, session);
	}
	
	/**
	 * The function is used to check whether there are more grant item realted to the specify device item.
	 * @param deviceItem
	 * @param session
	 */
	private boolean isMoreGrantItemRelatedToDevice(DeviceItem deviceItem, Session session)
	{
		// True when at least one grant references the device. Every matching row is loaded just to
		// count it.
		int size = find("from GrantItem gi where gi.deviceItemId = ?", new Object[] {deviceItem.getDeviceItemId()}, session).size();		
		
		return size > 0;
	}
	
	public String findRoutingAgentBySingleParticipant(ParticipantId participantId) {
    	// Primary-key lookup of the participant, then a read of its routing agent id. Missing data
    	// gives null.
    	String routingagentId = null;
    	Transaction tx = null;
        Session session = openSession();
        try
        {
            tx = session.beginTransaction();
            
            Participant participant = (Participant) session.get(Participant.class, participantId.getName());
            if (participant != null && participant.getRoutingagent() != null) {
                routingagentId = participant.getRoutingagent().getRoutingagentId();
            }
            
            tx.commit();
        }
        catch (HibernateException e)
        {
        	log.error("", e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            return routingagentId;
        }
        finally
        {
            closeSession(session);
        }
        
        return routingagentId;
	}

	public List getDeviceParticipantByNodeId(Long nodeItemId, Session session) {
		// Maps each device on the node to its device participant id through CommunicationUtility,
		// keeping query order.
		List deviceItems = find("from DeviceItem where nodeid =? ", new Object[] {nodeItemId}, session);
		List devParticipantIds = null;
		if(deviceItems!=null){
			devParticipantIds = new ArrayList(deviceItems.size());
			for (Iterator iterator = deviceItems.iterator(); iterator.hasNext();) {
				DeviceItem deviceItem = (DeviceItem) iterator.next();
				devParticipantIds.add(CommunicationUtility.generateDeviceParticipantId(deviceItem));
			}
		}
		
        return devParticipantIds;
	}
	
	public List findUserItemByQueryField(UserItem queryUserItem) {
		Session session = openSession();
		List ret = null;
		Transaction tx = null;
        try
        {
            tx = session.beginTransaction();
            
            // Each non-null field of the sample adds an equality restriction, so all set fields
            // must match. With email and lastName set, both must match, and with no field set
            // every UserItem is returned.
            Criteria crit = session.createCriteria(UserItem.class);
            if(queryUserItem.getEmail() != null){
            	crit.add(Restrictions.eq("email", queryUserItem.getEmail()));
            }
            
            if(queryUserItem.getFirstName() != null){
            	crit.add(Restrictions.eq("firstName", queryUserItem.getFirstName()));
            }
            
            if(queryUserItem.getLastName() != null){
            	crit.add(Restrictions.eq("lastName", queryUserItem.getLastName()));
            }
            
            if(queryUserItem.getUserName() != null){
            	crit.add(Restrictions.eq("userName", queryUserItem.getUserName()));
            }
            
            // Matching is exact, and the user name is not upper-cased here.
            ret = crit.list();
        }
        catch (Exception e)
        {
        	// Any exception is caught, logged and rolled back, and the method returns null.
        	log.error("", e);
            if (tx != null)
            {
                tx.rollback();
            }
            
            return ret;
        }
        finally
        {
            closeSession(session);
        }

		return ret;
	}
	
	public DeviceItem findDeviceById(Long deviceItemId) {
		org.hibernate.Transaction transaction = null;
		org.hibernate.Session session = openSession();
		DeviceItem deviceItemRet = null;

		try {
			transaction = session.beginTransaction();
			// Primary-key lookup in its own transaction. Failures are rethrown.
			deviceItemRet = (DeviceItem) session.get(DeviceItem.class,
					deviceItemId);
			transaction.commit();
		} catch (org.hibernate.HibernateException e) {
			log.error(e);
			if (transaction != null) {
				transaction.rollback();
			}
			/*
			 * Throw the exception again to participator the callers are aware
			 * of the failure.
			 */
			throw e;
		} finally {
			closeSession(session);
		}

		return deviceItemRet;
	}
	
	public boolean isHaveAdministrativeGrantItem(Long deviceItemId, Long userItemId, Session session) {
		// Native SQL count of the user's grants on the device whose permission code is below 2.
		String sql = "select count(*) from GrantItem gi right join GrantPermission gp "
				+ " on gi.grantItemId = gp.grantItemId where gi.deviceItemId = :deviceItemId"
				+ " and gi.userItemId=:userItemId and gp.permissionCode < 2 ";

		Query query = session.createSQLQuery(sql);
		query.setParameter("deviceItemId", deviceItemId);
		query.setParameter("userItemId", userItemId);
		// The database count arrives as a BigInteger, hence the cast before the int conversion.
		int count = ((BigInteger) query.list().get(0)).intValue();

		// True when at least one such grant exists.
		return count > 0 ? true : false;
	}
	
	public void createActionLog( ActionLog actionlog ) throws HibernateException 
	{		
		// Inserts the log entry in its own transaction and rethrows failures.
		Transaction tx = null;         
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
	        session.save(actionlog);
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            throw e;
        }
        finally
        {
            closeSession(session);
        }
	}
	
	public Long getUniqueId(IdTable id) throws HibernateException 
	{		
  	    // Saving a new IdTable row makes Hibernate assign its generated id, which is read back as
  	    // the unique number. The row is committed separately from whatever uses the id.
  	    Transaction tx = null;
        Long ret;
        Session session = openSession();
        
		try
		{
			tx = session.beginTransaction();
	        session.save(id);
	        ret = id.getId();
			tx.commit();
		}
		catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }
            /* Throw the exception again to participator the callers are */
    		/* aware of the failure.*/
            throw e;
        }
        finally
        {
            closeSession(session);
        }
		
		return ret;
	}
	
	public Long getUniqueId(IdTable id, Session session) throws HibernateException 
	{		
		Long ret;
		try
		{
			// Same allocation inside the caller's transaction, so a rollback by the caller
			// discards the id row as well.
			session.save(id);
	        ret = id.getId();			
		}
		catch (HibernateException e)
        {
            log.error(e);            
            throw e;
        }       
		
		return ret;
	}
	
	public void deleteDeviceRelatedObject(DeviceItem deviceItem, Session session)
	{
		// Deletes each of the device's grants together with its permissions. The device itself is
		// not deleted.
		List grantItems = find("from GrantItem gi where gi.deviceItemId = ?", new Object[] {deviceItem.getDeviceItemId()}, session);
		if(grantItems !=null)
		{
			for (Iterator iterator = grantItems.iterator(); iterator.hasNext();) 
			{
				GrantItem grantItem = (GrantItem) iterator.next();				
				// Permissions go before their grant so no permission row is left pointing at a
				// deleted grant.
				deleteGrantRelatedObject(grantItem, session);				
				session.delete(grantItem);
			}
		}
	}
	
	
	private void deleteGrantRelatedObject(GrantItem grantItem, Session session)
	{	
		// Deletes the grant's permission rows one by one through the session.
		List grantPermission = find("from GrantPermission gp where gp.grantItemId = ?", new Object[] {grantItem.getGrantItemId()}, session);
		if(grantPermission !=null)
		{
			for (Iterator iterator = grantPermission.iterator(); iterator.hasNext();) 
			{
				GrantPermission grantPermission1 = (GrantPermission) iterator.next();
				session.delete(grantPermission1);
			}
		}
	}	

	
	public void deleteNodeRelatedObject(SecurityNodeItem node, Session session)
	{
		// Deletes the node's devices, each with its grants and permissions. The node row itself is
		// left to the caller.
		List deviceItems = find("from DeviceItem di where di.nodeId = ?", new Object[] {node.getNodeId()}, session);
		if(deviceItems !=null)
		{
			for (Iterator iterator = deviceItems.iterator(); iterator.hasNext();) 
			{
				DeviceItem deviceItem = (DeviceItem) iterator.next();
				deleteDeviceRelatedObject(deviceItem, session);
				session.delete(deviceItem);
			}
		}
	}
	
	public void deleteGrantPermissionByGrantItemId(Long grantItemId, Session session)
	{
		String hql = "delete from GrantPermission where grantItemId = " + grantItemId;
		// A bulk HQL delete runs directly in the database and does not update GrantPermission
		// instances already loaded in this session.
		session.createQuery(hql).executeUpdate();
	}	

	/**
	 * Function is used to find all node for the owner of nodeId.
	 * @param nodeId
	 */
	public List getOwnedNodeIdsByOneNodeId(long nodeId)
	{
		Transaction tx = null;
		Session session = openSession();		
		List list;
        try
        {
            tx = session.beginTransaction();
            // Loads the node to learn its owner, then returns the ids of every node with that
            // owner, including this node.
            NodeItem nodeItem = (NodeItem)session.get(NodeItem.class, new Long(nodeId));
            String hql01 = "select nodeId from NodeItem where ownerId=?";
            list = find(hql01, new Object[] {nodeItem.getOwnerId()}, session);            
            tx.commit();
        }
        catch (HibernateException e)
        {
            log.error(e);
            if (tx != null)
            {
                tx.rollback();
            }            
            throw e;
        }
        finally
        {
            closeSession(session);
        }        
        return list;
	}
	
	public List getOwnedNodesByOneNodeId(long nodeId, Session session)
	{
		// Same owner lookup as getOwnedNodeIdsByOneNodeId, returning NodeItem entities in the
		// caller's session.
		NodeItem nodeItem = (NodeItem)session.get(NodeItem.class, new Long(nodeId));
        String hql01 = "from NodeItem where ownerId = ?";
        return find(hql01, new Object[] {nodeItem.getOwnerId()}, session);
	}
	
	public List getUserList(int offset, int rowCount)
	{
		Session session = openSession();
		List userList = new ArrayList();
		Transaction tx = null;

		try {
			tx = session.beginTransaction();

			// Distinct users who own at least one node and hold at most 20 grants. MySQL "limit
			// offset,count" pages the result: offset 40 with rowCount 20 skips 40 users and
			// returns the next 20 by userItemId.
			String sql = "select distinct {u.*} from UserItem u inner join node n on u.userItemId = n.ownerId  " 
					   + " where ((select count(0) from grantitem gi where gi.useritemid = n.ownerid) <= 20) "
					   + " order by u.userItemId limit " + offset + ","
					   + rowCount;
			Query query = session.createSQLQuery(sql)
											.addEntity("u", UserItem.class);
			userList = query.list();

			tx.commit();
		} catch (HibernateException e) {
			// Failures are only logged, and the list, empty if the query never returned, is handed
			// back.
			log.warn(e);
		} finally {
			closeSession(session);
		}

		log.info("UserItem result size : " + userList.size());

		return userList;
	}
	
	public List getNodeList(int offset, int rowCount)
	{
		Session session = openSession();
		List nodeList = new ArrayList();
		Transaction tx = null;

		try {
			tx = session.beginTransaction();

			// Nodes without the 256 flag value whose owner holds at most 20 grants, paged by
			// nodeId with the same limit form.
			String sql = "SELECT {n.*} FROM Node n " 
					   + "WHERE n.flags <> 256 and ((select count(0) from grantitem gi where gi.useritemid = n.ownerid) <= 20)  "
					   + "ORDER BY n.nodeId limit " + offset + ", "
					   + rowCount;
			Query query = session.createSQLQuery(sql)
											.addEntity("n", NodeItem.class);
			nodeList = query.list();

			tx.commit();
		} catch (HibernateException e) {
			log.warn(e);
		} finally {
			closeSession(session);
		}

		log.info("NodeItem result size : " + nodeList.size());

		return nodeList;
	}
	
	public List getUserList(String userItemIds)
	{
		Session session = openSession();
		List userList = new ArrayList();
		Transaction tx = null;

		try {
			tx = session.beginTransaction();

			String sql = "select {u.*} from UserItem u " 
					   + " where  u.userItemId in (:userItemIds)"
					   + " order by u.userItemId ";
			Query query = session.createSQLQuery(sql)
											.addEntity("u", UserItem.class);
			// The comma-separated ids become a bound list. A non-numeric entry throws
			// NumberFormatException, which is caught below and gives an empty list.
			query.setParameterList("userItemIds", parseIdList(userItemIds));
			userList = query.list();

			tx.commit();
		} catch (HibernateException e) {
			log.warn(e);
		} catch (NumberFormatException e) {
			log.warn(e);
		} finally {
			closeSession(session);
		}

		log.info("UserItem result size : " + userList.size());

		return userList;
	}
	
	public List getNodeList(String nodeIds)
	{
		Session session = openSession();
		List nodeList = new ArrayList();
		Transaction tx = null;

		try {
			tx = session.beginTransaction();

			String sql = "SELECT {n.*} FROM Node n " 
					   + "WHERE n.flags <> 256 and  n.nodeId in (:nodeIds)"
					   + " ORDER BY n.nodeId";
			Query query = session.createSQLQuery(sql)
											.addEntity("n", NodeItem.class);
			// Parsed the same way as getUserList, and also filtered to nodes without the 256 flag
			// value.
			query.setParameterList("nodeIds", parseIdList(nodeIds));
			nodeList = query.list();

			tx.commit();
		} catch (HibernateException e) {
			// Unlike getUserList, both failure paths roll back before logging.
			if (tx != null) {
				tx.rollback();
			}
			
			log.warn(e);
		} catch (NumberFormatException e) {
			if (tx != null) {
				tx.rollback();
			}
			
			log.warn(e);
		} finally {
			closeSession(session);
		}

		log.info("NodeItem result size : " + nodeList.size());

		return nodeList;
	}
	
	private static List parseIdList(String ids)
	{
		List result = new ArrayList();
		// A null string gives an empty list.
		if (ids == null)
		{
			return result;
		}
		// Splits on commas, trims each part and skips empty ones. For example, " 3, 7,,12" gives
		// [3, 7, 12].
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() > 0)
			{
				result.add(Long.valueOf(part));
			}
		}
		return result;
	}
	
	/**
     * get all grant permission by grant item id
     * @param itemId
     * @param session
     */
	public List getGrantPermissionByGrantItemId(Long itemId, Session session)
    {
        List permissions = new ArrayList();
        // The item id is concatenated into the HQL, so only a Long value reaches the query text.
        permissions = session.createQuery("from GrantPermission where grantItemId =" + itemId).list();
        
        return permissions;
    }
	
	/*
	 * Get all the participants related to the same group with the participant, which operate the grant related with specify grant.
	 */
	public List getParticipantRelatedToSpecialGrantItem(GrantItem grantItem, Session session) 
	{
		// Collects the participants of every user who holds a grant on the same device as the
		// given grant.
		Long devItemId = grantItem.getDeviceItemId();

		List userItemIds = new ArrayList();
		String hql = "from GrantItem where deviceItemId =" + devItemId;
		List grantItems = session.createQuery(hql).list();
        for (int i = 0; i < grantItems.size(); i++) 
        {
        	String participantPrefix = CommunicationUtility.generateUserParticipantPrefix(((GrantItem)grantItems.get(i)).getUserItemId());
        	// Each grantee adds its participants through the prefix lookup. A user with several
        	// grants on the device is looked up once per grant, so the combined list can repeat
        	// ids.
        	userItemIds.addAll(getParticipants(session, participantPrefix));
        }
        
        return userItemIds;
	}
	
	/**
	 * Find the participants related to the users 
	 * @param userItemIds
	 * @param session
	 */
	public List getParticipantRelatedToSpecialUserGroup(List userItemIds, Session session) 
	{
		// A null or empty list gives null instead of an empty result.
		if(userItemIds == null || userItemIds.isEmpty())
		{
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		String hqlPattern = "select p.participantId from Participant p where ";		
		sb.append(hqlPattern);
        for(int i=0; i<userItemIds.size(); i++)
        {
        	Long userItemId = (Long)userItemIds.get(i);
        	if(i!=0)
        	{
        		sb.append(" or ");
        	}
        	// One LIKE clause per user, joined with "or". Two ids produce a filter in which a
        	// participant matching either user's prefix is selected.
        	sb.append(" p.participantId like '"+ CommunicationUtility.generateUserParticipantPrefix(userItemId) + "%'");        	        	
        }
        
        String hql = sb.toString();
        // Returns participant id strings, not ParticipantId objects as getParticipants does.
        List grantItems = session.createQuery(hql).list();
		
        return grantItems;
	}
	
}
