/*
 * Handles the submit of the password-change form. It turns away demo and logged-out sessions, then
 * rebuilds the form bean from the request through EditPasswordAction.loadBean. The new password is
 * written only when no ActionErrors were left on the request under "errors". On success it also
 * stores the new password in the session, flags the bean and forwards to "success"; every other
 * path forwards to "failure".
 */
package lorlelin.a.f;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.webTop.client.databaseObject.UserStatus;

public class SubmitEditPasswordAction extends Action 
{
	public ActionForward execute(ActionMapping mapping, 
		ActionForm form,
		HttpServletRequest request, 
		HttpServletResponse response) throws Exception 
	{ 
		System.out.println("***SubmitEditPasswordAction.execute()***");
        lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
        UserStatus us = new UserStatus(mgr.getUserItemStatus()); 
        // Demo accounts are turned away before the login check, so both cases lead to the same
        // "failure" forward and never touch the database.
        if( us.hasDemoStatus() )
            return (mapping.findForward("failure"));
        if( mgr.getIsLoggedIn()==false )
            return (mapping.findForward("failure"));
		int useritemID = mgr.getUserItemID();
    	
    	lorlelin.beans.c.PasswordChangeForm passwordBean = new lorlelin.beans.c.PasswordChangeForm();
    	passwordBean = EditPasswordAction.loadBean( passwordBean, request );
    	
        // The bean is published before the error check so the forwarded page can show the entered
        // values on either outcome.
        request.setAttribute("varEditPasswordBean",passwordBean);
    	ActionErrors errors = null;
        // Errors come from a request attribute rather than from the form. An absent attribute
        // counts the same as an empty list, so the update runs.
        if (request.getAttribute("errors") != null) 
            errors = ( org.apache.struts.action.ActionErrors ) request.getAttribute("errors");
        if( errors==null || errors.isEmpty() ) // no errors exist, update database
        {   
        	System.out.println("***Edit password no errors. Update database***");
            lorlelin.webTop.server.DatabaseAction.updatePassword(useritemID,passwordBean.getNewPassword());
            request.getSession().setAttribute("userSignupPassword",passwordBean.getNewPassword () );
            // The bean is already on the request, so setting the flag after the database call
            // still reaches the success page.
            passwordBean.setSuccessfulUpdate(1);
            return (mapping.findForward("success"));	      
        }      
        else
        {	
            return (mapping.findForward("failure"));
        }
	}		 
}
