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
import java.util.ArrayList;
import java.util.List;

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

	/** The users (user names) that the tests of this JVM made, for removeUsers. */
	public static final List<String> users = new ArrayList<String>();

	/**
	 * Removes the users named in users and what was made with them, which the programs would
	 * otherwise read: the can the site made (found through its connection named after the user) with
	 * its key and connections, the nodes with their folders and grants, notes, sign-up, request,
	 * admin, mail and order rows, and the report rows (virtualuseritem) of that name.
	 */
	public static void removeUsers() throws SQLException {
		for (String username : users) {
			execute("delete u, c, k, cn, n, d, g, p, nt, r, q, a, h, s, b, rp, t from useritem u"
					+ " left join `connection` uc on uc.Username = concat(?, u.userItemID)"
					+ " left join can c on c.CanID = uc.CanID left join keyitem k on k.KeyID = c.KeyID"
					+ " left join `connection` cn on cn.CanID = c.CanID"
					+ " left join node n on n.OwnerID = u.userItemID left join deviceitem d on d.NodeID = n.NodeID"
					+ " left join grantitem g on g.UserItemID = u.userItemID or g.DeviceItemID = d.DeviceItemID"
					+ " left join grantpermission p on p.GrantItemID = g.GrantItemID"
					+ " left join note nt on nt.UserItemID = u.userItemID"
					+ " left join userreferralinfo r on r.userItemID = u.userItemID"
					+ " left join userrequest q on q.useritemid = u.userItemID"
					+ " left join adminuser a on a.useritemid = u.userItemID"
					+ " left join messagehistory h on h.userItemID = u.userItemID"
					+ " left join usersubscriptioninfo s on s.useritemID = u.userItemID"
					+ " left join billinginfo b on b.subscriptionID = s.subscriptionID"
					+ " left join recurringprofiles rp on rp.subscriptionid = s.subscriptionID"
					+ " left join transactioninfo t on t.subscriptionid = s.subscriptionID where u.username = ?", "WebtopUser", username);
			execute("delete from virtualuseritem where username = ?", username);
		}
		users.clear();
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
