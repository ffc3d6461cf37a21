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
		lorlelin.webTop.server.webPage.a_2 mgr = new lorlelin.webTop.server.webPage.a_2(request);
		
		// hadditional2 carries a DES-encrypted user item id as a hex string
		String hadditional2 = lorlelin.servlet.util.a_2.getParameterString("hadditional2","",request);
		int userItemID = -1;
		if(!StringFunctions.isEmpty(hadditional2) && PropertyFile.getDataFromHexString(hadditional2)!=null){
			try{
				userItemID = PropertyFile.desDecryptInt(PropertyFile.getDataFromHexString(hadditional2));
				if(doesUserExist(userItemID)){
					String password = lorlelin.webTop.server.a_2.getPassword(userItemID);
					String username = lorlelin.webTop.server.a_2.getUsername(userItemID);
					mgr.login(username, password);
				}
			}catch(NullPointerException npe){
				System.out.println("***Something went with desencrypting useritemid***");
				npe.printStackTrace();
			}
		}
		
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
			lorlelin.beans.c.b profileBean = new lorlelin.beans.c.b();
			profileBean.setUseritemId(useritemID);
			profileBean = loadUserData(profileBean, useritemID, request);
			request.setAttribute("varEditProfileBean",profileBean);
			return mapping.findForward("success");			
		}
	}
	
	public static lorlelin.beans.c.b loadUserData(lorlelin.beans.c.b profileBean, int useritemId, HttpServletRequest request){
		System.out.println("***loadUserData()***useritemId: "+useritemId);
		String firstname = lorlelin.servlet.util.a_2.getParameterString("firstname","", request);
		String lastname = lorlelin.servlet.util.a_2.getParameterString("lastname","", request);
		String email = lorlelin.servlet.util.a_2.getParameterString("email","", request);
		String confirmEmail = lorlelin.servlet.util.a_2.getParameterString("confirmEmail","", request);
		
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			con = lorlelin.db.connection.h.getConnection();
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
			rs.close();
			ps.close();
			lorlelin.db.connection.h.closeConnection(con);
			return profileBean;
		}catch(SQLException se){
			se.printStackTrace();
			lorlelin.db.connection.h.closeAndCatch(rs, ps, con);
			return profileBean;
		}
	}
	
	public static boolean doesUserExist(int useritemId){
		boolean userExists = false;
		Connection con = null;
		try{
			con = lorlelin.db.connection.h.getConnection();
			userExists = lorlelin.webTop.server.a_2.doesUserExist(useritemId,con);
			lorlelin.db.connection.h.closeConnection(con);			
		}catch(SQLException se){
			lorlelin.db.connection.h.closeConnectionAndCatchExceptions(con);
			se.printStackTrace();
		}
		return userExists;
	}
}
