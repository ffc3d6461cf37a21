/*
 * Renders an admin page for one connection server, with a table that has one row per can that has
 * counters for that server. After the login and admin checks, doGet reads the server, can and
 * date-range parameters and writes a date-range form and a navigation row. extractCansConnections
 * fills a Hashtable of CanStatistics keyed by can id, using one query for the can and connection
 * pairs and then two queries per can. doGet sorts the keys and renders each can's last timestamp,
 * summed receive and send rates, and links to CanView and ConnectionView. Four GraphGenerator
 * images follow, and the body is substituted with the title and menu into the shared template
 * through HtmlMaker.
 */
package lorlelin.communication.perfmon.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.webTop.server.webPage.MenuMaker;

public class ConnectionServerView extends HttpServlet {

  /**
   * Body template, read once in init and shared by all requests; each request wraps it in its own
   * HtmlMaker.
   */
  private lorlelin.servlet.util.HtmlTemplate bodyHtmlMakerTemplate = null;
  /**
   * Outer page template that receives the title, menu and body on each request.
   */
  private lorlelin.servlet.util.HtmlTemplate templateHtmlMakerTemplate = null;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    bodyHtmlMakerTemplate = new lorlelin.servlet.util.HtmlTemplate(
      lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) +
      "perfmon/ConnectionServerView.html");
    templateHtmlMakerTemplate = new lorlelin.servlet.util.HtmlTemplate(
      lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) +
    "Template.html");
  }

  public void destroy() {
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    // * check if session exists ... if not, end and contact login */
    lorlelin.webTop.server.webPage.SessionManager sessionManager =
      new lorlelin.webTop.server.webPage.SessionManager(request);
    // When either forwarding check returns true the method stops here, before the content type or
    // any output is written.
    if (sessionManager.doFailedLoginForwarding(request, response) == true) {
      return;
    }
    if (sessionManager.doFailedAdminForwarding(request, response) == true) {
      return;
    }

    lorlelin.servlet.util.HtmlMaker bodyHtmlMaker = new lorlelin.servlet.util.HtmlMaker(
      bodyHtmlMakerTemplate);
    lorlelin.servlet.util.HtmlMaker templateHtmlMaker = new lorlelin.servlet.util.HtmlMaker(
      templateHtmlMakerTemplate);

    response.setContentType("text/html");
    StringBuffer bodyContents = new StringBuffer(4096);

    // The body maker writes into bodyContents and is closed before the table markup is appended,
    // so its output comes first.
    bodyHtmlMaker.reset(bodyContents);
    bodyHtmlMaker.close();

    bodyContents.append("<table width=\"100%\" height=\"100%\"  cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");  //start main table

    bodyContents.append("  <tr>");
    bodyContents.append("    <td>");
    
    String startDateStr = request.getParameter("startDate");
    String endDateStr = request.getParameter("endDate");
    String csName = (request.getParameter("csName") != null) ?
      request.getParameter("csName") : null ;
    String csIdStr = (request.getParameter("csId") != null) ?
      request.getParameter("csId") : null ;
    // Missing ids default to -1, and a non-integer value throws NumberFormatException out of
    // doGet. canId and connId are parsed only to be passed to the form; the table and graphs
    // depend on csId, csName and the dates.
    int csId = (csIdStr != null) ?
      Integer.parseInt(csIdStr) : -1 ;
    String canIdStr = (request.getParameter("canId") != null) ?
      request.getParameter("canId") : null ;
    int canId = (canIdStr != null) ?
      Integer.parseInt(canIdStr) : -1 ;
    String connIdStr = (request.getParameter("connId") != null) ?
      request.getParameter("connId") : null ;
    int connId = (connIdStr != null) ?
      Integer.parseInt(connIdStr) : -1 ;
    
    // check for date range parts
    String startyear = request.getParameter("startyear");
    String startmonth = request.getParameter("startmonth");
    String startday = request.getParameter("startday");
    String starthour = request.getParameter("starthour");
    String endyear = request.getParameter("endyear");
    String endmonth = request.getParameter("endmonth");
    String endday = request.getParameter("endday");
    String endhour = request.getParameter("endhour");
    
    // When startyear is present, the date parts replace both startDate and endDate, joined as
    // "year-month-day.hour". A missing part is appended as the text null.
    if (startyear != null) {
      startDateStr = new StringBuffer().append(startyear).append("-").
        append(startmonth).append("-").append(startday).append(".").
        append(starthour).toString();
      endDateStr = new StringBuffer().append(endyear).append("-").
        append(endmonth).append("-").append(endday).append(".").
        append(endhour).toString();
    }
    
    // The form receives the unescaped values and this servlet's path, so that it submits back
    // here.
    bodyContents.append(DateRangeForm.genDateRangeForm(
      "/servlet/lorlelin.communication.perfmon.servlet.ConnectionServerView",
      startDateStr, endDateStr, csId, csName, canId, connId));
    
    // The escaped copies go into the visible text and into every href and src below. The unescaped
    // startDateStr and endDateStr are kept for date parsing, where entities would stop the format
    // from matching.
    String startDateHtml = escapeHtml(startDateStr);
    String endDateHtml = escapeHtml(endDateStr);
    String csNameHtml = escapeHtml(csName);
    
    bodyContents.append(new StringBuffer().append(">>> graph from [").
      append(startDateHtml).append("] to [").append(endDateHtml).
      append("]<br><p>").toString());
    
    bodyContents.append("<table border=\"1\" width=\"100%\"><tr>");
    // The navigation row links up to the system view and the process view; csId is plain text, and
    // the last two cells are empty.
    bodyContents.append(new StringBuffer().append("<td align=\"left\" width=\"20%\">").append("<a href=\"/servlet/lorlelin.communication.perfmon.servlet.SystemView").append("?").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("\">").append("[System Overview]").append("</a></td>").toString() );
    bodyContents.append(new StringBuffer().append("<td align=\"center\" width=\"20%\">").append("<a href=\"/servlet/lorlelin.communication.perfmon.servlet.ProcessView").append("?").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("&").append("csId=").append(csId).append("&").append("csName=").append(csNameHtml).append("\">").append("[").append(csNameHtml).append("]").append("</a></td>").toString() );
    bodyContents.append(new StringBuffer().append("<td align=\"center\" width=\"20%\">").append("[csId:&nbsp;").append(csId).append("]").append("</td>").toString() );
    bodyContents.append("<td width=\"20%\">&nbsp;</td>");
    bodyContents.append("<td width=\"20%\">&nbsp;</td>");
    bodyContents.append("</tr></table><br><p>");
    
    bodyContents.append("<b>Last Activity</b> - indicates the date of the last performance counter inserted.<br>");
    bodyContents.append("<b>Receive Activity</b> - represents the sum of the receive rates (KB/sec) over the date range period.<br>");
    bodyContents.append("<b>Send Activity</b> - represents the sum of the send rates (KB/sec) over the date range period.<br>");
    
    // The header row is followed by an open "<tr>". Each can row ends with "</td></tr><tr>", so
    // the final "</tr>" closes a trailing empty row.
    bodyContents.append("<table border=\"1\" width=\"100%\"><tr>");
    bodyContents.append("<td><b>CanID</b></td>");
    bodyContents.append("<td><b>Last Activity</b></td>");
    bodyContents.append("<td><b>Receive Activity (KB/sec)</b></td>");
    bodyContents.append("<td><b>Send Activity (KB/sec)</b></td>");
    bodyContents.append("<td><b>ConnectionIDs</b></td>");
    bodyContents.append("</tr><tr>");
    
    // Parsing is strict, and parse(String, ParsePosition) returns null instead of throwing when
    // the text does not match, so a null date skips the rate sums. Text after a successful match
    // is ignored because the position is never checked.
    SimpleDateFormat sdf = new SimpleDateFormat(GraphGenerator.DATE_RANGE_FORMAT);
    sdf.setLenient(false);
    Date startDate = null;
    if (startDateStr != null) {
       startDate = sdf.parse(startDateStr, new ParsePosition(0));
    }
    Date endDate = null;
    if (endDateStr != null) {
       endDate = sdf.parse(endDateStr, new ParsePosition(0));
    }
    
    // Hashtable enumeration order is not defined, so the keys are copied into a Vector and sorted.
    // Integer's natural order renders keys {7, 3, 12} as 3, 7, 12.
    Hashtable canConns = extractCansConnections(csId, startDate, endDate);
    Vector canConnsList = new Vector(canConns.keySet());
    Collections.sort(canConnsList);
    Enumeration e = canConnsList.elements();
    while (e.hasMoreElements()) {
      Integer can = (Integer)e.nextElement();
      // The can id links to CanView with the same date range, server id and name.
      bodyContents.append(new StringBuffer().append("<td align=\"left\">").append("<a href=\"/servlet/lorlelin.communication.perfmon.servlet.CanView").append("?").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("&").append("csId=").append(csId).append("&").append("csName=").append(csNameHtml).append("&").append("canId=").append(can).append("\">").append(can).append("</a></td>").toString() );
      CanStatistics ccData = (CanStatistics)canConns.get(can);
      // The last timestamp and the two rate sums are appended as text through StringBuffer.append.
      bodyContents.append(new StringBuffer().append("<td align=\"left\">").append(ccData.getTimestamp()).append("</td>").toString());
      bodyContents.append(new StringBuffer().append("<td align=\"right\">").append(ccData.getKbReceived()).append("</td>").toString());
      bodyContents.append(new StringBuffer().append("<td align=\"right\">").append(ccData.getKbSent()).append("</td>").toString());
      bodyContents.append("<td align=\"left\">");
      Vector conns = ccData.getConnIds();
      // One ConnectionView link is added per connection id, each followed by a separator. The ids
      // are already ascending because of the ORDER BY in the first query.
      for (int j=0; j<conns.size(); j++) {
        Integer conn = (Integer)conns.elementAt(j);
        bodyContents.append(new StringBuffer().append("<a href=\"/servlet/lorlelin.communication.perfmon.servlet.ConnectionView").append("?").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("&").append("csId=").append(csId).append("&").append("csName=").append(csNameHtml).append("&").append("canId=").append(can).append("&").append("connId=").append(conn).append("\">").append(conn).append("</a>&nbsp;|&nbsp;").toString());
      }
      bodyContents.append("</td></tr><tr>");
    }
    bodyContents.append("</tr></table><br><p>");
    
    // The four images use graphTypes 12, 30, 31 and 32. They share the date range, server id and
    // name, and pass no canId or connId.
    bodyContents.append(new StringBuffer().append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator").append("?").append("graphType=").append(12).append("&").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("&").append("csId=").append(csId).append("&").append("csName=").append(csNameHtml).append("\"/><br><p>").toString());
    
    bodyContents.append(new StringBuffer().append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator").append("?").append("graphType=").append(30).append("&").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("&").append("csId=").append(csId).append("&").append("csName=").append(csNameHtml).append("\"/><br><p>").toString());
    bodyContents.append(new StringBuffer().append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator").append("?").append("graphType=").append(31).append("&").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("&").append("csId=").append(csId).append("&").append("csName=").append(csNameHtml).append("\"/><br><p>").toString());
    bodyContents.append(new StringBuffer().append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator").append("?").append("graphType=").append(32).append("&").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("&").append("csId=").append(csId).append("&").append("csName=").append(csNameHtml).append("\"/><br><p>").toString());
    bodyContents.append("<br><p>");
    
    bodyContents.append("    </td>");

    //end main table
    bodyContents.append("  </tr>");
    //fill empty
    bodyContents.append("  <tr><td height=\"100%\" colspan=\"2\">&nbsp;<br></td></tr>");
    bodyContents.append("</table>");

    // doReplace takes no placeholder name, so call order decides what fills each slot: title, then
    // setFocus, then menu, then body. close() comes after all of them.
    templateHtmlMaker.reset(response);
    String titleStr = "Connection Server View";
    templateHtmlMaker.doReplace(titleStr);
    lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker,
      bodyHtmlMaker);

    StringBuffer menuContents = MenuMaker.getMenuMaker().
      getMenu(60, // active item
      sessionManager.getIsLoggedIn(), // user is logged in
      sessionManager.getUserItemStatus());

    templateHtmlMaker.doReplace(menuContents.toString());
    templateHtmlMaker.doReplace(bodyContents.toString());

    templateHtmlMaker.close();
  }

  /**
   * POST requests are handled exactly as GET requests.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    doGet(request, response);
  }

  /**
   * Builds the map from can id to CanStatistics for one server. The first query reads distinct
   * (CANID, CONNECTIONID) pairs ordered by can, then connection. Then, for each can, ps1 finds the
   * latest timestamp and ps2 sums the rates over the date range. Both statements are prepared once
   * and reused with new parameters for each can.
   */
  private Hashtable extractCansConnections(int csId, Date startDate, Date endDate) {
    Hashtable canConns = new Hashtable();
    Connection conn = null;
    PreparedStatement ps = null;
    PreparedStatement ps1 = null;
    PreparedStatement ps2 = null;
    ResultSet result = null;
    try {
      conn = ConnectionPools.getConnectionSlave();
      conn.setAutoCommit(false);
      ps = conn.prepareStatement(
        "SELECT DISTINCT CANID, CONNECTIONID FROM PM_CONNECTIONCOUNTERS " +
        " WHERE CONNECTIONSERVERID = ? " +
        " ORDER BY CANID, CONNECTIONID");
      ps.setInt(1, csId);
      result = ps.executeQuery();
      // A can's first pair creates its CanStatistics, and later pairs append to its id vector;
      // rows (5,1), (5,4), (9,2) give 5 -> [1, 4] and 9 -> [2].
      while (result.next()) {
        int canId = result.getInt(1);
        int connId = result.getInt(2);
        CanStatistics ccData = (CanStatistics)canConns.get(new Integer(canId));
        if (ccData == null) {
          Vector conns = new Vector();
          conns.add(new Integer(connId));
          canConns.put(new Integer(canId), new CanStatistics(canId, conns));
        }
        else {
          ccData.getConnIds().add(new Integer(connId));
        }
      }
      result.close(); result = null;
      ps.close(); ps = null;
      
      ps1 = conn.prepareStatement(
        "SELECT TIMESTAMP FROM PM_CONNECTIONCOUNTERS " +
        " WHERE CONNECTIONSERVERID = ? " +
        " AND CANID = ? " +
        " ORDER BY TIMESTAMP DESC");
      
      ps2 = conn.prepareStatement(
        "SELECT BYTES_RECEIVED/1000, BYTES_SENT/1000, TIME_INTERVAL " +
        " FROM PM_CONNECTIONCOUNTERS " +
        " WHERE CONNECTIONSERVERID = ? " +
        " AND CANID = ? " +
        " AND TIMESTAMP >= ? " +
        " AND TIMESTAMP <= ? " +
        " ORDER BY TIMESTAMP");
      
      // The cans are visited in Hashtable order, which is undefined; this does not matter because
      // each pass updates only its own CanStatistics.
      Enumeration e = canConns.elements();
      while (e.hasMoreElements()) {
        CanStatistics ccData = (CanStatistics)e.nextElement();
        ps1.setInt(1, csId);
        ps1.setInt(2, ccData.getCanId());
        result = ps1.executeQuery();
        // Only the first row of the descending query is read, which holds the latest TIMESTAMP for
        // this server and can.
        if (result.next()) {
          Timestamp timestamp = result.getTimestamp(1);
          ccData.setTimestamp(timestamp);
        }
        result.close(); result = null;
        
        if (startDate != null && endDate != null) {
        ps2.setInt(1, csId);
        ps2.setInt(2, ccData.getCanId());
        // The sums are computed only when both dates are set; otherwise the rates are left at
        // their initial values.
        ps2.setTimestamp(3, new Timestamp(startDate.getTime()));
        ps2.setTimestamp(4, new Timestamp(endDate.getTime()));
        result = ps2.executeQuery();
        long sumKbRec = 0;
        long sumKbSent = 0;
        // The received and sent values, already divided by 1000 in the SQL, are divided by
        // TIME_INTERVAL and summed as longs over the inclusive timestamp range. For example, rows
        // (30, 10) and (25, 10) give 3 + 2 = 5 because long division truncates. A row with
        // interval 0 adds nothing instead of dividing by zero.
        while (result.next()) {
          long totRec = result.getLong(1);
          long totSent = result.getLong(2);
          int interval = result.getInt(3);
          sumKbRec += ((interval != 0) ? (totRec/interval) : 0);
          sumKbSent += ((interval != 0) ? (totSent/interval) : 0);
        }
        ccData.setKbReceived(sumKbRec);
        ccData.setKbSent(sumKbSent);
        result.close(); result = null;
        }
      }
      
      // Each handle is set to null after it is closed, so an exception at any step reaches the
      // catch block with null for those already closed. The catch block closes ps1 and ps2 on
      // their own, and result, ps and conn together. The map is returned even after a failure and
      // holds whatever was filled in before it; the exception is not rethrown.
      ps1.close(); ps1 = null;
      ps2.close(); ps2 = null;
      ConnectionPools.closeConnection(conn); conn = null;
    }
    catch (Exception e) {
      ConnectionPools.closeAndCatch(ps1);
      ConnectionPools.closeAndCatch(ps2);
      ConnectionPools.closeAndCatch(result, ps, conn);
    }
    return canConns;
  }
  
  /**
   * Replaces the five HTML-special characters with entities, one character at a time; null stays
   * null.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * Parses two sample times with the literal pattern "yyyy-MM-dd.HH" and calls
   * extractCansConnections for server id 1 outside any servlet container. The map is discarded and
   * any exception is printed.
   */
  public static void main(String[] args) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH");
      sdf.setLenient(false);
      Date startDate = sdf.parse("2004-08-31.12", new ParsePosition(0));
      Date endDate = sdf.parse("2004-08-31.14", new ParsePosition(0));
      ConnectionServerView cvObj = new ConnectionServerView();
      cvObj.extractCansConnections(1, startDate, endDate);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
