/*
 * Answers a client's update check with a binary reply: either the client's own version ID alone,
 * or the newest version ID, its name and the files to fetch. doGet reads the client's version,
 * priority, node and incremental flag, lowers the priority for beta nodes, syncs the node's stored
 * version, then picks a target version. When the target is newer it reads every file row above the
 * client's version, keeps one entry per destination using VersionUpdate.doDestinationsMatch, and
 * writes them in a fixed field order the client must read back in the same order.
 */
package lorlelin.webTop.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.io.ServletBinaryResponse;

/**
 * Gets the version info for the current device and determines if there are new updates
 */
public class VersionInfo3Prototype extends HttpServlet
{
    private static Log log = LogFactory.getLog(VersionInfo3Prototype.class);
    /**
     * Counts requests since the class was loaded; each request's value is passed to
     * VersionInfo2.isBetaUser as its request ID.
     */
    private static int versionRequestCount = 0;

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        doGet(req, res);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        versionRequestCount++;//Number of version requests handled by this servlet
        int versionRequestID = versionRequestCount;

        // Get info passed from client
        int clientVersionID = lorlelin.servlet.util.RequestParams.getParameterInt("currentVersionID", -1, req);
        int updatePriority = lorlelin.servlet.util.RequestParams.getParameterInt("updatePriority", 100, req);
        int nodeID = lorlelin.servlet.util.RequestParams.getParameterInt("nodeID", -1, req);
        // Incremental files are offered only when inc is exactly 1; a missing or any other value
        // turns them off.
        boolean allowIncremental = (lorlelin.servlet.util.RequestParams.getParameterInt("inc", -1, req)==1);

        boolean isBeta=false;
        if (nodeID!=-1)
    		isBeta=VersionInfo2.isBetaUser(nodeID, versionRequestID);
        // Versions are chosen with updatePriority >= this value, so a lower value admits more
        // versions: a beta client sending 100 becomes 25 and also sees versions marked 25 to 99.
        if (isBeta && updatePriority > 25)
        	updatePriority=25;

        boolean showOldVersion = VersionInfo2.showOldVersion(nodeID, updatePriority);
        int APPLICATION_ID = 1;

        int applicationID = lorlelin.servlet.util.RequestParams.getParameterInt("applicationID", APPLICATION_ID, req);
        // Missing, zero or negative applicationID all fall back to 1.
        if (applicationID<=0) {
        	applicationID = APPLICATION_ID;
        }

        //validate and update "versionInfoID" in nodeTB table if needed.
        boolean updateVersionNeeded = false;
        int nodeTBVersionID = -1;
        if (nodeID!=-1)
        {
        	nodeTBVersionID =UserItemQueries.getNodeVersionInfoID(nodeID);
            // The stored version is overwritten only when both the stored and reported IDs are
            // known (not -1) and differ; a client that omits currentVersionID never changes the
            // record.
            if (nodeTBVersionID!=-1 && clientVersionID!=-1 && nodeTBVersionID != clientVersionID)
            	updateVersionNeeded = true;
            if (updateVersionNeeded) {
            	DatabaseAction.updateVersionInfoID(nodeID, clientVersionID);
                System.out.println ("***versionInfoID info updated nodeID: " + nodeID + " versionInfoID: " + clientVersionID);
            }
        }
        //Version Update Log info
        System.out.println("VERSION UPDATE: priority= " + updatePriority + " currentVersion= " + clientVersionID + " nodeID= " + nodeID + " appID= " + applicationID);

        int newestVersionID = -1;
        // Keeping a node on its old version makes the target equal to the client's own ID, which
        // sends the reply through the echo branch below unless that ID is -1.
        if (showOldVersion)
        {
        	newestVersionID = clientVersionID;
            System.out.println("Show old version: " + newestVersionID);
        }
        else
        {
            // Find latest versionID that has an update applicable to this update priority.
            newestVersionID = PreparedStatements.getInt(
                    "select max(versionInfoID) from versionInfo where updatePriority>=? and applicationID=?",
                    updatePriority, applicationID, 999);

            //Version Update Log info
            System.out.println("Show current version: " + newestVersionID);
        }

        //Version Update Log info
        System.out.println("  NEWEST: " + newestVersionID);
        // A non-positive target is raised to 999; for example a showOldVersion client without
        // currentVersionID reaches here with -1, becomes 999 and takes the full update branch.
        if (newestVersionID <= 0)
        {
            newestVersionID = 999;
        }

        // Echo reply: only the client's ID written back as one int, with no name or file list.
        if (newestVersionID <= clientVersionID)
        {
            // return same versionInfoID as sent in
            ServletBinaryResponse servletDataStream = new ServletBinaryResponse(res);
            DataOutputStream dataOut = servletDataStream.getDataOutputStream();
            dataOut.writeInt(clientVersionID);
            servletDataStream.close();
        } else {
            // newer version is available
            Connection con = null;
            PreparedStatement ps = null;
            ResultSet rset = null;
            try {
                con = ConnectionPools.getConnection();

                // Get latest version info
                String name = PreparedStatements.getString("" +
                        "select Name from VersionInfo where versionInfoID=?",
                        newestVersionID, "", con);

                //Version Update Log info
                System.out.println("  NAME: " + name);

                // Collect the list of fils to download
                Vector updates = new Vector(10, 10);
                // Rows come in ascending versionInfoID, limited to versions above the client's, at
                // or above its priority and for its application, so a later version's row for the
                // same destination replaces the earlier one below.
                String queryString = "select VersionInfo.versionInfoID, UpdateType, Filename, DownloadDir, DestRootDirType, destDirectory, size, hash, incVersionID" +
                                " from VersionUpdateInfo, VersionInfo" +
                                " where VersionInfo.versionInfoID=VersionUpdateInfo.versionInfoID AND VersionInfo.versionInfoID>?" +
                                " AND updatePriority>=? " +
                                " and applicationID=? order by versionInfoID";
                ps=con.prepareStatement(queryString);
                ps.setInt(1, clientVersionID);
                ps.setInt(2, updatePriority);
                ps.setInt(3, applicationID);
                rset = ps.executeQuery();

                VersionUpdate newUpdate;
                VersionUpdate currentUpdate;
                int matchedUpdateIndex = -1;

                while (rset.next())
                {
                    int updateType = rset.getInt(2);
                    String filename = rset.getString(3);
                    String downloadDir = rset.getString(4);
                    int destRootDirType = rset.getInt(5);
                    String destDir = rset.getString(6);
                    int size = rset.getInt(7);
                    int hash = rset.getInt(8);
                    int incVersionID = rset.getInt(9);
                    // Null filename and destDir become empty strings so doDestinationsMatch can
                    // call equals and writeUTF never gets null.
                    if (filename==null)
                    	filename = "";
                    if (destDir==null)
                    	destDir = "";

                    // Incremental only when allowed and the client already has at least the base
                    // version: with incVersionID 40 a client on 42 gets true and one on 38 gets
                    // false; incVersionID of 0 or less never qualifies.
                    boolean isIncremental = allowIncremental && (incVersionID>0 && clientVersionID>=incVersionID);

                    // Create new Update object
                    newUpdate = new VersionUpdate(updateType, filename, downloadDir,
                        destRootDirType, destDir, size, hash, isIncremental);

                    // See if there is already a item in the vector that may match new update
                    matchedUpdateIndex = -1;
                    // Linear search for an earlier entry with the same destination; a replacement
                    // keeps that entry's position in the list but carries the newer row's data.
                    for (int i=0; i<updates.size(); i++)
                    {
                        currentUpdate = (VersionUpdate) updates.elementAt(i);
                        if (newUpdate.doDestinationsMatch(currentUpdate))
                        {
                            // There is already an update for this file!!!!
                            matchedUpdateIndex = i;
                            break;
                        }
                    }
                    if (matchedUpdateIndex==-1)
                    {
                        updates.addElement(newUpdate);
                    }
                    else
                    {
                        // Replace the previous update in the list
                       updates.setElementAt(newUpdate, matchedUpdateIndex);
                    }
                }
                rset.close();
                rset = null;
                ps.close();
                ps = null;
                // Each resource is nulled once closed so closeAndCatch in the catch block does not
                // close it again if writing the reply fails.
                ConnectionPools.closeConnection(con);
                con = null;

                // Return update info
                ServletBinaryResponse servletDataStream = new ServletBinaryResponse(res);
                DataOutputStream dataOut = servletDataStream.getDataOutputStream();
                dataOut.writeInt(newestVersionID);       //Version ID the node will receive the update
                dataOut.writeUTF(name);                  //Name of the version that the node will receive the update

                // Write the update array
                dataOut.writeInt(updates.size());            //Number of update files. This can be ZERO
                for (int i=0; i<updates.size(); i++)
                {
                    VersionUpdate updateInfo = (VersionUpdate) updates.elementAt(i);

                    // Per-file order: int type, UTF filename, UTF download URL, int root type, UTF
                    // destDir, int size, int hash, boolean incremental; any change must be matched
                    // in the client's reader.
                    dataOut.writeInt(updateInfo.updateType);
                    dataOut.writeUTF(updateInfo.filename);
                    // The row's DownloadDir is appended directly to the configured server URL with
                    // no separator added.
                    dataOut.writeUTF(lorlelin.summit.util.ServerConfig.getServerURL() + updateInfo.downloadDir);
                    dataOut.writeInt(updateInfo.destRootDirType);
                    dataOut.writeUTF(updateInfo.destDir);
                    dataOut.writeInt(updateInfo.size);
                    dataOut.writeInt(updateInfo.hash);
                    dataOut.writeBoolean(updateInfo.isIncremental);
                }
                servletDataStream.close();
        } catch (Throwable e) {
            // After a failure nothing more is written, so the client may get an empty or partly
            // written body.
            e.printStackTrace();
                ConnectionPools.closeAndCatch(rset, ps, con);
            }
        }
    }

    /**
     * One VersionUpdateInfo file row with the client-specific incremental flag already resolved;
     * it reads no servlet state.
     */
    class VersionUpdate
    {
        int updateType;
        String filename;
        String downloadDir;
        int destRootDirType;
        String destDir;
        int size;
        int hash;
        boolean isIncremental;

        public VersionUpdate(int updateType, String filename, String downloadDir,
                int destRootDirType, String destDir, int size, int hash, boolean isIncremental)
            {
                this.updateType = updateType;
                this.filename = filename;
                this.downloadDir = downloadDir;
                this.destRootDirType = destRootDirType;
                this.destDir = destDir;
                this.size = size;
                this.hash = hash;
                this.isIncremental = isIncremental;
            }

            /**
             * Same target when filename, root directory type and destination directory are equal;
             * type, size, hash and download directory are ignored, so the newer row wins even if
             * they differ.
             */
            public boolean doDestinationsMatch(VersionUpdate update)
            {
                return (filename.equals(update.filename) && destRootDirType==update.destRootDirType && destDir.equals(update.destDir));
            }
    }
}
