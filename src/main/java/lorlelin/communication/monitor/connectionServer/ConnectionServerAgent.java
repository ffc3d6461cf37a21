/*
 * Keeps a client connection to the connection server at host:port and reconnects 10 seconds after
 * any connect or read failure. The run thread reads each incoming frame and routes its text
 * through ConnectionServerAdmin.connectionManager, either as a broadcast or to one user's
 * UserAgent. Other threads send requests through writePacket on the same stream, which run
 * replaces on each reconnect.
 */
package lorlelin.communication.monitor.connectionServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import lorlelin.communication.monitor.Packet;
import lorlelin.communication.monitor.Agent;
import lorlelin.communication.monitor.admin.ConnectionServerAdmin;
import lorlelin.communication.monitor.admin.UserAgent;

public class ConnectionServerAgent extends Thread implements Agent {

	Socket socket;

	DataInputStream is;
	DataOutputStream os;
	
	int port;
	String host;

	public ConnectionServerAgent(String host, int port) {
		setName("ConnectionServerAgent");
		this.port = port;
		this.host = host;
	}

	public void run() {
		Packet result;

		while (true) {
			try {
				socket = new Socket(host, port);
				is = new DataInputStream(socket.getInputStream());
				os = new DataOutputStream(socket.getOutputStream());
				// readPacket returns null only when reading fails, so this loop serves one
				// connection until its stream breaks, then falls through to the wait and
				// reconnect.
				do {
					result = readPacket();
				} while (result != null);
			} catch (IOException ioe) {
			}
			
			try {
				// The same 10-second wait follows a failed connect, so a down server is retried
				// every 10 seconds.
				Thread.sleep(10000);
			} catch (InterruptedException ie) {}
		}
	}

	/**
	 * A frame is three bytes followed by a readUTF string, which is a 2-byte length and its text.
	 * An IO failure returns null so that run reconnects. A routing failure still returns a packet.
	 */
	public Packet readPacket() {
		byte id = 0,  broadcast = 0;
		String line = " ";
		Packet packet = null;
		

		try {
			// destination byte, not used here
			is.readByte();
			
			// The stub sends replies with the original sender's id second, so this is the user
			// that the reply goes back to.
			id = is.readByte();

			broadcast = is.readByte();

			line = is.readUTF();
		} catch (IOException e1) {
			System.out.println("ERROR: Cannot read from Socket");
			return null;
		}
		
		try{
			if(broadcast == 1){
				ConnectionServerAdmin.connectionManager.sendBroadcast(id, line);
			}else{
				UserAgent userAgent = ConnectionServerAdmin.connectionManager.getUserAgent(id);
				userAgent.write_(line);
			}

		}catch(NullPointerException npe){
			// Any NullPointerException during routing is reported as a logout, and the packet is
			// still returned so the read loop keeps going.
			System.out.println("ERROR : The user "+id+" logged out");
		}

		packet = new Packet(id, line);

		return packet;
	}

	public void writePacket(Packet packet) {
		
	}
	
	/**
	 * Synchronized so that frames from concurrent callers never interleave on os. If writing fails
	 * for any reason, the text is replaced by an error message, which goes to user id or is
	 * broadcast.
	 */
	public synchronized void writePacket(int id, int dest, byte broadcastByte, String line) throws IOException {
		try{
			os.writeByte(id);
			os.writeByte(dest);
			os.writeByte(broadcastByte);
			os.writeUTF(line);
			os.flush();
		} catch (Exception ioe) {
			line = "ERROR: CONNECTION SERVER down.";
			if(broadcastByte==1){
				ConnectionServerAdmin.connectionManager.sendBroadcast(id, line);
			}else{
				UserAgent userAgent = ConnectionServerAdmin.connectionManager.getUserAgent(id);
				userAgent.write(line);
			}
		}
	}

}
