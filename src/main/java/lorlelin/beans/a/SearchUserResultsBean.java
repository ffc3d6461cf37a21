/*
 * Runs a user search over the user, referral, subscription, billing, payment option and node
 * tables and keeps the matches as RowData objects for display. Callers set the criteria through
 * the setters (search mode, alliance ids, username or date range, status flags) and then call
 * setSearchResults. That method builds parameterized SQL, fills rowsMappedByUserID keyed by user
 * id, and copies the rows into searchResults ordered by the sequence number each row got when it
 * was read. In username and signup-date mode the main query creates the rows, and subscription
 * details and per-owner distinct node counts are merged into them. In subscription-date mode the
 * subscription query creates the rows, and its user ids feed the node-count query.
 */
package lorlelin.beans.a;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.marketingSystem.c.RowData;
import lorlelin.marketingSystem.servlets.UserInfo;
import lorlelin.util.StringFunctions;
import lorlelin.util.b.StringVector;
import lorlelin.webTop.client.databaseObject.UserStatus;

/**
 * This bean represents the search criteria from user and holds the list of search results.
 */
public class SearchUserResultsBean
{

	/**
	 * 1 selects the username search and 3 the subscription-date search; any other value runs the
	 * signup-date branch of setSearchResults.
	 */
	private int searchBy;
	/**
	 * Each id becomes one "?" in the alliance "in (...)" lists and is bound as a string; it must
	 * be set before setSearchResults, which reads its size.
	 */
	private StringVector allianceIDs;
	private int useritemID;
	private String username;
	/**
	 * Compared directly with r.signupdate, which the select divides by 1000 before from_unixtime,
	 * so start and end use the stored column's unit rather than seconds.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Bound as strings in subscription-date mode and compared with s.subscriptiondate by the
	 * database.
	 */
	private String subscribeStartDate;
	private String subscribeEndDate;
	private int[] numNodeSelections;
	/**
	 * Maps an Integer user id to its RowData; rebuilt at the start of each search and written by
	 * both setSearchResults and runUsernameOrSignupDateSQLs.
	 */
	private Hashtable rowsMappedByUserID;
	/**
	 * Replaced by a new Vector on every search and holds the rows ordered by rowID.
	 */
	private Vector searchResults;
	/**
	 * Set from the count of rows read, even when the search stopped partway.
	 */
	private int totalNumRows;
	private int showPhoneNumber;
	/**
	 * Each true flag adds its status bit tests to the filter; when all are false no status filter
	 * is added.
	 */
	private boolean selectTrial;
	private boolean selectPaid;
	private boolean selectLimited;
	private boolean selectVIP;
	private boolean selectTestAccount;

	public SearchUserResultsBean()
	{
	}

	/**
	 * Orders RowData by rowID, ascending, so rows taken out of the Hashtable, whose enumeration
	 * order is not defined, come back in the order they were read. Being an inner class, it needs
	 * an enclosing bean instance.
	 */
	public class RowIDComparator implements Comparator
	{
		public static final int LESS_THAN = -1;
		public static final int EQUAL_TO = 0;
		public static final int GREATER_THAN = 1;

		public int compare(Object o1, Object o2)
		{
			int relativePosition = EQUAL_TO;
			RowData row1 = (RowData) o1;
			RowData row2 = (RowData) o2;
			//sort in ascending order 
			if (row1.getRowID() < row2.getRowID())
			{
				return LESS_THAN; //return -1 means o1 < o2
			} else if (row1.getRowID() > row2.getRowID())
			{
				return GREATER_THAN; //return 1 means o1 > o2
			}
			return relativePosition; //return 0 means both are equal
		}
	}


	/**
	 *  JavaBean getters and setters methods.
	 */
	public int getSearchBy()
	{
		return searchBy;
	}

	public void setSearchBy(int searchBy)
	{
		this.searchBy = searchBy;
	}

	public StringVector getAllianceIDs()
	{
		return allianceIDs;
	}


	public void setAllianceIDs(StringVector allianceIDs)
	{
		this.allianceIDs = allianceIDs;
	}


	public int getUseritemID()
	{
		return useritemID;
	}

	public void setUseritemID(int useritemID)
	{
		this.useritemID = useritemID;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long time)
	{
		this.startTime = time;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long time)
	{
		this.endTime = time;
	}

	public String getSubscribeStartDate()
	{
		return subscribeStartDate;
	}

	public void setSubscribeStartDate(String subscribeStartDate)
	{
		this.subscribeStartDate = subscribeStartDate;
	}

	public String getSubscribeEndDate()
	{
		return subscribeEndDate;
	}

	public void setSubscribeEndDate(String subscribeEndDate)
	{
		this.subscribeEndDate = subscribeEndDate;
	}

	public int[] getNumNodeSelections()
	{
		return numNodeSelections;
	}

	/**
	 * Reuses the current array when it is at least as long as the input, so entries past the input
	 * length keep old values: stored {1,2,3,4,5}, then {9,9}, gives {9,9,3,4,5}. A null argument
	 * throws NullPointerException when its length is read.
	 */
	public void setNumNodeSelections(int[] numNodeSelections)
	{
		if (this.numNodeSelections == null || this.numNodeSelections.length < numNodeSelections.length)
		{
			this.numNodeSelections = new int[numNodeSelections.length];
		}
		for (int i = 0; i < numNodeSelections.length; i++)
		{
			this.numNodeSelections[i] = numNodeSelections[i];
		}
	}

	public int getShowPhoneNumber()
	{
		return showPhoneNumber;
	}

	public void setShowPhoneNumber(int showPhoneNumber)
	{
		this.showPhoneNumber = showPhoneNumber;
	}

	/**
	 * Null until setSearchResults has run at least once.
	 */
	public Vector getSearchResults()
	{
		return searchResults;
	}

	public boolean getSelectTrial()
	{
		return selectTrial;
	}

	public void setSelectTrial(boolean selectTrial)
	{
		this.selectTrial = selectTrial;
	}

	public boolean getSelectPaid()
	{
		return selectPaid;
	}

	public void setSelectPaid(boolean selectPaid)
	{
		this.selectPaid = selectPaid;
	}

	public boolean getSelectLimited()
	{
		return selectLimited;
	}

	public void setSelectLimited(boolean selectLimited)
	{
		this.selectLimited = selectLimited;
	}

	public boolean getSelectVIP()
	{
		return selectVIP;
	}

	public void setSelectVIP(boolean selectVIP)
	{
		this.selectVIP = selectVIP;
	}

	public boolean getSelectTestAccount()
	{
		return selectTestAccount;
	}

	public void setSelectTestAccount(boolean selectTestAccount)
	{
		this.selectTestAccount = selectTestAccount;
	}

	/**
	 * Builds the three queries for the chosen mode, binds their parameters, fills
	 * rowsMappedByUserID, then sorts its rows into searchResults and records the row count.
	 */
	public void setSearchResults()
	{
		// The ten columns are read by position 1 to 10 when rows are built, so their order must
		// match those reads.
		StringBuffer mainSelectClause = new StringBuffer("select u.useritemid, u.username, from_unixtime(r.signupdate/1000), r.allianceid, u.email, u.firstname, u.lastname, u.status, u.phonenumber, u.locale ");
		mainSelectClause.append("from useritem u, userreferralinfo r ");
		StringBuffer mainWhereClause = new StringBuffer("where u.useritemid=r.useritemid ");

		// Counts distinct nodes per owner, leaving out nodes whose flags equal 256 exactly.
		StringBuffer numPCSelectClause = new StringBuffer("select n.ownerid, count(distinct n.nodeid) from node n, useritem u, userreferralinfo r ");
		StringBuffer numPCWhereClause = new StringBuffer("where u.useritemid=r.useritemid and u.useritemid=n.ownerid and n.flags !=256 ");
		StringBuffer numPCAlianceIDWhereClasue = new StringBuffer("and r.allianceid in (");
		StringBuffer numPCGroupByClause = new StringBuffer(" group by n.ownerid");

		// These six columns are read as positions 1 to 6 in the subscription merge loop of
		// runUsernameOrSignupDateSQLs.
		StringBuffer subscriptionSelectClause = new StringBuffer("select u.useritemid, s.subscriptiondate, o.optionname, s.cancellationdate, b.country, b.state ");
		subscriptionSelectClause.append("from useritem u, userreferralinfo r, usersubscriptioninfo s, billinginfo b, paymentoptions o ");
		StringBuffer subscNumPCSelectClause = new StringBuffer("select n.ownerid, count(distinct n.nodeid) from node n, useritem u, userreferralinfo r, usersubscriptioninfo s ");
		StringBuffer subscNumPCWhereClause = new StringBuffer("where u.useritemid=r.useritemid and u.useritemid=s.useritemid and u.useritemid=n.ownerid and n.flags !=256 ");

		// select pieces for "search-by-subscription-date" case
		StringBuffer subscriptionSelectBySubscDateClause = new StringBuffer("select u.useritemid, u.username, from_unixtime(r.signupdate/1000), r.allianceid, u.email, u.firstname, u.lastname, u.status, u.phonenumber, u.locale, s.subscriptiondate, o.optionname, s.cancellationdate, b.country, b.state ");
		subscriptionSelectBySubscDateClause.append("from useritem u, userreferralinfo r, usersubscriptioninfo s, billinginfo b, paymentoptions o ");
		// Joins each subscription to its billing row and its payment option, so users without both
		// are not returned by subscription queries.
		StringBuffer subscriptionWhereClause = new StringBuffer("where u.useritemid=r.useritemid and u.useritemid=s.useritemid and s.subscriptionid=b.subscriptionid and s.paymentoptionid=o.paymentoptionid and s.subscriptionid=b.subscriptionid ");

		// username is matched exactly, as prefix, as suffix and as substring (parameters 1 to 4)
		StringBuffer searchByUsernameWhereClause = new StringBuffer(" and (u.username = upper(?) or u.username like upper(?");
		// For input bob the four parameters are bob, bob%, %bob and %bob%, each passed through
		// upper() by the database.
		searchByUsernameWhereClause.append(") or ").append("u.username like upper(?").append(") or u.username like upper(?").append(")) ");
		searchByUsernameWhereClause.append("and r.allianceid in ( "); // completed with the alliance id list

		// Both bounds are inclusive; the start and end times are parameters 1 and 2, so the
		// alliance ids begin at 3.
		StringBuffer searchBySignupDateWhereClause = new StringBuffer("and r.signupdate >= ? and r.signupdate <= ? and r.allianceid in (");

		// Same shape as the signup-date clause, with subscription dates as parameters 1 and 2.
		StringBuffer searchBySubcDateWhereClause = new StringBuffer(" and s.subscriptiondate >= ?  and s.subscriptiondate <= ? and r.allianceid in (");
		// for search by subscription date, we need to get the user ids first. Then we put them in the where clause.
		StringBuffer searchByUserIDsWhereClause = new StringBuffer(" and u.useritemid in (");

		//================ adding status restrictions ===================
		StringBuffer statusFilterClause = new StringBuffer(""); // is dynamic, based on the selected status types. 

		// get what statuses we need to add in the query, based on user selection
		StringBuffer selectedStatuses = new StringBuffer();
		// Records whether a condition is already present, so each later one is prefixed with "or".
		boolean useOr = false;
		if (this.getSelectTrial())
		{
			// Any one of these four bits being set makes the user match the trial selection.
			selectedStatuses.append(" u.status&2 != 0 or u.status&4096 != 0 or u.status&8192 != 0 or u.status&16384 != 0 ");
			useOr = true;
		}
		if (this.getSelectPaid())
		{
			if (useOr)
			{
				selectedStatuses.append("or ");
			}
			selectedStatuses.append(" u.status&64 != 0 ");
			useOr = true;
		}
		if (this.getSelectLimited())
		{
			if (useOr)
			{
				selectedStatuses.append("or ");
			}
			selectedStatuses.append(" u.status&32 != 0 ");
			useOr = true;
		}
		if (this.getSelectVIP())
		{
			if (useOr)
			{
				selectedStatuses.append("or ");
			}
			selectedStatuses.append(" u.status&256 != 0 ");
			useOr = true;
		}
		if (this.getSelectTestAccount())
		{
			if (useOr)
			{
				selectedStatuses.append("or ");
			}
			selectedStatuses.append(" u.status&1024 != 0 ");
			useOr = true;
		}

		// add where clause with statuses to the query
		if (!StringFunctions.isEmpty(selectedStatuses.toString()))
		{
			// The parentheses keep the ors inside one condition; with trial and VIP selected this
			// appends "and ( u.status&2 != 0 or ... or  u.status&256 != 0 )". The same filter goes
			// into the main, node-count and subscription where clauses.
			statusFilterClause.append("and (").append(selectedStatuses).append(")");
			mainWhereClause.append(statusFilterClause);
			numPCWhereClause.append(statusFilterClause);
			subscNumPCWhereClause.append(statusFilterClause);
			subscriptionWhereClause.append(statusFilterClause);
		}
		//================ end adding status restrictions ===================

		StringBuffer allianceIdsClause = composedAllianceIdsList();
		StringBuffer mainSql = new StringBuffer();
		StringBuffer subscriptionSql = new StringBuffer();
		StringBuffer numPCSql = new StringBuffer();

		System.out.println("***getSearchBy(): " + getSearchBy());
		// Created before the queries run, so a failed search leaves an empty Vector instead of the
		// previous results.
		searchResults = new Vector();
		int rowCount = 0;

		Connection con = null;
		PreparedStatement psMain = null;
		PreparedStatement psSubs = null;
		PreparedStatement psNumPC = null;
		ResultSet rsMain = null;
		ResultSet rsSubs = null;
		ResultSet rsNumPC = null;

		try
		{
			con = ConnectionPools.getConnection();
			RowData row = null;
			// Cleared per search so rows from an earlier call never mix with the new ones.
			rowsMappedByUserID = new Hashtable();
			System.out.println("***getSearchBy(): " + getSearchBy());
			// The default label sits before case 3, but a value of 3 still selects case 3.
			switch (getSearchBy())
			{
				case 1: // search by username
					System.out.println("***inside search by username***");
					// StringBuffer.append changes and returns the same buffer, so mainSql is
					// mainSelectClause itself; the shared where clauses are copied in, not
					// consumed.
					mainSql = mainSelectClause.append(mainWhereClause).append(searchByUsernameWhereClause).append(allianceIdsClause).append(")");
					subscriptionSql = subscriptionSelectClause.append(subscriptionWhereClause).append(searchByUsernameWhereClause).append(allianceIdsClause).append(")");
					numPCSql = numPCSelectClause.append(numPCWhereClause).append(searchByUsernameWhereClause).append(allianceIdsClause).append(")").append(numPCGroupByClause);

					psMain = con.prepareStatement(mainSql.toString());
					psMain.setString(1, getUsername());
					psMain.setString(2, getUsername() + "%");
					psMain.setString(3, "%" + getUsername());
					psMain.setString(4, "%" + getUsername() + "%");
					psSubs = con.prepareStatement(subscriptionSql.toString());
					psSubs.setString(1, getUsername());
					psSubs.setString(2, getUsername() + "%");
					psSubs.setString(3, "%" + getUsername());
					psSubs.setString(4, "%" + getUsername() + "%");
					psNumPC = con.prepareStatement(numPCSql.toString());
					psNumPC.setString(1, getUsername());
					psNumPC.setString(2, getUsername() + "%");
					psNumPC.setString(3, "%" + getUsername());
					psNumPC.setString(4, "%" + getUsername() + "%");
					// Alliance ids follow the four username parameters, so binding starts at 5;
					// the placeholder count comes from composedAllianceIdsList, so the two stay
					// equal.
					bindAllianceIds(psMain, 5);
					bindAllianceIds(psSubs, 5);
					bindAllianceIds(psNumPC, 5);

					rowCount = runUsernameOrSignupDateSQLs(psMain, psSubs, psNumPC);
					break;

				default: // search by signup date
					mainSql = mainSelectClause.append(mainWhereClause).append(searchBySignupDateWhereClause).append(allianceIdsClause).append(")");
					subscriptionSql = subscriptionSelectClause.append(subscriptionWhereClause).append(searchBySignupDateWhereClause).append(allianceIdsClause).append(")");
					numPCSql = numPCSelectClause.append(numPCWhereClause).append(searchBySignupDateWhereClause).append(allianceIdsClause).append(")").append(numPCGroupByClause);

					psMain = con.prepareStatement(mainSql.toString());
					psMain.setLong(1, getStartTime());
					psMain.setLong(2, getEndTime());
					psSubs = con.prepareStatement(subscriptionSql.toString());
					psSubs.setLong(1, getStartTime());
					psSubs.setLong(2, getEndTime());
					psNumPC = con.prepareStatement(numPCSql.toString());
					psNumPC.setLong(1, getStartTime());
					psNumPC.setLong(2, getEndTime());
					// Only the two time bounds come before the alliance list, so its ids start at
					// index 3.
					bindAllianceIds(psMain, 3);
					bindAllianceIds(psSubs, 3);
					bindAllianceIds(psNumPC, 3);

					System.out.println("***search by signup date main sql: " + psMain.toString());
					System.out.println("***search by signup date subscription sql: " + psSubs.toString());
					System.out.println("***search by signup date num pc sql: " + psNumPC.toString());

					rowCount = runUsernameOrSignupDateSQLs(psMain, psSubs, psNumPC);
					break;
				case 3: // search by subscription date
					System.out.println("***inside search by subscription date***");
					subscriptionSql = subscriptionSelectBySubscDateClause.append(subscriptionWhereClause).append(searchBySubcDateWhereClause).append(allianceIdsClause).append(")");
					// This statement ends with an open "in (" that is completed later with the
					// user ids read from the subscription query.
					numPCSql = subscNumPCSelectClause.append(subscNumPCWhereClause).append(numPCAlianceIDWhereClasue).append(allianceIdsClause).append(")").append(searchByUserIDsWhereClause);

					psSubs = con.prepareStatement(subscriptionSql.toString());
					psSubs.setString(1, getSubscribeStartDate());
					psSubs.setString(2, getSubscribeEndDate());
					bindAllianceIds(psSubs, 3);

					System.out.println("***search by subscription date sql: " + psSubs.toString());
					// Runs first, because the node-count query needs the user ids it returns.
					rsSubs = psSubs.executeQuery();
					StringBuffer userIDs = new StringBuffer();
					while (rsSubs != null && rsSubs.next())
					{
						// Puts a comma before every id except the first: ids 7, 12 and 30 give
						// "7,12,30".
						if (!StringFunctions.isEmpty(userIDs.toString()))
						{
							userIDs.append(",");
						}
						userIDs.append(rsSubs.getInt(1));
						row = new RowData();
						// The running count is the row's sequence number, used later to restore
						// read order.
						rowCount++;
						row.setRowID(rowCount);
						row.setUseritemID(rsSubs.getInt(1));
						row.setUsername(rsSubs.getString(2));
						row.setSignupdateString(rsSubs.getString(3));
						row.setAllianceID(rsSubs.getString(4));
						row.setEmail(rsSubs.getString(5));
						row.setFirstname(rsSubs.getString(6));
						row.setLastname(rsSubs.getString(7));
						row.setBillingStatus(getStatusName(rsSubs.getInt(8)));
						row.setStatus(new lorlelin.webTop.client.databaseObject.UserStatus(rsSubs.getInt(8)));
						row.setPhoneNumber(rsSubs.getString(9));
						row.setLocale(rsSubs.getString(10));
						// subscription info
						row.setSubscriptionDate(rsSubs.getString(11));
						row.setSubscriptionType(rsSubs.getString(12));
						row.setCancellationDate(rsSubs.getString(13));
						row.setCountry(rsSubs.getString(14));
						row.setState(rsSubs.getString(15));
						// A user with several matching subscription rows is counted each time, but
						// the map keeps only the last row for that id, so totalNumRows can exceed
						// the size of searchResults.
						rowsMappedByUserID.put(new Integer(rsSubs.getInt(1)), row);
					}
					// When no user matched, the node-count query is not run.
					if (!StringFunctions.isEmpty(userIDs.toString()))
					{
						// The ids are ints read from the database and are written into the
						// statement text; only the alliance ids are bound.
						numPCSql = numPCSql.append(userIDs).append(")").append(numPCGroupByClause);

						psNumPC = con.prepareStatement(numPCSql.toString());
						// No placeholder precedes the alliance list in this statement, so binding
						// starts at 1.
						bindAllianceIds(psNumPC, 1);
						System.out.println("***search by subscription date numPC sql: " + psNumPC.toString());
						rsNumPC = psNumPC.executeQuery();
						while (rsNumPC != null && rsNumPC.next())
						{
							if (rowsMappedByUserID.get(new Integer(rsNumPC.getInt(1))) != null)
							{
								row = (RowData) rowsMappedByUserID.get(new Integer(rsNumPC.getInt(1)));
								row.setNumPC(rsNumPC.getInt(2));
							}
							rowsMappedByUserID.remove(new Integer(rsNumPC.getInt(1)));
							rowsMappedByUserID.put(new Integer(rsNumPC.getInt(1)), row);
						}
					}
					break;
			}

			//----- SORT THE SearchResults VECTOR FROM THE HASHTABLE ----

			Enumeration rowEnumeration = rowsMappedByUserID.elements();
			// Copies the map's rows into a list so they can be sorted by rowID.
			ArrayList rows = new ArrayList(rowsMappedByUserID.size());
			RowIDComparator compareRowID = new RowIDComparator();

			int i = 0; // insertion index
			// fill the ArrayList
			while (rowEnumeration.hasMoreElements())
			{
				rows.add(i, (RowData) rowEnumeration.nextElement());
				i++;
			}
			// sort the ArrayList
			Collections.sort(rows, compareRowID);
			// put sorted ArrayList into the SearchResults Vector
			for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++)
			{
				// searchResults ends up in read order: the row with rowID 1 first.
				searchResults.add((RowData) rows.get(rowIndex));
			}
			ConnectionPools.closeAndCatch(rsMain, psMain, con);
			ConnectionPools.closeAndCatch(rsSubs, psSubs, con);
			ConnectionPools.closeAndCatch(rsNumPC, psNumPC, con);
		} catch (Throwable t)
		{
			// Any failure prints its stack trace; if it happens before the copy above,
			// searchResults stays empty.
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rsMain, psMain, con);
			ConnectionPools.closeAndCatch(rsSubs, psSubs, con);
			ConnectionPools.closeAndCatch(rsNumPC, psNumPC, con);
		}
		// Outside the try, so the count reached before a failure is still recorded.
		setTotalNumRows(rowCount);
	}

	/**
	 * Builds the comma-separated list of parameter placeholders for the alliance ids.
	 * @return StringBuffer
	 */
	private StringBuffer composedAllianceIdsList()
	{
		// One placeholder per alliance id, joined by commas: three ids give "?,?,?", and none
		// gives an empty list, so the clause reads "in ()".
		StringBuffer allianceIdsList = new StringBuffer();
		StringVector allianceIDs = this.getAllianceIDs();
		for (int i = 0; i < allianceIDs.size(); i++)
		{
			if (i > 0)
			{
				allianceIdsList.append(",");
			}
			allianceIdsList.append("?");
		}
		return allianceIdsList;

	}

	/**
	 * Binds the i-th alliance id at startIndex + i, the same order as the placeholders from
	 * composedAllianceIdsList.
	 */
	private void bindAllianceIds(PreparedStatement ps, int startIndex) throws SQLException
	{
		StringVector allianceIDs = this.getAllianceIDs();
		for (int i = 0; i < allianceIDs.size(); i++)
		{
			ps.setString(startIndex + i, allianceIDs.getString(i));
		}
	}


	/**
	 * Tests the UserStatus checks in a fixed order and returns the lookup name for the first that
	 * holds; returns null when none holds or the lookup has no entry for the key.
	 */
	public static String getStatusName(int statusValue) //Gets the status name of the bitmap value for a user. Only sets it to one value.
	{
		String name = null;
		lorlelin.webTop.client.databaseObject.UserStatus status = new lorlelin.webTop.client.databaseObject.UserStatus(statusValue);

		if (status.hasTrial30Status()) // Trial have precedence at this level.
		{
			// Each branch looks up the name by a fixed Integer key; later checks are reached only
			// when every earlier one is false.
			name = (String) UserInfo.STATUS_NAME_LOOKUP.get(new Integer(2));
		} else if (status.hasTrial45Status())
		{
			name = (String) UserInfo.STATUS_NAME_LOOKUP.get(new Integer(4096));
		} else if (status.hasTrial60Status())
		{
			name = (String) UserInfo.STATUS_NAME_LOOKUP.get(new Integer(8192));
		} else if (status.hasTrial90Status())
		{
			name = (String) UserInfo.STATUS_NAME_LOOKUP.get(new Integer(16384));
		} else if (status.hasTrial365Status())
		{
			name = (String) UserInfo.STATUS_NAME_LOOKUP.get(new Integer(524288));
		} else if (status.hasLorlelinEmpStatus())
		{
			name = (String) UserInfo.STATUS_NAME_LOOKUP.get(new Integer(4));
		} else if (status.hasTestAccountStatus())
		{
			name = (String) UserInfo.STATUS_NAME_LOOKUP.get(new Integer(1024));
		} else if (status.hasVIPStatus())
		{
			name = (String) UserInfo.STATUS_NAME_LOOKUP.get(new Integer(256));
		} else if (status.hasActiveStatus())
		{
			name = (String) UserInfo.STATUS_NAME_LOOKUP.get(new Integer(64));
		} else if (status.hasLimitedStatus())
		{
			name = (String) UserInfo.STATUS_NAME_LOOKUP.get(new Integer(32));
		}
		return name;
	}


	/**
	 * Executes all three statements, creates a row per main-query result and then merges
	 * subscription and node-count results only into users already in the map. Results for other
	 * user ids are ignored. Returns the number of main rows read; on failure it prints the trace
	 * and returns the count reached so far.
	 */
	private int runUsernameOrSignupDateSQLs(PreparedStatement psMain, PreparedStatement psSubs, PreparedStatement psNumPC)
	{
		int rowCount = 0;
		ResultSet rsMain = null;
		ResultSet rsSubs = null;
		ResultSet rsNumPC = null;
		try
		{
			rsMain = psMain.executeQuery();
			rsSubs = psSubs.executeQuery();

			rsNumPC = psNumPC.executeQuery();
			RowData row = null;
			// Rows are numbered 1, 2, 3 in read order; a repeated user id replaces the earlier map
			// entry but still counts.
			while (rsMain != null && rsMain.next())
			{
				row = new RowData();
				rowCount++;
				row.setRowID(rowCount);
				row.setUseritemID(rsMain.getInt(1));
				row.setUsername(rsMain.getString(2));
				row.setSignupdateString(rsMain.getString(3));
				row.setAllianceID(rsMain.getString(4));
				row.setEmail(rsMain.getString(5));
				row.setFirstname(rsMain.getString(6));
				row.setLastname(rsMain.getString(7));
				row.setBillingStatus(getStatusName(rsMain.getInt(8)));
				row.setStatus(new lorlelin.webTop.client.databaseObject.UserStatus(rsMain.getInt(8)));
				row.setPhoneNumber(rsMain.getString(9));
				row.setLocale(rsMain.getString(10));
				rowsMappedByUserID.put(new Integer(rsMain.getInt(1)), row);
			}
			// Runs after the main loop, because subscription data can only be attached to rows the
			// main query created.
			while (rsSubs != null && rsSubs.next())
			{
				// User must currently exist in the HashTable!
				if (rowsMappedByUserID.get(new Integer(rsSubs.getInt(1))) != null)
				{ //-- avoids  NullPointerException
					row = (RowData) rowsMappedByUserID.get(new Integer(rsSubs.getInt(1)));
					row.setSubscriptionDate(rsSubs.getString(2));
					row.setSubscriptionType(rsSubs.getString(3));
					row.setCancellationDate(rsSubs.getString(4));
					row.setCountry(rsSubs.getString(5));
					row.setState(rsSubs.getString(6));
					rowsMappedByUserID.remove(new Integer(rsSubs.getInt(1)));
					rowsMappedByUserID.put(new Integer(rsSubs.getInt(1)), row);
				}
			}
			// Sets the node count on rows already in the map.
			while (rsNumPC != null && rsNumPC.next())
			{
				if (rowsMappedByUserID.get(new Integer(rsNumPC.getInt(1))) != null)
				{ //-- avoids  NullPointerException
					row = (RowData) rowsMappedByUserID.get(new Integer(rsNumPC.getInt(1)));
					row.setNumPC(rsNumPC.getInt(2));
					rowsMappedByUserID.remove(new Integer(rsNumPC.getInt(1)));
					rowsMappedByUserID.put(new Integer(rsNumPC.getInt(1)), row);
				}
			}

			// Reached only when no step above failed.
			rsMain.close();
			rsSubs.close();
			rsNumPC.close();
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
		return rowCount;
	}

	public int getTotalNumRows()
	{
		return totalNumRows;
	}

	/**
	 * Called by setSearchResults with the row count of the last search.
	 */
	public void setTotalNumRows(int num)
	{
		totalNumRows = num;
	}
}
