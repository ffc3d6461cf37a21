/*
 * Keeps direct UDP tunnels to other nodes over one shared DatagramSocket, with a TunnelRegistry
 * mapping node IDs to the NetworkInfo used to reach each one. init must run first: it builds the
 * registry, discovery module, NetworkInformer and TunnelCloser, then starts a thread that binds
 * the socket and loops receiving datagrams. Decoded packets addressed to this node refresh their
 * tunnel's timestamp; transmission-close requests and responses are handled here, and the rest go
 * to the MessageReceiver. Datagrams that do not decode go through the NetworkInformer to
 * discovery. connect asks discovery for a mapping, registers it and monitors it, and close defers
 * removal to the TunnelCloser. The socket and listening port are read and replaced only under the
 * instance lock.
 */
package lorlelin.communication.oasis.client.connection.tunnel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import lorlelin.communication.oasis.client.connection.MessageReceiver;
import lorlelin.communication.oasis.client.transmission.TransmissionCloserManager;
import lorlelin.util.CurrentTime;

public class TunnelManager implements Runnable, TunnelDataSender, TunnelService 
{    
    /**
     * Static and shared by every instance: when set before init, it replaces the default
     * PerfTunnelDiscoveryImpl.
     */
    public static lorlelin.communication.oasis.client.connection.a.TunnelDiscovery testTunnelDiscovery = null;

    /**
     * Base value passed to RandomPort when a listening port has to be picked at random.
     */
    private int startingTrialListeningPort =-1;
    private long sourceNodeID = -1; 
    private MessageReceiver applicationDataReceiver = null;
    private lorlelin.communication.oasis.client.connection.a.TunnelDiscovery tunnelDiscovery = null;
    private TunnelRegistry tunnelRegistry = null;
    private NetworkInformer networkInformer = null;
    private DatagramSocket datagramSocket = null;
    private TunnelCloser tunnelRemover = null;

    /**
     * Stays -1 until a bind succeeds, and is set back to -1 while updateSocketBinding rebinds.
     */
    private int listeningPort = -1;
    /**
     * Set true in init before the thread starts and false in terminate; both the bind retry loop
     * and the receive loop exit on it.
     */
    private boolean keepRunning = false;
    
    //including debug flags
    public static boolean debugFlagNetwork = false;
    public static boolean debugFlagSetUp   = false;
    public static boolean debugFlagDiscovery   = true;
    
    /**
    * Client calls this method when creating the manager instance.
    */
    public void init(
               int startingTrialListeningPortL, //port# = trial listening port #
               long sourceNodeIDL,              //local node id
               MessageReceiver applicationDataReceiverL)   //To receive the application data    
    {
        startingTrialListeningPort = startingTrialListeningPortL;
        sourceNodeID = sourceNodeIDL;
        applicationDataReceiver = applicationDataReceiverL;
        
        // The registry is created before discovery is initialised, because discovery receives this
        // manager and updateTunnel reads the registry.
        tunnelRegistry = new TunnelRegistry();
        
        if (testTunnelDiscovery == null){
            this.tunnelDiscovery = new lorlelin.communication.oasis.client.connection.a.PerfTunnelDiscoveryImpl();
        }else{
            this.tunnelDiscovery = testTunnelDiscovery;
        }
        tunnelDiscovery.init(sourceNodeID, this);

        // The NetworkInformer is built only after discovery is initialised, since undecodable
        // datagrams are routed straight to it.
        networkInformer = new NetworkInformer(tunnelDiscovery);
        tunnelRemover = new TunnelCloser(this);

        // The flag must be true before the thread starts, or run would skip binding and return at
        // once. When init returns the socket may still be unbound, so getListeningPort can report
        // -1.
        keepRunning = true;
        new Thread(this).start();
    }
    
    /**
    * This method is used to obtain the current listening port number.
    * This method may return a -1 indicating that the port number has not been
    * established yet.
    */
    public synchronized int getListeningPort()
    {
        return listeningPort;
    }

    /**
    * This method is used by the client to terminate this manager instance.
    */
    public void terminate()
    {
        // The flag is cleared first so that the loops stop. Closing the socket makes a blocked
        // receive throw, so readProcess sees the cleared flag after its 200 ms pause. Each
        // shutdown step has its own try, so one failure does not skip the later ones.
        keepRunning = false;
        try{                   
            if (networkInformer != null) networkInformer.terminate(); 
        }catch(Throwable t){           
        }        
        try{                   
            if (datagramSocket != null) datagramSocket.close(); 
        }catch(Throwable t){           
        }
        try{                   
            if (tunnelDiscovery != null) tunnelDiscovery.terminate(); 
        }catch(Throwable t){           
        }
        try{                   
            if (tunnelRemover != null) tunnelRemover.terminate(); 
        }catch(Throwable t){           
        }        
    }

    /**
    * This method is called by other components to obtain the tunnel monitor timestamp.
    */
    public long getLastCheckTimeStamp(long destinationNodeID)
    {
        lorlelin.communication.oasis.util.NetworkInfo info = tunnelRegistry.getTunnel(destinationNodeID);
        if (info == null) return -1;
        return info.getLastCheckTimeStamp();
    }

    /**
    * This method is invoked when the connection level component wants to establish
    * a connection to the destination node. When this call is made, it is expected
    * that the applicaiton level connection has already been established through
    * the signaling server. The direct communication network connection will then be
    * formed if possible.
    */
    public boolean connect(
            long destinationNodeID,
            String serverAddress,
            int serverPort,
            int timeout  //timeout in ms.
        )           
    {  
        if (debugFlagDiscovery) System.out.println(" ** TunnelManager ===> connect 10: "+destinationNodeID +":"+serverAddress +":"+serverPort +":"+ timeout );
        
        //Unmap first
        tunnelRemover.removeNodeToClose(destinationNodeID);

        if (debugFlagDiscovery) System.out.println(" ** TunnelManager ===> connect 20: " );
        //get mapping for this node
        if (debugFlagDiscovery) System.out.println(" ** TunnelManager ===> connect 30: " );
        // A null result means discovery produced no mapping, and connect returns false with the
        // registry left unchanged.
        lorlelin.communication.oasis.util.NetworkInfo networkInfo = tunnelDiscovery.getMappedNetworkInfo(destinationNodeID, serverAddress, serverPort, timeout);
         if (debugFlagDiscovery) System.out.println(" ** TunnelManager ===> connect 40: " );
        if (networkInfo == null) return false;  
        if (debugFlagDiscovery) System.out.println(" ** TunnelManager ===> connect 50: " );
        // addTunnel returns the entry it replaced. Its monitor is removed before the new one is
        // added, so a reconnect leaves one monitor per node rather than two.
        lorlelin.communication.oasis.util.NetworkInfo oldTunnel = tunnelRegistry.addTunnel(networkInfo);
        if (oldTunnel != null){
            tunnelDiscovery.removeMonitor(oldTunnel);
        }
        tunnelDiscovery.addMonitor(networkInfo);
        
        if (debugFlagDiscovery) System.out.println(
           " ** TunnelManager ===> connect 60"+
            ", new: "+networkInfo.getServerAddress() +":"+networkInfo.getPort() +
            ", old: "+((oldTunnel==null)?"none": (oldTunnel.getServerAddress() +":"+ oldTunnel.getPort()))
        );
        
        return true;
    }
    
    /**
    * This method is invoked when the connection level component wants to close
    * the connection to the given destination node. When this call is made, the
    * direct communication netwrk connection will be removed.
    */
    public void close(long destinationNodeID)
    {
        // Removal is deferred: the registry entry stays usable for sends until the closer acts on
        // it.
        tunnelRemover.addNodeToClose(destinationNodeID);
    }
    
    public void closeInternal(long destinationNodeID)
    { 
        // The entry is fetched before removal so its monitor can be dropped as well. For an
        // unknown node nothing else happens.
        lorlelin.communication.oasis.util.NetworkInfo networkInfo = tunnelRegistry.getTunnel(destinationNodeID); 
        tunnelRegistry.removeTunnel(destinationNodeID);
        if (networkInfo != null) tunnelDiscovery.removeMonitor(networkInfo);    
    }

    /**
    * This method is called by the connection level to send in the message packet
    * to the destination node.
    */
    public void sendApplicationData(lorlelin.communication.oasis.util.ApplicationPacket dataPacket)
    	throws Exception
    {
        // Routing is by destination node ID only; a node without a registered tunnel causes an
        // exception and nothing is sent.
        lorlelin.communication.oasis.util.NetworkInfo tunnel = tunnelRegistry.getTunnel(dataPacket.getDestinationNodeID());
        if (tunnel == null){
        	throw new Exception("Tunnel does not exist for destination: "+ dataPacket.getDestinationNodeID());
        }       
        
        byte[] data = lorlelin.communication.oasis.util.PacketCodec.encode(dataPacket); 
        // The datagram goes to the tunnel's getAddress/getPort, not its server address.
        // InetAddress.getByName also accepts a host name.
        sendData(new DatagramPacket(
           data,
           data.length,
           InetAddress.getByName(tunnel.getAddress()),
           tunnel.getPort()
        ));       
        if (debugFlagNetwork) System.out.println(" --> TnlMgr (send)1: "+tunnel.getAddress() +":"+ tunnel.getPort() +":"+ data.length);
    }

    /**
    * This method is called by the network level to send in the message to the 
    * destination keeping the destination address as it is shown in the network
    * datagram.
    */
    public void sendNetworkData(DatagramPacket datagramPacket)
    	throws Exception
    {
        // No registry lookup is done here: the packet is sent to whatever address and port it
        // already carries.
        sendData(datagramPacket);
        if (debugFlagNetwork) System.out.println(" --> TnlMgr (send)2: "+ datagramPacket.getAddress().getHostAddress() +":"+ datagramPacket.getPort() +":"+ datagramPacket.getLength());
    }       

    /**
    * This method is called by the discovery module to update the tunnel meta
    * information
    */
    public void updateTunnel(lorlelin.communication.oasis.util.NetworkInfo networkInfo)
    {            
        if (debugFlagDiscovery) System.out.println(" ** TunnelManager ===> updateTunnel 10");
   	if (networkInfo == null) return;
   	if (debugFlagDiscovery) System.out.println(" ** TunnelManager ===> updateTunnel 20: "+networkInfo.getNodeID() +" : " +networkInfo.getAddress()+" : "+networkInfo.getPort());
   	// Only existing entries are replaced, so a discovery update arriving after closeInternal
   	// cannot bring a removed tunnel back. Monitors are not touched here, unlike in connect.
   	if (tunnelRegistry.getTunnel(networkInfo.getNodeID()) == null){
            if (debugFlagDiscovery) System.out.println(" ** TunnelManager ===> updateTunnel 30: NONE Update");
            return; //do not update non-existing tunnel!
   	}
   	lorlelin.communication.oasis.util.NetworkInfo oldTunnel = tunnelRegistry.addTunnel(networkInfo);
   	if (debugFlagDiscovery) System.out.println(
   	   " ** TunnelManager ===> updateTunnel 40"+
   	    ", new: "+networkInfo.getServerAddress() +":"+networkInfo.getPort() +
   	    ", old: "+((oldTunnel==null)?"none": (oldTunnel.getServerAddress() +":"+ oldTunnel.getPort()))
        );
    }
    
    /**
    * This method is called to re-bind the listening socket to the given
    * address. The current listening port is reused when one has been established,
    * otherwise a randomized port is picked.
    * @param inetSocketAddress The requested IP address 
    */
    public void updateSocketBinding(InetSocketAddress inetSocketAddress)
    {
        System.out.println("updateSocketBinding 10");
        if (inetSocketAddress == null) return;
        int port;
        // Under the lock, the current port is read before the socket is closed and the socket and
        // port are reset to null and -1. While that holds, readProcess sees no socket and waits.
        synchronized (this){
        if (datagramSocket == null) return;
        
        System.out.println("updateSocketBinding 20: ");
        port = getListeningPort();
        
        //do the shutdown here
        try{
            datagramSocket.close(); 
        }catch (Throwable t2){                    
        } 
        
        System.out.println("updateSocketBinding 30: "+port);
        //re-establish the new socket
        setListeningPort(-1);
        this.setDatagramSocket(null);
        }
        
        // A port that was never established (-1) leads to a random pick. Otherwise the old port is
        // tried first on the new address, and any retry falls back to random picks.
        if (port == -1){
            establishedListeningPort(inetSocketAddress, startingTrialListeningPort, true); //randomize
        }else{
            establishedListeningPort(inetSocketAddress, port, false); //do not randomize
        }
        System.out.println("updateSocketBinding 40: Success");
    }

    /**
     * Synchronized, so sends are serialised with each other and with socket replacement.
     */
    private synchronized void sendData(DatagramPacket datagramPacket)
        throws Exception
    {
        datagramSocket.send(datagramPacket);
    }
    
    private synchronized void setDatagramSocket(DatagramSocket datagramSocket)
    {               
        this.datagramSocket = datagramSocket;
    }

    private synchronized DatagramSocket getDatagramSocket()
    {          
        return datagramSocket;
    }
    
    private synchronized void setListeningPort(int listeningPort)
    { 
        this.listeningPort = listeningPort;
    }

    /**
    * This method is called by the manager to etablish the listening port
    */
    private DatagramSocket establishedListeningPort(InetSocketAddress inetSocketAddress, int startingTrialLinteningPort, boolean isRandomized)
    {
        DatagramSocket datagramSocket = null;
        int startingPort = startingTrialLinteningPort;
        // Width handed to RandomPort together with the starting port, for the first pick when
        // randomising and for every retry.
        int portRange = 1000;
	int port = -1;
        if (isRandomized){
            port = RandomPort.pickPortNumberInRange(startingPort, portRange);
        }else{            
            port = startingTrialLinteningPort;
        }
        // Retries until a bind succeeds or terminate clears keepRunning, and returns null in the
        // second case. After a failure it waits 200 ms and always picks a random port, so in
        // non-randomised mode the requested port is only the first attempt.
        while(keepRunning){
            try{                    
                System.out.println(" * TunnelManager ===> establish listening (Try): "+port);
                if (inetSocketAddress == null){
                    datagramSocket = new DatagramSocket(port);
                }else{
                    // With an address the socket binds to that local interface only; the null case
                    // binds to all local addresses.
                    datagramSocket = new DatagramSocket(port ,inetSocketAddress.getAddress());
                }
                datagramSocket.setSendBufferSize(850000);
                datagramSocket.setReceiveBufferSize(850000);
                
                // The socket is published before the port, so a non -1 listening port means the
                // socket is already in place.
                this.setDatagramSocket(datagramSocket);
                setListeningPort(port);
                System.out.println(" * TunnelManager ===> establish listening (Success): "+port);
                break;
            }catch(Throwable t){                    
                try{
                    Thread.sleep(200);
                }catch (Exception ee){            
                }
                port = RandomPort.pickPortNumberInRange(startingPort, portRange);            
            }//catch
        }//while
        if (debugFlagSetUp) System.out.println("establishedListeningPort: "+getListeningPort());
        
        return datagramSocket;
    }

    private void processTranmissionCloseRequest(lorlelin.communication.oasis.util.ApplicationPacket dataPacket, DatagramPacket datagramPacket)
    {
        try{
            // The close token travels in the chunk's sequence number.
            int destinationToken = dataPacket.getData().getSeqNumber();
            System.out.println("processTranmissionCloseRequest, scr:"+dataPacket.getSourceNodeID() +", dst:"+ dataPacket.getDestinationNodeID() +", appID:" +dataPacket.getApplicationID() +", tkn:"+ destinationToken);
            //local close            
            TransmissionCloserManager.get().closeInternal(dataPacket.getSourceNodeID(), dataPacket.getApplicationID(), destinationToken, true);
            //send close
            lorlelin.communication.oasis.util.ApplicationPacket resp = new lorlelin.communication.oasis.util.ApplicationPacket((short) 3, this.sourceNodeID, dataPacket.getSourceNodeID(), dataPacket.getApplicationID(), 
                 new lorlelin.communication.oasis.util.DataChunk(new byte[0], destinationToken, -1, -1, -1, (short) 1021));
            byte[] data = lorlelin.communication.oasis.util.PacketCodec.encode(resp); 
            // The reply goes to the address and port the request arrived from, not to the
            // registered tunnel. Any failure here, including a failed local close, is swallowed,
            // and no reply is sent in that case.
            sendData(new DatagramPacket(
                data,
                data.length,
                InetAddress.getByName(datagramPacket.getAddress().getHostAddress()),
                datagramPacket.getPort()
            ));               
        }catch(Throwable t){                               
        }
    }
    
    private void processTranmissionCloseResponse(lorlelin.communication.oasis.util.ApplicationPacket dataPacket)
    {
        try{
            int connectToken = dataPacket.getData().getSeqNumber();
            System.out.println("processTranmissionCloseResponse, scr:"+dataPacket.getSourceNodeID() +", dst:"+ dataPacket.getDestinationNodeID() +", appID:" +dataPacket.getApplicationID() +", tkn:"+ connectToken);
            
            // The false flag marks the side that receives the response, unlike the true flag used
            // when answering a request.
            TransmissionCloserManager.get().closeInternal(dataPacket.getSourceNodeID(),  dataPacket.getApplicationID(), connectToken, false);
        }catch(Throwable t){  
        }
    }
    
    private void readProcess()
    {
        //receive buffer size
        int size = 914;
        
        DatagramPacket datagramPacket = null;
        byte[] buf = null;    
        lorlelin.communication.oasis.util.ApplicationPacket datapacket = null;
        DatagramSocket datagramSocket = null;
        lorlelin.communication.oasis.util.NetworkInfo networkInfo = null;
        CurrentTime.get();
        
        while(keepRunning){
            try{
                datagramSocket = getDatagramSocket();
                if (datagramSocket != null){
                    // A fresh buffer is used for every packet because an undecoded packet is
                    // queued to NetworkInformer and read later on another thread. Reusing the
                    // buffer would overwrite it.
                    buf = new byte[size];
                    datagramPacket = new DatagramPacket(buf, buf.length);
                    datagramSocket.receive(datagramPacket);
                    // decode receives the whole 914-byte array, not just getLength bytes. A null
                    // result marks a non-application datagram.
                    datapacket = lorlelin.communication.oasis.util.PacketCodec.decode(datagramPacket.getData());
                    if (datapacket != null){
                        if (debugFlagNetwork) System.out.println(" <-- TnlMgr (receive)1: "+ datapacket.getDatatype() + ":" + datapacket.getDestinationNodeID() + ":" + datapacket.getSourceNodeID() +":" + datapacket.getData().getStorage().length );
                        // Decoded packets addressed to any other node ID are dropped without
                        // notice.
                        if (datapacket.getDestinationNodeID() == sourceNodeID){
                            networkInfo = tunnelRegistry.getTunnel(datapacket.getSourceNodeID());
                            if (networkInfo != null){
                                // Any packet from a registered peer, close messages included,
                                // refreshes the timestamp that getLastCheckTimeStamp reports.
                                networkInfo.setLastCheckTimeStamp(CurrentTime.get());
                            }
                            //1020: transmission close request, 1021: transmission close response
                            if (datapacket.getData().getDataType() == 1020){
                                this.processTranmissionCloseRequest(datapacket, datagramPacket);
                                continue;
                            }else if (datapacket.getData().getDataType() == 1021){
                                this.processTranmissionCloseResponse(datapacket);
                                continue;
                            }
                            
                            applicationDataReceiver.receive(datapacket);                         
                        }
                    }else{                
                        if (debugFlagNetwork) System.out.println(" <-- TnlMgr (receive)2: "+ datagramPacket.getLength());
                        //process network packet data
                        networkInformer.addInfo(datagramPacket);
                    }
                }else{
                    // The socket is null before the first bind and during a rebind, so the loop
                    // polls every 200 ms until one is set.
                    try{
                        Thread.sleep(200);
                    }catch (Throwable t){            
                    }     
                }                             
            }catch(Exception e){
                System.out.println("TunnelManagerImpl: Error : "+ e);               
                try{
                    Thread.sleep(200);
                }catch (Throwable t2){
                }
            }
        }//while()
    }
    
    public void run()
    {
        // The first bind uses all local addresses and a random port. Receiving starts on this same
        // thread only after the bind loop has succeeded or been stopped.
        establishedListeningPort(null /*no inetSockBind */, startingTrialListeningPort, true/*randonize*/);
        readProcess();
    }
}
