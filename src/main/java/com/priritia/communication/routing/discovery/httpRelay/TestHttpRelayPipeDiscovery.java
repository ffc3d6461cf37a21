/*
 * Runs the initiator against a live server. init fetches a query-style line from a
 * resource-configured URL, parses name=value pairs to get the remote agent id and host, and reads
 * the port from the ServletPort resource. testStartDiscovery then starts discovery, waits one
 * second and asserts that the listener received a discovery event.
 */
package com.priritia.communication.routing.discovery.httpRelay;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.DiscoveryEvent;
import com.priritia.communication.routing.discovery.DiscoveryListener;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.util.HttpClientUtility;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.exception.ConnectionException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

public class TestHttpRelayPipeDiscovery extends TestCase {
    protected static Logger log = LoggerFactory
            .getLogger( TestHttpRelayPipeDiscovery.class );

    private String REMOTE_SERVER;
    private String remote_ip;
    private int port;

    private static final String LOCAL_SERVER = "LocalServer";

    /*
     * @see TestCase#setUp()
     */
    protected void setUp() throws Exception {
        super.setUp();
    }

    /*
     * @see TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public class TestDiscoveryInitiatorListener implements DiscoveryListener {
        /**
         * Set when an event arrives and read by the test after its one-second wait.
         */
        boolean initiatorListenerInvoked = false;

        public void handleDiscovery( DiscoveryEvent event ) {

            int eventType = event.getType();
            Pipe pipe = event.getPipe();
            int pipeType = pipe.getPipeType();
            initiatorListenerInvoked = true;

            // Expects event type 1 and a pipe type of 4, matching the initiator's getPipeType.
            Assert.assertEquals( eventType, 1 );
            Assert.assertEquals( pipeType, 4 );
            System.out.println( "TestDiscoveryInitiatorListener, "
                    + pipe.getDescription() );
        }

        boolean isListenerInvoked() {
            return initiatorListenerInvoked;
        }
    }

    private void init() throws ConnectionException {
        String webUrl = ResourceUtilities.getResourceString(
                "priritia4",
                "InitParameterUrlPath" );
        String line = HttpClientUtility.executeHttpGet( webUrl );
        Map params = new HashMap();
        // Example: "RoutingAgentId=S1&InitString=host1:80" yields RoutingAgentId=S1 and
        // InitString=host1:80.
        StringTokenizer st = new StringTokenizer( line, "&" );

        while ( st.hasMoreTokens() ) {
            String tok = (String) st.nextElement();
            StringTokenizer st2 = new StringTokenizer( tok, "=" );
            // A token with no value, such as "flag", makes the value read throw and clears every
            // pair parsed so far, while later tokens are still parsed. "a=b=c" stores a=b and then
            // clears on the dangling c.
            while ( st2.hasMoreTokens() ) {
                try {
                    String name = (String) st2.nextElement();
                    String val = (String) st2.nextElement();
                    params.put( name, val );
                }
                catch ( NoSuchElementException e ) {
                    log.warn( "line=" + line, e );
                    params.clear();
                }
            }
        }
        // Null if the pair is missing or was cleared.
        REMOTE_SERVER = (String) params
                .get( "RoutingAgentId" );
        
        // Only the host part of InitString is used. If InitString is absent, split returns null,
        // and the index throws; the test's catch turns that into a failure.
        String[] fileds = StringUtils.split( (String) params.get( "InitString"), ":");
        remote_ip = fileds[0];

        // The port comes from resources (default 80), not from InitString.
        port = ResourceUtilities.getResourceInt(
                    "priritia4",
                    "ServletPort", 80 );
    }

    public void testStartDiscovery() {

        try {

            init();
            RoutingAgentId localAgentid = new RoutingAgentId( LOCAL_SERVER );
            RoutingAgentId remoteAgentid = new RoutingAgentId( REMOTE_SERVER );

            HttpRelayPipeDiscoveryInitiator initiator = new HttpRelayPipeDiscoveryInitiator(
                    localAgentid, remoteAgentid, remote_ip, port );

            TestDiscoveryInitiatorListener initiatorListener = new TestDiscoveryInitiatorListener();
            initiator.addDiscoveryListener( initiatorListener );
            Message message = CommunicationFactory.getSingleton().createMessage();
            // The outcome is reported only through the listener, which is why the test waits
            // below.
            initiator.startDiscovery( message );

            // wait for reception of the response
            try {
                // A fixed wait: if the pipe is not discovered within one second, the assertion
                // below fails.
                Thread.sleep( 1000 );
            }
            catch ( Exception e ) {

            }

            Assert.assertEquals( true, initiatorListener
                    .isListenerInvoked() );

        }
        catch ( Exception e ) {
            e.printStackTrace();
            // Any exception, including those from init, becomes a test failure with its message.
            Assert.fail( "testStartDiscovery failed: " + e );
        }

    }
}
