/*
 * Opens a TCP connection to the configured host and port, sends the local routing agent name and
 * reads back the peer's name. The pipe is kept only if the reply is non-empty and matches the
 * expected remote agent id ignoring case; it is then set up and starts listening. Any failure
 * closes the pipe and channel and rethrows.
 */
package com.priritia.communication.routing.discovery.niotcp;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.PipeDiscoveryInitiatorImpl;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.niotcp.NioPipeManager;
import com.priritia.communication.routing.pipe.niotcp.NioTcpPipeImpl;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import org.apache.commons.lang.StringUtils;

public class NioTcpPipeDiscoveryInitiator extends PipeDiscoveryInitiatorImpl {

    private static transient Logger log = LoggerFactory.getLogger(NioTcpPipeDiscoveryInitiator.class);
    private static boolean DEBUG = log.isDebugEnabled();

    public NioTcpPipeDiscoveryInitiator(RoutingAgentId localRoutingAgentId, RoutingAgentId remoteRoutingAgentId, String host, int port) {
        super(localRoutingAgentId, remoteRoutingAgentId, host, port);
    }

    /**
     * @see PipeDiscoveryInitiatorImpl#createPipe()
     */
    // NOTE: May connect to possible remote routing agent
    protected synchronized Pipe createPipe() throws Exception {
        // A newly opened channel is blocking, so connect either completes or throws; a false
        // return closes the channel and yields null.
        SocketAddress remote = new InetSocketAddress(host, port);
        SocketChannel sc = SocketChannel.open();
        try {
            sc.socket().setReuseAddress(true);
            sc.socket().setKeepAlive(false);
        } catch (Exception e) {
            log.error(e);
        }
        if (!sc.connect(remote)) {
            sc.close();
            return null;
        }
        NioPipeManager nioPipeManager = NioPipeManager.getInstance();
        NioTcpPipeImpl pipe = null;
        try {
            // Sends first and reads second, the reverse of CreatePipe.run on the accepting side.
            pipe = InternalCommunicationFactory.getSingleton().createNioTcpPipeImpl(nioPipeManager, sc);
            pipe.sendString(localRoutingAgentId.getName());
            String requestedRemoteRoutingAgentID = pipe.readString();
            // Matching ignores case, so a reply of "agentb" is accepted for an expected "AgentB";
            // an empty reply always fails.
            if (StringUtils.isEmpty(requestedRemoteRoutingAgentID) || !requestedRemoteRoutingAgentID.equalsIgnoreCase(remoteRoutingAgentId.getName())) {
                if (DEBUG) {
                    log.debug("remote routing agent id does not match:" + requestedRemoteRoutingAgentID + " != " + remoteRoutingAgentId.getName());
                }
                throw new Exception("No remote routingagent id!");
            }
            pipe.setRemoteRoutingAgentId(remoteRoutingAgentId);
            pipe.setLocalRoutingAgentId(localRoutingAgentId);
            pipe.startListening();
        } catch (Exception e) {
            if (pipe != null) {
                pipe.close(true);
                pipe = null;
            }
            if (sc != null) {
                try {
                    sc.close();
                } catch (Exception ioe) {
                    log.error(ioe);
                }
            }
            throw e;
        }
        return pipe;
    }

    /**
     * Same value as NioTcpPipeDiscoveryHandler.getPipeType.
     */
    public int getPipeType() {
        return 1;
    }
}
