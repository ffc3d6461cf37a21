package lorlelin.webTop.client.apps.nas;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import lorlelin.util.udp.UDPSender;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.WebtopProperties;

import org.junit.Test;

/**
 * The NAS application's LAN server hears the notify-IP packet on the multicast group and
 * answers over TCP with its node id and address, as NASApp starts it.
 */
public class DeviceLANServerTest {

	@Test(timeout = 60000)
	public void answersNotifyIPPacket() throws Exception {
		PropertyInterfaceHolder.setPropertyInterface(WebtopProperties.getWebtopProperties());
		DeviceLANServer.getSingleton();
		// no node registered: the root node id the server compares with is -1
		int nodeID = -1;
		ServerSocket serverSocket = new ServerSocket(0);
		try {
			serverSocket.setSoTimeout(2000);
			Socket socket = null;
			// the receiver may not have joined the group yet: send until the answer comes
			for (int i = 0; i < 20 && socket == null; i++) {
				new UDPSender().sendUDP(NasCommands.COMMAND_CODE_UDP_SOCKET_NOTIFY_IP, UDPSender.getBytes(nodeID, serverSocket.getLocalPort()));
				try {
					socket = serverSocket.accept();
				} catch (java.net.SocketTimeoutException e) {
				}
			}
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			assertEquals(NasCommands.COMMAND_CODE_TCP_NOTIFY_IP, dis.readInt());
			assertEquals(nodeID, dis.readInt());
			dis.readUTF();
			NasCommands.doClose(dis, dos);
			socket.close();
		} finally {
			serverSocket.close();
		}
	}
}
