/*
 * Pipe discovery handler for UDP traversal. It passes the local agent id and port to
 * PipeDiscoveryHandlerImpl, reports a fixed pipe type of 2 and has no discovery work of its own to
 * start.
 */
package com.priritia.communication.routing.discovery.udpTraversal;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.PipeDiscoveryHandlerImpl;

public class UdpTraversalPipeDiscoveryHandler extends PipeDiscoveryHandlerImpl {

    public UdpTraversalPipeDiscoveryHandler(RoutingAgentId localRoutingAgentId, int port) {
        super(localRoutingAgentId, port);
    }

    // pipe type id for UDP traversal pipes
    @Override
    public int getPipeType() {
        return 2;
    }

    // Nothing to start here
    @Override
    public void startDiscoveryHandling() {
    }


}
