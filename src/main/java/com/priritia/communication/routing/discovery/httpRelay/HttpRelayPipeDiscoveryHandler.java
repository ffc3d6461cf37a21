/*
 * Serves the server side of HTTP relay discovery. Each request with a routing-agent-id header gets
 * the local agent name written back, and a new server-side HttpRelayServerPipe is registered under
 * that remote id and announced as a discovery. The pipes map is shared by handle, getPipe, each
 * pipe's close listener and the periodic checkAlivePipe task. That task is only scheduled once
 * startDiscoveryHandling runs; after that, pipes idle longer than the threshold are closed and
 * dropped.
 */
package com.priritia.communication.routing.discovery.httpRelay;

import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.PipeDiscoveryHandlerImpl;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeListener;
import com.priritia.communication.routing.pipe.httpRelay.HttpRelayServerPipe;
import com.priritia.communication.server.ServerDiscoveryAgent;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class HttpRelayPipeDiscoveryHandler extends PipeDiscoveryHandlerImpl {

    private static Logger log = LoggerFactory
            .getLogger( HttpRelayPipeDiscoveryHandler.class );

    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Interval in milliseconds, default 60000; it is both the period of the idle check and the
     * basis of the threshold.
     */
    private long keepAliveInterval = ResourceUtilities.getResourceLong(
            "priritia4",
            "CentralServerKeepAliveInterval", 60 * 1000 );

    /**
     * Computed once from the interval, so the default gives 120000 ms. Because the check only runs
     * every interval, a pipe can sit idle for up to about three intervals before it is reaped.
     */
    private long keepAliveThreshhold = 2 * keepAliveInterval;

    private long keepAliveInitialDelay = ResourceUtilities.getResourceLong(
            "priritia4",
            "KeepAliveInitialDelay", 30 * 1000 );

    /**
     * Keyed by remote routing agent name. It is concurrent because request threads, the timer task
     * and close listeners all change it.
     */
    private final ConcurrentMap pipes = new ConcurrentHashMap();

    public HttpRelayPipeDiscoveryHandler( RoutingAgentId localRoutingAgentId ) {
        super( localRoutingAgentId );
    }

    public int getPipeType()
    {
        // Same value as HttpRelayPipeDiscoveryInitiator.getPipeType, so both ends of a relay pipe
        // report one type.
        return 4;
    }

    public void startDiscoveryHandling() {

        if ( DEBUG )
            log.debug( "================ HttpRelayPipeDiscoveryHandler started =================" );

        Runnable work = new Runnable() {
            public void run() {
                checkAlivePipe();
            }
        };

        // The first check runs after keepAliveInitialDelay (default 30000 ms), then every
        // keepAliveInterval.
        WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(
                1, work, keepAliveInitialDelay,
                keepAliveInterval );
    }

    /*
     * Close and remove the pipes that have been idle longer than the
     * keep-alive threshold.
     */
    public void checkAlivePipe() {
        long now = System.currentTimeMillis();
        Iterator iterator = pipes.entrySet().iterator();
        while ( iterator.hasNext() ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            HttpRelayServerPipe pipe = (HttpRelayServerPipe) entry.getValue();
            // Example: with the default threshold, a pipe whose last I/O was 130000 ms ago gives
            // checkTime 130000 > 120000, so it is closed and removed.
            long checkTime = now - pipe.getLastIoTime();
            if ( checkTime > keepAliveThreshhold ) {
                pipe.close();
                // Removing through the iterator leaves other entries untouched. If close also
                // triggers the listener's two-argument remove, that call finds no entry and does
                // nothing.
                iterator.remove();
            }
        }
    }

    public void handle( HttpServletRequest request, HttpServletResponse response )
            throws IOException {
        // connect to server from client
        String remoteRoutingAgentId = request
                .getHeader( "routing-agent-id" );
        // A missing or empty header ends the request with 400 and registers nothing.
        if ( StringUtils.isEmpty( remoteRoutingAgentId ) ) {
            // give it up if it doesn't contain priritia4 routing agent id
            try {
                response
                        .sendError( HttpServletResponse.SC_BAD_REQUEST,
                                "No RoutingAgentId" );
            }
            catch ( IOException e ) {
                // A failure to send the error is only logged; the method still returns without a
                // pipe.
                log.error( "", e );
            }
            return;
        }

        // close an existing pipe for the same routing agent
        if ( pipes.containsKey( remoteRoutingAgentId ) ) {
            HttpRelayServerPipe oldPipe = (HttpRelayServerPipe) pipes
                    .get( remoteRoutingAgentId );
            // The old pipe's listener uses remove(key, pipe), so a late close callback from it
            // cannot evict the new pipe put under the same key below.
            oldPipe.close();

            // wait for the old connection disconnection and removed
            WorkDistributor.sleep( 200 );
        }

        // This first response line is what the initiator compares against its expected remote
        // name.
        response.getWriter().println( localRoutingAgentId.getName() );
        HttpRelayServerPipe pipe = new HttpRelayServerPipe();
        pipe.setServerSide( true );
        pipe.setRemoteRoutingAgentId( new RoutingAgentId( remoteRoutingAgentId ) );
        pipe.setLocalRoutingAgentId( localRoutingAgentId );

        PipeListener listener = new PipeListener()
        {
            public void handlePipeClosed( Pipe pipe ) {
                String routingAgentId = pipe.getRemoteRoutingAgentId().getName();
                // Two-argument remove deletes the entry only while it still maps to this exact
                // pipe.
                pipes.remove( routingAgentId, pipe );
            }

            public void handlePipeConnected( Pipe pipe ) {}

            public void receiveMessage( Message message ) {}
        };
        pipe.addPipeListener( listener );

        if ( DEBUG )
            log.debug( "create new pipe:\n" + pipe );
        // Replaces any entry still held for the same remote id.
        pipes.put( remoteRoutingAgentId, pipe );

        // Flushing pushes the name line to the client before the discovery is announced.
        response.getWriter().flush();

        super.fireDiscovery( pipe );
    }

    public HttpRelayServerPipe getPipe( String remoteRaId ) {
        // Null when no pipe is registered for that id.
        return (HttpRelayServerPipe) pipes.get( remoteRaId );
    }

    public static HttpRelayPipeDiscoveryHandler getHttpRelayPipeDiscoveryHandlerSingleton()
    {
        HttpRelayPipeDiscoveryHandler handler = null;
        ServerDiscoveryAgent agent = (ServerDiscoveryAgent) ServerDiscoveryAgent
                .getDiscoveryAgentSingleton();
        if ( agent != null ) {
            handler = (HttpRelayPipeDiscoveryHandler) agent
                    .getHttpRelayPipeDiscoveryHandler();
        }
        // Null when there is no server discovery agent.
        return handler;
    }
}
