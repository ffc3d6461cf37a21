/*
 * Serves a set of information pages chosen by the ID parameter. init places each page template in
 * bodyVector at its page id, and doGet looks the id up there, answering 404 for any slot without a
 * template. The chosen body takes its title from its own template and receives per-page
 * insertions. It is then placed inside Template.html next to the menu and, for visitors not logged
 * in, a login box.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.StringFunctions;
import lorlelin.util.b.StringVector;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class Info extends HttpServlet {

	public static final String TITLE = "title";

	private HtmlTemplate templateHtmlMakerTemplate = null;

	private HtmlTemplate loginHtmlMakerTemplate = null;

	/**
	 * Number of empty-string slots placed in bodyVector before the page templates are inserted.
	 */
	private static final int arraySize = 50;

	private Vector bodyVector = new Vector();

	public static final String KAYAKO_URL = "http://support.example/";

	public static final String FAQID = "FAQID";

	// FAQ links mapping. The key is the FAQ ID and the value is the link.
	public static Hashtable FAQ_URL_MAP = new Hashtable();

	static {
		FAQ_URL_MAP
				.put("FIREWALL_45",
						"http://support.example/index.php?_a=knowledgebase&_j=questiondetails&_i=45&nav=+%26gt%3B+%3Ca+href%3D%27index.php%3F_a%3Dknowledgebase%26_j%3Dsubcat%26_i%3D8%27%3EDownload+and+General+Use%3C%2Fa%3E+%26gt%3B+%3Ca+href%3D%27index.php%3F_a%3Dknowledgebase%26_j%3Dsubcat%26_i%3D15%27%3EFirewalls%3C%2Fa%3E");
	}

	public static StringVector CONTENTS = new StringVector();

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		loginHtmlMakerTemplate = new HtmlTemplate(
				lorlelin.webTop.server.webPage.WebPageConstants
						.getRootTemplateDirectory(1)
						+ "LoginTable.html");
		templateHtmlMakerTemplate = new HtmlTemplate(
				lorlelin.webTop.server.webPage.WebPageConstants
						.getRootTemplateDirectory(1)
						+ "Template.html");
		initializeContentVectors();
	}

	/**
	 * Vector.add(index, element) inserts and shifts later elements right. Each template lands at
	 * its id only because ids are added in ascending order. Inserting at 20 pushes the empty
	 * string there to 21; inserting at 21 then places the next template there and leaves the one
	 * at 20 in place. After the nine inserts the size is 59. The vector is cleared first, so a
	 * repeat call starts fresh.
	 */
	void initializeContentVectors() {
		bodyVector.removeAllElements();
		for (int i = 0; i < arraySize; i++) {
			bodyVector.add("");
		}
		addPageToVector("info/Info.html", 20);
		addPageToVector("info/Info_Features.html", 21);
		addPageToVector("info/Info_Demo.html", 22);
		addPageToVector("info/Info_Comparison.html", 23);
		addPageToVector("info/Info_Pricing.html", 24);
		addPageToVector("info/Support.html", 40);
		addPageToVector("info/About.html", 50);
		addPageToVector("info/About_Corporate.html", 51);
		addPageToVector("info/About_Contact.html", 52);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		SessionManager sessionManager = new SessionManager(
				request);
		HtmlMaker templateHtmlMaker = new HtmlMaker(
				templateHtmlMakerTemplate);

		HtmlMaker loginHtmlMaker = new HtmlMaker(
				loginHtmlMakerTemplate);

		// ID defaults to 1, and slot 1 holds an empty string, so a request without ID gets a 404.
		int pageID = lorlelin.servlet.util.RequestParams.getParameterInt(
				"ID", 1, request);

		String faqID = lorlelin.servlet.util.RequestParams.getParameterString(
				FAQID, "", request);
		// the FAQ page is shown as the support page
		if (pageID == 28) {
			pageID = 40;
		}
		response.setContentType("text/html");

		lorlelin.servlet.util.RequestParams.setNoCaching(response);

		// Negative ids, ids past the end and slots holding "" all fail the instanceof test. They
		// produce the 404 before any page output is written.
		Object bodyTemplate = (pageID >= 0 && pageID < bodyVector.size()) ? bodyVector
				.get(pageID) : null;
		if (!(bodyTemplate instanceof HtmlTemplate)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		HtmlMaker bodyHtmlMaker = new HtmlMaker((HtmlTemplate) bodyTemplate);

		String titleStr = "";

		StringBuffer bodyStr = new StringBuffer(4096);
		bodyHtmlMaker.reset(bodyStr);

		// The title comes from the body template's own title parameter, so each page file supplies
		// its own title.
		titleStr = bodyHtmlMaker.getParameterString(TITLE);

		templateHtmlMaker.reset(response);

		templateHtmlMaker.doReplace(titleStr);

		StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(pageID,
				sessionManager.getIsLoggedIn(),
				sessionManager.getUserItemStatus());

		StringBuffer leftSideContents = new StringBuffer(4096);
		leftSideContents.append(menuContents.toString());

		if (!sessionManager.getIsLoggedIn()) {
			StringBuffer loginContents = buildLoginBox(request, pageID,
					loginHtmlMaker);
			leftSideContents.append(loginContents.toString());
			lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker, loginHtmlMaker);
			// Ids 20 to 24 get one insertion in both branches: a Signup button link for visitors
			// not logged in, an empty string otherwise. The body template sees the same number of
			// replacements either way.
			if (pageID == 20
					|| pageID == 21 || pageID == 22
					|| pageID == 23
					|| pageID == 24) {
				String tryItNowButtonLink = "<a href=\"/servlet/lorlelin.webTop.server.webPage.servlet.Signup\"><img src=\"/webtop/images/TryItNowButton.gif\"width=149 height=38 border=\"0\" ></a>";
				bodyHtmlMaker.doReplace(tryItNowButtonLink);
			}
		} else {
			lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker, null);
			if (pageID == 20
					|| pageID == 21 || pageID == 22
					|| pageID == 23
					|| pageID == 24) {
				bodyHtmlMaker.doReplace("");
			}
		}
		// Page 40, also reached through id 28, receives a link. It is the base support address
		// when FAQID is empty, and otherwise the FAQ_URL_MAP entry for that id.
		if (pageID == 40) {
			if (StringFunctions.isEmpty(faqID)) {
				bodyHtmlMaker.doReplace(KAYAKO_URL);
			} else {
				bodyHtmlMaker.doReplace((String) FAQ_URL_MAP.get(faqID));
			}
		}
		bodyHtmlMaker.close();

		templateHtmlMaker.doReplace(leftSideContents);
		templateHtmlMaker.doReplace(bodyStr);
		templateHtmlMaker.close();
	}

	public boolean addPageToVector(String fileName, int pageID) {
		HtmlTemplate body = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants
				.getRootTemplateDirectory(1)
				+ fileName);
		bodyVector.add(pageID, body);
		return true;
	}

	/**
	 * Unlike Home.buildLoginBox, this version reads loginError from the request itself, which
	 * gives 0 when the parameter is absent.
	 */
	public StringBuffer buildLoginBox(HttpServletRequest request, int pageID,
			HtmlMaker loginHtmlMaker) {
		int loginError = lorlelin.servlet.util.RequestParams.getParameterInt(
				"loginError", 0, request);
		StringBuffer loginContents = new StringBuffer(4096);
		loginHtmlMaker.reset(loginContents);
		loginHtmlMaker.doSwitchDecision(loginError + "");
		StringBuffer pageIDHiddenTag = HtmlTemplate.constructHiddenTag(
				"ID", String.valueOf(pageID));
		loginHtmlMaker.doReplace(pageIDHiddenTag);
		loginHtmlMaker.close();
		return loginContents;
	}

	public static void main(String[] args) {
		String fileName = "info/Info_Features.html";
	}
}
