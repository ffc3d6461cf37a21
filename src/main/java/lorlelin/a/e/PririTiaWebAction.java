/*
 * Struts action that routes a request into the PririTia web pages by login state and status bits.
 * Any AllianceID parameter is first saved in the session, because the logout and profile actions
 * branch on it later. Anonymous visitors are sent to login, either by a redirect carrying p1 or
 * through an AWDNAS-specific or default failure forward. Logged-in users with the PririTia web
 * status bit are redirected to the beta or regular index page with the device id as p3; all others
 * get the nomionet forward.
 */
package lorlelin.a.e;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class PririTiaWebAction extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		System.out.println("***MioNetWebAction.execute()***");
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		String allianceID = lorlelin.servlet.util.RequestParams.getParameterString("AllianceID", "", request);
		if(!StringFunctions.isEmpty(allianceID)){
			mgr.setSessionString("AllianceID", allianceID);
		}
		
		String deviceItemID = lorlelin.servlet.util.RequestParams.getParameterString("DeviceItemID", "", request);
		String userItemID = lorlelin.servlet.util.RequestParams.getParameterString("p1", "", request);
		System.out.println("***userItemID: "+userItemID);
		if(!mgr.getIsLoggedIn()){
			System.out.println("***login failed***");
			// The device id is kept as a request attribute for the forwarded failure page; the p1
			// redirect below starts a new request and does not carry it.
			if(!StringFunctions.isEmpty(deviceItemID)){
				lorlelin.servlet.util.RequestParams.setAttributeString("DeviceItemID", deviceItemID, request);
			}
			lorlelin.beans.c.LoginForm userBean = null;
			if(request.getAttribute("varUserItemFormBean")!=null){
				userBean = (lorlelin.beans.c.LoginForm)request.getAttribute("varUserItemFormBean");
			}else{
				userBean = new lorlelin.beans.c.LoginForm();	
			}
			
			// A non-empty p1 takes priority over the alliance check and redirects the client to
			// the login page with the same p1 value.
			if(!StringFunctions.isEmpty(userItemID)){
				return new ActionForward(lorlelin.summit.util.ServerConfig.getServerURL()+"support/pririTiaWeb/pririTiaWebLogin.jsp?p1="+userItemID, true);
			}
			if(allianceID.equals("AWDNAS")){
				return mapping.findForward("failure_awd");
			}
			else return mapping.findForward("failure");
		}else{
			// Clearing SignOutAllianceID stops a value left by PririTiaWebLogoutAction from being
			// picked up later by MyAccountAction or EditProfileAction.
			mgr.setSessionString("SignOutAllianceID", null);
			UserStatus status = new UserStatus(mgr.getUserItemStatus());
			if(status.hasPririTiaWebOnStatus()){
				// Both the user's beta bit and the system beta flag are needed to reach
				// index_beta.jsp; if either is missing the user goes to index.jsp.
				if(status.hasBetaStatus() && lorlelin.summit.util.ServerConfig.isSystemBetaFlag()){
					return new ActionForward(lorlelin.summit.util.ServerConfig.getServerURL()+"support/pririTiaWeb/index_beta.jsp?p3="+deviceItemID,
					true);
				}else{
					return new ActionForward(lorlelin.summit.util.ServerConfig.getServerURL()+"support/pririTiaWeb/index.jsp?p3="+deviceItemID,
					true);
				}
			}else return mapping.findForward("nomionet");
		}
	}
}
