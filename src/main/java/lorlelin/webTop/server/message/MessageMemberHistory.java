/*
 * Holds per-member and per-grant message-sending statistics for a report, and loads them from the
 * messagehistory and useritem tables through pooled slave connections.
 * getAllMessageMemberHistories is the entry point. It runs three aggregate queries and builds one
 * instance per member row and per grant row. For each instance it then calls getLastRunSentCount
 * and getMarketingU1ClickCount, and each of these opens its own connection and runs a further
 * query keyed on the IDs already set. Those two getters therefore need messageSetID, plus
 * messageMemberID or messageGrantID, set first, and they overwrite fields as a side effect. The
 * other getters and setters only read and write fields.
 */
package lorlelin.webTop.server.message;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;

public class MessageMemberHistory {

	/**
	 * Stays 0, the int default, on grant rows, which steers getLastRunSentCount to its grant-keyed
	 * query.
	 */
	int messageMemberID;
	int messageSetID;
	/**
	 * Left at 0 on member rows; only grant rows from getAllMessageMemberHistories set it.
	 */
	int messageGrantID;
	int density;
	int sentCount;
	int totalClickCount;
	
	/**
	 * One counter per marketing URL ID, and getMarketingU1ClickCount fills all nine together; U3
	 * also takes every ID that has no case of its own.
	 */
	int marketingU1ClickCount = 0;
	int marketingU2ClickCount = 0;
	int marketingU3ClickCount = 0;
	int marketingU4ClickCount = 0;
	int marketingU7ClickCount = 0;
	int marketingU8ClickCount = 0;
	int marketingU10ClickCount = 0;
	int marketingU11ClickCount = 0;
	int marketingU12ClickCount = 0;
	
	HashMap marketingU1ClickCountByLocales;
	HashMap marketingU2ClickCountByLocales;
	HashMap marketingU3ClickCountByLocales;
	HashMap marketingU4ClickCountByLocales;
	HashMap marketingU7ClickCountByLocales;
	HashMap marketingU8ClickCountByLocales;
	HashMap marketingU10ClickCountByLocales;
	HashMap marketingU11ClickCountByLocales;
	HashMap marketingU12ClickCountByLocales;
	
	String messageMemberName;
	String messageSetName;

	String lastRunTimeStamp;
	/**
	 * Cached result of getLastRunSentCount; a failed or empty query returns this value unchanged.
	 */
	int lastRunSentCount = 0;
	
	int imageDownloadCount = 0;
	int totalPaid = 0;
	
	

	/**
	 * Clicks per message sent, computed in double and then narrowed, so 30 clicks over 120 sent
	 * gives 0.25. A sentCount of 0 gives Infinity, or NaN when clicks are also 0, rather than an
	 * exception.
	 */
	public float getClickThroughRate()
	{
		// convert between int and float
		return (float)((double)totalClickCount/sentCount);
	}
	
	public int getMessageMemberID()
	{
		return messageMemberID;
	}

	public int getMessageSetID()
	{
		return messageSetID;
	}

	public int getMessageGrantID()
	{
		return messageGrantID;
	}

	public int getDensity()
	{
		return density;
	}

	public void setDensity(int density)
	{
		this.density = density;
	}

	public int getSentCount()
	{
		return sentCount;
	}

	public int getTotalClickCount()
	{
		return totalClickCount;
	}


	/**
	 * Despite the getter name, this runs a query that counts clicked history rows for this set and
	 * member, grouped by marketingurlid, and skips user items whose status has bit 4 or bit 1024
	 * set. It stores all nine marketing counters before returning the U1 one. For example, rows
	 * (1,5), (3,2), (9,4) give U1=5 and U3=6, because ID 9 falls to the default branch. On any
	 * exception it logs, closes its resources and returns the previous U1 value.
	 */
	public int getMarketingU1ClickCount() {
		System.out.println("***getMarketingU1ClickCount() getMessageGrantID(): " + getMessageGrantID());
		System.out.println("***getMessageSetID(): " + getMessageSetID());
		System.out.println("***getMessageMemberID(): " + getMessageMemberID());

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			
			con = ConnectionPools.getConnectionSlave();

			String sql = null;
			
			sql = "select marketingurlid, count(*) from messagehistory m, useritem u where m.useritemid=u.useritemid and u.status&4=0 and u.status&1024=0 " +
			"and m.messagesetid = ? and m.messagememberid=?" +
			" and m.timestampclicked is not null group by marketingurlid";
				
			ps = con.prepareStatement(sql);
			ps.setInt(1, getMessageSetID());
			ps.setInt(2, getMessageMemberID());

			rs = ps.executeQuery();
			int marketingUrlID = -1;
			
			int count = 0;
			// set defaults to 0
			int u1Count = 0;
			int u2Count = 0;
			int u3Count = 0;
			int u4Count = 0;
			int u7Count = 0;
			int u8Count = 0;
			int u10Count = 0;
			int u11Count = 0;
			int u12Count = 0;

			
				while ((rs != null) && (rs.next())) {
					marketingUrlID = rs.getInt(1);
					count = rs.getInt(2);
					switch(marketingUrlID) {
					case 1:
						u1Count = u1Count + count;
						break;
					case 2:
						u2Count = u2Count + count;
						break;
					case 4:
						u4Count = u4Count + count;
						break;
					case 7:
						u7Count = u7Count + count;
						break;
					case 8:
						u8Count = u8Count + count;
						break;
					case 10:
						u10Count = u10Count + count;
						break;
					case 11:
						u11Count = u11Count + count;
						break;
					case 12:
						u12Count = u12Count + count;
						break;
					default:
						u3Count = u3Count + count;
					}
				}
			
			// Every counter is overwritten, so an ID with no clicked rows resets to 0 instead of
			// keeping an older value.
			setMarketingU1ClickCount(u1Count);
			setMarketingU2ClickCount(u2Count);
			setMarketingU3ClickCount(u3Count);
			setMarketingU4ClickCount(u4Count);
			setMarketingU7ClickCount(u7Count);
			setMarketingU8ClickCount(u8Count);
			setMarketingU10ClickCount(u10Count);
			setMarketingU11ClickCount(u11Count);
			setMarketingU12ClickCount(u12Count);
			
			// The normal path closes the result set and statement itself and returns the
			// connection to the pool; the catch path releases all three through closeAndCatch.
			rs.close();
			ps.close();

			ConnectionPools.closeConnection(con);
		} catch (Throwable t) {
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return marketingU1ClickCount;
	}
	
	public int getMarketingU2ClickCount()
	{
		
		return marketingU2ClickCount;
	}

	public int getMarketingU3ClickCount()
	{
		return marketingU3ClickCount;
	}

	public int getMarketingU4ClickCount()
	{
		return marketingU4ClickCount;
	}

	public int getMarketingU7ClickCount()
	{
		return marketingU7ClickCount;
	}
	public void setMarketingU7ClickCount(int marketingU7ClickCount)
	{
		this.marketingU7ClickCount = marketingU7ClickCount;
	}
	
	
	public int getMarketingU8ClickCount()
	{
		return marketingU8ClickCount;
	}
	public void setMarketingU8ClickCount(int marketingU8ClickCount)
	{
		this.marketingU8ClickCount = marketingU8ClickCount;
	}
	
	  
	public int getMarketingU10ClickCount()
	{
		return marketingU10ClickCount;
	}
	public void setMarketingU10ClickCount(int marketingU10ClickCount)
	{
		this.marketingU10ClickCount = marketingU10ClickCount;
	}
	
	public int getMarketingU11ClickCount()
	{
		return marketingU11ClickCount;
	}
	public void setMarketingU11ClickCount(int marketingU11ClickCount)
	{
		this.marketingU11ClickCount = marketingU11ClickCount;
	}
	
	public int getMarketingU12ClickCount()
	{
		return marketingU12ClickCount;
	}
	public void setMarketingU12ClickCount(int marketingU12ClickCount)
	{
		this.marketingU12ClickCount = marketingU12ClickCount;
	}

	public String getMessageMemberName()
	{
		return messageMemberName;
	}

	public String getMessageSetName()
	{
		return messageSetName;
	}

	public String getLastRunTimeStamp()
	{
		return lastRunTimeStamp;
	}

	/**
	 * Counts the history rows in the newest batch, meaning the highest messagebatchid. Member rows
	 * (ID above 0) filter by set and member; otherwise the query filters by set and grant, which
	 * is how grant rows are handled. Both queries exclude user items with status bit 4, 128, 256
	 * or 1024 set. For example, batch 3 with 50 rows and batch 5 with 20 rows returns 20. The
	 * result is cached in lastRunSentCount.
	 */
	public int getLastRunSentCount()
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			
			con = ConnectionPools.getConnectionSlave();

			String sql = null;
			if (getMessageMemberID() > 0)
			{
				sql = "select messagebatchid, count(*) from messagehistory m, useritem u where m.useritemid=u.useritemid and u.status&4=0 and u.status&256=0 and " +
				"u.status&1024=0  and u.status&128=0 " +
				"and m.messagesetid = ? and m.messagememberid = ? group by messagebatchid order by messagebatchid desc";
				
				ps = con.prepareStatement(sql);
				ps.setInt(1, getMessageSetID());
				ps.setInt(2, getMessageMemberID());
			}
			else
			{
				sql = "select messagebatchid, count(*) from messagehistory m, useritem u where m.useritemid=u.useritemid and u.status&4=0 and u.status&256=0 and "+
				"u.status&1024=0 and u.status&128=0 " +
				"and m.messagesetid = ? and m.messagegrantid = ? " +
				" group by messagebatchid order by messagebatchid desc";
					
						
				ps = con.prepareStatement(sql);
				ps.setInt(1, getMessageSetID());
				ps.setInt(2, getMessageGrantID());

			}
			rs = ps.executeQuery();
			int messageBatchID = -1;
			
			// Only the first row is read, which is the largest batch ID under the descending
			// order; an empty result or a batch ID of -1 leaves lastRunSentCount as it was.
			if ((rs != null) && (rs.next())) {
				if (rs.getInt(1) != -1)
				{
					messageBatchID = rs.getInt(1);
					lastRunSentCount = rs.getInt(2);
				}
			}

			rs.close();
			ps.close();

			ConnectionPools.closeConnection(con);
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return lastRunSentCount;
	}

	public int getImageDownloadCount() {
		return imageDownloadCount;
	}

	public int getTotalPaid() {
		return totalPaid;
	}
	
	
	public void setMessageMemberID(int id)
	{
		messageMemberID = id;
	}

	public void setMessageSetID(int id)
	{
		messageSetID = id;
	}

	public void setMessageGrantID(int id)
	{
		messageGrantID = id;
	}

	public void setSentCount(int count)
	{
		sentCount = count;
	}

	public void setTotalClickCount(int count)
	{
		totalClickCount = count;
	}

	public void setMessageMemberName(String name)
	{
		messageMemberName = name;
	}

	public void setMessageSetName(String name)
	{
		messageSetName = name;
	}

	public void setLastRunTimeStamp(String timestamp)
	{
		lastRunTimeStamp = timestamp;
	}

	public void setLastRunSentCount(int count)
	{
		lastRunSentCount = count;
	}
	public void setMarketingU1ClickCount(int count) {
		marketingU1ClickCount = count;
		
	}
	public void setMarketingU2ClickCount(int count) {
		marketingU2ClickCount = count;
		
	}
	public void setMarketingU3ClickCount(int count) {
		marketingU3ClickCount = count;
		
	}
	public void setMarketingU4ClickCount(int count) {
		marketingU4ClickCount = count;
		
	}

	public void setImageDownloadCount(int count) {
		imageDownloadCount = count;
	}

	public void setTotalPaid(int num) {
		totalPaid = num;
	}
	
	/**
	 * Builds the full report: member rows first, ordered by set and member name, then grant rows
	 * ordered by set name and grant ID. Each member row costs two more queries and each grant row
	 * one more, each on its own connection. Any exception is swallowed, and the rows built so far
	 * are still returned.
	 */
	public static MessageMemberHistory[] getAllMessageMemberHistories() {
		Vector resultVector = new Vector(10, 10);

		// Per-member totals: Clicked and ImgDownloadCount use count(all column), which counts only
		// non-null click and image-view timestamps, while Total counts every history row.
		String queryStr = "select ms.name MessageSetName, mm.name MessageMemberName, ms.MessageSetID, mm.MessageMemberID, mm.Density, "+
		"Clicked, Total, ImgDownloadCount, LastTimeSent from MessageMember mm, MessageSet ms, (select messageMemberID, "+
		"count(all timestampclicked) Clicked, count(*) Total, count(all timestampimgviewed) ImgDownloadCount, max(timestampsent) LastTimeSent "+
		"from messagehistory m, useritem u where u.useritemid=m.useritemid and u.status&4=0 and u.status&256=0 and "+
		"u.status&1024=0 and u.status&128=0 "+
		"group by m.messagememberid) mh "+
		"where mm.messageMemberID=mh.messageMemberID AND ms.messageSetID=mm.messageSetID "+
		"order by MessageSetName, MessageMemberName";
		
		// Per-grant totals carry no click or image counts, so grant rows keep those fields at 0.
		String queryStr2 = "select ms.name MessageSetName, ms.MessageSetID MessageSetID, mg.messageGrantID MessageGrantID,  Total, LastTimeSent "+
		"from MessageGrant mg, MessageSet ms, (select messageGrantID,  count(*) Total, max(timestampsent) LastTimeSent "+
		"from messagehistory m, useritem u where u.useritemid=m.useritemid and u.status&4=0 and u.status&256=0 and "+
		"u.status&1024=0 and u.status&128=0 "+
		"group by messagegrantid) mh2 where mg.messageGrantID=mh2.messageGrantID "+
		"AND ms.messageSetID=mg.messageSetID order by MessageSetName, MessageGrantID ";
		
		// The paid count per member is the number of distinct user items with a paid timestamp, so
		// a user item paid twice counts once.
		String queryStr3 = "select m.messagememberid, count(distinct m.useritemid) from messagehistory m, useritem u where u.useritemid=m.useritemid and u.status&4=0 and u.status&256=0 " +
						   "and u.status&1024=0 and u.status&128=0 and m.timestamppaid is not null " +
						   "group by " +
						   "m.messagememberid";
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		
		// Filled before the member query so that each member row can look up its paid count by
		// member ID.
		Hashtable messageMemberPaidCounts = new Hashtable();

		try {
			con = ConnectionPools.getConnectionSlave();

			ps = con.prepareStatement(queryStr3);
			rset = ps.executeQuery();
			while((rset != null) && (rset.next())) {
				messageMemberPaidCounts.put(new Integer(rset.getInt(1)), new Integer(rset.getInt(2)));
			}
			
			ps = con.prepareStatement(queryStr);
			rset = ps.executeQuery();
			while (rset.next()) {
				MessageMemberHistory messageMemberHistory = new MessageMemberHistory();
				messageMemberHistory.setMessageSetName(rset.getString(1));
				messageMemberHistory.setMessageMemberName(rset.getString(2));
				messageMemberHistory.setMessageSetID(rset.getInt(3));
				messageMemberHistory.setMessageMemberID(rset.getInt(4));
				messageMemberHistory.setDensity(rset.getInt(5));
				messageMemberHistory.setTotalClickCount(rset.getInt(6));
				messageMemberHistory.setSentCount(rset.getInt(7));
				messageMemberHistory.setImageDownloadCount(rset.getInt(8));
				Integer paidCount = (Integer)messageMemberPaidCounts.get(new Integer(rset.getInt(4)));
				// Members with no paid rows are absent from the map and get 0.
				messageMemberHistory.setTotalPaid(paidCount != null ? paidCount.intValue() : 0 );
				messageMemberHistory.setLastRunTimeStamp(
					SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss","PST", rset.getLong(9)));
				// This getter runs the member-keyed query, which needs the set and member IDs set
				// just above.
				messageMemberHistory.setLastRunSentCount(messageMemberHistory.getLastRunSentCount());

				// This call refreshes all nine marketing counters, so the U2 to U8 lines after it
				// only read back values it just stored; it must stay first.
				messageMemberHistory.setMarketingU1ClickCount(messageMemberHistory.getMarketingU1ClickCount());
				messageMemberHistory.setMarketingU2ClickCount(messageMemberHistory.getMarketingU2ClickCount());
				messageMemberHistory.setMarketingU3ClickCount(messageMemberHistory.getMarketingU3ClickCount());
				messageMemberHistory.setMarketingU4ClickCount(messageMemberHistory.getMarketingU4ClickCount());
				messageMemberHistory.setMarketingU7ClickCount(messageMemberHistory.getMarketingU7ClickCount());
				messageMemberHistory.setMarketingU8ClickCount(messageMemberHistory.getMarketingU8ClickCount());
				
				resultVector.addElement(messageMemberHistory);
			}

			ps = con.prepareStatement(queryStr2);
			rset = ps.executeQuery();
			while (rset.next()) {
				MessageMemberHistory messageMemberHistory = new MessageMemberHistory();
				messageMemberHistory.setMessageSetName(rset.getString(1));
				messageMemberHistory.setMessageSetID(rset.getInt(2));
				messageMemberHistory.setMessageGrantID(rset.getInt(3));
				messageMemberHistory.setSentCount(rset.getInt(4));
				messageMemberHistory.setLastRunTimeStamp(
					SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss","PST", rset.getLong(5)));
				// messageMemberID is still 0 here, so this takes the grant-keyed query with the
				// grant ID set above.
				messageMemberHistory.setLastRunSentCount(messageMemberHistory.getLastRunSentCount());
				
				// An HTML non-breaking space fills the member-name cell for grant rows.
				messageMemberHistory.setMessageMemberName("&nbsp;");
				resultVector.addElement(messageMemberHistory);
			}

			rset.close();
			rset = null;
			ps.close();
			ps = null;
			
			ConnectionPools.closeConnection(con);
			con = null;
		}
		catch (Throwable e)
		{
			ConnectionPools.closeAndCatch(rset, ps, con);
		}
		// Copies the Vector into a typed array in insertion order; a run with no rows, or one that
		// fails before any row, gives a zero-length array.
		int count = resultVector.size();
		MessageMemberHistory[] result = new MessageMemberHistory[count];
		for (int i = 0; i < resultVector.size(); i++) {
			MessageMemberHistory messageMemberHistory = (MessageMemberHistory)resultVector.elementAt(i);
			result[i] = messageMemberHistory;
		}
		return result;
	}
	
	/**
	 * Runs the full report against the pool and prints only how many rows came back.
	 */
	public static void main(String[] args)
	{
		MessageMemberHistory[] result = getAllMessageMemberHistories();
		System.out.println("Got count: "+result.length);
	}

}
