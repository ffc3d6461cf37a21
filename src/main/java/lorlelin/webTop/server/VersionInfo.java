/*
 * Answers a client's update check over a binary protocol. The client sends its currentVersionID,
 * and the servlet compares it with the highest versionInfoID recorded for application 1. A client
 * that is up to date gets back only its own ID as one int. Otherwise the servlet reads every file
 * action from newer versions in ascending version order and keeps only the last action for each
 * destination. It closes the database resources, then writes the latest ID, version name, download
 * URI, action count and four fields per action.
 */
package lorlelin.webTop.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.CommonDBMethods;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.io.ServletBinaryResponse;

public class VersionInfo extends HttpServlet {
  
    public void doPost( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {   doGet(request, response); }

    public void doGet( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {   lorlelin.servlet.util.RequestParams.getParameterInt("nodeID", -1, request);
      
        // A missing parameter gives -1, which is below any positive latest ID, so such a client is
        // sent the full update list.
        int currentVersionID =
            lorlelin.servlet.util.RequestParams.getParameterInt("currentVersionID", -1, request);
        // 999 is passed as the fallback value, and any result of zero or below is also replaced by
        // 999 on the next line.
        int latestVersionID = CommonDBMethods.getInt(
            "select max(versionInfoID) from versionInfo where applicationID=1", 999);
        if (latestVersionID <= 0) latestVersionID = 999;
        
        // When the client is current, the response is just the four bytes of the client's own ID
        // and no database connection is opened.
        if (latestVersionID <= currentVersionID)
        {   ServletBinaryResponse servletDataStream = new ServletBinaryResponse(response);
            DataOutputStream dataOut = servletDataStream.getDataOutputStream();
            dataOut.writeInt(currentVersionID);
            servletDataStream.close();
            return;
        }

        // Generate a listing of updates and instructions for versions newer
        // than the client's, then close the database connection before
        // writing information out.
        Connection con=null;
        PreparedStatement ps=null;
        ResultSet rset=null;
        try{  con = ConnectionPools.getConnection();
            
            String versionName          = PreparedStatements.getString(
                "select Name from VersionInfo where versionInfoID=?",
                latestVersionID, "", con);
            String downloadDir = PreparedStatements.getString(
                "select DownloadDir from VersionInfo where versionInfoID=?",
                latestVersionID, "", con);
            // The server URL and the download directory are joined with no separator added, so any
            // slash between them has to come from the stored values.
            String downloadURI = lorlelin.summit.util.ServerConfig.getServerURL() + downloadDir;
            // Ordering by versionInfoID ascending is what lets the merge loop below treat a later
            // row as replacing an earlier one.
            ps=con.prepareStatement("select VersionInfo.versionInfoID, "
                + "UpdateType, Filename, DestRootDirType, destDirectory from "
                + "VersionUpdateInfo, VersionInfo where "
                + "VersionUpdateInfo.VersionInfoID=VersionInfo.VersionInfoID "
                + "AND VersionInfo.versionInfoID>? "
                + " and applicationID=1"
                + " order by VersionInfo.versionInfoID");
            ps.setInt(1, currentVersionID);
            rset=ps.executeQuery(); 
            // We assume actions are ordered by versionInfoID, so that
            // later actions in the transmission overwrite earlier ones.
            Vector finalActions = new Vector(10, 10);
            while(rset.next()){
               int updateType = rset.getInt(2);
               String filename = rset.getString(3);
               int destRootDirType = rset.getInt(4);
               String destDirectory = rset.getString(5);
               // Nulls become empty strings because doDestinationsMatch calls equals on these
               // fields and DataOutputStream.writeUTF throws NullPointerException for null.
               if (filename == null) filename = "";
               if (destDirectory == null) destDirectory = "";
               VersionUpdate newStep = new VersionUpdate(updateType,
                           filename, destRootDirType, destDirectory);
               // The match is found by a linear search; a replaced step keeps its first position
               // in the list. For example, if version 5 and then version 7 both target file a.jar
               // in the same directory and root type, the list holds one entry whose values come
               // from version 7.
               int overwriteIndex = -1;
               for (int i = 0; i < finalActions.size(); ++i) {
                  VersionUpdate existingStep = (VersionUpdate)finalActions.elementAt(i);
                  if (newStep.doDestinationsMatch(existingStep)) {
                     overwriteIndex = i;
                     break;
                  }
               }
               if (overwriteIndex == -1) finalActions.addElement(newStep);
                  else finalActions.setElementAt(newStep, overwriteIndex);
            }
            
            // Fields are set to null after closing, so that a later SQLException passes nulls to
            // closeAndCatch instead of closing these resources a second time.
            rset.close(); rset = null;
            ps.close(); ps = null;
            ConnectionPools.closeConnection(con); con = null;

            ServletBinaryResponse servletDataStream = new ServletBinaryResponse(response);
            DataOutputStream dataOut = servletDataStream.getDataOutputStream();
            // The client has to read these values in exactly this order: int, UTF, UTF, int count,
            // then the count times int, UTF, int, UTF.
            dataOut.writeInt(latestVersionID);
            dataOut.writeUTF(versionName);
            dataOut.writeUTF(downloadURI);
            dataOut.writeInt(finalActions.size());
            for (int i = 0; i < finalActions.size(); ++i) {
               VersionUpdate updateInformation = (VersionUpdate)finalActions.elementAt(i);
               dataOut.writeInt(updateInformation.updateType);
               dataOut.writeUTF(updateInformation.filename);
               dataOut.writeInt(updateInformation.destRootDirType);
               dataOut.writeUTF(updateInformation.destDir);
            }
            servletDataStream.close();
        }
        catch(SQLException e){ ConnectionPools.closeAndCatch(rset, ps, con); e.printStackTrace(); }

    }
   
    /**
     * Holds one update row so that rows can be compared and merged before they are written.
     */
    class VersionUpdate {
       int updateType;            // kind of update to perform
       String filename;           // name of file to change
       int destRootDirType;       // code of the destination root directory
       String destDir;            // destination directory

       public VersionUpdate(int updateType, String filename,
                            int destRootDirType, String destDir) {
          this.updateType = updateType;
          this.filename = filename;
          this.destRootDirType = destRootDirType;
          this.destDir = destDir;
       }
       
       /**
        * updateType is not compared, so a later row with a different update type still replaces an
        * earlier row for the same file, root type and directory.
        */
       public boolean doDestinationsMatch(VersionUpdate vi2) {
          return this.filename.equals(vi2.filename) &&
             this.destRootDirType == vi2.destRootDirType &&
             this.destDir.equals(vi2.destDir);
       }
    }

}
