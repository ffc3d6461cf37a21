package lorlelin.util.udp;

/**
 * Sender and receiver must share the same address, port and marker to talk.
 */
public class UDPConstants {

	// multicast group address
	public final static String DEFAULT_UDP_ADDRESS = "235.1.1.1";
	
	// multicast port
	public final static int  DEFAULT_UDP_PORT = 17694;

	// default receive buffer size
	public final static int DEFAULT_BUFFER_SIZE = 1024;
	
	// marker written at the start of every packet
	public final static int CODE_LORLELIN = 361005954;
	
}
