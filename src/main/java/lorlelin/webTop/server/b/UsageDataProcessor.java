/*
 * Handles two server message requests using pooled JDBC connections. One stores a batch of
 * uploaded usage entries as table rows. The other reads the interval window, the restrictions for
 * one rType and all unit names, and flattens them into a positional response message. Each method
 * takes its own connection from ConnectionPools and returns it on both the success and the error
 * path. On SQLException a method returns null instead of a reply, so callers must handle a null
 * Message.
 */
package lorlelin.webTop.server.b;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;

public class UsageDataProcessor 
	{
	//---------------------------------------------------------------------------------------
	public Message processUsageEntriesUploadRequest(Message  msgUploadUsageDataTable)
		{
		// get the usage entries
		lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry[] usageEntries;
 		// The whole request message is converted up front; the resulting array length drives both
 		// the log line and the insert loop.
 		usageEntries = lorlelin.webTop.device.usageSystemClient.internals.c.UsageMessages.convertMessage_toUsageEntries(msgUploadUsageDataTable);	

		System.out.println("################# GOT: REQUEST TO START UPLOAD OF USAGE DATA (# entries: "+usageEntries.length+")");
		
		Connection sqlConnection = null;
		PreparedStatement sqlStatement = null;
		try
			{
			// The rows are made permanent only by the single commit after the loop, so every
			// insert in the batch belongs to that one commit.
			sqlConnection = lorlelin.db.connection.ConnectionPools.getConnection();
			
			String sqlStr = "insert into UsageData(UserID, UsageEntryID, IntervalID, DeviceID, DeviceType, Units, StartTime, StopTime, TxSize, UsageType) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			
			// One prepared statement is reused for all entries; each iteration overwrites all ten
			// parameters before executing.
			sqlStatement =  sqlConnection.prepareStatement(sqlStr);
			
			for(int i=0; i<usageEntries.length; i++)
				{
				lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry usageEntry = usageEntries[i];
				
				// Parameter indexes follow the column order in sqlStr: 1 UserID through 10
				// UsageType. Index 8 (StopTime) is filled from getFinishTime, and the two time
				// columns are bound as longs.
				sqlStatement.setInt(1, usageEntry.getUserID());
				sqlStatement.setInt(2, usageEntry.getUsageEntryID());
				sqlStatement.setInt(3, usageEntry.getIntervalID());              
				sqlStatement.setInt(4, usageEntry.getDeviceID());
				sqlStatement.setInt(5, usageEntry.getDeviceType());              
				sqlStatement.setInt(6, usageEntry.getUnits());
				sqlStatement.setLong(7, usageEntry.getStartTime());
				sqlStatement.setLong(8, usageEntry.getFinishTime());
				sqlStatement.setInt(9, usageEntry.getTxSize());
				sqlStatement.setInt(10, usageEntry.getUsageType());
		
				// Each entry costs one execute round trip. With zero entries the loop is skipped,
				// yet the commit still runs and the success reply is still returned.
				sqlStatement.execute();
            	}
            
			sqlConnection.commit();           
			sqlStatement.close();
			
			lorlelin.db.connection.ConnectionPools.closeConnection(sqlConnection);
			
			
			// The acknowledgement is a bare output message with code 10021; it carries no per-row
			// result.
			return MessageFactory.createOutputMessage(10021L);
			} 
		 catch (SQLException e) 
		 	{
			e.printStackTrace();
			// On failure, closeAndCatch releases both the statement and the connection, and the
			// caller receives null rather than a reply.
			lorlelin.db.connection.ConnectionPools.closeAndCatch(sqlStatement, sqlConnection);		
			return null;
			} 			

		
		}
	//---------------------------------------------------------------------------------------
	public Message processGetRestrictionDataRequest(Message  msgRequest) 
		{
	
				////////////////////////////////////////////////////////
		///////////////Parse Client's Request///////////////////
		////////////////////////////////////////////////////////	
		int restrictionType = msgRequest.getParameterInt(0);

		System.out.println("%%%%%%% GOT: GET RESTRICTION DATA, rType = "+restrictionType); 
    		
		// The response is created first because values are appended in the exact order the client
		// decodes them.
		Message  msgResponse = MessageFactory.createOutputMessage(10023L);
		
		Connection	sqlConnection = null;
    	String sqlIntervalWindowQuery;
    	String sqlNumRestrictionsQuery, sqlRestrictionsQuery;
    	String sqlNumUnitNames, sqlGetUnitNames;

	    try 
	    	{	    	
	    	sqlConnection = lorlelin.db.connection.ConnectionPools.getConnection();	
	    	
	    	sqlIntervalWindowQuery = "SELECT FieldType, FieldAmount FROM UsageIntervalWindow WHERE rType="
					+restrictionType;
	    	sqlNumRestrictionsQuery = "SELECT COUNT(*) FROM UsageRestriction WHERE rType="+restrictionType;
			sqlRestrictionsQuery = "SELECT DeviceType, MaxUnits, XmlAttributes FROM UsageRestriction WHERE rType="
				+restrictionType;
			sqlNumUnitNames = "SELECT Count(*) FROM UsageUnits";
			sqlGetUnitNames = "SELECT DeviceType, UnitName FROM UsageUnits";
			
			
			// Each query gets its own Statement so that all five result sets stay open at once.
			// Re-executing a single JDBC Statement would close the ResultSet it produced earlier.
			Statement sqlStatement = sqlConnection.createStatement();
			ResultSet rsIntervalWindow = sqlStatement.executeQuery(sqlIntervalWindowQuery);			
			sqlStatement = sqlConnection.createStatement();
			ResultSet rsNumRestrictions= sqlStatement.executeQuery(sqlNumRestrictionsQuery);
			sqlStatement = sqlConnection.createStatement();
			ResultSet rsRestrictions= sqlStatement.executeQuery(sqlRestrictionsQuery);
			sqlStatement = sqlConnection.createStatement();
			ResultSet rsNumUnitNames= sqlStatement.executeQuery(sqlNumUnitNames);
			sqlStatement = sqlConnection.createStatement();
			ResultSet rsUnitNames= sqlStatement.executeQuery(sqlGetUnitNames);
   		

             System.out.println( "sqlIntervalWindowQuery: " +sqlIntervalWindowQuery);
             
             // A Date of 0 milliseconds, so the first response parameter is always 0L.
             Date HARDCODED_INTERVAL_START_DATE = new Date(0);
             // The response layout is: long start, int FieldType, int FieldAmount, int N, then N
             // triples (int DeviceType, int MaxUnits, string XmlAttributes), then int M, then M
             // pairs (int DeviceType, string UnitName).
             msgResponse.addParameterLong(HARDCODED_INTERVAL_START_DATE.getTime());
             
             // Only the first window row is read. If no row exists for this rType, getInt throws
             // SQLException and the method returns null.
             rsIntervalWindow.next();
             msgResponse.addParameterInt(rsIntervalWindow.getInt(1) );
             msgResponse.addParameterInt(rsIntervalWindow.getInt(2) );
             
             rsNumRestrictions.next();             
             // The count comes from a separate COUNT query and tells the client how many triples
             // follow. For example, a count of 2 is followed by six values.
             int numRestrictions = rsNumRestrictions.getInt(1);
             
            msgResponse.addParameterInt(numRestrictions);

	    	//copy all restrictions in group, rType, into response
	    	while ( rsRestrictions.next() )
 				{			

             	msgResponse.addParameterInt(rsRestrictions.getInt("DeviceType"));
				msgResponse.addParameterInt(rsRestrictions.getInt("MaxUnits"));
				msgResponse.addParameterString(rsRestrictions.getString("XmlAttributes"));
 				}
 				
 				
            // The unit-name count is written before the pairs, just as the restriction count
            // precedes its triples.
            rsNumUnitNames.next(); 
            
            	       
            msgResponse.addParameterInt( rsNumUnitNames.getInt(1) );
            
	    	//copy all unit names into response
	    	while ( rsUnitNames.next() )
 				{
 				msgResponse.addParameterInt(rsUnitNames.getInt("DeviceType"));
 				
 				msgResponse.addParameterString(rsUnitNames.getString("UnitName"));
 				}
 				



			// The statements are reached through their result sets because sqlStatement was
			// reassigned for every query. Closing a statement also closes its result set.
			rsIntervalWindow.getStatement().close();
			rsNumRestrictions.getStatement().close();
			rsRestrictions.getStatement().close();
			rsNumUnitNames.getStatement().close();
			rsUnitNames.getStatement().close();
			lorlelin.db.connection.ConnectionPools.closeConnection(sqlConnection);

	     }
	     
		 catch (SQLException e) 
		 	{
			e.printStackTrace();
			// In this error path only the connection is closed, and the method returns null.
			lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(sqlConnection);
			return null;
		 	}		
			
	    
	    return msgResponse;
		}
	//---------------------------------------------------------------------------------------	
	

	}
