/*
 * Handles the payment-message opt-out form, using the same lookup as the general email opt-out.
 * Only the paymessageoptout column of rows matching the email is changed. Outcome flags on the
 * OptOutForm (emailEmpty, optoutSuccessful, dbError) are set to "Y" as they apply. The form is
 * stored under "OptOutBean" and the action always forwards to "success", doing nothing when form
 * is null.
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

public class SubmitPaymentEmailOptOutAction extends Action {
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		System.out.println("***SubmitPaymentEmailOptOutAction.execute()***");

		String email = lorlelin.servlet.util.RequestParams.getParameterString("email", "", request);
		
		boolean userExists = false;
				
		if (form != null) {
			lorlelin.beans.d.OptOutForm optOutBean = (lorlelin.beans.d.OptOutForm)form;
			
			if(StringFunctions.isEmpty(email)){
				System.out.println("***form != null && username is empty***");
				optOutBean.setEmailEmpty("Y");
			}
			else{
				optOutBean.setEmail(email);
				
				Connection con = null;
				PreparedStatement ps = null;
				
				ResultSet rs = null;
				
				try{
					con = ConnectionPools.getConnection();
					
					String sql = "select count(*) from useritem where email = ?";
					
					ps = con.prepareStatement(sql);
					ps.setString(1,email);
					
					rs = ps.executeQuery();
					if(rs!=null && rs.next()){
						// count(*) returns exactly one row, so a count above zero means at least
						// one row carries this email.
						userExists = rs.getInt(1) >0; 						
					}
					
					if(userExists){
						// Only the payment-message flag changes here, while the other opt-out
						// columns and allowemails keep their current values.
						sql = "update useritem set paymessageoptout='Y' where email=?";
						ps = con.prepareStatement(sql);
						ps.setString(1,email);
						ps.execute();
						// The commit comes before the success flag, so optoutSuccessful is only
						// set when the update has been committed.
						con.commit();
						ps.close();
						
						System.out.println("***user exists***update successful***");
						
						optOutBean.setOptoutSuccessful("Y");
					}
					
					rs.close();
					ps.close();
					
					ConnectionPools.closeConnection(con);
					
				}catch(Throwable t){
					// Errors are swallowed after releasing resources, and dbError lets the page
					// tell this case apart from an unknown address.
					t.printStackTrace();
					ConnectionPools.closeAndCatch(rs,ps,con);
					optOutBean.setdbError("Y");
				
				}
				
			}
			
			request.setAttribute("OptOutBean", optOutBean);

		}

		return mapping.findForward("success");

	}
}
