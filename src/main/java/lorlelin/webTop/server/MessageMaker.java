/*
 * Builds the server's reply messages: user and node snapshots read from the database, login,
 * email-verification resend, node deletion, user lookup by username and secondary connection
 * setup. A snapshot is a run of sections, each a boolean present flag followed by parallel column
 * arrays, appended in a fixed order that the reader must follow. The add* instance methods write
 * those sections and also leave ID lists in instance fields that later sections read. A builder
 * instance therefore serves one message, and its calls must run in the order the addDataTo*
 * methods use. Static entry points create that instance, manage pooled connections and turn
 * failures into null, false or exception messages.
 */
package lorlelin.webTop.server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.util.CommonDBMethods;
import lorlelin.db.util.PreparedStatements;
import lorlelin.service.b.Message;
import lorlelin.util.b.IntVector;
import lorlelin.util.b.StringVector;
import lorlelin.webTop.server.message.MessageManager;

/**
 * Each static entry point that needs section data creates its own instance, so the four ID fields
 * start null for every message and are never shared between messages.
 */
public class MessageMaker {

    /**
     * Builds an unsolicited user update under message ID 10010 with the same two leading
     * parameters that appendHeaderToMessage writes (protocol 10, then true). The full user
     * snapshot always follows, because no version comparison is made here.
     */
    public static Message getUserUpdateMessage(int userItemID) {

        Message resultMessage = lorlelin.service.b.MessageFactory.createInputMessage(10010L);
        MessageMaker mm = new MessageMaker();
        resultMessage.addParameterInt(10);
        resultMessage.addParameterBoolean(true); // we always send the new data
        mm.addDataToUserMessage(userItemID, resultMessage);
        return resultMessage;
    }

    /**
     * Node counterpart of getUserUpdateMessage: message ID 10008, protocol 10, flag true, then the
     * full node snapshot without any version check.
     */
    public static Message getNodeUpdateMessage(int nodeID) {

        Message resultMessage = lorlelin.service.b.MessageFactory.createInputMessage(10008L);
        MessageMaker mm = new MessageMaker();
        resultMessage.addParameterInt(10);
        resultMessage.addParameterBoolean(true); // we always send the new data
        mm.addDataToNodeMessage(nodeID, resultMessage);
        return resultMessage;
    }

    /**
     * Entry for request 10004; any other ID yields null. It reads the user ID, node ID and the
     * client's cached version from parameters 0 to 2 and delegates to the three-argument overload.
     * It logs to the problem file when that call throws, returns null, or takes longer than 10000
     * ms. A thrown exception leaves ret null, so such a request is logged twice: once with the
     * error and once as a null message.
     */
    public static Message getUserMessage(Message inputMessage) {
        if (inputMessage.getMessageID() != 10004L)
            return null;

        long startTime = System.currentTimeMillis();
        int userItemID = inputMessage.getParameterInt(0);
        int nodeID = inputMessage.getParameterInt(1);
        int versionNumber = inputMessage.getParameterInt(2);
        Message ret = null;
        try {
            ret = getUserMessage(userItemID, nodeID, versionNumber);
        } catch (Exception e) {
            logBigProblem(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()) + "- MessageMaker.getUserMessage Error: userID=" + userItemID + " nodeID=" + nodeID + " " + e);
        }

        if (ret == null)
            logBigProblem(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()) + "- MessageMaker.getUserMessage Got NULL message: userID=" + userItemID + " nodeID=" + nodeID);

        // Elapsed milliseconds for the whole delegate call, database work included, narrowed to
        // int for the slow-request check.
        int dt = (int) (System.currentTimeMillis() - startTime);
        if (dt > 10000)
            logBigProblem(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()) + "- MessageMaker.getUserMessage SLOW: userID=" + userItemID + " nodeID=" + nodeID + " dt=" + dt);

        return ret;
    }

    /**
     * Appends one line to the problem file. Opening the stream with append set to true keeps
     * earlier entries. Any failure while opening or writing is printed and swallowed, so logging
     * never passes an exception back to the caller.
     */
    public static void logBigProblem(String message) {
        try {
            FileOutputStream fos = new FileOutputStream("c:\\bigProblem.txt", true);
            PrintWriter pw = new PrintWriter(fos);
            pw.println(message);
            pw.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers a user request with message 10005. Before the version check it records on the node
     * row which user is connected. It writes only when the stored value differs, so repeated
     * requests from the same user cost one read and no update.
     */
    public static Message getUserMessage(int userItemID, int nodeID, int versionNumber) {
        Message resultMessage = lorlelin.service.b.MessageFactory.createOutputMessage(10005L);

        // remember which user is connected to the node
        int previousUserItemID = PreparedStatements.getInt("Select CONNECTEDUSERITEMID from node where nodeid=?", nodeID, -1);
        if (previousUserItemID != userItemID) PreparedStatements.executeStatement("update node set CONNECTEDUSERITEMID=? where nodeid=?", userItemID, nodeID);

        boolean newData = false;
        // Any mismatch counts, whether the client is older or newer. Example: client 3 against
        // server 4 sends the snapshot; client 4 against server 4 sends only the header.
        if (versionNumber != lorlelin.webTop.server.a.TransactionProcessor.getUserVersionNumber(userItemID))
            newData = true;
        // The header must precede the data so the reader sees protocol and flag first. When
        // newData is false the message ends after these two parameters.
        MessageMaker.appendHeaderToMessage(resultMessage, newData);
        if (newData) {
            MessageMaker mm = new MessageMaker();
            mm.addDataToUserMessage(userItemID, resultMessage);
        }
        return resultMessage;
    }

    /**
     * Writes the two leading parameters that user replies share: protocol ID 10 and whether a
     * snapshot follows.
     */
    public static void appendHeaderToMessage(Message msg, boolean newData) {
        int protocolID = 10;
        msg.addParameterInt(protocolID);
        msg.addParameterBoolean(newData);
    }

    /**
     * Serializes the whole message with Java object serialization into a byte array. The buffer
     * starts at 10000 bytes and grows as needed. It returns null for null input and also when
     * writing throws an IOException, so callers must check for null.
     */
    public static byte[] getMessageInBinary(Message msg) {

        if (msg == null)
            return null;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        byte[] msgInBytes = null;
        try {
            baos = new ByteArrayOutputStream(10000);
            oos = new ObjectOutputStream(baos);
            oos.writeObject(msg);
            oos.flush();
            msgInBytes = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return msgInBytes;
    }

    /**
     * Entry for request 10002; other IDs yield null. Parameter 0 is the node ID and parameter 1
     * the client's cached version.
     */
    public static Message getNodeMessage(Message inputMessage) {
        if (inputMessage.getMessageID() != 10002L)
            return null;

        int nodeItemID = inputMessage.getParameterInt(0);
        int cachedVersionNumber = inputMessage.getParameterInt(1);

        return getNodeMessage(nodeItemID, cachedVersionNumber);
    }

    /**
     * Reply 10003 holds protocol 10, then a flag, then the snapshot only when the versions differ.
     * Example: cached 7 with current 7 gives [10, false]; cached 6 with current 7 gives [10, true,
     * node sections...].
     */
    public static Message getNodeMessage(int nodeItemID, int cachedVersionNumber) {
        Message resultMessage = lorlelin.service.b.MessageFactory.createOutputMessage(10003L);
        resultMessage.addParameterInt(10);   // for the node we always add this

        int versionNumber = lorlelin.webTop.server.a.TransactionProcessor.getNodeVersionNumber(nodeItemID);

        // A version of -1 turns the reply into exception message 100028, and the partly built
        // resultMessage is dropped.
        if (versionNumber == -1)
            return lorlelin.service.b.MessageFactory.createExceptionMessage(100028L);

        if (cachedVersionNumber == versionNumber)
            resultMessage.addParameterBoolean(false);   // newNodeDataExists = false
        else {
            resultMessage.addParameterBoolean(true);    // newNodeDataExists = true
            MessageMaker mm = new MessageMaker();
            mm.addDataToNodeMessage(nodeItemID, resultMessage);
        }
        return resultMessage;
    }

    /**
     * Reads the node ID from parameter 0 without checking the message ID. It asks DatabaseAction
     * to remove the node and replies 10015 carrying the boolean that call returned.
     */
    public static Message getDeleteNodeMessage(Message inputMsg) {

        int nodeID = inputMsg.getParameterInt(0);
        boolean deleted = DatabaseAction.removeNode(nodeID);
        Message resultMessage = lorlelin.service.b.MessageFactory.createOutputMessage(10015L);
        resultMessage.addParameterBoolean(deleted);
        return resultMessage;
    }

    /**
     * Wraps the connection-taking overload with a pooled connection and returns its result. On any
     * Throwable it closes the connection quietly, prints the trace and returns false. Sections
     * already appended stay in the message, so false can mean a partly filled message.
     */
    public boolean addDataToNodeMessage(int nodeItemID, Message resultMessage) {
        boolean ret = false;
        Connection con = null;
        try {
            con = lorlelin.db.connection.ConnectionPools.getConnection();
            ret = addDataToNodeMessage(nodeItemID, resultMessage, con);
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
            con = null;
            return ret;
        } catch (Throwable t) {
            lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Shared state linking sections. Each field is set only when its producing query finds rows;
     * an empty result leaves the previous value, so within one instance a field may still hold IDs
     * from an earlier section. This one holds the device IDs of the last non-empty grant section,
     * taken through getUniqueSubset. The user path's device section reads it and also adds to it.
     */
    private IntVector deviceItemIDVectorFromGrant;
    /**
     * Node IDs of the last non-empty device section, taken through getUniqueSubset; the user
     * path's node section reads it.
     */
    private IntVector nodeIDVectorFromDevice;
    /**
     * User IDs of the last non-empty grant section. Both paths read it for their trailing user
     * section, and the user path may merge node owners into it.
     */
    private IntVector userItemIDVectorFromGrant;
    /**
     * Owner column of the last non-empty node section exactly as read, one entry per node row, so
     * the same owner can appear more than once.
     */
    private IntVector ownerIDVectorFromNode;

    /**
     * Node snapshot order: the node's row, devices on that node, grants on those devices,
     * permissions on those grants, then users named in those grants. Each step sets the field or
     * returns the vector the next step reads, so reordering would feed later sections stale or
     * null lists. An SQLException is printed and returns false with a partial message; other
     * exceptions pass to the caller.
     */
    public boolean addDataToNodeMessage(int nodeItemID, Message resultMessage, Connection con) {
        try {
            addNodeInfo(nodeItemID, resultMessage, con);
            // Null when the node has no devices. The grant step then queries with DeviceItemID =
            // -1, so a grant flag is still written.
            IntVector deviceItemIDVector = addDeviceItemInfoFromNode(nodeItemID, resultMessage, con);
            IntVector grantIDVector = addGrantInfoFromDeviceItemIDVector(deviceItemIDVector, resultMessage, con);
            addGrantPermissionInfoFromGrantIDVector(grantIDVector, resultMessage, con);
            // Reads the field filled by addGrantInfo. With no grant rows it is still null in this
            // new instance, and a false user flag is written.
            addUserItemInfo(userItemIDVectorFromGrant, resultMessage, con);
            return true;
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            return false;
        }
    }

    /**
     * Same pooled-connection wrapper as the node variant: false on any Throwable, with the
     * connection closed and the message possibly partial.
     */
    public boolean addDataToUserMessage(int userItemID, Message resultMessage) {
        Connection con = null;
        boolean success = false;
        try {
            con = lorlelin.db.connection.ConnectionPools.getConnection();
            success = addDataToUserMessage(userItemID, resultMessage, con);
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
            con = null;
            return success;
        } catch (Throwable t) {
            lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
            t.printStackTrace();
            return false;
        }
    }

    /**
     * User snapshot order: the user's row, grants the user holds, their permissions, devices from
     * those grants plus type 14 devices on the same nodes, the nodes of those devices, grants on
     * devices the user administers, their permissions, optionally a user section for grant users
     * and node owners, then notes. Any Exception is logged to the problem file and printed, and
     * false is returned with the message partial.
     */
    public boolean addDataToUserMessage(int userItemID, Message resultMessage, Connection con) {
        try {
            addUserItemInfo(userItemID, resultMessage, con);
            IntVector grantIDVector = addGrantInfoFromUserItemID(userItemID, resultMessage, con);
            addGrantPermissionInfoFromGrantIDVector(grantIDVector, resultMessage, con);
            // Null when the user holds no grants, which writes a false device flag. Otherwise
            // addDeviceItemInfo appends the extra type 14 devices to this same field vector.
            addDeviceItemInfo(deviceItemIDVectorFromGrant, resultMessage, con);
            // If the device section was empty, nodeIDVectorFromDevice is still null and a false
            // node flag is written.
            addNodeInfo(nodeIDVectorFromDevice, resultMessage, con);
            // also send the grants and permissions on the devices the user administers
            grantIDVector = addGrantInfoFromUserItemIDAdministrative(userItemID, resultMessage, con);
            addGrantPermissionInfoFromGrantIDVector(grantIDVector, resultMessage, con);

            // The trailing user section is written only when a node section with rows was written
            // earlier in this builder. Otherwise the message goes straight to the note section,
            // with no flag for the user section.
            if (ownerIDVectorFromNode != null) {
                if (userItemIDVectorFromGrant != null)
                    userItemIDVectorFromGrant.addNonDuplicates(ownerIDVectorFromNode);
                else
                    userItemIDVectorFromGrant = ownerIDVectorFromNode;
                addUserItemInfo(userItemIDVectorFromGrant, resultMessage, con);
            }
            // Notes always come last, filtered by the status threshold.
            addNoteInfoFromUserItemID(userItemID, resultMessage, con);
            return true;
        } catch (Exception e) {
            logBigProblem(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()) + "- MessageMaker.getUserMessage Problem adding data: userID=" + userItemID + " " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks up one user by username and replies 10014. The query compares against the uppercased
     * form of the name. The reply is user ID, first name, last name, email, username, attributes
     * XML and status, with null strings sent as empty strings. When there is no row it is -1
     * alone. On any Throwable the resources are closed and the message is returned as built so
     * far, possibly with no parameters.
     */
    public static Message getUserInfoMessage(Message inputMsg) {

        String username = inputMsg.getParameterString(0);
        username = username.toUpperCase();
        Message msg = null;
        msg = lorlelin.service.b.MessageFactory.createOutputMessage(10014L);

        // now retrieve info from db
        String queryStr = "select useritemid, firstname, lastname, email, username, attributesxml, status from useritem where username=?";
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = lorlelin.db.connection.ConnectionPools.getConnection();
            ps = con.prepareStatement(queryStr);
            ps.setString(1, username);
            rs = ps.executeQuery();
            if (rs.next()) {
                msg.addParameterInt(rs.getInt(1));
                msg.addParameterString(getNonNullString(rs, 2));
                msg.addParameterString(getNonNullString(rs, 3));
                msg.addParameterString(getNonNullString(rs, 4));
                msg.addParameterString(getNonNullString(rs, 5));
                msg.addParameterString(getNonNullString(rs, 6));
                msg.addParameterInt(rs.getInt(7));
            } else
                msg.addParameterInt(-1);
            rs.close();
            rs = null;
            ps.close();
            ps = null;
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
        } catch (Throwable t) {
            lorlelin.db.connection.ConnectionPools.closeAndCatch(rs, ps, con);
        }
        return msg;
    }

    /**
     * Node path's device section: every device whose NodeID equals the given node, with no type 14
     * expansion.
     */
    protected IntVector addDeviceItemInfoFromNode(int nodeID, Message resultMessage, Connection con) throws SQLException {
        return addDeviceItemInfo("where NodeID=" + nodeID, resultMessage, con);
    }

    // this method also takes care of building nodeIDVectorFromDevice
    // also, devices of type 14 on the same nodes as the given devices
    // are added to this message
    protected IntVector addDeviceItemInfo(IntVector deviceItemIDVector, Message resultMessage, Connection con) throws SQLException {
        if (deviceItemIDVector == null || deviceItemIDVector.size() == 0) {
            resultMessage.addParameterBoolean(false);
            return null;
        }

        // find the type 14 devices that share a node with the given devices
        String deviceItemSetStr = "(" + IntVector.getCSV(deviceItemIDVector.getArray()) + ")";
        // Self-join where A ranges over type 14 devices and B over the given devices, yielding A
        // for each pair on the same node. Example: given {5}, device 5 on node 3 and type 14
        // device 9 on node 3 return 9. A given type 14 device also matches itself, and several
        // given devices on one node return the same A repeatedly.
        int[] indirectDeviceItemIDs = CommonDBMethods.getIntArrayQuery("select A.deviceItemID from DeviceItem A, DeviceItem B where A.deviceType = 14 and A.NodeID=B.NodeID AND B.DeviceItemID in " + deviceItemSetStr, con);
        // Merges into the caller's vector, which in the user path is deviceItemIDVectorFromGrant
        // itself.
        deviceItemIDVector.addNonDuplicates(indirectDeviceItemIDs);
        // The CSV is rebuilt so the final query also covers the added devices.
        deviceItemSetStr = "(" + IntVector.getCSV(deviceItemIDVector.getArray()) + ")";

        return addDeviceItemInfo("where DeviceItemID in " + deviceItemSetStr, resultMessage, con);

    }

    // this method also takes care of building nodeIDVectorFromDevice
    protected IntVector addDeviceItemInfo(String whereClause, Message resultMessage, Connection con) throws SQLException {

        // Construct all the valuesVectors, 1 for each column in the table
        IntVector deviceItemIDVector = new IntVector();
        IntVector deviceTypeVector = new IntVector();
        IntVector nodeID = new IntVector();
        StringVector nameVector = new StringVector();
        StringVector descriptionVector = new StringVector();
        IntVector flagsVector = new IntVector();
        StringVector propertiesVector = new StringVector();
        String sqlStr = "select DeviceItemID, DeviceType, NodeID, Name, Description, flags, Properties from DeviceItem " + whereClause;

        PreparedStatement ps = con.prepareStatement(sqlStr);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            deviceItemIDVector.add(rs.getInt(1));
            deviceTypeVector.add(rs.getInt(2));
            nodeID.add(rs.getInt(3));
            nameVector.add(getNonNullString(rs, 4));
            descriptionVector.add(getNonNullString(rs, 5));
            flagsVector.add(rs.getInt(6));
            propertiesVector.add(getNonNullString(rs, 7));
        }
        rs.close();
        rs = null;
        ps.close();
        ps = null;
        if (deviceItemIDVector.size() == 0) {
            resultMessage.addParameterBoolean(false);
            return null;
        } else {
            // information is available so we add it to the resultMessage
            resultMessage.addParameterBoolean(true);
            resultMessage.addParameterIntArray(deviceItemIDVector.getArray());
            resultMessage.addParameterIntArray(deviceTypeVector.getArray());
            resultMessage.addParameterIntArray(nodeID.getArray());
            resultMessage.addParameterStringArray(nameVector.getArray());
            resultMessage.addParameterStringArray(descriptionVector.getArray());
            resultMessage.addParameterIntArray(flagsVector.getArray());
            resultMessage.addParameterStringArray(propertiesVector.getArray());
            // The node column reduced through getUniqueSubset feeds the user path's node section.
            nodeIDVectorFromDevice = nodeID.getUniqueSubset();
        }
        return deviceItemIDVector;
    }

    /**
     * Node section for a single node ID.
     */
    protected IntVector addNodeInfo(int nodeID, Message resultMessage, Connection con) throws SQLException {
        return addNodeInfo("where NodeID=" + nodeID, resultMessage, con);
    }

    // this method also takes care of building ownerIDVectorFromNode
    protected IntVector addNodeInfo(IntVector nodeIDVector, Message resultMessage, Connection con) throws SQLException {
        if (nodeIDVector == null || nodeIDVector.size() == 0) {
            resultMessage.addParameterBoolean(false);
            return null;
        } else
            return addNodeInfo("where NodeID in (" + IntVector.getCSV(nodeIDVector.getArray()) + ")", resultMessage, con);

    }

    /**
     * Node section: a flag, then arrays of ID, version, name, description, owner, connection ID,
     * auth code and flags in row order. The clause must start with "where". The method returns the
     * node IDs, or null when none are found.
     */
    protected IntVector addNodeInfo(String whereClause, Message resultMessage, Connection con) throws SQLException {

        //Construct all the valuesVectors, 1 for each column in the table
        IntVector nodeIDVector = new IntVector();
        IntVector versionNumberVector = new IntVector();
        StringVector nameVector = new StringVector();
        StringVector descriptionVector = new StringVector();
        IntVector ownerIDVector = new IntVector();
        IntVector connectionIDVector = new IntVector();
        IntVector authCodeVector = new IntVector();
        IntVector flagsVector = new IntVector();
        String sqlStr = "select NodeID, VersionNumber, Name, Description, OwnerID, ConnectionID, AuthCode, Flags from Node " + whereClause;

        PreparedStatement ps = con.prepareStatement(sqlStr);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            nodeIDVector.add(rs.getInt(1));
            versionNumberVector.add(rs.getInt(2));
            nameVector.add(getNonNullString(rs, 3));
            descriptionVector.add(getNonNullString(rs, 4));
            ownerIDVector.add(rs.getInt(5));
            connectionIDVector.add(rs.getInt(6));
            authCodeVector.add(rs.getInt(7));
            flagsVector.add(rs.getInt(8));
        }
        rs.close();
        rs = null;
        ps.close();
        ps = null;
        if (nodeIDVector.size() == 0) {
            resultMessage.addParameterBoolean(false);
            return null;
        } else {
            // information is available so we add it to the resultMessage
            resultMessage.addParameterBoolean(true);
            resultMessage.addParameterIntArray(nodeIDVector.getArray());
            resultMessage.addParameterIntArray(versionNumberVector.getArray());
            resultMessage.addParameterStringArray(nameVector.getArray());
            resultMessage.addParameterStringArray(descriptionVector.getArray());
            resultMessage.addParameterIntArray(ownerIDVector.getArray());
            resultMessage.addParameterIntArray(connectionIDVector.getArray());
            resultMessage.addParameterIntArray(authCodeVector.getArray());
            resultMessage.addParameterIntArray(flagsVector.getArray());
            // Keeps the raw owner column for the user path's trailing user section.
            ownerIDVectorFromNode = ownerIDVector;
        }
        return nodeIDVector;
    }

    /**
     * User section for one user ID.
     */
    protected IntVector addUserItemInfo(int userItemID, Message resultMessage, Connection con) throws SQLException {
        return addUserItemInfo("where userItemID=" + userItemID, resultMessage, con);
    }

    /**
     * Null or empty input writes a false flag without querying.
     */
    protected IntVector addUserItemInfo(IntVector userItemIDVector, Message resultMessage, Connection con) throws SQLException {
        if (userItemIDVector == null || userItemIDVector.size() == 0) {
            resultMessage.addParameterBoolean(false);
            return null;
        } else
            return addUserItemInfo("where userItemID in (" + IntVector.getCSV(userItemIDVector.getArray()) + ")", resultMessage, con);

    }

    /**
     * User section with fourteen parallel arrays in the select-list order: ID, username, version,
     * can ID, connection ID, first and last name, email, csName, port, auth code, key ID,
     * attributes XML and status. An empty result writes only a false flag and returns null.
     */
    protected IntVector addUserItemInfo(String whereClause, Message resultMessage, Connection con) throws SQLException {

        //Construct all the valuesVectors, 1 for each column in the table
        IntVector userItemIDVector = new IntVector();
        StringVector usernameVector = new StringVector();
        IntVector versionNumberVector = new IntVector();
        IntVector canIDVector = new IntVector();
        IntVector connectionIDVector = new IntVector();
        StringVector firstNameVector = new StringVector();
        StringVector lastNameVector = new StringVector();
        StringVector emailVector = new StringVector();
        StringVector csNameVector = new StringVector();
        IntVector portVector = new IntVector();
        IntVector authCodeVector = new IntVector();
        IntVector keyIDVector = new IntVector();
        StringVector attributesXmlVector = new StringVector();
        IntVector statusVector = new IntVector();
        String sqlStr = "select UserItemID, Username, VersionNumber, CanID, ConnectionID, FirstName, LastName, email, csName, Port, AuthCode, KeyID, attributesXml, status from UserItem " + whereClause;

        PreparedStatement ps = con.prepareStatement(sqlStr);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            userItemIDVector.add(rs.getInt(1));
            usernameVector.add(rs.getString(2));
            versionNumberVector.add(rs.getInt(3));
            canIDVector.add(rs.getInt(4));
            connectionIDVector.add(rs.getInt(5));
            firstNameVector.add(getNonNullString(rs, 6));
            lastNameVector.add(getNonNullString(rs, 7));
            emailVector.add(getNonNullString(rs, 8));
            csNameVector.add(getNonNullString(rs, 9));
            portVector.add(rs.getInt(10));
            authCodeVector.add(rs.getInt(11));
            keyIDVector.add(rs.getInt(12));
            attributesXmlVector.add(getNonNullString(rs, 13));
            statusVector.add(rs.getInt(14));
        }
        rs.close();
        rs = null;
        ps.close();
        ps = null;
        if (userItemIDVector.size() == 0) {
            resultMessage.addParameterBoolean(false);
            return null;
        } else {
            // information is available so we add it to the resultMessage
            resultMessage.addParameterBoolean(true);
            resultMessage.addParameterIntArray(userItemIDVector.getArray());
            resultMessage.addParameterStringArray(usernameVector.getArray());
            resultMessage.addParameterIntArray(versionNumberVector.getArray());
            resultMessage.addParameterIntArray(canIDVector.getArray());
            resultMessage.addParameterIntArray(connectionIDVector.getArray());
            resultMessage.addParameterStringArray(firstNameVector.getArray());
            resultMessage.addParameterStringArray(lastNameVector.getArray());
            resultMessage.addParameterStringArray(emailVector.getArray());
            resultMessage.addParameterStringArray(csNameVector.getArray());
            resultMessage.addParameterIntArray(portVector.getArray());
            resultMessage.addParameterIntArray(authCodeVector.getArray());
            resultMessage.addParameterIntArray(keyIDVector.getArray());
            resultMessage.addParameterStringArray(attributesXmlVector.getArray());
            resultMessage.addParameterIntArray(statusVector.getArray());
        }
        return userItemIDVector;
    }

    /**
     * Collects the device IDs of the user's grants that carry any permission with PermissionCode
     * at most 1, and writes nothing to the message. A device appears once per matching permission
     * row, so duplicates are possible; the later IN clause tolerates them.
     */
    private IntVector getAdministrativeDevices(int userItemID, Connection con) throws SQLException {
        // find all devices that the user has admin privileges on...
        IntVector deviceIDVector = new IntVector(10, 10);
        String sqlStr = "select deviceItemID from GrantItem g, GrantPermission gp where gp.PermissionCode <=1" +
                            " AND gp.GrantItemID = g.GrantItemID" + " AND g.UserItemID = ?";
        PreparedStatement ps = con.prepareStatement(sqlStr);
        ps.setInt(1, userItemID);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            deviceIDVector.add(rs.getInt(1));
        }
        rs.close();
        rs = null;
        ps.close();
        ps = null;
        return deviceIDVector;
    }

    /**
     * Grant section for every grant on the devices the user administers, other users' grants
     * included. With no such devices, a false flag results from the -1 clause.
     */
    protected IntVector addGrantInfoFromUserItemIDAdministrative(int userItemID, Message resultMessage, Connection con) throws SQLException {

        IntVector deviceItemIDVector = getAdministrativeDevices(userItemID, con);
        return addGrantInfoFromDeviceItemIDVector(deviceItemIDVector, resultMessage, con);
    }

    // this method also takes care of building deviceItemIDVectorFromGrant
    protected IntVector addGrantInfoFromDeviceItemIDVector(IntVector deviceItemIDVector, Message resultMessage, Connection con) throws SQLException {

        // Null or empty input uses DeviceItemID = -1, so the query stays valid SQL instead of an
        // empty IN (), and the section's flag is still written.
        String whereClause;
        if (deviceItemIDVector == null || deviceItemIDVector.size() == 0)
            whereClause = "where DeviceItemID = -1";
        else
            whereClause = "where DeviceItemID in (" + IntVector.getCSV(deviceItemIDVector.getArray()) + ")";

        return addGrantInfo(whereClause, resultMessage, con);
    }

    /**
     * Grant section for the grants held by one user.
     */
    protected IntVector addGrantInfoFromUserItemID(int userItemID, Message resultMessage, Connection con) throws SQLException {

        return addGrantInfo("where UserItemID = " + userItemID, resultMessage, con);
    }

    // this method also takes care of building deviceItemIDVectorFromGrant
    // and userItemIDVectorFromGrant
    protected IntVector addGrantInfo(String whereClause, Message resultMessage, Connection con) throws SQLException {

        //Construct all the valuesVectors, 1 for each column in the table
        IntVector grantIDVector = new IntVector();
        IntVector userItemIDVector = new IntVector();
        IntVector deviceIDVector = new IntVector();
        StringVector attributesXmlVector = new StringVector();
        IntVector statusVector = new IntVector();
        String sqlStr = "select GrantItemID, UserItemID, DeviceItemID, attributesXml, status from GrantItem " + whereClause;

        PreparedStatement ps = con.prepareStatement(sqlStr);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            grantIDVector.add(rs.getInt(1));
            userItemIDVector.add(rs.getInt(2));
            deviceIDVector.add(rs.getInt(3));
            attributesXmlVector.add(getNonNullString(rs, 4));
            statusVector.add(rs.getInt(5));
        }
        rs.close();
        rs = null;
        ps.close();
        ps = null;
        if (grantIDVector.size() == 0) {
            resultMessage.addParameterBoolean(false);
            return null;
        }
        else {
            // information is available so we add it to the resultMessage
            resultMessage.addParameterBoolean(true);
            resultMessage.addParameterIntArray(grantIDVector.getArray());
            resultMessage.addParameterIntArray(userItemIDVector.getArray());
            resultMessage.addParameterIntArray(deviceIDVector.getArray());
            resultMessage.addParameterStringArray(attributesXmlVector.getArray());
            resultMessage.addParameterIntArray(statusVector.getArray());
            deviceItemIDVectorFromGrant = deviceIDVector.getUniqueSubset();
            userItemIDVectorFromGrant = userItemIDVector.getUniqueSubset();
        }
        return grantIDVector;
    }

    // returns a vector of grantPermission id's
    protected IntVector addGrantPermissionInfoFromGrantIDVector(IntVector grantIDVector, Message resultMessage, Connection con) throws SQLException {
        // Same -1 pattern as the device variant, keeping the clause valid when there are no
        // grants.
        String whereClause;
        if (grantIDVector == null || grantIDVector.size() == 0)
            whereClause = "where GrantItemID=-1";
        else
            whereClause = "where GrantItemID in (" + IntVector.getCSV(grantIDVector.getArray()) + ")";

        return addGrantPermissionInfo(whereClause, resultMessage, con);
    }

    // returns a vector of grantPermission id's
    protected IntVector addGrantPermissionInfo(String whereClause, Message resultMessage, Connection con) throws SQLException {

        //Construct all the valuesVectors, 1 for each column in the table
        IntVector grantPermissionIDVector = new IntVector();
        IntVector grantIDVector = new IntVector();
        IntVector permissionCodeVector = new IntVector();
        String sqlStr = "select GrantPermissionID, GrantItemID, PermissionCode from GrantPermission " + whereClause;

        PreparedStatement ps = con.prepareStatement(sqlStr);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            grantPermissionIDVector.add(rs.getInt(1));
            grantIDVector.add(rs.getInt(2));
            permissionCodeVector.add(rs.getInt(3));
        }
        rs.close();
        rs = null;
        ps.close();
        ps = null;
        if (grantPermissionIDVector.size() == 0) {
            resultMessage.addParameterBoolean(false);
            return null;
        } else {
            // information is available so we add it to the resultMessage
            resultMessage.addParameterBoolean(true);
            resultMessage.addParameterIntArray(grantPermissionIDVector.getArray());
            resultMessage.addParameterIntArray(grantIDVector.getArray());
            resultMessage.addParameterIntArray(permissionCodeVector.getArray());
        }
        return grantPermissionIDVector;
    }

    /**
     * Only notes of this user with status below 1500 are sent; notes at or above it are left out.
     */
    protected IntVector addNoteInfoFromUserItemID(int userItemID, Message resultMessage, Connection con) throws SQLException {
        int statusThreshold = 1500;
        return addNoteInfo("where UserItemID = " + userItemID + " AND status<" + statusThreshold, resultMessage, con);
    }

    /**
     * Note section: nine parallel arrays, with creation time read and sent as long values. An
     * empty result writes only a false flag.
     */
    protected IntVector addNoteInfo(String whereClause, Message resultMessage, Connection con) throws SQLException {

        //Construct all the valuesVectors, 1 for each column in the table
        IntVector noteIDVector = new IntVector();
        IntVector userItemIDVector = new IntVector();
        lorlelin.util.b.LongVector creationTimeVector = new lorlelin.util.b.LongVector();
        IntVector noteTypeVector = new IntVector();
        IntVector priorityVector = new IntVector();
        StringVector bodyHtmlVector = new StringVector();
        StringVector attributesXmlVector = new StringVector();
        IntVector statusVector = new IntVector();
        IntVector parentIDVector = new IntVector();
        String sqlStr = "select NoteID, UserItemID, CreationTime, NoteType, Priority, BodyHtml, attributesXml, Status, ParentNoteID from Note " + whereClause;

        PreparedStatement ps = con.prepareStatement(sqlStr);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            noteIDVector.add(rs.getInt(1));
            userItemIDVector.add(rs.getInt(2));
            creationTimeVector.add(rs.getLong(3));
            noteTypeVector.add(rs.getInt(4));
            priorityVector.add(rs.getInt(5));
            bodyHtmlVector.add(getNonNullString(rs, 6));
            attributesXmlVector.add(getNonNullString(rs, 7));
            statusVector.add(rs.getInt(8));
            parentIDVector.add(rs.getInt(9));
        }
        rs.close();
        rs = null;
        ps.close();
        ps = null;
        if (noteIDVector.size() == 0) {
            resultMessage.addParameterBoolean(false);
            return null;
        } else {
            // information is available so we add it to the resultMessage
            resultMessage.addParameterBoolean(true);
            resultMessage.addParameterIntArray(noteIDVector.getArray());
            resultMessage.addParameterIntArray(userItemIDVector.getArray());
            resultMessage.addParameterLongArray(creationTimeVector.getArray());
            resultMessage.addParameterIntArray(noteTypeVector.getArray());
            resultMessage.addParameterIntArray(priorityVector.getArray());
            resultMessage.addParameterStringArray(bodyHtmlVector.getArray());
            resultMessage.addParameterStringArray(attributesXmlVector.getArray());
            resultMessage.addParameterIntArray(statusVector.getArray());
            resultMessage.addParameterIntArray(parentIDVector.getArray());
        }
        return noteIDVector;
    }

    /**
     * Maps a null column to "", so string arrays filled through it never hold null and the reader
     * can use each entry directly.
     */
    public static String getNonNullString(ResultSet rs, int colIndex) throws SQLException {
        String s = rs.getString(colIndex);
        if (s != null)
            return s;
        else
            return "";
    }

    /**
     * Resends the verification email and replies 10025 with a success flag and an address. Success
     * is set when the credentials resolve to a positive user ID whose email is not yet verified.
     * It is set even when sending throws; that exception is printed to both standard error and
     * standard output.
     */
    public static Message resendEmailVerification(Message inMsg) {

        String email = inMsg.getParameterString(0);
        String password = inMsg.getParameterString(1);
        boolean success = false;


        int userItemID = UserItemQueries.getUserItemID(email, password);
        if (userItemID > 0 && !UserItemQueries.isEmailAddressVerified(userItemID)) {
            // resend the verification message
            IntVector userItemIDs = new IntVector();
            userItemIDs.add(userItemID);
            // Sends event-driven message type 9 to a list holding just this one user.
            try { MessageManager.sendEventDrivenMessages(9, userItemIDs); }
            catch (Exception e) {
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                System.out.println("==== Oops, resend Verification emails throws an Exception: " + sw.toString());
            }

            success = true;
        }
        Message outMsg = lorlelin.service.b.MessageFactory.createOutputMessage(10025L);
        outMsg.addParameterBoolean(success);
        // When not successful, the literal "failed" is sent in place of an address.
        String emailAddr = "failed";
        if (success) {
            // Prefers the unverified address and falls back to the current address when that is
            // null or empty.
            emailAddr = UserItemQueries.getUnverifiedEmail(userItemID);
            if (emailAddr == null || emailAddr.length() == 0)
                emailAddr = UserItemQueries.getEmail(userItemID);
        }
        outMsg.addParameterString(emailAddr);
        return outMsg;
    }

    /**
     * Login reply 10001 carries the user ID, the email-verified flag, and the email or "".
     */
    public static Message authenticateUser(Message inMsg) {

        String username = inMsg.getParameterString(0);
        String password = inMsg.getParameterString(1);
        int userID = UserItemQueries.getUserItemID(username, password);
        String emailAddress = null;
        boolean emailVerified = false;
        // Any result other than -4, other negative values included, goes on to the email lookups
        // and a login request record. For -4 the reply is -4, false, "".
        if (userID != -4) {
            boolean blockUser = false; // email verification is not required
            emailAddress = UserItemQueries.getEmail(userID);
            emailVerified = UserItemQueries.isEmailAddressVerified(userID);
            if (blockUser) {
                if (!emailVerified) {
                    lorlelin.webTop.server.UserRequests.updateUserRequest("PRIRITIA_LOGIN_BLOCKED", userID);
                    userID = -6; // special code
                } else
                    lorlelin.webTop.server.UserRequests.updateUserRequest("PRIRITIA_LOGIN", userID);
            } else
                lorlelin.webTop.server.UserRequests.updateUserRequest("PRIRITIA_LOGIN", userID);
        }
        Message outMsg = lorlelin.service.b.MessageFactory.createOutputMessage(10001L);
        outMsg.addParameterInt(userID);
        outMsg.addParameterBoolean(emailVerified);
        outMsg.addParameterString((emailAddress == null) ? "" : emailAddress);
        return outMsg;
    }

    /**
     * Gets or creates a connection record for the client's node, user and can, then returns that
     * connection's can and server details. Reply 10017 holds can ID, auth code, key ID, server IP,
     * port and connection ID. When getOrCreateConnection returns -1 or the lookup throws, an
     * exception message with code 10017 is returned instead.
     */
    public static Message getSecondaryConnection(long globalID, Message inMsg) {

        // client provides us with the following:
        // nodeID that the client belongs to
        // canID of the device provided by client
        // userItemID of the user using that node
        int cNodeID = inMsg.getParameterInt(0);
        int dCanID = inMsg.getParameterInt(1);
        int cUserID = inMsg.getParameterInt(2);

        int connectionID = DatabaseAction.getOrCreateConnection(cNodeID, cUserID, dCanID, globalID);
        if (connectionID == -1)
            return lorlelin.service.b.MessageFactory.createExceptionMessage(10017L);

        // lookup can info
        String queryStr = "select Can.canID, authcode, can.keyID, IPAddress, Port from can, connection, connectionserver " +
                "where can.canID=connection.canID AND connectionServer.connectionServerID = can.connectionserverID AND CONNECTIONID=?";
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int canID = -1;
        int authCode = -1;
        int keyID = -1;
        String csIPAddress = null;
        int csPort = -1;
        try {
            con = lorlelin.db.connection.ConnectionPools.getConnection();
            ps = con.prepareStatement(queryStr);
            ps.setInt(1, connectionID);
            rs = ps.executeQuery();
            // With no matching row, the defaults of -1 and a null IP address go into the reply
            // unchanged.
            if (rs.next()) {
                canID = rs.getInt(1);
                authCode = rs.getInt(2);
                keyID = rs.getInt(3);
                csIPAddress = rs.getString(4);
                csPort = rs.getInt(5);
            }
            rs.close();
            rs = null;
            ps.close();
            ps = null;
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
            con = null;
        } catch (Throwable t) {
            lorlelin.db.connection.ConnectionPools.closeAndCatch(rs, ps, con);
            return lorlelin.service.b.MessageFactory.createExceptionMessage(10017L);
        }

        Message outMsg = lorlelin.service.b.MessageFactory.createOutputMessage(10017L);
        outMsg.addParameterInt(canID);
        outMsg.addParameterInt(authCode);
        outMsg.addParameterInt(keyID);
        outMsg.addParameterString(csIPAddress);
        outMsg.addParameterInt(csPort);
        outMsg.addParameterInt(connectionID);

        return outMsg;
    }

    /**
     * Runs only readTest, which expects the two files that writeTest produces to exist already.
     */
    public static void main(String args[]) {
        readTest();
    }

    /**
     * Writes an IntVector holding 42 and an exception message with int parameter 42 to two files
     * using Java object serialization.
     */
    public static void writeTest() {
        try {
            IntVector x = new IntVector(5, 5);
            x.add(42);
            FileOutputStream fos = new FileOutputStream("c:\\testSerial.bin");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(x);
            fos.close();
            Message y = lorlelin.service.b.MessageFactory.createExceptionMessage(42L);
            y.addParameterInt(42);
            fos = new FileOutputStream("c:\\testSerial2.bin");
            oos = new ObjectOutputStream(fos);
            oos.writeObject(y);
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Reads the two objects back in the same order and casts them. It prints the vector's array
     * and the message's first int parameter, which is 42 when writeTest made the files. A missing
     * file or a cast failure is printed, not thrown.
     */
    public static void readTest() {
        try {
            FileInputStream fis = new FileInputStream("c:\\testSerial.bin");
            ObjectInputStream ois = new ObjectInputStream(fis);
            IntVector x = (IntVector) ois.readObject();
            fis.close();
            IntVector.displayArray(x.getArray());
            fis = new FileInputStream("c:\\testSerial2.bin");
            ois = new ObjectInputStream(fis);
            Message y = (Message) ois.readObject();
            fis.close();
            System.out.println("Got: " + y.getParameterInt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
