/*
 * Validates a password reset in two independent parts: the new password itself, and the temporary
 * password held in the session. The username, tempPassword and userItemID fields are only carried
 * through getters and setters. validate reads the new password and confirmation from the request,
 * and reads the temporary password and user item id from session attributes instead. Errors from
 * both parts collect in one ActionErrors, which is also stored on the request as the attribute
 * errors.
 */
package lorlelin.beans.c;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.ValidatorForm;

import lorlelin.util.DataFormatCheck;
import lorlelin.webTop.server.webPage.servlet.PririTiaForgotPassword;

/**
 *  Validates the new password entered in the password reset form and checks
 *  the temporary password stored in the session.
 */
public class PasswordResetForm extends ValidatorForm {
    
    private int userItemID;
    private String username;
    private String newPassword;
    private String confirmPassword;
    
    private String tempPassword;
    private int successfulUpdate = 0;
    private int userMessageType;

    public String getTempPassword() {
		return tempPassword;
	}
	public void setTempPassword(String tempPassword) {
		this.tempPassword = tempPassword;
	}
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
   
    public int getUserMessageType() {
		return userMessageType;
	}
	public void setUserMessageType(int userMessageType) {
		this.userMessageType = userMessageType;
	}
    
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = super.validate(mapping, request);
        String newPassword = lorlelin.servlet.util.RequestParams.getParameterString("newPassword", "", request);
        String confirm = lorlelin.servlet.util.RequestParams.getParameterString("confirmPassword", "", request);
        
        // The format failure and the mismatch are alternatives, so at most one of them is added.
        // The length check below runs regardless.
        if (DataFormatCheck.checkInvalidEntry("CHECK_PASSWORD", newPassword))
            errors.add("invalidPassword", new ActionMessage("editPassword.invalidPassword"));
        else if (!newPassword.equals(confirm)) {
        	System.out.println("***passwords not matched***");
            errors.add("passwordsNotMatched", new ActionMessage("editPassword.passwordsNotMatched"));
        }
        
        // check password length
        if (!DataFormatCheck.isPasswordLengthAcceptable(newPassword))
            errors.add("invalidPassword", new ActionMessage("invitationTry.mustBe8Chars"));
        
        // Check temporary password; without a user item id in the session it is treated as error code 3
		String tempPassword = (String) request.getSession().getAttribute("tempPassword");
		// The session holds the id as a string. Integer.parseInt throws NumberFormatException if
		// it is not a decimal integer, and that exception propagates out of validate.
		String userItemId = (String) request.getSession().getAttribute("userItemId");
		int tmpPswError = 3;
		if (userItemId != null) {
			tmpPswError=PririTiaForgotPassword.getTempPasswordError(tempPassword, Integer.parseInt(userItemId));
		}
        // The codes map to messages: 1 and 3 give passwordreset.invalidid, 2 gives
        // passwordreset.expiredid, and 4 and 5 give passwordreset.error. Any other value, 0
        // included, adds nothing. Example: with no userItemId in the session the code stays 3,
        // giving the invalid id message.
        switch (tmpPswError) {
		case 1:
			errors.add("invalidPassword", new ActionMessage("passwordreset.invalidid"));
			break;
		case 2:
			errors.add("invalidPassword", new ActionMessage("passwordreset.expiredid"));
			break;
		case 3:
			errors.add("invalidPassword", new ActionMessage("passwordreset.invalidid"));
			break;
		case 4:
			errors.add("invalidPassword", new ActionMessage("passwordreset.error"));
			break;
		case 5:
			errors.add("invalidPassword", new ActionMessage("passwordreset.error"));
			break;
		default:
			break;
		}
        request.setAttribute("errors", errors);
        return errors;  
    }    
}
