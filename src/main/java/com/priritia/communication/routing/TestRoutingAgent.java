/*
 * JUnit tests that start routing agents, route a message and check what comes back. The two mock
 * tests each start a MockCentralServer and a MockRoutingAgent, route one message, then wait on the
 * agent's messageMonitor for up to 5 s before reading the "response" attribute of its response.
 * testRoutingAgent instead initializes the shared communication layer and registers a new instance
 * of this class as listener. It then routes the same message eleven times and compares the static
 * count, which receiveMessage raises on each delivery.
 */
package com.priritia.communication.routing;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.discovery.DiscoveryAgent;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.mock.MockCentralServer;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestRoutingAgent extends TestCase implements MessageListener
{
	private static Logger log =
		                   LoggerFactory.getLogger(TestRoutingAgent.class);

	/**
	 * Same value as serverPort in MockDiscoveryAgent.
	 */
	final static int serverPort = 1111;
	/**
	 * Static so the listener instance registered in testRoutingAgent and the test instance that
	 * asserts on it see the same counter.
	 */
	static int count = 0;

	 /**
	  * @throws java.lang.Exception
	  */
	 protected void setUp() throws Exception
	 {
	  super.setUp();
	 }

	 /**
	  * @throws java.lang.Exception
	  */
	 protected void tearDown() throws Exception
	 {
	  super.tearDown();
	 }

	 public void testMockRoutingAgentUsingTcp() throws Exception
	 {
	  MockCentralServer centralServer = new MockCentralServer();
	  centralServer.startServer();

	  RoutingAgent ra1 = new MockRoutingAgent("Source-127.0.0.1", "Dest-127.0.0.1", "127.0.0.1");
	  ra1.start();

	  Message msg = CommunicationFactory.getSingleton().createMessage();
	  CommunicationUtility.setDestinationRoutingAgent(msg, new RoutingAgentId("Dest-127.0.0.1"));
	  msg.addAttribute("test", "this is a test");
	  
	  DiscoveryAgent disa = ((MockRoutingAgent) ra1).getDiscoveryAgent();
	  // Discovery to the destination is requested before routing, and the 3 s sleep below runs
	  // before routeMessage is called.
	  disa.addDiscoveryToRoutingAgent(new RoutingAgentId("Dest-127.0.0.1") );

	  
	  log.info("sleeping...");
	  Thread.sleep(3000);
	  
	  ra1.routeMessage(msg);
	  
	  // wait needs the monitor's lock held; it returns on notification or after 5 s, and the
	  // response is read in either case.
	  synchronized (((MockRoutingAgent) ra1).messageMonitor)
	  {
	   ((MockRoutingAgent) ra1).messageMonitor.wait(5000);
	  }

	  String resp = (String) ((MockRoutingAgent) ra1).response.getAttribute("response");
	  System.out.print("Got response: " + resp);

	  Assert.assertEquals("this is a response", resp);

	  centralServer.close();

	  // A thread joining itself cannot see itself finish, so this only pauses for the 1 s timeout.
	  Thread.currentThread().join(1000);
	 }

	 public void testMockRoutingAgentUsingCentralPipe() throws Exception
	 {
	  MockCentralServer centralServer = new MockCentralServer();
	  centralServer.startServer();

	  RoutingAgent ra1 = new MockRoutingAgent("Source-127.0.0.1", "Dest-127.0.0.1", "127.0.0.1");
	  ra1.start();

	  Message msg = CommunicationFactory.getSingleton().createMessage();
	  msg.addAttribute("test", "this is a test");
	  // Unlike the TCP test, no destination routing agent is set on the message and no discovery
	  // is added before routing.
	  ra1.routeMessage(msg);

	  synchronized (((MockRoutingAgent) ra1).messageMonitor)
	  {
	   ((MockRoutingAgent) ra1).messageMonitor.wait(5000);
	  }

	  String resp = (String) ((MockRoutingAgent) ra1).response.getAttribute("response");
	  System.out.print("Got response: " + resp);

	  Assert.assertEquals("this is a response", resp);

	  centralServer.close();

	  Thread.currentThread().join(1000);
	 }

	 public void testRoutingAgent() throws Exception
	 {
	  final String LOCAL_ROUTING_AGENT_ID = "RA-Sender";

	  Map params = new HashMap();
	  params.put("RoutingAgentId",LOCAL_ROUTING_AGENT_ID);
	  CommunicationInitializer.startForUnitTest(params,30*1000);

	  RoutingAgent ra = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
	  ra.addMessageListener(new TestRoutingAgent());

	  RoutingAgentId dstRoutingAgentId = new RoutingAgentId("RA-Receiver");

	  Message msg = CommunicationFactory.getSingleton().createMessage();
	  CommunicationUtility.setSourceRoutingAgent(msg, ra.getRoutingAgentId());
	  CommunicationUtility.setDestinationRoutingAgent(msg, dstRoutingAgentId);

	  ra.routeMessage(msg);
	  
	  log.info("sleeping...");
	  Thread.sleep(5000);
	  
	  int m = 0;
	  for (m = 0;m<10;m++) {
		  ra.routeMessage(msg);
		  Thread.sleep(5);		  
	  }

	  Thread.currentThread().join(3 * 1000);
	  
	  // After the loop m is 10, so 11 deliveries are expected: the first routeMessage plus the ten
	  // in the loop.
	  Assert.assertEquals(count,m+1);
 }

 /**
  * Synchronized on this listener instance, which serializes increments from concurrent deliveries
  * to it.
  */
 public synchronized void receiveMessage(Message message, Channel otherEndChannel)
 {
  System.out.println("-- got message from receiver");
  count++;
 }

 public void handleException(Exception e)
 {}


}
