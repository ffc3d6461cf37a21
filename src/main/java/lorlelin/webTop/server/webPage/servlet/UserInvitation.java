/*
 * Renders the signup form for an invited user, either on first arrival from an invitation link or
 * when the form is shown again after a failed submission. On first arrival, doGet checks the p1
 * user ID and p2 temporary password from the URL against the stored password and redirects on any
 * mismatch. When the form is shown again, it takes the user ID from a request attribute and the
 * entered values and error flags from the request. It then fills the invitation body template and
 * places it, with the menu, into the page template inherited from Signup.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.HtmlMaker;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.RequestParams;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.invitationSystem.InvitationSystem;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.WebPageConstants;

public class UserInvitation extends Signup {
/**
 * Set in init rather than at declaration; being static, the one value is shared by every instance.
 */
private static String TITLE_STRING;
private HtmlTemplate bodyHtmlMakerTemplate;
/**
 * Resolved once when the class loads, from the English root template directory plus the invitation
 * page's relative path.
 */
public static final String SERVLET_TEMPLATE_INVITATION_FORM =
            (new StringBuffer()).append(WebPageConstants.getRootTemplateDirectory(WebPageConstants.LANGUAGE_ID_ENG_US)).append("/InvitationSystem/InvitationWebPage.html").toString();

    public void init()
        throws ServletException
    {
    // Runs Signup's setup first; doGet also uses members not declared here, such as
    // templateHtmlMakerTemplate, passwordErrorsIncludeTemplate and USERNAME.
    super.init();//init in Signup
        System.out.println("***UserInvitation.init()***");
        TITLE_STRING = "PririTia Signup - Invited User";
        bodyHtmlMakerTemplate = new HtmlTemplate(SERVLET_TEMPLATE_INVITATION_FORM);

}

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        System.out.println("***Enter UserInvitation.doGet()***");
        // These defaults describe a clean form with empty fields and no error flags, and they are
        // used unchanged on first arrival.
        String username = "";
        String firstName = "";
        String lastName = "";
        String allowEmails = "";
        boolean isUsernameEmpty = false;
        boolean isUsernameTaken = false;
        boolean isUsernameInvalid = false;
        boolean isUsernameTooLong = false;
        boolean isPasswordConfirmError = false;
        boolean isPasswordShort = false;
        boolean isPasswordInvalid = false;
        boolean isPasswordTooLong = false;
        boolean isFirstEmpty = false;
        boolean isFirstnameInvalid = false;
        boolean isFirstnameTooLong = false;
        boolean isLastEmpty = false;
        boolean isLastnameInvalid = false;
        boolean isLastnameTooLong = false;
        String password = "";
        String confirm = "";
        boolean isPasswordOK = false;

        //initialize the invited userItemID and its stored password before they are read from the request
        int incomingUserItemID = -1;
        String dbTempUserPassword = UserItemQueries.getPassword(incomingUserItemID);


    // Being a request attribute rather than a URL parameter, ERRORS_EXIST is absent on a plain
    // visit from the invitation link, which therefore takes the first branch.
    boolean errorsExist = RequestParams.getAttributeBoolean("ERRORS_EXIST", false, request);
     if(!errorsExist) {
        String incomingTempUserPassword;
        //read the invitation parameters from the incoming url for the security check
        try {
        //get userItemID from incoming URL, for security check
         incomingUserItemID = Integer.parseInt( request.getParameter("p1"));
        //get password from incoming URL, for security check
        incomingTempUserPassword = request.getParameter("p2");
        //get the stored temporary password of the invited user
        dbTempUserPassword = UserItemQueries.getPassword(incomingUserItemID);
        }
        catch(Exception ex){
        System.out.println("***UserInvitation.doGet() something is wrong, redirect to home page***");
        // Any failure while reading the link or looking up the password sends the visitor away
        // before any page output is written.
        InvitationSystem.redirectOnInvalidUrlParams(response);
        return;
        }

        //compare the password from the db and the incoming URL
        if(incomingTempUserPassword == null || !incomingTempUserPassword.equals(dbTempUserPassword) ){
            System.out.println("***UserInvitation.doGet() passwords don't match***");
            InvitationSystem.redirectOnInvalidUrlParams(response);
            return;
        }

    } else
        {
        //get user item ID to prepare for incoming error page, like incompleted username or first name etc
        incomingUserItemID = RequestParams.getAttributeInt("INCOMING_USERITEMID", -1, request);

        //get parameter from incoming error page
        username = RequestParams.getParameterString(USERNAME, "", request);
        firstName = RequestParams.getParameterString(FIRST, "", request);
        lastName = RequestParams.getParameterString(LAST, "", request);
        allowEmails = RequestParams.getParameterString(ALLOW_EMAILS, "", request);

        // Each flag is a separate request attribute and defaults to false when absent, so only the
        // checks that failed show an error on the page.
        isPasswordOK = RequestParams.getAttributeBoolean("message1048576", false, request);
        isUsernameEmpty = RequestParams.getAttributeBoolean("message1", false, request);
        isUsernameTaken = RequestParams.getAttributeBoolean("message2", false, request);
        isUsernameInvalid = RequestParams.getAttributeBoolean("message4", false, request);
        isUsernameTooLong = RequestParams.getAttributeBoolean("message8", false, request);
        isPasswordConfirmError = RequestParams.getAttributeBoolean("message16", false, request);
        isPasswordShort = RequestParams.getAttributeBoolean("message32", false, request);
        isPasswordInvalid = RequestParams.getAttributeBoolean("message64", false, request);
        isPasswordTooLong = RequestParams.getAttributeBoolean("message128", false, request);
        isFirstEmpty = RequestParams.getAttributeBoolean("message256", false, request);
        isFirstnameInvalid = RequestParams.getAttributeBoolean("message512", false, request);
        isFirstnameTooLong = RequestParams.getAttributeBoolean("message1024", false, request);
        isLastEmpty = RequestParams.getAttributeBoolean("message2048", false, request);
        isLastnameInvalid = RequestParams.getAttributeBoolean("message4096", false, request);
        isLastnameTooLong = RequestParams.getAttributeBoolean("message8192", false, request);

        //get the stored temporary password of the invited user
        dbTempUserPassword = UserItemQueries.getPassword(incomingUserItemID);
    }

        // When the password already passed, both fields get the literal "previous" instead of the
        // entered value, so the real password is not written back into the page.
        if(isPasswordOK) {
            password = "previous";
            confirm = "previous";
        }

        SessionManager sessionManager = new SessionManager(request);
        HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
        HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);
        String email = UserItemQueries.getEmail(incomingUserItemID);

        HtmlMaker passwordErrorsIncludeHTMLMaker = new HtmlMaker(passwordErrorsIncludeTemplate);

     //get string buffer of password errors html
     StringBuffer passwordErrorMessages = buildPasswordErrorIncludeHTML(passwordErrorsIncludeHTMLMaker, isPasswordConfirmError, isPasswordShort, isPasswordInvalid, isPasswordTooLong);

        StringBuffer bodyContents = new StringBuffer(4096);
        // The body is rendered into this buffer first and later inserted into the outer template
        // as a single string.
        bodyHtmlMaker.reset(bodyContents);



        // Values are fed to bodyHtmlMaker one after another in the order below, and each error
        // flag picks "Error" or "None" for its switch.
        bodyHtmlMaker.doSwitchDecision(isFirstEmpty ? "Error" : "None");
        bodyHtmlMaker.doSwitchDecision(isFirstnameInvalid ? "Error" : "None");
        bodyHtmlMaker.doSwitchDecision(isFirstnameTooLong ? "Error" : "None");
        //if the first name is too long, show the maximum length
       if (isFirstnameTooLong) {
            bodyHtmlMaker.doReplace(32);
       }
        // Text the user typed is escaped before insertion, so O'Neil becomes O&#39;Neil.
        bodyHtmlMaker.doReplace(escapeHtml(firstName));

        bodyHtmlMaker.doSwitchDecision(isLastEmpty ? "Error" : "None");
        bodyHtmlMaker.doSwitchDecision(isLastnameInvalid ? "Error" : "None");
        bodyHtmlMaker.doSwitchDecision(isLastnameTooLong ? "Error" : "None");
        //if the last name is too long, show the maximum length
       if (isLastnameTooLong) {
            bodyHtmlMaker.doReplace(32);
       }
        bodyHtmlMaker.doReplace(escapeHtml(lastName));

        bodyHtmlMaker.doSwitchDecision(isUsernameEmpty ? "Error" : "None");
        bodyHtmlMaker.doSwitchDecision(isUsernameTaken ? "Error" : "None");
        bodyHtmlMaker.doSwitchDecision(isUsernameInvalid ? "Error" : "None");
        bodyHtmlMaker.doSwitchDecision(isUsernameTooLong ? "Error" : "None");
        //if the username is too long, show the maximum length
        if (isUsernameTooLong)
        bodyHtmlMaker.doReplace(250);
        bodyHtmlMaker.doReplace(escapeHtml(username));

        bodyHtmlMaker.doReplace(passwordErrorMessages); //accept password errors html
        bodyHtmlMaker.doReplace(password);
        bodyHtmlMaker.doReplace(confirm);
        // The email comes from the stored record for incomingUserItemID, not from the request, so
        // both branches show it the same way.
        bodyHtmlMaker.doReplace(email);
        // Only the exact value "Y" re-checks the box; anything else, including the empty default,
        // leaves it unchecked.
        bodyHtmlMaker.doReplace("Y".equals(allowEmails) ? "checked" : "");

        bodyHtmlMaker.doReplace(incomingUserItemID); //passing userItemID
        bodyHtmlMaker.doReplace(dbTempUserPassword);  //passing real password
        bodyHtmlMaker.close();

        // The outer template writes straight to the response, and its title, focus, menu and body
        // replacements follow in this order.
        templateHtmlMaker.reset(response);
        templateHtmlMaker.doReplace(TITLE_STRING);
        WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);

        StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(1, false, 0);
        templateHtmlMaker.doReplace(menuContents.toString());


        templateHtmlMaker.doReplace(bodyContents.toString());
        templateHtmlMaker.close();
} // end doGet()

 /**
  * Replaces the five HTML-significant characters with entities and copies every other character,
  * so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input is returned as null. The buffer
  * starts 16 characters larger than the input to leave room for a few entities before it has to
  * grow.
  */
 static String escapeHtml(String text) {
  if (text == null) {
   return text;
  }
  StringBuffer out = new StringBuffer(text.length() + 16);
  for (int i = 0; i < text.length(); i++) {
   char c = text.charAt(i);
   switch (c) {
    case '&': out.append("&amp;"); break;
    case '<': out.append("&lt;"); break;
    case '>': out.append("&gt;"); break;
    case '"': out.append("&quot;"); break;
    case '\'': out.append("&#39;"); break;
    default: out.append(c);
   }
  }
  return out.toString();
 }

 private void write(HttpServletResponse response, String text) {
  try {
   response.getOutputStream().println(text + "<br>");
  } catch (Exception ex) {
  }
 }

} // end class UserInvitation
