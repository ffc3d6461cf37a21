/*
 * Holds a stricter variant of the invitation sign-up form as a Struts form bean, in which every
 * field must be filled in. As in the other invitation beans, the properties carry the form state,
 * while validate reads the raw request parameters, adds message keys to the superclass errors,
 * prints them, stores them under the "errors" request attribute and returns them. Each field is
 * first checked for presence; values that are present then go through the same format,
 * availability and matching rules. The messages use the invitationTryBeta, signupBeta and
 * eulacheckbeta key prefixes.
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
 * Struts fills these properties from request parameters with matching names; the setters are the
 * link between the form and the bean.
 */
public class InvitationTryBetaBean extends StrutsObjectBean {


    /**
     * This field is not consulted by validate, which reads the confirmEula request parameter and
     * accepts any non-empty value as agreement.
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
     * Defaults to "EN-US" until setLocale is called; setLocale(null) leaves it null.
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
     * Runs presence and content checks field by field, in the order username, EULA, names,
     * password, email, and keeps every message. For example, a completely blank form collects
     * usernameRequired, the EULA message, firstnameRequired, lastnameRequired, passwordRequired,
     * confirmpasswordRequired, emailRequired and confirmemailRequired.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        
        ActionErrors errors;
        // The superclass errors are kept, and the checks below add to them.
        errors = super.validate(mapping, request);

        // Each parameter falls back to "" when it is not given, which makes the required checks
        // below fire for missing and blank fields alike.
        String username = lorlelin.servlet.util.RequestParams.getParameterString("username", "", request);
         String password = lorlelin.servlet.util.RequestParams.getParameterString("password", "", request);
         String confirmPassword = lorlelin.servlet.util.RequestParams.getParameterString("confirmPassword", "", request);     
        String firstname = lorlelin.servlet.util.RequestParams.getParameterString("firstname", "", request);
        String lastname= lorlelin.servlet.util.RequestParams.getParameterString("lastname", "", request);      
        String email= lorlelin.servlet.util.RequestParams.getParameterString("email", "", request);         
         String confirmEmail= lorlelin.servlet.util.RequestParams.getParameterString("confirmEmail", "", request);      
         String confirmEula = lorlelin.servlet.util.RequestParams.getParameterString("confirmEula", "", request);  
         
        if (!StringFunctions.isEmpty(username)){
         
            // The name is upper-cased before the lookup, so differences in case cannot get past
            // the taken check.
            if (lorlelin.webTop.server.UserItemQueries.isUsernameTaken(username.toUpperCase())) {             
                errors.add("usernameTaken", new ActionMessage("invitationTryBeta.usernameTaken"));
            }         
            else {
                // The format is checked only for a free name; a taken name reports usernameTaken
                // alone.
                if( DataFormatCheck.checkInvalidEntry("CHECK_USERNAME_FORMAT", username)) {   
                    errors.add("usernameInvalid", new ActionMessage("invitationTryBeta.usernameInvalid"));  
                 }              
            }   
         
        } else{
            // The message is stored under the property "username", while the other username
            // messages use "usernameTaken" and "usernameInvalid".
            errors.add("username", new ActionMessage("invitationTryBeta.usernameRequired"));  
        }
        
        if(StringFunctions.isEmpty(confirmEula)) {
            errors.add("eulaCheckInvalid", new ActionMessage("eulacheckbeta.eulaNotChecked"));
        }   
        
        // The invalid-character message and the required message below both use the property
        // "firstname"; they cannot both be added, because one needs a non-empty name and the other
        // an empty one.
        if (!StringFunctions.isEmpty(firstname)){
            if( DataFormatCheck.nameContainsInvalidChars(firstname)) {   
                errors.add("firstname", new ActionMessage("invitationTryBeta.firstnameInvalid"));  
            }
        }
             if (StringFunctions.isEmpty(firstname)){
             errors.add("firstname", new ActionMessage("invitationTryBeta.firstnameRequired"));
         }
        // For the last name, the invalid message uses "lastnameInvalid" while the required message
        // uses "lastname", so the two are listed under different properties.
        if (!StringFunctions.isEmpty(lastname)){
            if( DataFormatCheck.nameContainsInvalidChars(lastname)) {   
                errors.add("lastnameInvalid", new ActionMessage("invitationTryBeta.lastnameInvalid"));  
            }
        }
            if (StringFunctions.isEmpty(lastname)){
             errors.add("lastname", new ActionMessage("invitationTryBeta.lastnameRequired"));
         }
        
        // Format and match are checked only when both passwords are present; either one missing
        // falls to passwordRequired.
        if (!StringFunctions.isEmpty(password) && (!StringFunctions.isEmpty(confirmPassword)) ){

            if( DataFormatCheck.checkInvalidEntry("CHECK_PASSWORD", password)) {   
                errors.add("invalidPassword", new ActionMessage("invitationTryBeta.invalidPassword"));     
            }
            // The comparison is case-sensitive, so "Secret1" against "secret1" adds
            // passwordsNotMatched.
            if (!password.equals(confirmPassword)) {
                // compare passwords so that they match
                System.out.println("***passwords not matched***");
                errors.add("passwordsNotMatched", new ActionMessage("invitationTryBeta.passwordsNotMatched"));
            }                      
        
        } else{
               // This fires when either password or confirmPassword is empty, so a blank
               // confirmation with a filled password still yields passwordRequired.
               errors.add("password", new ActionMessage("invitationTryBeta.passwordRequired"));
           }
           // This runs separately from the block above. With password "abc" and an empty
           // confirmPassword, both passwordRequired and confirmpasswordRequired are added.
           if (StringFunctions.isEmpty(confirmPassword)){
                 errors.add("confirmPassword", new ActionMessage("invitationTryBeta.confirmpasswordRequired"));
           }
 
        
        if (!StringFunctions.isEmpty(email)){
            

            
            
            // bit flags: 0x8000 invalid, 0x40000 invalid chars, 0x10000 taken, 0x80000 not matched
            int emailValidationCode = lorlelin.servlet.util.RequestParams.hasEmailError(email, confirmEmail, -1, false); //signupEmail, signupEmailConfirm, personItemID, newEmail
             
  
                // Only the first flag found, in the order tested here, adds a message. A code of
                // 0x50000 has 0x40000 set, so hasInvalidChars is added and the taken bit 0x10000
                // is not reported.
                if ( (emailValidationCode & 0x8000) != 0) {
                    System.out.println("***email is invalid***");
                    errors.add("invalidEmail", new ActionMessage("signupBeta.invalidEmail"));                 
             
                }                  
                else if ((emailValidationCode & 0x40000) != 0) {
                    System.out.println("***email contains invalid characters***");
                    errors.add("hasInvalidChars", new ActionMessage("signupBeta.emailHasInvalidChars"));                 
             
                }   
                else if ( (emailValidationCode & 0x10000) != 0) {                          
                    System.out.println("***email taken***");
                    errors.add("emailTaken", new ActionMessage("signupBeta.emailTaken"));               
             
                }  
              
                  else {
                      // The mismatch rule needs none of the three flags above set, a non-empty
                      // confirmEmail, unequal strings and the 0x80000 bit all together.
                      if (!StringFunctions.isEmpty(confirmEmail)){
                      
                            // equals is case-sensitive, but the message is added only if
                            // hasEmailError also set 0x80000.
                            if (!email.equals(confirmEmail)){

                                  if ( ( (emailValidationCode & 0x80000) != 0) ){
                                    System.out.println("***emails not matched***");
                                    errors.add("emailsNotMatched", new ActionMessage("signupBeta.emailsNotMatched"));               
                                  }
                              }                            
                      } 
                  }            
             
        } else{
            // An empty email skips every format, taken and mismatch check and adds only
            // emailRequired.
            errors.add("email", new ActionMessage("invitationTryBeta.emailRequired"));
        }  //if (!StringFunctions.isEmpty(email))

            // This runs whatever happened above, so an empty confirmation is reported even when
            // email itself is also missing.
            if(StringFunctions.isEmpty(confirmEmail)) {
            errors.add("confirmEmail", new ActionMessage("invitationTryBeta.confirmemailRequired"));  
          }
        
        // Prints the collected errors to standard output on every call.
        System.out.println("***validate() errors: " + errors.toString());  
        // The errors are also placed on the request under "errors" for the page to read.
        request.setAttribute("errors", errors);
        // A non-empty result makes Struts return to the mapping's input page rather than run the
        // action.
        return errors;  

    }
 

	


}
