/*
 * Stand-in for the Oracle JDBC driver's class of this name (the driver that held it is not
 * served): a data source that opens physical connections through DriverManager with whatever
 * JDBC driver serves its URL. Only the members the project calls.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleConnectionPoolDataSource {

	private String url;
	private String user;
	private String password;

	public void setURL(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	Connection openPhysicalConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}
}
