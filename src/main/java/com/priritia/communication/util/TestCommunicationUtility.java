/*
 * Tests two CommunicationUtility helpers: one reads the user item id out of a participant id, the
 * other lists local network addresses.
 */
package com.priritia.communication.util;

import com.priritia.communication.ParticipantId;

import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestCommunicationUtility extends TestCase
{

  protected void setUp() throws Exception
  {
    super.setUp();
  }

  protected void tearDown() throws Exception
  {
    super.tearDown();
  }

  public void testGetUserItemId() throws Exception
  {
    long userId = 123456789L;
    // The id is "U", the number, a dash and a suffix. The test expects 123456789 back, so the text
    // after the dash must not change the result.
    ParticipantId participantId = new ParticipantId("U"+userId+"-werew4434fffddd");
    long userItemId = CommunicationUtility.getUserItemId(participantId);
    Assert.assertEquals(userId, userItemId);
  }
  
  public void testGetIp() throws Exception
  {
    List list = CommunicationUtility.getLocalInetAddresses();
    // Only a non-null result is checked, so an empty list passes.
    Assert.assertNotNull(list);
  }
}
