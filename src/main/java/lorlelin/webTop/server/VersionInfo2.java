package lorlelin.webTop.server;

import com.priritia.util.concurrent.WorkDistributor;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class VersionInfo2 extends HttpServlet 
{
	public static final int DEFAULT_APPLICATION_ID = 1;
	public static final int APPLICATION_ID_WINDOWS_CLIENT = 1;
	public static final int APPLICATION_ID_WINDOWS_PORTABLE = 10;
	public static final int APPLICATION_ID_LINUX_NAS = 20;

	// different update priority values will update different percentage of users
	// this value changes the modulus difference to achieve different percentages
	public static final int AUTOUPDATE_MODULUS_FACTOR = 1;					
	public static final int AUTOUPDATE_MODULUS_FACTOR_INTERNAL_QA = 2;

	/**
	 * Keys must be Integer. A Long key would never match.
	 */
	public static ConcurrentHashMap NODE_VERSIONINFOID_MAP = new ConcurrentHashMap(); 	// KEY: nodeID, VALUE: versionInfoID

	
	private static Log log = LogFactory.getLog(VersionInfo2.class);     
	
	/*
	 *  Keeps track of the most recently updated node to avoid sharpshooting.
	 */
	private static final Map mostRecentNodeUpdates = new ConcurrentHashMap(100*1024);


	private static int versionRequestCount = 0;
	
	private static Hashtable betaNodeIDs = new Hashtable(1000);
	private static long lastUpdateTime = 0;
	
	/**
	 * One hour in milliseconds (3,600,000).
	 */
	public static final int BETA_NODE_UPDATE_INTERVAL = 1000*60*60;
	
	public static final int LATEST_VERSION_UPDATE_INTERVAL = 1000*60*10;		// 10 minutes
	
	private static long lastLatestVersionUpdateTime = 0;
	
	private static Hashtable latestPublicVersionInfoIDs = new Hashtable(100);	// key: applicationID, value: Integer(versionInfoID)

	private static final int NO_STOP_POINT = 1000000;
	
	
	
	private static final Map recentRequestHistory = new ConcurrentHashMap(10000); // mapping clientID(ip address subnet) to request versions.
	public static final int CLIENT_REQUEST_TIMEOUT = 10*1000;	// 10 seconds.

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{			
		++versionRequestCount;			
		int versionRequestID = versionRequestCount;
		
		int clientVersionID = lorlelin.servlet.util.RequestParams.getParameterInt("currentVersionID", -1, request);
		// can get a value even when clientVersionID is unknown.
		int updatePriority = lorlelin.servlet.util.RequestParams.getParameterInt("updatePriority", 100, request);
		
		// get the interested node ID for beta updates
		// will still get a value if nodeID is unknown
		int nodeID = lorlelin.servlet.util.RequestParams.getParameterInt("nodeID", -1, request);	
		
		int applicationID = lorlelin.servlet.util.RequestParams.getParameterInt("applicationID", DEFAULT_APPLICATION_ID, request);
		
		int downloadLocationFlag = ClientFrequency.isFrequentVisitsClient(request);
		
		// A zero or negative id falls back to the default application.
		if (applicationID <= 0 )
			applicationID = DEFAULT_APPLICATION_ID;
		
		// clients of the default application at full priority are served application 3
		if (applicationID == DEFAULT_APPLICATION_ID
				&& updatePriority == 100)
		{
			applicationID = 3;
		}
			
			
		
		// Only the public (priority 100) latest is used for the early up-to-date check. Beta nodes
		// and lower priorities go on to the query below.
		int latestVersionInfoID = getLatestPublicVersionInfoID(applicationID);											

		int stopPoint = getStopPoint(applicationID, clientVersionID);		
		
		// default
		boolean isBeta = false;
		

		isBeta = isBetaNode(nodeID);
		
		updateVersionInfoID(nodeID, clientVersionID);
		
		// if client is up-to-date and not a beta node
		if (clientVersionID >= latestVersionInfoID && updatePriority == 100 && !isBeta)
		{
			// don't bother to ask for updates since client is already up to date
			sendNoUpdateResponse(clientVersionID, response);
			
			return;
		}
		
		
		
		// beta nodes always receive updates down to beta priority
		if (isBeta && updatePriority > 25)
		{
			updatePriority = 25;
		}
		
		
		
		int newestVersionID = -1;
		
		// Highest version at or above the effective priority and at or below the stop point. If it
		// is 0 or below it becomes 999, so a client already on 999 or higher then gets the
		// no-update reply.
		newestVersionID = PreparedStatements.getInt("select max(versionInfoID) from versionInfo where updatePriority>=? and applicationID=? and versionInfoId<=?", updatePriority, applicationID, stopPoint, 999);
		
		// if there is no newer version of interest	
		if (newestVersionID <= 0)
			newestVersionID = 999;

		
		if (newestVersionID <= clientVersionID)
		{
			sendNoUpdateResponse(clientVersionID, response);
			
			return;
		}
		

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		
		
		try 
		{
			con = ConnectionPools.getConnection();
			String name = PreparedStatements.getString("select Name from VersionInfo where versionInfoID=?", newestVersionID, "", con);			

			Vector updates = new Vector(10,10);	

			String queryString = "select VersionInfo.versionInfoID, UpdateType, Filename, DownloadDir, DestRootDirType, " +
			"destDirectory from VersionUpdateInfo, VersionInfo where " +
			"VersionInfo.versionInfoID=VersionUpdateInfo.versionInfoID " +
			"AND VersionInfo.versionInfoID>? AND VersionInfo.versionInfoID<=? AND " +
			"updatePriority>=?  and applicationID=? " +
			"order by versionInfoID";

			// form the query in order to get all of the updates from clientVersionID up to the stop point
			// return it ordered by versionID.
			ps = con.prepareStatement(queryString);

			// Bind order must match the placeholders: exclusive lower bound, inclusive stop point,
			// minimum priority, application.
			ps.setInt(1, clientVersionID);
			ps.setInt(2, stopPoint);
			ps.setInt(3, updatePriority);			

			ps.setInt(4, applicationID);

			rset = ps.executeQuery();			

			// Rows arrive in ascending versionInfoID. A later row whose destination matches an
			// earlier entry replaces it in that entry's slot, so each destination is sent once,
			// from its newest version up to the stop point.
			while (rset.next())
			{
				int updateType = rset.getInt(2);					
				String filename = rset.getString(3);
				String downloadDir = rset.getString(4);
				int destRootDirType = rset.getInt(5);   
				String destDir = rset.getString(6);	

				// Nulls become "" because doDestinationsMatch calls equals on these fields and
				// writeUTF rejects null.
				if (filename == null)
					filename = "";

				if (destDir == null)
					destDir = "";


				if (filename.equals("update"))
				{
					// prefer the forwarded client address over the direct remote address
					String clientAddressId = request.getHeader("X-Forwarded-For");
					if (clientAddressId == null)
					{
						clientAddressId = request.getRemoteAddr();
					}
					System.out.println("VersionInfo2 clientAddressId: " + clientAddressId);
					// only configured for subnetting by 8 bits.
					int lastDot = clientAddressId.lastIndexOf('.');
					if (lastDot >= 0)
						clientAddressId = clientAddressId.substring(0, lastDot);
					boolean doTimeShift = false;

					// Returns 0 for the first request in a window, then 1, 2, 3 and so on. With
					// the modulus 4 rule, the 4th, 8th and later requests get "update3" and the
					// others get "update0".
					int recentRequestCount = getRecentRequestCount(clientAddressId, clientVersionID);
					
					// shift a share of the recent requests for the same current version from the same subnet:
					// Versions 1073 and 1081: every second request is shifted.
					// All other versions: every fourth request is shifted.
					if (clientVersionID == 1073 || clientVersionID == 1081)
						doTimeShift = (recentRequestCount % 2) == 1;
					else
						doTimeShift = (recentRequestCount % 4) == 3;
							
					// serve the shifted or the regular update
					filename = filename + (doTimeShift ? '3' : '0');
				}					
				

				VersionUpdate newUpdate = new VersionUpdate(updateType, filename, downloadDir, destRootDirType, destDir);



				// sanity-check that there is no newer update for the files being updated.
				// important for repairs or patches
				int foundIndex = -1;

				for (int i=0; i<updates.size(); ++i)
				{
					// get every previously processed update
					VersionUpdate update = (VersionUpdate)updates.elementAt(i);

					// if they appear to overlap/interfere
					if (newUpdate.doDestinationsMatch(update))
					{
						foundIndex = i;
						break;
					}
				}

				// if it didn't exist
				if (foundIndex == -1)
					// add it
					updates.addElement(newUpdate);
				else
				{	// replace it
					updates.setElementAt(newUpdate, foundIndex);
				}	
			} 


			// Resources are closed and set to null before the response is written. The catch block
			// then only closes what is still open.
			rset.close();
			rset = null;


			ps.close();
			ps = null;


			ConnectionPools.closeConnection(con);
			con = null;


			long currentTime = System.currentTimeMillis();

			
			String clientData = "";
			
			String clientID = ClientFrequency.getClientID(request);
			
			// If there is no holder for this client, holder is null and the catch below sets both
			// counts to 0.
			ClientFrequency.ClientHolder holder = (ClientFrequency.ClientHolder)ClientFrequency.getClientIDMap().get(clientID);
			int frequency = 0;
			int count = 0;

			try
			{ 
				count = holder.getM_count();	
				frequency = holder.getM_frequency();

			} catch (Exception e)
			{
				count = 0;
				frequency = 0;
			}

			clientData = clientID + " : " + count + " : " + frequency + " : " + clientVersionID;



			// When the flag is 2, only the client's own version is sent back, as in every
			// no-update reply.
			if (downloadLocationFlag == 2)
			{
				log.error("traffic coming in too frequently, no download site given. " + clientData);
				sendNoUpdateResponse(clientVersionID, response);
				return;
			}


			// send response
			ServletBinaryResponse servletDataStream = new ServletBinaryResponse(response);
			DataOutputStream dataOut = servletDataStream.getDataOutputStream();

			// Wire order: newest id, its name, the entry count, then for each entry the type,
			// filename, download location, root dir type and dest dir. The client must read the
			// fields in this order.
			dataOut.writeInt(newestVersionID);
			dataOut.writeUTF(name);

			dataOut.writeInt(updates.size());

			for (int i=0; i<updates.size(); ++i)
			{
				VersionUpdate updateInfo = ((VersionUpdate)updates.elementAt(i));

				dataOut.writeInt(updateInfo.updateType);

				dataOut.writeUTF(updateInfo.filename);


				if (downloadLocationFlag == 1)
				{
					log.error(lorlelin.summit.util.ServerConfig.getBackupDownloadURL() + "/" + updateInfo.downloadDir + "/" + updateInfo.filename + ": traffic diverted to the alternate download site. " + clientData);
					dataOut.writeUTF(lorlelin.summit.util.ServerConfig.getBackupDownloadURL() + "/" + updateInfo.downloadDir);
				}
				else if (downloadLocationFlag == 0)
				{
					log.debug(lorlelin.summit.util.ServerConfig.getDownloadURL() + "/" + updateInfo.downloadDir + "/" + updateInfo.filename + ": traffic using primary download site. " + clientData);
					dataOut.writeUTF(lorlelin.summit.util.ServerConfig.getDownloadURL() + "/" + updateInfo.downloadDir);
				}
				else
				{
					log.debug("user already updated " + clientData);
				}


				dataOut.writeInt(updateInfo.destRootDirType);
				dataOut.writeUTF(updateInfo.destDir);
			}

			servletDataStream.close();
		}
		catch (Throwable e)
		{
			e.printStackTrace();    
			
			ConnectionPools.closeAndCatch(rset, ps, con);
		}
	}


	public void init(ServletConfig config) throws ServletException  
	{
		// remove timed-out request records from memory
		Runnable purgeRecentRequestHistory = new Runnable()
		{
			public void run()
			{
				long now = System.currentTimeMillis();
				for (Iterator it = recentRequestHistory.values().iterator(); it.hasNext();)
				{
					if (now - ((RequestRecord) it.next()).lastRequestTime >= CLIENT_REQUEST_TIMEOUT)
						it.remove();
				}
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(1, purgeRecentRequestHistory, (1000L*50), (1000L*300));
	}


	/**
	 * The no-update reply is only the client's current version id. It is the first field of a full
	 * reply, which holds the newest id instead.
	 */
	private static void sendNoUpdateResponse(int clientVersionID, HttpServletResponse response) throws IOException
	{
		// send response
		ServletBinaryResponse servletDataStream = new ServletBinaryResponse(response);
		DataOutputStream dataOut = servletDataStream.getDataOutputStream();
		dataOut.writeInt(clientVersionID);
		servletDataStream.close();
	}	
	
	
	public static boolean isBetaNode(int nodeID)
	{
		if (nodeID == -1)
			return false;
		
		
		synchronized (betaNodeIDs)
		{
			// lastUpdateTime starts at 0, so the first call starts a refresh. The timestamp is set
			// without waiting for the thread, so a failed refresh is not retried for an hour.
			if (System.currentTimeMillis() - lastUpdateTime > BETA_NODE_UPDATE_INTERVAL)
			{
				// refresh the beta node list in the background at most once an hour
				Thread thread = new Thread()
				{
					public void run()
					{
						updateBetaNodeIDs();
					}
				};
				
				thread.start();
				
				lastUpdateTime = System.currentTimeMillis();
			}
		}
		
		// Reads the current table without the lock. Until the first refresh finishes, the table is
		// empty and every node counts as non-beta.
		return betaNodeIDs.get(new Integer(nodeID)) != null;		
	}
	
	
	public static void updateBetaNodeIDs()
	{
		// Selects owners whose status has this bit set.
		int betaCode = 65536;	// beta status flag
		
		String queryStr = "select nodeID from node, userItem " +
			"where node.ownerID = userItem.userItemID and status&" + betaCode + " !=0";
		
		int[] betaNodeArray = PreparedStatements.getIntArray(queryStr);	

		
		
		// load into memory
		Hashtable tempBetaNodeIDs = null;
		
		int betaNodeLength = 0;
		
		if (betaNodeArray != null)
			betaNodeLength = betaNodeArray.length;		
		
		
		tempBetaNodeIDs = new Hashtable(2 * betaNodeLength);
		
		for (int i = 0; betaNodeLength > 0 && i < betaNodeLength; ++i)
		{
			int nodeID = betaNodeArray[i];

			tempBetaNodeIDs.put(new Integer(nodeID), new Integer(nodeID));
		}		
		
		
		if (betaNodeArray != null)
			System.out.println("VersionInfo2.updateBestaNodeIDs updated newSize: " + betaNodeArray.length);
		
		// The finished table is swapped in as one reference, so readers never see it half filled.
		betaNodeIDs = tempBetaNodeIDs;
	}	
	
	
	/*
	 *  Gets the latest version that most users are updating to (not the beta version).
	 */
	public static int getLatestPublicVersionInfoID(int applicationID)
	{
		synchronized(latestPublicVersionInfoIDs)
		{
			// The whole cache is cleared every 10 minutes, not per entry. A cached value,
			// including a fallback, stays until the next clear.
			boolean isTooOld = System.currentTimeMillis() - lastLatestVersionUpdateTime > LATEST_VERSION_UPDATE_INTERVAL;

			if (isTooOld)
			{
				latestPublicVersionInfoIDs.clear();
				lastLatestVersionUpdateTime = System.currentTimeMillis();
				System.out.println("VersionInfo2.getLatestPublicVersionInfoID clearing VersionInfo data");
			}

			Integer currentVal = (Integer)latestPublicVersionInfoIDs.get(new Integer(applicationID));			

			if ( currentVal == null)
			{
				// Only priority 100 rows count as public. Lower-priority rows are beta or staged.
				String queryStr = "select max(versionInfoID) from versionInfo " +
						"where updatePriority = 100 and applicationID = ?";

				currentVal = new Integer(PreparedStatements.getInt(queryStr, applicationID, -1));

				latestPublicVersionInfoIDs.put(new Integer(applicationID), currentVal);
			}

			return currentVal.intValue();
		}

	}

	public static boolean showOldVersion(int nodeID, int updatePriority)
	{		
		long currentTime = System.currentTimeMillis();
		
		
		// special conditions
		if (nodeID != -1 && updatePriority >= 25)
		{
			Long lastUpdateTimeLong = (Long)mostRecentNodeUpdates.get(new Long(nodeID));
			
			if (lastUpdateTimeLong != null)
			{
				long lastUpdateTime = lastUpdateTimeLong.longValue();
				int pastTime = (int)(currentTime - lastUpdateTime);
				
				
				if (pastTime < 1000 * 60 * 40)					// 40 minutes
				{
					System.out.println("VersionInfo2.showOldVersion showing old version for nodeID: " + nodeID);
					
					
					return true;
				}
			}
		}		
		

		boolean showOldVersion = true;

		long currMillis = System.currentTimeMillis();
		
		// With AUTOUPDATE_MODULUS_FACTOR 1, any value modulo 1 is 0, so every known node with
		// priority other than 10 matches. Priority 10 compares parities: node 7 matches in odd
		// minutes only.
		long currHours = currMillis / (1000*60*60);
		long currMinutes = currMillis / (1000*60);

		// this will choose a portion of users and say they can update now
		if (nodeID == -1)	// unknown
			showOldVersion = false;	// don't bother updating them
		
		else if (updatePriority != 10 && 
				(currHours % AUTOUPDATE_MODULUS_FACTOR) == (nodeID % AUTOUPDATE_MODULUS_FACTOR))
			showOldVersion = false;
		
		else if (updatePriority == 10 && 			
				(currMinutes % (AUTOUPDATE_MODULUS_FACTOR * 2)) == (nodeID % (AUTOUPDATE_MODULUS_FACTOR * 2)))
			showOldVersion = false;
		
		
		// Only the answer "update now" is recorded, which starts the 40-minute hold above.
		if (showOldVersion == false)
			mostRecentNodeUpdates.put(new Long(nodeID), new Long(currentTime));
		
		return showOldVersion;
	}
	
	
	/**
	 * The cache holds what the DB is believed to store for each node. The DB is read again only on
	 * a cache miss or when the client reports a different version. It is written only when the
	 * client's version is known and differs.
	 */
	public static void updateVersionInfoID(int nodeID, int clientVersionID)
	{
		int nodeVersionInfoFromCache = -1;
		int nodeVersionInfoFromDB = -1;
		
		boolean requireNodeInfoFromDB = false;	
		boolean updateNodeVersionInfoIDRequired = false;
		
		// if the DB's versionInfoID doesn't match the versionInfoID sent with this request...
		// allow for cases where clientVersion is unknown.
		if (nodeID != -1)
		{
			// before deciding whether a DB update is needed, make sure we know the DB's current value...
			// if it hasn't been initialized yet
			if (NODE_VERSIONINFOID_MAP.get(new Integer(nodeID)) != null)
			{	// nodeVersionID has already been retrieved from the DB before and so is assumed to be known
				nodeVersionInfoFromCache = ((Integer)NODE_VERSIONINFOID_MAP.get(new Integer(nodeID))).intValue();
												
				if ( nodeVersionInfoFromCache != clientVersionID)
					requireNodeInfoFromDB = true;
			}
			else
			{	// nodeVersionID has not been read before and so we must begin tracking it.
				requireNodeInfoFromDB = true;
			}
				
			
			if ( requireNodeInfoFromDB )
			{	// read the node's version from the DB and remember it.
				// For example, cache 1090 and client 1091: the DB is read. If it also says 1090,
				// 1091 is written and cached.
				nodeVersionInfoFromDB = UserItemQueries.getNodeVersionInfoID(nodeID);

				// this number is assumed to be correct going forward for the time being.
				nodeVersionInfoFromCache = nodeVersionInfoFromDB;
				
				NODE_VERSIONINFOID_MAP.put(new Integer(nodeID), new Integer(nodeVersionInfoFromCache));
			}


			if ( // if we know what version the user is on and
					 clientVersionID != -1 &&
					// if the node's version is different from what the DB currently believe it is...
					 nodeVersionInfoFromCache != clientVersionID)
				updateNodeVersionInfoIDRequired = true;
			
			if ( updateNodeVersionInfoIDRequired )
			{	// record the new version ID for this node since changes have been detected.
				DatabaseAction.updateVersionInfoID(nodeID, clientVersionID);
						
				NODE_VERSIONINFOID_MAP.put(new Integer(nodeID), new Integer(clientVersionID));
				
				System.out.println("VersionInfoID info updated nodeID: " + nodeID + " versionInfoID: " + clientVersionID);
			}
		}				
	}
	
	
	/**
	 * Any error, including a missing status, yields false.
	 */
	public static boolean isBetaUser(int nodeID, int versionRequestID)
	{
		boolean betaUser = false;
		
		int userItemID = -1;
											
		Connection con = null;
		
		try 
		{
			con = ConnectionPools.getConnection();
			
			userItemID = UserItemQueries.getOwnerID(nodeID, con);		
			
			UserStatus status = UserItemQueries.getUserStatus(userItemID, con);

			ConnectionPools.closeConnection(con);
			
			
			betaUser = status.hasBetaStatus();			
			
		}catch (Throwable e)
		{
			e.printStackTrace();			
			
			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}

		return betaUser;
		
	}
	 
	 /**
	  * Caps the highest version served. An application 20 client on 1093 is capped at 1094, and
	  * once on 1094 at 1096, so it advances one stop per update. At or above the last stop, or for
	  * other applications, there is no cap.
	  */
	 private static int getStopPoint(int applicationId, int currentVersionId)
	 {
		 if (applicationId == 21)
		 {
			 int stopPoint = 1091;
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;
			 
			 stopPoint = 1093;
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;
			 
			 stopPoint = 1095;
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;
			 
			 stopPoint = 1097;		
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;
			 
			 stopPoint = 1099;		
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;		
			 
			 stopPoint = 1101;		
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;				 
			 
			 // NO_STOP_POINT only leaves versions uncapped while every versionInfoID stays at or
			 // below 1000000.
			 return NO_STOP_POINT;
		 }
		 else if (applicationId == APPLICATION_ID_LINUX_NAS)
		 {
			 int stopPoint = 1092;
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;
			 
			 stopPoint = 1094;
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;
			 
			 stopPoint = 1096;
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;
			 
			 stopPoint = 1098;		
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;
			 
			 stopPoint = 1100;		
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;
			 
			 stopPoint = 1102;		
			 
			 if (currentVersionId < stopPoint)
				 return stopPoint;					 
			 
			 return NO_STOP_POINT;
			 
		 }		 
		 
		 return NO_STOP_POINT;
		 
	 }
	 
	
	 /**
	  * A record lasts CLIENT_REQUEST_TIMEOUT from its first request, not from the latest one. A
	  * new current version or an expired window starts a new record and returns 0.
	  */
	 private static int getRecentRequestCount(String clientId, int currentVersion)
	 {
		 RequestRecord info = (RequestRecord) recentRequestHistory.get(clientId);
		 if (info != null && info.currentVersion == currentVersion)
		 {
			 if (System.currentTimeMillis() - info.lastRequestTime < CLIENT_REQUEST_TIMEOUT)
			 {
				 info.recentRequestCount++;
				 // Returns the count as it was before this request, so the second request in a
				 // window returns 1.
				 return info.recentRequestCount - 1;
			 }
		 }
		 
		 recentRequestHistory.put(clientId, new RequestRecord(currentVersion));		 
		 
		 return 0;
	 }
	 
	 private static class RequestRecord
	 {
		 public RequestRecord(int currentVersion)
		{
			super();
			this.currentVersion = currentVersion;
		}
		public final long lastRequestTime = System.currentTimeMillis();
		 public final int currentVersion;
		 public volatile int recentRequestCount = 1;
	 }
	 
	
	
	 class VersionUpdate 
	{
		int updateType;
		String filename;
		String downloadDir;
		int destRootDirType;
		String destDir;
		
		public VersionUpdate(int updateType, String filename, String downloadDir, int destRootDirType, 
													String destDir)
		{
			this.updateType = updateType;
			this.filename = filename;
			this.downloadDir = downloadDir;
			this.destRootDirType = destRootDirType;
			this.destDir = destDir;
		}
		
		/*
		 * The destinations match if the filenames are the same, the rootDirType is the same and the destDirs are the same.
		 * This version of matching ignores the downloadDir. 
		 */ 
		
		public boolean doDestinationsMatch(VersionUpdate other)
		{
			// Fields are never null here because doGet replaces null filename and destDir with ""
			// before building the object.
			return this.filename.equals(other.filename) &&
			this.destRootDirType == other.destRootDirType &&
			this.destDir.equals(other.destDir);
		}


	}


}
