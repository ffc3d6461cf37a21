/*
 * Struts form bean that carries a user's editing state (a user item ID, credentials, locale,
 * alliance ID) together with flags for operation outcomes and permissions. getUsername fetches the
 * name from UserItemQueries by the current useritemID, so setUseritemID must run before the name
 * is read. validate first runs the standard Validator rules and then adds a password format check
 * that reads the raw request parameter, not the bound field.
 */
package lorlelin.beans.a;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.ValidatorForm;

import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;

public class UserForm extends ValidatorForm {

    /**
     * Flag set by the caller; nothing in this class reads or derives it.
     */
    private boolean userExists;
   
    /**
     * Key used by getUsername to fetch the name, so it decides what getUsername returns.
     */
    private int useritemID;

    private String username;
    private String password;

    private String locale;
    private String allianceID;

    /**
     * Outcome flags, written by callers after an edit, locale update or email send, so a page can
     * show the result.
     */
    private boolean isEditSuccessful;
    private boolean islocaleUpdateSuccessful;
    private boolean isFPEmailSent;
    private boolean isWelcomeEmailSent;
    /**
     * Permission flags a caller sets so a view can decide which actions to offer; this class never
     * checks them itself.
     */
    private boolean hasChangePasswordPermission;
    private boolean hasSendPasswordPermission;
    private boolean hasSendWelcomeEmailPermission;
    private boolean hasSetLocalePermission;

    public boolean getUserExists(){
        return this.userExists;
    }

    public void setUserExists(boolean userExists){
        this.userExists = userExists;
    }

    /**
     * @return Returns the isFPEmailSent.
     */
    public boolean getIsFPEmailSent() {
        return isFPEmailSent;
    }
    /**
     * @param isFPEmailSent The isFPEmailSent to set.
     */
    public void setIsFPEmailSent(boolean isFPEmailSent) {
        this.isFPEmailSent = isFPEmailSent;
    }
    /**
     * @return Returns the isWelcomeEmailSent.
     */
    public boolean getIsWelcomeEmailSent() {
        return isWelcomeEmailSent;
    }
    /**
     * @param welcomeEmailSent The isWelcomeEmailSent to set.
     */
    public void setIsWelcomeEmailSent(boolean welcomeEmailSent) {
        this.isWelcomeEmailSent = welcomeEmailSent;
    }

    /**
     * @return Returns the useritemID.
     */
    public int getUseritemID() {
        return useritemID;
    }
    /**
     * @param useritemID The useritemID to set.
     */
    public void setUseritemID(int useritemID) {
        this.useritemID = useritemID;
    }
   
    /**
     * @return Returns the username, looked up from the useritemID.
     */
    public String getUsername() {
        // Every call overwrites the username field with the value fetched for the current
        // useritemID, so a value stored by setUsername is lost on the next read.
        username = lorlelin.webTop.server.UserItemQueries.getUsername(getUseritemID());
        return username;
    }
    /**
     * @param username The username to set.
     */
    public void setUsername(String username) {
        // Whatever is stored here is replaced the next time getUsername runs.
        this.username = username;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password;
    }
    /**
     * @param password The password to set.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return Returns the locale.
     */
    public String getLocale() {
        return locale;
    }
    /**
     * @param locale The locale to set.
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * @return Returns the isEditSuccessful.
     */
    public boolean getIsEditSuccessful() {
        return isEditSuccessful;
    }
   
    /**
     * @return Returns the allianceID.
     */
    public String getAllianceID() {
        return allianceID;
    }
    /**
     * @param allianceID The allianceID to set.
     */
    public void setAllianceID(String allianceID) {
        this.allianceID = allianceID;
    }

    /**
     * @param isEditSuccessful The isEditSuccessful to set.
     */
    public void setEditSuccessful(boolean isEditSuccessful) {
        // The setter is named setEditSuccessful while the getter is getIsEditSuccessful, so bean
        // tools see them as two different property names.
        this.isEditSuccessful = isEditSuccessful;
    }
   
    public boolean getIsLocaleUpdateSuccessful(){
        return islocaleUpdateSuccessful;
    }


    public void setIslocaleUpdateSuccessful(boolean islocaleUpdateSuccessful) {
        this.islocaleUpdateSuccessful = islocaleUpdateSuccessful;
    }


    public boolean getHasChangePasswordPermission() {
        return hasChangePasswordPermission;
    }

    public void setHasChangePasswordPermission(boolean hasChangePasswordPermission) {
        this.hasChangePasswordPermission = hasChangePasswordPermission;
    }

    public boolean getHasSendPasswordPermission() {
        return hasSendPasswordPermission;
    }

    public void setHasSendPasswordPermission(boolean hasSendPasswordPermission) {
        this.hasSendPasswordPermission = hasSendPasswordPermission;
    }
    public boolean getHasSendWelcomeEmailPermission() {
        return hasSendWelcomeEmailPermission;
    }
    public void setHasSendWelcomeEmailPermission(boolean hasSendWelcomeEmailPermission) {
        this.hasSendWelcomeEmailPermission = hasSendWelcomeEmailPermission;
    }

    /**
     * Uses the "is" prefix for this boolean, so the bean property name is still
     * hasSetLocalePermission.
     */
    public boolean isHasSetLocalePermission() {
        return hasSetLocalePermission;
    }

    public void setHasSetLocalePermission(boolean hasSetLocalePermission) {
        this.hasSetLocalePermission = hasSetLocalePermission;
    }
   
    public ActionErrors validate(ActionMapping mapping,
            HttpServletRequest request) {
        // Applies the Validator rules configured for this form; the errors it returns are what the
        // password check below adds to.
        ActionErrors errors = super.validate(mapping, request);
        // Reads the password straight from the request, defaulting to the empty string when the
        // parameter is absent.
        String password = lorlelin.servlet.util.RequestParams.getParameterString("password", 
                "", request);
       
        // a non-empty password must pass the password format check
        if ((!StringFunctions.isEmpty(password)) && (DataFormatCheck.checkInvalidEntry(
                "CHECK_PASSWORD", password))){
            // Only reached when the password is non-empty and checkInvalidEntry reports it invalid
            // under CHECK_PASSWORD, so an empty or missing password adds no error here.
            errors.add("invalidPassword",
                    new ActionMessage("editPassword.invalidPassword"));
        }
        // Holds both the Validator errors and the password error, if any.
        return errors;
    }

}
