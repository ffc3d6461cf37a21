/*
 * Holds one process-wide catalogue of user columns, each described by a FieldDescriptor that
 * carries a database name, a display caption, flags for date, numeric, discrete and groupable,
 * and, for discrete columns, a list of CaptionDbValue pairs. The static initializer builds every
 * descriptor from the paired _DB and _CAP constants and passes each one to addEntry. addEntry
 * stores it in three shared static collections: an ordered Vector and two Hashtables keyed by
 * caption and by db name. Callers then list every column in registration order through
 * getAllEntries, or resolve one column from either key through the two lookup methods.
 */
package lorlelin.marketingSystem.fastMark;

import java.util.Hashtable;
import java.util.Vector;

/**
 * All state and behaviour are static, so callers use the class methods directly and every caller
 * in the JVM shares the same registry.
 */
public class ColumnRegistry
{
	/**
	 * Keeps descriptors in the order addEntry received them; getAllEntries copies this order, so
	 * moving a block in the static initializer changes the order callers see.
	 */
	private static Vector columnEntries = new Vector();
	/**
	 * Maps a caption string to its descriptor. A later entry with an equal caption replaces the
	 * earlier one here, while the Vector keeps both.
	 */
	private static Hashtable columnCaptionMap = new Hashtable();
	/**
	 * Maps a db name to its descriptor, with the same replace-on-duplicate rule as the caption
	 * map. Lookups are exact and case-sensitive, so "billingType" matches and "billingtype" does
	 * not.
	 */
	private static Hashtable columnDbNameMap = new Hashtable();

	/**
	 * Each column is declared as a pair: the _DB string is the key for getColumnFromDbName and the
	 * _CAP string is the key for getColumnFromCaption. The static block registers all 57 pairs,
	 * each exactly once.
	 */
	public static final String USERITEMID_DB = "useritemid";
	public static final String USERITEMID_CAP = "UserItemID";
	public static final String USERNAME_DB = "username";
	public static final String USERNAME_CAP = "Username";
	public static final String FIRSTNAME_DB = "firstname";
	public static final String FIRSTNAME_CAP = "First Name";
	public static final String LASTNAME_DB = "lastname";
	public static final String LASTNAME_CAP = "Last Name";
	public static final String EMAIL_DB = "email";
	public static final String EMAIL_CAP = "Email";
	public static final String LOCALE_DB = "locale";
	public static final String LOCALE_CAP = "Locale";
	public static final String SIGNUPDATE_DB = "signupdate";
	public static final String SIGNUPDATE_CAP = "Signup Date";
	public static final String EXPIRATIONDATE_DB = "expirationdate";
	public static final String EXPIRATIONDATE_CAP = "Expiration Date";
	public static final String BILLING_TYPE_DB = "billingType";
	public static final String BILLING_TYPE_CAP = "Billing Type";
	public static final String USER_FLAGS_DB = "userFlags";
	public static final String USER_FLAGS_CAP = "User Flags";
	public static final String CSNAME_DB = "csname";
	public static final String CSNAME_CAP = "Connection Server Name";
	public static final String GENERATION_DB = "generation";
	public static final String GENERATION_CAP = "Generation";
	public static final String REFERRAL_DB = "referral";
	public static final String REFERRAL_CAP = "Referral";
	public static final String UNVERIFIED_EMAIL_DB = "unverifiedemail";
	public static final String UNVERIFIED_EMAIL_CAP = "Unverified Email";
	public static final String ALLOW_EMAILS_DB = "allowemails";
	public static final String ALLOW_EMAILS_CAP = "Allow Third Party Emails";
	public static final String EMAIL_OPTOUT_DB = "emailoptout";
	public static final String EMAIL_OPTOUT_CAP = "Email Optout";
	/**
	 * For this pair and a few others, such as the alliance id and the I Own PC count, the db
	 * string does not follow the constant's name, so trace a column by its string value rather
	 * than by the identifier.
	 */
	public static final String PRIRITIA_OPTOUT_DB = "mionetoptout";
	public static final String PRIRITIA_OPTOUT_CAP = "PririTia Optout";
	public static final String PAYMENT_MESSAGE_OPTOUT_DB = "paymessageoptout";
	public static final String PAYMENT_MESSAGE_OPTOUT_CAP = "Payment Message Optout";
	public static final String SUBSCRIPTION_DATE_DB = "subscriptiondate";
	public static final String SUBSCRIPTION_DATE_CAP = "Subscription Date";
	public static final String CANCELLATION_DATE_DB = "cancellationdate";
	public static final String CANCELLATION_DATE_CAP = "Cancellation Date";

	/**
	 * The address columns are plain text and none of them is discrete. Only street is left
	 * non-groupable when they are registered.
	 */
	public static final String ADDRESS_STREET_DB = "addr_street";
	public static final String ADDRESS_STREET_CAP = "Address - Street";
	public static final String ADDRESS_CITY_DB = "addr_city";
	public static final String ADDRESS_CITY_CAP = "Address - City";
	public static final String ADDRESS_ZIP_DB = "addr_zip";
	public static final String ADDRESS_ZIP_CAP = "Address - Zip";
	public static final String ADDRESS_COUNTRY_DB = "addr_country";
	public static final String ADDRESS_COUNTRY_CAP = "Address - Country";

	/**
	 * The db string for this column is "partnerId", not a form of the constant's name; the
	 * discrete codes for this column are added in the static block.
	 */
	public static final String ALLIANCE_ID_DB = "partnerId";
	public static final String ALLIANCE_ID_CAP = "Alliance ID";
	public static final String IS_VERIFIED_USER_DB = "isVerifiedUser";
	public static final String IS_VERIFIED_USER_CAP = "Is Verified User?";
	public static final String OTHERS_NUM_FOLDERS_SHARED_DB = "others_numFoldersShared";
	public static final String OTHERS_NUM_FOLDERS_SHARED_CAP = "Others - # of folders shared";
	public static final String OTHERS_NUM_CAMERAS_SHARED_DB = "others_numCamerasShared";
	public static final String OTHERS_NUM_CAMERAS_SHARED_CAP = "Others - # of cameras shared";
	public static final String OTHERS_NUM_PEOPLE_FOLDER_SHARES_DB = "others_numPeopleFolderShares";
	public static final String OTHERS_NUM_PEOPLE_FOLDER_SHARES_CAP = "Others - # of people I share folders with";
	public static final String OTHERS_NUM_PEOPLE_CAMERA_SHARES_DB = "others_numPeopleCameraShares";
	public static final String OTHERS_NUM_PEOPLE_CAMERA_SHARES_CAP = "Others - # of people I share cameras with";
	public static final String MY_STUFF_NUM_FOLDER_SHARES_DB = "mystuff_numFolderShares";
	public static final String MY_STUFF_NUM_FOLDER_SHARES_CAP = "My Stuff - # folder shares";
	public static final String MY_STUFF_NUM_CAMERA_SHARES_DB = "mystuff_numCameraShares";
	public static final String MY_STUFF_NUM_CAMERA_SHARES_CAP = "My Stuff - # camera shares";
	/**
	 * The db string says "Nodes" where the constant says PC; the same holds for NUM_PC_OWNED_DB
	 * further down.
	 */
	public static final String I_OWN_NUM_PC_DB = "iOwn_numNodes";
	public static final String I_OWN_NUM_PC_CAP = "I Own - # of PCs";
	public static final String I_OWN_NUM_CAMERA_DB = "iOwn_numCameras";
	public static final String I_OWN_NUM_CAMERA_CAP = "I Own - # of Cameras";
	public static final String NUM_INVITATION_SENT_DB = "numInvitationsSent";
	public static final String NUM_INVITATION_SENT_CAP = "# Invitations Sent";
	public static final String NUM_INVITATION_ACCEPTED_DB = "numInvitationsAccepted";
	public static final String NUM_INVITATION_ACCEPTED_CAP = "# Invitations Accepted";
	/**
	 * The db string uses the "per" prefix, and the caption starts with a percent sign. The column
	 * is registered as a numeric, groupable column like the counts around it.
	 */
	public static final String PERCENT_INVITATION_ACCEPTED_DB = "perInvitationsAccepted";
	public static final String PERCENT_INVITATION_ACCEPTED_CAP = "% Invitations Accepted";
	public static final String NUM_PEOPLE_FOLDERS_SHARED_DB = "numPeopleFoldersSharedWith";
	public static final String NUM_PEOPLE_FOLDERS_SHARED_CAP = "# of People I Share Folders With";
	public static final String NUM_PEOPLE_CAMERA_SHARED_DB = "numPeopleCamerasSharedWith";
	public static final String NUM_PEOPLE_CAMERA_SHARED_CAP = "# of People I Share Cameras With";
	public static final String NUM_PEOPLE_SHARE_FOLDERS_DB = "numPeopleShareFoldersWithMe";
	public static final String NUM_PEOPLE_SHARE_FOLDERS_CAP = "# of People who Share Folders With Me";
	public static final String NUM_PEOPLE_SHARE_CAMERAS_DB = "numPeopleShareCamerasWithMe";
	public static final String NUM_PEOPLE_SHARE_CAMERAS_CAP = "# of People who Share Cameras With Me";
	public static final String NUM_FOLDERS_SHARES_OUTBOUND_DB = "numFolderSharesOutbound";
	public static final String NUM_FOLDERS_SHARES_OUTBOUND_CAP = "# of Folders I Share with Others";
	public static final String NUM_CAMERAS_SHARES_OUTBOUND_DB = "numCameraSharesOutbound";
	public static final String NUM_CAMERAS_SHARES_OUTBOUND_CAP = "# of Cameras I Share with Others";
	public static final String NUM_FOLDERS_SHARES_INBOUND_DB = "numFolderSharesInbound";
	public static final String NUM_FOLDERS_SHARES_INBOUND_CAP = "# of Folders Others Share with Me";
	public static final String NUM_CAMERA_SHARES_INBOUND_DB = "numCameraSharesInbound";
	public static final String NUM_CAMERA_SHARES_INBOUND_CAP = "# of Cameras Others Share with Me";
	public static final String NUM_PC_OWNED_DB = "numNodesOwned";
	public static final String NUM_PC_OWNED_CAP = "# of PCs I Own";
	public static final String NUM_CAMERAS_OWNED_DB = "numCamerasOwned";
	public static final String NUM_CAMERAS_OWNED_CAP = "# of Cameras I Own";
	public static final String NUM_TOTAL_SHARES_GIVEN_DB = "numTotalSharesGiven";
	public static final String NUM_TOTAL_SHARES_GIVEN_CAP = "# of Total Grants I Share with Others";
	public static final String NUM_TOTAL_SHARES_RECEIVED_DB = "numTotalSharesReceived";
	public static final String NUM_TOTAL_SHARES_RECEIVED_CAP = "# of Total Grants Others Share with me";
	public static final String NUM_TOTAL_SHARES_ACCEPTED_DB = "numTotalSharesAccepted";
	public static final String NUM_TOTAL_SHARES_ACCEPTED_CAP = "# of Total Grants I Accepted";
	public static final String NUM_PRIRITIA_CLIENT_LOGIN_DB = "numPririTiaClientLogin";
	public static final String NUM_PRIRITIA_CLIENT_LOGIN_CAP = "# of PririTia Client Login";
	public static final String NUM_PRIRITIA_WEB_LOGIN_DB = "numPririTiaWebLogin";
	public static final String NUM_PRIRITIA_WEB_LOGIN_CAP = "# of PririTia Web Login";
	public static final String NUM_TOTAL_PRIRITIA_LOGIN_DB = "numTotalPririTiaLogin";
	public static final String NUM_TOTAL_PRIRITIA_LOGIN_CAP = "# of Total PririTia Login";
	public static final String FIRST_PRIRITIA_CLIENT_LOGIN_DB = "firstPririTiaClientLogin";
	public static final String FIRST_PRIRITIA_CLIENT_LOGIN_CAP = "1st PririTia Client Login Time";
	public static final String LAST_PRIRITIA_CLIENT_LOGIN_DB = "lastPririTiaClientLogin";
	public static final String LAST_PRIRITIA_CLIENT_LOGIN_CAP = "Last PririTia Client Login Time";
	public static final String FIRST_PRIRITIA_WEB_LOGIN_DB = "firstPririTiaWebLogin";
	public static final String FIRST_PRIRITIA_WEB_LOGIN_CAP = "1st PririTia Web Login Time";
	public static final String LAST_PRIRITIA_WEB_LOGIN_DB = "lastPririTiaWebLogin";
	public static final String LAST_PRIRITIA_WEB_LOGIN_CAP = "Last PririTia Web Login Time";
	
	/**
	 * Captions for the billing type column. The static block gives them codes "1" to "10" in the
	 * order listed here, so "Trial" is "1" and "Lifetime" is "10".
	 */
	public static final String TRIAL = "Trial";
	public static final String TRIAL45 = "Trial45";
	public static final String TRIAL60 = "Trial60";
	public static final String TRIAL90 = "Trial90";
	public static final String TRIAL365 = "Trial365";
	public static final String PRIRITIA_PREFERRED = "PririTiaPreferred";
	public static final String ACTIVE = "Active";
	public static final String LIMITED = "Limited";
	public static final String VIP = "VIP";
	public static final String LIFETIME = "Lifetime";
	
	/**
	 * Captions for the user flags column. The first four get codes "1" to "4" in this order.
	 */
	public static final String TEST_ACCOUNT = "Test Account";
	public static final String LORLELIN_EMPLOYEE = "Lorlelin Employee";
	public static final String LORLELIN_ADMIN = "Lorlelin Admin";
	public static final String LORLELIN_VIEW_ONLY_ADMIN = "Lorlelin View Only Admin";
	public static final String PRIRITIA_USER = "PririTia User";
	
	/**
	 * Captions for the connection server name column. Each one is paired with the _VALUE constant
	 * that has the same number, so NEWTON7 is registered with NEWTON7_VALUE.
	 */
	public static final String NEWTON1 = "Newton1";
	public static final String NEWTON2 = "Newton2";
	public static final String NEWTON3 = "Newton3";
	public static final String NEWTON4 = "Newton4";
	public static final String NEWTON5 = "Newton5";
	public static final String NEWTON6 = "Newton6";
	public static final String NEWTON7 = "Newton7";
	public static final String NEWTON8 = "Newton8";
	public static final String NEWTON9 = "Newton9";
	public static final String NEWTON10 = "Newton10";
	public static final String NEWTON11 = "Newton11";
	public static final String NEWTON12 = "Newton12";
	public static final String NEWTON13 = "Newton13";
	public static final String NEWTON14 = "Newton14";
	public static final String NEWTON15 = "Newton15";
	public static final String NEWTON16 = "Newton16";
	public static final String NEWTON17 = "Newton17";
	public static final String NEWTON18 = "Newton18";
	public static final String NEWTON19 = "Newton19";
	public static final String NEWTON20 = "Newton20";
	public static final String NEWTON21 = "Newton21";
	public static final String NEWTON22 = "Newton22";
	public static final String NEWTON23 = "Newton23";
	public static final String NEWTON24 = "Newton24";
	public static final String NEWTON25 = "Newton25";
	public static final String NEWTON26 = "Newton26";
	public static final String NEWTON27 = "Newton27";
	public static final String NEWTON28 = "Newton28";
	public static final String NEWTON29 = "Newton29";
	public static final String NEWTON30 = "Newton30";
	public static final String NEWTON31 = "Newton31";
	public static final String NEWTON32 = "Newton32";
	public static final String NEWTON33 = "Newton33";
	public static final String NEWTON34 = "Newton34";
	public static final String NEWTON35 = "Newton35";
	public static final String NEWTON36 = "Newton36";
	public static final String NEWTON37 = "Newton37";
	public static final String NEWTON38 = "Newton38";
	public static final String NEWTON39 = "Newton39";
	public static final String NEWTON40 = "Newton40";
	public static final String NEWTON41 = "Newton41";
	/**
	 * The _VALUE strings are the db-side values of the connection server mappings. Each is used
	 * once, as the second argument of the CaptionDbValue built for the caption with the same
	 * number.
	 */
	public static final String NEWTON1_VALUE = "cs1.host.example";
	public static final String NEWTON2_VALUE = "cs2.host.example";
	public static final String NEWTON3_VALUE = "cs3.host.example";
	public static final String NEWTON4_VALUE = "cs4.host.example";
	public static final String NEWTON5_VALUE = "cs5.host.example";
	public static final String NEWTON6_VALUE = "cs6.host.example";
	public static final String NEWTON7_VALUE = "cs7.host.example";
	public static final String NEWTON8_VALUE = "cs8.host.example";
	public static final String NEWTON9_VALUE = "cs9.host.example";
	public static final String NEWTON10_VALUE = "cs10.host.example";
	public static final String NEWTON11_VALUE = "cs11.host.example";
	public static final String NEWTON12_VALUE = "cs12.host.example";
	public static final String NEWTON13_VALUE = "cs13.host.example";
	public static final String NEWTON14_VALUE = "cs14.host.example";
	public static final String NEWTON15_VALUE = "cs15.host.example";
	public static final String NEWTON16_VALUE = "cs16.host.example";
	public static final String NEWTON17_VALUE = "cs17.host.example";
	public static final String NEWTON18_VALUE = "cs18.host.example";
	public static final String NEWTON19_VALUE = "cs19.host.example";
	public static final String NEWTON20_VALUE = "cs20.host.example";
	public static final String NEWTON21_VALUE = "cs21.host.example";
	public static final String NEWTON22_VALUE = "cs22.host.example";
	public static final String NEWTON23_VALUE = "cs23.host.example";
	public static final String NEWTON24_VALUE = "cs24.host.example";
	public static final String NEWTON25_VALUE = "cs25.host.example";
	public static final String NEWTON26_VALUE = "cs26.host.example";
	public static final String NEWTON27_VALUE = "cs27.host.example";
	public static final String NEWTON28_VALUE = "cs28.host.example";
	public static final String NEWTON29_VALUE = "cs29.host.example";
	public static final String NEWTON30_VALUE = "cs30.host.example";
	public static final String NEWTON31_VALUE = "cs31.host.example";
	public static final String NEWTON32_VALUE = "cs32.host.example";
	public static final String NEWTON33_VALUE = "cs33.host.example";
	public static final String NEWTON34_VALUE = "cs34.host.example";
	public static final String NEWTON35_VALUE = "cs35.host.example";
	public static final String NEWTON36_VALUE = "cs36.host.example";
	public static final String NEWTON37_VALUE = "cs37.host.example";
	public static final String NEWTON38_VALUE = "cs38.host.example";
	public static final String NEWTON39_VALUE = "cs39.host.example";
	public static final String NEWTON40_VALUE = "cs40.host.example";
	public static final String NEWTON41_VALUE = "cs41.host.example";

	/**
	 * Captions for the Y/N discrete columns. Each of the four Y/N columns maps "Yes" to "Y" and
	 * "No" to "N".
	 */
	public static final String YES = "Yes";
	public static final String NO = "No";
	
	/**
	 * These values are the captions of the verified-user column. That entry spells them as string
	 * literals rather than through these constants, so keep the two in step if either is changed.
	 */
	public static final String TRUE = "True";
	public static final String FALSE = "False";
	
	/**
	 * Looks the caption up in columnCaptionMap and casts the result. An unknown caption returns
	 * null. A null argument makes Hashtable.get throw NullPointerException rather than return
	 * null.
	 */
	public static FieldDescriptor getColumnFromCaption(String columnCaption)
	{
		return (FieldDescriptor) columnCaptionMap.get(columnCaption);
	}

	/**
	 * The argument is matched against db names, not captions, despite the parameter name.
	 * getColumnFromDbName("email") returns the descriptor whose caption is "Email". Unknown names
	 * return null, and null throws as in the caption lookup.
	 */
	public static FieldDescriptor getColumnFromDbName(String columnCaption)
	{
		return (FieldDescriptor) columnDbNameMap.get(columnCaption);
	}
	
	/**
	 * Vector.toArray fills a new FieldDescriptor array on each call, in registration order. Right
	 * after class init it holds 57 elements, useritemid at index 0 and the last web login time at
	 * index 56. Reordering or replacing elements of the array leaves the registry unchanged, but
	 * the descriptors are the shared objects, so changing one through the array changes it for
	 * every lookup.
	 */
	public static FieldDescriptor[] getAllEntries()
	{
		return (FieldDescriptor[]) columnEntries.toArray(new FieldDescriptor[0]);
	}
	
	/**
	 * Publishes one descriptor under all three views. Each collection synchronizes its own call,
	 * but the three calls are not one atomic step, so a reader on another thread can find the
	 * entry in the list before it appears in a map.
	 */
	public static void addEntry(FieldDescriptor entry)
	{
		// The descriptor goes into the list first. If getCaption or getDbName returns null, the
		// Hashtable.put that follows throws NullPointerException and leaves the entry listed but
		// not findable by that key.
		columnEntries.add(entry);
		// An equal caption already present is overwritten, so the caption lookup returns the
		// newest descriptor. getAllEntries still lists both.
		columnCaptionMap.put(entry.getCaption(), entry);
		// Indexing by db name follows the same overwrite rule, so adding two descriptors with the
		// same db name and different captions leaves the caption map pointing at both and the
		// db-name map at only the second.
		columnDbNameMap.put(entry.getDbName(), entry);
	}
	
	/**
	 * Static initializers run in textual order, so the three collections above are created before
	 * this block calls addEntry. If the block were moved above those fields, addEntry would find
	 * them null and class initialization would fail.
	 */
	static
	{
		// One variable is reused for every column. Each block assigns a fresh FieldDescriptor
		// before setting it, because the previous object is already stored in the registry and
		// changing it would change that registered column.
		FieldDescriptor ci;
		
		// Every block follows the same order: create, set db name and caption, set the flags, add
		// any discrete mappings, then call addEntry.
		ci = new FieldDescriptor();
		ci.setDbName(USERITEMID_DB);
		ci.setCaption(USERITEMID_CAP);
		ci.setDate(false);
		// The user item id is the only numeric column among the first eight, and it is neither
		// discrete nor groupable.
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);

		ci = new FieldDescriptor();
		ci.setDbName(USERNAME_DB);
		ci.setCaption(USERNAME_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);
		
		ci = new FieldDescriptor();
		ci.setDbName(FIRSTNAME_DB);
		ci.setCaption(FIRSTNAME_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);		
		
		ci = new FieldDescriptor();
		ci.setDbName(LASTNAME_DB);
		ci.setCaption(LASTNAME_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);	
		
		ci = new FieldDescriptor();
		ci.setDbName(EMAIL_DB);
		ci.setCaption(EMAIL_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);	
		
		ci = new FieldDescriptor();
		ci.setDbName(LOCALE_DB);
		ci.setCaption(LOCALE_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);	
		
		// Signup and expiration are the first date columns. Like every date column in this
		// registry they are neither numeric, discrete nor groupable.
		ci = new FieldDescriptor();
		ci.setDbName(SIGNUPDATE_DB);
		ci.setCaption(SIGNUPDATE_CAP);
		ci.setDate(true);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);	
		
		ci = new FieldDescriptor();
		ci.setDbName(EXPIRATIONDATE_DB);
		ci.setCaption(EXPIRATIONDATE_CAP);
		ci.setDate(true);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);			
		
		// Billing type is discrete and groupable, with ten caption-to-code mappings taken from the
		// billing caption constants.
		ci = new FieldDescriptor();
		ci.setDbName(BILLING_TYPE_DB);
		ci.setCaption(BILLING_TYPE_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(true);
		ci.setGroupable(true);
		// Mappings are appended in order, so the list reads Trial="1", Trial45="2" through
		// Lifetime="10". The codes are strings, not numbers, even though they are digits, so a
		// comparison against them is a string comparison.
		ci.getDiscreteMappings().add(new CaptionDbValue(TRIAL, "1"));
		ci.getDiscreteMappings().add(new CaptionDbValue(TRIAL45, "2"));
		ci.getDiscreteMappings().add(new CaptionDbValue(TRIAL60, "3"));
		ci.getDiscreteMappings().add(new CaptionDbValue(TRIAL90, "4"));
		ci.getDiscreteMappings().add(new CaptionDbValue(TRIAL365, "5"));
		ci.getDiscreteMappings().add(new CaptionDbValue(PRIRITIA_PREFERRED, "6"));
		ci.getDiscreteMappings().add(new CaptionDbValue(ACTIVE, "7"));
		ci.getDiscreteMappings().add(new CaptionDbValue(LIMITED, "8"));
		ci.getDiscreteMappings().add(new CaptionDbValue(VIP, "9"));
		ci.getDiscreteMappings().add(new CaptionDbValue(LIFETIME, "10"));
		addEntry(ci);	
		
		ci = new FieldDescriptor();
		ci.setDbName(USER_FLAGS_DB);
		ci.setCaption(USER_FLAGS_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		// Groupable is off for this discrete column, unlike billing type. Only the four labels
		// added below are mapped, so the constant PRIRITIA_USER has no code in this column.
		ci.setGroupable(false);
		ci.setDiscrete(true);
		// The codes run "1" to "4" in the same order as the caption constants they come from.
		ci.getDiscreteMappings().add(new CaptionDbValue(TEST_ACCOUNT, "1"));
		ci.getDiscreteMappings().add(new CaptionDbValue(LORLELIN_EMPLOYEE, "2"));
		ci.getDiscreteMappings().add(new CaptionDbValue(LORLELIN_ADMIN, "3"));
		ci.getDiscreteMappings().add(new CaptionDbValue(LORLELIN_VIEW_ONLY_ADMIN, "4"));
		addEntry(ci);
		
		// The connection server name is a text column with 41 discrete mappings, one per numbered
		// caption, from NEWTON1 to NEWTON41.
		ci = new FieldDescriptor();
		ci.setDbName(CSNAME_DB);
		ci.setCaption(CSNAME_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(true);
		// Each pair takes its caption and its value from constants with the same number. Adding a
		// server means declaring both constants and adding one line here.
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON1, NEWTON1_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON2, NEWTON2_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON3, NEWTON3_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON4, NEWTON4_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON5, NEWTON5_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON6, NEWTON6_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON7, NEWTON7_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON8, NEWTON8_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON9, NEWTON9_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON10, NEWTON10_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON11, NEWTON11_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON12, NEWTON12_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON13, NEWTON13_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON14, NEWTON14_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON15, NEWTON15_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON16, NEWTON16_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON17, NEWTON17_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON18, NEWTON18_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON19, NEWTON19_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON20, NEWTON20_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON21, NEWTON21_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON22, NEWTON22_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON23, NEWTON23_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON24, NEWTON24_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON25, NEWTON25_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON26, NEWTON26_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON27, NEWTON27_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON28, NEWTON28_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON29, NEWTON29_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON30, NEWTON30_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON31, NEWTON31_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON32, NEWTON32_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON33, NEWTON33_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON34, NEWTON34_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON35, NEWTON35_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON36, NEWTON36_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON37, NEWTON37_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON38, NEWTON38_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON39, NEWTON39_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON40, NEWTON40_VALUE));
		ci.getDiscreteMappings().add(new CaptionDbValue(NEWTON41, NEWTON41_VALUE));
		// Setting groupable after the mappings, where other blocks set it before them, makes no
		// difference, because nothing reads the descriptor until addEntry.
		ci.setGroupable(true);
		addEntry(ci);					
		
		// Generation is marked both numeric and discrete, but it gets no mappings, so its discrete
		// mapping list holds nothing added here.
		ci = new FieldDescriptor();
		ci.setDbName(GENERATION_DB);
		ci.setCaption(GENERATION_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(true);
		ci.setGroupable(true);
		addEntry(ci);								
		
		// Referral is numeric and groupable but not discrete, unlike generation just above.
		ci = new FieldDescriptor();
		ci.setDbName(REFERRAL_DB);
		ci.setCaption(REFERRAL_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);								

		// The unverified email column is plain text like the main email column and is not
		// groupable.
		ci = new FieldDescriptor();
		ci.setDbName(UNVERIFIED_EMAIL_DB);
		ci.setCaption(UNVERIFIED_EMAIL_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);	
		
		// This Y/N column is not groupable, while the three opt-out Y/N columns that follow are.
		// Its two mappings are the same as theirs.
		ci = new FieldDescriptor();
		ci.setDbName(ALLOW_EMAILS_DB);
		ci.setCaption(ALLOW_EMAILS_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(true);
		ci.getDiscreteMappings().add(new CaptionDbValue(YES, "Y"));			
		ci.getDiscreteMappings().add(new CaptionDbValue(NO, "N"));					
		ci.setGroupable(false);
		addEntry(ci);				
		
		// Email opt-out: Yes="Y", No="N", and groupable.
		ci = new FieldDescriptor();
		ci.setDbName(EMAIL_OPTOUT_DB);
		ci.setCaption(EMAIL_OPTOUT_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(true);			
		ci.getDiscreteMappings().add(new CaptionDbValue(YES, "Y"));			
		ci.getDiscreteMappings().add(new CaptionDbValue(NO, "N"));						
		ci.setGroupable(true);
		addEntry(ci);		
		
		// The next two opt-out columns repeat the same two mappings and flags. They differ only in
		// db name and caption.
		ci = new FieldDescriptor();
		ci.setDbName(PRIRITIA_OPTOUT_DB);
		ci.setCaption(PRIRITIA_OPTOUT_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(true);
		
		ci.getDiscreteMappings().add(new CaptionDbValue(YES, "Y"));			
		ci.getDiscreteMappings().add(new CaptionDbValue(NO, "N"));				
		ci.setGroupable(true);
		addEntry(ci);					
		
		ci = new FieldDescriptor();
		ci.setDbName(PAYMENT_MESSAGE_OPTOUT_DB);
		ci.setCaption(PAYMENT_MESSAGE_OPTOUT_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(true);
		
		ci.getDiscreteMappings().add(new CaptionDbValue(YES, "Y"));			
		ci.getDiscreteMappings().add(new CaptionDbValue(NO, "N"));				
		ci.setGroupable(true);
		addEntry(ci);			
		
		// Subscription and cancellation dates follow the same flag pattern as the signup and
		// expiration dates.
		ci = new FieldDescriptor();
		ci.setDbName(SUBSCRIPTION_DATE_DB);
		ci.setCaption(SUBSCRIPTION_DATE_CAP);
		ci.setDate(true);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);	
		
		ci = new FieldDescriptor();
		ci.setDbName(CANCELLATION_DATE_DB);
		ci.setCaption(CANCELLATION_DATE_CAP);
		ci.setDate(true);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);				
		
		//-----------
		// Address - Street
		//-----------
		ci = new FieldDescriptor();
		// Street is the only address column left non-groupable; city, zip and country below are
		// groupable.
		ci.setDbName(ADDRESS_STREET_DB);
		ci.setCaption(ADDRESS_STREET_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);			
		
		//-----------
		// Address - City
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(ADDRESS_CITY_DB);
		ci.setCaption(ADDRESS_CITY_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);					
		
		//-----------
		// Address - Zip
		//-----------
		ci = new FieldDescriptor();
		// The zip code is registered as non-numeric, so its values are treated as text rather than
		// as numbers.
		ci.setDbName(ADDRESS_ZIP_DB);
		ci.setCaption(ADDRESS_ZIP_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);								
		
		//-----------
		// Address - Country
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(ADDRESS_COUNTRY_DB);
		ci.setCaption(ADDRESS_COUNTRY_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);											
		
		//-----------
		// Alliance ID
		//-----------
		ci = new FieldDescriptor();
		// Alliance id is a discrete, groupable text column with 26 mappings, from "AP" to
		// "web_other".
		ci.setDbName(ALLIANCE_ID_DB);
		ci.setCaption(ALLIANCE_ID_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setDiscrete(true);
		ci.setGroupable(true);
		// Each mapping pairs a display caption with a short code. The codes in this list are all
		// different from one another.
		ci.getDiscreteMappings().add(new CaptionDbValue("Philips", "AP"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Philips Camera", "AP2"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Philips Web", "APW"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Philips USB", "APUSB"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Lorlelin", "A1"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Download.com", "AD"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Google", "AG"));
		ci.getDiscreteMappings().add(new CaptionDbValue("SMC", "AS"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Western Digital", "AWD"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Western Digital Internal Drive", "AWDI"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Western Digital NAS", "AWDNAS"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Western Digital DAS", "AWDDAS"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Western Digital My Book Office", "AWDMBOFFICE"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Western Digital Passport3", "AWDPP3"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Western Digital My Book Home", "AWDMBHOME"));		
		ci.getDiscreteMappings().add(new CaptionDbValue("Western Digital My Book Essential", "AWDMBESSENTIAL"));
		ci.getDiscreteMappings().add(new CaptionDbValue("HGC Corporate", "AHCC"));
		ci.getDiscreteMappings().add(new CaptionDbValue("HGC Residential", "AHCR"));
		// This caption is the same one used by the fifth mapping, but with a different code, so
		// this column's captions are not unique even though its codes are.
		ci.getDiscreteMappings().add(new CaptionDbValue("Lorlelin", "ARE"));
		ci.getDiscreteMappings().add(new CaptionDbValue("ECSULA", "ECSULA"));
		ci.getDiscreteMappings().add(new CaptionDbValue("ECSUSB", "ECSUSB"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Ohio State", "EOSU"));
		ci.getDiscreteMappings().add(new CaptionDbValue("AHCC Invitee", "IHCC"));
		ci.getDiscreteMappings().add(new CaptionDbValue("AHCR Invitee", "IHCR"));
		ci.getDiscreteMappings().add(new CaptionDbValue("Sandisk", "ASD"));
		// The last mapping uses a lower-case code with an underscore, unlike the upper-case codes
		// before it. Codes are matched as exact strings.
		ci.getDiscreteMappings().add(new CaptionDbValue("Web/Other", "web_other"));								
		addEntry(ci);							
		
		//-----------
		// Is verified user?
		//-----------
		ci = new FieldDescriptor();
		// The verified flag maps caption "True" to "1" and "False" to "0". These literals equal
		// the TRUE and FALSE constants.
		ci.setDbName(IS_VERIFIED_USER_DB);
		ci.setCaption(IS_VERIFIED_USER_CAP);
		ci.setDate(false);
		ci.setNumeric(false);
		ci.setGroupable(true);
		ci.setDiscrete(true);
		ci.getDiscreteMappings().add(new CaptionDbValue("True", "1"));
		ci.getDiscreteMappings().add(new CaptionDbValue("False", "0"));	
		addEntry(ci);							
		
		//-----------
		 // Others - # of folders shared
		//-----------
		ci = new FieldDescriptor();
		// The four "Others" counts are numeric, groupable, non-discrete columns, as are the two
		// "My Stuff" and two "I Own" counts after them.
		ci.setDbName(OTHERS_NUM_FOLDERS_SHARED_DB);
		ci.setCaption(OTHERS_NUM_FOLDERS_SHARED_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);								
		
		//-----------
		// Others - # of camera shares
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(OTHERS_NUM_CAMERAS_SHARED_DB);
		ci.setCaption(OTHERS_NUM_CAMERAS_SHARED_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);										
		
		//-----------
		// Others - # of people I share folders with
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(OTHERS_NUM_PEOPLE_FOLDER_SHARES_DB);
		ci.setCaption(OTHERS_NUM_PEOPLE_FOLDER_SHARES_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);												
		
		//-----------
		// Others - # of people I share cameras with
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(OTHERS_NUM_PEOPLE_CAMERA_SHARES_DB);
		ci.setCaption(OTHERS_NUM_PEOPLE_CAMERA_SHARES_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);														
		
		//-----------
		// MyStuff - # folder shares
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(MY_STUFF_NUM_FOLDER_SHARES_DB);
		ci.setCaption(MY_STUFF_NUM_FOLDER_SHARES_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);																
		
		//-----------
		// My Stuff - # camera shares
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(MY_STUFF_NUM_CAMERA_SHARES_DB);
		ci.setCaption(MY_STUFF_NUM_CAMERA_SHARES_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);																		
		
		//-----------
		// I Own - # of PCs
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(I_OWN_NUM_PC_DB);
		ci.setCaption(I_OWN_NUM_PC_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);																		
		
		//-----------
		// I Own - # of Cameras
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(I_OWN_NUM_CAMERA_DB);
		ci.setCaption(I_OWN_NUM_CAMERA_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);																				
		
		//-----------
		// # of Invitations Sent
		//-----------		
		ci = new FieldDescriptor();
		// From here through the owned-camera count, the blocks never call setDate. Their date flag
		// stays at whatever value a new FieldDescriptor starts with, while the numeric, discrete
		// and groupable flags are set explicitly.
		ci.setDbName(NUM_INVITATION_SENT_DB);
		ci.setCaption(NUM_INVITATION_SENT_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);																				
		
		//-----------
		// # of Invitations Accepted
		//-----------		
		ci = new FieldDescriptor();
		ci.setDbName(NUM_INVITATION_ACCEPTED_DB);
		ci.setCaption(NUM_INVITATION_ACCEPTED_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);	
		
		//-----------
		// % of Invitations Accepted
		//-----------		
		ci = new FieldDescriptor();
		// The acceptance percentage is registered as numeric like the counts beside it. No value
		// is computed here; the registry only describes the column.
		ci.setDbName(PERCENT_INVITATION_ACCEPTED_DB);
		ci.setCaption(PERCENT_INVITATION_ACCEPTED_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of people I Share Folders With
		//-----------		
		ci = new FieldDescriptor();
		// The four "people" counts distinguish direction by db name: the "SharedWith" pair counts
		// outbound sharing and the "WithMe" pair counts inbound.
		ci.setDbName(NUM_PEOPLE_FOLDERS_SHARED_DB);
		ci.setCaption(NUM_PEOPLE_FOLDERS_SHARED_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of people I Share Cameras With
		//-----------		
		ci = new FieldDescriptor();
		ci.setDbName(NUM_PEOPLE_CAMERA_SHARED_DB);
		ci.setCaption(NUM_PEOPLE_CAMERA_SHARED_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of people who Share Folders With Me
		//-----------		
		ci = new FieldDescriptor();
		ci.setDbName(NUM_PEOPLE_SHARE_FOLDERS_DB);
		ci.setCaption(NUM_PEOPLE_SHARE_FOLDERS_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of people who Share Cameras With Me
		//-----------		
		ci = new FieldDescriptor();
		ci.setDbName(NUM_PEOPLE_SHARE_CAMERAS_DB);
		ci.setCaption(NUM_PEOPLE_SHARE_CAMERAS_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of Folders I Share with Others
		//-----------		
		ci = new FieldDescriptor();
		// The outbound and inbound share counts use the "Outbound" and "Inbound" suffixes in their
		// db names. Their captions say "I Share with Others" and "Others Share with Me".
		ci.setDbName(NUM_FOLDERS_SHARES_OUTBOUND_DB);
		ci.setCaption(NUM_FOLDERS_SHARES_OUTBOUND_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of Cameras I Share with Others
		//-----------		
		ci = new FieldDescriptor();
		ci.setDbName(NUM_CAMERAS_SHARES_OUTBOUND_DB);
		ci.setCaption(NUM_CAMERAS_SHARES_OUTBOUND_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of Folders Others Share with Me
		//-----------		
		ci = new FieldDescriptor();
		ci.setDbName(NUM_FOLDERS_SHARES_INBOUND_DB);
		ci.setCaption(NUM_FOLDERS_SHARES_INBOUND_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of Cameras Others Share with Me
		//-----------		
		ci = new FieldDescriptor();
		ci.setDbName(NUM_CAMERA_SHARES_INBOUND_DB);
		ci.setCaption(NUM_CAMERA_SHARES_INBOUND_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of PCs I Own
		//-----------		
		ci = new FieldDescriptor();
		ci.setDbName(NUM_PC_OWNED_DB);
		ci.setCaption(NUM_PC_OWNED_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of Cameras I Own
		//-----------		
		ci = new FieldDescriptor();
		ci.setDbName(NUM_CAMERAS_OWNED_DB);
		ci.setCaption(NUM_CAMERAS_OWNED_CAP);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of Total Shares(Grants) given
		//-----------
		ci = new FieldDescriptor();
		// The total grant counts set date to false explicitly again, as all the remaining blocks
		// do.
		ci.setDbName(NUM_TOTAL_SHARES_GIVEN_DB);
		ci.setCaption(NUM_TOTAL_SHARES_GIVEN_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);	
		
		//-----------
		// # of Total Shares(Grants) received
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(NUM_TOTAL_SHARES_RECEIVED_DB);
		ci.setCaption(NUM_TOTAL_SHARES_RECEIVED_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of Total Shares(Grants) accepted
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(NUM_TOTAL_SHARES_ACCEPTED_DB);
		ci.setCaption(NUM_TOTAL_SHARES_ACCEPTED_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of PririTia Client Login
		//-----------
		ci = new FieldDescriptor();
		// The three login counts are numeric and groupable. The total is registered as its own
		// column and is not computed from the other two here.
		ci.setDbName(NUM_PRIRITIA_CLIENT_LOGIN_DB);
		ci.setCaption(NUM_PRIRITIA_CLIENT_LOGIN_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of PririTia Web Login
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(NUM_PRIRITIA_WEB_LOGIN_DB);
		ci.setCaption(NUM_PRIRITIA_WEB_LOGIN_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);		
		
		//-----------
		// # of Total PririTia Login
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(NUM_TOTAL_PRIRITIA_LOGIN_DB);
		ci.setCaption(NUM_TOTAL_PRIRITIA_LOGIN_CAP);
		ci.setDate(false);
		ci.setNumeric(true);
		ci.setDiscrete(false);
		ci.setGroupable(true);
		addEntry(ci);				

		//-----------
		// # 1st PririTia Client Login Time
		//-----------
		ci = new FieldDescriptor();
		// The four login-time columns are date columns, not groupable, matching the flag pattern
		// of the other date columns.
		ci.setDbName(FIRST_PRIRITIA_CLIENT_LOGIN_DB);
		ci.setCaption(FIRST_PRIRITIA_CLIENT_LOGIN_CAP);
		ci.setDate(true);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);			
		
		//-----------
		// # Last PririTia Client Login Time
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(LAST_PRIRITIA_CLIENT_LOGIN_DB);
		ci.setCaption(LAST_PRIRITIA_CLIENT_LOGIN_CAP);
		ci.setDate(true);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);			
		
		//-----------
		// # 1st PririTia Web Login Time
		//-----------
		ci = new FieldDescriptor();
		ci.setDbName(FIRST_PRIRITIA_WEB_LOGIN_DB);
		ci.setCaption(FIRST_PRIRITIA_WEB_LOGIN_CAP);
		ci.setDate(true);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);					
		
		//-----------
		// # Last PririTia Web Login Time
		//-----------
		ci = new FieldDescriptor();
		// This is the 57th and last registration, so it sits at index 56 of getAllEntries.
		// Descriptors added later through addEntry follow it.
		ci.setDbName(LAST_PRIRITIA_WEB_LOGIN_DB);
		ci.setCaption(LAST_PRIRITIA_WEB_LOGIN_CAP);
		ci.setDate(true);
		ci.setNumeric(false);
		ci.setDiscrete(false);
		ci.setGroupable(false);
		addEntry(ci);				
	}
}
