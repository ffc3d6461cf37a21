/*
 * Holds one socket to a NAS device that is not yet registered and runs a simple request/reply
 * protocol over it: each request is a command int, and each reply is read as ints and UTF strings
 * from the same streams. findUnregisteredNASConnection tries UDP discovery first, falls back to
 * the registration server, and then wraps the socket's streams. The status starts at -1 and
 * changes only in updateNASStatusCode, so call that before any isStatus method. doRegistration
 * runs the drive-path and application-ID requests, creates the node and then sends the
 * registration message. A reply left unread would be taken as the answer to the next request.
 */
package lorlelin.webTop.client.apps.nas.a;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.client.registration.NodeCreation;
import lorlelin.webTop.device.disksharing.diskClient.nas.NASDeviceRegistrationServer;

public class UnregisteredNASConnection
{
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//	DATA MEMBERS
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private static final boolean isVerbose = false;

	/**
	 * Set only by findUnregisteredNASConnection; close() checks it for null before closing
	 * anything.
	 */
	private Socket					socket;
	private DataInputStream			dis;
	private DataOutputStream			dos;


	////////////////////////////////////////////////////////////////////////////////////////////////////
	//	METHODS - CONSTRUCTION AND SETUP
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public static UnregisteredNASConnection findUnregisteredNASConnection()
	{
		//---- First try to find via UDP
			lorlelin.util.udp.a.UDPSocketConnector udpSocketConnector = new lorlelin.util.udp.a.UDPSocketConnector(30, 42, 1647, 4000);

			Socket socket = null;
				// A null here counts as nothing found over UDP and triggers the
				// registration-server fallback below.
				socket = udpSocketConnector.getSocket();

		//---- Try and connect through the registration server
			if(socket == null)
			{
			 	socket = NASDeviceRegistrationServer.connectClient();
			}

		//---- Got nothing?
			if(socket == null)
			{
			 	return null;
			}

		//---- Try and create a connection from the socket
			UnregisteredNASConnection unregisteredNASConnection = new UnregisteredNASConnection();
			try
			{
				unregisteredNASConnection.socket	= socket;
				unregisteredNASConnection.dis		= new DataInputStream(socket.getInputStream());
				unregisteredNASConnection.dos		= new DataOutputStream(socket.getOutputStream());
			}
				catch(Exception e)
				{
				 	e.printStackTrace();
					return null;
				}

		//---- Return the new network object connection. The only thing it does is pass data back and forth
		//---- to one (1) appliance, which is already network connected.
		return unregisteredNASConnection;
	}




	////////////////////////////////////////////////////////////////////////////////////////////////////
	//	METHODS - PUBLIC METHODS
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private int		status				= -1;
	/**
	 * Filled only when a status reply is 54; otherwise it keeps the value from an earlier reply,
	 * or null.
	 */
	private String	networkConfigStr;

	public static final String		DEFAULT_WORKGROUP	= "WORKGROUP";


	/**
	 * Any status outside 51 to 54, including the initial -1 before a successful update, makes all
	 * four predicates false.
	 */
	public boolean isStatusReady()
	{
		return status == 51;
	}


	public boolean isStatusRegistrationInProgress()
	{
		return (status == 52);
	}


	public boolean isStatusUpdateInProgress()
	{
		return status == 53;
	}


	public boolean isStatusWANError()
	{
		return status == 54;
	}


	public String getNetworkConfigStr()
	{
		return networkConfigStr;
	}


	/**
	 * Returns true if the update was ok and successful. Blocks!
	 */
	public boolean updateNASStatusCode()
	{
		try
			{
				//---- Write status request
					dos.writeInt(50);

				//---- Read
					status		= dis.readInt();
					// The status reply always carries a second int after the status; it is only
					// printed.
					int temp	= dis.readInt();

					// A WAN-error reply has a UTF string appended, and reading it keeps the stream
					// aligned for the next command.
					if(status == 54)
					{
						//---- Read network configuration message
							networkConfigStr = dis.readUTF();
					}

			  System.out.println("Updated Status: " + status + ", " + temp + ", " + socket.getInetAddress());
			}
				catch(Exception e)
				{
			 		e.printStackTrace();
					// On failure the status keeps its previous value, so the predicates show the
					// last successful update.
					return false;
				}

		return true;
	}



	/**
	 * Registers the NAS under the given node name. Returns the new node ID, or a negative value on failure.
	 */
	public int doRegistration(String nodeName)
	{
		String workgroup;

		// The workgroup falls back to "WORKGROUP" when the native lookup returns null or empty or
		// throws; catching Throwable also covers Errors from the native call.
		try{
				workgroup = WindowsUtil.getWorkgroupName();
				if(workgroup == null || workgroup.length() == 0)
				{
					workgroup = "WORKGROUP";
				}

			}catch(Throwable e){
				System.out.println("ERROR: could not obtain workgroup: " + e);

				workgroup = "WORKGROUP";
			}




		try
			{
				//---- Get rootDrivePaths from NAS - device should already have these
					String[] rootDrivePaths = getRootDrivePaths();
					// Both values are fetched before the node is created because createNode needs
					// them.
					int applicationID		= getNASApplicationID();

				if(rootDrivePaths == null)
					throw new Exception("ERROR: Could not get root drive paths");

				//---- Try and get a new node ID
					int newNodeID = NodeCreation.createNode(nodeName, rootDrivePaths, applicationID);
					// A negative ID from NodeCreation is returned as is, before anything is sent
					// to the NAS.
					if(newNodeID < 0)
					{
						return newNodeID;
					}

				//---- Get user credentials
					String	username	= AuthenticationInfo.getAuthenticatedUsername();
					String	password	= AuthenticationInfo.getAuthenticatedPassword();
					long	userItemID	= AuthenticationInfo.getAuthenticatedUserItemID();

				//---- Write data to NAS
					dos.writeInt(42);
					// The registration message is command 42, then username, password, user item
					// ID written as an int, node name, node ID and workgroup, in that order.
					dos.writeUTF(username);
					dos.writeUTF(password);
					dos.writeInt((int) userItemID);
					dos.writeUTF(nodeName);
					dos.writeInt(newNodeID);
					dos.writeUTF(workgroup);

				//---- Wait for completion
					int responseCommand = dis.readInt();
					// getNASApplicationID returns 20 without reading when its reply is late, so
					// that 61 header and its value can still be queued ahead of the registration
					// reply.
					if(responseCommand == 61)
					{
						//---- Skip an application ID reply that arrived after its wait ended
						dis.readInt();
						responseCommand = dis.readInt();
					}
					// Only 43 counts as success; any other code is thrown and turned into -1 by
					// the catch.
					if(responseCommand != 43)
					{
						throw new Exception("ERROR: NAS registration responded with code: " + responseCommand);
					}

				return newNodeID;
			}
				catch(Exception e)
				{
				 	e.printStackTrace();
					return -1;
				}
	}




	/**
	 * Ask NAS for it's application ID number
	 *
	 * Returns 20 if values are not sent back quick enough
	 */
	private int getNASApplicationID()
	{
		try
		{
			dos.writeInt(60);

			// sleep for 500 ms to let NAS catch up

			Thread.sleep(500);

			// available() counts bytes already buffered, so after the 500 ms wait fewer than four
			// means the reply's first int has not arrived yet.
			if(dis.available() < 4) // 4 bytes, 32 bits
			{
				return 20;
			}

			int responseCommand = dis.readInt();

			// A reply other than 61 yields -1, and the rest of that reply is left unread.
			if(responseCommand != 61)
			{
				return -1;
			}

			int result	= dis.readInt();

			return result;

		}
			catch(Exception e)
			{
				e.printStackTrace();

				System.out.println("UnregisteredNASConnection.getNASApplicationID exception thrown due to no response - 2NC");
				return -1;
			}


	}




	private String[] getRootDrivePaths()
	{
		try
		{
			dos.writeInt(40);

			int responseCommand = dis.readInt();
			if(responseCommand != 41)
			{
				System.out.println("UnregisteredNASConnection.getRootDrivePaths aborting due to bad response");
				return null;
			}

			// The reply is 41, then a count, then that many UTF strings; a negative count makes
			// the allocation throw, which the catch turns into null.
			int count			= dis.readInt();
			String[] result	= new String[count];

			for(int i = 0; i < count; i++)
			{
				result[i] = dis.readUTF();
			}

			return result;
		}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
		}
	}





	public void close()
	{
		if(socket == null)
		{
		 	return;
		}

		try
		{
			// The streams are closed before the socket; any exception is only printed, so callers
			// cannot tell whether the close succeeded.
			dis.close();
			dos.close();
			socket.close();
		}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	}



}
