/*
 * Builds one marketing row per user: runVirtualUserItemETL reads the lowest and highest
 * userItemID, then calls extractAndLoad once for each MAX_USER_ROWS-wide id range. For each range,
 * extractAndLoad runs seventeen grouped count queries and three date queries over a slave JDBC
 * connection and keeps their results in per-metric maps keyed by user id. It also loads the
 * range's UserReferralInfo objects through a Hibernate source session. It then walks the range's
 * UserItem rows, fills a u object from the user, its referral object and the maps, and writes it
 * with saveOrUpdate through a destination session that is reopened every MAX_ITERATIONS users. The
 * remaining private methods sum connection counter bytes over date ranges and store the totals on
 * a u object.
 */
package lorlelin.marketingSystem.etl;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.marketingSystem.c.j;
import lorlelin.marketingSystem.c.m;
import lorlelin.marketingSystem.c.u;
import lorlelin.webTop.client.databaseObject.UserStatus;

/**
 * Performs ETL processing and stores results into the warehouse DB.
 *
 */
public class FastMarkETL {

	/**
	 * Spliced as a quoted literal into the client login queries, where it must equal
	 * UserRequest.requesttype exactly.
	 */
	public static final String PRIRITIA_LOGIN = "PRIRITIA_LOGIN";
	/**
	 * Spliced as a quoted literal into the web login queries, where it must equal
	 * UserRequest.requesttype exactly.
	 */
	public static final String PRIRITIA_WEB_LOGIN = "PRIRITIA_WEB_LOGIN";
	private static boolean runBandwidthETL = false;
	private static boolean runSmartDeltaBandwidthETL = true;
	/**
	 * Width of each userItemID range given to extractAndLoad, and so the most users whose maps are
	 * held in memory at once.
	 */
	public static final int MAX_USER_ROWS = 50000;
	/**
	 * Number of users written through one pair of Hibernate sessions before both are committed and
	 * closed. At 50000 ids per range this gives at most 13 session batches.
	 */
	public static final int MAX_ITERATIONS = 4000;
	
	/**
	 * Set to the type that represents a users virtual nodes (folder)
	 */
	public static final int VIRTUAL_NODE_TYPE = (1 << 8);
	
	/**
	 * Ignores its arguments and runs only the virtual user item load.
	 */
	public static void main(String[] args) {
		runVirtualUserItemETL();
	}


	/**
	 * Loads the virtual user item table in chunks of MAX_USER_ROWS user ids.
	 */	
	public static void runVirtualUserItemETL() {
		System.out.println("***runVirtualUserItemETL***");
		
		long timestamp_startETL = System.currentTimeMillis();
		
		// Sentinels: if the bounds query throws before assigning them, they stay -2 and -1 and the
		// chunk loop below runs zero times.
		int minUID = -2;
		int maxUID = -1;
		
		Connection con = null;
		PreparedStatement ps = null;
		String sql = "select min(userItemID), max(userItemID) from useritem";
		ResultSet rs = null;
		try{			
			// Only the min and max are read here, so the connection is released before any chunk
			// starts.
			con = ConnectionPools.getConnectionSlave(); 
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			
			// An aggregate query always returns one row. JDBC getInt returns 0 for SQL NULL, so an
			// empty useritem table gives 0 and 0, and a single chunk 0..49999 is processed.
			if(rs != null && rs.next()){
				minUID = rs.getInt(1);
				maxUID = rs.getInt(2);
			}
			// The success path closes result set, statement and connection; the failure path below
			// can only close the connection.
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		catch(Throwable t){
			t.printStackTrace();
			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}
		
		// Query bounds are inclusive, and the upper bound starts at minUID + MAX_USER_ROWS - 1.
		// With minUID 1 and maxUID 120000 the calls are 1..50000,
		// 50001..100000 and 100001..150000.
		int curMinUID = minUID;
		int curMaxUID = minUID + MAX_USER_ROWS - 1;
		// The sentinel checks stop all chunking when the bounds query failed. Otherwise the loop
		// continues while the chunk's lower bound has not passed maxUID.
		while(minUID != -2 && maxUID != -1 && curMinUID <= maxUID){
			// extractAndLoad catches its own errors, so a failing chunk does not stop the chunks
			// after it.
			extractAndLoad(curMinUID, curMaxUID);
			curMinUID += MAX_USER_ROWS;
			curMaxUID += MAX_USER_ROWS;
		}

		//set the ETL stop time
		long timestamp_stopETL = System.currentTimeMillis();

		// print out entire ETL run time
		double deltaInSec = (timestamp_stopETL - timestamp_startETL) / 1000L;
		// The long division runs before the widening to double, so both values are whole numbers:
		// 119999 ms prints 119.0 sec and 1.0 min.
		double deltaInMin = (timestamp_stopETL - timestamp_startETL) / 60000L ;
		System.out.println("Entire ETL process took, " + deltaInSec + " sec / " + deltaInMin + " min. ");
	}
	
	/**
	 * Fills every per-metric map for users minUserItemID..maxUserItemID (inclusive) first, then
	 * loops over the range's UserItem rows. Each row is turned into one u object from those maps.
	 * A failing metric query leaves its map empty, so the matching u fields keep their defaults
	 * instead of aborting the chunk.
	 */
	private static void extractAndLoad(int minUserItemID, int maxUserItemID){
		System.out.println("FastMarkETL laoding userItemID = " + minUserItemID + " to userItemID = " + maxUserItemID);
		// Filled through Hibernate, not JDBC, with Integer keys and j values; all other maps here
		// are filled from JDBC result sets.
		IntHashtable userReferalInfoData = new IntHashtable();//(key: userItemId, value: UserReferralInfo)
		IntHashtable NumFoldersSharedWithMe = new IntHashtable();  //(key: userItemId, value: UserNumFoldersSharedWithMe)
		IntHashtable NumCamerasSharedWithMe = new IntHashtable();  //(key: userItemId, value: UserNumCamerasSharedWithMe)
		IntHashtable NumPeopleSharingCamerasWithMe = new IntHashtable();  //(key: userItemId, value: UserNumPeopleSharingCamerasWithMe)
		IntHashtable NumPeopleSharingFoldersWithMe = new IntHashtable();  //(key: userItemId, value: UserNumPeopleSharingFoldersWithMe)
		IntHashtable NumFoldersShared = new IntHashtable();  //(key: userItemId, value: UserNumFoldersShared)
		IntHashtable NumCamerasShared = new IntHashtable();  //(key: userItemId, value: UserNumCamerasShared)
		IntHashtable NumPeopleFoldersSharedWith = new IntHashtable();  //(key: userItemId, value: UserNumPeopleFoldersSharedWith)
		IntHashtable NumPeopleCamerasSharedWith = new IntHashtable();  //(key: userItemId, value: UserNumPeopleCamerasSharedWith)		
		IntHashtable NumNodesOwned = new IntHashtable();  //(key: userItemId, value: UserNumNodesOwned)
		IntHashtable NumCamerasOwned = new IntHashtable();  //(key: userItemId, value: UserNumCamerasOwned)		
		// This map and the next are keyed by the inviting user's id (uri.referral), not by the
		// invitee's id.
		IntHashtable totalNumInvitedUsers = new IntHashtable();  //(key: userItemId, value: totalNumInvitedUsers)
		IntHashtable totalAcceptedInvitedUsers = new IntHashtable();  //(key: userItemId, value: totalAcceptedInvitedUsers)
		IntHashtable totalSharesGiven = new IntHashtable();  //(key: userItemId, value: totalSharesGiven)
		IntHashtable totalSharesReceived = new IntHashtable();  //(key: userItemId, value: totalSharesReceived)
		IntHashtable totalSharesAccepted = new IntHashtable();  //(key: userItemId, value: totalSharesAccepted)
		IntHashtable pririTiaClientLoginData = new IntHashtable();  //(key: userItemId, value: pririTiaClientLogins)
		IntHashtable pririTiaWebLoginData = new IntHashtable();  //(key: userItemId, value: pririTiaWebLogins)
		// The three maps holding String pairs are read with Integer keys and cast back to String[]
		// in the per-user loop.
		IntHashtable subscriptionData = new IntHashtable(); //(key: userItemId, value string[2]: subscription and cancellation dates)
		IntHashtable pririTiaClientLoginTimestampsData = new IntHashtable(); //(key: userItemId, value string[2]: first and last PririTia logins)
		IntHashtable pririTiaWebLoginTimestampsData = new IntHashtable(); //(key: userItemId, value string[2]: first and last PririTia web dashboard logins)
		
		// query string for UserReferalInfo data
		String userReferalInfoDataSql = "from UserReferralInfo where userItemId >= " + minUserItemID + " and userItemId <= " + maxUserItemID;

		// query string for NumFoldersSharedWithMe query data 
		String numFoldersSharedWithMeSql =
				"SELECT gi.userItemId, COUNT(*) FROM GrantItem gi, DeviceItem di where gi.deviceItemId=di.deviceItemId and " +
				"(di.deviceType = 14 or di.deviceType = 11) and gi.userItemID >= ? and gi.userItemID <= ? group by gi.userItemId";
										
		// query string for NumCamerasSharedWithMe query data 
		String numCamerasSharedWithMeSql =
										"SELECT gi.userItemId, COUNT(*) FROM GrantItem gi, DeviceItem di where gi.deviceItemId=di.deviceItemId and di.deviceType = 12" +  
										" and gi.userItemID >= ? and gi.userItemID <= ? group by gi.userItemId";
	
		// query string for NumPeopleSharingCamerasWithMe query data 
		String numPeopleSharingCamerasWithMeSql =
				"SELECT gi.userItemId, count(DISTINCT n.ownerId) FROM GrantItem gi, DeviceItem di, Node n where gi.deviceItemId=di.deviceItemId and n.ownerId != gi.userItemId and di.deviceType = 12" +  
				" and di.nodeId=n.nodeId and gi.userItemID >= ? and gi.userItemID <= ? group by gi.userItemId";
		
		// query string for NumPeopleSharingFoldersWithMe query data
		String numPeopleSharingFoldersWithMeSql =
				"SELECT gi.userItemId, count(DISTINCT n.ownerId) FROM GrantItem gi, DeviceItem di, Node n where gi.deviceItemId=di.deviceItemId and n.ownerId != gi.userItemId and " +
				"(di.deviceType = 11 or di.deviceType = 14) and " +
				"di.nodeId=n.nodeId and gi.userItemID >= ? and gi.userItemID <= ? group by gi.userItemId";

		// query string for NumFoldersShared query data 
		String numFoldersSharedSql = "SELECT ui.userItemId, COUNT(di.deviceItemId) FROM UserItem ui, Node n, DeviceItem di, GrantItem gi " +
									   "WHERE n.ownerId=ui.userItemId AND di.nodeId=n.nodeId AND " +
									   "n.ownerId != gi.userItemId and " + "(di.deviceType = 14 OR di.deviceType = 11) AND " + 
									   "gi.deviceItemId=di.deviceItemId and ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";

		// query string for NumCamerasShared query data 
		String numCamerasSharedSql = "SELECT ui.userItemId, COUNT(di.deviceItemId) FROM UserItem ui, Node n, DeviceItem di, GrantItem gi " +
									   "WHERE n.ownerId=ui.userItemId AND " + "di.nodeId=n.nodeId AND " + 
									   "n.ownerId != gi.userItemId AND (di.deviceType = 12) AND " +
									   "gi.deviceItemId=di.deviceItemId and ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";

		// query string for NumPeopleFoldersSharedWith query data 
		String numPeopleFoldersSharedWithSql = "SELECT ui.userItemId, COUNT(DISTINCT gi.userItemId) FROM UserItem ui, Node n, DeviceItem di, GrantItem gi " +
									   "WHERE n.ownerId=ui.userItemId AND n.ownerId != gi.userItemId AND di.nodeId=n.nodeId AND " + 
									   "(di.deviceType = 14 OR di.deviceType = 11) AND gi.deviceItemId=di.deviceItemId and " +
									   "ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";

		// query string for NumPeopleCamerasSharedWith query data 
		String numPeopleCamerasSharedWithSql = "SELECT ui.userItemId, COUNT(DISTINCT gi.userItemId) FROM UserItem ui, Node n, DeviceItem di, GrantItem gi " +
									   "WHERE n.ownerId=ui.userItemId AND n.ownerId != gi.userItemId AND di.nodeId=n.nodeId AND " +
									   "(di.deviceType = 12) AND gi.deviceItemId=di.deviceItemId and " +
									   "ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";

		// query string for NumNodesOwned query data 
		String numNodesOwnedSql = "SELECT ui.userItemId, COUNT(*) FROM UserItem ui, Node n WHERE n.ownerId=ui.userItemId and n.flags != " + FastMarkETL.VIRTUAL_NODE_TYPE + " and ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";

		// query string for NumCamerasOwned query data 
		String numCamerasOwnedSql = "SELECT ui.userItemId, COUNT(*) FROM UserItem ui, Node n, DeviceItem di WHERE n.ownerId=ui.userItemId AND di.nodeId=n.nodeId AND " +
									   "di.deviceType = 12 and ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";
		
		// query string for # of invited people per U data 
		String totalNumInvitedUsersSql = "SELECT uri.referral, count(*) FROM UserReferralInfo uri, UserItem ui WHERE " +
				"ui.userItemId=uri.userItemId and uri.referral >= ? and uri.referral <= ? group by uri.referral";

		// query string for # of accepted invited people per U data 
		String totalAcceptedInvitedUsersSql = "SELECT uri.referral, count(*) FROM UserReferralInfo uri, UserItem ui WHERE " +
				"ui.username != 'INVITEE' and ui.userItemId=uri.userItemId and uri.referral >= ? and uri.referral <= ? group by uri.referral";
		
		// query string for # total shares given
		String numTotalSharesGivenSql = "SELECT ui.userItemId, COUNT(distinct di.deviceItemId) FROM UserItem ui, Node n, DeviceItem di, GrantItem gi " +
									   "WHERE n.ownerId=ui.userItemId AND di.nodeId=n.nodeId AND " + 
									   "n.ownerId != gi.userItemId AND n.flags != " + FastMarkETL.VIRTUAL_NODE_TYPE + " " +
									   " AND gi.deviceItemId=di.deviceItemId and ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";

		// query string for # total shares received
		String numTotalSharesReceivedSql =
				"SELECT gi.userItemId, COUNT(*) FROM GrantItem gi, DeviceItem di, UserItem ui, Node n where " +
				"gi.deviceItemId=di.deviceItemId AND gi.userItemId=ui.userItemId AND n.flags != " + FastMarkETL.VIRTUAL_NODE_TYPE + " " +
				"AND di.nodeId=n.nodeId AND n.ownerid != gi.useritemid and ui.userItemID >= ? and ui.userItemID <= ? group by gi.userItemId";

		// query string for # total shares accepted
		String numTotalSharesAcceptedSql =
				"SELECT gi.userItemId, COUNT(*) FROM GrantItem gi, DeviceItem di, UserItem ui, Node n where " +
				"gi.deviceItemId=di.deviceItemId AND gi.userItemId=ui.userItemId AND n.flags != " + FastMarkETL.VIRTUAL_NODE_TYPE + " " +
				"AND di.nodeId=n.nodeId AND n.ownerid != gi.useritemid and gi.status = 0 " +
				" and ui.userItemID >= ? and ui.userItemID <= ? group by gi.userItemId";

		// query string for # PririTia client logins
		String pririTiaClientLogins = "SELECT ui.userItemId, count(*) FROM UserItem ui, UserRequest q " +
				"WHERE ui.userItemId=q.userItemId and q.requesttype='" + PRIRITIA_LOGIN + 
				"' and ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";

		// query string for # PririTia web logins
		String pririTiaWebLogins = "SELECT ui.userItemId, count(*) FROM UserItem ui, UserRequest q " +
				"WHERE ui.userItemId=q.userItemId and q.requesttype='" + PRIRITIA_WEB_LOGIN + 
				"' and ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";

		// query string for subscription and cancellation dates
		String subsCancDatesSql = "SELECT ui.userItemId, s.subscriptiondate, s.cancellationdate FROM " +
		"UserItem ui, Usersubscriptioninfo s where ui.userItemId=s.userItemId and " +
		"(s.comment2 is null or s.comment2 != 'cancelled') and ui.userItemID >= ? and ui.userItemID <= ? ";
		
		// query string for first and last PririTia client logins
		String firstLastPririTiaClientLogins = "SELECT ui.userItemId, min(q.timestamp), max(q.timestamp) FROM UserItem ui, UserRequest q " +
				"WHERE ui.userItemId=q.userItemId and q.requesttype='" + PRIRITIA_LOGIN + 
				"' and ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";
		
		// query string for first and last PririTia web logins
		String firstLastPririTiaWebLogins = "SELECT ui.userItemId, min(q.timestamp), max(q.timestamp) FROM UserItem ui, UserRequest q " +
				"WHERE ui.userItemId=q.userItemId and q.requesttype='" + PRIRITIA_WEB_LOGIN + 
				"' and ui.userItemID >= ? and ui.userItemID <= ? group by ui.userItemId";
				
		// shares SQL 
		String shareSqlStatements[] = {
										numFoldersSharedWithMeSql,
										numCamerasSharedWithMeSql,
										numPeopleSharingCamerasWithMeSql,
										numPeopleSharingFoldersWithMeSql,
										numFoldersSharedSql,
										numCamerasSharedSql,
										numPeopleFoldersSharedWithSql,
										numPeopleCamerasSharedWithSql,
										numNodesOwnedSql,
										numCamerasOwnedSql,
										totalNumInvitedUsersSql,
										totalAcceptedInvitedUsersSql,
										numTotalSharesGivenSql,
										numTotalSharesReceivedSql,
										numTotalSharesAcceptedSql,
										pririTiaClientLogins,
										pririTiaWebLogins
									  };
	
		// Index i here must hold the result of shareSqlStatements[i], and the per-user loop reads
		// entries by fixed index 0 to 16. Inserting or reordering an entry in one array without
		// the other sends counts to the wrong setters.
		IntHashtable shareTables[] = {
											NumFoldersSharedWithMe,
											NumCamerasSharedWithMe,
											NumPeopleSharingCamerasWithMe,
											NumPeopleSharingFoldersWithMe,
											NumFoldersShared,
											NumCamerasShared,
											NumPeopleFoldersSharedWith,
											NumPeopleCamerasSharedWith,
											NumNodesOwned,
											NumCamerasOwned,
											totalNumInvitedUsers,
											totalAcceptedInvitedUsers,
											totalSharesGiven,
											totalSharesReceived,
											totalSharesAccepted,
											pririTiaClientLoginData,
											pririTiaWebLoginData 
											};

		// Each of these three queries returns user id, then two values that
		// timestampResultsToHashtable stores as a String pair.
		String timestampSqlStatements[] = {
												subsCancDatesSql,
												firstLastPririTiaClientLogins,
												firstLastPririTiaWebLogins
										  };
		
	
		// Must list the maps in the same order as timestampSqlStatements: 0 is subscription and
		// cancellation dates, 1 is client logins, 2 is web logins. The IntHashtable maps are stored in a
		// Hashtable array, so IntHashtable is a Hashtable subtype.
		Hashtable timestampTables[] = {
										subscriptionData,
										pririTiaClientLoginTimestampsData,
										pririTiaWebLoginTimestampsData,
									  };
		
		// create connection and prepared statement objects for ETL process
		Connection con = null;
		// Declared outside the try so the outer catch can pass them to closeAndCatch.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			// get mainstream database connection to slave
			con = ConnectionPools.getConnectionSlave(); 					
			long timestamp1 = 0;
			timestamp1 = System.currentTimeMillis();
			// ETL for all share related data points	
			for (int i = 0; i < shareSqlStatements.length; i++) {
				// One try per query, so a failing query only leaves its own map empty and the
				// remaining metrics still load.
				try{
					System.out.println("***Load share tables i: " + i);
					// Indexes 10 and 11 are the invitation queries, which filter on uri.referral
					// rather than on the user id.
					if (i == 10){
						System.out.println("***Load num invitations sent***");
					}
					if (i == 11){
						System.out.println("***Load num invitations accepted***");
					}
					ps = con.prepareStatement(shareSqlStatements[i]);
					// Every query takes the same two positional parameters: the inclusive lower
					// and upper bound of the id range.
					ps.setInt(1, minUserItemID);
					ps.setInt(2, maxUserItemID);
					rs = ps.executeQuery();
					// resultsToHashtable fills the map it is given and returns that same map, so
					// this assignment keeps the array entry pointing at the named map.
					shareTables[i] = resultsToHashtable(shareTables[i], rs);				
				}
				catch(Throwable t){
					System.out.println("***Load share table i: " + i + " throws an exception***");
					t.printStackTrace();
				}
			}
			
			// Same pattern as the count loop, but each value is a pair of strings rather than an
			// int.
			for (int i = 0; i < timestampSqlStatements.length; i++) {
				try{
					System.out.println("***Load timestamp tables i: " + i);
					ps = con.prepareStatement(timestampSqlStatements[i]);
					ps.setInt(1, minUserItemID);
					ps.setInt(2, maxUserItemID);
					rs = ps.executeQuery();
					timestampTables[i] = timestampResultsToHashtable(timestampTables[i], rs);
				}
				catch(Throwable t){
					System.out.println("***Load timestamp table i: " + i + " throws an exception***");
					t.printStackTrace();
				}
			}

			// Closes only the connection; the maps are fully built at this point and no JDBC
			// access follows.
			ConnectionPools.closeConnection(con);
		}
		catch(Throwable t){
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);

		}

		// get session to the mainstream db
		Session srcSession = lorlelin.c.EtlSessions.getETLSrcSession(); // src session
		// Stays null until the first user in the loop opens a destination session.
		Session destSession = null;
		
		long time1 = 0;
		long time2 = 0;
		long time3 = 0;
		long time4 = 0;
		
		try{
			// Loads every UserItem in the range in one list; the range width MAX_USER_ROWS bounds
			// its size.
			List userItems = srcSession.createQuery(
					 "from UserItem where userItemId >= " + minUserItemID + " and userItemId <= " + maxUserItemID).list();
			System.out.println("***userItems.size(): " + userItems.size());
			
				java.util.Calendar rightnow = Calendar.getInstance();
				time1 = System.currentTimeMillis();
				System.out.println("******position #0***" + time1 );	
			long numUsersProcessed = 0;
			
			// The referral rows are read once for the whole range and indexed in memory, so the
			// per-user loop needs no database lookup for them.
			ArrayList aList = (ArrayList)srcSession.createQuery(userReferalInfoDataSql).list();
			Iterator it = aList.iterator();
			System.out.println("***userReferalInfo aList.size(): " + aList.size());
			j ur = null;
			// The counter bounds the loop while the iterator advances in step with it; each
			// element is cast to j.
			for (int i = 0; i < aList.size(); i ++)
			{
				ur = (j)it.next();				
				// Keyed by an Integer of the user id; if two rows share an id, the later one
				// replaces the earlier.
				userReferalInfoData.put(new Integer(ur.getUserItemId()), ur);
			}

			time2 = System.currentTimeMillis();
			System.out.println("******position #0.1***" + time2 + " 0-0.1 took: " + (time2 - time1));
			// Both are zeroed so the first user's logged gap is measured from zero.
			time1 = 0;
			time2 = 0;
			
			// close out session
			lorlelin.c.EtlSessions.closeSession(srcSession);
			// Zero-based position of the current user in userItems; it decides when session
			// batches open and close.
			int count = 0;
			int numPririTiaClientLogin = 0;
			int numPririTiaWebLogin = 0;
			// With 9000 users, sessions open at count 0, 4000 and 8000 and close at count 3999,
			// 7999 and 8999. An empty userItems list skips the loop, so no session is opened.
			for(Iterator iterator = userItems.iterator(); iterator.hasNext();){
					// open fresh sessions at the start of every batch of MAX_ITERATIONS users
					if ((count+1) % MAX_ITERATIONS == 1){
						// Opened when count is 0, 4000, 8000 and so on, that is at the first user
						// of each batch.
						destSession = lorlelin.c.EtlSessions.getETLDestSession(); // dest session
						// The source session closed after the referral load is reopened here so
						// the batch has one open as well.
						srcSession = lorlelin.c.EtlSessions.getETLSrcSession(); // src session
					}
					m ui = (m)iterator.next();
					// A fresh u per user, so fields not set below keep whatever defaults u's
					// constructor leaves.
					u vui = new u();
					time1 = time2;
					numUsersProcessed++;
					time2 = System.currentTimeMillis();
					System.out.println("***Loop through user #" + numUsersProcessed + "***" + "position #1***" + time2 + " from user #" + (numUsersProcessed - 1) + " to #" + numUsersProcessed + "took: " + (time2 - time1));
					vui.setUserItemId(ui.getUserItemId());
					vui.setFirstName(ui.getFirstName());
					vui.setLastName(ui.getLastName());
					vui.setUsername(ui.getUsername());
					vui.setEmail(ui.getEmail());
					vui.setLocale(ui.getLocale());
					vui.setCsname(ui.getCsname());
					// Only null maps to N; any non-null value, whatever it holds, maps to Y. The
					// same holds for the three opt-out flags below.
					vui.setAllowEmails( ui.getAllowEmails() == null ? "N" : "Y");
					vui.setUnverifiedEmail(ui.getUnverifiedEmail());
					vui.setEmailOptout( ui.getEmailOptout() == null ? "N" : "Y");
					vui.setPririTiaOptout(ui.getPririTiaOptout() == null ? "N" : "Y");
					vui.setPayMessageOptout( ui.getPayMessageOptout() == null ? "N" : "Y");
					
					System.out.println("***locale: " + ui.getLocale());
					time3 = 0;
					time4 = 0;
					
					// may be null
					j uri = (j)userReferalInfoData.get(new Integer(ui.getUserItemId()));
				
					// Signup date, expiration, partner id, generation and referral are set only
					// for users with a referral row in the map.
					if (uri != null){
						time3 = System.currentTimeMillis();
						System.out.println("**uri != null***" + "position #2***" + time4 + " 1-2 took: " + (time3 - time2));
						// signup date
						vui.setSignupDate(uri.getSignupDate());
					
						// expiration date set a 0 if no expiration date
						if (ui.getExpiration() != null) {
						// The expiration date is stored only when the user has one; otherwise 0 is
						// stored, and this applies only to users with a referral row.
						vui.setExpirationDate(ui.getExpiration());
						} else {
						vui.setExpirationDate(0L);
						}   
						
						// partner id
						vui.setPartnerId(uri.getAllianceId());

						// generation				
						vui.setGeneration(uri.getGeneration());
						
						// referral
						vui.setReferral(uri.getReferral());
					}

				// Set Billing Type (based on trial, subscription or limited status)          
				int status = ui.getStatus();                                 
				// The raw status int is stored as it is, and the UserStatus tests below turn it
				// into one billing label.
				UserStatus userStatus = new UserStatus(status);              
				// set status - overall on/off, inactive, blacklisted etc.   
				vui.setStatus(status);
					
				// The first true test wins, so a status passing several tests gets the earliest
				// label in this chain, and only a status failing all of them gets None.
				if (userStatus.hasTrial30Status()){
					// Trial30                                                          
					vui.setBillingType("Trial");                                         
				} else if (userStatus.hasTrial45Status()){                           
					// Trial45                                                          
					vui.setBillingType("Trial45");                                       
				} else if (userStatus.hasTrial60Status()){                           
					// Trial60                                                          
					vui.setBillingType("Trial60");                                       
				} else if (userStatus.hasTrial90Status()){                           
					// Trial90                                                          
					vui.setBillingType("Trial90");                                       
				} else if (userStatus.hasTrial365Status()){                          
					// Trial365 (or PririTia Preferred)                                   
					vui.setBillingType("Trial365");                                      
				} else if (userStatus.hasLorlelinEvaluatorStatus()){                         
					// PririTia Preferred Account
					vui.setBillingType("PririTiaPreferred");                     			
				} else if (userStatus.hasActiveStatus()){                            
					// Active (Premium)                                                 
					vui.setBillingType("Active");                                        
				} else if (userStatus.hasLimitedStatus()){                           
					// Limited (Basic)                                                 
					vui.setBillingType("Limited");                                       
				} else if (userStatus.hasVIPStatus()){                           
					// VIP
					vui.setBillingType("VIP");                                       
				}else if (userStatus.hasLifeTimeStatus()){                           
					// LifeTime                                                        
					vui.setBillingType("Lifetime");                                      
				} else {                                                             
					// None                                                             
					vui.setBillingType("None");                                          
				}          
				
				// test account
				vui.setIsTestAccount(userStatus.hasTestAccountStatus());
				// lorlelin admin
				vui.setIsLorlelinAdmin(userStatus.hasAdminStatus());	
				// lorlelin view only admin
				vui.setIsLorlelinViewOnlyAdmin(userStatus.hasViewAOnlyAdminStatus());	
				// lorlelin corporate
				vui.setIsLorlelinCorporate(userStatus.hasLorlelinEmpStatus());	
				// verified email user
				vui.setIsVerifiedUser(userStatus.hasEmailVerifiedStatus());
				
				time4 = System.currentTimeMillis();
				System.out.println("***position #3***" + time4 + " 2-3 took: " + (time4 - time3));
				// number of invitation sent
				int totalInvitedUsers = 0;
				// Both counts start at 0, so users missing from the invitation maps report zero
				// sent and zero accepted.
				int numAcceptedInvitations = 0;
				// A -1 from get is treated as no row for this user, and the count stays 0. Entries
				// 10 and 11 are keyed by uri.referral and the range filter applies to the
				// referral as well, so a user's invitation counts include all of their invitees.
				if (shareTables[10].get(ui.getUserItemId()) != -1){
					totalInvitedUsers = shareTables[10].get(ui.getUserItemId());
				}
				// number of accepted invitations
				if (shareTables[11].get(ui.getUserItemId()) != -1){
					// The accepted query counts only invitees whose username is not the literal
					// INVITEE.
					numAcceptedInvitations = shareTables[11].get(ui.getUserItemId());
				}
				vui.setNumInvitationsSent(totalInvitedUsers);
				System.out.println("***numInvitationSent: " + totalInvitedUsers );
				
				vui.setNumInvitationsAccepted(numAcceptedInvitations);				
				System.out.println("***numAcceptedInvitations: " + numAcceptedInvitations );
				
				//per invitations accepted
				if (totalInvitedUsers > 0){
					// The cast makes this float division: 3 accepted of 4 invited gives 0.75, not
					// 0. The guard above keeps a zero total from being used as divisor and leaves
					// the ratio unset.
					float perInvitationsAccepted = ((float) numAcceptedInvitations) / totalInvitedUsers;
					vui.setPerInvitationsAccepted(perInvitationsAccepted);
					
				}
				System.out.println("***numAcceptedInvitations: " + numAcceptedInvitations);
				time3 = System.currentTimeMillis();
				System.out.println("***position #4***" + time3 + " 3-4 took: " + (time3 - time4));
				int userItemID = ui.getUserItemId();
				if (shareTables[0].get(ui.getUserItemId()) != -1){
					// Index 0 counts grant rows for this user on folder-type devices (deviceType
					// 11 or 14), including devices the user owns.
					vui.setNumFolderSharesInbound(shareTables[0].get(ui.getUserItemId()));
				}					
				if (shareTables[1].get(ui.getUserItemId()) != -1){
					vui.setNumCameraSharesInbound(shareTables[1].get(ui.getUserItemId()));
				}					
				if (shareTables[2].get(ui.getUserItemId()) != -1){
					// Indexes 2 and 3 count distinct owners other than this user whose devices are
					// granted to this user.
					vui.setNumPeopleShareCamerasWithMe(shareTables[2].get(ui.getUserItemId()));
				}					
				if (shareTables[3].get(ui.getUserItemId()) != -1){
					vui.setNumPeopleShareFoldersWithMe(shareTables[3].get(ui.getUserItemId()));
				}			
				if (shareTables[4].get(ui.getUserItemId()) != -1){
					// Index 4 counts one per grant on folder-type devices owned by this user to
					// someone else. A folder granted to three people therefore adds 3.
					vui.setNumFolderSharesOutbound(shareTables[4].get(ui.getUserItemId()));
				}					
				long time1a = System.currentTimeMillis();
				if (shareTables[5].get(ui.getUserItemId()) != -1){
					vui.setNumCameraSharesOutbound(shareTables[5].get(ui.getUserItemId()));
				}					
				time4 = System.currentTimeMillis();
				long time2b = System.currentTimeMillis();
				if (shareTables[6].get(ui.getUserItemId()) != -1){
					// Indexes 6 and 7 count distinct grantees other than the owner, so three
					// grants to the same person add 1.
					vui.setNumPeopleFoldersSharedWith(shareTables[6].get(ui.getUserItemId()));
				}					
				time3 = System.currentTimeMillis();
				System.out.println("***position #6***" + time4 + " 5-6 took: " + (time3 - time4));
				long time3a = System.currentTimeMillis();
				if (shareTables[7].get(ui.getUserItemId()) != -1){
					vui.setNumPeopleCamerasSharedWith(shareTables[7].get(ui.getUserItemId()));
				}					
				time4 = System.currentTimeMillis();
				long time4a = System.currentTimeMillis();
				if (shareTables[8].get(ui.getUserItemId()) != -1){
					// Index 8 counts this user's nodes whose flags are not exactly
					// VIRTUAL_NODE_TYPE (256); a node with flags 257 is still counted.
					vui.setNumNodesOwned(shareTables[8].get(ui.getUserItemId()));
				}					
				time4 = System.currentTimeMillis();
				long time4b = System.currentTimeMillis();
				if (shareTables[9].get(ui.getUserItemId()) != -1){
					vui.setNumCamerasOwned(shareTables[9].get(ui.getUserItemId()));
				}					
				if (shareTables[12].get(ui.getUserItemId()) != -1){				 
					// Unlike index 4, this count uses distinct devices, so a folder granted to
					// three people adds 1 here, but 3 to the folder count.
					vui.setNumTotalSharesGiven(shareTables[12].get(ui.getUserItemId()));
				}					
				if (shareTables[13].get(ui.getUserItemId()) != -1){	
					// Grants this user received on nodes owned by others, excluding nodes whose
					// flags equal 256.
					vui.setNumTotalSharesReceived(shareTables[13].get(ui.getUserItemId()));
				}					
				if (shareTables[14].get(ui.getUserItemId()) != -1){	
					// Same rows as index 13 with gi.status = 0 added, so this count never exceeds
					// the received count.
					vui.setNumTotalSharesAccepted(shareTables[14].get(ui.getUserItemId()));
				}					
				// Reset for every user so a missing map entry counts as 0 in the total below, not
				// as the previous user's value.
				numPririTiaClientLogin = 0;
				numPririTiaWebLogin = 0;
				if (shareTables[15].get(ui.getUserItemId()) != -1){
					numPririTiaClientLogin = shareTables[15].get(ui.getUserItemId());
					vui.setNumPririTiaClientLogin(numPririTiaClientLogin);
				}					
				System.out.println("***numPririTiaClientLogin: " + numPririTiaClientLogin);
				time3 = System.currentTimeMillis();
				if (shareTables[16].get(ui.getUserItemId()) != -1){		
					numPririTiaWebLogin = shareTables[16].get(ui.getUserItemId());
					vui.setNumPririTiaWebLogin(numPririTiaWebLogin);
				}							
				System.out.println("***numPririTiaWebLogin: " + numPririTiaWebLogin);
				// Sum of both login kinds: 5 client and 2 web logins store 7; a user absent from
				// both maps stores 0.
				vui.setNumTotalPririTiaLogin(numPririTiaClientLogin + numPririTiaWebLogin);
				
				// Rows whose comment2 is cancelled are left out by the query, and the query has no
				// grouping. When a user has several other rows, the last one read is the pair
				// found here.
				if (timestampTables[0].get(new Integer(ui.getUserItemId())) != null){
					// Element 0 is the subscription date and element 1 the cancellation date, both
					// as the strings getString returned.
					String timestamps[] = (String [])timestampTables[0].get(new Integer(ui.getUserItemId()));
					vui.setSubscriptionDate(timestamps[0]);
					vui.setCancellationDate(timestamps[1]);
				}
				System.out.println("***subscriptionDate: " + vui.getSubscriptionDate());
				
				if (timestampTables[1].get(new Integer(ui.getUserItemId())) != null){
					// Element 0 is the earliest and element 1 the latest client login timestamp
					// for this user.
					String timestamps[] = (String [])timestampTables[1].get(new Integer(ui.getUserItemId()));
					vui.setFirstPririTiaClientLogin(timestamps[0]);
					vui.setLastPririTiaClientLogin(timestamps[1]);	
				}
				System.out.println("***first priritia client login: " + vui.getFirstPririTiaClientLogin());
				System.out.println("***last PririTia client login: " + vui.getLastPririTiaClientLogin());

				if (timestampTables[2].get(new Integer(ui.getUserItemId())) != null){
					// Element 0 is the earliest and element 1 the latest web login timestamp for
					// this user.
					String timestamps[] = (String [])timestampTables[2].get(new Integer(ui.getUserItemId()));
					vui.setFirstPririTiaWebLogin(timestamps[0]);
					vui.setLastPririTiaWebLogin(timestamps[1]);
				}
				System.out.println("***first priritia web login: " + vui.getFirstPririTiaWebLogin());
				System.out.println("***last PririTia web login: " + vui.getLastPririTiaWebLogin());
				
				time4 = System.currentTimeMillis();
				System.out.println("***position #11***" + time4 + " 10-11 took: " + (time4 - time3));

				// commit the destSession on a regular basis
				try{
					// The commit runs before this user's saveOrUpdate and flush, so it makes the
					// previous user's flushed row durable. The current row waits for the next
					// iteration or for the batch-end commit.
					destSession.connection().commit();
				}
				catch (SQLException e1) {
					// A failed commit is only logged, and the loop carries on to save this user.
					e1.printStackTrace();
				}
				time3 = System.currentTimeMillis();
				System.out.println("***position #12***" + time4 + " 11-12 took: " + (time3 - time4));
				// saveOrUpdate decides between insert and update for vui, and flush sends the SQL
				// within the open transaction.
				destSession.saveOrUpdate(vui);
				destSession.flush();	
				time4 = System.currentTimeMillis();
				System.out.println("***position #13***" + time4 + " 12-13 (insert user data) took: " + (time4 - time3));
		
				System.out.println("nup = " + numUsersProcessed + " # 3 ############ Wrote VUI: " + vui.getFirstName() + " " + vui.getLastName() 
						+ " userItemID: " + ui.getUserItemId()+ " this user took: " + (System.currentTimeMillis()-time2));
				
				// close the sessions after every MAX_ITERATIONS users and after the last user
				if ( ((count+1) % MAX_ITERATIONS) == 0 || count == userItems.size()-1){
					// Runs at zero-based counts 3999, 7999 and so on, and at the last user. It
					// commits the row flushed just above before both sessions close.
					destSession.connection().commit(); // the batch's last row
					lorlelin.c.EtlSessions.closeSession(destSession);					
					lorlelin.c.EtlSessions.closeSession(srcSession);
				}
				// Incremented only after the close check, so that check and the open check see the
				// zero-based position.
				count++;
			}
		} catch (Exception e) {
			// Any exception ends the remaining users of this range; runVirtualUserItemETL then
			// moves on to the next range.
			e.printStackTrace();
		}		
	}
		
	/**
	 * Reads column 1 as the int key and column 2 as the int value for every row, and returns the
	 * map it was given. A null result set leaves the map unchanged, and a repeated key keeps the
	 * last row's value.
	 */
	private static IntHashtable resultsToHashtable(IntHashtable table, ResultSet rs) throws SQLException{
		int count = 0;
		while(rs != null && rs.next()){
			table.put(rs.getInt(1), rs.getInt(2));
		}
		return table;
	}
	
	/**
	 * Stores one new String pair per row, key from column 1, values from columns 2 and 3 read with
	 * getString. It returns the same map, and a repeated key keeps the last row's pair.
	 */
	private static Hashtable timestampResultsToHashtable(Hashtable table, ResultSet rs) throws SQLException{
		while(rs != null && rs.next()){
			String timestamps[] = new String[2];
			timestamps[0] = rs.getString(2);
			timestamps[1] = rs.getString(3);
			table.put(new Integer(rs.getInt(1)), timestamps);
		}
		return table;
	}


	/**
	 * Sums the bytes for the user between start and stop and stores the total through
	 * setBwForUser. A null sum (no counter rows in the range) stores nothing.
	 */
	private static void queryAndSetBwForUser(Session srcSession, m ui, u vui,
			int monthIdx, Date start, Date stop) {
		List results = runBwQuery(srcSession, ui, start, stop);
		// The aggregate query yields one row, so element 0 is the sum, or null when no counter
		// rows match.
		Long aLong = (Long)results.get(0);
		if(aLong != null){
			long totalBw = aLong.longValue();
			setBwForUser(monthIdx, vui, totalBw);
		}
	}

	/**
	 * Computes three start dates relative to today (a previous-month start, two weeks back and one
	 * week back) and stores each byte total that is non-null.
	 */
	private static void calcBwForLastXDays(Session srcSession, m ui, u vui) {
		
		//get last two weeks day stamps
		java.util.Calendar cal = java.util.Calendar.getInstance();
		Date now = 	new java.sql.Date(System.currentTimeMillis());
		cal.setTime(now);
		int month = cal.get(java.util.Calendar.MONTH);
		// Because day is fixed at 5, both day tests below are false and the else branches always
		// run.
		int day = 5;
		int year = cal.get(java.util.Calendar.YEAR);
		// Calendar is lenient by default, so month - 1 of -1 in January rolls back to December of
		// the previous year; this sets the 5th of the previous month.
		cal.set(year, month-1, day);
		Date lastMonthStart =	new java.sql.Date(cal.getTimeInMillis());
		
		
		Date last2WeeksStart;
		if(day >= 14){
			cal.set(year, month, day-14);
			last2WeeksStart = new java.sql.Date(cal.getTimeInMillis());
		} else {
			// get last date of last month
			cal.set(year, month - 1, 1);
			// getMaximum gives the largest day any month can have, 31 in the Gregorian calendar,
			// so the result is 31 - (14 - 5) = 22, the 22nd of the previous month.
			int maxDay = cal.getMaximum(java.util.Calendar.DAY_OF_MONTH);
			int dayLast2WeeksAgo = maxDay - (14 - day); 
			cal.set(year, month - 1, dayLast2WeeksAgo);
			last2WeeksStart =	new java.sql.Date(cal.getTimeInMillis());
		}
		
		Date lastWeekStart;
		if(day >= 7){
			cal.set(year, month, day-7);
			lastWeekStart = new java.sql.Date(cal.getTimeInMillis());
		} else {
			// get last date of last month
			cal.set(year, month-1, 1);
			// Same calculation for one week: 31 - (7 - 5) = 29, the 29th of the previous month.
			int maxDay = cal.getMaximum(java.util.Calendar.DAY_OF_MONTH);
			int dayLast2WeeksAgo = maxDay - (7-day); 
			cal.set(year, month-1, dayLast2WeeksAgo);
			lastWeekStart =	new java.sql.Date(cal.getTimeInMillis());
		}
		
		// Each of the three ranges ends at now; an empty list or a null sum leaves that u field
		// unchanged.
		List results = runBwQuery(srcSession, ui, lastWeekStart, now);
		
		if(results.size() > 0) {
			Long aLong = (Long)results.get(0);
			if(aLong != null){
				vui.setBw_lastWeek(aLong);
			}
		}

		results = runBwQuery(srcSession, ui, last2WeeksStart, now);
		
		if(results.size() > 0) {
			Long aLong = (Long)results.get(0);
			if(aLong != null){
				vui.setBw_last2Weeks(aLong);
			}
		}

		results = runBwQuery(srcSession, ui, lastMonthStart, now);
		if(results.size() > 0) {
			Long aLong = (Long)results.get(0);
			if(aLong != null){
				vui.setBw_lastMonth(aLong);
			}
		}
	}

	/**
	 * Indexes 0 to 17 each select one bandwidth setter in the order listed; any other index stores
	 * nothing.
	 */
	private static void setBwForUser(int monthIdx, u vui,
			long totalBw) {
		switch(monthIdx){
			case 0:
				vui.setBw_jan05(totalBw);
				break;
			case 1:
				vui.setBw_feb05(totalBw);
				break;
			case 2:
				vui.setBw_mar05(totalBw);
				break;
			case 3:
				vui.setBw_apr05(totalBw);
				break;
			case 4:
				vui.setBw_may05(totalBw);
				break;
			case 5:
				vui.setBw_june05(totalBw);
				break;
			case 6:
				vui.setBw_july05(totalBw);
				break;
			case 7:
				vui.setBw_aug05(totalBw);
				break;
			case 8:
				vui.setBw_sep05(totalBw);
				break;
			case 9:
				vui.setBw_oct05(totalBw);
				break;
			case 10:
				vui.setBw_nov05(totalBw);
				break;
			case 11:
				vui.setBw_dec05(totalBw);
				break;
			case 12:
				vui.setBw_jan06(totalBw);
				break;
			case 13:
				vui.setBw_feb06(totalBw);
				break;
			case 14:
				vui.setBw_mar06(totalBw);
				break;
			case 15:
				vui.setBw_apr06(totalBw);
				break;
			case 16:
				vui.setBw_may06(totalBw);
				break;
			case 17:
				vui.setBw_june06(totalBw);
				break;		
		}
	}
	
	/**
	 * Runs a query with one positional parameter bound to userItemId and expects a single Integer
	 * result.
	 */
	private static int runSharesQuery(Session srcSession, long userItemId, String sqlQuery){
		Query query = srcSession.createQuery(sqlQuery);
		query.setLong(0, userItemId);
		return ((Integer) query.uniqueResult()).intValue();
	}

	/**
	 * Sums sent plus received bytes for the user's canId over an inclusive timestamp range and
	 * divides by 1024. For example, 4096 sent and 6144 received give 10.
	 */
	private static List runBwQuery(Session session, m userItem, Date start, Date stop){
		Query query = 
			session.createQuery("select ((sum(cc.bytesTx) + sum(cc.bytesRx))/1024) from ConnectionCounters cc where (timestamp BETWEEN ? AND ?) and canId=?");
			// Parameters 0 and 1 are the range bounds and parameter 2 is the user's canId,
			// matching the three placeholders in order.
			query.setDate(0, start);
			query.setDate(1, stop);
			query.setLong(2, userItem.getCanId());
		return query.list();
	}
}
