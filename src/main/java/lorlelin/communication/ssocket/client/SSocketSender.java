package lorlelin.communication.ssocket.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The sending side of an SSocket. What is written to getOutputStream() is posted to the fetch
 * servlet as numbered data packets (a write of a byte array sends at once, single bytes wait for
 * flush()); a reply that carries data goes to the receiving side.
 */
public class SSocketSender {

	private static final int MAX_PACKET_SEQUENCE_NUMBER = 8192;
	private static final int MAX_PACKET_DATA = 200000;

	private String hostName;
	private int hostPort;
	private SSocketReceiver receiveProcess;
	private Vector workshop;
	private int tunnelSessionID;
	private int numOfLingering;
	private SSocket ssocket;
	private SSocketWorker sender;
	private int sequenceNumber = 0;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private boolean closed = false;
	private OutputStream outputStream = new TunnelOutputStream();

	public SSocketSender(String hostName, int hostPort, String fetchURL, SSocketReceiver receiveProcess, Vector workshop,
			int tunnelSessionID, int numOfLingering, SSocket ssocket) {
		this.hostName = hostName;
		this.hostPort = hostPort;
		this.receiveProcess = receiveProcess;
		this.workshop = workshop;
		this.tunnelSessionID = tunnelSessionID;
		this.numOfLingering = numOfLingering;
		this.ssocket = ssocket;
		sender = new SSocketWorker(fetchURL);
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Posts the pending bytes as data packets: session id, sequence number, length, data.
	 */
	private synchronized void send() throws IOException {
		if (closed)
			throw new IOException("SSocket is closed");
		byte[] data = pending.toByteArray();
		pending.reset();
		for (int offset = 0; offset < data.length; offset += MAX_PACKET_DATA) {
			int length = Math.min(MAX_PACKET_DATA, data.length - offset);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream(length + 12);
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			dataOut.writeInt(tunnelSessionID);
			dataOut.writeInt(sequenceNumber);
			dataOut.writeInt(length);
			dataOut.write(data, offset, length);
			dataOut.flush();
			byte[] reply = sender.post(byteOut.toByteArray());
			sequenceNumber = (sequenceNumber + 1) % MAX_PACKET_SEQUENCE_NUMBER;
			if (reply.length >= 4) {
				int code = new DataInputStream(new java.io.ByteArrayInputStream(reply)).readInt();
				if (code == SSocket.RESPONSE_DATA_RECEIVED_FAIL)
					throw new IOException("SSocket: the tunnel to " + hostName + ":" + hostPort + " is closed");
				if (code > 0)
					receiveProcess.replyReceived(reply);
			}
		}
	}

	public synchronized void close() {
		closed = true;
	}

	private class TunnelOutputStream extends OutputStream {
		public void write(int value) throws IOException {
			synchronized (SSocketSender.this) {
				pending.write(value);
			}
		}

		public void write(byte[] data, int offset, int length) throws IOException {
			synchronized (SSocketSender.this) {
				pending.write(data, offset, length);
				send();
			}
		}

		public void flush() throws IOException {
			synchronized (SSocketSender.this) {
				if (pending.size() > 0)
					send();
			}
		}

		public void close() {
			SSocketSender.this.close();
		}
	}
}
