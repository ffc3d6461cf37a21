/*
 * Handles the forgot-password form submission and answers only with redirects. It resolves the
 * request to one account id: by username with email as a fallback, or by email alone when no
 * username is given. It then limits repeated requests for that account, asks MessageManager to
 * send the message and records the request. The redirect goes to Home with loginError=3 when an
 * account is found and under the limit. Otherwise it goes back to ForgotPassword with one of the
 * three public flag names set to 1, which ForgotPassword reads as parameters.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.util.PreparedStatements;
import lorlelin.servlet.util.RequestParams;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserRequests;
import lorlelin.webTop.server.message.MessageManager;

public class ForgotPasswordForm extends HttpServlet {

	/**
	 * ForgotPassword reads these same names as request parameters, so changing one here changes
	 * both sides.
	 */
	public static String NOT_FOUND = "notFound";

	public static String DUPLICATE_EMAILS = "duplicateEmails";

	public static String MAX_ATTEMPTS_REACHED = "maxAttemptsReached";

	private static Log log = LogFactory
			.getLog(ForgotPasswordForm.class);

	private static HtmlTemplate emailHtmlMaker = null;

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String username = RequestParams.getParameterString("username",
				"", request);
		String email = RequestParams.getParameterString("email", "",
				request);
		int userItemID = -1;
		boolean duplicateEmail = false;
		boolean maxAttemptsReached = false;
		// A username of only spaces counts as blank, since input is judged on its trimmed length.
		// The lookups still receive the untrimmed text.
		if (username.trim().length() > 0) {
			userItemID = getUserItemIDFromUsername(username);
			if (userItemID <= 0 && !StringFunctions.isEmpty(email)) {
				userItemID = getUserItemIDFromEmail(email);
			}
		} else if (email.trim().length() > 0) {
			// The email-only lookup depends on how many accounts share the address. counts=1 uses
			// that account. counts=3 with verifiedCounts=1 uses the single verified one. counts=3
			// with 0 or 2 verified sets the duplicate flag. counts=0 leaves userItemID at -1,
			// which ends in the not-found redirect.
			int counts = lorlelin.webTop.server.UserItemQueries.getNumAccountsUsingSameEmail(email);
			int verifiedCounts = lorlelin.webTop.server.UserItemQueries
					.getNumAccountsUsingSameVerifiedEmail(email);
			if (counts > 0 && counts == 1) {
				userItemID = getUserItemIDFromEmail(email);
			} else if (counts > 1 && verifiedCounts == 1) {
				userItemID = getUserItemIDFromVerifiedEmail(email);
			} else if (counts > 1) {
				duplicateEmail = true;
			}
		}
		boolean isFound = userItemID > 0;
		if (isFound) {
			// at most 6 requests per user within 10 minutes
			int numRequests = UserRequests
					.getNumRequestsSentInPeriod(
							"FORGOT_PASSWORD",
							userItemID, 600000L);
			// The count covers a window of 600000 ms, which is 10 minutes. A request is recorded
			// only after sendPassword returns true.
			if (numRequests < 6) {
				boolean isSuccessfullySent = sendPassword(userItemID, username);
				if (isSuccessfullySent) {
					UserRequests.updateUserRequest(
							"FORGOT_PASSWORD",
							userItemID);
				}
			} else {
				maxAttemptsReached = true;
			}
		}
		// Success takes priority, then the rate limit, then duplicates. Blank input and failed
		// lookups both fall through to the not-found redirect.
		if (isFound && !maxAttemptsReached) {
			response
					.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet."
							+ "Home?loginError=3");
		} else if (maxAttemptsReached) {
			response
					.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet."
							+ "ForgotPassword?"
							+ MAX_ATTEMPTS_REACHED + "=1");
		} else if (duplicateEmail) {
			response
					.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet."
							+ "ForgotPassword?"
							+ DUPLICATE_EMAILS + "=1");
		} else {
			response
					.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet."
							+ "ForgotPassword?"
							+ NOT_FOUND + "=1");
		}
	}

	public int getUserItemIDFromUsername(String username) {
		return PreparedStatements.getInt(
				"select userItemID from userItem where username=?",
				username.toUpperCase(), 0);
	}

	/**
	 * Matches the email case-insensitively and skips accounts whose username is INVITEE in any
	 * case.
	 */
	public int getUserItemIDFromEmail(String email) {
		String inviteeUsername = "INVITEE";
		return PreparedStatements
				.getInt(
						"select userItemID from userItem where upper(email)=upper(?) and upper(username) != upper(?) ",
						email, inviteeUsername, 0);
	}

	/**
	 * Same match as getUserItemIDFromEmail, plus the requirement that bit 512 of status is set.
	 */
	public int getUserItemIDFromVerifiedEmail(String email) {
		String inviteeUsername = "INVITEE";
		return PreparedStatements
				.getInt(
						"select userItemID from userItem where upper(email)=upper(?) and upper(username) != upper(?) and status & 512 != 0",
						email, inviteeUsername, 0);
	}

	/**
	 * Fetches the password, preferred name and email for the account and sends only when all three
	 * are non-null. Otherwise it returns false and the caller records no request.
	 */
	public boolean sendPassword(int userItemID, String username) {
		String password = lorlelin.webTop.server.UserItemQueries.getPassword(userItemID);
		String preferredName = lorlelin.webTop.server.UserItemQueries.getPreferredName(userItemID);
		String email = lorlelin.webTop.server.UserItemQueries.getEmail(userItemID);
		if (StringFunctions.isEmpty(username)) {
			username = lorlelin.webTop.server.UserItemQueries.getUsername(userItemID);
		}
		if (password != null && preferredName != null && email != null) {
			return sendPassword(userItemID);
		} 
		return false;
	}

	/**
	 * The id is passed to sendEventDrivenMessages inside a one-element list, together with the
	 * value 10. Any exception is printed to standard error and logged with its stack trace at info
	 * level. The result is true whether or not the call throws.
	 */
	private static boolean sendPassword(int userItemID) {
		lorlelin.util.b.IntVector os = new lorlelin.util.b.IntVector();
		os.add(userItemID);
		try {
			MessageManager.sendEventDrivenMessages(
					10, os);
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			log.info("==== Oops, send Forgot Password email throws an Exception: "
					+ stringWriter.toString());
		}
		return true;
	}

	/**
	 * Synchronized so that concurrent first calls build a single template instance.
	 */
	private static synchronized HtmlTemplate getEmailHtmlMaker() {
		if (emailHtmlMaker == null) {
			emailHtmlMaker = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants
					.getRootTemplateDirectory(1)
					+ "ForgotPasswordEmail.txt");
		}
		return emailHtmlMaker;
	}

	public static void main(String[] args) {
		int userItemID = 1456;
		boolean success = sendPassword(userItemID);
		System.out.println("Success: " + success);
	}
}
