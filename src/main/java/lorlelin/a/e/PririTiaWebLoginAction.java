/*
 * Handles a web login request: it copies the username into a login bean, and returns the failure
 * forward if earlier validation left errors or the session manager rejects the credentials.
 * Otherwise it redirects to the support index page, passing the device item ID as p3, and picks
 * the beta page when both the user and the server carry the beta flag.
 */
package lorlelin.a.e;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class PririTiaWebLoginAction extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		System.out.println("***MioNetWebLoginAction.execute()***");
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		lorlelin.beans.c.LoginForm userBean = new lorlelin.beans.c.LoginForm();
		loadBean(userBean, request);
		ActionErrors errors = null;
		// Errors arrive as a request attribute set before this action runs; when that attribute is
		// absent, the login goes ahead.
		if(request.getAttribute("errors")!=null) errors = (ActionErrors)request.getAttribute("errors");
		if(errors!=null&&!errors.isEmpty()){
			// The bean is exposed so the failure page can show the entered username again.
			request.setAttribute("varUserItemFormBean", userBean);
			return mapping.findForward("failure");
		}

		mgr.setSessionString("SignOutAllianceID", null);
		String deviceItemID = lorlelin.servlet.util.RequestParams.getParameterString("deviceItemID","",request);
		// A non-empty request attribute overrides the request parameter of the same name.
		if(!StringFunctions.isEmpty(lorlelin.servlet.util.RequestParams.getAttributeString("deviceItemID", "", request))){
			deviceItemID = lorlelin.servlet.util.RequestParams.getAttributeString("deviceItemID", "", request);
		}
		
		if(!mgr.login(userBean.getUsername(), lorlelin.servlet.util.RequestParams.getParameterString("password", "", request))) return mapping.findForward("failure");
		UserStatus status = new UserStatus(mgr.getUserItemStatus());	
		mgr.getSessionString("AllianceID","");
		request.getSession().setAttribute("userSignupPassword", lorlelin.servlet.util.RequestParams.getParameterString("password", "", request));
		if(status.hasBetaStatus() && lorlelin.summit.util.ServerConfig.isSystemBetaFlag()){
			// The redirect flag makes the browser request the new URL; p3 is empty when neither
			// source supplied a device ID.
			return new ActionForward(lorlelin.summit.util.ServerConfig.getServerURL()+"support/pririTiaWeb/index_beta.jsp?p3="+deviceItemID, true);
		}
		else return new ActionForward(lorlelin.summit.util.ServerConfig.getServerURL()+"support/pririTiaWeb/index.jsp?p3="+deviceItemID, true);
	}

	public void loadBean(lorlelin.beans.c.LoginForm userBean, HttpServletRequest request){
		// A missing username parameter becomes an empty string.
		userBean.setUsername(lorlelin.servlet.util.RequestParams.getParameterString("username","", request));
	}
}
