/*
 * Struts action that builds the My Account page. For logged-out visitors it records the alliance
 * in the session, from the AllianceID parameter or from the value left at logout, and returns an
 * AWDNAS or default failure forward. For logged-in users it fills a LoginForm from the useritem
 * row through loadUserData. It marks the bean with the results of any profile or password update
 * whose bean was forwarded as a request attribute, and sets email display flags from the
 * verification state. Every logged-in visit is recorded through UserRequests.
 */
package lorlelin.a.f;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserRequests;

public class MyAccountAction extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		System.out.println("***MyAccountAction.execute()***");
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		if(!mgr.getIsLoggedIn()){
			System.out.println("***login failed***"+mapping.findForward("failure").toString());
			String allianceID = lorlelin.servlet.util.RequestParams.getParameterString("AllianceID", "", request);
			if(!StringFunctions.isEmpty(allianceID)){
				mgr.setSessionString("AllianceID", allianceID);
			}
			else if(!StringFunctions.isEmpty(mgr.getSessionString("SignOutAllianceID","")))
				mgr.setSessionString("AllianceID", mgr.getSessionString("SignOutAllianceID",""));
			// Only the AllianceID parameter is tested here, not the session value restored from
			// SignOutAllianceID above, so a visitor without the parameter gets the default failure
			// forward.
			if(allianceID.equals("AWDNAS")){
				return mapping.findForward("failure_awd");
			}
			else return mapping.findForward("failure");
		}
		else{
			// Clearing SignOutAllianceID keeps a logout value from being reused once the user is
			// logged in again.
			mgr.setSessionString("SignOutAllianceID", null);
			String title = lorlelin.servlet.util.RequestParams.getParameterString("title", "", request);
			lorlelin.servlet.util.RequestParams.setAttributeString("title", title, request);
			
			int userItemID = mgr.getUserItemID();
			lorlelin.beans.c.LoginForm userBean = new lorlelin.beans.c.LoginForm();
			userBean.setUserItemID(userItemID);
			// welcome is read as a request attribute, not a parameter, so only a forwarding action
			// that set it to 1 shows the welcome message and records NEW_ACCOUNT_VISIT_MY_ACCOUNT.
			String welcome = lorlelin.servlet.util.RequestParams.getAttributeString("welcome","",request);
			if(welcome.equals("1")){
				userBean.setWelcomeMessage("show");
				UserRequests.updateUserRequest("NEW_ACCOUNT_VISIT_MY_ACCOUNT", userItemID);
			}
			// These beans are present only when an edit action forwarded here. A successful
			// update, value 1, sets the matching flag so the page can confirm it.
			lorlelin.beans.c.ProfileEditForm profileBean = (lorlelin.beans.c.ProfileEditForm)request.getAttribute("varEditProfileBean");
			if(profileBean!=null && profileBean.getSuccessfulUpdate()==1)
				userBean.setSuccessfulProfileEdit(1);			
			lorlelin.beans.c.PasswordChangeForm passwordBean = (lorlelin.beans.c.PasswordChangeForm)request.getAttribute("varEditPasswordBean");
			if(passwordBean!=null && passwordBean.getSuccessfulUpdate()==1)
				userBean.setSuccessfulPasswordEdit(1);
			// This must run before the checks below, because the status and unverified email come
			// from the row it loads.
			userBean = loadUserData(userBean,userItemID);
			UserStatus status = userBean.getStatus();
			String unverifiedEmail = userBean.getUnverifiedEmail();
			// Email type is 0 only for an unverified account with no pending address, and 1
			// otherwise. The pending message is hidden (0) only when the account is verified and
			// nothing is pending. Example: verified with a pending address gives type 1 and
			// message 1; unverified with nothing pending gives type 0 and message 1.
			if(!status.hasEmailVerifiedStatus() && StringFunctions.isEmpty(unverifiedEmail))
				userBean.setEmailType(0);
			else 
				userBean.setEmailType(1);
			if(status.hasEmailVerifiedStatus() && StringFunctions.isEmpty(unverifiedEmail))
				userBean.setDisplayPendingEmailMessage(0);
			else
				userBean.setDisplayPendingEmailMessage(1);
			System.out.println("***userBean.getEmailType(): "+userBean.getEmailType()+
					" status.hasEmailVerifiedStatus(): "+status.hasEmailVerifiedStatus());
			
			request.setAttribute("varUserItemFormBean", userBean);
			// VISIT_MY_ACCOUNT is recorded on every logged-in visit, in addition to any welcome
			// entry above.
			UserRequests.updateUserRequest("VISIT_MY_ACCOUNT",userItemID);
			return mapping.findForward("success");
		}
	}
	
	
	/**
	 * Fills the bean from one useritem row by column position, so the select list order must match
	 * getter indices 1 to 13. The integer status column is wrapped in a UserStatus. Any Throwable
	 * is printed, resources are released through closeAndCatch, and the bean is returned as filled
	 * so far; with no row, it is returned untouched.
	 */
	public static lorlelin.beans.c.LoginForm loadUserData(lorlelin.beans.c.LoginForm userBean, int userItemID){
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			con = lorlelin.db.connection.ConnectionPools.getConnection();
			String sql = "select username, firstname,lastname,email,unverifiedemail,status,allowemails,emailoptout,mionetoptout,country, "
				+"zipcode, gender,locale from useritem where useritemid=?";
			ps = con.prepareStatement(sql);
			ps.setInt(1, userItemID);
			rs = ps.executeQuery();
			if(rs!=null&&rs.next()){
				userBean.setUsername(rs.getString(1));
				userBean.setFirstname(rs.getString(2));
				userBean.setLastname(rs.getString(3));
				userBean.setEmail(rs.getString(4));
				userBean.setUnverifiedEmail(rs.getString(5));
				userBean.setStatus(new UserStatus(rs.getInt(6)));
				userBean.setAllowEmails(rs.getString(7));
				userBean.setEmailOptOut(rs.getString(8));
				userBean.setPriritiaOptOut(rs.getString(9));
				userBean.setCountry(rs.getString(10));
				userBean.setZipCode(rs.getString(11));
				userBean.setGender(rs.getString(12));
				userBean.setLocale(rs.getString(13));
			}
			rs.close();
			ps.close();
			lorlelin.db.connection.ConnectionPools.closeConnection(con);
			return userBean;
		}catch(Throwable t){			
			t.printStackTrace();
			lorlelin.db.connection.ConnectionPools.closeAndCatch(rs, ps, con);
			return userBean;
		}
	}
}
