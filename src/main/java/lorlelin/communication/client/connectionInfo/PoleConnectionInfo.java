/*
 * Polls a server for the next connection session of one device and keeps the decoded answer for
 * later queries. updateConnectionInfo blocks while it fetches a binary reply, reads a leading
 * result code, and on a pending session reads the remaining fields in a fixed order into the
 * instance fields. The getters return whatever the last successful decode stored, or Java defaults
 * (0 or null) before any pending-session reply has arrived. The time methods compare the local
 * clock with the server clock, using the offset captured during the fetch.
 */
package lorlelin.communication.client.connectionInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import lorlelin.util.ThreadUtil;
import lorlelin.util.UrlContentsFetcher;

/** This contains the information for the location of 
 *  the particular device, in order to establish a connection
 */
public class PoleConnectionInfo {
    /**
     * Concatenated directly in front of "servlet/...", so it must end with a slash.
     */
    private String serverName;
    private int deviceID;
    private int delay;
    private String ipAddress;
    private int port;
    private int userID;
    private int canUserTypeID;
    private int canID;
    private int keyID;
    private int authCode;
    private String username;
    private String deviceName;
    /**
     * Local clock minus server clock at the last fetch, e.g. local 10,500 and server 10,000 give
     * 500.
     */
    private long localTimeDifference;
    private long endTime;
    
    /**
     * Every reply starts with one of these ints, and the servlet writes the same constants, so
     * both sides must keep them in step.
     */
    public static final int CODE_SESSION_PENDING     = 1;
    public static final int CODE_NO_SESSION_PENDING  = 2;
    public static final int CODE_ERROR               = 3;

    // Give string of serverName
    public PoleConnectionInfo(String serverName, int deviceID) {
	this.serverName = serverName;
	this.deviceID = deviceID;
    } 

    // note that the call will block until it gets the data.
    public boolean updateConnectionInfo() {
	boolean isSuccessful = true;
	try {
	    String urlStr = serverName + "servlet/lorlelin.communication.client.connectionInfo.ServeConnectionInfo?deviceID=" + deviceID;
	    UrlContentsFetcher fetcher = new UrlContentsFetcher(urlStr, 8000);
	    // Sampled before the blocking fetch, so the computed clock offset also takes in the time
	    // until the server stamped its reply.
	    long localTime = System.currentTimeMillis();
	    byte[] contents = fetcher.getContentsByteArray();
	    // A null body returns false at once, leaving every field as it was.
	    if (contents == null) {
		System.out.println("Polling returned null contents of URL: " + urlStr);
		return false;
	    }
	    int length = contents.length;
	    // Four bytes is the size of the result code alone; a shorter body throws into the catch
	    // below and yields false.
	    if (length < 4) {
		throw new Exception("Unreasonably short response length of " + length);
	    }
	    ByteArrayInputStream contentsStream = new ByteArrayInputStream (contents);
	    DataInputStream in = new DataInputStream(contentsStream);
	    int resultCode = in.readInt();
	    // A code outside 1–3 matches no case, so no field changes and the method still returns
	    // true.
	    switch (resultCode) {
	    case CODE_SESSION_PENDING:
		System.out.println("Got Session Pending");
//  message format...
//     code (int) = 1 - session pending   2 - no session pending   3 - error
//     delay      (int)
//     ipAddress  (UTF) - of server for connection
//     port       (int)
//     connectionID (int)
//     canUserTypeID (int)
//     canID      (int)
//     keyID      (int)
//     authCode   (int)
//     username   (UTF)
//     deviceName (UTF)
//     endTime    (long) - as measured from server's clock
//     serverTime (long) - server's clock when the response was composed
		delay = in.readInt();
                // Reads must match the writer's order exactly; a truncated payload makes a read
                // throw, the catch returns false, but fields read before the failure keep their
                // new values.
                ipAddress = in.readUTF();
                port = in.readInt();
                userID = in.readInt();
                canUserTypeID = in.readInt();
                canID = in.readInt();
                keyID = in.readInt();
                authCode = in.readInt();
                username = in.readUTF();
                deviceName = in.readUTF();
                endTime = in.readLong();
                // Worked example: localTime 1,000,500 and server time 1,000,000 give an offset of
                // 500, which getLorlelinTime later subtracts.
                localTimeDifference = localTime - in.readLong();
		System.out.println("Got Session Pending: Delay" +  delay);
		System.out.println("Got Session Pending: CanID" +  canID);
		break;
	    case CODE_NO_SESSION_PENDING:
		System.out.println("Got NO Session Pending");
		// Only delay is reset here; the other fields keep values from any earlier pending reply.
		delay = Integer.MAX_VALUE;
		break;
	    case CODE_ERROR:
                System.out.println("Got ERROR Session Pending");
		// An error reply also returns false, with delay set the same way as for no session.
		isSuccessful = false;
		delay = Integer.MAX_VALUE;
		break;
	    }
	    in.close();
	} catch (Exception e) {
	    System.out.println("Exception in PoleConnectionInfo: " + e);
	    e.printStackTrace();
	    isSuccessful = false;
	}
	return isSuccessful;
    }

    /**
     * Checks available() every 500 ms until at least requiredByteCount bytes are buffered, and
     * throws once more than maxDelayMillis has passed.
     */
    private boolean waitForBytes(int requiredByteCount, int maxDelayMillis, DataInputStream in) throws Exception {

	long startTime = System.currentTimeMillis();
	System.out.println("Available bytes: " + in.available());
	while (in.available() < requiredByteCount) {
	    System.out.println("Available bytes: " + in.available());
	    if (System.currentTimeMillis() - startTime > maxDelayMillis) {
		throw new Exception("Timout on reading for polling");
	    }
	    ThreadUtil.snore(500);
	}
	return true;
    }

    
    public int getDelay() {
	return delay;
    }

    public String getIPAddress() {
	return ipAddress;
    }

    public int getPort() {
	return port;
    }

    public int getUserID() {
	return userID;
    }

    public int getCanUserTypeID() {
	return canUserTypeID;
    }

    public int getCanID() {
	return canID;
    }

    public int getKeyID() {
	return keyID;
    }

    public int getAuthCode() {
	return authCode;
    }

    public String getUsername() {
	return username;
    }

    public String getDeviceName() {
	return deviceName;
    }

    public long getLocalTimeDifference() {
	return localTimeDifference;
    }

    /**
     * Current local time shifted onto the server clock, e.g. local 2,000,500 with offset 500 gives
     * 2,000,000.
     */
    public long getLorlelinTime() {
	return System.currentTimeMillis() - localTimeDifference;
    }

    public long getEndTime() {
	return endTime;
    }

    /**
     * Goes negative once the server-clock end has passed, and is also negative before any pending
     * reply, because endTime is then 0.
     */
    public long getTimeRemaining() {
	return endTime - getLorlelinTime();
    }

    /**
     * Runs one poll for device 3 and prints the decoded fields, or "Error" if the poll failed.
     */
    static public void main(String argv[]) {
	PoleConnectionInfo pci = new PoleConnectionInfo("http://192.168.100.106:8080/", 3);
	boolean success = pci.updateConnectionInfo();
	if (success) {
	    int delay = pci.getDelay();
	    String deviceName = pci.getDeviceName();
	    String username = pci.getUsername();
	    String ipAddress = pci.getIPAddress();
	    System.out.println("Will connect in " + delay + " milliseconds with server " + ipAddress);
	    System.out.println("Username: " + username + "   Device Name: " + deviceName);
	    System.out.println("System Time: " + pci.getLorlelinTime() + "   Time remaining: " + pci.getTimeRemaining());
	} else {
	    System.out.println("Error");
	}
    }
}
