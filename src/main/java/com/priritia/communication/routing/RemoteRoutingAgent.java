/*
 * Command-line receiver for trying out the communication framework. Its main method takes the
 * shared routing agent, registers a listener instance, initialises the agent with the id
 * "RA-Receiver", starts it and keeps the main thread alive. Each received message gets a reply, an
 * empty new message addressed to the sender's routing agent and sent back through the same
 * singleton.
 */
package com.priritia.communication.routing;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Test remote routing agent.
 */
public class RemoteRoutingAgent implements MessageListener {

  
  /**
   * main.  Called from command line to debug and test communication framework.
   */
  public static void main(String[] arg) throws Exception {
    
    // routing agent from the internal communication factory
    RoutingAgent ra = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
    MessageListener receiver = new RemoteRoutingAgent();
    ra.addMessageListener(receiver);

    Map map = new HashMap();
    map.put("RoutingAgentId","RA-Receiver");
    ra.init(map);
    ra.start();

    // A thread joining itself cannot finish first, so this simply waits out the timeout: 900000000
    // ms is 900000 s, about 10.4 days.
    Thread.currentThread().join(900000000);
  }

  public void receiveMessage(Message message, Channel assocChannel) {
    System.out.println("got it");
    Message res = CommunicationFactory.getSingleton().createMessage();
    CommunicationUtility.setDestinationRoutingAgent(res, 
        CommunicationUtility.getSourceRoutingAgent(message));
    InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().routeMessage(res);
  }


    /**
     * Exceptions reported to this listener are ignored.
     */
    public void handleException(Exception exception) {
    }

}
