/*
 * Backs the login form and also carries profile details of the signed-in user: name, email,
 * opt-out choices, status, welcome message and int flags for pending email and successful edits.
 * Only validate has logic. It starts from the errors returned by the parent bean's validate, then
 * checks the username and password read straight from the request, not from the fields. When both
 * are present, it takes a pooled connection, resolves the username to a user item id and checks
 * the password against that id on the same connection. Any failure in that step is reported as an
 * incorrect login.
 */
package lorlelin.beans.c;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.resilientefforts.struts.StrutsObjectBean;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class LoginForm extends StrutsObjectBean {
	
	private int    userItemID;
    private String username;
    private String firstname;
    private String lastname;
    private String email;
    private String unverifiedEmail;
    private String allowEmails;
    private String emailOptOut;
    private String priritiaOptOut;
    private String country;
    private String zipCode;
    private String gender;
    private UserStatus status;
    private String welcomeMessage;
    private int emailType;
    private int displayPendingEmailMessage;
    private int successfulProfileEdit;
    private int successfulPasswordEdit;
    
    /**
     * Each new instance starts with EN-US until setLocale replaces it.
     */
    private String locale = "EN-US";
    
    public int getUserItemID() {
    	return userItemID;
    }
    
    public void setUserItemID(int userItemID) {
    	this.userItemID = userItemID;
    }
    
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getFirstname() {
        return firstname;
    }
    
    public void setFirstname(String theFirstname) {
        this.firstname = theFirstname;
    }
    
    public String getLastname() {
        return lastname;
    }
    
    public void setLastname(String lastname) {
        this.lastname = lastname;
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getAllowEmails() {
        return this.allowEmails;
    }
    
    public void setAllowEmails(String theAllowEmails) {
        this.allowEmails = theAllowEmails;
    }

    public String getEmailOptOut() {
    	return emailOptOut;
    }
    
    public void setEmailOptOut(String theEmailOptOut) {
    	emailOptOut = theEmailOptOut;
    }
    
    public String getPriritiaOptOut() {
    	return priritiaOptOut;
    }
    
    public void setPriritiaOptOut(String thePriritiaOptOut) {
    	priritiaOptOut = thePriritiaOptOut;
    }

    public String getUnverifiedEmail() {
        return this.unverifiedEmail;
    }
    
    public void setUnverifiedEmail(String email) {
    	this.unverifiedEmail = email;
    }
    
    public String getCountry() {
        return this.country;
    }
    
    public void setCountry(String country) {
        this.country = country;
    }
    
    public String getZipCode() {
        return this.zipCode;
    }
    
    public void setZipCode(String zip) {
        this.zipCode = zip;
    }
    
    public String getGender() {
        return this.gender;
    }
    
    public void setGender(String theGender) {
        this.gender = theGender;
    }

    public UserStatus getStatus() {
        return this.status;
    }
    
    public void setStatus(UserStatus status) {
    	this.status = status;
    }
    
    public String getLocale() {
        return this.locale;
    }
    
    public void setLocale(String locale) {
        this.locale = locale;
    }
    
    public String getWelcomeMessage() {
    	return welcomeMessage;
    }
    
    public void setWelcomeMessage(String message) {
    	welcomeMessage = message;
    }
    
    public int getEmailType() {
    	return emailType;
    }
    
    public void setEmailType(int type) {
    	emailType = type;
    }
    
    public int getDisplayPendingEmailMessage() {
    	return displayPendingEmailMessage;
    }
    
    public void setDisplayPendingEmailMessage(int bool) {
    	displayPendingEmailMessage = bool;
    }
    
    public int getSuccessfulProfileEdit() {
    	return successfulProfileEdit;
    }
    
    public void setSuccessfulProfileEdit(int bool) {
    	successfulProfileEdit = bool;
    }
    
    public int getSuccessfulPasswordEdit() {
    	return successfulPasswordEdit;
    }
    
    public void setSuccessfulPasswordEdit(int bool) {
    	successfulPasswordEdit = bool;
    }
    
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = super.validate(mapping, request);
        // A missing parameter comes back as the empty-string default passed here, so an absent
        // field goes through the same emptiness test as a blank one.
        String username = lorlelin.servlet.util.RequestParams.getParameterString("username", "", request);
        String password = lorlelin.servlet.util.RequestParams.getParameterString("password", "", request);
        
        // The two emptiness checks are independent. With both fields blank, both usernameEmpty and
        // passwordEmpty are added.
        if (StringFunctions.isEmpty(username))
            errors.add("usernameEmpty", new ActionMessage("login.usernameEmpty"));
        if (StringFunctions.isEmpty(password))
            errors.add("passwordEmpty", new ActionMessage("login.passwordEmpty"));
        // The database is used only when both values are present, so a blank field never takes a
        // connection from the pool.
        if (!StringFunctions.isEmpty(username) && !StringFunctions.isEmpty(password)) {
        	Connection con = null;
        	// Starts at -1, and the lookup result replaces it. A value below zero afterwards is
        	// treated as no matching user.
        	int useritemId = -1;
        	try {
		        con = ConnectionPools.getConnection();
        		useritemId = lorlelin.webTop.server.UserItemQueries.getUserItemID(username, con);
		        // An unknown username stops here with incorrectLogin and skips the password check,
		        // so incorrectPassword is added only for a username that resolved to an id.
		        if (useritemId < 0)
		            errors.add("incorrectLogin", new ActionMessage("login.incorrectLogin"));
		        else {
		        	if (!lorlelin.webTop.server.UserItemQueries.isPasswordCorrect(useritemId, password, con))
		        		errors.add("incorrectPassword", new ActionMessage("login.incorrectPassword"));
		        }
        	// Returns the connection on the normal path. It sits inside the try, so when an
        	// earlier step throws, the catch block releases the connection instead.
        	ConnectionPools.closeConnection(con);
        	} catch (Throwable t) {
        		t.printStackTrace();
        		ConnectionPools.closeConnectionAndCatchExceptions(con);
        		errors.add("incorrectLogin", new ActionMessage("login.incorrectLogin"));
        	}
        }
        // Example: a username with a blank password returns only passwordEmpty, plus whatever the
        // parent validation produced, without touching the database.
        return errors;
    }
}
