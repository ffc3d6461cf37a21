package com.priritia.communication.routing.pipe;

/**
 * which the pipe are listened by. This interface provide a callback function
 * which will be used to notify the listener the ip and port for the pipe to
 * send data to peer.
 */
public interface UdpPipeListener {

	/**
	 * receive the source address where we received data from by this pipe.
	 * 
	 * @param ip
	 *            the source ip address
	 * @param port
	 *            int, the source port number
	 */
	public void receiveUdpSourceAddress(final String ip, final int port);
}
