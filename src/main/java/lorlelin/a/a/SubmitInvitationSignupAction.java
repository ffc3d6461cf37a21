/*
 * Handles the submitted invitation signup form. When no validation errors are present, it loads a
 * fresh invitation bean from the request, verifies the invitation, and then does one of two
 * things. If request attributes mark the invitee as an existing user, it merges the invitee into
 * that account; otherwise it saves the new profile and the signup time. It then sets status bits,
 * logs the user in, notifies affected users, records the email as not yet verified and picks a
 * forward from the merge flag or dpid. loadBean is shared with InvitationSignupAction, and
 * loadBeanFromExistingUser switches the bean over to the merged account.
 */
package lorlelin.a.a;

import java.sql.Connection;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.webPage.servlet.EmailVerificationProcessor;

public class SubmitInvitationSignupAction extends Action {
	
	/**
	 * An exception anywhere in the main flow is printed and ends in "failure", as does a non-empty
	 * errors attribute.
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		
		throws Exception 
		{
			System.out.println("***SubmitInvitationSignupAction.execute()***");
		
			try {
				ActionErrors errors = null;
				boolean mergeAccount = false;
				
				String dpid = lorlelin.servlet.util.RequestParams.getParameterString("dpid", "", request);
				// use dpid to decide which forward to use if everything is successful
				// set dpid as an attribute
				lorlelin.servlet.util.RequestParams.setAttributeString("dpid", dpid, request);
				
				if (request.getAttribute("errors") != null) {
					errors = (ActionErrors) request.getAttribute("errors");
				}
				// The update runs only when the errors attribute is absent or holds an empty
				// ActionErrors.
				if (errors == null || errors.isEmpty()) {
					System.out.println("***Invitation signup no errors. Update database***");
					// create a Java Bean
					lorlelin.beans.b.e invitationBean = new lorlelin.beans.b.e();
					// load data into the bean
					lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);	
					loadBean(invitationBean, request, mgr);
					// Verification must succeed before any database write happens in this method.
					if (!isInvitationVerified(invitationBean, request, mgr)) {
						System.out.println("***SubmitInvitationSignupAction.execute() temp password does not match");
						return mapping.findForward("failure");
					}
					
					// update data to the database					
					Locale localeInfo = request.getLocale();
					
					boolean setToBeta = false;
										
					// The existing-user flag is read from request attributes, not from parameters,
					// and must equal "Y".
					if (lorlelin.servlet.util.RequestParams.getAttributeString("invitee_is_existing_user", "", request).equals("Y")) {
						// the invitee inherits beta status from the inviting user
						int inviterID = k.getReferralID(invitationBean.getUserItemID());
						UserStatus inviterStatus = lorlelin.webTop.server.UserItemQueries.getUserStatus(inviterID);
						// Beta status is granted only when the inviter has it and the system-wide
						// beta flag is on.
						if (inviterStatus.hasBetaStatus() && lorlelin.summit.util.ServerConfig.isSystemBetaFlag()) {
							setToBeta = true;
						}
						String existingAccountUserItemId = lorlelin.servlet.util.RequestParams.getAttributeString("existing_account_useritemid", "", request);
						// Without an existing account ID, this branch writes nothing here, and the
						// steps below run on the invitee's own ID.
						if (!StringFunctions.isEmpty(existingAccountUserItemId)) {
							// merge the invitee account into the existing account
							lorlelin.webTop.server.a.TransactionProcessor transProcessor = lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor();
							// Permissions are moved while the bean still holds the invitee's ID.
							// The reload that follows replaces that ID with the existing account's
							// ID, so the status update, login and notifications below act on the
							// existing account, and mergeAccount later selects "warning".
							transProcessor.moveAllNonOwnerPermissions(
								invitationBean.getUserItemID(),
								Integer.parseInt(existingAccountUserItemId)
							);
							loadBeanFromExistingUser(
								invitationBean, 
								Integer.parseInt(existingAccountUserItemId)
							);
							mergeAccount = true;
						}						
					}
					else {
						// The username is stored upper-cased, and the locale is stored in
						// Locale.toString form, for example "en_US".
						lorlelin.webTop.server.DatabaseAction.updateUserInfo(invitationBean.getUserItemID()
							, invitationBean.getUsername().toUpperCase()
							, invitationBean.getPassword()
							, invitationBean.getFirstname()
							, invitationBean.getLastname()
							, invitationBean.getAllowEmails()
							, localeInfo.toString()
							, invitationBean.getPhoneNumber()
						);
						
						// update user signup date. 
						lorlelin.webTop.server.DatabaseAction.updateSignupDate(invitationBean.getUserItemID(), System.currentTimeMillis());
						
						// if an invitee registers a new account, they're logged in at the end of this
						// action -- add this for the greeting message of the home page.
						request.setAttribute("welcome", "1");
					}
					
					// store the invitee password temporarily in the session
					request.getSession().setAttribute(
						"userSignupPassword",
						invitationBean.getPassword()
					);
					
					// This is a read-modify-write. Existing status bits are kept, email verified
					// and used-product-before are set, and beta is set only when setToBeta is
					// true.
					UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(invitationBean.getUserItemID());
					status.setEmailVerifiedStatus(true);
					if (setToBeta) {
						status.setBetaStatus(true);
					}
					status.setUsedProductBeforeStatus(true);
					lorlelin.webTop.server.DatabaseAction.updateUserStatus(invitationBean.getUserItemID(), status.getStatus());
					
					// In the merge case these credentials are the existing account's stored
					// username and password, not the values typed into the form.
					mgr.login(invitationBean.getUsername(), invitationBean.getPassword());
					String allianceID = mgr.getSessionString("AllianceID", "");
					System.out.println("***SubmitInvitationSignupAction.execute() about to send alert***");
					lorlelin.util.b.IntVector users = lorlelin.webTop.server.a.TransactionProcessor.sendAlertToNonVerifiedUsers(invitationBean.getUserItemID());
					// The returned vector may be null; the loop condition guards against it and
					// notifies each listed user.
					for (int i=0; (users != null && i<users.size()); i++) {
						lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().notifyOfChangedUser(users.getInt(i));
					}
					// record the invitee's email as non verified in case the invitee changed the account
					Connection con = null;
					// The connection is closed on the normal path. On any Throwable the trace is
					// printed and the connection is closed with errors suppressed; con is still
					// null if getConnection itself failed. The flow continues in either case.
					try {
						con = lorlelin.db.connection.ConnectionPools.getConnection();
						EmailVerificationProcessor.setNonVerifiedEmail(invitationBean.getUserItemID(), invitationBean.getEmail(), con);
						lorlelin.db.connection.ConnectionPools.closeConnection(con);
					} catch(Throwable se) {
						se.printStackTrace();
						lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
					}
					
					lorlelin.webTop.server.a.TransactionProcessor transactionProcessor = lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor();
					transactionProcessor.notifyOfChangedUser(invitationBean.getUserItemID());
					
					if (mergeAccount) {
						return mapping.findForward("warning");
					}
					else {
						// An empty or non-numeric dpid, 0, or any number outside 0–2 ends in
						// "success". For 1, AP and AP2 go to "phBuy" and all other alliances go to
						// "buy".
						if (!StringFunctions.isEmpty(dpid)) {
							int pageId = 0;
							try {
								pageId = Integer.parseInt(dpid);
							}
							catch (NumberFormatException nfe) {
								return mapping.findForward("success");
							}
							switch (pageId) {
								case 0:
									return mapping.findForward("success");
								case 1:
									if (allianceID.equals("AP")
										|| allianceID.equals("AP2")) {
										return mapping.findForward("phBuy");
									}
									else {
										return mapping.findForward("buy");		
									}
								case 2:
									return mapping.findForward("support");									
							}
						}
						// By default, forward to success
						return mapping.findForward("success");
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				System.out.println("***There is an exception thrown in the SubmitInvitationSignupAction!!!");
			}				
			return mapping.findForward("failure");
	}

	/**
	 * The user item ID comes from p1 when present, otherwise from the session; a non-numeric p1
	 * throws NumberFormatException to the caller. The email is read from the database for that ID,
	 * and every other field comes from request parameters, defaulting to "".
	 */
	public static void loadBean(lorlelin.beans.b.e invitationBean, HttpServletRequest request, lorlelin.webTop.server.webPage.SessionManager mgr) {
		
		String uidString 	 = lorlelin.servlet.util.RequestParams.getParameterString("p1", "", request);
		int useritemID = -1;
		if (!StringFunctions.isEmpty(uidString)) {
			useritemID = Integer.parseInt(uidString);
		}
		else {
			useritemID = mgr.getUserItemID();
		}		
		
		String email = lorlelin.webTop.server.UserItemQueries.getEmail(useritemID);
		String username   = lorlelin.servlet.util.RequestParams.getParameterString("username", "", request);
		String password   = lorlelin.servlet.util.RequestParams.getParameterString("password", "", request);
		String confirmPassword = lorlelin.servlet.util.RequestParams.getParameterString("confirmPassword", "", request);
		String firstname = lorlelin.servlet.util.RequestParams.getParameterString("firstname", "", request);
		String lastname  = lorlelin.servlet.util.RequestParams.getParameterString("lastname", "", request);
		String phoneNumber = lorlelin.servlet.util.RequestParams.getParameterString("phoneNumber", "", request);
		String allowEmails = lorlelin.servlet.util.RequestParams.getParameterString("allowEmails", "", request);
		
		invitationBean.setUserItemID(useritemID);
		invitationBean.setEmail(email);
		invitationBean.setUsername(username);
		invitationBean.setPassword(password);
		invitationBean.setConfirmPassword(confirmPassword);
		invitationBean.setFirstname(firstname);
		invitationBean.setLastname(lastname);
		invitationBean.setPhoneNumber(phoneNumber);
		invitationBean.setAllowEmails(allowEmails);		
	}
	
	/**
	 * Returns true without a password check when p1 is absent, or when the logged-in user is the
	 * bean's user. Otherwise the stored password must be non-empty and equal p2, so a stored value
	 * of "" fails even when p2 is "".
	 */
	private static boolean isInvitationVerified(lorlelin.beans.b.e invitationBean, HttpServletRequest request, lorlelin.webTop.server.webPage.SessionManager mgr) {
		String uidString = lorlelin.servlet.util.RequestParams.getParameterString("p1", "", request);
		if (StringFunctions.isEmpty(uidString)
			|| (mgr.getIsLoggedIn() && invitationBean.getUserItemID() == mgr.getUserItemID())) {
			return true;
		}
		String tempPassword = lorlelin.servlet.util.RequestParams.getParameterString("p2", "", request);
		String dbTempPassword = lorlelin.webTop.server.UserItemQueries.getPassword(invitationBean.getUserItemID());
		return !StringFunctions.isEmpty(dbTempPassword) && dbTempPassword.equals(tempPassword);
	}
	
	/**
	 * Every field is read from the database for the given ID, and confirmPassword is set equal to
	 * the password. The phone number is not touched, so the bean keeps the value loadBean took
	 * from the form.
	 */
	public static void loadBeanFromExistingUser(lorlelin.beans.b.e invitationBean, int userItemID) {
		
		String email = lorlelin.webTop.server.UserItemQueries.getEmail(userItemID);
		String username   = lorlelin.webTop.server.UserItemQueries.getUsername(userItemID);
		String password   = lorlelin.webTop.server.UserItemQueries.getPassword(userItemID);
		String confirmPassword = password;
		String firstname = lorlelin.webTop.server.UserItemQueries.getFirstName(userItemID);
		String lastname  = lorlelin.webTop.server.UserItemQueries.getLastName(userItemID);
		String allowEmails = lorlelin.webTop.server.UserItemQueries.getAllowEmails(userItemID);
		
		invitationBean.setUserItemID(userItemID);
		invitationBean.setEmail(email);
		invitationBean.setUsername(username);
		invitationBean.setPassword(password);
		invitationBean.setConfirmPassword(confirmPassword);
		invitationBean.setFirstname(firstname);
		invitationBean.setLastname(lastname);
		invitationBean.setAllowEmails(allowEmails);		
	}
}
