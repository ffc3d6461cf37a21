/*
 * Servlet that records a tutorial view and redirects the browser to that tutorial. The desturl
 * parameter holds a short id such as t3 or t3c, which keys two static tables built once at class
 * load: one maps it to a tutorial path, the other to a request-type name. doGet, which doPost also
 * uses, takes the user item id from the session and falls back to the downloadmaster user item
 * when the session has none. It records the request type for that user through UserRequests and
 * then redirects to the configured server URL plus the tutorial path. getKeyWords is a separate
 * static helper that extracts a search term from a referer URL.
 */
package lorlelin.webTop.server.backend;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserRequests;

/**
 * Logger: log web page hits <br>When a user click a link in a certain web page, log the url and forward the request to the url to client
 */

public class WebPageVisits  extends HttpServlet{

	
	public static final String TUTORIAL_1_ID = "t1";
	public static final String TUTORIAL_1c_ID = "t1c";
	public static final String TUTORIAL_2_ID = "t2";
	public static final String TUTORIAL_2c_ID = "t2c";
	public static final String TUTORIAL_3_ID = "t3";
	public static final String TUTORIAL_3c_ID = "t3c";
	public static final String TUTORIAL_4_ID = "t4";
	public static final String TUTORIAL_4c_ID = "t4c";
	public static final String TUTORIAL_5_ID = "t5";
	public static final String TUTORIAL_5c_ID = "t5c";
	public static final String TUTORIAL_6_ID = "t6";
	public static final String TUTORIAL_6c_ID = "t6c";
	public static final String TUTORIAL_7_ID = "t7";
	public static final String TUTORIAL_7c_ID = "t7c";
	public static final String TUTORIAL_8_ID = "t8";
	public static final String TUTORIAL_8c_ID = "t8c";
	public static final String TUTORIAL_9_ID = "t9";
	public static final String TUTORIAL_9c_ID = "t9c";
	public static final String TUTORIAL_10_ID = "t10";
	public static final String TUTORIAL_10c_ID = "t10c";
	public static final String TUTORIAL_11_ID = "t11";
	public static final String TUTORIAL_11c_ID = "t11c";
	
	
	public static final String TUTORIAL_1_URL = "/tutorials/Overview.swf";
	public static final String TUTORIAL_1c_URL = "/tutorials/Overview.html";
	public static final String TUTORIAL_2_URL = "/tutorials/gettingStarted.swf";
	public static final String TUTORIAL_2c_URL = "/tutorials/gettingStarted.html";
	public static final String TUTORIAL_3_URL = "/tutorials/accessComputers.swf";
	public static final String TUTORIAL_3c_URL = "/tutorials/accessComputers.html";
	public static final String TUTORIAL_4_URL = "/tutorials/AccessShares.swf";
	public static final String TUTORIAL_4c_URL = "/tutorials/AccessShares.html";
	public static final String TUTORIAL_5_URL = "/tutorials/miousers.swf";
	public static final String TUTORIAL_5c_URL = "/tutorials/miousers.html";
	public static final String TUTORIAL_6_URL = "/tutorials/nonmionet.swf";
	public static final String TUTORIAL_6c_URL = "/tutorials/nonmionet.html";
	public static final String TUTORIAL_7_URL = "/tutorials/inviteUsers.swf";
	public static final String TUTORIAL_7c_URL = "/tutorials/inviteUsers.html";
	public static final String TUTORIAL_8_URL = "/tutorials/acceptShare.swf";
	public static final String TUTORIAL_8c_URL = "/tutorials/acceptShare.html";
	public static final String TUTORIAL_9_URL = "/tutorials/webcam.swf";
	public static final String TUTORIAL_9c_URL = "/tutorials/webcam.html";
	public static final String TUTORIAL_10_URL = "/tutorials/remoteDesktop.swf";
	public static final String TUTORIAL_10c_URL = "/tutorials/remoteDesktop.html";
	public static final String TUTORIAL_11_URL = "/tutorials/webconference.swf";
	public static final String TUTORIAL_11c_URL = "/tutorials/webconference.html";
	
	/**
	 * Maps each tutorial id to its path, 22 entries in all: ids ending in c point to the .html
	 * page and the others to the .swf file. Both tables are public static Hashtables shared by
	 * every request.
	 */
	public static Hashtable URL_LOOKUP = new Hashtable();
	public static Hashtable REQUEST_TYPE_LOOKUP;
	static{
		URL_LOOKUP.put(TUTORIAL_1_ID, TUTORIAL_1_URL);
		URL_LOOKUP.put(TUTORIAL_1c_ID, TUTORIAL_1c_URL);
		URL_LOOKUP.put(TUTORIAL_2_ID, TUTORIAL_2_URL);
		URL_LOOKUP.put(TUTORIAL_2c_ID, TUTORIAL_2c_URL);
		URL_LOOKUP.put(TUTORIAL_3_ID, TUTORIAL_3_URL);
		URL_LOOKUP.put(TUTORIAL_3c_ID, TUTORIAL_3c_URL);
		URL_LOOKUP.put(TUTORIAL_4_ID, TUTORIAL_4_URL);
		URL_LOOKUP.put(TUTORIAL_4c_ID, TUTORIAL_4c_URL);
		URL_LOOKUP.put(TUTORIAL_5_ID, TUTORIAL_5_URL);
		URL_LOOKUP.put(TUTORIAL_5c_ID, TUTORIAL_5c_URL);
		URL_LOOKUP.put(TUTORIAL_6_ID, TUTORIAL_6_URL);
		URL_LOOKUP.put(TUTORIAL_6c_ID, TUTORIAL_6c_URL);
		URL_LOOKUP.put(TUTORIAL_7_ID, TUTORIAL_7_URL);
		URL_LOOKUP.put(TUTORIAL_7c_ID, TUTORIAL_7c_URL);
		URL_LOOKUP.put(TUTORIAL_8_ID, TUTORIAL_8_URL);
		URL_LOOKUP.put(TUTORIAL_8c_ID, TUTORIAL_8c_URL);
		URL_LOOKUP.put(TUTORIAL_9_ID, TUTORIAL_9_URL);
		URL_LOOKUP.put(TUTORIAL_9c_ID, TUTORIAL_9c_URL);
		URL_LOOKUP.put(TUTORIAL_10_ID, TUTORIAL_10_URL);
		URL_LOOKUP.put(TUTORIAL_10c_ID, TUTORIAL_10c_URL);
		URL_LOOKUP.put(TUTORIAL_11_ID, TUTORIAL_11_URL);
		URL_LOOKUP.put(TUTORIAL_11c_ID, TUTORIAL_11c_URL);
		
		// Uses the same 22 ids as URL_LOOKUP, so an id found in one table is found in the other.
		// For example, t10c maps to VIEW_TUTORIAL_10c here and to /tutorials/remoteDesktop.html
		// there.
		REQUEST_TYPE_LOOKUP = new Hashtable();
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_1_ID, "VIEW_TUTORIAL_1");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_1c_ID, "VIEW_TUTORIAL_1c");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_2_ID, "VIEW_TUTORIAL_2");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_2c_ID, "VIEW_TUTORIAL_2c");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_3_ID, "VIEW_TUTORIAL_3");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_3c_ID, "VIEW_TUTORIAL_3c");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_4_ID, "VIEW_TUTORIAL_4");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_4c_ID, "VIEW_TUTORIAL_4c");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_5_ID, "VIEW_TUTORIAL_5");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_5c_ID, "VIEW_TUTORIAL_5c");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_6_ID, "VIEW_TUTORIAL_6");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_6c_ID, "VIEW_TUTORIAL_6c");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_7_ID, "VIEW_TUTORIAL_7");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_7c_ID, "VIEW_TUTORIAL_7c");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_8_ID, "VIEW_TUTORIAL_8");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_8c_ID, "VIEW_TUTORIAL_8c");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_9_ID, "VIEW_TUTORIAL_9");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_9c_ID, "VIEW_TUTORIAL_9c");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_10_ID, "VIEW_TUTORIAL_10");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_10c_ID, "VIEW_TUTORIAL_10c");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_11_ID, "VIEW_TUTORIAL_11");
		REQUEST_TYPE_LOOKUP.put(TUTORIAL_11c_ID, "VIEW_TUTORIAL_11c");
		
	}
	
	/**
	 * Name of the request parameter that carries the tutorial id.
	 */
	public static final String DESTURL = "desturl";
	
	/**
	 * POST is handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("***WebPageVisits.doGet()***");
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		// log the url to the database
		String destUrlKey = lorlelin.servlet.util.RequestParams.getParameterString(DESTURL, "", request);

		int userItemID = mgr.getUserItemID();
		
		if(userItemID == -1){	//no user item for this request, fall back to the download admin user
			Connection conn = null;
			try {
				conn = ConnectionPools.getConnection();
				// The pooled connection is released on either path. If the lookup throws
				// SQLException, the stack trace is printed and userItemID stays -1, and that value
				// is still passed on to updateUserRequest.
				userItemID = lorlelin.webTop.server.UserItemQueries.getUserItemID("downloadmaster", conn);
				ConnectionPools.closeConnection(conn);
			} catch (SQLException se) {
				se.printStackTrace();
				ConnectionPools.closeConnectionAndCatchExceptions(conn);
			}
		}
		// An id missing from the table, including an absent desturl, gives a null request type,
		// which is passed on as is.
		String requestType = (String) REQUEST_TYPE_LOOKUP.get(destUrlKey);
		UserRequests.updateUserRequest(requestType, userItemID);
		
		
		// forward the request
		String destUrl = (String) URL_LOOKUP.get(destUrlKey);
		// An unknown id leaves destUrl null, and the string concatenation below then appends the
		// text "null" to the server URL.
		System.out.println("***WebPageVisits.doGet()***destUrl: "+destUrl);

		// The redirect is absolute: the value of getPririTiaURL() followed by the tutorial path.
		String destUrlWithDomainName = lorlelin.summit.util.ServerConfig
				.getPririTiaURL()
				+ destUrl;
		response.sendRedirect(destUrlWithDomainName);
		return;
	}
	
	
	public static String getKeyWords(String refererUrl){
		String keyWords = "";
		if(!StringFunctions.isEmpty(refererUrl)){
			String keyPrefix = "q";
			if(refererUrl.startsWith("http://search.yahoo.com") || refererUrl.indexOf("yahoo.com") > 0){
				keyPrefix = "p";
			}
			// Takes everything after the first question mark. Without one, indexOf gives -1, the
			// substring starts at 0 and the whole URL is tokenized.
			String paramsString = refererUrl.substring(refererUrl.indexOf("?")+1);
			
			if(!StringFunctions.isEmpty(paramsString)){
				StringTokenizer tokens = new StringTokenizer(paramsString, "&");
				String token = null;
				while(tokens.hasMoreTokens()){
					token = (String) tokens.nextElement();
					// Matches the prefix followed by '=', so a parameter such as qs is skipped,
					// and the first match wins.
					if(token.startsWith(keyPrefix + "=")){
						keyWords = token.substring(token.indexOf("=")+1);
						System.out.println("***getKeyWords() refererUrl: " + refererUrl + " keyWords: " + keyWords);
						break;
					}
				}
			}
		}
		return keyWords;
	}
	
	
	
}
