/*
 * Persists RegisteredComputerBean records through a Hibernate session inherited as dbSession,
 * overriding the protected insert, update, delete and lookup hooks of HibernateDAO. Each write
 * opens its own transaction on that session, commits it, and passes any exception together with
 * the transaction to HibernateSessionManager.rollbackTransaction. Lookups match on the MAC
 * address, on the non-null values of an example bean, or on a named query, and wrap failures in
 * WrappedException with a message key. The main method runs a demo cycle of storing two records,
 * reading one back, changing it, listing and deleting them.
 */
package lorlelin.daos;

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

import lorlelin.beans.RegisteredComputerBean;

public class DispatcherDAO extends HibernateDAO
{
	//---------------------------- Constants -------------------------------
	//----------------------------------------------------------------------

	private static final Log log = LogFactory.getLog(DispatcherDAO.class);

	//--------------------------- Member Variables -------------------------
	//----------------------------------------------------------------------

	//---------------------------- Constructors ----------------------------
	//----------------------------------------------------------------------

	//------------------------------- Methods ------------------------------
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	protected Object doExecuteInsert(Object bean)
		throws WrappedException
	{
		// Starts as null so the catch block can still pass it on when beginTransaction itself
		// throws and no transaction exists yet.
		Transaction tx = null;

		try
		{
			tx = dbSession.beginTransaction();
			// The cast means a bean of any other type fails here with a ClassCastException, which
			// takes the same rollback path as a database error.
			dbSession.save((RegisteredComputerBean)bean);
			tx.commit();
		}
		catch (Exception exception)
		{
			HibernateSessionManager.rollbackTransaction(exception, tx);
		}

		// The bean is returned as passed in, so callers get back the same instance they handed
		// over.
		return bean;
	}
	//----------------------------------------------------------------------
	
	//----------------------------------------------------------------------
	protected Object doExecuteUpdate(Object bean)
		throws WrappedException
	{
		Transaction tx = null;

		try
		{
			tx = dbSession.beginTransaction();
			// saveOrUpdate inserts a bean Hibernate treats as unsaved and updates one it treats as
			// already persistent, so this one path covers both new and existing records.
			dbSession.saveOrUpdate((RegisteredComputerBean)bean);
			tx.commit();
		}
		catch (Exception exception)
		{
			HibernateSessionManager.rollbackTransaction(exception, tx);
		}

		return bean;
	}
	//----------------------------------------------------------------------
	
	//----------------------------------------------------------------------
	protected Object doExecuteDelete(Object bean)
		throws WrappedException
	{
		Transaction tx = null;

		try
		{
			tx = dbSession.beginTransaction();
			// Hibernate deletes by the bean's mapped identifier, so the bean passed in needs that
			// identifier set for the right row to be removed.
			dbSession.delete((RegisteredComputerBean)bean);
			tx.commit();
		}
		catch (Exception exception)
		{
			HibernateSessionManager.rollbackTransaction(exception, tx);
		}

		return bean;
	}
	//----------------------------------------------------------------------
	
	//----------------------------------------------------------------------
	protected Object doGetSingle(Object bean)
		throws WrappedException
	{
		RegisteredComputerBean dispatcher = null;

		try
		{
			RegisteredComputerBean criteriaDispatcher = (RegisteredComputerBean)bean;

			// Matches on macAddress only; uniqueResult returns null when no row matches and throws
			// when more than one does, and that exception is wrapped below.
			dispatcher = (RegisteredComputerBean) dbSession.createCriteria(RegisteredComputerBean.class).add( Expression.eq("macAddress", criteriaDispatcher.getMacAddress()) ).uniqueResult();

			return dispatcher;
		}
		catch (Exception exception)
		{
			throw new WrappedException("DAO.ErrorGettingSingle",
										exception);
		}
	}
	//----------------------------------------------------------------------
	
	
	//----------------------------------------------------------------------
	protected Object doGetList(Object bean)
		throws WrappedException
	{
		ListBean listBean = null;

		try
		{
			RegisteredComputerBean criteriaDispatcher = (RegisteredComputerBean)bean;

			// Example.create turns the bean's property values into equality restrictions; by
			// Hibernate's default, null-valued properties and the identifier are left out, so an
			// empty bean constrains only the properties that still hold a non-null value.
			List dispatcherBeanList = dbSession.createCriteria(RegisteredComputerBean.class).add( Example.create(criteriaDispatcher) ).list();	
			// The plain list from Hibernate is wrapped in a GenericListBean, which main later
			// walks with an iterator.
			listBean = new GenericListBean(dispatcherBeanList);

			return listBean;
		}
		catch (Exception exception)
		{
			throw new WrappedException("DAO.ErrorGettingList",
										exception);
		}
	}
	//----------------------------------------------------------------------
	
	//----------------------------------------------------------------------
	protected Object doGetNamedQueryList(String queryName, Object bean)
		throws WrappedException
	{
		ListBean listBean = null;

		try
		{
			RegisteredComputerBean criteriaDispatcher = (RegisteredComputerBean)bean;

			// The query is looked up by name from the Hibernate mappings and run with no
			// parameters bound, so the bean argument's values do not change the result.
			Query query = dbSession.getNamedQuery(queryName);
			List dispatcherBeanList = query.list();

			listBean = new GenericListBean(dispatcherBeanList);

			return listBean;
		}
		catch (Exception exception)
		{
			throw new WrappedException("DAO.ErrorGettingList",
										exception);
		}
	}
	//----------------------------------------------------------------------
	
	
	//----------------------------------------------------------------------
	public static void main(String[] args)
	{
		// instantiate the DAO
		try
		{
			// Everything below goes through the public DAO interface rather than the protected
			// hooks above.
			DAO dao = new DispatcherDAO();

			// create dispatcher beans and persist them

			RegisteredComputerBean dispatcher = new RegisteredComputerBean();
			dispatcher.setMacAddress("00-00-00-00-00-00");
			dispatcher.setIpAddress("0.0.0.0");
			dispatcher.setAuthority(false);
			dispatcher.setRegisteredOn(DateTime.getCurrentTimeStamp());
			dispatcher.setLastCheckInOn(DateTime.getCurrentTimeStamp());

			RegisteredComputerBean dispatcher2 = new RegisteredComputerBean();
			dispatcher2.setMacAddress("11-11-11-11-11-11");
			dispatcher2.setIpAddress("1.1.1.1");
			dispatcher2.setAuthority(false);
			dispatcher2.setRegisteredOn(DateTime.getCurrentTimeStamp());
			dispatcher2.setLastCheckInOn(DateTime.getCurrentTimeStamp());

			// Both beans are new, yet they are stored with executeUpdate rather than
			// executeInsert.
			dao.executeUpdate(dispatcher);
			dao.executeUpdate(dispatcher2);

			// get a single dispatcher
			log.info("=========== GET SINGLE RESULTS ===========");
			RegisteredComputerBean result = (RegisteredComputerBean)dao.getSingle(dispatcher);

			log.info("MAC Address = " + result.getMacAddress());
			log.info("IP Address = " + result.getIpAddress());
			log.info("Registered = " + result.getRegisteredOn());
			log.info("Last Check In = " + result.getLastCheckInOn());
			log.info("Authority = " + result.isAuthority());
			log.info("==========================================");

			// change the IP address and update the entry again
			dispatcher.setIpAddress("2.2.2.2");

			dao.executeUpdate(dispatcher);

			// get a list with an empty criteria bean
			RegisteredComputerBean criteria = new RegisteredComputerBean();

			ListBean resultsBean = (ListBean)dao.getList(criteria);
			Iterator i = resultsBean.iterator();

			log.info("=========== GET LIST RESULTS ===========");
			// index only numbers the log lines, starting at 1 for the first record returned.
			for(int index = 1 ; i.hasNext() ; index++)
			{
				RegisteredComputerBean tmpConnectionDispatcher = (RegisteredComputerBean)i.next();

				log.info(index + ")" + " MAC Address = " + tmpConnectionDispatcher.getMacAddress());
				log.info(index + ")" + " IP Address = " + tmpConnectionDispatcher.getIpAddress());
				log.info(index + ")" + " Registered = " + tmpConnectionDispatcher.getRegisteredOn());
				log.info(index + ")" + " Last Check In = " + tmpConnectionDispatcher.getLastCheckInOn());
				log.info(index + ")" + " Authority = " + tmpConnectionDispatcher.isAuthority());
			}
			log.info("========================================");

			// remove both records again
			dao.executeDelete(dispatcher);
			dao.executeDelete(dispatcher2);
		}
		catch (WrappedException error)
		{
			// Only WrappedException is handled; it is logged and main ends without rethrowing.
			log.error(error);
		}
	}
	//----------------------------------------------------------------------
}
