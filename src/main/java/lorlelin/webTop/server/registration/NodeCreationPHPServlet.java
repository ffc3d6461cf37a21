/*
 * Handles form-parameter requests that either create a node with its devices or delete one, and
 * answers with a single number in a text/html body. A request with a username parameter resolves
 * the user, builds one DeviceCreationInfo per numbered path parameter, then inserts the node and
 * its devices on one pooled connection that is committed once. A request with only removenode
 * deletes the node given by nodeId. GET and POST are handled alike. The printed number is the new
 * node id, -1 for a failed login or insert, or -2 when the owner already uses that name.
 */
package lorlelin.webTop.server.registration;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.webTop.client.Transaction;
import lorlelin.webTop.client.registration.DeviceCreationInfo;
import lorlelin.webTop.client.registration.NodeCreation;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.UserItemQueries;

public class NodeCreationPHPServlet extends HttpServlet {
    public void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req,resp);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // username takes priority: a request carrying both username and removenode creates a node and
    // never deletes, and one carrying neither gets an empty response.
    if(req.getParameter("username")!=null)
    {
        doProcessNodeCreation(req,res);
    }
    else if(req.getParameter("removenode")!=null)
    {
        doProcessNodeDeletion(req,res);
    }


}
    private void doProcessNodeCreation(HttpServletRequest req,HttpServletResponse res) throws ServletException, IOException
    {

        String username =req.getParameter("username");
        String password =req.getParameter("password");
        String strnodeType =req.getParameter("nodetype");
        // parseInt throws NumberFormatException when nodetype is absent or not numeric; it is not
        // caught here, so the method exits before any database work.
        int nodeType =Integer.parseInt(strnodeType);

        String nodeName =req.getParameter("nodename");
        String nodeDesc =req.getParameter("nodedesc");

        int userItemID =UserItemQueries.getUserItemID(username,password);
        // A negative id means the credentials did not resolve to a user; no -4 hash retry is made
        // in this servlet, and the client only sees -1.
        if(userItemID < 0)
        {
            res.setContentType( "text/html" );
            PrintWriter errOut =res.getWriter();
            errOut.println(-1);
            errOut.close();
            return;
        }

        System.out.println("NodeCreationServlet: creating node" );
          String strCount =req.getParameter("devicecount");
          int deviceCount =Integer.parseInt(strCount);
          // Device paths arrive as numbered parameters: with devicecount=2 the loop reads path0
          // and path1.
          String path ="path";
//		create device infos for each media device info
        DeviceCreationInfo[] deviceRegistrationInfos =new DeviceCreationInfo[deviceCount];
        for(int i=0;i < deviceRegistrationInfos.length;i++)
        {
            try {
                String attrName =path+Integer.toString(i);
                String fullpath =req.getParameter(attrName);
                DeviceCreationInfo deviceInfo =NodeCreation.getDriveDeviceRegistrationInfo(fullpath);
                deviceRegistrationInfos[i] =deviceInfo;
            } catch (Exception e) {
                e.printStackTrace();
                return;
              }
             }

// create node, check for error
        int nodeID =insertNode(userItemID,nodeName,nodeDesc,nodeType,deviceRegistrationInfos);

        res.setContentType( "text/html" );      // sets content type
        PrintWriter out =res.getWriter();
        // The printed value is exactly what insertNode returned: the new id, -1 on failure or -2
        // for a name already in use.
        out.println(nodeID);
        out.close();

        System.out.println("NodeCreationServlet: returning info for node: " + nodeID );
    }

    /**
     * Runs the duplicate-name check, the node insert and every device insert on one connection,
     * and commits only after all of them succeed. Any Throwable turns the result into -1 and
     * closes the connection without a commit. The early -2 return closes the connection itself
     * because it skips that path.
     */
    private static int insertNode(int ownerID,String name,String description,int nodeType, DeviceCreationInfo[] deviceRegistrationInfos)
    {
        System.out.println("Inserting for " + ownerID + " name: " + name + " desc: " + description);

        Transaction transaction =new Transaction();
        Connection con =null;
        int nodeID =-1;
        try {
            con =ConnectionPools.getConnection();

            int count =DatabaseAction.userDeviceCount(name,ownerID,con);

            // node name already used by this owner
            if(count > 0)
            {
                ConnectionPools.closeConnectionAndCatchExceptions(con);
                return -2;
            }

            // The node id returned here is the key every device insert in the loop below is
            // attached to, so the node must be inserted first.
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
     * Copies one DeviceCreationInfo's fields into a device row under nodeID; insertNode discards
     * the returned device id.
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

       private void doProcessNodeDeletion(HttpServletRequest req,HttpServletResponse res) throws ServletException, IOException
    {
    String strnodeId =req.getParameter("nodeId");
    // The node to delete comes from the nodeId parameter; removenode only selects this branch and
    // its value is never read.
    int nodeId =Integer.parseInt(strnodeId);

    boolean result =DatabaseAction.deleteNode(nodeId);

    res.setContentType( "text/html" );      // sets content type
        PrintWriter out =res.getWriter();
        // The client receives -1 when deletion fails and the text true when it succeeds, because
        // the boolean itself is printed.
        if(!result)
        out.println(-1);
        else
        out.println(result);
       out.close();
    }


}
