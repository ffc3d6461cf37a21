/*
 * Routes HTTP relay pipe discovery requests, over GET or POST, to the shared
 * HttpRelayPipeDiscoveryHandler singleton, which writes the response itself. Any exception from
 * the handler becomes a 400 response that carries the exception message. requestInfo builds a text
 * dump of the request's parameters, attributes and headers for debug logging.
 */
package com.priritia.communication.server.servlet;

import com.priritia.communication.routing.discovery.httpRelay.HttpRelayPipeDiscoveryHandler;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpRelayPipeDiscoveryServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(HttpRelayPipeDiscoveryServlet.class);

    /**
     * Overrides init without calling super.init(config), so getServletConfig() returns null for
     * this servlet.
     */
    public void init(ServletConfig config) throws ServletException {
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The dump string is built on every request, even when debug logging is off.
        log.debug(requestInfo(request));
        HttpRelayPipeDiscoveryHandler handler = HttpRelayPipeDiscoveryHandler.getHttpRelayPipeDiscoveryHandlerSingleton();

        try {
            handler.handle(request, response);
        }
        catch (Exception e) {
            log.warn("", e);
            // If the handler has already committed the response, sendError throws
            // IllegalStateException instead of sending the 400.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }
    
    /**
     * The output has three sections, each headed by its name, with one "key = value" line per
     * entry; for headers, only the first value of each name is shown.
     */
    public static String requestInfo(HttpServletRequest request) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Parameter").append("\n");
        for (Iterator iterator = request.getParameterMap().entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            buffer.append(entry.getKey() + " = " + entry.getValue()).append("\n");
        }

        Enumeration attributeNames = request.getAttributeNames();
        buffer.append("Attribute").append("\n");
        while (attributeNames.hasMoreElements()) {
            String key = (String)attributeNames.nextElement();
            buffer.append(key + " = " + request.getAttribute(key)).append("\n");
        }

        Enumeration headerNames = request.getHeaderNames();
        buffer.append("Header").append("\n");
        while (headerNames.hasMoreElements()) {
            String key = (String)headerNames.nextElement();
            buffer.append(key + " = " + request.getHeader(key)).append("\n");
        }
        return buffer.toString();
    }


}
