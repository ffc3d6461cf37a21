/*
 * Tests a channel round trip by scripting what would be console input. setUp fills a list with a
 * user name, 99 strings of 1500 'a' characters, four short texts and two "x" terminators, and
 * readInput hands these out in order. testSendMessage registers that user, opens a channel to a
 * participant id of the same name, listens for that id and sends each scripted line until "x".
 * receiveMessage records each arrival and counts down a latch, and tearDown checks that every sent
 * message came back.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.channelProcessor.MockCompressionObject;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.InternalCommunicationFactory;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestChannelCommunication extends TestCase implements MessageListener
{
  /**
   * Scripted input consumed by readInput through msgIndex.
   */
  private List contents = null;
  private List revMessages = null;
  
  /**
   * Position of the next entry readInput returns.
   */
  private int msgIndex = 0;
  /**
   * Time of the latest send; receiveMessage measures its round trip from this, so with several
   * messages in flight the figure is relative to the most recent send.
   */
  private long sendTime = 0;
  /**
   * Counted down once per received message; testSendMessage waits on it before closing.
   */
  private CountDownLatch latch;
  
  protected void setUp() throws Exception
  {
    super.setUp();
    
    this.revMessages = new ArrayList();
    
    this.contents = new ArrayList();
    
    CommunicationInitializer.startForUnitTest(null, 1000);
    
    String rid = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId().getName();
    // First entry is the user name: "P-" plus the routing agent id from its fourth character on,
    // so "RA-abc" gives "P-abc".
    contents.add("P-"+rid.substring(3));
    // Indices 1 to 99 hold 99 messages of 1500 'a' characters each.
    for (int i = 1; i < 100; i++) {
      byte[] byteData = new byte[1500];
    
      for (int j=0; j < byteData.length; j++) {
        byteData[j] = 'a';
      }
      contents.add(new String(byteData));
      
    }
    // Four short messages, then two "x": the first ends the message loop and the second ends the
    // name loop.
    contents.add("yes");
    contents.add("ok");
    contents.add("very good");
    contents.add("I will do it");
    contents.add("x");
    contents.add("x");
    
    // The list holds 1 + 99 + 4 + 2 = 106 entries; minus the name and the two "x" that leaves 103,
    // the number of messages sent.
    latch = new CountDownLatch(contents.size()-3);

  }

  protected void tearDown() throws Exception
  {
    super.tearDown();
    System.out.println("sent "+(contents.size()-3)+" messages, got "+this.revMessages.size()+" messages.");
    // The size check uses >= so duplicate arrivals do not fail it; the loop below checks indices 1
    // to 103, exactly the sent messages.
    Assert.assertTrue(revMessages.size() >= contents.size()-3);
    for (int i=1; i < contents.size()-2; i++) {
      Assert.assertTrue(this.revMessages.contains(contents.get(i)));
    }
    if (null != this.contents) this.contents.clear();
    if (null != this.revMessages) this.revMessages.clear();
  }

  public void testSendMessage()
  {
    try {
      Channel channel = null;

      ChannelManager cm = CommunicationFactory.getSingleton().getChannelManagerSingleton();
      
      long startTime = System.currentTimeMillis();
      while (true) {
        System.out.println("== Enter your name: (enter 'x' to end ) ");
        
        String userName = readInput();
        // The second scripted "x" ends the outer loop here.
        if (userName.equals("x")) break;
        
        LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant(userName, new Authentication());
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);
        
        try {
          Thread.sleep(200);
        } catch (Exception e) {
          e.printStackTrace();
        }
        
        // The friend id is built from the same name as the user, so both ends of the channel name
        // the same participant.
        ParticipantId friend = CommunicationFactory.getSingleton().createParticipantId(userName);
        channel = CommunicationFactory.getSingleton().createChannel(user, friend);

        try {
          Thread.sleep(100);
        } catch (Exception e) {
          e.printStackTrace();
        }
        
        // Registers this test as listener for messages from friend, which feeds receiveMessage.
        cm.addMessageListener(friend, this);
        int count = 0;
        while (true) {
          System.out.println("== Enter your message: \n");
          
          String msg = readInput();
          
          if ("x".equals(msg)) {
            System.out.println("\ntotal send count:"+count);
            break;
          }
          Message message = CommunicationFactory.getSingleton().createMessage();
          MockCompressionObject obj = null;
          
          // The keywords "binary", "text" and "mp3" send a MockCompressionObject instead of text;
          // none of the scripted inputs match them.
          if ("binary".equals(msg)) {
            obj = new MockCompressionObject(0xda, "we will load a binary file", 1080, false, "IPMSG.exe");
            message.addAttribute("message", obj);
          } else if ("text".equals(msg)) {
            obj = new MockCompressionObject(0xd8de, "we will load a text file", 1050, true, "parallelintro.txt");
            message.addAttribute("message", obj);
          } else if ("mp3".equals(msg)) {
            obj = new MockCompressionObject(0x387a, "we will load a mp3 file", 1004440, true, "meeting20080513.MP3");
            message.addAttribute("message", obj);
          } else {
            message.addAttribute("message", msg);
          }
          sendTime = System.currentTimeMillis();
          channel.sendMessage(message);
          count++;
          
          // Pauses three seconds after the first and second sends only.
          if (count == 1 || count == 2) {
            try {
              Thread.sleep(3000);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        } /* end of inner while loop */
      }  /* end of outside while loop */
      
      /*Wait for receive all messages  */
      try {
        // Waits up to 40 seconds for all 103 arrivals; a timeout returns as well, and tearDown
        // then performs the checks.
        latch.await(40, TimeUnit.SECONDS);
        Thread.sleep(1000);
      } catch (Exception e) {
        e.printStackTrace();
      }
      System.out.println("---- Bye and time spend:"+(System.currentTimeMillis()-startTime));
      
      if (channel != null) channel.closeChannel();
      
    } catch (Exception exception) {
      exception.printStackTrace();
      Assert.fail(exception.toString());
    }
  }

  /**
   * Returns the next scripted entry; once all are used it keeps returning the last one, "x", so
   * both loops in testSendMessage end.
   */
  private String readInput()
  {
    if (this.contents.size() > this.msgIndex) {
      try {
        Thread.sleep(5);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return (String) this.contents.get(this.msgIndex++);
    }
    try {
      Thread.sleep(10);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return (String) this.contents.get(this.contents.size()-1);
  }


  ////////////////////////////////////////////////////////////////////////
  // MessageListener Interface
  ////////////////////////////////////////////////////////////////////////
  public void receiveMessage(Message message, Channel assocChannel)
  {
    long receiveTime = System.currentTimeMillis();
    // Measured against the latest sendTime, not against the send of this particular message.
    long roundtripTime = receiveTime-sendTime;
    System.out.println("send time: "+sendTime+
        ", receive time: "+receiveTime+
        ", "+"roundtrip time:"+roundtripTime+" milliseconds.");
    
    Object receivedObj = message.getStringAttribute("message");
    System.out.println("\nrev msg="+receivedObj);
    if (receivedObj instanceof String) {
      int size = ((String) receivedObj).length();
      if (size < 20) {
        System.out.println("\nrev msg="+receivedObj);
      }
    } else  System.out.println("\nrev obj="+receivedObj.toString());

    // tearDown checks this list with contains, so the order of arrival does not matter.
    this.revMessages.add(message.getStringAttribute("message"));
    this.latch.countDown();
  }

  public void handleException(Exception exception)
  {
    Assert.fail(exception.toString());
    exception.printStackTrace();
  }

}
