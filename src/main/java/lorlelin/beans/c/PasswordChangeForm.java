/*
 * Holds the old, new and confirmation passwords of a password change, and an int successfulUpdate
 * flag that starts at 0. validate reads the three values from the request and takes the user item
 * id from the session through SessionManager. It runs its checks only when an old password was
 * entered. The checks form a chain that stops at the first failure: wrong old password, then new
 * password format, then confirmation mismatch. The resulting errors are returned and also put on
 * the request as the attribute errors.
 */
package lorlelin.beans.c;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.ValidatorForm;

import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;

public class PasswordChangeForm extends ValidatorForm {
    
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    private int successfulUpdate = 0;
    
    public String getOldPassword() {
        return oldPassword;
    }
    
    public void setOldPassword(String pw) {
        this.oldPassword = pw;
    }
    
    public String getNewPassword() {
        return newPassword;
    }
    
    public void setNewPassword(String pw) {
        this.newPassword = pw;
    }
    
    public String getConfirmPassword() {
        return confirmPassword;
    }
    
    public void setConfirmPassword(String pw) {
        this.confirmPassword = pw;
    }
    
    public int getSuccessfulUpdate() {
        return this.successfulUpdate;
    }
    
    public void setSuccessfulUpdate(int bool) {
        this.successfulUpdate = bool;
    }
    
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = super.validate(mapping, request);
        String oldPassword = lorlelin.servlet.util.RequestParams.getParameterString("oldPassword", "", request);
        String newPassword = lorlelin.servlet.util.RequestParams.getParameterString("newPassword", "", request);
        String confirm = lorlelin.servlet.util.RequestParams.getParameterString("confirmPassword", "", request);
        lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
        int userItemID = mgr.getUserItemID();
        // With a blank old password none of the checks below run, so any required-field error has
        // to come from the parent ValidatorForm rules.
        if (!StringFunctions.isEmpty(oldPassword)) {
	        // Example: a correct old password, a new password that passes the format check, and a
	        // confirmation differing by one character give only passwordsNotMatched.
	        if (!lorlelin.webTop.server.UserItemQueries.isPasswordCorrect(userItemID, oldPassword)) {
	        	System.out.println("***incorrect password***");
	            errors.add("passwordIncorrect", new ActionMessage("editPassword.passwordIncorrect"));
	        } else if (DataFormatCheck.checkInvalidEntry("CHECK_PASSWORD", newPassword))
	            errors.add("invalidPassword", new ActionMessage("editPassword.invalidPassword"));
	        else if (!newPassword.equals(confirm)) {
	        	System.out.println("***passwords not matched***");
	            errors.add("passwordsNotMatched", new ActionMessage("editPassword.passwordsNotMatched"));
	        }
        }
        // Exposes the same ActionErrors object under the request attribute errors, as well as
        // returning it.
        request.setAttribute("errors", errors);
        return errors;  
    }    
}
