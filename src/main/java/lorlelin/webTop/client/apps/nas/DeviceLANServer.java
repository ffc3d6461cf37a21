/*
 * Listens for UDP commands from hosts on the local network and acts on two of them. A notify-IP
 * command for the root node opens a TCP connection back to the sender and reports this machine's
 * local IP address. A disk file register command passes the sender's address and port to the NAS
 * registration logic. Creating the singleton starts the UDP receiver, so getSingleton is also what
 * turns listening on.
 */
package lorlelin.webTop.client.apps.nas;

import com.priritia.communication.authorization.AuthorizationUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lorlelin.util.udp.UDPReceiver;
import lorlelin.util.udp.UDPListener;
import lorlelin.webTop.client.apps.nas.a.NASDeviceRegistrationLogic;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.device.disksharing.diskClient.nas.NASConnector;

public class DeviceLANServer implements UDPListener
{
	private static DeviceLANServer singleton;
	
	public static boolean  enableLocalIPDetction = true ;
	private static final String PROPERTY_NAME_ENABLE_LOCAL_IP_DETECTION  
	= "EnableLocalIPDetection"; 

	public static synchronized DeviceLANServer getSingleton()  
	{
		if(singleton == null)
		{
			singleton = new DeviceLANServer();
		}
		return singleton;
	}

	private DeviceLANServer()
	{
		UDPReceiver udpReceiver = new UDPReceiver();
		udpReceiver.startListening(this);
		lorlelin.webTop.client.PropertyInterface pi = PropertyInterfaceHolder.getPropertyInterface();
		// The property is read on each construction and overwrites any value set earlier through
		// setEnableLocalIPDetction; a missing property gives 0, which leaves detection off.
		enableLocalIPDetction = pi.getIntValue(PROPERTY_NAME_ENABLE_LOCAL_IP_DETECTION, 0) !=0 ;
	}
	
	public static boolean isEnableLocalIPDetction() {
		return enableLocalIPDetction;
	}

	public static void setEnableLocalIPDetction(boolean enableLocalIPDetction) {
		DeviceLANServer.enableLocalIPDetction = enableLocalIPDetction;
	}

	public void udpDataReceived(int command, byte[] data, int offset, int length, String sourceIPAddress)
	{
		try 
		{
			// if we receive the notify IP command (20), then we must start a
			// TCP socket connection to that IP to tell the host our
			// local IP address.
			if(command == 20)
			{
				// While local IP detection is on, notify-IP packets are ignored entirely.
				if(enableLocalIPDetction) return;
				
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data,offset,length) );
				
				// The payload is two big-endian ints, node id then port, as DataInputStream reads
				// them; a shorter payload throws, and the catch below only prints it.
				int nodeID = dis.readInt();
				int port   = dis.readInt();
				dis.close();
				
				processNotifyIP(sourceIPAddress,port,nodeID);
			}
			
			// if we receive the disk file register command (30)
			else if(command == 30)
			{	
				// read in the node item ID and port number.
				DataInputStream dis =
					new DataInputStream(new ByteArrayInputStream(data,offset,length) );
				dis.readInt();             // skip the nodeItemID
				int port   = dis.readInt();   // read off port number

				NASDeviceRegistrationLogic.processRegistration(sourceIPAddress, port);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	// Creates a socket connection to ipDest at portDest and 
	// sends the local IP address to the host through the socket.
	// Only done if nodeID is the root node's ID.
	private static void processNotifyIP(String ipDest,int portDest,int nodeID)
	{
	
		long rootNodeId = -1;
		// With no root node the comparison is against -1, so only a packet carrying -1 gets past
		// it.
		if(AuthorizationUtil.getRootNode()!=null)
			rootNodeId = AuthorizationUtil.getRootNode().getNodeId();
		
		if(nodeID != rootNodeId)
		{
			return;
		}
		
		try
		{
			Socket socket;
			socket = new Socket(ipDest,portDest);
			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			// The reply written below is command 21, the node id, then the local address as a
			// modified UTF-8 string; NasCommands.waitForClose then runs before the streams are
			// closed.
			DataOutputStream dos = new DataOutputStream(os);
			DataInputStream dis = new DataInputStream(is);
			// report IP command
			dos.writeInt(21);
			dos.writeInt(nodeID);
			dos.writeUTF(NASConnector.getLocalIPAddress());
			NasCommands.waitForClose(dis,dos);
			dis.close(); dos.close();
			socket.close();
		}
		catch (Exception e)
		{
			// we'll get an exception if we can't
			// open a socket to the IP address and port
			// number listed in the packet
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) 
	{
		// Building the singleton starts the UDP receiver with this instance as its listener.
		DeviceLANServer.getSingleton();
	}
}
