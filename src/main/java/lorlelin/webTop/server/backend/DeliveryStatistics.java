/*
 * Computes sign-up and camera-share statistics for users whose referral alliance is 'AP2', and
 * records delivery rows in the userdelivery table. The insert and status-update methods write
 * through pooled connections, while the counting methods read through
 * ConnectionPools.getConnectionSlave and close what they open. Three static ComputerCounts arrays
 * cache the results for one time range: slot 0 holds totals for the whole range, and slots 1 to 10
 * hold counts per day counted back from endTime. Each array is guarded by a boolean flag, so its
 * query runs once until the flag is cleared. Callers read the cached buckets through getValue,
 * which turns an operator and a computer count into one bucket.
 */
package lorlelin.webTop.server.backend;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import lorlelin.db.connection.ConnectionPools;

public class DeliveryStatistics
{
	/**
	 * deliverytype value that getUsersAcceptedWithEmailID splices into its SQL text as a literal.
	 */
	public static final String CAMERA_SHARE="CAMERA_SHARE";
	public static final String TERMINATE_CAMERA_SHARE="TERMINATE_CAMERA_SHARE";
	/**
	 * Values stored in userdelivery.status; of these, only STATUS_ACTIVE is written or matched by
	 * the code here.
	 */
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_EXPIRED = 0;
	public static final int STATUS_TERMINATION = 2;
	public static final int STATUS_DECLINED = 3;
	/**
	 * Maps an emailID, as a string, to the text spliced into the messagememberid IN (...) clause
	 * of getUsersAcceptedWithEmailID; an id with no entry yields null, which string concatenation
	 * turns into the text "null".
	 */
	public static final Hashtable EMAILID_LOOKUP = new Hashtable();
	static{
		EMAILID_LOOKUP.put(String.valueOf(1), "92");
		EMAILID_LOOKUP.put(String.valueOf(2), "93");
	}
	public boolean cameraDataLoaded = false;
	/**
	 * Set true only after a load completes without exception. While it is true, later loads return
	 * the cached arrays even for a different time range or device, so initializeDataLoadedFlags
	 * must be called before querying a new range.
	 */
	public static boolean activeDeliveriesDataFlag = false;
	public static boolean acceptedDataFlag = false;
	public static boolean rejectedDataFlag = false;
	/**
	 * Eleven slots: slot 0 receives the range totals and slots 1 to 10 the per-day counts. The
	 * initialize methods replace every slot with a zeroed object before each load.
	 */
	public static ComputerCounts[] activeDeliveriesData = new ComputerCounts[] {null,null,null,null,null,null,null,null,null,null,null};
	public static ComputerCounts[] acceptedData = new ComputerCounts[] {null,null,null,null,null,null,null,null,null,null,null};
	public static ComputerCounts[] rejectedData = new ComputerCounts[] {null,null,null,null,null,null,null,null,null,null,null};
	public static final int CALIFORNIA_DEMO_CAM_DEVICEID = 94112;
	public DeliveryStatistics()
	{
	}
	
	/**
	 * Tally of users bucketed by how many node rows they own: exactly 0, 1, 2 or 3, and 4 or more,
	 * plus a total. num3pPC is not counted on its own; the loaders recompute it after every row as
	 * num3PC + num4pPC, so it means 3 or more.
	 */
	public static class ComputerCounts
	{
		int total;
		int num0PC;
		int num1PC;
		int num2PC;
		int num3PC;
		/**
		 * Derived bucket for 3 or more; only the loaders keep it in step, the setters do not.
		 */
		int num3pPC;
		int num4pPC;
		
		public int getTotal()
		{
			return total;
		}
		public void setTotal(int total)
		{
			this.total = total;
		}
		public int getNum0PC()
		{
			return num0PC;
		}
		public void setNum0PC(int num0pc)
		{
			num0PC = num0pc;
		}
		public int getNum1PC() 
		{
			return num1PC;
		}
		public void setNum1PC(int num1pc)
		{
			num1PC = num1pc;
		}
		public int getNum2PC() 
		{
			return num2PC;
		}
		public void setNum2PC(int num2pc)
		{
			num2PC = num2pc;
		}
		public int getNum3PC()
		{
			return num3PC;
		}
		public void setNum3PC(int num3pc)
		{
			num3PC = num3pc;
		}
		
		public int getNum3pPC()
		{
			return num3pPC;
		}

		public void setNum3pPC(int num3pPC)
		{
			this.num3pPC = num3pPC;
		}

		public int getNum4pPC() {
			return num4pPC;
		}

		public void setNum4pPC(int num4pPC) {
			this.num4pPC = num4pPC;
		}
		
	}
	
	/**
	 * Inserts one userdelivery row with status STATUS_ACTIVE on its own pooled connection and
	 * commits before returning the connection to the pool; the id and timestamp columns are passed
	 * as null. On SQLException the statement and connection go through closeAndCatch and the error
	 * is only printed, so callers get no signal of failure.
	 */
	public static void updateUserDelivery(String deliveryType, int useritemID, int userDeliveryItemID)
	{
		Connection con = null;
		PreparedStatement ps = null;
		try{
			con = ConnectionPools.getConnection();
			String sql="insert into userdelivery(userdeliveryid, deliverytype, useritemid, userdeliveryitemid, status, timestamp) values(null, ?,?,?,?,null)";
			ps = con.prepareStatement(sql);
			ps.setString(1, deliveryType);
			ps.setInt(2, useritemID);
			ps.setInt(3, userDeliveryItemID);
			ps.setInt(4, STATUS_ACTIVE);
			ps.execute();
			con.commit();
			ps.close();
			ConnectionPools.closeConnection(con);
		}catch(SQLException se)
		{
			ConnectionPools.closeAndCatch(ps, con);
			se.printStackTrace();
		}
	}
	
	/**
	 * Same insert, but with a caller-chosen status and the caller's connection. This method
	 * commits on that connection but never closes it, so the caller owns it. Any Throwable is
	 * printed and swallowed.
	 */
	public static void updateUserDelivery(String deliveryType, int useritemID, int userDeliveryItemID, int status, Connection con)
	{
		try{
			
			String sql="insert into userdelivery(userdeliveryid, deliverytype, useritemid, userdeliveryitemid, status, timestamp) values(null, ?,?,?,?,null)";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, deliveryType);
			ps.setInt(2, useritemID);
			ps.setInt(3, userDeliveryItemID);
			ps.setInt(4, status);
			ps.execute();
			con.commit();
			ps.close();
			
		}catch(Throwable t)
		{

			t.printStackTrace();
		}
	}
	
	/**
	 * Sets status on matching userdelivery rows over the caller's connection and commits. A
	 * userDeliveryID of -1 drops the id condition, so every row with that useritemid and
	 * userdeliveryitemid is updated; any other id narrows the update to rows with that id. Errors
	 * are printed and swallowed.
	 */
	public static void updateUserDeliveryStatus(int userDeliveryID,	int userItemID, int userDeliveryItemID, int status, Connection con)
	{
		try
		{
			PreparedStatement ps = null;
			if(userDeliveryID != -1)
			{
				String sql ="update userdelivery set status = ? where useritemid = ? and userdeliveryid = ? and userdeliveryitemid = ?";
				ps = con.prepareStatement(sql);
				ps.setInt(1, status);
				ps.setInt(2, userItemID);
				ps.setInt(3, userDeliveryID);
				ps.setInt(4, userDeliveryItemID);
			}else
			{
				String sql = "update userdelivery set status = ? where useritemid = ? and userdeliveryitemid = ?";
				ps = con.prepareStatement(sql);
				ps.setInt(1, status);
				ps.setInt(2, userItemID);
				ps.setInt(3, userDeliveryItemID);
			}
			ps.executeUpdate();
			con.commit();
			ps.close();
		}catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Counts distinct AP2 users who have a grantitem row for deviceItemID and whose signupdate
	 * lies in [startTime, endTime], inclusive at both ends. Users with status bit 4, 256 or 1024
	 * set, or with username 'INVITEE', are excluded. Returns 0 when no row comes back or on any
	 * error.
	 */
	public static int getTotalAP2UsersWithCamera(int deviceItemID, long startTime, long endTime)
	{
		System.out.println("***getTotalAP2UsersWithCamera()***");
		int totalUsersWithCamera =0;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			con = ConnectionPools.getConnectionSlave();
			String sql= ("select count(distinct u.useritemid) from grantitem g, useritem u, " +
					"userreferralinfo r where g.useritemid=u.useritemid and u.useritemid = r.useritemid and u.status &256 = 0 and u.status&4=0 and u.status&1024=0 and r.allianceid='AP2' " +
					"and u.username != 'INVITEE' and g.deviceitemid=? " +
					"and r.signupdate >= ? and r.signupdate <= ?;" );
			ps = con.prepareStatement(sql);
			ps.setInt(1, deviceItemID);
			ps.setLong(2, startTime);
			ps.setLong(3, endTime);
			System.out.println("***sql: " + ps.toString());
			rs = ps.executeQuery(); 
			if(rs != null &&  rs.next())
				totalUsersWithCamera = rs.getInt(1);
			rs.close();
			ps.close();
			ConnectionPools.closeConnection(con);
		}catch(Throwable t)
		{
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return totalUsersWithCamera;
	}
	
	/**
	 * Counts distinct AP2 users with a status-0 grantitem for deviceItemID and a messagehistory
	 * row whose messagememberid matches the lookup text for emailID. deviceItemID is bound twice
	 * because its condition appears twice in the inner query. The outer left join to active
	 * CAMERA_SHARE deliveries filters nothing and the count is distinct, so it does not change the
	 * result. Returns 0 on no row or on error.
	 */
	public static int getUsersAcceptedWithEmailID(int deviceItemID, int emailID)
	{
		int totalUsersAccepted = 0;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs= null;
		try
		{
			con =ConnectionPools.getConnectionSlave();
			String sql = 
					"select count(distinct uid) from " +
					"(select distinct u.useritemid as uid from useritem u, " +
					"userreferralinfo r, grantitem g " +
					"left join messagehistory h on u.useritemid=h.useritemid and u.useritemid=g.useritemid where u.useritemid=r.useritemid and " +
					"h.messagememberid in (" + EMAILID_LOOKUP.get(String.valueOf(emailID)) + ") " +
					"and g.deviceitemid=? and g.status=0 and  u.useritemid=g.useritemid and u.useritemid=r.useritemid " +
					"and r.allianceid='AP2' and u.status&" + 4 + "=0 and u.status&" + 256 + "=0 and u.status&" + 1024 + "=0 and u.username != 'INVITEE' and " +
					"g.deviceitemid=? and g.status = 0) main left join (select d.useritemid, d.timestamp as grantReceivedOn from " +
					"userdelivery d where d.deliverytype = '" + CAMERA_SHARE + "' and d.status = " + STATUS_ACTIVE + "  ) ud on uid=ud.useritemid";
			ps = con.prepareStatement(sql);
			ps.setInt(1, deviceItemID);
			ps.setInt(2,deviceItemID);
			System.out.println("***getUsersAcceptedWithEmailID() emailID: " + emailID + " sql: " + ps.toString());
			rs = ps.executeQuery();
			if(rs != null && rs.next())
				totalUsersAccepted = rs.getInt(1);
			rs.close();
			ps.close();
			ConnectionPools.closeConnection(con);
		}catch(Throwable t)
		{
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return totalUsersAccepted;
	}
	
	//***************************************CAMERA DELIVERY STATS************************************************
	public static int getTotalActiveDeliveries(String deliveryType)
	{
		
		// Counts distinct AP2 users with at least one userdelivery row of deliveryType at status 1
		// (STATUS_ACTIVE), with the same status-bit and INVITEE exclusions as the other queries.
		// No time range applies and nothing is cached.
		int totalCameraSharesDelivered = 0;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			con = ConnectionPools.getConnectionSlave();
			String sql ="select count(distinct u.useritemid) from userdelivery d, useritem u, userreferralinfo r "
					+ "where u.useritemid=d.useritemid and u.useritemid = r.useritemid and r.allianceid='AP2'"
					+ "and u.username != 'INVITEE' and u.status&4=0 and u.status&1024=0 and u.status&256=0 and "
					+ "d.status = 1 and d.deliverytype=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, deliveryType);
			rs= ps.executeQuery();
			if(rs != null && rs.next())
				totalCameraSharesDelivered = rs.getInt(1);
			
			rs.close();
			ps.close();
			ConnectionPools.closeConnection(con);
		}catch(Throwable t)
		{
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return totalCameraSharesDelivered;
	}

	/**
	 * Loads every AP2 user who signed up in [startTime, endTime], with the number of their node
	 * rows whose flags are not 256, and buckets them into activeDeliveriesData; it returns the
	 * range total. The query reads no userdelivery rows. On an exception it returns the partial
	 * total counted so far and leaves the flag false, so the next call reloads from scratch.
	 */
	public static int getTotalActiveDeliveries(long startTime, long endTime)
	{
		System.out.println("***getTotalActiveDeliveries()***");
		int retVal =0;
		ComputerCounts totalUsers = new ComputerCounts();
	
		if(!activeDeliveriesDataFlag)
		{
			// Zeroes all eleven slots before counting, so a reload never adds to an earlier run.
			initializeActiveDeliveriesData();
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs  = null;
			try
			{
				con = ConnectionPools.getConnectionSlave();
				//per-user count of computers (nodes), joined to the users signed up in the range
				StringBuffer sql = new StringBuffer()
						.append("select distinct u.useritemid, nc.count, r.signupdate from useritem u, userreferralinfo r  ")
						.append("left join (select u.useritemid as uid, count(*) as count from useritem u, node n, userreferralinfo r where u.useritemid=n.ownerid and n.flags != 256 ")
						.append("and u.useritemid=r.useritemid and r.allianceid='AP2' and u.status&1024=0 and u.status&4=0 and u.status&256=0 and u.username != 'INVITEE' group by u.useritemid) ")
						.append("nc on u.useritemid=nc.uid ")
						.append("where u.useritemid=r.useritemid and r.allianceid='AP2' and u.status&256=0  and u.status &4=0 and u.status&1024=0 ") 
					    .append("and u.username != 'INVITEE' and r.signupdate >= ? and r.signupdate <= ? order by r.signupdate");
				
				ps = con.prepareStatement(sql.toString());
				ps.setLong(1, startTime);
				ps.setLong(2, endTime);
				
				System.out.println("***sql: " + ps.toString());
				
				rs = ps.executeQuery();
				int numDay = 0;
				ComputerCounts numUsers = null;
				int numRows = 0;
				// The left join gives a null count to users with no qualifying node, and the first
				// branch files them under zero computers.
				while(rs != null && rs.next())
				{
					numRows++;
					//day offset counted back from endTime; index 0 holds the totals
					numDay = (int)((endTime - rs.getLong(3))/ (1000*3600*24)) + 1;
					
					// numDay is at least 1 because the query keeps signupdate <= endTime. Example:
					// a user who signed up 90,000,000 ms before endTime gives 90,000,000 /
					// 86,400,000 = 1, so numDay is 2; a user who signed up within the last day
					// gets 1. Day 11 or later has no slot, so that row goes into a throwaway
					// object and reaches only the totals.
					numUsers = numDay < activeDeliveriesData.length ? activeDeliveriesData[numDay] : new ComputerCounts();
					
					if(rs.getObject(2) == null) //belongs to zero region
					{
						numUsers.setNum0PC(numUsers.getNum0PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum0PC(totalUsers.getNum0PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else if(rs.getInt(2) == 1) //belongs to 1 region
					{
						numUsers.setNum1PC(numUsers.getNum1PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum1PC(totalUsers.getNum1PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else if(rs.getInt(2) == 2)//belongs to 2 region
					{
						numUsers.setNum2PC(numUsers.getNum2PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum2PC(totalUsers.getNum2PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else if(rs.getInt(2) ==3)
					{
						numUsers.setNum3PC(numUsers.getNum3PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);	
						totalUsers.setNum3PC(totalUsers.getNum3PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else
					{
						numUsers.setNum4pPC(numUsers.getNum4pPC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum4pPC(totalUsers.getNum4pPC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}
					
					// Recomputed after every row, so num3pPC stays equal to num3PC + num4pPC in
					// both the day slot and the totals.
					numUsers.setNum3pPC(numUsers.getNum3PC() + numUsers.getNum4pPC());
					totalUsers.setNum3pPC(totalUsers.getNum3PC() + totalUsers.getNum4pPC());
					
					System.out.println("***numDay: " + numDay + " total: " +numUsers.getTotal());

				}
				rs.close();
				ps.close();
				ConnectionPools.closeConnection(con);
			}catch(Throwable t)
			{
				t.printStackTrace();
				ConnectionPools.closeAndCatch(rs, ps, con);
				return totalUsers.getTotal();
			}
			// Totals are stored only after a full pass. The loop never writes slot 0, which until
			// this line is the zeroed object from initialization.
			activeDeliveriesData[0] = totalUsers;
			activeDeliveriesDataFlag = true;
		}
		
		retVal = activeDeliveriesData[0].getTotal();
		
		return retVal;
	}
	
	/**
	 * Returns one bucket of the range totals, loading first if the flag is clear. If loading
	 * fails, slot 0 is still the zeroed object from initialization, so the result is 0.
	 */
	public static int getNumCameraActiveDeliveriesWithNumPC(long startTime, long endTime, String op, int numComputer)
	{
		int retVal =0;
		System.out.println("***getNumCamActiveDeliveriesWithNumPC()  numComputer: " + numComputer);
		if(!activeDeliveriesDataFlag)
		{
			getTotalActiveDeliveries(startTime, endTime);
		}
		
		//hold in the index[0]
		ComputerCounts totalUsers = activeDeliveriesData[0];
		retVal = getValue(totalUsers, op, numComputer);
		return retVal;
	}
	
	/**
	 * numDay selects a slot, 0 for totals or 1 to 10 for a day; any other value throws
	 * ArrayIndexOutOfBoundsException. The call to the totals variant only ensures the data is
	 * loaded, and its return value is discarded.
	 */
	public static int getNumCamActiveDeliveriesWithNumPC(int numDay, long startTime, long endTime, String op, int numComputer)
	{
		System.out.println("***getNumCamActiveDeliveriesWithNumPC() numDay: " + numDay+ " numComputer: " + numComputer);
		int retVal = 0;
		getNumCameraActiveDeliveriesWithNumPC(startTime, endTime, op, numComputer);
		ComputerCounts numUsers = activeDeliveriesData[numDay];
		retVal = getValue(numUsers, op, numComputer);
		
		return retVal;
	}
	
	/**
	 * Works like getTotalActiveDeliveries but keeps only users holding a status-0 grantitem for
	 * deviceItemID, and also limits the node-count subquery to the range. The five parameters bind
	 * start, end, deviceItemID, start, end, in the order they appear in the SQL. Results fill
	 * acceptedData.
	 */
	public static int getNumUsersAccepted(int deviceItemID, long startTime, long endTime)
	{
		System.out.println("***getNumUsersAccepted()***");
		ComputerCounts totalUsers = new ComputerCounts();
		if(!acceptedDataFlag)
		{
			initializeAcceptedData();
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs =null;
			try
			{
				con = ConnectionPools.getConnectionSlave();
				StringBuffer sql = new StringBuffer()
				.append("select distinct u.useritemid,nc.count, r.signupdate from useritem u, userreferralinfo r, grantitem g ")
				.append(" left join (select u.useritemid as uid, count(*) as count from useritem u, node n, userreferralinfo r where u.useritemid=n.ownerid and n.flags != 256 ")
				.append("and u.useritemid=r.useritemid and r.allianceid='AP2' and u.status&1024=0 and u.status&4=0 and u.status&256=0 and u.username != 'INVITEE' ")
				.append("and r.signupdate >= ? and r.signupdate <= ? group by u.useritemid) nc on u.useritemid=nc.uid ")
				.append("where u.useritemid=g.useritemid and u.useritemid=r.useritemid and r.allianceid='AP2' and u.status&256=0  and u.status &4=0 and u.status&1024=0 and u.username != 'INVITEE' and g.deviceitemid=? and g.status = 0 ")
				.append("and r.signupdate >= ? and r.signupdate <= ? order by r.signupdate");
				
				ps = con.prepareStatement(sql.toString());
				ps.setLong(1, startTime);
				ps.setLong(2, endTime);
				ps.setInt(3, deviceItemID);
				ps.setLong(4, startTime);
				ps.setLong(5, endTime);
				
				System.out.println("***sql: " + ps.toString());
				
				rs = ps.executeQuery();
				int numDay = 0;
				ComputerCounts numUsers = null;
				int numRows = 0;
				while(rs != null && rs.next())
				{
					numRows++;
					//day offset counted back from endTime; index 0 holds the totals
					numDay = (int)((endTime - rs.getLong(3))/ (1000*3600*24)) + 1;
					
					// Same day-slot rule: numDay is 1 or more, and day 11 or later counts only
					// toward the totals.
					numUsers = numDay < acceptedData.length ? acceptedData[numDay] : new ComputerCounts();
					
					if(rs.getObject(2) == null) //belongs to zero region
					{
						numUsers.setNum0PC(numUsers.getNum0PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum0PC(totalUsers.getNum0PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else if(rs.getInt(2) == 1) //belongs to 1 region
					{
						numUsers.setNum1PC(numUsers.getNum1PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum1PC(totalUsers.getNum1PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else if(rs.getInt(2) == 2)//belongs to 2 region
					{
						numUsers.setNum2PC(numUsers.getNum2PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum2PC(totalUsers.getNum2PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else if(rs.getInt(2) ==3)
					{
						numUsers.setNum3PC(numUsers.getNum3PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);	
						totalUsers.setNum3PC(totalUsers.getNum3PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else //4 or greater than 4 computers
					{
						numUsers.setNum4pPC(numUsers.getNum4pPC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum4pPC(totalUsers.getNum4pPC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}
					
					numUsers.setNum3pPC(numUsers.getNum3PC() + numUsers.getNum4pPC());
					totalUsers.setNum3pPC(totalUsers.getNum3PC() + totalUsers.getNum4pPC());
				}
				rs.close();
				ps.close();
				ConnectionPools.closeConnection(con);
			}catch(Throwable t)
			{
				t.printStackTrace();
				ConnectionPools.closeAndCatch(rs, ps, con);
				return totalUsers.getTotal();
			}
			// As with the active data, slot 0 and the flag are set only after the loop finishes
			// without exception.
			acceptedData[0] = totalUsers;
			acceptedDataFlag = true;
		}
		
		return acceptedData[0].getTotal();
		
	}
	
	/**
	 * Reads a bucket from acceptedData[0], loading first if needed. Once loaded, deviceItemID and
	 * the times are ignored until the flags are reset, so asking for a different device returns
	 * the earlier device's counts.
	 */
	public static int getNumAP2UsersAcceptedCameraWithNumComputer(int deviceItemID, long startTime, long endTime,String op, int numComputer)
	{
		System.out.println("***getNumAP2UsersAcceptedCameraWithNumComputer()" +" op: " + op+ " numComputer: " + numComputer);
		int retVal = 0;
		if(!acceptedDataFlag )
		{
			getNumUsersAccepted(deviceItemID, startTime, endTime);
		}
		ComputerCounts totalUsers =acceptedData[0];
		retVal = getValue(totalUsers, op, numComputer);
		return retVal;
	}
	
	public static int getNumAcceptedUsersWithNumPC(int numDay, long startTime, long endTime, int deviceItemID, String op, int numComputer)
	{
		int retVal = 0;
		// Called every time; when the data is cached it returns at once through its own flag
		// check.
		getNumUsersAccepted( deviceItemID, startTime, endTime);
		ComputerCounts numUsers =acceptedData[numDay];
		retVal = getValue(numUsers, op, numComputer);
		return retVal;
	}
	
	/**
	 * Fills rejectedData with AP2 users who signed up in the range and have no grantitem for
	 * deviceItemID at all, whatever that grantitem's status, each bucketed by node count. It
	 * returns nothing, so callers read the arrays. The seven parameters are deviceItemID, then
	 * start and end for the NOT IN subquery, the outer filter and the node-count subquery, in that
	 * order.
	 */
	public static void getNumRejectedUsers(long startTime, long endTime, int deviceItemID)
	{
		System.out.println("***getNumRejectedUsers()***");
		ComputerCounts totalUsers = new ComputerCounts();
		if(!rejectedDataFlag)
		{
			initializeRejectedData();
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				con = ConnectionPools.getConnectionSlave();
				StringBuffer sql = new StringBuffer()
				.append("select distinct m.useritemid, nc.count, m.signupdate from ")
				.append("(select u.useritemid, r.signupdate from useritem u, userreferralinfo r ")
				.append("where u.useritemid not in (select distinct u.useritemid as useritemid from ")
				.append("useritem u, userreferralinfo r, grantitem g ")
				.append("where u.useritemid=g.useritemid and u.useritemid=r.useritemid and r.allianceid='AP2' ")
				.append("and u.status&256=0 and u.status &4=0 and u.status&1024=0 and u.username != 'INVITEE' ")
				.append("and g.deviceitemid=? ")
				.append("and r.signupdate >= ? and r.signupdate <= ? ")
				.append(") and u.useritemid=r.useritemid and r.allianceid='AP2' and u.status&256=0  and u.status ")
				.append("&4=0 and u.status&1024=0 and u.username != 'INVITEE' ")
				.append("and r.signupdate >= ? and r.signupdate <= ? ) m left join ")
				.append("(select u.useritemid as uid, count(*) as count from useritem u, node n, userreferralinfo r ")
				.append("where u.useritemid=n.ownerid and n.flags != 256 and u.useritemid=r.useritemid and r.allianceid='AP2' ")
				.append("and u.status&1024=0 and u.status&4=0 and u.status&256=0 and u.username != 'INVITEE' ")
				.append("and r.signupdate >= ? and r.signupdate <= ? group by u.useritemid) nc ") 
				.append("on m.useritemid=nc.uid ");
				
				ps = con.prepareStatement(sql.toString());
				ps.setInt(1, deviceItemID);
				ps.setLong(2, startTime);
				ps.setLong(3, endTime);
				ps.setLong(4, startTime);
				ps.setLong(5, endTime);
				ps.setLong(6, startTime);
				ps.setLong(7, endTime);
				
				System.out.println("***getNumRejectedUsers() sql: " + ps.toString());
				
				rs = ps.executeQuery();
				int numDay = 0;
				ComputerCounts numUsers = null;
				int numRows = 0;
				while(rs != null && rs.next())
				{
					numRows++;
					//day offset counted back from endTime; index 0 holds the totals
					numDay = (int)((endTime - rs.getLong(3))/ (1000*3600*24)) + 1;
					
					// Same day-slot rule as the other loaders; rows older than ten days add only
					// to the totals.
					numUsers = numDay < rejectedData.length ? rejectedData[numDay] : new ComputerCounts();
					
					if(rs.getObject(2) == null) //belongs to zero region
					{
						numUsers.setNum0PC(numUsers.getNum0PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum0PC(totalUsers.getNum0PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else if(rs.getInt(2) == 1) //belongs to 1 region
					{
						numUsers.setNum1PC(numUsers.getNum1PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum1PC(totalUsers.getNum1PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else if(rs.getInt(2) == 2)//belongs to 2 region
					{
						numUsers.setNum2PC(numUsers.getNum2PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum2PC(totalUsers.getNum2PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else if(rs.getInt(2) ==3)
					{
						numUsers.setNum3PC(numUsers.getNum3PC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);	
						totalUsers.setNum3PC(totalUsers.getNum3PC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}else //4 or greater than 4 computers
					{
						numUsers.setNum4pPC(numUsers.getNum4pPC() + 1);
						numUsers.setTotal(numUsers.getTotal() + 1);
						totalUsers.setNum4pPC(totalUsers.getNum4pPC() + 1);
						totalUsers.setTotal(totalUsers.getTotal() + 1);
					}
					
					numUsers.setNum3pPC(numUsers.getNum3PC() + numUsers.getNum4pPC());
					totalUsers.setNum3pPC(totalUsers.getNum3PC() + totalUsers.getNum4pPC());
				}
				rs.close();
				ps.close();
				ConnectionPools.closeConnection(con);
			}catch(Throwable t)
			{
				t.printStackTrace();
				ConnectionPools.closeAndCatch(rs, ps, con);
				// On failure the flag stays false and rejectedData still holds the zeroed slots
				// from initializeRejectedData, so readers see zeros.
				return;
			}
			rejectedData[0] = totalUsers;
			rejectedDataFlag = true;
		}
		
		
	}
	
	/**
	 * numDay must be 0 to 10, or the array read throws. A failed load leaves zeroed slots, so the
	 * result is then 0.
	 */
	public static int getNumRejectedUsersWithNumPC(int numDay, long startTime, long endTime, int deviceItemID, String op, int numComputer)
	{
		int retVal = 0;
		if(!rejectedDataFlag)
		{
			getNumRejectedUsers(startTime, endTime, deviceItemID);
		}
		ComputerCounts numUsers =rejectedData[numDay];
		retVal = getValue(numUsers, op, numComputer);
		
		return retVal;
	}
	
	
	
	/**
	 * Clears only the flags. The arrays keep their old counts until the next load re-zeroes them,
	 * so getValue called directly on an array still sees the previous range.
	 */
	public static void initializeDataLoadedFlags()
	{
		activeDeliveriesDataFlag = false;
		acceptedDataFlag = false;
		rejectedDataFlag = false;
	}
	
	/**
	 * Replaces every slot with a new object instead of clearing it in place, so ComputerCounts
	 * references taken earlier keep their old values. num3pPC is not set here, but a new object
	 * already holds 0.
	 */
	public static void initializeActiveDeliveriesData()
	{
		for(int i=0;i<activeDeliveriesData.length;i++)
		{
			activeDeliveriesData[i] = new ComputerCounts();
			activeDeliveriesData[i].setNum0PC(0);
			activeDeliveriesData[i].setNum1PC(0);
			activeDeliveriesData[i].setNum2PC(0);
			activeDeliveriesData[i].setNum3PC(0);
			activeDeliveriesData[i].setNum4pPC(0);
			activeDeliveriesData[i].setTotal(0);
		}
		activeDeliveriesDataFlag = false;
	}
	
	public static void initializeAcceptedData()
	{
		for(int i=0;i<acceptedData.length;i++)
		{
			acceptedData[i] = new ComputerCounts();
			acceptedData[i].setNum0PC(0);
			acceptedData[i].setNum1PC(0);
			acceptedData[i].setNum2PC(0);
			acceptedData[i].setNum3PC(0);
			acceptedData[i].setNum4pPC(0);
			acceptedData[i].setTotal(0);
		}
		acceptedDataFlag = false;
	}
	
	public static void initializeRejectedData()
	{
		for(int i=0;i<rejectedData.length;i++)
		{
			rejectedData[i] = new ComputerCounts();
			rejectedData[i].setNum0PC(0);
			rejectedData[i].setNum1PC(0);
			rejectedData[i].setNum2PC(0);
			rejectedData[i].setNum3PC(0);
			rejectedData[i].setNum4pPC(0);
			rejectedData[i].setTotal(0);
		}
		rejectedDataFlag = false;
	}
	
	/**
	 * Maps op and numPC to one bucket. "=" with 0 to 3 gives that exact count; ">=" with 0 gives
	 * the total, with 3 gives num3pPC and with 4 gives num4pPC. Every other pair, including "="
	 * with 4, returns 0. Example: with num3PC 2 and num4pPC 5, ">=" with 3 returns 7. op must not
	 * be null, since equals is called on it.
	 */
	public static int getValue(ComputerCounts numUsers, String op, int numPC)
	{
		int retVal = 0;
		if(op.equals("="))
		{
			switch (numPC)
			{
			case 0:
				retVal = numUsers.getNum0PC();
				break;
			case 1: 
				retVal = numUsers.getNum1PC();
				break;
			case 2:
				retVal = numUsers.getNum2PC();
				break;
			case 3:
				retVal = numUsers.getNum3PC();
				break;
		}
	
		}else if(op.equals(">=") && numPC == 0)
		{
			retVal = numUsers.getTotal();
		}else if(op.equals(">=") && numPC==3)
		{
			retVal = numUsers.getNum3pPC();
		}else if(op.equals(">=") && numPC==4)
		{
			retVal = numUsers.getNum4pPC();
		}
		
		return retVal;
	}
	
	
	
	

}
