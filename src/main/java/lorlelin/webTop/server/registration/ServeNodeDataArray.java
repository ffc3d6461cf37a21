/*
 * Checks the username and password parameters, which are URL-decoded first, and then streams the
 * matching user's nodes as binary data. A count query runs first and gives the leading int. A
 * second query then gives one record per node, with bit value 2 of the flags cleared. All database
 * and stream work shares one pooled connection. The finally block runs on success and on SQL
 * failure alike.
 */
package lorlelin.webTop.server.registration;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.util.io.ServletBinaryResponse;

public class ServeNodeDataArray extends HttpServlet {
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		String username = RequestParams.getParameterString("username",null, request);
		String password = RequestParams.getParameterString("password",null, request);
		username = StringFunctions.urlDecode(username);
		password = StringFunctions.urlDecode(password);
		int userItemID = lorlelin.webTop.server.UserItemQueries.getUserItemID(username, password);
		// A negative id means the credentials were rejected, so the method returns with no body
		// written.
		if (userItemID < 0){ return; }
		String queryCountStr="select count(*) from node where ownerID=?";
		String queryDataStr="select NodeID, Name, Description, flags from node where ownerID=?";		
		String queryOnlineStr = "SELECT n.nodeid FROM " +
								"node n, " +
								"participant p," +
								"centralserverroutingagentmap c " +
								" WHERE " +
								"n.ownerid = ? " +
								"AND p.routingagentId IS NOT NULL " +
								"AND c.deleted =0 " +
								"AND c.routingagentId = p.routingagentId " +
								"AND p.participantId IN (concat('N',n.nodeid))";	
		Connection con=null;
		PreparedStatement ps=null;
		ResultSet rset=null;
		try{
			 con = ConnectionPools.getConnection();
			 
			 // The count comes from its own query so that it can be written before any row,
			 // telling the reader how many records follow.
			 int nodeCount = PreparedStatements.getInt(queryCountStr, userItemID, 0, con);
			 ps = con.prepareStatement(queryDataStr);
			 ps.setInt(1,userItemID);
			 rset=ps.executeQuery();
			 ServletBinaryResponse streamOut = new ServletBinaryResponse(response);
			 DataOutputStream dataOut = streamOut.getDataOutputStream();
			 dataOut.writeInt(nodeCount);
			  // Each record is an int id, a modified-UTF name, a modified-UTF description and an
			  // int flags value. writeUTF throws on a null string or on text over 65535 encoded
			  // bytes, so null columns become empty strings first.
			  while(rset.next()) {
				  int nodeId = rset.getInt(1);
				  String name = rset.getString(2);
				  String descriptionStr = rset.getString(3);
				  int flags = rset.getInt(4);
				  if (name == null) {name = "";}
				  if (descriptionStr ==null) {descriptionStr = "";}
				  int FLAG_IS_CONNECTED = 2;
				  // Clears bit value 2, so stored flags 7 go out as 5 and this response never
				  // reports a node as connected.
				  flags = flags & ~FLAG_IS_CONNECTED;
				  dataOut.writeInt(nodeId);
				  dataOut.writeUTF(name);
				  dataOut.writeUTF(descriptionStr);
				  dataOut.writeInt(flags);
			 }
			 // closeAndCatch is called again in finally, so these resources get a second close
			 // call on the success path.
			 ConnectionPools.closeAndCatch(rset,ps,con);
			 streamOut.close();
		}catch(SQLException e){
			e.printStackTrace();	
		}finally{
			// a trailing zero count is written in every case
			try{	
				ConnectionPools.closeAndCatch(rset,ps,con);
				ServletBinaryResponse streamOut = new ServletBinaryResponse(response);
				DataOutputStream dataOut = streamOut.getDataOutputStream();
				dataOut.writeInt(0);
			 	streamOut.close();
			 }catch (Exception ex){}
		}
	}
}
