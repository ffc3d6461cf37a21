/*
 * Renders the change-password form, either fresh or after EditPasswordForm forwards a failed
 * attempt here. The outcome of that attempt arrives as request attributes. Error flags choose
 * whether the wrong-old-password section shows and which password errors appear in the include. OK
 * flags make a field carry the marker "previous" instead of being blank; the form posts those
 * markers back, and EditPasswordForm swaps them for values it kept in the session, so fields that
 * passed need not be retyped.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class EditPassword extends HttpServlet {

  public static String TITLE_STRING="Edit Password";

  /**
   * Three templates are parsed once in init: the form body, the shared page layout, and the
   * include that lists password errors.
   */
  private HtmlTemplate
    bodyHtmlMakerTemplate,templateHtmlMakerTemplate,passwordErrorsIncludeTemplate;

  public void init(
		   ServletConfig config)
    throws ServletException
  {
    super.init(config);

    bodyHtmlMakerTemplate=new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)+"EditPassword.html");
    templateHtmlMakerTemplate=new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)+"Template.html");

    passwordErrorsIncludeTemplate=new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)+"Includes/PasswordErrorInclude.html");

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

    // Read the error flags
    boolean
      isIncorrectOld=lorlelin.servlet.util.RequestParams.getAttributeBoolean("message4194304",false,request),
      isPasswordShort=lorlelin.servlet.util.RequestParams.getAttributeBoolean("message32",false,request),
      isConfirmError=lorlelin.servlet.util.RequestParams.getAttributeBoolean("message16",false,request),
      isPasswordInvalid=lorlelin.servlet.util.RequestParams.getAttributeBoolean("message64",false,request),
      isPasswordTooLong=lorlelin.servlet.util.RequestParams.getAttributeBoolean("message128",false,request);

    // The real passwords are never written into the page; a field gets only the marker "previous"
    // or stays empty.
    String
      old="",
      password="",
      confirm="";

    // Like the error flags above, these default to false, so a direct visit with no forwarded
    // attributes shows empty fields and no errors.
    boolean
      isOldOK=lorlelin.servlet.util.RequestParams.getAttributeBoolean(EditPasswordForm.OLD_PASSWORD_OK,false,request),
      isPasswordOK=lorlelin.servlet.util.RequestParams.getAttributeBoolean(EditPasswordForm.PASSWORD_OK,false,request),
      isConfirmOK=lorlelin.servlet.util.RequestParams.getAttributeBoolean(EditPasswordForm.CONFIRM_OK,false,request);


    //Set the previous values
    if(isOldOK) old="previous";
    if(isPasswordOK) password="previous";
    if(isConfirmOK) confirm="previous";

    // Allocate helpers
    HtmlMaker
      bodyHtmlMaker=new HtmlMaker(bodyHtmlMakerTemplate),
      templateHtmlMaker=new HtmlMaker(templateHtmlMakerTemplate),
      passwordErrorsIncludeHTMLMaker=new HtmlMaker(passwordErrorsIncludeTemplate);

    // Build the error include
    StringBuffer passwordErrorMessages=Signup.buildPasswordErrorIncludeHTML(passwordErrorsIncludeHTMLMaker,isConfirmError,isPasswordShort,isPasswordInvalid,isPasswordTooLong);


    // Set the content type

    response.setContentType("text/html");
    lorlelin.servlet.util.RequestParams.setNoCaching(response);

    // Replace strings in Body template
    StringBuffer
      bodyContents=new StringBuffer(4096);

    bodyHtmlMaker.reset(bodyContents);

    // "Error" or "None" selects whether the body shows the incorrect-old-password message.
    bodyHtmlMaker.doSwitchDecision((isIncorrectOld?"Error":"None"));

    bodyHtmlMaker.doReplace(old);

    // The include built above from the confirm, short, invalid and too-long flags is inserted
    // between the old and new password fields.
    bodyHtmlMaker.doReplace(passwordErrorMessages);

    bodyHtmlMaker.doReplace(password);

    bodyHtmlMaker.doReplace(confirm);

    // The body is finished before the outer template starts, because setFocus and the last
    // replacement use its completed text.
    bodyHtmlMaker.close();


    // Get the final output
    templateHtmlMaker.reset(response);

    // Add the title
    templateHtmlMaker.doReplace(TITLE_STRING);

    // Set the focus code
    lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker,bodyHtmlMaker);
    
    // The menu is built from the login state and item status held by the session manager.
    StringBuffer menuContents=MenuMaker.getMenuMaker().getMenu(10,sessionManager.getIsLoggedIn(),sessionManager.getUserItemStatus());
    
    templateHtmlMaker.doReplace(menuContents.toString());
    
    templateHtmlMaker.doReplace(bodyContents.toString());
    
    templateHtmlMaker.close();
  }
}
