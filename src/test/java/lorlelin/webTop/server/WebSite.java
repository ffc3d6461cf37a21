package lorlelin.webTop.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The running web application and its database, for the tests of the site's jobs. The address
 * is the system property lorlelin.webapp (default http://localhost:8080/), the database
 * lorlelin.jdbc.url, .user and .password (default the local priritia4 database). One instance
 * is one browser: it keeps the session cookie.
 */
public class WebSite {
	public static final String URL = System.getProperty("lorlelin.webapp", "http://localhost:8080/");

	private String cookie;

	/** The last reply's status, body and redirect target. */
	public int status;
	public String body;
	public String location;

	public static Connection database() throws SQLException {
		return DriverManager.getConnection(
				System.getProperty("lorlelin.jdbc.url", "jdbc:mysql://127.0.0.1:3306/priritia4?useSSL=false"),
				System.getProperty("lorlelin.jdbc.user", "priritia4"),
				System.getProperty("lorlelin.jdbc.password", "priritia4"));
	}

	/** Runs an update with the given parameters. */
	public static void execute(String sql, Object... params) throws SQLException {
		Connection con = database();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		} finally {
			con.close();
		}
	}

	/** The first column of the first row, or null. */
	public static Object query(String sql, Object... params) throws SQLException {
		Connection con = database();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			con.close();
		}
	}

	public byte[] get(String path) throws IOException {
		return send(path, null, null);
	}

	/** Posts name, value, name, value ... as a form. */
	public byte[] post(String path, String... form) throws IOException {
		StringBuffer data = new StringBuffer();
		for (int i = 0; i < form.length; i += 2)
			data.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		return send(path, data.toString().getBytes("UTF-8"), "application/x-www-form-urlencoded");
	}

	public byte[] postBytes(String path, byte[] data) throws IOException {
		return send(path, data, "application/octet-stream");
	}

	private byte[] send(String path, byte[] data, String type) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (data != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			OutputStream out = c.getOutputStream();
			out.write(data);
			out.close();
		}
		status = c.getResponseCode();
		location = c.getHeaderField("Location");
		String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null)
			cookie = setCookie.split(";")[0];
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			in.close();
		}
		body = new String(bytes.toByteArray(), "UTF-8");
		return bytes.toByteArray();
	}
}
