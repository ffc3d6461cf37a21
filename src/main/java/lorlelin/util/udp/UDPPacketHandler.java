/*
 * Copies one received datagram and queues its parsing as a timer job, so the receive loop is not
 * held up. The job checks the leading marker, reads the command, and passes the remaining bytes to
 * the listener.
 */
package lorlelin.util.udp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class UDPPacketHandler {

	private byte[] data;
	private UDPListener listener;
	private String sourceIPAddress;

	public UDPPacketHandler( byte[] dataIn, int offset, int len, String sourceIPAddress, UDPListener in_report_to )
	{
		this.listener = in_report_to;
		this.sourceIPAddress = sourceIPAddress;

		// A private copy is needed because the receiver reuses its buffer for the next datagram.
		data = new byte[len];
		for ( int i=0; i< len; i++)
			data[i] = dataIn[offset+i];
		
		Runnable runner = new Runnable(){
			public void run(){
				processData();
			}
		};
		
		lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob( runner );
	}
	
	private void processData()
	{
		try
		{
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			
			// Datagrams shorter than 8 bytes make readInt throw, which the catch below reports.
			int code = dis.readInt();
			
			if (code != UDPConstants.CODE_LORLELIN) 
			{
				// Datagrams without the marker are dropped silently.
				return;
			}
			
			code = dis.readInt();
			
			// For example, a 20-byte datagram reaches the listener with offset 8 and length 12.
			int offset = 8;		// marker + command header
			
			listener.udpDataReceived( code, data, offset, data.length-offset, sourceIPAddress );
			
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}
	
}
