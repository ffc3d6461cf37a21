/*
 * Struts action that prepares the profile edit page. When a hadditional2 parameter decodes to the
 * id of an existing user, it logs the session in with that user's username and password read from
 * the database. The session's login state then picks either an alliance-aware failure forward or a
 * ProfileEditForm bean. That bean is stored as varEditProfileBean, which MyAccountAction also
 * reads. loadUserData merges submitted form fields over the stored useritem row, and doesUserExist
 * wraps an existence check on a pooled connection.
 */
package lorlelin.a.f;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;

public class EditProfileAction extends Action{
	public static final String MAX_EMAIL_EDIT_ATTEMPT_ERROR = "MAX_EMAIL_EDIT_ATTEMPT_ERROR";
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		
		// hadditional2 carries a DES-encrypted user item id as a hex string
		String hadditional2 = lorlelin.servlet.util.RequestParams.getParameterString("hadditional2","",request);
		// The id stays -1 when the parameter is missing or does not decode, and in that case no
		// login is attempted.
		int userItemID = -1;
		if(!StringFunctions.isEmpty(hadditional2) && PropertyFile.getDataFromHexString(hadditional2)!=null){
			try{
				userItemID = PropertyFile.desDecryptInt(PropertyFile.getDataFromHexString(hadditional2));
				// Login is attempted only for an id with a useritem row; an id with no row leaves
				// the session as it was.
				if(doesUserExist(userItemID)){
					String password = lorlelin.webTop.server.UserItemQueries.getPassword(userItemID);
					String username = lorlelin.webTop.server.UserItemQueries.getUsername(userItemID);
					mgr.login(username, password);
				}
			}catch(NullPointerException npe){
				System.out.println("***Something went with desencrypting useritemid***");
				npe.printStackTrace();
			}
		}
		
		// Falling back to SignOutAllianceID, which PririTiaWebLogoutAction sets, means a user who
		// just logged out of an AWDNAS session still gets the AWDNAS failure page.
		String allianceID = mgr.getSessionString("AllianceID","");
		if(StringFunctions.isEmpty(allianceID)){
			allianceID = mgr.getSessionString("SignOutAllianceID","");
		}
		if(!mgr.getIsLoggedIn()){		
			if(allianceID.equals("AWDNAS")){
				return mapping.findForward("failure_awd");
			}else return mapping.findForward("failure");
		}else{
			System.out.println("***EditProfileAction.execute()***");
			int useritemID = mgr.getUserItemID();
			lorlelin.beans.c.ProfileEditForm profileBean = new lorlelin.beans.c.ProfileEditForm();
			profileBean.setUseritemId(useritemID);
			profileBean = loadUserData(profileBean, useritemID, request);
			request.setAttribute("varEditProfileBean",profileBean);
			return mapping.findForward("success");			
		}
	}
	
	/**
	 * Each of firstname, lastname and email uses the submitted value when it is non-empty and the
	 * stored column otherwise, so a redisplayed form keeps the user's edits; unverifiedemail
	 * always comes from the row. confirmEmail defaults to the resolved email. Example: posting
	 * email=a@x with no confirmEmail sets both fields to a@x. With no matching row, the bean comes
	 * back unchanged.
	 */
	public static lorlelin.beans.c.ProfileEditForm loadUserData(lorlelin.beans.c.ProfileEditForm profileBean, int useritemId, HttpServletRequest request){
		System.out.println("***loadUserData()***useritemId: "+useritemId);
		String firstname = lorlelin.servlet.util.RequestParams.getParameterString("firstname","", request);
		String lastname = lorlelin.servlet.util.RequestParams.getParameterString("lastname","", request);
		String email = lorlelin.servlet.util.RequestParams.getParameterString("email","", request);
		String confirmEmail = lorlelin.servlet.util.RequestParams.getParameterString("confirmEmail","", request);
		
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			con = lorlelin.db.connection.ConnectionPools.getConnection();
			String sql = "select firstname, lastname, email, unverifiedemail from useritem where useritemid=?";
			ps = con.prepareStatement(sql);
			ps.setInt(1, useritemId);
			rs = ps.executeQuery();
			if(rs!=null&&rs.next()){
				profileBean.setFirstname(StringFunctions.isEmpty(firstname)?rs.getString(1):firstname);
				profileBean.setLastname(StringFunctions.isEmpty(lastname)?rs.getString(2):lastname);
				profileBean.setEmail(StringFunctions.isEmpty(email)?rs.getString(3):email);
				profileBean.setUnverifiedEmail(rs.getString(4));
				profileBean.setConfirmEmail(StringFunctions.isEmpty(confirmEmail)?profileBean.getEmail():confirmEmail);
			}
			// On success, resources close in the order result set, statement, connection. On
			// SQLException, closeAndCatch releases them instead and the partly filled bean is
			// still returned.
			rs.close();
			ps.close();
			lorlelin.db.connection.ConnectionPools.closeConnection(con);
			return profileBean;
		}catch(SQLException se){
			se.printStackTrace();
			lorlelin.db.connection.ConnectionPools.closeAndCatch(rs, ps, con);
			return profileBean;
		}
	}
	
	/**
	 * Returns false when the query throws, so a database error counts as no such user and the
	 * automatic login above is skipped.
	 */
	public static boolean doesUserExist(int useritemId){
		boolean userExists = false;
		Connection con = null;
		try{
			con = lorlelin.db.connection.ConnectionPools.getConnection();
			userExists = lorlelin.webTop.server.UserItemQueries.doesUserExist(useritemId,con);
			lorlelin.db.connection.ConnectionPools.closeConnection(con);			
		}catch(SQLException se){
			lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
			se.printStackTrace();
		}
		return userExists;
	}
}
