/*
 * Renders an admin page for one can under one connection server. After the login and admin checks,
 * doGet reads the server, can and date-range parameters and writes a date-range form and a row of
 * navigation links. It then asks extractConnections for the distinct connection ids of that server
 * and can, and adds one GraphGenerator image per id. The body is built in a StringBuffer and then
 * substituted, together with the title and menu, into the shared page template through HtmlMaker.
 * The two HtmlTemplate fields are loaded once in init, and each request wraps them in new
 * HtmlMaker objects, so per-request state stays out of the fields.
 */
package lorlelin.communication.perfmon.servlet;

import java.io.IOException;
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
import lorlelin.webTop.server.webPage.MenuMaker;

public class CanView extends HttpServlet {

  /**
   * Body template, read once in init from the perfmon subdirectory of the root template directory
   * and reused by every request.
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
      "perfmon/CanView.html");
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
    // When either forwarding check returns true the method ends here, before the content type or
    // any body is written, so the page is produced only for a session that passes both checks.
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

    // The body maker is pointed at bodyContents and closed before any table markup is appended, so
    // whatever it emits lands ahead of the generated table.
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
    // Missing ids default to -1. A present value that is not a decimal integer makes
    // Integer.parseInt throw NumberFormatException, which leaves doGet before anything is written
    // to the response.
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
    
    // The separate date parts override startDate and endDate whenever startyear is present. Parts
    // p1 to p4 are joined as "p1-p2-p3.p4", and any missing part is appended as the text null.
    if (startyear != null) {
      startDateStr = new StringBuffer().append(startyear).append("-").
        append(startmonth).append("-").append(startday).append(".").
        append(starthour).toString();
      endDateStr = new StringBuffer().append(endyear).append("-").
        append(endmonth).append("-").append(endday).append(".").
        append(endhour).toString();
    }
    
    // The form gets the raw, unescaped values, including -1 for missing ids, plus this servlet's
    // path so that it submits back to this page.
    bodyContents.append(DateRangeForm.genDateRangeForm(
      "/servlet/lorlelin.communication.perfmon.servlet.CanView", startDateStr,
      endDateStr, csId, csName, canId, connId));
    
    // The escaped copies are the ones placed in link text and attributes. A value like "a<b"
    // becomes "a&lt;b", and a quote cannot end the href early. A null stays null, which
    // StringBuffer.append writes as "null".
    String startDateHtml = escapeHtml(startDateStr);
    String endDateHtml = escapeHtml(endDateStr);
    String csNameHtml = escapeHtml(csName);
    
    bodyContents.append(new StringBuffer().append(">>> graph from [").
      append(startDateHtml).append("] to [").append(endDateHtml).
      append("]<br><p>").toString());
    
    bodyContents.append("<table border=\"1\" width=\"100%\"><tr>");
    // Five equal cells form the navigation row. The system, process and connection-server cells
    // are links that carry the date range, and the last two also carry csId and csName. The can
    // cell is plain text and the fifth cell is empty.
    bodyContents.append(new StringBuffer().append("<td align=\"left\" width=\"20%\">").append("<a href=\"/servlet/lorlelin.communication.perfmon.servlet.SystemView").append("?").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("\">").append("[System Overview]").append("</a></td>").toString() );
    bodyContents.append(new StringBuffer().append("<td align=\"center\" width=\"20%\">").append("<a href=\"/servlet/lorlelin.communication.perfmon.servlet.ProcessView").append("?").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("&").append("csId=").append(csId).append("&").append("csName=").append(csNameHtml).append("\">").append("[").append(csNameHtml).append("]").append("</a></td>").toString() );
    bodyContents.append(new StringBuffer().append("<td align=\"center\" width=\"20%\">").append("<a href=\"/servlet/lorlelin.communication.perfmon.servlet.ConnectionServerView").append("?").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("&").append("csId=").append(csId).append("&").append("csName=").append(csNameHtml).append("\">").append("[csId:&nbsp;").append(csId).append("]").append("</a></td>").toString() );
    bodyContents.append(new StringBuffer().append("<td align=\"center\" width=\"20%\">").append("[canId:&nbsp;").append(canId).append("]").append("</td>").toString() );
    bodyContents.append("<td width=\"20%\">&nbsp;</td>");
    bodyContents.append("</tr></table><br><p>");
   
    // One image is added per connection id, in the ascending order the query returns. If the query
    // fails or finds nothing, the page shows only the form and links. Each src repeats the date
    // range, server and can, and adds connId with graphType 40.
    Vector conns = extractConnections(csId, canId);
    for (int i=0; i<conns.size(); i++) {
      Integer conn = (Integer)conns.elementAt(i);
      bodyContents.append(new StringBuffer().append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator").append("?").append("graphType=").append(40).append("&").append("startDate=").append(startDateHtml).append("&").append("endDate=").append(endDateHtml).append("&").append("csId=").append(csId).append("&").append("csName=").append(csNameHtml).append("&").append("canId=").append(canId).append("&").append("connId=").append(conn).append("\"/><br><p>").toString());
    }
    bodyContents.append("<br><p>");
    
    bodyContents.append("    </td>");

    //end main table
    bodyContents.append("  </tr>");
    //fill empty
    bodyContents.append("  <tr><td height=\"100%\" colspan=\"2\">&nbsp;<br></td></tr>");
    bodyContents.append("</table>");

    // doReplace takes no placeholder name, so which template slot each value fills depends on call
    // order: title, then setFocus, then menu, then body. close() comes after all of them.
    templateHtmlMaker.reset(response);
    String titleStr = "Can View";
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
   * Returns the distinct CONNECTIONID values in PM_CONNECTIONCOUNTERS for the given server and
   * can, as Integers in ascending order. Each handle is set to null right after it is closed, so
   * if an exception occurs the catch block is passed null for those already closed. The ids read
   * so far are still returned, and the exception is neither rethrown nor logged.
   */
  private Vector extractConnections(int csId, int canId) {
    Vector conns = new Vector();
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet result = null;
    try {
      conn = ConnectionPools.getConnectionSlave();
      conn.setAutoCommit(false);
      ps = conn.prepareStatement(
        "SELECT DISTINCT CONNECTIONID FROM PM_CONNECTIONCOUNTERS " +
        " WHERE CONNECTIONSERVERID = ? " +
        " AND CANID = ? " +
        " ORDER BY CONNECTIONID");
      ps.setInt(1, csId);
      ps.setInt(2, canId);
      result = ps.executeQuery();
      while (result.next()) {
        int id = result.getInt(1);
        conns.add(new Integer(id));
      }
      result.close(); result = null;
      ps.close(); ps = null;
      ConnectionPools.closeConnection(conn); conn = null;
    }
    catch (Exception e) {
      ConnectionPools.closeAndCatch(result, ps, conn);
    }
    return conns;
  }
  
  /**
   * Replaces the five HTML-special characters with entities one character at a time; for "x&y" the
   * buffer receives "x", then "&amp;", then "y".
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
   * Calls extractConnections directly for one server id and two can ids, outside any servlet
   * container. The returned vectors are discarded and any exception is printed.
   */
  public static void main(String[] args) {
    try {
      CanView cvObj = new CanView();
      cvObj.extractConnections(123, 100001);
      cvObj.extractConnections(123, 100002);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
