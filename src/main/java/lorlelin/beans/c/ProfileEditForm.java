/*
 * Backs a profile edit of first name, last name and email, with an int successfulUpdate flag that
 * starts at 0. validate reads the values from the request, not from the fields, and takes the user
 * item id and status from the session through SessionManager. Names are checked for invalid
 * characters only when entered. The email is checked only when both email and confirmation are
 * given, through a chain that stops at its first failure and ends in a limit on email change
 * requests. Errors are returned and also stored on the request as the attribute errors.
 */
package lorlelin.beans.c;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.ValidatorForm;

import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserRequests;

public class ProfileEditForm extends ValidatorForm {
    
    private int useritemId;
    private String firstname;
    private String lastname;
    private String email;
    private String confirmEmail;
    private String unverifiedEmail;
    private int successfulUpdate = 0;;
    
    public int getUseritemId() {
        return useritemId;
    }
    
    public void setUseritemId(int id) {
        this.useritemId = id;
    }
    
    public String getFirstname() {
        return firstname;
    }
    
    public void setFirstname(String name) {
        this.firstname = name;
    }
    
    public String getLastname() {
        return lastname;
    }
    
    public void setLastname(String name) {
        this.lastname = name;
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String theEmail) {
        this.email = theEmail;
    }
    
    public String getConfirmEmail() {
        return confirmEmail;
    }
    
    public void setConfirmEmail(String theEmail) {
        this.confirmEmail = theEmail;
    }
    
    public String getUnverifiedEmail() {
        return this.unverifiedEmail;
    }
    
    public void setUnverifiedEmail(String theEmail) {
        this.unverifiedEmail = theEmail;
    }
    
    public int getSuccessfulUpdate() {
        return this.successfulUpdate;
    }
    
    public void setSuccessfulUpdate(int bool) {
        this.successfulUpdate = bool;
    }
    
    /**
     *    Validate whether the entered information is correct.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = super.validate(mapping, request);
        String firstname = lorlelin.servlet.util.RequestParams.getParameterString("firstname", "", request);
        String lastname = lorlelin.servlet.util.RequestParams.getParameterString("lastname", "", request);
        String email = lorlelin.servlet.util.RequestParams.getParameterString("email", "", request);
        String confirmEmail = lorlelin.servlet.util.RequestParams.getParameterString("confirmEmail", "", request);
        lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
        int userItemID = mgr.getUserItemID();
        // The status is used only to pass its test account flag to doesVerifiedEmailExist.
        UserStatus status = new UserStatus(mgr.getUserItemStatus());
        System.out.println("***validate() userItemID: " + userItemID);
        //check invalid firstname
        if (!StringFunctions.isEmpty(firstname)) {
        	if (DataFormatCheck.nameContainsInvalidChars(firstname))
        		errors.add("firstnameInvalid", new ActionMessage("editProfile.firstnameInvalid"));
        }
        
        //check invalid lastname
        if (!StringFunctions.isEmpty(lastname)) {
        	if (DataFormatCheck.nameContainsInvalidChars(lastname))
        		errors.add("lastnameInvalid", new ActionMessage("editProfile.lastnameInvalid"));
        }
        
        // If only one of email and confirmEmail is filled in, no email check runs here.
        if (!StringFunctions.isEmpty(email) && !StringFunctions.isEmpty(confirmEmail)) {
        	System.out.println("***validate email***");
            if (!email.equals(confirmEmail))
                errors.add("emailsNotMatched", new ActionMessage("editProfile.emailsNotMatched"));
	        else if (lorlelin.webTop.server.UserItemQueries.doesVerifiedEmailExist(email, userItemID, status.hasTestAccountStatus()))
	            errors.add("emailTaken", new ActionMessage("editProfile.emailTaken"));
	        else if (DataFormatCheck.emailContainsRestrictedChars(email)) 
	        	errors.add("invalidEmail", new ActionMessage("editProfile.invalidEmail"));	
	        else {	        		        	
	        	String existingEmailFromDB = lorlelin.webTop.server.UserItemQueries.getEmail(userItemID);
	        	if (!email.equalsIgnoreCase(existingEmailFromDB)) {
	        		System.out.println("***new email different from existing email or different from existing unverified email***");
		        	// Counts CHANGE_EMAIL requests for this user within the period argument
		        	// 600000. With 5 such requests no error is added; with 6 or more,
		        	// maxEditAttempts is added.
		        	int count = UserRequests.getNumRequestsSentInPeriod("CHANGE_EMAIL", userItemID, (long)600000);
			        if (count >= 6) {
			    		System.out.println("***Max attempts reached***");
			            errors.add("maxEmailEditAttemptReached", new ActionMessage("editProfile.maxEditAttempts"));
			        	}
	        	} 
	        }
        }
        request.setAttribute("errors", errors);
        return errors;  
    }    
}
