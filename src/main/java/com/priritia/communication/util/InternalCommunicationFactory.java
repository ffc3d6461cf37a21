/*
 * Central access point for the communication layer: a lazily created singleton that returns the
 * message manager and routing agent, builds the three kinds of pipe, and holds the current
 * discovery agent. The routing agent class is chosen at call time through reflection from a
 * resource setting, using a server or client default depending on the static central-server flag.
 * Callers of getDiscoveryAgent wait on the factory's monitor until one of the two discovery
 * getters has stored an agent and called notifyAll, and the last getter called decides which agent
 * is returned.
 */
package com.priritia.communication.util;

import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.routing.discovery.DiscoveryAgent;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.httpRelay.HttpRelayPipe;
import com.priritia.communication.routing.pipe.niotcp.NioPipeManager;
import com.priritia.communication.routing.pipe.niotcp.NioTcpPipeImpl;
import com.priritia.communication.routing.pipe.tcpDirect.TcpDirectPipe;
import com.priritia.communication.server.ServerDiscoveryAgent;
import com.priritia.util.ResourceUtilities;

import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;

public class InternalCommunicationFactory {
    private static InternalCommunicationFactory singletonInstance = null;
    private DiscoveryAgent discoveryAgent;
    /**
     * Must be set before getRoutingAgentSingleton is called, because it picks which implementation
     * class name is looked up.
     */
    private static boolean isCentralServer = false;

    public synchronized static InternalCommunicationFactory getSingleton() {
        if (singletonInstance == null) {
            singletonInstance = new InternalCommunicationFactory();
        }
        return singletonInstance;
    }

    public synchronized SystemMessageManager getSystemMessageManagerSingleton() {
        return SystemMessageManager.getSystemMessageManagerSingleton();
    }

    public synchronized RoutingAgent getRoutingAgentSingleton() {
        try {
            // The class is resolved again on every call and its static no-argument
            // getRoutingAgentSingleton is invoked; a missing class or method, or any exception it
            // throws, becomes an Error naming the class.
            Class c = Class.forName(getRoutingAgentImplementation());
            Method m = c.getMethod("getRoutingAgentSingleton", null);
            return (RoutingAgent) m.invoke(null, null);
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new Error("getRoutingAgentSingleton: " + getRoutingAgentImplementation());
        }
    }

    public synchronized NioTcpPipeImpl createNioTcpPipeImpl(NioPipeManager nioPipeManager, SocketChannel sc) throws Exception {
        NioTcpPipeImpl pipe = new NioTcpPipeImpl(nioPipeManager, sc);
        // The new pipe is registered with its own manager before being returned, so the caller
        // gets a pipe that is already tracked.
        pipe.getNioPipeManager().add(pipe);
        return pipe;
    }

    public synchronized TcpDirectPipe createTcpDirectPipe(Socket socket) throws Exception {
        return new TcpDirectPipe(socket);
    }

    public synchronized Pipe createHttpRelayPipe(URL url) throws Exception {
        return new HttpRelayPipe(url);
    }

    public synchronized DiscoveryAgent getDiscoveryAgentSingleton() {
        discoveryAgent = DiscoveryAgentImpl.getDiscoveryAgentSingleton();
        // Wakes any thread blocked in getDiscoveryAgent; this client agent replaces any agent
        // stored earlier, including the server one.
        notifyAll();
        return discoveryAgent;
    }

    public synchronized DiscoveryAgent getServerDiscoveryAgentSingleton() {
        discoveryAgent = ServerDiscoveryAgent.getDiscoveryAgentSingleton();
        notifyAll();
        return discoveryAgent;
    }

    /**
     * Blocks until a discovery agent has been stored. wait releases the monitor so the other
     * synchronized methods can run meanwhile. An interrupt returns null rather than an agent.
     */
    public synchronized DiscoveryAgent getDiscoveryAgent() {
        while (discoveryAgent == null) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                return null;
            }
        }
        return discoveryAgent;
    }

    private InternalCommunicationFactory() {
    }

    private String getRoutingAgentImplementation() {
        return isCentralServer() ?
                ResourceUtilities.getResourceString("priritia4", "CentralServerRoutingAgentImpl", "com.priritia.communication.server.ServerRoutingAgent") :
                ResourceUtilities.getResourceString("priritia4", "RoutingAgentImpl", "com.priritia.communication.routing.ClientRoutingAgent");
    }

    public static void setCentralServer(boolean centralServer) {
        isCentralServer = centralServer;
    }

    public static boolean isCentralServer() {
        return isCentralServer;
    }
}
