/*
 * JUnit test that opens an HTTP relay pipe to a discovery servlet URL through
 * InternalCommunicationFactory, sends the shared MSG twice, prints the pipe's description and
 * closes it. Any exception fails the test, so the relay host must be reachable.
 */
package com.priritia.communication.routing.pipe.httpRelay;

import com.priritia.communication.routing.pipe.BaseTestPipe;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.util.InternalCommunicationFactory;

import java.net.URL;
import java.net.URLConnection;

import junit.framework.Assert;

public class TestHttpRelayPipe extends BaseTestPipe
{
    protected void setUp() throws Exception
    {
        super.setUp();
    }

    protected void tearDown() throws Exception
    {
        super.tearDown();
    }

    public void testPipeSendMessage()
    {
        try {
            URL url = new URL(
                "http://relay.example/servlet/com.priritia.communication.server.servlet.HttpRelayPipeDiscoveryServlet");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setAllowUserInteraction(false);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            Pipe pipe = InternalCommunicationFactory.getSingleton().createHttpRelayPipe(url);
            pipe.sendMessage(MSG);
            pipe.sendMessage(MSG);
            System.out.println(pipe.getDescription());
            pipe.close();
            // A thread joining itself never sees itself end, so this always waits the full 1000
            // ms.
            Thread.currentThread().join(1000);
        }
        catch (Exception e) {
            e.printStackTrace();
            Assert.fail();
        }
    }
}
