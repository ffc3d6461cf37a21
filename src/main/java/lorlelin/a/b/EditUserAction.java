/*
 * Prepares the user-edit page for the user whose id arrives in the "uid" parameter. It looks up
 * that user's name and alliance id, and checks the signed-in user's permissions against them using
 * the signed-in user's stored password. The results go into a UserForm, reusing one already on the
 * request under "varEditUserBean". A request from someone not logged in, or lacking both the
 * change-password and send-password permissions, goes to "failure"; otherwise the form is put back
 * on the request and control goes to "success".
 */
package lorlelin.a.b;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditUserAction extends Action{
	
	public EditUserAction(){
	}

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception{
		System.out.println("***EditUserAction.execute()***");
		// A missing or unreadable uid becomes -1, and the user counts as nonexistent only when the
		// name lookup returns null for that id.
		int uid = lorlelin.servlet.util.RequestParams.getParameterInt("uid", -1, request);
		boolean userExists = (lorlelin.webTop.server.UserItemQueries.getUsername(uid) != null);

		lorlelin.webTop.server.webPage.SessionManager aSession = new lorlelin.webTop.server.webPage.SessionManager(request);
		
		//create editUserBean to hold information for editUser.jsp
		lorlelin.beans.a.UserForm editUserBean = null;
		
		// A bean already stored under this name earlier in the same request is reused, so values
		// set by an earlier action, such as outcome flags, are kept and only the fields below are
		// overwritten.
		if(request.getAttribute("varEditUserBean") != null){
			editUserBean = (lorlelin.beans.a.UserForm)request.getAttribute("varEditUserBean");
		}else{
			editUserBean = new lorlelin.beans.a.UserForm();
		}
		
		//get and store authenticated user information
		int authUseritemID = aSession.getUserItemID();
		String authPassword = lorlelin.webTop.server.UserItemQueries.getPassword(authUseritemID);
		
		//get username of the user to be edited.
		String usernameOfEditedUser = lorlelin.webTop.server.UserItemQueries.getUsername(uid);
		
		//determine what type of edit user actions the authenticated user 
		//can perform here.
		boolean hasChangePasswordPermission = lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasUserPermission(aSession.getUsername(), authPassword, usernameOfEditedUser, 5, 1);
		boolean hasSendPasswordPermission = lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasUserPermission(aSession.getUsername(), authPassword, usernameOfEditedUser, 6, 1);
		boolean hasSendWelcomeEmailPermission = lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasUserPermission(aSession.getUsername(), authPassword, usernameOfEditedUser, 8, 1);
		String userAllianceID = lorlelin.webTop.server.UserItemQueries.getUserAllianceID(uid);
		editUserBean.setAllianceID(userAllianceID);
		
		// The locale permission is checked against the edited user's alliance id, not the
		// username, and both are stored on the bean before the gate below.
		boolean hasSetLocalePermission = lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasAlliancePermission(aSession.getUsername(), authPassword, userAllianceID, 2, 1);
		editUserBean.setHasSetLocalePermission(hasSetLocalePermission);
		
		// Either password permission alone passes; the welcome-email and locale permissions
		// cannot. On failure the bean is not stored on the request.
		if(!aSession.getIsLoggedIn() ||
		   !(hasChangePasswordPermission ||
		     hasSendPasswordPermission)
		  ){
		  	System.out.println("***failed log in or doesn not have change password or send password permissions***");
		    return mapping.findForward("failure");
		}
		
		// For a missing user only the flag is set, so the page gets no id, name, permissions or
		// locale.
		if(!userExists){
			//editUserBean will indicate this to the page
			editUserBean.setUserExists(false);
		}else{
			//used to display information on the screen
			editUserBean.setUserExists(true);
			editUserBean.setUseritemID(uid);
			editUserBean.setHasChangePasswordPermission(hasChangePasswordPermission);
			editUserBean.setHasSendPasswordPermission(hasSendPasswordPermission);
			editUserBean.setHasSendWelcomeEmailPermission(hasSendWelcomeEmailPermission);
			editUserBean.setUsername(usernameOfEditedUser);
			// The locale is read fresh from storage each time, not taken from a reused bean.
			editUserBean.setLocale(lorlelin.webTop.server.UserItemQueries.getLocale(uid));
		}
		
		request.setAttribute("varEditUserBean", editUserBean);
		System.out.println("***EditUserAction forward to editUser.jsp***");
		return mapping.findForward("success");
	}
}
