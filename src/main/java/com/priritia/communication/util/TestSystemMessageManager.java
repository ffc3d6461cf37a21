package com.priritia.communication.util;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.security.Authentication;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import junit.framework.TestCase;

/**
 * Test class for SystemMessageManager
 * 
 *
 */
public class TestSystemMessageManager extends TestCase implements MessageListener
{
  private static Logger log = LoggerFactory.getLogger(TestSystemMessageManager.class);

  /*
   * @see TestCase#setUp()
   */
  protected void setUp() throws Exception
  {
    super.setUp();

    //register this test as listener for system message type 8
    SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
    // Registered in setUp, before startForUnitTest runs in the test. tearDown does not unregister
    // it.
    systemMessageManager.registerSystemMessageListener(
        SystemMessageManager.TYPE_SYSTEM_MESSAGE_CONFIRM_RECEIVED, this);
  }

  protected void tearDown() throws Exception
  {
    super.tearDown();
  }

  /**
   * Sends a system message of type 8 to the local routing agent.
   * @throws Exception
   */
  public void testSystemMessageLogic() throws Exception
  {
    try
    {
      CommunicationInitializer.startForUnitTest(null, (long)(30*1000));
      String rid = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId().getName();
      // Drops the first three characters of the routing agent name. A shorter name throws
      // StringIndexOutOfBoundsException.
      String userName = "P-" + rid.substring(3);
      CommunicationFactory.getSingleton().getChannelManagerSingleton();
      LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant(userName, new Authentication());
      CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);
      // Same name as the local participant, so the channel and message go from the participant to
      // itself.
      ParticipantId friend = CommunicationFactory.getSingleton().createParticipantId(userName);
      CommunicationFactory.getSingleton().createChannel(user, friend);
      
      Message ackMessage = CommunicationFactory.getSingleton().createMessage();
      ackMessage.setSource(user.getParticipantId());
      ackMessage.setDestination(friend); 
      log.info("\nSource P:" +ackMessage.getSource().getName()+", dest P:"+ ((ParticipantId) ackMessage.getDestinations().get(0)).getName());
      // The local routing agent's id is passed as the destination below.
      RoutingAgentId sourceRoutingAgentId = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId();
      log.info("\nDest routagentId:"+sourceRoutingAgentId.getName());    
      
      SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
      systemMessageManager.sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_CONFIRM_RECEIVED, 
          sourceRoutingAgentId,// dest
          ackMessage,
          true);
     
      // wait for listener response for this message.
      try
      {
        // A fixed one-second pause. Nothing checks that receiveMessage ran, so the test passes
        // even if no message arrives.
        Thread.sleep(1000);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    catch (Exception e)
    {
      // Every failure above is logged and rethrown, so errors in startup or sending fail the test.
      log.error(e);
      throw e;
    }
  }

  /**
   * This may be called by MessageReceiver when we read the current message.
   * something may be wrong ...
   * @param exception the exception that been the problem. 
   */
  public void handleException(Exception exception)
  {
    log.error(exception);
  }

  /**
   * This is Adapter's handleMessage interface to deliver a response message 
   * or a new message
   * @param message
   */
  public void receiveMessage(Message message, Channel assocChannel)
  {
    try
    {
      // The listener only logs what it receives.
      log.info("\nNotifier:"+message.toString());
    }
    catch (Exception e)
    {
      log.error(e);
    }  
  }
}
