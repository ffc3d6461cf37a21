/*
 * Serves authorization requests posted as XStream XML in the Authorization parameter, and the
 * decoded object's type selects the work. An AuthorizationRequest goes to the shared agent's
 * getAuthorization and a TransactionRequest to updateAuthorization. The response object is turned
 * back into XML, encoded as UTF-8, deflate-compressed and written as raw bytes. Stopwatches time
 * each stage, and the outer one is ended with a bracketed summary of the request's identifying
 * fields.
 */
package com.priritia.communication.server.servlet;

import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationResponse;
import com.priritia.communication.authorization.TransactionRequest;
import com.priritia.communication.authorization.TransactionResponse;
import com.priritia.communication.server.authorization.ServerAuthorizationAgent;
import com.priritia.util.StringUtil;
import com.priritia.util.XStreamUtil;
import com.priritia.util.compression.DeflaterCompression;
import com.priritia.util.performance.StopWatch;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthorizationServlet extends HttpServlet {

    private static final Log log = LogFactory.getLog(AuthorizationServlet.class);

    /**
     * Read once when the class loads, so a later change of the log level does not turn the debug
     * output on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * One static agent is shared by every request and every instance of this servlet.
     */
    private final static ServerAuthorizationAgent serverAuthoriztionAgent =
            ServerAuthorizationAgent.getServerAuthorizationAgentSingleTon();

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        StopWatch stopWatchAuthorizationServlet = new StopWatch("Authorization.3(servlet)");
        stopWatchAuthorizationServlet.begin();
        // Filled with the request's type, user id, node id, user name and auth code, each in
        // brackets, and handed to the outer stopwatch in the finally block. It stays empty if the
        // parameter is empty, decoding fails or the request type is unknown.
        StringBuffer userInfoForStopWatch = new StringBuffer();
        try {
            response.setContentType("text/plain");
            OutputStream output = response.getOutputStream();
            // This must come before getParameter, because the container decodes request parameters
            // with the encoding in force when they are first read.
            request.setCharacterEncoding("UTF-8");

            String authorizationXml = request.getParameter("Authorization");
            // An empty parameter ends the request with an empty body, and the finally block still
            // ends the outer stopwatch with an empty summary.
            if (StringUtil.isEmpty(authorizationXml)) {
                return;
            }

            String xmlResponse = null;
            StopWatch stopWatchFromXML = new StopWatch("Authorization.3.1(fromXML)");
            stopWatchFromXML.begin();
            Object requestObject = XStreamUtil.fromXML(authorizationXml);
            stopWatchFromXML.end();
            // Any decoded type other than the two handled here leaves xmlResponse null, so nothing
            // is written to the response.
            if (requestObject instanceof AuthorizationRequest) {
                StopWatch watchInit = new StopWatch("Authorization.3.2(init)");
                watchInit.begin();
                AuthorizationRequest authorizationRequest = (AuthorizationRequest) requestObject;
                userInfoForStopWatch.append("[").append(authorizationRequest.getAuthorizationType()).append("]");
                userInfoForStopWatch.append("[").append(authorizationRequest.getUserId()).append("]");
                userInfoForStopWatch.append("[").append(authorizationRequest.getNodeId()).append("]");
                userInfoForStopWatch.append("[").append(authorizationRequest.getUserName()).append("]");
                userInfoForStopWatch.append("[").append(authorizationRequest.getAuthCode()).append("]");
                AuthorizationResponse authorizationResponse = serverAuthoriztionAgent.
                    getAuthorization(authorizationRequest);
                watchInit.end();
                StopWatch stopWatchToXML = new StopWatch("Authorization.3.3(initToXML)");
                stopWatchToXML.begin();
                xmlResponse = XStreamUtil.toXML(authorizationResponse);
                stopWatchToXML.end();
                if (DEBUG) {
                    log.debug(" ------ get authorization xmlResponse : " +xmlResponse);
                }
            } else if (requestObject instanceof TransactionRequest) {
                StopWatch watchUpdate = new StopWatch("Authorization.3.4(update)");
                watchUpdate.begin();
                TransactionRequest transactionRequest = (TransactionRequest) requestObject;
                userInfoForStopWatch.append("[").append(transactionRequest.getAuthorizationType()).append("]");
                userInfoForStopWatch.append("[").append(transactionRequest.getUserId()).append("]");
                userInfoForStopWatch.append("[").append(transactionRequest.getNodeId()).append("]");
                userInfoForStopWatch.append("[").append(transactionRequest.getUserName()).append("]");
                userInfoForStopWatch.append("[").append(transactionRequest.getAuthCode()).append("]");
                TransactionResponse transactionResponse = serverAuthoriztionAgent.
                    updateAuthorization(transactionRequest);
                watchUpdate.end();
                StopWatch stopWatchToXML = new StopWatch("Authorization.3.5(updateToXML)");
                stopWatchToXML.begin();
                xmlResponse = XStreamUtil.toXML(transactionResponse);
                stopWatchToXML.end();
                if (DEBUG) {
                    log.debug(" ------ update authorization xmlResponse : " +xmlResponse);
                }
            }

            if (xmlResponse != null) {
                StopWatch stopWatchCompress = new StopWatch("Authorization.3.6(compress)");
                stopWatchCompress.begin();
                // The body is the raw deflate-compressed UTF-8 bytes of the XML, not readable
                // text, so the client has to inflate them before parsing.
                byte[] buffer = DeflaterCompression.compress(xmlResponse.getBytes("UTF-8"));
                output.write(buffer);
                output.flush();
                stopWatchCompress.end();

                if (DEBUG) {
                    // The XML size counts characters and the buffer size counts compressed bytes,
                    // so the two figures measure different things.
                    log.debug("\nrequest: \n" + authorizationXml + "\n" +
                              "response xml size=" + xmlResponse.length() + "\n" +
                              "response buffer size = " + buffer.length);
                }
            }
        } catch (Exception e) {
            // Errors are only logged and no body is written, while the fields gathered before the
            // failure still reach the outer stopwatch.
            log.error("", e);
        } finally{
            stopWatchAuthorizationServlet.end(userInfoForStopWatch.toString());
        }
    }
}
