/*
 * Holds the fields of a signup form as a Struts form bean and checks a submitted request in
 * validate, which reads the raw request parameters rather than the bean's own fields. Validation
 * starts from the parent's ActionErrors and adds one message per failed rule for the email, a
 * taken username, first and last name, the password and, on the "hcr" page, the phone number. It
 * then stores the collection as the request attribute "errors" and returns it. The username
 * checked is the submitted email, so email and username share one taken-check, and a flag keeps
 * that check from adding a second emailTaken message.
 */
package lorlelin.beans.b;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.resilientefforts.struts.StrutsObjectBean;

import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class d extends StrutsObjectBean {

    private int userItemID;
    private String username;
    private String tempPassword;
    private String password, confirmPassword;
    private String firstname,lastname;
    private String email;
    private String confirmEmail;
    private String allowEmails;
    private String phoneNumber;
    
    private UserStatus status;

    /**
     * Defaults to "EN-US" until a setter or form binding replaces it.
     */
    private String locale = "EN-US";
    private String currentUserLoginUrl;
    private int currentAccountUserItemID;

    public int getUserItemID(){return userItemID;}
    public void setUserItemID(int userItemID)
    {
        this.userItemID = userItemID;
    }

    public String getUsername(){return username;}
    public void setUsername(String uname)
    {
        this.username = uname;
    }

    public String getTempPassword(){return tempPassword;}
    public void setTempPassword(String password)
    {
        this.tempPassword = password;
    }
    
    public String getPassword(){return password;}
    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getConfirmPassword(){return confirmPassword;}
    public void setConfirmPassword(String password)
    {
        this.confirmPassword = password;
    }

    public String getFirstname(){return firstname;}
    public void setFirstname(String theFirstname)
    {
        this.firstname = theFirstname;
    }

    public String getLastname(){return lastname;}
    public void setLastname(String lastname)
    {
        this.lastname = lastname;
    }

    public String getEmail(){return email;}
    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getConfirmEmail(){return confirmEmail;}
    public void setConfirmEmail(String email)
    {
        this.confirmEmail = email;
    }
    
    public String getAllowEmails(){return allowEmails;}
    public void setAllowEmails(String theAllowEmails)
    {
        this.allowEmails = theAllowEmails;
    }

    public String getPhoneNumber(){return phoneNumber;}
    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public UserStatus getStatus(){return status;}
    public void setStatus(UserStatus status)
    {
        this.status = status;
    }

    public String getLocale(){return locale;}
    public void setLocale(String locale) {this.locale = locale;}

    public String getCurrentUserLoginUrl(){return currentUserLoginUrl;}
    public void setCurrentUserLoginUrl(String theCurrentUserLoginUrl){
    	currentUserLoginUrl = theCurrentUserLoginUrl;
    }
    
    public int getCurrentAccountUserItemID() {
    	return this.currentAccountUserItemID;
    }
    public void setCurrentAccountUserItemID(int theCurrentAccountUserItemID) {
    	this.currentAccountUserItemID = theCurrentAccountUserItemID;
    }
    /**
     * Perform data validation in business logic layer
     * @param mapping
     * @param request
     * @return ActionErrors object
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

    	// Starts from the parent's errors, so anything it reports is kept and the messages below
    	// are appended to the same collection.
    	ActionErrors errors = super.validate(mapping, request);
    	
    	// Each parameter is read with "" as the default passed to getParameterString, and every
    	// rule below treats an empty value as not submitted and skips it.
    	String pageID = lorlelin.servlet.util.RequestParams.getParameterString("page_id", "", request);
    	String email = lorlelin.servlet.util.RequestParams.getParameterString("email", "", request);
    	String confirmEmail = lorlelin.servlet.util.RequestParams.getParameterString("confirmEmail", "", request);
    	String password = lorlelin.servlet.util.RequestParams.getParameterString("password","",request);
    	String confirmPassword = lorlelin.servlet.util.RequestParams.getParameterString("confirmPassword","",request);
    	String firstname = lorlelin.servlet.util.RequestParams.getParameterString("firstname","",request);
    	String lastname = lorlelin.servlet.util.RequestParams.getParameterString("lastname","",request);
    	String phoneNumber = lorlelin.servlet.util.RequestParams.getParameterString("phoneNumber","",request);
    	
    	// The email doubles as the username, so the taken-check further down runs against the
    	// email text.
    	String username = email;
    	// Set only when the email check has already reported emailTaken, so the username check
    	// below does not add that key a second time.
    	boolean hasEmailTakenError = false;
    	
    	if (!StringFunctions.isEmpty(email)) {
	    	// hasEmailError returns a set of bits, and each branch below tests one of them with a
	    	// mask.
	    	int emailErrors = lorlelin.servlet.util.RequestParams.hasEmailError(email, confirmEmail, -1, false);
	    	if ("hcr".equals(pageID)) { // on the hcr page, also check for an invalid HGC email
				// The HGC result is summed into emailErrors so that the single if-chain below can
				// test its bit alongside the others.
				emailErrors += lorlelin.webTop.client.c.SignupValidator.invalidHGCEmailError(email);
	    	}
		    // The else-if chain reports at most one email message, taking the first bit found in
		    // this order: invalid, invalid characters, taken, invalid HGC, not matched. For
		    // example, 0x8000 | 0x10000 = 0x18000 yields only invalidEmail, and hasEmailTakenError
		    // stays false, so the username check below may still add emailTaken.
		    if ((emailErrors & 0x8000)!= 0 ) {
		    	System.out.println("***email is invalid***");
		    	errors.add("invalidEmail", new ActionMessage("signup.invalidEmail"));
		    } else if((emailErrors & 0x40000)!= 0 ) {
		    	System.out.println("***email contains invalid characters***");
		    	errors.add("hasInvalidChars", new ActionMessage("signup.emailHasInvalidChars"));
		    } else if((emailErrors & 0x10000)!= 0 ) {
		    	System.out.println("***email taken***");
		    	errors.add("emailTaken", new ActionMessage("signup.emailTaken"));
		    	hasEmailTakenError = true; // to avoid duplicate error from username check
		    } else if((emailErrors & 0x4000000)!= 0 ) {
		    	System.out.println("***invalid HGC email***");
		    	errors.add("invalidHGCEmail", new ActionMessage("tryHGC.invalidHGEmail"));		    	
		    } else if(!StringFunctions.isEmpty(confirmEmail) && !email.equals(confirmEmail) && ((emailErrors & 0x80000)!= 0 )) {
		    	System.out.println("***emails not matched***");
		    	errors.add("emailsNotMatched", new ActionMessage("signup.emailsNotMatched"));			    	
		    }
    	}
    	
    	// The upper-cased email is looked up even when the email had other format errors. The
    	// lookup is skipped only when the email is empty or emailTaken was already added above.
    	if (!StringFunctions.isEmpty(username) && lorlelin.webTop.server.UserItemQueries.isUsernameTaken(username.toUpperCase()) && !hasEmailTakenError) {
			errors.add("emailTaken", new ActionMessage("signup.emailTaken"));    			
    	}
    	// Name checks apply only to non-empty values, so a blank first or last name passes here.
    	if(!StringFunctions.isEmpty(firstname) && DataFormatCheck.nameContainsInvalidChars(firstname)){
    		errors.add("firstnameInvalid", new ActionMessage("invitationTry.firstnameInvalid"));    			
    	}
    	if(!StringFunctions.isEmpty(lastname) && DataFormatCheck.nameContainsInvalidChars(lastname)){
    		errors.add("lastnameInvalid", new ActionMessage("invitationTry.lastnameInvalid"));    			
    	}
	    // Both password fields must be non-empty for either password rule to run. If only one is
	    // supplied, no password message is added.
	    if (!StringFunctions.isEmpty(password) && !StringFunctions.isEmpty(confirmPassword)) {
	    	// The format rule and the match rule are independent, so a bad password that also
	    	// differs from its confirmation adds two messages.
	    	if(DataFormatCheck.checkInvalidEntry("CHECK_PASSWORD", password)) {
	    		errors.add("invalidPassword", new ActionMessage("invitationTry.invalidPassword"));
	    	}
	    	if(!password.equals(confirmPassword)) {
		    	System.out.println("***passwords not matched***");
		    	errors.add("passwordsNotMatched", new ActionMessage("invitationTry.passwordsNotMatched"));			    	
	    	}    	    	
	    }
	    // The phone number is required only when page_id is exactly "hcr"; on any other page an
	    // empty phone number passes.
	    if (!StringFunctions.isEmpty(pageID) && pageID.equals("hcr") && StringFunctions.isEmpty(phoneNumber)) {
	    	System.out.println("***phone number empty for AHCR signup form***");
	    	errors.add("phoneNumberEmpty", new ActionMessage("tryHGC.phoneNumberEmpty"));			    		    	
	    }
	    	  
    	System.out.println("***validate() errors: " + errors.toString());
    	// The collection is stored on the request under "errors" as well as returned, so it stays
    	// reachable from the request after validation.
    	request.setAttribute("errors",errors);
    	return errors;
	}


}
