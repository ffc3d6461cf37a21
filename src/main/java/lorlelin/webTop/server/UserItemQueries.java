/*
 * Static lookups over the user account, node, referral, subscription, billing, payment option,
 * transaction and properties tables, each running one or two parameterized SQL queries and
 * returning a scalar, array, Vector or Hashtable. Most methods go through the PreparedStatements
 * helpers and pass a trailing default argument. The others either borrow a pooled connection from
 * ConnectionPools and close it themselves, or run on a Connection the caller passes in. The login
 * and password checks first try the plain password column, and use the hashed pswdhash column
 * through PasswordHashing only when the plain column is empty. Subscription lookups pick the row
 * with the newest subscriptiondate, and billing and transaction lookups pick the newest timestamp.
 * No state is kept between calls; -1 or -4 mark a failed lookup in the int-returning methods.
 */
package lorlelin.webTop.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.StringFunctions;
import lorlelin.util.encryption.PasswordHashing;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.webPage.servlet.SignupPage2;

public class UserItemQueries {

        /**
         * Lookups keyed by userItemID match on the integer key, so username case plays no part
         * here. null is the default handed to the helper.
         */
        public static String getUsername(int userItemID) {
		String username = PreparedStatements.getString("select username from userItem where userItemID=?", userItemID, null);
                return username;
        }

	/**
	 * Reads the raw status integer with 1 as the default, and leaves the choice of which bits mean
	 * demo to UserStatus.hasDemoStatus.
	 */
	public static boolean isDemoUser(int userItemId) {
		int status = PreparedStatements.getInt
		("select status from userItem where useritemid=? ", userItemId, 1);
		UserStatus userStatus = new UserStatus(status);
		return userStatus.hasDemoStatus();
	}

        public static String getFirstName(int userItemID) {
		String username = PreparedStatements.getString("select firstName from userItem where userItemID=?", userItemID, null);
                return username;
        }


        public static String getLastName(int userItemID) {
		String username = PreparedStatements.getString("select lastName from userItem where userItemID=?", userItemID, null);
                return username;
        }


	/**
	 * A null or empty name returns false without a query. Unlike the username lookups further
	 * down, the argument is not uppercased here, so it is compared exactly as passed.
	 */
	public static boolean isUsernameTaken(String username) {
		if (username == null || username.length() == 0) return false;
		int count = PreparedStatements.getInt("select count(*) from userItem where username=?", username, 1);
		return count > 0;
	}

	/**
	 * A userItemID of -1 means there is no account to exclude. Any other value leaves that account
	 * out of the count, so a user re-saving their own address is not counted as a clash. upper()
	 * on both sides makes the match case-insensitive.
	 */
	public static boolean doesEmailExist(String email, int userItemID) {
		if (email == null || email.length() == 0) return false;
		int count = 0;
		if (userItemID == -1) {
			count = PreparedStatements.getInt("select count(*) from userItem where upper(email)=upper(?)", email, 1);
		}
		else {
			count = PreparedStatements.getInt("select count(*) from userItem where upper(email)=upper(?) and useritemid != ?",
								email, userItemID, 1);
		}
			return count > 0;
	}

	// status bit 512 marks a verified email, bit 1024 a test account
	public static boolean doesVerifiedEmailExist(String email, int userItemID, boolean isTestAccount) {
		// Counts accounts that hold this address with the verified bit set, never counting the
		// placeholder address. The four branches differ only in whether userItemID is excluded
		// (not when it is -1) and whether test accounts count. With isTestAccount true, a row with
		// status 1536 (512 + 1024) matches. With it false, that row fails the status & 1024 = 0
		// test, and a row with status 512 still counts.
		if (email == null || email.length() == 0) return false;
		int count = 0;
		if (userItemID == -1) {
			if (isTestAccount) {
				count = PreparedStatements.getInt
					("select count(*) from userItem where upper(email)=upper(?) and upper(email)!='NOEMAIL@MAILHOST.EXAMPLE' and status & 512 != 0",
					 email, 1);
                        } else {
				count = PreparedStatements.getInt
					("select count(*) from userItem where upper(email)=upper(?) and upper(email)!='NOEMAIL@MAILHOST.EXAMPLE' and status & 512 != 0 and status & 1024 = 0", 
					 email, 1);
			}
                }
                else {
			if (isTestAccount) {
			count = PreparedStatements.getInt
		("select count(*) from userItem where upper(email)=upper(?) and upper(email)!='NOEMAIL@MAILHOST.EXAMPLE' and useritemid != ? and status & 512 != 0 ",
		 email, userItemID, 1);
			} else {
			count = PreparedStatements.getInt 
			("select count(*) from userItem where upper(email)=upper(?) and upper(email)!='NOEMAIL@MAILHOST.EXAMPLE' and useritemid != ? and status & 512 != 0 and status & 1024 = 0",
			email, userItemID, 1);	
		}
	  }
		return count > 0;
	}

	/**
	 * Searches the unverifiedemail column rather than email, with the same -1 convention and
	 * case-insensitive match as doesEmailExist. This way an address still pending confirmation is
	 * also found.
	 */
	public static boolean doesUnverifiedEmailExist(String email, int userItemID) {
		if (email == null || email.length() == 0) return false;
		int count = 0;
		if (userItemID == -1) {
			count = PreparedStatements.getInt("select count(*) from userItem where upper(unverifiedemail)=upper(?)", email, 1);
                } else {
			count = PreparedStatements.getInt
				("select count(*) from userItem where upper(unverifiedemail)=upper(?) and useritemid != ?",
				 email, userItemID, 1);
                }
		return count > 0;
	}


	/**
	 * Returns the plain password column; getHashedPassword reads pswdhash instead. The login
	 * checks below use whichever of the two columns is populated.
	 */
	public static String getPassword(int userItemID) {
		String password = PreparedStatements.getString("select password from userItem where userItemID=?", userItemID, null);
		return password;
	}

	public static String getTempPasswordCode(int userItemID) {
		String password = PreparedStatements.getString("select temppswdcode from userItem where userItemID=?", userItemID, null);
		return password;
	}

	public static String getHashedPassword(int userItemID) {
		String password = PreparedStatements.getString("select pswdhash from userItem where userItemID=?", userItemID, null);
		return password;
	}

	/**
	 * Matches the username exactly as given, without the uppercasing that getUserItemID(String,
	 * String) applies.
	 */
	public static String getPassword(String username) {
		String password = PreparedStatements.getString("select password from userItem where username=?", username, null);
		return password;
	}


	/**
	 * Two-stage login. The username is uppercased; then, if the account's plain password column is
	 * non-empty, the pair is matched directly in SQL. Otherwise getHashedPasswordUser decides. -4
	 * is the no-match result on both paths.
	 */
	public static int getUserItemID(String username,String password) {
		username = username.toUpperCase();
		int userItemID = -4;
                // A null and an empty string both fail the length test below, so either one sends
                // control to the hashed path.
                String userPassword = PreparedStatements.getString("select password from useritem where username=?", username, "");

		// if user password is not null then get the useritemid using password from db
		if (userPassword != null && userPassword.length() > 0) {
			String sqlStr = "select userItemID from useritem where username=? and password=?";
			userItemID = PreparedStatements.getInt (sqlStr, username, password, -4);
			return userItemID;
		}
		// look in db for userid with a hashed passwrd
		userItemID = getHashedPasswordUser (username, password);
		return userItemID;
	}

	/**
	 * Same two-stage check as the username overload, keyed on userItemId. On a match it returns
	 * that same id, otherwise -4, so it also works as a password check for a known account.
	 */
	public static int getUserItemID(int userItemId, String password) {
		int userItemID = -4;
		String userPassword = PreparedStatements.getString
			("select password from useritem where useritemid=?", userItemId, "");

		// if user password is not null then get the useritemid using password from db
		if (userPassword != null && userPassword.length() > 0) {
			String sqlStr = "select userItemID from useritem where useritemid=? and password=?";
			userItemID = PreparedStatements.getInt (sqlStr, userItemId, password, -4);
			return userItemID;
		}
		// look in db for userid with a hashed passwrd
		userItemID = getHashedPasswordUser (userItemId, password);
		return userItemID;
	}
	
	/**
	 * Scans every row with this uppercased username and hashes the supplied password with each
	 * row's own userItemID. The hash depends on the id, so it cannot be compared in SQL against a
	 * single precomputed value. The result is -4 unless some row's pswdhash matches.
	 */
	private static int getHashedPasswordUser(String username, String password) {
		username = username.toUpperCase();
		String sqlStr = "select useritemid, pswdhash from useritem where username=? ";
		String passwordHash = null;
		int userItemID = -4;
                Connection con = null;
                ResultSet rs = null;
                PreparedStatement ps = null;
                try {
                        con = ConnectionPools.getConnection();
                        ps = con.prepareStatement(sqlStr);
                        ps.setString(1,username);
                        rs = ps.executeQuery();
                        while (rs.next()) {
				userItemID = rs.getInt(1);
				passwordHash = rs.getString(2);
				// break keeps userItemID at the matching row's id; without it, a later
				// non-matching row would reset the result to -4.
				if (passwordHash != null && passwordHash.equals(PasswordHashing.hash256(password, userItemID))) break;
				else userItemID = -4;
			}
			// The statement and connection are closed on the normal path and again in the catch.
			// Any Throwable is printed, and the current userItemID value is returned.
			ConnectionPools.closeAndCatch(rs, ps, con);
                } catch (Throwable t) {
                        t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
                }
		return userItemID;
	}

	/**
	 * Single-row form keyed on userItemId. The stored pswdhash must equal hash256 of the password
	 * combined with that id, otherwise the result is -4. A missing row also leaves -4.
	 */
	private static int getHashedPasswordUser(int userItemId, String password) {
		String sqlStr = "select useritemid, pswdhash from useritem where useritemid=? ";
		String passwordHash = null;
		int userItemID = -4;
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			con = ConnectionPools.getConnection();
			ps = con.prepareStatement(sqlStr);
			ps.setInt(1,userItemId);
			rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				userItemID = rs.getInt(1);
				passwordHash = rs.getString(2);
				// The empty block keeps the id on a match; only the else branch changes the
				// result.
				if (passwordHash != null && passwordHash.equals(PasswordHashing.hash256(password, userItemID))) {}
				else {
					userItemID = -4;
				}
			}
			ConnectionPools.closeAndCatch(rs, ps, con);
		} catch (Throwable t) {
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
        	}
		return userItemID;
	}

	/**
	 * Works the other way round from the other checks. The caller supplies a hash, and the plain
	 * password stored for the username is hashed with PasswordHashing.hash (not hash256) and the
	 * row's id for comparison. Only the first row returned is examined, and a null passwordHash
	 * always yields -4.
	 */
	public static int getUserItemIDWithPWHash(String username, String passwordHash) {
		username = username.toUpperCase();
		String sqlStr = "select useritemid, password from useritem where username=? ";
		String password = null;
		int userItemID = -4;
                Connection con = null;
                ResultSet rs = null;
                PreparedStatement ps = null;
                try {
                        con = ConnectionPools.getConnection();
                        ps = con.prepareStatement(sqlStr);
                        ps.setString(1,username);
                        rs = ps.executeQuery();
                        if (rs != null && rs.next()) {
				userItemID = rs.getInt(1);
				password = rs.getString(2);
				if (passwordHash != null && passwordHash.equals(PasswordHashing.hash(password, userItemID))) {
				}
				else {
					userItemID = -4;
				}
			}
			ConnectionPools.closeAndCatch(rs, ps, con);
                } catch (Throwable t) {
                        t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
                }
		return userItemID;
	}


	public static boolean isEmailAddressVerified(int userItemID) {
		// 0x200 equals 512, the verified-email bit tested in the SQL above, so this agrees with
		// doesVerifiedEmailExist for a single account.
		return (getUserItemStatus(userItemID) & 0x200) != 0;
	}

	public static int getUserItemStatus(int userItemID) {
		// Passes 0 as the default where isDemoUser passes 1 for the same column.
		int userItemStatus = PreparedStatements.getInt("select status from userItem where userItemID=?", userItemID, 0);
		return userItemStatus;
	}

	/**
	 * Runs on the caller's Connection; nothing in this method closes it.
	 */
	public static int getUserItemStatus(int userItemID, Connection con) {
		int userItemStatus = PreparedStatements.getInt("select status from userItem where userItemID=?", userItemID, 0, con);
		return userItemStatus;
	}


	/**
	 * Wraps the raw status in UserStatus so that callers test bits through its methods rather than
	 * with masks.
	 */
	public static UserStatus getUserStatus(int userItemID) {
		return new UserStatus(getUserItemStatus(userItemID));
	}

	public static UserStatus getUserStatus(int userItemID, Connection con) {
		return new UserStatus(getUserItemStatus(userItemID, con));
	}

	/**
	 * Returns a boolean rather than an id. The plain column is checked first; otherwise pswdhash
	 * is compared with hash256(password, userItemID), computed in Java because the hash needs the
	 * id. count > 0 accepts any number of matching rows, unlike the Connection overload below,
	 * which needs exactly one.
	 */
	public static boolean isPasswordCorrect(int userItemID, String password) {

                String userPassword = PreparedStatements.getString("select password from useritem where useritemid=?", userItemID, "");
                // if user password is not null then get the useritemid using password from db
                if (userPassword != null && userPassword.length() > 0) {
			int count = PreparedStatements.getInt("select count(*) from UserItem where UserItemID=? AND password=? ", userItemID, password, -1);
			return count > 0;
		}
		// look in db for userid with a hashed passwrd
		String hashedPassword = PasswordHashing.hash256(password,userItemID);
		int count = PreparedStatements.getInt("select count(*) from UserItem where UserItemID=? AND pswdhash=? ", userItemID, hashedPassword, -1);
		return count > 0;
	}

	public static String getEmail(int userItemID) {
		String email = PreparedStatements.getString("select email from userItem where userItemID=?", userItemID, null);
		return email;
	}

	public static String getUnverifiedEmail(int userItemID) { 
		String unferifiedEmail = PreparedStatements.getString
			("select unverifiedemail from userItem where userItemID=?", userItemID, null);
		return unferifiedEmail;
	}


	/**
	 * Entries in the properties table are keyed by propertyname. These getters each read one fixed
	 * key, while the two methods after them take the key as a parameter.
	 */
	public static String getSFAdminUsername() {
		String username = PreparedStatements.getString
			("select value from properties where propertyname=?", "SUPPORT_FORCE_ADMIN_USERNAME", null);
		return username;
	}

	public static String getSFComplexPassword() {
		String username = PreparedStatements.getString
			("select value from properties where propertyname=?", "SINGLE_SIGN_ON_PASSWORD", null);
		return username;
	}

	public static String getSFAdminPassword() {
		String password = PreparedStatements.getString
			("select value from properties where propertyname=?", "SUPPORT_FORCE_ADMIN_PASSWORD", null);
		return password;
	}

	public static String getSFServerName() {
		String name = PreparedStatements.getString
			("select value from properties where propertyname=?", "SUPPORT_FORCE_SERVER_NAME", null);
		return name;
	}

	public static String getUserSupportWarningUrl(String pageName) {
		String url = PreparedStatements.getString
			("select value from properties where propertyname=?", pageName, null);
		return url;
	}

	public static boolean getSalesForceServerAvailable(String pageName) {
		String cssAailable = PreparedStatements.getString
			("select value from properties where propertyname=?", pageName, null);
		// Only the exact value "Y" counts as available. "y", "YES" or a null value all give false,
		// because "Y".equals is case-sensitive and accepts null.
		return "Y".equals(cssAailable);
	}

	/**
	 * Always returns a three-element array in the column order sfusername, sfcontactid, sfcssid.
	 * When no row matches or the query throws, the elements stay null, so callers must check each
	 * element rather than the array.
	 */
	public static String[] getSFAccountInfo(int userItemID) {
		String[] sfUsername = new String[3];
		String sql = "select sfusername, sfcontactid, sfcssid from userItem where userItemID=?" ;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = ConnectionPools.getConnection();
			ps = con.prepareStatement(sql);
			ps.setInt(1,userItemID);
			rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				sfUsername[0] = rs.getString(1);
				sfUsername[1] = rs.getString(2);
				sfUsername[2] = rs.getString(3);
			}
			rs.close();
			ps.close();
			ConnectionPools.closeConnection(con);
		} catch (Throwable t) {
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
			System.out.println ("***Error getting support force account info!!!");
		}
		return sfUsername;
	}

	public static String getLocale(int userItemID) {
		String locale = PreparedStatements.getString
			("select locale from userItem where userItemID=?", userItemID, null);
		return locale;
	}

	public static String getPreferredName(int userItemID) {
		// Joins first and last name with one space in SQL; "First Last" is the default passed to
		// the helper.
		String queryString = "select CONCAT(CONCAT(firstname, ' '), lastname) "+
						"from useritem where useritemid=?";
		String preferredName = PreparedStatements.getString(queryString,userItemID,"First Last");
		return preferredName;
	}	

	public static int getUserItemID(String username, Connection con) {
		// Uppercases the username before the exact-match query, so a null username throws
		// NullPointerException before any SQL runs.
		return PreparedStatements.getInt("select userItemID from UserItem where username=?", username.toUpperCase(), -1, con);
	}

	/**
	 * Borrows a pooled connection for one query and returns it on both paths. The result stays -1
	 * if anything throws before the assignment.
	 */
	public static int getUserItemID(String username) {
		int userItemID = -1;
		Connection con = null;
		try {
			con = ConnectionPools.getConnection();
			userItemID = PreparedStatements.getInt("select userItemID from UserItem where username=?", username.toUpperCase(), -1, con);
			ConnectionPools.closeConnection(con);
		} catch (Throwable t) {
			t.printStackTrace();
			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}
		return userItemID;
	}

	public static int getOwnerID(int nodeID, Connection con) {
		return PreparedStatements.getInt("select ownerID from Node where NodeID=?", nodeID, -1, con);
	}

	public static int getCanID(int userItemID, Connection con) {
		int canID =  PreparedStatements.getInt("select CanID from UserItem where UserItemID=?", userItemID, -1, con);
		return canID;
	}

	public static int getNodeID(int ownerID, String name, Connection con) {
		// Both sides are uppercased (the input in Java, the column through UPPER(name)), so node
		// names match case-insensitively within one owner.
		name = name.toUpperCase();
		int nodeID = PreparedStatements.getInt("select nodeID from Node where ownerID=? and UPPER(name)=?", ownerID, name, -1, con);
		return nodeID;
	}

	public static int getNodeCount(int ownerID, Connection con) {
		// count(nodeID) skips rows whose nodeID is null, so it can differ from count(*).
		int nodeCount = PreparedStatements.getInt("select count(nodeID) from Node where ownerID=?", ownerID, -1, con);
		return nodeCount;
	}
	
	/**
	 * Requires exactly one row. A duplicated username gives count 2 and returns false, the same as
	 * a missing one.
	 */
	public static boolean doesUserExist(String username, Connection con) {
		username = username.toUpperCase();
		int count = PreparedStatements.getInt("select count(*) from userItem where Username=?", username, -1, con);
		return count == 1;
	}

	public static boolean doesUserExist(int useritemId, Connection con) {
		int count = PreparedStatements.getInt("select count(*) from userItem where useritemid=?", useritemId, -1, con);
		return count == 1;
	}


	/**
	 * Same plain-then-hashed order as the other isPasswordCorrect, run on the caller's connection.
	 * Here the count must equal 1, so duplicate rows for an id fail.
	 */
	public static boolean isPasswordCorrect(int userItemID, String password,  Connection con) {
		int count = 0;
		String passwordCheck = PreparedStatements.getString
                        ("select password from userItem where userItemID=?", userItemID, "",con);
		if (passwordCheck != null && passwordCheck.length() > 0) {
			count = PreparedStatements.getInt
			("select count(*) from userItem where userItemID=? AND password=?", userItemID, password, -1, con);
		}
		else {
			String passwordHash = PasswordHashing.hash256(password, userItemID);
			count = PreparedStatements.getInt
			("select count(*) from userItem where userItemID=? AND pswdhash=?", userItemID, passwordHash, -1, con);
		}
		return count == 1;
	}


	public static int getSignup2_visited(int userItemID) {
		int visited = PreparedStatements.getInt("select signup2_visited from useritem where userItemID=?", userItemID, 0);
		return visited;
	}

	/**
	 * Maps productusageID to description, both read as strings. The order by clause does not
	 * survive, because Hashtable keeps no order. In the catch, con is passed to closeAndCatch
	 * along with rs and ps, even though the caller supplied it.
	 */
	public static Hashtable getProductUsages(Connection con) {
		Hashtable usages = new Hashtable();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String sql = "select productusageID, description from productUsage order by productusageID";
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs != null && rs.next()) {
				usages.put(rs.getString(1), rs.getString(2));
			}
			rs.close();
			ps.close();
		} catch (Throwable t) {
			System.out.println("EEEEEEch: "+t);
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return usages;
	}

	/**
	 * Returns one string per entry of SignupPage2.OPTIONAL_INFO_ITEMS, read by position from the
	 * select list. That array's length and order must therefore line up with the ten selected
	 * columns; an eleventh entry would read past the last column and end in the catch. No row, or
	 * an error, gives null.
	 */
	public static Vector getUserOptionalInfo(Connection con, int useritemID) {
		Vector info = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String sql = "select numcomputer,  occupation, companytype, numemplocal, numemptotal, agegroup, gender, country, zipcode, media from useritem where useritemID=?";
			ps = con.prepareStatement(sql);
				ps.setInt(1,useritemID);
				rs = ps.executeQuery();
				if (rs != null && rs.next()) {
					info = new Vector();
					for (int i=0; i<SignupPage2.OPTIONAL_INFO_ITEMS.length; i++) {
						// getString is called twice per column: the first call feeds the isEmpty
						// test, which swaps empty values for "", and the second supplies the
						// stored value.
						info.add((StringFunctions.isEmpty(rs.getString(i+1))? "": rs.getString(i+1)));
					}
				}
			rs.close();
			ps.close();
		} catch (Throwable t) {
			System.out.println("EEEEEEch: "+t);
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return info;
	}

	/**
	 * Collects every productusageID linked to the user, as strings. An empty Vector means no
	 * links, or an error before the first row.
	 */
	public static Vector getUserUsageInfo(Connection con, int useritemID) {
		Vector info = new Vector();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String sql = "select productusageID from userusage where useritemID=?";
			ps = con.prepareStatement(sql);
				ps.setInt(1,useritemID);
				rs = ps.executeQuery();
				while (rs != null && rs.next()) {
					info.add(rs.getString(1));
				}
		} catch (Throwable t) {
			System.out.println("EEEEEEch: "+t);
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return info;
	}

	/**
	 * Reads an address from one of two sources. With a billingInfoID other than -1, that record is
	 * read directly, including FAXNUMBER. With -1, the newest subscription is found first, then
	 * its newest billinginfo row by timestamp, which fills every key except FAXNUMBER. Keys absent
	 * from the map mean no row matched at that step.
	 */
	public static Hashtable getUserAddressInfo(Connection con, int useritemID, int billingInfoID) {
		Hashtable addressInfo = new Hashtable();
                String sql="";
		PreparedStatement ps = null;
                ResultSet rs = null;
		if (billingInfoID != -1) {
                       sql = "select address, city, state, zipcode, country, phonenumber, faxnumber from billinginfo where billinginfoid=?";
			try {
			ps = con.prepareStatement(sql);
                        ps.setInt(1,billingInfoID);
                        rs = ps.executeQuery();
                        if (rs != null && rs.next()) {
			addressInfo.put("ADDRESS", rs.getString(1));
                        addressInfo.put("CITY", rs.getString(2));
                        addressInfo.put("STATE", rs.getString(3));
                        addressInfo.put("ZIPCODE", rs.getString(4));
                        addressInfo.put("COUNTRY", rs.getString(5));
			addressInfo.put("PHONENUMBER", rs.getString(6));
			addressInfo.put("FAXNUMBER", rs.getString(7));
                        }
		   } 
	    catch (SQLException se) {se.printStackTrace();}
		} 
		else {
                sql = "select subscriptionid from usersubscriptioninfo where useritemid=? and subscriptiondate = (select max(subscriptiondate) from usersubscriptioninfo where useritemid=?)";
                try {
                ps = con.prepareStatement(sql);
                ps.setInt(1,useritemID);
		ps.setInt(2,useritemID);
                rs = ps.executeQuery();

                // If two subscriptions share the newest date, both rows come back and only the
                // first is used.
                if (rs != null && rs.next()) {
                        int subscriptionID = rs.getInt(1);

			sql = "select address, city, state, zipcode, country, phonenumber from billinginfo where subscriptionid =? and timestamp = (select max(timestamp) from billinginfo where subscriptionid=?)";
                        // ps and rs are reused for the second query, keyed by the subscription
                        // found above.
                        ps = con.prepareStatement(sql);
                        ps.setInt(1, subscriptionID);
                        ps.setInt(2, subscriptionID);
                        rs = ps.executeQuery();
                        if (rs != null && rs.next()) {
                                addressInfo.put("ADDRESS", rs.getString(1));
                                addressInfo.put("CITY", rs.getString(2));
                                addressInfo.put("STATE", rs.getString(3));
                                addressInfo.put("ZIPCODE", rs.getString(4));
                                addressInfo.put("COUNTRY", rs.getString(5));
                                addressInfo.put("PHONENUMBER", rs.getString(6));
                        }
                }
                } catch (SQLException se) { se.printStackTrace(); }
                }
		return addressInfo;
	}

	public static String getUserAllianceID(int useritemID) {
		// The referral lookups here read userreferralinfo by useritemid, one column each, with ""
		// or -1 passed as the default.
		String allianceID = PreparedStatements.getString
			("select allianceid from userreferralinfo where useritemid=?", useritemID, "");
		return allianceID;
	}

	public static int getUserReferral(int useritemID) {
		int referral = PreparedStatements.getInt
			("select referral from userreferralinfo where useritemid=?", useritemID, -1);
		return referral;
	}

	public static int getUserGeneration(int useritemID) {
		int generation = PreparedStatements.getInt
			("select generation from userreferralinfo where useritemid=?", useritemID, -1);
		return generation;
	}

	public static int getTotalUserCount(Connection con) {
		// The counters below run on the caller's connection with -1 as the default; the distinct
		// variant counts each user once, however many downloads they have.
		int count = PreparedStatements.getInt("select count(*) from userItem", -1, con);
		return count;
	}

	public static int getTotalDownloadCount(Connection con) {
		int count = PreparedStatements.getInt("select count(*) from userdownloadlog", -1, con);
		return count;
	}

	public static int getDistinctUserDownloadCount(Connection con) {
		int count = PreparedStatements.getInt("select count(distinct useritemid) from userdownloadlog", -1, con);
		return count;
	}

	public static boolean doesUserReferralInfoExist(int userItemID, Connection con) {
		int count = PreparedStatements.getInt
			("select count(*) from userreferralinfo where useritemid=?", userItemID, -1, con);
		return count > 0;
	}

	public static long getSignupDate(int userItemID) {
		// signupdate comes from userreferralinfo, not userItem, and is read as a long time value
		// with 0L as the default.
		long time = PreparedStatements.getTime
			("select signupdate from userreferralinfo where useritemid=?", userItemID, 0L);
		return time;
	}

        public static long getTrialExpirationTime(int userItemID) {
                long time = PreparedStatements.getTime("select expiration from useritem where useritemid=?", userItemID, 0L);
		return time;
        }

	public static String getAllowEmails(int userItemID) {
		// The opt-in and opt-out flags are returned as raw column strings with no interpretation
		// here.
		String allowEmails = PreparedStatements.getString
			("select allowemails from useritem where useritemid=?", userItemID, null);
		return allowEmails;
	}

	public static String getEmailOptOut(int userItemID) {
		String emailOptOut = PreparedStatements.getString
			("select emailoptout from useritem where useritemid=?", userItemID, null);
		return emailOptOut;
	}

	public static String getPriritiaOptOut(int userItemID) {
		// Reads the mionetoptout column.
		String productOptOut = PreparedStatements.getString
			("select mionetoptout from useritem where useritemid=?", userItemID, null);
		return productOptOut;
	}

	public static String getPayMessageOptOut(int userItemID) {
		String payMessageOptOut = PreparedStatements.getString
			("select paymessageoptout from useritem where useritemid=?", userItemID, null);
		return payMessageOptOut;
	}

	public static int getCurSubscriptionID(int userItemID) {
		// Picks the subscription with the newest subscriptiondate, then drops it if any
		// recurringprofiles row refers to it through the sid alias. Because the date filter
		// applies first, an older subscription without profiles is never returned instead; the
		// result is then the -1 default.
		int subscriptionID = PreparedStatements.getInt
			("select subscriptionid sid from usersubscriptioninfo s where useritemid=? "+
			"and subscriptiondate = (select max(subscriptiondate) from usersubscriptioninfo where useritemid=?) "+
			"and not exists (select * from recurringprofiles p where p.subscriptionid=sid)", userItemID, userItemID, -1);
		return subscriptionID;
	}

	public static int getSubscriptionID(int userItemID) {
		// Newest subscription by date, with no filter on profiles or cancellation.
		int subscriptionID = PreparedStatements.getInt("select subscriptionid from usersubscriptioninfo s "+
				"where useritemid=? "+"and subscriptiondate = (select max(subscriptiondate) from usersubscriptioninfo "+				"where useritemid=?)",userItemID, userItemID, -1);
		return subscriptionID;
	}

	public static int getNonCancelledSubscriptionID(int userItemID) {
		// The max is taken only over rows whose cancellationdate is null or empty, so a later
		// cancelled subscription is skipped. For example, a live January subscription and a
		// cancelled March one yield January's id.
		int subscriptionID = PreparedStatements.getInt("select subscriptionid from usersubscriptioninfo s "+
			"where useritemid=? and subscriptiondate = (select max(subscriptiondate) "+
			"from usersubscriptioninfo where useritemid=? and "+
			"(cancellationdate is null or cancellationdate = '') )",userItemID, userItemID, -1);
		return subscriptionID;
	}


	public static int getLastSubscriptionID(int userItemID) {
		// Newest subscription, kept only if it has a recurring profile or at least one
		// transaction. This is the opposite of getCurSubscriptionID's not-exists test.
		int subscriptionID = PreparedStatements.getInt
			("select subscriptionid sid from usersubscriptioninfo where useritemid=? "+
			"and subscriptiondate = (select max(subscriptiondate) from usersubscriptioninfo where useritemid=?) "+
			"and ( exists (select * from recurringprofiles p where p.subscriptionid=sid ) " +
			 " or exists (select * from transactioninfo t where t.subscriptionid=sid ) ) ",
			userItemID, userItemID, -1);
		return subscriptionID;
	}
	
	public static int getBillingInfoID(int subscriptionID) {
		// The query does not order rows, unlike getPreviousBillingInfoID, which takes the newest
		// by timestamp.
		int billingInfoID = PreparedStatements.getInt
			("select billinginfoid from billinginfo where subscriptionid =? ", subscriptionID, -1);
		return billingInfoID;
	}

	public static int getBillingInfoID (int subscriptionID, Connection con) {
		int billingInfoID = PreparedStatements.getInt
			("select billinginfoid from billinginfo where subscriptionid =? ", subscriptionID, -1, con);
		return billingInfoID;
	}

	public static int getPreviousBillingInfoID(int userItemID, int subscriptionID) {
		// Steps back one subscription. It takes the user's newest subscription other than
		// subscriptionID, excluded in both the outer and inner select so the max runs over the
		// others, and then that subscription's newest billinginfo row. A -1 at the first step ends
		// with -1.
		int newSubscID = PreparedStatements.getInt
			("select subscriptionid from usersubscriptioninfo where useritemid=? and subscriptionid != ? "+
			 "and subscriptiondate = (select max(subscriptiondate) from usersubscriptioninfo where useritemid=? and subscriptionid != ? )", userItemID, subscriptionID, userItemID, subscriptionID, -1);

		int billingInfoID = -1;
		if (newSubscID != -1) {
			billingInfoID = PreparedStatements.getInt
				("select billinginfoid from billinginfo where subscriptionid =? and timestamp = (select max(timestamp) from billinginfo "+
				" where subscriptionid=?)", newSubscID, newSubscID, -1);
		}
		return billingInfoID;
	}

        public static BigDecimal getPaymentAmount(int paymentOptionID) {
                // The price arrives as a double and becomes the exact BigDecimal of that binary
                // value, so the scale-2 HALF_UP rounding is what restores cents. For example,
                // 19.99 arrives as 19.98999999999999843… and rounds back to 19.99; the 0.0 default
                // becomes 0.00.
                BigDecimal amount = new BigDecimal(PreparedStatements.getDouble
				("select price from paymentoptions where paymentoptionid=?", paymentOptionID, 0.0));
                return amount.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

	public static BigDecimal getPaymentAmount(int extProdId, String currency) {
		BigDecimal amount = null;
		// "USD" selects the price column, and every other currency string selects euprice.
		// currency must be non-null, because equals is called on it.
		if (currency.equals("USD")) {
		    amount =  new BigDecimal(PreparedStatements.getDouble
				("select price from paymentoptions where externalid=?", extProdId, 0.0));
	    }
		else {
		    amount =  new BigDecimal(PreparedStatements.getDouble
				("select euprice from paymentoptions where externalid=?", extProdId, 0.0));
        	}
		return amount.setScale(2,BigDecimal.ROUND_HALF_UP);
	}

        public static String getPaymentOptionName(int paymentOptionID) {
                String name = PreparedStatements.getString
				("select optionname from paymentoptions where paymentoptionid=?", paymentOptionID, "");
                return name;
        }

        /**
         * Joins products to paymentoptions on productid to return the product description for an
         * option.
         */
        public static String getProductName(int paymentOptionID) {
                String name = PreparedStatements.getString
                                ("select pr.description from products pr, paymentoptions pm where pr.productid=pm.productid "+
                                  "and pm.paymentoptionid=?", paymentOptionID, "");
                return name;
        }


        public static int getProductID(int paymentOptionID) {
		int productID = PreparedStatements.getInt
				("select pr.productid from products pr, paymentoptions pm where pr.productid=pm.productid and pm.paymentoptionid=?", paymentOptionID, -1);
		return productID;
	}

        /**
         * initialcharge gets the same double-to-BigDecimal rounding as getPaymentAmount.
         */
        public static BigDecimal getInitialCharge(int paymentOptionID) {
                BigDecimal amount = new BigDecimal(PreparedStatements.getDouble
				("select initialcharge from paymentoptions where paymentoptionid=?", paymentOptionID, 0.0));
                return amount.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

	/**
	 * Reads the same optionname column as getPaymentOptionName.
	 */
	public static String getOptionName(int paymentOptionID) {
		String name = PreparedStatements.getString
				("select optionname from paymentoptions where paymentoptionid=?", paymentOptionID, "");
		return name;
	}

	public static int getInitialTerm(int paymentOptionID) {
		// The defaults passed below are 1 for the initial term, "MONT" for the billing cycle and 1
		// for cycleinmonth.
		int initialTerm = PreparedStatements.getInt
				("select initialterm from paymentoptions where paymentoptionid=?", paymentOptionID, 1);
		return initialTerm;
	}

        public static String getPaymentPeriod(int paymentOptionID) {
                String payPeriod = PreparedStatements.getString
				("select billingcycle from paymentoptions where paymentoptionid=?", paymentOptionID, "MONT");
                return payPeriod;
        }

        public static int getPaymentPeriodInMonth(int paymentOptionID) {
                int months = PreparedStatements.getInt
				("select cycleinmonth from paymentoptions where paymentoptionid=?", paymentOptionID, 1);
                return months;
        }

	/**
	 * Runs the same query as getPaymentOptionID further down.
	 */
	public static int getSubscPaymentOptionID(int subscriptionID) {
                int paymentOptionID = PreparedStatements.getInt
			("select paymentoptionid from usersubscriptioninfo where subscriptionid=?", subscriptionID, -1);
                return paymentOptionID;
	}

	public static String getSubscriptionDate(int subscriptionID) {
		String subscriptionDate = PreparedStatements.getString
			("select subscriptiondate from usersubscriptioninfo where subscriptionid=?", subscriptionID, "");
		return subscriptionDate;
	}

	public static String getPaymentSytsem(int subscriptionID) {
		 // Returns the comment1 column of the subscription.
		 String comment1 = PreparedStatements.getString
			("select comment1 from usersubscriptioninfo where subscriptionid=?", subscriptionID, "");
		return comment1;
	}

	public static String getCancellationDate(int subscriptionID) {
		String cancellationDate = PreparedStatements.getString
			("select cancellationdate from usersubscriptioninfo where subscriptionid=?", subscriptionID, "");
		return cancellationDate;
	}

        public static String getLastCancelDate(String profileID) {
                // Latest timestamp among this profile's transactions with action 'C', returned as
                // a string.
                String cancellationDate = PreparedStatements.getString
                        ("select max(timestamp) from transactioninfo where profileid=? and "+
			"action='C'", profileID, "");
                return cancellationDate;
        }

	public static int getPaymentOptionID(int subscriptionID) {
		int subscriptionDate = PreparedStatements.getInt
			("select paymentoptionid from usersubscriptioninfo where subscriptionid=?", subscriptionID, -1);
		return subscriptionDate;
	}

	public static int getPaymentIDFromExternId(int externId) {	
		// Maps an external id to the internal paymentoptionid. getExternalPaymentOptionID goes the
		// other way, by option name, with the default supplied by the caller.
		int paymentOptionId = PreparedStatements.getInt 
			("select paymentoptionid from paymentoptions where externalid=?", externId, -1);	
		return paymentOptionId;	
	}

	public static long getExternalPaymentOptionID(String optionName, long deaultValue) {
		long externalId = PreparedStatements.getLong
			("select externalid from paymentoptions where optionname=?", optionName, deaultValue);
		return externalId;
	}

	public static String getCurrProfileID(int subscriptionID) {
		System.out.println("****Enter getCurrProfileID() subscriptionID: " + subscriptionID);
		// Picks the profile now in force: the one with the latest start not after now(). When
		// every profile starts in the future, that query finds nothing and the earliest start is
		// used. Example: starts of last month and next month give last month's profile; starts of
		// next month and the month after give next month's.
		String profileID =  PreparedStatements.getString
			("select profileid from recurringprofiles where subscriptionid=? and "+
			 "start = (select max(start) from recurringprofiles where subscriptionid=? and start <= now())", subscriptionID, subscriptionID, "");
		if (StringFunctions.isEmpty(profileID)) {
			profileID =  PreparedStatements.getString
			("select profileid from recurringprofiles where subscriptionid=? and "+
                        "start = (select min(start) from recurringprofiles where subscriptionid=?)", subscriptionID, subscriptionID, "");
		}
		System.out.println("****profileID: " + profileID);
		return profileID;
	}

	/**
	 * Returns every profileid for the subscription in the order the database returns them. The
	 * Vector is created once the query returns, so null means an exception came earlier.
	 */
	public static Vector getAllProfileIDs(int subscriptionID) {
	    Vector profileIDs = null;
	    Connection con = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    try {
		con = ConnectionPools.getConnection();
		String sql = "select profileid from recurringprofiles where subscriptionid=?";
                ps = con.prepareStatement(sql);
                ps.setInt(1, subscriptionID);
                rs = ps.executeQuery();
                if (rs != null) {
			profileIDs = new Vector(); 
			while (rs.next()) {
				profileIDs.add(rs.getString(1));
			}
		}
		rs.close();
		ps.close();
		ConnectionPools.closeConnection(con);
            } catch (Throwable t) {
                ConnectionPools.closeAndCatch(rs, ps, con);
                t.printStackTrace();
             }
	    return profileIDs;
	}
	
	public static String getNextProfileStartDate(int subscriptionID, String profileID) {
		// Earliest future start among the subscription's other profiles, which is when the given
		// profile stops being current.
		String start =  PreparedStatements.getString
			("select min(start) from recurringprofiles where profileid !=? and subscriptionid=? and start > now()", 
			 profileID, subscriptionID, "");
		return start;
	}

	public static String getCCExpireMonth(int billingInfoID) {
		String ccExpireMonth = PreparedStatements.getString
                        ("select ccexpiremonth from billinginfo where billinginfoid=?", billingInfoID, "");
		return ccExpireMonth;
	}

        public static String getCCExpireYear(int billingInfoID) {
                String ccExpireYear = PreparedStatements.getString
                        ("select ccexpireyear from billinginfo where billinginfoid=?", billingInfoID, "");
                return ccExpireYear;
        }

	public static String getNameOnCard(int billingInfoID) {
		String nameOnCard = PreparedStatements.getString
                        ("select nameOnCard from billinginfo where billinginfoid=?", billingInfoID, "");
                return nameOnCard;
	}

	public static int getNumAccountsUsingSameEmail(String email) {
		// Counts accounts with this address, case-insensitively, while leaving out the username
		// INVITEE. The verified variant below adds the 512 status bit.
		int counts = PreparedStatements.getInt 
			("select count(*) from  useritem where upper(email)=upper(?) and upper(username) != upper(?)", email, "INVITEE", 0);
		return counts;
	}

	public static int getNumAccountsUsingSameVerifiedEmail(String email) {
		int counts = PreparedStatements.getInt 
			("select count(*) from  useritem where upper(email)=upper(?) and upper(username) != upper(?) and status & 512 != 0",
			email, "INVITEE", 0);
		return counts;
	}

	/**
	 * Returns null for an empty profileID; otherwise one Hashtable per sale row (trxtype or
	 * optiontrxtype 'S') with fixed uppercase keys. Amounts go through getFloat and new
	 * BigDecimal, so they carry the float's binary value with no set scale, unlike
	 * getPaymentAmount.
	 */
	public static Vector getUserTransactions(String profileID, Connection con) {
		Vector transactions = null;
		String sql = "";
                PreparedStatement ps = null;
                ResultSet rs = null;
		if (!StringFunctions.isEmpty(profileID)) {
                    sql = "select transactioninfoid, rpref, trxtype, action, result, amount, respmsg, "+
                    "optiontrxtype, optiontrxamt,trxpnref,trxresult,  trxrespmsg, billingemail, timestamp "+
               				" from transactioninfo where profileid=? and "+
                        	"( trxtype='S' or optiontrxtype='S')";
			System.out.println ("***getUserTransactions() sql: "+ sql);
			try {
				ps = con.prepareStatement(sql);
				ps.setString(1,profileID);
				rs = ps.executeQuery();
				if (rs != null) {
					transactions = new Vector();
					while (rs.next()) {
						System.out.println("***resultset has data***");
						Hashtable info = new Hashtable();
						// transactioninfoid is stored as a String, like the other id values in the
						// map.
						info.put("TRANSACTIONID", String.valueOf(rs.getInt(1)));
						info.put("RPREF", rs.getString(2));
						info.put("TRXTYPE", rs.getString(3));
						info.put("ACTION", rs.getString(4));
						info.put("RESULT", rs.getString(5));
						info.put("AMT", new BigDecimal(rs.getFloat(6)));
						info.put("RESPMSG", rs.getString(7));
						info.put("OPTIONALTRX", rs.getString(8));
						info.put("OPTIONALTRXAMT", new BigDecimal(rs.getFloat(9)));
						info.put("TRXPNREF", rs.getString(10));
						info.put("TRXRESULT", rs.getString(11));
						info.put("TRXRESPMSG", rs.getString(12));
						info.put("BILLINGEMAIL", rs.getString(13));
						info.put("TIMESTAMP", rs.getString(14));
						transactions.add(info);
					}
					rs.close();
					ps.close();
				}
			} catch (SQLException se) {
				System.out.println("***Exception thrown in getUserTransactions***");
				se.printStackTrace();
			}
		}
		return transactions;	
	}    
    
    /**
     * Looks up one transaction by trxpnref and returns null when no row matches. After the
     * transaction fields, a non-empty billinginfoid adds card name, type, number and expiry from
     * billinginfo into the same map.
     */
    public static Hashtable getSingleTransactionInfo(String trxID, Connection con) {
        Hashtable transactionInfo = null;
        String sql = "";
        PreparedStatement ps = null;
        ResultSet rs = null;
                sql = "select transactioninfoid, rpref, trxtype, " +
                        "action, result, amount, respmsg, authcode, " +
                        "optiontrxtype, optiontrxamt,trxpnref,trxresult,  " +
                        "trxrespmsg, billingemail, timestamp, avsaddr, avszip," +
                        "cvv2match, profileid, billinginfoid " +
                        " from transactioninfo where trxpnref=?";
                try {
                    ps = con.prepareStatement(sql);
                    ps.setString(1,trxID);
                    rs = ps.executeQuery();
                    if (rs != null && rs.next()) {
                        transactionInfo = new Hashtable();
                        transactionInfo.put("TRANSACTIONID", String.valueOf(rs.getInt(1)));
                        transactionInfo.put("RPREF", rs.getString(2));
                        transactionInfo.put("TRXTYPE", rs.getString(3));
                        transactionInfo.put("ACTION", rs.getString(4));
                        transactionInfo.put("RESULT", rs.getString(5));
                        transactionInfo.put("AMT", new BigDecimal(rs.getFloat(6)));
                        transactionInfo.put("RESPMSG", rs.getString(7));
                        transactionInfo.put("AUTHCODE", rs.getString(8));
                        transactionInfo.put("OPTIONALTRX", rs.getString(9));
                        transactionInfo.put("OPTIONALTRXAMT", new BigDecimal(rs.getFloat(10)));
                        transactionInfo.put("TRXPNREF", rs.getString(11));
                        transactionInfo.put("TRXRESULT", rs.getString(12));
                        transactionInfo.put("TRXRESPMSG", rs.getString(13));
                        transactionInfo.put("BILLINGEMAIL", rs.getString(14));
                        transactionInfo.put("TIMESTAMP", rs.getString(15));
                        transactionInfo.put("AVSADDR", rs.getString(16));
                        transactionInfo.put("AVSZIP", rs.getString(17));
                        transactionInfo.put("CVV2MATCH", rs.getString(18));
                        transactionInfo.put("PROFILEID", rs.getString(19));
                        transactionInfo.put("BILLINGINFOID", rs.getString(20));
                        
                        if(!StringFunctions.isEmpty(rs.getString(20))) {
                            
                            // billinginfoid is read as a string and must parse as a decimal int.
                            // parseInt throws NumberFormatException otherwise, and only
                            // SQLException is caught here.
                            int billingInfoID = Integer.parseInt(rs.getString(20));
                            sql = "select nameoncard, cctype, ccnum, " +
                                    "ccexpiremonth,ccexpireyear from billinginfo " +
                                    "where billinginfoid=?";
                            
                            // ps and rs are replaced by the billinginfo query, so the close calls
                            // below act on the second statement.
                            ps = con.prepareStatement(sql);
                            ps.setInt(1, billingInfoID);
                            
                            rs = ps.executeQuery();
                            if (rs != null && rs.next()) {
                                transactionInfo.put("NAME", rs.getString(1));
                                transactionInfo.put("CCTYPE", rs.getString(2));
                                transactionInfo.put("CCNUM", rs.getString(3));
                                transactionInfo.put("CCEXPIRMONTH", rs.getString(4));
                                transactionInfo.put("CCEXPIREYEAR", rs.getString(5));
                            }
                        }
                        rs.close();
                        ps.close();
                    }
                } catch(SQLException se){
                    se.printStackTrace();
                }
        
        return transactionInfo;
    }
    
    public static String getLastTransactionId(int subscriptionId, String trxType) {
        // rpref of the newest transaction of the given type. The type appears in both the outer
        // and inner select, so the max is taken per type.
        String retVal = PreparedStatements.getString
    ("select rpref from transactioninfo where trxtype=? and subscriptionid=? and timestamp = (select max(timestamp) from transactioninfo where trxtype=? and subscriptionid=?)", trxType, subscriptionId, trxType,subscriptionId, ""); 
        
        return retVal;
    } 
    
    public static String getLastTransactionDate(int subscriptionId) {
        String retVal = PreparedStatements.getString
    ("select timestamp from transactioninfo where subscriptionid=? and timestamp = (select max(timestamp) from transactioninfo where subscriptionid=?)", subscriptionId, subscriptionId,""); 
        
        return retVal;
    } 

	/**
	 * rpref of the subscription's earliest transaction. String.valueOf turns a null orderNumber
	 * into the text "null", which is what callers get for -1 or for no matching row.
	 */
	public static String get1stOrderNumber(int subscriptionID) {
		String orderNumber = null;
		String sql = null;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		if (subscriptionID != -1) {
			sql = "select rpref from transactioninfo where subscriptionid=? and timestamp=(select min(timestamp) from transactioninfo where subscriptionid=?)";
			try {
				con = ConnectionPools.getConnection();
				ps = con.prepareStatement(sql);
				ps.setInt(1,subscriptionID);
				ps.setInt(2,subscriptionID);
				System.out.println ("***getOrderNumbers() sql: "+ ps.toString());
				rs = ps.executeQuery();
				if (rs != null && rs.next()) {
					System.out.println("***resultset has data***");
					orderNumber = rs.getString(1);
				}
				ConnectionPools.closeAndCatch(rs, ps, con);
			} catch (SQLException se) {
				System.out.println("***Exception thrown in getOrderNumbers***");
				se.printStackTrace();
				ConnectionPools.closeConnectionAndCatchExceptions(con);
			}
		}
		return String.valueOf(orderNumber);
	}

	/**
	 * Collects every rpref for the subscription in the order the database returns them; -1 gives
	 * an empty Vector without running a query.
	 */
	public static Vector getOrderNumbers(int subscriptionID) {
                Vector orderNumbers = new Vector();
                String sql = null;
                Connection con = null;
                PreparedStatement ps = null;
                ResultSet rs = null;
                if (subscriptionID != -1) {
			sql = "select rpref from transactioninfo where subscriptionid=?";
                    System.out.println ("***getOrderNumbers() sql: "+ sql);
			try {
				con = ConnectionPools.getConnection();
				ps = con.prepareStatement(sql);
				ps.setInt(1,subscriptionID);
				rs = ps.executeQuery();
				while (rs != null && rs.next()) {
					System.out.println("***resultset has data***");
					orderNumbers.add(rs.getString(1));
				}
				ConnectionPools.closeAndCatch(rs, ps, con);
			} catch (SQLException se) {
				System.out.println("***Exception thrown in getOrderNumbers***");
				se.printStackTrace();
				ConnectionPools.closeConnectionAndCatchExceptions(con);
			}
                }
                return orderNumbers;
        }

	public static int getNodeVersionInfoID(int nodeID) {
                String sql = "select versioninfoid from node where nodeid = ?";
                return PreparedStatements.getInt(sql,nodeID,-1);
        }

}
