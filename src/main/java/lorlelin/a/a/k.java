/*
 * Completes an invitation signup and updates the database. It copies `dpid` into a request
 * attribute and stops on stored request errors. The invitation bean is loaded through
 * `SubmitInvitationSignupAction`. For an existing-user invitee it may take beta status from the
 * inviter found by `getReferralID` and merge an existing account's permissions. It then marks the
 * email verified, logs the user in, notifies linked non-verified users, records the email as
 * non-verified and finally overwrites the invitee's password with a marker. Login happens before
 * the password is overwritten, so it uses the bean's password.
 */
package lorlelin.a.a;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.util.PreparedStatements;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.webPage.servlet.EmailVerificationProcessor;

public class k extends Action {

	/**
	 * The marker written as the invitee user item's password in the last step of `execute`.
	 */
	public static final String RESET_PASSWORD = "<RESET_PASSWORD>";

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		System.out.println("***SubmitInvitationSignupAction.execute()***");

		ActionErrors errors = null;

		boolean mergeAccount = false;

		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		String dpid = lorlelin.servlet.util.RequestParams.getParameterString("dpid", "", request);
		// The `dpid` parameter, or `""` when absent, is copied into a request attribute so the
		// forwarded page can read it.
		lorlelin.servlet.util.RequestParams.setAttributeString("dpid", dpid, request);

		if (request.getAttribute("errors") != null) {
			errors = (ActionErrors) request.getAttribute("errors");
		}

		// check for errors
		if ((errors != null) && (!errors.isEmpty())) {
			// A non-empty error set stops the action before any database change.
			return mapping.findForward("failure");
		}

		System.out.println("***Invitation current account login no errors. Update database***");

		// load the information into the bean
		lorlelin.beans.b.e invitationBean = new lorlelin.beans.b.e();
		SubmitInvitationSignupAction.loadBean(invitationBean, request, mgr);

		// The invitee ID is taken before any merge reload of the bean. The final password update
		// therefore targets the user item from the request even if the bean is refilled later.
		int inviteeUseritemid = invitationBean.getUserItemID();

		request.getLocale();

		boolean setToBeta = false;
		
		// This is read from request attributes, not parameters. Only the exact value `Y` runs the
		// beta and merge logic.
		String invitee_is_existing_user = lorlelin.servlet.util.RequestParams.getAttributeString("invitee_is_existing_user", "", request);
		if (invitee_is_existing_user.equals("Y")) {
			int inviterUseritemid = getReferralID(inviteeUseritemid);
			UserStatus inviterUserStatus = lorlelin.webTop.server.UserItemQueries.getUserStatus(inviterUseritemid);
			// Beta is inherited only when the inviter has beta status and the system beta flag is
			// on at the same time.
			if (inviterUserStatus.hasBetaStatus() && lorlelin.summit.util.ServerConfig.isSystemBetaFlag()) {
				// invitee inherits beta status from the inviter while the system is in beta
				setToBeta = true;
			}
			String existing_account_useritemid = lorlelin.servlet.util.RequestParams.getAttributeString("existing_account_useritemid", "", request);
			// if the user has said that the invitation is an old account, merge it
			if (!StringFunctions.isEmpty(existing_account_useritemid)) {
				lorlelin.webTop.server.a.TransactionProcessor transProcessor = lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor();
				// first, transition all permissions that are tied to the old account to the invitee
				transProcessor.moveAllNonOwnerPermissions(invitationBean.getUserItemID(),
						Integer.parseInt(existing_account_useritemid));
				// notify clients of the changed existing account
				lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().notifyOfChangedUser(Integer.parseInt(existing_account_useritemid));
				// load up invitation signup bean from information from database
				System.out.println("***load bean from database, useritemid: " + existing_account_useritemid);

				// After this reload, the status update, login, alerts and email record below read
				// their user item ID, username, password and email from the refilled bean.
				SubmitInvitationSignupAction.loadBeanFromExistingUser(invitationBean, Integer.parseInt(existing_account_useritemid));
				mergeAccount = true;

			}

		}

		// The current status is read, the verified bit and optionally the beta bit are set, and
		// the combined value is written back.
		UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(invitationBean.getUserItemID());
		status.setEmailVerifiedStatus(true);
		if (setToBeta) {
			status.setBetaStatus(true);
		}
		lorlelin.webTop.server.DatabaseAction.updateUserStatus(invitationBean.getUserItemID(), status.getStatus());

		System.out.println("***from bean username: " + invitationBean.getUsername());
		mgr.login(invitationBean.getUsername(), invitationBean.getPassword());

		// alert linked non-verified users, after login
		System.out.println("***SubmitInvitationSignupAction.execute() about to send alert***");

		// A null result is allowed, because the loop condition checks for null before calling
		// `size()`.
		lorlelin.util.b.IntVector userIDs = lorlelin.webTop.server.a.TransactionProcessor.sendAlertToNonVerifiedUsers(invitationBean.getUserItemID());
		// notify clients
		for (int i = 0; (userIDs != null) && (i < userIDs.size()); i++) {
			lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().notifyOfChangedUser(userIDs.getInt(i));
		}

		// store the email as not yet verified
		Connection con = null;
		// On success the connection is closed normally. On any `Throwable` the trace is printed
		// and the connection closed with exceptions swallowed. In both cases execution goes on to
		// the password reset and `success`.
		try {
			con = lorlelin.db.connection.ConnectionPools.getConnection();
			EmailVerificationProcessor.setNonVerifiedEmail(invitationBean.getUserItemID(), invitationBean.getEmail(), con);
			lorlelin.db.connection.ConnectionPools.closeConnection(con);
		} catch (Throwable t) {
			t.printStackTrace();
			lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
		}

		// set password to bogus value so that it cannot be normally login without signing up first
		lorlelin.webTop.server.DatabaseAction.updatePassword(inviteeUseritemid, RESET_PASSWORD);

		return mapping.findForward("success");

	}
	
	/**
	 * Reads the `referral` column of `userreferralinfo` for the given user item, passing -1 to
	 * `PreparedStatements.getInt` as the value to use when no result is found.
	 */
	public static int getReferralID(int useritemid) {
		
		String referralSQL = "select referral from userreferralinfo where useritemid=?";
		
		return PreparedStatements.getInt(referralSQL, useritemid, -1);
		
	}

}
