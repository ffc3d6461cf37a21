/*
 * Loads every row of the properties table into an in-memory name-to-value table once, at
 * construction, and then answers typed lookups that each take a caller-supplied default. The int,
 * boolean and long getters all read through getStringValue, so a missing key gives the default,
 * and so does a value that does not parse. If the query fails, the error is printed and the object
 * keeps whatever rows were read before the failure; later lookups for the rest return their
 * defaults.
 */
package lorlelin.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import lorlelin.db.connection.ConnectionPools;

public class DatabaseProperties {

	/**
	 * Key names matched against the propertyname column; read them with the getters below.
	 */
	public static final String ADMIN_PASSWORD = "ADMIN_PASSWORD";
	public static final String PRIRITIA_PREFERRED_EXPIRATION_DATE = "PRIRITIA_PREFERRED_EXPIRATION_DATE";
	public static final String DESKTOP_BETA_EXE = "DESKTOP_BETA_EXE";
	public static final String DOWNLOAD_DOT_COM_PRIRITIA_EXE = "DOWNLOAD_DOT_COM_PRIRITIA_EXE";
	public static final String SMC_EXE = "SMC_EXE";
	public static final String APW_EXE = "APW_EXE";
	public static final String GOOGLE_EXE = "GOOGLE_EXE";

	public static final String MESSAGE_SCHEDULE_HOUR = "MESSAGE_SCHEDULE_HOUR";
	public static final String MESSAGE_SCHEDULE_MINUTE = "MESSAGE_SCHEDULE_MINUTE";
	public static final String RUN_ETL = "RUN_ETL";
	public static final String DO_GRANT_TERMINATION = "DO_GRANT_TERMINATION";
	public static final String CHECK_BILLING_STATUS = "CHECK_BILLING_STATUS";
	public static final String PAYMENT_REMINDER_MMIDS = "PAYMENT_REMINDER_MMIDS";
	
	public static final String AHCC_SUPPORT_URL = "AHCC_SUPPORT_URL";
	public static final String AHCC_PUBLIC_DOWNLOAD_URL = "AHCC_PUBLIC_DOWNLOAD_URL";
	public static final String AHCC_LOGGEDIN_DOWNLOAD_URL = "AHCC_LOGGEDIN_DOWNLOAD_URL";
	public static final String AHCC_HOME_URL = "AHCC_HOME_URL";
	public static final String AHCC_BUY_URL = "AHCC_BUY_URL";
	public static final String AHCR_SUPPORT_URL = "AHCR_SUPPORT_URL";
	public static final String AHCR_PUBLIC_DOWNLOAD_URL = "AHCR_PUBLIC_DOWNLOAD_URL";
	public static final String AHCR_LOGGEDIN_DOWNLOAD_URL = "AHCR_LOGGEDIN_DOWNLOAD_URL";
	public static final String AHCR_HOME_URL = "AHCR_HOME_URL";
	public static final String AHCR_BUY_URL = "AHCR_BUY_URL";
	
	/**
	 * Maps property name to its value string; only the constructor fills it.
	 */
	private Hashtable properties = null;
	private static final String COMMENT_STR = "<comment>";

	public DatabaseProperties() {

			// The table must exist before the loop below puts rows into it.
			initialize();
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			try {
				con = ConnectionPools.getConnection();
				String sql = "select propertyname,value from properties";
				ps = con.prepareStatement(sql);
				rs = ps.executeQuery();

				while (rs != null && rs.next()) {
					// A name that appears in more than one row keeps the value of the last row
					// read, because put replaces.
					properties.put(rs.getString(1), rs.getString(2));
				}

				rs.close();
				ps.close();
				ConnectionPools.closeConnection(con);
			} catch (Throwable t) {
				t.printStackTrace();
				// The rows already stored stay in the table; this only releases the result set,
				// statement and connection.
				ConnectionPools.closeAndCatch(rs, ps, con);
			}

	}

	private void initialize() {
		properties = new Hashtable();
	}

	/**
	 * Returns defaultValue when the name was never loaded.
	 */
	public String getStringValue(String key, String defaultValue) {

		if (properties.get(key) == null) {
			return defaultValue;
		}
		return (String) properties.get(key);
	}

	/**
	 * Parses with Integer.parseInt, so "42" gives 42, but " 42" or "4.2" gives defaultValue.
	 */
	public int getIntValue(String key, int defaultValue) {
		String valueStr = getStringValue(key, null);
		if (valueStr == null) {
			return defaultValue;
		}

		try {
			return Integer.parseInt(valueStr);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean getBooleanValue(String key, boolean defaultValue) {
		// Booleans are stored as integers and only 1 is true; the default is sent down as 1 or 0.
		// Stored "2" gives false, while "yes" fails to parse and gives defaultValue.
		return (getIntValue(key, (defaultValue ? 1 : 0)) == 1);
	}

	/**
	 * Same fallback rules as getIntValue, but parsed as a long.
	 */
	public long getLongValue(String key, long defaultValue) {
		String valueStr = getStringValue(key, null);
		if (valueStr == null) {
			return defaultValue;
		}

		try {
			return Long.parseLong(valueStr);
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
