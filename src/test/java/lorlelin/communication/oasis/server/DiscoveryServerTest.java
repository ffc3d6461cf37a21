package lorlelin.communication.oasis.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import lorlelin.communication.oasis.util.DiscoveryPacket;
import lorlelin.communication.util.ResourceUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A node reports its endpoint to the discovery server on every discovery port, each report is
 * answered with the endpoint the server saw, and another node then gets that node's binding.
 * Ports come from oasis.properties.
 */
public class DiscoveryServerTest {
	private static final int STARTINGPORT = ResourceUtilities.getResourceInt("oasis", "DiscoveryServerPort");
	private static final int DISCOVERPORTS = ResourceUtilities.getResourceInt("oasis", "DiscoverPorts");
	private static final String LOOPBACK = "127.0.0.1";

	@BeforeClass
	public static void startServer() {
		DiscoveryServer.startServer();
	}

	private static DiscoveryPacket exchange(DatagramSocket socket, DiscoveryPacket request, int port, int responseType) throws Exception {
		byte[] data = DiscoveryPacket.encode(request);
		for (int attempt = 0; attempt < 20; attempt++) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(LOOPBACK), port));
			try {
				while (true) {
					DatagramPacket reply = new DatagramPacket(new byte[850], 850);
					socket.receive(reply);
					DiscoveryPacket packet = DiscoveryPacket.decode(reply.getData());
					if (packet.getMessageType() == responseType && packet.getTransactionId() == request.getTransactionId())
						return packet;
				}
			} catch (SocketTimeoutException e) {
				// the server may still be binding its ports: send again
			}
		}
		return null;
	}

	private static DiscoveryPacket request(int type, long srcNodeId, long nodeId, int serverPort) {
		DiscoveryPacket packet = new DiscoveryPacket();
		packet.setMessageType(type);
		packet.setSrcNodeId(srcNodeId);
		packet.setNodeId(nodeId);
		packet.setTransactionId(DiscoveryPacket.buildTransactionId());
		packet.setWanInfo(LOOPBACK, serverPort);
		return packet;
	}

	@Test
	public void reportedEndpointIsHandedToAnotherNode() throws Exception {
		DatagramSocket nodeA = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
		DatagramSocket nodeB = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
		nodeA.setSoTimeout(500);
		nodeB.setSoTimeout(500);
		for (int part = 0; part < DISCOVERPORTS; part++) {
			DiscoveryPacket seen = exchange(nodeA, request(part, 1001, 1001, STARTINGPORT + part), STARTINGPORT + part,
					part + DiscoveryPacket.SEND_RECEIVE_OFFSET);
			assertEquals(LOOPBACK, seen.getAddress());
			assertEquals(nodeA.getLocalPort(), seen.getPort());
		}

		DiscoveryPacket binding = exchange(nodeB, request(DiscoveryPacket.GETBINDINGINFO, 2002, 1001, STARTINGPORT),
				STARTINGPORT, DiscoveryPacket.BINDINGINFORESPONSE);
		assertEquals(1001, binding.getNodeId());
		assertEquals(LOOPBACK, binding.getAddress());
		assertEquals(nodeA.getLocalPort(), binding.getPort());
		nodeA.close();
		nodeB.close();
	}

	@Test
	public void retryPingOfUnmappedNodeIsAnswered() throws Exception {
		DatagramSocket node = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
		node.setSoTimeout(500);
		// node 5005 never reported its parts, so the server holds no mapping for it
		DiscoveryPacket seen = exchange(node, request(DISCOVERPORTS, 5005, 5005, STARTINGPORT), STARTINGPORT,
				DISCOVERPORTS + DiscoveryPacket.SEND_RECEIVE_OFFSET);
		assertEquals(LOOPBACK, seen.getAddress());
		assertEquals(node.getLocalPort(), seen.getPort());
		node.close();
	}

	@Test(timeout = 30000)
	public void portTestClientIsAnsweredAfterADatagramThatIsNoPacket() throws Exception {
		int serverPort = STARTINGPORT + 100;
		PortTestServer.startServer(serverPort);
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
		socket.setSoTimeout(500);
		PortTestClient client = new PortTestClient(6006, socket);
		// read as a packet, these bytes name more addresses than the datagram holds
		byte[] noPacket = new byte[850];
		Arrays.fill(noPacket, (byte) 0x7f);
		DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
		sender.send(new DatagramPacket(noPacket, noPacket.length, InetAddress.getByName(LOOPBACK), socket.getLocalPort()));
		sender.close();
		assertTrue(client.sendAndConfirmReceipt(LOOPBACK, serverPort));
	}

	@Test
	public void unknownNodeGetsNoBinding() throws Exception {
		DatagramSocket node = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
		node.setSoTimeout(300);
		DiscoveryPacket echo = request(DiscoveryPacket.NICPROBEREQUEST, 3003, 3003, STARTINGPORT);
		// the server answers probes, so it is up before the binding request
		exchange(node, echo, STARTINGPORT, DiscoveryPacket.NICPROBERESPONSE);
		DiscoveryPacket binding = request(DiscoveryPacket.GETBINDINGINFO, 3003, 4004, STARTINGPORT);
		byte[] data = DiscoveryPacket.encode(binding);
		node.send(new DatagramPacket(data, data.length, InetAddress.getByName(LOOPBACK), STARTINGPORT));
		DatagramPacket reply = new DatagramPacket(new byte[850], 850);
		try {
			node.receive(reply);
			assertNull("no binding is known for node 4004", DiscoveryPacket.decode(reply.getData()));
		} catch (SocketTimeoutException e) {
			// no reply: nothing known
		}
		node.close();
	}
}
