/*
 * Client routing agent for standalone testing that replaces discovery with a MockDiscoveryAgent
 * and resolves every destination to one fixed remote id. Its main method starts a mock central
 * server, starts the agent, blocks on messageMonitor until receiveMessage stores an incoming
 * message, checks that message's "test" attribute, then routes a response and exits. The
 * messageMonitor and response fields are shared between the listener thread and main, and they are
 * always accessed under the monitor's lock.
 */
package com.priritia.communication.routing;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.discovery.DiscoveryAgent;
import com.priritia.communication.routing.discovery.MockDiscoveryAgent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.mock.MockCentralServer;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Mock remote routing agent for test/development in standalong mode.
 */
public class MockRoutingAgent extends ClientRoutingAgent
  implements MessageListener {

  private static final Logger log = LoggerFactory.getLogger(MockRoutingAgent.class);
    
  private String id;
  private String remoteId;
  private String remoteIP;
  private MockDiscoveryAgent discoveryAgent;
  /**
   * Public so that main can wait on it; receiveMessage sets response and then notifies under this
   * lock.
   */
  public Object messageMonitor = new Object();
  public Message response;
  
  public MockRoutingAgent(String id, String remoteId, String remoteIP) {
    this.id = id;
    this.remoteId = remoteId;
    this.remoteIP = remoteIP;
  }
  
  /**
   * Always reports connected, whatever the central pipe map holds.
   */
  public boolean getCommunicationStatus() {
      return true;
  }
      
  /**
   * Until this runs, getDiscoveryAgent returns null; the agent also registers itself to receive
   * discovery events from the mock agent.
   */
  public void start() {
    discoveryAgent = new MockDiscoveryAgent(id, remoteId, 
    		"CentralServer", remoteIP);
    discoveryAgent.addDiscoveryListener(this);
    discoveryAgent.start( new RoutingAgentId(id));
  }

  /**
   * Ignores the participant ids and returns a list that always holds exactly one id, remoteId.
   */
  protected List getDestRoutingAgentIds(List destParticipantIds) throws Exception {
    List list = new ArrayList();
    RoutingAgentId rid = new RoutingAgentId(remoteId);
    list.add(rid);
    return list;
  }

  protected DiscoveryAgent getDiscoveryAgent() {
    return discoveryAgent;
  }

  /**
   * Starts mock central server.  Waits for a message from the other side and
   * sends a response.
   */
  public static void main(String[] arg) throws Exception {

    new MockCentralServer().startServer();

    // remote server establishes pipe
    MockRoutingAgent remoteAgent = new MockRoutingAgent(Constants.RECEIVER_ROUTING_AGENT, 
    		Constants.SENDER_ROUTING_AGENT, Constants.RECEIVER_SERVER);
    remoteAgent.start();


    // wait for message
    remoteAgent.addMessageListener(remoteAgent);
    synchronized (remoteAgent.messageMonitor) {
      remoteAgent.messageMonitor.wait();
    }
    // The cast assumes the incoming message carries a String under "test".
    String responseStr = (String) remoteAgent.response.getAttribute("test");
    Assert.assertEquals(Constants.TEST_MESSAGE, responseStr);
    if (Constants.TEST_MESSAGE.equals(responseStr)) {
      System.out.println("Test works!");
    } else {
      throw new Exception("test failed");
    }

    // send response
    Message response = CommunicationFactory.getSingleton().createMessage();
    response.addAttribute("response", Constants.TEST_RESPONSE_MESSAGE);
    remoteAgent.routeMessage(response);
    // The pause gives the routed response time to go out before System.exit ends the JVM.
    Thread.sleep(2000);
    
    System.exit(0);
  }


  /**
   * MessageListener interface implementation
   */
  public void receiveMessage(Message message, Channel assocChannel) {
    synchronized(messageMonitor) {
      response = message; 
      messageMonitor.notifyAll();
    }
  }

	public void handleException(Exception exception) {
		log.warn("handleException", exception);
	}
		
	public DiscoveryAgent getMyDiscoveryAgent() {
		return getDiscoveryAgent();
	}

	/**
	 * Logs the full message dump before delegating, so every routed message from this agent
	 * appears in the info log.
	 */
	public void routeMessage(Message message) {
		log.info("routeMessage: " + message.debug()); 
		super.routeMessage(message);
	}
}
