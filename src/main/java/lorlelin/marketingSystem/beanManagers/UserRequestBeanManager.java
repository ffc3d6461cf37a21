/*
 * Builds and runs up to three SQL queries over the useritem and userrequest tables, one per slot:
 * tracking rows, client login times and web login times. The constructor fills the from, select
 * and where lists slot by slot, then setResults joins each slot's three pieces into one statement
 * and runs it. The rows are gathered into queryResults, keyed by user item id. setSelectClause
 * must run before setWhereClause, because the where step reads selectFieldsMaps and selectClauses
 * to decide which slots get a clause. The referral manager supplies its where clause, its select
 * columns and its own field decoding for the tracking slot.
 */
package lorlelin.marketingSystem.beanManagers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import lorlelin.marketingSystem.c.RowData;
import lorlelin.marketingSystem.c.x;
import lorlelin.util.StringFunctions;

/**
 * Builds up to three queries over userrequest joined with useritem, one per slot
 * (TRACKING_WITH_TIMESTAMP, PRIRITIA_LOGIN, PRIRITIA_WEB_LOGIN), runs them and gathers the rows into
 * queryResults.
 */
public class UserRequestBeanManager extends BeanManager {

	/**
	 * Supplies the time ranges for the tracking query and, through
	 * isUserRequestTableFilterSelected, helps decide whether any query runs.
	 */
	private lorlelin.marketingSystem.c.UserRequestFilterBean userrequestFilterBean;
	/**
	 * Supplies the first element of its where clause list, which is and-ed into every slot. It
	 * also supplies the extra select columns and their field decoding in the tracking slot.
	 */
	private UserReferralBeanManager userItemReferralBeanManager;
	/**
	 * Its getAction value "StartSearch2" switches the select clause to the tracking slot. Its
	 * getDateRange2Type value can turn the whole manager on.
	 */
	private x signupTrackingBean;
	private boolean selectTracking;
	/**
	 * One map per slot from 1-based result column position to a RowData field id. setResults reads
	 * these maps to know which setter each column feeds.
	 */
	private ArrayList selectFieldsMaps;
	public static final int TRACKING_WITH_TIMESTAMP = 0;
	public static final int PRIRITIA_LOGIN = 1;
	public static final int PRIRITIA_WEB_LOGIN = 2;
	/**
	 * Number of slots. Every clause list starts with this many nulls, so a slot that never gets a
	 * clause reads back as null.
	 */
	public static final int ARRAY_LIST_SIZE = 3;
	
	/**
	 * When true, setResults also hands every column to the referral manager so it can fill its own
	 * fields.
	 */
	private boolean selectUserItemReferralFields;
	
	// values bound to the placeholders of the tracking where clause
	private ArrayList timeRangeFilterParams;
	
	/**
	 * The order of the calls below matters: the where step reads the select lists, and runQueries
	 * needs all three lists. Everything runs here, so building the object is what executes the
	 * database queries.
	 */
	public UserRequestBeanManager(UserReferralBeanManager userItemReferralBeanManager, lorlelin.marketingSystem.c.UserRequestFilterBean userrequestFilterBean,
		lorlelin.marketingSystem.c.DisplayFieldsBean displayFieldsBean, x signupTrackingBean)
	{
		this.userItemReferralBeanManager = userItemReferralBeanManager;
		this.userrequestFilterBean = userrequestFilterBean;
		this.displayFieldsBean = displayFieldsBean;
		this.signupTrackingBean = signupTrackingBean;
		
		//build query clauses
		setFromClause();
		setSelectClause();
		setWhereClause();
		
		//run queries
		runQueries();
	}
	
	/**
	 * Passes the built clause lists to setResults. The distinct users flag is passed on, but
	 * setResults does not read it.
	 */
	public void runQueries()
	{
		setResults(getSelectClauses(), getFromClauses(),
			getWhereClauses(), displayFieldsBean.getSelectDisplayDistinctUsers());
	}
	
	/**
	 * Each slot gets the same from clause, and only when at least one of its display fields is
	 * asked for.
	 */
	protected void setFromClause()
	{
		if( isUserRequestTableSelected() )
		{
			fromClauses = new ArrayList(ARRAY_LIST_SIZE);
			for(int i = 0; i < ARRAY_LIST_SIZE; i++)
			{
				fromClauses.add(null);
			}
			StringBuffer from = new StringBuffer();
			from.append("from useritem u, userrequest q");
			
			// The referral table is joined only when the referral manager says it is in use, so
			// its where clause can refer to alias r.
			if( userItemReferralBeanManager.isUserReferralInfoTableSelected() )
			{
				from.append(", userreferralinfo r");
			}
			
			// The tracking slot is also opened by the "StartSearch2" action, even with no tracking
			// display fields chosen.
			if( displayFieldsBean.getSelectTrackingTimestamp() ||
				displayFieldsBean.getSelectTrackingType() ||
				"StartSearch2".equals(signupTrackingBean.getAction()) )
			{
				fromClauses.add(TRACKING_WITH_TIMESTAMP, from.toString());
			}
			
			if( displayFieldsBean.getSelectFirstPririTiaClientLoginTime() ||
				displayFieldsBean.getSelectLastPririTiaClientLoginTime())
			{
				fromClauses.add(PRIRITIA_LOGIN, from.toString());
			}
			
			if( displayFieldsBean.getSelectFirstPririTiaWebLoginTime() ||
				displayFieldsBean.getSelectLastPririTiaWebLoginTime())
			{
				fromClauses.add(PRIRITIA_WEB_LOGIN, from.toString());
			}
		}
	}

	/**
	 * Builds either the tracking select, or the client login and web login selects, never both. A
	 * slot is kept only if its column count ends above one, that is, it has at least one column
	 * beyond the leading id column.
	 */
	protected void setSelectClause()
	{	
		if( isUserRequestTableSelected() )
		{
			System.out.println("***setSelectClause UserREquestTableSelect is true");
			selectClauses = new ArrayList(ARRAY_LIST_SIZE);
			for(int i = 0; i < ARRAY_LIST_SIZE; i++)
			{
				selectClauses.add(null);
			}
			selectFieldsMaps = new ArrayList(ARRAY_LIST_SIZE);
			for(int i = 1; i <= ARRAY_LIST_SIZE; i++)
			{
				selectFieldsMaps.add(null);
			}
			StringBuffer select1 = new StringBuffer();
			StringBuffer select2 = new StringBuffer();
			StringBuffer select3 = new StringBuffer();
			int selectCount1 = 0;
			int selectCount2 = 0;
			int selectCount3 = 0;
			HashMap selectFieldMap1 = new HashMap();
			HashMap selectFieldMap2 = new HashMap();
			HashMap selectFieldMap3 = new HashMap();

			// Tracking mode marks this manager as selecting tracking and referral fields.
			// setResults reads the second flag for every column.
			if( "StartSearch2".equals(signupTrackingBean.getAction()))
			{
				System.out.println("***select tracking is true");
				setSelectTracking(true);
				setSelectUserItemReferralFields(true);
				select1.append("select ");
				select1.append (userItemReferralBeanManager.getSelectClauseForJoinQuery());
				
				//take over the referral field mapping and advance the select index
				selectFieldMap1 = copyFieldsMapping(userItemReferralBeanManager.getSelectFieldMap(), selectFieldMap1);
				// The count advances by the size of the referral map, so the columns added here
				// continue the referral numbering. For example, with three referral columns the
				// request id becomes column 4, the timestamp 5 and the request type 6.
				if( userItemReferralBeanManager.getSelectFieldMap() != null)
				{
					selectCount1 += userItemReferralBeanManager.getSelectFieldMap().size();
				}
				
				select1.append(", q.requestid");
				selectCount1++;
				selectFieldMap1.put(new Integer(selectCount1),
					new Integer(RowData.USERREQUESTID_ROW_DATA_ID));
					
				if( displayFieldsBean.getSelectTrackingTimestamp() )
				{
					select1.append(", q.timestamp");
					selectCount1++;
					selectFieldMap1.put(new Integer(selectCount1),
						new Integer(RowData.TIMESTAMP_ROW_DATA_ID));
				}
				
				if( displayFieldsBean.getSelectTrackingType() )
				{
					select1.append(", q.requesttype");
					selectCount1++;
					selectFieldMap1.put(new Integer(selectCount1),
						new Integer(RowData.TRACKINGTYPE_ROW_DATA_ID));
				}
								
			}
			else
			{
				// Both login selects start with q.useritemid as column 1. Column 1 is the key
				// setResults uses to merge rows of the same user.
				setSelectTracking(false);
				select2.append("select q.useritemid");
				
				selectCount2++;
				
				
				select3.append("select q.useritemid");
				
				selectCount3++;
				
				selectFieldMap2.put(new Integer(selectCount2), new Integer(RowData.USERITEMID_ROW_DATA_ID));
				selectFieldMap3.put(new Integer(selectCount3), new Integer(RowData.USERITEMID_ROW_DATA_ID));
				
				
				// The min and max of q.timestamp are aggregates, which is why setWhereClause adds
				// group by q.useritemid to this slot.
				if( displayFieldsBean.getSelectFirstPririTiaClientLoginTime() )
				{
					select2.append(", min(q.timestamp)");

					selectCount2++;
					selectFieldMap2.put(new Integer(selectCount2),
						new Integer(RowData.FIRSTMIONETCLIENTLOGIN_ROW_DATA_ID));
				}
				
				if( displayFieldsBean.getSelectLastPririTiaClientLoginTime() )
				{
					select2.append(", max(q.timestamp)");
					selectCount2++;
					selectFieldMap2.put(new Integer(selectCount2),
						new Integer(RowData.LASTMIONETCLIENTLOGIN_ROW_DATA_ID));
				} 
				
				if( displayFieldsBean.getSelectFirstPririTiaWebLoginTime() )
				{
					select3.append(", min(q.timestamp)");
					selectCount3++;
					selectFieldMap3.put(new Integer(selectCount3),
						new Integer(RowData.FIRSTMIONETWEBLOGIN_ROW_DATA_ID));
				} 
				
				if( displayFieldsBean.getSelectLastPririTiaWebLoginTime() )
				{
					select3.append(", max(q.timestamp)");
					selectCount3++;
					selectFieldMap3.put(new Integer(selectCount3),
						new Integer(RowData.LASTMIONETWEBLOGIN_ROW_DATA_ID));
				} 
				
			}
			
			// Worked example: if only the first client login time is chosen, selectCount2 ends at
			// 2 and slot PRIRITIA_LOGIN is kept. With nothing chosen it stays at 1, the id alone,
			// and the slot is dropped.
			if (selectCount1 > 1)
			{
				selectClauses.add(TRACKING_WITH_TIMESTAMP, select1.toString()) ;
				selectFieldsMaps.add(TRACKING_WITH_TIMESTAMP, selectFieldMap1);
				System.out.println("***select1: " + select1.toString());
			}
			
			if (selectCount2 > 1)
			{
				selectClauses.add(PRIRITIA_LOGIN, select2.toString()) ;
				selectFieldsMaps.add(PRIRITIA_LOGIN, selectFieldMap2);
				System.out.println("***select2: " + select2.toString());
			}
			
			if (selectCount3 > 1)
			{
				selectClauses.add(PRIRITIA_WEB_LOGIN, select3.toString()) ;
				selectFieldsMaps.add(PRIRITIA_WEB_LOGIN, selectFieldMap3);
				System.out.println("***select3: " + select3.toString());
			}
		}
	}
	
	public boolean getSelectTracking()
	{
		return selectTracking;
	}
	
	public void setSelectTracking(boolean selectTracking)
	{
		this.selectTracking = selectTracking;
	}

	public boolean getSelectUserItemReferralFields()
	{
		return selectUserItemReferralFields;
	}
	
	public void setSelectUserItemReferralFields(boolean selectUserItemReferralFields)
	{
		this.selectUserItemReferralFields = selectUserItemReferralFields;
	}
	
	/**
	 * Builds one where clause per slot from the join on useritemid plus the referral manager's
	 * clause. The chosen time range applies to the tracking slot only. Its two values are kept in
	 * timeRangeFilterParams and bound later, not pasted into the SQL.
	 */
	protected void setWhereClause()
	{
		if( isUserRequestTableSelected() )
		{
			whereClauses =
				new ArrayList(ARRAY_LIST_SIZE);
			for(int i = 0; i < ARRAY_LIST_SIZE; i++)
			{
				whereClauses.add(null);
			}
			// Reset on each call, so values from an earlier build are never bound to the current
			// statement.
			timeRangeFilterParams = new ArrayList();
			
			StringBuffer where1 = new StringBuffer();
			StringBuffer where2 = new StringBuffer();
			StringBuffer where3 = new StringBuffer();
			where1.append("where u.useritemid=q.useritemid ");
			
			where2.append("where u.useritemid=q.useritemid ");
			
			where3.append("where u.useritemid=q.useritemid ");
			
			// Only element 0 of the referral manager's list is used, so that manager must already
			// have built it.
			String userItemReferralWhereClause = 
				(String)userItemReferralBeanManager.getWhereClauses().get(0);
			
			where1.append("and ").append(userItemReferralWhereClause)
			.append(" ");
			where2.append("and ").append(userItemReferralWhereClause)
			.append(" ");
			where3.append("and ").append(userItemReferralWhereClause)
			.append(" ");				
				
			boolean secondTimeRangeFilterExist = false;
			StringBuffer secondTimeRangeFilterClause = new StringBuffer();
			
			// An else-if chain, so at most one range applies, taken in this order: sign up from
			// web, client login, web login, my account visit, register node. For example, if both
			// the sign-up and client login ranges are filled, only the sign-up range and the
			// SIGNUP_FROM_WEB_SITE type filter are used. A range needs both ends non-empty.
			if( !StringFunctions.isEmpty(userrequestFilterBean.getSignupFromWebStartTime())
				&& !StringFunctions.isEmpty(userrequestFilterBean.getSignupFromWebEndTime()) )
			{
				secondTimeRangeFilterExist = true;
				secondTimeRangeFilterClause.append("and q.timestamp >= ? and q.timestamp <= ? ");
				timeRangeFilterParams.add(userrequestFilterBean.getSignupFromWebStartTime());
				timeRangeFilterParams.add(userrequestFilterBean.getSignupFromWebEndTime());
				
				secondTimeRangeFilterClause.append("and q.requesttype='SIGNUP_FROM_WEB_SITE' ");
				where1.append(secondTimeRangeFilterClause);
			}
			else if( !StringFunctions.isEmpty(userrequestFilterBean.getPririTiaClientLoginStartTime())
				&& !StringFunctions.isEmpty(userrequestFilterBean.getPririTiaClientLoginEndTime()) )
			{
				secondTimeRangeFilterExist = true;
				secondTimeRangeFilterClause.append("and q.timestamp >= ? and q.timestamp <= ? ");
				timeRangeFilterParams.add(userrequestFilterBean.getPririTiaClientLoginStartTime());
				timeRangeFilterParams.add(userrequestFilterBean.getPririTiaClientLoginEndTime());
				
				secondTimeRangeFilterClause.append("and q.requesttype='PRIRITIA_LOGIN' ");
				where1.append(secondTimeRangeFilterClause);

			}
			else if( !StringFunctions.isEmpty(userrequestFilterBean.getPririTiaWebLoginStartTime())
				&& !StringFunctions.isEmpty(userrequestFilterBean.getPririTiaWebLoginEndTime()) )
			{
				secondTimeRangeFilterExist = true;
				secondTimeRangeFilterClause.append("and q.timestamp >= ? and q.timestamp <= ? ");
				timeRangeFilterParams.add(userrequestFilterBean.getPririTiaWebLoginStartTime());
				timeRangeFilterParams.add(userrequestFilterBean.getPririTiaWebLoginEndTime());
				
				secondTimeRangeFilterClause.append("and q.requesttype='PRIRITIA_WEB_LOGIN' ");
				where1.append(secondTimeRangeFilterClause);
			}
			else if( !StringFunctions.isEmpty(userrequestFilterBean.getVisitedMyAccountStartTime())
				&& !StringFunctions.isEmpty(userrequestFilterBean.getVisitedMyAccountEndTime()) )
			{
				secondTimeRangeFilterExist = true;
				secondTimeRangeFilterClause.append("and q.timestamp >= ? and q.timestamp <= ? ");
				timeRangeFilterParams.add(userrequestFilterBean.getVisitedMyAccountStartTime());
				timeRangeFilterParams.add(userrequestFilterBean.getVisitedMyAccountEndTime());
				
				secondTimeRangeFilterClause.append("and q.requesttype='VISIT_MY_ACCOUNT' ");
				where1.append(secondTimeRangeFilterClause);
			}
			else if( !StringFunctions.isEmpty(userrequestFilterBean.getRegisterNodeStartTime())
				&& !StringFunctions.isEmpty(userrequestFilterBean.getRegisterNodeEndTime()) )
			{
				secondTimeRangeFilterExist = true;
				secondTimeRangeFilterClause.append("and q.timestamp >= ? and q.timestamp <= ? ");
				timeRangeFilterParams.add(userrequestFilterBean.getRegisterNodeStartTime());
				timeRangeFilterParams.add(userrequestFilterBean.getRegisterNodeEndTime());
				
				secondTimeRangeFilterClause.append("and q.requesttype='PRIRITIA_AUTH_BY_SERVLET' ");
				where1.append(secondTimeRangeFilterClause);
			}
			
			// The request type filter and the group by are added only when this slot's map holds a
			// min or max column. The group by has to come last in this clause because the select
			// and from are placed in front of it.
			if( selectFieldsMaps.get(PRIRITIA_LOGIN) != null &&
				(((HashMap) selectFieldsMaps.get(PRIRITIA_LOGIN)).containsValue(new Integer(RowData.FIRSTMIONETCLIENTLOGIN_ROW_DATA_ID))
				|| ((HashMap) selectFieldsMaps.get(PRIRITIA_LOGIN)).containsValue(new Integer(RowData.LASTMIONETCLIENTLOGIN_ROW_DATA_ID))) )
			{
				where2.append("and q.requesttype='PRIRITIA_LOGIN' ");
				where2.append("group by q.useritemid");
			}
			
			if( selectFieldsMaps.get(PRIRITIA_WEB_LOGIN) != null &&
				(((HashMap) selectFieldsMaps.get(PRIRITIA_WEB_LOGIN)).containsValue(new Integer(RowData.FIRSTMIONETWEBLOGIN_ROW_DATA_ID))
				|| ((HashMap) selectFieldsMaps.get(PRIRITIA_WEB_LOGIN)).containsValue(new Integer(RowData.LASTMIONETWEBLOGIN_ROW_DATA_ID))) )
			{
				where3.append("and q.requesttype='PRIRITIA_WEB_LOGIN' ");
				where3.append("group by q.useritemid");
			}
			
			// Only slots that kept a select clause get a where clause. The tracking query is
			// sorted by user item id because setResults counts consecutive rows of the same user.
			if( selectClauses != null && selectClauses.get(TRACKING_WITH_TIMESTAMP) != null )
			{
				where1.append(" order by q.useritemid");
				whereClauses.add(TRACKING_WITH_TIMESTAMP, where1.toString());
			}
			
			if( selectClauses != null && selectClauses.get(PRIRITIA_LOGIN) != null )
			{
				whereClauses.add(PRIRITIA_LOGIN, where2.toString());
			}
			
			if( selectClauses != null && selectClauses.get(PRIRITIA_WEB_LOGIN) != null )
			{
				whereClauses.add(PRIRITIA_WEB_LOGIN, where3.toString());
			}
		}
	}

	/**
	 * True when a user request filter or display field is chosen, or the date range 2 type is one
	 * of five constants. Every build and run step checks it and does nothing when it is false.
	 */
	public boolean isUserRequestTableSelected()
	{
		return  userrequestFilterBean.isUserRequestTableFilterSelected() ||
				displayFieldsBean.isUserRequestTableFieldsSelected() ||
				signupTrackingBean.getDateRange2Type() == x.PRIRITIA_CLIENT_LOGIN_DATE_TYPE ||
				signupTrackingBean.getDateRange2Type() == x.PRIRITIA_WEB_LOGIN_DATE_TYPE ||
				signupTrackingBean.getDateRange2Type() == x.REGISTER_NODE_DATE_TYPE ||
				signupTrackingBean.getDateRange2Type() == x.SIGN_UP_FROM_WEB_DATE_TYPE ||
				signupTrackingBean.getDateRange2Type() == x.VISIT_MY_ACCCOUNT_DATE_TYPE;
	}

	/**
	 * Runs each slot that has a select clause on one connection from
	 * ConnectionPools.getConnectionSlave. Login slots yield one RowData per user id, merged across
	 * slots. The tracking slot yields, per user id, a map of request id to RowData.
	 */
	public void setResults(ArrayList selects, ArrayList froms, 
		ArrayList wheres, boolean displayDistinctUsers)
	{
		if( isUserRequestTableSelected() )
		{
			queryResults = new QueryResults();
			HashMap results = new HashMap();
			HashMap singleUserRows = new HashMap();
			String select = null;
			String from = null;
			String where = null;
			StringBuffer sql = null;
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try {
				con = lorlelin.db.connection.ConnectionPools.getConnectionSlave();
				
				boolean isTrackingResults = false;
				
				// Slots are visited in index order, so login rows for a user already in results
				// are updated in place rather than replaced.
				for(int i = 0; selectClauses != null && i < selectClauses.size(); i++)
				{
					if( selectClauses.get(i) != null )
					{
						select = (String)selectClauses.get(i);
						from = (String)fromClauses.get(i);
						where = (String)whereClauses.get(i);
						sql = new StringBuffer();
						sql.append(select).append(" ").append(from).append(" ")
						.append(where);
						System.out.println("***UserRequestBeanManager sql" + i + ": " + sql);
						ps = con.prepareStatement(sql.toString());
						// Only the tracking slot has placeholders. JDBC parameters are 1-based, so
						// the start value goes to parameter 1 and the end value to parameter 2.
						if( i == TRACKING_WITH_TIMESTAMP && timeRangeFilterParams != null )
						{
							for(int p = 0; p < timeRangeFilterParams.size(); p++)
							{
								ps.setString(p + 1, (String)timeRangeFilterParams.get(p));
							}
						}
						rs = ps.executeQuery();
						RowData userRowData = null;
						long currentUserItemID = -1;
						long previousUserItemID = -1;
						RowData previousUserRowData = null;
						HashMap previousSingleUserRows = null;
						int sameUserRowCount = 0;
						HashMap selectFieldsMap = null;
						
						while(rs != null && rs.next())
						{
							userRowData = new RowData();
							// Once a tracking slot has run, isTrackingResults stays true, so any
							// later slot is also handled as tracking rows.
							if( i == TRACKING_WITH_TIMESTAMP || 
								isTrackingResults == true)
							{
								isTrackingResults = true;
								// Column 1 is taken as the user item id key. If that user already
								// has a request map, this row is added to it.
								if( results.get(new Long(rs.getInt(1))) != null )
								{
									singleUserRows = (HashMap)
										results.get(new Long(rs.getInt(1)));
								}
								else
								{
									singleUserRows = new HashMap();
								}

							}
							else
							{
								// Reusing the RowData already stored for this user lets the web
								// login slot add its times to the object the client login slot
								// filled.
								if( results.get(new Long(rs.getLong(1))) != null )
								{
									userRowData = (RowData)
										results.get(new Long(rs.getLong(1)));
								}
								
							}
							
							int selectFieldID = -1;
							int index = 0;
	
							// selectFieldsMap is kept from the previous row when this slot has no
							// map.
							if( selectFieldsMaps.get(i) != null )
							{
								selectFieldsMap = 
									(HashMap)selectFieldsMaps.get(i);
							}

							// Column j is decoded by the field id the select step mapped it to.
							// Ids not listed here are left to the referral manager below.
							for(int j = 1; selectFieldsMap != null &&
								j <= selectFieldsMap.size(); j++)
							{
								index = j;
								selectFieldID = ((Integer)
										selectFieldsMap.get(new Integer(j))).intValue();
								switch(selectFieldID) 
								{
									case RowData.USERITEMID_ROW_DATA_ID: // user item id
										currentUserItemID = rs.getLong(index);
										userRowData.setUseritemID(rs.getLong(index));
										break;
									case RowData.FIRSTMIONETCLIENTLOGIN_ROW_DATA_ID: // first client login
										userRowData.setFirstPririTiaClientLogin(rs.getString(index));
										userRowData.setFirstPririTiaClientLoginLong();
										break;
									case RowData.LASTMIONETCLIENTLOGIN_ROW_DATA_ID: // last client login
										userRowData.setLastPririTiaClientLogin(rs.getString(index));
										userRowData.setLastPririTiaClientLoginLong();
										break;
									case RowData.FIRSTMIONETWEBLOGIN_ROW_DATA_ID: // first web login
										userRowData.setFirstPririTiaWebLogin(rs.getString(index));
										userRowData.setFirstPririTiaWebLoginLong();
										break;
									case RowData.LASTMIONETWEBLOGIN_ROW_DATA_ID: // last web login
										userRowData.setLastPririTiaWebLogin(rs.getString(index));
										userRowData.setLastPririTiaWebLoginLong();
										break;
									case RowData.TIMESTAMP_ROW_DATA_ID: // request timestamp
										userRowData.setTrackingTimestamp(rs.getString(index));
										userRowData.setTrackingTimestampLong();
										break;
									case RowData.TRACKINGTYPE_ROW_DATA_ID: // request type
										userRowData.setTrackingType(rs.getString(index));
										break;
									case RowData.TRACKINGROWCOUNT_ROW_DATA_ID: // number of requests
										userRowData.setTrackingRowCount(rs.getInt(index));
										break;
									case RowData.USERREQUESTID_ROW_DATA_ID: // request id
										userRowData.setUserRequestID(rs.getInt(index));
										break;
										
								}
								
								if(getSelectUserItemReferralFields())
								{
									userRowData = userItemReferralBeanManager.
										setUserItemReferralFields(userRowData, selectFieldID, index, rs);
								}
							}
							
							if( !isTrackingResults )
							{
								results.put(new Long(userRowData.getUseritemID()), userRowData);
							}
							else
							{
								if( previousUserRowData == null )
								{
									previousUserRowData = userRowData;
									previousUserItemID =  currentUserItemID;
								}
								
								// Counts a run of rows for one user, which works because the
								// tracking query is ordered by user item id. For example, with ids
								// 5, 5, 7, the third row passes count 2 for user 5 to
								// setPreviousSingleUserRowCount, resets the count, and then counts
								// 1 for user 7.
								if( currentUserItemID != previousUserItemID && previousUserItemID != -1 )
								{
									setPreviousSingleUserRowCount(previousSingleUserRows, sameUserRowCount);
									
									results.put(new Long(previousUserItemID), previousSingleUserRows);
									previousUserItemID = currentUserItemID;
									sameUserRowCount = 0;
								}
								
								sameUserRowCount++;
								
								// Rows are keyed by request id, so a repeated request id replaces
								// the earlier row for that user.
								singleUserRows.put(new Integer(userRowData.getUserRequestID()), userRowData);
								results.put(new Long(userRowData.getUseritemID()), singleUserRows);
								previousSingleUserRows = singleUserRows;
							}
						}
						// The last user's run has no following change of id, so its count is set
						// here after the loop.
						if( previousSingleUserRows != null )
						{
							setPreviousSingleUserRowCount(previousSingleUserRows, sameUserRowCount);
						}
						// Written after each slot, so the flag and the results map reflect the
						// latest slot that ran.
						queryResults.setIsDistinctUser(!isTrackingResults);
						queryResults.setResults(results);
						// Closes the statement and result set for this slot before the next
						// statement is prepared on the same connection.
						lorlelin.db.connection.ConnectionPools.closeAndCatch(rs, ps);
					}
				}
				lorlelin.db.connection.ConnectionPools.closeConnection(con);
			}
			catch(Throwable t){
				// The catch closes whatever of rs, ps and con is open, then rethrows the error
				// wrapped.
				t.printStackTrace();
				lorlelin.db.connection.ConnectionPools.closeAndCatch(rs, ps, con);
				// the search fails rather than report no requests
				throw new RuntimeException(t);
			}
		}
	}


}
