/*
 * Stores and reads ConnectionServerBean rows in the connectionserver table with hand-written JDBC
 * over the connection inherited from RawJdbcDAO. Write methods bind the bean's eleven fields into
 * a prepared statement, execute it, commit, and close the statement in finally through
 * ConnectionPools.closeAndCatch; doExecuteUpdate falls back to doExecuteInsert when no row
 * matched. Read methods copy each result row, column by column, into a new bean. Named list
 * queries come from a static table of SQL text filled once when the class loads. main runs the
 * same store, read, list and delete sequence as the Hibernate-based DAO.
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

import lorlelin.beans.ConnectionServerBean;
import lorlelin.db.connection.ConnectionPools;

public class ConnectionServerRawDAO extends RawJdbcDAO {

	private static Log log = LogFactory.getLog(ConnectionServerRawDAO.class);
	/**
	 * Maps a query name to its SQL text; it is filled only by the static block below and
	 * afterwards only read, by doGetNamedQueryList.
	 */
	private static Hashtable queryNameToQuery = new Hashtable();

	static {
		// One buffer is reused for all three queries; each delete(0, length) empties it so no text
		// from the previous query carries into the next.
		StringBuffer query = new StringBuffer();

		query.append("select * ");
		query.append("from connectionserver ");
		query.append("where MACADDRESS != '' ");
		query.append("and HEARTBEATON is not null");
		// No placeholders, so doGetNamedQueryList binds nothing for this name.
		queryNameToQuery.put("FilledConnectionServers", query.toString());

		query.delete(0, query.length());
		query.append("select * ");
		query.append("from connectionserver ");
		// This single '?' is why doGetNamedQueryList binds the MAC address at index 1 for this
		// name and no other.
		query.append("where MACADDRESS=?");
		queryNameToQuery.put("ConnectionServerFromMAC", query.toString());

		query.delete(0, query.length());
		// Names all eleven columns that the row mapping reads, so reading by column name in
		// doGetNamedQueryList works here as it does for the select * queries.
		query.append("select c.CONNECTIONSERVERID, ").append("c.HEARTBEATON, ").append("c.IPADDRESS, ");
		query.append("c.ISOPERATIONAL, ").append("c.LOCALIPADDRESS, ").append("c.MACADDRESS, ");
		query.append("c.MAXPOWERUNITS, ").append("c.NAME, ").append("c.PORT, ").append("c.STARTEDON, ");
		query.append("c.UPDATING ").append("from connectionserver c ").append("order by c.CONNECTIONSERVERID");
		queryNameToQuery.put("AllConnectionServersOrderByConnectionServerId", query.toString());
   
	}
	
	/**
	 * The body is empty, so any WrappedException can come only from the implicit super() call.
	 */
	public ConnectionServerRawDAO() throws WrappedException {
	}
	
	protected Object doExecuteInsert(Object anObject)
			throws WrappedException {
		PreparedStatement pstmt = null;
		try {
			// Get the connection server bean.
			ConnectionServerBean csBean = (ConnectionServerBean) anObject;
			// No column list is given, so the eleven values must follow the table's own column
			// order, and the bind order below has to match it.
			pstmt = connection.prepareStatement("INSERT INTO connectionserver VALUES (?,?,?,?,?,?,?,?,?,?,?)");
			// The id, port and max power units are unboxed with longValue, so a bean with any of
			// them null throws a NullPointerException here, which the catch wraps.
			pstmt.setLong(1, csBean.getConnectionServerId().longValue());
			pstmt.setString(2, csBean.getName());
			pstmt.setBoolean(3, csBean.isOperational());
			pstmt.setString(4, csBean.getIpAddress());
			pstmt.setLong(5, csBean.getPort().longValue());
			pstmt.setLong(6, csBean.getMaxPowerUnits().longValue());
			pstmt.setString(7, csBean.getLocalIpAddress());
			pstmt.setString(8, csBean.getMacAddress());
			pstmt.setTimestamp(9, csBean.getStartedOn());
			pstmt.setTimestamp(10, csBean.getHeartBeatOn());
			pstmt.setBoolean(11, csBean.isUpdating());
			log.info("---> ConnectionServerRawDAO.java::doExecuteInsert() pstmt = " + pstmt);
			int rowCount = pstmt.executeUpdate();
			log.debug("---> ConnectionServerRawDAO.java::doExecuteInsert() rowCount = " + rowCount);
			// Committed right after the single statement, so the row is written before the method
			// returns.
			connection.commit();
		} catch (Exception e) {
			throw new WrappedException("lorlelinErrorMessages", "RawJdbcDAO.ErrorExecutingPrepatedStatement", e);
		} finally {
			ConnectionPools.closeAndCatch(pstmt);
		}
		return anObject;
	}
	
	/**
	 * Updates by id, binding the id twice: as the new CONNECTIONSERVERID value at index 1 and for
	 * the WHERE clause at index 12, so the id itself stays the same.
	 */
	protected Object doExecuteUpdate(Object anObject)
			throws WrappedException {
		PreparedStatement pstmt = null;
		try {
			// Get the connection server bean.
			ConnectionServerBean csBean = (ConnectionServerBean) anObject;
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE connectionserver SET ");
			sql.append("CONNECTIONSERVERID=?, ");
			sql.append("NAME=?, ");
			sql.append("ISOPERATIONAL=?, ");
			sql.append("IPADDRESS=?, ");
			sql.append("PORT=?, ");
			sql.append("MAXPOWERUNITS=?, ");
			sql.append("LOCALIPADDRESS=?, ");
			sql.append("MACADDRESS=?, ");
			sql.append("STARTEDON=?, ");
			sql.append("HEARTBEATON=?, ");
			sql.append("UPDATING=? ");
			sql.append("WHERE CONNECTIONSERVERID=?");
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setLong(1, csBean.getConnectionServerId().longValue());
			pstmt.setString(2, csBean.getName());
			pstmt.setBoolean(3, csBean.isOperational());
			pstmt.setString(4, csBean.getIpAddress());
			pstmt.setLong(5, csBean.getPort().longValue());
			pstmt.setLong(6, csBean.getMaxPowerUnits().longValue());
			pstmt.setString(7, csBean.getLocalIpAddress());
			pstmt.setString(8, csBean.getMacAddress());
			pstmt.setTimestamp(9, csBean.getStartedOn());
			pstmt.setTimestamp(10, csBean.getHeartBeatOn());
			pstmt.setBoolean(11, csBean.isUpdating());
			pstmt.setLong(12, csBean.getConnectionServerId().longValue());
			log.info("---> ConnectionServerRawDAO.java::doExecuteUpdate() pstmt = " + pstmt);
			int rowCount = pstmt.executeUpdate();
			log.debug("---> ConnectionServerRawDAO.java::doExecuteUpdate() rowCount = " + rowCount);
			connection.commit();

			// If the update was not successful, do an insert
			if (rowCount == 0) {
				this.doExecuteInsert(anObject);
			}
		} catch (Exception e) {
			throw new WrappedException("lorlelinErrorMessages", "RawJdbcDAO.ErrorExecutingPrepatedStatement", e);
		} finally {
			// The nested insert closes its own statement, so this closes only the UPDATE
			// statement.
			ConnectionPools.closeAndCatch(pstmt);
		}
		return anObject;
	}
	
	/**
	 * Deletes by id only; a missing row gives rowCount 0 and is not raised as an error.
	 */
	protected Object doExecuteDelete(Object anObject)
			throws WrappedException {
		PreparedStatement pstmt = null;
		try {
			ConnectionServerBean csBean = (ConnectionServerBean) anObject;
			pstmt = connection.prepareStatement("DELETE FROM connectionserver WHERE CONNECTIONSERVERID=?");
			pstmt.setLong(1, csBean.getConnectionServerId().longValue());
			log.info("---> ConnectionServerRawDAO.java::doExecuteDelete() pstmt = " + pstmt);
			int rowCount = pstmt.executeUpdate();
			log.debug("---> ConnectionServerRawDAO.java::doExecuteDelete() rowCount = " + rowCount);
			connection.commit();
		} catch (Exception e) {
			throw new WrappedException("lorlelinErrorMessages", "RawJdbcDAO.ErrorExecutingPrepatedStatement", e);
		} finally {
			ConnectionPools.closeAndCatch(pstmt);
		}
		return anObject;
	}
	
	/**
	 * Returns null when no row has the requested id; only the first row of the result is read.
	 */
	protected Object doGetSingle(Object requestObject)
			throws WrappedException {
		ConnectionServerBean returnCsBean = null;
		PreparedStatement pstmt = null;
		try {
			ConnectionServerBean csBean = (ConnectionServerBean) requestObject;
			pstmt = connection.prepareStatement("SELECT * FROM connectionserver WHERE CONNECTIONSERVERID=?");
			pstmt.setLong(1, csBean.getConnectionServerId().longValue());
			log.info("---> ConnectionServerRawDAO.java::doGetSingle() pstmt = " + pstmt);
			// Closing pstmt in finally also closes this ResultSet, per JDBC, so it has no close of
			// its own.
			ResultSet resultSet = pstmt.executeQuery();
			if (resultSet.next() ) {
				returnCsBean = new ConnectionServerBean();
				
				// getLong and getBoolean return 0 and false for SQL NULL, so numeric and flag
				// fields of the returned bean are never null, while string and timestamp fields
				// can be.
				returnCsBean.setConnectionServerId(new Long(resultSet.getLong("CONNECTIONSERVERID")));
				returnCsBean.setName(resultSet.getString("NAME"));
				returnCsBean.setOperational(resultSet.getBoolean("ISOPERATIONAL"));
				returnCsBean.setIpAddress(resultSet.getString("IPADDRESS"));
				returnCsBean.setPort(new Long(resultSet.getLong("PORT")));
				returnCsBean.setMaxPowerUnits(new Long(resultSet.getLong("MAXPOWERUNITS")));
				returnCsBean.setLocalIpAddress(resultSet.getString("LOCALIPADDRESS"));
				returnCsBean.setMacAddress(resultSet.getString("MACADDRESS"));
				returnCsBean.setStartedOn(resultSet.getTimestamp("STARTEDON"));
				returnCsBean.setHeartBeatOn(resultSet.getTimestamp("HEARTBEATON"));
				returnCsBean.setUpdating(resultSet.getBoolean("UPDATING"));
			}
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingSingle", e);
		} finally {
			ConnectionPools.closeAndCatch(pstmt);
		}
		return returnCsBean;
	}
	
	/**
	 * Builds a filtered select from the request bean: each column name and bean value goes to
	 * appendToQuery with the shared query buffer and params list, and once the statement is
	 * prepared, that same list is passed to addParamsToStatement. The two flags are boxed into
	 * Boolean and passed like the other fields.
	 */
	protected Object doGetList(Object requestObject)
			throws WrappedException {
		ListBean listBean = new GenericListBean();
		PreparedStatement pstmt = null;
		try {

			// Get the bean from the request object
			ConnectionServerBean csBean = (ConnectionServerBean) requestObject;
			StringBuffer query = new StringBuffer("SELECT * FROM connectionserver");
			ArrayList params = new ArrayList();
			appendToQuery(query, params, "CONNECTIONSERVERID", csBean.getConnectionServerId());
			appendToQuery(query, params, "NAME", csBean.getName());
			appendToQuery(query, params, "ISOPERATIONAL", new Boolean(csBean.isOperational()));
			appendToQuery(query, params, "IPADDRESS", csBean.getIpAddress());
			appendToQuery(query, params, "PORT", csBean.getPort());
			appendToQuery(query, params, "MAXPOWERUNITS", csBean.getMaxPowerUnits());
			appendToQuery(query, params, "LOCALIPADDRESS", csBean.getLocalIpAddress());
			appendToQuery(query, params, "MACADDRESS", csBean.getMacAddress());
			appendToQuery(query, params, "STARTEDON", csBean.getStartedOn());
			appendToQuery(query, params, "HEARTBEATON", csBean.getHeartBeatOn());
			appendToQuery(query, params, "UPDATING", new Boolean(csBean.isUpdating()));

			// Create the select statement
			pstmt = connection.prepareStatement(query.toString());
			addParamsToStatement(params, pstmt);
			log.info("---> ConnectionServerRawDAO.java::doGetList() pstmt = " + pstmt);
			ResultSet resultSet = pstmt.executeQuery();
			// Each row becomes a new bean added to the list; with no matching rows the empty
			// GenericListBean created at the top is returned.
			while (resultSet.next() ) {
				ConnectionServerBean returnCsBean = new ConnectionServerBean();
				returnCsBean.setConnectionServerId(new Long(resultSet.getLong("CONNECTIONSERVERID")));
				returnCsBean.setName(resultSet.getString("NAME"));
				returnCsBean.setOperational(resultSet.getBoolean("ISOPERATIONAL"));
				returnCsBean.setIpAddress(resultSet.getString("IPADDRESS"));
				returnCsBean.setPort(new Long(resultSet.getLong("PORT")));
				returnCsBean.setMaxPowerUnits(new Long(resultSet.getLong("MAXPOWERUNITS")));
				returnCsBean.setLocalIpAddress(resultSet.getString("LOCALIPADDRESS"));
				returnCsBean.setMacAddress(resultSet.getString("MACADDRESS"));
				returnCsBean.setStartedOn(resultSet.getTimestamp("STARTEDON"));
				returnCsBean.setHeartBeatOn(resultSet.getTimestamp("HEARTBEATON"));
				returnCsBean.setUpdating(resultSet.getBoolean("UPDATING"));
				listBean.addChild(returnCsBean);
			}
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingSingle", e);
		} finally {
			ConnectionPools.closeAndCatch(pstmt);
		}
		return listBean;
	}
	
	/**
	 * Looks the SQL up by name in queryNameToQuery and maps every row the same way as doGetSingle.
	 * Only ConnectionServerFromMAC has a parameter, bound at index 1 because JDBC parameters count
	 * from one.
	 */
	protected Object doGetNamedQueryList(String queryName, Object requestObject)
			throws WrappedException {
		ListBean listBean = new GenericListBean();
		PreparedStatement pstmt = null;
		try {
			ConnectionServerBean csBean = (ConnectionServerBean) requestObject;

			// Get the select statement and populate all the input parms
			String query = (String) queryNameToQuery.get(queryName);
			pstmt = connection.prepareStatement(query);
			if (queryName.equals("ConnectionServerFromMAC")) {
				pstmt.setString(1, csBean.getMacAddress());
			}
			log.info("---> ConnectionServerRawDAO.java::doGetNamedQueryList() pstmt = " + pstmt);
			ResultSet resultSet = pstmt.executeQuery();
			while (resultSet.next() ) {
				ConnectionServerBean returnCsBean = new ConnectionServerBean();
				returnCsBean.setConnectionServerId(new Long(resultSet.getLong("CONNECTIONSERVERID")));
				returnCsBean.setName(resultSet.getString("NAME"));
				returnCsBean.setOperational(resultSet.getBoolean("ISOPERATIONAL"));
				returnCsBean.setIpAddress(resultSet.getString("IPADDRESS"));
				returnCsBean.setPort(new Long(resultSet.getLong("PORT")));
				returnCsBean.setMaxPowerUnits(new Long(resultSet.getLong("MAXPOWERUNITS")));
				returnCsBean.setLocalIpAddress(resultSet.getString("LOCALIPADDRESS"));
				returnCsBean.setMacAddress(resultSet.getString("MACADDRESS"));
				returnCsBean.setStartedOn(resultSet.getTimestamp("STARTEDON"));
				returnCsBean.setHeartBeatOn(resultSet.getTimestamp("HEARTBEATON"));
				returnCsBean.setUpdating(resultSet.getBoolean("UPDATING"));
				listBean.addChild(returnCsBean);
			}
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingSingle", e);
		} finally {
			ConnectionPools.closeAndCatch(pstmt);
		}
		return listBean;
		
	}

	/**
	 * Demonstration run: executeUpdate is used for the first store as well as for the rename, then
	 * the row is read back by id, listed by a separate criteria bean, and deleted.
	 */
	public static void main(String[] args) {
		try {

			// Create the DAO
			DAO connectionServerDAO = new ConnectionServerRawDAO();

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
