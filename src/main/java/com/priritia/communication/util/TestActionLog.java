/*
 * Starts the communication layer for a unit test with a 30000 timeout. It then builds an action
 * logging message with twelve positional attributes and asserts that sending it reports success.
 */
package com.priritia.communication.util;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.Message;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestActionLog extends TestCase
{
  protected void setUp() throws Exception
  {
    super.setUp();
  }
  protected void tearDown() throws Exception
  {
    super.tearDown();
  }

  public void testSystemMessage() throws Exception
  {
    CommunicationInitializer.startForUnitTest(null, 30000);
    ActionLoggingManager actionManager = CommunicationFactory.getSingleton().getActionLoggingManagerSingleton();
    Message message = actionManager.createMessage(); 
    int index = 0;
    // Keys run from "0" to "11" through index++, so the order of these calls fixes each value's
    // key. The 1l values are added as long, not int.
    message.addAttribute(String.valueOf(index++), 36096);
    message.addAttribute(String.valueOf(index++), 36100);
    message.addAttribute(String.valueOf(index++), 3600*1000);
    
    message.addAttribute(String.valueOf(index++), 2);
    message.addAttribute(String.valueOf(index++),  10);
    message.addAttribute(String.valueOf(index++), 10);
    message.addAttribute(String.valueOf(index++), 1);
    message.addAttribute(String.valueOf(index++), 1l);
    message.addAttribute(String.valueOf(index++), 10);
    message.addAttribute(String.valueOf(index++), 10);
    message.addAttribute(String.valueOf(index++), 1);
    message.addAttribute(String.valueOf(index++), 1l);
    
    boolean isSuccess = actionManager.sendMessage(message);
    Assert.assertTrue(isSuccess);    
          
  }
}
