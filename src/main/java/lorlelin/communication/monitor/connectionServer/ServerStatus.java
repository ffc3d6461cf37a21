package lorlelin.communication.monitor.connectionServer;

import java.text.SimpleDateFormat;
import java.util.Date;

/** class which specifies the server status for the server administration
 *  interface. the status consists of the server's ID, the time it started
 *  its execution,the current time, the duration it's been running, the
 *  number of bytes written to the server and the number of bytes read from
 *  the server.
 */
public class ServerStatus {

	// SERVER INFORMATION
	private static int serverID = 1;

	// hardcoded default until set
	private static long serverCurrentTime = 1973;
	
	/**
	 * Set once when the class loads, in milliseconds since the epoch.
	 */
	private static long serverStartTime = (new Date()).getTime();

	// hardcoded default until set
	private static long serverRunTime = 10;

	private static long bytesWritten = 1000;

	private static long bytesRead = 4000;

	private static int listeningPort = 1500;

	// on a server, this is the maximum number of connections allowed
	private static int backlogLimit = 10;
	
	// the number of connectionhandler threads
	private static int maxNumOfCountHandlers = 60;

	/**
	 * Every accessor is static synchronized and locks the class object, so a value set on one
	 * thread is seen by getters on others.
	 */
	public static synchronized int getServerID() {
		return serverID;
	}

	public static synchronized long getServerStartTime() {
		return serverStartTime;
	}

	// these are actually in string
	public static synchronized String getStringServerStartTime() {
		// A new formatter on each call, because SimpleDateFormat instances are not thread-safe.
		// The pattern gives month-day-two-digit-year and 24-hour time in the local zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy HH:mm:ss");
		return sdf.format(new Date(serverStartTime));
	}

	public static synchronized long getServerCurrentTime() {
		return serverCurrentTime;
	}

	public static synchronized String getStringServerCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy HH:mm:ss");
		// The stored value is formatted as milliseconds since the epoch, the same as the start
		// time.
		return sdf.format(new Date(serverCurrentTime));
	}

	public static synchronized long getServerRunTime() {
		return serverRunTime;
	}

	public static synchronized long getBytesWritten() {
		return bytesWritten;
	}

	public static synchronized long getBytesRead() {
		return bytesRead;
	}

	public static synchronized int getListeningPort() {
		return listeningPort;
	}

	public static synchronized int getBacklogLimit() {
		return backlogLimit;
	}

	public static synchronized int getMaxNumOfCountHandlers() {
		return maxNumOfCountHandlers;
	}

	// setters
	public static synchronized void setServerID(int newServerID) {
		serverID = newServerID;
	}

	public static synchronized void setServerStartTime(long newServerStartTime) {
		serverStartTime = newServerStartTime;
	}

	public static synchronized void setServerCurrentTime(long serverCurrentTimeL) {
		serverCurrentTime = serverCurrentTimeL;
	}

	public static synchronized void setServerRunTime(long newServerRunTime) {
		serverRunTime = newServerRunTime;
	}

	public static synchronized void setBytesWritten(long newBytesWritten) {
		bytesWritten = newBytesWritten;
	}

	public static synchronized void setBytesRead(long newBytesRead) {
		bytesRead = newBytesRead;
	}

	public static synchronized void setListeningPort(int newListeningPort) {
		listeningPort = newListeningPort;
	}

	public static synchronized void setBacklogLimit(int newBacklogLimit) {
		backlogLimit = newBacklogLimit;
	}

	/**
	 * The setter's name says ConnHandlers, but it writes the field that getMaxNumOfCountHandlers
	 * returns.
	 */
	public static synchronized void setMaxNumOfConnHandlers(
			int newMaxNumOfConnHandlers) {

		maxNumOfCountHandlers = newMaxNumOfConnHandlers;
	}

}
