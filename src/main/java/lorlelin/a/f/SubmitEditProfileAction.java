/*
 * Handles the submit of the profile-edit form for a logged-in, non-demo user. It reloads the bean
 * through EditProfileAction.loadUserData and checks the "errors" request attribute, then saves the
 * first and last names. It then compares the submitted email with the stored one, ignoring case. A
 * different email is written through updateEmail, a CHANGE_EMAIL user request is recorded and
 * event-driven message 9 is sent to this user; an equal email clears the unverified email instead.
 * Either way the transaction processor is told of the changed user before forwarding to "success".
 */
package lorlelin.a.f;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.webTop.client.databaseObject.UserStatus;

public class SubmitEditProfileAction extends Action 
{
    public static final String MAX_EMAIL_EDIT_ATTEMPT_ERROR = "MAX_EMAIL_EDIT_ATTEMPT_ERROR";
	/**
	 * Caches the Class object handed to LogFactory; the initializer below fills it on first use.
	 */
	static Class profileActionClass;
	/**
	 * Resolves the class by name through classForName, so a missing class surfaces as
	 * NoClassDefFoundError while the class is being initialised.
	 */
	private static Log log = LogFactory.getLog( ( profileActionClass == null ? ( profileActionClass = classForName("lorlelin.a.f.SubmitEditProfileAction") ) : profileActionClass ) );

	
	public ActionForward execute(ActionMapping mapping, 
		ActionForm form,
		HttpServletRequest request, 
		HttpServletResponse response) throws Exception 
	{ 
        lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
        UserStatus us = new UserStatus(mgr.getUserItemStatus()); 
        if( us.hasDemoStatus() )
            return (mapping.findForward("failure"));
        if( mgr.getIsLoggedIn()==false )
            return (mapping.findForward("failure"));
        System.out.println("***SubmitEditProfileAction.execute()***");
		int useritemID = mgr.getUserItemID();
    	
    	lorlelin.beans.c.ProfileEditForm profileBean = new lorlelin.beans.c.ProfileEditForm();
        profileBean.setUseritemId(useritemID);
    	profileBean = lorlelin.a.f.EditProfileAction.loadUserData(profileBean, useritemID, request);
    	
        request.setAttribute("varEditProfileBean",profileBean);
    	ActionErrors errors = null;
        if (request.getAttribute("errors") != null) 
            errors = ( org.apache.struts.action.ActionErrors ) request.getAttribute("errors");
        if( errors==null || errors.isEmpty() ) // no errors exist, update database
        {   //update db:
		System.out.println("***no errors***");
		    lorlelin.webTop.server.DatabaseAction.updateUserInfo(useritemID, profileBean.getFirstname (), profileBean.getLastname () );
		    // Email and status are read after the name update but before any email change, so the
		    // comparison and the verified flag reflect what was stored before this submit.
		    String existingEmailFromDB = lorlelin.webTop.server.UserItemQueries.getEmail (useritemID);
		    UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus (useritemID);
		    
		    //check for changes in email;
		    //if the inputted email is not equal to the one in DB,
		    //system checks with user by sending verification email
		    if( profileBean.getEmail ().equalsIgnoreCase (existingEmailFromDB) == false )
		    {
			    // Reached only when the emails differ ignoring case; two emails that differ only
			    // in letter case count as unchanged and take the else branch.
			    System.out.println("***new email different from existing email or different from existing unveriified email***");
			    //step 1: update db records
			    lorlelin.webTop.server.DatabaseAction.updateEmail(useritemID, profileBean.getEmail (), status.hasEmailVerifiedStatus () );
			    lorlelin.webTop.server.UserRequests.updateUserRequest ("CHANGE_EMAIL",useritemID);
			    //step 2: use event-driven email method to send an email
			    lorlelin.util.b.IntVector userItemIDs = new lorlelin.util.b.IntVector ();
			    userItemIDs.add (mgr.getUserItemID ());
			    try
			    {
				    // A failed send is caught and logged, so the database changes already made
				    // stay in place and the request still ends at "success".
				    lorlelin.webTop.server.message.MessageManager.sendEventDrivenMessages (9, userItemIDs);
			    }
			    catch(Exception e)
			    {
			        //if send email fails:
			        e.printStackTrace ();
			        // The stack trace is rendered into a string so the whole trace goes into one
			        // log.info entry, besides the copy printed to standard error.
			        StringWriter stringWriter = new StringWriter ();
			        PrintWriter printWriter = new PrintWriter (stringWriter);         
			        e.printStackTrace (printWriter);
			        log.info ("==== Oops, send Verification email throws an Exception: " + stringWriter.toString ());
			    }
			    //step 3: set UserRequest to CHANGE_EMAIL
			    lorlelin.webTop.server.UserRequests.updateUserRequest("CHANGE_EMAIL",useritemID);
		    }
		    else
		    {
			    //if we get a new email that is same as the exsting:
			    System.out.println("***new email same as existing email***");
				// Resubmitting the stored email discards any pending unverified email.
				lorlelin.webTop.server.DatabaseAction.updateUnverifiedEmail(useritemID,null); //passing null clears the unverified email
		    }
		    //notify the transaction processor of the changed user:
		    lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().notifyOfChangedUser (useritemID);
            // The bean is already a request attribute, so the success page can read this flag.
            profileBean.setSuccessfulUpdate(1);
            return (mapping.findForward("success"));  
        }      
        else
        {	
            return (mapping.findForward("failure"));
        }
	}	
	
	/**
	 * Wraps Class.forName so the checked ClassNotFoundException can leave a static initializer as
	 * the unchecked NoClassDefFoundError, with the original exception kept as its cause.
	 */
	static Class classForName(String className) 
	{
		try 
		{
			return (Class.forName(className));
		} 
		catch(ClassNotFoundException e) 
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}	   
}
