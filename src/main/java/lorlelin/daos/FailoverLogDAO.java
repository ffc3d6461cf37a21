/*
 * Stores and reads failover log records through Hibernate by overriding HibernateDAO's protected
 * hooks. Each hook works on the inherited dbSession. The three write hooks each run one save,
 * saveOrUpdate or delete inside its own transaction and hand back the bean they were given. The
 * read hooks fetch one record by logId, list the records that match a partly filled example bean,
 * or run a named query. main inserts a sample record and then logs every record that shares its
 * MAC and IP address.
 */
package lorlelin.daos;

import java.util.Date;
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
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.hibernate.HibernateDAO;
import org.resilientefforts.hibernate.HibernateSessionManager;

import lorlelin.beans.FailoverLogBean;

public class FailoverLogDAO extends HibernateDAO {
	
	/**
	 * Static, so every instance and the static main method share one logger for results and
	 * errors.
	 */
	private static Log log = LogFactory.getLog(FailoverLogDAO.class);

	
	
	/**
	 * Insert a new Failover Log
	 */	
	protected Object doExecuteInsert(Object bean) throws WrappedException {
		// Declared before the try so the catch can pass it to rollbackTransaction; it is still
		// null there if beginTransaction itself threw.
		Transaction tx = null;
		
		try {
			tx = dbSession.beginTransaction();
			// The cast sits inside the try, so a bean of the wrong class fails with a
			// ClassCastException and takes the same rollback path as a database error.
			dbSession.save( (FailoverLogBean)bean );
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		
		return bean;		
	}

	/**
	 * Update an existing Failover Log
	 */	
	protected Object doExecuteUpdate(Object bean) throws WrappedException {
		Transaction tx = null;
		
		try {
			tx = dbSession.beginTransaction();
			// Unlike the plain save used for inserts, saveOrUpdate picks insert or update from the
			// bean's identifier, so a bean with no stored row is also persisted here.
			dbSession.saveOrUpdate( (FailoverLogBean)bean );
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		
		return bean;		
	}	
	
	/**
	 * Delete a Failover Log
	 */	
	protected Object doExecuteDelete(Object bean) throws WrappedException {
		Transaction tx = null;
		
		try {
			tx = dbSession.beginTransaction();
			dbSession.delete( (FailoverLogBean)bean );
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		
		return bean;		
	}	
	
	
	/**
	 * Get single Failover Log
	 */
	protected Object doGetSingle(Object bean) throws WrappedException {
		FailoverLogBean logBean = null;
	
		try {
			FailoverLogBean criteriaLog = (FailoverLogBean)bean;
			
			// uniqueResult returns null when no row has this logId and throws when several rows
			// do; that throw is rethrown as DAO.ErrorGettingSingle.
			logBean = (FailoverLogBean)dbSession
				.createCriteria(FailoverLogBean.class)
				.add( Expression.eq("logId",criteriaLog.getLogId()) )
				.uniqueResult();
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingSingle", e);
		}
		
		return logBean;
	}

	/**
	 * Get list of failover logs that satisfy the criteria 
	 */
	protected Object doGetList(Object bean) throws WrappedException {
		ListBean listBean = null;
		
		try {
			FailoverLogBean criteriaLog = (FailoverLogBean)bean;
			
			// Example.create turns each non-null, non-identifier property into an equality test,
			// so a bean with only macAddress and ipAddress set matches the rows where both columns
			// equal those two values.
			List connectionFailoverLogBeanList = 
				dbSession
					.createCriteria(FailoverLogBean.class)
					.add( Example.create(criteriaLog) )
					.list();
			
			listBean = new GenericListBean(connectionFailoverLogBeanList);
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingList", e);
		}
		
		return listBean;
	}
	
	
	
	/**
	 * Get entire list of Failover Logs from the named query
	 */
	protected Object doGetNamedQueryList(String queryName, Object bean) throws WrappedException {
		ListBean listBean = null;
		
		try {
			FailoverLogBean criteriaLog = (FailoverLogBean)bean;
			
			// No parameters are bound, so the named query must need none, and all of its rows come
			// back wrapped in the list bean.
			Query query = dbSession
				.getNamedQuery(queryName);
			
			List logBeanBeanList = query.list();
			
			listBean = new GenericListBean(logBeanBeanList);
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingList", e);
		}
		
		return listBean;		
	}
	
	
	
	
	public static void main(String[] args) {
		try {
			DAO dao = new FailoverLogDAO();
			
			/*
			 * Add an Connection Failover Log
			 */
			FailoverLogBean logBean = new FailoverLogBean();
			logBean.setMacAddress("00-0E-A6-13-2E-98");
			logBean.setIpAddress("192.168.100.25");
			logBean.setHappenedOn(new Date());
			logBean.setLogCategory("Dispatcher");
			logBean.setLogLevel("Debug");
			logBean.setMessage("This is a test log message");
			logBean.setFileName("test.txt");
			logBean.setMethodName("testMethod");
			logBean.setLineNumber("13");
			
			// The lookup below runs after the insert, so once the commit succeeds the new row is
			// among the matches for its MAC and IP address.
			dao.executeInsert(logBean);
			
			
			/*
			 * Get all Logs of given mac and ip address 
			 */
			FailoverLogBean criteria = new FailoverLogBean();
			// Only these two properties are non-null, so the example query filters on them alone.
			criteria.setMacAddress("00-0E-A6-13-2E-98");
			criteria.setIpAddress("192.168.100.25");
			
			ListBean resultsBean = (ListBean)dao.getList(criteria);
			
			Iterator i = resultsBean.iterator();
			while(i.hasNext()) {
				FailoverLogBean tmpLogBean = (FailoverLogBean)i.next();
				
				log.info("Log Id = " + tmpLogBean.getLogId());
				log.info("MAC Address = " + tmpLogBean.getMacAddress());
				log.info("IP Address = " + tmpLogBean.getIpAddress());
				log.info("Happened = " + tmpLogBean.getHappenedOn());
				log.info("Category = " + tmpLogBean.getLogCategory());
				log.info("Level = " + tmpLogBean.getLogLevel());
				log.info("Message = " + tmpLogBean.getMessage());
			}
		} catch (WrappedException e) {
			// Only WrappedException is caught; any other exception propagates out of main.
			log.error(e);
		}
	}	
	
}
