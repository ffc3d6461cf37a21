/*
 * Tells a client which central server serves a given routingAgentId. It looks the id up through
 * the CentralserverService singleton and prints, as plain text, the part of that server's init
 * string before the first ':'. GET and POST both do this, and caching headers are set so every
 * lookup reaches the server.
 */
package com.priritia.communication.server.servlet;

import com.priritia.communication.server.database.CentralserverService;
import com.priritia.communication.server.database.CentralserverServiceImpl;
import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Servlet for finding centralserver for the client.
 *
 */
public class UdpDiscoveryServerFinderServlet extends HttpServlet {

    private static transient Logger log = LoggerFactory.getLogger(UdpDiscoveryServerFinderServlet.class);

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	    response.setContentType("text/plain");
        // These three headers ask HTTP/1.0 and 1.1 clients and proxies not to reuse an earlier
        // answer.
        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
		CentralserverService centralserverService = 
				CentralserverServiceImpl.getCentralserverServiceSingleton();
        String routingAgentId = request.getParameter("routingAgentId");

        // A missing or empty id, or an id with no matching server, yields an empty response body.
        if ( StringUtils.isNotEmpty( routingAgentId ) ) {
        	Centralserver centralserver = 
        			centralserverService.findCentralserverByRoutingAgentId(routingAgentId);        	
        	log.info( new StringBuffer().append( "routingAgentId=" ).append( routingAgentId ).append( 
        			";centralserver=" ).append( centralserver ).toString() );
        	if ( centralserver != null ) {
                String initString = centralserver.getInitString();
                // The init string must contain ':'. Without one, indexOf returns -1 and
                // substring(0, -1) throws. For example, "abc:123" prints "abc".
                int index = initString.indexOf( ':' );
                response.getWriter().print( initString.substring( 0, index ) );
            }
        }
	}
}
