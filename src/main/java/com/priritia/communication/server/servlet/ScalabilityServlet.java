/*
 * Answers scalability queries with plain-text XML built by XStreamUtil. A ScalabilityType of
 * "user" or "node" is served from ServerSecurityAgent data, either by a begin/length range or by a
 * ScalabilityUserOrNodes string. Any other type is treated as a device query for a numeric nodeId,
 * served from DatabaseAgent. Results are kept in two static maps shared by every request, each
 * guarded by locking on the map itself, and the first fetch for a key is logged in full. Every
 * request, successful or not, bumps a counter that getScalabilityAccessCount reads and resets.
 */
package com.priritia.communication.server.servlet;

import com.priritia.communication.security.AuthenticationResponse;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.security.ServerSecurityAgent;
import com.priritia.util.XStreamUtil;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * <p> Note: This class is thread safe.</p>
 */
public class ScalabilityServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(ScalabilityServlet.class);

    /**
     * Keyed by either "type-begin-len" or the raw ScalabilityUserOrNodes value. Entries are never
     * removed here, so a key's first result is returned for every later request.
     */
    private static final Map nodeUserCache = new HashMap();

    /**
     * Keyed by the nodeId string exactly as sent.
     */
    private static final Map deviceCache = new HashMap();
    
    private static final AtomicInteger scalabilityAccessCount = new AtomicInteger();

    /**
     * The doGet() method is called by the servlet container to process a GET
     * request.
     * 
     * @param request
     *            The HttpServletRequest object passed in by the servlet
     *            container.
     * @param response
     *            The HttpServletResponse object to use to return data to the
     *            client.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST behave identically.
        doPost(request, response);
    }

    /**
     * The doPost() method is called by the servlet container to process a POST
     * request.
     * 
     * @param request
     *            The HttpServletRequest object passed in by the servlet
     *            container.
     * @param response
     *            The HttpServletResponse object to use to return data to the
     *            client.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain");

        PrintWriter output = response.getWriter();
        try {
            String type = request.getParameter("ScalabilityType");

            List list = null;
            
            boolean isNew = false;
            
            // Any type other than "user" or "node", including a missing parameter, takes the
            // device path.
            if (!"user".equals(type) && !"node".equals(type)) {
                String nodeIdStr = request.getParameter("nodeId");
                
                // A missing or non-numeric nodeId skips the lookup and leaves list null, so the
                // failure response below is written.
                if (StringUtils.isNotEmpty(nodeIdStr) && StringUtils.isNumeric(nodeIdStr)) {
                    // The lock is held during the database query, so concurrent misses for any
                    // node are serialized and each key is loaded at most once.
                    synchronized (deviceCache) {
                        if (deviceCache.containsKey(nodeIdStr)) {
                            list = (List)deviceCache.get(nodeIdStr);
                        } else {
                            DatabaseAgent databaseAgent = DatabaseAgentImpl.getDatabaseAgentSingleton();
                            list = databaseAgent.findDeviceItemsByNodeId(new Long(nodeIdStr));
                            // A null result is stored as well. containsKey then stays true, and
                            // later requests for that node get the failure response without a new
                            // query.
                            deviceCache.put(nodeIdStr, list);
                            
                            isNew = true;
                        }
                    }
                }
            }
            else {
                String userOrNodes = request.getParameter("ScalabilityUserOrNodes");
                
                String key = null;

                int begin = 0;
                int len = 0;
                if (StringUtils.isEmpty(userOrNodes)) {
                    // Used only when no user/node string is given. A missing or non-numeric begin
                    // or length makes parseInt throw, and the catch below turns that into the
                    // failure response.
                    begin = Integer.parseInt(request.getParameter("ScalabilityBegin"));
                    len = Integer.parseInt(request.getParameter("ScalabilityLength"));
                    // For example, type "user" with begin 0 and length 50 gives the key
                    // "user-0-50".
                    key = new StringBuffer().append(type).append("-").append(begin).append("-").append(len).toString();
                }
                else {
                    key = userOrNodes;
                }
                
                synchronized (nodeUserCache) {
                    if (nodeUserCache.containsKey(key)) {
                        list = (List)nodeUserCache.get(key);
                    } 
                    else {
                        ServerSecurityAgent authenticationAgent = ServerSecurityAgent.getServerAuthenticationAgentSingleton();

                        if (StringUtils.isEmpty(userOrNodes)) {
                            list = authenticationAgent.getScalabilityData(begin, len, type);
                        } 
                        else {
                            list = authenticationAgent.getScalabilityData(userOrNodes, type);
                        }
                        
                        nodeUserCache.put(key, list);

                        isNew = true;
                    }
                }                
            }
            
            // A failure is reported as a serialized AuthenticationResponse with false and 0, not
            // as an HTTP error status.
            if (list == null) {
                output.write(XStreamUtil.toXML(new AuthenticationResponse(false, new Long(0), null, null)));
                log.warn("Result is null!");
            } else {
                String xmlResponse = XStreamUtil.toXML(list);
                
                // Logs the XML only when the list was just loaded, not on cache hits.
                if (isNew) {
                    log.debug(new StringBuffer().append("\n").append(xmlResponse).toString());
                }

                output.write(xmlResponse);
            }
        } catch (Exception e) {
            output.write(XStreamUtil.toXML(new AuthenticationResponse(false, new Long(0), null, null)));
            
            log.error("", e);
        }
        
        // Counted after the try, so requests that failed are included.
        scalabilityAccessCount.incrementAndGet();
        
        output.flush();
    }
    
    public static int getScalabilityAccessCount() {
        // Returns the number of requests counted since the previous call and resets it to zero in
        // one atomic step. For example, three requests followed by two calls return 3 and then 0.
        return scalabilityAccessCount.getAndSet(0);
    }    
}
