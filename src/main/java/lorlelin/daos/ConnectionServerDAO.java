/*
 * Persists ConnectionServerBean records through the Hibernate session dbSession inherited from
 * HibernateDAO. Each write method casts its argument, runs one save, saveOrUpdate or delete inside
 * a transaction it begins itself, passes any exception with that transaction to
 * HibernateSessionManager.rollbackTransaction, and returns the object it was given. Reads fetch
 * one row by connectionServerId, match rows by example, or run a named mapped query, wrapping any
 * failure in a WrappedException. main runs a store, read, rename, list and delete sequence against
 * the configured database.
 */
package lorlelin.daos;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Expression;
import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.datastructures.numeric.DateTime;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.hibernate.HibernateDAO;
import org.resilientefforts.hibernate.HibernateSessionManager;

import lorlelin.beans.ConnectionServerBean;

public class ConnectionServerDAO extends HibernateDAO {

	private static Log log = LogFactory.getLog(ConnectionServerDAO.class);

	/**
	 * The cast runs inside the try, so an argument that is not a ConnectionServerBean is also
	 * handed to rollbackTransaction together with the open transaction.
	 */
	protected Object doExecuteInsert(Object anObject)
			throws WrappedException {
		Transaction tx = null;
		try {
			tx = dbSession.beginTransaction();
			// Get the connection server bean.
			ConnectionServerBean csBean = (ConnectionServerBean) anObject;
			dbSession.save(csBean);
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		return anObject;
	}

	/**
	 * saveOrUpdate lets Hibernate choose insert or update from the entity's identifier state, so
	 * this one method serves both for creating and for changing a row.
	 */
	protected Object doExecuteUpdate(Object anObject)
			throws WrappedException {
		Transaction tx = null;
		try {
			tx = dbSession.beginTransaction();
			// Get the connection server bean.
			ConnectionServerBean csBean = (ConnectionServerBean) anObject;
			dbSession.saveOrUpdate(csBean);
			tx.commit();
		} catch (Exception e) {
			// Send the stack trace to a string
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			log.error("---> ConnectionServerDAO.java::doExecuteUpdate() ERROR stack trace follows:\n" + stringWriter.toString());
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		return anObject;
	}

	protected Object doExecuteDelete(Object anObject)
			throws WrappedException {
		Transaction tx = null;
		try {
			tx = dbSession.beginTransaction();
			// Get the connection server bean.
			ConnectionServerBean csBean = (ConnectionServerBean) anObject;
			dbSession.delete(csBean);
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		return anObject;
	}

	/**
	 * Looks up by connectionServerId only; every other field of the request bean is ignored.
	 * uniqueResult gives null when no row matches and throws when more than one does; such
	 * failures are rethrown under DAO.ErrorGettingSingle.
	 */
	protected Object doGetSingle(Object requestObject) throws WrappedException {
		ConnectionServerBean connectionServer = null;
		try {
			// Get the stuff from the request object
			ConnectionServerBean criteriaConnectionServer = (ConnectionServerBean) requestObject;
			connectionServer = (ConnectionServerBean) dbSession.createCriteria(ConnectionServerBean.class)
					.add(Expression.eq("connectionServerId", criteriaConnectionServer.getConnectionServerId())).uniqueResult();
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingSingle", e);
		}
		return connectionServer;
	}

	/**
	 * Query by example: Hibernate's Example leaves out null-valued properties and the identifier
	 * by default. A criteria bean that sets operational to true and updating to false, as main
	 * does, therefore narrows the rows to those flag values plus any other non-null field.
	 */
	protected Object doGetList(Object requestObject) throws WrappedException {
		ListBean listBean = null;
		try {
			// Get the stuff from the request object
			ConnectionServerBean criteriaConnectionServer = (ConnectionServerBean) requestObject;
			List connectionServerBeanList = dbSession.createCriteria(ConnectionServerBean.class)
					.add(Example.create(criteriaConnectionServer))
					.list();
			listBean = new GenericListBean(connectionServerBeanList);
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingList", e);
		}
		return listBean;
	}

	/**
	 * The query text comes from the Hibernate mapping. Only ConnectionServerFromMAC gets a bound
	 * value, the bean's MAC address, at position 0, because Hibernate's positional parameters
	 * count from zero; any other name runs with nothing bound.
	 */
	protected Object doGetNamedQueryList(String queryName, Object requestObject) throws WrappedException {
		ListBean listBean = null;
		try {
			// Get the stuff from the request object
			ConnectionServerBean criteriaConnectionServer = (ConnectionServerBean) requestObject;
			Query query = dbSession.getNamedQuery(queryName);
			if (queryName.equals("ConnectionServerFromMAC")) {
				query.setString(0, criteriaConnectionServer.getMacAddress());
			}
			List connectionServerBeanList = query.list();
			listBean = new GenericListBean(connectionServerBeanList);
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingList", e);
		}
		return listBean;
	}

	/**
	 * Demonstration run: it stores a bean with id 11111 through executeUpdate, reads it back by
	 * id, renames it and updates again, lists by a separate criteria bean, then deletes by the
	 * original bean.
	 */
	public static void main(String[] args) {
		try {

			// Create the DAO
			DAO connectionServerDAO = new ConnectionServerDAO();

			// Populate the input bean.
			ConnectionServerBean connectionServer = new ConnectionServerBean();
			connectionServer.setConnectionServerId(new Long(11111));
			connectionServer.setName("CS_EXAMPLE_1");
			connectionServer.setOperational(true);
			connectionServer.setIpAddress("203.0.113.1");
			connectionServer.setPort(new Long(1901));
			connectionServer.setMaxPowerUnits(new Long(100));
			connectionServer.setLocalIpAddress("203.0.113.2");
			connectionServer.setStartedOn(DateTime.getCurrentTimeStamp());
			connectionServer.setUpdating(false);

			// Update into the database.
			connectionServerDAO.executeUpdate(connectionServer);

			// Do a get single
			ConnectionServerBean result = (ConnectionServerBean)connectionServerDAO.getSingle(connectionServer);
			log.info("=========== GET SINGLE RESULTS ===========");
			log.info("ConnectionServer Id = " + result.getConnectionServerId());
			log.info("Name = " + result.getName());
			log.info("Ip Address = " + result.getIpAddress());
			log.info("==========================================");
			
			// Do an update
			connectionServer.setName("CS_REPLACEMENT_EXAMPLE");
			connectionServerDAO.executeUpdate(connectionServer);

			// Do a get list
			ConnectionServerBean criteria = new ConnectionServerBean();
			criteria.setOperational(true);
			criteria.setMacAddress("");
			criteria.setUpdating(false);

			log.info("=========== GET LIST RESULTS ===========");
			int index = 1;
			ListBean resultsBean = (ListBean)connectionServerDAO.getList(criteria);
			Iterator i = resultsBean.iterator();
			while (i.hasNext()) {
				ConnectionServerBean tmpConnectionServer = (ConnectionServerBean)i.next();
				log.info(index + ") ConnectionServer Id = " + tmpConnectionServer.getConnectionServerId());
				log.info(index + ") Name = " + tmpConnectionServer.getName());
				log.info(index + ") Ip Address = " + tmpConnectionServer.getIpAddress());
				index++;
			}
			log.info("========================================");
			
			// Clean up
			connectionServerDAO.executeDelete(connectionServer);
		} catch (WrappedException e) {
			log.error(e);
		}
	}
}
