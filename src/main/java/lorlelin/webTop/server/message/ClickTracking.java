/*
 * Resolves a clicked advertisement link to its destination and sends the browser there. The MURLID
 * parameter selects an entry of URL_LOOKUP. getLinkUrl then swaps some entries for per-alliance
 * URLs from WebURLManager, and doGet fills the <...> tokens with the caller's user item ID and
 * device IDs. Logo entries are context-relative image paths and are forwarded inside this web
 * application, while every other entry is an absolute URL sent as a redirect. All URL strings are
 * built once when the class loads, so later changes to ServerConfig values are not seen.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.summit.util.ServerConfig;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.utilities.WebURLManager;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.servlet.util.RequestParams;

/**
 * Forwards the requests for the links which admins maked them clickable in
 * the advertisements to the destination URLs.
 */
public class ClickTracking extends HttpServlet {
	public static final String HOME_URL = ServerConfig.getPririTiaURL();
	public static final String DOWNLOAD_URL = ServerConfig.getPririTiaURL() + "/download/";
	public static final String PRICING_URL = ServerConfig.getPririTiaURL() + "/products/pricing.jsp";
	public static final String SUPPORT_URL = ServerConfig.getPririTiaURL() + "/support/overview.jsp";
	/**
	 * Built from ServerConfig at class load; doGet replaces the <USERITEMID> token on each
	 * request, while the p3 value stays fixed.
	 */
	public static final String CAMERA_SHARE_APPLET_URL = ServerConfig.getServerURL() + "support/pririTiaWeb/index.jsp?" + "p1" + "=<USERITEMID>&" +
		"p3" + "=" + 94112;
	public static final String PRIRITIA_WEB_URL = ServerConfig.getServerURL() + "support/pririTiaWeb/index.jsp?" + "p1" + "=<USERITEMID>";
	public static final String PRIRITIA_LOGO_URL = "/downloads/img/PririTia_Logo_Horiz_Pos_RGB.jpg";
	public static final String PRIRITIA_LOGO2_URL = "/downloads/img/PririTia_Logo_sm.gif";
	public static final String WD_LOGO_URL = "/downloads/img/WD-Anywhere-Access-Logo.gif";

	/**
	 * Each of these three carries two tokens that doGet replaces, e.g.
	 * p1=<USERITEMID>&p3=<WEBCAM_DEVICEID> becomes p1=42&p3=7 for user item 42 whose webcam device
	 * ID is 7.
	 */
	public static final String MY_DOCUMENTS_URL = ServerConfig.getServerURL() +
		"support/pririTiaWeb/index.jsp?" +
		"p1" + "=<USERITEMID>&" +
		"p3" + "=<MY_DOCUMENT_DEVICEID>";
	public static final String REMOTE_DESKTOP_URL = ServerConfig.getServerURL() +
		"support/pririTiaWeb/index.jsp?" +
		"p1" + "=<USERITEMID>&" +
		"p3" + "=<REMOTE_DESKTOP_DEVICEID>";
	public static final String WEBCAM_URL = ServerConfig.getServerURL() +
		"support/pririTiaWeb/index.jsp?" +
		"p1" + "=<USERITEMID>&" +
		"p3" + "=<WEBCAM_DEVICEID>";

	/**
	 * Name of the request parameter that carries the link ID; when it is absent, doGet falls back
	 * to HOME_URL_ID.
	 */
	public static final String DESTINATION_URL = "MURLID";

	/**
	 * Keys of URL_LOOKUP; there is no ID 3, so a request for it finds no entry.
	 */
	public static final String HOME_URL_ID = "1";
	public static final String DOWNLOAD_URL_ID = "2";
	public static final String PRICING_URL_ID = "4";
	public static final String PRIRITIA_LOGO_URL_ID = "5";
	public static final String PRIRITIA_LOGO2_URL_ID = "6";
	public static final String CAMERA_SHARE_APPLET_ID = "7";
	public static final String PRIRITIA_WEB_URL_ID = "8";
	public static final String SUPPORT_URL_ID = "9";
	public static final String MY_DOCUMENTS_URL_ID = "10";
	public static final String REMOTE_DESKTOP_URL_ID = "11";
	public static final String WEBCAM_URL_ID = "12";
	public static final String WD_LOGO_URL_ID = "13";

	/**
	 * Integer forms of the IDs that getLinkUrl's switch overrides; each must equal
	 * Integer.parseInt of the matching *_URL_ID string (HOME 1 and "1", SUPPORT 9 and "9"), or the
	 * override would hit the wrong entry.
	 */
	public static final int HOME = 1;
	public static final int DOWNLOAD = 2;
	public static final int PRICING = 4;
	public static final int SUPPORT = 9;
	public static final int PRIRITIA_WEB = 8;

	/**
	 * Class-wide map from string link ID to its default destination, filled once by the static
	 * block below.
	 */
	public static Hashtable URL_LOOKUP = new Hashtable();
	
	static {
		URL_LOOKUP.put(HOME_URL_ID,HOME_URL);
		URL_LOOKUP.put(DOWNLOAD_URL_ID,DOWNLOAD_URL);
		URL_LOOKUP.put(PRICING_URL_ID,PRICING_URL);
		URL_LOOKUP.put(PRIRITIA_LOGO_URL_ID,PRIRITIA_LOGO_URL);
		URL_LOOKUP.put(PRIRITIA_LOGO2_URL_ID,PRIRITIA_LOGO2_URL);
		URL_LOOKUP.put(WD_LOGO_URL_ID,WD_LOGO_URL);
		URL_LOOKUP.put(CAMERA_SHARE_APPLET_ID,CAMERA_SHARE_APPLET_URL);
		URL_LOOKUP.put(PRIRITIA_WEB_URL_ID,PRIRITIA_WEB_URL);
		URL_LOOKUP.put(SUPPORT_URL_ID,SUPPORT_URL);
		URL_LOOKUP.put(MY_DOCUMENTS_URL_ID,MY_DOCUMENTS_URL);
		URL_LOOKUP.put(REMOTE_DESKTOP_URL_ID,REMOTE_DESKTOP_URL);
		URL_LOOKUP.put(WEBCAM_URL_ID,WEBCAM_URL);
    }
	public ClickTracking() {
	}

	/**
	 * POST is handled exactly as GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("***ClickTracking.doGet()***");
		// Runs before anything else, so it happens for every click even if a later step throws.
		MessageManager.updateMessageHistory(request);
		String destUrlID = RequestParams.getParameterString(DESTINATION_URL, HOME_URL_ID, request);
		String allianceID = RequestParams.getParameterString("ALLIANCEID", "", request);
		
		SessionManager page = new SessionManager(request);
		// The status matters only for the download link, where it is passed to getDownloadUrl.
		int status = page.getUserItemStatus();
		// Stays -1 if the user item ID cannot be read; that -1 is then used for the alliance
		// lookup, the device lookups and the <USERITEMID> token.
		int userItemIDInt = -1;
		try {
			long userItemID = MessageManager.getUserItemID(request);
			// Narrowing the long keeps only its low 32 bits, so an ID above Integer.MAX_VALUE
			// would change value.
			userItemIDInt = new Long(userItemID).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The alliance used for branding comes from the user item and replaces the value read from
		// the ALLIANCEID parameter.
		allianceID = UserItemQueries.getUserAllianceID(userItemIDInt);				
			
		// The link is resolved before token substitution, so the substitution applies to whatever
		// getLinkUrl returns, whether a table entry or a WebURLManager result.
		String desUrl = getLinkUrl(destUrlID, allianceID, status);

		// All three device IDs are fetched on every click, whichever link was chosen; the second
		// argument selects the device kind, and the My Documents lookup also passes a name.
		int remoteDesktopDeviceID = MessageManager.getDeviceID(userItemIDInt, 10);
		int webcamDeviceID = MessageManager.getDeviceID(userItemIDInt, 12);
		int myDocumentDeviceID = MessageManager.getDeviceID(userItemIDInt, 11, "My Documents");

		// Tokens are replaced in this fixed order on whichever URL was chosen; e.g.
		// MY_DOCUMENTS_URL for user item 42 whose My Documents device is 5 ends in p1=42&p3=5.
		desUrl = StringFunctions.replaceAll(desUrl, "<USERITEMID>", String.valueOf(userItemIDInt));
		desUrl = StringFunctions.replaceAll(desUrl, "<REMOTE_DESKTOP_DEVICEID>", String.valueOf(remoteDesktopDeviceID));
		desUrl = StringFunctions.replaceAll(desUrl, "<WEBCAM_DEVICEID>", String.valueOf(webcamDeviceID));
		desUrl = StringFunctions.replaceAll(desUrl, "<MY_DOCUMENT_DEVICEID>", String.valueOf(myDocumentDeviceID));

		System.out.println("***remotedesktop deviceID: " + remoteDesktopDeviceID + " webcamDeviceID: " + webcamDeviceID
			+ " myDocumentDeviceID: " + myDocumentDeviceID);

		System.out.println("***destUrlID: " + destUrlID + " desUrl: " + desUrl);

		// logo images are served from this context; everything else is a redirect
	    if (PRIRITIA_LOGO_URL_ID.equals(destUrlID) || PRIRITIA_LOGO2_URL_ID.equals(destUrlID) || WD_LOGO_URL_ID.equals(destUrlID)) {
			// The logo paths start with '/', which getRequestDispatcher requires for a
			// context-relative path; the image is then served under the original request URL.
			RequestDispatcher dispatcher = 
        		getServletContext().getRequestDispatcher(desUrl);
	    	try{
			    dispatcher.forward(request, response);
		    } catch (ServletException se) {
		    	se.printStackTrace();
		    }
	    } else {
			// Non-logo entries are full URLs, so the browser is told to load them itself.
			response.sendRedirect(desUrl);
	    }
	}

	/**
	 * Returns the URL_LOOKUP entry for the ID, except for HOME, PRICING, SUPPORT, DOWNLOAD and
	 * PRIRITIA_WEB, which are replaced by WebURLManager results keyed on the alliance. SUPPORT and
	 * PRIRITIA_WEB pass the table entry along, and DOWNLOAD passes the status. An ID not in the
	 * table returns null.
	 */
	private String getLinkUrl(String destUrlID, String allianceID, int status) {
		String url = (String) URL_LOOKUP.get(destUrlID);

		// parseInt throws NumberFormatException for a non-numeric ID, such as an empty or text
		// MURLID, and that exception ends the request.
		switch (Integer.parseInt(destUrlID)) {
		case HOME:
			url = WebURLManager.getBrandedHomeUrl(allianceID);
			break;
		case PRICING:
			url = WebURLManager.getBuyUrl(allianceID);
			break;
		case SUPPORT:
			url = WebURLManager.getSupportUrl(allianceID, url);
			break;
		case DOWNLOAD:
			url = WebURLManager.getDownloadUrl(allianceID, status);
			break;
		case PRIRITIA_WEB:
			url = WebURLManager.getPririTiaWebUrl(allianceID, url);
			break;
		}
		return url;
	}
}
