/*
 * Handles an opt-out request for the user ID and link token held in the submitted form. It reads
 * the user's current and unverified email and accepts the request only when the token matches the
 * value EmailVerification.getMd5EncryptedString gives for one of them. On a match it sets the
 * opt-out flags, replaces the stored email with a placeholder and commits, then sends alerts and
 * records the old address as non-verified. The form bean, carrying Y flags for each outcome, goes
 * to the "success" view, or to "failure" on any error.
 */
package lorlelin.a.c;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.verificationSystem.EmailVerification;
import lorlelin.webTop.server.webPage.servlet.EmailVerificationProcessor;

public class SubmitPririTiaOptOutAction extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
		System.out.println("***SubmitMioNetOptOutAction.execute()***");
		
		boolean userExists = false;
		
		lorlelin.beans.d.OptOutForm optOutBean = (lorlelin.beans.d.OptOutForm)form;
		
		int userID = optOutBean.getUserItemID();
		// A user ID of -1 marks an invalid request: the bean is flagged, no database work happens,
		// and the action still forwards to "success".
		if(userID==-1){
			System.out.println("***useritemid invalid***");
			optOutBean.setUserItemIDInvalid("Y");
		}
		else{
			optOutBean.setUserItemID(userID);
			
			String email = null;
			
			Connection con = null;
			PreparedStatement ps = null;
			
			ResultSet rs = null;
			try{
				con = ConnectionPools.getConnection();			
				
				String sql = "select email, unverifiedemail from useritem where userItemID = ?";
	
				ps = con.prepareStatement(sql);
				
				ps.setInt(1,userID);
				
				rs = ps.executeQuery ();
				if(rs!=null && rs.next()){
					// the link's g2 token, which the form hands on, must be that of the address the mail went to
					String token = optOutBean.getEncryptedEmail();
					// Both tests need a non-empty current email. A null or empty email column, or
					// a token matching neither address, leaves userExists false and nothing is
					// updated.
					userExists = !StringFunctions.isEmpty(rs.getString(1))
						&& (token.equals(EmailVerification.getMd5EncryptedString(rs.getString(1)))
							|| (!StringFunctions.isEmpty(rs.getString(2)) && token.equals(EmailVerification.getMd5EncryptedString(rs.getString(2)))));
				}
				
				if(userExists){
					// The old email is read before the update overwrites the column with the
					// placeholder, so it can be recorded as non-verified below.
					email = rs.getString(1);
					sql = "update useritem set mionetoptout='Y', emailoptout='Y', allowemails = null, email='noemail@mail.example' where useritemid=?";
					ps = con.prepareStatement(sql);
					ps.setInt(1,userID);
					ps.execute();
					con.commit();
					ps.close();
					
					System.out.println("***user exists***update successful***");
					
					optOutBean.setOptoutSuccessful("Y");
					
					// Alerts are skipped when the stored email was empty or was already the
					// placeholder.
					if(!StringFunctions.isEmpty(email) && !email.equalsIgnoreCase("noemail@mail.example")){
						lorlelin.util.b.IntVector userIDs = lorlelin.webTop.server.a.TransactionProcessor.sendAlertToNonVerifiedUsers(userID);
						// A null result from sendAlertToNonVerifiedUsers means no user is
						// notified.
						for(int i=0; userIDs!=null && i<userIDs.size();i++){
							lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().notifyOfChangedUser(userIDs.getInt(i));
						}
						EmailVerificationProcessor.setNonVerifiedEmail(userID, email, con);
					}
				}
				
				rs.close();
				ps.close();
				
				ConnectionPools.closeConnection(con);
				
			}catch(Throwable t){
				t.printStackTrace();
				ConnectionPools.closeAndCatch(rs,ps,con);
				optOutBean.setdbError("Y");
				return mapping.findForward("failure");

			}
		}
	
		
		// The success view reads the bean from the request attribute "OptOutBean".
		request.setAttribute("OptOutBean", optOutBean);
		return mapping.findForward("success");
	}

}
