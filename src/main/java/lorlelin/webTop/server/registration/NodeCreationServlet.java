/*
 * Creates a node and its devices from a binary request body read with DataInputStream, in this
 * order: a protocol int that must be 1, username and password as UTF strings, the node type int,
 * the node name and description as UTF, a device count int, then each device as DeviceCreationInfo
 * reads it. The reply, written through ServletBinaryResponse, is either a single int -2 for a
 * refused user or a failed insert, or the int 1 followed by the new node id. The node and its
 * devices are inserted on one pooled connection and committed together.
 */
package lorlelin.webTop.server.registration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.client.Transaction;
import lorlelin.webTop.client.registration.DeviceCreationInfo;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.UserItemQueries;

public class NodeCreationServlet extends HttpServlet
{
	public void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req,resp);
	}

    /**
     * Writes a lone error int as the whole body; clients tell it apart from success because a
     * success body starts with 1.
     */
    private void respondError(int error, HttpServletResponse resp) throws IOException
    {
        ServletBinaryResponse sds =new ServletBinaryResponse(resp);
        DataOutputStream dos =sds.getDataOutputStream();
        dos.writeInt(error);
        sds.close();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        System.out.println("NodeCreationServlet: started" );

        DataInputStream dis =new DataInputStream(req.getInputStream());

        // Any protocol value other than 1 ends the request with an empty response, before
        // credentials are read.
        int nasProtocol =dis.readInt();

        if(nasProtocol != 1)
            return;

        String username =dis.readUTF();
        String password =dis.readUTF();

        int userItemID =UserItemQueries.getUserItemID(username,password);
		// -4: retry treating the password as a hash
		if(userItemID == -4)
			userItemID = UserItemQueries.getUserItemIDWithPWHash(username,password);

        // Demo accounts are refused exactly like failed logins, with -2.
        if(userItemID < 0 || UserItemQueries.isDemoUser(userItemID))
        {
            System.out.println("NodeCreationServlet: demo user found, returning error" );
            respondError(-2,resp);
            return;
        }
        
        System.out.println("NodeCreationServlet: protocol: " + nasProtocol + " userItemID: " + userItemID);

        // The fields must be read in the exact order the client wrote them, since the stream has
        // no field markers; deviceCount tells the loop how many device records follow.
        int nodeType =dis.readInt();
        String nodeName =dis.readUTF();
        String nodeDesc =dis.readUTF();

        System.out.println("NodeCreationServlet: node: " + nodeName + " nodeDesc: " + nodeDesc);

        int deviceCount =dis.readInt();

//      create device infos for each media device info
        DeviceCreationInfo[] deviceRegistrationInfos =new DeviceCreationInfo[deviceCount];
        
        for(int i=0;i < deviceRegistrationInfos.length;i++)
        {
        	try {
				deviceRegistrationInfos[i] =new DeviceCreationInfo(dis);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
        }

        System.out.println("NodeCreationServlet: creating node" );

// create node, check for error
        int nodeID =insertNode(userItemID,nodeName,nodeDesc,nodeType,deviceRegistrationInfos);

        // insertNode reports every database failure as -1, and the client receives it as -2.
        if(nodeID == -1)
        {
            System.out.println("NodeCreationServlet: returning error" );
            respondError(-2,resp);
            return;
        }
        
        System.out.println("NodeCreationServlet: returning info for node: " + nodeID );

        ServletBinaryResponse sds =new ServletBinaryResponse(resp);
        DataOutputStream dos =sds.getDataOutputStream();
        dos.writeInt(1);
        dos.writeInt(nodeID);
        sds.close();
    }

    /**
     * No duplicate-name check is made here. The node insert and each device insert share the
     * connection and the Transaction, and the commit runs only once all of them succeed. Any
     * Throwable yields -1 and closes the connection without a commit.
     */
    private static int insertNode(int ownerID,String name,String description,int nodeType, DeviceCreationInfo[] deviceRegistrationInfos)
    {
        System.out.println("Inserting for " + ownerID + " name: " + name + " desc: " + description);

        Transaction transaction =new Transaction();
        Connection con =null;
        int nodeID =-1;
        try {
            con =ConnectionPools.getConnection();

            nodeID =DatabaseAction.insertNode(ownerID,name,description,nodeType,con,transaction);

            for(int i=0;i < deviceRegistrationInfos.length;i++)
                insertDevice(nodeID,deviceRegistrationInfos[i],con,transaction);

            // should be last line in the try
            con.commit();
            ConnectionPools.closeConnection(con);
        }catch(Throwable t)
        {
            t.printStackTrace();
            nodeID =-1;
            ConnectionPools.closeConnectionAndCatchExceptions(con);
        }

        return nodeID;
    }

    /**
     * Returns the device id from the insert; insertNode does not use it.
     */
    private static int insertDevice(int nodeID,DeviceCreationInfo deviceCreationInfo,Connection con,Transaction transaction) throws Exception
    {
        int deviceID =DatabaseAction.insertDeviceItem(nodeID,deviceCreationInfo.type,
                                              deviceCreationInfo.isAvailableOnline,
                                              deviceCreationInfo.isShownAsMine,
                                              deviceCreationInfo.properties,
                                              deviceCreationInfo.name,
                                              deviceCreationInfo.description,
                                              con,transaction);

        return deviceID;
    }
}
