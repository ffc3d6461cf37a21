/*
 * Servlet that answers a device's poll for its next connection session. GET and POST are handled
 * the same way: the deviceID parameter selects the earliest session of that device that has not
 * yet ended, joined with its Can and ConnectionServer rows. The reply is one of three binary
 * bodies, each starting with a PoleConnectionInfo result code. A pending-session body carries its
 * fields in exactly the order PoleConnectionInfo reads them. Every body is built in memory first
 * so that the content length can be set before writing.
 */
package lorlelin.communication.client.connectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.CommonDBMethods;
import lorlelin.servlet.util.RequestParams;

public class ServeConnectionInfo extends HttpServlet {

    
    /**
     * Static switch for the console trace lines printed by each response path.
     */
    private static boolean verbose = true;
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
    }

    // Handles the case for HTTP GET requests.
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	doPost(request, response);
    }

    // Handles the case for HTTP POST requests.
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	if (verbose) {
	    System.out.println("Starting Servlet");
	}
	// -1 is the fallback value and is treated as a missing device, so such requests get the error
	// reply.
	int deviceID = RequestParams.getParameterInt("deviceID", -1, request);
	if (deviceID == -1) {
	    giveErrorResponse(request, response);
	    return;
	}
// grabs the earliest session of the device that has not yet ended
        String ipAddress = "";
	// These -1 defaults are never sent, because the pending reply is built only after a row has
	// been found.
	int port = -1;
	int connectionID = -1; // connection ID
	int canUserTypeID = -1;
	int canID = -1;
	int keyID = -1;
	int authCode = -1;
	long startTime = -1;
	long duration = -1;
	// Sampled once and used both to filter out finished sessions and to compute delay, so both use
	// the same instant.
	long currentTime = System.currentTimeMillis();
	String username = "";
	String deviceName = "";
	// Keeps sessions whose end (StartTime+Duration) is later than now, including ones already
	// running; ordering by StartTime makes the first row the earliest, and only that row is read.
	String queryString = "select IPAddress, Port, ConnectionID, CanUserTypeID, Connection.CanID, Can.KeyID, AuthCode,  StartTime, Connection.username, Duration from Connection, Can, ConnectionServer " + 
	                     "WHERE Connection.DeviceID=? AND " + 
	                     "  ? < Connection.StartTime+Connection.Duration AND " + 
                             "  Connection.CanID=Can.CanID AND " + 
	                     "  Can.ConnectionServerID=ConnectionServer.ConnectionServerID ORDER BY StartTime";
	Connection con = null;
	PreparedStatement ps = null;
	ResultSet rset = null;
	boolean queryFailed = false;
	boolean noSessionsPending = false;
	try {
	    con = ConnectionPools.getConnection();
	    ps = con.prepareStatement(queryString);
	    ps.setInt(1, deviceID);
	    ps.setLong(2, currentTime);
	    rset = ps.executeQuery();
	    if (rset.next()) {
		ipAddress = rset.getString(1);
		port = rset.getInt(2);
		connectionID = rset.getInt(3);
		canUserTypeID = rset.getInt(4);
		canID = rset.getInt(5);
		keyID = rset.getInt(6);
		authCode = rset.getInt(7);
		startTime = rset.getLong(8);
		username = rset.getString(9);
		duration = rset.getLong(10);
		// DataOutputStream.writeUTF throws on null, so a null username from the database becomes
		// an empty string.
		if (username == null) {
		    username = "";
		}
	    } else {
		noSessionsPending = true;
	    }
	    rset.close();
	    // Each resource is nulled right after closing, so if a later close throws, closeAndCatch
	    // handles only what is still open.
	    rset=null;
	    ps.close();
	    ps=null;
	    ConnectionPools.closeConnection(con);
	    con=null;
	} catch (Exception e) {
	    ConnectionPools.closeAndCatch(rset, ps, con);
	    System.out.println("ServeConnectionInfo got error!!" + e);
	    e.printStackTrace();
	    queryFailed = true;
	}
	if (queryFailed) {
	    giveErrorResponse(request, response);
	    return;
	}
	// Looked up with "" as the default, so writeUTF below always gets a string even for an unknown
	// device.
	deviceName = CommonDBMethods.getString("Select name from device where deviceID=" + deviceID, "");
	if (noSessionsPending) {
	    giveNoneScheduledResponse(request, response);
	    return;
	}
	// Start minus now in milliseconds; it is negative for a session already under way, e.g. start
	// 10,000 and now 12,000 give -2000. The int cast truncates gaps beyond about 24.8 days.
	int delay = (int)(startTime-currentTime);
	if (verbose) {
	    System.out.println("Sending non-empty response");
	}
	response.setContentType("application/octet-stream" ); // gives byte stream
	RequestParams.setNoCaching(response);
	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(byteOut);
	out.writeInt(PoleConnectionInfo.CODE_SESSION_PENDING);
	out.writeInt(delay);
	out.writeUTF(ipAddress);
	out.writeInt(port);
	out.writeInt(connectionID);
	out.writeInt(canUserTypeID);
	out.writeInt(canID);
	out.writeInt(keyID);
	out.writeInt(authCode);
	out.writeUTF(username);
	out.writeUTF(deviceName);
	// The end instant on the server's clock; the client compares it against its server-adjusted
	// time.
	out.writeLong(startTime+duration);
	// Sampled fresh, not reused from currentTime, because the client subtracts it from its own
	// clock to get the offset.
	out.writeLong(System.currentTimeMillis());
	out.flush();
	byte[] buf = byteOut.toByteArray();
	response.setContentLength(buf.length);
	ServletOutputStream servletOut = response.getOutputStream();
	servletOut.write(buf);
	servletOut.close();
    }

    /**
     * Body is only the 4-byte code 2; the client then sets its delay to Integer.MAX_VALUE.
     */
    private void giveNoneScheduledResponse(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	if (verbose) {
	    System.out.println("Sending no scheduled response");
	}
	response.setContentType("application/octet-stream" ); // gives byte stream
	RequestParams.setNoCaching(response);
	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(byteOut);
	out.writeInt(PoleConnectionInfo.CODE_NO_SESSION_PENDING);
	out.flush();
	byte[] buf = byteOut.toByteArray();
	response.setContentLength(buf.length);
	ServletOutputStream servletOut = response.getOutputStream();
	servletOut.write(buf);
	servletOut.close();
    }

    /**
     * Body is only the 4-byte code 3, which makes the client's update return false.
     */
    private void giveErrorResponse(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	if (verbose) {
	    System.out.println("Sending error response");
	}
	response.setContentType("application/octet-stream" ); // gives byte stream
	RequestParams.setNoCaching(response);
	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(byteOut);
	out.writeInt(PoleConnectionInfo.CODE_ERROR);
	out.flush();
	byte[] buf = byteOut.toByteArray();
	response.setContentLength(buf.length);
	ServletOutputStream servletOut = response.getOutputStream();
	servletOut.write(buf);
	servletOut.close();
    }

    public String getServletInfo() {
	return "lorlelin.client.communication.client.connectionInfo.ServeConnectionInfo Information";
    }

    public String getServletName() {
	return "ServeConnectionInfo";
    }
}
