package lorlelin.communication.ssocket.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.communication.ssocket.client.SSocket;

/**
 * The server end of the SSocket HTTP tunnel. Each tunnel is a TunnelConnectionHandler connected
 * to the destination. Requests (posted bodies): open (host, port, lingering connections), close
 * and poll (op code and session id), and data (session id, packet sequence, length, data). A
 * poll waits up to POLL_WAIT ms for data from the destination, unless the session already has
 * as many lingering polls as it allows.
 */
public class FetchServlet extends HttpServlet {

	private static final long POLL_WAIT = 5000;
	private static final long IDLE_TIMEOUT = 60000;

	static Hashtable tunnels = new Hashtable();	// Integer session id -> TunnelConnectionHandler
	private static Random random = new SecureRandom();

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		DataInputStream in = new DataInputStream(request.getInputStream());
		byte[] reply;
		int first = in.readInt();
		if (first == SSocket.REQUEST_OPEN_SOCKET_CONNECTION) {
			reply = open(in.readUTF(), in.readInt(), in.readInt());
		} else if (first == SSocket.REQUEST_CLOSE_SOCKET_CONNECTION) {
			reply = close(in.readInt());
		} else if (first == SSocket.REQUEST_CONNECTION_MONITOR_AND_DATA_INQUIRY) {
			reply = poll(in.readInt());
		} else {
			int packetSequence = in.readInt();
			byte[] data = readData(in, in.readInt());
			reply = data(first, packetSequence, data);
		}
		removeIdleTunnels();
		response.setContentType("application/octet-stream");
		response.setContentLength(reply.length);
		response.getOutputStream().write(reply);
	}

	private static byte[] readData(DataInputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid data length " + length);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (data.size() < length) {
			int n = in.read(buffer, 0, Math.min(buffer.length, length - data.size()));
			if (n < 0)
				throw new IOException("Unexpected end of data");
			data.write(buffer, 0, n);
		}
		return data.toByteArray();
	}

	static byte[] codes(int code, int param1, int param2) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(12);
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		dataOut.writeInt(code);
		dataOut.writeInt(param1);
		dataOut.writeInt(param2);
		dataOut.flush();
		return byteOut.toByteArray();
	}

	private byte[] open(String host, int port, int numOfLingeringConnection) throws IOException {
		int sessionID;
		synchronized (tunnels) {
			do {
				sessionID = random.nextInt(Integer.MAX_VALUE);
			} while (tunnels.containsKey(new Integer(sessionID)));
			tunnels.put(new Integer(sessionID), Boolean.FALSE);
		}
		try {
			TunnelConnectionHandler handler = new TunnelConnectionHandler(host, port, sessionID, numOfLingeringConnection);
			tunnels.put(new Integer(sessionID), handler);
			return codes(SSocket.RESPONSE_OPEN_SOCKET_CONNECTION_SUCESS, sessionID, handler.getMaxNumOfLingeringConnections());
		} catch (Exception e) {
			tunnels.remove(new Integer(sessionID));
			log("SSocket tunnel to " + host + ":" + port + " failed: " + e);
			return codes(SSocket.RESPONSE_OPEN_SOCKET_CONNECTION_FAIL, 0, 0);
		}
	}

	static byte[] close(int sessionID) throws IOException {
		Object handler = tunnels.remove(new Integer(sessionID));
		if (!(handler instanceof TunnelConnectionHandler))
			return codes(SSocket.RESPONSE_CLOSE_SOCKET_CONNECTION_FAIL, sessionID, 0);
		((TunnelConnectionHandler) handler).close();
		return codes(SSocket.RESPONSE_CLOSE_SOCKET_CONNECTION_SUCESS, sessionID, 0);
	}

	private static TunnelConnectionHandler getTunnel(int sessionID) {
		Object handler = tunnels.get(new Integer(sessionID));
		if (handler instanceof TunnelConnectionHandler && ((TunnelConnectionHandler) handler).getRunningStatus())
			return (TunnelConnectionHandler) handler;
		return null;
	}

	private byte[] poll(int sessionID) throws IOException {
		TunnelConnectionHandler handler = getTunnel(sessionID);
		if (handler == null)
			return codes(SSocket.RESPONSE_DATA_RECEIVED_FAIL, sessionID, 0);
		long arrivalTime = handler.registerConnectionArrivalTime();
		try {
			long waitUntil = System.currentTimeMillis() + POLL_WAIT;
			while (true) {
				byte[] data = handler.getOutgoingData();
				if (data != null)
					return data;
				if (!handler.getRunningStatus())
					return codes(SSocket.RESPONSE_DATA_RECEIVED_FAIL, sessionID, 0);
				// Polls beyond the number of lingering connections answer at once.
				if (handler.isArrivalTimeRegister(arrivalTime) >= handler.getMaxNumOfLingeringConnections()
						|| System.currentTimeMillis() >= waitUntil)
					return codes(SSocket.RESPONSE_DATA_RECEIVED_SUCCESS_NO_DATA_IN_REPLY, sessionID, 0);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return codes(SSocket.RESPONSE_DATA_RECEIVED_SUCCESS_NO_DATA_IN_REPLY, sessionID, 0);
				}
			}
		} finally {
			handler.removeConnectionArrivalTime(arrivalTime);
		}
	}

	private byte[] data(int sessionID, int packetSequence, byte[] data) throws IOException {
		TunnelConnectionHandler handler = getTunnel(sessionID);
		if (handler == null || !handler.gotDataToBeSentDestination(data, packetSequence)) {
			close(sessionID);
			return codes(SSocket.RESPONSE_DATA_RECEIVED_FAIL, sessionID, 0);
		}
		byte[] reply = handler.getOutgoingData();
		return reply != null ? reply : codes(SSocket.RESPONSE_DATA_RECEIVED_SUCCESS_NO_DATA_IN_REPLY, sessionID, 0);
	}

	/**
	 * Closes the tunnels whose destination connection ended or that nobody polled for a minute.
	 */
	private static void removeIdleTunnels() {
		Enumeration keys = tunnels.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object handler = tunnels.get(key);
			if (handler instanceof TunnelConnectionHandler) {
				TunnelConnectionHandler tunnel = (TunnelConnectionHandler) handler;
				if (!tunnel.getRunningStatus() || !tunnel.connectionMaintainance(IDLE_TIMEOUT)) {
					tunnels.remove(key);
					tunnel.close();
				}
			}
		}
	}
}
