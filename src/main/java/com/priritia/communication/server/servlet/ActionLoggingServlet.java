/*
 * Accepts a POST whose ActionLogging parameter holds an XStream-serialized Message and passes the
 * decoded Message to the shared ServerActionLoggingAgent for insertion into the action log. The
 * reply is the plain-text word true or false.
 */
package com.priritia.communication.server.servlet;

import com.priritia.communication.Message;
import com.priritia.communication.server.ServerActionLoggingAgent;
import com.priritia.util.StringUtil;
import com.priritia.util.XStreamUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionLoggingServlet extends HttpServlet {

    private static final Log log = LogFactory.getLog(ActionLoggingServlet.class);

    /**
     * Obtained once per servlet instance from the agent's singleton accessor, so every request
     * this instance serves shares it.
     */
    ServerActionLoggingAgent actionLoggingAgent = ServerActionLoggingAgent.getServerActionLoggingAgentSingleton();

    public void init() throws ServletException {
        super.init();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws
            ServletException, IOException {
        response.setContentType("text/plain");
        PrintWriter output = response.getWriter();
        boolean isOperateSuccess = false;

        try {
            String actionLoggingXml = request.getParameter("ActionLogging");
            // A missing or empty parameter is answered with false at once, without reaching the
            // agent.
            if (StringUtil.isEmpty(actionLoggingXml)) {
                output.print(false);
                output.flush();
                return;
            }

            // XML that does not decode to a Message throws here, and the catch turns that, like
            // any agent failure, into a false reply.
            Message inputMessage = (Message) XStreamUtil.fromXML(actionLoggingXml);
            isOperateSuccess = actionLoggingAgent.insertintoActionLog(inputMessage);
        }
        catch (Exception e) {
          isOperateSuccess = false;
          log.error(e);
        }

        output.print(isOperateSuccess);
        output.flush();
    }
}
