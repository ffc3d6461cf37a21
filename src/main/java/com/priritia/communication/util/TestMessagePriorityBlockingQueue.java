/*
 * Puts 1000 messages of mixed priority into a MessagePriorityBlockingQueue, then empties it with
 * poll and prints each message so the order can be checked by eye. Nothing is asserted.
 */
package com.priritia.communication.util;

import com.priritia.communication.Message;
import com.priritia.communication.MessageImpl;
import com.priritia.util.StringUtil;

import junit.framework.TestCase;

/**
 * TODO no complete test for PriorityBlockingQueue, for BlockingQueue.offer and take !!!
 * 
 *
 */
public class TestMessagePriorityBlockingQueue extends TestCase
{
  public static final int NUM = 1000;

  /**
   * An instance field, so JUnit's new instance for each test method gives each test an empty
   * queue.
   */
  private MessagePriorityBlockingQueue queue = new MessagePriorityBlockingQueue();

  public TestMessagePriorityBlockingQueue(String arg0)
  {
    super(arg0);
  }

  protected void setUp() throws Exception
  {
    super.setUp();
  }

  protected void tearDown() throws Exception
  {
    super.tearDown();
  }

  /**
   * Test method for {@link com.priritia.communication.util.MessagePriorityBlockingQueue#offer(com.priritia.communication.Message)}.
   */
  public final void testOfferMessage()
  {
    //set some priority
    for (int i = 0; i < NUM; i++)
    {
      Message msg = new MessageImpl();
      msg.setMessageId(String.valueOf(i));
      //chose a different priority
      if (i % 3 == 1)
      {
        msg.setPriority(Message.PRIORITY_HIGH);
      }
      else if (i % 3 == 2)
      {
        msg.setPriority(Message.PRIORITY_LOW);
      }
      queue.offer(msg);
    }

    //poll the elements
    Message msg;
    // poll returns null once the queue is empty, which ends the loop.
    while ((msg = queue.poll()) != null)
    {
      System.out.println(StringUtil.toString(msg));
    }
  }
}
