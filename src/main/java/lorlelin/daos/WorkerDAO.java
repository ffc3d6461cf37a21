/*
 * Stores and reads MachineBean records through the Hibernate session dbSession inherited from
 * HibernateDAO; main reaches the protected do* hooks through the DAO calls executeUpdate,
 * getSingle, getList, getNamedQueryList and executeDelete. Each write hook opens its own
 * transaction, casts the argument to MachineBean, commits, and passes any exception with the
 * transaction to HibernateSessionManager.rollbackTransaction, then returns the bean it was given.
 * Read hooks run without an explicit transaction and wrap failures in a WrappedException carrying
 * a message key. main runs the sequence: save two machines, fetch one by MAC address, change and
 * update it, list by example and by named query, then delete both.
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

import lorlelin.beans.MachineBean;

public class WorkerDAO extends HibernateDAO {

	/**
	 * Static logger shared by doExecuteUpdate's error report and by the main harness.
	 */
	private static Log log = LogFactory.getLog(WorkerDAO.class);

	/**
	 * The cast to MachineBean sits inside the try, so passing another type also goes to the
	 * rollback path instead of escaping directly.
	 */
	protected Object doExecuteInsert(Object bean)
		throws WrappedException {
		// Starts as null so that if beginTransaction itself throws, rollbackTransaction is handed
		// a null transaction rather than an unassigned variable.
		Transaction tx = null;

		try {
			tx = dbSession.beginTransaction();

            MachineBean workerBean = (MachineBean)bean;

			dbSession.save(workerBean);

			tx.commit();

		} catch (Exception e) {

			HibernateSessionManager.rollbackTransaction(e, tx);

		}

		// The same object is returned whether or not the save committed; whether the caller sees a
		// failure depends on what rollbackTransaction does with the exception.
		return bean;
	}

	protected Object doExecuteUpdate(Object bean)
		throws WrappedException {
		Transaction tx = null;

		try {
			tx = dbSession.beginTransaction();

            MachineBean workerBean = (MachineBean)bean;

			// saveOrUpdate inserts a bean that is not yet persistent and updates one that is,
			// which is why main uses executeUpdate both for the first saves and for the later IP
			// change.
			dbSession.saveOrUpdate(workerBean);

			tx.commit();

		} catch (Exception e) {
			// The stack trace is rendered into a string so the whole trace lands in one error log
			// entry, written before the rollback is attempted.
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			log.error("---> WorkerDAO.java::doExecuteUpdate() "+
					  "ERROR stack trace follows:\n" +
					  stringWriter.toString());

			HibernateSessionManager.rollbackTransaction(e, tx);
		}

		return bean;
	}


	protected Object doExecuteDelete(Object bean)
		throws WrappedException {
		Transaction tx = null;

		try {
			tx = dbSession.beginTransaction();

            MachineBean workerBean = (MachineBean)bean;

            // Deletes the row matching this bean's identity within its own transaction, rolled
            // back through the same path as insert on failure.
            dbSession.delete(workerBean);

			tx.commit();

		} catch (Exception e) {

			HibernateSessionManager.rollbackTransaction(e, tx);

		}

		return bean;
	}

	protected Object doGetSingle(Object bean)
		throws WrappedException {
        MachineBean workerBeanResult = null;

		try {

            MachineBean workerBeanCriteria = (MachineBean)bean;

			// Only macAddress from the criteria bean is matched; other fields are ignored.
			// uniqueResult yields null when no row matches and throws when several do, which
			// becomes WrappedException with key DAO.ErrorGettingSingle.
			workerBeanResult = (MachineBean)dbSession.createCriteria(MachineBean.class)
				.add(Expression.eq("macAddress", workerBeanCriteria.getMacAddress()))
				.uniqueResult();
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingSingle", e);
		}

		return workerBeanResult;
	}


	protected Object doGetList(Object bean)
		throws WrappedException {
		ListBean listBeanResults = null;

		try {
			MachineBean workerBeanCriteria = (MachineBean)bean;

			// Hibernate's Example builds the filter from the bean's property values and by default
			// skips null ones, so fields left null do not restrict the result.
			List WorkerBeanList = dbSession.createCriteria(MachineBean.class)
				.add(Example.create(workerBeanCriteria))
				.list();

			// The raw Hibernate list is wrapped so callers get a ListBean they can iterate.
			listBeanResults = new GenericListBean(WorkerBeanList);

		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingList", e);
		}

		return listBeanResults;
	}

	protected Object doGetNamedQueryList(String namedQueryName,
										 Object bean)
		throws WrappedException {
		ListBean listBeanResults = null;

		try {
			MachineBean workerBeanCriteria = (MachineBean)bean;

			// The query is looked up by name in the Hibernate mapping, so which rows come back and
			// in what order is defined there, not by the bean argument.
			Query query = dbSession.getNamedQuery(namedQueryName);

			List WorkerBeanList = query.list();

			listBeanResults = new GenericListBean(WorkerBeanList);

		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingList", e);

		}

		return listBeanResults;
	}


	// ---------------------------------------
	// --
	// -- Test Harness/Demonstration of API
	// --
	// ---------------------------------------

	public static void main(String[] argv) {

		try {

			DAO workerDAO = new WorkerDAO();

			MachineBean workerBean1 = new MachineBean();
            workerBean1.setMacAddress("00-00-00-00-00-00");
            workerBean1.setIpAddress("0.0.0.0");
            workerBean1.setRegisteredOn(DateTime.getCurrentTimeStamp());
            workerBean1.setLastCheckInOn(DateTime.getCurrentTimeStamp());
            workerBean1.setFailed(false);
            workerBean1.setFailedIpAddress("0.0.0.0");
			// Note: the failed on date is not set for this worker

			MachineBean workerBean2 = new MachineBean();
            workerBean2.setMacAddress("11-11-11-11-11-11");
            workerBean2.setIpAddress("1.1.1.1");
            workerBean2.setRegisteredOn(DateTime.getCurrentTimeStamp());
            workerBean2.setLastCheckInOn(DateTime.getCurrentTimeStamp());
            workerBean2.setFailed(false);
            workerBean2.setFailedIpAddress("1.1.1.1");
            workerBean2.setFailedOn(DateTime.getCurrentTimeStamp());

			// Neither bean is persistent yet, so saveOrUpdate inserts both rows here.
			workerDAO.executeUpdate(workerBean1);
			workerDAO.executeUpdate(workerBean2);

			// ====================================================
			// Do a GetSingle operation
			// ====================================================

			log.info("=========== GET SINGLE RESULTS ===========");

			// Lookup uses only workerBean1's MAC address, 00-00-00-00-00-00, so the printed row is
			// the one just saved.
			MachineBean singleResult = (MachineBean)workerDAO.getSingle(workerBean1);

            log.info("MAC Address = " + singleResult.getMacAddress());
            log.info("IP Address = " + singleResult.getIpAddress());
            log.info("Registered = " + singleResult.getRegisteredOn());
            log.info("Last Check In = " + singleResult.getLastCheckInOn());
            log.info("Failed = " + singleResult.isFailed());
            log.info("Failed Ip Address = " + singleResult.getFailedIpAddress());
            log.info("Failed on = " + singleResult.getFailedOn());
            log.info("==========================================");

			// ====================================================
			// Now do a GetList operation
			// ====================================================

			// Change one of the worker IP addresses so we can see the changes
			workerBean1.setIpAddress("2.2.2.2");

			workerDAO.executeUpdate(workerBean1);

			MachineBean testBean = new MachineBean();

			// An empty example bean leaves its null fields out of the filter, so the listing shows
			// the stored machines including the changed IP.
			ListBean resultsBeanList = (ListBean)workerDAO.getList(testBean);

			Iterator ipIter = resultsBeanList.iterator();

			log.info("=========== GET LIST RESULTS ===========");
			int i = 1;
			while (ipIter.hasNext()) {
				MachineBean res = (MachineBean)ipIter.next();
                log.info(i + ") MAC Address = " + res.getMacAddress());
                log.info(i + ") IP Address = " + res.getIpAddress());
                log.info(i + ") Registered = " + res.getRegisteredOn());
                log.info(i + ") Last Check In = " + res.getLastCheckInOn());
                log.info(i + ") Failed = " + res.isFailed());
                log.info(i + ") Failed Ip Address = " + res.getFailedIpAddress());
                log.info(i + ") Failed on = " + res.getFailedOn());

				i++;
			}
			log.info("========================================");
			// ======================================================
			// Now do a GetList operation with a Named Query
			// ======================================================

			resultsBeanList =
				(ListBean)workerDAO.getNamedQueryList("AllWorkersOrderByRegisteredOn", testBean);

			ipIter = resultsBeanList.iterator();

			log.info("=========== GET NAMED QUERY LIST RESULTS ===========");
			int j = 1;
			while (ipIter.hasNext()) {
				MachineBean res = (MachineBean)ipIter.next();
                log.info(j + ") MAC Address = " + res.getMacAddress());
                log.info(j + ") IP Address = " + res.getIpAddress());
                log.info(j + ") Registered = " + res.getRegisteredOn());
                log.info(j + ") Last Check In = " + res.getLastCheckInOn());
                log.info(j + ") Failed = " + res.isFailed());
                log.info(j + ") Failed Ip Address = " + res.getFailedIpAddress());
                log.info(j + ") Failed on = " + res.getFailedOn());
				j++;
			}
			log.info("===================================================");

			// Both demonstration rows are removed at the end of the run.
			workerDAO.executeDelete(workerBean1);
			workerDAO.executeDelete(workerBean2);

		} catch (WrappedException we) {
			// Only WrappedException is caught here; any other runtime exception from the harness
			// propagates out of main.
			log.error(we);
		}
	}


}
