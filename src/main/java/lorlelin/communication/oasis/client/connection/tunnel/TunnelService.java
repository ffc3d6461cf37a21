/*
 * Declares a tunnel service that is set up by init with a local port, a source node ID and a
 * MessageReceiver. It connects to, sends application packets to, checks and closes tunnels keyed
 * by destination node ID.
 */
package lorlelin.communication.oasis.client.connection.tunnel;

import lorlelin.communication.oasis.client.connection.MessageReceiver;
import lorlelin.communication.oasis.util.ApplicationPacket;

public interface TunnelService {
    public void init(int localPort, long sourceNodeID, MessageReceiver communication);
    public void terminate();
    public int getListeningPort();
    
    public long getLastCheckTimeStamp(long destinationNodeID);
    public boolean connect(long destinationNodeID, String serverAddress, int serverPort, int timeout);
    public void close(long destinationNodeID);
    public void sendApplicationData(ApplicationPacket applicationPayload)
        throws Exception;
}
