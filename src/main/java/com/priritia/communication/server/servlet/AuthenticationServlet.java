/*
 * Authenticates a client from an XStream-serialized Authentication sent in the Authentication POST
 * parameter, and writes the agent's AuthenticationResponse back as a Java-serialized object.
 * Stopwatches time the whole request, the XML decoding and the agent call, each tagged with the
 * resulting user or node id. A statistics counter records each request as a success or a failure.
 */
package com.priritia.communication.server.servlet;

import com.priritia.communication.security.Authentication;
import com.priritia.communication.security.AuthenticationResponse;
import com.priritia.communication.server.security.ServerSecurityAgent;
import com.priritia.communication.util.StatisticUtils;
import com.priritia.util.StringUtil;
import com.priritia.util.XStreamUtil;
import com.priritia.util.performance.StopWatch;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationServlet extends HttpServlet {

    private static final Log log = LogFactory.getLog(AuthenticationServlet.class);

    ServerSecurityAgent authenticationAgent = ServerSecurityAgent.getServerAuthenticationAgentSingleton();
    public void init() throws ServletException {
        super.init();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws
        ServletException, IOException {
        StopWatch watchAuthentication = new StopWatch("Authentication.1(servlet)");
        watchAuthentication.begin();
        // Constructing the ObjectOutputStream writes the serialization stream header to the
        // response, before the parameter is checked.
        ObjectOutputStream output = new ObjectOutputStream(response.getOutputStream());
        String userOrNodeId = "";
        boolean success = false;

        try {
          String authenticationXml = request.getParameter("Authentication");
          // On an empty parameter the method returns without writing an object, and the flush at
          // the end is skipped.
          if (StringUtil.isEmpty(authenticationXml)) {
            return;
          }

          StopWatch watchXML = new StopWatch("Authentication.1.1(fromXML)");
          watchXML.begin();
          Authentication auth = (Authentication) XStreamUtil.fromXML(authenticationXml);
          if (watchXML.getElapsedTime() > 1000) {
            // the request carries credentials, so its content stays out of the log
            log.error("@@@@@ Authentication time > 1 sec.");
          }
          watchXML.end();
          StopWatch watchAuthenticate = new StopWatch("Authentication.1.2(auth)");
          watchAuthenticate.begin();
          AuthenticationResponse result = authenticationAgent.
              authenticate(auth);
          // A node id of -1 selects the userId: prefix and any other value selects nodeId:, so
          // node id -1 with item id 42 gives userId:42, which tags both stopwatches.
          userOrNodeId = auth.getNodeId() == -1 ? "userId:" : "nodeId:";
          userOrNodeId += result.getItemId();
          watchAuthenticate.end(userOrNodeId);

          success = result.isLoginSuccessed();
          output.writeObject(result);
        }
        catch (Exception e) {
          // Any failure, including XML that is not an Authentication, still sends a negative
          // response with id 0, so the client has an object to read.
          output.writeObject(new AuthenticationResponse(false, new Long(0), null,
              null));
          log.error("", e);
        }
        finally{
           // Runs on every path, the early return included, and counts the request as failed
           // unless the agent reported a successful login.
           StatisticUtils.add(success?"authentication-success":"authentication-failed", 1);
           watchAuthentication.end(userOrNodeId);
        }

        output.flush();
    }
}
