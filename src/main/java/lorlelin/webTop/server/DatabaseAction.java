/*
 * Writes user accounts, nodes, devices, grants, referrals, subscriptions and billing rows to the
 * relational store, mostly through static one-shot helpers. Simple updates go through
 * PreparedStatements. Multi-step inserts share one caller-supplied Connection so that the caller
 * commits them together. Each new row gets an id from UniqueIds, and when a Transaction is passed,
 * an insert or delete notification keyed by a small numeric kind code (device item 0, node 1, user
 * 2, grant item 3, grant permission 4). Deletion is offered two ways: recording deletes into a
 * Transaction that a processor runs, or deleting rows directly through a pooled connection.
 */
package lorlelin.webTop.server;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.Guardian;
import com.priritia.communication.server.GuardianImpl;
import com.priritia.communication.server.authorization.AuthorizationChange;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.util.XStreamUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.DataFormatCheck;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.util.encryption.PasswordHashing;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.client.Transaction;
import lorlelin.webTop.comm.GlobalIds;
import lorlelin.webTop.server.webPage.WebPageConstants;

/**
 * This class will be used for database actions such as insert, update and delete.
 *
 */
public class DatabaseAction {

	/**
	 * Writes only the hash column; the plain text password column is left as it is, and username
	 * is used only in the log line.
	 */
	public static boolean updatePassword(int userItemID, String password, String username) {
		System.out.println("DatabaseAction.updatePassword userItemID: " + username);
		// hash256 is given the userItemID along with the password, and every write of pswdhash in
		// this class passes the same id, so a stored hash must always be built from the row's own
		// UserItemID.
		String passwordHash = PasswordHashing.hash256(password, userItemID);
		return PreparedStatements.executeStatement("update UserItem set pswdhash=? where UserItemID=?", passwordHash,
		        userItemID);
	}

	/**
	 * update password no plain text
	 * 
	 * @throws SQLException
	 */
	public static void updatePassworNoPlainText(int userItemID, String hashPassword, Connection conn) throws SQLException {
		// Expects a value already hashed by the caller; nothing is hashed here, and SQL failures
		// are passed on to the caller instead of being reported as false.
		java.sql.PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("update UserItem set pswdhash=? where UserItemID=?");
			ps.setString(1, hashPassword);
			ps.setInt(2, userItemID);
			ps.execute();
		} catch (SQLException se) {
			throw se;
		} finally {
			ps.close();
		}
	}

	/**
	 * True only when the plain text column holds at least one character; a missing row yields the
	 * default "" and so also gives false.
	 */
	public static boolean hasPlainTextPassword(int userItemID) {
		String password = PreparedStatements.getString("select password from useritem where useritemid = ?", userItemID,
		        "");
		if (password != null && password.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps both password columns in step: the plain column is rewritten only if the user already
	 * has a non-empty one, and the hash is always rewritten.
	 */
	public static boolean updatePassword(int userItemID, String password) {
		boolean isOkay = false;

		String userPassword = PreparedStatements.getString("select password from UserItem where UserItemID=?", userItemID,
		        "");

		// the plain text password is only updated where one is already stored
		if (userPassword != null && userPassword.length() > 0) {
			isOkay = PreparedStatements.executeStatement("update UserItem set password=? where UserItemID=?", password,
			        userItemID);
			// Returning here when the plain text update fails leaves the old hash in place, so the
			// two columns never hold different passwords because of this method.
			if (!isOkay) {
				return isOkay;
			}
		}

		// The method's result is the outcome of the hash update when the plain text step was
		// skipped or succeeded.
		return PreparedStatements.executeStatement("update UserItem set pswdhash=? where UserItemID=?", PasswordHashing
		        .hash256(password, userItemID), userItemID);
	}

	public static boolean updateUsername(int userItemID, String newUserName) {
		return PreparedStatements.executeStatement("update UserItem set username=? where UserItemID=?", newUserName,
		        userItemID);
	}

	/**
	 * Status is stored as a bare int; the overload below runs the same update on the caller's
	 * connection so it can join a larger unit of work.
	 */
	public static boolean updateUserStatus(int userItemID, int status) {
		return PreparedStatements.executeStatement("update UserItem set status=? where UserItemID=?", status, userItemID);
	}

	public static boolean updateUserStatus(int userItemID, int status, Connection con) {
		return PreparedStatements.executeStatement("update UserItem set status=? where UserItemID=?", status, userItemID,
		        con);
	}

	public static boolean updateLocale(int userItemID, String locale) {
		return PreparedStatements.executeStatement("update UserItem set locale=? where UserItemID=?", locale,
		        userItemID);
	}

	public static boolean updateUserInfo(int userItemID, String first, String last) {
		return PreparedStatements.executeStatement("update UserItem set firstName=?, lastName=? where UserItemID=?",
		        first, last, userItemID);
	}

	/**
	 * A verified user's new address goes into unverifiedemail and waits until updateVerifiedEmail
	 * copies it over; an unverified user's email column is overwritten at once.
	 */
	public static boolean updateEmail(int userItemID, String email, boolean isUserVerified) {
		if (isUserVerified) {
			return PreparedStatements.executeStatement("update UserItem set  unverifiedemail=? where UserItemID=?",
			        email, userItemID);
		} else {
			return PreparedStatements.executeStatement("update UserItem set  email=? where UserItemID=?", email,
			        userItemID);
		}
	}

	/**
	 * Writes all four profile fields in one statement, so a null argument clears that column.
	 */
	public static boolean updateUserInfo(int userItemID, String first, String last, String email, int status) {
		return PreparedStatements.executeStatement(
		        "update UserItem set firstName=?, lastName=?, email=?, status=? where UserItemID=?", first, last, email,
		        status, userItemID);
	}

	/**
	 * update signup date
	 */
	public static boolean updateSignupDate(int userItemID, long date) {
		// The signup date lives in userreferralinfo, not UserItem, so this only changes something
		// once insertReferralInfo has created that user's row.
		return PreparedStatements.executeStatement("update userreferralinfo set signupdate=? where UserItemID=?", date,
		        userItemID);
	}

	/*
	 * When only hashed passwords are kept, the plain text password column is written as "".
	 */
	public static boolean updateUserInfo(int userItemID, String username, String password, String first, String last,
	        String allowEmails, String locale, String phoneNumber) {
		// The hash is taken before password may be blanked below, so the hash column always gets
		// the real password even when the plain column gets "".
		String hashedPassword = PasswordHashing.hash256(password, userItemID);
		if (lorlelin.summit.util.ServerConfig.getHashedPasswordOnly()) {
			password = "";
		}
		// Also nulls publicKey, privateKey and salt, so any key material stored for the user is
		// dropped on every call of this overload.
		return PreparedStatements
		        .executeStatement(
		                "update UserItem set username=?, password=?, firstName=?, lastName=?, allowEmails=?,locale=?, pswdhash=? ,publicKey = null, privateKey = null, salt = null where UserItemID=?",
		                username, password, first, last, allowEmails, locale, hashedPassword, userItemID);
	}

	/**
	 * Stores the three sf identifiers in one update; each null argument clears its column.
	 */
	public static boolean updateSalesForceLoginInfo(int userItemID, String sfUsername, String sfContactId,
	        String sfCssId) {
		System.out.println("***updateSalesForceLoginInfo()***sfUsername: " + sfUsername + " sfContactId: "
		        + sfContactId + " sfCssId: " + sfCssId);
		return PreparedStatements.executeStatement(
		        "update UserItem set sfusername=?, sfcontactid=?, sfcssid=? where UserItemID=?", sfUsername, sfContactId,
		        sfCssId, userItemID);
	}

	/**
	 * Deletes through the transaction processor rather than directly: the node, its devices and
	 * their grants are queued into a Transaction, which is closed and sent as one message.
	 */
	public static boolean removeNode(int nodeID) {
		Transaction clientTransaction = new Transaction();
		transactionDeleteNode(nodeID, clientTransaction);
		// The end marker must be appended after all deletes and before getTransactionMessage, so
		// the processor sees a complete transaction.
		clientTransaction.appendEndTransaction();
		boolean isSuccessful = false;
		lorlelin.service.b.Message transactionMessage = clientTransaction
		        .getTransactionMessage();
		// processTransaction is called with the fixed arguments 2 and -1 and returns a reply
		// message that carries the outcome.
		lorlelin.service.b.Message resultMessage = lorlelin.webTop.server.a.TransactionProcessor
		        .getTransactionProcessor().processTransaction(transactionMessage,
		                2, -1);
		// Only the two reply ids checked here carry a boolean result in parameter 0; any other
		// reply leaves isSuccessful false.
		if ((resultMessage.getMessageID() == 10007L)
		        || (resultMessage.getMessageID() == 10027L)) {
			isSuccessful = resultMessage.getParameterBoolean(0);
		}
		return isSuccessful;
	}

	/**
	 * Creates a node and its default devices on one pooled connection and commits once, so the
	 * node and all its device, grant and permission rows are stored together; any Throwable yields
	 * -1.
	 */
	public static int insertNode(int ownerID, String name, String description, boolean isCamera, boolean isDesktop, String[] driveNames, String[] drivePaths) {
		System.out.println("Inserting for " + ownerID + " name: " + name + " desc: " + description);
		Transaction transaction = new Transaction();
		Connection con = null;
		int nodeID = -1;
		try {
			// All inserts below take this same connection, and nothing is committed until every
			// step has run.
			con = lorlelin.db.connection.ConnectionPools.getConnection();

			// nodeType 0 matches none of the mapped types in the core insertNode, so a node made
			// here gets flags 1.
			nodeID = insertNode(ownerID, name, description, 0, con, transaction);
			insertDefaultDevices(nodeID, con, transaction, isCamera, isDesktop, driveNames, drivePaths);

			// Commit comes before closing the connection so the returned id refers to rows that
			// are stored.
			con.commit();
			lorlelin.db.connection.ConnectionPools.closeConnection(con);
		} catch (Throwable t) {
			// insertDeviceItem wraps SQLException in RuntimeException, so a failed device insert
			// lands here; catching Throwable also covers that and errors while getting the
			// connection.
			t.printStackTrace();
			lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
			nodeID = -1;
		}
		return nodeID;
	}

	/**
	 * Tells every present node of the owner and every user participant of the owner that nodes
	 * were added.
	 */
	private static void sendNotificationToRelatedNodeAndUser(int nodeID, int ownerId) {

		DatabaseAgent databaseAgent = DatabaseAgentImpl.getDatabaseAgentSingleton();
		// The list holds Long ids of all nodes owned by the same user as nodeID; a null list ends
		// the method before any user participant is told either.
		List nodes = databaseAgent.getOwnedNodeIdsByOneNodeId(nodeID); // Nodes owned by the same user.
		if (nodes == null) {
			return;
		}

		// Each node id is turned into a participant id, and only participants the guardian reports
		// present are sent the notification; absent nodes are skipped, not queued.
		for (int i = 0; i < nodes.size(); i++) {
			Long nodeId = (Long) nodes.get(i);

			ParticipantId participantId = CommunicationUtility.generateNodeParticipantId(nodeId);

			Guardian guardian = GuardianImpl.getGuardianSingleton();
			boolean isPresent = guardian.isPresent(participantId);
			if (isPresent) {
				sendNotification(participantId, 2);
			}

		}

		// User participants are found by a prefix built from ownerId, so every login of that user
		// receives the change whether or not it is present.
		String userParticipantPrix = CommunicationUtility.generateUserParticipantPrefix(ownerId);
		List userParticipants = databaseAgent.getParticipants(userParticipantPrix); // Logins owned by the user.
		if (userParticipants != null) {
			for (int i = 0; i < userParticipants.size(); i++) {
				ParticipantId userParticipantId = (ParticipantId) userParticipants.get(i);
				sendNotification(userParticipantId, 1);
			}
		}
	}

	/**
	 * Builds one authorization change message and sends it as a system message to the routing
	 * agent that serves the participant.
	 */
	private static void sendNotification(ParticipantId participantId, int type) {
		String description = "New nodes be added.";
		// The AuthorizationChange is carried as XML produced by XStream in the
		// authorizationMessage attribute, so the receiver must read it back with XStream.
		AuthorizationChange change = new AuthorizationChange(1, description);
		String xmlContent = XStreamUtil.toXML(change);

		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("authorizationMessage", xmlContent);
		message.addAttribute("authorizationType", 2);
		message.addAttribute("authrizationSystemMessageType", 1);

		// The routing agent is looked up per participant, so two participants on different agents
		// each get their own send.
		String routingAgentId = DatabaseAgentImpl.getDatabaseAgentSingleton().findRoutingAgentBySingleParticipant(
		        participantId);
		RoutingAgentId remoteRoutingAgentId = new RoutingAgentId(routingAgentId);
		// The message is registered as the system request message before sendSystemMessage is
		// called with it.
		SystemMessageManager.setSystemRequestMessage(message);
		SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton()
		        .getSystemMessageManagerSingleton();
		systemMessageManager.sendSystemMessage(9, remoteRoutingAgentId,
		        message, true);
	}

	/**
	 * Wraps the id in a one-element array so the single and batch forms share one cascade.
	 */
	public static void transactionDeleteNode(int nodeItemID, Transaction transaction) {
		transactionDeleteNodes(new int[] { nodeItemID }, transaction);
	}

	/**
	 * Records a node delete and everything under it in the Transaction; no rows are removed here,
	 * the processor applies them later.
	 */
	public static void transactionDeleteNodes(int[] nodeItemIDs, Transaction transaction) {
		if (nodeItemIDs == null) {
			return;
		}

		// Device items of all given nodes are found with one query, the array standing for the in
		// list.
		int[] relatedDeviceItemIDs = PreparedStatements.getIntArray(
		        "select deviceitemid from deviceitem where nodeid in ?", nodeItemIDs);
		// Children are appended first, so the finished Transaction lists permissions, then grant
		// items, then device items, then nodes; for one node with one device and one grant that is
		// deletes with codes 4, 3, 0, 1 in that order.
		transactionDeleteDeviceItems(relatedDeviceItemIDs, transaction);

		// With a null transaction the lookups still run but nothing is recorded, at any level.
		for (int i = 0; i < nodeItemIDs.length; i++) {
			int nodeItemID = nodeItemIDs[i];

			if (transaction != null) {
				transaction.appendDelete(1, nodeItemID);
			}
		}
	}

	public static void transactionDeleteDeviceItem(int deviceItemID, Transaction transaction) {
		transactionDeleteDeviceItems(new int[] { deviceItemID }, transaction);
	}

	/**
	 * Records deletes for device items and their grants; a null array is a no-op, so a node
	 * without devices stops the cascade here.
	 */
	public static void transactionDeleteDeviceItems(int[] deviceItemIDs, Transaction transaction) {
		if (deviceItemIDs == null) {
			return;
		}

		// Grant items are found by device id in one query and handed down before the device
		// deletes are added.
		int[] relatedGrantItemIDs = PreparedStatements.getIntArray(
		        "select grantItemID from GrantItem where deviceItemID in ?", deviceItemIDs);
		transactionDeleteGrantItems(relatedGrantItemIDs, transaction);

		for (int i = 0; i < deviceItemIDs.length; i++) {
			int deviceItemID = deviceItemIDs[i];

			if (transaction != null) {
				// Code 0 is the same code insertDeviceItem uses for the device insert
				// notification.
				transaction.appendDelete(0, deviceItemID);
			}
		}
	}

	public static void transactionDeleteGrantItem(int grantItemID, Transaction transaction) {
		transactionDeleteGrantItems(new int[] { grantItemID }, transaction);
	}

	/**
	 * Records deletes for grant items after their permissions; code 3 matches the grant item
	 * insert notification.
	 */
	public static void transactionDeleteGrantItems(int[] grantItemIDs, Transaction transaction) {
		if (grantItemIDs == null) {
			return;
		}

		// All permissions of the given grant items are looked up in one query and queued first.
		int[] relatedGrantPermissionIDs = PreparedStatements.getIntArray(
		        "select grantPermissionID from GrantPermission where grantItemID in ?", grantItemIDs);
		transactionDeleteGrantPermissions(relatedGrantPermissionIDs, transaction);

		for (int i = 0; i < grantItemIDs.length; i++) {
			int grantItemID = grantItemIDs[i];

			if (transaction != null) {
				transaction.appendDelete(3, grantItemID);
			}
		}
	}

	public static void transactionDeleteGrantPermission(int grantPermissionID, Transaction transaction) {
		transactionDeleteGrantPermissions(new int[] { grantPermissionID }, transaction);
	}

	/**
	 * Leaf of the cascade: nothing hangs below a grant permission, so only its own delete (code 4)
	 * is queued.
	 */
	public static void transactionDeleteGrantPermissions(int[] grantPermissionIDs, Transaction transaction) {
		if (grantPermissionIDs == null) {
			return;
		}

		for (int i = 0; i < grantPermissionIDs.length; i++) {
			int grantPermissionID = grantPermissionIDs[i];

			if (transaction != null) {
				transaction.appendDelete(4, grantPermissionID);
			}
		}
	}

	/**
	 * Unlike the public insertUserItem, takes an already chosen userItemID and does no
	 * existing-username check, so the caller must supply a fresh id and name.
	 */
	public static int insertUserItemForInvitationSystem(int userItemID, String username, String password, String first,
	        String last, String email, long expiration, int maxNodes, int maxPermittedUsers, String locale,
	        Connection con, Transaction transaction, String allianceID) {

		long startTime = System.currentTimeMillis();
		// A new can and a primary connection are made for each user; both get the same startTime
		// and default duration.
		int canID = lorlelin.appLogic.server.Connections.createWebTopCan(startTime, WebPageConstants.defaultDuration, WebPageConstants.canUserTypeID, con);

		// The connection username is built from userItemID, so the id must be final before this
		// call.
		int connectionID = lorlelin.appLogic.server.Connections.createWebTopConnection(canID, WebPageConstants.canUserTypeID, startTime,
		        WebPageConstants.defaultDuration, getWebtopUsernameFromUser(userItemID), con, 0, 0);

		// The auth code is created with the connection row and read back from it; -1 is used when
		// the row is not found.
		int authCode = PreparedStatements.getInt("Select authcode from `connection` where connectionid=?", connectionID,
		        -1, con);

		// No phone number is written and allowEmails is "" for invited users; the returned id is
		// -1 if the insert failed.
		userItemID = insertUserItem(userItemID, username, password, first, last, email, null, canID, connectionID,
		        authCode, expiration, maxNodes, maxPermittedUsers, "", locale, con, transaction, allianceID);

		return userItemID;

	}

	// Returns -1 if the user already exists.
	public static int insertUserItem(String username, String password, String first, String last, String email,
	        String phoneNumber, long expiration, int maxNodes, int maxPermittedUsers, String allowEmails, String locale,
	        Connection con, Transaction transaction, String allianceID) {

		// Usernames are unique; an existing one returns -1 before any id, can or connection is
		// created.
		if (UserItemQueries.doesUserExist(username, con)) {
			return -1;
		}

		// The id is taken before the can and connection because the connection username embeds it,
		// for example id 42 gives WebtopUser42.
		int userItemID = lorlelin.db.util.UniqueIds.getUniqueId(con);

		long startTime = System.currentTimeMillis();
		int canID = lorlelin.appLogic.server.Connections.createWebTopCan(startTime, WebPageConstants.defaultDuration, WebPageConstants.canUserTypeID, con);

		/*
		 * The begin time is shared between the can and the connection.
		 */

		int connectionID = lorlelin.appLogic.server.Connections.createWebTopConnection(canID, WebPageConstants.canUserTypeID, startTime,
		        WebPageConstants.defaultDuration, getWebtopUsernameFromUser(userItemID), con, 0, 0);

		// The auth code read here is copied into the user row so it matches the connection row.
		int authCode = PreparedStatements.getInt("Select authcode from `connection` where connectionid=?", connectionID,
		        -1, con);

		userItemID = insertUserItem(userItemID, username, password, first, last, email, phoneNumber, canID,
		        connectionID, authCode, expiration, maxNodes, maxPermittedUsers, allowEmails, locale, con, transaction,
		        allianceID);

		return userItemID;
	}

	/**
	 * Same flow as insertUserItem plus a second connection at index 1 on the same can and user
	 * name.
	 */
	public static int insertUserItemForLoadTest(String username, String password, String first, String last,
	        String email, String phoneNumber, long expiration, int maxNodes, int maxPermittedUsers, String allowEmails,
	        String locale, Connection con, Transaction transaction, String allianceID) {
		System.out.println("***insertUserItemForLoadTest ");
		if (UserItemQueries.doesUserExist(username, con)) {
			return -1;
		}
		System.out.println("***insertUserItemForLoadTest user does not exist");

		long startTime = System.currentTimeMillis();
		int userItemID = lorlelin.db.util.UniqueIds.getUniqueId(con);
		int canID = lorlelin.appLogic.server.Connections.createWebTopCan(startTime, WebPageConstants.defaultDuration, WebPageConstants.canUserTypeID, con);
		// Connection index 0 is the primary connection; the call right after it creates index 1
		// with identical times and username.
		int connectionID = lorlelin.appLogic.server.Connections.createWebTopConnection(canID, WebPageConstants.canUserTypeID, startTime,
		        WebPageConstants.defaultDuration, getWebtopUsernameFromUser(userItemID), con, 0, 0);

		//Create the secondary user connection.
		lorlelin.appLogic.server.Connections.createWebTopConnection(canID, WebPageConstants.canUserTypeID, startTime, WebPageConstants.defaultDuration,
		        getWebtopUsernameFromUser(userItemID), con, 1, 0);

		int authCode = PreparedStatements.getInt("Select authcode from `connection` where connectionid=?", connectionID,
		        -1, con);

		userItemID = insertUserItem(userItemID, username, password, first, last, email, phoneNumber, canID,
		        connectionID, authCode, expiration, maxNodes, maxPermittedUsers, allowEmails, locale, con, transaction,
		        allianceID);

		return userItemID;
	}

	/**
	 * Writes the UserItem row for an id, can and connection that already exist; returns
	 * userItemID, or -1 when any SQL step fails.
	 */
	public static int insertUserItem(int userItemID, String username, String password, String first, String last,
	        String email, String phoneNumber, int canID, int connectionID, int authCode, long expiration, int maxNodes,
	        int maxPermittedUsers, String allowEmails, String locale, Connection con, Transaction transaction,
	        String allianceID)
	{

		// Usernames are always stored upper case, which is why insertReferralInfo upper-cases its
		// argument before looking a user up.
		username = username.toUpperCase();

		try {
			// The connection server name and port are taken from the server the can belongs to and
			// copied into the user row; null and -1 are used when the can has no matching server.
			String csName = PreparedStatements
			        .getString(
			                "select name from connectionserver cs, can where cs.connectionserverid=can.connectionserverid and canid=?",
			                canID, null, con);

			int port = PreparedStatements
			        .getInt(
			                "select port from connectionserver cs, can where cs.connectionserverid=can.connectionserverid and canid=?",
			                canID, -1, con);

			// keyID is copied from the can row, -1 when the can is missing.
			int keyID = PreparedStatements.getInt("select keyID from can where canid=?", canID, -1, con);

			// Hashed with the final userItemID, the same pairing every password update in this
			// class uses.
			String hashPassword = PasswordHashing.hash256(password, userItemID);

			String sqlStr = "insert into userItem(userItemID, versionNumber, username, password, firstName, lastName, email, "
			        + "phonenumber, canID, connectionID, maxNodeCount, MaxPermissionCount, csName, port, authCode, keyID, status, allowEmails, locale, pswdhash) " +
			        "values (?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			PreparedStatement ps = con.prepareStatement(sqlStr);
			ps.setInt(1, userItemID);
			ps.setString(2, username);

			/*
			 * If only hashed passwords are kept, the password column gets an empty string.
			 */
			if (lorlelin.summit.util.ServerConfig.getHashedPasswordOnly()) {
				// With hashed-only mode on, the plain text column gets an empty string while
				// column 20 still gets the hash.
				ps.setString(3, "");
			} else {
				ps.setString(3, password);
			}
			ps.setString(4, first);
			ps.setString(5, last);
			ps.setString(6, email);
			ps.setString(7, phoneNumber);
			ps.setInt(8, canID);
			ps.setInt(9, connectionID);
			ps.setInt(10, maxNodes);
			ps.setInt(11, maxPermittedUsers);
			ps.setString(12, csName);
			ps.setInt(13, port);
			ps.setInt(14, authCode);
			ps.setInt(15, keyID);
			// Initial status depends on the alliance: UserStatus maps the allianceID to the status
			// code stored for a new user.
			ps.setInt(16, UserStatus.getInitialStatus(allianceID));
			ps.setString(17, allowEmails);
			ps.setString(18, locale);
			ps.setString(19, hashPassword);

			System.out.println("***insert useritem userItemID: " + userItemID);

			// The insert runs on the caller's connection and is not committed here; the caller
			// commits or drops it with the can and connection rows.
			ps.execute();
			ps.close();

		} catch (SQLException e) {
			e.printStackTrace();
			// A failed insert returns -1 before any notification is added, so the Transaction only
			// learns of users that were written.
			return -1;
		}

		// Code 2 marks a user insert in the Transaction.
		if (transaction != null) {
			transaction.appendInsertNotification(2, userItemID);
		}

		return userItemID;
	}

	/**
	 * Delegates with no referer URL or key words; the five-argument form does not write those two
	 * values.
	 */
	public static boolean insertReferralInfo(String username, String referral, Connection con) {
		return insertReferralInfo(username, referral, null, null, con);
	}

	/**
	 * Creates the user's userreferralinfo row with an alliance and a generation, only if the user
	 * exists and has no such row yet; otherwise returns false.
	 */
	public static boolean insertReferralInfo(String username, String referral, String refererUrl, String keyWords,
	        Connection con) {
		System.out.println("***Enter DatabaseAction.insertReferralInfo()***username: " + username + " referral: "
		        + referral);
		// Usernames are stored upper case, so the lookup upper-cases too; -1 means no such user.
		int userItemID = UserItemQueries.getUserItemID(username.toUpperCase(), con);
		String sqlStr = null;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;

		if ((userItemID != -1) && (!UserItemQueries.doesUserReferralInfoExist(userItemID, con))) {
			try {
				//determine referral's alliance
				String allianceID = "";
				int generation = 1;
				// A non-empty referral that passes checkInvalidEntry with "NUMBER" is taken as an
				// alliance id itself and the referral is cleared, so the stored referral becomes
				// -1.
				if (!StringFunctions.isEmpty(referral)
				        && DataFormatCheck.checkInvalidEntry("NUMBER", referral)) {

					allianceID = referral;
					referral = "";
				} else if (referral.trim().length() != 0) {
					// Any other non-blank referral is parsed as the referring user's id;
					// Integer.parseInt throws NumberFormatException for non-digit text, which the
					// SQLException catch does not handle.
					sqlStr = "select allianceID, generation from userreferralinfo where useritemID=?";
					ps = con.prepareStatement(sqlStr);
					ps.setInt(1, Integer.parseInt(referral));
					rs = ps.executeQuery();
					if (rs != null && rs.next()) {
						allianceID = rs.getString(1);
						// The new user is one generation below the referrer: a referrer at
						// generation 2 makes this row generation 3. With no referrer row,
						// allianceID stays "" and generation stays 1.
						generation = rs.getInt(2) + 1;
					}
				} else {
					// With no referral at all the user starts alliance A1 at generation 1.
					allianceID = "A1";
				}

				sqlStr = "insert into userreferralinfo (useritemID, referral, allianceID, generation, signupdate) values(?, ?, ?, ?, ?)";
				ps = con.prepareStatement(sqlStr);
				ps.setInt(1, userItemID);
				// referral is blank here when it held an alliance id or nothing, and -1 is stored
				// in that case.
				if (referral.trim().length() > 0) {
					ps.setInt(2, Integer.parseInt(referral));
				} else {
					ps.setInt(2, -1);
				}

				ps.setString(3, allianceID);
				ps.setInt(4, generation);
				// signupdate is the current time in milliseconds, the same unit updateSignupDate
				// writes.
				ps.setLong(5, System.currentTimeMillis());
				boolean isSuccessful = ps.executeUpdate() > 0;
				ps.close();
				return isSuccessful;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Invitation form: links the invitee to the inviting user, creating a root row for the inviter
	 * when it has none, and returns whether the invitee's row was inserted.
	 */
	public static boolean insertReferralInfo(int userItemID, int invitingUserItemID, String invitingUserEmail,
	        String invitedUserEmail, Connection con) {
		System.out.println("***Enter DatabaseAction.insertReferralInfo()***userItemID: " + userItemID
		        + " invitingUserItemID: " + invitingUserItemID);
		String sqlStr = null;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		if ((userItemID != -1) && (!UserItemQueries.doesUserReferralInfoExist(userItemID, con))) {
			try {
				//determine referral's alliance
				String allianceID = "A1";
				int generation = 2;
				sqlStr = "select allianceID, generation from userreferralinfo where useritemID=?";
				ps = con.prepareStatement(sqlStr);
				ps.setInt(1, invitingUserItemID);
				rs = ps.executeQuery();

				if (rs != null && rs.next()) {
					// The invitee's alliance is worked out from the inviter's alliance and the
					// invited email; generation is the inviter's plus one, so an inviter at 3
					// gives 4.
					allianceID = lorlelin.webTop.server.allianceManagement.AllianceFunctions.determinInviteeAllianceID(rs
					        .getString(1), invitedUserEmail);
					generation = rs.getInt(2) + 1;
				} else {
					// A missing inviter is made a root entry with referral -1, A1 and generation
					// 1, and no signupdate, before the invitee row is written.
					sqlStr = "insert into userreferralinfo (useritemID, referral, allianceID, generation) values(?, ?, ?, ?)";
					ps = con.prepareStatement(sqlStr);
					ps.setInt(1, invitingUserItemID);
					ps.setInt(2, -1);
					ps.setString(3, allianceID);
					ps.setInt(4, 1);
					ps.execute();
				}

				// The invitee's referral column holds the inviter's user id, unlike the username
				// form which may store -1.
				sqlStr = "insert into userreferralinfo (useritemID, referral, allianceID, generation, signupdate) values(?, ?, ?, ?, ?)";
				ps = con.prepareStatement(sqlStr);
				ps.setInt(1, userItemID);
				ps.setInt(2, invitingUserItemID);

				ps.setString(3, allianceID);
				ps.setInt(4, generation);
				ps.setLong(5, System.currentTimeMillis());
				boolean isSuccessful = ps.executeUpdate() > 0;
				ps.close();
				return isSuccessful;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Names here tie connections to their owner: node 42 gets WebtopNode42, user 42 gets
	 * WebtopUser42 for the primary and WebtopWebUser42 for secondary connections.
	 */
	private static String getWebtopUsernameForNode(int nodeID) {
		return "WebtopNode" + nodeID;
	}

	private static String getWebtopUsernameFromUser(int userItemID) {
		return "WebtopUser" + userItemID;
	}

	private static String getUsernameForSecondaryUserConnection(int userItemID) {
		return "WebtopWebUser" + userItemID;
	}

	/**
	 * Returns the connection that a node or user uses on a device's can, creating it when none
	 * exists; clientNodeID -1 selects the user branch.
	 */
	public static int getOrCreateConnection(int clientNodeID, int userItemID, int deviceCanID, long globalID) {

		int connectionID = -1;

		if (clientNodeID != -1) {
			// A node's connection is found by can and node username alone; at most one per node
			// and can is expected.
			String username = getWebtopUsernameForNode(clientNodeID);

			String queryStr = "select connectionID from connection where canID = ? and username = ?";
			// -1 is the not-found default and triggers creation below.
			connectionID = PreparedStatements.getInt(queryStr, deviceCanID, username, -1);

			if (connectionID == -1) {
				//start the connection a little bit early
				int startEarlyOffset = 600000;
				// A new connection starts 600000 ms, i.e. ten minutes, before now; this overload
				// takes no Connection, so it is not part of any caller's open work.
				connectionID = lorlelin.appLogic.server.Connections.createWebTopConnection(deviceCanID, WebPageConstants.canUserTypeID,
				        System.currentTimeMillis() - startEarlyOffset, WebPageConstants.defaultDuration, username, 0);

			}

			return connectionID;
		} else {
			// The globalID is turned into the id of the user's primary connection, whose index
			// selects which secondary connection to reuse.
			long primaryConnectionID = GlobalIds.getID(globalID);
			// An unknown connection gives index 0.
			int userIndex = getIndexFromConnectionID(primaryConnectionID);
			String username = getUsernameForSecondaryUserConnection(userItemID);

			String queryStr = "select connectionID from connection where connectionindex= ? and canID = ? and username = ?";
			// Matching also on connectionindex lets the same user hold several secondary
			// connections on one can, one per index.
			connectionID = PreparedStatements.getInt(queryStr, userIndex, deviceCanID, username, -1);

			if (connectionID == -1) {
				//start the connection a little bit early
				int startEarlyOffset = 600000;
				connectionID = lorlelin.appLogic.server.Connections.createWebTopConnection(deviceCanID, WebPageConstants.canUserTypeID,
				        System.currentTimeMillis() - startEarlyOffset, WebPageConstants.defaultDuration, username, userIndex);
			}
			return connectionID;
		}
	}

	/**
	 * Reads the index of a connection row, 0 when the row does not exist.
	 */
	public static int getIndexFromConnectionID(long connectionID) {
		String queryStr = "select connectionindex from connection where connectionID = ?";
		return PreparedStatements.getInt(queryStr, connectionID, 0);
	}

	/**
	 * Inserts a Node row with its own connection on the owner's can; returns the new nodeID.
	 */
	public static int insertNode(
	        int ownerID,
	        String name,
	        String description,
	        int nodeType,
	        Connection con,
	        Transaction transaction) {

		int nodeID = -1;

		// The id is drawn before the connection is made because the connection username embeds it.
		nodeID = lorlelin.db.util.UniqueIds.getUniqueId(con);

		// The node's connection lives on the owner's can, so the owner must already have a user
		// row with a can.
		int canID = UserItemQueries.getCanID(ownerID, con);

		String username = getWebtopUsernameForNode(nodeID);

		int connectionID = lorlelin.appLogic.server.Connections.createWebTopConnection(canID, WebPageConstants.canUserTypeID,
		        System.currentTimeMillis(), WebPageConstants.defaultDuration, username, con, 0, 0);

		// The auth code is read back from the new connection row and stored on the node.
		int authCode = PreparedStatements.getInt("Select authcode from connection where connectionid=?", connectionID,
		        -1, con);

		// map the node type to its node flags
		int nodeFlags = 0;
		// Each known node type maps to a fixed flag value; types not listed here, including 1 and
		// 0, keep 0.
		if (nodeType == 10) {
			nodeFlags = 8;
		} else if (nodeType == 11) {
			nodeFlags = 16;
		} else if (nodeType == 12) {
			nodeFlags = 24;
		} else if (nodeType == 13) {
			nodeFlags = 40;
		} else if (nodeType == 14) {
			nodeFlags = 41;
		} else if (nodeType == 1) {
			nodeFlags = 0;
		}

		System.out.println("nodeType: " + nodeType);

		//Note that this flag is always set
		int flags = 1 | nodeFlags;
		// Bit 1 is OR-ed into every node, for example type 12 gives 24 | 1 = 25, while type 14
		// gives 41 because 41 already has bit 1, and type 0 gives 1.
		System.out.println("Flags written to DB: " + flags);

		try {
			// VersionNumber starts at 0; the statement runs on the caller's connection and is not
			// committed here.
			String sqlStr = "insert into Node(NodeID, Name, Description, VersionNumber, "
			        + "connectionID, authCode, OwnerID, flags) "
			        + "values (?, ?, ?, 0, ?, ?, ?, ?)";
			java.sql.PreparedStatement ps = con.prepareStatement(sqlStr);
			ps.setInt(1, nodeID);
			ps.setString(2, name);
			ps.setString(3, description);
			ps.setInt(4, connectionID);
			ps.setInt(5, authCode);
			ps.setInt(6, ownerID);
			ps.setInt(7, flags);
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Code 1 marks a node insert in the Transaction.
		if (transaction != null) {
			transaction.appendInsertNotification(1, nodeID);
		}

		return nodeID;
	}

	/**
	 * Adds the desktop and camera devices when asked and one device per drive or folder;
	 * driveNames and drivePaths are parallel arrays.
	 */
	public static void insertDefaultDevices(
	        int nodeID,
	        Connection con,
	        Transaction transaction,
	        boolean isCamera,
	        boolean isDesktop,
	        String[] driveNames,
	        String[] drivePaths) {

		// Default devices use type 10 for Desktop and 12 for Video Camera, with empty properties.
		if (isDesktop) {
			insertDeviceItem(nodeID, 10, true, true, "", "Desktop", "Desktop", con, transaction);
		}
		if (isCamera) {
			insertDeviceItem(nodeID, 12, true, true, "", "Video Camera", "Video Camera", con,
			        transaction);
		}

		// The loop is driven by driveNames, so drivePaths must be at least as long; driveNames may
		// be empty but not null.
		int driveCount = driveNames.length;
		for (int i = 0; i < driveCount; i++) {
			addDriveOrFolder(drivePaths[i], driveNames[i], nodeID, con, transaction);

		}
	}

	/**
	 * Adds one device for a local path, stored in properties wrapped in a location element.
	 */
	public static void addDriveOrFolder(String path, String name, int nodeID, Connection con,
	        Transaction transaction) {
		// short paths are drives, longer ones folders
		int deviceType = (path.length() <= 2) ? 14 : 11;

		// A path of at most two characters such as "C:" becomes type 14, a longer one such as
		// "C:\Users" type 11; an empty path also counts as type 14.
		insertDeviceItem(nodeID, deviceType, true, true, "<location>" + path + "</location>", name, name, con,
		        transaction);
	}

	/**
	 * Inserts a device plus an owner grant and a permission with code 0, three rows on the
	 * caller's connection; returns the new device id.
	 */
	public static int insertDeviceItem(
	        int nodeID,
	        int deviceType,
	        boolean isAvailableOnline,
	        boolean isShownAsMine,
	        String properties,
	        String name,
	        String description,
	        Connection con,
	        Transaction transaction) {
		int deviceItemID = -1;

		deviceItemID = lorlelin.db.util.UniqueIds.getUniqueId(con);

		// The grant goes to whoever owns the node, so the node row must already exist on this
		// connection.
		int ownerID = UserItemQueries.getOwnerID(nodeID, con);

		try {
			String sqlStr = "insert into DeviceItem(DeviceItemID, NodeID, DeviceType, "
			        + "Name, Description, flags, Properties) "
			        + "values (?, ?, ?, ?, ?, ?, ?)";
			java.sql.PreparedStatement ps = con.prepareStatement(sqlStr);
			ps.setInt(1, deviceItemID);
			ps.setInt(2, nodeID);
			ps.setInt(3, deviceType);
			ps.setString(4, name);
			ps.setString(5, description);
			// Flags add 1 for available online and 16 for shown as mine, so both true gives 17 and
			// both false gives 0.
			ps.setInt(6, (isAvailableOnline ? 1 : 0) + (isShownAsMine ? 16 : 0));
			ps.setString(7, properties);
			ps.execute();
			ps.close();

			if (transaction != null) {
				transaction.appendInsertNotification(0, deviceItemID);
			}

			// Each of the three rows draws its own id from UniqueIds on the same connection.
			int grantItemID = lorlelin.db.util.UniqueIds.getUniqueId(con);

			sqlStr = "insert into GrantItem(GrantItemID, UserItemID, DeviceItemID) " + "values (?, ?, ?)";
			ps = con.prepareStatement(sqlStr);
			ps.setInt(1, grantItemID);
			ps.setInt(2, ownerID);
			ps.setInt(3, deviceItemID);

			ps.execute();
			ps.close();

			if (transaction != null) {
				transaction.appendInsertNotification(3, grantItemID);
			}

			// The grant's single permission row is written with code 0.
			int grantPermissionID = lorlelin.db.util.UniqueIds.getUniqueId(con);

			sqlStr = "insert into GrantPermission(GrantPermissionID, "
			        + "GrantItemID, PermissionCode) " + "values (?, ?, ?)";
			ps = con.prepareStatement(sqlStr);
			ps.setInt(1, grantPermissionID);
			ps.setInt(2, grantItemID);
			ps.setInt(3, 0);

			ps.execute();

			ps.close();
			if (transaction != null) {
				transaction.appendInsertNotification(4,
				        grantPermissionID);
			}
		}

		catch (SQLException e) {
			e.printStackTrace();
			// Rethrowing as RuntimeException stops the callers' insert sequence, which catch
			// Throwable and skip the commit.
			throw new RuntimeException(e);
		}

		return deviceItemID;
	}

	/**
	 * Returns true only when at least one row matched userItemID.
	 */
	public static boolean updateUserItemInfo(int userItemID, String first, String last, String email,
	        Connection con) {
		boolean isSuccessful = false;
		try {
			String sqlStr = "update userItem set firstName=?, lastName=?, email=? where userItemID=?";
			java.sql.PreparedStatement ps = con.prepareStatement(sqlStr);
			ps.setString(1, first);
			ps.setString(2, last);
			ps.setString(3, email);
			ps.setInt(4, userItemID);
			isSuccessful = ps.executeUpdate() > 0;
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return isSuccessful;
	}

	/**
	 * params fill the ten profile columns in order, so it must hold exactly ten values; with ten,
	 * signup2_visited goes to placeholder 11 and the id to 12.
	 */
	public static boolean updateOptionalUserInfo(int useritemID, int signup2_visited, String[] params, Connection con) {
		boolean isSuccessful = false;
		try {
			String sqlStr = "update userItem set agegroup=?,gender=?,country=?, " +
			        "zipcode=?, numcomputer=?, occupation=?, companytype=?, " +
			        "numemplocal=?,numemptotal=?,media=?," +
			        "signup2_visited=? where userItemID=?";

			java.sql.PreparedStatement ps = con.prepareStatement(sqlStr);
			int i = 0;
			// i is kept after the loop so the two trailing placeholders follow directly after the
			// last param.
			for (; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ps.setInt(i + 1, signup2_visited);
			ps.setInt(i + 2, useritemID);
			isSuccessful = ps.executeUpdate() > 0;
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Something went wrong in update");
		}
		return isSuccessful;
	}

	/**
	 * Adds the user's product usages, skipping those already stored, and reports the result of the
	 * last insert it ran.
	 */
	public static boolean insertUserUageInfo(int userItemID, lorlelin.util.b.IntVector usages, Connection con) {
		System.out.println("Enter insertUserUageInfo() userItemID: " + userItemID);
		boolean isSuccessful = false;
		try {
			String sqlStr = "insert into userusage(useritemID, productusageID) values (?,?)";

			java.sql.PreparedStatement ps = con.prepareStatement(sqlStr);
			ps.setInt(1, userItemID);

			java.sql.ResultSet rs = null;
			String sqlStr2 = "select count(*) from userusage where useritemID=? and productusageID=?";
			java.sql.PreparedStatement ps2 = con.prepareStatement(sqlStr2);
			ps2.setInt(1, userItemID);
			// A null or empty usages list inserts nothing and returns false.
			if (usages != null && usages.size() > 0) {
				ps = con.prepareStatement(sqlStr);
				ps2.setInt(1, userItemID);
				ps.setInt(1, userItemID);
				for (int i = 0; i < usages.size(); i++) {
					ps2.setInt(2, usages.getInt(i));
					// The count query runs once per usage, so each insert is decided on its own.
					rs = ps2.executeQuery();
					if (rs != null && rs.next()) {
						// only insert usages that are not stored yet
						if (rs.getInt(1) == 0) {
							System.out.println("Enter insertUserUageInfo() if row not exists ");
							ps.setInt(2, usages.getInt(i));
							// isSuccessful is overwritten by each insert: for usages 3 and 5 where
							// 3 is already stored, only 5 is inserted and its outcome is returned,
							// and if all are stored the result stays false.
							isSuccessful = ps.executeUpdate() > 0;
							System.out.println("productID: " + usages.elementAt(i)
							        + " not exists. Insert row successful: " + isSuccessful);
						}
					}
				}
			}
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return isSuccessful;
	}

	/**
	 * Inserts a subscription row and returns its subscriptionID, or -1 when it cannot be read
	 * back.
	 */
	public static int insertUserSubscriptionInfo(int userItemID, int paymentOptionID, String couponCode,
	        String paymentSystem, String buyLinkSource, Connection con) {
		System.out.println("***Enter DatabaseAction.insertUserSubscriptionInfo()***useritemID: " + userItemID);
		String sqlStr = null;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		int subscriptionID = -1;

		int messageHistoryID = -1;
		String buyOrigin = buyLinkSource;
		// any other buy link source is an encrypted message history id
		if (!StringFunctions.isEmpty(buyLinkSource)
		        && !buyLinkSource.equals("CLIENT")
		        && !buyLinkSource.equals("WEB_PRICING")) {
			// Any buy link source other than empty, CLIENT or WEB_PRICING is read as a hex string,
			// decrypted with desDecryptInt into a message history id.
			messageHistoryID = PropertyFile.desDecryptInt(PropertyFile.getDataFromHexString(buyLinkSource));
		}

		// When decryption gives an id, buyorigin stores that number as text; otherwise the source
		// text is stored unchanged.
		if (messageHistoryID != -1) {
			buyOrigin = String.valueOf(messageHistoryID);
		}

		try {
			// The id column receives null and the new id is read back afterwards from the row with
			// the latest subscriptiondate.
			sqlStr = "insert into usersubscriptioninfo (subscriptionID,useritemID, paymentoptionID, couponcode, comment1,buyorigin," +
			        "subscriptiondate) values(null, ?,?, ?,?,?, ?)";
			ps = con.prepareStatement(sqlStr);
			ps.setInt(1, userItemID);
			ps.setInt(2, paymentOptionID);
			ps.setString(3, couponCode);
			ps.setString(4, paymentSystem);
			ps.setString(5, buyOrigin);
			// subscriptiondate is written as a yyyy-MM-dd HH:mm:ss string in the PST zone, the
			// value the lookup below compares against.
			ps.setString(6, SimpleDateFunctions.getFormattedDate(
			        "yyyy-MM-dd HH:mm:ss", "PST",
			        System.currentTimeMillis()));

			ps.execute();

			// If two subscriptions of one user carry the same latest date, either row's id may be
			// returned.
			sqlStr = "select subscriptionID from usersubscriptioninfo where useritemid=? and subscriptiondate = (select max(subscriptiondate) from usersubscriptioninfo where useritemid=? )";
			ps = con.prepareStatement(sqlStr);
			ps.setInt(1, userItemID);
			ps.setInt(2, userItemID);
			rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				subscriptionID = rs.getInt(1);
			}
			rs.close();
			ps.close();
		} catch (SQLException se) {
			se.printStackTrace();
		}

		return subscriptionID;
	}

	/**
	 * Stores one recurring billing profile for a subscription; SQL errors are only printed.
	 */
	public static void insertRecurringProfileInfo(int subscriptionID, String profileID, String startDate,
	        String period, int term, Connection con) {
		System.out.println("***Enter DatabaseAction.insertRecurringProfileInfo()***subscriptionid: " + subscriptionID
		        + " profileID: " + profileID
		        + " start: " + startDate
		        + " period: " + period
		        + " term: " + term);
		String sqlStr = null;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;

		try {
			sqlStr = "insert into recurringprofiles (profileid, subscriptionid, start, period, term) " +
			        "values(?, ?, ?,?, ?)";
			ps = con.prepareStatement(sqlStr);
			ps.setString(1, profileID);
			ps.setInt(2, subscriptionID);
			ps.setString(3, startDate);
			ps.setString(4, period);
			ps.setInt(5, term);

			ps.execute();
			ps.close();

		} catch (SQLException se) {
			// Handle errors for JDBC
			se.printStackTrace();
		}
	}

	/**
	 * Finds the profile by profileid and rewrites all its other fields, including which
	 * subscription it belongs to.
	 */
	public static void updateRecurringProfileInfo(int subscriptionID, String profileID, String startDate,
	        String period, int term, Connection con) {
		System.out.println("***Enter DatabaseAction.updateRecurringProfileInfo()***profileID: " + profileID);
		String sqlStr = null;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;

		try {
			sqlStr = "update recurringprofiles set  subscriptionid=?, start=?, period=?, term=? where profileid=?";

			ps = con.prepareStatement(sqlStr);
			ps.setInt(1, subscriptionID);
			ps.setString(2, startDate);
			ps.setString(3, period);
			ps.setInt(4, term);
			ps.setString(5, profileID);

			ps.execute();
			ps.close();

		} catch (SQLException se) {
			// Handle errors for JDBC
			se.printStackTrace();
		}
	}

	/**
	 * Inserts billing address data for a subscription and returns the row id read back by latest
	 * timestamp, -1 on failure.
	 */
	public static int insertBillingInfo(int subscriptionID, String address, String city, String state,
	        String zipcode, String country, String phoneNumber, String faxNumber, Connection con) {
		System.out.println("***Enter DatabaseAction.insertBillingInfo()***subscriptionID: " + subscriptionID);
		String sqlStr = null;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		int billingInfoID = -1;
		try {
			sqlStr = "insert into billinginfo (billinginfoID, subscriptionid, address, city, state, zipcode, " +
			        "country, phonenumber, faxnumber,timestamp) " +
			        "values(null,?,?,?,?,?,?,?,?,null)";

			ps = con.prepareStatement(sqlStr);
			ps.setInt(1, subscriptionID);
			ps.setString(2, address);
			ps.setString(3, city);
			ps.setString(4, state);
			ps.setString(5, zipcode);
			ps.setString(6, country);
			ps.setString(7, phoneNumber);
			ps.setString(8, faxNumber);
			System.out.println("***insertBillingInfo() sql: " + ps.toString());
			ps.execute();

			// look up the id of the row with the newest timestamp
			sqlStr = "select billingInfoID from billinginfo where subscriptionid=? and timestamp = (select max(timestamp) from billinginfo where subscriptionid=?)";
			// The new row is found by subscription and max timestamp, so a subscription whose rows
			// share the newest timestamp may return any of them.
			ps = con.prepareStatement(sqlStr);
			ps.setInt(1, subscriptionID);
			ps.setInt(2, subscriptionID);
			System.out.println("***get billingInfoId sql: " + ps.toString());
			rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				billingInfoID = rs.getInt(1);
			}
			ps.close();
			rs.close();
		} catch (SQLException se) {
			se.printStackTrace();
		}

		return billingInfoID;

	}

	/**
	 * Card form of the billing insert; the id is read back the same way by latest timestamp.
	 */
	public static int insertBillingInfo(
	        int subscriptionID,
	        String address,
	        String city,
	        String state,
	        String zipcode,
	        String country,
	        String phoneNumber,
	        String nameOnCard,
	        String ccExpireYear,
	        String ccExpireMonth,
	        String ccType,
	        String ccNum,
	        Connection con) {
		System.out.println("***Enter DatabaseAction.insertBillingInfo()***subscriptionID: " + subscriptionID);
		String sqlStr = null;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		int billingInfoID = -1;
		try {
			sqlStr = "insert into billinginfo (billinginfoID, subscriptionID, address, city, state, zipcode, " +
			        "country, phonenumber, nameOnCard, ccexpireyear, ccexpiremonth,cctype, ccnum, timestamp) " +
			        "values(null,?,?,?,?,?,?,?,?,?,?,?,?,null)";

			ps = con.prepareStatement(sqlStr);
			ps.setInt(1, subscriptionID);
			ps.setString(2, address);
			ps.setString(3, city);
			ps.setString(4, state);
			ps.setString(5, zipcode);
			ps.setString(6, country);
			ps.setString(7, phoneNumber);
			ps.setString(8, nameOnCard);
			ps.setString(9, ccExpireYear);
			ps.setString(10, ccExpireMonth);
			ps.setString(11, ccType);
			ps.setString(12, ccNum);
			ps.execute();

			// look up the id of the row with the newest timestamp
			sqlStr = "select billingInfoID from billinginfo where subscriptionid=? and timestamp = (select max(timestamp) from billinginfo where subscriptionid=?)";
			ps = con.prepareStatement(sqlStr);
			ps.setInt(1, subscriptionID);
			ps.setInt(2, subscriptionID);
			rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				billingInfoID = rs.getInt(1);
			}
			ps.close();
			rs.close();
		} catch (SQLException se) {
			se.printStackTrace();
		}

		return billingInfoID;

	}

	/**
	 * Logs one payment transaction row; only the amount and respmsg are adjusted, every other
	 * value is stored as given.
	 */
	public static void insertTransactionInfo(String transactionType, String action, String result, String rpref,
	        BigDecimal amount, String respmsg, String profileID, String authcode, String avsaddr,
	        String avszip, String cvv2match, String trxpnref, String trxresult, String trxrespmsg, String email,
	        String optionalTransType, String optionalTrxAmt, String address, String city, String zip,
	        String tenderType, String name, String ccNum, String expires, int paymentNumber, String paymentType,
	        int subscriptionId, Connection con) {
		System.out.println("***Enter DatabaseAction.insertTransactionInfo()***profileID: " + profileID);
		System.out.println("******result: " + result);
		System.out.println("******rpref: " + rpref);
		System.out.println("******respmsg: " + respmsg);
		System.out.println("******profileID: " + profileID);
		String sqlStr = null;
		java.sql.PreparedStatement ps = null;
		try {
			sqlStr = "insert into transactioninfo (transactioninfoid, trxtype, action,result, rpref,amount,respmsg,profileid," +
			        "authcode, avsaddr,avszip,cvv2match,trxpnref,trxresult,trxrespmsg, billingemail," +
			        "optiontrxtype, optiontrxamt,address,city,zip,tendertype,name,ccnum,expires," +
			        "paymentnumber,paymenttype,subscriptionid,timestamp) " +
			        "values(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,null)";

			// A null amount is stored as 0.
			double amt = 0;
			if (amount != null) {
				amt = amount.doubleValue();
			}
			ps = con.prepareStatement(sqlStr);
			ps.setString(1, transactionType);
			ps.setString(2, action);
			ps.setString(3, result);
			ps.setString(4, rpref);
			ps.setDouble(5, amt);
			// A null respmsg is stored as an empty string rather than SQL NULL.
			ps.setString(6, (respmsg == null) ? "" : respmsg);
			ps.setString(7, profileID);
			ps.setString(8, authcode);
			ps.setString(9, avsaddr);
			ps.setString(10, avszip);
			ps.setString(11, cvv2match);
			ps.setString(12, trxpnref);
			ps.setString(13, trxresult);
			ps.setString(14, trxrespmsg);
			ps.setString(15, email);
			ps.setString(16, optionalTransType);
			ps.setString(17, optionalTrxAmt);
			ps.setString(18, address);
			ps.setString(19, city);
			ps.setString(20, zip);
			ps.setString(21, tenderType);
			ps.setString(22, name);
			ps.setString(23, ccNum);
			ps.setString(24, expires);
			ps.setInt(25, paymentNumber);
			ps.setString(26, paymentType);
			ps.setInt(27, subscriptionId);

			System.out.println("******insertTransactionInfo sql: " + ps.toString());

			ps.execute();
			ps.close();
		} catch (SQLException se) {
			se.printStackTrace();
		}

	}

	/**
	 * Appends one download log row; logid and timestamp are passed as null.
	 */
	public static void insertUserDownloadLog(int userItemID, Connection con, String downloadType) {
		System.out.println("***enter insertUserDownloadLog***");
		try {
			String sqlStr = "insert into userdownloadlog (logid, useritemid,downloadtype, timestamp) values(null,?,?,null)";

			java.sql.PreparedStatement ps = con.prepareStatement(sqlStr);
			ps.setInt(1, userItemID);
			ps.setString(2, downloadType);
			ps.execute();
			ps.close();

		} catch (SQLException se) {
			se.printStackTrace();
			System.out.println("***enter insertUserDownloadLog exception occurred***");
		}
	}

	/**
	 * Rewrites the address fields of one billing row and sets timestamp to null.
	 */
	public static void updateBillingAddress(int billingInfoID, String address, String city, String state,
	        String zipcode, String country, String phoneNumber, Connection con) {
		System.out.println("***updateBillingAddress()***");

		//- Updating the table with new data.

		try {
			StringBuffer sqlStr = new StringBuffer(
			        "update billinginfo set address=?,city=?,state=?,zipcode=?,country=?,phonenumber=?,timestamp=null" +
			                " where billinginfoid=?");

			java.sql.PreparedStatement ps = con.prepareStatement(sqlStr.toString());
			ps.setString(1, address);
			ps.setString(2, city);
			ps.setString(3, state);
			ps.setString(4, zipcode);
			ps.setString(5, country);
			ps.setString(6, phoneNumber);
			ps.setInt(7, billingInfoID);

			ps.execute();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Something went wrong in BillingInfo address update");
		}
	}

	/**
	 * Rewrites the card fields of one billing row and sets timestamp to null.
	 */
	public static void updateBillingInfo(int billingInfoID, String nameOnCard, String expMonth, String expYear,
	        String ccType, String ccNum, Connection con) {
		System.out.println("***Enter PaymentTransactionProcessor.processRecurAddTransaction()***");
		System.out.println("***billingInfoID: " + billingInfoID);
		System.out.println("***nameOnCard: " + nameOnCard);
		System.out.println("***expMonth: " + expMonth);
		System.out.println("***expYear: " + expYear);
		try {
			StringBuffer sqlStr = new StringBuffer(
			        "update billinginfo set " +
			                "nameoncard=?,ccexpiremonth=?, ccexpireyear=?, cctype=?, ccnum=?, timestamp=null"
			                +
			                " where billinginfoid=?");

			java.sql.PreparedStatement ps = con.prepareStatement(sqlStr.toString());
			ps.setString(1, nameOnCard);
			ps.setString(2, expMonth);
			ps.setString(3, expYear);
			ps.setString(4, ccType);
			ps.setString(5, ccNum);

			ps.setInt(6, billingInfoID);

			ps.execute();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Something went wrong in billing info update");
		}
	}

	/**
	 * Changes the payment option of one subscription and sets subscriptiondate to null.
	 */
	public static void updatePaymentOption(int subscriptionID, int paymentOptionID, Connection con) {
		System.out.println("***Enter PaymentTransactionProcessor.updatePaymentOption()***");
		System.out.println("***subscriptionID: " + subscriptionID);
		try {
			StringBuffer sqlStr = new StringBuffer(
			        "update usersubscriptioninfo set paymentoptionid=?, subscriptiondate=null where subscriptionid=?");

			java.sql.PreparedStatement ps = con.prepareStatement(sqlStr.toString());
			ps.setInt(1, paymentOptionID);
			ps.setInt(2, subscriptionID);
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Something went wrong in usersubscriptioninfo update");
		}
	}

	/**
	 * Marks a subscription cancelled with a date and reason and sets comment2 to 'cancelled'.
	 */
	public static void updateCancellationInfo(int subscriptionID, String cancellationDate, String cancelReason,
	        Connection connection) {
		System.out.println("***Enter updateCancellationInfo()***cancellationDate: " + cancellationDate);
		try {
			StringBuffer sqlStr = new StringBuffer(
			        "update usersubscriptioninfo set cancellationdate=?, cancelreason=?, comment2='cancelled' where subscriptionid=?");

			java.sql.PreparedStatement ps = connection.prepareStatement(sqlStr.toString());
			ps.setString(1, cancellationDate);
			ps.setString(2, cancelReason);
			ps.setInt(3, subscriptionID);
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Something went wrong in  cancellation date update");
		}
	}

	/**
	 * get the useritems which do not have hashed passwords
	 * 
	 * @param connection
	 * @return list of user ids with their plain text passwords
	 */
	public static java.util.List getUsersWithoutHashedPasswords(Connection connection) throws SQLException {
		// Collects one PasswordHolder with user id and plain text password per row; SQL errors are
		// passed to the caller.
		java.util.List list = new ArrayList();
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;

		System.out.println("***Enter getUsersWithoutHashedPasswords()***");
		try {
			// Rows with a NULL pswdhash do not satisfy pswdhash = '' in SQL, so only empty-string
			// hashes are returned.
			StringBuffer query = new StringBuffer(
			        "select useritemid, password from useritem where (password != '') and (pswdhash = '')");
			ps = connection.prepareStatement(query.toString());
			ps.execute();
			rs = ps.getResultSet();
			while (rs.next()) {
				list.add(new lorlelin.util.encryption.PasswordHolder(rs.getInt(1), rs.getString(2)));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				ps.close();
				rs.close();
			} catch (SQLException e) {
				throw e;
			}
		}
		return list;
	}

	/**
	 * Promotes a pending address: email takes the unverifiedemail value and unverifiedemail
	 * becomes null.
	 */
	public static void updateVerifiedEmail(int userItemID, Connection connection) {
		try {
			PreparedStatement ps = connection.prepareStatement("select unverifiedemail from useritem where useritemid=?");
			ps.setInt(1, userItemID);
			ResultSet rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				String unverifiedEmail = rs.getString(1);
				// With no pending address, null or empty, nothing changes, so the current email is
				// never wiped here.
				if (!StringFunctions.isEmpty(unverifiedEmail)) {
					ps = connection
					        .prepareStatement("update useritem set email=unverifiedemail, unverifiedemail = null where useritemid=?");
					ps.setInt(1, userItemID);
					ps.execute();
				}
			}
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Something went wrong in verified email update");
		}
	}

	/**
	 * Runs the update on its own pooled connection and commits; returns false when getting,
	 * committing or closing the connection throws.
	 */
	public static boolean updateUnverifiedEmail(int userItemID, String unverifiedEmail) {
		Connection con = null;
		try {
			con = lorlelin.db.connection.ConnectionPools.getConnection();
			updateUnverifiedEmail(userItemID, unverifiedEmail, con);

			// The three-argument form catches SQLException itself, so an update that fails in SQL
			// still reaches this commit and returns true.
			con.commit();
			lorlelin.db.connection.ConnectionPools.closeConnection(con);
		} catch (Throwable t) {
			t.printStackTrace();
			lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
			return false;
		}

		return true;
	}

	/**
	 * Sets or clears the pending address on the caller's connection without committing.
	 */
	public static void updateUnverifiedEmail(int userItemID, String unverifiedEmail, Connection connection) {
		System.out.println("***Enter updateUnverifiedEmail***unverifiedEmail: " + unverifiedEmail);
		try {
			String sqlStr = "";
			PreparedStatement ps = null;
			// A null address is written as SQL NULL by a separate statement instead of binding
			// null.
			if (unverifiedEmail == null) {
				ps = connection.prepareStatement("update useritem set unverifiedemail=null where useritemid=?");
				ps.setInt(1, userItemID);
			} else {
				sqlStr = "update useritem set unverifiedemail=? where useritemid=?";
				ps = connection.prepareStatement(sqlStr);
				ps.setString(1, unverifiedEmail);
				ps.setInt(2, userItemID);
			}
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Something went wrong in unverified email update");
		}
	}

	/**
	 * Stores a node's version info id on its own pooled connection and commits; nodeID -1 does
	 * nothing.
	 */
	public static void updateVersionInfoID(int nodeID, int versionInfoID) {
		if (nodeID != -1) {
			Connection con = null;
			String sqlStr = "update node set versioninfoid = ? where nodeid = ? ";
			java.sql.PreparedStatement ps = null;

			try {
				con = lorlelin.db.connection.ConnectionPools.getConnection();
				ps = con.prepareStatement(sqlStr);
				ps.setInt(1, versionInfoID);
				ps.setInt(2, nodeID);
				int rowsUpdated = ps.executeUpdate();
				System.out.println("***updateVersionInfoID() sql: " + ps.toString() + " rowsUpdated: " + rowsUpdated);
				con.commit();
				lorlelin.db.connection.ConnectionPools.closeAndCatch(ps, con);
			} catch (Throwable t) {
				t.printStackTrace();
				lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
			}
		}

	}

	/**
	 * return number of nodes with the given name for the owner
	 * 
	 * @param nodeName
	 * @param ownerID
	 * @return -1 if problem else number of nodes
	 */

	public static int userDeviceCount(String nodeName, int ownerID, Connection connection) {
		// Counts the owner's nodes with exactly this name; returns 0 when there are none and -1
		// when the query fails.
		String sqlStr = "SELECT count(nodeID) from Node where Name = ? and ownerid = ?";
		int count = -1;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sqlStr);
			ps.setString(1, nodeName);
			ps.setInt(2, ownerID);
			rs = ps.executeQuery();
			// count(...) returns a single row, so the loop sets count once.
			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;
		} catch (SQLException e) {
			try {
				if (rs != null) {
					rs.close();
				}

				if (ps != null) {
					ps.close();
				}
			} catch (SQLException sqle) {
			}
		}

		return count;
	}

	/**
	 * Deletes a node and everything under it at once on its own connection, unlike
	 * transactionDeleteNode, which only records deletes; returns false on any Throwable.
	 */
	public static boolean deleteNode(int nodeID) {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = lorlelin.db.connection.ConnectionPools.getConnection();

			int grantItemID = -1;
			// Permissions are found through their grant items and the node's devices, and deleted
			// first because they refer to grant items.
			int[] grantPermissionIDs = PreparedStatements
			        .getIntArray(
			                "select grantPermissionID from grantPermission p, grantItem g where p.grantitemid = g.grantitemid and deviceItemID in (select DeviceItemID from DeviceItem where NodeID=?)",
			                nodeID, connection);

			if (grantPermissionIDs != null) {
				// One statement is prepared and re-run for each id.
				ps = connection.prepareStatement("delete from grantPermission where grantPermissionID=?");
				for (int j = 0; j < grantPermissionIDs.length; j++) {
					ps.setInt(1, grantPermissionIDs[j]);
					ps.execute();
				}

			}

			// Grant items are deleted after their permissions and before the device items they
			// point to.
			int[] grantItemIDs = PreparedStatements.getIntArray(
			        "select grantitemid from grantitem where deviceItemID in (select DeviceItemID from DeviceItem where NodeID=?)", nodeID, connection);

			if (grantItemIDs != null) {
				ps = connection.prepareStatement("delete from grantitem where grantItemID=?");
				for (int j = 0; j < grantItemIDs.length; j++) {
					ps.setInt(1, grantItemIDs[j]);
					ps.execute();
				}

			}
			// Devices and then the node itself are deleted by nodeid, so each parent row goes only
			// after the rows that refer to it.
			ps = connection.prepareStatement("delete from DeviceItem where nodeid = ? ");
			ps.setInt(1, nodeID);
			ps.executeUpdate();
			ps = connection.prepareStatement("delete from Node where nodeid = ? ");
			ps.setInt(1, nodeID);
			ps.executeUpdate();
			// All four deletes become visible together at this single commit.
			connection.commit();
			lorlelin.db.connection.ConnectionPools.closeAndCatch(ps, connection);
		} catch (Throwable t) {
			t.printStackTrace();
			lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(connection);
			return false;
		}

		return true;
	}
}
