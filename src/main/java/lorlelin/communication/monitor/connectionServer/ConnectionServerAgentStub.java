/*
 * A standalone test server that accepts one client at a time on a port. It answers each frame with
 * the text from CommandHandler.getResponse. The header fields of the last frame read are kept in
 * instance fields, and writePacket reuses them, so each write must follow its matching read.
 */
package lorlelin.communication.monitor.connectionServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ConnectionServerAgentStub extends Thread {

	ServerSocket serverSocket = null;
	Socket socket = null;

	DataInputStream is = null;
	DataOutputStream os = null;

	boolean keepRunning = false;
	
	int port;

	byte id, dest, broadcast;
	String command;
	
	CommandHandler connectionServerCommandManager;

	public ConnectionServerAgentStub(int port) {
		setName("ConnectionServerAgentStub");
		this.port = port;
		connectionServerCommandManager = new CommandHandler(this);
	}

	public void run() {

		try {
			serverSocket = new ServerSocket(port);
			// keepRunning becomes true only once the port is bound. If binding fails, terminate
			// leaves it false and run exits without accepting.
			keepRunning = true;
			System.out.println("ConnectionServerAgentStub Starts...");
		} catch (IOException ioe) {
			System.out.println("Can not start ConnectionServerAgentStub: "
					+ ioe);
			terminate();
		}

		while (keepRunning) {
			try {
				socket = serverSocket.accept();
				System.out.println("one client connects....");
				is = new DataInputStream(socket.getInputStream());
				os = new DataOutputStream(socket.getOutputStream());
			} catch (IOException ioe) {
				// ignore.
				continue;
			}

			// Serves the current client until a read or write throws, then goes back to accept the
			// next client.
			while (keepRunning) {
				try {
					String line = readPacket(is);
					System.out.println("packet received : " + line);
					writePacket(CommandHandler.getResponse(line));
				} catch (IOException ioe) {
					break;
				}
			}
		}
	}

	/**
	 * Closing serverSocket makes a blocked accept throw. Because keepRunning is already false, run
	 * then leaves both loops.
	 */
	public void terminate() {
		keepRunning = false;

		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
			}
			is = null;
		}

		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
			}
			is = null;
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
			is = null;
		}

		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception e) {
			}
			is = null;
		}
	}

	private String readPacket(DataInputStream is) throws IOException {
		id = is.readByte();
		dest = is.readByte();
		broadcast = is.readByte();
		command = is.readUTF();
		return command;
	}

	public void writePacket(String response) throws IOException {
		// dest is written before id, so the reply header swaps sender and destination relative to
		// the request, and the broadcast flag is echoed back. For example, the request 5, 2, 0 is
		// answered with 2, 5, 0.
		os.writeByte(dest);
		os.writeByte(id);
		os.writeByte(broadcast);
		os.writeUTF(response + "\n\n");
		os.flush();
	}

	public static void main(String[] args) {
		ConnectionServerAgentStub connectionServerAgentStub = new ConnectionServerAgentStub(
				9000);
		connectionServerAgentStub.start();

		System.out.println("ConnectionServerAgentStub starts...");
	}
}
