/*
 * Servlet that renders the system overview page for the performance monitor. init loads two HTML
 * templates once, and each GET or POST wraps them in new HtmlMaker objects. A request first passes
 * the login and admin checks. The page then shows a date range form, and once a range is known it
 * lists every connection server that has system counters. Each server gets links to its process
 * and connection server views and two graph images from GraphGenerator. The server list comes from
 * extractCSIds, and the page is finished by filling the outer template with title, menu and body.
 */
package lorlelin.communication.perfmon.servlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.WebPageConstants;

public class SystemView extends HttpServlet {

    /**
     * Both templates are built once in init and shared by all requests; only the HtmlMaker
     * wrappers are created per request.
     */
    private HtmlTemplate bodyHtmlMakerTemplate = null;
    private HtmlTemplate templateHtmlMakerTemplate = null;

    /**
     * Intialize global variables
     *
     * @param config ServletConfig
     * @throws javax.servlet.ServletException
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        bodyHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(1) +
                                                               "perfmon/SystemView.html");
        templateHtmlMakerTemplate = new HtmlTemplate(
            WebPageConstants.getRootTemplateDirectory(1) + "Template.html");
    }

    public void destroy() {}

    /**
     * Process incoming HTTP GET requests
     *
     * @param request  Object that encapsulates the request to the servlet
     * @param response Object that encapsulates the response from the servlet
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException,
        IOException {
        SessionManager sessionManager = new SessionManager(request);
        
        // Each check returns true when it has already redirected the response, so processing must
        // stop there.
        if (sessionManager.doFailedLoginForwarding(request, response) ) {
        	return;
        }
        if (sessionManager.doFailedAdminForwarding(request, response) ) {
        	return;
        }
        
        HtmlMaker bodyHtmlMaker = new HtmlMaker(
            bodyHtmlMakerTemplate);
        HtmlMaker templateHtmlMaker = new HtmlMaker(
            templateHtmlMakerTemplate);
        response.setContentType("text/html");
        // The buffer starts at 4096 characters and grows as needed; it collects the whole body
        // before the outer template is written.
        StringBuffer bodyContents = new StringBuffer(4096);

        bodyHtmlMaker.reset(bodyContents);
        bodyHtmlMaker.close();


        // System View

        bodyContents.append(
        "<table width=\"100%\" height=\"100%\"  cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        bodyContents.append("  <tr>");
        bodyContents.append("    <td>");

        // Identify Time Range for Display
        String startDateStr = request.getParameter("startDate");
        String endDateStr   = request.getParameter("endDate");

        // These select values are only present when the date range form was posted. When present
        // they replace any startDate and endDate query parameters.
        String startyear  = request.getParameter("startyear");
        String startmonth = request.getParameter("startmonth");
        String startday   = request.getParameter("startday");
        String starthour  = request.getParameter("starthour");

        String endyear  = request.getParameter("endyear");
        String endmonth = request.getParameter("endmonth");
        String endday   = request.getParameter("endday");
        String endhour  = request.getParameter("endhour");

        // If startyear is not null then form was submitted
        if (startyear != null) {
            // Rebuilds the strings as year-month-day.hour from the selects, so the form reads back
            // the same range the user picked.
            startDateStr = (startyear + "-" + startmonth + "-" + startday + "." + starthour);
            endDateStr   = (endyear + "-" + endmonth + "-" + endday + "." + endhour);
        }

        // Generate Date Range Selection
        bodyContents.append(
            DateRangeForm.genDateRangeForm("/servlet/lorlelin.communication.perfmon.servlet.SystemView",
                                           startDateStr,
                                           endDateStr,
                                           -1, null, -1, -1)
        );

        // Generate Graphs
        if ((startyear != null) || ( startDateStr != null )) {

            // The dates come from the request, so escape them before writing them into the page
            startDateStr = escapeHtml(startDateStr);
            endDateStr   = escapeHtml(endDateStr);

            // Prints the chosen range into the page, already escaped.
            bodyContents.append(">>> graph from [" + startDateStr + "] to [" + endDateStr + "]<br><p>");


            // Each element is "id|name". The list is empty when the query fails or no server has
            // counters, and then only the headers appear.
            Vector csIds = extractCSIds();

            bodyContents.append(">>> csIds :<br>");
            for( int i=0;i < csIds.size();i++ ) {
                String str = (String) csIds.elementAt(i);
                bodyContents.append( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + str + "<br>");
            }
            bodyContents.append( "<p>" );

            // Each server gets its own link row and two graph images, in ascending id order.
            for( int i=0;i < csIds.size();i++ ) {
                String str = (String)csIds.elementAt(i);
                // The split is at the first '|'. The id is digits only, so a name containing '|'
                // stays whole; "7|A|B" gives id "7" and name "A|B".
                int    idx = str.indexOf('|');
                String csId = str.substring(0,idx);
                String csName = str.substring(idx+1);
                // The name is URL-encoded for the query string and then HTML-escaped for the
                // attribute. A name "A B" becomes "A+B".
                String csNameParam = escapeHtml(URLEncoder.encode(csName, "UTF-8"));
                bodyContents.append( "<table border=\"1\" width=\"100%\"><tr>");

                bodyContents.append( "<td align=\"left\" width=\"20%\">[System Overview]</td>" );

                // Process View
                bodyContents.append( "<td align=\"center\" width=\"20%\"><a href=\"/servlet/lorlelin.communication.perfmon.servlet.ProcessView"
                                   + "?startDate=" + startDateStr
                                   + "&" + "endDate=" + endDateStr
                                   + "&" + "csId=" + csId
                                   + "&" + "csName=" + csNameParam + "\">["+escapeHtml(csName)+"]</a></td>");


                // ConnectionServer View
                bodyContents.append( "<td align=\"center\" width=\"20%\"><a href=\"/servlet/lorlelin.communication.perfmon.servlet.ConnectionServerView"
                                   + "?startDate=" + startDateStr
                                   + "&" + "endDate=" + endDateStr
                                   + "&" + "csId=" + csId
                                   + "&" + "csName=" + csNameParam + "\">[csId:&nbsp;"+csId+"]</a></td>");

                // Two empty cells keep the row at five 20% columns.
                bodyContents.append( "<td width=\"20%\">&nbsp;</td>" );
                bodyContents.append( "<td width=\"20%\">&nbsp;</td>" );
                bodyContents.append("</tr></table>");

                // Percentage of Processor Time Graph
                bodyContents.append( "<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator" +
                                     "?graphType=" + PerfMonConstants.SYS_PCTPROCTIME +
                                     "&" + "startDate=" + startDateStr +
                                     "&" + "endDate=" + endDateStr +
                                     "&" + "csId=" + csId +
                                     "&" + "csName=" + csNameParam + "\"/><br><p>" );

                // Memory Usage Graph
                bodyContents.append( "<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator" +
                                     "?graphType=" + PerfMonConstants.SYS_MEMUSAGE +
                                     "&" + "startDate=" + startDateStr +
                                     "&" + "endDate=" + endDateStr +
                                     "&" + "csId=" + csId +
                                     "&" + "csName=" + csNameParam + "\"/><br><p>" );

                // Extra spacing separates one server's block from the next.
                bodyContents.append("<br><p>");
            } // Cycle - CS
        } // If Graph should be generated

        // Closes the outer table opened before the form, after the loop, so it is closed even when
        // no graphs are drawn.
        bodyContents.append("    </td>");
        bodyContents.append("  </tr>");
        bodyContents.append(
            "  <tr><td height=\"100%\" colspan=\"2\">&nbsp;<br></td></tr>");
        bodyContents.append("</table>");

        // The outer template is now streamed to the response. The doReplace calls supply the
        // title, the menu and then the body, in that order.
        templateHtmlMaker.reset(response);
        String titleStr = "System View";
        templateHtmlMaker.doReplace(titleStr);
        WebPageConstants.setFocus(templateHtmlMaker,bodyHtmlMaker);
        StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(60 , sessionManager.getIsLoggedIn(), sessionManager.getUserItemStatus());
        templateHtmlMaker.doReplace(menuContents.toString());


        templateHtmlMaker.doReplace(bodyContents.toString());
        templateHtmlMaker.close();
    }

    /**
     * Process incoming HTTP POST requests
     *
     * @param request  Object that encapsulates the request to the servlet
     * @param response Object that encapsulates the response from the servlet
     */
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException,
        IOException {
        // POST is handled exactly as GET, since the date range form submits with method post.
        doGet(request, response);
    }


    /**
     * Extract the different CS ids
     *
     * @return Vector
     */
    private Vector extractCSIds() {
        // Runs a grouped join on a slave connection so that each connection server with at least
        // one system counter row appears once, ordered by id.
        Vector csIds = new Vector();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet result = null;

        try {
            conn = ConnectionPools.getConnectionSlave();
            conn.setAutoCommit(false);

            ps = conn.prepareStatement("SELECT CS.CONNECTIONSERVERID, " +
                                       "CS.NAME " +
                                       "FROM CONNECTIONSERVER CS, " +
                                       "PM_SYSTEMCOUNTERS SC " +
                                       " WHERE CS.CONNECTIONSERVERID = SC.CONNECTIONSERVERID " +
                                       " GROUP BY CS.CONNECTIONSERVERID, CS.NAME " +
                                       " ORDER BY CS.CONNECTIONSERVERID ASC");

            result = ps.executeQuery();
            while (result.next()) {
                int csId = result.getInt(1);
                String csName = result.getString(2);
                // Stores "id|name"; doGet splits on the first '|'.
                csIds.add(new StringBuffer().append(Integer.toString(csId)).append("|").append(csName).toString());
            }
            // Each resource is set to null after closing, so the catch receives only what is still
            // open.
            result.close();
            result = null;
            ps.close();
            ps = null;

            ConnectionPools.closeConnection(conn);
            conn = null;



        }
        catch (Exception e) {
            // Any failure ends the loop early; rows read so far stay in the list, and the error
            // itself is not reported.
            ConnectionPools.closeAndCatch(result, ps, conn);
        } // catch

        return csIds;
    }

    /**
     * Escape the HTML special characters of a text; null stays null.
     */
    static String escapeHtml(String text) {
        // A null input returns null. Callers that concatenate the result then write the text
        // "null".
        if (text == null) {
            return null;
        }
        // The initial capacity equals the input length; each escaped character makes the output
        // grow past it.
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Quotes of both kinds are replaced, so the output can go inside single- or
            // double-quoted attributes. For example, "a<b" becomes "a&lt;b".
            switch (ch) {
                case '<':  escaped.append("&lt;");   break;
                case '>':  escaped.append("&gt;");   break;
                case '&':  escaped.append("&amp;");  break;
                case '"':  escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;");  break;
                default:   escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Runs the server query outside a servlet container and discards the result; only a thrown
     * exception is printed.
     */
    public static void main( String [] args ) {
        try {
            SystemView sysView = new SystemView();
            sysView.extractCSIds();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
