/*
 * Holds signup form fields as a Struts form bean and validates a request's username, first and
 * last name, password and email, all read straight from the request parameters. Each rule runs
 * only when its value is non-empty and adds messages under fixed keys to the collection started by
 * the parent's validate. The collection is then stored as the "errors" request attribute and
 * returned. Here the username is its own parameter, checked for being taken before its format is
 * checked.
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

public class f extends StrutsObjectBean {

    private int userItemID;
    private String username;
    private String tempPassword;
    private String password, confirmPassword;
    private String firstname,lastname;
    private String email;
    private String confirmEmail;
    private String allowEmails;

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

    	// Starts from the parent's errors so its messages are kept alongside the ones added below.
    	ActionErrors errors = super.validate(mapping, request);
    	
		// Each parameter is read with "" as the default passed to getParameterString, and each
		// rule below skips an empty value.
		String username=lorlelin.servlet.util.RequestParams.getParameterString("username","",request);
    	String password = lorlelin.servlet.util.RequestParams.getParameterString("password","",request);
    	String confirmPassword = lorlelin.servlet.util.RequestParams.getParameterString("confirmPassword","",request);
    	String firstname = lorlelin.servlet.util.RequestParams.getParameterString("firstname","",request);
    	String lastname = lorlelin.servlet.util.RequestParams.getParameterString("lastname","",request);
    	String email = lorlelin.servlet.util.RequestParams.getParameterString("email","",request);
    	String confirmEmail = lorlelin.servlet.util.RequestParams.getParameterString("confirmEmail","",request);
    	
    	// This if has no braces, so the whole if/else-if that follows is its body, and an empty
    	// username skips both the taken-check and the format check.
    	if (!StringFunctions.isEmpty(username))
    		if (lorlelin.webTop.server.UserItemQueries.isUsernameTaken(username.toUpperCase())) {
	    		    errors.add("usernameTaken", new ActionMessage("invitationTry.usernameTaken"));    			
	    	    } else if(DataFormatCheck.checkInvalidEntry("CHECK_USERNAME_FORMAT", username)) {
	    			errors.add("usernameInvalid", new ActionMessage("invitationTry.usernameInvalid"));    		    						
	    	    }
    	// Blank first or last names pass; only non-empty names are checked for invalid characters.
    	if(!StringFunctions.isEmpty(firstname) && DataFormatCheck.nameContainsInvalidChars(firstname)){
    		errors.add("firstnameInvalid", new ActionMessage("invitationTry.firstnameInvalid"));    			
    	}
    	if(!StringFunctions.isEmpty(lastname) && DataFormatCheck.nameContainsInvalidChars(lastname)){
    		errors.add("lastnameInvalid", new ActionMessage("invitationTry.lastnameInvalid"));    			
    	}
	    // Both password fields must be non-empty for either rule to run. The format and match
	    // rules are independent and can add two messages together.
	    if (!StringFunctions.isEmpty(password) && !StringFunctions.isEmpty(confirmPassword)) {
	    	if(DataFormatCheck.checkInvalidEntry("CHECK_PASSWORD", password)) {
	    		errors.add("invalidPassword", new ActionMessage("invitationTry.invalidPassword"));
	    	}
	    	if(!password.equals(confirmPassword)) {
		    	System.out.println("***passwords not matched***");
		    	errors.add("passwordsNotMatched", new ActionMessage("invitationTry.passwordsNotMatched"));			    	
	    	}    	    	
	    }
    	// The email is checked only when it is non-empty. The first set bit in the order invalid,
    	// invalid characters, taken, mismatch picks the single message, so for example 0x40000 |
    	// 0x10000 reports only hasInvalidChars.
    	if (!StringFunctions.isEmpty(email)) {
    		int emailErrors = lorlelin.servlet.util.RequestParams.hasEmailError(email, confirmEmail, -1, false);
		    if ((emailErrors & 0x8000)!= 0 ) {
		    	System.out.println("***email is invalid***");
		    	errors.add("invalidEmail", new ActionMessage("signup.invalidEmail"));
		    } else if((emailErrors & 0x40000)!= 0 ) {
		    	System.out.println("***email contains invalid characters***");
		    	errors.add("hasInvalidChars", new ActionMessage("signup.emailHasInvalidChars"));
		    } else if((emailErrors & 0x10000)!= 0 ) {
		    	System.out.println("***email taken***");
		    	errors.add("emailTaken", new ActionMessage("signup.emailTaken"));
		    } else if(!StringFunctions.isEmpty(confirmEmail) && !email.equals(confirmEmail) && ((emailErrors & 0x80000)!= 0 )) {
		    	System.out.println("***emails not matched***");
		    	errors.add("emailsNotMatched", new ActionMessage("signup.emailsNotMatched"));			    	
		    }
    	}
	    	  
    	System.out.println("***validate() errors: " + errors.toString());
    	// The collection is stored on the request under "errors" as well as returned, so it stays
    	// reachable from the request after validation.
    	request.setAttribute("errors",errors);
    	return errors;
	}


}
