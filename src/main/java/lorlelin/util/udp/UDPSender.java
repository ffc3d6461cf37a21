/*
 * Sends one multicast datagram per call, framing the payload as a 4-byte marker, a 4-byte command
 * and then the bytes, which is the layout UDPPacketHandler parses. Each send opens a fresh
 * DatagramSocket and closes it in a finally block. Any failure is printed and reported as false.
 * The static getBytes helpers encode ints big-endian for use as payloads.
 */
package lorlelin.util.udp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPSender
{
	private int       port;             // multicast port.
	private String    address;          // multicast address.

	public UDPSender()
	{
		this( UDPConstants.DEFAULT_UDP_PORT );
	}

	public UDPSender(int port)
	{
		this.port    = port;
		this.address = UDPConstants.DEFAULT_UDP_ADDRESS;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}

	public boolean sendUDP( int command, byte[] dataIn )
	{
		return sendUDP( command, dataIn, 0, dataIn.length );
	}

	public boolean sendUDP( int command, byte[] dataIn, int offset, int len )
	{
		try
		{
			// For example, command 42 with 8 payload bytes builds a 16-byte datagram.
			byte[] data = getData( command, dataIn, offset, len );

			// An unbound socket; the local port is picked by the system.
			DatagramSocket     aSocket = new DatagramSocket();
			try
			{
				DatagramPacket packet = new DatagramPacket( data, data.length, InetAddress.getByName(address),port);

				System.out.println("Sending "+data.length+" bytes to "+packet.getAddress()+':'+packet.getPort());
				aSocket.send( packet );
			}
			finally
			{
				aSocket.close();
			}

			return true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}

	private byte[] getData( int command, byte[] dataIn, int offset, int lenData ) throws Exception
	{
		// Header length is two 4-byte ints, matching the offset the receiver skips.
		int lenCmd = 8;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(lenData+lenCmd);
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt( UDPConstants.CODE_LORLELIN );
		dos.writeInt( command );
		dos.write( dataIn, offset, lenData );
		dos.flush();
		return bos.toByteArray();
	}

	public static byte[] getBytes(int x){
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
			DataOutputStream dos = new DataOutputStream(bos);
			// Big-endian order, so 1 becomes the bytes 0, 0, 0, 1.
			dos.writeInt(x);
			dos.flush();
			return bos.toByteArray();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}


	public static byte[] getBytes(int x,int y){
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
			DataOutputStream dos = new DataOutputStream(bos);
			// Writes 8 bytes; the stream grows past its initial capacity of 4.
			dos.writeInt(x);
			dos.writeInt(y);
			dos.flush();
			return bos.toByteArray();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static void main( String[] args)
	{
		// The demo sends bytes 0 to 7 with command 42 to port 5432, where UDPReceiver.main
		// listens.
		UDPSender sender = new UDPSender(5432);

		byte[] data = new byte[8];
		for ( int i=0; i< data.length; i++)
			data[i] = (byte)i;

		sender.sendUDP( 42, data );
	}


}
