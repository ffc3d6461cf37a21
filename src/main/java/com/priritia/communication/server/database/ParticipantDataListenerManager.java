/*
 * Records which routing agents listen for changes to which participant, in the
 * participantchangelistener table with a deleted flag. addPair inserts or revives a row,
 * removePair marks it deleted, and getValues reads the participant's listener ids from the mapped
 * entity. Each method uses its own session and transaction, logs failures instead of throwing
 * them, and times itself with a StopWatch for the debug log. One shared instance is reached
 * through getDataListenerSingleton.
 */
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

import org.apache.commons.lang.time.StopWatch;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

/** Manages participants' data change listeners. */
public class ParticipantDataListenerManager extends DataListenerManagerImpl
{
	private static DataListenerManager singleton = null;

	private static Logger log = LoggerFactory
			.getLogger(ParticipantDataListenerManager.class);

	private static final boolean DEBUG = log.isDebugEnabled();

	private final DatabaseAgent dba = DatabaseAgentImpl.getDatabaseAgentSingleton();

	private final CentralserverService cs = CentralserverServiceImpl.getCentralserverServiceSingleton();

	public static synchronized DataListenerManager getDataListenerSingleton()
	{
		if(singleton == null)
			singleton = new ParticipantDataListenerManager();

		return singleton;
	}

	/**
	 * Protected so other code goes through getDataListenerSingleton.
	 */
	protected ParticipantDataListenerManager()
	{

	}

	public void addPair(Object key, Object value)
	{
		ParticipantId participantId = (ParticipantId)key;

		if(DEBUG)
			log.debug("ParticipantDataListenerManager.addPair(participantId=" + participantId + ", listenerRoutingId=" + (RoutingAgentId)value);

		// Both lookups run outside the transaction below; if either returns null, nothing is
		// written and nothing is logged.
		Participant participant = dba.findOrCreateParticipant(participantId);
		Routingagent listenerRa = cs.findRoutingagent((RoutingAgentId)value);
		if(participant != null && listenerRa != null)
		{


			StopWatch stopWatch = new StopWatch();
			stopWatch.start();

			Transaction tx = null;
			Session session = dba.openSession();
			try
			{
				tx = session.beginTransaction();
				// ON DUPLICATE KEY UPDATE turns a repeat of an existing pair into an update that
				// clears the deleted flag, so adding after a remove revives the old row instead of
				// failing.
				String sql = "INSERT INTO participantchangelistener (participantId, listenerRaId) VALUES (:participantId, :listenerRaId) " +
									"ON DUPLICATE KEY UPDATE deleted = 0";
				SQLQuery sqlQuery = session.createSQLQuery(sql);
				// Binds the ids read from the loaded entities, whereas removePair binds the names
				// of the ids it is passed.
				sqlQuery.setString("participantId", participant.getParticipantId());
				sqlQuery.setString("listenerRaId", listenerRa.getRoutingagentId());
				sqlQuery.executeUpdate();

				tx.commit();
			}
			catch(Exception x)
			{
				log.warn("addPair: ", x);
				if(tx != null)
				{
					// A rollback failure is only logged, so it can't escape from addPair.
					try
					{
						tx.rollback();
					}

					catch (Exception ex)
					{
						log.warn(ex.toString());
					}
				}
			}
			finally
			{
				dba.closeSession(session);
			}

			stopWatch.stop();
			if(DEBUG)
				log.debug("addPair: " + stopWatch);
		}
	}

	public void removePair(Object key, Object value)
	{
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();


		Transaction tx = null;
		Session session = dba.openSession();
		try
		{
			tx = session.beginTransaction();
			// Rows are marked deleted rather than removed; a pair that was never added matches no
			// rows and changes nothing.
			String sql = "UPDATE participantchangelistener SET deleted = 1 WHERE participantId = :participantId AND listenerRaId = :listenerRaId";
			SQLQuery sqlQuery = session.createSQLQuery(sql);
			sqlQuery.setString("participantId", ((ParticipantId)key).getName());
			sqlQuery.setString("listenerRaId", ((RoutingAgentId)value).getName());
			sqlQuery.executeUpdate();

			tx.commit();
		}
		catch(Exception x)
		{
			log.warn("", x);
			if(tx != null)
			{
				tx.rollback();
			}
		}
		finally
		{
			dba.closeSession(session);
		}

		stopWatch.stop();
		if(DEBUG)
			log.debug("removePair: " + stopWatch);
	}

	public List getValues(Object key)
	{
		ParticipantId participantId = (ParticipantId)key;
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		// Stays empty when the participant is missing, has no listeners, or the query fails.
		List listeners = new ArrayList(0);
		Transaction tx = null;
		Session session = dba.openSession();
		try
		{
			tx = session.beginTransaction();

			Participant participant = dba.findParticipant(participantId, session);
			if(participant != null && !participant.getListeners().isEmpty())
			{
				for (Iterator listenerRaIdItr = participant.getListeners().iterator(); listenerRaIdItr.hasNext(); )
				{
					String raId = (String) listenerRaIdItr.next();
					// Each stored listener id string is wrapped as a RoutingAgentId for the
					// caller.
					listeners.add(new RoutingAgentId(raId));
				}
			}

			tx.commit();
		}
		catch(Exception x)
		{
			log.warn("", x);
			if(tx != null)
			{
				tx.rollback();
			}
		}
		finally
		{
			dba.closeSession(session);
		}

		stopWatch.stop();
		if(DEBUG)
			log.debug("getValues: " + stopWatch + ", " + participantId + "'s listeners.size: " + listeners.size());
		return listeners;
	}
}
