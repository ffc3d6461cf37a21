/*
 * Reads and writes rows of the worker table with hand-written JDBC on the connection from
 * RawJdbcDAO, mapping each row to and from a MachineBean. Writes commit right after executing.
 * Update falls back to insert when no row has the bean's MAC address, so executeUpdate acts as an
 * upsert. Lookups go by MAC address, by a WHERE clause assembled from the bean's fields, or by one
 * of three fixed queries registered by name in a static table. Each method closes its statement
 * through ConnectionPools.closeAndCatch in a finally block, and main runs a manual round trip over
 * every operation.
 */
package lorlelin.daos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.datastructures.numeric.DateTime;
import org.resilientefforts.exceptions.WrappedException;

import lorlelin.beans.MachineBean;
import lorlelin.db.connection.ConnectionPools;

public class WorkerRawDAO extends RawJdbcDAO {
    /**
     * The logger is obtained through the cached Class object, so the class name is resolved only
     * once.
     */
    private static Log log = LogFactory.getLog(
        WorkerRawDAO.workerRawDAOClass == null
            ? (WorkerRawDAO.workerRawDAOClass = classForName("lorlelin.daos.WorkerRawDAO"))
            : WorkerRawDAO.workerRawDAOClass);

	/**
	 * Maps query names to SQL text. The static block below fills it once, and afterwards it is
	 * only read, by doGetNamedQueryList.
	 */
	private static Hashtable queryNameToQuery = new Hashtable();

	static {	
		// One buffer is reused for all three queries, so it is emptied with delete(0, length)
		// after each put; without that, each query would be appended to the text of the one
		// before.
		StringBuffer query = new StringBuffer();
		
		query.append("select w.MACADDRESS, ");
		query.append("w.IPADDRESS, ");
		query.append("w.REGISTEREDON, ");
		query.append("w.LASTCHECKINON, ");
		query.append("w.FAILED, ");
		query.append("w.FAILEDON, ");
		query.append("w.FAILEDIPADDRESS, ");
		query.append("w.UPDATING ");
		// The left join keeps every worker. The test cs.macaddress is null then keeps only workers
		// with no connectionserver row, and updating=false drops workers flagged as updating.
		query.append("from worker w left join connectionserver cs on w.macaddress=cs.macaddress ");
		query.append("where w.updating=false and cs.macaddress is null ");
		query.append("order by w.REGISTEREDON");

		queryNameToQuery.put("UnemployedWorkersOrderByRegisteredOn", query.toString());

		query.delete(0, query.length());

		query.append("select w.MACADDRESS, ");
		query.append("w.IPADDRESS, ");
		query.append("w.REGISTEREDON, ");
		query.append("w.LASTCHECKINON, ");
		query.append("w.FAILED, ");
		query.append("w.FAILEDON, ");
		query.append("w.FAILEDIPADDRESS, ");
		query.append("w.UPDATING ");
		// The inner join keeps only workers that have a matching connectionserver row, with no
		// filter on the updating flag.
		query.append("from worker w join connectionserver cs on w.macaddress=cs.macaddress ");
		query.append("order by w.REGISTEREDON");

		queryNameToQuery.put("EmployedWorkersOrderByRegisteredOn", query.toString());

		query.delete(0, query.length());

		query.append("select w.MACADDRESS, ");
		query.append("w.IPADDRESS, ");
		query.append("w.REGISTEREDON, ");
		query.append("w.LASTCHECKINON, ");
		query.append("w.FAILED, ");
		query.append("w.FAILEDON, ");
		query.append("w.FAILEDIPADDRESS, ");
		query.append("w.UPDATING ");
		// No join and no filter: every worker row, oldest registration first.
		query.append("from worker w ");
		query.append("order by w.REGISTEREDON");

		queryNameToQuery.put("AllWorkersOrderByRegisteredOn", query.toString());
	}

    public WorkerRawDAO() throws WrappedException {}

    protected Object doExecuteInsert(Object bean) throws WrappedException {
        PreparedStatement pstmt = null;
        try {
            MachineBean workerBean = (MachineBean)bean;

            // VALUES names no columns, so the eight parameters must follow the worker table's own
            // column order, which is the order used in the select lists above.
            pstmt = 
                connection.prepareStatement("INSERT INTO worker VALUES (?,?,?,?,?,?,?,?)");

            pstmt.setString(1, workerBean.getMacAddress());
            pstmt.setString(2, workerBean.getIpAddress());
            pstmt.setTimestamp(3, workerBean.getRegisteredOn());
            pstmt.setTimestamp(4, workerBean.getLastCheckInOn());
            pstmt.setBoolean(5, workerBean.isFailed());
            pstmt.setTimestamp(6, workerBean.getFailedOn());
            pstmt.setString(7, workerBean.getFailedIpAddress());
            pstmt.setBoolean(8, workerBean.isUpdating());

            // Logs the statement object; what its toString shows depends on the JDBC driver.
            log.info("---> WorkerRawDAO.java::doExecuteInsert() pstmt = "+pstmt);

            int rowCount = pstmt.executeUpdate();

            log.debug("---> WorkerRawDAO.java::doExecuteInsert() rowCount = "+rowCount);

            // The commit is per call, so each insert is its own transaction; a failed commit is
            // wrapped like any other exception.
            connection.commit();

            return bean;

        } catch (Exception e) {
			// Any failure is wrapped with these two message identifiers, including a failed cast
			// of the bean or a rejected duplicate MAC address.
			throw new WrappedException("lorlelinErrorMessages",
				"RawJdbcDAO.ErrorExecutingPrepatedStatement", e);
        } finally {
            ConnectionPools.closeAndCatch(pstmt);
        }
    }

    protected Object doExecuteUpdate(Object bean) throws WrappedException {
        PreparedStatement pstmt = null;
        try {
            MachineBean workerBean = (MachineBean)bean;

            // MACADDRESS is both set and used as the key, with the same value in parameters 1 and
            // 9. This update therefore never changes a worker's MAC address; it only rewrites the
            // other seven columns.
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE worker SET ");
            sql.append("MACADDRESS=?, ");
            sql.append("IPADDRESS=?, ");
            sql.append("REGISTEREDON=?, ");
            sql.append("LASTCHECKINON=?, ");
            sql.append("FAILED=?, ");
            sql.append("FAILEDON=?, ");
            sql.append("FAILEDIPADDRESS=?, ");
            sql.append("UPDATING=? ");
            sql.append("WHERE MACADDRESS=?");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setString(1, workerBean.getMacAddress());
            pstmt.setString(2, workerBean.getIpAddress());
            pstmt.setTimestamp(3, workerBean.getRegisteredOn());
            pstmt.setTimestamp(4, workerBean.getLastCheckInOn());
            pstmt.setBoolean(5, workerBean.isFailed());
            pstmt.setTimestamp(6, workerBean.getFailedOn());
            pstmt.setString(7, workerBean.getFailedIpAddress());
            pstmt.setBoolean(8, workerBean.isUpdating());
            pstmt.setString(9, workerBean.getMacAddress());

            log.info("---> WorkerRawDAO.java::doExecuteUpdate() pstmt = "+pstmt);

            // execute update to run
            int rowCount = pstmt.executeUpdate();

            log.debug("---> WorkerRawDAO.java::doExecuteUpdate() rowCount = "+rowCount);

            // The commit happens before the rowCount check, so the update and any fallback insert
            // run as two separate transactions.
            connection.commit();

            // no existing row for this MAC address, so insert it instead
            if (rowCount == 0) {
				// For example, a MAC address not yet in the table gives rowCount 0 and is inserted
				// here. doExecuteInsert commits and closes its own statement, and if it fails, its
				// WrappedException is caught below and wrapped again.
				doExecuteInsert(bean);
			}

            return bean;

        } catch (Exception e) {
			throw new WrappedException("lorlelinErrorMessages",
				"RawJdbcDAO.ErrorExecutingPrepatedStatement", e);
        } finally {
            ConnectionPools.closeAndCatch(pstmt);
        }
    }

    protected Object doExecuteDelete(Object bean) throws WrappedException {
        PreparedStatement pstmt = null;
        try {
            MachineBean workerBean = (MachineBean)bean;
            
            // Deletes by MAC address only; a MAC with no row deletes nothing and the bean is still
            // returned without error.
            pstmt = connection.prepareStatement("DELETE FROM worker WHERE MACADDRESS=?");
            pstmt.setString(1, workerBean.getMacAddress());

            log.info("---> WorkerRawDAO.java::doExecuteDelete() pstmt = "+pstmt);

            // execute update to run
            int rowCount = pstmt.executeUpdate();

            log.debug("---> WorkerRawDAO.java::doExecuteDelete() rowCount = "+rowCount);

            connection.commit();

            return bean;

        } catch (Exception e) {
			throw new WrappedException("lorlelinErrorMessages",
				"RawJdbcDAO.ErrorExecutingPrepatedStatement", e);
        } finally {
            ConnectionPools.closeAndCatch(pstmt);
        }

    }

    protected Object doGetSingle(Object bean) throws WrappedException {
        MachineBean returnWorkerBean = null;
        PreparedStatement pstmt = null;
        try {
            ResultSet resultSet = null;
            MachineBean workerBean = (MachineBean)bean;

            // Only the first row is read, and null is returned when no row matches; the MAC
            // address is the only criterion used.
            pstmt = connection.prepareStatement("SELECT * FROM worker WHERE MACADDRESS=?");
            pstmt.setString(1, workerBean.getMacAddress());

            log.info("---> WorkerRawDAO.java::doGetSingle() pstmt = "+pstmt);

            resultSet = pstmt.executeQuery();

            if (resultSet.next())
            {
                returnWorkerBean = new MachineBean();

                returnWorkerBean.setMacAddress(resultSet.getString("MACADDRESS"));
                returnWorkerBean.setIpAddress(resultSet.getString("IPADDRESS"));
                returnWorkerBean.setRegisteredOn(resultSet.getTimestamp("REGISTEREDON"));
                returnWorkerBean.setLastCheckInOn(resultSet.getTimestamp("LASTCHECKINON"));
                returnWorkerBean.setFailed(resultSet.getBoolean("FAILED"));
                returnWorkerBean.setFailedOn(resultSet.getTimestamp("FAILEDON"));
                returnWorkerBean.setFailedIpAddress(resultSet.getString("FAILEDIPADDRESS"));
                returnWorkerBean.setUpdating(resultSet.getBoolean("UPDATING"));
            }

            return returnWorkerBean;

        } catch (Exception e) {
            throw new WrappedException("DAO.ErrorGettingSingle", e);
        } finally {
            ConnectionPools.closeAndCatch(pstmt);
        }
    }

    protected Object doGetList(Object bean) throws WrappedException {
        ListBean listBean = new GenericListBean();

        PreparedStatement pstmt = null;
        try {
            ResultSet resultSet = null;
            MachineBean workerBean = (MachineBean)bean;

            // The SQL starts with no WHERE clause. appendToQuery and addParamsToStatement come
            // from RawJdbcDAO, and params carries the values between them, so both calls must get
            // the same list and run in this order.
            StringBuffer query = new StringBuffer("SELECT * FROM worker");

            ArrayList params = new ArrayList();

            // add onto query string
            appendToQuery(query, params, "MACADDRESS", workerBean.getMacAddress());
            appendToQuery(query, params, "IPADDRESS", workerBean.getIpAddress());
            appendToQuery(query, params, "REGISTEREDON", workerBean.getRegisteredOn());
            appendToQuery(query, params, "LASTCHECKINON", workerBean.getLastCheckInOn());
            // The primitive flags are boxed into Boolean objects. Unlike the other fields they are
            // never null, so a false flag is passed on just as a true one.
            appendToQuery(query, params, "FAILED", new Boolean(workerBean.isFailed()));
            appendToQuery(query, params, "FAILEDON", workerBean.getFailedOn());
            appendToQuery(query, params, "FAILEDIPADDRESS", workerBean.getFailedIpAddress());
            appendToQuery(query, params, "UPDATING", new Boolean(workerBean.isUpdating()));

            pstmt = connection.prepareStatement(query.toString());

            // add parameter values to sql string
            addParamsToStatement(params, pstmt);

            log.info("---> WorkerRawDAO.java::doGetList() pstmt = "+pstmt);

            resultSet = pstmt.executeQuery();

            // Each row becomes a new MachineBean added to the list; when no rows match, the empty
            // GenericListBean created at the start is returned.
            while (resultSet.next())
            {
               MachineBean returnWorkerBean = new MachineBean();

                returnWorkerBean.setMacAddress(resultSet.getString("MACADDRESS"));
                returnWorkerBean.setIpAddress(resultSet.getString("IPADDRESS"));
                returnWorkerBean.setRegisteredOn(resultSet.getTimestamp("REGISTEREDON"));
                returnWorkerBean.setLastCheckInOn(resultSet.getTimestamp("LASTCHECKINON"));
                returnWorkerBean.setFailed(resultSet.getBoolean("FAILED"));
                returnWorkerBean.setFailedOn(resultSet.getTimestamp("FAILEDON"));
                returnWorkerBean.setFailedIpAddress(resultSet.getString("FAILEDIPADDRESS"));
                returnWorkerBean.setUpdating(resultSet.getBoolean("UPDATING"));
               
               listBean.addChild(returnWorkerBean);
            }

            return listBean;

        } catch (Exception e) {
            throw new WrappedException("DAO.ErrorGettingSingle", e);
        } finally {
            ConnectionPools.closeAndCatch(pstmt);
        }

    }

    protected Object doGetNamedQueryList(String queryName, Object bean)
        throws WrappedException {

        ListBean listBean = new GenericListBean();

        PreparedStatement pstmt = null;
        try {
            ResultSet resultSet = null;

            MachineBean workerBean = (MachineBean)bean;

            // A name not registered in queryNameToQuery gives null, which is then passed to
            // prepareStatement. The bean is cast but supplies no parameters, since none of the
            // three queries has placeholders.
            String query =
                (String)queryNameToQuery.get(queryName);

            pstmt =
                connection.prepareStatement(query);

            log.info("---> WorkerRawDAO.java::doGetNamedQueryList() pstmt = "+pstmt);

            resultSet = pstmt.executeQuery();

            // Uses the same column-to-field mapping as doGetList; all three named queries select
            // the eight columns read here.
            while (resultSet.next()) {
               MachineBean returnWorkerBean = new MachineBean();

                returnWorkerBean.setMacAddress(resultSet.getString("MACADDRESS"));
                returnWorkerBean.setIpAddress(resultSet.getString("IPADDRESS"));
                returnWorkerBean.setRegisteredOn(resultSet.getTimestamp("REGISTEREDON"));
                returnWorkerBean.setLastCheckInOn(resultSet.getTimestamp("LASTCHECKINON"));
                returnWorkerBean.setFailed(resultSet.getBoolean("FAILED"));
                returnWorkerBean.setFailedOn(resultSet.getTimestamp("FAILEDON"));
                returnWorkerBean.setFailedIpAddress(resultSet.getString("FAILEDIPADDRESS"));
                returnWorkerBean.setUpdating(resultSet.getBoolean("UPDATING"));
               
               listBean.addChild(returnWorkerBean);
            }

            return listBean;

        } catch (Exception e) {
            throw new WrappedException("DAO.ErrorGettingSingle", e);
        } finally {
            ConnectionPools.closeAndCatch(pstmt);
        }

    }

    // manual test against the worker table
    public static void main(String[] args) {

        try {

            // Runs against whatever connection the WorkerRawDAO constructor obtains. The two test
            // rows are removed at the end only if every step before the deletes succeeds.
            DAO dao = new WorkerRawDAO();

            // create a new worker
            MachineBean worker = new MachineBean();
            worker.setMacAddress("00-00-00-00-00-00");
            worker.setIpAddress("0.0.0.0");
            worker.setRegisteredOn(DateTime.getCurrentTimeStamp());
            worker.setLastCheckInOn(DateTime.getCurrentTimeStamp());
            worker.setFailed(false);
            worker.setFailedIpAddress("0.0.0.0");

            // create another worker
            MachineBean worker2 = new MachineBean();
            worker2.setMacAddress("11-11-11-11-11-11");
            worker2.setIpAddress("1.1.1.1");
            worker2.setRegisteredOn(DateTime.getCurrentTimeStamp());
            worker2.setLastCheckInOn(DateTime.getCurrentTimeStamp());
            worker2.setFailed(false);
            worker2.setFailedIpAddress("1.1.1.1");
            worker2.setFailedOn(DateTime.getCurrentTimeStamp());

            // save worker into database
            dao.executeUpdate(worker);
            // Both saves go through executeUpdate: when no row has the MAC address, the UPDATE
            // matches nothing and doExecuteUpdate falls back to insert. Saving the changed IP
            // address below goes through the same path and this time updates the existing row.
            dao.executeUpdate(worker2);

            log.info("=========== GET SINGLE RESULTS ===========");

            // now load worker out of the database
            MachineBean result = (MachineBean)dao.getSingle(worker);

            // display results
            log.info("MAC Address = "+result.getMacAddress());
            log.info("IP Address = "+result.getIpAddress());
            log.info("Registered = "+result.getRegisteredOn());
            log.info("Last Check In = "+result.getLastCheckInOn());
            log.info("Failed = "+result.isFailed());
            log.info("Failed Ip Address = "+result.getFailedIpAddress());
            log.info("Failed on = "+result.getFailedOn());

            log.info("==========================================");

            // change worker ip address
            worker.setIpAddress("2.2.2.2");

            // now save worker into database
            dao.executeUpdate(worker);

            // criteria bean with no properties set
            MachineBean criteria = new MachineBean();

            // The criteria bean has only its default values, so which rows come back depends on
            // how appendToQuery treats null and default values.
            ListBean resultsBean = (ListBean)dao.getList(criteria);

            Iterator iterator = resultsBean.iterator();

            MachineBean tmpWorker = null;
            int index = 1;

            log.info("=========== GET LIST RESULTS ===========");

            while (iterator.hasNext())
            {
                tmpWorker = (MachineBean)iterator.next();

                // display results
                log.info(index+") MAC Address = "+tmpWorker.getMacAddress());
                log.info(index+") IP Address = "+tmpWorker.getIpAddress());
                log.info(index+") Registered = "+tmpWorker.getRegisteredOn());
                log.info(index+") Last Check In = "+tmpWorker.getLastCheckInOn());
                log.info(index+") Failed = "+tmpWorker.isFailed());
                log.info(index+") Failed Ip Address = "+tmpWorker.getFailedIpAddress());
                log.info(index+") Failed on = "+tmpWorker.getFailedOn());

                index++;
            }

            log.info("========================================");

			// get all workers
			resultsBean =
				(ListBean)dao.getNamedQueryList("AllWorkersOrderByRegisteredOn", criteria);

			// The same criteria bean is passed, but the named query uses only its name, so this
			// lists every worker ordered by registration time.
			iterator = resultsBean.iterator();

			tmpWorker = null;
			index = 1;

			log.info("=========== GET NAMED QUERY LIST RESULTS ===========");

			while (iterator.hasNext())
			{
				tmpWorker = (MachineBean)iterator.next();

				// display results
				log.info(index+") MAC Address = "+tmpWorker.getMacAddress());
				log.info(index+") IP Address = "+tmpWorker.getIpAddress());
				log.info(index+") Registered = "+tmpWorker.getRegisteredOn());
				log.info(index+") Last Check In = "+tmpWorker.getLastCheckInOn());
				log.info(index+") Failed = "+tmpWorker.isFailed());
				log.info(index+") Failed Ip Address = "+tmpWorker.getFailedIpAddress());
				log.info(index+") Failed on = "+tmpWorker.getFailedOn());

				index++;
			}

			log.info("===================================================");

            // delete worker from database
            dao.executeDelete(worker);
            // These deletes run only when every earlier step succeeded. A WrappedException skips
            // them and is logged, while unchecked exceptions propagate out of main.
            dao.executeDelete(worker2);

        } catch (WrappedException e) {
			log.error(e);				
        }

    }

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError with the cause attached, so the
     * static logger initializer can resolve this class without handling a checked exception.
     */
    static Class classForName(String x0) {
        try {
            return Class.forName(x0);
        }
        catch (ClassNotFoundException x1) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x1);
        }
    }

   /**
    * Set on the first logger lookup and reused afterwards.
    */
   static Class workerRawDAOClass;

}
