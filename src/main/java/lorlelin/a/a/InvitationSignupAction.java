/*
 * Prepares the invitation signup page. It first works out an invitee's user item ID and temporary
 * password from one of four sources: a user already logged in with a non-invitee account (who is
 * forwarded straight to a page chosen by dpid), an invitee already logged in whose password is
 * held in the session, an encrypted ID in hadditional2, or the plain p1/p2 parameters. Every path
 * that continues must then pass one shared check, where the incoming password equals the stored
 * one. It then fills the invitation bean through SubmitInvitationSignupAction.loadBean, builds the
 * link for logging in with an existing account, and stores the bean under varInvitationSignupBean
 * before forwarding to "success".
 */
package lorlelin.a.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;

public class InvitationSignupAction extends Action {
	
	/**
	 * Returns a Struts forward name. Problems reading the ID or looking it up end in "failure", a
	 * password mismatch ends in "error", and only a full pass reaches "success".
	 */
	public ActionForward execute(
					ActionMapping mapping,
					ActionForm form,
					HttpServletRequest request,
					HttpServletResponse response) 
					throws Exception {
		
		System.out.println("***InvitationSignupAction.execute()***");
		// a manager to get data from the session
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		
		// get data from the URL
		int incomingUserItemID = -1;
		String incomingTempUserPassword      = null;
		lorlelin.beans.b.e invitationBean = null;
		String dbTempUserPassword     = null;
		String allianceID                = null;
		
		// dpid selects the destination page: 0 is my account, 1 is a buy page and 2 is support;
		// the empty default is handled by the parse below.
		String dpid                 = lorlelin.servlet.util.RequestParams.getParameterString("dpid", "", request);		
		// hadditional2 carries a user item ID as a hex string of DES-encrypted bytes, the same
		// form SubmitSignupAction appends to pricing URLs.
		String hadditional2              = lorlelin.servlet.util.RequestParams.getParameterString("hadditional2", "", request);
		
		// Invitee accounts are told apart by the text INVITEE anywhere in the upper-cased
		// username, so "invitee" and "MyInvitee" both match; this value splits logged-in users
		// between the next two branches.
		String toUpperUserName = mgr.getUsername().toUpperCase();
		// user is already logged in
		if (mgr.getIsLoggedIn() && (toUpperUserName.indexOf("INVITEE") <= -1)) {
			// doesn't forward to the invitationLogin.jsp
			// just pick the forward for the requested destination
			allianceID = mgr.getSessionString("AllianceID", "");
			
			int pageId = 0;
			// A dpid that is not an integer, including the empty default, goes to myAccount.
			try {
				pageId = Integer.parseInt(dpid);
			}
			catch (NumberFormatException nfe) {
				return mapping.findForward("myAccount");
			}
			// Any other number leaves the switch without returning; no password was set in this
			// branch, so the shared check below then forwards to "error".
			switch (pageId) {
				case 0:
					return mapping.findForward("myAccount");
				case 1:
					// Alliances AP and AP2 go to the "buy" forward, and all others go to "phBuy".
					if (allianceID.equals("AP")
						|| allianceID.equals("AP2")) {
						return mapping.findForward("buy");
					}
					else {
						return mapping.findForward("phBuy");		
					}
				case 2:
					return mapping.findForward("support");									
			}
					
		}
		// user is already logged in as an invitee
		else if (mgr.getIsLoggedIn() && (toUpperUserName.indexOf("INVITEE") > -1)) {
			System.out.println("***logged in invitee***");
			// The ID comes from the session, not from the URL, because the invitee is already
			// logged in.
			incomingUserItemID = mgr.getUserItemID();
			
			// the password is kept in the session
			incomingTempUserPassword = (String)request.getSession().getAttribute("userSignupPassword");
			// now check if the invitee's password is the same as the userpassword
			boolean passwordOkay = lorlelin.webTop.server.UserItemQueries.isPasswordCorrect(incomingUserItemID, incomingTempUserPassword);
			if (passwordOkay) {
				dbTempUserPassword = incomingTempUserPassword;
			}
			else {
				dbTempUserPassword = "";
			}				
		}
		// if there is a hadditional2 field, this action is called from the PririTia applet
		else if (!StringFunctions.isEmpty(hadditional2)) {
				System.out.println("***from PririTia applet***");
				try {					
					// Hex decoding then DES decryption turns hadditional2 back into an int. A bad
					// string, a failed decryption or a failed lookup all land in the catch and
					// forward to "failure".
					int userItemID = PropertyFile.desDecryptInt(
							PropertyFile.getDataFromHexString(hadditional2) );
					// check if the user is an invitee using the userItemID
					String username = lorlelin.webTop.server.UserItemQueries.getUsername(userItemID);
					System.out.println("***userItemID: " + userItemID
						+ " username: " + username);
					// Only an account whose whole username is "invitee", ignoring case, is
					// accepted here. This is narrower than the substring test used for logged-in
					// users.
					if (username == null || !username.equalsIgnoreCase("invitee")) {
						return mapping.findForward("failure");
					}	
					else {
						incomingUserItemID = userItemID;
						// The password is read from the database and used both as the incoming
						// value and as the stored value, so the shared check passes. It is also
						// used to log the invitee in.
						incomingTempUserPassword = lorlelin.webTop.server.UserItemQueries.getPassword(incomingUserItemID);
						dbTempUserPassword = incomingTempUserPassword;						
						// log the user in
						mgr.login(
							username,
							dbTempUserPassword
						);						
					}				
				} catch (Exception ex) {
					System.out.println("***ActionForward.execute() something is wrong, " +
					"forward to home page***");
					return mapping.findForward("failure");
				}					
		}
		else {
			try {
				// p1 holds the user item ID and p2 the temporary password.
				String incomingUserIDString   	          = lorlelin.servlet.util.RequestParams.getParameterString("p1", "", request);
				if (StringFunctions.isEmpty(incomingUserIDString) && invitationBean != null) {
					incomingUserIDString = String.valueOf(invitationBean.getUserItemID());
				}
				// A missing or non-numeric p1 throws NumberFormatException, which the catch turns
				// into "failure".
				incomingUserItemID                        = Integer.parseInt(lorlelin.servlet.util.RequestParams.getParameterString("p1", "", request));
				incomingTempUserPassword                  = lorlelin.servlet.util.RequestParams.getParameterString("p2", "", request);
				if (StringFunctions.isEmpty(incomingTempUserPassword) && invitationBean != null) {
					incomingTempUserPassword = invitationBean.getTempPassword();
				}
				dbTempUserPassword = lorlelin.webTop.server.UserItemQueries.getPassword(incomingUserItemID);
			} catch (Exception ex) {
					System.out.println("***ActionForward.execute() something is wrong, " +
					"forward to home page***");
					return mapping.findForward("failure");
			}
		}

		
		// reuse a bean that is already stored in the request
		if (request.getAttribute("varInvitationLoginBean") != null) {
			invitationBean = (lorlelin.beans.b.e) request.getAttribute("varInvitationSignupBean");
		}
		
		// now checks if password in URL and database are the same
		if (incomingTempUserPassword == null || !incomingTempUserPassword.equals(dbTempUserPassword)) {
			System.out.println("***ActionForward.execute() passwords don't match from URL and db");
			return mapping.findForward("error");
		}
		
		if (invitationBean == null) {
			invitationBean = new lorlelin.beans.b.e();
		}
		
		// These values are set before loadBean runs. loadBean then sets the user item ID again,
		// from p1 or else from the session, and fills the email and the form fields.
		invitationBean.setUserItemID(incomingUserItemID);
		invitationBean.setTempPassword(incomingTempUserPassword);
		
		String email = lorlelin.webTop.server.UserItemQueries.getEmail(incomingUserItemID);
			
		// Only the logged-in non-invitee branch takes the alliance from the session; the other
		// branches look it up by user item ID.
		if (StringFunctions.isEmpty(allianceID)) {
			allianceID = lorlelin.webTop.server.UserItemQueries.getUserAllianceID(incomingUserItemID);
		}
		
		invitationBean.setAllianceID(allianceID);
		
		SubmitInvitationSignupAction.loadBean(invitationBean, request, mgr);
		
		System.out.println("***email: " + email
			+ " email from bean: " + invitationBean.getEmail() );
		
		// link for logging in with an existing account
		invitationBean.setCurrentUserLoginUrl(
			lorlelin.summit.util.ServerConfig.getServerURL() + "get/invitationOldAccountLogin.do?" 
				+ "p1" + "=" + incomingUserItemID + "&" 
				+ "p2" + "=" + incomingTempUserPassword 
				+ "&dpid=" + dpid	
		);
		
		// The bean is stored under the name the success page reads.
		request.setAttribute("varInvitationSignupBean", invitationBean);
		
		return mapping.findForward("success");
	}
}
