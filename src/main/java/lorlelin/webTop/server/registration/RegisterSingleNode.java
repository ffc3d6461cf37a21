/*
 * Authenticates a user from request parameters and, when the requested node belongs to that user,
 * answers with a binary record of the node's connection details, sets flag 4 on the node, and
 * appends node and user messages. GET and POST are handled the same way. Credentials resolve to a
 * userItemID, ownership yields a connectionID, a join fetches the connection data, and each field
 * goes to one DataOutputStream. The client must read the fields in exactly the order they are
 * written. If an SQLException is caught, the client is sent an int 0.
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
import lorlelin.service.b.Message;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.server.MessageMaker;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.a.TransactionProcessor;

public class RegisterSingleNode extends HttpServlet
{
    public void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req,resp);
    }
    
    public void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
    {
        String username =RequestParams.getParameterString("username",null,req);
        String password =RequestParams.getParameterString("password",null,req);
        // get nodeID to register
        long nodeID =RequestParams.getParameterLong("nodeID",-1L,req);  // default to -1, no node registration allowed

        // decode parameters
        username =StringFunctions.urlDecode(username);
        password =StringFunctions.urlDecode(password);

        int userItemID =UserItemQueries.getUserItemID(username,password);
		// -4: retry treating the password as a hash
		if(userItemID == -4)
			userItemID = UserItemQueries.getUserItemIDWithPWHash(username,password);

        // Failed logins, demo users and negative node IDs return before anything is written, so
        // the response body stays empty.
        if(userItemID < 0 || UserItemQueries.isDemoUser(userItemID))
            return;

        if(nodeID < 0)
            return;

        Connection con =null;
        PreparedStatement ps =null;
        ResultSet rset =null;
        try {
            con =ConnectionPools.getConnection();
            // get connectionID for node; -1 (answered with false) when the node is not this user's
            String queryStr ="select connectionID from node where nodeID=?";
            // If the node's owner is not this user, connectionID becomes -1 and that value is
            // bound into the join below instead of the node's real connection.
            int connectionID =UserItemQueries.getOwnerID((int)nodeID,con) == userItemID ? PreparedStatements.getInt(queryStr,nodeID,-1,con) : -1;

            System.out.println("Found ConnectionID: " + connectionID);

            // get allianceID for user
            queryStr ="select allianceID from userreferralinfo where userItemID=?";
            // If there is no referral row, the supplied default is used. The value is written last
            // in both branches.
            String allianceID =PreparedStatements.getString(queryStr,userItemID,"",con);

            // get TICKET info [when associated to a can]
            queryStr =
            "select can.canID, canusertypeid, authCode, keyID, Name, port " +
            "from connection, can, connectionserver " +
            "where connectionserver.connectionserverid=can.connectionserverid " +
            "AND can.canid=connection.canid " +
            "AND connectionid=?";
            
			
			ps =con.prepareStatement(queryStr);
            // The long nodeID was narrowed to int for the ownership check, but connectionID is
            // already an int here.
            ps.setInt(1, connectionID);

            rset =ps.executeQuery();

			// return binary response to client
            ServletBinaryResponse sds =new ServletBinaryResponse(resp);
            DataOutputStream dataOut =sds.getDataOutputStream();

            // get server name/IP for node
            if(rset.next())  // may be other nodes in can
            {
                // A true flag starts the success record: connectionID, canID, type, authCode,
                // keyID, server name as UTF, then port.
                dataOut.writeBoolean(true);

                dataOut.writeInt(connectionID);
                dataOut.writeInt(rset.getInt(1));  // can
                dataOut.writeInt(rset.getInt(2));  // type
                dataOut.writeInt(rset.getInt(3));  // authCode
                dataOut.writeInt(rset.getInt(4));  // keyID
                dataOut.writeUTF(rset.getString(5));  // servername
                dataOut.writeInt(rset.getInt(6));// port

                // Only the first row is used. The result set and statement close here, but con
                // stays open for the flag update and commit.
                ConnectionPools.closeAndCatch(rset,ps);

                // set the registered flag (4) on this node
                int oldFlagValue =PreparedStatements.getInt("select flags from node where nodeID=?", nodeID,-1,con);

                // The OR keeps every other bit. For example, flags 3 becomes 7, and flags 5 stays
                // 5 because bit 4 is already set.
                int newFlag =oldFlagValue | 4;

                String updateStr ="update node set flags=? where nodeID=?";
                
                PreparedStatements.executeStatement(updateStr,newFlag,nodeID,con);

                // The flag update is committed before the message blocks are built and written.
                con.commit();
            	//Get node message for this node
                Message nodeMessage =MessageMaker.getNodeMessage((int)nodeID,-10);
                // A missing node message is sent as a single int 0 with no version field.
                // Otherwise the block is length, node version number, then the bytes.
                if(nodeMessage == null)
					dataOut.writeInt(0);
                else
                {
                byte[] binaryNodeMessage =MessageMaker.getMessageInBinary(nodeMessage);
                
                // write length and version number
                dataOut.writeInt(binaryNodeMessage.length);
                dataOut.writeInt(TransactionProcessor.getNodeVersionNumber((int)nodeID));
                
                // write the message
                dataOut.write(binaryNodeMessage);
                }
                
                //Get user message for this node
                Message userMessage =MessageMaker.getUserMessage(userItemID,(int)nodeID,-10);
                // The user message uses the same block layout, but its version number comes from
                // the user, not the node.
                if(userMessage == null)
					dataOut.writeInt(0);
                else
                {
                byte[] binaryUserMessage =MessageMaker.getMessageInBinary(userMessage);
                
                // write length and version number
                dataOut.writeInt(binaryUserMessage.length);
                dataOut.writeInt(TransactionProcessor.getUserVersionNumber(userItemID));
                
                // write the message
                dataOut.write(binaryUserMessage);
                }
            }
            else
            {
                // When no row comes back, the record is just false followed by the alliance
                // string.
                System.out.println("ERROR in Query (no results returned)");
                System.out.println("Query: " + queryStr + "  connectionID = " + connectionID);
                dataOut.writeBoolean(false);
            }

            dataOut.writeUTF(allianceID);
            
			// We are DONE ... finish up
            ConnectionPools.closeConnectionAndCatchExceptions(con);
            // Nulling con stops the finally block from closing the connection a second time.
            con =null;
            sds.close();
        }catch(SQLException e)
        {
        	System.out.println("ServeConnectionInfo got error!!" + e);
            e.printStackTrace();
            
            // The statement, result set and connection are closed here, and con is nulled so the
            // finally block skips them. A fresh ServletBinaryResponse then carries the int 0.
            ConnectionPools.closeAndCatch(rset,ps,con);
            con =null;
            ServletBinaryResponse sds =new ServletBinaryResponse(resp);
            DataOutputStream dataOut =sds.getDataOutputStream();
            dataOut.writeInt(0);  // error to client
			sds.close();
        }finally
        {
            // con is only still set when the try exits through a non-SQL exception, such as an
            // IOException while writing, before the normal close.
            if(con != null)
                ConnectionPools.closeAndCatch(rset,ps,con);
        }
    }
    
}
