package lorlelin.webTop.server.reporting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.util.configurationFile.ConfigurationFile;

/**
 * Receives the error report a client's Reporter posts (a zip of its log files and the user's
 * message) and keeps it as username-nodeID-time.zip in the reportDirectory of
 * LocalServletProperties.txt (the system's temporary directory when that key is missing).
 * Answers the single byte 1 when the report is kept, 0 otherwise.
 */
public class ReporterServlet extends HttpServlet {
	public static final int RETURN_CODE_SUCCESS = 1;
	public static final int RETURN_CODE_FAILURE = 0;

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int result = RETURN_CODE_FAILURE;
		try {
			// The body is read before any parameter: a POST of the default form type would
			// otherwise be taken for form parameters.
			ByteArrayOutputStream report = new ByteArrayOutputStream();
			InputStream in = request.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				report.write(buffer, 0, n);
			String name = safe(request.getParameter("username")) + "-" + safe(request.getParameter("nodeID")) + "-"
					+ System.currentTimeMillis() + ".zip";
			File dir = new File(getReportDirectory());
			dir.mkdirs();
			OutputStream out = new FileOutputStream(new File(dir, name));
			try {
				report.writeTo(out);
			} finally {
				out.close();
			}
			result = RETURN_CODE_SUCCESS;
		} catch (IOException e) {
			e.printStackTrace();
		}
		response.setContentType("application/octet-stream");
		OutputStream out = response.getOutputStream();
		out.write(result);
		out.flush();
	}

	static String getReportDirectory() {
		String tmp = new File(System.getProperty("java.io.tmpdir"), "reports").getPath();
		try {
			return new ConfigurationFile("LocalServletProperties.txt").getStringValue("reportDirectory", tmp);
		} catch (Exception e) {
			return tmp;
		}
	}

	/** Keeps letters, digits, '.', '_' and '-' of a request value, so it names no other path. */
	private static String safe(String value) {
		return value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
