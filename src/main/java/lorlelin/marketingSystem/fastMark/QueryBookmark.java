/*
 * Serves an HTML page that loads columnData.js and fastMark.js, stores the request's raw query
 * string in the global g_str_prevQuery, calls init() on load, and links back to the signup
 * tracking and admin servlets.
 */
package lorlelin.marketingSystem.fastMark;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QueryBookmark extends HttpServlet {

	protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
							throws ServletException, IOException {
		doGet(httpServletRequest, httpServletResponse);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
							throws ServletException, IOException {

		// This is null when the URL has no query string; escapeForScriptString passes null
		// through, and string concatenation then writes the text null into the script.
		String strPrevQuery = request.getQueryString();
		System.out.println("***QueryBookmark.java strPrevQuery: " + strPrevQuery);

		String htmlResponse =
			"<html>" +
				"\n" +
			"\t<head>" +
				"\n" +
			"\t\t<script src=\"columnData.js\"></script>" +
				"\n" +
			"\t\t<script src=\"fastMark.js\"></script>" +
				"\n" +
			"\t\t<script>g_str_prevQuery = \""+escapeForScriptString(strPrevQuery)+"\"</script>" +
				"\n" +
			"\t</head>" +
				"\n" +
			"\n" +
			"\t<body onLoad=\"init()\">" +
			"\t\t" +
				"\n" +
			"<div><a href = \"/servlet/lorlelin.marketingSystem.servlets.TotalSignupTracking\" target=\"\">Back To Track Signup</a></div>\n" +
			"<div><a href = \"/servlet/lorlelin.webTop.server.webPage.servlet.Admin\" target=\"\">Back To Admin</a></div>" +
			"\t</body>" +
				"\n" +
			"</html>";


		response.getOutputStream().println(htmlResponse);


	}

	// keeps the value inside the JavaScript string literal it is written into
	private static String escapeForScriptString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
	}

}
