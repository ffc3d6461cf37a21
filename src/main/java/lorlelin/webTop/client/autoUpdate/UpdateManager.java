/*
 * Base for a background update checker. The constructor reads the current version, update priority
 * and node ID from the shared property store. scheduleUpdateChecking or startRunning then launches
 * a daemon thread whose run waits an initial delay and afterwards repeatedly calls the subclass's
 * subrun, waiting for the time it returns. Pending and installed version state lives in the same
 * property store and moves through setPendingVersion, cleanAfterUpdate and setUpdateDone. A failed
 * update is reported to the security server by an HTTP post.
 */
package lorlelin.webTop.client.autoUpdate;

import com.priritia.util.logger.LogFactory;
import com.priritia.util.logger.Logger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.PropertyInterface;

public abstract class UpdateManager implements Runnable{
	protected Logger log = LogFactory.getLog(getClass());
	
	private int applicationID;
	/**
	 * Raw priority name from the updatePriority property, defaulting to external_user; the numeric
	 * ID and the polling interval are both derived from it once, in the constructor.
	 */
	private String updatePriorityStr;
	private int currentVersionID = 0;
	private int nodeID;
	private int updatePriorityID;
	private int updatePollingInterval;
	UpdateDownloader updateDownloader;
	/**
	 * Milliseconds run waits before the first check: 3*60*1000 = 180,000, three minutes, unless
	 * scheduleUpdateChecking replaces it before the thread starts.
	 */
	int initialDelay = 3*60*1000;
	
	// scheduling and running
	private volatile boolean isRunning = false;
	/**
	 * Cleared by stopRunning; run tests it at the top of each loop pass, so the thread ends at the
	 * next pass after it turns false.
	 */
	private volatile boolean keepRunning;
	private Thread thread;
	
	/**
	 * Keys in the shared property store; the pending keys hold a downloaded version until
	 * setUpdateDone copies it into versionID and versionName.
	 */
	public static final String PROPERTY_KEY_VERSION_ID = "versionID";
	public static final String PROPERTY_KEY_VERSION_NAME = "versionName";
	public static final String PROPERTY_KEY_READY_FOR_UPDATE = "isReadyForUpdate";
	public static final String PROPERTY_KEY_PENDING_VERSION_ID = "pendingVersionID";
	public static final String PROPERTY_KEY_PENDING_VERSION_NAME = "pendingVersionName";
	
	public static final String UPDATE_PRIORITY_STR_INTERNAL_QA = "internal_qa";
	public static final String UPDATE_PRIORITY_STR_INTERNAL_ALL = "internal_all";
	public static final String UPDATE_PRIORITY_STR_BETA = "beta";
	public static final String UPDATE_PRIORITY_STR_BETA2 = "beta2";
	public static final String UPDATE_PRIORITY_STR_PARTNER = "partner";
	public static final String UPDATE_PRIORITY_STR_BETA3 = "beta3";
	public static final String UPDATE_PRIORITY_STR_VISTA = "vista";
	public static final String UPDATE_PRIORITY_STR_EXTERNAL_USER = "external_user";
	
	/**
	 * Numeric IDs that getUpdatePriorityID maps the names above to; the ID, not the name, is what
	 * notifyUpdateFailed sends as updatePriority.
	 */
	public static final int UPDATE_PRIORITY_INT_INTERNAL_QA = 10;
	public static final int UPDATE_PRIORITY_INT_INTERNAL_ALL = 20;
	public static final int UPDATE_PRIORITY_INT_BETA = 25;
	public static final int UPDATE_PRIORITY_INT_BETA2 = 30;
	public static final int UPDATE_PRIORITY_INT_PARTNER = 50;
	public static final int UPDATE_PRIORITY_INT_BETA3 = 60;
	public static final int UPDATE_PRIORITY_INT_VISTA = 90;
	public static final int UPDATE_PRIORITY_INT_EXTERNAL_USER = 100;
	
	// variables communicated to the Wrapper code
	public static final String WRAPPER_SERVICE_UPDATE_STR_36TO40 = "updatedFrom36to40";
	public static final String WRAPPER_SERVICE_UPDATE_STR_40 = "installed40";
	public static final String WRAPPER_SERVICE_NOT_UPDATED = "notUpdated";
	
	/**
	 * subrun performs one update cycle and returns the time run then waits before the next; an
	 * exception from it is printed and replaced by the hourly polling interval.
	 */
	public abstract int subrun() throws Exception;	
	public abstract String getTempDirStr();
	public abstract boolean createUpdateScript();	
	public abstract void executeUpdateScript();
	
	public UpdateManager(int applicationID){
		// first get the preferences
		PropertyInterface properties = PropertyInterfaceHolder.getPropertyInterface(); 
		
		if (properties == null){
			System.out.println("VersionUpdateManager.<init> ERROR Null properties");
		}
		
		this.applicationID = applicationID;
		currentVersionID = properties.getIntValue(PROPERTY_KEY_VERSION_ID, 0);
		updatePriorityStr = properties.getStringValue("updatePriority", UPDATE_PRIORITY_STR_EXTERNAL_USER);
		// updateDownloader is still null at this point, so this call only stores nodeID; the
		// downloader is created last.
		updateNodeId(); // set the node Id
		updatePriorityID = getUpdatePriorityID(updatePriorityStr);
		updatePollingInterval = getUpdatePollingInterval(updatePriorityStr);
		updateDownloader = new UpdateDownloader(this);
	}
	
	/**
	 * Re-reads nodeID (default -1) from the property store and, once the downloader exists, passes
	 * the new value on to it, so a later node ID change reaches both without recreating the
	 * manager.
	 */
	public void updateNodeId(){
		nodeID = PropertyInterfaceHolder.getPropertyInterface().getIntValue("nodeID", -1);
		
		if (updateDownloader != null){
			updateDownloader.setNodeId(nodeID);
		}
	}
	
	/**
	 * Returns 3,600,000 ms, one hour, for every priority; the argument does not change the result.
	 */
	public static int getUpdatePollingInterval(String updatePriorityStr){
		return 60*60*1000; // an hour
	}
	
	/**
	 * Maps a priority name to its ID by exact, case-sensitive match: beta2 gives 30, while
	 * external_user, any unknown name or a different case such as Beta falls through to 100. A
	 * null name throws NullPointerException because equals is called on it.
	 */
	public static int getUpdatePriorityID(String updatePriorityStr){
		if (updatePriorityStr.equals(UPDATE_PRIORITY_STR_INTERNAL_QA)){
			return UPDATE_PRIORITY_INT_INTERNAL_QA;
		}else if (updatePriorityStr.equals(UPDATE_PRIORITY_STR_INTERNAL_ALL)){
			return UPDATE_PRIORITY_INT_INTERNAL_ALL;
		}else if (updatePriorityStr.equals(UPDATE_PRIORITY_STR_BETA)){
			return UPDATE_PRIORITY_INT_BETA;
		}else if (updatePriorityStr.equals(UPDATE_PRIORITY_STR_BETA2)){
			return UPDATE_PRIORITY_INT_BETA2;
		}else if (updatePriorityStr.equals(UPDATE_PRIORITY_STR_PARTNER)){
			return UPDATE_PRIORITY_INT_PARTNER;
		}else if (updatePriorityStr.equals(UPDATE_PRIORITY_STR_BETA3)){
			return UPDATE_PRIORITY_INT_BETA3;
		}else if (updatePriorityStr.equals(UPDATE_PRIORITY_STR_VISTA)){
			return UPDATE_PRIORITY_INT_VISTA;
		}else{
			return UPDATE_PRIORITY_INT_EXTERNAL_USER;
		}
	}	
	
	public int getUpdatePollingInterval(){
		return updatePollingInterval;
	}
	
	public int getUpdatePriorityID(){
		return updatePriorityID;
	}
	
	public int getNodeID(){
		return nodeID;
	}
	
	public int getApplicationID(){
		return applicationID;
	}
	
	public int getCurrentVersionID(){
		return currentVersionID;
	}
	
	/**
	 * Stores the delay that run waits before its first check and starts the thread; a thread that
	 * is already running is not restarted.
	 */
	public void scheduleUpdateChecking(int initialDelay){
		this.initialDelay = initialDelay;
		// create a thread
		startRunning();
	}
	
	/**
	 * Synchronized with stopRunning so the isRunning check and thread creation cannot interleave;
	 * a second call while running does nothing.
	 */
	synchronized public void startRunning(){
		if (isRunning){
			return; // we are already running
		}	
		keepRunning = true;
		thread = new Thread(this);
		thread.setDaemon(true); // so we don't prevent the program from exiting
		thread.start();
		isRunning = true;
	}
	
	synchronized public void stopRunning(){
		if (!isRunning){
			return; // we are already stopped
		}
		// keepRunning is cleared before the interrupt so that the woken loop sees the flag and
		// exits instead of starting another cycle.
		keepRunning = false;
		thread.interrupt(); // stop the sleep
		try {
			thread.join(); // wait until the Thread is done
			isRunning = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Waits initialDelay once, then alternates subrun and the wait it returns until keepRunning is
	 * false; any Throwable from a cycle is printed and followed by a polling-interval wait, so a
	 * failing check does not end the loop.
	 */
	public void run(){
		try{
			ThreadUtil.snore(initialDelay);
		}catch(Throwable t){
			t.printStackTrace();
		}
		while(keepRunning){
			long sleepTime = 0;
			try{
				sleepTime = subrun();
				ThreadUtil.snore(sleepTime);
			}catch (Throwable t){
				t.printStackTrace();
				System.out.println("We got an exception in the subrun, that we are ignoring, sleep for a while and continuing");
				ThreadUtil.snore(getUpdatePollingInterval());
			}
		}
	}
	
	/**
	 * Reads the ready flag as an int with default 0, so only a stored 1 counts as ready and a
	 * missing key means no update is pending.
	 */
	public static boolean isUpdateReady(){
		PropertyInterface properties = PropertyInterfaceHolder.getPropertyInterface();
		boolean defaultValue = false;
		int intResult = properties.getIntValue(PROPERTY_KEY_READY_FOR_UPDATE, (defaultValue?1:0));
		return (intResult==1);
	}
	
	/**
	 * Marks the pending update as installed only when the ready flag is set and the temp directory
	 * has zero items; a count above zero returns without changing any property.
	 */
	public static void cleanAfterUpdate(String tempDirStr){		
		// if there wasn't an update, return
		if (!isUpdateReady()){
			return;
		}
		int count = lorlelin.webTop.client.apps.FileUtil.getDirItemCount(tempDirStr);
		if (count>0){
			return;
		}
		setUpdateDone();
	}
	
	/**
	 * Records a downloaded version as pending and sets the ready flag, all in one commit whose
	 * result is returned so the caller can tell whether it was stored.
	 */
	public boolean setPendingVersion(int newVersionID, String newVersionName){
		PropertyInterface properties = PropertyInterfaceHolder.getPropertyInterface(); 
		
		// set that update is ready
		properties.setBooleanValue(PROPERTY_KEY_READY_FOR_UPDATE, true);
		properties.setIntValue(PROPERTY_KEY_PENDING_VERSION_ID, newVersionID);
		properties.setStringValue(PROPERTY_KEY_PENDING_VERSION_NAME, newVersionName);
		return properties.commit();
	}
	
	/**
	 * Promotes whatever pending version is stored (-1 and an empty name when none) to the current
	 * version, then on a NAS also passes the same pair to NasUpdateManager.
	 */
	public static void setUpdateDone(){
		PropertyInterface properties = PropertyInterfaceHolder.getPropertyInterface();
		
		int pendingVersionID = properties.getIntValue(PROPERTY_KEY_PENDING_VERSION_ID, -1);
		String pendingVersionName = properties.getStringValue(PROPERTY_KEY_PENDING_VERSION_NAME, "");
		
		setUpdateDone(pendingVersionID, pendingVersionName);
		
		// reset the global config if this is not a PC
		if(lorlelin.webTop.client.apps.AppRegistry.isNAS()){
			NasUpdateManager.setResetVersionProperties(pendingVersionID, pendingVersionName);
		}
		
	}
	
	/**
	 * Copies the given version into versionID and versionName and resets the pending ID, name and
	 * ready flag to -1, empty and false, in one commit whose result is not checked.
	 */
	public static void setUpdateDone(int pendingVersionID, String pendingVersionName){
		PropertyInterface properties = PropertyInterfaceHolder.getPropertyInterface();
		
		// set that update is done
		properties.setIntValue(PROPERTY_KEY_VERSION_ID, pendingVersionID);
		properties.setStringValue(PROPERTY_KEY_VERSION_NAME, pendingVersionName);
		// set pending version properties back to default
		properties.setIntValue(PROPERTY_KEY_PENDING_VERSION_ID, -1);
		properties.setStringValue(PROPERTY_KEY_PENDING_VERSION_NAME, "");
		properties.setBooleanValue(PROPERTY_KEY_READY_FOR_UPDATE,(false));
		properties.commit();
	}
	
	protected void resetURLManager(){
		// clear the cache and reload the URLs, ignoring any failure
		try{
			lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.deleteCacheAndReloadURLs();
		}catch (Throwable t){			
		}
	}
	
	/**
	 * Builds a form-style message from the current version, node ID, priority ID and application
	 * ID, encodes it as UTF-8 (keeping the raw text if that encoding is unsupported) and posts it
	 * to the VersionInfo3 servlet on the security server; a failed post only prints a line.
	 */
	public void notifyUpdateFailed(){	
		String thePostUrl = lorlelin.webTop.client.apps.AppRegistry.getTheApp().getSecurityServerURL() + "servlet/lorlelin.webTop.server.VersionInfo3";
		String message = "messageType=UpdateFailed&currentVersionID=" + getCurrentVersionID() + "&nodeID=" + getNodeID() + "&updatePriority=" + getUpdatePriorityID() + "&applicationID=" + getApplicationID(); 
		String encodedMessage = message;
		try{
			encodedMessage =  URLEncoder.encode(message, "UTF-8");
		}catch(UnsupportedEncodingException u){
			
		}
		
		// reply is either Success or null; null covers a non-200 answer as well as any connection
		// failure.
		String reply = postMessage(thePostUrl, encodedMessage);
		if (!"Success".equalsIgnoreCase(reply)){
			System.out.println("Unable to post a failure message to the server");
		}
		System.out.println("Done posting the "+thePostUrl);
		System.out.println("Done posting the message "+ message);
	}
	
	/**
	 * Opens a connection, writes the message to its output and flushes; returns Success only for
	 * an HTTP connection answering 200, and null for other codes, non-HTTP connections, a
	 * malformed URL or any IOException.
	 */
	private String postMessage(String url, String message){
		URL postUrl;
		try {
			postUrl = new URL(url);
			URLConnection urlConnection = postUrl.openConnection();
			urlConnection.setDoOutput(true);
			OutputStreamWriter ow= new OutputStreamWriter(urlConnection.getOutputStream());
			ow.write(message);
			ow.flush();
			if(urlConnection instanceof HttpURLConnection){
				// getResponseCode completes the request and waits for the server's status line.
				int responseCode = ((HttpURLConnection)urlConnection).getResponseCode(); 
				if(HttpURLConnection.HTTP_OK == responseCode){
					ow.close();
					return "Success";
				}	
			}			
			ow.close();
		} catch (MalformedURLException  m) {
		}catch (IOException ioexcp){	
		}
		return null;
	}
}
