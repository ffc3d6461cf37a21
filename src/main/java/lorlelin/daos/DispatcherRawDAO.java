/*
 * Stores and reads RegisteredComputerBean records in the dispatcher table with hand-written SQL
 * over a JDBC connection inherited from RawJdbcDAO, overriding the same insert, update, delete and
 * lookup hooks. Each method prepares one statement, binds the bean's MAC address, IP address, two
 * timestamps and authority flag as needed, runs it, commits on that connection for writes, and
 * closes the statement in a finally block through ConnectionPools.closeAndCatch. The MAC address
 * serves as the row key for update, delete and single lookups, and the update falls back to an
 * insert when no row changed. Failures are wrapped in WrappedException; main runs a store, read,
 * update, list and delete cycle on two sample records.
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

import lorlelin.beans.RegisteredComputerBean;
import lorlelin.db.connection.ConnectionPools;

public class DispatcherRawDAO extends RawJdbcDAO
{
	//---------------------------- Constants -------------------------------
	//----------------------------------------------------------------------
	private static final Log log = LogFactory.getLog(DispatcherRawDAO.class);

	/**
	 * Maps a query name to its SQL text; doGetNamedQueryList resolves names only through this
	 * table, so a new named query needs an entry here.
	 */
	private static Hashtable queryNameToQuery = new Hashtable();

	/**
	 * Runs once when the class loads, registering the only named query: all dispatcher rows sorted
	 * by REGISTEREDON.
	 */
	static
	{
		StringBuffer query = new StringBuffer();
		query.append("select * ");
		query.append("from dispatcher ");
		query.append("order by REGISTEREDON");
		queryNameToQuery.put("AllDispatchersOrderByRegisteredOn", query.toString() );
	}

	//--------------------------- Member Variables -------------------------
	//----------------------------------------------------------------------

	//---------------------------- Constructors ----------------------------
	//----------------------------------------------------------------------
	public DispatcherRawDAO() throws WrappedException
	{
		super();
	}
	//----------------------------------------------------------------------

	//------------------------------- Methods ------------------------------
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	protected Object doExecuteInsert(Object bean)
		throws WrappedException
	{
		PreparedStatement pstmt = null;
		try
		{
			RegisteredComputerBean dispatcherBean = (RegisteredComputerBean)bean;
			// No column list is given, so the five placeholders must follow the table's column
			// order: MAC address, IP address, registered time, last check-in time, authority.
			StringBuffer sql = new StringBuffer("INSERT INTO dispatcher VALUES (?,?,?,?,?)");
			pstmt = connection.prepareStatement(sql.toString());

			pstmt.setString(1, dispatcherBean.getMacAddress());
			pstmt.setString(2, dispatcherBean.getIpAddress());
			pstmt.setTimestamp(3, dispatcherBean.getRegisteredOn());
			pstmt.setTimestamp(4, dispatcherBean.getLastCheckInOn());
			pstmt.setBoolean(5, dispatcherBean.isAuthority());

			log.info("---> DispatcherRawDAO.java::doExecuteInsert() pstmt = " + pstmt);

			int rowCount = pstmt.executeUpdate();

			log.debug("---> DispatcherRawDAO.java::doExecuteInsert() rowCount = " + rowCount);

			// Commits whatever is pending on the connection, not just this statement, since the
			// same connection field serves every method of the DAO.
			connection.commit();

			return bean;
		}
		catch (Exception exception)
		{
			// Any failure, including a bad cast or a SQL error, becomes a WrappedException
			// carrying the lorlelinErrorMessages bundle name and a message key; the finally block
			// still closes the statement.
			throw new WrappedException("lorlelinErrorMessages",
										"RawJdbcDAO.ErrorExecutingPrepatedStatement",
										exception);
		}
		finally
		{
			ConnectionPools.closeAndCatch(pstmt);
		}
	}
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	protected Object doExecuteUpdate(Object bean)
		throws WrappedException
	{
		PreparedStatement pstmt = null;
		try
		{
			RegisteredComputerBean dispatcherBean = (RegisteredComputerBean)bean;
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE dispatcher SET ");
			sql.append("MACADDRESS=?, ");
			sql.append("IPADDRESS=?, ");
			sql.append("REGISTEREDON=?, ");
			sql.append("LASTCHECKINON=?, ");
			sql.append("AUTHORITY=? ");
			// MACADDRESS is both set and matched, bound to the same bean value in positions 1 and
			// 6, so the update can never move a row to a new MAC; a bean whose MAC changed matches
			// nothing and falls through to the insert.
			sql.append("WHERE MACADDRESS=?");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setString(1, dispatcherBean.getMacAddress());
			pstmt.setString(2, dispatcherBean.getIpAddress());
			pstmt.setTimestamp(3, dispatcherBean.getRegisteredOn());
			pstmt.setTimestamp(4, dispatcherBean.getLastCheckInOn());
			pstmt.setBoolean(5, dispatcherBean.isAuthority());
			pstmt.setString(6, dispatcherBean.getMacAddress());

			log.info("---> DispatcherRawDAO.java::doExecuteUpdate() pstmt = " + pstmt);

			int rowCount = pstmt.executeUpdate();

			log.debug("---> DispatcherRawDAO.java::doExecuteUpdate() rowCount = " + rowCount);

			// The update is committed before the insert fallback, so the insert runs and commits
			// as a separate unit.
			connection.commit();

			// Zero rows means no record with this MAC exists: a first update for 00-00-00-00-00-00
			// takes this branch and inserts, while a later update after changing only the IP gets
			// rowCount 1 and skips it.
			if(rowCount == 0)
			{
				// if no UPDATE we'll do an INSERT
				doExecuteInsert(bean);
			}

			return bean;
		}
		catch (Exception exception)
		{
			// A WrappedException thrown by the nested insert is caught here as well and wrapped
			// once more.
			throw new WrappedException("lorlelinErrorMessages",
										"RawJdbcDAO.ErrorExecutingPrepatedStatement",
										exception);
		}
		finally
		{
			// Closes only this method's statement; the nested insert closes its own in its own
			// finally block.
			ConnectionPools.closeAndCatch(pstmt);
		}
	}
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	protected Object doExecuteDelete(Object bean)
		throws WrappedException
	{
		PreparedStatement pstmt = null;
		try
		{
			RegisteredComputerBean dispatcherBean = (RegisteredComputerBean)bean;
			pstmt = connection.prepareStatement("DELETE FROM dispatcher WHERE MACADDRESS=?");
			pstmt.setString(1, dispatcherBean.getMacAddress());

			log.info("---> DispatcherRawDAO.java::doExecuteDelete() pstmt = " + pstmt);

			// A count of 0, when no row has this MAC, is logged but not treated as an error; the
			// bean is returned either way.
			int rowCount = pstmt.executeUpdate();

			log.debug("---> DispatcherRawDAO.java::doExecuteDelete() rowCount = " + rowCount);

			connection.commit();

			return bean;
		}
		catch (Exception exception)
		{
			throw new WrappedException("lorlelinErrorMessages",
										"RawJdbcDAO.ErrorExecutingPrepatedStatement",
										exception);
		}
		finally
		{
			ConnectionPools.closeAndCatch(pstmt);
		}
	}
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	protected Object doGetSingle(Object bean) throws WrappedException
	{
		PreparedStatement pstmt = null;
		RegisteredComputerBean returnDispatcherBean = null;

		try
		{
			RegisteredComputerBean dispatcherBean = (RegisteredComputerBean)bean;
			pstmt = connection.prepareStatement("SELECT * FROM dispatcher WHERE MACADDRESS=?");
			pstmt.setString(1, dispatcherBean.getMacAddress());

			log.info("---> DispatcherRawDAO.java::doGetSingle() pstmt = " + pstmt);

			// Only the first row is read below; when none matches, null is returned rather than an
			// exception thrown.
			ResultSet resultSet = pstmt.executeQuery();

			// this should only return one
			if(resultSet.next())
			{
				returnDispatcherBean = new RegisteredComputerBean();
				returnDispatcherBean.setMacAddress(resultSet.getString("MACADDRESS"));
				returnDispatcherBean.setIpAddress(resultSet.getString("IPADDRESS"));
				returnDispatcherBean.setRegisteredOn(resultSet.getTimestamp("REGISTEREDON"));
				returnDispatcherBean.setLastCheckInOn(resultSet.getTimestamp("LASTCHECKINON"));
				returnDispatcherBean.setAuthority(resultSet.getBoolean("AUTHORITY"));
			}

			return returnDispatcherBean;
		}
		catch (Exception exception)
		{
			throw new WrappedException("DAO.ErrorGettingSingle",
										exception);
		}
		finally
		{
			ConnectionPools.closeAndCatch(pstmt);
		}
	}
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	protected Object doGetList(Object bean)
		throws WrappedException
	{
		PreparedStatement pstmt = null;
		// Created before the query runs, so a query with no matching rows returns an empty list
		// rather than null.
		ListBean listBean = new GenericListBean();

		try
		{
			RegisteredComputerBean dispatcherBean = (RegisteredComputerBean)bean;

			// build the query and its parameters from the criteria bean's values
			StringBuffer query = new StringBuffer( "SELECT * FROM dispatcher"  );
			ArrayList params = new ArrayList();

			// Each call passes a column name and the bean's value for it to the inherited
			// appendToQuery, which works on the SQL text and the params list; the statement is
			// prepared only after all five calls.
			appendToQuery(query, params, "MACADDRESS", dispatcherBean.getMacAddress());
			appendToQuery(query, params, "IPADDRESS", dispatcherBean.getIpAddress());
			appendToQuery(query, params, "REGISTEREDON", dispatcherBean.getRegisteredOn());
			appendToQuery(query, params, "LASTCHECKINON", dispatcherBean.getLastCheckInOn());
			// isAuthority yields a primitive, so it is wrapped in a Boolean to be handed over like
			// the other values; unlike the strings and timestamps it is therefore never null, even
			// on a fresh criteria bean.
			appendToQuery(query, params, "AUTHORITY", new Boolean( dispatcherBean.isAuthority()) );

			pstmt = this.connection.prepareStatement( query.toString() );
			// Binds the collected values after prepareStatement, using the same params list the
			// appendToQuery calls filled.
			addParamsToStatement( params, pstmt );

			log.info("---> DispatcherRawDAO.java::doGetSingle() pstmt = " + pstmt);

			ResultSet resultSet = pstmt.executeQuery();

			while(resultSet.next())
			{
				RegisteredComputerBean returnDispatcherBean = new RegisteredComputerBean();

				returnDispatcherBean = new RegisteredComputerBean();
				// Each row is copied column by column into a fresh bean, the same mapping used by
				// doGetSingle and doGetNamedQueryList.
				returnDispatcherBean.setMacAddress(resultSet.getString("MACADDRESS"));
				returnDispatcherBean.setIpAddress(resultSet.getString("IPADDRESS"));
				returnDispatcherBean.setRegisteredOn(resultSet.getTimestamp("REGISTEREDON"));
				returnDispatcherBean.setLastCheckInOn(resultSet.getTimestamp("LASTCHECKINON"));
				returnDispatcherBean.setAuthority(resultSet.getBoolean("AUTHORITY"));

				listBean.addChild(returnDispatcherBean);
			}

			return listBean;
		}
		catch (Exception exception)
		{
			throw new WrappedException("DAO.ErrorGettingSingle",
						exception);
		}
		finally
		{
			ConnectionPools.closeAndCatch(pstmt);
		}
	}
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	protected Object doGetNamedQueryList(String queryName, Object bean)
		throws WrappedException
	{
		PreparedStatement pstmt = null;
		ListBean listBean = new GenericListBean();

		try
		{
			RegisteredComputerBean dispatcherBean = (RegisteredComputerBean)bean;
			// Only AllDispatchersOrderByRegisteredOn is registered, so any other name yields a
			// null query string here; the bean's values play no part in the query.
			String query = (String) queryNameToQuery.get(queryName);

			pstmt = connection.prepareStatement(query);

			log.info("---> DispatcherRawDAO.java::doGetNamedQueryList() pstmt = " + pstmt);

			ResultSet resultSet = pstmt.executeQuery();

			// For the registered query, rows come back sorted by REGISTEREDON.
			while(resultSet.next())
			{
				RegisteredComputerBean returnDispatcherBean = new RegisteredComputerBean();

				returnDispatcherBean = new RegisteredComputerBean();
				returnDispatcherBean.setMacAddress(resultSet.getString("MACADDRESS"));
				returnDispatcherBean.setIpAddress(resultSet.getString("IPADDRESS"));
				returnDispatcherBean.setRegisteredOn(resultSet.getTimestamp("REGISTEREDON"));
				returnDispatcherBean.setLastCheckInOn(resultSet.getTimestamp("LASTCHECKINON"));
				returnDispatcherBean.setAuthority(resultSet.getBoolean("AUTHORITY"));

				listBean.addChild(returnDispatcherBean);
			}

			return listBean;
		}
		catch (Exception exception)
		{
			throw new WrappedException("DAO.ErrorGettingSingle",
										exception);
		}
		finally
		{
			ConnectionPools.closeAndCatch(pstmt);
		}
	}
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	public static void main(String[] args)
	{
		// instantiate the DAO
		try
		{
			// The constructor itself can throw WrappedException, which is caught at the end of
			// main like any other failure.
			DAO dao = new DispatcherRawDAO();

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

			// These records are stored with executeUpdate, not executeInsert.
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

			// With the MAC address unchanged, the row keyed by that MAC is the one this update
			// targets.
			dao.executeUpdate(dispatcher);

			// get a list with an empty criteria bean
			RegisteredComputerBean criteria = new RegisteredComputerBean();

			// The empty criteria bean still carries its primitive authority value, which doGetList
			// always passes on as a Boolean.
			ListBean resultsBean = (ListBean)dao.getList(criteria);
			Iterator i = resultsBean.iterator();

			log.info("=========== GET LIST RESULTS ===========");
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

			// remove both records from the persistent store by MAC address
			dao.executeDelete(dispatcher);
			dao.executeDelete(dispatcher2);
		}
		catch (WrappedException error)
		{
			// Only WrappedException is caught and logged; other runtime errors leave main
			// uncaught.
			log.error(error);
		}
	}
	//----------------------------------------------------------------------
}
