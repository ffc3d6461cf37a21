package lorlelin.communication.oasis.client.connection.tunnel;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

import lorlelin.communication.oasis.util.NetworkInfo;

/**
 * Handed to TunnelDiscovery.init. Discovery code sends its datagrams through it.
 */
public interface TunnelDataSender {

    //
    // Send network data to the remote end
    //
    public void sendNetworkData(final DatagramPacket datagramPacket)
        throws Exception;

    //
    // Update the information of a tunnel
    //
    public void updateTunnel(final NetworkInfo tunnel);

    //
    // Update the socket binding with the given address
    //
    public void updateSocketBinding(final InetSocketAddress solitaryDAddr);
}
