/*
 * Runs the incoming text as an SQL query and answers with the result laid out as a plain text
 * table, or with an ERROR : line on failure. writePacket sends that text to every client when
 * broadcast is 1, and otherwise only to the sender's user agent.
 */
package lorlelin.communication.monitor.a;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import lorlelin.communication.monitor.Agent;
import lorlelin.communication.monitor.Packet;
import lorlelin.communication.monitor.admin.ConnectionServerAdmin;
import lorlelin.communication.monitor.admin.UserAgent;
import lorlelin.db.connection.ConnectionPools;

public class DatabaseAgent implements Agent{
		  
	
	public Packet readPacket() {
		return null;
	}

	public void writePacket(int id, int dest, byte broadcast, String data) throws IOException
	{
		String returnValue = getResult(data);
		//send data to connectionAgent -> client
		//broadcasting
		if (broadcast == 1){
			ConnectionServerAdmin.connectionManager.sendBroadcast(id, returnValue);
		}
		else{
        
			UserAgent userAgent = ConnectionServerAdmin.connectionManager.getUserAgent(id);
			userAgent.write(returnValue);
		}
	
	}


	public String getResult(String data) {
	StringBuffer result = new StringBuffer();

		Connection con = null;
	 
		try {
	
			con = ConnectionPools.getConnection();
	     
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(data);
	  
			int i;
			// Get metadata describing the returned table. We'll
			// access metadata information via a ResultSetMetaData
			// object. 
		ResultSetMetaData rsmd = rs.getMetaData();
	  
			int count = rsmd.getColumnCount();       // Get number of columns

			// Sized count+1 because JDBC numbers columns from 1, so index 0 stays unused.
			String[] columnArray = new String[count+1];
			String[] typeArray = new String[count+1];            // for result table
	  

			// Add column names as a column headings
			
			for (i = 1; i < count + 1; i++) {
				typeArray[i] = rsmd.getColumnTypeName(i);
				columnArray[i] = rsmd.getColumnName(i);
				result.append(columnArray[i]);
		result.append(" ");
			}
			result.append("\n");
			// Add lines
			for (i = 1; i < count + 1; i++) {
				
				// Underlines each heading with one dash per character of the column name.
				for (int j = 0; j < columnArray[i].length(); j++) {
		    result.append("-");
				} 
		result.append(' ');
			}

	   
			// add data

			while (rs.next()) {
				// add new line to begin a new row
		result.append("\n");

				for (i = 1; i < count + 1; i++) {

					// Columns whose type name is NUMBER are read through getLong; all others are
					// read as strings.
					if (typeArray[i].equals("NUMBER")) {
			// Each cell is padded to the width of its column name so it lines up under the dashes.
			result.append(getFormat(columnArray[i].length(), rs.getLong(i) + "") + " ");
					} else {
			result.append(getFormat(columnArray[i].length(), rs.getString(i)) + " ");
					}
				}
			}
			rs.close();
			st.close();
			
			ConnectionPools.closeConnection(con);
		} catch (SQLException sqle) {
			ConnectionPools.closeConnectionAndCatchExceptions(con);
			// The ERROR : prefix marks a failed reply in the returned text.
			return "ERROR : " + sqle.getMessage();
				
		}
		return new String(result);

	}

	/**
	 * A String is left-aligned with trailing spaces up to length, so (6, "abc") gives "abc   ".
	 * Any other object is right-aligned, so 42 with length 6 gives "    42". getResult passes
	 * Strings from both branches. A null object becomes "null" right-aligned. Text longer than
	 * length comes back unpadded.
	 */
	private static String getFormat(int length, Object object) {

		String frontBuffer = "";
		String backBuffer = "";
		String string = "";

		int frontLength;
		// Get correct length for string.

		if (object instanceof String) {
	   string = (String) object;
	   frontLength = 0;
		} else {
	   string = String.valueOf(object);
	   frontLength = length - string.length();
		}
	// If negative, return the string itself.

		if (frontLength < 0) {
	   return string;
		}
	 // Make a buffer of spaces

		for (int i = 0; i <  frontLength; i++) {
	   frontBuffer = frontBuffer + " ";
		}

		for (int i = 0; i < length - string.length() -   frontLength; i++) {
	   backBuffer = backBuffer + " ";
		}
   
		return (frontBuffer+string+backBuffer);
	}

	public void writePacket(Packet p) {
	}
}
