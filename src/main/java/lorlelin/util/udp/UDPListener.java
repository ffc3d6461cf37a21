package lorlelin.util.udp;

/**
 * Implementations get the whole packet array; the payload is data[offset] through data[offset +
 * len - 1].
 */
public interface UDPListener
{
	/**
	 * UDPReceiver calls this method when a valid packet is encountered
	 *
	 * @param command The command from the packet
	 * @param data The data from the packet
	 * @param offset The offset into the data array where the actual packet info starts
	 * @param len The length of the actual packet info
	 * @param sourceIPAddress In the form of pp.qq.rr.ss
	 */
	public void udpDataReceived( int command, byte[] data, int offset, int len, String sourceIPAddress );
}
