package lorlelin.communication.oasis.client.connection.a;

import java.net.DatagramPacket;

import lorlelin.communication.oasis.client.connection.tunnel.TunnelDataSender;
import lorlelin.communication.oasis.util.NetworkInfo;

/**
 * Implementations are set up by init and stopped by terminate; received datagrams are passed in
 * through receiveNetworkDataPacket.
 */
public interface TunnelDiscovery {
    public void init(final long sourceNodeID,
                     final TunnelDataSender networkDataSender);
    public void terminate();
    public void receiveNetworkDataPacket(final DatagramPacket datagramPacket);
    public NetworkInfo getMappedNetworkInfo
      (final long destinationNodeID,
       final String serverAddress, final int serverPort, final int timeout);

    //
    // Registers the network info so that its tunnel is checked periodically
    //
    public void addMonitor(final NetworkInfo netInfo);
    //
    // Stops the periodic check of the network info
    //
    public void removeMonitor(final NetworkInfo netInfo);
}
