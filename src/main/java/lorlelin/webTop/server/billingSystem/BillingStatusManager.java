/*
 * Checks users' billing state and changes their stored status flags. The loader methods read user
 * rows into a Vector. checkAndUpdateStatus walks that Vector and changes flags in memory for
 * expired trials, expired evaluator access and passed cancellation dates. It saves each changed
 * user through DatabaseAction, commits per user, then notifies the transaction processor.
 * checkRenewalPayments takes the rows from getSubscribedUserInfo, measures the days since each
 * latest approved sale, and emails admins lists of users with bad data or overdue renewals.
 */
package lorlelin.webTop.server.billingSystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.marketingSystem.beanManagers.AdminManager;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

/**
 * <p/>
 * Class to handle billing related status updates and renewal payment checks
 */
public class BillingStatusManager {

	public static final int PRIRITIA_ANNUAL_SUBSCRIPTION_ID = 1;
	public static final int PRIRITIA_MONTHLY_SUBSCRIPTION_ID = 2;
	public static final String PAID_USERS_ERROR_MESSAGE1 = "Subscription date is null;";
	public static final String PAID_USERS_ERROR_MESSAGE2 = "Paymentoption id invalid;";
	public static final String PAID_USERS_ERROR_MESSAGE3 = "Subscription date invalid;";
	public static final String PAID_USERS_ERROR_MESSAGE4 = "Last payment date invalid;";
	/**
	 * Followed by the day count and " days ago", giving notes such as "Last payment date was 40
	 * days ago".
	 */
	public static final String PAID_USERS_ERROR_MESSAGE5 = "Last payment date was ";
	/**
	 * SALE and APPROVED are concatenated straight into the subquery in getSubscribedUserInfo, so
	 * only transactions whose trxtype and result match these exact strings count as a last
	 * payment.
	 */
	public static final String SALE = "Sale";
	public static final String APPROVED = "approved";
	/**
	 * Compared with a strict greater-than against whole elapsed days, so a monthly payer is first
	 * reported at 33 full days; a payment 32 days and 23 hours ago truncates to 32 and is not
	 * overdue.
	 */
	public static final int MONTHLY_RENEWAL_CHECK_DAYS = 32;
	/**
	 * The same strict test applies here, so an annual payer is first reported at 367 full days.
	 */
	public static final int ANNUAL_RENEWAL_CHECK_DAYS = 366;
	public static final String PRIRITIA_PREFERRED_EXPIRATION_DATE = "PRIRITIA_PREFERRED_EXPIRATION_DATE";
	public static final String AHCC_MONTHLY_SUBSCRIPTION = "AHCC MONTHLY";
	/**
	 * Used as the payment option of inserted AHCC subscriptions and as the one switch case in
	 * checkRenewalPayments that gets the monthly limit; every other option ID gets the annual
	 * limit.
	 */
	public static final int PRIRITIA_MONTHLY_PAYMENT_OPTION_ID = 2;

	private static Log log = LogFactory.getLog(BillingStatusManager.class);

	/**
	 * Method isTrialStatusExpired
	 *
	 * @param signupDate signup date of this user
	 * @param status     trial status of this user
	 * @param userItemID the user item id
	 * @return true if the trial period of this user is expired
	 */
	public static boolean isTrialStatusExpired(long signupDate, UserStatus status, int userItemID) {

		System.out.println("***signupdate: " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd hh:mm:ss", "PST", signupDate));
		// The expiry time comes from b, given the signup date, status flags and user ID. The trial
		// counts as expired only once that time is strictly before the current clock.
		long trialExpirationTime = b.getTrialExpireTime(signupDate, status, userItemID);
		return (trialExpirationTime < System.currentTimeMillis());

	}

	/**
	 * Method isEvaluatorStatusExpired
	 *
	 * @return true if the PririTia preferred end date has passed
	 */
	public static boolean isEvaluatorStatusExpired() {
		// Takes no user data, so one end date decides the result for every evaluator.
		long expiredTime = b.getPririTiaPreferredEndDate();
		return (expiredTime < System.currentTimeMillis());

	}

	/**
	 * Method isSubscriptionExpired
	 *
	 * @param cancellationDate user cancelledDate
	 * @return true if the cancellation date has passed
	 */
	public static boolean isSubscriptionExpired(String cancellationDate) {

		// An empty or null date converts to 0, which is before now, so this returns true;
		// checkAndUpdateStatus tests for emptiness before calling it.
		long expiredTime = getTimeInMilliSeconds(cancellationDate);

		return (expiredTime < System.currentTimeMillis());
	}

	/**
	 * Parses fixed positions of a "yyyy-MM-dd HH:mm:ss" string in PST; for "2010-03-05 14:07:09"
	 * it passes year 2010, day 5, hour 14, minute 7, second 9. Everything from index 17 to the end
	 * must be a plain integer, or parseInt throws NumberFormatException to the caller.
	 */
	public static long getTimeInMilliSeconds(String date) {

		// Stays 0 for null or empty input.
		long retVal = 0;
		if (!StringFunctions.isEmpty(date)) {
			// One is subtracted before the month is passed on, so March arrives as 2.
			int month = (Integer.parseInt(date.substring(5, 7)) - 1);
			int day = Integer.parseInt(date.substring(8, 10));
			int year = Integer.parseInt(date.substring(0, 4));
			int hour = Integer.parseInt(date.substring(11, 13));
			int minute = Integer.parseInt(date.substring(14, 16));
			int sec = Integer.parseInt(date.substring(17));
			retVal = SimpleDateFunctions.getTimeInMilliSeconds("PST", year, month, day, hour, minute, sec);
		}
		return retVal;
	}

	/**
	 * Clears every plan flag listed and sets only limited, on the in-memory object; nothing is
	 * saved until the caller writes status.getStatus().
	 */
	public static void setToLimitedStatus(UserStatus status) {
		status.setActiveStatus(false);
		status.setTrialStatus(false);
		status.setTrial45Status(false);
		status.setTrial60Status(false);
		status.setTrial90Status(false);
		status.setTrial365Status(false);
		status.setLifeTimeStatus(false);
		status.setVIPStatus(false);
		status.setLorlelinEvaluatorStatus(false);
		status.setLimitedStatus(true);
	}

	/**
	 * calculate the subscription date for AHCC user
	 * subscription date is 30 days after the signup date
	 *
	 * @param signupDate the signup date
	 * @return the subscription date
	 */
	public static String calculateAHGCUserSubscriptionDate(long signupDate) {
		// Adds 30 days as 2,592,000,000 ms. The 30L forces long arithmetic, because that product
		// exceeds the int maximum of 2,147,483,647 and would wrap if computed as int.
		return SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", signupDate + (30L * 24 * 3600 * 1000));
	}

	/**
	 * Method setToActiveStatus
	 *
	 * @param userInfo         the userInfo
	 * @param status           status is this user's current status
	 * @param subscriptionDate subscription date
	 * @param con the connection
	 */
	public static void setToActiveStatus(c userInfo,
										  UserStatus status,
										  String subscriptionDate,
										  Connection con
	)
	{
		// Only the in-memory flags change here. The caller saves them with updateUserStatus and
		// then calls con.commit(), so the two inserts below and the status update share the
		// caller's connection and its commit.
		status.setActiveStatus(true);
		status.setTrialStatus(false);
		status.setTrial45Status(false);
		status.setTrial60Status(false);
		status.setTrial90Status(false);
		status.setTrial365Status(false);
		status.setLifeTimeStatus(false);
		status.setVIPStatus(false);
		status.setLorlelinEvaluatorStatus(false);
		status.setLimitedStatus(false);
		// Inserts the subscription row with the monthly payment option and the AHCC monthly label;
		// the returned ID links the billing row inserted next.
		int subscriptionId = lorlelin.webTop.server.DatabaseAction.insertUserSubscriptionInfo(
				userInfo.getUserItemID(),
				PRIRITIA_MONTHLY_PAYMENT_OPTION_ID,
				"",
				AHCC_MONTHLY_SUBSCRIPTION,
				"",
				con);
		// The billing row gets fixed literal values rather than anything from userInfo.
		int billingInfoId = lorlelin.webTop.server.DatabaseAction.insertBillingInfo(
				subscriptionId,
				"N/A",
				"Hong Kong",
				"N/A",
				"N/A",
				"PRC",
				"",
				"",
				con);
		log.info("==== " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()) +
				" - new subscription rows inserted" +
				" userItemID: " + userInfo.getUserItemID() +
				" allianceID: " + userInfo.getAllianceID() +
				" subscriptionID: " + subscriptionId +
				" billingInfoID: " + billingInfoId);
	}


	/**
	 * gets the users whose billing status is to be checked
	 *
	 * @return a list of user info objects
	 */
	public static Vector getUserInfo() {


		// On any error the rows read so far are kept and returned, and an empty Vector is returned
		// rather than null.
		Vector users = new Vector();

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			con = ConnectionPools.getConnectionSlave();

			// The left join keeps users with no subscription row; their subscription columns come
			// back null and are read as 0 or null below. Rows whose comment2 is 'cancelled', the
			// marker checkAndUpdateStatus writes, are skipped, so a handled cancellation is not
			// selected again. A user with several subscription rows yields one entry per row.
			String sql = "select u.useritemid, u.username, u.firstname,u.lastname, u.status, " +
					"r.signupdate,s.subscriptionid, s.subscriptiondate, s.paymentoptionid, s.cancellationdate, " +
					"r.allianceid " +
					"from useritem u " +
					"inner join userreferralinfo r on u.useritemid=r.useritemid " +
					"left join usersubscriptioninfo s on u.useritemid=s.useritemid " +
					"where u.status & 1024 = 0 and (s.comment2 is null or s.comment2 != 'cancelled') " +
					" and u.status&4 = 0 and u.status&32=0 and u.status&256 = 0 and u.status & 128 = 0 and" +
					" u.username != 'INVITEE' and " +
					" r.allianceid != 'AHCR'";

			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			c userInfo = null;
			while (rs != null && rs.next()) {
				userInfo = new c();
				userInfo.setUseritemID(rs.getInt(1));
				userInfo.setUsername(rs.getString(2));
				userInfo.setFirstName(rs.getString(3));
				userInfo.setLastName(rs.getString(4));
				userInfo.setStatus(new UserStatus(rs.getInt(5)));
				userInfo.setSignupDate(rs.getLong(6));
				userInfo.setSubscriptionID(rs.getInt(7));
				userInfo.setSubscriptionDate(rs.getString(8));
				userInfo.setPaymentOptionID(rs.getInt(9));
				userInfo.setCancelledDate(rs.getString(10));
				userInfo.setAllianceID(rs.getString(11));

				users.add(userInfo);
			}
			// Resources are closed here only when the read succeeds; the catch block closes them
			// on failure.
			rs.close();

			ps.close();
			ConnectionPools.closeConnection(con);

		} catch (Throwable t) {
			t.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		return users;
	}

	/**
	 * gets a list all  paying users
	 *
	 * @return a list of user info objects
	 */
	public static Vector getSubscribedUserInfo() {


		Vector users = new Vector();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			con = ConnectionPools.getConnectionSlave();

			// The inner joins require a subscription, a payment option and a transaction row. The
			// correlated subquery keeps only the transaction whose timestamp is the latest
			// approved Sale for that subscription, so subscriptions with no approved sale drop
			// out. Only rows with no cancellation date and with status bit 64 set are read.
			String sql = "select u.useritemid, u.username, u.firstname,u.lastname, u.status, " +
					"r.allianceid, r.signupdate, s.subscriptionid, s.subscriptiondate, s.paymentoptionid," +
					" p.optionname, t.rpref,t.timestamp,t.result " +
					"from useritem u, userreferralinfo r, usersubscriptioninfo s, " +
					"paymentoptions p, transactioninfo t " +
					"where u.useritemid=s.useritemid and u.useritemid=r.useritemid " +
					"and s.subscriptionid=t.subscriptionid and s.paymentoptionid=p.paymentoptionid and s.cancellationdate is null and " +
					"u.status & 1024 = 0 and u.status&4 = 0 and u.status&32=0 and u.status&256 = 0 and u.status & 128 = 0 " +
					"and u.status & 64 != 0 and u.username != 'INVITEE' and r.allianceid != 'AHCC' and " +
					" r.allianceid != 'AHCR' " +
					"and t.timestamp = (select " +
					"max(timestamp) " +
					"from transactioninfo where subscriptionid=s.subscriptionid and trxtype='" +
					SALE + "' and result='" + APPROVED + "')";

			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			c userInfo = null;
			while (rs != null && rs.next()) {
				userInfo = new c();
				userInfo.setUseritemID(rs.getInt(1));
				userInfo.setUsername(rs.getString(2));
				userInfo.setFirstName(rs.getString(3));
				userInfo.setLastName(rs.getString(4));
				userInfo.setStatus(new UserStatus(rs.getInt(5)));
				userInfo.setAllianceID(rs.getString(6));
				userInfo.setSignupDate(rs.getLong(7));
				userInfo.setSubscriptionID(rs.getInt(8));
				userInfo.setSubscriptionDate(rs.getString(9));
				userInfo.setPaymentOptionID(rs.getInt(10));
				userInfo.setSubscriptionType(rs.getString(11));
				userInfo.setLastOrderNumber(rs.getString(12));
				userInfo.setLastTransTimestamp(rs.getString(13));
				userInfo.setLastTransResult(rs.getString(14));
				users.add(userInfo);
			}
			rs.close();
			ps.close();
			ConnectionPools.closeConnection(con);
		} catch (SQLException se) {
			se.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
		}

		return users;
	}

	/**
	 * gets a list of users that are not deactivated
	 *
	 * @return a list of user info objects
	 */
	public static Vector getUserInfo2() {


		Vector users = new Vector();

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// Takes its connection from getConnection, while the other two loaders use
			// getConnectionSlave.
			con = ConnectionPools.getConnection();

			// Reads fewer columns than getUserInfo; the subscription ID, subscription date,
			// payment option and alliance ID are not set on these entries. Status bit 32 is not
			// filtered here.
			String sql = "select u.useritemid, u.username, u.firstname,u.lastname, u.status, " +
					"r.signupdate, s.cancellationdate from useritem u, userreferralinfo r " +
					"left join usersubscriptioninfo s on u.useritemid=s.useritemid" +
					" where u.useritemid=r.useritemid and " +
					"u.status & 1024 = 0  and u.status&4 = 0 and u.status&256 = 0 and u.status & 128 = 0 " +
					"and u.username != 'INVITEE' ";

			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			c userInfo = null;
			while (rs != null && rs.next()) {
				userInfo = new c();
				userInfo.setUseritemID(rs.getInt(1));
				userInfo.setUsername(rs.getString(2));
				userInfo.setFirstName(rs.getString(3));
				userInfo.setLastName(rs.getString(4));
				userInfo.setStatus(new UserStatus(rs.getInt(5)));
				userInfo.setSignupDate(rs.getLong(6));
				userInfo.setCancelledDate(rs.getString(7));
				users.add(userInfo);
			}
			ConnectionPools.closeConnection(con);

		} catch (SQLException se) {
			se.printStackTrace();
			ConnectionPools.closeAndCatch(rs, ps, con);
		}

		return users;
	}

	/**
	 * For each user, at most one of three rules applies, tested in this order: expired trial,
	 * expired evaluator access, then a passed cancellation date on an active account. Each changed
	 * user is saved and committed before the next one, so earlier changes persist. An exception
	 * ends the loop and skips the remaining users.
	 */
	public static void checkAndUpdateStatus(Vector users) {
		log.info("***Start billing status update, current time : " +
				SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()));
		// Collects the IDs of committed changes for the single notification sent after the loop.
		lorlelin.util.b.IntVector affectedUsers = new lorlelin.util.b.IntVector();
		c userInfo = null;
		int i = 0;
		// Marks the subscription row so that getUserInfo's filter on comment2 excludes it in later
		// runs.
		String cancelledSubsRowSql = "update usersubscriptioninfo set comment2='cancelled' where subscriptionid = ?";
		PreparedStatement ps = null;
		UserStatus status = null;
		int userItemID = -1;
		String allianceID = "A1";
		String hgcUserSubscrDate = null;
		Connection con = null;
		try {
			while (users != null && i < users.size()) {
                // a new connection is opened for every block of 100 users
                if ((i+1)%100==1) {
                       con = ConnectionPools.getConnection();
                   }
				userInfo = (c) users.elementAt(i);
				userItemID = userInfo.getUserItemID();
				status = userInfo.getStatus();
				allianceID = userInfo.getAllianceID();
				boolean statusChanged = false;

				// isTrial is tested first, so the expiry lookup runs only for trial users.
				if (isTrial(status) && isTrialStatusExpired(userInfo.getSignupDate(), status, userInfo.getUserItemID())) {
					System.out.println("***trial expired allianceID: " + userInfo.getAllianceID() + " useritemid: " + userInfo.getUserItemID());
					// check if it is AHCC user
					if (allianceID.equals("AHCC")) {
						hgcUserSubscrDate = calculateAHGCUserSubscriptionDate(userInfo.getSignupDate());
						// AHCC users become active instead of limited, and subscription and
						// billing rows are inserted on the current connection; they are committed
						// together with the status update below.
						setToActiveStatus(userInfo, status, hgcUserSubscrDate, con);
						System.out.println("==== " + userInfo.getUsername() +
								"AHCC user trial expired***set to active status***" +
								"useritemID=" + userInfo.getUserItemID() +
								"  username=" + userInfo.getUsername());
						log.info("==== " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()) +
								" - " + userInfo.getUsername() +
								" trial expired***set to active status***" +
								"useritemID=" + userInfo.getUserItemID() +
								" username=" + userInfo.getUsername());
					} else {
						setToLimitedStatus(status);
						System.out.println("==== " + userInfo.getUsername() +
								" trial expired***set to limited status***" +
								"useritemID=" + userInfo.getUserItemID() +
								"  username=" + userInfo.getUsername());
						log.info("==== " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()) +
								" - " + userInfo.getUsername() +
								" trial expired***set to limited status***" +
								"useritemID=" + userInfo.getUserItemID() +
								" username=" + userInfo.getUsername());
					}
					statusChanged = true;
				} else if (status.hasLorlelinEvaluatorStatus() && isEvaluatorStatusExpired()) {
					setToLimitedStatus(status);
					System.out.println("==== " + userInfo.getUsername() +
							"Evaluator status expired***set to limited status***" +
							"useritemID=" + userInfo.getUserItemID() +
							"  username=" + userInfo.getUsername()
					);
					log.info("***" + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()) +
							" - " + userInfo.getUsername() +
							" evaluator expired***set to limited status***" +
							"useritemID=" + userInfo.getUserItemID() +
							" username=" + userInfo.getUsername());
					statusChanged = true;
				} else if (status.hasActiveStatus() && !StringFunctions.isEmpty(userInfo.getCancelledDate()) && isSubscriptionExpired(userInfo.getCancelledDate())) {
					setToLimitedStatus(status);
					log.info("***" + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()) +
							" - " + userInfo.getUsername() +
							" Subscription cancelled effective :" + userInfo.getCancelledDate() +
							"***set to limited status***" +
							"useritemID=" + userInfo.getUserItemID() +
							" username=" + userInfo.getUsername());
					int subscriptionID = userInfo.getSubscriptionID();
					// The statement runs on the current block's connection, and the row change is
					// committed with the status update.
					ps = con.prepareStatement(cancelledSubsRowSql);
					ps.setInt(1, subscriptionID);
					ps.executeUpdate();
					statusChanged = true;
				}
				if (statusChanged) {
					affectedUsers.add(userInfo.getUserItemID());
					// Writes the whole status value from the modified object, then commits this
					// user's changes.
					lorlelin.webTop.server.DatabaseAction.updateUserStatus(userInfo.getUserItemID(), status.getStatus(), con);
					con.commit();
				}
                // Closes after indices 99, 199 and so on, matching the opens at 0, 100 and 200.
                // With 250 users, the last block of 50 is closed by the call after the loop.
                if ((i + 1) % 100 == 0) {
                ConnectionPools.closeConnection(con);
                }
                i++;
			}
            ConnectionPools.closeConnection(con);
		} catch (Throwable t) {
			t.printStackTrace();
			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}
		// notify the transaction processor of the changed user(s)
		if (affectedUsers.size() > 0) {
			lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().notifyOfChangedUser(affectedUsers.getArray());
		}
		log.info("***End billing status update, current time : " +
				SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()));

	}

	/**
	 * Sorts paying users into two lists: rows with missing or unreadable data, and rows whose last
	 * approved payment is older than their plan allows. Each non-empty list is emailed to the
	 * given admin types, and nothing is written to the database.
	 */
	public static void checkRenewalPayments(Vector payingUsers) {
		log.info("***Start paying users renewal payments check, current time : " +
				SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()));
		System.out.println("***Start paying users renewal payments check, current time : " +
				SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()));
		Vector usersWithErrors = new Vector();
		Vector overduedUsers = new Vector();
		c userInfo = null;
		String subscriptionDate = null;
		int paymentOptionID = -1;
		String lastPaymentDate = null;
		String lastPaymentResult = null;
		String lastOrderNumber = null;

		for (int i = 0; payingUsers != null && i < payingUsers.size(); i++) {
			userInfo = (c) payingUsers.elementAt(i);
			paymentOptionID = userInfo.getPaymentOptionID();
			subscriptionDate = userInfo.getSubscriptionDate();

			// A missing subscription date or a non-positive option ID puts the user on the error
			// list and skips the payment check.
			if ((paymentOptionID <= 0 || StringFunctions.isEmpty(subscriptionDate))) {
				StringBuffer notes = new StringBuffer();
				if (StringFunctions.isEmpty(subscriptionDate)) {
					notes.append(PAID_USERS_ERROR_MESSAGE1);
					notes.append("");
				}
				if (paymentOptionID < 0) {
					notes.append(PAID_USERS_ERROR_MESSAGE2);
				}
				userInfo.setNotes(notes.toString());
				usersWithErrors.add(userInfo);
				continue;
			}

			System.out.println("***start checking last payment date***");
			// check the last transaction payment date
			lastPaymentDate = userInfo.getLastTransTimestamp();
			lastPaymentResult = userInfo.getLastTransResult();
			lastOrderNumber = userInfo.getLastOrderNumber();

			if (StringFunctions.isEmpty(lastPaymentDate)) {
				userInfo.setNotes(PAID_USERS_ERROR_MESSAGE4);
				usersWithErrors.add(userInfo);
			} else {
				// Reads the same fixed positions as getTimeInMilliSeconds; parse failures in the
				// lines below are caught and listed with PAID_USERS_ERROR_MESSAGE3.
				String yrSt = lastPaymentDate.substring(0, 4);
				String monSt = lastPaymentDate.substring(5, 7);
				String daySt = lastPaymentDate.substring(8, 10);
				String hrSt = lastPaymentDate.substring(11, 13);
				String minSt = lastPaymentDate.substring(14, 16);
				String secSt = lastPaymentDate.substring(17);
				int year = -1;
				int month = -1;
				int day = -1;
				int hour = -1;
				int min = -1;
				int sec = -1;
				try {
					year = Integer.parseInt(yrSt);
					month = Integer.parseInt(monSt);
					day = Integer.parseInt(daySt);
					hour = Integer.parseInt(hrSt);
					min = Integer.parseInt(minSt);
					sec = Integer.parseInt(secSt);

					long lastPaymentTime = SimpleDateFunctions.getTimeInMilliSeconds("PST", year, month, day, hour, min, sec);
					long now = System.currentTimeMillis();
					// Whole days come from integer division by 86,400,000 ms, so a payment 40 days
					// and 5 hours ago gives 40.
					long diffInDays = (int) ((now - lastPaymentTime) / (24 * 60 * 60 * 1000));
					System.out.println("***userItemID; " + userInfo.getUserItemID() + " username: " + userInfo.getUsername() +
							" last payment date: " + userInfo.getLastTransTimestamp() +
							" paymentOptionID: " + paymentOptionID);
					// Option 2 uses the 32-day limit; any other option, such as 1, falls to the
					// 366-day default.
					switch (paymentOptionID) {

						case PRIRITIA_MONTHLY_PAYMENT_OPTION_ID:
							// check if the last_payment_date + 32 or 366 days < than now
							if (diffInDays > MONTHLY_RENEWAL_CHECK_DAYS) {
								System.out.println("***Monthly Overdued - username: " + userInfo.getUsername() +
										" last payment date: " + userInfo.getLastTransTimestamp() +
										" last order number: " + userInfo.getLastOrderNumber());
								userInfo.setNotes(PAID_USERS_ERROR_MESSAGE5 + diffInDays + " days ago");
								overduedUsers.add(userInfo);
							}
							break;
						default:
							// annual subscription
							if (diffInDays > ANNUAL_RENEWAL_CHECK_DAYS) {
								System.out.println("***Annual oerdued - username: " + userInfo.getUsername() +
										" last payment date: " + userInfo.getLastTransTimestamp() +
										" last order number: " + userInfo.getLastOrderNumber());
								log.info("***Annual verdued - username: " + userInfo.getUsername() +
										" last payment date: " + userInfo.getLastTransTimestamp() +
										" last order number: " + userInfo.getLastOrderNumber());
								userInfo.setNotes(PAID_USERS_ERROR_MESSAGE5 + diffInDays + " days ago");
								overduedUsers.add(userInfo);
							}
							break;
					}
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					userInfo.setNotes(PAID_USERS_ERROR_MESSAGE3);
					usersWithErrors.add(userInfo);
				}
			}
		}

		if (usersWithErrors.size() > 0) {
			System.out.println("***there are errors***");
			int[] notifiedAdminTypes = {1};
			// Errors go to admin type 1 only with code "12"; overdue users below go to types 1 and
			// 3 with code "13", both passed as given to AdminManager.
			AdminManager.sendBillingNotificationEmail(notifiedAdminTypes, usersWithErrors, "12");
		}

		if (overduedUsers.size() > 0) {
			System.out.println("***there are overdued users***");
			int[] notifiedAdminTypes = {1,
					3};
			AdminManager.sendBillingNotificationEmail(notifiedAdminTypes, overduedUsers, "13");
		}
	}

	/**
	 * Runs one status update pass over getUserInfo's users; the renewal check is not run here.
	 */
	public static void main(String[] args) {
		Vector users = BillingStatusManager.getUserInfo();
		BillingStatusManager.checkAndUpdateStatus(users);

	}

	/**
	 * True when any of the five trial lengths is set.
	 */
	public static boolean isTrial(UserStatus status) {
		return (status.hasTrial30Status() ||
				status.hasTrial45Status() ||
				status.hasTrial60Status() ||
				status.hasTrial90Status() ||
				status.hasTrial365Status());
	}

	/**
	 * Returns the value for the first trial flag found, checked shortest first, so a status with
	 * both 30- and 45-day flags yields 2. With no trial flag set it also returns 2.
	 */
	public static int getTrialType(UserStatus status) {
		int trialStatus = 2;
		if (status.hasTrial30Status()) {
			trialStatus = 2;
		} else if (status.hasTrial45Status()) {
			trialStatus = 4096;
		} else if (status.hasTrial60Status()) {
			trialStatus = 8192;
		} else if (status.hasTrial90Status()) {
			trialStatus = 16384;
		} else if (status.hasTrial365Status()) {
			trialStatus = 524288;
		}
		return trialStatus;
	}

}
