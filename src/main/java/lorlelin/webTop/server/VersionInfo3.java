/*
 * Answers update checks from a downloader client and logs reports that both download sites failed.
 * doGet classifies the caller's request frequency and resolves the application and a stop point.
 * It compares the reported version with cached data on latest public versions and beta nodes, then
 * streams a binary list of update files for the versions between the client's version and the
 * chosen newest one. Static caches are shared across requests and refreshed on time intervals:
 * beta node IDs, latest public version per application, node version IDs and per-subnet request
 * history. init schedules a task that purges the history together with ClientFrequency's map.
 */
package lorlelin.webTop.server;

import com.priritia.util.concurrent.WorkDistributor;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.client.databaseObject.UserStatus;

/**
 * One servlet instance serves all requests, so the state shared between requests lives in static
 * fields.
 */
public class VersionInfo3 extends HttpServlet {
	
	 /**
	  * Application IDs as sent in the applicationID parameter; a missing parameter falls back to
	  * DEFAULT_APPLICATION_ID, which equals the Windows client ID.
	  */
	 public static final int DEFAULT_APPLICATION_ID = 1;
	 public static final int APPLICATION_ID_WINDOWS_CLIENT = 1;
	 public static final int APPLICATION_ID_WINDOWS_PORTABLE = 10;
	 public static final int APPLICATION_ID_LINUX_NAS = 20;
	 
	 public static final  int AUTOUPDATE_MODULUS_FACTOR = 1;
	 
	 public static final int AUTOUPDATE_MODULUS_FACTOR_INTERNAL_QA = 2;
	 
	 /**
	  * Caches each node's last known versionInfoID, keyed by Integer nodeID, so
	  * updateVersionInfoID reads the database only when a node is uncached or reports a version
	  * different from the cached one.
	  */
	 public static ConcurrentHashMap NODE_VERSIONINFOID_MAP =  new ConcurrentHashMap();
	 public static final long MAX_ACCESS_INTERVAL = 5000;
	 public static final long CLEAR_MAP_INTERVAL = 300000;
	 
	 /**
	  * Results of ClientFrequency.isFrequentVisitsClient. PRIMARY is logged as normal traffic,
	  * SECONDARY as over the primary limit but still served, and NO_UPDATE_REQUIRED ends the
	  * request with a no-update answer. Any other value is logged as an already updated client and
	  * served normally.
	  */
	 public static final int REQUIRE_UPDATE_PRIMARY=0;
	 public static final int REQUIRE_UPDATE_SECONDARY = 1;
	 public static final int NO_UPDATE_REQUIRED = 2;
	 public static final long BACKUP_LOCATION_RATE_THRESHOLD = 3;
	 public static final long NO_LOCATION_RATE_THRESHOLD = 7;

	    private static Log log = LogFactory.getLog(VersionInfo2.class);

	    private static final Map mostRecentNodeUpdates = new ConcurrentHashMap(102400);

	    // a client reports that it could download the update from neither download site
	    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
		{
			// Concatenates every line of the body; readLine strips line terminators, so a
			// multi-line body is joined without separators. Each pass appends the previous line
			// before reading the next, so the starting empty string adds nothing and the final
			// null is never appended.
			BufferedReader in = new BufferedReader(new InputStreamReader(req.getInputStream()));
			String encodedString = "";
			String tempString = "";
			do {
				encodedString += tempString;
				tempString = in.readLine();
			} while (tempString != null);
			in.close();

			// The body is decoded before matching, so the pattern's literal text is compared
			// against plain text and the four {n} fields come back as strings in order.
			String decodedString = URLDecoder.decode(encodedString, "UTF-8");
			MessageFormat messageFormatter = new MessageFormat("messageType=UpdateFailed&currentVersionID={0}&nodeID={1}&updatePriority={2}&applicationID={3}");
			try
			{
				// parse throws ParseException when the literal parts of the pattern do not match,
				// which leads to the 400 answer below.
				Object[] responses = messageFormatter.parse(decodedString);
				if (responses.length == 4)
				{
					StringBuffer sbuf = new StringBuffer();
					sbuf.append("\n**********************\n");
					sbuf.append("A client failed to download from both the primary and the secondary servers\n");
					sbuf.append("Details:");
					sbuf.append("\nCurrent Version ID: " + responses[0]);
					sbuf.append("\nNode ID: " + responses[1]);
					sbuf.append("\nUpdate Priority: " + responses[2]);
					sbuf.append("\nApplication ID: " + responses[3]);
					sbuf.append("\n**********************\n");
					log.error(sbuf.toString());
				}
				res.sendError(200);
			}
			catch (ParseException pe)
			{
				res.sendError(400);
				log.error("Error in parsing the error from client", pe);
			}
		}

	    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

	    	// used for geberating a assending order ID for the versionRequests
	    	versionRequestCount++;
	    	final int versionRequestID = versionRequestCount;

	        // Must be a request from the webtop downloader...
	        int currentVersionInfoID = RequestParams.getParameterInt("currentVersionID", -1, req);

	        // 100 marks a public request and is the default; lower values widen both SQL queries,
	        // which select versions with updatePriority at or above this value.
	        int updatePriority = RequestParams.getParameterInt("updatePriority", 100, req);

	        // -1 means no node: isBetaNode then returns false and updateVersionInfoID does
	        // nothing.
	        int nodeID = RequestParams.getParameterInt("nodeID", -1, req);

	        // supports versions for different devices
	        int applicationID = RequestParams.getParameterInt("applicationID", DEFAULT_APPLICATION_ID, req);

            // The classification selects the log level below and may end the request early.
            int downloadLocationFlag = ClientFrequency.isFrequentVisitsClient(req);

			String clientInfo = "";
    		String clientID = ClientFrequency.getClientID(req);
    		// A client with no traffic record has no holder, so the getters throw and the catch
    		// reports zero count and frequency; these values only feed the log line.
    		ClientFrequency.ClientHolder holder = (ClientFrequency.ClientHolder)ClientFrequency.CLIENT_ID_MAP.get(clientID);
    		int frequency = 0;
    		int holderCount = 0;
    		try {
    			holderCount = holder.getM_count();
    			frequency = holder.getM_frequency();
    		} catch (Exception e) {
    			// no traffic record for this client
    			holderCount = 0;
    			frequency = 0;
    		}
    		clientInfo = clientID + " : " + holderCount + " : " + frequency + " : " + currentVersionInfoID;

    		if (downloadLocationFlag == NO_UPDATE_REQUIRED) {
    			log.error("exceeded secondary traffic request count. " + clientInfo);
    			sendNoUpdateResponse(currentVersionInfoID, res);
    			return;
    		}
    		if (downloadLocationFlag == REQUIRE_UPDATE_SECONDARY) {
    			log.error("exceeded primary traffic request count. " + clientInfo);
    		} else if (downloadLocationFlag == REQUIRE_UPDATE_PRIMARY) {
    			log.debug("normal traffic request. " + clientInfo);
    		} else {
    			log.debug("user already updated " + clientInfo);
    		}

            // Non-positive IDs, including an explicitly sent negative value, are treated as the
            // Windows client.
            if(applicationID <= 0) {
            	applicationID = APPLICATION_ID_WINDOWS_CLIENT;
            }

	        // public windows client requests are served the versions of application 3
	        if(applicationID == APPLICATION_ID_WINDOWS_CLIENT && updatePriority == 100) {
    			// Example: a request with no applicationID and no updatePriority becomes
    			// application 1 with priority 100 and is then served application 3's versions,
    			// while a Windows client sending a lower priority stays on application 1.
    			applicationID = 3;
    		}

    		// Caps the versions this request may receive; applications without a stop ladder get
    		// NO_STOP_POINT.
    		int geoStopPoint = getStopPoint(applicationID, currentVersionInfoID);
    	 	
    	    int endPoint = VersionInfo3.getLatestPublicVersionInfoID(applicationID);
    		
			boolean isBetaNode = false;
	    	isBetaNode = VersionInfo3.isBetaNode(nodeID);

	    	// Runs before any early return, so even a no-update answer brings the node's stored
	    	// version in line with the reported one.
	    	VersionInfo3.updateVersionInfoID(nodeID,  currentVersionInfoID); 
			
	        // Public, non-beta clients at or past the latest public version get the no-update
	        // answer without querying the version tables; endPoint is not limited by the stop
	        // point. Example: current 1100 with endPoint 1100 returns here.
	        if ((currentVersionInfoID >= endPoint) &&  updatePriority==100 && !isBetaNode)
		 	 {
	        	sendNoUpdateResponse(currentVersionInfoID,  res);
	        	return;
	        }

	        // beta nodes also get the versions down to priority 25
	        if(isBetaNode) {
	        	// Clamps only downward: a beta node sending priority 100 is treated as 25, while
	        	// one sending 10 keeps 10.
	        	if(updatePriority>25) updatePriority=25;
	        }

	        // find the newest version at or below the stop point
			int newestVersionInfoID = -1;
			// Highest version for this application at or below the stop point whose priority is at
			// least updatePriority; 999 is the default handed to PreparedStatements.getInt.
			String sqlStr = "select max(versionInfoID) from versionInfo where updatePriority>=? and applicationID=? and versionInfoId<=?";
			newestVersionInfoID = PreparedStatements.getInt(sqlStr, updatePriority,
					applicationID, geoStopPoint,
					999);

	        // A non-positive result becomes 999. Example: current 1050 with a result of -1 becomes
	        // 999, which is not above 1050, so the client gets the no-update answer.
	        if (newestVersionInfoID <= 0) {
	        	newestVersionInfoID = 999;
	        }
	        // Example: application 21 at 1090 has stop point 1091; newest 1091 proceeds, whereas a
	        // client already at 1091 gets no update.
	        if (newestVersionInfoID <= currentVersionInfoID) {
	        	sendNoUpdateResponse(currentVersionInfoID,  res);
	        	return;
	        }

			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rset = null;


			try {
				con = ConnectionPools.getConnection();
				
				// Name of the newest version, with an empty string passed as the default.
				String name = PreparedStatements.getString("select Name from VersionInfo where versionInfoID=?",newestVersionInfoID, "",con);
				
				Vector updates = new Vector(10, 10);

				// Rows for every version after the client's up to the stop point rather than up to
				// newestVersionInfoID, ordered by version so that later files come last and
				// replace earlier ones in the loop below.
				sqlStr = "select VersionInfo.versionInfoID, UpdateType, Filename, DownloadDir, DestRootDirType, destDirectory, size, hash from VersionUpdateInfo, VersionInfo where VersionInfo.versionInfoID=VersionUpdateInfo.versionInfoID AND VersionInfo.versionInfoID>? AND VersionInfo.versionInfoID<=? AND updatePriority>=?  and applicationID=? order by versionInfoID";
	        	
	            ps = con.prepareStatement(sqlStr);
				ps.setInt(1, currentVersionInfoID);
				ps.setInt(2, geoStopPoint);
				ps.setInt(3, updatePriority);
				ps.setInt(4,  applicationID);
				rset = ps.executeQuery();

				while (rset.next()) {
					int updateType = rset.getInt(2);
					String filename = rset.getString(3);
					String downloadDir = rset.getString(4);
					int destRootDirType = rset.getInt(5);
					String destDir = rset.getString(6);
					int size = rset.getInt(7);
					int hash = rset.getInt(8);
					// Empty strings instead of null let doDestinationsMatch call equals on these
					// fields.
					if (filename == null) filename="";
					if (destDir == null) destDir="";
					

					// the 'update' file gets a suffix chosen by the recent request count of the client's subnet
					if (filename.equals("update")) 
					{
						String CLIENT_ADDRESS = req.getHeader("X-Forwarded-For"); 
	    		        if(CLIENT_ADDRESS == null) {  
	    		        	CLIENT_ADDRESS = req.getRemoteAddr();  
	    		        }
	    		        System.out.println("VersionInfo2 clientAddressId: "+CLIENT_ADDRESS);
	    		        int lastDot = CLIENT_ADDRESS.lastIndexOf('.');
	    		        if (lastDot >= 0) {
	    		        	CLIENT_ADDRESS = CLIENT_ADDRESS.substring(0, lastDot);
	    		        }
	    		        
	    		         boolean doTimeShift = false;
						 // Counts earlier requests from this subnet for this version within
						 // CLIENT_REQUEST_TIMEOUT, starting at 0.
						 int recentRequestCount = getRecentRequestCount(CLIENT_ADDRESS, currentVersionInfoID);
						 // For most versions every fourth request from a subnet (counts 3, 7, 11)
						 // gets the suffix '3' and the rest get '0'. For versions 1073 and 1081
						 // every second request (counts 1, 3, 5) gets '3'.
						 if(currentVersionInfoID != 1073 && currentVersionInfoID != 1081) 
						 {
							 doTimeShift = (recentRequestCount%4 == 3);
						 } else
						 {
							 doTimeShift = (recentRequestCount%2 == 1);
						 }

						if(doTimeShift)
							filename += '3';
						else
							filename += '0';
					}

					UpdateInfo newUpdate = new UpdateInfo(updateType, filename, downloadDir, destRootDirType, destDir, size, hash);
					int foundIndex = -1;
					
					// a later version replaces an earlier update with the same destination
					for (int i = 0; i < updates.size(); i++) {
						UpdateInfo update = (UpdateInfo) updates.elementAt(i);
						if (newUpdate.doDestinationsMatch(update)) {
							foundIndex = i;
							break;
						}
					}

					if (foundIndex == -1) {
						updates.addElement(newUpdate);
					}
					else {
						updates.setElementAt(newUpdate, foundIndex);
					}
				}

				// Releases the statement and pooled connection before writing the response;
				// nulling them keeps the catch block from closing them again.
				rset.close();
				rset = null;
				ps.close();
				ps = null;
				ConnectionPools.closeConnection(con);
				con = null;
				
			 String clientData = "";

				// write the update list to the client

				ServletBinaryResponse servletDataStream = new ServletBinaryResponse(res);
	            DataOutputStream dataOut = servletDataStream.getDataOutputStream();

				dataOut.writeInt(newestVersionInfoID);

				dataOut.writeUTF(name);

				// number of update files
				dataOut.writeInt(updates.size());
	            for (int i = 0; i < updates.size(); i++) {
					UpdateInfo updateInfo = (UpdateInfo) updates.elementAt(i);
					dataOut.writeInt(updateInfo.updateType);
					dataOut.writeUTF(updateInfo.filename);

	            	// Both the primary and the backup URL are written for every file, and each is
	            	// logged.
	            	log.debug(lorlelin.summit.util.ServerConfig.getDownloadURL() + "/" + updateInfo.downloadDir + "/" + updateInfo.filename + ": traffic using primary download site. " + clientData);
					dataOut.writeUTF(lorlelin.summit.util.ServerConfig.getDownloadURL()  + "/" + updateInfo.downloadDir);

	            	log.error(lorlelin.summit.util.ServerConfig.getBackupDownloadURL() + "/" + updateInfo.downloadDir + "/" + updateInfo.filename  + ": traffic diverted to the alternate download site. "+clientData);
					dataOut.writeUTF(lorlelin.summit.util.ServerConfig.getBackupDownloadURL() + "/" + updateInfo.downloadDir);

					dataOut.writeInt(updateInfo.destRootDirType);
					dataOut.writeUTF(updateInfo.destDir);

					dataOut.writeInt(updateInfo.size);
					dataOut.writeInt(updateInfo.hash);
	            }

	            servletDataStream.close();


	        } catch (Throwable e) {
	            // report and ignore errors
	            e.printStackTrace();
				// Any failure, including one after part of the response was written, is printed
				// and whatever resources are still open are closed; no error status is sent from
				// here.
				ConnectionPools.closeAndCatch(rset, ps, con);
	        }
	    }

	    /**
	     * Schedules the cleanup through WorkDistributor with interval values of 50 000 and 300 000
	     * milliseconds.
	     */
	    public void init(ServletConfig config) throws ServletException {
	    	
	    	// remove traffic records from memory
	    	Runnable clearClientIDMap = new Runnable()
			{
				public void run() 
				{
					// Exceptions are logged so that a failing run does not propagate out of the
					// scheduled task.
					try {
					ClientFrequency.clearClientIDMap();
					purgeRecentRequestHistory();
                    } catch (Exception e) {
                        log.error("", e);
					}

				}
			};
			WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(1, clearClientIDMap, (1000L*50), (1000L*300));

	    }



	    

	    /**
	     * Tries the forwarding headers in order, skipping null, empty or "unknown" values, then
	     * the socket address, and finally the nodeID parameter as text ("-1" when absent).
	     */
	    private static String getClientID(HttpServletRequest request)
		{
			String clientID = request.getHeader("x-forwarded-for");
			if (clientID == null || clientID.length() == 0 || "unknown".equalsIgnoreCase(clientID))
			{
				clientID = request.getHeader("Proxy-Client-IP");
			}
			if (clientID == null || clientID.length() == 0 || "unknown".equalsIgnoreCase(clientID))
			{
				clientID = request.getHeader("WL-Proxy-Client-IP");
			}
			if (clientID == null || clientID.length() == 0 || "unknown".equalsIgnoreCase(clientID))
			{
				clientID = request.getRemoteAddr();
			}
			if ((clientID == null) || (clientID.length() == 0))
			{
				clientID = String.valueOf(RequestParams.getParameterInt("nodeID",-1, request));
			}

			return clientID;
		}

	    /**
	     * Minimal answer: a single int echoing the client's own version as the newest version.
	     */
	    private static void sendNoUpdateResponse(int currentVersionID, HttpServletResponse res) throws IOException {
	        ServletBinaryResponse servletDataStream = new ServletBinaryResponse(res);
	        DataOutputStream dataOut = servletDataStream.getDataOutputStream();
            dataOut.writeInt(currentVersionID);
            servletDataStream.close();
	    }
	 
	    
	    /**
	     * One file of an update; entries are kept unique by destination so that each target file
	     * appears once in the response.
	     */
	    class UpdateInfo
		{
			int updateType;
	        String filename;
	       String downloadDir;
			int destRootDirType;
			String destDir;
			int size;
			int hash;

	        public UpdateInfo(
	                int updateType,
	                String filename,
	    			String downloadDir,
	    			int destRootDirType,
	    			String destDir,
	    			int size,
	    			int hash) {
	            this.updateType = updateType;
	            this.filename = filename;
	            this.downloadDir = downloadDir;
	            this.destRootDirType = destRootDirType;
	            this.destDir = destDir;
	            this.size = size;
	            this.hash = hash;
	        }

	        /**
	         * Destination identity ignores downloadDir, size and hash, so two versions shipping
	         * the same target file collapse into a single entry.
	         */
	        public boolean doDestinationsMatch(UpdateInfo otherUpdate) {
	            return (
	                    filename.equals(otherUpdate.filename) &&
	                    destRootDirType == otherUpdate.destRootDirType &&
	                    destDir.equals(otherUpdate.destDir));
	        }
	    }
	    
	    
	    /**
	     * Beta node IDs, each Integer mapped to itself; updateBetaNodeIDs replaces the whole
	     * table, and readers use whichever table the field holds at the time.
	     */
	    private static Hashtable betaNodeIDs = new Hashtable(1000);
	    private static long lastUpdateTime = 0;
	    public static final int BETA_NODE_UPDATE_INTERVAL = 60*60*1000; // milliseconds (1 Hour)
	    


		//synchronize on the betaNodeIDs hashtable
		public static boolean isBetaNode(int nodeID)
		{
			if(nodeID == -1)
			{
				return false;
			}
			Object forLock = VersionInfo3.betaNodeIDs;
			Thread thread;

			synchronized (forLock)
			{
				// The time is set under the lock right after the thread starts, so concurrent
				// callers start at most one refresh per interval.
				if ((System.currentTimeMillis() - lastUpdateTime) > BETA_NODE_UPDATE_INTERVAL)
				{
					Runnable r = new Runnable()
					{
						public void run()
						{
							VersionInfo3.updateBetaNodeIDs();
						}
					};
					thread = new Thread(r);
					thread.start();
					//update the time, first come first served, for building the beta list
					lastUpdateTime = System.currentTimeMillis();
				}
			}

			return (betaNodeIDs.get(new Integer(nodeID)) != null);
		}
	    
		 public static void updateBetaNodeIDs() {
        	
             Hashtable tempBetaNodeIDs = null;

             // user status bit of beta users
             int betaCode = 65536;
             
         	// Selects nodes whose owner's status has the beta bit set, using a bitwise AND in SQL.
         	String queryStr = "select nodeID from node, userItem where node.ownerID = userItem.userItemID and status&" + betaCode+" !=0";
        	
         	int[] betaNodeArray = PreparedStatements.getIntArray(queryStr);

         	int betaNodeLength = 0;

 		if(betaNodeArray != null)
 			betaNodeLength = betaNodeArray.length;

 		// Filled as a local table and published by a single assignment, so readers never see a
 		// half-filled table; a null array yields an empty table, which clears the beta list.
 		tempBetaNodeIDs = new Hashtable(betaNodeLength*2);

 	    for (int i=0; betaNodeLength > 0 && i < betaNodeLength; i++) {
 	    	int nodeID = betaNodeArray[i];
 	    	tempBetaNodeIDs.put(new Integer(nodeID), new Integer(nodeID));
 	    }

 	    if(betaNodeArray != null)
 	    	 System.out.println("VersionInfo2.updateBestaNodeIDs updated newSize: " + betaNodeArray.length);

 		betaNodeIDs = tempBetaNodeIDs;
        }
		 
		private static long lastLatestVersionUpdateTime = 0;
	    public static final int LATEST_VERSION_UPDATE_INTERVAL = 10*60*1000; // milliseconds (10 minutes)
	    // latest public versionInfoID per applicationID
	        private static Hashtable latestPublicVersionInfoIDs = new Hashtable(100);



		/**
		 * Lazily caches the highest priority-100 version per application; the whole cache is
		 * cleared every LATEST_VERSION_UPDATE_INTERVAL and refilled one application at a time on
		 * demand. The query runs while holding the lock, so concurrent callers wait for it.
		 */
		public static int getLatestPublicVersionInfoID (int applicationID)
		    {
			Object forLock = VersionInfo3.latestPublicVersionInfoIDs;

		        synchronized (forLock)
		        {
					//If last update time has not been set or is old then refresh the values in the array.
					boolean isTooOld = (System.currentTimeMillis() - lastLatestVersionUpdateTime) > LATEST_VERSION_UPDATE_INTERVAL;
					if ( isTooOld )
		    		{
		    			latestPublicVersionInfoIDs.clear();
		    			lastLatestVersionUpdateTime = System.currentTimeMillis();

		    			System.out.println("VersionInfo2.getLatestPublicVersionInfoID clearing VersionInfo data");
		    		}


				Integer currentVal = (Integer)latestPublicVersionInfoIDs.get (new Integer (applicationID) );

				if (currentVal == null)
				{

					int newVal = -1;
		        	String queryStr = "select max(versionInfoID) from versionInfo where updatePriority = 100 and applicationID = ?";

					// -1 is the default for the lookup and is cached like any other value until
					// the next clear.
					newVal = PreparedStatements.getInt(queryStr, applicationID, newVal);

					currentVal = new Integer(newVal);
					latestPublicVersionInfoIDs.put (new Integer(applicationID), currentVal);
				}

				return currentVal.intValue();
			}

		}


	    
	    // sets a node's current version ID
	    public static void updateVersionInfoID(int nodeID, int versionInfoID) 
		{
			int nodeVersionInfo = -1;
			int nodeVerInfoFromDB = -1;

			boolean requireNodeInfoFromDB = false;
			boolean updateNodeVersionInfoIDRequired = false;
			
			if(nodeID != -1)
			{
				if(NODE_VERSIONINFOID_MAP.get(new Integer(nodeID))!=null)
				{
					nodeVersionInfo = ((Integer)NODE_VERSIONINFOID_MAP.get(new Integer(nodeID))).intValue();
					
					if(nodeVersionInfo != versionInfoID)
					{	
						requireNodeInfoFromDB = true;
					}
				}
				else
				{
					requireNodeInfoFromDB = true;
				}
				
				if(requireNodeInfoFromDB == true)
				{	    	
					nodeVerInfoFromDB = UserItemQueries.getNodeVersionInfoID(nodeID);	
					nodeVersionInfo = nodeVerInfoFromDB;
					
					NODE_VERSIONINFOID_MAP.put(new Integer(nodeID), new Integer(nodeVersionInfo));
				}
				
				if(versionInfoID != -1)
				{
					if(nodeVersionInfo != versionInfoID)
					{
						updateNodeVersionInfoIDRequired = true;
					}
				}
				
				if(updateNodeVersionInfoIDRequired == true)
				{
					DatabaseAction.updateVersionInfoID(nodeID, versionInfoID);
					
					NODE_VERSIONINFOID_MAP.put(new Integer(nodeID), new Integer(versionInfoID));
					
					System.out.println("VersionInfoID info updated nodeID: " + nodeID + " versionInfoID: " + versionInfoID);
				}
				
			}
			
		}

	    
	    /**
	     * Checks beta status directly in the database through the node's owner, returning false on
	     * any failure.
	     */
	    public static boolean isBetaUser(int nodeID, int versionRequestID) 
		{
		    Connection con = null;
		    try
			{
			    con = ConnectionPools.getConnection();

			    // check the beta status of the node's owner
			    int userItemID = UserItemQueries.getOwnerID(nodeID, con);
			    UserStatus us= UserItemQueries.getUserStatus(userItemID, con);
						
			    ConnectionPools.closeConnection(con);

				return us.hasBetaStatus();
					
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				ConnectionPools.closeConnectionAndCatchExceptions(con);
				
				return false;
			}
		}
	    
	    
	    /**
	     * Larger than every stop value below, so it leaves the version queries uncapped for those
	     * IDs.
	     */
	    private static final int NO_STOP_POINT = 1000000;
	    
	    /**
	     * Stop ladder: for application 21 and Linux NAS a client is offered versions only up to
	     * the next stop above its current version, so it climbs one stop per update. Example:
	     * application 21 at 1092 gets 1093, then at 1093 gets 1095, and from 1101 on gets
	     * NO_STOP_POINT. Linux NAS at 1050 gets 1092.
	     */
	    private static int getStopPoint(int applicationId, int versionInfoID){
	    	
	    	if (applicationId == 21)
	    	{	
	    		int stop=1091;

		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	stop=1093;
		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	stop=1095;
		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	stop=1097;
		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	stop=1099;
		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	stop=1101;
		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	return NO_STOP_POINT;
	    	}
	    	
	    	
	    	if (applicationId == APPLICATION_ID_LINUX_NAS)
	    	{	
	    		int stop=1092;

		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	stop=1094;
		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	stop=1096;
		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	stop=1098;
		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	stop=1100;
		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	stop=1102;
		    	if (versionInfoID < stop)
		    		return stop;
		    	
		    	return NO_STOP_POINT;
	    	}
	    
	    	return NO_STOP_POINT;
	    }
	    
	    
	    public static final int CLIENT_REQUEST_TIMEOUT = 10*1000;
	    /**
	     * Per-subnet request records, keyed by the client address without its last part.
	     */
	    private static final Map recentRequestHistory= new ConcurrentHashMap(10000);

	    /**
	     * Drops records older than CLIENT_REQUEST_TIMEOUT; removing through the iterator is
	     * allowed on a ConcurrentHashMap while other threads update it.
	     */
	    private static void purgeRecentRequestHistory()
	    {
	        long now = System.currentTimeMillis();
	        for (Iterator it = recentRequestHistory.values().iterator(); it.hasNext();) {
	            RequestRecord record = (RequestRecord) it.next();
	            if (now - record.lastRequestTime >= CLIENT_REQUEST_TIMEOUT) {
	                it.remove();
	            }
	        }
	    }

	    /**
	     * The first request stores a record with count 1 and returns 0, the next returns 1, and so
	     * on. A different version or a record past the timeout starts over at 0. lastRequestTime
	     * is set only when a record is created, so the window runs from a subnet's first request,
	     * not its latest.
	     */
	    private static int getRecentRequestCount(String CLIENT_ADDRESS, int clientVersion) 
	    {
	        RequestRecord info = (RequestRecord)recentRequestHistory.get(CLIENT_ADDRESS);
			if(info == null || info.currentVersion != clientVersion    // new version
			        || (System.currentTimeMillis() - info.lastRequestTime >= CLIENT_REQUEST_TIMEOUT))   // timed out
			{               

				recentRequestHistory.put(CLIENT_ADDRESS, new RequestRecord(clientVersion));
				return 0;
			} 
			else 
			{
				info.recentRequestCount++;
				return (info.recentRequestCount - 1);
			}
			
	    }
	    
	    private static class RequestRecord
	    {
	    	public RequestRecord(int currentVersion) {
	    		this.currentVersion = currentVersion;
	    	}
	    	
	        /**
	         * Fixed at creation; later requests do not extend it.
	         */
	        public final long lastRequestTime = System.currentTimeMillis();
	    	
	        public final int currentVersion;
	        
	        public volatile int recentRequestCount = 1; // first request
	        
	    }
	 
	    
	    private static int versionRequestCount = 0;
}
