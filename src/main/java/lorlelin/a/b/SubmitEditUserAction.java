/*
 * Carries out one edit on the user given by "useritemID", chosen by the "actionType" parameter:
 * change password, send a forgot-password email, send a welcome email, or set the locale. It
 * builds a new UserForm and recomputes the signed-in user's permissions. The chosen action runs
 * only if its permission holds. Outcomes are recorded as flags on the form and as messages in an
 * ActionErrors collection, which carries success notices as well as errors. Both go on the request
 * under "errors" and "varEditUserBean" before forwarding to "success"; only an "errors" attribute
 * already present sends control to "failure".
 */
package lorlelin.a.b;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

import lorlelin.util.StringFunctions;

public class SubmitEditUserAction extends Action{
	//action types
	public static final String CHANGE_PASSWORD_ACTION = "changePassword";
	public static final String SEND_FP_EMAIL_ACTION = "sendFPEmail";
	public static final String SEND_WELCOME_EMAIL_ACTION = "sendWelcomeEmail";
	public static final String SET_LOCALE_ACTION = "setLocale";
	
	public SubmitEditUserAction(){
	}
	
	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception{
		System.out.println("***SubmiEditUserAction.execute()***");
		//create editUserBean to hold information for editUser.jsp
		lorlelin.beans.a.UserForm editUserBean = null;
		ActionErrors errors = null;
		
		//check if any errors are already set on the request
		if(request.getAttribute("errors") != null){
			errors = (ActionErrors)request.getAttribute("errors");
			return mapping.findForward("failure");
		}else{
			System.out.println("***no errors***");
			errors = new ActionErrors();
			int userID = lorlelin.servlet.util.RequestParams.getParameterInt("useritemID", -1, request);
			editUserBean = new lorlelin.beans.a.UserForm();
			System.out.println("***userID: " + userID);
			// An id of zero or less, including the default -1, adds an error but does not stop
			// processing. The same errors object is stored again at the end, so the message still
			// reaches the page, and the id is never set on the bean.
			if(userID <= 0){
				//no valid user specified
				System.out.println("***invalid userid***");
				errors.add("noUserSepcified", new ActionMessage("editUser.noUserSpecified"));
				request.setAttribute("errors", errors);
			}else{
				editUserBean.setUseritemID(userID);
			}
			
			//get authenticated user information
			lorlelin.webTop.server.webPage.SessionManager aSession = new lorlelin.webTop.server.webPage.SessionManager(request);
			int authUseritemID = aSession.getUserItemID();
			String authUsername = aSession.getUsername();
			String authPassword = lorlelin.webTop.server.UserItemQueries.getPassword(authUseritemID);

			String usernameOfEditedUser = editUserBean.getUsername();
			String actionType = lorlelin.servlet.util.RequestParams.getParameterString("actionType", "", request);
			System.out.println("***actionType: " + actionType);
			//get permissions governing actions that can be performed
			boolean hasChangePasswordPermission = lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasUserPermission(authUsername, authPassword, usernameOfEditedUser, 5, 1);
			editUserBean.setHasChangePasswordPermission(hasChangePasswordPermission);
			boolean hasSendPasswordPermission = lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasUserPermission(authUsername, authPassword, usernameOfEditedUser, 6, 1);
			editUserBean.setHasSendPasswordPermission(hasSendPasswordPermission);
			boolean hasSendWelcomeEmailPermission = lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasUserPermission(authUsername, authPassword, usernameOfEditedUser, 8, 1);
			editUserBean.setHasSendWelcomeEmailPermission(hasSendWelcomeEmailPermission);
			String userAllianceID = lorlelin.webTop.server.UserItemQueries.getUserAllianceID(userID);
			boolean hasSetLocalePermission = lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasAlliancePermission(authUsername, authPassword, userAllianceID, 2, 1);
			editUserBean.setHasSetLocalePermission(hasSetLocalePermission);
				
			// An empty actionType performs no action and only adds the generic processing message.
			if(StringFunctions.isEmpty(actionType)){
				errors.add("errorProcessing", new ActionMessage("editUser.errorProcessing"));
			}else if(actionType.equals(CHANGE_PASSWORD_ACTION)){
				System.out.println("***change password***");
				if(hasChangePasswordPermission){
					String password = lorlelin.servlet.util.RequestParams.getParameterString("password", "", request);
					// The entered password is stored on the bean only until it is blanked just
					// before the forward.
					editUserBean.setPassword(password);
					boolean updateSuccessful = lorlelin.webTop.server.allianceManagement.AllianceFunctions.setPassword(authUsername, authPassword, usernameOfEditedUser, password);
					if(updateSuccessful){
						System.out.println("***update successful***");
						errors.add("passwordChanged", new ActionMessage("editUser.passwordChanged"));
						editUserBean.setEditSuccessful(true);
					}else{
						errors.add("errorProcessing", new ActionMessage("editUser.errorProcessing"));
						editUserBean.setEditSuccessful(false);
					}
				}else{
					// This branch returns at once, so unlike the others it leaves neither the
					// errors nor the bean on the request.
					errors.add("actionNotAuthorized", new ActionMessage("editUser.actionNotAuthorized"));
					return mapping.findForward("success");
				}
			}else if(actionType.equals(SEND_FP_EMAIL_ACTION)){
				System.out.println("***send forgot password email***");
				if(hasSendPasswordPermission){
					//send forgot password email
					System.out.println("***prepare to send forgot password email***");
					boolean emailSent = lorlelin.webTop.server.allianceManagement.AllianceFunctions.sendForgotPasswordEmail(authUsername, authPassword, usernameOfEditedUser);
					if(emailSent){
						System.out.println("***forgot password email sent***");
						errors.add("fpEmailSent", new ActionMessage("editUser.fpEmailSent"));
						editUserBean.setIsFPEmailSent(true);
					}else{
						errors.add("errorProcessing", new ActionMessage("editUser.errorProcessing"));
						editUserBean.setIsFPEmailSent(false);
					}
				}else{
					System.out.println("***no permission to send forgot password email***");
					errors.add("actionNotAuthorized", new ActionMessage("editUser.actionNotAuthorized"));
				}
			}else if(actionType.equals(SEND_WELCOME_EMAIL_ACTION)){
				System.out.println("***send welcome email***");
				if(hasSendWelcomeEmailPermission){
					boolean emailSent = lorlelin.webTop.server.allianceManagement.AllianceFunctions.sendWelcomeEmail(authUsername, authPassword, usernameOfEditedUser);

					if(emailSent){
						System.out.println("***welcome email sent***");
						errors.add("welcomeEmailSent", new ActionMessage("editUser.welcomeEmailSent"));
						editUserBean.setIsWelcomeEmailSent(true);
					}else{
						errors.add("errorProcessing", new ActionMessage("editUser.errorProcessing"));
						editUserBean.setIsWelcomeEmailSent(false);
					}
				}else{
					System.out.println("***no permission to send welcome email***");
					errors.add("actionNotAuthorized", new ActionMessage("editUser.actionNotAuthorized"));
				}
			}else{
				//set locale action
				System.out.println("***set locale action***");
				if(hasSetLocalePermission){
					String locale = lorlelin.servlet.util.RequestParams.getParameterString("locale", "", request);
					System.out.println("***set locale***locale: " + locale);
					// After a successful update the locale is read back from storage, so the page
					// shows the stored value rather than the raw parameter.
					boolean updateSuccessful = lorlelin.webTop.server.DatabaseAction.updateLocale(editUserBean.getUseritemID(), locale);
					if(updateSuccessful){
						System.out.println("***locale set***");
						errors.add("localeSet", new ActionMessage("editUser.localeUpdated"));
						editUserBean.setIslocaleUpdateSuccessful(true);
						//get updated locale information. 
						editUserBean.setLocale(lorlelin.webTop.server.UserItemQueries.getLocale(userID));
					}else{
						errors.add("errorProcessing", new ActionMessage("editUser.errorProcessing"));
						editUserBean.setIsWelcomeEmailSent(false);
					}
				}else{
					System.out.println("***no permission to set locale***");
					errors.add("actionNotAuthorized", new ActionMessage("editUser.actionNotAuthorized"));
				}
			}
			// Blanks the password so it is not handed back to the page.
			editUserBean.setPassword("");
			// Stored even when it holds only success notices, since the page shows both kinds of
			// message from this one collection.
			request.setAttribute("errors", errors);
			request.setAttribute("varEditUserBean", editUserBean);

			return mapping.findForward("success");
		}
	}
}
