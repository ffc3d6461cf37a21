/*
 * Prints the command, payload length and source, then each payload byte as a signed decimal.
 */
package lorlelin.util.udp;

public class DefaultUDPListener implements UDPListener
{

	public void udpDataReceived( int command, byte[] data, int offset, int len, String sourceIPAddress )
	{
		System.out.println("Got Command: "+command+" with size "+len+" from "+sourceIPAddress);		
		for ( int i = 0; i<len; i++ )
			System.out.println(""+data[i+offset]);

	}

}
