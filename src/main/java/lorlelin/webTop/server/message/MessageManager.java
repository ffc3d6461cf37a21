/*
 * Delivers message sets (alerts, emails and device grants) to users picked by stored SQL where
 * clauses, and records each delivery in the messageHistory table. startMessageDelivery starts a
 * background thread running repeatDeliveryLoop, which sleeps until a configured hour and minute
 * each day and then runs a billing check, doDelivery, alert cleanup, grant termination and the
 * ETL. doDelivery walks every message set and its scheduled deliveries, pages users through
 * UserQueryList and passes them to deliveryMessageSet, which chooses deliveryAlert, deliveryEmail,
 * deliveryVerificationEmail or deliveryGrant by message type. Message texts get placeholders
 * replaced with per-user values and encrypted ids, and the click-tracking methods decode those ids
 * from requests to update the history row. All state is static: the cached batch counter, the next
 * start time and the loop's running and exit flags.
 */
package lorlelin.webTop.server.message;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.resilientefforts.beans.ListBean;

import lorlelin.beans.UserItemBean;
import lorlelin.beans.UserDeliveryBean;
import lorlelin.beans.message.UserQueryList;
import lorlelin.beans.message.MessageMember;
import lorlelin.beans.message.MessageText;
import lorlelin.beans.message.MessageScheduledDelivery;
import lorlelin.daos.message.MessageSetDAO;
import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.CommonDBMethods;
import lorlelin.db.util.PreparedStatements;
import lorlelin.marketingSystem.etl.FastMarkETL;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.util.ThreadUtil;
import lorlelin.util.b.IntVector;
import lorlelin.util.debug.JVMMemoryLogger;
import lorlelin.util.DatabaseProperties;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.HTMLEntityConverter;
import lorlelin.webTop.parser.SimpleXML;
import lorlelin.webTop.server.billingSystem.BillingStatusManager;

/**
 * Every member is static, so the batch counter, schedule time and delivery thread are shared by
 * all callers in the JVM.
 */
public class MessageManager {
  /**
   * Compared by equality, not as a bit test, against the flags column that getNodeType reads; a
   * matching node gets no permission-added or permission-revoked note.
   */
  public static final int VIRTUAL_NODE_TYPE = 0x100;

  /**
  * Session key used to store in the session whether this user has access
  * to admin activities for the message system such a viewing messages and sending messages out
  */
  private static final String SESSION_KEY_IS_AUTH_ADMIN = "isAuthAdmin";

  /**
   * Page size handed to UserQueryList.getUsers by doDelivery and deliveryNow, so at most this many
   * UserItemBeans are handled per chunk.
   */
  public static final int MAX_NUM_USERS_FETCHED = 5000;

  /**
  * Stores in the session whether the user may manage messages
  */
  public static void setIsMessageManagementAllowed (HttpServletRequest request, boolean isAllowed) {
    // getSession(true) creates a session if none exists, so the flag is always stored; it is
    // wrapped in a Boolean because session attributes are objects.
    request.getSession(true).setAttribute(SESSION_KEY_IS_AUTH_ADMIN, new Boolean(isAllowed));
  }

  /**
  * Used by message management servlet to get flag value to see if the user has rights to manage messages
  */
  public static boolean getIsMessageManagementAllowed (HttpServletRequest request) {
    // A missing attribute means the flag was never set in this session and counts as not allowed;
    // a non-Boolean value under this key would make the cast below throw ClassCastException.
    Object object = request.getSession(true).getAttribute(SESSION_KEY_IS_AUTH_ADMIN);
    if (object == null) {
      return false;
    }
    return ((Boolean) object).booleanValue();
  }

  /**
  * Deliveys a message to each user item in the given list
  */
  public static void deliveryMessageSet (List userItemBeanList, MessageText messageTextBean) {
    // Sends one fixed text to every listed user: message type 2 inserts a note and records the
    // user for a client update, type 1 sends an email in the user's own locale, and any other type
    // does nothing here. The set is reached through the text's member, so the type always matches
    // the text.
    MessageMember messageMemberBean = messageTextBean.getMessageMember();
    lorlelin.beans.message.MessageSet messageSetBean = messageMemberBean.getMessageSet();
    int messageType = messageSetBean.getMessageType();

    int beanCount = userItemBeanList.size();
    // Each call draws a fresh id from the shared counter, so all history rows written by this call
    // share one batch id.
    int messageBatchID = getMessageBatchID();

    IntVector userItemIDsReceivingAlerts = new IntVector(beanCount);

    for (int i = 0; i < beanCount; i++) {
      UserItemBean userItem = (UserItemBean) userItemBeanList.get(i);

      // Alert
      if (messageType == 2) {
        deliveryAlert(userItem, messageTextBean, messageBatchID);
        userItemIDsReceivingAlerts.add(userItem.getUserItemID());
      }

      // Email
      if (messageType == 1) {
        deliveryEmail(userItem, messageTextBean, messageBatchID, userItem.getLocale());
      }

    }

    // Called once after the loop rather than per user; an empty vector (no alerts) makes
    // notifyUsersOfAlert return at once.
    notifyUsersOfAlert(userItemIDsReceivingAlerts);
  }
  /**
   * Last batch id handed out; -1 means it has not yet been loaded from the database, and
   * getMessageBatchID then loads it once and counts up in memory afterwards.
   */
  private static int batchID = -1;

  /**
   * Query parameter names used in the click-tracking links built by getWebcamLink and read back by
   * updateMessageHistory, getUserItemID and getMessageHistoryID.
   */
  public static final String KEY_MARKETING_URL_ID = "MURLID";
  public static final String KEY_HASHED_MESSAGE_HISTORY_ID = "HMHID";
  public static final String KEY_HASHED_USER_ITEM_ID = "HUIID";
  public static final String KEY_ALLIANCE_ID = "ALLIANCEID";


  /* Use this to replace the HUIID */

  public static final String PLACEHOLDER_FOR_HASHED_USER_ITEM_ID = "<HUIID>";
  /**
   * doLinkReplacements replaces every occurrence of these tags in a message text with a per-user
   * value; the two hashed ones receive DES-encrypted, hex-encoded ids.
   */
  public static final String PLACEHOLDER_FOR_HASHED_MESSAGE_HISTORY_ID = "<HMHID>";
  public static final String PLACEHOLDER_FOR_FIRSTNAME = "<FIRSTNAME>";
  public static final String PLACEHOLDER_FOR_LASTNAME = "<LASTNAME>";
  public static final String PLACEHOLDER_FOR_USERNAME = "<USERNAME>";
  public static final String PLACEHOLDER_FOR_PASSWORD = "<PASSWORD>";
  /**
   * The first tag becomes the day count followed by "day" or "days", the second the bare number,
   * through getDaysBeforeTrialExpire with showDay true and false.
   */
  public static final String PLACEHOLDER_FOR_DAYSBEFORE_TRIAL_EXPIRE = "<DAYS_BEF_TRIAL_EXP>";
  public static final String PLACEHOLDER_FOR_DAYSBEFORE_TRIAL_EXPIRE2 = "<DAYS_BEF_TRIAL_EXP2>";
  public static final String PLACEHOLDER_FOR_VERIFICATION_LINK = "<VERIFICATION_LINK>";
  public static final String PLACEHOLDER_FOR_OPTOUT_LINK = "<OPTOUT_LINK>";
  public static final String PLACEHOLDER_FOR_USERITEMID = "<USERITEMID>";


  public static final String PLACEHOLDER_FOR_ALLIANCEID = "<ALLIANCEID>";
  public static final String PLACEHOLDER_FOR_REMOTE_DESKTOP = "<REMOTE_DESKTOP_DEVICEID>";
  public static final String PLACEHOLDER_FOR_WEBCAM = "<WEBCAM_DEVICEID>";
  /**
   * Filled with the newest device of type 11 whose name equals MY_DOCUMENTS, falling back to any
   * device of that type.
   */
  public static final String PLACEHOLDER_FOR_MY_DOCUMNET = "<MY_DOCUMENT_DEVICEID>";

  public static final String PLACEHOLDER_FOR_WEBCAM_LINK = "<WEBCAM_LINK>";
  /**
   * These percent-delimited tags are not handled by doLinkReplacements; deliveryGrant and the
   * removeGrant methods fill them in the permission added and revoked string-table messages.
   */
  public static final String PLACEHOLDER_DEVICE_OWNERNAME = "%%PERSON%%";
  public static final String PLACEHOLDER_DEVICE_NAME = "%%DEVICE%%";
  public static final String PLACEHOLDER_PERSONAL_MESSAGE = "%%PERSONAL MESSAGE%%";
  /**
   * Replaced with the DES-encrypted hex form of the user's temporary password code, or with
   * nothing when the user has none.
   */
  public static final String PLACEHOLDER_FOR_HASH_TEMP_PASSWORD = "<TEMPPASSWORD>";

  public static final String MY_DOCUMENTS = "My Documents";
  /**
   * StringTable key for the localized link text in getWebcamLink.
   */
  public static final String WEBCAM = "WEBCAM";


  /**
   * The first call reads max(messageBatchID) and returns one more; later calls only increment in
   * memory. Example: the table's maximum is 41, so calls return 42, then 43. On an empty table max
   * is SQL NULL, getInt yields 0 and the first id is 1. If the load fails before assigning,
   * batchID stays -1, -1 is returned, and the next call tries the database again.
   */
  public static int getMessageBatchID() {
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    if (batchID == -1) {
      try {
        con = ConnectionPools.getConnection();
        String sql = "select max(messageBatchID) from messageHistory";
        ps = con.prepareStatement(sql);
        rs = ps.executeQuery();
        if (rs != null && rs.next()) {
          batchID = rs.getInt(1);
        }
        rs.close();
        ps.close();
        ConnectionPools.closeConnection(con);
      } catch (Throwable t) {
        t.printStackTrace();
        ConnectionPools.closeAndCatch(rs, ps, con);
        return batchID;
      }
    }
    // Pre-increment, so the value handed out is always above the stored value and the database
    // maximum read at load time.
    return ++batchID;
  }

  /**
   * Unlike the other overload, a text is chosen per user: for alerts and emails
   * randomlySelectMessageMember picks a member by the user's alliance id and then the text for the
   * user's locale, so users in one call may get different texts. Type 3 creates grants instead.
   * The caller supplies the batch id so that every set in one run shares it.
   */
  public static void deliveryMessageSet (List userItemBeanList, lorlelin.beans.message.MessageSet messageSetBean, int messageBatchID, boolean isVerificationEmail) {
    System.out.println ("messageSetBean: " + messageSetBean + " userItemBeanList: " + userItemBeanList);
    System.out.println ("Deliverying message set " + messageSetBean.getName() +
      " to " + userItemBeanList.size() + " users");
    int beanCount = userItemBeanList.size();
    IntVector userItemIDsReceivingAlerts = new IntVector(beanCount);
    // Collects grant recipients; notifyAffectedClients adds the device owners to this same vector
    // before the clients are told to update.
    IntVector userItems = new IntVector();
    for (int i = 0; i < beanCount; i++) {
      UserItemBean userItem = (UserItemBean) userItemBeanList.get(i);
      MessageMember messageMember = null;
      MessageText messageText = null;

      // Alert
      if (messageSetBean.getMessageType() == 2) {
        messageMember = messageSetBean.randomlySelectMessageMember(userItem.getAllianceID());
        messageText = messageMember.getMessageTextBean(userItem.getLocale());
        deliveryAlert(userItem, messageText, messageBatchID);
        userItemIDsReceivingAlerts.add(userItem.getUserItemID());
      }

      // Email
      if (messageSetBean.getMessageType() == 1) {
        messageMember = messageSetBean.randomlySelectMessageMember(userItem.getAllianceID());
        messageText = messageMember.getMessageTextBean(userItem.getLocale());
        if (isVerificationEmail) {
          // Only the recipient address differs from a regular email; isVerificationEmail is
          // ignored for alerts and grants.
          deliveryVerificationEmail(userItem, messageText, messageBatchID, userItem.getLocale());
        } else {
          deliveryEmail(userItem, messageText, messageBatchID, userItem.getLocale());
        }
      }

      // Grant
      if (messageSetBean.getMessageType() == 3) {
        userItems.add (userItem.getUserItemID());
        deliveryGrant (userItem, messageSetBean, messageBatchID);
      }
    }

    // Clients are refreshed once after all users are processed; grant sets also refresh the
    // granted devices' nodes, alert sets only the users.
    if (messageSetBean.getMessageType() == 3) {
      notifyAffectedClients (userItems, messageSetBean);
    } else if (messageSetBean.getMessageType() == 2) {
      notifyUsersOfAlert(userItemIDsReceivingAlerts);
    }
  }

  /**
   * Reads every child grant of the set, adds each grant's device node and each device owner to the
   * vectors without duplicates, then registers users and nodes with TransactionProcessor. The
   * per-grant reads use a slave connection, the registration a regular one. An error on one grant
   * is printed and the loop moves on, so the rest are still collected.
   */
  private static void notifyAffectedClients (IntVector userItems, lorlelin.beans.message.MessageSet messageSetBean) {
    try {
      lorlelin.daos.message.MessageGrantDAO dao = new lorlelin.daos.message.MessageGrantDAO();
      // notify all child users
      ListBean resultsBean = (ListBean)dao.getNamedQueryList("childMessageGrants", (Object)messageSetBean);
      lorlelin.beans.message.MessageGrant grantBean = null;
      IntVector deviceNodeIDs = new IntVector();
      int deviceNodeID = -1;
      int deviceOwnerID = -1;
      Iterator it = resultsBean.iterator();
      boolean notifyUsers = true;

      while (it.hasNext()) {
        grantBean = (lorlelin.beans.message.MessageGrant) it.next();
        Connection con = null;
        try {
          con = ConnectionPools.getConnectionSlave();
          deviceNodeID = getNodeID (grantBean.getDeviceItemID(), con);
          deviceOwnerID = getDeviceOwnerID (grantBean.getDeviceItemID(), con);

          // check if this deviceNodeID has already been added and if so then skip it
          if (!deviceNodeIDs.contains(new Integer(deviceNodeID))) {
             deviceNodeIDs.add (deviceNodeID);
          }
          if (!userItems.contains(new Integer(deviceOwnerID))) {
            userItems.add(deviceOwnerID);
          }
          ConnectionPools.closeConnection(con);
        } catch (Throwable t) {
          t.printStackTrace();
          ConnectionPools.closeConnectionAndCatchExceptions(con);
        }

      }

      Connection con = null;
      try {
        con = ConnectionPools.getConnection();
        // notifyUsers is set to true above and never changed, so registration always runs.
        if (notifyUsers) {
          notifyAffectedClients (userItems, deviceNodeIDs, con);
        }
        ConnectionPools.closeConnection(con);
      } catch (Throwable t) {
        t.printStackTrace();
        ConnectionPools.closeConnectionAndCatchExceptions(con);
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * All user ids are registered in one call, but node ids one at a time as single-element arrays.
   * Both use the caller's connection, and nothing is committed here.
   */
  private static void notifyAffectedClients (IntVector userItems, IntVector nodeIDs, Connection con) {
    // add the affected user ids
    lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().addUserIDsNeedingUpdates(userItems.getArray(), con);
    int deviceNodeID = -1;
    // add the affected device node ids
    for (int i = 0; i < nodeIDs.size(); i++) {
      deviceNodeID = ((Integer)nodeIDs.elementAt(i)).intValue();
      lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().addNodeIDsNeedingUpdates(new int[] {deviceNodeID}, con);
    }
  }

  /**
   * Returns the nodeid of the device item, or -1 when no row matches or the query throws
   * SQLException.
   */
  private static int getNodeID (int deviceItemID, Connection con) {

    int id = -1;
    String sql = "select nodeid from deviceitem where deviceitemid = ?";
    try {
      PreparedStatement ps = con.prepareStatement(sql);
      ps.setInt(1, deviceItemID);
      ResultSet rs = ps.executeQuery();
      if (rs != null && rs.next()) {
        id = rs.getInt(1);
      }
    } catch (SQLException se) {
      se.printStackTrace();
    }
    return id;

  }

  /**
   * Returns the raw flags column of the node, or -1 when no row matches or the query fails;
   * callers compare it with VIRTUAL_NODE_TYPE by equality.
   */
  private static int getNodeType (int nodeID, Connection con) {

    int id = -1;
    String sql = "select flags from node where nodeid = ?";
    try {
      PreparedStatement ps = con.prepareStatement(sql);
      ps.setInt(1, nodeID);
      ResultSet rs = ps.executeQuery();
      if (rs != null && rs.next()) {
        id = rs.getInt(1);
      }
    } catch (SQLException se) {
      se.printStackTrace();
    }
    return id;

  }
  private static void deliveryEmail (UserItemBean userItem, MessageText messageText, int messageBatchID, String locale) {
    // The history row is written first so that its new id can be encrypted into the text's
    // tracking links; if the insert fails, -1 is what gets encrypted.
    long messageHistoryID = insertMessageHistory(System.currentTimeMillis(), userItem, messageText, messageBatchID);
    String message = messageText.getMessage();
    System.out.println("SENDING: " + message);
    message = doLinkReplacements(message, userItem, messageHistoryID);

    System.out.println("SENDING: message to user " + userItem.getUserItemID());

    // Send the email
    String from = messageText.getSenderEmail();

    String fromFirstname = null;
    String fromLastname = null;
    // A sender of the form "A,B,C" is split into first name A, last name B and address C. A sender
    // with no comma, or whose only comma is at index 0, is used as the address unchanged, with
    // null names.
    if (from.indexOf (',') > 0) {
      String [] fromInfo = getDetailedFromInfo (from);
      fromFirstname = fromInfo[0];
      fromLastname = fromInfo[1];
      from = fromInfo[2];
    }
    String to = userItem.getEmail();
    String subject = messageText.getSubject();
    System.out.println ("From first name: " + fromFirstname + " From lastname: " + fromLastname + " From address: " + from + " To: " + to + " Subject: " + subject);

    EmailSender emailInfo = new EmailSender (
        to,
        from,
        fromFirstname,
        fromLastname,
        subject,
        message,
        locale);

     // The mail goes out on another thread, so this method returns before sending finishes and
     // never sees a sending failure.
     emailInfo.sendOnSeparateThread();
  }

  /**
   * Same steps as deliveryEmail; only the choice of recipient address differs.
   */
  private static void deliveryVerificationEmail (UserItemBean userItem, MessageText messageText, int messageBatchID, String locale) {
    long messageHistoryID = insertMessageHistory(System.currentTimeMillis(), userItem, messageText, messageBatchID);
    String message = messageText.getMessage();
    message = doLinkReplacements(message, userItem, messageHistoryID);

    // Send the email
    String from = messageText.getSenderEmail();

    String fromFirstname = null;
    String fromLastname = null;
    if (from.indexOf (',') > 0) {
      String [] fromInfo = getDetailedFromInfo (from);
      fromFirstname = fromInfo[0];
      fromLastname = fromInfo[1];
      from = fromInfo[2];
    }
    // Send to the unverified address while the user's email is not yet verified
    String to = userItem.getEmail();
    // Both conditions must hold. Example: a status with bit 0x200 set and a non-empty unverified
    // address sends there; without that bit, the regular address is used even when an unverified
    // one exists.
    if (!StringFunctions.isEmpty (userItem.getUnverifiedEmail())) {
      if ( (userItem.getStatus() & 0x200) != 0) {
        to = userItem.getUnverifiedEmail();
      }
    }

    String subject = messageText.getSubject();
    System.out.println ("From first name: " + fromFirstname + " From lastname: " + fromLastname + " From address: " + from + " To: " + to + " Subject: " + subject);

    EmailSender emailInfo = new EmailSender (
        to,
        from,
        fromFirstname,
        fromLastname,
        subject,
        message,
        locale);

     emailInfo.sendOnSeparateThread();
  }

  /**
   * Splits on commas into three slots; fewer tokens leave the remaining slots null, and a fourth
   * token indexes past the array and throws ArrayIndexOutOfBoundsException. StringTokenizer merges
   * adjacent delimiters, so "A,,C" yields first name A, last name C and a null address.
   */
  private static String[] getDetailedFromInfo (String fromString) {
    String [] info = new String[3];
    StringTokenizer tokens = new StringTokenizer (fromString, ",");
    int i = 0;
    while (tokens.hasMoreTokens()) {
      info[i] = (String) tokens.nextElement();
      i++;
    }
    return info;
  }

  /* Informs ServerTransactionProcessor that some messages have been delivered to these
  * users such that we can check for next messages to send during the client's next heartbeat
  */

  private static void notifyUsersOfAlert (IntVector userItemIDVector) {
    // Null also means no users have been notified
    if (userItemIDVector == null) {
      return;
    }

    // Check on whether Vector has contents
    if (userItemIDVector.size() == 0) {
      return;
    }

    // Get rid of duplicates
    userItemIDVector = userItemIDVector.getUniqueSubset();

    // A null result from getUniqueSubset is handled like an empty vector.
    if (userItemIDVector == null) {
      return;
    }
    // Ok we have users then notify ServerTransactionProcessor so clients
    // get the news
    int[] userItemIDs = userItemIDVector.getArray();
    if (userItemIDs == null || userItemIDs.length == 0) {
      return;
    }
    // This overload passes no connection, unlike the calls in notifyAffectedClients.
    lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().addUserIDsNeedingUpdates(userItemIDs);
  }

  private static void deliveryAlert (UserItemBean userItem, MessageText messageText, int messageBatchID) {
    // The history row is written on its own connection and commits whether or not the note insert
    // below succeeds.
    long messageHistoryID = insertMessageHistory(System.currentTimeMillis(), userItem, messageText, messageBatchID);

    String message = messageText.getMessage();
    // The note gets the placeholder-replaced text; it is inserted with the fixed type codes shown
    // and an empty payload.
    message = doLinkReplacements(message, userItem, messageHistoryID);

    Connection con = null;

    try {
      con = ConnectionPools.getConnection();
      lorlelin.webTop.server.a.TransactionProcessor.insertNote(
        userItem.getUserItemID(),
        1000,
        2000,
        message,
        "",
        1000,
        con);
      con.commit();
      ConnectionPools.closeConnection(con);
    } catch (Exception e) {
      ConnectionPools.closeConnectionAndCatchExceptions(con);
    }
  }

  /**
   * Goes through every child grant of the set for one user, each on its own connection, so a
   * failing grant is printed and skipped without stopping the rest. daysToExpire -2 routes to
   * removeGrant; any other value creates the grant, and only when insertGrant reports success are
   * the note, delivery statistics and grant history row written and committed.
   */
  private static void deliveryGrant (UserItemBean userItem, lorlelin.beans.message.MessageSet messageSetBean, int messageBatchID) {
    try {
      lorlelin.daos.message.MessageGrantDAO dao = new lorlelin.daos.message.MessageGrantDAO();
      // notify all child users
      ListBean resultsBean = (ListBean)dao.getNamedQueryList("childMessageGrants", (Object)messageSetBean);
      lorlelin.beans.message.MessageGrant grantBean = null;
      String customMessage = null;
      String alertMessage = null;
      int deviceOwnerID = -1;
      String firstLastNames = "";
      String deviceName = null;

      Iterator iterator = resultsBean.iterator();
      while (iterator.hasNext()) {
        grantBean = (lorlelin.beans.message.MessageGrant) iterator.next();
        Connection con = null;
        try {
          con = ConnectionPools.getConnection();
          int nodeID = getNodeID (grantBean.getDeviceItemID(), con);
          int flags = getNodeType (nodeID, con);

          customMessage = grantBean.getNoteTexts();

          System.out.println ("***Message Grant ID: " + grantBean.getMessageGrantID());
          int daysToExpire = grantBean.getDaysToExpire();
          // Every value other than -2, including -1 and 0, creates the grant; the else-if below is
          // the exact complement and so always holds when reached.
          if (daysToExpire != -2) {
            if (lorlelin.webTop.server.a.TransactionProcessor.insertGrant(userItem.getUserItemID(), grantBean.getDeviceItemID(), grantBean.getPermissionCode(), con)) {
              if (flags != VIRTUAL_NODE_TYPE) {
                  deviceOwnerID = getDeviceOwnerID (grantBean.getDeviceItemID(), con);
                  firstLastNames = lorlelin.webTop.server.UserItemQueries.getFirstName(deviceOwnerID) +
                              " " + lorlelin.webTop.server.UserItemQueries.getLastName(deviceOwnerID);

                  // The template is always read in English, whatever the user's locale. The
                  // personal message is inserted first, so the later person and device
                  // replacements also act on its text.
                  String standardNoteTexts = lorlelin.webTop.server.utilities.StringTable.getString(lorlelin.webTop.server.utilities.StringTable.PERMISSION_ADDED_MESSAGE_PERSONAL, Locale.ENGLISH);
                  alertMessage = StringFunctions.replaceAll(standardNoteTexts, "%%PERSONAL MESSAGE%%", customMessage);
                  alertMessage = StringFunctions.replaceAll(alertMessage, "%%PERSON%%", firstLastNames);
                  deviceName = getDeviceName (grantBean.getDeviceItemID(), con);
                  alertMessage = StringFunctions.replaceAll(alertMessage, "%%DEVICE%%", deviceName);
                  String xmlStr = "";
                  // The payload carries the device id, the grant item id just created (looked up
                  // by user and device) and the device name.
                  xmlStr = SimpleXML.setInt(xmlStr, "deviceID", grantBean.getDeviceItemID(), null);
                  xmlStr = SimpleXML.setInt(xmlStr, "grantID", getGrantItemID(userItem.getUserItemID(), grantBean.getDeviceItemID(), con), null);
                  xmlStr = SimpleXML.setString(xmlStr, "deviceName", deviceName, null);
                  System.out.println ("Creating note, xmlStr = " + HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(xmlStr));
                  lorlelin.webTop.server.a.TransactionProcessor.insertNote(userItem.getUserItemID(), 100, 2000, alertMessage.toString(), xmlStr, 1000, con);
              }

              // do this last
              lorlelin.webTop.server.backend.DeliveryStatistics.updateUserDelivery("CAMERA_SHARE", userItem.getUserItemID(), grantBean.getMessageGrantID(), 1, con);
              // Writes a grant-style history row carrying the set id from the grant bean; it
              // commits on its own connection, separately from the commit below.
              insertMessageHistory(System.currentTimeMillis(), userItem.getUserItemID(), grantBean.getMessageSet().getMessageSetID(), grantBean.getMessageGrantID(), messageBatchID);
              // Commits the grant, note and delivery statistics together on this connection; an
              // exception before this line skips the commit and goes to the catch, which closes
              // the connection.
              con.commit();
            }
          } else if (daysToExpire == -2) {
            // The flags test gives removeGrant its virtual-node decision; -1 is passed as the user
            // delivery id.
            removeGrant (-1, userItem.getUserItemID(), flags == VIRTUAL_NODE_TYPE, grantBean, con, messageBatchID);
          }

          ConnectionPools.closeConnection(con);
        } catch (Throwable t) {
          t.printStackTrace();
          ConnectionPools.closeConnectionAndCatchExceptions(con);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the grant item for the user and device pair from the first matching row, or -1 when
   * none exists or the query fails.
   */
  public static int getGrantItemID (int userItemID, int deviceItemID, Connection con) {
      int grantItemID = -1;
      String sql = "select grantitemid from grantitem where useritemid = ? and deviceitemid = ?";
      try {

        PreparedStatement ps = con.prepareStatement(sql);
        ps.setInt(1, userItemID);
        ps.setInt(2, deviceItemID);
        ResultSet rs = ps.executeQuery();
        if (rs != null && rs.next()) {
          grantItemID = rs.getInt(1);
        }
      } catch (SQLException se) {
        se.printStackTrace();
      }
      return grantItemID;
  }

  /**
   * Joins the device item to its node to read the node's owner; -1 when no row matches or the
   * query fails.
   */
  public static int getDeviceOwnerID (int deviceItemID, Connection con) {
      int ownerID = -1;
      String sql = "select n.ownerid from deviceitem d, node n where d.nodeid = n.nodeid and d.deviceitemid = ?";
      try {

        PreparedStatement ps = con.prepareStatement(sql);
        ps.setInt(1, deviceItemID);
        ResultSet rs = ps.executeQuery();
        if (rs != null && rs.next()) {
          ownerID = rs.getInt(1);
        }
      } catch (SQLException se) {
        se.printStackTrace();
      }
      return ownerID;
  }

  /**
   * Returns an empty string when no row matches or the query fails.
   */
  public static String getDeviceName (int deviceItemID, Connection con) {
      String deviceName = "";
      String sql = "select name from deviceitem where deviceitemid = ?";
      try {

        PreparedStatement ps = con.prepareStatement(sql);
        ps.setInt(1, deviceItemID);
        ResultSet rs = ps.executeQuery();
        if (rs != null && rs.next()) {
          deviceName = rs.getString(1);
        }
      } catch (SQLException se) {
        se.printStackTrace();
      }
      return deviceName;
  }

  /**
   * Computes every value up front and then replaces each tag, so the database lookups (device ids,
   * password, verification links) run on every call whether or not the text contains the tag. The
   * user item id is encrypted as an int and the history id as a long before hex encoding.
   */
  private static String doLinkReplacements (String message, UserItemBean userItem, long messageHistoryID) {

    int userItemID = userItem.getUserItemID();
    String allianceID = userItem.getAllianceID();
    int remoteDesktopDeviceID = getDeviceID (userItemID, 10);
    String hashedUserItemID = PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt (userItemID));
    String hshedMessageHistoryID = PropertyFile.getHexStringFromData(PropertyFile.desEncryptLong (messageHistoryID));
    // A null temporary password code gives an empty replacement, so the tag simply disappears from
    // the text.
    String hashedTempPassword = userItem.getTempPswdCode() == null ? "" : PropertyFile.getHexStringFromData(PropertyFile.desEncryptString (userItem.getTempPswdCode()));

    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_HASHED_USER_ITEM_ID, hashedUserItemID);
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_HASHED_MESSAGE_HISTORY_ID, hshedMessageHistoryID);
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_FIRSTNAME, userItem.getFirstName());
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_LASTNAME, userItem.getLastName());
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_USERNAME, userItem.getUsername());
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_PASSWORD, lorlelin.webTop.server.UserItemQueries.getPassword(userItemID));
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_DAYSBEFORE_TRIAL_EXPIRE, getDaysBeforeTrialExpire (userItem.getSignupDate(), new UserStatus (userItem.getStatus()), userItemID, true));
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_DAYSBEFORE_TRIAL_EXPIRE2, getDaysBeforeTrialExpire (userItem.getSignupDate(), new UserStatus (userItem.getStatus()), userItemID, false));
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_VERIFICATION_LINK, lorlelin.webTop.server.verificationSystem.EmailVerification.getEmailVerificationLink (userItem));
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_OPTOUT_LINK, lorlelin.webTop.server.verificationSystem.EmailVerification.getPririTiaOptOutLink (userItem));
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_ALLIANCEID, allianceID);
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_REMOTE_DESKTOP, String.valueOf(remoteDesktopDeviceID));
    // The webcam tag gets the newest device of type 12, with no name filter.
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_WEBCAM, String.valueOf(getDeviceID (userItemID, 12)));
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_MY_DOCUMNET, String.valueOf(getDeviceID (userItemID, 11, MY_DOCUMENTS)));
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_WEBCAM_LINK, getWebcamLink (userItemID, hashedUserItemID, hshedMessageHistoryID, allianceID));
    message = StringFunctions.replaceAll(message, PLACEHOLDER_FOR_HASH_TEMP_PASSWORD, hashedTempPassword);

    return message;
  }

  /*
  * Returns last device of given deviceType. If no device of given deviceType is found, then
  * return -1
  */
  public static int getDeviceID (int userITemID, int deviceType) {
    return getDeviceID (userITemID, deviceType, null);
  }

  /**
   * First looks for the user's newest device of the type on a node whose flags have bit 2 set and,
   * when a name is given, with that exact name; if that finds nothing, it repeats the search
   * without the flag and name conditions. Example: devices 7 and 9 of the type, with only 7 on a
   * flagged node, returns 7; with no flagged node, 9. Returns -1 when both searches are empty or
   * anything throws.
   */
  public static int getDeviceID (int userITemID, int deviceType, String name) {
    int deviceID = -1;

    StringBuffer sqlWithouName = new StringBuffer ("select d.deviceitemid from deviceitem d, node n where n.nodeid=d.nodeid and n.ownerid=? and d.devicetype=? ");

    StringBuffer sql = new StringBuffer ("select d.deviceitemid from deviceitem d, node n where n.nodeid=d.nodeid and n.ownerid=? and d.devicetype=? and n.flags&2 != 0 ");
    if (!StringFunctions.isEmpty(name)) {
      sql = sql.append("and d.name = ? ");
    }
    sql = sql.append("order by d.deviceitemid desc");
    sqlWithouName = sqlWithouName.append("order by d.deviceitemid desc");

    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      con = ConnectionPools.getConnection();
      ps = con.prepareStatement(sql.toString());
      ps.setInt(1, userITemID);
      ps.setInt(2, deviceType);
      // The name parameter is bound only when the name clause was appended above, keeping
      // placeholder count and bindings aligned.
      if (!StringFunctions.isEmpty(name)) {
        ps.setString(3, name);
      }
      System.out.println ("***get my documents device id sql: " + sql);
      rs = ps.executeQuery();
      if (rs != null && rs.next()) {
        deviceID = rs.getInt(1);
      } else {
        // if nothing is found, try again without the node flags and name conditions
        ps = con.prepareStatement(sqlWithouName.toString());
        ps.setInt(1, userITemID);
        ps.setInt(2, deviceType);
        rs = ps.executeQuery();
        if (rs != null && rs.next()) {
          deviceID = rs.getInt(1);
        }
      }

      // After the fallback query, only the second statement and result set are passed here for
      // closing.
      ConnectionPools.closeAndCatch(rs, ps, con);
    } catch (Throwable t) {
      t.printStackTrace();
      ConnectionPools.closeConnectionAndCatchExceptions(con);
    }
    return deviceID;
  }

  /**
   * Builds an HTML anchor to the ClickTracking path carrying the hashed ids, the alliance id and
   * marketing URL id 12, with localized link text. Returns an empty string when the user has no
   * device of type 12 or anything throws.
   */
  public static String getWebcamLink (int userItemID, String HUIID, String HMHID, String ALLIANCEID) {
      String retVal = "";
      try {
        String locale = lorlelin.webTop.server.UserItemQueries.getLocale(userItemID);
        String webcam = null;
        // A locale such as "en_US" is split into language "en" and country "US" from index 3; a
        // two-letter locale becomes a language-only Locale.
        if (locale.length() > 2) {
          webcam = lorlelin.webTop.server.utilities.StringTable.getString(WEBCAM, new Locale (locale.substring(0, 2), locale.substring(3), ""));
        } else {
          webcam = lorlelin.webTop.server.utilities.StringTable.getString(WEBCAM, new Locale (locale));
        }
        int webcamDeviceID = getDeviceID (userItemID, 12);

        String serverUrl = lorlelin.summit.util.ServerConfig.getServerURL();
        // The two backend host prefixes are rewritten to their public front-end hosts; any other
        // server URL is used unchanged, and the path is appended directly, so it is expected to
        // end with a slash.
        if (serverUrl.startsWith ("https://stagingbackend")) {
          serverUrl = "https://staging.app.example/";
        } else if (serverUrl.startsWith ("https://backend")) {
          serverUrl = "https://app.example/";
        }

        if (webcamDeviceID > 0) {
          retVal = "<a href=\"" + serverUrl +"message/ClickTracking?" +
            KEY_HASHED_USER_ITEM_ID + "=" + HUIID + "&" +
            KEY_HASHED_MESSAGE_HISTORY_ID + "=" + HMHID + "&" +
            KEY_ALLIANCE_ID + "=" + ALLIANCEID + "&" +
            KEY_MARKETING_URL_ID + "=" + "12" + "\">" + webcam + "</a>";
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
      return retVal;
  }


/**
 * utility function for facilitating display of days before trial expiry in messages
 * @param showDay If true the number is followed by "days" or "day", otherwise only the number is returned
 * @return days left before the trial expires
 */
public static String getDaysBeforeTrialExpire (long signupDate, UserStatus status, int userItemID, boolean showDay) {
  String retString = null;
  long trialExpireTime = lorlelin.webTop.server.billingSystem.b.getTrialExpireTime(signupDate, status, userItemID);
  // Long division truncates toward zero. Example: 2.9 days left gives 2 and "2 days", 1.5 days
  // gives "1 day", half a day gives "0 day", and 1.5 days past expiry gives -1, shown as "-1 day".
  int days = (int) ( (trialExpireTime - System.currentTimeMillis()) / 86400000L);
  System.out.println ("***useritemid: " + userItemID + " days before trial expires: " + days);
  if (showDay) {
    if (days > 1) {
      retString = days + " days";
    } else {
      retString = days + " day";
    }
  } else {
    retString = String.valueOf(days);
  }
  return retString;
}

  /**
  * Inserts record in messageHistory database table to mark that the given message text was sent
  * to the given UserItem. If an exception is thrown then -1 is returned
  */
  public static long insertMessageHistory (long sendTime, UserItemBean userItem, MessageText messageText, int messageBatchID) {
    // The member and set come from the text bean's own chain, so the three ids stored always
    // belong together.
    MessageMember messageMember = messageText.getMessageMember();
    lorlelin.beans.message.MessageSet messageSet = messageMember.getMessageSet();

    String statementString = "insert into messageHistory(messageTextID, messageMemberID, messageSetID, " +
      "timestampSent, userItemID, messageBatchID) " +
      "values (?, ?, ?, ?, ?, ?)";

    Connection con = null;
    PreparedStatement ps = null;
    try {
      con = ConnectionPools.getConnection();
      ps = con.prepareStatement(statementString);

      ps.setInt(1, messageText.getMessageTextID());
      ps.setInt(2, messageMember.getMessageMemberID());
      ps.setInt(3, messageSet.getMessageSetID());
      ps.setLong(4, sendTime);
      ps.setInt(5, userItem.getUserItemID());
      ps.setInt(6, messageBatchID);
      ps.execute();
      ps.close();
      ps = null;

      // Get the last autogenerated message history id
      String queryStr = "select last_insert_id()";
      // last_insert_id() is per connection in MySQL, so it must run on the connection that
      // performed the insert and before that connection is released.
      long messageHistoryID = CommonDBMethods.getLong(queryStr, con);
      con.commit();
      ConnectionPools.closeConnection(con);
      con = null;
      return messageHistoryID;
    } catch (Throwable t) {
      // Any failure returns -1 without printing the error, unlike the grant overload below.
      ConnectionPools.closeAndCatch(ps, con);
    }
    return -1;
  }

  /**
  * Inserts record in messageHistory database table to mark that the given message grant was sent
  * to the given UserItem. If an exception is thrown then -1 is returned
  */
  public static long insertMessageHistory (long sendTime, int userItemID, int messageSetID, int messageGrantID, int messageBatchID) {
    // Grant rows leave the text and member id columns unset and store the grant id instead.
    String statementString = "insert into messageHistory(messageGrantID, messageSetID, " +
      "timestampSent, userItemID, messageBatchID) " +
      "values (?, ?, ?, ?, ?)";

    Connection con = null;
    PreparedStatement ps = null;
    try {
      con = ConnectionPools.getConnection();
      ps = con.prepareStatement(statementString);

      ps.setInt(1, messageGrantID);
      ps.setInt(2, messageSetID);
      ps.setLong(3, sendTime);
      ps.setInt(4, userItemID);
      ps.setInt(5, messageBatchID);
      ps.execute();
      ps.close();
      ps = null;

      // Get the last autogenerated message history id
      String queryStr = "select last_insert_id()";
      long messageHistoryID = CommonDBMethods.getLong(queryStr, con);
      con.commit();
      ConnectionPools.closeConnection(con);
      con = null;
      return messageHistoryID;
    } catch (Throwable e) {
      e.printStackTrace();
      ConnectionPools.closeAndCatch(ps, con);
    }
    return -1;
  }

  /**
  * Records a click or an image view for the message history given in the request
  */
  public static void updateMessageHistory (HttpServletRequest request) {
    try {
      // Get messageHistoryID, and update dateClicked field in messageHistory
      // table
      long messageHistoryID = getMessageHistoryID(request);

      // If messageHistoryID wasn't send, then therefore no need to
      // record clicks
      if (messageHistoryID == -1L) {
        return;
      }

      // A missing parameter records nothing. Any other value that is not a number makes
      // getMarketingURLID throw NumberFormatException, which the outer catch prints.
      String parameter = request.getParameter(KEY_MARKETING_URL_ID);
      // marketing ids 5, 6 and 13 are image views, all others are clicks
      if (!StringFunctions.isEmpty(parameter) && (parameter.equals("5") || parameter.equals("6") || parameter.equals("13"))) {
        setMessageHistoryImageDownloadInfo(messageHistoryID, System.currentTimeMillis());
      } else if (!StringFunctions.isEmpty(parameter)) {
        int marketingURLID = getMarketingURLID(request);
        System.out.println ("***updateMessageHistory() messageHistoryID: " + messageHistoryID + " marketingURLID");
        setMessageHistoryClickInfo(messageHistoryID, System.currentTimeMillis(), marketingURLID);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Unless the source is empty or one of the literal sources CLIENT and WEB_PRICING, it is decoded
   * from hex and DES-decrypted as an int history id, and that row's timestamppaid is set to now. A
   * missing row updates zero rows; any failure is printed and ignored.
   */
  public static void updateMessageHistoryTimePaid (String buyLinkSource) {
      int messageHistoryID = -1;
      System.out.println ("***buyLinkSource: " + buyLinkSource);
      if (!StringFunctions.isEmpty(buyLinkSource) && !buyLinkSource.equals("CLIENT") && !buyLinkSource.equals("WEB_PRICING")) {
        byte [] data =PropertyFile.getDataFromHexString(buyLinkSource);
        messageHistoryID = PropertyFile.desDecryptInt(data);
        Connection connection = null;
        PreparedStatement psSelect = null;
        String sql = null;
        try {
          connection = ConnectionPools.getConnection();
          sql = "update messagehistory set timestamppaid=? where messagehistoryid = ? ";
          psSelect = connection.prepareStatement (sql);
          psSelect.setLong(1, System.currentTimeMillis());
          psSelect.setInt(2, messageHistoryID);
          System.out.println ("***sql: " + psSelect.toString());
          int rowsUpdated = psSelect.executeUpdate();
          System.out.println ("***rowsUpdated: " + rowsUpdated);
          connection.commit();
          psSelect.close();
          ConnectionPools.closeConnection (connection);
        } catch (Throwable t) {
          t.printStackTrace();
          ConnectionPools.closeAndCatch (psSelect, connection);
        }
      }
  }

  /**
   * Returns -1 when the parameter is absent; decryption errors propagate to the caller.
   */
  public static long getUserItemID(HttpServletRequest request) throws Exception {
    // the user item id arrives DES-encrypted and hex-encoded
    String enc_userItemID = request.getParameter(KEY_HASHED_USER_ITEM_ID);

    if (enc_userItemID == null) return -1;

    return PropertyFile.desDecryptLong(PropertyFile.getDataFromHexString(enc_userItemID));
  }

  public static long getMessageHistoryID(HttpServletRequest request) throws Exception {
    // the message history id arrives DES-encrypted and hex-encoded
    String enc_msgHistoryID = request.getParameter(KEY_HASHED_MESSAGE_HISTORY_ID);

    if (enc_msgHistoryID == null) return -1;

    return PropertyFile.desDecryptLong(PropertyFile.getDataFromHexString(enc_msgHistoryID));
  }

  private static int getMarketingURLID(HttpServletRequest request) throws Exception {
    // A missing or non-numeric parameter makes Integer.parseInt throw NumberFormatException.
    return Integer.parseInt(request.getParameter(KEY_MARKETING_URL_ID));
  }

  /**
  * Updates messageHistory table with the time clicked and the marketingURLID that was used.
  */
  public static void setMessageHistoryClickInfo (long messageHistoryID, long timestampClicked, int marketingURLID) {
    // Parameters bind in placeholder order; the cast of the history id to int keeps only its low
    // 32 bits.
    String sql = "update messageHistory set marketingURLID=?, timestampClicked=? where messageHistoryID=?";
    PreparedStatements.executeStatement(sql, marketingURLID, timestampClicked, (int)messageHistoryID);
    System.out.println ("***updateMessageHistory() sqlStr: " + sql);
  }

  /**
  * Updates messageHistory table with image download time, the only user interaction possible for static message content obviously,
  * but may also be the only interaction supported in rich HTML based emails.
  */
  public static void setMessageHistoryImageDownloadInfo (long messageHistoryID, long timestampImgViewed) {
    String sql = "update messageHistory set timestampImgViewed=? where messageHistoryID=?";
    PreparedStatements.executeStatement(sql, timestampImgViewed, (int)messageHistoryID);
    System.out.println ("***updateMessageHistory() sqlStr: " + sql);
  }

  public static void setMessageHistoryPaymentInfo (long messageHistoryID, long timestampPaid, int productID) {
    // Same pattern as the click update: product id, then paid time, then the history id narrowed
    // to int.
    PreparedStatements.executeStatement("update messageHistory set productidpaid=?, timestamppaid=? where messageHistoryID=?", productID, timestampPaid, (int) messageHistoryID);
  }

  /**
   * Epoch milliseconds of the next scheduled run, set and advanced by repeatDeliveryLoop; -1 until
   * the loop first computes it.
   */
  private static long startTime = -1;

  /**
  * Gets the next time the delivery loop will start
  */
  public static long getNextDeliveryStartTime() {
    return startTime;
  }

  /**
   * Durations under an hour are shown in minutes, others in hours, as floats. Example: 5,400,000
   * ms gives "1.5 hours" and 1,800,000 ms gives "30.0 minutes".
   */
  public static String getFormattedDuration(long durationMillis) {
    final int HOUR = 1000 * 60 * 60;
    final int MINUTE = 1000 * 60;
    if (durationMillis < HOUR) {
      return ((float) durationMillis / MINUTE) + " minutes";
    } else {
      return ((float) durationMillis / HOUR) + " hours";
    }
  }
  public static String getFormattedNextDeliveryStartTime() {
    // Uses the default locale's date and time formats; before the loop has started, startTime is
    // -1, one millisecond before the epoch.
    Date date = new Date(startTime);
    return DateFormat.getDateInstance().format(date) + " at " +
      DateFormat.getTimeInstance().format(date);
  }
  public static boolean isDeliveryLoopRunning() {
    // Only the delivery thread itself sets and clears this flag.
    return isRunning;
  }

  /**
   * Computed once at class load from the default DateFormat's time zone and used for the daily
   * schedule.
   */
  public static final String timeZone = DateFormat.getDateInstance().getTimeZone().getID();

  /**
   * Settings are read once when the loop starts, so changes take effect only after a restart.
   * Example: now 03:15 with the default schedule 02:00; today's 02:00 has passed, so the run moves
   * to tomorrow 02:00 and the thread sleeps 22 hours 45 minutes.
   */
  private static void repeatDeliveryLoop() {
    final long currentTimeMillis = System.currentTimeMillis();
    final int year = SimpleDateFunctions.getField (currentTimeMillis, timeZone, Calendar.YEAR);
    final int month = SimpleDateFunctions.getField (currentTimeMillis, timeZone, Calendar.MONTH);
    final int day = SimpleDateFunctions.getField (currentTimeMillis, timeZone, Calendar.DAY_OF_MONTH);

    DatabaseProperties quartzSettings = new DatabaseProperties();
    final int scheduleHour = Integer.parseInt(quartzSettings.getStringValue("MESSAGE_SCHEDULE_HOUR", "2"));
    final int scheduleMinute = Integer.parseInt(quartzSettings.getStringValue("MESSAGE_SCHEDULE_MINUTE", "0"));
    // Each switch is on only when the stored value is exactly "1"; a missing setting defaults to
    // on.
    final boolean runETL = "1".equals(quartzSettings.getStringValue("RUN_ETL", "1"));
    final boolean doGrantTermination = "1".equals(quartzSettings.getStringValue("DO_GRANT_TERMINATION", "1"));
    final boolean checkBillingStatus = "1".equals(quartzSettings.getStringValue("CHECK_BILLING_STATUS", "1"));

    System.out.println ("***scheduleHour: " + scheduleHour + " scheduleMinute: " + scheduleMinute + " runETL: " + runETL);
    startTime = SimpleDateFunctions.
      getTimeInMilliSeconds(timeZone, year, month, day, scheduleHour, scheduleMinute, 0);
    if (startTime < currentTimeMillis) {
      startTime += 86400000L;
    }

    long sleepTime = startTime - currentTimeMillis;

    System.out.println("Next start time: " + getFormattedNextDeliveryStartTime());
    System.out.println("Sleeping for " + getFormattedDuration(sleepTime));
    ThreadUtil.snore(sleepTime);

    // doExit is checked only after a sleep returns, so a stop request ends the loop between runs,
    // never in the middle of one.
    if (doExit) {
      return;
    }

    while(true) {

      try {
        System.out.println ("Doing Work");

        if (checkBillingStatus) {
          JVMMemoryLogger.logMemoryStats("Before Billing Status Check");
          BillingStatusManager.main(null);
          JVMMemoryLogger.logMemoryStats("After Billing Status Check");
        }

        JVMMemoryLogger.logMemoryStats("Before Do Message Deliveries Check");
        doDelivery();
        JVMMemoryLogger.logMemoryStats("After Do Message Deliveries Check");

        // Runs every day without a setting to turn it off, right after delivery, removing alert
        // notes older than 30 days.
        removeAgingAdvertisementAlerts(30);

        if (doGrantTermination) {
          JVMMemoryLogger.logMemoryStats("Before Do Grant Termination Check");
          doGrantsTermination();
          JVMMemoryLogger.logMemoryStats("After Do Grant Termination Check");
        }

        if (runETL) {
          JVMMemoryLogger.logMemoryStats("Before Run ETL Check");
          runETLOnSeparateThread();
          JVMMemoryLogger.logMemoryStats("After Run ETL Check");
        }

        // The next start is the previous target plus one day, not now plus one day, so runs keep
        // the same clock time however long the work took.
        startTime += 86400000L;
        sleepTime = startTime - System.currentTimeMillis();
        System.out.println("Sleeping for " + (sleepTime / 3600000f) + " hours");
        ThreadUtil.snore(sleepTime);

        if (doExit) {
          return;
        }
      }
      catch (Throwable t) {
        // A failure skips the remaining steps for that day; the schedule still moves on by one
        // day.
        t.printStackTrace();
        startTime += 86400000L;
        sleepTime = startTime - System.currentTimeMillis();
        System.out.println("Sleeping for " + (sleepTime / 3600000f) + " hours");
        ThreadUtil.snore(sleepTime);
      }
    }
  }

  /**
   * Each run starts a new ETL thread that is never joined, so the loop goes back to sleep without
   * waiting for the ETL.
   */
  private static void runETLOnSeparateThread() {
    // Runs the ETL without blocking the delivery loop
    new Thread("MessageManager:ETL") {
      public void run() {
        FastMarkETL.runVirtualUserItemETL();
      }
    }.start();
  }

  /**
   * One batch id covers the whole run. For each enabled scheduled delivery of each set, the set's
   * date values are advanced and saved, the matching users are paged, and each page is filtered by
   * the delivery's day type before delivery. Day type 4 sends whole pages on the matching day,
   * types 5 to 10 send nothing here, and every other type filters through
   * UserItemBean.filterByScheduledDelivery.
   */
  private static void doDelivery() throws Exception {
    int messageBatchID = getMessageBatchID();
    System.out.println ("***doDelivery() messageBatchID: " + messageBatchID);
    // get all the message sets
    // for each message set, get its scheduled deliveries
    // for each scheduled delivery, query the matching user beans
    // for each of these user beans, filter them using the delivery
    // for each of these filtered user beans, deliver each message text

    MessageSetDAO dao = new MessageSetDAO();
    ListBean messageSetResults = (ListBean) dao.getNamedQueryList("allMessageSets", null);

    for (Iterator it = messageSetResults.iterator(); it.hasNext(); ) {
      lorlelin.beans.message.MessageSet messageSet = (lorlelin.beans.message.MessageSet) it.next();
      Set deliveries = messageSet.getMessageScheduledDeliverys();
      // Sets without any scheduled deliveries are skipped.
      if (deliveries == null) {
        continue;
      }
      String userWhereClause = null;
      String userWhereClause2 = null;
      String tmpStartDate = null;
      for (Iterator iter = deliveries.iterator(); iter.hasNext(); ) {
        MessageScheduledDelivery delivery = (MessageScheduledDelivery) iter.next();
        System.out.println ("  Delivery for message set '" + messageSet.getName() + "' with scheduled delivery of " +
          delivery.getRelativeDays() + " days");

        if (!delivery.isEnabled()) {
          System.out.println ("  Ignoring disabled scheduled delivery");
          continue;
        }

        userWhereClause = messageSet.getUserWhereClause();
        userWhereClause2 = messageSet.getUserWhereClause2();
        // if whereclause contains variables, do variable increment now
        userWhereClause = MessageManager.processDateParamIncrement(messageSet.getMessageSetID(), userWhereClause, 1, true);

        UserQueryList userQueryList = null;
        userQueryList = new UserQueryList(userWhereClause, userWhereClause2);

        // An empty result skips to the next delivery without opening the paging loop.
        if (userQueryList.getIsResultSetEmpty()) {
          userQueryList = null;
          continue;
        }
        System.out.println ("-------------------------------------------------------------");
        System.out.println ("Message set '" + messageSet.getName() + "' for " + userQueryList.getUserCount() + " users");
        List userItemBeanList;

        // Chunk through beans so we don't need to fit all behind memory
        boolean isVerificationEmail = false;
        // getUsers returns null when the result set is used up, which ends paging for this
        // delivery.
        while ( (userItemBeanList = userQueryList.getUsers(MAX_NUM_USERS_FETCHED)) != null) {
          List filteredBeans = null;

          if (delivery.getDayType() == 4) {

            tmpStartDate = delivery.getStartDate();
            // If the startDate is not set then set it as current date and replace "deliveryTime" with this value
            boolean isTimeEqual = false;
            if (StringFunctions.isEmpty(tmpStartDate)) {
              delivery.setStartDate(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis()));

              // first time created start date and update in db
              delivery.updateStartDate();
              // now this delivery time should be set to current time
              isTimeEqual = true;
            } else {// start date exists
              long diffTime = System.currentTimeMillis() - getStartDateInMilliSeconds(tmpStartDate);

              int startDateDays = delivery.getRelativeDays();

              // Example: a start date 3.5 days ago gives 3 whole days, so the page is delivered
              // only when relativeDays is 3.
              if (diffTime / 86400000L == startDateDays) {
                isTimeEqual = true;
              }

            }
            if (isTimeEqual) {
              // deliver to all users, because the query has selected only candidate users
              filteredBeans = userItemBeanList;
            }
          } else if (delivery.getDayType() == 5 ||
                    delivery.getDayType() == 6 ||
                    delivery.getDayType() == 7 ||
                    delivery.getDayType() == 8 ||
                    delivery.getDayType() == 9 ||
                    delivery.getDayType() == 10) {

            // Day types 5 to 10 leave filteredBeans null, so every page is skipped below and these
            // deliveries never send from this loop.
            filteredBeans = null;
            if (delivery.getDayType() == 9) {
              isVerificationEmail = true;
            }
          } else {
            filteredBeans = UserItemBean.filterByScheduledDelivery(userItemBeanList,
                                                                delivery,
                                                                System.currentTimeMillis());
          }
          if (filteredBeans == null) {
            System.out.println ("  No filtered users");
            // Skips only this page; the next page is still fetched.
            continue;
          }

          deliveryMessageSet(filteredBeans, messageSet, messageBatchID, isVerificationEmail);
         } // end while loop retrieving all user from userquerylist obect
        userQueryList.close();
      }
     } // end message set
  }

  /**
  * Returns the given string as milliseconds
  * @param startdate String in format yyyy-mm-dd hh:mm:ss
   */
  public static long getStartDateInMilliSeconds(String startdate){
    // Reads fixed positions of a "yyyy-MM-dd HH:mm:ss" string in PST, with the month made 0-based:
    // "07" becomes 6. An empty or null string returns 0; shorter strings throw
    // StringIndexOutOfBoundsException, and any text after the seconds, such as a fraction, makes
    // parseInt throw.
    long timeStampInMilliseconds = 0;

  if (!StringFunctions.isEmpty(startdate)) {
    timeStampInMilliseconds = SimpleDateFunctions.getTimeInMilliSeconds("PST", Integer.parseInt(startdate.substring(  0, 4)), // year
                                                                                                Integer.parseInt(startdate.substring(  5, 7)) - 1, // month, 0-based
                                                                                                Integer.parseInt(startdate.substring( 8, 10)), // day of month
                                                                                                Integer.parseInt(startdate.substring(11, 13)), // hour
                                                                                                Integer.parseInt(startdate.substring(14, 16)), // minute
                                                                                                Integer.parseInt(startdate.substring(17))); // second
  }

  return timeStampInMilliseconds;
  }


    /*
    * Increases timestamp values in where clauses on a per-day basis.
    * A value written as "#value@" (and optionally a second one as "^value!") is increased
    * by the given number of days; the delimiters are removed from the returned where clause
    * and, if requested, the increased where clause with its delimiters is stored in the
    * database table messageset
    * @param messageSetID The message set whose where clause is updated in the database
    * @param whereClause The whereClause to be evaluated
    * returns a modified version of the user where clause parameter with new variable values
     */
    public static String processDateParamIncrement (int messageSetID, String whereClause, int dayIncrement, boolean updateDb) {
      // Example: "t > #1000@" with dayIncrement 1 returns "t > 86401000" and, when updateDb is
      // true, stores "t > #86401000@", so the next call advances from the new value. A null
      // whereClause throws NullPointerException here.
      StringBuffer tmpBuff = new StringBuffer(whereClause);

      System.out.println ("***processDateParamIncrement: " + whereClause);

      // Both delimiters must appear after position 0, and only the first pair is processed; a
      // clause without them is returned unchanged and nothing is saved.
      if (whereClause.indexOf("#") > 0 && whereClause.indexOf("@") > 0) {
        System.out.println ("***processDateParamIncrement has increment characters ");
        int startIndex = tmpBuff.indexOf("#");
        int endIndex = tmpBuff.indexOf("@");
        long epochMilliSeconds = Long.parseLong(tmpBuff.substring(startIndex+1, endIndex));
        epochMilliSeconds += ((dayIncrement*86400000L));

        tmpBuff = tmpBuff.replace(startIndex, (endIndex+1), String.valueOf(epochMilliSeconds));
        System.out.println("***tmpStr: " + tmpBuff);
        // create another buffer which is written into the db and keeps the delimiters, so that
        // the next increment starts from the value already present in the db
        StringBuffer actualWhereClauseBuff = new StringBuffer(whereClause).replace(startIndex+1, endIndex, String.valueOf(epochMilliSeconds));

        // Example: "a > #1000@ and a < ^5000!" returns "a > 86401000 and a < 86405000", and the
        // stored clause keeps both pairs of delimiters around the new values.
        if (tmpBuff.indexOf("^") > 0 && tmpBuff.indexOf("!") > 0) {
          startIndex = tmpBuff.indexOf("^");
          endIndex = tmpBuff.indexOf("!");
          epochMilliSeconds = Long.parseLong(tmpBuff.substring(startIndex+1, endIndex));
          epochMilliSeconds += ((dayIncrement*86400000L));

          tmpBuff = tmpBuff.replace(startIndex, (endIndex+1), String.valueOf(epochMilliSeconds));
          System.out.println("***tmpStr after 2nd replacement: " + tmpBuff);
          // the stored where clause still has its delimiters, so its positions differ
          int dbStartIndex = actualWhereClauseBuff.indexOf("^");
          int dbEndIndex = actualWhereClauseBuff.indexOf("!");
          actualWhereClauseBuff = actualWhereClauseBuff.replace(dbStartIndex+1, dbEndIndex, String.valueOf(epochMilliSeconds));
        }

        if (updateDb) {
          // Reassigned only so the log line below shows the stored text.
          whereClause = actualWhereClauseBuff.toString();
          Connection con = null;
          PreparedStatement ps = null;
          try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement("update messageset set userwhereclause = ? where messagesetid = ?");
            ps.setString(1, actualWhereClauseBuff.toString());
            ps.setInt(2, messageSetID);

            ps.executeUpdate();
            con.commit();
            ps.close();
            ConnectionPools.closeConnection(con);
            ps = null;
          } catch (Throwable t) {
            t.printStackTrace();
            ConnectionPools.closeAndCatch(ps, con);
          }
          System.out.println("***processDateParamIncrement update db for date increment after replacement actual whereclause: " + tmpBuff.toString() + " whereclause in db: " + actualWhereClauseBuff.toString());
        }
        System.out.println("***processDateParamIncrement after replacement actual whereclause: " + tmpBuff.toString() + " whereclause in db: " + whereClause);
      }
      return tmpBuff.toString();
    }

    /**
    * Goes through all active user deliveries and revokes the grants that have expired,
    * then notifies the affected clients
    */
    public static void doGrantsTermination() throws Exception {
        // For each active user delivery, the delivery's timestamp plus the grant's daysToExpire
        // gives its end time; expired grants, and every grant with daysToExpire -2, are removed
        // through removeGrant, which collects the affected users and nodes. Each delivery uses its
        // own connection, so one failure is printed and the rest continue. Clients are notified
        // once at the end, and only when something was removed.
        lorlelin.daos.MessageGrantDAO dao = new lorlelin.daos.MessageGrantDAO();
        UserDeliveryBean bean = new UserDeliveryBean();
        ListBean activeDeliveries = (ListBean)dao.getNamedQueryList("allActiveDeliveries", null);

        int deviceItemID = -1;
        int userItemID = -1;
        lorlelin.beans.message.MessageGrant grant = null;
        long grantExpirationTime = 0;
        long millis = -1;
        lorlelin.daos.message.MessageGrantDAO messageDao = new lorlelin.daos.message.MessageGrantDAO();
        IntVector userItems = new IntVector ();
        IntVector nodeIDs = new IntVector();

        for (Iterator it = activeDeliveries.iterator(); it.hasNext();) {
          bean = (UserDeliveryBean) it.next();
          if (bean.getUserDeliveryItemID() == -1) {
             continue;
          }
          Connection con = null;
          try {

            con = ConnectionPools.getConnection();
            userItemID = bean.getUserItemID();
            String timeStamp = bean.getTimeStamp();
            millis = getTimeInMilliSeconds(timeStamp);

            grant = new lorlelin.beans.message.MessageGrant();
            grant.setMessageGrantID(bean.getUserDeliveryItemID());
            // The grant is loaded by the delivery's item id; a delivery whose grant no longer
            // exists is skipped.
            grant = (lorlelin.beans.message.MessageGrant)messageDao.getSingle((Object)grant);
            if (grant == null) {
              ConnectionPools.closeConnection(con);
              continue;
            }
            deviceItemID = grant.getDeviceItemID();
            int daysToExpire = grant.getDaysToExpire();
              if (daysToExpire != -1 && daysToExpire != -1 && daysToExpire != 0) {
                // Example: granted at time T for 3 days ends at T + 259,200,000 ms.
                grantExpirationTime = millis + (daysToExpire * 86400000L);
              } else if (daysToExpire == 0){
                System.out.println ("===daysToExpire is 0===");
                // daysToExpire 0 ends one hour after the grant was given.
                grantExpirationTime = millis + 3600000L;
              }
              System.out.println("-------------------------------------------------------------");

              String deviceName = getDeviceName(deviceItemID, con);
              System.out.println("UserItemID: " + userItemID + " device name: " + deviceName + " Grant given on: " +
                timeStamp + " for " + daysToExpire + " days");
              System.out.println("grantExpirationTime: " + grantExpirationTime + " currentTimeMillis: " + System.currentTimeMillis());

              // -1 is never removed by time, and -2 is always removed, whatever the computed end
              // time.
              if ((grantExpirationTime < System.currentTimeMillis() && daysToExpire != -1) || daysToExpire == -2) {
                System.out.println ("Remove grant for UserItemID: " + userItemID + " device name: " + deviceName + " Grant given on: " + timeStamp + " for " + daysToExpire + " days");
                removeGrant (bean.getUserDeliveryID(), userItemID, deviceItemID, bean.getUserDeliveryItemID(), userItems, nodeIDs, con);
              }
            ConnectionPools.closeConnection(con);
          } catch (Throwable t) {
            t.printStackTrace();
            ConnectionPools.closeConnectionAndCatchExceptions(con);
          }
        }
        Connection con = null;
        try {
          con = ConnectionPools.getConnection();
          if (userItems.size() > 0) {
            notifyAffectedClients (userItems, nodeIDs, con);
          }
          ConnectionPools.closeConnection(con);
        } catch (Throwable t) {
          t.printStackTrace();
          ConnectionPools.closeConnectionAndCatchExceptions(con);
        }
    }

    /**
     * Used by deliveryGrant for daysToExpire -2. Finds the user's grant item for the device,
     * deletes its permissions and then the item, and commits. When an item was deleted it adds a
     * revoked note (unless virtual), marks the delivery terminated, writes a history row and
     * commits; when none existed it sets the delivery status to 3. SQLException is printed; other
     * exceptions reach deliveryGrant's catch.
     */
    private static void removeGrant (int userDeliveryID, int userItemID, boolean isVirtualNode, lorlelin.beans.message.MessageGrant grant, Connection con, int messageBatchID) {

      int rowsDeleted = -1;
      try {
        // look up grantItemID since conveniently ONE grantID (userItemID, DeviceItemID) is established for exactly one userdeliveryid <-> grantID association
        int grantItemID = -1;
        PreparedStatement ps = con.prepareStatement("select grantitemid from grantitem where useritemid = ? and deviceitemid = ?");
        ps.setInt(1, userItemID);
        ps.setInt(2, grant.getDeviceItemID());
        ResultSet rs = ps.executeQuery();
        if (rs != null && rs.next()) {

          grantItemID = rs.getInt(1);

          ps = con.prepareStatement("delete from grantpermission where grantitemid = ?");
          ps.setInt(1, grantItemID);

          System.out.println ("***delete grantpermission sql: " + ps.toString());
          rowsDeleted = ps.executeUpdate();
          System.out.println ("***# GrantPermission rows deleted: " + rowsDeleted);
          ps = con.prepareStatement("delete from grantitem where useritemid = ? and grantitemid = ?");
          ps.setInt(1, userItemID);
          ps.setInt(2, grantItemID);
          System.out.println ("***delete grantitem sql: " + ps.toString());
          rowsDeleted = ps.executeUpdate();
          System.out.println ("***# GrantItem rows deleted: " + rowsDeleted);
          con.commit();
        }

        // rowsDeleted holds the grantitem delete count, since the permission count is overwritten;
        // it stays -1 when no grant item was found.
        if (rowsDeleted > 0) {
          System.out.println ("***greater than 1 GrantItem row deleted***");
          if (!isVirtualNode) {

          String revokedMsg  =
            lorlelin.webTop.server.utilities.StringTable.getString(lorlelin.webTop.server.utilities.StringTable.PERMISSION_REVOKED_MESSAGE, Locale.ENGLISH);
          // The device owner is looked up twice, once for each name part.
          String fromUserItem = lorlelin.webTop.server.UserItemQueries.getFirstName((getDeviceOwnerID (grant.getDeviceItemID(), con))) + " " +
                              lorlelin.webTop.server.UserItemQueries.getLastName((getDeviceOwnerID (grant.getDeviceItemID(), con)));
          revokedMsg = StringFunctions.replaceAll(revokedMsg, PLACEHOLDER_DEVICE_OWNERNAME, fromUserItem);
          String deviceName = getDeviceName (grant.getDeviceItemID(), con);
          revokedMsg = StringFunctions.replaceAll(revokedMsg, PLACEHOLDER_DEVICE_NAME, deviceName);
          String xmlStr = "";
          xmlStr = SimpleXML.setInt(xmlStr, "deviceID", grant.getDeviceItemID(), null);
          xmlStr = SimpleXML.setString(xmlStr, "deviceName", deviceName, null);
          System.out.println ("Creating note, xmlStr = " + HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(xmlStr));
          // The note's payload is the deleted grant item id as text, not the XML that was built
          // and logged above.
          lorlelin.webTop.server.a.TransactionProcessor.insertNote(userItemID, 120, 2000, revokedMsg.toString(), ""+grantItemID, 1000, con);

        }
        // mark the user delivery as terminated
          lorlelin.webTop.server.backend.DeliveryStatistics.updateUserDeliveryStatus(userDeliveryID, userItemID, grant.getMessageGrantID(), 0, con);
          lorlelin.webTop.server.backend.DeliveryStatistics.updateUserDelivery("TERMINATE_CAMERA_SHARE", userItemID, grant.getMessageGrantID(), 2, con);

          insertMessageHistory(System.currentTimeMillis(), userItemID, grant.getMessageSet().getMessageSetID(), grant.getMessageGrantID(), messageBatchID);
          con.commit();
        } else {
          System.out.println ("***0 grantitem row deleted***set userdelivery status to declined***userDeliveryID: " + userDeliveryID);
          // update userdelivery set status to 3, which means the delivery never went active
          lorlelin.webTop.server.backend.DeliveryStatistics.updateUserDeliveryStatus(userDeliveryID, userItemID, grant.getMessageGrantID(), 3, con);
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }


    /**
     * Variant for doGrantsTermination: the same deletions and status updates, but it decides the
     * virtual-node case itself from the node flags, adds the grantee, the device's node and the
     * device owner to the caller's vectors for one later notification, and writes no history row.
     * Any Throwable is printed and swallowed.
     */
    private static void removeGrant (int userDeliveryID, int userItemID, int deviceItemID, int userDeliveryItemID, IntVector userItemIDs, IntVector nodeIDs, Connection con) {
      int rowsDeleted = -1;
      try {
        // look up grantItemID since conveniently ONE grantID (userItemID, DeviceItemID) is established for exactly one userdeliveryid <-> grantID association
        int grantItemID = -1;
        PreparedStatement ps = con.prepareStatement("select grantitemid from grantitem where useritemid = ? and deviceitemid = ?");
        ps.setInt(1, userItemID);
        ps.setInt(2, deviceItemID);
        ResultSet rs = ps.executeQuery();
        if (rs != null && rs.next()) {

          grantItemID = rs.getInt(1);

          ps = con.prepareStatement("delete from grantpermission where grantitemid = ?");
          ps.setInt(1, grantItemID);

          System.out.println ("***delete grantpermission sql: " + ps.toString());
          rowsDeleted = ps.executeUpdate();
          System.out.println ("***# GrantPermission rows deleted: " + rowsDeleted);
          ps = con.prepareStatement("delete from grantitem where useritemid = ? and grantitemid = ?");
          ps.setInt(1, userItemID);
          ps.setInt(2, grantItemID);
          System.out.println ("***delete grantitem sql: " + ps.toString());
          rowsDeleted = ps.executeUpdate();
          System.out.println ("***# GrantItem rows deleted: " + rowsDeleted);
          con.commit();
          // Only the last delete statement is closed; the earlier select and delete statements are
          // replaced without closing.
          ps.close();
        }

        // Each id is added once, so the final notifyAffectedClients registers every affected user
        // and node a single time however many grants were removed.
        if (rowsDeleted > 0) {
          if (!userItemIDs.contains(new Integer(userItemID))) {
            userItemIDs.add (userItemID);
          }
          int nodeID = getNodeID (deviceItemID, con);
          if (!nodeIDs.contains(new Integer(nodeID))) {
            nodeIDs.add (nodeID);
          }

          int deviceOwnerID = getDeviceOwnerID (deviceItemID, con);

          if (!userItemIDs.contains(new Integer(deviceOwnerID))) {
            userItemIDs.add (deviceOwnerID);
          }
          System.out.println ("***greater than 1 GrantItem row deleted con closed ? " + con.isClosed() + "***");
          if (getNodeType (getNodeID (deviceItemID, con), con) != VIRTUAL_NODE_TYPE) {

          String revokedMsg  =
            lorlelin.webTop.server.utilities.StringTable.getString(lorlelin.webTop.server.utilities.StringTable.PERMISSION_REVOKED_MESSAGE, Locale.ENGLISH);
          String fromUserItem = lorlelin.webTop.server.UserItemQueries.getFirstName((getDeviceOwnerID (deviceItemID, con))) + " " +
                              lorlelin.webTop.server.UserItemQueries.getLastName((getDeviceOwnerID (deviceItemID, con)));
          revokedMsg = StringFunctions.replaceAll(revokedMsg, PLACEHOLDER_DEVICE_OWNERNAME, fromUserItem);
          String deviceName = getDeviceName (deviceItemID, con);
          revokedMsg = StringFunctions.replaceAll(revokedMsg, PLACEHOLDER_DEVICE_NAME, deviceName);
          lorlelin.webTop.server.a.TransactionProcessor.insertNote(userItemID, 120, 2000, revokedMsg.toString(), ""+grantItemID, 1000, con);

        }
        // mark the user delivery as terminated
          lorlelin.webTop.server.backend.DeliveryStatistics.updateUserDeliveryStatus(userDeliveryID, userItemID, userDeliveryItemID, 0, con);
          lorlelin.webTop.server.backend.DeliveryStatistics.updateUserDelivery("TERMINATE_CAMERA_SHARE", userItemID, userDeliveryItemID, 2, con);

          con.commit();
        } else {
          System.out.println ("***0 grantitem row deleted***set userdelivery status to declined***userDeliveryID: " + userDeliveryID + " timestamp: " + System.currentTimeMillis());
          // update userdelivery set status to 3, which means the delivery never went active
          lorlelin.webTop.server.backend.DeliveryStatistics.updateUserDeliveryStatus(userDeliveryID, userItemID, userDeliveryItemID, 3, con);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    /**
     * Same fixed-position "yyyy-MM-dd HH:mm:ss" parsing in PST as getStartDateInMilliSeconds; a
     * null timestamp gives 0, so the grant's end time falls shortly after the epoch and counts as
     * expired.
     */
    private static long getTimeInMilliSeconds (String timeStamp) {
      if (timeStamp != null) {
        int year    = Integer.parseInt(timeStamp.substring(0, 4));
        int month   = Integer.parseInt(timeStamp.substring(5, 7))-1;
        int day     = Integer.parseInt(timeStamp.substring(8, 10));
        int hour    = Integer.parseInt(timeStamp.substring(11, 13));
        int minute  = Integer.parseInt(timeStamp.substring(14, 16));
        int second  = Integer.parseInt(timeStamp.substring(17));

        System.out.println ("***timestamp: " + timeStamp + " year: " + year + " month: " + month + " minute: " + minute + " second");
        return SimpleDateFunctions.getTimeInMilliSeconds("PST", year, month, day, hour, minute, second);

      }
      return 0;
    }

    /**
     * Sends the set at once to every user its where clause selects, with no day-type filtering.
     * Any scheduled delivery of day type 9 turns all its emails into verification emails. The date
     * values are advanced by one day for this query only, not saved. Returns the query's user
     * count, or 0 when nothing matches.
     */
    public static int deliveryNow (lorlelin.beans.message.MessageSet messageSet) {
      int messageBatchID = getMessageBatchID();
      UserQueryList userQueryList = null;
      String userWhereClause = messageSet.getUserWhereClause();
      String userWhereClause2 = messageSet.getUserWhereClause2();
      userWhereClause = MessageManager.processDateParamIncrement(messageSet.getMessageSetID(), userWhereClause, 1, false);
      userQueryList = new UserQueryList(userWhereClause, userWhereClause2);

      if (userQueryList.getIsResultSetEmpty()) {
        userQueryList = null;
        return 0;
      } else {
        List userItemBeanList;

        // Chunk through beans so we don't need to fit all behind memory
        boolean isVerificationEmail = false;

        Set deliveryIter = messageSet.getMessageScheduledDeliverys();
        if (deliveryIter != null) {
          for (Iterator iter = deliveryIter.iterator(); iter.hasNext(); ) {
            MessageScheduledDelivery delivery = (MessageScheduledDelivery) iter.next();

            if (delivery.getDayType() == 9) {
              isVerificationEmail = true;
              break;
            }
          }
        }
        // Pages of up to MAX_NUM_USERS_FETCHED users are delivered until getUsers returns null.
        while ( (userItemBeanList = userQueryList.getUsers(MAX_NUM_USERS_FETCHED)) != null) {
          deliveryMessageSet(userItemBeanList, messageSet, messageBatchID, isVerificationEmail);
        }
        userQueryList.close();
      }
      // The count is read after the list has been closed.
      return userQueryList.getUserCount();
    }

  /**
   * Set by stopMessageDelivery and read by the delivery loop after each sleep;
   * startMessageDelivery clears it before starting a new thread.
   */
  private static boolean doExit = false;
  /**
   * Written only by the delivery thread; the start and stop methods poll it to wait for that
   * thread.
   */
  private static boolean isRunning = false;
  private static Thread thread = null;

  /**
   * Synchronized so that two callers cannot start two loops; it returns only once the new thread
   * has set isRunning, polling every 10 ms, and returns at once if a loop is already running.
   */
  public static synchronized void startMessageDelivery() {
    if (isRunning) return;
    thread = new Thread("Message Delivery Thread") {
      public void run() {
        System.out.println("Started message delivery");
        isRunning = true;
        repeatDeliveryLoop();
        isRunning = false;
        System.out.println("Stopped message delivery");
      }
    };
    // Cleared before start so that an earlier stop request does not end the new loop at its first
    // check.
    doExit = false;
    thread.start();
    while (!isRunning) {
      ThreadUtil.snore(10);
    }
  }
  /**
   * Must follow startMessageDelivery, because thread is null until then. It sets the exit flag,
   * interrupts the thread's sleep and waits, polling every 10 ms, until the thread clears
   * isRunning.
   */
  public static synchronized void stopMessageDelivery() {

    doExit = true;
    thread.interrupt();
    while (isRunning) {
      ThreadUtil.snore(10);
    }
  }

  /**
   * Starts the loop, lets it run for five seconds and stops it, so a run happens only if the
   * scheduled time falls inside that window.
   */
  public static void main(String[] args) {

    startMessageDelivery();
    ThreadUtil.snore(5000);
    stopMessageDelivery();
  }

  /**
   * Builds an id list clause from the given users; for example ids 4 and 7 give "ui.useritemid in
   * (4,7)", and an empty vector gives "ui.useritemid in ()". The loaded users receive every
   * event-driven set for the type under one batch id, and event type 9 makes emails verification
   * emails.
   */
  public static void sendEventDrivenMessages (int eventType, IntVector userItemIDs) throws Exception {

     int messageBatchID = getMessageBatchID();
     Vector messageSets = lorlelin.beans.message.MessageSet.getEventDrivenMessageSets(eventType);
     StringBuffer whereClause = new StringBuffer ("ui.useritemid in (");
     for (int i = 0; i < userItemIDs.size(); i++) {
       whereClause.append (userItemIDs.getInt(i));
       if (i != userItemIDs.size()-1) {
        whereClause.append(",");
       }
     }
     whereClause.append (")");
     System.out.println ("***whereClause: " + whereClause);
     List userItemBeanList = lorlelin.beans.UserItemBean.getUserItemBeanList(whereClause.toString(), "");
     boolean isVerificationEmail = (eventType == 9);

     for (Iterator iter = messageSets.iterator(); iter.hasNext(); ) {
       lorlelin.beans.message.MessageSet messageSet = (lorlelin.beans.message.MessageSet)iter.next();
       deliveryMessageSet(userItemBeanList, messageSet, messageBatchID, isVerificationEmail);
     }
  }

  /**
   * Deletes notes with notetype 1000 created before the cutoff and commits. The long cast keeps
   * the product from overflowing an int: 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE.
   * Failures are printed and ignored.
   */
  public static void removeAgingAdvertisementAlerts (int maxNumDaysBeforeDelivery) {

    Connection con = null;
    String sql = null;
    PreparedStatement ps = null;
    try {
      con = ConnectionPools.getConnection();
      sql = "delete from note where notetype=1000 and creationtime < ?";
      ps = con.prepareStatement (sql);
      ps.setLong(1, System.currentTimeMillis() - ((long) maxNumDaysBeforeDelivery * 24 * 60 * 60 * 1000));
      int count = ps.executeUpdate();
      con.commit();
      System.out.println ("***rows updated: " + count);
      ConnectionPools.closeConnection(con);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

}
