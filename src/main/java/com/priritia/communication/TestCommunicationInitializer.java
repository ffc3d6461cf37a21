/*
 * A smoke test that starts communication for unit testing, waits for a connection, stops it and
 * pauses four seconds. It fails only if one of these calls throws; status callbacks are just
 * printed.
 */
package com.priritia.communication;

import com.priritia.communication.routing.CommunicationStatusListener;

import junit.framework.TestCase;

public class TestCommunicationInitializer extends TestCase implements
    CommunicationStatusListener
{
    protected void setUp() throws Exception
    {
        super.setUp();
    }

    protected void tearDown() throws Exception
    {
        super.tearDown();
    }

    public void notifyCommunicationStatus(int status)
    {
      System.out.println("status=" + status);
    }


    public void testCommunicationInitializer() throws Exception
    {
        CommunicationInitializer.startForUnitTest(
            null, 10000);

      CommunicationInitializer.waitForConnection(40000);

      CommunicationInitializer.stop();
      Thread.sleep(4000);

    }
}
