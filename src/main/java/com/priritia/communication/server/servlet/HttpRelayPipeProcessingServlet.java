/*
 * Passes relay traffic to the server pipe registered for the calling routing agent, accepting GET
 * and POST alike. doPost identifies the agent by the "routing-agent-id" header, looks up its
 * HttpRelayServerPipe through the HttpRelayPipeDiscoveryHandler singleton, and hands the request
 * and response over. Each failed step ends the request with its own error status and message.
 */
package com.priritia.communication.server.servlet;

import com.priritia.communication.routing.discovery.httpRelay.HttpRelayPipeDiscoveryHandler;
import com.priritia.communication.routing.pipe.httpRelay.HttpRelayServerPipe;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class HttpRelayPipeProcessingServlet extends HttpServlet {

    private static Logger log = LoggerFactory.getLogger(HttpRelayPipeProcessingServlet.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String remoteRaId = request.getHeader("routing-agent-id");
        // This check runs first, so a missing id gets 400 even when the handler is not set up.
        if (StringUtils.isEmpty(remoteRaId)) {
            log.warn("No RoutingAgentId.");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No RoutingAgentId.");
            return;
        }

        final HttpRelayPipeDiscoveryHandler handler = HttpRelayPipeDiscoveryHandler.getHttpRelayPipeDiscoveryHandlerSingleton();
        // A null singleton means discovery has not been set up, so this check has to come before
        // getPipe.
        if (handler == null) {
            log.warn("Server not initiated.");
            response.sendError(510, "Server not initiated.");
            return;
        }

        final HttpRelayServerPipe pipe = handler.getPipe(remoteRaId);
        if (pipe == null) {
            log.warn("Not find " + remoteRaId + "'s pipe.");
            response.sendError(511, "Not find " + remoteRaId + "'s pipe.");
            return;
        }

        // The pipe writes the whole response, and nothing is sent here afterwards.
        pipe.handle(request, response);
    }
}
