/*
 * Removes one node, chosen by the nodeID parameter, and reports the outcome. The node must belong
 * to the logged-in user: a count query on nodeID and owner guards the removal, and a miss sends
 * the user to the Home servlet before anything is deleted. The boolean from removeNode picks the
 * success or failure section of the body template. That template also carries the escaped node
 * name and is wrapped in the shared page template.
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
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class ConfirmRemoval extends HttpServlet {

  private HtmlTemplate
    bodyHtmlMakerTemplate,templateHtmlMakerTemplate;

  public void init(
		   ServletConfig config)
    throws ServletException
  {
    super.init(config);

    bodyHtmlMakerTemplate=new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)+"ConfirmRemoval.html");
    templateHtmlMakerTemplate=new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)+"Template.html");

  }

  public void doPost(
		     HttpServletRequest request,
		     HttpServletResponse response)
    throws ServletException,IOException
  {
    // POST and GET share one code path.
    doGet(request,response);
  }



  public void doGet(
		    HttpServletRequest request,
		    HttpServletResponse response)
    throws ServletException,IOException
  {


    SessionManager sessionManager=new SessionManager(request);

    // Should we do the forwarding
    if(sessionManager.doFailedLoginForwarding(request,response)) return;


    // get nodeID from parameter
    int nodeID=lorlelin.servlet.util.RequestParams.getParameterInt("nodeID",-1,request);

    // Check if the nodeID is valid and it is owned by this user
    String nodeName=PreparedStatements.getString("select name from node where nodeID=?",nodeID,"NO NAME");
    // Counts rows that match both this nodeID and this owner, so a missing node and another user's
    // node both give 0.
    String queryStr="select count(*) from node where nodeid=? and ownerID=?";
    int count=PreparedStatements.getInt(queryStr,nodeID,sessionManager.getUserItemID(),-1);
    // This also catches the -1 fallback returned when the query yields no value; the redirect and
    // return happen before removeNode runs.
    if(count<=0){
      response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Home");
      return;
    }

    // remove node
    boolean isRemovalSuccessful=DatabaseAction.removeNode(nodeID);



    // Allocate helpers
    HtmlMaker
      bodyHtmlMaker=new HtmlMaker(bodyHtmlMakerTemplate),
      templateHtmlMaker=new HtmlMaker(templateHtmlMakerTemplate);


    // Set the content type
    response.setContentType("text/html");
    lorlelin.servlet.util.RequestParams.setNoCaching(response);

    // Replace strings in Body template
    StringBuffer
      bodyContents=new StringBuffer(4096);

    bodyHtmlMaker.reset(bodyContents);

    // The name was read before the removal, so it is still available here; it is "NO NAME" if the
    // lookup found nothing.
    bodyHtmlMaker.doReplace(UserInvitation.escapeHtml(nodeName));

    // "1" or "0" picks the success or failure section of the removal page.
    bodyHtmlMaker.doSwitchDecision((isRemovalSuccessful?"1":"0"));

    bodyHtmlMaker.close();


    // Get the final output
    templateHtmlMaker.reset(response);

    // Add the title

    String titleStr="Confirm Removal";
    templateHtmlMaker.doReplace(titleStr);


    // Set the focus code
    lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker,bodyHtmlMaker);
    
    StringBuffer menuContents=MenuMaker.getMenuMaker().getMenu(7,sessionManager.getIsLoggedIn(),sessionManager.getUserItemStatus());
    
    templateHtmlMaker.doReplace(menuContents.toString());
    
    templateHtmlMaker.doReplace(bodyContents.toString());
    
    templateHtmlMaker.close();
  }
}
