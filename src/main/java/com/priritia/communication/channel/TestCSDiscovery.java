/*
 * Runs a client-side discovery check by hand: main calls setUp, testSendMessage and tearDown in
 * that order, then exits. setUp starts the communication layer for unit tests with a routing-agent
 * id file name and builds the user name from the routing agent's id. testSendMessage registers a
 * local participant under that name, resolves a participant id for the same name and then pauses
 * two seconds. As a MessageListener, the class keeps and prints the text of any message it
 * receives.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.ResourceUtilities;
import com.drabedor.util.NameValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * This is a client side discovery test case
 * 
 */
public class TestCSDiscovery implements MessageListener
{
  /**
   * Long text body that setUp puts under the "message" attribute of sendMessage.
   */
  private static String CONTENT= "This is a test aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa.";

  private Message sendMessage= null;
  private String receivedMessage = null;
  private String userName=null;
  /**
   * Name/value settings; setUp adds compression turned off here.
   */
  private List properties = new ArrayList();
  
  public static void main(String[] argv) throws Exception {
    TestCSDiscovery test = new TestCSDiscovery();
    System.out.println("--- start");
    test.setUp();
    System.out.println("--- sendmsg");
    test.testSendMessage();
    test.tearDown();
    System.out.println("Passed!");
    // System.exit ends the process whatever threads are still running.
    System.exit(0);
  }  
    

  protected void setUp() throws Exception
  {
    this.properties.add(new NameValue("enableCompression", new Boolean(false)));
    Map properties = new HashMap(10);
    properties.put("routingAgentIdFileName", "myRoutingAgentId.txt");
    // Must run before getUserName, which reads the id of the routing agent started here.
    CommunicationInitializer.startForUnitTest(properties, 30000);
    sendMessage = CommunicationFactory.getSingleton().createMessage();
    sendMessage.addAttribute("message", CONTENT);
    userName = getUserName();
  }

  protected void tearDown() throws Exception
  {
  }

  public void testSendMessage()
  {
    try {
      Channel channel = null;
      
      LocalParticipant sender = CommunicationFactory.getSingleton().createLocalParticipant(userName, new Authentication());
      CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(sender);
      
      // Resolves a participant id for the name just registered; the sleep gives the communication
      // layer two seconds before the test returns.
      CommunicationFactory.getSingleton().createParticipantId(userName);
      Thread.sleep(2000);
      if (channel != null) channel.closeChannel();
      
    } catch (Exception exception) {
      exception.printStackTrace();
      // Any exception fails the test with its text.
      Assert.fail(exception.toString());
    }
  }

  ////////////////////////////////////////////////////////////////////////
  // MessageListener Interface
  ////////////////////////////////////////////////////////////////////////
  public void receiveMessage(Message message, Channel assocChannel)
  {
    receivedMessage = message.getStringAttribute("message");
    System.out.println("---- Got message: "+receivedMessage);
  }

  public void handleException(Exception exception)
  {
    Assert.fail(exception.toString());
    exception.printStackTrace();
  }

  ////////////////////////////////////////////////////////////////////////
  // private methods
  ////////////////////////////////////////////////////////////////////////
  private String getUserName()
  {
    // The name is "U123" followed by the routing agent id's name, so an id named "RA-x" gives
    // "U123RA-x".
    String routingAgentId = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId().getName();
    return "U123"+routingAgentId;
  }     
 
  /**
   * Puts the given name/value and a fixed RoutingAgentId into a fresh map and passes it to
   * ResourceUtilities.
   */
  private void setProperties(NameValue nv) {
    Map map = new HashMap();
    String name = nv.getName();
    Object val = nv.getObject();
    System.out.println("Set property: name, val=" + name + ", " + val);
    map.put(name, val);
    map.put("RoutingAgentId", "RA-jdoe-utest1");
    
    ResourceUtilities.setPropertiesMap(map);
  }
}
