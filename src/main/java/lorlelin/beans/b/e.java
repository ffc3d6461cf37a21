/*
 * Holds invitation signup fields as a Struts form bean and validates a request in one of two
 * modes, chosen by the currentUserLogin request parameter. When that parameter is not "Y", the
 * request is treated as a new signup: a taken username is rejected unless a password is given and
 * matches that account. If it matches, request attributes mark the invitee as an existing user and
 * carry its user item ID, and the names, password rules and the AHCR phone rule are then checked.
 * When the parameter is "Y", the username and password are checked as a login against the
 * database. Either way the errors are stored as the "errors" request attribute and returned.
 */
package lorlelin.beans.b;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.resilientefforts.struts.StrutsObjectBean;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class e extends StrutsObjectBean {

    private int userItemID;
    private String username;
    private String tempPassword;
    private String password, confirmPassword;
    private String firstname,lastname;
    private String email;
    private String confirmEmail;
    private String phoneNumber;
    private String allowEmails;
    private String allianceID;
    
    private UserStatus status;

    /**
     * Defaults to "EN-US" until a setter or form binding replaces it.
     */
    private String locale = "EN-US";
    private String currentUserLoginUrl;
    private int currentAccountUserItemID;
    /**
     * Bound like the other fields; validate reads the "currentUserLogin" request parameter
     * directly instead of this field.
     */
    private String currentUserLogin;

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
    
    public String getPhoneNumber(){return phoneNumber;}
    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }
    
    public void setConfirmEmail(String email)
    {
        this.confirmEmail = email;
    }
    
    public String getAllowEmails(){return allowEmails;}
    public void setAllowEmails(String theAllowEmails)
    {
        this.allowEmails = theAllowEmails;
    }
    
    public String getAllianceID() {
    	return this.allianceID;
    }
    
    public void setAllianceID(String allianceID) {
    	this.allianceID = allianceID;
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

    public String getCurrentUserLogin(){return currentUserLogin;}
    public void setCurrentUserLogin(String currentUserLogin){this.currentUserLogin = currentUserLogin;}
    /**
     * Perform data validation in business logic layer
     * @param mapping
     * @param request
     * @return ActionErrors object
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

    	// Starts from the parent's errors so its messages are kept, and every message below is
    	// appended to the same collection.
    	ActionErrors errors = super.validate(mapping, request);
    	
		String username=lorlelin.servlet.util.RequestParams.getParameterString("username","",request);
    	String password = lorlelin.servlet.util.RequestParams.getParameterString("password","",request);
    	String confirmPassword = lorlelin.servlet.util.RequestParams.getParameterString("confirmPassword","",request);
    	String firstname = lorlelin.servlet.util.RequestParams.getParameterString("firstname","",request);
    	String lastname = lorlelin.servlet.util.RequestParams.getParameterString("lastname","",request);
    	// Only the exact value "Y" selects the login branch. Any other value, including the ""
    	// default, runs the new-signup checks.
    	String isCurrentUserLogin = lorlelin.servlet.util.RequestParams.getParameterString("currentUserLogin", "", request);
    	String phoneNumber = lorlelin.servlet.util.RequestParams.getParameterString("phoneNumber","",request);
    	String allianceID = lorlelin.servlet.util.RequestParams.getParameterString("allianceID", "", request);
    	
    	// This local is not read by any branch below; an existing user is signalled through
    	// request attributes instead.
    	boolean isExistingUser = false;
    	
    	
    	System.out.println("***isCurrentUserLogin: " + isCurrentUserLogin);
    	
    	if (!isCurrentUserLogin.equals("Y")) {
    		
	    	if (!StringFunctions.isEmpty(username)) {
				// When the username is taken and no password is given, the name is reported as
				// taken; the lookup uses the upper-cased username.
				if (StringFunctions.isEmpty(password) && lorlelin.webTop.server.UserItemQueries.isUsernameTaken(username.toUpperCase())) {
			    	errors.add("usernameTaken", new ActionMessage("invitationTry.usernameTaken"));    			
					} else if (!StringFunctions.isEmpty(password) && lorlelin.webTop.server.UserItemQueries.isUsernameTaken(username.toUpperCase())) {
						Connection con = null;
						try {
			        	  // A pooled connection is taken for the ID lookup and closed after a
			        	  // normal run. On SQLException it is closed through the variant that
			        	  // handles its own exceptions, and validation goes on with no message
			        	  // added.
			        	  con = ConnectionPools.getConnection();
			        	  int userItemID = lorlelin.webTop.server.UserItemQueries.getUserItemID(username, con);
						  if (!lorlelin.webTop.server.UserItemQueries.isPasswordCorrect(userItemID, password)) {
							  errors.add("usernameTaken", new ActionMessage("invitationTry.usernameTaken"));   
						  } else {
							  // These two attributes record that the invitee already has an
							  // account and which user item ID it has. They are set only after a
							  // correct password.
							  lorlelin.servlet.util.RequestParams.setAttributeString("invitee_is_existing_user", "Y", request);
							  lorlelin.servlet.util.RequestParams.setAttributeString("existing_account_useritemid", String.valueOf(userItemID), request);
						  }
						  ConnectionPools.closeConnection(con);
						} catch (SQLException se) {
							ConnectionPools.closeConnectionAndCatchExceptions(con);
							se.printStackTrace();
						}
	    	    } else if(DataFormatCheck.checkInvalidEntry("CHECK_USERNAME_FORMAT", username)) {
	    			errors.add("usernameInvalid", new ActionMessage("invitationTry.usernameInvalid"));    		    						
	    	    }
	    	}
	    	if(!StringFunctions.isEmpty(firstname) && DataFormatCheck.nameContainsInvalidChars(firstname)){
	    		errors.add("firstnameInvalid", new ActionMessage("invitationTry.firstnameInvalid"));    			
	    	}
	    	if(!StringFunctions.isEmpty(lastname) && DataFormatCheck.nameContainsInvalidChars(lastname)){
	    		errors.add("lastnameInvalid", new ActionMessage("invitationTry.lastnameInvalid"));    			
	    	}
	    	// Both password fields must be non-empty for the format and match rules to run, and
	    	// those two rules can each add a message.
	    	if (!StringFunctions.isEmpty(password) && !StringFunctions.isEmpty(confirmPassword)) {
		    	if(DataFormatCheck.checkInvalidEntry("CHECK_PASSWORD", password)) {
		    		errors.add("invalidPassword", new ActionMessage("invitationTry.invalidPassword"));
		    	}
		    	if(!password.equals(confirmPassword)) {
			    	System.out.println("***passwords not matched***");
			    	errors.add("passwordsNotMatched", new ActionMessage("invitationTry.passwordsNotMatched"));			    	
		    	}    	    	
		    }
		    // A phone number is required only when allianceID is exactly "AHCR".
		    if (!StringFunctions.isEmpty(allianceID) && allianceID.equals("AHCR") &&  StringFunctions.isEmpty(phoneNumber)) {
		    	System.out.println("***phone number empty for AHCR invitation signup form***");
		    	  errors.add("phoneNumberEmpty", new ActionMessage("tryHGC.phoneNumberEmpty"));			    		    	
		     }
    	} else if (!StringFunctions.isEmpty(username) && !StringFunctions.isEmpty(password)) {
    		Connection con = null;
    		int useritemId = -1;
    		try {
    			con = ConnectionPools.getConnection();
    			// The lookup uses the username as given, not upper-cased as in the taken-checks
    			// above.
    			useritemId = lorlelin.webTop.server.UserItemQueries.getUserItemID(username,con);
    			// A negative user item ID is treated as no such user, so the password is not
    			// checked at all.
    			if (useritemId < 0) {
    				errors.add("incorrectLogin", new ActionMessage("invitationLogin.incorrectLogin"));
    			} else if(!lorlelin.webTop.server.UserItemQueries.isPasswordCorrect(useritemId, password,con)){
    				errors.add("incorrectPassword", new ActionMessage("invitationLogin.incorrectPassword"));    			
 	    	    } else {
 	    	    	// The same existing-user attributes as in the signup branch, set only after a
 	    	    	// correct login.
 	    	    	lorlelin.servlet.util.RequestParams.setAttributeString("invitee_is_existing_user", "Y", request);
 	    	    	lorlelin.servlet.util.RequestParams.setAttributeString("existing_account_useritemid", String.valueOf(useritemId), request);
 	    	    }
    			ConnectionPools.closeConnection(con);
    			} catch (SQLException se) {
    			se.printStackTrace();
    			ConnectionPools.closeConnectionAndCatchExceptions(con);
    		}
    		
    		
    	}
	   	  
    	System.out.println("***validate() errors: " + errors.toString());
    	// The collection is stored under "errors" on the request as well as returned, matching the
    	// signup branch.
    	request.setAttribute("errors",errors);
    	return errors;
	}


}
