/*
 * Applies batched client edits to the database and tells connection servers which users and nodes
 * changed. processTransaction reads one parameter stream twice with a single IdConverter. The
 * first pass runs updates, inserts and invitation requests and records every touched ID.
 * AffectCalculator then derives the affected users and nodes, and the second pass runs the
 * deletions before version numbers are bumped and everything is committed at once.
 * addNodeIDsNeedingUpdates and addUserIDsNeedingUpdates turn affected IDs into PendingUpdate
 * entries in allPendingUpdates, which the one background thread started by getTransactionProcessor
 * drains every cycle, sending remote ones grouped by connection-server name and local ones one at
 * a time.
 */
package lorlelin.webTop.server.a;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.util.CommonDBMethods;
import lorlelin.db.util.PreparedStatements;
import lorlelin.service.b.Message;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.PermissionUtil;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.comm.GlobalIds;
import lorlelin.webTop.parser.SimpleXML;
import lorlelin.webTop.server.MessageMaker;
import lorlelin.webTop.server.invitationSystem.InvitationSystem;

/**
 * Runnable whose run loop is the update distributor; it is normally reached through
 * getTransactionProcessor, which guarantees one instance and one thread, while the static helpers
 * can be called on any connection without it.
 */
public class TransactionProcessor implements Runnable {
    private static Log log = LogFactory.getLog(TransactionProcessor.class);

    /**
     * Number of tables a message's table ID can address; the parallel arrays below are indexed 0
     * to TABLE_COUNT-1 by that ID, and processTransaction allocates one modified-ID list per
     * table.
     */
    public static final int TABLE_COUNT = 6;

    /**
     * Codes stored in columnTypes; an update binds each column with setInt, setString or setLong
     * according to the code of that column.
     */
    public static final int DATA_TYPE_INT = 0;
    public static final int DATA_TYPE_STRING = 1;
    public static final int DATA_TYPE_LONG = 2;

    /**
     * Parameter count of an insert record per table, used only by the second pass to step over
     * inserts, so each entry must equal the number of values the first pass reads for that table
     * (table 3 reads four, table 5 reads eight). Invited-user inserts and grants without
     * attributes are skipped by their own rules in the second pass instead.
     */
    public static final int[] insertColumnsPerRecord = new int[] {6 /*sDeviceTable*/, 5 /*sNode*/, 2, 4, 2, 8};
    /**
     * Table and key-column names indexed by table ID; update and delete statements are built from
     * them, so the table ID also picks the key column the instance ID is matched against.
     */
    public static final String []tableNames = new String[] {"DeviceItem","Node", "UserItem", "GrantItem", "GrantPermission", "Note"};
    public static final String []keyNames = new String[] {"DeviceItemID","NodeID", "UserItemID", "GrantItemID", "GrantPermissionID", "NoteID"};
    /**
     * Updatable column names per table, indexed by the column IDs an update record sends. For
     * example column ID 4 of table 5 is BodyHtml, and columnTypes[5][4] is 1, so its value is read
     * as a string and bound with setString.
     */
    public static final String [][]columnNames = new String[][] {{"DeviceType", "NodeID", "Name", "Description", "Flags", "Properties"},
                                                                 {"Name", "Description", "ConnectionID", "AuthCode", "OwnerID", "Flags", "AttributesXml"},
                                                                 {"AttributesXml", "Status"},
                                                                 {"UserItemID", "DeviceItemID", "AttributesXml", "Status"},
                                                                 {"GrantItemID", "PermissionCode"},
                                                                 {"UserItemID", "CreationTime", "NoteType", "Priority", "BodyHtml", "AttributesXml", "Status", "ParentID"}};
    /**
     * Binding code of each entry in columnNames; every row must have at least as many entries as
     * the column IDs a message may send for that table, or the lookup in an update throws and
     * aborts the batch.
     */
    public static final int [][]columnTypes = new int[][] {{0,0,1,1,0,1},
                                                           {1,1,0,0,0,0,1},
                                                           {1,0},
                                                           {0,0,1,0},
                                                           {0,0},
                                                           {0,2,0,0,1,1,0,0}};

    /**
     * Holds the invitations queued by invitation records and invited-user inserts; they are
     * processed after the second pass, still before the commit.
     */
    private InvitationSystem m_invitationSystem = new InvitationSystem();

    /**
     * Created lazily and only by getTransactionProcessor.
     */
    private static TransactionProcessor singleton = null;

    /**
     * Set by stopRunning to end the run loop; run checks it once per cycle, so stopping takes up
     * to one cycle plus the current subrun.
     */
    protected boolean doExit;
    /**
     * True while run is executing; startRunning and stopRunning poll it to wait for the thread to
     * begin or end.
     */
    protected boolean isRunning = false;
    /**
     * Target length in milliseconds of one run cycle; a cycle that takes longer is followed at
     * once by the next one.
     */
    public int subrunRepeatInterval = 250;
    /**
     * Queue of every pending update not yet handed out; filled by addPendingNodeUpdate and
     * addPendingUserUpdate and emptied by the run thread, with additions and removals made inside
     * synchronized methods.
     */
    Vector allPendingUpdates = new Vector(10, 10);
    /**
     * Updates addressed to this server's own connection-server name, kept free of equal entries by
     * addUniqueLocalPendingUpdate and emptied by distributeUpdates.
     */
    Vector localPendingUpdates = new Vector(10, 10);
    
    static final int connectionServerCommPort = 1848;
    static final int JOB_CODE_CHANGE_NOTIFY = 1;

    /**
     * Creates the instance and starts its thread on the first call; being synchronized, two
     * concurrent first calls cannot create two instances or two threads. startRunning blocks until
     * run has begun, so the returned instance is already distributing.
     */
    public static synchronized TransactionProcessor getTransactionProcessor() {
        if (singleton == null) {
            singleton = new TransactionProcessor();
            singleton.startRunning();
        }
        return singleton;
    }

    /**
     * Applies one batch of records read from message starting at startingIndex and returns the
     * reply. Each record begins with a type byte: 4 ends the batch, 6 is an invitation, and the
     * rest carry a table ID and an instance ID followed by type-specific values (3 update, 2
     * insert, 1 delete). All work runs on one pooled connection and is committed once at the end;
     * any exception closes the connection without commit and the reply's flag is false. A
     * userItemID of -1 means no ID mapping is sent back.
     */
    public Message processTransaction(Message message, int startingIndex, int userItemID) {
        // One converter serves both passes and the reply, so a temporary ID seen in the first pass
        // maps to the same database ID in the second pass and in the returned arrays.
        IdConverter idConverter = new IdConverter();
        // Stays false unless con.commit returns normally; it becomes the first value of the reply.
        boolean committed = false;
        // Collects the IDs this batch touches and later yields the users and nodes whose version
        // numbers must change.
        AffectCalculator drm = new AffectCalculator();
        Connection con = null;
        try {
            con = lorlelin.db.connection.ConnectionPools.getConnection();

            // One list per table of every instance ID the batch touches, deletions included,
            // handed to the affect calculation after the first pass.
            lorlelin.util.b.IntVector modifiedIDs[] = new lorlelin.util.b.IntVector[TABLE_COUNT];
            for (int i = 0; i < TABLE_COUNT; i++) modifiedIDs[i] = new lorlelin.util.b.IntVector(10, 10);

            // Both passes start from the same index, so they must consume exactly the same number
            // of parameters per record to stay aligned.
            int parameterIndex = startingIndex;
            // first pass: updates, inserts and invitations
            while (true) {
                log.debug("TransactionProcessor: Entering Loop1 (updates and inserts) ");
                // Every read advances parameterIndex by one; each branch must consume exactly its
                // record's parameters, otherwise the next type byte is read from a wrong slot and
                // the rest of the batch is misread.
                int transactionType = message.getParameterByte(parameterIndex++);
                if (transactionType == 4) {
                    log.debug("TransactionProcessor: Exiting Loop1 (updates and inserts) ");
                    break;
                }
                // Invitation to an already existing user: eight values follow, the first read and
                // dropped; the second pass skips the same eight.
                if (transactionType == 6) {
                    message.getParameterInt(parameterIndex++); //requestNum
                    int fromUserItemID = message.getParameterInt(parameterIndex++); //fromUserDataID
                    String fromName = message.getParameterString(parameterIndex++); //fromName
                    int toUserItemID = message.getParameterInt(parameterIndex++); //toUserDataID
                    String toName = message.getParameterString(parameterIndex++); //toName
                    String subject = message.getParameterString(parameterIndex++); //subject
                    String body = message.getParameterString(parameterIndex++); //body
                    int deviceID = message.getParameterInt(parameterIndex++); //deviceID

					// Device and target user may be temporary client IDs from this same batch, so
					// they are converted before they are used in lookups.
					deviceID = idConverter.convert( deviceID, 0, con);
					toUserItemID = idConverter.convert( toUserItemID, 2, con);

					// The lookups run on the transaction's connection, so a user row inserted
					// earlier in this batch is already visible to them.
					String fromEmail = lorlelin.db.util.PreparedStatements.getString( "select email from userItem where userItemID=?", fromUserItemID, "", con);
					String toEmail = lorlelin.db.util.PreparedStatements.getString( "select email from userItem where userItemID=?", toUserItemID, "", con);
					// A temporary password is only found when the target row's username is
					// INVITEE, as it is for users created by an invited-user insert.
					String tempPswd = lorlelin.db.util.PreparedStatements.getString( "select password from userItem where username = 'INVITEE' and userItemID=?", toUserItemID, "", con);
					String toUserLocale = lorlelin.webTop.server.UserItemQueries.getLocale( toUserItemID);
					lorlelin.webTop.server.invitationSystem.InvitationItem inv = new lorlelin.webTop.server.invitationSystem.InvitationItem( fromEmail, fromName, toEmail, toName, subject, body, toUserItemID, tempPswd, deviceID, toUserLocale);
					// Only queued here; the e-mail is handled by processPendingInvitations after
					// the second pass.
					m_invitationSystem.addPendingInvitationItem( inv);
					log.debug("TransactionProcessor:    Adding email: " + toEmail+" for device "+deviceID );
                    continue;
                }

                // The table ID indexes tableNames, columnNames and modifiedIDs, so a value outside
                // 0 to 5 throws and ends the batch without commit.
                int tableID = message.getParameterByte(parameterIndex++);
                // Temporary IDs of -10 and below are replaced here, so the update, insert or
                // delete below always uses the database ID.
                int instanceID = idConverter.convert(message.getParameterInt(parameterIndex++), tableID, con);
                log.debug("TransactionProcessor:    TransactionType: " + transactionType + "  tableID: " + tableID + "  instanceID: " + instanceID);
                // Recorded for every record type, deletions included, while the rows still exist.
                modifiedIDs[tableID].add(instanceID);
                if (transactionType == 3) {
                    // Column IDs index columnNames[tableID]; one value per listed column follows,
                    // in the same order as the IDs.
                    byte colIDs[] = message.getParameterByteArray(parameterIndex++);
                    int colsToUpdate = colIDs.length;
                    // For table 5 with column IDs {2, 3} this builds "update Note set NoteType=?,
                    // Priority=? where NoteID=?".
                    String sql = "update " + tableNames[tableID] + " set ";
                    for (int i = 0; i < colsToUpdate; i++) {
                        if (i != 0) sql += ", ";
                        int colID = colIDs[i] ;
                        String colName = columnNames[tableID][colID];
                        sql += colName + "=?";
                    }
                    sql += " where " + keyNames[tableID] + "=?";
                    System.out.print("TransactionProcessor:    Processing update: ");

                    PreparedStatement ps = con.prepareStatement(sql);
                    // Binds the values as parameters 1 to n in column-ID order, reading each with
                    // the message getter that matches its columnTypes code.
                    for (int i = 0; i < colsToUpdate; i++) {
                        int colID = colIDs[i];
                        int colType = columnTypes[tableID][colID];
                        switch (colType) {
                            case (DATA_TYPE_INT) : {
                                int columnValue = message.getParameterInt(parameterIndex++);
                                ps.setInt(i+1, columnValue);
                                System.out.print("" + columnValue + ", ");
                                break;
                            }
                            case (DATA_TYPE_STRING) : {
                                String columnValue = message.getParameterString(parameterIndex++);
                                ps.setString(i+1, columnValue);
                                System.out.print("" + columnValue + ", ");
                                break;
                            }
                            case (DATA_TYPE_LONG) : {
                                long longID = message.getParameterLong(parameterIndex++);
                                ps.setLong(i+1, longID);
                                System.out.print("" + longID + ", ");
                            }
                        }
                    }
                    log.debug("End of Update");

                    // The key is the last placeholder, number n+1 after the n column values.
                    ps.setInt(colsToUpdate + 1, instanceID);
                    ps.execute();
                    ps.close();

                } else if (transactionType == 2) {
                    switch (tableID) {
                        case 0:
                            {
                                // The converted instance ID becomes the primary key; the six other
                                // values come from the message in column order.
                                String sql = "insert into deviceItem(deviceItemID, deviceType, NodeID, Name, Description, Flags, Properties) values (?, ?, ?, ?, ?, ?, ?)";
                                PreparedStatement ps = con.prepareStatement(sql);

                                int deviceType = message.getParameterInt( parameterIndex++);
                                // The node may have been inserted earlier in this batch under a
                                // temporary ID; conversion returns the same database ID used for
                                // that node's own insert.
                                int nodeDataID = idConverter.convert(message.getParameterInt( parameterIndex++), 1, con);
                                String name = message.getParameterString( parameterIndex++);
                                String description = message.getParameterString( parameterIndex++);
                                int flags = message.getParameterInt( parameterIndex++);
                                String propertyStr = message.getParameterString( parameterIndex++);

                                ps.setInt(1, instanceID);
                                ps.setInt(2, deviceType);
                                ps.setInt(3, nodeDataID);
                                ps.setString(4, name);
                                ps.setString(5, description);
                                ps.setInt(6, flags);
                                ps.setString(7, propertyStr);
                                ps.execute();
                                ps.close();

                                log.debug("TransactionProcessor:    Inserting device:...");
                            }
                            break;
                        case 1:
                            {
                                // Only five values come from the message; the version number
                                // starts at 1, and the connected user, connection ID and auth code
                                // start at -1.
                                String sql = "insert into node(NodeID, ownerID, versionNumber, name, description, flags, attributesXml, connectedUserItemID, connectionID, authCode) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                PreparedStatement ps = con.prepareStatement(sql);

                                // The owner is a user ID, so it is converted against table 2.
                                int nodeOwnerID = idConverter.convert( message.getParameterInt( parameterIndex++ ), 2, con); 
                                String nodeName = message.getParameterString( parameterIndex++ );
                                String nodeDesc = message.getParameterString( parameterIndex++ );
                                int nodeFlags = message.getParameterInt( parameterIndex++ );
                                String nodeXml = message.getParameterString( parameterIndex++ );

                                ps.setInt(1, instanceID);
                                ps.setInt( 2, nodeOwnerID);
                                ps.setInt( 3, 1);
                                ps.setString( 4, nodeName);
                                ps.setString( 5, nodeDesc);
                                ps.setInt( 6, nodeFlags);
                                ps.setString( 7, nodeXml);
                                ps.setInt( 8, -1);
                                ps.setInt( 9, -1);
                                ps.setInt( 10, -1);

                                ps.execute();
                                ps.close();
                                log.debug("TransactionProcessor:    Inserting node: owner: " + nodeOwnerID + " name: " + nodeName + " desc: " + nodeDesc);
                            }
                            break;
                        case 2 :
                            {
                                // a new user item is an invited user
                                String invitedUserEmail = message.getParameterString(parameterIndex++);
                                // The sent password is read only to advance the index; the account
                                // gets a generated temporary password instead.
                                message.getParameterString(parameterIndex++); //password, not used
                                String invitedUserFirstName = message.getParameterString(parameterIndex++);
                                String invitedUserLastName = message.getParameterString(parameterIndex++);
                                // The inviter's ID is used as sent, without conversion.
                                int invitingUserItemID = message.getParameterInt(parameterIndex++); //inviting user id
								// When the device ID is -1 the index steps back, so the message
								// text is read from that same slot; the second pass mirrors this
								// by re-reading that slot and stepping back too.
								int deviceID = message.getParameterInt(parameterIndex++);
								
								if (deviceID == -1) { // no device ID sent: step back
									parameterIndex--;
								} 
								
                                String invitedUserMessage = message.getParameterString(parameterIndex++); //message to invited user
                                String invitedUserEmailSubject = message.getParameterString(parameterIndex++); //message subject

								if (deviceID != -1) {
									// switch from the client's device id to the server's unique one
									deviceID = idConverter.convert( deviceID, 0, con);
								}

								// The temporary password is stored with the new user and also put
								// into the invitation, so the invitee receives the credentials
								// just written.
								String tempUserPassword = InvitationSystem.generateTempPassword(); 
								String invitingUserEmail = lorlelin.webTop.server.UserItemQueries.getEmail( invitingUserItemID);
								String invitingUserFirstName = lorlelin.webTop.server.UserItemQueries.getFirstName( invitingUserItemID);
								String invitingUserLastName = lorlelin.webTop.server.UserItemQueries.getLastName( invitingUserItemID);
								String invitingUserLocale = lorlelin.webTop.server.UserItemQueries.getLocale( invitingUserItemID);
								String invitingUserAllianceID = lorlelin.webTop.server.UserItemQueries.getUserAllianceID( invitingUserItemID);
									
								System.out.println("***invitedUserEmail: "+invitedUserEmail);
								// The invitee's alliance is derived from the inviter's alliance
								// and the invitee's e-mail address.
								String inviteeAllianceID = lorlelin.webTop.server.allianceManagement.AllianceFunctions.determinInviteeAllianceID( invitingUserAllianceID, invitedUserEmail);								
                                // The user row is written on this transaction's connection with an
                                // expiry of now plus defaultDuration; the returned ID, not
                                // instanceID, identifies the new user in the referral, status and
                                // invitation steps that follow.
                                int newUserItemIdFromDB = lorlelin.webTop.server.DatabaseAction.insertUserItemForInvitationSystem(instanceID, "INVITEE",
                                                                                                             tempUserPassword,
                                                                                                             invitedUserFirstName,
                                                                                                             invitedUserLastName,
                                                                                                             invitedUserEmail,
                                                                                                             System.currentTimeMillis() + lorlelin.webTop.server.webPage.WebPageConstants.defaultDuration,
                                                                                                             lorlelin.webTop.server.webPage.WebPageConstants.maxNodes,
                                                                                                             lorlelin.webTop.server.webPage.WebPageConstants.maxPermittedUsers,                                                                                                             
										 												invitingUserLocale,
										 											con, null, inviteeAllianceID);

								// Beta membership passes from inviter to invitee.
								if (lorlelin.webTop.server.invitationSystem.InvitationItem.isBetaUser( invitingUserItemID, con)) {
									lorlelin.webTop.server.invitationSystem.InvitationItem.markAsBeta( newUserItemIdFromDB, con);
								}

								// insert referral info
								lorlelin.webTop.server.DatabaseAction.insertReferralInfo( newUserItemIdFromDB,
													   				 invitingUserItemID,
													   				 invitingUserEmail,
																	 invitedUserEmail,
																	 con);

								//when particular user account invites other users, the invited one is set to "test account status"
								UserStatus invitingUserStatus = lorlelin.webTop.server.UserItemQueries.getUserStatus( invitingUserItemID);
								log.debug("***Inviting userItemID: "+invitingUserItemID+" status: "+invitingUserStatus.getStatus());
								// The new user's status is read, changed and written back as a
								// whole, so its other status bits are kept.
								if (invitingUserStatus.hasTestAccountStatus()) {
									log.debug("***new userItemID: "+newUserItemIdFromDB+" is a test account");	
									UserStatus newUserStatus = lorlelin.webTop.server.UserItemQueries.getUserStatus( newUserItemIdFromDB);
									newUserStatus.setTestAccountStatus( true);
									lorlelin.webTop.server.DatabaseAction.updateUserStatus( newUserItemIdFromDB,
														   newUserStatus.getStatus(),
														   con);									

								}
								
								// The invitation carries the new user's database ID, the temporary
								// password and the converted device ID, and is queued for
								// processing after the second pass.
								lorlelin.webTop.server.invitationSystem.InvitationItem invItem = new lorlelin.webTop.server.invitationSystem.InvitationItem( invitingUserEmail,
														  InvitationSystem.getName( invitingUserFirstName, invitingUserLastName),
														  invitedUserEmail,
														  InvitationSystem.getName( invitedUserFirstName, invitedUserLastName),
														  invitedUserEmailSubject,
														  invitedUserMessage,
														  newUserItemIdFromDB,
														  tempUserPassword,
														  deviceID, invitingUserLocale);

								m_invitationSystem.addPendingInvitationItem( invItem);
                                log.debug("TransactionProcessor:    Inserting invited user, userItemID: " + newUserItemIdFromDB + " invitedUserEmail: " + invitedUserEmail
									+ " deviceID: " + deviceID);
                            } break;
                        case 3 :
                            {
                                // Grant records may carry four values or only two; the branch
                                // below decides which.
                                String sql = "insert into grantItem(grantItemID, userItemID, deviceItemID, attributesXml, status) values (?, ?, ?, ?, ?)";
                                PreparedStatement ps = con.prepareStatement(sql);

                                // Both the user and the device may be temporary IDs from this
                                // batch, converted against tables 2 and 0.
                                int userDataID = idConverter.convert( message.getParameterInt(parameterIndex++), 2, con);
                                int deviceDataID = idConverter.convert( message.getParameterInt(parameterIndex++), 0, con);
                                String grantAttributesXml = message.getParameterString( parameterIndex++);
								// With a null attributes string the record has only two values;
								// stepping back two slots makes the attributes and status slots
								// the start of the next record, and the second pass tests slot +2
								// for null the same way.
								int grantStatus = message.getParameterInt( parameterIndex++);
								if (grantAttributesXml == null) { // no attributes and status sent
									parameterIndex -= 2; //go back to params as they not belong to us
									grantAttributesXml = "";
									grantStatus = 0;
								}

                                ps.setInt(1, instanceID);
                                ps.setInt(2, userDataID);
                                ps.setInt(3, deviceDataID);
                                ps.setString(4, grantAttributesXml);
                                ps.setInt(5, grantStatus);

                                log.debug("TransactionProcessor:    Inserting grant: grantItemID: " + instanceID + " userItemID: " + userDataID + " deviceItemID: " + deviceDataID + " grantAttributesXml: '" + grantAttributesXml + "'" + " grantStatus: " + grantStatus);
                                ps.execute();
                                ps.close();
                            }
                            break;
                        case 4 :
                            {
                                // A permission row links to a grant by ID; the grant may be
                                // inserted in the same batch.
                                String sql = "insert into grantPermission(grantPermissionID, grantItemID, permissionCode) values (?, ?, ?)";
                                PreparedStatement ps = con.prepareStatement(sql);

                                // The grant ID is converted against table 3, so a grant and its
                                // permissions can arrive together under temporary IDs.
                                int grantDataID = idConverter.convert(message.getParameterInt(parameterIndex++), 3, con);
                                int permissionCode = message.getParameterInt(parameterIndex++);

                                ps.setInt(1, instanceID);
                                ps.setInt(2, grantDataID);
                                ps.setInt(3, permissionCode);

                                ps.execute();
                                ps.close();
                                log.debug("TransactionProcessor:    Inserting grantPermission: grantPermID: " + instanceID + " grantItemID: " + grantDataID);
                            }
                            break;
                        case 5:
                            // Notes keep their client-supplied creation time, unlike insertNote,
                            // which uses the current time.
                            String sql = "insert into note(NoteID, UserItemID, CreationTime, NoteType, Priority, BodyHtml, AttributesXml, Status, ParentNoteID) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                            PreparedStatement ps = con.prepareStatement(sql);

                            int noteUserDataID = idConverter.convert(message.getParameterInt(parameterIndex++), 2, con);
                            long creationTime = message.getParameterLong(parameterIndex++);
                            int noteType = message.getParameterInt(parameterIndex++);
                            int priority = message.getParameterInt(parameterIndex++);
                            String bodyHtml = message.getParameterString(parameterIndex++);
                            String attributesXml = message.getParameterString(parameterIndex++);
                            int status = message.getParameterInt(parameterIndex++);
                            // A parent ID of -1 passes through convert unchanged, as does every
                            // value above -10, so top-level notes keep -1.
                            int parentNoteID = idConverter.convert(message.getParameterInt(parameterIndex++), 5, con);
                            
                            //checking for existing deviceID and grantID in Notes
                            int xmlDeviceID = SimpleXML.getInt(attributesXml, "deviceID", null);
                            if (xmlDeviceID != -1) { //deviceID has to be changed
                            	//so set the new device ID
                                log.debug("TransactionProcessor:    Inserting note: changing deviceID old="+xmlDeviceID);
                            	// Device IDs stored inside the attributes XML must point at
                            	// database rows too, so a temporary device ID there is converted
                            	// with the same table as a device record.
                            	xmlDeviceID = idConverter.convert( xmlDeviceID, 0, con);
                                attributesXml = SimpleXML.setInt(attributesXml, "deviceID", xmlDeviceID, null);
                                log.debug("TransactionProcessor:    Inserting note: changing deviceID new="+xmlDeviceID);
                            }
                            // Same conversion for a grantID attribute; a value of -1 is taken as
                            // no grantID, and the XML is then stored as sent.
                            int xmlGrantID = SimpleXML.getInt(attributesXml, "grantID", null);
                            if (xmlGrantID != -1) { //grantID has to be changed
                            	//so set the new Grant ID
                                log.debug("TransactionProcessor:    Inserting note: changing grantID old="+xmlGrantID);
                            	xmlGrantID = idConverter.convert( xmlGrantID, 3, con);
                                attributesXml = SimpleXML.setInt(attributesXml, "grantID", xmlGrantID, null);
                                log.debug("TransactionProcessor:    Inserting note: changing grantID new="+xmlGrantID);
                            }
                            
                            ps.setInt(1, instanceID);
                            ps.setInt(2, noteUserDataID);
                            ps.setLong(3, creationTime);
                            ps.setInt(4, noteType);
                            ps.setInt(5, priority);
                            ps.setString(6, bodyHtml);    
                            ps.setString(7, attributesXml);    
                            ps.setInt(8, status);
                            ps.setInt(9, parentNoteID);
                            
                            ps.execute();
                            ps.close();
                            log.debug("TransactionProcessor:    Inserting note: owner: " + noteUserDataID);
                            break;
                    } // switch (table)
                }

            } // while (true)

            // The touched IDs go to the calculator, which works on this connection before any row
            // named for deletion has been removed.
            drm.setDirectlyModifiedIDs(modifiedIDs);
            drm.calculateAffects(con);
            log.debug("TransactionProcessor:    modifiedUsers: " + drm.getAffectedUserItemIDs());

            // second pass over the same parameters: deletions, after the affected users and nodes are known
            parameterIndex = startingIndex;
            while (true) {
                log.debug("TransactionProcessor: Entering Loop2 (deletions)");
                // The first pass already ran all non-delete work, so here each record is only
                // consumed, except deletions.
                int transactionType = message.getParameterByte(parameterIndex++);
                log.debug("TransactionProcessor:   Transaction Type: " + transactionType);
                if (transactionType == 4) {
                    log.debug("TransactionProcessor:   Exiting loop2 (delete)");
                    break;
                }
                if (transactionType == 6) {
                    // skip the request number and the seven invitation parameters
                    message.getParameterInt(parameterIndex++);
                    parameterIndex += 7;
                    continue;
                }
                int tableID = message.getParameterByte(parameterIndex++);
                int instanceID = idConverter.convert(message.getParameterInt(parameterIndex++), tableID, con);
                log.debug("TransactionProcessor:   Transaction Type: " + transactionType + " tableID: " + tableID + ", instanceID: " + instanceID);
                // A -1 type with an ID of -1 also ends this pass.
                if (transactionType == -1 && instanceID == -1) {
                    break;
                }
                if (transactionType == 5) {
                    log.debug("TransactionProcessor:   Ignoring insert notification");
                    continue;
                }
                // Steps over the column-ID array and one value per column, matching what the first
                // pass consumed.
                if (transactionType == 3) {
                    log.debug("TransactionProcessor:   Ignoring update");
                    byte colIDs[] = message.getParameterByteArray(parameterIndex++);
                    parameterIndex += colIDs.length;
                    continue;
                }
                if (transactionType == 2) {
                    log.debug("TransactionProcessor:   Ignoring insert");
                    // An invited-user record holds five values, a device ID whose -1 makes its
                    // slot reused, then message and subject: a device ID of -1 advances 5+1-1+2 =
                    // 7 slots, any other value 8.
                    if (tableID == 2) {
                        parameterIndex += 5;
                        if (message.getParameterInt(parameterIndex++) == -1) parameterIndex--;
                        parameterIndex += 2;
                    } else if (tableID == 3 && message.getParameterString(parameterIndex + 2) == null) {
                        parameterIndex += 2;
                    } else {
                        parameterIndex += insertColumnsPerRecord[tableID];
                    }
                    continue;
                }
                if (transactionType == 1) {
                    // Deleting a grant first removes its permission rows one by one, so none is
                    // left referring to it.
                    if (tableID == 3) {
                        String sql = "select grantPermissionID from grantPermission where grantItemID=?";
                        int grantPermissionIDs[] = lorlelin.db.util.PreparedStatements.getIntArray(sql, instanceID, con);
                        if (grantPermissionIDs != null) {
                            sql = "delete from grantPermission where grantPermissionID=?";
                            PreparedStatement ps = con.prepareStatement(sql);
                            for (int i = 0; i < grantPermissionIDs.length; i++) {
                                ps.setInt(1, grantPermissionIDs[i]);                    
                                ps.execute();
                            }
                            ps.close();
                        }
                    }
                    // Deleting a device first removes the permissions of every grant on that
                    // device, then those grants, and only then the device row below.
                    if (tableID == 0) {
                        String sql = "select grantPermissionID from grantPermission p, grantItem g where p.grantitemid = g.grantitemid and deviceItemID=?";
						int grantPermissionIDs[] = lorlelin.db.util.PreparedStatements.getIntArray( sql, instanceID, con);
                        if (grantPermissionIDs != null) {
                            sql = "delete from grantPermission where grantPermissionID=?";
                            PreparedStatement ps = con.prepareStatement(sql);
                            for (int i = 0; i < grantPermissionIDs.length; i++) {
                                ps.setInt(1, grantPermissionIDs[i]);                    
                                ps.execute();
                            }
                            ps.close();
                        }
                        sql = "select grantitemid from grantitem where deviceItemID=?";
                        int grantItemIDs[] = lorlelin.db.util.PreparedStatements.getIntArray(sql, instanceID, con);
                        if (grantItemIDs != null) {
                            sql = "delete from grantitem where grantItemID=?";
                            PreparedStatement ps = con.prepareStatement(sql);
                            for (int i = 0; i < grantItemIDs.length; i++) {
                                ps.setInt(1, grantItemIDs[i]);                    
                                ps.execute();
                            }
                            ps.close();
                        }
                    }
                    // The row itself is removed by its table's key column, with instanceID already
                    // converted.
                    String sql = "delete from " + tableNames[tableID] + " where " + keyNames[tableID] + "=?";
                    log.debug("TransactionProcessor:   Deleting: " + sql + ", " + instanceID);
                    
                    PreparedStatement ps = con.prepareStatement(sql);
                    ps.setInt(1, instanceID);                    
                    ps.execute();
                    ps.close();
                }
            }
            
            // Sends out the invitations queued in both passes' worth of records; this happens
            // before the commit below.
            m_invitationSystem.processPendingInvitations();

            // perform notifications
            incrementUserVersionNumbers( drm.getAffectedUserItemIDs(), con);
            incrementNodeVersionNumbers( drm.getAffectedNodeIDs(), con);

            // commit changes
            log.debug("*********************************************************************************");
            log.debug("INFO: Transaction Processor: Commiting Transaction");
            log.debug("*********************************************************************************");
            // The only commit for the whole batch.
            con.commit();
            committed = true;
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
        } catch (Exception e) {
			log.error("ERROR: Transaction Processor: Could not commit transaction "+e);
            log.error(ThreadUtil.getStackTrace(e));
            e.printStackTrace();
            lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
        }
        
        // Runs after success and failure alike, handing the calculated affects to this processor.
        drm.addAffectsToTransactionProcessor();
        // create the return message for the user:
        //    -a boolean flag, true when the transaction was committed
        //    -if a user is given:
        //        -int array of the old temporary IDs
        //        -int array of the new permanent IDs
        int outputMsgID = (message.getMessageID() == 10026) ? 10027 : 10007;
        Message resultMessage = lorlelin.service.b.MessageFactory.createOutputMessage(outputMsgID);
        resultMessage.addParameterBoolean(committed);
        // With a user given, the reply carries parallel arrays: oldIDs[i] is a temporary ID the
        // client sent and newIDs[i] the database ID it became, for example {-10, -11} and {5001,
        // 5002}; empty arrays replace null so both are always present.
        if (userItemID != -1) {
            int oldIDs[] = idConverter.tempIDs.getArray();
            int newIDs[] = idConverter.updatedIDs.getArray();
            if (oldIDs == null) oldIDs = new int[0];
            if (newIDs == null) newIDs = new int[0];
            resultMessage.addParameterIntArray(oldIDs);
            resultMessage.addParameterIntArray(newIDs);
            MessageMaker messageMaker = new MessageMaker();
            // The reply gets its header and is then handed to the user's message queue by
            // addDataToUserMessage.
            MessageMaker.appendHeaderToMessage( resultMessage, true);
            messageMaker.addDataToUserMessage(userItemID, resultMessage);
        }

        return resultMessage;
    } //processTransaction
    
    /**
     * Inserts a top-level note (parent -1) for a user with a fresh unique ID and the current time,
     * then commits the caller's connection, so any other work pending on it is committed as well.
     * Any failure returns false instead of throwing.
     */
    public static boolean insertNote(int userDataID, int noteType, int priority, String bodyHtml, String attributesXml, int status, Connection con) {
		// insert note
		String sql = "insert into note(NoteID, UserItemID, CreationTime, NoteType, Priority, BodyHtml, AttributesXml, Status, ParentNoteID) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = null;
		try {
		    ps = con.prepareStatement(sql);

		    int instanceID = lorlelin.db.util.UniqueIds.getUniqueId(con);
		    long creationTime = System.currentTimeMillis();
		    int parentNoteID = -1;        
		    
		    ps.setInt(1, instanceID);
		    ps.setInt(2, userDataID);
		    ps.setLong(3, creationTime);
		    ps.setInt(4, noteType);
		    ps.setInt(5, priority);
		    ps.setString(6, bodyHtml);    
		    ps.setString(7, attributesXml);    
		    ps.setInt(8, status);
		    ps.setInt(9, parentNoteID);
		    
		    ps.execute();
		    con.commit();
		    ps.close();
		    return true;
		} catch (Exception e) {
			return false;
		}		
	}    

	/**
	 * Gives a user a permission on a device. Returns false at once when the user already has a
	 * grant on that device; otherwise inserts a GrantItem row and one GrantPermission row for each
	 * contained permission plus the requested code. For any code other than 80 the contained
	 * permissions from PermissionUtil are added first, so a code containing two others yields
	 * three permission rows. Every permission insert is followed by a commit on the caller's
	 * connection.
	 */
	public static boolean insertGrant( int userItemId, int deviceID, int permissionCode, Connection con) {
		System.out.println("***insertGrant() deviceItemID: "+deviceID);	
		PreparedStatement ps = null;

		//start with empty permission code set
		lorlelin.util.b.IntVector allPermissionCodes = new lorlelin.util.b.IntVector();
        if (permissionCode != 80) {
            int[] innerPermissions = PermissionUtil.getContainedPermissions( permissionCode);
			if (innerPermissions != null && innerPermissions.length > 0) {				
                for (int i = 0; i < innerPermissions.length; i++) {
					allPermissionCodes.add( innerPermissions[i]); //add all inner permission codes
				}
            }            
		}
		
		// Checked after the permission list is built but before any row is written, so an existing
		// grant leaves the database untouched.
		if (doesGrantExist( userItemId, deviceID, con)) {
			return false;
		}
		try {
			int grantItemID = lorlelin.db.util.UniqueIds.getUniqueId(con);
			
			String sql = "insert into GrantItem(GrantItemID, UserItemID, DeviceItemID, STATUS) values (?, ?, ?, ?)";
			ps = con.prepareStatement(sql);
			
			ps.setInt(1, grantItemID);
			ps.setInt(2, userItemId); //this is the user to which we give the permission
			ps.setInt(3, deviceID);
			ps.setInt(4, 2);
		    
			ps.execute();
		    
			// The requested code is appended after the contained ones, so its row is inserted
			// last.
			allPermissionCodes.add( permissionCode); //add the parental permission
			int grantPermissionID = -1;
						
			sql = "insert into GrantPermission(GrantPermissionID, GrantItemID, PermissionCode) values (?, ?, ?)";
			ps = con.prepareStatement(sql);
		    
			for (int i = 0; i < allPermissionCodes.size(); i++) {
				// Every permission row gets its own unique ID from the shared generator.
				grantPermissionID = lorlelin.db.util.UniqueIds.getUniqueId(con);

				ps.setInt(1, grantPermissionID);
				ps.setInt(2, grantItemID);
				ps.setInt(3, allPermissionCodes.getInt( i));

				ps.execute();
				con.commit();
			}
            
			ps.close();
			}catch(Exception e){
		    return false;
		}
		return true;
	}  
		
	/**
	 * Counts grant rows for the user and device pair; an SQL error is printed and yields false,
	 * which lets insertGrant go ahead.
	 */
	public static boolean doesGrantExist( int userItemId, int deviceID, Connection con) {
		boolean retVal = false;
		String sql = "select count(*) from grantitem where useritemid = ? and deviceitemid = ?";	
		try {
			PreparedStatement ps = con.prepareStatement(sql);		
			ps.setInt(1, userItemId);
			ps.setInt(2, deviceID);
			ResultSet rs = ps.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					int rowCount = rs.getInt(1);
					retVal = (rowCount > 0) ? true : false; 
				}
			}			
		} catch (SQLException se) {
			se.printStackTrace();
		}
		return retVal;
	}

    /**
     * Records computers going offline and online by clearing or setting the value-2 flag bit on
     * node and device rows addressed by global IDs. The change then spreads to the nodes of
     * changed devices, the devices on changed nodes, the grants on all those devices and the users
     * holding them; node and user version numbers are incremented and queued for distribution. The
     * flag changes and the version bumps are committed separately; any exception returns false.
     */
    public boolean updateConnectionStatus(long[] addedGlobalComputerIDs, long[] removedGlobalComputerIDs) {
		Connection con = null;
		try {
			con = lorlelin.db.connection.ConnectionPools.getConnection();

            lorlelin.util.b.LongVector directlyModifiedNodesVector = new lorlelin.util.b.LongVector(10, 10);
            lorlelin.util.b.LongVector directlyModifiedDevicesVector = new lorlelin.util.b.LongVector(10, 10);

            int removedGlobalIDCount = 0;
            // A null array counts as empty.
            if (removedGlobalComputerIDs != null) removedGlobalIDCount = removedGlobalComputerIDs.length;
            for (int index = 0; index < removedGlobalIDCount; index++) {
                long removedGlobalID = removedGlobalComputerIDs[index];
                // Each global ID yields a type and a row ID; type 2 addresses Node and type 3
                // DeviceItem, any other type is skipped.
                int idType = GlobalIds.getType(removedGlobalID);
                if (idType == 2) { // node
                    long nodeID = GlobalIds.getID(removedGlobalID);
                    int flags = lorlelin.db.util.PreparedStatements.getInt( "select flags from node where nodeid=?", (int)nodeID, -1, con);
                    // Only rows whose bit actually changes are recorded, so a repeated offline
                    // report causes no notification.
                    if ((flags & 2) != 0) { // clear the online flag
                        flags -= 2;
                        lorlelin.db.util.PreparedStatements.executeStatement( "update node set flags=? where nodeID=?", flags, nodeID, con);
                        directlyModifiedNodesVector.add( nodeID);
                    }
                } else if (idType == 3) { // device
                    long deviceID = GlobalIds.getID( removedGlobalID);
                    int flags = lorlelin.db.util.PreparedStatements.getInt( "select flags from deviceItem where deviceItemid=?", (int)deviceID, -1, con);
                    if ((flags & 2) != 0) {
                        flags -= 2;
                        lorlelin.db.util.PreparedStatements.executeStatement( "update deviceItem set flags=? where deviceItemID=?", flags, deviceID, con);
                        directlyModifiedDevicesVector.add( deviceID);
                    }
                }
            }

            int addedGlobalIDCount = 0;
            if (addedGlobalComputerIDs != null) addedGlobalIDCount = addedGlobalComputerIDs.length;
            for (int index = 0; index < addedGlobalIDCount; index++) {
                long addedGlobalID = addedGlobalComputerIDs[index];
                int idType = GlobalIds.getType( addedGlobalID);
                if (idType == 2) { // node
                    long nodeID = GlobalIds.getID( addedGlobalID);
                    int flags = lorlelin.db.util.PreparedStatements.getInt( "select flags from node where nodeid=?", (int)nodeID, -1, con);
                    // A missing row reads as -1, whose value-2 bit is already set, so nothing is
                    // written or recorded for it.
                    if ((flags & 2) == 0) { // set the online flag
                        flags += 2;
                        lorlelin.db.util.PreparedStatements.executeStatement( "update node set flags=? where nodeID=?", flags, nodeID, con);
                        directlyModifiedNodesVector.add( nodeID);
                    }
                } else if (idType == 3) { // device
                    long deviceID = GlobalIds.getID( addedGlobalID);
                    int flags = lorlelin.db.util.PreparedStatements.getInt( "select flags from deviceItem where deviceItemid=?", (int)deviceID, -1, con);
                    if ((flags & 2) == 0) {
                        flags += 2;
                        lorlelin.db.util.PreparedStatements.executeStatement( "update deviceItem set flags=? where deviceItemID=?", flags, deviceID, con);
                        directlyModifiedDevicesVector.add( deviceID);
                    }
                }
            }
            // The flag changes are committed before the propagation queries, independently of the
            // version bumps below.
            con.commit(); //commit changes

            // make sure to notify clients of the connection status update
            int directlyModifiedDevices[] = directlyModifiedDevicesVector.getIntArray();
            int directlyModifiedNodes[] = directlyModifiedNodesVector.getIntArray();

            // select the affected nodes, devices, grants and users from the directly modified ones
            int modifiedNodes[] = null;
            // Nodes that hold a changed device are combined with the directly changed nodes; each
            // query is guarded because its input array may be null.
            if (directlyModifiedDevices != null)
				modifiedNodes = lorlelin.db.util.PreparedStatements.getIntArray("select distinct nodeID from DeviceItem where DeviceItemID in (" +
                                                                              lorlelin.util.b.IntVector.getCSV(directlyModifiedDevices) + ")", con);
            modifiedNodes = lorlelin.util.b.IntVector.addArray(modifiedNodes, directlyModifiedNodes);

			int pendingNodes[] = modifiedNodes;

            int modifiedDevices[] = null;
            // Devices on a changed node are combined with the directly changed devices, so both
            // directions of the change reach the same device set.
            if (directlyModifiedNodes != null)
				modifiedDevices = lorlelin.db.util.PreparedStatements.getIntArray("select distinct deviceItemID from DeviceItem where nodeID in (" +
                                                                                lorlelin.util.b.IntVector.getCSV(directlyModifiedNodes) + ")", con);

            modifiedDevices = lorlelin.util.b.IntVector.addArray(modifiedDevices, directlyModifiedDevices);
            int modifiedGrants[] = null;
            // Grants on any affected device lead to the users who hold them.
            if (modifiedDevices != null)
				modifiedGrants = lorlelin.db.util.PreparedStatements.getIntArray("select distinct grantItemID from GrantItem where deviceItemID in (" +
                                                                               lorlelin.util.b.IntVector.getCSV( modifiedDevices) + ")", con);

            int modifiedUsers[] = null;
            if (modifiedGrants != null)
				modifiedUsers = lorlelin.db.util.PreparedStatements.getIntArray("select distinct userItemID from GrantItem where grantItemID in (" +
                                                                              lorlelin.util.b.IntVector.getCSV( modifiedGrants) + ")", con);

            // Node versions are bumped with the same statement incrementNodeVersionNumbers uses,
            // and the nodes are queued for their owners' connection servers.
            if (pendingNodes != null && pendingNodes.length > 0) {
				String sql = "update node set VersionNumber=VersionNumber+1 where nodeID in (" + lorlelin.util.b.IntVector.getCSV( pendingNodes) + ")";
				CommonDBMethods.submitStatement( sql, false, con);
                addNodeIDsNeedingUpdates( pendingNodes, con);
                log.debug("Pending Nodes Added: " + lorlelin.util.b.IntVector.getCSV(pendingNodes));
            } else {
                log.debug("No Pending nodes to be Added");
            }

            int pendingUsers[] = modifiedUsers;
            // Affected users get a version bump and pending updates of their own.
            if (pendingUsers != null && pendingUsers.length > 0) {
				incrementUserVersionNumbers( pendingUsers, con);
                addUserIDsNeedingUpdates( pendingUsers, con);
                log.debug("Pending Users Added: " + lorlelin.util.b.IntVector.getCSV(pendingUsers));
            } else {
                log.debug("No Pending users to be Added");
            }

            // Second commit, covering only the version increments.
            con.commit(); //commit version numbers
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
		} catch (Exception e) {
			e.printStackTrace();
	        lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
			return false;
		}

		return true;
    } //updateConnectionStatus

    /**
     * Increments VersionNumber of all listed users in one statement built from a comma-separated
     * ID list, on the caller's connection; null or empty input does nothing.
     */
    public static void incrementUserVersionNumbers(int[] pendingUsers, Connection con) {
        if (pendingUsers == null) return;
        if (pendingUsers.length == 0) return;

        String sql = "update userItem set VersionNumber=VersionNumber+1 where userItemID in (" + lorlelin.util.b.IntVector.getCSV(pendingUsers) + ")";
        CommonDBMethods.submitStatement(sql, false, con);
        log.debug("TransactionProcessor:   Updating user versions " + sql);
    }

    /**
     * Node counterpart of incrementUserVersionNumbers with the same null and empty handling.
     */
    public static void incrementNodeVersionNumbers(int[] pendingNodes, Connection con) {
        if (pendingNodes == null) return;
        if (pendingNodes.length == 0) return;

        String sql = "update node set VersionNumber=VersionNumber+1 where nodeID in (" + lorlelin.util.b.IntVector.getCSV(pendingNodes) + ")";
        CommonDBMethods.submitStatement(sql, false, con);
        log.debug("TransactionProcessor:   Updating node versions " + sql);
    }

    /**
     * Reads one node's version number, passing -1 as the fallback value to getInt.
     */
    public static int getNodeVersionNumber(int nodeID) {
        String sql = "select VersionNumber from Node where NodeID=?";
        return lorlelin.db.util.PreparedStatements.getInt(sql, nodeID, -1);
    }

    /**
     * Reads one user's version number, passing -1 as the fallback value to getInt.
     */
    public static int getUserVersionNumber(int userItemID) {
        String sql = "select VersionNumber from UserItem where UserItemID=?";
        return lorlelin.db.util.PreparedStatements.getInt(sql, userItemID, -1);
    }

    /**
     * Single-node increment that takes no connection argument.
     */
    public static boolean incrementNodeVersionNumber(int nodeID) {
        String sql = "update node set VersionNumber=VersionNumber+1 where NodeID=?";
        return lorlelin.db.util.PreparedStatements.executeStatement(sql, nodeID);
    }

    /**
     * Single-user increment that takes no connection argument.
     */
    public static boolean incrementUserVersionNumber(int userItemID) {
        String sql = "update UserItem set VersionNumber=VersionNumber+1 where UserItemID=?";
        return lorlelin.db.util.PreparedStatements.executeStatement(sql, userItemID);
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    /**
     * Starts the run thread and waits in 50 ms sleeps until run has set isRunning, so the caller
     * never sees a processor that is not yet running.
     */
    public void startRunning() {
        doExit = false;
        Thread runner = new Thread(this, "TransactionProcessor: distribute updates manager");
        runner.start();
        while (!isRunning) ThreadUtil.snore(50);
        log.debug("Started thread");
    }

    /**
     * Signals the loop to end and waits until run clears isRunning; doExit is then reset so
     * startRunning can be called again.
     */
    public void stopRunning() {
        doExit = true;
        while (isRunning) ThreadUtil.snore(50);
        doExit = false;
        log.debug("Stopped thread");
    }
    
    /**
     * Calls subrun at most once per subrunRepeatInterval: if a cycle took 100 ms the thread sleeps
     * 250 - 100 = 150 ms, and if it took 300 ms the delay is -50, so the next cycle starts at
     * once.
     */
    public void run() {
        isRunning = true;
        while (!doExit) {
            long lastStartTime = System.currentTimeMillis();
            subrun();
            int delay = (int)(lastStartTime + subrunRepeatInterval - System.currentTimeMillis());
            if (delay > 0) ThreadUtil.snore(delay);
        }
        isRunning = false;
        log.debug("Exiting Run thread");
    }

    /**
     * Queues one node update per listed node, addressed to the connection-server name of the
     * node's owner; nodes without an owner row drop out of the join. Each update is queued with
     * connection ID -1. SQL errors are swallowed after the statement and result set are closed.
     */
    public void addNodeIDsNeedingUpdates(int newNodeIDs[], Connection con) {
        if (newNodeIDs == null) return;
        String nodeIDStr = lorlelin.util.b.IntVector.getCSV( newNodeIDs);
		String queryString = "select nodeID, csName, Node.ConnectionID from Node, UserItem where nodeID in(" + nodeIDStr + ") AND Node.OwnerID=UserItem.UserItemID";
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            ps = con.prepareStatement(queryString);
            rset = ps.executeQuery();
            while (rset.next()) {
                int nodeID = rset.getInt(1);
                String csName = rset.getString(2);
                int connectionID = rset.getInt(3);
                addPendingNodeUpdate(nodeID, csName, -1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (SQLException e) {
            lorlelin.db.connection.ConnectionPools.closeAndCatch(rset, ps);
		}
    }

    /**
     * Single-user form of addUserIDsNeedingUpdates on the caller's connection.
     */
    public void addUserIDNeedingUpdate(int userItemID, Connection con) {
        int userItemIDs[] = new int[1];
        userItemIDs[0] = userItemID;
        addUserIDsNeedingUpdates(userItemIDs, con);
    }

    /**
     * Same as the connection form but opens and closes a pooled connection of its own; failures
     * are swallowed.
     */
    public void addUserIDsNeedingUpdates(int newUserIDs[]) {
        Connection con = null;
        try {
            con = lorlelin.db.connection.ConnectionPools.getConnection();
            addUserIDsNeedingUpdates(newUserIDs, con);
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
        } catch (Exception e) {
            lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);            
        }
    }
    
    /**
     * Queues updates for each listed user from three queries: the user's own connection-server
     * name, the user's matching connections, and the nodes the user is connected to. One user can
     * therefore produce several pending updates.
     */
    public void addUserIDsNeedingUpdates(int newUserIDs[], Connection con) {
        if (newUserIDs == null) return;
        if (newUserIDs.length == 0) return;

        PreparedStatement ps = null;
        ResultSet rset = null;

        String userIDStr = lorlelin.util.b.IntVector.getCSV(newUserIDs);
		// First query: each user's own connection-server name, queued with node -1 and connection
		// -1.
		String queryString1 = "select userItemID, csName, connectionID from useritem where useritemID in (" + userIDStr + ")";
		// Second query: the user's connections whose username begins with WebtopUser, matched by
		// canid, queued with their connection ID so that single connection can be addressed.
		String queryString2 = "select u.userItemID, u.csName, c.connectionID from useritem u, connection c where c.canid = u.canid and c.username like 'WebtopUser%' and u.useritemID in (" + userIDStr + ")";
        try {
            ps = con.prepareStatement(queryString1);
            rset = ps.executeQuery();
            while (rset.next()) {
                int userID = rset.getInt(1);
                String csName = rset.getString(2);
                int connectionID = rset.getInt(3);
                addPendingUserUpdate(userID, -1, csName, -1);
            }

            ps = con.prepareStatement(queryString2);
            rset = ps.executeQuery();
            while (rset.next()) {
                int userID = rset.getInt(1);
                String csName = rset.getString(2);
                int connectionID = rset.getInt(3);
                addPendingUserUpdate(userID, -1, csName, connectionID);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (Throwable e) {
            lorlelin.db.connection.ConnectionPools.closeAndCatch(rset, ps);
        }
        // Third query: nodes the users are connected to, queued with the node ID under the node
        // owner's connection-server name; it runs even when the first two queries failed.
        queryString1 = "select connectedUserItemID, csName, Node.connectionID, NodeID from Node, UserItem where connectedUserItemID in (" + userIDStr + ") AND Node.OwnerID=UserItem.UserItemID";
        try {
            ps = con.prepareStatement(queryString1);
            rset = ps.executeQuery();
            while (rset.next()) {
                int userID = rset.getInt(1);
                String csName = rset.getString(2);
                int connectionID = rset.getInt(3);
                int nodeID = rset.getInt(4);
                addPendingUserUpdate(userID, nodeID, csName, -1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (Throwable e) {
			e.printStackTrace();
            lorlelin.db.connection.ConnectionPools.closeAndCatch(rset, ps);
        }
    }
    
    /**
     * Appends without checking for duplicates; duplicates are only merged for local updates in
     * addUniqueLocalPendingUpdate.
     */
    public synchronized void addPendingNodeUpdate(int nodeID, String csName, int connectionID) {
        log.debug("Added pending node update for node " + nodeID + " csName " + csName + ", t=" + System.currentTimeMillis() +
            " pendingCount=" + allPendingUpdates.size());
        allPendingUpdates.addElement(new PendingUpdate(true, nodeID, -1, csName, connectionID));
    }

    /**
     * A user update carries both the user and, when known, the node through which the user is
     * connected.
     */
    public synchronized void addPendingUserUpdate(int userID, int nodeID, String csName, int connectionID) {
        log.debug("Added pending user update for node " + nodeID + " csName " + csName + " userID " + userID + ", connectionID=" + connectionID +
                  " t=" + System.currentTimeMillis() + " pendingCount=" + allPendingUpdates.size());
        allPendingUpdates.addElement(new PendingUpdate(false, nodeID, userID, csName, connectionID));
    }

    /**
     * Adds to the local list unless an entry equal by PendingUpdate.equals is already there, so
     * repeated changes within one cycle notify only once.
     */
    public synchronized void addUniqueLocalPendingUpdate(PendingUpdate pendingUpdate) {
        log.debug("TransactionProcessor.addUniqueLocalPendingUpdate() " + pendingUpdate.getText());
        // search to see if the pending update is already in the Vector
        for (int i = 0; i < localPendingUpdates.size(); i++) {
            if (((PendingUpdate)localPendingUpdates.elementAt(i)).equals(pendingUpdate)) return; //already here ...
        }
        localPendingUpdates.addElement(pendingUpdate); //no dublicates
    }

    /**
     * Walks the queue backwards so removing an entry does not shift entries not yet visited.
     * Entries for the local connection-server name move to the local list; entries with no name
     * are dropped, and so is every entry when the local name is null.
     */
    private synchronized void moveLocalPendingUpdates() {
        String localCsName = lorlelin.webTop.server.webPage.WebPageConstants.getLocalConnectionServerName();
        for (int i = allPendingUpdates.size() - 1; i >= 0; i--) {
            PendingUpdate pendingUpdate = (PendingUpdate)allPendingUpdates.elementAt(i);
            if (!(localCsName == null || pendingUpdate == null || pendingUpdate.csName == null)) {
                if (pendingUpdate.csName.equals(localCsName)) {
                    addUniqueLocalPendingUpdate(pendingUpdate);
                    allPendingUpdates.removeElementAt(i); // remove local pending updates from queue
                }
            } else {
                allPendingUpdates.removeElementAt(i);
            }
        }
    }
    
    /**
     * Returns all remaining updates that share the connection-server name of the first entry,
     * removing them from the queue, or null when the queue is empty once local updates are moved
     * out. For a queue [A1, B1, A2] the set for A holds A2 then A1, and [B1] remains.
     */
    private synchronized RemoteUpdateSet getNextRemoteUpdateSet() {
        moveLocalPendingUpdates();

        RemoteUpdateSet updateSet = new RemoteUpdateSet();
        int c = allPendingUpdates.size();
        // since only remote connection updates will be available
        // from this point out, search for
        // a csName for one update
        if (c == 0) return null;
        String csName = ((PendingUpdate)allPendingUpdates.elementAt(0)).csName;
        log.info("Making update set for " + csName + " with " + updateSet.pendingUpdates.size() + " elements");

        // search through all the entries to coalesce them into one item
        for (int i = c - 1; i >= 0; i--) {
            PendingUpdate pendingUpdate = (PendingUpdate)allPendingUpdates.elementAt(i);
            if (pendingUpdate.csName.equals(csName)) {
                updateSet.addPendingUpdate(pendingUpdate);
                allPendingUpdates.removeElementAt(i);
                log.info("   adding to update set nodeID: " + pendingUpdate.nodeID + " userID: " + pendingUpdate.userID + " connectionID; " + pendingUpdate.connectionID);
            }
        }
        log.debug("Made update set for " + csName + " with " + updateSet.pendingUpdates.size() + " elements");
        updateSet.csName = csName;
        return updateSet;
    }

    /**
     * Each loop pass removes at least the first queued entry's group, so the loop ends once the
     * queue is empty; every group is sent on its own thread. Local updates are then removed from
     * their list and each handed to an UpdateDistributor running on its own thread.
     */
    private void distributeUpdates() {
        log.debug("***TransactionProcessor.distributeUpdates()***");
        // send all remote updates out
        while (allPendingUpdates.size() > 0) {
            RemoteUpdateSet nextRemoteUpdateSet = getNextRemoteUpdateSet();
            if (nextRemoteUpdateSet != null) {
                log.debug("Sending update info to connection server with name: " + nextRemoteUpdateSet.csName);
                nextRemoteUpdateSet.distributeOnSeparateThread();
            }
        }
        // perform local notifications
        for (int i = localPendingUpdates.size() - 1; i >= 0; i--) {
            PendingUpdate pendingUpdate = (PendingUpdate)localPendingUpdates.elementAt(i);
            localPendingUpdates.removeElementAt(i);
            log.debug("TransactionProcessor: launching LocalDistributor for " + pendingUpdate.getText() + ", t=" + System.currentTimeMillis());
            UpdateDistributor localDistributor = new UpdateDistributor(this, pendingUpdate);
            localDistributor.distributeOnSeparateThread();
        }
    }

    /**
     * Catching Throwable keeps one failing cycle from ending the run thread.
     */
    protected void subrun() {
        try {
            distributeUpdates();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    } //subrun

    /**
     * Opens its own connection through the null-connection path.
     */
    public void notifyOfChangedUser(int userItemID) {
        notifyOfChangedUser(userItemID, null);
    }

    /**
     * Wraps one user ID in an array for the array form.
     */
    public void notifyOfChangedUser(int userItemID, Connection con) {
        int userItemIDs[] = new int[1];
        userItemIDs[0] = userItemID;
        notifyOfChangedUser(userItemIDs, con);
    }

    public void notifyOfChangedUser(int userItemIDs[]) {
        notifyOfChangedUser(userItemIDs, null);
    }

    /**
     * Bumps version numbers of the users and nodes affected by changes to the listed users and
     * hands the affects on. With a null connection it opens, commits and closes its own; with a
     * given connection the caller must commit and close it.
     */
    public void notifyOfChangedUser(int userItemIDs[], Connection con) {
        AffectCalculator drm = new AffectCalculator();
        // without a given connection a connection of our own is opened, committed and closed
        boolean ownConnection = con == null;
        try {
            if (ownConnection) {
                con = lorlelin.db.connection.ConnectionPools.getConnection();
            }
            // Only the user slot is filled, so the calculation starts from users alone.
            drm.setDirectlyModifiedIDs(null, userItemIDs, null, null, null, null);
            drm.calculateAffects(con);
            incrementUserVersionNumbers( drm.getAffectedUserItemIDs(), con);
            incrementNodeVersionNumbers( drm.getAffectedNodeIDs(), con);
            if (ownConnection) {
                con.commit();
                lorlelin.db.connection.ConnectionPools.closeConnection(con);
            }
        } catch (Exception e) {
            log.error("ERROR: Transaction Processor: notifyOfChangedUser: Could not commit transaction");
            e.printStackTrace();
            if (ownConnection) {
                lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
            }
        }
        // Runs even when the version update failed.
        drm.addAffectsToTransactionProcessor();
    }

    /**
     * Leaves an alert note for every other user with the same e-mail address, linking each to its
     * profile page. Returns the alerted IDs, null when no such user exists, or the IDs gathered so
     * far when a failure interrupts the loop.
     */
    public static lorlelin.util.b.IntVector sendAlertToNonVerifiedUsers(int userItemID) {
        System.out.println("***sendAlertToNonVerifiedUsers()***");
        lorlelin.util.b.IntVector alertedUserItemIDs = new lorlelin.util.b.IntVector();
        // The note text is taken from the string table in the given user's locale, not the
        // recipients' locales.
        Locale userLocale = getUserLocale(userItemID);
        StringBuffer buffer = new StringBuffer(lorlelin.webTop.server.utilities.StringTable.getString(lorlelin.webTop.server.utilities.StringTable.NOTIFY_UNVERIFIED_USERS, userLocale));
        Connection con = null;
        try {
            con = lorlelin.db.connection.ConnectionPools.getConnection();
            // other unverified users with the same email address
            int otherUserItemIDs[] = lorlelin.db.util.PreparedStatements.getIntArray("select useritemid from useritem where lower(email) = (select lower(email) from useritem where useritemid=?) and useritemid != ? and status & 512 = 0", userItemID, userItemID);
            if (otherUserItemIDs == null) {
                lorlelin.db.connection.ConnectionPools.closeConnection(con);
                return null;
            }
            for (int i = 0; i < otherUserItemIDs.length; i++) {
                int otherUserItemID = otherUserItemIDs[i];
                alertedUserItemIDs.add(otherUserItemID);
                // The link carries the recipient's ID encrypted and hex-encoded; for a text
                // "Verify [here] now" the note body becomes "Verify " + link + " now".
                String link = lorlelin.summit.util.ServerConfig.getServerURL() + "myAccount/editProfile.do?hadditional2=" +
                              PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(otherUserItemID));
                // the link replaces the bracketed part of the message text
                insertNote(otherUserItemID, 1000, 2000,
                           buffer.substring(0, buffer.indexOf("[")) + link + buffer.substring(buffer.indexOf("]") + 1), "", 1000, con);
            }
            // insertNote has already committed each note on this connection, so notes written
            // before a failure remain.
            con.commit();
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
        } catch (Exception e) {
            log.error("ERROR: Transaction Processor: Could not commit transaction");
            e.printStackTrace();
            lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
        }
        return alertedUserItemIDs;
    }

    /**
     * Turns the stored locale string into a Locale, defaulting to US when it is empty. "de_CH" or
     * "de-CH" gives language de and country CH; "en" gives language en with an empty country.
     */
    public static Locale getUserLocale(int userItemID) {
        String locale = lorlelin.webTop.server.UserItemQueries.getLocale(userItemID);
        Locale userLocale;
        if (StringFunctions.isEmpty(locale)) {
            userLocale = Locale.US;
        } else {
            String country = "";
            String language;
            // A separator at position 0 counts as none, so such a string is used whole as the
            // language.
            if (locale.indexOf('-') <= 0 && locale.indexOf('_') <= 0) {
                language = locale;
            } else {
                StringTokenizer tokenizer = new StringTokenizer(locale, "-_");
                language = tokenizer.nextToken();
                country = tokenizer.nextToken();
            }
            userLocale = new Locale(language, country, "");
        }
        return userLocale;
    }

    /**
     * Moves to toUserItemID every grant fromUserItemID holds on devices of nodes owned by someone
     * else, leaving out devices the target user already has a grant on, so no duplicate grant
     * results. When at least one grant moved, all of the source user's notes are moved as well.
     * The two updates are committed one after the other; failures are logged and swallowed.
     */
    public void moveAllNonOwnerPermissions(int fromUserItemID, int toUserItemID) {
        Connection con = null;
        try {
            String sql = "select grantItem.grantItemID from grantItem, deviceItem, node where grantItem.useritemID = " + fromUserItemID + " AND " +
                         "grantItem.deviceItemID = deviceItem.deviceItemID AND " +
                         "deviceItem.nodeID = node.nodeID AND node.ownerID != " + fromUserItemID + " " +
                         "and deviceItem.deviceItemID not in " +
                         "(select grantItem.deviceItemID from grantItem where grantItem.useritemID = " + toUserItemID + ")";
            System.out.println("***moveAllNonOwnerPermissions sql: " + sql);
            int grantItemIDs[] = lorlelin.db.util.PreparedStatements.getIntArray(sql);
            con = lorlelin.db.connection.ConnectionPools.getConnection();
            StringBuffer buffer = new StringBuffer();
            // Builds a comma-separated list, for example "12,15,20", for the IN clause; a null
            // result leaves it empty and nothing is changed.
            for (int i = 0; grantItemIDs != null && i < grantItemIDs.length; i++) {
                if (!StringFunctions.isEmpty(buffer.toString())) {
                    buffer.append(",");
                }
                buffer.append(grantItemIDs[i]);
            }
            if (!StringFunctions.isEmpty(buffer.toString())) {
                int grantRowsUpdated = con.prepareStatement("update grantitem set userItemID = " + toUserItemID + " where grantItemID in (" + buffer + ")").executeUpdate();
                log.debug("***TransactionProcessor.moveAllNonOwnerPermissions() update grantitem rowsUpdated: " + grantRowsUpdated);
                con.commit();
                PreparedStatement ps = con.prepareStatement("update note set useritemid = " + toUserItemID + " where useritemid = " + fromUserItemID);
                int noteRowsUpdated = ps.executeUpdate();
                log.debug("***TransactionProcessor.moveAllNonOwnerPermissions() update alerts rowsUpdated: " + noteRowsUpdated);
                con.commit();
                ps.close();
            }
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
        } catch (Exception e) {
            log.error("ERROR: Transaction Processor: Could not commit transaction");
            e.printStackTrace();
            lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
        }
    }

    /**
     * Behaves like the two-argument form, additionally printing each grant ID as it is collected.
     */
    public void moveAllNonOwnerPermissions(int fromUserItemID, int toUserItemID, boolean logGrantItems) {
        Connection con = null;
        try {
            String sql = "select grantItem.grantItemID from grantItem, deviceItem, node where grantItem.useritemID = " + fromUserItemID + " AND " +
                         "grantItem.deviceItemID = deviceItem.deviceItemID AND " +
                         "deviceItem.nodeID = node.nodeID AND node.ownerID != " + fromUserItemID + " " +
                         "and deviceItem.deviceItemID not in " +
                         "(select grantItem.deviceItemID from grantItem where grantItem.useritemID = " + toUserItemID + ")";
            log.debug("***moveAllNonOwnerPermissions sql: " + sql);
            int grantItemIDs[] = lorlelin.db.util.PreparedStatements.getIntArray(sql);
            con = lorlelin.db.connection.ConnectionPools.getConnection();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; grantItemIDs != null && i < grantItemIDs.length; i++) {
                System.out.println("***grant item i: " + i + " " + grantItemIDs[i]);
                if (!StringFunctions.isEmpty(buffer.toString())) {
                    buffer.append(",");
                }
                buffer.append(grantItemIDs[i]);
            }
            if (!StringFunctions.isEmpty(buffer.toString())) {
                int grantRowsUpdated = con.prepareStatement("update grantitem set userItemID = " + toUserItemID + " where grantItemID in (" + buffer + ")").executeUpdate();
                log.debug("***TransactionProcessor.moveAllNonOwnerPermissions() update grantitem rowsUpdated: " + grantRowsUpdated);
                con.commit();
                PreparedStatement ps = con.prepareStatement("update note set useritemid = " + toUserItemID + " where useritemid = " + fromUserItemID);
                int noteRowsUpdated = ps.executeUpdate();
                log.debug("***TransactionProcessor.moveAllNonOwnerPermissions() update alerts rowsUpdated: " + noteRowsUpdated);
                con.commit();
                ps.close();
            }
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
        } catch (Exception e) {
            log.error("ERROR: Transaction Processor: Could not commit transaction");
            e.printStackTrace();
            lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
        }
    }

	///////////////////////////////////////////////////////

    // maps temporary (negative) client IDs to new unique database IDs
    private class IdConverter {
        /**
         * Parallel lists: tempIDs[i] was replaced by updatedIDs[i]; processTransaction returns
         * both arrays as the reply's ID mapping.
         */
        public lorlelin.util.b.IntVector tempIDs = new lorlelin.util.b.IntVector(5, 5);
        public lorlelin.util.b.IntVector updatedIDs = new lorlelin.util.b.IntVector(5, 5);

        public IdConverter() {}

        /**
         * IDs of -9 and above are returned unchanged; only -10 and below are replaced. The first
         * convert(-12, 5, con) draws a unique ID, say 7000, and records -12 to 7000; every later
         * call for -12, in either pass, returns 7000 even with another table, since the cache is
         * keyed by the temporary ID alone.
         */
        public int convert(int instanceID, int table, Connection con) {
            // check permenant or relative (instance defined locally) first
            if (instanceID >= 0) return instanceID;
            if (instanceID > -10) return instanceID;

            // check to see if we already generated a new instance ID
            int index = tempIDs.indexOf(instanceID);
            if (index >= 0) return updatedIDs.getInt(index);
         
            // generate a unique ID
            int newID = -1;
            // All tables draw from the same unique-ID generator.
            switch (table) {
                case 0:
                    newID = lorlelin.db.util.UniqueIds.getUniqueId(con);
                    break;
                case 1:
                    newID = lorlelin.db.util.UniqueIds.getUniqueId(con);
                    break;
                case 2:
                    newID = lorlelin.db.util.UniqueIds.getUniqueId(con);
                    break;
                case 3:
                    newID = lorlelin.db.util.UniqueIds.getUniqueId(con);
                    break;
                case 4:
                    newID = lorlelin.db.util.UniqueIds.getUniqueId(con);
                    break;
                case 5:
                    newID = lorlelin.db.util.UniqueIds.getUniqueId(con);
                    break;
            }
            tempIDs.add(instanceID);
            updatedIDs.add(newID);
            return newID;
        }

		/**
		 * Records a mapping made outside convert, so the reply reports it too and later convert
		 * calls for oldNegativeID return newPositiveFromDbID.
		 */
		public void addConversionForInvitationSystem( int oldNegativeID, int newPositiveFromDbID) {
			tempIDs.add( oldNegativeID);
			updatedIDs.add( newPositiveFromDbID);			
		}
    } //IdConverter    
}
