/*
 * Listens for datagrams on a multicast group on a background thread started by startListening.
 * Each loop pass opens a socket on the port, joins the group, waits up to ten seconds for one
 * datagram, hands its bytes to UDPPacketHandler, then closes the socket. stopListening clears a
 * flag that is checked only between passes, so the loop can take up to the timeout to end. The
 * address, port and buffer size default from UDPConstants unless set before listening starts.
 */
package lorlelin.util.udp;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

import lorlelin.util.ThreadUtil;

public class UDPReceiver {
	private static Logger log = LoggerFactory.getLogger(UDPReceiver.class);
	private String   address;     // multicast address.
	private int      port;        // multicast port.
	private UDPListener listener;

	/**
	 * -1 means no buffer has been allocated yet.
	 */
	private int      bufferSize = -1; // Maximum size for incoming packets.
	private byte[]   buffer;

	private boolean keepRunning = true;

	private boolean isVerbose = false;

	public UDPReceiver() {
		this(UDPConstants.DEFAULT_UDP_PORT);
	}


	public UDPReceiver(int port) {
		this.port    = port;
		this.address = UDPConstants.DEFAULT_UDP_ADDRESS;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}

	public void setBufferSize( int bufferSize )
	{
		this.bufferSize = bufferSize;
		// The buffer is shared by every pass of the loop.
		this.buffer = new byte[bufferSize];
	}

	// PUBLIC HELPER
	public void startListening( final UDPListener listener )
	{
		// The default 1024-byte buffer is used only when no size was set before this call.
		if ( bufferSize == -1 )
			setBufferSize( UDPConstants.DEFAULT_BUFFER_SIZE );

		this.listener = listener;

		Thread thread = new Thread("UDP Receiver"){
			public void run(){
				listen();
			}
		};
		thread.start();
	}

	public void stopListening(){
		keepRunning = false;
	}

	// CORRE EN THREAD .
	private boolean listen()
	{
		MulticastSocket    aSocket = null;

		while ( keepRunning )
		{
			try
			{

				if ( isVerbose )
					log.info( "UDPReceiver: Initializing socket" );

				aSocket = new MulticastSocket( port );
				// The timeout makes receive return periodically so keepRunning is re-checked.
				aSocket.setSoTimeout(10000);
				aSocket.joinGroup(InetAddress.getByName(address));

				if ( isVerbose )
					log.info( "UDPReceiver: Initializing datagram" );

				// A datagram longer than bufferSize is truncated to fit, with the excess
				// discarded.
				DatagramPacket packet = new DatagramPacket( buffer, bufferSize );

				if ( isVerbose )
					log.info( "UDPReceiver: Waiting for datagram" );

				aSocket.receive(packet);

				if ( isVerbose )
					System.err.println( "UDPReceiver: Received "+packet.getLength()+" bytes from "+
							packet.getAddress());


				// The handler copies the bytes at once, so the buffer can be reused on the next
				// pass.
				new UDPPacketHandler( buffer, 0, packet.getLength(), getIPStr(packet.getAddress()), listener );

				packet.setLength(bufferSize);

				// a new socket is opened on every pass, so release this one
				aSocket.close();

			} catch (Exception e)
			{
				// A timeout is the normal idle case and loops silently; other errors are logged
				// and retried after a one-second pause.
				if (!(e instanceof SocketTimeoutException))
				{
					log.info( "UDPReceiver.listen warning " + e);
					ThreadUtil.snore(1000);
				}
				try{
					aSocket.close();
				}catch (Exception e1)
				{
					log.warn( "UDPReceiver.listen warning closing socket");

				}
			}

		}
		return true;
	}


	public static String getIPStr(java.net.InetAddress ia)
	{
		byte[] addr = ia.getAddress();
		// Java bytes are signed, so an octet of 192 reads as -64 and the checks below add 256 to
		// restore the 0 to 255 range.
		int b1 = addr[0];
		int b2 = addr[1];
		int b3 = addr[2];
		int b4 = addr[3];

		// convert to unsigned
		if ( b1 < 0)
			b1 += 256;

		if ( b2 < 0)
			b2 += 256;

		if ( b3 < 0)
			b3 += 256;

		if ( b4 < 0)
			b4 += 256;

		return ""+b1+"."+b2+"."+b3+"."+b4;
	}

	public static void main( String[] args )
	{
		// The demo port 5432 matches the one UDPSender.main sends to.
		UDPReceiver udpReceiver = new UDPReceiver(5432);
		udpReceiver.startListening( new DefaultUDPListener() );
	}

}
