/*
 * Reads the outcome flags of an email verification that an earlier step left as request
 * attributes. It copies them into a VerificationStatus bean and forwards to "success" with the
 * bean stored under "varEmailVerificationBean". Each flag counts as true only when its attribute
 * equals "1". A missing attribute defaults to "" and so reads as false. Besides the request
 * values, loadBean asks the database, through isPririTiaInstalled, whether the verified address
 * owns any node row.
 */
package lorlelin.a.c;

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

import lorlelin.db.connection.ConnectionPools;
import lorlelin.webTop.server.webPage.servlet.EmailVerificationProcessor;

public class EmailVerificationAction  extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
				    throws Exception {
	    //get parameters, etc

	    String isVerificationSuccessful =lorlelin.servlet.util.RequestParams.getAttributeString( EmailVerificationProcessor.VERIFICATION_SUCCESSFUL, "", request);
	    String unverifiedEmail = lorlelin.servlet.util.RequestParams.getAttributeString( EmailVerificationProcessor.UNVERIFIED_EMAIL, "", request);
	    String isNewAccount =lorlelin.servlet.util.RequestParams.getAttributeString( EmailVerificationProcessor.NEW_ACCOUNT, "", request);
	    String verifiedEmail = lorlelin.servlet.util.RequestParams.getAttributeString( EmailVerificationProcessor.VERIFIED_EMAIL, "", request);
	    String emailExists =lorlelin.servlet.util.RequestParams.getAttributeString( EmailVerificationProcessor.EMAIL_EXISTS, "", request);
	    String authenticationFailed =lorlelin.servlet.util.RequestParams.getAttributeString( EmailVerificationProcessor.AUTHENTICATION_FAILED, "", request);
	    
	    // detect whether email verification was successful
	    lorlelin.beans.d.VerificationStatus bean = new lorlelin.beans.d.VerificationStatus();
	    // The bean created on the line above is replaced here, so only the instance built by
	    // loadBean reaches the page.
	    bean=loadBean("1".equals(isVerificationSuccessful), verifiedEmail,unverifiedEmail, "1".equals(authenticationFailed), "1".equals(emailExists), "1".equals(isNewAccount));

	    // load the bean
	    request.setAttribute("varEmailVerificationBean",bean);

	    // go to success
	    return mapping.findForward("success");
	}
	



	public lorlelin.beans.d.VerificationStatus loadBean(boolean isVerificationSuccessful, String verifiedEmail, String unverifiedEmail, boolean authenticationFailed, boolean verifiedEmailExists, boolean isNewAccount) {
		lorlelin.beans.d.VerificationStatus bean = new lorlelin.beans.d.VerificationStatus();
		bean.setIsVerificationSuccessful(isVerificationSuccessful);
		bean.setVerifiedEmail(verifiedEmail);
		bean.setUnverifiedEmail(unverifiedEmail);
		bean.setVerifiedEmailExists(verifiedEmailExists);
		bean.setAuthenticationFailed(authenticationFailed);
		bean.setIsNewAccount(isNewAccount);
		
		// This is the only field that comes from the database rather than from the request, and a
		// failed lookup leaves it false.
		bean.setIsPririTiaInstalled(isPririTiaInstalled(verifiedEmail));
					
		return bean;
	}

	public static boolean isPririTiaInstalled(String verifiedEmail) {
	    // set up return false, then check the db.
	    
	    boolean retVal = false;

	    Connection con = null;
	    PreparedStatement ps = null;

	    ResultSet rs = null;

	    try {
	    	con = ConnectionPools.getConnection();			
	        // The query joins each user holding this email to the node rows it owns, giving one
	        // group per matching user. Only the first group returned is read. With no matching
	        // user, or a user without nodes, no row comes back and the result stays false.
	        String sql = "select count(nodeid) from useritem u, node n where u.useritemid=n.ownerid and u.email=? group by u.useritemid";
	        ps = con.prepareStatement(sql);
	        ps.setString(1,verifiedEmail);
	        
			rs = ps.executeQuery ();
			// Because the inner join drops users that own no nodes, any row that does come back
			// already has a count of at least one.
			if(rs != null && rs.next()){
				if(rs.getInt(1)>0){
					retVal = true;
				}				
			}
		    rs.close();
		    ps.close();
		    
		    ConnectionPools.closeConnection(con);
  	
	    }catch (SQLException se){	       
	        // On SQLException the statement, result set and connection are released here, and
	        // false is returned instead of the exception propagating.
	        ConnectionPools.closeAndCatch(rs,ps,con);
	        se.printStackTrace();
	    } 

	    return retVal;
	}
	
}
