/*
 * Holds an invitation sign-up form as a Struts form bean and checks a submission before its action
 * runs. The getters and setters carry the form state, but validate ignores those fields and reads
 * the raw request parameters instead. For each rule that fails, it adds one message key to the
 * errors returned by the superclass, prints them, stores them on the request under "errors" and
 * returns them. Apart from the EULA box, an empty field raises no error; only values that are
 * present are checked for format, availability or matching.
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

/**
 * Struts fills these properties by matching request parameter names to the setters, so renaming a
 * setter changes which parameter it receives.
 */
public class InvitationTryBean extends StrutsObjectBean {


    /**
     * Holds the checkbox value, but validate never reads this field; it reads the confirmEula
     * request parameter and treats any non-empty value as agreement.
     */
    private String confirmEula; 
    private int userItemID;
    private String username;
    private String tempPassword;
    private String password;
    private String confirmPassword;    
    private String firstname;
    private String lastname;
    private String email; 
    private String confirmEmail;  
    private String allowEmails;    
    private UserStatus status;    
    /**
     * Starts as "EN-US" until setLocale is called; setLocale(null) leaves it null, with no
     * fallback to the default.
     */
    private String locale = "EN-US";
    private String currentUserLoginUrl;    
    private int currentAccountUserItemID;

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
    public String getTempPassword() {
        return tempPassword;
    }
    public void setTempPassword(String password) {
        this.tempPassword = password;
    }     
    
        
    public String getPassword() {
        return password;
    }    
 
    
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getConfirmPassword() {
        return confirmPassword;
    }
    public void setConfirmPassword(String password) {
        this.confirmPassword = password;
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
    public String getConfirmEmail() {
        return confirmEmail;
    }
  
    public void setConfirmEmail(String email) {
        this.confirmEmail = email;
    }     
        
    public String getAllowEmails() {
        return allowEmails;
    }   
    public void setAllowEmails(String theAllowEmails) {
        this.allowEmails = theAllowEmails;
    }    
    public UserStatus getStatus() {
        return status;
    }
 
    public void setStatus(UserStatus status) {
        this.status = status;
    }
    public String getLocale() {
        return locale;
    }  
    public void setLocale(String locale) {
        this.locale = locale;
    }
    public String getCurrentUserLoginUrl() {
        
        return this.currentUserLoginUrl;
    }
    
    public void setCurrentUserLoginUrl(String theCurrentUserLoginUrl) {
        this.currentUserLoginUrl = theCurrentUserLoginUrl;        
    }  
    
    public int getCurrentAccountUserItemID() {
        return this.currentAccountUserItemID;
    }
    public void setCurrentAccountUserItemID(int theCurrentAccountUserItemID) {
        this.currentAccountUserItemID = theCurrentAccountUserItemID;        
    }      
    
    
    public String getConfirmEula() {
        return confirmEula;
    }    
    public void setConfirmEula(String confirmEula) {
        this.confirmEula = confirmEula;
    }    
   

    /**
     * Applies the rules in a fixed order: username, EULA, first and last name, password, then
     * email. A single submission can collect several messages, because each block adds to the same
     * errors object and none of them returns early.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        
        ActionErrors errors;
        // Starts from the superclass result, so its messages are kept and the messages below are
        // appended to them.
        errors = super.validate(mapping, request);

        // Values come from the request with "" given as the default, so an absent parameter goes
        // into the empty checks below like a blank one. Setting a bean property in code does not
        // change what is validated here.
        String username = lorlelin.servlet.util.RequestParams.getParameterString("username", "", request);
         String password = lorlelin.servlet.util.RequestParams.getParameterString("password", "", request);
               String confirmPassword = lorlelin.servlet.util.RequestParams.getParameterString("confirmPassword", "", request);     
        String firstname = lorlelin.servlet.util.RequestParams.getParameterString("firstname", "", request);
        String lastname= lorlelin.servlet.util.RequestParams.getParameterString("lastname", "", request);      
        String email= lorlelin.servlet.util.RequestParams.getParameterString("email", "", request);         
         String confirmEmail= lorlelin.servlet.util.RequestParams.getParameterString("confirmEmail", "", request);      
         String confirmEula = lorlelin.servlet.util.RequestParams.getParameterString("confirmEula", "", request);  
         
        if (!StringFunctions.isEmpty(username)){
         
            // The lookup gets the upper-cased name, so "Alice" and "alice" are both checked as
            // "ALICE". The query runs on every submission that has a non-empty username.
            if (lorlelin.webTop.server.UserItemQueries.isUsernameTaken(username.toUpperCase())) {             
                errors.add("usernameTaken", new ActionMessage("invitationTry.usernameTaken"));
            }         
            else {
                // The format check runs only when the name is free, so a taken name that is also
                // badly formatted reports only usernameTaken. A true result from checkInvalidEntry
                // is treated as invalid.
                if( DataFormatCheck.checkInvalidEntry("CHECK_USERNAME_FORMAT", username)) {   
                    errors.add("usernameInvalid", new ActionMessage("invitationTry.usernameInvalid"));  
                 }              
            }   
         
        }
        
        // This is the only check in this method that reports a field for being empty.
        if(StringFunctions.isEmpty(confirmEula)) {
            errors.add("eulaCheckInvalid", new ActionMessage("eulacheck.eulaNotChecked"));
        }   
        
        // Names are checked for bad characters only when present, so a blank first or last name
        // passes without a message.
        if (!StringFunctions.isEmpty(firstname)){
            if( DataFormatCheck.nameContainsInvalidChars(firstname)) {   
                errors.add("firstnameInvalid", new ActionMessage("invitationTry.firstnameInvalid"));  
            }
        }
        if (!StringFunctions.isEmpty(lastname)){
            if( DataFormatCheck.nameContainsInvalidChars(lastname)) {   
                errors.add("lastnameInvalid", new ActionMessage("invitationTry.lastnameInvalid"));  
            }
        }
        
        // Nothing is checked unless both password and confirmPassword are non-empty, so a form
        // with only one of them filled adds no password error. The format rule and the match rule
        // are independent, so both messages can appear together.
        if (!StringFunctions.isEmpty(password) && (!StringFunctions.isEmpty(confirmPassword)) ){

            if( DataFormatCheck.checkInvalidEntry("CHECK_PASSWORD", password)) {   
                errors.add("invalidPassword", new ActionMessage("invitationTry.invalidPassword"));     
            }
            // The comparison is exact and case-sensitive: "Secret1" and "secret1" count as not
            // matched.
            if (!password.equals(confirmPassword)) {
                // compare passwords so that they match
                System.out.println("***passwords not matched***");
                errors.add("passwordsNotMatched", new ActionMessage("invitationTry.passwordsNotMatched"));
            }                      
        
        } 
        
        
        // An empty email skips every email rule, including the confirmation, so no email message
        // is added.
        if (!StringFunctions.isEmpty(email)){
            
            
            // bit flags: 0x8000 invalid, 0x40000 invalid chars, 0x10000 taken, 0x80000 not matched
            int emailValidationCode = lorlelin.servlet.util.RequestParams.hasEmailError(email, confirmEmail, -1, false); //signupEmail, signupEmailConfirm, personItemID, newEmail
             
  
                // The flags are tested in this order and only the first one set produces a
                // message. For a code of 0x18000, 0x18000 & 0x8000 is 0x8000, so only invalidEmail
                // is added and the taken bit is never reported.
                if ( (emailValidationCode & 0x8000) != 0) {
                    System.out.println("***email is invalid***");
                    errors.add("invalidEmail", new ActionMessage("signup.invalidEmail"));                 
             
                }                  
                else if ((emailValidationCode & 0x40000) != 0) {
                    System.out.println("***email contains invalid characters***");
                    errors.add("hasInvalidChars", new ActionMessage("signup.emailHasInvalidChars"));                 
             
                }   
                else if ( (emailValidationCode & 0x10000) != 0) {                          
                    System.out.println("***email taken***");
                    errors.add("emailTaken", new ActionMessage("signup.emailTaken"));               
             
                }  
              
                  else {
                      // A mismatch is reported only when none of the three flags above is set,
                      // confirmEmail is non-empty, the two strings differ, and hasEmailError has
                      // also set 0x80000. All four conditions must hold.
                      if (!StringFunctions.isEmpty(confirmEmail)){
                      
                            if (!email.equals(confirmEmail)){

                                  if ( ( (emailValidationCode & 0x80000) != 0) ){
                                    System.out.println("***emails not matched***");
                                    errors.add("emailsNotMatched", new ActionMessage("signup.emailsNotMatched"));               
                                  }
                              }                            
                      }

           }             
             
        }  //if (!StringFunctions.isEmpty(email))
         
        
        // Prints the collected errors to standard output on every call, including calls that find
        // no errors.
        System.out.println("***validate() errors: " + errors.toString());  
        // The same errors object is also stored on the request under "errors", so a page can read
        // it as well as the framework.
        request.setAttribute("errors", errors);
        // In Struts, a non-empty result sends the request back to the mapping's input page instead
        // of running the action.
        return errors;  

    }
 

	


}
