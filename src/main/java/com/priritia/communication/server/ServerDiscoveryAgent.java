/*
 * Server-side discovery agent, created once and shared through getDiscoveryAgentSingleton. init
 * starts at most one direct TCP discovery handler (NIO or blocking, chosen from the priritia4
 * bundle) and one HTTP relay handler, and registers this agent as a listener on each.
 * addDiscoveryToRoutingAgent skips a target that already has a pipe or still has a protocol
 * attempt inside its check timeout; otherwise it resets that target's protocol states and starts a
 * discovery thread. The singleton field, localRoutingAgentId, log and discoveryRoutingAgentStates
 * are inherited from DiscoveryAgentImpl and shared with it.
 */
package com.priritia.communication.server;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.RoutingAgentImpl;
import com.priritia.communication.routing.discovery.DiscoveryAgent;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.routing.discovery.DiscoveryProtocolState;
import com.priritia.communication.routing.discovery.DiscoveryRoutingAgentState;
import com.priritia.communication.routing.discovery.PipeDiscoveryHandler;
import com.priritia.communication.routing.discovery.httpRelay.HttpRelayPipeDiscoveryHandler;
import com.priritia.communication.routing.discovery.niotcp.NioTcpPipeDiscoveryHandler;
import com.priritia.communication.routing.discovery.tcpDirect.TcpDirectPipeDiscoveryHandler;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.ResourceUtilities;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class ServerDiscoveryAgent
  extends DiscoveryAgentImpl
{
  /**
   * Holds either an NioTcpPipeDiscoveryHandler or a TcpDirectPipeDiscoveryHandler, or stays null
   * if the NIO handler could not be built.
   */
  private PipeDiscoveryHandler tcpDirectPipeDiscoveryHandler;
  private PipeDiscoveryHandler httpRelayPipeDiscoveryHandler;
  
  /**
   * Private so that instances come only from getDiscoveryAgentSingleton.
   */
  private ServerDiscoveryAgent() {}
  
  /**
   * Synchronized so that concurrent first calls build exactly one instance into the inherited
   * discoveryAgentSingleton field.
   */
  public static synchronized DiscoveryAgent getDiscoveryAgentSingleton()
  {
    if (discoveryAgentSingleton == null) {
      discoveryAgentSingleton = new ServerDiscoveryAgent();
    }
    return discoveryAgentSingleton;
  }
  
  public PipeDiscoveryHandler getTcpDirectPipeDiscoveryHandler()
  {
    return tcpDirectPipeDiscoveryHandler;
  }
  
  public PipeDiscoveryHandler getHttpRelayPipeDiscoveryHandler()
  {
    return httpRelayPipeDiscoveryHandler;
  }
  
  /**
   * Each handler is built only while its field is null, so repeated calls do not start a second
   * handler. A handler whose NIO construction failed is retried on the next call.
   */
  protected synchronized void init()
  {
    log.info("Init for Discovery on the server side, routing agent id= " + 
      localRoutingAgentId.getName());
    if (tcpDirectPipeDiscoveryHandler == null)
    {
      // The port comes from the priritia4 bundle; a non-numeric value makes parseInt throw
      // NumberFormatException.
      String serverDiscoveryPort = ResourceUtilities.getResourceString(
        "priritia4", "ServerDiscoveryPort");
      int port = Integer.parseInt(serverDiscoveryPort);
      boolean nonBlockingSocket = ResourceUtilities.getResourceBoolean("priritia4", 
        "NonBlockingSocket", true);
      // The NIO path can fail with IOException, which is only logged. The blocking constructor is
      // called without a catch.
      if (nonBlockingSocket) {
        try
        {
          tcpDirectPipeDiscoveryHandler = new NioTcpPipeDiscoveryHandler(
            localRoutingAgentId, port);
        }
        catch (IOException e)
        {
          log.error(e);
        }
      } else {
        tcpDirectPipeDiscoveryHandler = new TcpDirectPipeDiscoveryHandler(
          localRoutingAgentId, port);
      }
      // Needed because the NIO branch leaves the field null after an IOException; listener
      // registration and start are then skipped.
      if (tcpDirectPipeDiscoveryHandler != null)
      {
        // The listener is added before handling starts, so events raised as soon as handling
        // begins can reach this agent.
        tcpDirectPipeDiscoveryHandler.addDiscoveryListener(this);
        tcpDirectPipeDiscoveryHandler.startDiscoveryHandling();
      }
    }
    if (httpRelayPipeDiscoveryHandler == null)
    {
      httpRelayPipeDiscoveryHandler = new HttpRelayPipeDiscoveryHandler(
        localRoutingAgentId);
      httpRelayPipeDiscoveryHandler.addDiscoveryListener(this);
      httpRelayPipeDiscoveryHandler.startDiscoveryHandling();
    }
  }
  
  /**
   * Does nothing if the routing agent already has a pipe to the target.
   */
  public void addDiscoveryToRoutingAgent(RoutingAgentId toRoutingAgentId, Map parameters)
  {
    RoutingAgentImpl routingAgent = (RoutingAgentImpl)InternalCommunicationFactory.getSingleton()
      .getRoutingAgentSingleton();
    if (routingAgent.hasPipe(toRoutingAgentId)) {
      return;
    }
    if (discoveryRoutingAgentStates.containsKey(toRoutingAgentId))
    {
      DiscoveryRoutingAgentState drAgentState = (DiscoveryRoutingAgentState)discoveryRoutingAgentStates
        .get(toRoutingAgentId);
      // Returns as soon as one protocol state has status 1 and a timeout below that protocol's
      // check timeout. States visited before it in the iteration have already been reset by then.
      Iterator it = drAgentState.getDisoveryProtocolStates().values().iterator();
      while (it.hasNext())
      {
        DiscoveryProtocolState dpState = (DiscoveryProtocolState)it
          .next();
        long checkTimeout = getCheckTimeout(dpState.getProtocol());
        if ((dpState.getStatus() == 1) && 
          (dpState.getTimeout() < checkTimeout)) {
          return;
        }
        dpState.reset();
      }
    }
    // Reached when there was no state for the target or when every state was reset. The parameters
    // map is handed to the discovery thread unchanged.
    new DiscoveryAgentImpl.DiscoverRoutingAgentThread(toRoutingAgentId, parameters)
      .startDiscovery();
  }
}
