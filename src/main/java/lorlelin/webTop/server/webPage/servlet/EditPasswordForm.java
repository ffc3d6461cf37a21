/*
 * Handles the submitted change-password form. It restores any field sent as "previous" from the
 * session, then checks the old password and the new one. On an error, it stores all three values
 * in the session and forwards the same request to the EditPassword servlet, which reads the flags
 * set here as request attributes. On success, it clears those session values, saves the new
 * password and redirects to the account page.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.webPage.SessionManager;

public class EditPasswordForm extends SignupForm {

  /**
   * The three OK names are the request attributes EditPassword reads to decide which fields keep
   * their value; TEMP_OLD_PASSWORD is the session key for the old password.
   */
  public static final String 
    TEMP_OLD_PASSWORD="tempOldPassword",
    OLD_PASSWORD_OK="OLD_PASSWORD_OK",
    PASSWORD_OK="PASSWORD_OK",
    CONFIRM_OK="CONFIRM_OK";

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

    int userItemID=sessionManager.getUserItemID();

    // Get incoming parametes
    String 
      old=lorlelin.servlet.util.RequestParams.getParameterString("old","",request),
      password=lorlelin.servlet.util.RequestParams.getParameterString("password","",request),
      confirm=lorlelin.servlet.util.RequestParams.getParameterString("confirm","",request);

    // restore values kept from the previous attempt
    if(old.equals("previous")) old=sessionManager.getSessionString(TEMP_OLD_PASSWORD,"");
    if(password.equals("previous")) password=sessionManager.getSessionString("tempPassword","");
    if(confirm.equals("previous")) confirm=sessionManager.getSessionString("tempConfirm","");

    boolean errorExists=false;

    // Check if there is an error
    if(hasPasswordError(password,confirm,old,userItemID,request)) errorExists=true;

    // Deal with any error that is there
    if(errorExists){
      // Saved even when wrong, so that "previous" markers in the next submission can be turned
      // back into these values.
      sessionManager.setSessionString(TEMP_OLD_PASSWORD,old);
      sessionManager.setSessionString("tempPassword",password);
      sessionManager.setSessionString("tempConfirm",confirm);
      RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.EditPassword");

      try{
	// Forwarding keeps the request attributes set by hasPasswordError, which is how EditPassword
	// learns what failed; an IOException from the forward is not caught and propagates out of
	// doGet.
	dispatcher.forward(request,response);
      }catch(ServletException se){
	se.printStackTrace();
	System.out.println("Cannot dispatch request to: /servlet/lorlelin.webTop.server.webPage.servlet.EditPassword !!!");
      }


      // The return keeps a failed attempt from reaching the password update.
      return;
    }

    // clear the temps for error detection
    sessionManager.setSessionString(TEMP_OLD_PASSWORD,"");
    // Cleared so that a later "previous" marker restores an empty string instead of an old value.
    sessionManager.setSessionString("tempPassword","");
    sessionManager.setSessionString("tempConfirm","");

    // Update the db with the new information
    DatabaseAction.updatePassword(userItemID,password);

    // redirect to the account page
    response.sendRedirect("/myAccount/myAccount.do?message=2");
  }
  

  /**
   * Checks the old password first, and the new pair only if it passes, so a wrong old password
   * reports that error alone; a correct one sets OLD_PASSWORD_OK and returns whatever
   * RequestParams.hasPasswordError finds for password and confirm.
   */
  protected boolean hasPasswordError(
				     String password,
				     String confirm,
				     String old,
				     int userItemID,
				     HttpServletRequest request)
  {
    boolean retVal=false;
  
    // Check whether the old password is correct
    if(!lorlelin.webTop.server.UserItemQueries.isPasswordCorrect(userItemID,old)){
      lorlelin.servlet.util.RequestParams.setAttributeString("message4194304","1",request);
      retVal=true;
    }else{
      lorlelin.servlet.util.RequestParams.setAttributeString(OLD_PASSWORD_OK,"1",request);
      // check the other password errors
      retVal=lorlelin.servlet.util.RequestParams.hasPasswordError(password,confirm,request);
    }
    return retVal;
  }

}
