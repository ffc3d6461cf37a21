package lorlelin.communication.ssocket.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lorlelin.communication.util.LoopbackServletHost;
import lorlelin.communication.ssocket.server.FetchServlet;
import lorlelin.communication.ssocket.server.ManageServlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An SSocket reaches a destination server through the fetch servlet: packets written on
 * the socket arrive at the destination and its replies come back in order.
 */
public class SSocketTunnelTest {
	private LoopbackServletHost host;
	private ServerSocket destination;
	private String fetchURL;

	@Before
	public void setUp() throws IOException {
		host = new LoopbackServletHost();
		host.add(new FetchServlet());
		host.add(new ManageServlet());
		fetchURL = host.url() + "servlet/" + FetchServlet.class.getName();
		destination = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void tearDown() throws IOException {
		destination.close();
		host.stop();
	}

	/** The destination answers each packet (4-byte length including itself, then data) with the same packet. */
	private void echoPackets() {
		new Thread() {
			public void run() {
				try {
					Socket socket = destination.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					while (true) {
						int length = in.readInt();
						byte[] data = new byte[length - 4];
						in.readFully(data);
						out.writeInt(length);
						out.write(data);
						out.flush();
					}
				} catch (IOException e) {
					// the tunnel closed
				}
			}
		}.start();
	}

	private static byte[] packet(int size, int seed) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 31 + seed);
		return data;
	}

	@Test
	public void packetsGoThroughTheTunnelAndRepliesComeBackInOrder() throws Exception {
		echoPackets();
		SSocket socket = new SSocket("127.0.0.1", destination.getLocalPort(), fetchURL, 4);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		DataInputStream in = new DataInputStream(socket.getInputStream());
		for (int round = 0; round < 5; round++) {
			byte[] data = packet(3000 + round * 1000, round);
			out.writeInt(data.length + 4);
			out.write(data);
			out.flush();
		}
		for (int round = 0; round < 5; round++) {
			byte[] expected = packet(3000 + round * 1000, round);
			assertEquals(expected.length + 4, in.readInt());
			byte[] received = new byte[expected.length];
			in.readFully(received);
			assertArrayEquals(expected, received);
		}
		socket.close();
	}

	@Test
	public void aClosedDestinationEndsTheTunnel() throws Exception {
		new Thread() {
			public void run() {
				try {
					destination.accept().close();
				} catch (IOException e) {
				}
			}
		}.start();
		SSocket socket = new SSocket("127.0.0.1", destination.getLocalPort(), fetchURL);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		try {
			for (int i = 0; i < 50; i++) {
				out.write(packet(100, i));
				Thread.sleep(100);
			}
			fail("writes went on after the destination closed");
		} catch (IOException e) {
			// the servlet answered that the tunnel is gone
		}
		socket.close();
	}
}
