/*
 * Builds the client side of HTTP relay discovery from a host and port. A control URL, taken from
 * resources or from an explicit path, is used only for the identity handshake. The returned pipe
 * is built on a separate processing URL, which always comes from resources.
 */
package com.priritia.communication.routing.discovery.httpRelay;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.PipeDiscoveryInitiatorImpl;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeImpl;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/* HttpRelayPipeDiscoveryInitiator
 *  sends the local routing agent id over a control connection, checks that
 *  the response names the expected remote routing agent, then creates the
 *  pipe and closes the control connection.
 */

public class HttpRelayPipeDiscoveryInitiator extends PipeDiscoveryInitiatorImpl {

    private static Logger log = LoggerFactory
            .getLogger( HttpRelayPipeDiscoveryInitiator.class );

    private static final boolean DEBUG = log.isDebugEnabled();

    private URL url;

    private URL processingUrl;

    public HttpRelayPipeDiscoveryInitiator( RoutingAgentId localRoutingAgentId,
            RoutingAgentId remoteRoutingAgentId, String host, int port )
            throws MalformedURLException {
        // Passing null makes the control URL use the HttpRelayUrlPath resource.
        this(localRoutingAgentId, remoteRoutingAgentId, host, port, null);
    }

    public HttpRelayPipeDiscoveryInitiator( RoutingAgentId localRoutingAgentId,
            RoutingAgentId remoteRoutingAgentId, String host, int port, String urlPath)
            throws MalformedURLException {
        super( localRoutingAgentId, remoteRoutingAgentId, host, port );
        String urlStr ;
        if (urlPath == null) {
            urlStr = "http://" + host + ":" + port
                    + ResourceUtilities.getResourceString(
                            "priritia4",
                            "HttpRelayUrlPath" );
            
        }
        else {
            urlStr = "http://" + host + ":" + port + "/" + urlPath;
        }
        // A malformed result throws MalformedURLException out of the constructor.
        url = new URL( urlStr );
        String processingUrlStr = "http://" + host + ":" + port
                + ResourceUtilities.getResourceString(
                        "priritia4",
                        "HttpRelayProcessingUrlPath" );
        // Built the same way whether or not urlPath was given.
        processingUrl = new URL( processingUrlStr );

        if ( DEBUG )
            log.debug( "url = " + url + "\n processingUrl = " + processingUrl );
    }

    public int getPipeType()
    {
        return 4;
    }

    protected Pipe createPipe() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestProperty( "connection", "Keep-Alive" );
        // This header is what HttpRelayPipeDiscoveryHandler.handle requires; without it the server
        // answers 400.
        conn.setRequestProperty( "routing-agent-id",
                localRoutingAgentId.getName() );
        conn.setDefaultUseCaches( false );
        conn.setDoOutput( true );
        BufferedReader in = null;
        try {
            conn.connect();
            in = new BufferedReader( new InputStreamReader(
                    conn.getInputStream() ) );
            // Only the first line is read. An empty response yields null and is treated as a
            // mismatch.
            String endUserId = in.readLine();
            // The comparison ignores case, so a reply of "SERVER1" is accepted when the expected
            // name is "Server1".
            if ( endUserId == null
                    || !endUserId.equalsIgnoreCase( remoteRoutingAgentId
                            .getName() ) ) {
                log.warn( "HttpRelayPipeDiscoveryInitiator: remote routing agent id does not match:"
                        + endUserId + "!=" + remoteRoutingAgentId.getName() );
                throw new Exception( "remote routing agent id does not match:"
                        + endUserId + "!=" + remoteRoutingAgentId.getName() );
            }
            // create the relay pipe on the processing url
            PipeImpl pipe = (PipeImpl) InternalCommunicationFactory
                    .getSingleton().createHttpRelayPipe( processingUrl );
            pipe.setRemoteRoutingAgentId( remoteRoutingAgentId );
            pipe.setLocalRoutingAgentId( localRoutingAgentId );
            if ( DEBUG ) {
                log.debug( "HttpRelayPipeDiscoveryInitiator.createPipe, url="
                        + url + "\n pipe=" + pipe );
            }
            return pipe;
        }
        finally {
            if ( in != null ) try {
                in.close();
            } catch (IOException e) {
                if ( DEBUG )
                    log.debug( "", e );
            }
            // Runs on both the return and the mismatch exception, so the handshake connection is
            // always released. The returned pipe does not use it.
            conn.disconnect();
        }
    }
}
