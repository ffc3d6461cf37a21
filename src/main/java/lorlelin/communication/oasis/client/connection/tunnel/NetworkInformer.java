/*
 * Hands raw datagrams to an ObjectDispenser and, as its registered listener, passes each object
 * that the dispenser delivers back through getObject on to the TunnelDiscovery given at
 * construction. TunnelManager feeds it the datagrams it cannot decode as application packets, so
 * discovery work runs off the receive thread.
 */
package lorlelin.communication.oasis.client.connection.tunnel;

import java.net.DatagramPacket;

public class NetworkInformer implements lorlelin.util.objectdispenser.ObjectDispenserListener
{    
    private lorlelin.util.objectdispenser.ObjectDispenser dispenser = null;
    private lorlelin.communication.oasis.client.connection.a.TunnelDiscovery tunnelDiscovery = null;

    public NetworkInformer(lorlelin.communication.oasis.client.connection.a.TunnelDiscovery tunnelDiscovery)
    {
        this.tunnelDiscovery = tunnelDiscovery;
        dispenser = new lorlelin.util.objectdispenser.ObjectDispenser("GENERAL_SERVICE_THREAD_POOL_M100");            
        dispenser.addListener(this);
    }
    
    public void terminate()
    {
        dispenser.terminate();
    }
    

    public void addInfo(DatagramPacket datagramPacket)
    {
        dispenser.addObject(datagramPacket);
    }

    /**
     * The dispenser only ever receives DatagramPackets through addInfo, so the cast holds for
     * every object it hands back.
     */
    public void getObject(Object object)
    {
        tunnelDiscovery.receiveNetworkDataPacket((DatagramPacket)object);
    }    
}
