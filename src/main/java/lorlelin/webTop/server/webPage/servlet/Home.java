/*
 * Renders the home page, and on logout=1 ends the session first. The page is Template.html filled
 * with the title, a left column and a body from the file named by bodyTemplate. The left column
 * holds the menu, plus a login box for visitors who are not logged in. The three templates are
 * loaded once in init. buildLoginBox is public and static and takes its maker and error code as
 * arguments.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.ConvertUtils;

import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.EmptyStringAwareTimestampConverter;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class Home extends HttpServlet {

	private static String TITLE_STRING = "PririTia Home";

	protected String bodyTemplate = "Home.html";

	protected HtmlTemplate loginHtmlMakerTemplate = null;

	protected HtmlTemplate bodyHtmlMakerTemplate = null;

	protected HtmlTemplate templateHtmlMakerTemplate = null;

	public static int LOGOUT = 4;

	/**
	 * writeUTF stores a two-byte length followed by modified UTF-8, so a note whose encoded form
	 * exceeds 65535 bytes throws. That IOException, like a failure to open the file, is printed
	 * and not passed on. An existing file is overwritten.
	 */
	public static void writeNote(String note, String filename) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filename);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeUTF(note);
			dos.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * init reads bodyTemplate at call time. A subclass that assigns another file name in its field
	 * initializer or constructor therefore gets that body instead of Home.html.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		System.out.println("***bodyTemplate: " + bodyTemplate);
		loginHtmlMakerTemplate = new HtmlTemplate(
				lorlelin.webTop.server.webPage.WebPageConstants
						.getRootTemplateDirectory(1)
						+ "LoginTable.html");
		bodyHtmlMakerTemplate = new HtmlTemplate(
				lorlelin.webTop.server.webPage.WebPageConstants
						.getRootTemplateDirectory(1)
						+ bodyTemplate);
		templateHtmlMakerTemplate = new HtmlTemplate(
				lorlelin.webTop.server.webPage.WebPageConstants
						.getRootTemplateDirectory(1)
						+ "Template.html");

		// ConvertUtils keeps its converters in a shared static registry. This registration for
		// java.sql.Timestamp therefore affects every BeanUtils conversion in the same class
		// loader, not only this servlet.
		ConvertUtils.register(new EmptyStringAwareTimestampConverter(),
				java.sql.Timestamp.class);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		SessionManager sessionManager = new SessionManager(
				request);
		boolean doLogout = lorlelin.servlet.util.RequestParams.getParameterInt(
				"logout", 0, request) == 1;
		int loginError = lorlelin.servlet.util.RequestParams.getParameterInt(
				"loginError", 0, request);
		// A logout replaces any loginError from the request with LOGOUT, so the login box receives
		// 4.
		if (doLogout) {
			sessionManager.logout();
			loginError = LOGOUT;
		}
		HtmlMaker loginHtmlMaker = new HtmlMaker(
				loginHtmlMakerTemplate);
		HtmlMaker bodyHtmlMaker = new HtmlMaker(
				bodyHtmlMakerTemplate);
		HtmlMaker templateHtmlMaker = new HtmlMaker(
				templateHtmlMakerTemplate);

		response.setContentType("text/html");
		lorlelin.servlet.util.RequestParams.setNoCaching(response);

		// Setup body
		StringBuffer bodyContents = new StringBuffer(4096);
		// The body template gets no substitutions. It is rendered as it stands into bodyContents
		// before the page template opens the response.
		bodyHtmlMaker.reset(bodyContents);

		boolean isLoggedIn = sessionManager.getIsLoggedIn();

		bodyHtmlMaker.close();

		// Setup menu and main content
		StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(
				0, isLoggedIn, sessionManager.getUserItemStatus());
		StringBuffer leftSideContents = new StringBuffer(4096);
		leftSideContents.append(menuContents.toString());
		templateHtmlMaker.reset(response);

		templateHtmlMaker.doReplace(TITLE_STRING);

		if (!sessionManager.getIsLoggedIn()) {
			StringBuffer loginContents = buildLoginBox(
					0, loginHtmlMaker, loginError);
			leftSideContents.append(loginContents.toString());

			lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker, loginHtmlMaker);
		} else {
			lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker, null);
		}

		templateHtmlMaker.doReplace(leftSideContents);
		templateHtmlMaker.doReplace(bodyContents);
		templateHtmlMaker.close();

	}

	/**
	 * Builds the login box for the given page, showing the given login error.
	 */
	public static StringBuffer buildLoginBox(int pageID,
			HtmlMaker loginHtmlMaker, int loginError) {
		StringBuffer loginContents = new StringBuffer(4096);
		loginHtmlMaker.reset(loginContents);
		// The error code becomes the switch value as text, so 3 from ForgotPasswordForm's redirect
		// becomes "3". The page id travels in a hidden ID field, which is 0 for the home page.
		loginHtmlMaker.doSwitchDecision("" + loginError);
		StringBuffer pageIDHiddenTag = HtmlTemplate.constructHiddenTag("ID",
				String.valueOf(pageID));
		loginHtmlMaker.doReplace(pageIDHiddenTag);
		loginHtmlMaker.close();
		return loginContents;
	}
}
