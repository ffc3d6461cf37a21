/*
 * Creates a desktop node for the logged-in user from the name, description and drive letters in
 * the request, then shows a confirmation page naming it. Each character of the drives parameter
 * becomes one drive, named like "c Drive" with a path like "c:", and a '+' marks the node as a
 * camera. The stored name is read back from the node table by the new ID and escaped. It is then
 * placed in the body template, which is wrapped in the shared page template with the title, focus
 * code and menu.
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

public class ConfirmAddition extends HttpServlet {

  private HtmlTemplate
    bodyHtmlMakerTemplate,templateHtmlMakerTemplate;

  public void init(
		   ServletConfig config)
    throws ServletException
  {
    super.init(config);

    bodyHtmlMakerTemplate=new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)+"ConfirmAddition.html");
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


    // Get incoming parametes
    String
      name=lorlelin.servlet.util.RequestParams.getParameterString("name",null,request),
      desc=lorlelin.servlet.util.RequestParams.getParameterString("desc",null,request),
      driveLetters=lorlelin.servlet.util.RequestParams.getParameterString("drives","c",request);
      
    boolean isCamera=false;

    // Any '+' sets the camera flag, but only the last character is removed, so "cd+" becomes "cd"
    // and "+" alone leaves zero drives.
    if(driveLetters.indexOf('+')!=-1){
      isCamera=true;
      driveLetters=driveLetters.substring(0,driveLetters.length()-1);
    }

    // There is one drive per remaining character; a missing parameter defaults to "c", which gives
    // a single c drive.
    int driveCount=driveLetters.length();

    String
      driveNames[]=new String[driveCount],
      drivePaths[]=new String[driveCount];

    driveNames=new String[driveCount];
    drivePaths=new String[driveCount];

    // For "cd" this gives the names "c Drive" and "d Drive" and the paths "c:" and "d:", so index
    // i of both arrays describes the same drive.
    for(int i=0;i<driveCount;i++){
      char driveLetter=driveLetters.charAt(i);
      // Create name
      driveNames[i]=driveLetter+" Drive";
      // Create path
      drivePaths[i]=driveLetter+":";
    }

    // Insert the node
    boolean isDesktop=true;
    // name and desc are null when their parameters are absent; the returned ID is used only for
    // the name lookup below.
    int nodeID=DatabaseAction.insertNode(sessionManager.getUserItemID(),name,desc,isCamera,isDesktop,driveNames,drivePaths);

    // Reads back what the node table holds for the new ID, falling back to "NO NAME" when the
    // query finds nothing.
    String nodeName=PreparedStatements.getString("select name from node where nodeID=?",nodeID,"NO NAME");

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
    // Escaped because the name comes from request input and is written into HTML.
    bodyHtmlMaker.doReplace(UserInvitation.escapeHtml(nodeName));
    // The body is finished before the outer template starts, because setFocus and the last
    // replacement use its completed text.
    bodyHtmlMaker.close();


    // Get the final output
    templateHtmlMaker.reset(response);

    // Add the title


    String titleStr="Confirm Addition";
    templateHtmlMaker.doReplace(titleStr);

    // Set the focus code
    lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker,bodyHtmlMaker);
    
    StringBuffer menuContents=MenuMaker.getMenuMaker().getMenu(7,sessionManager.getIsLoggedIn(),sessionManager.getUserItemStatus());

    templateHtmlMaker.doReplace(menuContents.toString());

    templateHtmlMaker.doReplace(bodyContents.toString());
    
    templateHtmlMaker.close();
  }
}
