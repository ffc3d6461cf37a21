/*
 * Struts action that checks who may open the admin password edit page and prepares that page's
 * form bean. execute runs three checks in order: logged in, admin or view-only admin status on the
 * user item, then an admin login in this session. The first check that fails picks the forward.
 * When all three pass, loadBean fills an EditAdminPasswordBean from the request parameters. The
 * expired flag is copied from an AdminLoginBean that an earlier step may have placed in the
 * request, and the bean is stored under varEditAdminPasswordBean. loadBean is static and public,
 * so SubmitAdminPasswordAction reuses it to read the same three parameters.
 */
package lorlelin.marketingSystem.a.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.webTop.client.databaseObject.UserStatus;

public class EditAdminPasswordAction extends Action {

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		// check that the user is logged in and has admin status
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		UserStatus status = new UserStatus(mgr.getUserItemStatus());
		if ((!mgr.getIsLoggedIn())) {
			return mapping.findForward("notloggedin");
		} else if (!status.hasAdminStatus() && !status.hasViewAOnlyAdminStatus()) {
			System.out.println("***not admin, forward to home***");
			return mapping.findForward("nonadmin");
		} else if(!mgr.getIsAdminLoggedIn() && !mgr.getIsViewOnlyAdminLoggedIn()) {
			// Status on the user item is not enough: the session must also show an admin or
			// view-only admin login, or the user goes to the admin login forward.
			System.out.println("***failed admin log in, forward to admin login***");
			return mapping.findForward("adminlogin");
		}
		// obtain the client info
		mgr.getUserItemID();
		lorlelin.marketingSystem.c.a.EditAdminPasswordBean passwordBean = new lorlelin.marketingSystem.c.a.EditAdminPasswordBean();
		passwordBean = loadBean(passwordBean, request);
		lorlelin.marketingSystem.c.a.AdminLoginBean adminUserbean = null;
		// get the adminuserbean with the isPasswordExpired variable set in 
		// this request
		if(request.getAttribute("varAdminUserBean") != null) {
			// On a plain visit the attribute is absent, and the bean's expired flag stays as its
			// constructor left it.
			adminUserbean = (lorlelin.marketingSystem.c.a.AdminLoginBean) request.getAttribute("varAdminUserBean");
			passwordBean.setPasswordExpired(adminUserbean.getIsPasswordExpired());
			System.out.println("***found adminuserbean in attribute "
				+ "getIsPasswordExpired(): "+adminUserbean.getIsPasswordExpired());
		}
		request.setAttribute("varEditAdminPasswordBean",passwordBean);
		// forward to success
		return mapping.findForward("success");
	}
	
	public static lorlelin.marketingSystem.c.a.EditAdminPasswordBean loadBean(
		lorlelin.marketingSystem.c.a.EditAdminPasswordBean passwordBean,
		HttpServletRequest request) {
		// Each parameter is read with an empty-string default, and the three values are copied
		// unchanged into the bean that was passed in, which is also returned.
		String adminPassword = 
			lorlelin.servlet.util.RequestParams.getParameterString("adminPassword", "", request);
		String newAdminPassword =
			lorlelin.servlet.util.RequestParams.getParameterString("newAdminPassword", "", request);
		String confirmAdminPassword =
			lorlelin.servlet.util.RequestParams.getParameterString("confirmAdminPassword","",request);
			
		passwordBean.setAdminPassword(adminPassword);
		passwordBean.setNewAdminPassword(newAdminPassword);
		passwordBean.setConfirmAdminPassword(confirmAdminPassword);
				
		return passwordBean;
	}	
	
}
