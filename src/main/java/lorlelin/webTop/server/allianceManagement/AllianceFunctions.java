/*
 * Gates account operations for alliance partners behind authorization rows stored in the database.
 * Each public operation takes a partner's username and password and borrows a pooled connection.
 * It then checks whether those credentials hold either the catch-all grant or the operation's own
 * grant, and only then resolves the target username to a user item id and calls a shared database,
 * messaging or password-mail helper. User-level checks tie the partner's grant to the alliance
 * recorded for the target user, while alliance-level checks compare it with an alliance id passed
 * in directly. Failures are swallowed and become false, -1 or an empty list rather than
 * exceptions, and a separate helper maps an inviter's alliance id and invitee email to the
 * invitee's alliance id.
 */
package lorlelin.webTop.server.allianceManagement;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.b.IntVector;
import lorlelin.util.b.StringVector;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.message.MessageManager;
import lorlelin.webTop.server.webPage.servlet.PririTiaForgotPassword;

/**
 * Functions available to alliance partners.
 */
public class AllianceFunctions {
    /**
     * Logger used only by the int overload of sendWelcomeEmail, to record the stack trace of a
     * failed send.
     */
    private static Log log = LogFactory.getLog(AllianceFunctions.class);

    /**
     * Values matched against AllianceAuthorization.AuthType. Every gated operation tests
     * PERMISSION_ALL before its own code, so a row holding PERMISSION_ALL grants every operation
     * in this class.
     */
    public static final int PERMISSION_ALL = 1;
    public static final int PERMISSION_CREATE = 2;
    public static final int PERMISSION_DELETE = 3;
    public static final int PERMISSION_ENABLE = 4;
    public static final int PERMISSION_CHANGE_PASSWORD = 5;
    public static final int PERMISSION_SEND_FORGOT_PASSWORD = 6;
    public static final int PERMISSION_VIEW_ACCOUNTS = 7;
    public static final int PERMISSION_SEND_WELCOME_EMAIL = 8;

    /**
     * Substrings looked for, ignoring case, anywhere in an invitee's email by
     * determinInviteeAllianceID; a match need not be at the end of the address.
     */
    public static final String HGC_EMAIL_EXT_1 = "hgcbroadband.com";
    public static final String HGC_EMAIL_EXT_2 = "net-yan.com";

    
    /**
     * Checks the permission to create an account for a customer.
     * No account is created; -1 is returned.
     */
    public static int createAccount(String authUserName, String authPassword,
                                    String allianceID, String timestamp,
                                    String username, String password,
                                    String firstName, String lastName,
                                    String phoneNumber, String companyName) {

        // con starts null so that the catch block releases only what was actually acquired.
        Connection con = null;
        PreparedStatement ps = null;
        int userItemID = -1;

        try {
            con = ConnectionPools.getConnection();

            // Does user have the correct permission?
            boolean havePermission = false;
            // Alliance-level check: the credentials must hold the grant for the allianceID
            // argument itself, not for the alliance of any particular customer.
            havePermission = hasAlliancePermission(authUserName, authPassword,
                                                   allianceID,
                                                   PERMISSION_ALL,
                                                   con);
            // The second query runs only when the catch-all grant is missing, so at most two count
            // queries are issued.
            if (!havePermission) {
                havePermission = hasAlliancePermission(authUserName,
                                                       authPassword,
                                                       allianceID,
                                                       PERMISSION_CREATE,
                                                       con);
            }

            // Success path closes the connection here; on any throwable, closeAndCatch below
            // releases it instead and the method still returns userItemID.
            ConnectionPools.closeConnection(con);
        }
        catch (Throwable th) {
            // Every failure, including one from the pool, is swallowed here, so callers see the
            // same value as on success.
            ConnectionPools.closeAndCatch(ps, con);
        }

        return userItemID;
    }

    /**
     * Detach the email of an existing account and opt it out of email.
     */
    public static boolean deleteAccount(String authUserName,
                                     String authPassword,
                                     String username) {

        Connection con = null;
        PreparedStatement ps = null;
        boolean result = false;

        try {
            con = ConnectionPools.getConnection();

            // Does user have the correct permission?
            boolean havePermission = false;
            // User-level check: it succeeds only when the partner's grant belongs to the same
            // alliance that UserReferralInfo records for the target username.
            havePermission = hasUserPermission(authUserName, authPassword,
                                               username,
                                               PERMISSION_ALL,
                                               con);
            if (!havePermission) {
                havePermission = hasUserPermission(authUserName,
                                                   authPassword,
                                                   username,
                                                   PERMISSION_DELETE,
                                                   con);
            }

            // When permitted, the target is resolved to its user item id, which is -1 for an
            // unknown username. Its email is replaced with a fixed placeholder so the real address
            // is freed, and then the opt-out flag is set to Y. Only the opt-out update decides the
            // return value.
            if (havePermission) {
                // Get useritemid from customer's username
                int userItemID = getUserItemID(username, con);

                // Set the unique portion of the email to something different
                // This un-links the email only so it can be used again
                DatabaseAction.updateEmail(userItemID,"noemail%@provider.example",false);

                // Globally opt out email
                result = setEmailOptOut(userItemID, true);
            }

            ConnectionPools.closeConnection(con);
        } catch (Throwable t) {
            ConnectionPools.closeAndCatch(ps, con);
        }

        // Stays false when permission is denied or anything throws.
        return result;
    }

    /**
     * Set the password for an account.
     */
    public static boolean setPassword(String authUserName,
                                      String authPassword,
                                      String username,
                                      String password) {

        Connection con = null;
        boolean result = false;

        try {
            con = ConnectionPools.getConnection();

            // Does user have the correct permission?
            boolean havePermission = false;
            // Same two-step grant test as deleteAccount: the catch-all grant first, then the
            // change-password grant, both on the shared connection.
            havePermission = hasUserPermission(authUserName, authPassword,
                                               username,
                                               PERMISSION_ALL,
                                               con);
            if (!havePermission) {
                havePermission = hasUserPermission(authUserName,
                                                   authPassword,
                                                   username,
                                                   PERMISSION_CHANGE_PASSWORD,
                                                   con);
            }

            if (havePermission) {
                // The id lookup uses this method's connection, while updatePassword receives only
                // the id and the new password; -1 is passed through when the username has no row.
                result = lorlelin.webTop.server.DatabaseAction.updatePassword(
                    getUserItemID(username, con), password);
            }

            ConnectionPools.closeConnection(con);
        } catch (Throwable t) {
            // No statement is held in this method, so the connection-only close helper is used.
            ConnectionPools.closeConnectionAndCatchExceptions(con);
        }

        return result;
    }

    /**
     * Send account information via email to an existing account.
     */
    public static boolean sendForgotPasswordEmail(String authUserName,
                                                  String authPassword,
                                                  String username) {

        Connection con = null;
        PreparedStatement ps = null;
        boolean result = false;

        try {
            con = ConnectionPools.getConnection();

            // Does user have the correct permission?
            boolean havePermission = false;
            havePermission = hasUserPermission(authUserName, authPassword,
                                               username,
                                               PERMISSION_ALL,
                                               con);
            if (!havePermission) {
                havePermission = hasUserPermission(authUserName,
                                                   authPassword,
                                                   username,
                                                   PERMISSION_SEND_FORGOT_PASSWORD,
                                                   con);
            }

            if (havePermission) {
                // sendPassword receives the resolved user item id, or -1 if the username is
                // unknown, and its boolean becomes the result.
                result = PririTiaForgotPassword.sendPassword(
                    getUserItemID(username, con));
            }

            ConnectionPools.closeConnection(con);
        } catch (Throwable t) {
            ConnectionPools.closeAndCatch(ps, con);
        }

        return result;
    }

    /**
     * Send a welcome email to an existing account.
     */
    public static boolean sendWelcomeEmail(String authUserName,
                                           String authPassword,
                                           String username) {

        Connection con = null;
        PreparedStatement ps = null;
        boolean result = false;

        try {
            con = ConnectionPools.getConnection();

            // Does user have the correct permission?
            boolean havePermission = false;
            havePermission = hasUserPermission(authUserName, authPassword,
                                               username,
                                               PERMISSION_ALL,
                                               con);
            if (!havePermission) {
                havePermission = hasUserPermission(authUserName,
                                                   authPassword,
                                                   username,
                                                   PERMISSION_SEND_WELCOME_EMAIL,
                                                   con);
            }

            if (havePermission) {
                // Delegates to the int overload below once the catch-all or welcome-email grant is
                // confirmed.
                result = sendWelcomeEmail(getUserItemID(username, con));
            }

            ConnectionPools.closeConnection(con);
        } catch (Throwable t) {
            ConnectionPools.closeAndCatch(ps, con);
        }

        return result;
    }

    /**
     * Wraps the single id in a one-element IntVector and passes it with the code 6 to
     * MessageManager. It returns true when that call does not throw, and false after printing and
     * logging the stack trace.
     */
    public static boolean sendWelcomeEmail(int userItemID) {
        System.out.println("***AllianceFunctions.java send welcome email: " + userItemID);

        IntVector userItemIDs = new IntVector();
        userItemIDs.add(userItemID);

        try {
            MessageManager.sendEventDrivenMessages(6, userItemIDs);
        }
        catch (Exception e) {
            e.printStackTrace();

            // This code is just printing the stack trace to a variable;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            log.info(
                "==== Oops, send Forgot Password email throws an Exception: " +
                sw.toString());
            return false;
        }

        return true;
    }

    /**
     * Set the email opt out property in the USERITEM table.
     */
    public static boolean setEmailOptOut(int userItemID, boolean doEmailOptOut) {
        // The column stores Y or N rather than a boolean; for example, true writes Y.
        String arg1 = doEmailOptOut ? "Y" : "N";
        String updateSql = "update useritem set emailoptout=? where useritemid=?";
        // No connection is passed, so this update does not run on any caller's connection.
        return PreparedStatements.executeStatement(updateSql, arg1, userItemID);
    }

    /**
     * Get the useritemid for the given username.
     */
    private static int getUserItemID(String username, Connection con) {
        // -1 is the default for no matching row, so an unknown username yields -1 instead of an
        // exception, and later updates are then keyed on -1.
        return PreparedStatements.getInt(
            "select useritemID from useritem where username=?",
            username, -1, con);
    }

    /**
     * Check to see if a user has access permission.
     */
    public static boolean hasUserPermission(String authUserName,
                                     String authPassword,
                                     String username,
                                     int requiredAuthType1,
                                     int requiredAuthType2) {

        // Stays false if getting a connection or running either query throws.
        boolean retVal = false;

        Connection con = null;

        try {
            con = ConnectionPools.getConnection();
            retVal = hasUserPermission(authUserName, authPassword, username,
                                       requiredAuthType1,
                                       requiredAuthType2, con);

            ConnectionPools.closeConnection(con);
        } catch (Throwable t) {
            ConnectionPools.closeConnectionAndCatchExceptions(con);
        }

        return retVal;
    }

    /**
     * ORs two grants with short-circuiting: the second query runs only when the first finds
     * nothing, and passing the same type twice just repeats the query.
     */
    public static boolean hasUserPermission(String authUserName,
                                            String authPassword,
                                            String username,
                                            int requiredAuthType1,
                                            int requiredAuthType2,
                                            Connection con) {

        if (hasUserPermission(authUserName, authPassword, username,
                              requiredAuthType1, con)) {
            return true;
        }

        if (hasUserPermission(authUserName, authPassword, username,
                              requiredAuthType2, con)) {
            return true;
        }

        return false;
    }


    /**
     * Single-grant check on the caller's connection; it closes its own statement and result set
     * but leaves the connection open for the caller.
     */
    private static boolean hasUserPermission(String authUserName,
                                             String authPassword,
                                             String username,
                                             int requiredAuthType,
                                             Connection con) {

        // ui1 is the authenticating partner joined to its grants, and ui2 is the target joined to
        // its referral row. The final condition requires the grant's alliance to equal the
        // target's referral alliance, so a grant for alliance X covers only users referred under
        // X.
        String queryString = "select count(*) from UserItem ui1, " +
                             "AllianceAuthorization aa, UserItem ui2, " +
                             "UserReferralInfo uri where " +
                             "ui1.username=? AND ui1.password=? " +
                             "and ui1.userItemID = aa.useritemid " +
                             "and aa.AuthType=? " +
                             "and ui2.username=? " +
                             "and ui2.userItemID=uri.userItemID " +
                             "and uri.allianceID = aa.allianceID";

        // -1 is kept when the query fails, and the final test treats it like a count of 0, which
        // means no permission.
        int result = -1;

        PreparedStatement ps = null;
        ResultSet rset = null;

        try {
            ps = con.prepareStatement(queryString);
            ps.setString(1, authUserName);
            ps.setString(2, authPassword);
            ps.setInt(3, requiredAuthType);
            ps.setString(4, username);
            rset = ps.executeQuery();

            // count(*) always yields one row, so this reads the number of matching grant rows.
            if (rset.next()) {
                result = rset.getInt(1);
            }

            rset.close();
            // Nulling after each close keeps the catch block from closing these objects a second
            // time if a later close throws.
            rset = null;
            ps.close();
            ps = null;
        } catch (SQLException e) {
            // On an SQL failure, the resources are released and the method falls through to deny.
            ConnectionPools.closeAndCatch(rset, ps);
        }

        // Any positive count grants access, so duplicate authorization rows still give true.
        return ((result > 0) ? true : false);
    }

    public static boolean hasViewAccountsPermission(String authUsername, String authPassword) {

        // Matches the view-accounts code or PERMISSION_ALL for any alliance, with no target user
        // or alliance involved; the constants are joined into the SQL as quoted literals.
        String sql = "select count(*) from UserItem ui, AllianceAuthorization aa "+
                     "where ui.username=? AND ui.password=? "+
                     "and ui.userItemID = aa.useritemid and aa.AuthType in ( '"+PERMISSION_VIEW_ACCOUNTS+"','"+PERMISSION_ALL+"')";

        // The -1 default makes a missing result deny.
        return PreparedStatements.getInt(sql, authUsername, authPassword, -1) > 0;
    }

    public static boolean hasAlliancePermission(String authUserName,
                                          String authPassword,
                                          String allianceID,
                                          int requiredAuthType1,
                                          int requiredAuthType2) {

    	System.out.println("***hasAlliancePermission()***");
        boolean retVal = false;

        Connection con = null;

        try {
            // Opens a dedicated connection for one check; the overload it calls never closes it,
            // so it is closed here or in the catch block.
            con = ConnectionPools.getConnection();
            retVal = hasAlliancePermission(authUserName, authPassword, allianceID,
                                       requiredAuthType1,
                                       requiredAuthType2, con);

            ConnectionPools.closeConnection(con);
        } catch (Throwable t) {
        	t.printStackTrace();
            ConnectionPools.closeConnectionAndCatchExceptions(con);
        }

        return retVal;
    }

    /**
     * Check to see if alliance has access permission.
     */
    public static boolean hasAlliancePermission(String authUserName,
                                             String authPassword,
                                             String allianceID,
                                             int requiredAuthType1,
                                             int requiredAuthType2,
                                             Connection con) {

    	System.out.println("***hasAlliancePermission()***");
        // Same short-circuit OR as the user-level variant, using alliance-level checks.
        if (hasAlliancePermission(authUserName, authPassword, allianceID,
                              requiredAuthType1, con)) {
            return true;
        }

        if (hasAlliancePermission(authUserName, authPassword, allianceID,
                              requiredAuthType2, con)) {
            return true;
        }

        return false;
    }


    private static boolean hasAlliancePermission(String authUserName,
                                             String authPassword,
                                             String allianceID,
                                             int requiredAuthType,
                                             Connection con) {

        // The alliance is given directly and compared with the grant's allianceID. The join to
        // UserReferralInfo also requires the partner to have a referral row of its own, in any
        // alliance.
        String queryString = "select count(*) from UserItem ui, " +
                             "AllianceAuthorization aa, UserReferralInfo uri " +
                             "where ui.username=? and ui.password=? " +
                             "and ui.useritemid=uri.useritemid " +
                             "and ui.userItemID = aa.useritemid " +
                             "and aa.AuthType=? " +
                             "and aa.allianceID=?";

        // A failed query leaves -1, which the final test turns into false.
        int result = -1;

        PreparedStatement ps = null;
        ResultSet rset = null;

        try {
            ps = con.prepareStatement(queryString);
            ps.setString(1, authUserName);
            ps.setString(2, authPassword);
            ps.setInt(3, requiredAuthType);
            ps.setString(4, allianceID);
            System.out.println("***hasAlliancePermission()***sql: " +queryString );
            rset = ps.executeQuery();

            // The null check guards only the result-set reference; a query failure still goes
            // through the SQLException path.
            if (rset != null ) {
	            if (rset.next()) {
	                result = rset.getInt(1);
	            }
            }

            rset.close();
            // Cleared after closing for the same reason as in the user-level check, so the catch
            // block never closes them twice.
            rset = null;
            ps.close();
            ps = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps);
        }

        return ((result > 0) ? true : false);
    }


    /**
     * Returns a list of allianceIDs for each allianceID the user is authorized for.
     */
    public static StringVector getAuthorizedAllianceIDs(int authUseritemID, int authType) {

    	// Returned in every case, so callers get an empty or partial list instead of an exception.
    	StringVector allianceIDs = new StringVector();
    	// distinct collapses the duplicate that appears when a partner holds both the requested
    	// type and PERMISSION_ALL for the same alliance.
    	String sql="select distinct(allianceid) from allianceauthorization where useritemid = ? and authtype in ( ?, ?)";

    	PreparedStatement ps = null;
    	ResultSet rs = null;
        Connection con = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(sql);
            ps.setInt(1, authUseritemID);
            ps.setInt(2, authType);
            // PERMISSION_ALL is always accepted in addition to the requested type; if authType is
            // PERMISSION_ALL, both placeholders hold the same value.
            ps.setInt(3, PERMISSION_ALL);

            System.out.println("***getAuthorizedAllianceIDs() sql: " +ps.toString() );
            rs = ps.executeQuery();

            // Each row adds one alliance id in the order the database returns them.
            while (rs != null && rs.next()) {
            	allianceIDs.addElement(rs.getString(1));
                System.out.println("***alliance id: " +rs.getString(1) );
            }
            // The success path also closes the result set, statement and connection through the
            // same helper as the failure path.
            ConnectionPools.closeAndCatch(rs, ps, con);
        } catch (Throwable t) {
        	t.printStackTrace();
            ConnectionPools.closeAndCatch(rs, ps, con);
        }

        return allianceIDs;

    }

    /**
     * Determine the allianceID of the invitee based on the allianceID of the inviting user
     * and the email address of the invitee.
     */
    public static String determinInviteeAllianceID(String invitingUserAllianceID, String invitedUserEmail) {

        // By default the invitee inherits the inviter's alliance, unless one of the rules below
        // rewrites it.
        String inviteeAllianceID = invitingUserAllianceID;

        try {
            System.out.println("***invitingUserAllianceID: "+invitingUserAllianceID+
                    " invitedUserEmail: " +invitedUserEmail);

            // Example: an AHCC inviter with an invitee email containing HGC_EMAIL_EXT_1 or
            // HGC_EMAIL_EXT_2 gives AHCR, and any other email gives IHCC; the id comparison
            // ignores case.
            if (invitingUserAllianceID.equalsIgnoreCase("AHCC") &&
                    (invitedUserEmail.toLowerCase().indexOf(HGC_EMAIL_EXT_1) > -1
                    || invitedUserEmail.toLowerCase().indexOf(HGC_EMAIL_EXT_2) > -1 ) ) {
                System.out.println("***set alliance id to AHCR***");
                inviteeAllianceID = "AHCR";
            }
            else if (invitingUserAllianceID.equalsIgnoreCase("AHCC")) {
                System.out.println("***set alliance id to IHCC***");
                inviteeAllianceID = "IHCC";
            }
        
            // This chain tests the original inviter id, not the result of the first chain, so an
            // AHCC inviter is never remapped here. An AHCR inviter stays AHCR for matching emails
            // and becomes IHCR otherwise, and any other id is returned unchanged.
            if (invitingUserAllianceID.equalsIgnoreCase("AHCR") &&
                    (invitedUserEmail.toLowerCase().indexOf(HGC_EMAIL_EXT_1) > -1
                    || invitedUserEmail.toLowerCase().indexOf(HGC_EMAIL_EXT_2) > -1 ) ) {
                System.out.println("***set alliance id to AHCR***");
                inviteeAllianceID = "AHCR";
            }
            else if (invitingUserAllianceID.equalsIgnoreCase("AHCR")) {
                System.out.println("***set alliance id to IHCR***");
                inviteeAllianceID = "IHCR";
            }
        }
        catch (Exception e) {
        	// A null inviter id or email throws NullPointerException above, which is caught here;
        	// the inviter's id, which may itself be null, is then returned.
        	System.out.println("***determinInviteeAllianceID() throws an exception!!!");
        	e.printStackTrace();
        }
        
        return inviteeAllianceID;
    }
}
