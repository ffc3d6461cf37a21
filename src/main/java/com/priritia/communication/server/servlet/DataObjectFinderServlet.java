/*
 * Answers POSTed data-object queries. The "DataObjectFinder" parameter holds an XML-serialized
 * FinderRequest, which XStreamUtil turns back into an object for DataObjectFinderAgent, and the
 * agent's FinderResponse is serialized back to XML as the plain-text body.
 */
package com.priritia.communication.server.servlet;

import com.priritia.communication.authorization.FinderRequest;
import com.priritia.communication.authorization.FinderResponse;
import com.priritia.communication.server.authorization.DataObjectFinderAgent;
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

public class DataObjectFinderServlet extends HttpServlet {
    private static final Log log = LogFactory.getLog(DataObjectFinderServlet.class);

    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * One agent instance, obtained when the class loads, serves all requests.
     */
    private static final DataObjectFinderAgent dataObjectFinderAgent = DataObjectFinderAgent.getDataObjectFinderAgentSingleTon();

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("text/plain");

        PrintWriter output = response.getWriter();
        String queryXml = request.getParameter("DataObjectFinder");
        if (DEBUG) {
            log.debug("------queryXml : " + queryXml);
        }

        // A missing or empty parameter ends the request with an empty body and a normal status.
        if (StringUtil.isEmpty(queryXml)) {
            return;
        }

        Object requestObject = null;
        FinderResponse finderResponse = null;
        try {
            requestObject = XStreamUtil.fromXML(queryXml);
            if (requestObject instanceof FinderRequest) {
                // Any other deserialized type leaves finderResponse null, and that null is still
                // serialized and written.
                finderResponse = dataObjectFinderAgent.getDataObjects((FinderRequest) requestObject);
            }
            String xmlResponse = XStreamUtil.toXML(finderResponse);
            if (DEBUG) {
                log.debug(" ------ get data object finder xmlResponse : " + xmlResponse);
            }
            output.write(xmlResponse);
        }
        catch (Exception e) {
            // Parse, lookup and serialization failures are only logged, so a failure before the
            // write leaves the body empty with a normal status.
            log.error("", e);
        }

        output.flush();
    }
}
