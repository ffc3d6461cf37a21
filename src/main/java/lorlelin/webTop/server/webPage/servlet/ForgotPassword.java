/*
 * Renders the forgot-password page for GET and POST alike. Each request reads username, email and
 * three flag parameters and fills the ForgotPassword.html body into a buffer. It then streams
 * Template.html to the response with the title, a menu, the focus setting and the finished body.
 * The two templates are built once in init and shared by all requests, while each request gets its
 * own pair of HtmlMaker objects. The flag parameters are the ones ForgotPasswordForm appends when
 * it redirects back here.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class ForgotPassword extends HttpServlet {

	private HtmlTemplate bodyHtmlMakerTemplate = null;

	private HtmlTemplate templateHtmlMakerTemplate = null;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Both templates are loaded here once and reused by every request, so doGet depends on
		// init having run first.
		bodyHtmlMakerTemplate = new HtmlTemplate(
				lorlelin.webTop.server.webPage.WebPageConstants
						.getRootTemplateDirectory(1)
						+ "ForgotPassword.html");
		templateHtmlMakerTemplate = new HtmlTemplate(
				lorlelin.webTop.server.webPage.WebPageConstants
						.getRootTemplateDirectory(1)
						+ "Template.html");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		SessionManager sessionManager = new SessionManager(request);
		String username = lorlelin.servlet.util.RequestParams.getParameterString(
				"username", "", request);
		String email = lorlelin.servlet.util.RequestParams.getParameterString(
				"email", "", request);
		HtmlMaker bodyHtmlMaker = new HtmlMaker(
				bodyHtmlMakerTemplate);
		HtmlMaker templateHtmlMaker = new HtmlMaker(
				templateHtmlMakerTemplate);
		// Each flag is "" when its parameter is absent. ForgotPasswordForm sets one of them to "1"
		// in its redirect, for example notFound=1 after an unknown username.
		String notFound = lorlelin.servlet.util.RequestParams.getParameterString(
				ForgotPasswordForm.NOT_FOUND, "",
				request);
		String duplicateEmails = lorlelin.servlet.util.RequestParams.getParameterString(
				ForgotPasswordForm.DUPLICATE_EMAILS, "",
				request);
		String maxAttemptsReached = lorlelin.servlet.util.RequestParams
				.getParameterString(ForgotPasswordForm.MAX_ATTEMPTS_REACHED,
						"", request);
		response.setContentType("text/html");
		lorlelin.servlet.util.RequestParams.setNoCaching(response);

		// The body is finished into this buffer and closed before the page template starts writing
		// to the response, because the body goes into that template as one complete string.
		StringBuffer bodyContents = new StringBuffer(4096);
		bodyHtmlMaker.reset(bodyContents);
		bodyHtmlMaker.doSwitchDecision(notFound);
		bodyHtmlMaker.doSwitchDecision(maxAttemptsReached);
		bodyHtmlMaker.doSwitchDecision(duplicateEmails);
		// Username and email come straight from the request and are echoed back into the form, so
		// they pass through escapeHtml first; typing a<b then shows as text, not markup.
		bodyHtmlMaker.doReplace(escapeHtml(username));
		bodyHtmlMaker.doReplace(escapeHtml(email));
		bodyHtmlMaker.close();

		templateHtmlMaker.reset(response);

		String titleStr = "Forgot Password";
		templateHtmlMaker.doReplace(titleStr);

		lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);

		StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(
				30, sessionManager.getIsLoggedIn(),
				sessionManager.getUserItemStatus());
		templateHtmlMaker.doReplace(menuContents.toString());

		templateHtmlMaker.doReplace(bodyContents.toString());

		templateHtmlMaker.close();
	}

	/**
	 * Null becomes "". The five characters that matter in HTML text and quoted attributes become
	 * entities. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. The extra 16 of capacity
	 * leaves room for a few entities before the buffer grows.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		StringBuffer escaped = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
