/*
 * Shows a confirmation page before a node is removed, and only to the logged-in owner of that
 * node. doGet first forwards visitors who are not logged in. It then counts node rows that match
 * both the nodeID and the session's user ID, and redirects to Home when none match. Otherwise it
 * loads the node's name and description, fills the body template and places it, with the menu,
 * into the shared page template. doPost behaves exactly like doGet.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.util.PreparedStatements;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.servlet.util.RequestParams;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.WebPageConstants;

public class VerifyRemoval extends HttpServlet{

    private HtmlTemplate bodyHtmlMakerTemplate;
    private HtmlTemplate templateHtmlMakerTemplate;

  public void init(ServletConfig config) throws ServletException {
     super.init(config);

     // Both templates are built once per servlet instance and reused by every request.
     bodyHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(WebPageConstants.LANGUAGE_ID_ENG_US) + "VerifyRemoval.html");
     templateHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(WebPageConstants.LANGUAGE_ID_ENG_US) + "Template.html");
   }

   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    doGet(request, response);
   }

   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    SessionManager sessionManager = new SessionManager(request);

    // Redirect them to Home if not logged in
    if (sessionManager.doFailedLoginForwarding(request, response))
      return;

    int nodeID = RequestParams.getParameterInt("nodeID", -1, request);
    String queryStr = "select count(*) from node where nodeid=? and ownerID=?";
    // The check count <= 0 covers a node that does not exist, a node owned by someone else, and a
    // missing nodeID, which is looked up as -1.
    int count = PreparedStatements.getInt(queryStr, nodeID, sessionManager.getUserItemID(), -1);
    // Redirect them to Home if the node is not theirs
    if (count <= 0) {
      response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Home");
      return;
    }

    // Both lookups pass "NO NAME" as the default value, the description lookup included.
    String nodeName = PreparedStatements.getString("select name from node where nodeID=?", nodeID, "NO NAME");
    String nodeDesc = PreparedStatements.getString("select description from node where nodeID=?", nodeID, "NO NAME");

    HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
    HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);

    response.setContentType("text/html");
    RequestParams.setNoCaching(response);

    StringBuffer bodyContents = new StringBuffer(4096);
    bodyHtmlMaker.reset(bodyContents);
    // Name, description and ID fill the body in that order; only the name passes through
    // UserInvitation.escapeHtml.
    bodyHtmlMaker.doReplace(UserInvitation.escapeHtml(nodeName));
    bodyHtmlMaker.doReplace(nodeDesc);
    bodyHtmlMaker.doReplace(nodeID);
    bodyHtmlMaker.close();

    /* Template Start */
    templateHtmlMaker.reset(response);

    // Set title
    String titleStr = "Verify Removal";
    templateHtmlMaker.doReplace(titleStr);

    WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);

    StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(6, sessionManager.getIsLoggedIn(), sessionManager.getUserItemStatus());
    templateHtmlMaker.doReplace(menuContents.toString());

    templateHtmlMaker.doReplace(bodyContents.toString());
    templateHtmlMaker.close();
   } // end doGet()

}
