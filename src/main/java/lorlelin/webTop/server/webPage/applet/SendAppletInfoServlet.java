/*
 * Builds a plain-text list of applet parameters for the user named in the request and sends it as
 * the whole response body. The username and password are read, URL-decoded and handed to
 * AppletInfo, which supplies the connection server, port and user item ID. The session's user
 * status and the server's beta flag together choose between the beta and the standard archive. The
 * output is buffered first so its exact length can be set as the Content-Length header.
 */
package lorlelin.webTop.server.webPage.applet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.RequestParams;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class SendAppletInfoServlet extends HttpServlet
{
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// POST requests are answered exactly like GET requests.
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
        String username  = RequestParams.getParameterString( "username",  "", request );
        String password  = RequestParams.getParameterString( "password",  "", request );

        //Username and password arrive URL-encoded
        username = StringFunctions.urlDecode(username);
		password = StringFunctions.urlDecode(password);

        // The request locale is written as language_country, for example "en_US"; "zh_HK" is
        // replaced by "zh_TW".
        String locale = (request.getLocale()).toString();
		if (locale.equals("zh_HK"))
			locale = "zh_TW";

        // Everything is written to memory first because the byte count must be known before the
        // response starts.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(10000);
        PrintWriter pw = new PrintWriter(bos);

		pw.println("type = \"application/x-java-applet;version=1.4\"");
        pw.println("NAME = \"PririTia\"");
		pw.println("WIDTH = 650");
		pw.println("HEIGHT = 310");

		// The beta archive is chosen only when the session holds a status, that status has the
		// beta flag, and the server's beta flag is set; a missing session attribute falls through
		// to the standard archive.
		Integer iUserStatus = (Integer)(request.getSession().getAttribute("UserItemStatus"));
		if (iUserStatus != null && new UserStatus(iUserStatus.intValue()).hasBetaStatus() && ServerConfig.isSystemBetaFlag())
		{
			lorlelin.webTop.server.webPage.AppletInfo appletInfo = new lorlelin.webTop.server.webPage.AppletInfo(username, password );
			pw.println("connectionServerName =\"" + appletInfo.getConnectionServerName() + "\"");
			pw.println("csPort =\"" + appletInfo.getCSPort() + "\"");
			pw.println("userItemID =\"" + appletInfo.getUserItemID() + "\"");
			pw.println("CODE = \"lorlelin.webTop.client.apps.applet.AppletLoader\"");
			pw.println("ARCHIVE = \"/downloads/beta/PririTiaApplet.jar\"");
		}
		else
		{
			lorlelin.webTop.server.webPage.AppletInfo appletInfo = new lorlelin.webTop.server.webPage.AppletInfo(username, password );
			pw.println("connectionServerName =\"" + appletInfo.getConnectionServerName() + "\"");
			pw.println("csPort =\"" + appletInfo.getCSPort() + "\"");
			pw.println("userItemID =\"" + appletInfo.getUserItemID() + "\"");
			pw.println("CODE = \"lorlelin.webTop.client.apps.applet.AppletLoader\"");
			pw.println("ARCHIVE = \"/downloads/PririTiaApplet.jar\"");
		}
		// The locale gets a "_00" suffix, so "zh_TW" is sent as "zh_TW_00".
		pw.println("locale =\"" + locale + "_00\"");

		// The PrintWriter must be flushed before toByteArray, or the characters it still buffers
		// would be missing from the output.
		pw.flush();
		bos.flush();
		byte[] outData = bos.toByteArray();
		OutputStream out = response.getOutputStream();
		response.setHeader("Content-Disposition","inline;");
		response.setContentLength(outData.length);
		out.write(outData);
		out.flush();
        out.close();

	}
}
