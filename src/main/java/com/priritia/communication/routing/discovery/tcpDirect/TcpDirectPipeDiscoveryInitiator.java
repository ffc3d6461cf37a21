/*
 * Opens the client side of a direct TCP pipe and defines the string framing both sides use.
 * createPipe connects to host:port, sends the local agent name, and reads back the server's name.
 * Only when that name matches the expected remote name, ignoring case, does it wrap the socket in
 * a pipe. Otherwise it logs a warning and throws. A frame is one type byte 2, a 4-byte length
 * produced by Converter, then the string's bytes in the platform default charset.
 */
package com.priritia.communication.routing.discovery.tcpDirect;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.PipeDiscoveryInitiatorImpl;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeImpl;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.Converter;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpDirectPipeDiscoveryInitiator extends PipeDiscoveryInitiatorImpl {
	private static Logger log = LoggerFactory
			.getLogger(TcpDirectPipeDiscoveryInitiator.class);

	public TcpDirectPipeDiscoveryInitiator(RoutingAgentId localRoutingAgentId,
			RoutingAgentId remoteRoutingAgentId, String host, int port) {

		super(localRoutingAgentId, remoteRoutingAgentId, host, port);
	}

	
	public static void writeString(OutputStream output, String line) throws IOException {
		byte[] buffer = line.getBytes();
		// readString rejects any frame whose first byte is not this 2.
		output.write(2);
		output.write(Converter.toBytes(buffer.length));
		output.write(buffer);
		output.flush();
	}

	/**
	 * Reading fails with IOException on a wrong type byte or a negative length. readFully also
	 * throws EOFException if the stream ends partway through a frame.
	 */
	public static String readString(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		byte type = in.readByte();
		if (type != 2) {
			throw new IOException();
		}
		byte[] buffer = new byte[4]; // 4-byte length prefix
		in.readFully(buffer);
		int size = Converter.toInt(buffer);
		if (size < 0) {
			throw new IOException();
		}
		// read in chunks so memory grows only with the bytes actually received
		byte[] chunk = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return new String(out.toByteArray());
	}
	
	
	
	
	protected Pipe createPipe() throws Exception {
		// Blocks until the connection is made, and throws if the host refuses it.
		Socket socket = new Socket(host, port);
		try {
			socket.setKeepAlive(false);
		} catch (Exception ex) {
			log.error(ex);
		}
		
		writeString(socket.getOutputStream(), localRoutingAgentId.getName());
		String requestedRemoteRoutingAgentID = readString(socket
				.getInputStream());

		// The reply must name the agent this initiator was created to reach, so a server answering
		// under any other name is refused.
		if (requestedRemoteRoutingAgentID != null
				&& requestedRemoteRoutingAgentID.equalsIgnoreCase(remoteRoutingAgentId
						.getName())) {
			PipeImpl pipe = InternalCommunicationFactory.getSingleton()
					.createTcpDirectPipe(socket);
			pipe.setRemoteRoutingAgentId(remoteRoutingAgentId);
			pipe.setLocalRoutingAgentId(localRoutingAgentId);
			return pipe;
		} else {
			log
					.warn("remote routing agent id does not match:"
							+ requestedRemoteRoutingAgentID
							+ "!="
							+ remoteRoutingAgentId.getName());
			throw new Exception("No remote routingagent id!");
		}
		

	}

	public int getPipeType() {
		return 1;
	}
		
	
}
