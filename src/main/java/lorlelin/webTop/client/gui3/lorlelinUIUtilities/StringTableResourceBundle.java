package lorlelin.webTop.client.gui3.lorlelinUIUtilities;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;

/**
 * Holds, as constants, the placeholder token names and the keys for UI strings. One shared
 * instance is kept in stringTableResourceBundleSingleton.
 */
public class StringTableResourceBundle {

	/**
	 * Each token value equals the constant name without the TOKEN_ prefix. These are plain
	 * strings, kept apart from the SVStringID keys below.
	 */
	public static final String TOKEN_FIRSTNAME = "FIRSTNAME";
	public static final String TOKEN_USERNAME = "USERNAME";
	/**
	 * USERNAME2 is a separate token from USERNAME, with its own value, so one cannot stand for the
	 * other.
	 */
	public static final String TOKEN_USERNAME2 = "USERNAME2";
	public static final String TOKEN_PASSWORD = "PASSWORD";
	public static final String TOKEN_PERSON = "PERSON";
	public static final String TOKEN_DEVICE = "DEVICE";
	public static final String TOKEN_DEVICE_TYPE = "DEVICE_TYPE";
	public static final String TOKEN_DEVICE_NAME = "DEVICE_NAME";
	public static final String TOKEN_FILE_NAME = "FILE_NAME";
	public static final String TOKEN_COMPUTER = "COMPUTER";
	public static final String TOKEN_EMAIL = "EMAIL";
	public static final String TOKEN_URL = "URL";
	public static final String TOKEN_IMAGE_URL = "IMAGE_URL";
	public static final String TOKEN_PERSON_IMAGE_URL = "PERSON_IMAGE_URL";
	public static final String TOKEN_COUNT = "COUNT";
	public static final String TOKEN_LOCATION = "LOCATION";
	public static final String TOKEN_DISPLAY_NAME = "DISPLAY_NAME";
	public static final String TOKEN_ALL_ERRORS = "ALL_ERRORS";
	public static final String TOKEN_MAX_LENGTH = "MAX_LENGTH";
	public static final String TOKEN_PREVIOUS_COMPUTER_NAME = "PREVIOUS_COMPUTER_NAME";
	public static final String TOKEN_NEW_COMPUTER_NAME = "NEW_COMPUTER_NAME";
	public static final String TOKEN_VALID_CHARACTERS = "VALID_CHARACTERS";
	public static final String TOKEN_INVALID_CHARACTERS = "INVALID_CHARACTERS";
	public static final String TOKEN_FONT = "FONT";
	public static final String TOKEN_FOLDER_NAME = "FOLDER_NAME";
	public static final String TOKEN_FILE_LIST = "FILE_LIST";
	public static final String TOKEN_HOME_URL = "HOME_URL";
	public static final String TOKEN_GENERAL_PRICING_URL = "GENERAL_PRICING_URL";
	public static final String TOKEN_ANNUAL_PRICING_URL = "ANNUAL_PRICING_URL";
	public static final String TOKEN_MONTHLY_PRICING_URL = "MONTHLY_PRICING_URL";
	public static final String TOKEN_PRODUCT_URL = "PRODUCT_URL";
	public static final String TOKEN_NAS_LIST = "NAS_LIST";
	public static final String TOKEN_TRIAL_OR_EXPIRED_BASIC = "TRIAL_OR_EXPIRED_BASIC";
	public static final String TOKEN_TRIAL_OR_EXPIRED_PREMIUM = "TRIAL_OR_EXPIRED_PREMIUM";
	public static final String TOKEN_TERMS_OF_USE = "TERMS_OF_USE";
	
	/**
	 * The separator is two characters long. None of the token values in this class contains this
	 * sequence.
	 */
	public static final String TOKEN_SEPARATOR = "%%";
	/**
	 * Static fields are set in the order written, so this instance is built before every
	 * SVStringID constant below. The constructor reads none of them. A constructor that touched
	 * a STRING_ constant would see null. The field is not
	 * final, so any caller can replace the shared instance.
	 */
	public static StringTableResourceBundle stringTableResourceBundleSingleton = new StringTableResourceBundle();
	private ResourceBundle resourceBundle;
	
	/**
	 * Each constant wraps one key string and is built once, when the class loads. Throughout the
	 * class the key equals the constant name without the STRING_ prefix. Keeping that pattern lets
	 * a key be found from its constant name and back.
	 */
	public static final SVStringID STRING_EMPTY = new SVStringID("EMPTY");
	public static final SVStringID STRING_RESPECT_COPYRIGHTS = new SVStringID("RESPECT_COPYRIGHTS");
	/**
	 * A Java name cannot begin with a digit, so the STRING_ prefix is what lets this key become a
	 * constant name. The key text itself keeps the leading 4.
	 */
	public static final SVStringID STRING_4NC_THINGS_TO_DO_DISABLED_TITLE = new SVStringID("4NC_THINGS_TO_DO_DISABLED_TITLE");
	public static final SVStringID STRING_4NC_THINGS_TO_DO_DISABLED_BODY = new SVStringID("4NC_THINGS_TO_DO_DISABLED_BODY");
	public static final SVStringID STRING_NG_THINGS_TO_DO_DISABLED_TITLE = new SVStringID("NG_THINGS_TO_DO_DISABLED_TITLE");
	public static final SVStringID STRING_NG_THINGS_TO_DO_DISABLED_BODY = new SVStringID("NG_THINGS_TO_DO_DISABLED_BODY");
	public static final SVStringID STRING_ID_SHARESPACE_WARNING = new SVStringID("ID_SHARESPACE_WARNING");
	/**
	 * The share-webcam item has a grid key and three wizard steps, but no CENTERED or ROLLOVER
	 * variant like the grid items further down.
	 */
	public static final SVStringID STRING_THINGS_TO_DO_GRID_SHARE_MY_WEBCAM = new SVStringID("THINGS_TO_DO_GRID_SHARE_MY_WEBCAM");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_1 = new SVStringID("THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_1");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_2 = new SVStringID("THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_2");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_3 = new SVStringID("THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_3");
	public static final SVStringID STRING_INFOBAR_LINKED = new SVStringID("INFOBAR_LINKED");
	public static final SVStringID STRING_INFOBAR_LINKED_TOOLTIP = new SVStringID("INFOBAR_LINKED_TOOLTIP");
	public static final SVStringID STRING_INFOBAR_UNLINKED = new SVStringID("INFOBAR_UNLINKED");
	public static final SVStringID STRING_INFOBAR_UNLINKED_TOOLTIP = new SVStringID("INFOBAR_UNLINKED_TOOLTIP");
	public static final SVStringID STRING_THINGS_TO_DO_TAB = new SVStringID("THINGS_TO_DO_TAB");
	/**
	 * ALT1 and ALT2 are keys separate from THINGS_TO_DO_TAB, each with its own entry.
	 */
	public static final SVStringID STRING_THINGS_TO_DO_TAB_ALT1 = new SVStringID("THINGS_TO_DO_TAB_ALT1");
	public static final SVStringID STRING_THINGS_TO_DO_TAB_ALT2 = new SVStringID("THINGS_TO_DO_TAB_ALT2");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_PARKING = new SVStringID("THINGS_TO_DO_GRID_PARKING");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_PARKING_TEXT = new SVStringID("THINGS_TO_DO_GRID_PARKING_TEXT");

	/**
	 * Grid items follow one pattern: a base key, a _CENTERED and a _ROLLOVER variant, then wizard
	 * step keys numbered from 1. This item has a single step.
	 */
	public static final SVStringID STRING_THINGS_TO_DO_GRID_ACCESS_MY_FILES = new SVStringID("THINGS_TO_DO_GRID_ACCESS_MY_FILES");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_ACCESS_MY_FILES_CENTERED = new SVStringID("THINGS_TO_DO_GRID_ACCESS_MY_FILES_CENTERED");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_ACCESS_MY_FILES_ROLLOVER = new SVStringID("THINGS_TO_DO_GRID_ACCESS_MY_FILES_ROLLOVER");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_ACCESS_MY_FILES_STEP_1 = new SVStringID("THINGS_TO_DO_WIZARD_ACCESS_MY_FILES_STEP_1");

	public static final SVStringID STRING_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC = new SVStringID("THINGS_TO_DO_GRID_CONTROL_REMOTE_PC");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_CENTERED = new SVStringID("THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_CENTERED");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_ROLLOVER = new SVStringID("THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_ROLLOVER");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_CONTROL_REMOTE_PC_STEP_1 = new SVStringID("THINGS_TO_DO_WIZARD_CONTROL_REMOTE_PC_STEP_1");

	/**
	 * This item has three wizard steps, numbered 1 to 3.
	 */
	public static final SVStringID STRING_THINGS_TO_DO_GRID_GET_COMPUTER_HELP = new SVStringID("THINGS_TO_DO_GRID_GET_COMPUTER_HELP");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_GET_COMPUTER_HELP_CENTERED = new SVStringID("THINGS_TO_DO_GRID_GET_COMPUTER_HELP_CENTERED");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_GET_COMPUTER_HELP_ROLLOVER = new SVStringID("THINGS_TO_DO_GRID_GET_COMPUTER_HELP_ROLLOVER");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_GET_COMPUTER_HELP_STEP_1 = new SVStringID("THINGS_TO_DO_WIZARD_GET_COMPUTER_HELP_STEP_1");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_GET_COMPUTER_HELP_STEP_2 = new SVStringID("THINGS_TO_DO_WIZARD_GET_COMPUTER_HELP_STEP_2");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_GET_COMPUTER_HELP_STEP_3 = new SVStringID("THINGS_TO_DO_WIZARD_GET_COMPUTER_HELP_STEP_3");	
	
	public static final SVStringID STRING_THINGS_TO_DO_GRID_TRANSFER_FILES = new SVStringID("THINGS_TO_DO_GRID_TRANSFER_FILES");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_TRANSFER_FILES_CENTERED = new SVStringID("THINGS_TO_DO_GRID_TRANSFER_FILES_CENTERED");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_TRANSFER_FILES_ROLLOVER = new SVStringID("THINGS_TO_DO_GRID_TRANSFER_FILES_ROLLOVER");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_1 = new SVStringID("THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_1");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_2 = new SVStringID("THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_2");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_3 = new SVStringID("THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_3");

	public static final SVStringID STRING_THINGS_TO_DO_GRID_START_ONLINE_MEETING = new SVStringID("THINGS_TO_DO_GRID_START_ONLINE_MEETING");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_START_ONLINE_MEETING_CENTERED = new SVStringID("THINGS_TO_DO_GRID_START_ONLINE_MEETING_CENTERED");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_START_ONLINE_MEETING_ROLLOVER = new SVStringID("THINGS_TO_DO_GRID_START_ONLINE_MEETING_ROLLOVER");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_1 = new SVStringID("THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_1");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_2 = new SVStringID("THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_2");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_3 = new SVStringID("THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_3");
	
	/**
	 * This grid item has the CENTERED and ROLLOVER variants but no wizard step keys.
	 */
	public static final SVStringID STRING_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS = new SVStringID("THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_CENTERED = new SVStringID("THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_CENTERED");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_ROLLOVER = new SVStringID("THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_ROLLOVER");

	public static final SVStringID STRING_THINGS_TO_DO_GRID_WATCH_WEBCAM = new SVStringID("THINGS_TO_DO_GRID_WATCH_WEBCAM");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_WATCH_WEBCAM_CENTERED = new SVStringID("THINGS_TO_DO_GRID_WATCH_WEBCAM_CENTERED");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_WATCH_WEBCAM_ROLLOVER = new SVStringID("THINGS_TO_DO_GRID_WATCH_WEBCAM_ROLLOVER");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_WATCH_WEBCAM_STEP_1 = new SVStringID("THINGS_TO_DO_WIZARD_WATCH_WEBCAM_STEP_1");

	public static final SVStringID STRING_THINGS_TO_DO_GRID_SHARE_PHOTOS = new SVStringID("THINGS_TO_DO_GRID_SHARE_PHOTOS");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_SHARE_PHOTOS_CENTERED = new SVStringID("THINGS_TO_DO_GRID_SHARE_PHOTOS_CENTERED");
	public static final SVStringID STRING_THINGS_TO_DO_GRID_SHARE_PHOTOS_ROLLOVER = new SVStringID("THINGS_TO_DO_GRID_SHARE_PHOTOS_ROLLOVER");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_SHARE_PHOTOS_STEP_1 = new SVStringID("THINGS_TO_DO_WIZARD_SHARE_PHOTOS_STEP_1");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_SHARE_PHOTOS_STEP_2 = new SVStringID("THINGS_TO_DO_WIZARD_SHARE_PHOTOS_STEP_2");
	public static final SVStringID STRING_THINGS_TO_DO_WIZARD_SHARE_PHOTOS_STEP_3 = new SVStringID("THINGS_TO_DO_WIZARD_SHARE_PHOTOS_STEP_3");

	public static final SVStringID STRING_OFFLINE_INDICATOR_POPUP_TITLE = new SVStringID("OFFLINE_INDICATOR_POPUP_TITLE");	
	public static final SVStringID STRING_OFFLINE_INDICATOR_POPUP_BODY = new SVStringID("OFFLINE_INDICATOR_POPUP_BODY");	
	
	public static final SVStringID STRING_HOMEFRAME_BUTTONBAR_TIP_ALERTS = new SVStringID("HOMEFRAME_BUTTONBAR_TIP_ALERTS");
	/**
	 * The disabled tip has its own key rather than being derived from the alerts tip above.
	 */
	public static final SVStringID STRING_HOMEFRAME_BUTTONBAR_TIP_ALERTS_DISABLED = new SVStringID("HOMEFRAME_BUTTONBAR_TIP_ALERTS_DISABLED");

	public static final SVStringID STRING_TAB_MY_STUFF_INFORMATION = new SVStringID("TAB_MY_STUFF_INFORMATION");
	public static final SVStringID STRING_TAB_THEIR_STUFF_INFORMATION = new SVStringID("TAB_THEIR_STUFF_INFORMATION");
	public static final SVStringID STRING_TAB_SHARING_INFORMATION = new SVStringID("TAB_SHARING_INFORMATION");

	// Premium feature frame strings
	public static final SVStringID STRING_WD_MB_HOME_PREMIUM_FEATURES_FRAME_BLURB_TRIAL = new SVStringID("WD_MB_HOME_PREMIUM_FEATURES_FRAME_BLURB_TRIAL");
	/**
	 * With the line above, each of the three lines MB_HOME, NG and MB_ESSENTIALS has the same
	 * three keys: a trial blurb, a limited blurb and a continue-limited button.
	 */
	public static final SVStringID STRING_WD_MB_HOME_PREMIUM_FEATURES_FRAME_BLURB_LIMITED = new SVStringID("WD_MB_HOME_PREMIUM_FEATURES_FRAME_BLURB_LIMITED");
	public static final SVStringID STRING_WD_MB_HOME_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED = new SVStringID("WD_MB_HOME_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED");

	public static final SVStringID STRING_WD_NG_PREMIUM_FEATURES_FRAME_BLURB_TRIAL = new SVStringID("WD_NG_PREMIUM_FEATURES_FRAME_BLURB_TRIAL");
	public static final SVStringID STRING_WD_NG_PREMIUM_FEATURES_FRAME_BLURB_LIMITED = new SVStringID("WD_NG_PREMIUM_FEATURES_FRAME_BLURB_LIMITED");
	public static final SVStringID STRING_WD_NG_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED = new SVStringID("WD_NG_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED");

	public static final SVStringID STRING_WD_MB_ESSENTIALS_PREMIUM_FEATURES_FRAME_BLURB_TRIAL = new SVStringID("WD_MB_ESSENTIALS_PREMIUM_FEATURES_FRAME_BLURB_TRIAL");
	public static final SVStringID STRING_WD_MB_ESSENTIALS_PREMIUM_FEATURES_FRAME_BLURB_LIMITED = new SVStringID("WD_MB_ESSENTIALS_PREMIUM_FEATURES_FRAME_BLURB_LIMITED");
	public static final SVStringID STRING_WD_MB_ESSENTIALS_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED = new SVStringID("WD_MB_ESSENTIALS_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED");

	/**
	 * Product name keys exist only for MB_HOME and MB_ESSENTIALS. There is no NG product name key.
	 */
	public static final SVStringID STRING_WD_MB_HOME_PREMIUM_FEATURES_PRODUCT_NAME = new SVStringID("WD_MB_HOME_PREMIUM_FEATURES_PRODUCT_NAME");
	public static final SVStringID STRING_WD_MB_ESSENTIALS_PREMIUM_FEATURES_PRODUCT_NAME = new SVStringID("WD_MB_ESSENTIALS_PREMIUM_FEATURES_PRODUCT_NAME");
	
	/**
	 * Message numbers run 1, 2, 5 and 6, with no 3 or 4. The same four numbers appear in each of
	 * the three suffix groups below, so a message added to one group has no counterpart in the
	 * others until it is added there too.
	 */
	public final static SVStringID STRING_UPSELL_MESSAGE_1_AWDMBHOME = new SVStringID("UPSELL_MESSAGE_1_AWDMBHOME");
	public final static SVStringID STRING_UPSELL_MESSAGE_2_AWDMBHOME = new SVStringID("UPSELL_MESSAGE_2_AWDMBHOME");
	public final static SVStringID STRING_UPSELL_MESSAGE_5_AWDMBHOME = new SVStringID("UPSELL_MESSAGE_5_AWDMBHOME");
	public final static SVStringID STRING_UPSELL_MESSAGE_6_AWDMBHOME = new SVStringID("UPSELL_MESSAGE_6_AWDMBHOME");
	
	public final static SVStringID STRING_UPSELL_MESSAGE_1_AWDNG = new SVStringID("UPSELL_MESSAGE_1_AWDNG");
	public final static SVStringID STRING_UPSELL_MESSAGE_2_AWDNG = new SVStringID("UPSELL_MESSAGE_2_AWDNG");
	public final static SVStringID STRING_UPSELL_MESSAGE_5_AWDNG = new SVStringID("UPSELL_MESSAGE_5_AWDNG");
	public final static SVStringID STRING_UPSELL_MESSAGE_6_AWDNG = new SVStringID("UPSELL_MESSAGE_6_AWDNG");
	
	public final static SVStringID STRING_UPSELL_MESSAGE_1_AWDMBESSENTIAL = new SVStringID("UPSELL_MESSAGE_1_AWDMBESSENTIAL");
	public final static SVStringID STRING_UPSELL_MESSAGE_2_AWDMBESSENTIAL = new SVStringID("UPSELL_MESSAGE_2_AWDMBESSENTIAL");
	public final static SVStringID STRING_UPSELL_MESSAGE_5_AWDMBESSENTIAL = new SVStringID("UPSELL_MESSAGE_5_AWDMBESSENTIAL");
	public final static SVStringID STRING_UPSELL_MESSAGE_6_AWDMBESSENTIAL = new SVStringID("UPSELL_MESSAGE_6_AWDMBESSENTIAL");

	public final static SVStringID STRING_HOMEFRAME_UPGRADE_LINK_ROLLOVER = new SVStringID("HOMEFRAME_UPGRADE_LINK_ROLLOVER");


	// From StringTable
    // String table indices ordered by screen
    // font not found warning
	public static final SVStringID STRING_FONT_NOT_FOUND_TITLE = new SVStringID("FONT_NOT_FOUND_TITLE");
	public static final SVStringID STRING_FONT_NOT_FOUND_APPLICATION_BODY = new SVStringID("FONT_NOT_FOUND_APPLICATION_BODY");
	public static final SVStringID STRING_FONT_NOT_FOUND_APPLET_BODY = new SVStringID("FONT_NOT_FOUND_APPLET_BODY");

	// standard button names
	public static final SVStringID STRING_OK = new SVStringID("OK");
	public static final SVStringID STRING_CANCEL = new SVStringID("CANCEL");
	public static final SVStringID STRING_YES = new SVStringID("YES");
	public static final SVStringID STRING_NO = new SVStringID("NO");
	
	// find user dialog
	public static final SVStringID STRING_DIALOG_USER_FIND_USERNAME = new SVStringID("DIALOG_USER_FIND_USERNAME");
	public static final SVStringID STRING_DIALOG_USER_FIND_EMAIL = new SVStringID("DIALOG_USER_FIND_EMAIL");
	public static final SVStringID STRING_DIALOG_USER_FIND_FIND_BUTTON = new SVStringID("DIALOG_USER_FIND_FIND_BUTTON");
	public static final SVStringID STRING_DIALOG_USER_FIND_RESULT_NO_SEARCH = new SVStringID("DIALOG_USER_FIND_RESULT_NO_SEARCH");
	public static final SVStringID STRING_DIALOG_USER_FIND_RESULT_SEARCHING = new SVStringID("DIALOG_USER_FIND_RESULT_SEARCHING");
	public static final SVStringID STRING_DIALOG_USER_FIND_RESULT_NOBODY_FOUND = new SVStringID("DIALOG_USER_FIND_RESULT_NOBODY_FOUND");
	public static final SVStringID STRING_DIALOG_USER_FIND_RESULT_FOUND = new SVStringID("DIALOG_USER_FIND_RESULT_FOUND");
	public static final SVStringID STRING_DIALOG_USER_FIND_CANCEL = new SVStringID("DIALOG_USER_FIND_CANCEL");
	public static final SVStringID STRING_DIALOG_USER_FIND_OK = new SVStringID("DIALOG_USER_FIND_OK");
	
	// device editing dialog
	public static final SVStringID STRING_DIALOG_DEVICE_TITLE = new SVStringID("DIALOG_DEVICE_TITLE");
	public static final SVStringID STRING_DIALOG_DEVICE_HEADER = new SVStringID("DIALOG_DEVICE_HEADER");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_FOLDER = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_FOLDER");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_CAMERA = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_CAMERA");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_DESKTOP = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_DESKTOP");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_FOLDER = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_FOLDER");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_CAMERA = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_CAMERA");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_DESKTOP = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_DESKTOP");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_REMOVE_FOLDER = new SVStringID("DIALOG_DEVICE_BUTTON_REMOVE_FOLDER");
	public static final SVStringID STRING_DIALOG_DEVICE_CANCEL = new SVStringID("DIALOG_DEVICE_CANCEL");
	public static final SVStringID STRING_DIALOG_DEVICE_OK = new SVStringID("DIALOG_DEVICE_OK");
	
	// about dialog
	public static final SVStringID STRING_DIALOG_ABOUT_TITLE = new SVStringID("DIALOG_ABOUT_TITLE");
	public static final SVStringID STRING_DIALOG_ABOUT_VERSION = new SVStringID("DIALOG_ABOUT_VERSION");
	public static final SVStringID STRING_DIALOG_ABOUT_COPYRIGHT = new SVStringID("DIALOG_ABOUT_COPYRIGHT");
	public static final SVStringID STRING_DIALOG_ABOUT_LINK = new SVStringID("DIALOG_ABOUT_LINK");
	public static final SVStringID STRING_DIALOG_ABOUT_TRADEMARK_CITATION = new SVStringID("DIALOG_ABOUT_TRADEMARK_CITATION");
	public static final SVStringID STRING_DIALOG_ABOUT_OK = new SVStringID("DIALOG_ABOUT_OK");
	public static final SVStringID STRING_DIALOG_ABOUT_ICS_ENABLED = new SVStringID("DIALOG_ABOUT_ICS_ENABLED");
	public static final SVStringID STRING_DIALOG_ABOUT_FIREWALL_ENABLED = new SVStringID("DIALOG_ABOUT_FIREWALL_ENABLED");
	public static final SVStringID STRING_DIALOG_ABOUT_PORTS_EXIST = new SVStringID("DIALOG_ABOUT_PORTS_EXIST");
	public static final SVStringID STRING_DIALOG_ABOUT_PORTS_OPEN = new SVStringID("DIALOG_ABOUT_PORTS_OPEN");
	
	// notification buttons
	public static final SVStringID STRING_NOTES_OK = new SVStringID("NOTES_OK");
	public static final SVStringID STRING_NOTES_ACCEPT = new SVStringID("NOTES_ACCEPT");
	public static final SVStringID STRING_NOTES_DECLINE = new SVStringID("NOTES_DECLINE");
	public static final SVStringID STRING_NOTES_SKIP = new SVStringID("NOTES_SKIP");
	public static final SVStringID STRING_NOTES_DISMISS = new SVStringID("NOTES_DISMISS");
	
	// context menu, login dialog and online status strings
	public static final SVStringID STRING_CONTEXT_MENU_OPEN = new SVStringID("CONTEXT_MENU_OPEN");
	public static final SVStringID STRING_CONTEXT_MENU_SHARE_WITH = new SVStringID("CONTEXT_MENU_SHARE_WITH");
	public static final SVStringID STRING_CONTEXT_MENU_REMOVE_ALL = new SVStringID("CONTEXT_MENU_REMOVE_ALL");
	public static final SVStringID STRING_CONTEXT_MENU_REMOVE_THIS = new SVStringID("CONTEXT_MENU_REMOVE_THIS");
	public static final SVStringID STRING_CONTEXT_MENU_SHOW_PROPERTIES = new SVStringID("CONTEXT_MENU_SHOW_PROPERTIES");
	public static final SVStringID STRING_CONTEXT_MENU_UPGRADE = new SVStringID("CONTEXT_MENU_UPGRADE");
	public static final SVStringID STRING_CONTEXT_MENU_REMOVE_MY_PERMISSIONS = new SVStringID("CONTEXT_MENU_REMOVE_MY_PERMISSIONS");
	public static final SVStringID STRING_CONTEXT_MENU_EDIT_PERMISSION = new SVStringID("CONTEXT_MENU_EDIT_PERMISSION");
    public static final SVStringID STRING_LOGIN_DIALOG_BLURB = new SVStringID("LOGIN_DIALOG_BLURB");
    public static final SVStringID STRING_LOGIN_DIALOG_TOOLTIP = new SVStringID("LOGIN_DIALOG_TOOLTIP");
	public static final SVStringID STRING_ONLINE_TOOLTIP = new SVStringID("ONLINE_TOOLTIP");
	public static final SVStringID STRING_OFFLINE_TOOLTIP = new SVStringID("OFFLINE_TOOLTIP");
	
	// update progress dialog
	public static final SVStringID STRING_UPDATE_PROGRESS_TITLE = new SVStringID("UPDATE_PROGRESS_TITLE");
	public static final SVStringID STRING_UPDATE_PROGRESS_STATUS_CHECKING  = new SVStringID("UPDATE_PROGRESS_STATUS_CHECKING");
	public static final SVStringID STRING_UPDATE_PROGRESS_STATUS_NO_UPDATES = new SVStringID("UPDATE_PROGRESS_STATUS_NO_UPDATES");
	public static final SVStringID STRING_UPDATE_PROGRESS_STATUS_DOWNLOADING = new SVStringID("UPDATE_PROGRESS_STATUS_DOWNLOADING");
	public static final SVStringID STRING_UPDATE_PROGRESS_STATUS_DONE = new SVStringID("UPDATE_PROGRESS_STATUS_DONE");
	
	// share grant e-mail
	public static final SVStringID STRING_GRANT_EMAIL_SUBJECT = new SVStringID("GRANT_EMAIL_SUBJECT");
	public static final SVStringID STRING_GRANT_EMAIL_HEADER = new SVStringID("GRANT_EMAIL_HEADER");
	public static final SVStringID STRING_GRANT_EMAIL_MID_DESKTOP = new SVStringID("GRANT_EMAIL_MID_DESKTOP");
	public static final SVStringID STRING_GRANT_EMAIL_MID_VIDEO = new SVStringID("GRANT_EMAIL_MID_VIDEO");
	public static final SVStringID STRING_GRANT_EMAIL_MID_FOLDER = new SVStringID("GRANT_EMAIL_MID_FOLDER");
	public static final SVStringID STRING_GRANT_EMAIL_FOOTER = new SVStringID("GRANT_EMAIL_FOOTER");

	// View style
	public static final SVStringID STRING_VIEW_STYLE_FOOTNOTE = new SVStringID("VIEW_STYLE_FOOTNOTE");
	public static final SVStringID STRING_VIEW_STYLE_THUMBNAILS = new SVStringID("VIEW_THUMBNAILS");
	public static final SVStringID STRING_VIEW_STYLE_ICONS = new SVStringID("VIEW_ICONS");
	public static final SVStringID STRING_VIEW_STYLE_LIST = new SVStringID("VIEW_LIST");
	
	// slide show view strings
	public static final SVStringID STRING_SLIDE_SHOW = new SVStringID("SLIDE_SHOW");
	public static final SVStringID STRING_SLIDE_SHOW_START = new SVStringID("SLIDE_SHOW_START");
	public static final SVStringID STRING_SLIDE_SHOW_STOP = new SVStringID("SLIDE_SHOW_STOP");
	public static final SVStringID STRING_SLIDE_SHOW_NEXT = new SVStringID("SLIDE_SHOW_NEXT");
	public static final SVStringID STRING_SLIDE_SHOW_PREVIOUS = new SVStringID("SLIDE_SHOW_PREVIOUS");
	public static final SVStringID STRING_SLIDE_SHOW_DONE = new SVStringID("SLIDE_SHOW_DONE");
	public static final SVStringID STRING_SLIDE_SHOW_PAGE_INFO = new SVStringID("SLIDE_SHOW_PAGE_INFO");
	
	// HGC account creation error
	public static final SVStringID STRING_HGC_CREATE_ACCOUNT_ERROR = new SVStringID("HGC_CREATE_ACCOUNT_ERROR");
	
	// share folders wizard
	public static final SVStringID SHARE_FOLDERS_WIZARD_STEP_1 = new SVStringID("SHARE_FOLDERS_WIZARD_STEP_1"); 
	public static final SVStringID SHARE_FOLDERS_WIZARD_STEP_2 = new SVStringID("SHARE_FOLDERS_WIZARD_STEP_2"); 
	public static final SVStringID SHARE_FOLDERS_WIZARD_STEP_3 = new SVStringID("SHARE_FOLDERS_WIZARD_STEP_3");
	public static final SVStringID SHARE_FOLDERS_TITLE = new SVStringID("SHARE_FOLDERS_TITLE"); 
	// share desktop wizard
	public static final SVStringID SHARE_DESKTOP_WIZARD_STEP_1 = new SVStringID("SHARE_DESKTOP_WIZARD_STEP_1");
	public static final SVStringID SHARE_DESKTOP_TITLE = new SVStringID("SHARE_DESKTOP_TITLE");
	
	// error message that can occur when deleting from webdisk
	public static final SVStringID STRING_WEB_DISK_FRAME_ERROR_DELETE = new SVStringID("WEB_DISK_FRAME_ERROR_DELETE");

	// strings for the 2.5 update prompt
	public static final SVStringID STRING_UPDATE_PRIRITIA_2_5 = new SVStringID("UPDATE_PRIRITIA_2_5");
	public static final SVStringID STRING_UPDATE_PRIRITIA_2_5_TITLE = new SVStringID("UPDATE_PRIRITIA_2_5_TITLE");
	
	////////////////////////////////////////////////////////////////////////
	/**
	  * Reload the string table and the localized option pane button texts
	  */
	public static void setupStringTable()
	{
		// A new instance reloads the bundle for the locale SVStyle reports now. This must happen
		// before the UIManager keys below are set, because getString reads through this field.
		stringTableResourceBundleSingleton = new StringTableResourceBundle();
		
		// Swing reads these UIManager keys when it builds option pane buttons. Setting them after
		// the reload gives later dialogs the button text for the current locale.
		UIManager.put("OptionPane.yesButtonText", SVStyle.internationalizeText(getString(STRING_YES).toString(),
				true, true, SVStyle.FONT_BUTTON_STANDARD));
		UIManager.put("OptionPane.noButtonText", SVStyle.internationalizeText(getString(STRING_NO).toString(),
				true, true, SVStyle.FONT_BUTTON_STANDARD));

		UIManager.put("OptionPane.cancelButtonText", SVStyle.internationalizeText(getString(STRING_CANCEL).toString(),
				true, true, SVStyle.FONT_BUTTON_STANDARD));

		UIManager.put("OptionPane.okButtonText", SVStyle.internationalizeText(getString(STRING_OK).toString(),
				true, true, SVStyle.FONT_BUTTON_STANDARD));

        // A non-null value means the style setup recorded a font it could not find. The table then
        // falls back to English so that the warning below can be shown at all.
        if (SVStyle.fontNotFound != null)
        {        	
        	// keep the missing font's name before the style is set up again
        	String fontErrorMessage = SVStyle.fontNotFound;
        	
        	// Switch to English
    		UserPreferences.getUserPreferencesSingleton().setLocale(UserPreferences.NAME_PREFERED_LOCALE, Locale.ENGLISH, true);

    		// The table is rebuilt only after the style has been set up again, because the
    		// constructor takes its locale from SVStyle.
    		SVStyle.setupStyle();
    		
    		// re-load the string table now with English:
    		stringTableResourceBundleSingleton = new StringTableResourceBundle();
    		// Only the OK text is set again for English, with the English button font, since the
    		// warning below needs only that button. The Yes, No and Cancel texts keep the values
    		// set above.
    		UIManager.put("OptionPane.okButtonText", SVStyle.internationalizeText(getString(STRING_OK).toString(),
    				true, true, SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD, Locale.ENGLISH)));

        	// The user app and the portable case pass a null parent and the application body text.
        	// Every other case centres the dialog on the top-level frame and uses the applet body
        	// text.
        	if (!AppRegistry.isUserApp())
        	{
    			if (AppRegistry.isPortable())
    			{
    				SVOptionPane.showMessageDialog(null,
    				        new SVNonConstantString(
    				        		getStringWithTokenReplace(STRING_FONT_NOT_FOUND_APPLICATION_BODY, "FONT", fontErrorMessage)),
    				        STRING_FONT_NOT_FOUND_TITLE,
    				        2);
    			}
    			else
    			{
    				SVOptionPane.showMessageDialog(AppRegistry.getTheAppUser().getTopLevelFrame(),
    				      		new SVNonConstantString(getStringWithTokenReplace(
    				        		STRING_FONT_NOT_FOUND_APPLET_BODY, "FONT", fontErrorMessage)),
    		        		STRING_FONT_NOT_FOUND_TITLE,
    		        		2);
    			}    			
        	}
        	else
        	{
        		// no frame is passed for the user application
        		SVOptionPane.showMessageDialog(null,
        				new SVNonConstantString(
        						getStringWithTokenReplace(STRING_FONT_NOT_FOUND_APPLICATION_BODY, "FONT", fontErrorMessage)),
        				STRING_FONT_NOT_FOUND_TITLE,
        				2);
        	}
        }
	}
	
	/**
	 * Instances are made only inside this class: once for the static field and again each time
	 * setupStringTable runs. Package access lets the other names of the table (StringTable, d,
	 * UIStringKeys) extend it.
	 */
	StringTableResourceBundle()
	{
		try
		{
			// The locale is read once, at construction. A later locale change takes effect only
			// when setupStringTable builds a new instance.
			resourceBundle = ResourceBundleLoader.getBundle("strings.ApplicationStrings.LorlelinStrings", SVStyle.getLocale());
		}
		catch (Exception e)
		{
			// The exception is printed and not rethrown, so construction always completes.
			e.printStackTrace();
		}
	}

	/** Retrieve a string from the string table.
	  * @param stringIndex The index of the string to retrieve
	  */
	public static SVNonConstantString getString(SVStringID stringIndex)
	{
		// ResourceBundle.getObject throws MissingResourceException for an unknown key. The cast
		// throws ClassCastException if the entry is not a String. Because the lookup goes through
		// the current singleton, calls made after setupStringTable see the reloaded locale.
		String stringInDefaultLocale = (String) stringTableResourceBundleSingleton.resourceBundle.getObject(stringIndex.getString());
		return new SVNonConstantString(stringInDefaultLocale);
	}
	
	/** Retrieve a string from the string table and replace the first %%...%% with replaceA
	  * @param stringID The index of the string to retrieve
	  * @param replaceA The first replacement string
	  * @returns The specified string with the replacement done, or "" if it has no %%...%%
	  */
	public static String getStringWithReplaceUsingStringID(SVStringID stringID, String replaceA)
	{
		// The result is "" when the looked-up string has no complete %%...%% pair. Callers get an
		// empty string rather than the unchanged text.
		String modifiedString = getStringWithReplace(getString(stringID), new SVNonConstantString(replaceA));
		
		return modifiedString;
	}
	
	/** Private method to replace the first %%...%%
	  * @param basicString The string to modify
	  * @param replaceA The first replacement string
	  * @returns The specified string with the replacement done, or "" if it has no %%...%%
	  */
	private static String getStringWithReplace(SVNonConstantString basicString, SVNonConstantString replaceA)
	{
		// Only the first pair of %% markers is replaced, whatever name sits between them. For
		// example, "Hello %%NAME%%!" with "Bob" gives startIndex 6 and endIndex 12, and the result
		// is "Hello Bob!".
		int startIndex = basicString.getString().indexOf("%%");
		if (startIndex == -1)
		{
			return "";
		}

		// The search starts after the opening pair so that the same %% is not found again. A lone
		// %% with no closing pair gives "", just as no %% at all does.
		int endIndex = basicString.getString().indexOf("%%", startIndex + 2);
		if (endIndex == -1)
		{
			return "";
		}

		// The text before the opening pair, then the replacement, then the text after the closing
		// pair. The replacement is appended as an object, so its toString() supplies the text.
		String modifiedString =
				new StringBuffer().
					append(basicString.getString().substring(0, startIndex)).
					append(replaceA).
					append(basicString.getString().substring(endIndex + 2)).
					toString();
		
		return modifiedString;
	}

	/**
	  * Replace the tokens %%name%% with the replaces in the string retrieved 
	  * from the string table
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA)
	{
		// Each overload packs its name and replacement pairs into two parallel arrays in argument
		// order. That order is the order in which the replacements are applied.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA}, new String[] {replaceA});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA, 
			String tokenB, String replaceB)
	{
		// The pairs are replaced in argument order, first A and then B.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA, tokenB}, new String[] {replaceA, replaceB});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC)
	{
		// The pairs are replaced in argument order, from A to C.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA, tokenB, tokenC}, new String[] {replaceA, replaceB, replaceC});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC,
			String tokenD, String replaceD)
	{
		// The pairs are replaced in argument order, from A to D.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA, tokenB, tokenC, tokenD}, new String[] {replaceA, replaceB, replaceC, replaceD});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC,
			String tokenD, String replaceD,
			String tokenE, String replaceE,
			String tokenF, String replaceF)
	{
		// The pairs are replaced in argument order, from A to F.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA, tokenB, tokenC, tokenD, tokenE, tokenF}, new String[] {replaceA, replaceB, replaceC, replaceD, replaceE, replaceF});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC,
			String tokenD, String replaceD,
			String tokenE, String replaceE)
	{
		// The pairs are replaced in argument order, from A to E.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA, tokenB, tokenC, tokenD, tokenE}, new String[] {replaceA, replaceB, replaceC, replaceD, replaceE});
	}
	
	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			String inStr,
			String tokenA, String replaceA)
	{
		// This form works on text the caller already holds, with no table lookup.
		return getStringWithTokenReplace
			(inStr,
			 new String[] {tokenA}, new String[] {replaceA});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			String inStr,
			String tokenA, String replaceA, 
			String tokenB, String replaceB)
	{
		return getStringWithTokenReplace
			(inStr,
			 new String[] {tokenA, tokenB}, new String[] {replaceA, replaceB});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			String inStr,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC)
	{
		return getStringWithTokenReplace
			(inStr,
			 new String[] {tokenA, tokenB, tokenC}, new String[] {replaceA, replaceB, replaceC});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			String inStr,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC,
			String tokenD, String replaceD)
	{
		return getStringWithTokenReplace
			(inStr,
			 new String[] {tokenA, tokenB, tokenC, tokenD}, new String[] {replaceA, replaceB, replaceC, replaceD});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			String inStr,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC,
			String tokenD, String replaceD,
			String tokenE, String replaceE)
	{
		return getStringWithTokenReplace
			(inStr,
			 new String[] {tokenA, tokenB, tokenC, tokenD, tokenE}, new String[] {replaceA, replaceB, replaceC, replaceD, replaceE});
	}
	
	/**
	  * Replace the successive %%tokens[i]%% in a string by the strings in replaces
	  * @param stringID The resource containing the string to replace tokens into
	  * @param tokens the array of token names
	  * @param replaces the array of replacements (each associated with the corresponding index token)
	  * @return strings The new string with tokens replaced
	  */
	public static String getStringWithTokenReplace(SVStringID stringID, String[] tokens, String[] replaces)
	{
		// The looked-up text goes through the same replacement as a plain string, with the same
		// rules on the token and replacement arrays.
		String inStr = getString(stringID).getString();
		return getStringWithTokenReplace
		(inStr,
		 tokens, replaces);
	}
	
	/**
	  * Replace the successive %%tokens[i]%% in a string by the strings in replaces
	  * @param inStr The string to replace into
	  * @param tokens the array of token names
	  * @param replaces the array of replacements (each associated with the corresponding index token)
	  * @return strings The new string with tokens replaced
	  */
	public static String getStringWithTokenReplace(String inStr, String[] tokens, String[] replaces)
	{
		// A null inStr throws NullPointerException here. Empty tokens return the text unchanged.
		StringBuffer buffer = new StringBuffer(inStr);

		// The tokens are applied in array order, each on the result of the earlier ones. A
		// replacement that contains a later token's %%name%% is therefore replaced as well.
		// replaces must be at least as long as tokens, or the index throws
		// ArrayIndexOutOfBoundsException. Any extra replacements are ignored.
		for (int i = 0 ; i < tokens.length ; i++)
		{
			String tokenStr = tokens[i];
			String replaceStr = replaces[i];
			
			// Token names are given without markers. For example, "FONT" becomes "%%FONT%%", which
			// is 8 characters long, and that is fullTokenLen.
			String fullTokenStr = new StringBuffer().append("%%").append(tokenStr).append("%%").toString();
			
			int fullTokenLen = fullTokenStr.length();
			int foundIndex;
			
			// Every occurrence is replaced, not only the first. Each pass searches again from the
			// start of the buffer. A null replaceStr throws NullPointerException once its token is
			// found.
			while ((foundIndex = buffer.indexOf(fullTokenStr)) != -1)
			{
				buffer.replace(foundIndex, foundIndex + fullTokenLen, replaceStr);
			}
		}
		
		return buffer.toString();
	}

	/**
	  * Encloses the text in <HTML>..</HTML> tags.
	  * @param text The text we want to put into html
	  * @return outText the enclosed text
	  */
	public static String encloseInHTMLTags(String text)
	{
		StringBuffer outText = new StringBuffer();
		// The text is not escaped. Swing treats label text that begins with <html>, in any case,
		// as HTML, so markup characters inside text are interpreted.
		outText.append("<HTML>").append(text).append("</HTML>");
		return outText.toString();
	}

	// From d
  /**
   * Each constant's name is the prefix STRING_ followed by exactly the text passed to its
   * SVStringID, and new entries should keep that pairing so a key can be found from the field name
   * and back. The quoted text is the only thing that tells these objects apart, so changing it
   * changes the key, while renaming the field changes only the Java reference. All entries share
   * one declaration, so each ends with a comma and only the last ends with a semicolon. Moving an
   * entry to the end, or adding one after it, means moving that semicolon too. The fields are
   * static and final, so each object is built once when this class is first initialized and can
   * never be reassigned. The numbered suffixes such as _1 to _10 or _1 to _12 are separate fields
   * with no array or loop behind them here. Adding a new option in such a group therefore takes a
   * new field with the next number, and nothing in this class checks that the numbering has no
   * gaps or repeats.
   */
  public static final SVStringID 
    STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_ADDED_FIRST = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS_ADDED_FIRST"),
    STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_NEXT = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS_NEXT"),
    STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_ACCESS_OTHER = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS_ACCESS_OTHER"),
    STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_DOWNLOAD = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS_DOWNLOAD"),
    STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_NOW_ADDED = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS_NOW_ADDED"),
    STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_TO_YOUR = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS_TO_YOUR"),
    STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_STORAGE_DEVICE = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS_STORAGE_DEVICE"),
    STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_THANK_YOU = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS_THANK_YOU"),
    STRING_WIZARD_PANEL_USER_LOGIN_BLURB = new SVStringID("WIZARD_PANEL_USER_LOGIN_BLURB"),
    STRING_WIZARD_PANEL_USER_LOGIN_LOGIN = new SVStringID("WIZARD_PANEL_USER_LOGIN_LOGIN"),
    STRING_WIZARD_PANEL_USER_LOGIN_USERNAME = new SVStringID("WIZARD_PANEL_USER_LOGIN_USERNAME"),
    STRING_WIZARD_PANEL_USER_LOGIN_PASSWORD = new SVStringID("WIZARD_PANEL_USER_LOGIN_PASSWORD"),
    STRING_WIZARD_PANEL_USER_LOGIN_WRONG = new SVStringID("WIZARD_PANEL_USER_LOGIN_WRONG"),
    STRING_WIZARD_PANEL_USER_LOGIN_FAILED = new SVStringID("WIZARD_PANEL_USER_LOGIN_FAILED"),
    STRING_WIZARD_PANEL_USER_PROFILE_CREATE = new SVStringID("WIZARD_PANEL_USER_PROFILE_CREATE"),
    STRING_WIZARD_PANEL_USER_PROFILE_QUESTIONS = new SVStringID("WIZARD_PANEL_USER_PROFILE_QUESTIONS"),
    STRING_WIZARD_PANEL_USER_PROFILE_HOW_MANY = new SVStringID("WIZARD_PANEL_USER_PROFILE_HOW_MANY"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION"),
    STRING_WIZARD_PANEL_USER_PROFILE_TYPE_COMPANY = new SVStringID("WIZARD_PANEL_USER_PROFILE_TYPE_COMPANY"),
    STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT = new SVStringID("WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE"),
    STRING_WIZARD_PANEL_USER_PROFILE_GENDER = new SVStringID("WIZARD_PANEL_USER_PROFILE_GENDER"),
    STRING_WIZARD_PANEL_USER_PROFILE_ZIP = new SVStringID("WIZARD_PANEL_USER_PROFILE_ZIP"),
    STRING_WIZARD_PANEL_USER_PROFILE_COUNTRY = new SVStringID("WIZARD_PANEL_USER_PROFILE_COUNTRY"),
    STRING_WIZARD_PANEL_USER_PROFILE_HEAR_ABOUT = new SVStringID("WIZARD_PANEL_USER_PROFILE_HEAR_ABOUT"),
    STRING_WIZARD_PANEL_USER_PROFILE_OR_MORE = new SVStringID("WIZARD_PANEL_USER_PROFILE_OR_MORE"),
    STRING_WIZARD_PANEL_USER_PROFILE_1 = new SVStringID("WIZARD_PANEL_USER_PROFILE_1"),
    STRING_WIZARD_PANEL_USER_PROFILE_2 = new SVStringID("WIZARD_PANEL_USER_PROFILE_2"),
    STRING_WIZARD_PANEL_USER_PROFILE_3 = new SVStringID("WIZARD_PANEL_USER_PROFILE_3"),
    STRING_WIZARD_PANEL_USER_PROFILE_4 = new SVStringID("WIZARD_PANEL_USER_PROFILE_4"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_1 = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION_1"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_2 = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION_2"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_3 = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION_3"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_4 = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION_4"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_5 = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION_5"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_6 = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION_6"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_7 = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION_7"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_8 = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION_8"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_9 = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION_9"),
    STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_10 = new SVStringID("WIZARD_PANEL_USER_PROFILE_OCCUPATION_10"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_1 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_1"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_2 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_2"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_3 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_3"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_4 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_4"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_5 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_5"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_6 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_6"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_7 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_7"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_8 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_8"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_9 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_9"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_10 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_10"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_11 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_11"),
    STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_12 = new SVStringID("WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_12"),
    STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_1 = new SVStringID("WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_1"),
    STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_2 = new SVStringID("WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_2"),
    STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_3 = new SVStringID("WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_3"),
    STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_4 = new SVStringID("WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_4"),
    STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_5 = new SVStringID("WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_5"),
    STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_6 = new SVStringID("WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_6"),
    STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_7 = new SVStringID("WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_7"),
    STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_8 = new SVStringID("WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_8"),
    STRING_WIZARD_PANEL_USER_PROFILE_GENDER_MALE = new SVStringID("WIZARD_PANEL_USER_PROFILE_GENDER_MALE"),
    STRING_WIZARD_PANEL_USER_PROFILE_GENDER_FEMALE = new SVStringID("WIZARD_PANEL_USER_PROFILE_GENDER_FEMALE"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE_1 = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE_1"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE_2 = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE_2"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE_3 = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE_3"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE_4 = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE_4"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE_5 = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE_5"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE_6 = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE_6"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE_7 = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE_7"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE_8 = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE_8"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE_9 = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE_9"),
    STRING_WIZARD_PANEL_USER_PROFILE_AGE_10 = new SVStringID("WIZARD_PANEL_USER_PROFILE_AGE_10"),
    STRING_WIZARD_PANEL_USER_PROFILE_MEDIA_1 = new SVStringID("WIZARD_PANEL_USER_PROFILE_MEDIA_1"),
    STRING_WIZARD_PANEL_USER_PROFILE_MEDIA_2 = new SVStringID("WIZARD_PANEL_USER_PROFILE_MEDIA_2"),
    STRING_WIZARD_PANEL_USER_PROFILE_MEDIA_3 = new SVStringID("WIZARD_PANEL_USER_PROFILE_MEDIA_3"),
    STRING_WIZARD_PANEL_USER_PROFILE_MEDIA_4 = new SVStringID("WIZARD_PANEL_USER_PROFILE_MEDIA_4"),
    STRING_WIZARD_PANEL_USER_PROFILE_MEDIA_5 = new SVStringID("WIZARD_PANEL_USER_PROFILE_MEDIA_5"),
    STRING_WIZARD_PANEL_USER_PROFILE_OR_ABOVE = new SVStringID("WIZARD_PANEL_USER_PROFILE_OR_ABOVE"),
    STRING_WIZARD_PANEL_USER_PROFILE_CANT_COMMUNICATE = new SVStringID("WIZARD_PANEL_USER_PROFILE_CANT_COMMUNICATE"),
    STRING_WIZARD_PANEL_USER_PROFILE_ERROR = new SVStringID("WIZARD_PANEL_USER_PROFILE_ERROR"),
    STRING_WIZARD_PANEL_USER_CREATE_BLURB = new SVStringID("WIZARD_PANEL_USER_CREATE_BLURB"),
    STRING_WIZARD_PANEL_USER_CREATE_CREATE = new SVStringID("WIZARD_PANEL_USER_CREATE_CREATE"),
    STRING_WIZARD_PANEL_USER_CREATE_USERNAME = new SVStringID("WIZARD_PANEL_USER_CREATE_USERNAME"),
    STRING_WIZARD_PANEL_USER_CREATE_PASSWORD = new SVStringID("WIZARD_PANEL_USER_CREATE_PASSWORD"),
    STRING_WIZARD_PANEL_USER_CREATE_CONFIRM_PASSWORD = new SVStringID("WIZARD_PANEL_USER_CREATE_CONFIRM_PASSWORD"),
    STRING_WIZARD_PANEL_USER_CREATE_EMAIL = new SVStringID("WIZARD_PANEL_USER_CREATE_EMAIL"),
    STRING_WIZARD_PANEL_USER_CREATE_CONFIRM_EMAIL = new SVStringID("WIZARD_PANEL_USER_CREATE_CONFIRM_EMAIL"),
    STRING_WIZARD_PANEL_USER_CREATE_FIRST_NAME = new SVStringID("WIZARD_PANEL_USER_CREATE_FIRST_NAME"),
    STRING_WIZARD_PANEL_USER_CREATE_LAST_NAME = new SVStringID("WIZARD_PANEL_USER_CREATE_LAST_NAME"),
    STRING_WIZARD_PANEL_USER_CREATE_ERROR = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR"),
    STRING_WIZARD_PANEL_USER_CREATE_NOW_AUTH_BODY = new SVStringID("WIZARD_PANEL_USER_CREATE_NOW_AUTH_BODY"),
    STRING_WIZARD_PANEL_USER_CREATE_NOW_AUTH_TITLE = new SVStringID("WIZARD_PANEL_USER_CREATE_NOW_AUTH_TITLE"),
    STRING_WIZARD_PANEL_USER_CREATE_COULD_NOT_COMMUNICATE = new SVStringID("WIZARD_PANEL_USER_CREATE_COULD_NOT_COMMUNICATE"),
    STRING_WIZARD_PANEL_USER_CREATE_USERNAME_IN_USE = new SVStringID("WIZARD_PANEL_USER_CREATE_USERNAME_IN_USE"),
    STRING_WIZARD_PANEL_USER_CREATE_EMAIL_IN_USE = new SVStringID("WIZARD_PANEL_USER_CREATE_EMAIL_IN_USE"),
    STRING_WIZARD_PANEL_USER_CREATE_3RD_PARTY_INFO = new SVStringID("WIZARD_PANEL_USER_CREATE_3RD_PARTY_INFO"),
    STRING_WIZARD_PANEL_USER_CREATE_PRIVACY_POLICY_LINK = new SVStringID("WIZARD_PANEL_USER_CREATE_PRIVACY_POLICY_LINK"),
    STRING_WIZARD_PANEL_USER_CREATE_EMAIL_NOTICE = new SVStringID("WIZARD_PANEL_USER_CREATE_EMAIL_NOTICE"),
    STRING_WIZARD_PANEL_USER_CREATE_PASSWORD_NOTICE = new SVStringID("WIZARD_PANEL_USER_CREATE_PASSWORD_NOTICE"),
    STRING_WIZARD_PANEL_USER_CREATE_ERROR_TITLE = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_TITLE"),
    STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PLEASE_CORRECT = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_PLEASE_CORRECT"),
    STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_EMPTY = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_EMPTY"),
    STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_TOO_LONG = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_TOO_LONG"),
    STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_IMPROPER_FORMAT = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_IMPROPER_FORMAT");

	// From UIStringKeys

	// Buttons and labels common everywhere
	public static final SVStringID STRING_ALL_CAPS_OR = new SVStringID("ALL_CAPS_OR");

	// For HomeFrame
	public static final SVStringID STRING_MATCHING_REGISTRATION_FOUND = new SVStringID("MATCHING_REGISTRATION_FOUND");
	/**
	 * A Java identifier cannot start with a digit, so this field relies on the STRING_ prefix,
	 * while the key itself begins with "2".
	 */
	public static final SVStringID STRING_2_COMPUTER_SAME_NAME = new SVStringID("2_COMPUTER_SAME_NAME");
	/**
	 * Dialog text comes in _TITLE/_MESSAGE key pairs, here and for the creation-failed,
	 * disabled-items, invitation and management groups. Adding or removing one half of a pair
	 * leaves the other field in place.
	 */
	public static final SVStringID STRING_INVALID_COMPUTER_NAME_TITLE = new SVStringID("INVALID_COMPUTER_NAME_TITLE");
	public static final SVStringID STRING_INVALID_COMPUTER_NAME_MESSAGE = new SVStringID("INVALID_COMPUTER_NAME_MESSAGE");
	public static final SVStringID STRING_CREATION_FAILED_TITLE = new SVStringID("CREATION_FAILED_TITLE");
	public static final SVStringID STRING_CREATION_FAILED_MESSAGE = new SVStringID("CREATION_FAILED_MESSAGE");

	// Sharing and deletion
	public static final SVStringID STRING_CONTROL_SHARING_SHARE_BUTTONS_LABEL = new SVStringID("CONTROL_SHARING_SHARE_BUTTONS_LABEL");
	public static final SVStringID STRING_REMOVE_ALL_SHARES = new SVStringID("REMOVE_ALL_SHARES");
	/**
	 * The three DONT_SHOW_*_AGAIN keys differ only in the kind of dialog they name: message,
	 * question or warning.
	 */
	public static final SVStringID STRING_DONT_SHOW_MESSAGE_AGAIN = new SVStringID("DONT_SHOW_MESSAGE_AGAIN");
	public static final SVStringID STRING_DONT_SHOW_QUESTION_AGAIN = new SVStringID("DONT_SHOW_QUESTION_AGAIN");
	public static final SVStringID STRING_DONT_SHOW_WARNING_AGAIN = new SVStringID("DONT_SHOW_WARNING_AGAIN");
	public static final SVStringID STRING_CONFIRM_DELETE = new SVStringID("CONFIRM_DELETE");
	public static final SVStringID STRING_UNABLE_TO_DELETE = new SVStringID("UNABLE_TO_DELETE");
	public static final SVStringID STRING_FIRST_SELECT_A_ROW = new SVStringID("FIRST_SELECT_A_ROW");
	public static final SVStringID STRING_ONLY_THE_OWNER = new SVStringID("ONLY_THE_OWNER");
	public static final SVStringID STRING_CANNOT_DELETE_COMPUTER_YOU_ARE_USING = new SVStringID("CANNOT_DELETE_COMPUTER_YOU_ARE_USING");
	public static final SVStringID STRING_CANNOT_DELETE_RUNNING_COMPUTER = new SVStringID("CANNOT_DELETE_RUNNING_COMPUTER");
	public static final SVStringID STRING_CANNOT_DELETE_NOT_OWNER = new SVStringID("CANNOT_DELETE_NOT_OWNER");
	public static final SVStringID STRING_SURE_YOU_WANT_TO_DELETE = new SVStringID("SURE_YOU_WANT_TO_DELETE");
	public static final SVStringID STRING_SUCCESSFULLY_DELETED = new SVStringID("SUCCESSFULLY_DELETED");
	/**
	 * SUCCESSFULLY_DELETED and HAS_BEEN_SUCCESSFULLY_DELETED are two distinct keys, so each gets
	 * its own SVStringID.
	 */
	public static final SVStringID STRING_HAS_BEEN_SUCCESSFULLY_DELETED = new SVStringID("HAS_BEEN_SUCCESSFULLY_DELETED");
	public static final SVStringID STRING_COULD_NOT_BE_DELETED = new SVStringID("COULD_NOT_BE_DELETED");
	public static final SVStringID STRING_CHOOSE_DIRECTORY_TO_SHARE = new SVStringID("CHOOSE_DIRECTORY_TO_SHARE");
	public static final SVStringID STRING_VIDEO_CAMERA = new SVStringID("VIDEO_CAMERA");

	// Device scan stuff
	public static final SVStringID STRING_FOUND_CURRENT_DRIVE_SYSTEM_SCAN = new SVStringID("FOUND_CURRENT_DRIVE_SYSTEM_SCAN");
	public static final SVStringID STRING_DEVICE_SCAN = new SVStringID("DEVICE_SCAN");
	public static final SVStringID STRING_STARTING_DEVICE_SCAN = new SVStringID("STARTING_DEVICE_SCAN");
	public static final SVStringID STRING_ADD_DRIVE = new SVStringID("ADD_DRIVE");
	public static final SVStringID STRING_REMOVE_DRIVE = new SVStringID("REMOVE_DRIVE");
	public static final SVStringID STRING_ADD_CAMERA = new SVStringID("ADD_CAMERA");
	public static final SVStringID STRING_REMOVE_CAMERA = new SVStringID("REMOVE_CAMERA");
	public static final SVStringID STRING_ADDING_CHECKBOX = new SVStringID("ADDING_CHECKBOX");
	public static final SVStringID STRING_SCANNING_DONE = new SVStringID("SCANNING_DONE");
	public static final SVStringID STRING_NO_CHANGES_FOUND = new SVStringID("NO_CHANGES_FOUND");
	/**
	 * NO_CHANGES_FOUND and NO_CHANGES_WERE_FOUND are likewise two distinct keys, not aliases of
	 * one another.
	 */
	public static final SVStringID STRING_NO_CHANGES_WERE_FOUND = new SVStringID("NO_CHANGES_WERE_FOUND");
	public static final SVStringID STRING_CHECK_CHANGES = new SVStringID("CHECK_CHANGES");
	public static final SVStringID STRING_NO_CHANGES_PROCESSED = new SVStringID("NO_CHANGES_PROCESSED");
	public static final SVStringID STRING_FINISHED_PROCESSING_CHANGES = new SVStringID("FINISHED_PROCESSING_CHANGES");
	public static final SVStringID STRING_FAILED_PROCESSING_CHANGES = new SVStringID("FAILED_PROCESSING_CHANGES");
	public static final SVStringID STRING_PROCESSING_CHANGES = new SVStringID("PROCESSING_CHANGES");
	public static final SVStringID STRING_PLEASE_WAIT_WHILE_CHANGES_MADE = new SVStringID("PLEASE_WAIT_WHILE_CHANGES_MADE");
	public static final SVStringID STRING_SCANNING_DEVICES = new SVStringID("SCANNING_DEVICES");
	public static final SVStringID STRING_PLEASE_WAIT_DEVICE_SCAN = new SVStringID("PLEASE_WAIT_DEVICE_SCAN");
	public static final SVStringID STRING_HOME = new SVStringID("HOME");

	// Regular buttons
	public static final SVStringID STRING_ERROR = new SVStringID("ERROR");
	public static final SVStringID STRING_OPEN_ELLIPSIS = new SVStringID("OPEN_ELLIPSIS");
	public static final SVStringID STRING_PLEASE_WAIT_ELLIPSIS = new SVStringID("PLEASE_WAIT_ELLIPSIS");
	public static final SVStringID STRING_TESTING = new SVStringID("TESTING");


	// Buttons 2
	public static final SVStringID STRING_BUTTON_SCAN_FOR_CHANGES = new SVStringID("BUTTON_SCAN_FOR_CHANGES");

	// Preferences Frame
	public static final SVStringID STRING_PREFERENCES_FRAME_SHOW_HELP_AT_STARTUP = new SVStringID("PREFERENCES_FRAME_SHOW_HELP_AT_STARTUP");
	public static final SVStringID STRING_PREFERENCES_FRAME_CLEAR_CACHE = new SVStringID("PREFERENCES_FRAME_CLEAR_CACHE");


	// Notification and Alerts area
	public static final SVStringID STRING_NOTE_ARRIVED_SINGULAR = new SVStringID("NOTE_ARRIVED_SINGULAR");
	public static final SVStringID STRING_NOTE_ARRIVED_PLURAL = new SVStringID("NOTE_ARRIVED_PLURAL");
	public static final SVStringID STRING_ALERT_MANAGER_DIALOG_TITLE = new SVStringID("ALERT_MANAGER_DIALOG_TITLE");
	public static final SVStringID STRING_DESCRIPTION = new SVStringID("DESCRIPTION");
	public static final SVStringID STRING_PERSONAL_NOTE = new SVStringID("PERSONAL_NOTE");
	public static final SVStringID STRING_DATE = new SVStringID("DATE");


	/**
	 * These two keys and LOCATED_ON follow the notification group but have no heading of their
	 * own.
	 */
	public static final SVStringID STRING_CANT_OPEN_DISABLED_ITEMS_TITLE = new SVStringID("CANT_OPEN_DISABLED_ITEMS_TITLE");
	public static final SVStringID STRING_CANT_OPEN_DISABLED_ITEMS_MESSAGE = new SVStringID("CANT_OPEN_DISABLED_ITEMS_MESSAGE");
	public static final SVStringID STRING_LOCATED_ON = new SVStringID("LOCATED_ON");

	// Managers
	public static final SVStringID STRING_PERMISSIONS = new SVStringID("PERMISSIONS");
	/**
	 * Every key in this group shares the PERMISSIONS_ prefix except the bare PERMISSIONS key above
	 * it.
	 */
	public static final SVStringID STRING_PERMISSIONS_FOR = new SVStringID("PERMISSIONS_FOR");
	public static final SVStringID STRING_PERMISSIONS_ADMINISTRATOR = new SVStringID("PERMISSIONS_ADMINISTRATOR");
	public static final SVStringID STRING_PERMISSIONS_ALL = new SVStringID("PERMISSIONS_ALL");
	public static final SVStringID STRING_PERMISSIONS_OWNER = new SVStringID("PERMISSIONS_OWNER");
	public static final SVStringID STRING_PERMISSIONS_DESKTOP_CONTROL = new SVStringID("PERMISSIONS_DESKTOP_CONTROL");
	public static final SVStringID STRING_PERMISSIONS_DESKTOP_VIEW = new SVStringID("PERMISSIONS_DESKTOP_VIEW");
	public static final SVStringID STRING_PERMISSIONS_DESKTOP_VIEW_AND_MOUSE_MOVE = new SVStringID("PERMISSIONS_DESKTOP_VIEW_AND_MOUSE_MOVE");
	public static final SVStringID STRING_PERMISSIONS_VIDEO_VIEW = new SVStringID("PERMISSIONS_VIDEO_VIEW");
	public static final SVStringID STRING_PERMISSIONS_VIDEO_MOVE = new SVStringID("PERMISSIONS_VIDEO_MOVE");
	public static final SVStringID STRING_PERMISSIONS_VIDEO_CHANGE_SETTINGS = new SVStringID("PERMISSIONS_VIDEO_CHANGE_SETTINGS");
	public static final SVStringID STRING_PERMISSIONS_FOLDER_READ = new SVStringID("PERMISSIONS_FOLDER_READ");
	public static final SVStringID STRING_PERMISSIONS_FOLDER_READ_AND_WRITE = new SVStringID("PERMISSIONS_FOLDER_READ_AND_WRITE");
	public static final SVStringID STRING_PERMISSIONS_GROUP_MEMBERSHIP = new SVStringID("PERMISSIONS_GROUP_MEMBERSHIP");

	//Startup
	public static final SVStringID STRING_NEED_TO_ACCEPT_INVITATION_TITLE = new SVStringID("NEED_TO_ACCEPT_INVITATION_TITLE");
	public static final SVStringID STRING_NEED_TO_ACCEPT_INVITATION_MESSAGE = new SVStringID("NEED_TO_ACCEPT_INVITATION_MESSAGE");
	public static final SVStringID STRING_NO_MANAGEMENT_YET_TITLE = new SVStringID("NO_MANAGEMENT_YET_TITLE");
	public static final SVStringID STRING_NO_MANAGEMENT_YET_MESSAGE = new SVStringID("NO_MANAGEMENT_YET_MESSAGE");

	// Toolbar
	public static final SVStringID STRING_OFFLINE_SHADE_NOTICE = new SVStringID("OFFLINE_SHADE_NOTICE");
	public static final SVStringID STRING_NO_NOTES = new SVStringID("NO_NOTES");
	public static final SVStringID STRING_NOTE_TITLE = new SVStringID("NOTE_TITLE");

	// Distribution - Email and Notes
	public static final SVStringID STRING_PERMISSION_REVOKED_MESSAGE = new SVStringID("PERMISSION_REVOKED_MESSAGE");

	// FilePropertiesPanel
	public static final SVStringID STRING_PROPERTIES_FILE_HEADER = new SVStringID("PROPERTIES_FILE_HEADER");

	// Distribution strings
	public static final SVStringID STRING_PERMISSION_ADDED_MESSAGE = new SVStringID("PERMISSION_ADDED_MESSAGE");
	public static final SVStringID STRING_PERMISSION_EDIT_MESSAGE = new SVStringID("PERMISSION_EDIT_MESSAGE");
	/**
	 * Each PERMISSION_*_MESSAGE key here has a _PERSONAL twin: added, edit, revoked, accept and
	 * decline. The plain revoked key sits under the Distribution - Email and Notes heading above
	 * rather than in this group.
	 */
	public static final SVStringID STRING_PERMISSION_ADDED_MESSAGE_PERSONAL = new SVStringID("PERMISSION_ADDED_MESSAGE_PERSONAL");
	public static final SVStringID STRING_PERMISSION_EDIT_MESSAGE_PERSONAL = new SVStringID("PERMISSION_EDIT_MESSAGE_PERSONAL");
	public static final SVStringID STRING_PERMISSION_REVOKED_MESSAGE_PERSONAL = new SVStringID("PERMISSION_REVOKED_MESSAGE_PERSONAL");
	public static final SVStringID STRING_PERMISSION_ACCEPT_MESSAGE = new SVStringID("PERMISSION_ACCEPT_MESSAGE");
	public static final SVStringID STRING_PERMISSION_ACCEPT_MESSAGE_PERSONAL = new SVStringID("PERMISSION_ACCEPT_MESSAGE_PERSONAL");
	public static final SVStringID STRING_PERMISSION_DECLINE_MESSAGE = new SVStringID("PERMISSION_DECLINE_MESSAGE");
	public static final SVStringID STRING_PERMISSION_DECLINE_MESSAGE_PERSONAL = new SVStringID("PERMISSION_DECLINE_MESSAGE_PERSONAL");

	// Menu Bar
	public static final SVStringID STRING_APPLICATION_TITLE = new SVStringID("APPLICATION_TITLE");
	public static final SVStringID STRING_APPLICATION_TITLE_DETAILED = new SVStringID("APPLICATION_TITLE_DETAILED");

	/**
	 * APPLICATION_TITLE_BRIEF belongs with the two application title keys above it, even though a
	 * blank line sets it apart. The menu keys start after it.
	 */
	public static final SVStringID STRING_APPLICATION_TITLE_BRIEF = new SVStringID("APPLICATION_TITLE_BRIEF");
	public static final SVStringID STRING_MENU_FILE = new SVStringID("MENU_FILE");
	public static final SVStringID STRING_MENU_ITEM_LOGOUT = new SVStringID("MENU_ITEM_LOGOUT");
	public static final SVStringID STRING_MENU_ITEM_INVITE = new SVStringID("MENU_ITEM_INVITE");
	public static final SVStringID STRING_MENU_ITEM_MINIMIZE_TO_TRAY = new SVStringID("MENU_ITEM_MINIMIZE_TO_TRAY");
	public static final SVStringID STRING_MENU_ITEM_PREFERENCES = new SVStringID("MENU_ITEM_PREFERENCES");
	public static final SVStringID STRING_MENU_ITEM_REMOVE_COMPUTER = new SVStringID("MENU_ITEM_REMOVE_COMPUTER");
	public static final SVStringID STRING_MENU_VIEW = new SVStringID("MENU_VIEW");
	public static final SVStringID STRING_MENU_VIEW_TABS = new SVStringID("MENU_VIEW_TABS");
	public static final SVStringID STRING_MENU_VIEW_TOOLBARS = new SVStringID("MENU_VIEW_TOOLBARS");
	public static final SVStringID STRING_MENU_LANGUAGE = new SVStringID("MENU_LANGUAGE");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_ENGLISH = new SVStringID("MENU_ITEM_LANGUAGE_ENGLISH");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_GERMAN = new SVStringID("MENU_ITEM_LANGUAGE_GERMAN");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_SPANISH = new SVStringID("MENU_ITEM_LANGUAGE_SPANISH");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_FRENCH = new SVStringID("MENU_ITEM_LANGUAGE_FRENCH");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_ITALIAN = new SVStringID("MENU_ITEM_LANGUAGE_ITALIAN");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_JAPANESE = new SVStringID("MENU_ITEM_LANGUAGE_JAPANESE");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_KOREAN = new SVStringID("MENU_ITEM_LANGUAGE_KOREAN");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_DUTCH = new SVStringID("MENU_ITEM_LANGUAGE_DUTCH");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_TURKISH = new SVStringID("MENU_ITEM_LANGUAGE_TURKISH");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_CHINESE_TRADITIONAL = new SVStringID("MENU_ITEM_LANGUAGE_CHINESE_TRADITIONAL");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_CHINESE_SIMPLIFIED = new SVStringID("MENU_ITEM_LANGUAGE_CHINESE_SIMPLIFIED");
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_RUSSIAN = new SVStringID("MENU_ITEM_LANGUAGE_RUSSIAN");
	/**
	 * The literal matches the field name letter for letter, including the PORTUGESE spelling.
	 * Editing the literal changes the key, while renaming the field does not.
	 */
	public static final SVStringID STRING_MENU_ITEM_LANGUAGE_PORTUGESE = new SVStringID("MENU_ITEM_LANGUAGE_PORTUGESE");
	public static final SVStringID STRING_MENU_HELP = new SVStringID("MENU_HELP");
	public static final SVStringID STRING_MENU_ITEM_VIEW_MY_STUFF = new SVStringID("MENU_ITEM_VIEW_MY_STUFF");
	public static final SVStringID STRING_MENU_ITEM_VIEW_THEIR_STUFF = new SVStringID("MENU_ITEM_VIEW_THEIR_STUFF");
	public static final SVStringID STRING_MENU_ITEM_VIEW_SHARING = new SVStringID("MENU_ITEM_VIEW_SHARING");
	public static final SVStringID STRING_MENU_ITEM_VIEW_SECURITY = new SVStringID("MENU_ITEM_VIEW_SECURITY");
	public static final SVStringID STRING_MENU_ITEM_VIEW_FILE_TRANSFER_DETAILS = new SVStringID("MENU_ITEM_VIEW_FILE_TRANSFER_DETAILS");
	public static final SVStringID STRING_MENU_ITEM_SHOW_SHORTCUTS = new SVStringID("MENU_ITEM_SHOW_SHORTCUTS");
	public static final SVStringID STRING_MENU_ITEM_SHOW_MY_COMPUTER = new SVStringID("MENU_ITEM_SHOW_MY_COMPUTER");
	public static final SVStringID STRING_MENU_ITEM_SHOW_EXPLORE_MY_COMPUTER = new SVStringID("MENU_ITEM_SHOW_EXPLORE_MY_COMPUTER");
	public static final SVStringID STRING_MENU_ITEM_SHOW_SECURITY_MANAGER = new SVStringID("MENU_ITEM_SHOW_SECURITY_MANAGER");
	public static final SVStringID STRING_MENU_ITEM_SHOW_WHO_AM_I = new SVStringID("MENU_ITEM_SHOW_WHO_AM_I");
	public static final SVStringID STRING_MENU_ITEM_HELP_HELP = new SVStringID("MENU_ITEM_HELP_HELP");
	public static final SVStringID STRING_MENU_ITEM_HELP_ABOUT = new SVStringID("MENU_ITEM_HELP_ABOUT");
	public static final SVStringID STRING_MENU_ITEM_HELP_TERMS_OF_USE = new SVStringID("MENU_ITEM_HELP_TERMS_OF_USE");

	// Tabbed Panes
	public static final SVStringID STRING_TAB_THINGS_TO_DO_TITLE = new SVStringID("THINGS_TO_DO_TAB");
	public static final SVStringID STRING_TAB_MY_STUFF_TITLE = new SVStringID("TAB_MY_STUFF_TITLE");
	public static final SVStringID STRING_TAB_THEIR_STUFF_TITLE = new SVStringID("TAB_THEIR_STUFF_TITLE");
	public static final SVStringID STRING_TAB_SHARING_TITLE = new SVStringID("TAB_SHARING_TITLE");
	/**
	 * This key begins with THINGS_TO_DO_TAB, not TAB_THINGS_TO_DO as the field name would suggest,
	 * and the title field above it follows the same pattern. Go by the literal, not the field
	 * name, when matching these keys elsewhere.
	 */
	public static final SVStringID STRING_TAB_THINGS_TO_DO_ALT = new SVStringID("THINGS_TO_DO_TAB_ALT");
	public static final SVStringID STRING_TAB_MY_STUFF_ALT = new SVStringID("TAB_MY_STUFF_ALT");
	public static final SVStringID STRING_TAB_THEIR_STUFF_ALT = new SVStringID("TAB_THEIR_STUFF_ALT");
	public static final SVStringID STRING_TAB_SHARING_ALT = new SVStringID("TAB_SHARING_ALT");

	// Home Frame
	public static final SVStringID STRING_HOMEFRAME_EMC_BACKUP_INFORMATION_ADDENDUM_MESSAGE = new SVStringID("HOMEFRAME_EMC_BACKUP_INFORMATION_ADDENDUM_MESSAGE");
	public static final SVStringID STRING_HOMEFRAME_EMC_BACKUP_INFORMATION_MESSAGE = new SVStringID("HOMEFRAME_EMC_BACKUP_INFORMATION_MESSAGE");



	// Ids the tree uses that no piece of the table defined; each key is the field name without STRING_
	public static final SVStringID STRING_APPLET_PANEL_DEMO_OFFLINE = new SVStringID("APPLET_PANEL_DEMO_OFFLINE");
	public static final SVStringID STRING_APPLET_PANEL_DEMO_ONLINE = new SVStringID("APPLET_PANEL_DEMO_ONLINE");
	public static final SVStringID STRING_AUTHENTICATION_GUI_EMAIL_VERIFICATION = new SVStringID("AUTHENTICATION_GUI_EMAIL_VERIFICATION");
	public static final SVStringID STRING_AUTHENTICATION_GUI_FORGOT = new SVStringID("AUTHENTICATION_GUI_FORGOT");
	public static final SVStringID STRING_AUTHENTICATION_GUI_NONVERIFIED_EMAIL_WARNING = new SVStringID("AUTHENTICATION_GUI_NONVERIFIED_EMAIL_WARNING");
	public static final SVStringID STRING_AUTHENTICATION_GUI_VERIFICATION_CANT_BE_SENT = new SVStringID("AUTHENTICATION_GUI_VERIFICATION_CANT_BE_SENT");
	public static final SVStringID STRING_AUTHENTICATION_GUI_VERIFICATION_WILL_BE_SENT = new SVStringID("AUTHENTICATION_GUI_VERIFICATION_WILL_BE_SENT");
	public static final SVStringID STRING_AUTHENTICATION_INFO_OFFLINE_RESTRICTION = new SVStringID("AUTHENTICATION_INFO_OFFLINE_RESTRICTION");
	public static final SVStringID STRING_AUTHENTICATION_INFO_WHEN_OFFLINE = new SVStringID("AUTHENTICATION_INFO_WHEN_OFFLINE");
	public static final SVStringID STRING_AUTHENTICATION_PROMPT_ENTER_PASSWORD = new SVStringID("AUTHENTICATION_PROMPT_ENTER_PASSWORD");
	public static final SVStringID STRING_AUTHENTICATION_PROMPT_ENTER_USERNAME = new SVStringID("AUTHENTICATION_PROMPT_ENTER_USERNAME");
	public static final SVStringID STRING_AUTHENTICATION_PROMPT_PROXY_LOGIN = new SVStringID("AUTHENTICATION_PROMPT_PROXY_LOGIN");
	public static final SVStringID STRING_AUTHENTICATION_PROMPT_SAVE_USERNAME_AND_PASSWORD = new SVStringID("AUTHENTICATION_PROMPT_SAVE_USERNAME_AND_PASSWORD");
	public static final SVStringID STRING_AUTHENTICATION_PROMPT_TITLE = new SVStringID("AUTHENTICATION_PROMPT_TITLE");
	public static final SVStringID STRING_BLANK = new SVStringID("BLANK");
	public static final SVStringID STRING_BUSY_FRAME_CONNECTING = new SVStringID("BUSY_FRAME_CONNECTING");
	public static final SVStringID STRING_BUSY_FRAME_CONNECTING_TO_DEVICE_ELLIPSIS = new SVStringID("BUSY_FRAME_CONNECTING_TO_DEVICE_ELLIPSIS");
	public static final SVStringID STRING_BUTTON_CANCEL = new SVStringID("BUTTON_CANCEL");
	public static final SVStringID STRING_BUTTON_DELETE = new SVStringID("BUTTON_DELETE");
	public static final SVStringID STRING_BUTTON_EDIT = new SVStringID("BUTTON_EDIT");
	public static final SVStringID STRING_BUTTON_NEW = new SVStringID("BUTTON_NEW");
	public static final SVStringID STRING_BUTTON_OK = new SVStringID("BUTTON_OK");
	public static final SVStringID STRING_BUTTON_OPEN = new SVStringID("BUTTON_OPEN");
	public static final SVStringID STRING_BUTTON_PERMISSIONS = new SVStringID("BUTTON_PERMISSIONS");
	public static final SVStringID STRING_BUTTON_PROPERTIES = new SVStringID("BUTTON_PROPERTIES");
	public static final SVStringID STRING_BUTTON_RADIO_DEVICES = new SVStringID("BUTTON_RADIO_DEVICES");
	public static final SVStringID STRING_BUTTON_RADIO_DEVICES_TOOLTIP = new SVStringID("BUTTON_RADIO_DEVICES_TOOLTIP");
	public static final SVStringID STRING_BUTTON_RADIO_PEOPLE = new SVStringID("BUTTON_RADIO_PEOPLE");
	public static final SVStringID STRING_BUTTON_RADIO_PEOPLE_TOOLTIP = new SVStringID("BUTTON_RADIO_PEOPLE_TOOLTIP");
	public static final SVStringID STRING_BUTTON_REMOVE = new SVStringID("BUTTON_REMOVE");
	public static final SVStringID STRING_BUTTON_RENAME = new SVStringID("BUTTON_RENAME");
	public static final SVStringID STRING_BUTTON_SELECT = new SVStringID("BUTTON_SELECT");
	public static final SVStringID STRING_BUTTON_SHARE_WITH = new SVStringID("BUTTON_SHARE_WITH");
	public static final SVStringID STRING_BUTTON_UP = new SVStringID("BUTTON_UP");
	public static final SVStringID STRING_CANT_ACCESS_OWNER_IS_LIMITED = new SVStringID("CANT_ACCESS_OWNER_IS_LIMITED");
	public static final SVStringID STRING_CONNECTING_FRAME_BODY = new SVStringID("CONNECTING_FRAME_BODY");
	public static final SVStringID STRING_CONNECTING_FRAME_TITLE = new SVStringID("CONNECTING_FRAME_TITLE");
	public static final SVStringID STRING_CONNECTION_ERROR_FRAME_ERROR = new SVStringID("CONNECTION_ERROR_FRAME_ERROR");
	public static final SVStringID STRING_CONNECTION_ERROR_FRAME_TITLE = new SVStringID("CONNECTION_ERROR_FRAME_TITLE");
	public static final SVStringID STRING_DEFAULT_COMPUTER_NAME = new SVStringID("DEFAULT_COMPUTER_NAME");
	public static final SVStringID STRING_DESKTOP_CLIPBOARD_NO_SYNC_MESSAGE = new SVStringID("DESKTOP_CLIPBOARD_NO_SYNC_MESSAGE");
	public static final SVStringID STRING_DESKTOP_CLIPBOARD_NO_SYNC_TITLE = new SVStringID("DESKTOP_CLIPBOARD_NO_SYNC_TITLE");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_ACTIONS = new SVStringID("DESKTOP_CONTROL_PANEL_ACTIONS");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_ALLOW_OTHERS_CONTROL = new SVStringID("DESKTOP_CONTROL_PANEL_ALLOW_OTHERS_CONTROL");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_AUTOMATIC = new SVStringID("DESKTOP_CONTROL_PANEL_AUTOMATIC");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_COLOR_QUALITY = new SVStringID("DESKTOP_CONTROL_PANEL_COLOR_QUALITY");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_CONTROLLING_USER = new SVStringID("DESKTOP_CONTROL_PANEL_CONTROLLING_USER");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_CTRL_ALT_DEL = new SVStringID("DESKTOP_CONTROL_PANEL_CTRL_ALT_DEL");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_EXCELLENT = new SVStringID("DESKTOP_CONTROL_PANEL_EXCELLENT");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_GIF = new SVStringID("DESKTOP_CONTROL_PANEL_GIF");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_GIF_FILES = new SVStringID("DESKTOP_CONTROL_PANEL_GIF_FILES");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_GOOD = new SVStringID("DESKTOP_CONTROL_PANEL_GOOD");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_LOW = new SVStringID("DESKTOP_CONTROL_PANEL_LOW");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_MEDIUM = new SVStringID("DESKTOP_CONTROL_PANEL_MEDIUM");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_NOBODY = new SVStringID("DESKTOP_CONTROL_PANEL_NOBODY");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_PERCENT_100 = new SVStringID("DESKTOP_CONTROL_PANEL_PERCENT_100");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_PERCENT_125 = new SVStringID("DESKTOP_CONTROL_PANEL_PERCENT_125");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_PERCENT_150 = new SVStringID("DESKTOP_CONTROL_PANEL_PERCENT_150");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_PERCENT_200 = new SVStringID("DESKTOP_CONTROL_PANEL_PERCENT_200");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_PERCENT_50 = new SVStringID("DESKTOP_CONTROL_PANEL_PERCENT_50");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_PERCENT_63 = new SVStringID("DESKTOP_CONTROL_PANEL_PERCENT_63");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_PERCENT_75 = new SVStringID("DESKTOP_CONTROL_PANEL_PERCENT_75");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_PERCENT_88 = new SVStringID("DESKTOP_CONTROL_PANEL_PERCENT_88");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_SAVE_SETTINGS = new SVStringID("DESKTOP_CONTROL_PANEL_SAVE_SETTINGS");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_SAVE_SNAPSHOT = new SVStringID("DESKTOP_CONTROL_PANEL_SAVE_SNAPSHOT");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_SCALING = new SVStringID("DESKTOP_CONTROL_PANEL_SCALING");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_SHOW_FULL_SCREEN = new SVStringID("DESKTOP_CONTROL_PANEL_SHOW_FULL_SCREEN");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_SNAPSHOT = new SVStringID("DESKTOP_CONTROL_PANEL_SNAPSHOT");
	public static final SVStringID STRING_DESKTOP_CONTROL_PANEL_VIEW_ONLY = new SVStringID("DESKTOP_CONTROL_PANEL_VIEW_ONLY");
	public static final SVStringID STRING_DESKTOP_PICKER_DIALOG_BLURB = new SVStringID("DESKTOP_PICKER_DIALOG_BLURB");
	public static final SVStringID STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN = new SVStringID("DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN");
	public static final SVStringID STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_BUSY = new SVStringID("DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_BUSY");
	public static final SVStringID STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_NOT_CONNECTED = new SVStringID("DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_NOT_CONNECTED");
	public static final SVStringID STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_OFFLINE = new SVStringID("DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_OFFLINE");
	public static final SVStringID STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_SELECTED = new SVStringID("DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_SELECTED");
	public static final SVStringID STRING_DEVICE_CONSTRUCTION_MANAGER_FOLDER_UNFINISHED = new SVStringID("DEVICE_CONSTRUCTION_MANAGER_FOLDER_UNFINISHED");
	public static final SVStringID STRING_DEVICE_PICKER_TITLE_FOR_DESKTOP = new SVStringID("DEVICE_PICKER_TITLE_FOR_DESKTOP");
	public static final SVStringID STRING_DEVICE_PICKER_TITLE_FOR_DRIVE = new SVStringID("DEVICE_PICKER_TITLE_FOR_DRIVE");
	public static final SVStringID STRING_DEVICE_PICKER_TITLE_FOR_VIDEO = new SVStringID("DEVICE_PICKER_TITLE_FOR_VIDEO");
	public static final SVStringID STRING_DEVICE_STATUS_CONNECTING = new SVStringID("DEVICE_STATUS_CONNECTING");
	public static final SVStringID STRING_DEVICE_STATUS_FAILED_MOUNT = new SVStringID("DEVICE_STATUS_FAILED_MOUNT");
	public static final SVStringID STRING_DEVICE_STATUS_OFFLINE = new SVStringID("DEVICE_STATUS_OFFLINE");
	public static final SVStringID STRING_DEVICE_STATUS_OK = new SVStringID("DEVICE_STATUS_OK");
	public static final SVStringID STRING_DEVICE_STATUS_PENDING = new SVStringID("DEVICE_STATUS_PENDING");
	public static final SVStringID STRING_DEVICE_TYPE_NAME_COMPUTER = new SVStringID("DEVICE_TYPE_NAME_COMPUTER");
	public static final SVStringID STRING_DEVICE_TYPE_NAME_DESKTOP = new SVStringID("DEVICE_TYPE_NAME_DESKTOP");
	public static final SVStringID STRING_DEVICE_TYPE_NAME_DRIVE = new SVStringID("DEVICE_TYPE_NAME_DRIVE");
	public static final SVStringID STRING_DEVICE_TYPE_NAME_FOLDER = new SVStringID("DEVICE_TYPE_NAME_FOLDER");
	public static final SVStringID STRING_DEVICE_TYPE_NAME_GROUP = new SVStringID("DEVICE_TYPE_NAME_GROUP");
	public static final SVStringID STRING_DEVICE_TYPE_NAME_VIDEO = new SVStringID("DEVICE_TYPE_NAME_VIDEO");
	public static final SVStringID STRING_DIALOG_PROPERTIES_CANCEL = new SVStringID("DIALOG_PROPERTIES_CANCEL");
	public static final SVStringID STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_INACTIVE = new SVStringID("DIALOG_PROPERTIES_CONNECTION_STATUS_INACTIVE");
	public static final SVStringID STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_LOCAL_TCP = new SVStringID("DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_LOCAL_TCP");
	public static final SVStringID STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_LOCAL_UDP = new SVStringID("DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_LOCAL_UDP");
	public static final SVStringID STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_REMOTE_TCP = new SVStringID("DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_REMOTE_TCP");
	public static final SVStringID STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_REMOTE_UDP = new SVStringID("DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_REMOTE_UDP");
	public static final SVStringID STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_THROUGH_SERVER_HTTP = new SVStringID("DIALOG_PROPERTIES_CONNECTION_STATUS_THROUGH_SERVER_HTTP");
	public static final SVStringID STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_THROUGH_SERVER_TCP = new SVStringID("DIALOG_PROPERTIES_CONNECTION_STATUS_THROUGH_SERVER_TCP");
	public static final SVStringID STRING_DIALOG_PROPERTIES_OK = new SVStringID("DIALOG_PROPERTIES_OK");
	public static final SVStringID STRING_DIALOG_PROPERTIES_PRIORITY_HIGH = new SVStringID("DIALOG_PROPERTIES_PRIORITY_HIGH");
	public static final SVStringID STRING_DIALOG_PROPERTIES_PRIORITY_LOW = new SVStringID("DIALOG_PROPERTIES_PRIORITY_LOW");
	public static final SVStringID STRING_DIALOG_PROPERTIES_PRIORITY_MEDIUM = new SVStringID("DIALOG_PROPERTIES_PRIORITY_MEDIUM");
	public static final SVStringID STRING_DIALOG_PROPERTIES_TITLE = new SVStringID("DIALOG_PROPERTIES_TITLE");
	public static final SVStringID STRING_DIALOG_SECURITY_MONITOR_TITLE = new SVStringID("DIALOG_SECURITY_MONITOR_TITLE");
	public static final SVStringID STRING_DIALOG_SHARE_ADMIN_CONFIRM_QUESTION = new SVStringID("DIALOG_SHARE_ADMIN_CONFIRM_QUESTION");
	public static final SVStringID STRING_DIALOG_SHARE_ADMIN_CONFIRM_TITLE = new SVStringID("DIALOG_SHARE_ADMIN_CONFIRM_TITLE");
	public static final SVStringID STRING_DIALOG_SHARE_ADVANCED_ADMIN_INFO = new SVStringID("DIALOG_SHARE_ADVANCED_ADMIN_INFO");
	public static final SVStringID STRING_DIALOG_SHARE_ADVANCED_CHECKBOX_LABEL = new SVStringID("DIALOG_SHARE_ADVANCED_CHECKBOX_LABEL");
	public static final SVStringID STRING_DIALOG_SHARE_ADVANCED_MESSAGE_BUTTON = new SVStringID("DIALOG_SHARE_ADVANCED_MESSAGE_BUTTON");
	public static final SVStringID STRING_DIALOG_SHARE_ADVANCED_MESSAGE_INFO = new SVStringID("DIALOG_SHARE_ADVANCED_MESSAGE_INFO");
	public static final SVStringID STRING_DIALOG_SHARE_ADVANCED_TITLE = new SVStringID("DIALOG_SHARE_ADVANCED_TITLE");
	public static final SVStringID STRING_DIALOG_SHARE_MESSAGE_ADVANCED = new SVStringID("DIALOG_SHARE_MESSAGE_ADVANCED");
	public static final SVStringID STRING_DIALOG_SHARE_MESSAGE_CANCEL = new SVStringID("DIALOG_SHARE_MESSAGE_CANCEL");
	public static final SVStringID STRING_DIALOG_SHARE_MESSAGE_OK = new SVStringID("DIALOG_SHARE_MESSAGE_OK");
	public static final SVStringID STRING_DIALOG_SHARE_PERMISSIONS_ADVANCED = new SVStringID("DIALOG_SHARE_PERMISSIONS_ADVANCED");
	public static final SVStringID STRING_DIALOG_SHARE_PERMISSIONS_CANCEL = new SVStringID("DIALOG_SHARE_PERMISSIONS_CANCEL");
	public static final SVStringID STRING_DIALOG_SHARE_PERMISSIONS_OK = new SVStringID("DIALOG_SHARE_PERMISSIONS_OK");
	public static final SVStringID STRING_DIALOG_SHARE_PERMISSIONS_TITLE = new SVStringID("DIALOG_SHARE_PERMISSIONS_TITLE");
	public static final SVStringID STRING_DIALOG_USER_FIND_HEADER = new SVStringID("DIALOG_USER_FIND_HEADER");
	public static final SVStringID STRING_DIALOG_USER_FIND_TITLE = new SVStringID("DIALOG_USER_FIND_TITLE");
	public static final SVStringID STRING_DISK_NAME_TRACKER_COULD_NOT_CONNECT = new SVStringID("DISK_NAME_TRACKER_COULD_NOT_CONNECT");
	public static final SVStringID STRING_DISK_NAME_TRACKER_NOT_ENOUGH_LETTERS_1 = new SVStringID("DISK_NAME_TRACKER_NOT_ENOUGH_LETTERS_1");
	public static final SVStringID STRING_DISK_NAME_TRACKER_NOT_ENOUGH_LETTERS_2 = new SVStringID("DISK_NAME_TRACKER_NOT_ENOUGH_LETTERS_2");
	public static final SVStringID STRING_DISK_NAME_TRACKER_NOT_ENOUGH_LETTERS_3 = new SVStringID("DISK_NAME_TRACKER_NOT_ENOUGH_LETTERS_3");
	public static final SVStringID STRING_DISK_NAME_TRACKER_SHARED = new SVStringID("DISK_NAME_TRACKER_SHARED");
	public static final SVStringID STRING_DRIVE_PICKER_DIALOG_BLURB = new SVStringID("DRIVE_PICKER_DIALOG_BLURB");
	public static final SVStringID STRING_EMAIL_AUTHENTICATION_FAILED = new SVStringID("EMAIL_AUTHENTICATION_FAILED");
	public static final SVStringID STRING_EMAIL_AUTHENTICATION_FAILED_CHANGE_EMAIL = new SVStringID("EMAIL_AUTHENTICATION_FAILED_CHANGE_EMAIL");
	public static final SVStringID STRING_EMAIL_AUTHENTICATION_FAILED_GET_EMAIL = new SVStringID("EMAIL_AUTHENTICATION_FAILED_GET_EMAIL");
	public static final SVStringID STRING_ENASDM_STORAGE_DRIVE = new SVStringID("ENASDM_STORAGE_DRIVE");
	public static final SVStringID STRING_FILE_PROGRESS_MONITOR_ERROR = new SVStringID("FILE_PROGRESS_MONITOR_ERROR");
	public static final SVStringID STRING_FILE_PROGRESS_MONITOR_LOADING = new SVStringID("FILE_PROGRESS_MONITOR_LOADING");
	public static final SVStringID STRING_FILE_PROGRESS_MONITOR_OPENING = new SVStringID("FILE_PROGRESS_MONITOR_OPENING");
	public static final SVStringID STRING_FILE_PROGRESS_MONITOR_SAVING = new SVStringID("FILE_PROGRESS_MONITOR_SAVING");
	public static final SVStringID STRING_FILE_TRANSFER_ON = new SVStringID("FILE_TRANSFER_ON");
	public static final SVStringID STRING_FOLDER_CHOOSER_CHOOSE_FOLDER = new SVStringID("FOLDER_CHOOSER_CHOOSE_FOLDER");
	public static final SVStringID STRING_FOLDER_CHOOSER_SHARE = new SVStringID("FOLDER_CHOOSER_SHARE");
	public static final SVStringID STRING_FOLDER_INVITE_USER_DLG_ALREADY_REGISTERED = new SVStringID("FOLDER_INVITE_USER_DLG_ALREADY_REGISTERED");
	public static final SVStringID STRING_FOLDER_INVITE_USER_DLG_INVALID_SYNTAX = new SVStringID("FOLDER_INVITE_USER_DLG_INVALID_SYNTAX");
	public static final SVStringID STRING_FOLDER_INVITE_USER_DLG_SYNTAX_ERROR = new SVStringID("FOLDER_INVITE_USER_DLG_SYNTAX_ERROR");
	public static final SVStringID STRING_FOLDER_TRANSACTION_MNGR_CANT_ADD_FOLDER = new SVStringID("FOLDER_TRANSACTION_MNGR_CANT_ADD_FOLDER");
	public static final SVStringID STRING_FOLDER_TRANSACTION_MNGR_DOESNT_MAP = new SVStringID("FOLDER_TRANSACTION_MNGR_DOESNT_MAP");
	public static final SVStringID STRING_FOLDER_TRANSACTION_MNGR_ONLY_LOCAL = new SVStringID("FOLDER_TRANSACTION_MNGR_ONLY_LOCAL");
	public static final SVStringID STRING_FOLDER_TRANSACTION_MNGR_ONLY_THE_OWNER = new SVStringID("FOLDER_TRANSACTION_MNGR_ONLY_THE_OWNER");
	public static final SVStringID STRING_FOLDER_TRANSACTION_MNGR_RESTRICTED_FOUND_BODY_LINK = new SVStringID("FOLDER_TRANSACTION_MNGR_RESTRICTED_FOUND_BODY_LINK");
	public static final SVStringID STRING_FOLDER_TRANSACTION_MNGR_RESTRICTED_FOUND_BODY_TEXT = new SVStringID("FOLDER_TRANSACTION_MNGR_RESTRICTED_FOUND_BODY_TEXT");
	public static final SVStringID STRING_FOLDER_TRANSACTION_MNGR_RESTRICTED_TIMEOUT_BODY_LINK = new SVStringID("FOLDER_TRANSACTION_MNGR_RESTRICTED_TIMEOUT_BODY_LINK");
	public static final SVStringID STRING_FOLDER_TRANSACTION_MNGR_RESTRICTED_TIMEOUT_BODY_TEXT = new SVStringID("FOLDER_TRANSACTION_MNGR_RESTRICTED_TIMEOUT_BODY_TEXT");
	public static final SVStringID STRING_HOMEFRAME_BRANDING_TOOLTIP_PRIRITIA = new SVStringID("HOMEFRAME_BRANDING_TOOLTIP_PRIRITIA");
	public static final SVStringID STRING_HOMEFRAME_BUTTONBAR_BUTTON_ALERTS = new SVStringID("HOMEFRAME_BUTTONBAR_BUTTON_ALERTS");
	public static final SVStringID STRING_HOMEFRAME_BUTTONBAR_BUTTON_BACKUP = new SVStringID("HOMEFRAME_BUTTONBAR_BUTTON_BACKUP");
	public static final SVStringID STRING_HOMEFRAME_BUTTONBAR_BUTTON_WHO_AM_I = new SVStringID("HOMEFRAME_BUTTONBAR_BUTTON_WHO_AM_I");
	public static final SVStringID STRING_HOMEFRAME_EMC_BACKUP_INFORMATION_COMPACT_MESSAGE = new SVStringID("HOMEFRAME_EMC_BACKUP_INFORMATION_COMPACT_MESSAGE");
	public static final SVStringID STRING_HOMEFRAME_EMC_BACKUP_INFORMATION_TITLE = new SVStringID("HOMEFRAME_EMC_BACKUP_INFORMATION_TITLE");
	public static final SVStringID STRING_HOMEFRAME_UPGRADE_LINK_BUY_NOW_ROLLOVER = new SVStringID("HOMEFRAME_UPGRADE_LINK_BUY_NOW_ROLLOVER");
	public static final SVStringID STRING_HOMEFRAME_UPGRADE_LINK_ROLLOVER_WD = new SVStringID("HOMEFRAME_UPGRADE_LINK_ROLLOVER_WD");
	public static final SVStringID STRING_HOME_VIEW_TAB_GREETINGS = new SVStringID("HOME_VIEW_TAB_GREETINGS");
	public static final SVStringID STRING_INITIALIZING = new SVStringID("INITIALIZING");
	public static final SVStringID STRING_INVITE_USER_DIALOG_CANNOT_BE_SENT = new SVStringID("INVITE_USER_DIALOG_CANNOT_BE_SENT");
	public static final SVStringID STRING_INVITE_USER_DIALOG_EMAIL_BODY = new SVStringID("INVITE_USER_DIALOG_EMAIL_BODY");
	public static final SVStringID STRING_INVITE_USER_DIALOG_EMAIL_PREVIEW = new SVStringID("INVITE_USER_DIALOG_EMAIL_PREVIEW");
	public static final SVStringID STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_DEFAULT = new SVStringID("INVITE_USER_DIALOG_FIXED_MESSAGE_DEFAULT");
	public static final SVStringID STRING_INVITE_USER_DIALOG_READ_ONLY = new SVStringID("INVITE_USER_DIALOG_READ_ONLY");
	public static final SVStringID STRING_INVITE_USER_DIALOG_SHOW_EMAIL = new SVStringID("INVITE_USER_DIALOG_SHOW_EMAIL");
	public static final SVStringID STRING_INVITE_USER_DIALOG_TITLE = new SVStringID("INVITE_USER_DIALOG_TITLE");
	public static final SVStringID STRING_MANAGED_NAS_DIALOG_BUSY_FRAME_MESSAGE = new SVStringID("MANAGED_NAS_DIALOG_BUSY_FRAME_MESSAGE");
	public static final SVStringID STRING_MANAGED_NAS_DIALOG_BUSY_FRAME_TITLE = new SVStringID("MANAGED_NAS_DIALOG_BUSY_FRAME_TITLE");
	public static final SVStringID STRING_MANAGED_NAS_DIALOG_CAN_ONLY_MANAGE_ONE = new SVStringID("MANAGED_NAS_DIALOG_CAN_ONLY_MANAGE_ONE");
	public static final SVStringID STRING_MANAGED_NAS_DIALOG_MANAGE = new SVStringID("MANAGED_NAS_DIALOG_MANAGE");
	public static final SVStringID STRING_MANAGED_NAS_DIALOG_NONE_REGISTERED = new SVStringID("MANAGED_NAS_DIALOG_NONE_REGISTERED");
	public static final SVStringID STRING_MANAGED_NAS_DIALOG_NOT_LOCAL = new SVStringID("MANAGED_NAS_DIALOG_NOT_LOCAL");
	public static final SVStringID STRING_MANAGED_NAS_DIALOG_STORAGE_DEVICE_NOT_FOUND_IN_LOCAL_NETWORK_MESSAGE = new SVStringID("MANAGED_NAS_DIALOG_STORAGE_DEVICE_NOT_FOUND_IN_LOCAL_NETWORK_MESSAGE");
	public static final SVStringID STRING_MANAGED_NAS_DIALOG_STORAGE_DEVICE_NOT_FOUND_IN_LOCAL_NETWORK_TITLE = new SVStringID("MANAGED_NAS_DIALOG_STORAGE_DEVICE_NOT_FOUND_IN_LOCAL_NETWORK_TITLE");
	public static final SVStringID STRING_MANAGED_NAS_DIALOG_TITLE = new SVStringID("MANAGED_NAS_DIALOG_TITLE");
	public static final SVStringID STRING_MANAGEMENT_FRAME_MINIMIZE_TOOLTIP = new SVStringID("MANAGEMENT_FRAME_MINIMIZE_TOOLTIP");
	public static final SVStringID STRING_MENU_ITEM_MANAGE_NAS = new SVStringID("MENU_ITEM_MANAGE_NAS");
	public static final SVStringID STRING_MY_STUFF_EMPTY_INFO_TEXT_INVITEE = new SVStringID("MY_STUFF_EMPTY_INFO_TEXT_INVITEE");
	public static final SVStringID STRING_MY_STUFF_EMPTY_INFO_TEXT_NOT_INVITEE = new SVStringID("MY_STUFF_EMPTY_INFO_TEXT_NOT_INVITEE");
	public static final SVStringID STRING_MY_STUFF_TAB_BLURB = new SVStringID("MY_STUFF_TAB_BLURB");
	public static final SVStringID STRING_MY_STUFF_TAB_TABLE_COLUMN_HEADER_DEVICE_NAME = new SVStringID("MY_STUFF_TAB_TABLE_COLUMN_HEADER_DEVICE_NAME");
	public static final SVStringID STRING_NETWORK_ADDRESS_TRANSLATOR_DRIVER_CANT_BODY = new SVStringID("NETWORK_ADDRESS_TRANSLATOR_DRIVER_CANT_BODY");
	public static final SVStringID STRING_NETWORK_ADDRESS_TRANSLATOR_DRIVER_CANT_TITLE = new SVStringID("NETWORK_ADDRESS_TRANSLATOR_DRIVER_CANT_TITLE");
	public static final SVStringID STRING_NETWORK_PROBLEM_DIALOG_NAT_BODY = new SVStringID("NETWORK_PROBLEM_DIALOG_NAT_BODY");
	public static final SVStringID STRING_NETWORK_PROBLEM_DIALOG_NAT_TITLE = new SVStringID("NETWORK_PROBLEM_DIALOG_NAT_TITLE");
	public static final SVStringID STRING_NETWORK_PROBLEM_DIALOG_REGISTRATION_BODY = new SVStringID("NETWORK_PROBLEM_DIALOG_REGISTRATION_BODY");
	public static final SVStringID STRING_NETWORK_PROBLEM_DIALOG_REGISTRATION_TITLE = new SVStringID("NETWORK_PROBLEM_DIALOG_REGISTRATION_TITLE");
	public static final SVStringID STRING_NULL_USERNAME = new SVStringID("NULL_USERNAME");
	public static final SVStringID STRING_OWNER_NEEDS_TO_UPGRADE_MESSAGE = new SVStringID("OWNER_NEEDS_TO_UPGRADE_MESSAGE");
	public static final SVStringID STRING_OWNER_NEEDS_TO_UPGRADE_TITLE = new SVStringID("OWNER_NEEDS_TO_UPGRADE_TITLE");
	public static final SVStringID STRING_OXFORD_NAS_STRINGS_DEVICENAME_INVALID_CHARACTERS = new SVStringID("OXFORD_NAS_STRINGS_DEVICENAME_INVALID_CHARACTERS");
	public static final SVStringID STRING_OXFORD_NAS_STRINGS_DEVICENAME_NO_START_NUMBER = new SVStringID("OXFORD_NAS_STRINGS_DEVICENAME_NO_START_NUMBER");
	public static final SVStringID STRING_OXFORD_NAS_STRINGS_PASSWORD_INVALID_CHARACTERS = new SVStringID("OXFORD_NAS_STRINGS_PASSWORD_INVALID_CHARACTERS");
	public static final SVStringID STRING_OXFORD_NAS_STRINGS_TRY_AGAIN = new SVStringID("OXFORD_NAS_STRINGS_TRY_AGAIN");
	public static final SVStringID STRING_OXFORD_NAS_STRINGS_TRY_AGAIN_TITLE = new SVStringID("OXFORD_NAS_STRINGS_TRY_AGAIN_TITLE");
	public static final SVStringID STRING_OXFORD_NAS_STRINGS_USERNAME_INVALID_CHARACTERS = new SVStringID("OXFORD_NAS_STRINGS_USERNAME_INVALID_CHARACTERS");
	public static final SVStringID STRING_OXFORD_NAS_STRINGS_USERNAME_NO_START_NUMBER = new SVStringID("OXFORD_NAS_STRINGS_USERNAME_NO_START_NUMBER");
	public static final SVStringID STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_BLURB = new SVStringID("PORTABLE_APP_RUN_OR_INSTALL_FRAME_BLURB");
	public static final SVStringID STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_HYPERLINK_TEXT = new SVStringID("PORTABLE_APP_RUN_OR_INSTALL_FRAME_HYPERLINK_TEXT");
	public static final SVStringID STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_HYPERLINK_URL = new SVStringID("PORTABLE_APP_RUN_OR_INSTALL_FRAME_HYPERLINK_URL");
	public static final SVStringID STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_RADIO_INSTALL = new SVStringID("PORTABLE_APP_RUN_OR_INSTALL_FRAME_RADIO_INSTALL");
	public static final SVStringID STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_RADIO_RUN = new SVStringID("PORTABLE_APP_RUN_OR_INSTALL_FRAME_RADIO_RUN");
	public static final SVStringID STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_TITLE = new SVStringID("PORTABLE_APP_RUN_OR_INSTALL_FRAME_TITLE");
	public static final SVStringID STRING_PORTABLE_APP_UPDATE_FAILED_BODY = new SVStringID("PORTABLE_APP_UPDATE_FAILED_BODY");
	public static final SVStringID STRING_PORTABLE_APP_UPDATE_FAILED_TITLE = new SVStringID("PORTABLE_APP_UPDATE_FAILED_TITLE");
	public static final SVStringID STRING_PORTABLE_APP_USB_OS_ERROR_BODY = new SVStringID("PORTABLE_APP_USB_OS_ERROR_BODY");
	public static final SVStringID STRING_PORTABLE_APP_USB_READONLY_BODY = new SVStringID("PORTABLE_APP_USB_READONLY_BODY");
	public static final SVStringID STRING_PORTABLE_APP_USB_READONLY_TITLE = new SVStringID("PORTABLE_APP_USB_READONLY_TITLE");
	public static final SVStringID STRING_PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING = new SVStringID("PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING");
	public static final SVStringID STRING_PREFERENCES_FRAME_EDIT_USER_PROFILE = new SVStringID("PREFERENCES_FRAME_EDIT_USER_PROFILE");
	public static final SVStringID STRING_PREFERENCES_FRAME_LOGOFF_ON_SCREENSAVER = new SVStringID("PREFERENCES_FRAME_LOGOFF_ON_SCREENSAVER");
	public static final SVStringID STRING_PREFERENCES_FRAME_NOT_ALLOWED = new SVStringID("PREFERENCES_FRAME_NOT_ALLOWED");
	public static final SVStringID STRING_PREFERENCES_FRAME_ONLY_THE_OWNER = new SVStringID("PREFERENCES_FRAME_ONLY_THE_OWNER");
	public static final SVStringID STRING_PREFERENCES_FRAME_SET_NO_STANDBY = new SVStringID("PREFERENCES_FRAME_SET_NO_STANDBY");
	public static final SVStringID STRING_PREFERENCES_FRAME_SET_NO_STANDBY_TOOLTIP = new SVStringID("PREFERENCES_FRAME_SET_NO_STANDBY_TOOLTIP");
	public static final SVStringID STRING_PREFERENCES_FRAME_TITLE = new SVStringID("PREFERENCES_FRAME_TITLE");
	public static final SVStringID STRING_PRIRITIA_APPLET_NO_LONGER_AVAILABLE = new SVStringID("PRIRITIA_APPLET_NO_LONGER_AVAILABLE");
	public static final SVStringID STRING_REGISTRATION_AUTHENTICATION_CONNECTING = new SVStringID("REGISTRATION_AUTHENTICATION_CONNECTING");
	public static final SVStringID STRING_REGISTRATION_AUTHENTICATION_VERIFYING_ELLIPSIS = new SVStringID("REGISTRATION_AUTHENTICATION_VERIFYING_ELLIPSIS");
	public static final SVStringID STRING_REGISTRATION_FAILED_MESSAGE = new SVStringID("REGISTRATION_FAILED_MESSAGE");
	public static final SVStringID STRING_REGISTRATION_FAILED_TITLE = new SVStringID("REGISTRATION_FAILED_TITLE");
	public static final SVStringID STRING_REMOTE_WINDOW_BODY = new SVStringID("REMOTE_WINDOW_BODY");
	public static final SVStringID STRING_REMOTE_WINDOW_TITLE = new SVStringID("REMOTE_WINDOW_TITLE");
	public static final SVStringID STRING_RENAME_DIALOG_BYE = new SVStringID("RENAME_DIALOG_BYE");
	public static final SVStringID STRING_RENAME_DIALOG_HELLO = new SVStringID("RENAME_DIALOG_HELLO");
	public static final SVStringID STRING_RENAME_DIALOG_INFO = new SVStringID("RENAME_DIALOG_INFO");
	public static final SVStringID STRING_RENAME_DIALOG_TITLE = new SVStringID("RENAME_DIALOG_TITLE");
	public static final SVStringID STRING_REPORTER_APPROVAL_GUI_APPROVAL = new SVStringID("REPORTER_APPROVAL_GUI_APPROVAL");
	public static final SVStringID STRING_REPORTER_APPROVAL_GUI_EDIT_TITLE = new SVStringID("REPORTER_APPROVAL_GUI_EDIT_TITLE");
	public static final SVStringID STRING_REPORTER_APPROVAL_GUI_INFO = new SVStringID("REPORTER_APPROVAL_GUI_INFO");
	public static final SVStringID STRING_REPORTER_APPROVAL_GUI_LIST_TITLE = new SVStringID("REPORTER_APPROVAL_GUI_LIST_TITLE");
	public static final SVStringID STRING_REPORTER_APPROVAL_GUI_TITLE = new SVStringID("REPORTER_APPROVAL_GUI_TITLE");
	public static final SVStringID STRING_RESTRICTED_FILE_EXTENSIONS = new SVStringID("RESTRICTED_FILE_EXTENSIONS");
	public static final SVStringID STRING_SECURITY_MONITOR_TREE_CELL_RENDERER_AT = new SVStringID("SECURITY_MONITOR_TREE_CELL_RENDERER_AT");
	public static final SVStringID STRING_SELECT_FOLDER_DIALOG_BLURB = new SVStringID("SELECT_FOLDER_DIALOG_BLURB");
	public static final SVStringID STRING_SELECT_FOLDER_DIALOG_TITLE = new SVStringID("SELECT_FOLDER_DIALOG_TITLE");
	public static final SVStringID STRING_SELECT_USER_DIALOG_BLURB = new SVStringID("SELECT_USER_DIALOG_BLURB");
	public static final SVStringID STRING_SELECT_USER_DIALOG_CANCEL = new SVStringID("SELECT_USER_DIALOG_CANCEL");
	public static final SVStringID STRING_SELECT_USER_DIALOG_FIND_BUTTON = new SVStringID("SELECT_USER_DIALOG_FIND_BUTTON");
	public static final SVStringID STRING_SELECT_USER_DIALOG_HOWTO_MULTISELECT = new SVStringID("SELECT_USER_DIALOG_HOWTO_MULTISELECT");
	public static final SVStringID STRING_SELECT_USER_DIALOG_INVITE_BUTTON = new SVStringID("SELECT_USER_DIALOG_INVITE_BUTTON");
	public static final SVStringID STRING_SELECT_USER_DIALOG_LIST_HEADER = new SVStringID("SELECT_USER_DIALOG_LIST_HEADER");
	public static final SVStringID STRING_SELECT_USER_DIALOG_OK = new SVStringID("SELECT_USER_DIALOG_OK");
	public static final SVStringID STRING_SELECT_USER_DIALOG_REMOVE_BUTTON = new SVStringID("SELECT_USER_DIALOG_REMOVE_BUTTON");
	public static final SVStringID STRING_SELECT_USER_DIALOG_TITLE = new SVStringID("SELECT_USER_DIALOG_TITLE");
	public static final SVStringID STRING_SELECT_USER_DLG_ALREADY_SHARING = new SVStringID("SELECT_USER_DLG_ALREADY_SHARING");
	public static final SVStringID STRING_SELECT_USER_DLG_CANT_ADD_USER = new SVStringID("SELECT_USER_DLG_CANT_ADD_USER");
	public static final SVStringID STRING_SELECT_USER_DLG_CANT_SHARE_WITH_SELF = new SVStringID("SELECT_USER_DLG_CANT_SHARE_WITH_SELF");
	public static final SVStringID STRING_SELECT_USER_DLG_YOU_ARE_ALREADY_SHARING = new SVStringID("SELECT_USER_DLG_YOU_ARE_ALREADY_SHARING");
	public static final SVStringID STRING_SHARING_TAB_BLURB = new SVStringID("SHARING_TAB_BLURB");
	public static final SVStringID STRING_SHARING_TAB_CANT_DELETE = new SVStringID("SHARING_TAB_CANT_DELETE");
	public static final SVStringID STRING_SHARING_TAB_CANT_DELETE_OWNER = new SVStringID("SHARING_TAB_CANT_DELETE_OWNER");
	public static final SVStringID STRING_SHARING_TAB_CANT_OWNER_FROM_OWNERS_STUFF = new SVStringID("SHARING_TAB_CANT_OWNER_FROM_OWNERS_STUFF");
	public static final SVStringID STRING_SHARING_TAB_CONFIRM_DELETE = new SVStringID("SHARING_TAB_CONFIRM_DELETE");
	public static final SVStringID STRING_SHARING_TAB_DELETE = new SVStringID("SHARING_TAB_DELETE");
	public static final SVStringID STRING_SHARING_TAB_DELETE_ALL_PERMISSIONS = new SVStringID("SHARING_TAB_DELETE_ALL_PERMISSIONS");
	public static final SVStringID STRING_SHARING_TAB_DISABLED_EXPLANATION_CAMERA = new SVStringID("SHARING_TAB_DISABLED_EXPLANATION_CAMERA");
	public static final SVStringID STRING_SHARING_TAB_DISABLED_EXPLANATION_DESKTOP = new SVStringID("SHARING_TAB_DISABLED_EXPLANATION_DESKTOP");
	public static final SVStringID STRING_SHARING_TAB_DISABLED_EXPLANATION_FOLDER = new SVStringID("SHARING_TAB_DISABLED_EXPLANATION_FOLDER");
	public static final SVStringID STRING_SHARING_TAB_EMPTY_INFO_TEXT_INVITEE = new SVStringID("SHARING_TAB_EMPTY_INFO_TEXT_INVITEE");
	public static final SVStringID STRING_SHARING_TAB_EMPTY_INFO_TEXT_NOT_INVITEE = new SVStringID("SHARING_TAB_EMPTY_INFO_TEXT_NOT_INVITEE");
	public static final SVStringID STRING_SHARING_TAB_EMPTY_INFO_TEXT_READY = new SVStringID("SHARING_TAB_EMPTY_INFO_TEXT_READY");
	public static final SVStringID STRING_SHARING_TAB_NO_OWNER_DELETE = new SVStringID("SHARING_TAB_NO_OWNER_DELETE");
	public static final SVStringID STRING_SHARING_TAB_REMOVE_FROM_PERSON_LIST = new SVStringID("SHARING_TAB_REMOVE_FROM_PERSON_LIST");
	public static final SVStringID STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_ADDITIONAL_USER = new SVStringID("SHARING_TAB_SUCCESSFUL_SHARE_BODY_ADDITIONAL_USER");
	public static final SVStringID STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_FIRST_LINE_KNOWN_COMPUTER = new SVStringID("SHARING_TAB_SUCCESSFUL_SHARE_BODY_FIRST_LINE_KNOWN_COMPUTER");
	public static final SVStringID STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_FIRST_LINE_UNKNOWN_COMPUTER = new SVStringID("SHARING_TAB_SUCCESSFUL_SHARE_BODY_FIRST_LINE_UNKNOWN_COMPUTER");
	public static final SVStringID STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_SINGLE_USER_KNOWN_COMPUTER = new SVStringID("SHARING_TAB_SUCCESSFUL_SHARE_BODY_SINGLE_USER_KNOWN_COMPUTER");
	public static final SVStringID STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_SINGLE_USER_UNKNOWN_COMPUTER = new SVStringID("SHARING_TAB_SUCCESSFUL_SHARE_BODY_SINGLE_USER_UNKNOWN_COMPUTER");
	public static final SVStringID STRING_SHARING_TAB_SUCCESSFUL_SHARE_TITLE = new SVStringID("SHARING_TAB_SUCCESSFUL_SHARE_TITLE");
	public static final SVStringID STRING_SHARING_TAB_TREE_CELL_RENDERER_DEVICE = new SVStringID("SHARING_TAB_TREE_CELL_RENDERER_DEVICE");
	public static final SVStringID STRING_SHARING_TAB_TREE_CELL_RENDERER_LOCATED_ON = new SVStringID("SHARING_TAB_TREE_CELL_RENDERER_LOCATED_ON");
	public static final SVStringID STRING_SHARING_TAB_TREE_CELL_RENDERER_NOT_SHARED = new SVStringID("SHARING_TAB_TREE_CELL_RENDERER_NOT_SHARED");
	public static final SVStringID STRING_SHARING_TAB_TREE_CELL_RENDERER_NOT_YET_ACCEPTED = new SVStringID("SHARING_TAB_TREE_CELL_RENDERER_NOT_YET_ACCEPTED");
	public static final SVStringID STRING_SHARING_TAB_TREE_CELL_RENDERER_USERNAME = new SVStringID("SHARING_TAB_TREE_CELL_RENDERER_USERNAME");
	public static final SVStringID STRING_SORT_RADIO_GROUP_LABEL = new SVStringID("SORT_RADIO_GROUP_LABEL");
	public static final SVStringID STRING_STATUS_MESSENGER_MESSAGE_1 = new SVStringID("STATUS_MESSENGER_MESSAGE_1");
	public static final SVStringID STRING_STATUS_MESSENGER_MESSAGE_2 = new SVStringID("STATUS_MESSENGER_MESSAGE_2");
	public static final SVStringID STRING_STATUS_MESSENGER_MESSAGE_3 = new SVStringID("STATUS_MESSENGER_MESSAGE_3");
	public static final SVStringID STRING_STATUS_MESSENGER_MESSAGE_4 = new SVStringID("STATUS_MESSENGER_MESSAGE_4");
	public static final SVStringID STRING_THEIR_STUFF_TAB_BLURB = new SVStringID("THEIR_STUFF_TAB_BLURB");
	public static final SVStringID STRING_THEIR_STUFF_TAB_CONFIRM_REMOVE = new SVStringID("THEIR_STUFF_TAB_CONFIRM_REMOVE");
	public static final SVStringID STRING_THEIR_STUFF_TAB_SURE_REMOVE_PERMISSIONS = new SVStringID("THEIR_STUFF_TAB_SURE_REMOVE_PERMISSIONS");
	public static final SVStringID STRING_THEIR_STUFF_TAB_TABLE_COLUMN_HEADER_DEVICE_NAME = new SVStringID("THEIR_STUFF_TAB_TABLE_COLUMN_HEADER_DEVICE_NAME");
	public static final SVStringID STRING_TRACKING_MESSENGER_ACCESS_RESTRICTIONS = new SVStringID("TRACKING_MESSENGER_ACCESS_RESTRICTIONS");
	public static final SVStringID STRING_TRANSFER_STATUS_DETAILS_NO_TRANSFERS_IN_PROGRESS = new SVStringID("TRANSFER_STATUS_DETAILS_NO_TRANSFERS_IN_PROGRESS");
	public static final SVStringID STRING_TRANSFER_STATUS_DETAILS_TITLE = new SVStringID("TRANSFER_STATUS_DETAILS_TITLE");
	public static final SVStringID STRING_TRANSFER_STATUS_DETAIL_ELEMENT_OTHER_IS_READING = new SVStringID("TRANSFER_STATUS_DETAIL_ELEMENT_OTHER_IS_READING");
	public static final SVStringID STRING_TRANSFER_STATUS_DETAIL_ELEMENT_OTHER_IS_WRITING = new SVStringID("TRANSFER_STATUS_DETAIL_ELEMENT_OTHER_IS_WRITING");
	public static final SVStringID STRING_TRANSFER_STATUS_DETAIL_ELEMENT_RECEIVING = new SVStringID("TRANSFER_STATUS_DETAIL_ELEMENT_RECEIVING");
	public static final SVStringID STRING_TRANSFER_STATUS_DETAIL_ELEMENT_SENDING = new SVStringID("TRANSFER_STATUS_DETAIL_ELEMENT_SENDING");
	public static final SVStringID STRING_TRANSFER_STATUS_DETAIL_ELEMENT_YOU_ARE_READING = new SVStringID("TRANSFER_STATUS_DETAIL_ELEMENT_YOU_ARE_READING");
	public static final SVStringID STRING_TRANSFER_STATUS_DETAIL_ELEMENT_YOU_ARE_WRITING = new SVStringID("TRANSFER_STATUS_DETAIL_ELEMENT_YOU_ARE_WRITING");
	public static final SVStringID STRING_TRANSFER_STATUS_POPUP_DONT_BUG_ME_BODY = new SVStringID("TRANSFER_STATUS_POPUP_DONT_BUG_ME_BODY");
	public static final SVStringID STRING_TRANSFER_STATUS_POPUP_DONT_BUG_ME_TITLE = new SVStringID("TRANSFER_STATUS_POPUP_DONT_BUG_ME_TITLE");
	public static final SVStringID STRING_TRANSFER_STATUS_POPUP_TITLE = new SVStringID("TRANSFER_STATUS_POPUP_TITLE");
	public static final SVStringID STRING_TRAY_ICON_MENU_LOGIN = new SVStringID("TRAY_ICON_MENU_LOGIN");
	public static final SVStringID STRING_TRAY_ICON_MENU_LOGOUT = new SVStringID("TRAY_ICON_MENU_LOGOUT");
	public static final SVStringID STRING_TRAY_ICON_MENU_MANAGE = new SVStringID("TRAY_ICON_MENU_MANAGE");
	public static final SVStringID STRING_TRAY_ICON_MENU_STOP = new SVStringID("TRAY_ICON_MENU_STOP");
	public static final SVStringID STRING_TRAY_ICON_STOP_CONFIRM_QUESTION = new SVStringID("TRAY_ICON_STOP_CONFIRM_QUESTION");
	public static final SVStringID STRING_TRAY_ICON_STOP_CONFIRM_TITLE = new SVStringID("TRAY_ICON_STOP_CONFIRM_TITLE");
	public static final SVStringID STRING_TX_HOME_FRAME_OFFLINE = new SVStringID("TX_HOME_FRAME_OFFLINE");
	public static final SVStringID STRING_UNKNOWN = new SVStringID("UNKNOWN");
	public static final SVStringID STRING_UNREGISTERED_NAS_CONNECTION_GUI_CONNECTION_IN_PROGRESS_MESSAGE = new SVStringID("UNREGISTERED_NAS_CONNECTION_GUI_CONNECTION_IN_PROGRESS_MESSAGE");
	public static final SVStringID STRING_UNREGISTERED_NAS_CONNECTION_GUI_CONNECTION_IN_PROGRESS_TITLE = new SVStringID("UNREGISTERED_NAS_CONNECTION_GUI_CONNECTION_IN_PROGRESS_TITLE");
	public static final SVStringID STRING_UNREGISTERED_NAS_CONNECTION_GUI_NAME_STORAGE_DEVICE_MESSAGE = new SVStringID("UNREGISTERED_NAS_CONNECTION_GUI_NAME_STORAGE_DEVICE_MESSAGE");
	public static final SVStringID STRING_UNREGISTERED_NAS_CONNECTION_GUI_NAME_STORAGE_DEVICE_TITLE = new SVStringID("UNREGISTERED_NAS_CONNECTION_GUI_NAME_STORAGE_DEVICE_TITLE");
	public static final SVStringID STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_FAILED_MESSAGE = new SVStringID("UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_FAILED_MESSAGE");
	public static final SVStringID STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_FAILED_TITLE = new SVStringID("UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_FAILED_TITLE");
	public static final SVStringID STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_IN_PROGRESS_MESSAGE = new SVStringID("UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_IN_PROGRESS_MESSAGE");
	public static final SVStringID STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_IN_PROGRESS_TITLE = new SVStringID("UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_IN_PROGRESS_TITLE");
	public static final SVStringID STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_SUCCESSFUL_MESSAGE = new SVStringID("UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_SUCCESSFUL_MESSAGE");
	public static final SVStringID STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_SUCCESSFUL_TITLE = new SVStringID("UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_SUCCESSFUL_TITLE");
	public static final SVStringID STRING_UPDATE_TRANSITION_BODY = new SVStringID("UPDATE_TRANSITION_BODY");
	public static final SVStringID STRING_UPDATE_TRANSITION_TITLE = new SVStringID("UPDATE_TRANSITION_TITLE");
	public static final SVStringID STRING_UPGRADE_DIALOG_OK = new SVStringID("UPGRADE_DIALOG_OK");
	public static final SVStringID STRING_UPGRADE_DIALOG_TITLE = new SVStringID("UPGRADE_DIALOG_TITLE");
	public static final SVStringID STRING_UPGRADE_DIALOG_TITLE_PREMIUM_FEATURES = new SVStringID("UPGRADE_DIALOG_TITLE_PREMIUM_FEATURES");
	public static final SVStringID STRING_UPGRADE_USER_TRIED_TO_USE_YOUR_SHARE = new SVStringID("UPGRADE_USER_TRIED_TO_USE_YOUR_SHARE");
	public static final SVStringID STRING_UPLOAD_MANAGER_COULD_NOT_SAVE = new SVStringID("UPLOAD_MANAGER_COULD_NOT_SAVE");
	public static final SVStringID STRING_UPSELL_MESSAGE_0_US = new SVStringID("UPSELL_MESSAGE_0_US");
	public static final SVStringID STRING_UPSELL_MESSAGE_1_AWDMBOFFICE = new SVStringID("UPSELL_MESSAGE_1_AWDMBOFFICE");
	public static final SVStringID STRING_UPSELL_MESSAGE_1_AWDNAS = new SVStringID("UPSELL_MESSAGE_1_AWDNAS");
	public static final SVStringID STRING_UPSELL_MESSAGE_1_HGC = new SVStringID("UPSELL_MESSAGE_1_HGC");
	public static final SVStringID STRING_UPSELL_MESSAGE_1_PHILIPS = new SVStringID("UPSELL_MESSAGE_1_PHILIPS");
	public static final SVStringID STRING_UPSELL_MESSAGE_1_US = new SVStringID("UPSELL_MESSAGE_1_US");
	public static final SVStringID STRING_UPSELL_MESSAGE_2_AWDMBOFFICE = new SVStringID("UPSELL_MESSAGE_2_AWDMBOFFICE");
	public static final SVStringID STRING_UPSELL_MESSAGE_2_AWDNAS = new SVStringID("UPSELL_MESSAGE_2_AWDNAS");
	public static final SVStringID STRING_UPSELL_MESSAGE_2_HGC = new SVStringID("UPSELL_MESSAGE_2_HGC");
	public static final SVStringID STRING_UPSELL_MESSAGE_2_PHILIPS = new SVStringID("UPSELL_MESSAGE_2_PHILIPS");
	public static final SVStringID STRING_UPSELL_MESSAGE_2_US = new SVStringID("UPSELL_MESSAGE_2_US");
	public static final SVStringID STRING_UPSELL_MESSAGE_3_PHILIPS = new SVStringID("UPSELL_MESSAGE_3_PHILIPS");
	public static final SVStringID STRING_UPSELL_MESSAGE_3_US = new SVStringID("UPSELL_MESSAGE_3_US");
	public static final SVStringID STRING_UPSELL_MESSAGE_4_US = new SVStringID("UPSELL_MESSAGE_4_US");
	public static final SVStringID STRING_UPSELL_MESSAGE_5_AWDMBOFFICE = new SVStringID("UPSELL_MESSAGE_5_AWDMBOFFICE");
	public static final SVStringID STRING_UPSELL_MESSAGE_5_AWDNAS = new SVStringID("UPSELL_MESSAGE_5_AWDNAS");
	public static final SVStringID STRING_UPSELL_MESSAGE_6_AWDMBOFFICE = new SVStringID("UPSELL_MESSAGE_6_AWDMBOFFICE");
	public static final SVStringID STRING_UPSELL_MESSAGE_6_AWDNAS = new SVStringID("UPSELL_MESSAGE_6_AWDNAS");
	public static final SVStringID STRING_USB_INSTALLER_FRAME_BLURB = new SVStringID("USB_INSTALLER_FRAME_BLURB");
	public static final SVStringID STRING_USB_INSTALLER_FRAME_INSTALL_BLURB = new SVStringID("USB_INSTALLER_FRAME_INSTALL_BLURB");
	public static final SVStringID STRING_USB_INSTALLER_FRAME_INSTALL_BUTTON = new SVStringID("USB_INSTALLER_FRAME_INSTALL_BUTTON");
	public static final SVStringID STRING_USB_INSTALLER_FRAME_LEARN_MORE = new SVStringID("USB_INSTALLER_FRAME_LEARN_MORE");
	public static final SVStringID STRING_USB_INSTALLER_FRAME_REMINDER_0 = new SVStringID("USB_INSTALLER_FRAME_REMINDER_0");
	public static final SVStringID STRING_USB_INSTALLER_FRAME_REMINDER_1 = new SVStringID("USB_INSTALLER_FRAME_REMINDER_1");
	public static final SVStringID STRING_USB_INSTALLER_FRAME_REMINDER_2 = new SVStringID("USB_INSTALLER_FRAME_REMINDER_2");
	public static final SVStringID STRING_USB_INSTALLER_FRAME_REMINDER_LABEL = new SVStringID("USB_INSTALLER_FRAME_REMINDER_LABEL");
	public static final SVStringID STRING_USB_INSTALLER_FRAME_TITLE = new SVStringID("USB_INSTALLER_FRAME_TITLE");
	public static final SVStringID STRING_USER_LIST_RENDERER_ALREADY_SHARING = new SVStringID("USER_LIST_RENDERER_ALREADY_SHARING");
	public static final SVStringID STRING_VIDEO_CLIENT_PLAY = new SVStringID("VIDEO_CLIENT_PLAY");
	public static final SVStringID STRING_VIDEO_CLIENT_SAVE_FILTER_DESCRIPTION = new SVStringID("VIDEO_CLIENT_SAVE_FILTER_DESCRIPTION");
	public static final SVStringID STRING_VIDEO_CLIENT_SAVE_SNAPSHOT = new SVStringID("VIDEO_CLIENT_SAVE_SNAPSHOT");
	public static final SVStringID STRING_VIDEO_CLIENT_SNAPSHOT_ACCESS_DENIED_ERROR_BODY = new SVStringID("VIDEO_CLIENT_SNAPSHOT_ACCESS_DENIED_ERROR_BODY");
	public static final SVStringID STRING_VIDEO_CLIENT_SNAPSHOT_ACCESS_DENIED_ERROR_TITLE = new SVStringID("VIDEO_CLIENT_SNAPSHOT_ACCESS_DENIED_ERROR_TITLE");
	public static final SVStringID STRING_VIDEO_CLIENT_STOP = new SVStringID("VIDEO_CLIENT_STOP");
	public static final SVStringID STRING_VIDEO_CLIENT_UNABLE_TO_OPEN_CAMERA_BODY = new SVStringID("VIDEO_CLIENT_UNABLE_TO_OPEN_CAMERA_BODY");
	public static final SVStringID STRING_VIDEO_CLIENT_UNABLE_TO_OPEN_CAMERA_TITLE = new SVStringID("VIDEO_CLIENT_UNABLE_TO_OPEN_CAMERA_TITLE");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY_BEST = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY_BEST");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY_GOOD = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY_GOOD");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY_NORMAL = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY_NORMAL");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_SIZE = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_SIZE");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_SIZE_LARGE = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_SIZE_LARGE");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_SIZE_MEDIUM = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_SIZE_MEDIUM");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_SPEED = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_SPEED");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_SPEED_FAST = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_SPEED_FAST");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_SPEED_MEDIUM = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_SPEED_MEDIUM");
	public static final SVStringID STRING_VIDEO_COMPONENT_CONTEXT_MENU_SPEED_SLOW = new SVStringID("VIDEO_COMPONENT_CONTEXT_MENU_SPEED_SLOW");
	public static final SVStringID STRING_VIDEO_COMPONENT_SEARCHING_FOR_VIDEO_ELLIPSIS = new SVStringID("VIDEO_COMPONENT_SEARCHING_FOR_VIDEO_ELLIPSIS");
	public static final SVStringID STRING_VIDEO_PICKER_DIALOG_BLURB = new SVStringID("VIDEO_PICKER_DIALOG_BLURB");
	public static final SVStringID STRING_WD_MB_PREMIUM_FEATURES_FRAME_BLURB_LIMITED = new SVStringID("WD_MB_PREMIUM_FEATURES_FRAME_BLURB_LIMITED");
	public static final SVStringID STRING_WD_MB_PREMIUM_FEATURES_FRAME_BLURB_TRIAL = new SVStringID("WD_MB_PREMIUM_FEATURES_FRAME_BLURB_TRIAL");
	public static final SVStringID STRING_WD_MB_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_TRIAL = new SVStringID("WD_MB_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_TRIAL");
	public static final SVStringID STRING_WD_MB_PREMIUM_FEATURES_PRODUCT_NAME = new SVStringID("WD_MB_PREMIUM_FEATURES_PRODUCT_NAME");
	public static final SVStringID STRING_WD_PP3_PREMIUM_FEATURES_FRAME_BLURB_LIMITED = new SVStringID("WD_PP3_PREMIUM_FEATURES_FRAME_BLURB_LIMITED");
	public static final SVStringID STRING_WD_PP3_PREMIUM_FEATURES_FRAME_BLURB_TRIAL = new SVStringID("WD_PP3_PREMIUM_FEATURES_FRAME_BLURB_TRIAL");
	public static final SVStringID STRING_WD_PP3_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED = new SVStringID("WD_PP3_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED");
	public static final SVStringID STRING_WD_PP3_PREMIUM_FEATURES_PRODUCT_NAME = new SVStringID("WD_PP3_PREMIUM_FEATURES_PRODUCT_NAME");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_BLURB_LIMITED = new SVStringID("WD_PREMIUM_FEATURES_FRAME_BLURB_LIMITED");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_BLURB_TRIAL = new SVStringID("WD_PREMIUM_FEATURES_FRAME_BLURB_TRIAL");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED = new SVStringID("WD_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_TRIAL = new SVStringID("WD_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_TRIAL");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_BUTTON_UPGRADE_LIMITED = new SVStringID("WD_PREMIUM_FEATURES_FRAME_BUTTON_UPGRADE_LIMITED");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_BUTTON_UPGRADE_TRIAL = new SVStringID("WD_PREMIUM_FEATURES_FRAME_BUTTON_UPGRADE_TRIAL");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_FRAME_TITLE = new SVStringID("WD_PREMIUM_FEATURES_FRAME_FRAME_TITLE");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_FREE_TRIAL = new SVStringID("WD_PREMIUM_FEATURES_FRAME_FREE_TRIAL");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_INCLUDED = new SVStringID("WD_PREMIUM_FEATURES_FRAME_INCLUDED");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_TRIAL_EXPIRED = new SVStringID("WD_PREMIUM_FEATURES_FRAME_TRIAL_EXPIRED");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_UNDERLINE_TITLE_LIMITED = new SVStringID("WD_PREMIUM_FEATURES_FRAME_UNDERLINE_TITLE_LIMITED");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_UNDERLINE_TITLE_TRIAL = new SVStringID("WD_PREMIUM_FEATURES_FRAME_UNDERLINE_TITLE_TRIAL");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_FRAME_UNDERLINE_TITLE_TRIAL_PP3 = new SVStringID("WD_PREMIUM_FEATURES_FRAME_UNDERLINE_TITLE_TRIAL_PP3");
	public static final SVStringID STRING_WD_PREMIUM_FEATURES_PRODUCT_NAME = new SVStringID("WD_PREMIUM_FEATURES_PRODUCT_NAME");
	public static final SVStringID STRING_WEBTOP_CLIENT_APP_INCORRECT_REGISTRATION_INFORMATION = new SVStringID("WEBTOP_CLIENT_APP_INCORRECT_REGISTRATION_INFORMATION");
	public static final SVStringID STRING_WEBTOP_CLIENT_APP_LOGOUT_WHILE_TRANSFER_IN_PROGRESS_BODY = new SVStringID("WEBTOP_CLIENT_APP_LOGOUT_WHILE_TRANSFER_IN_PROGRESS_BODY");
	public static final SVStringID STRING_WEBTOP_CLIENT_APP_LOGOUT_WHILE_TRANSFER_IN_PROGRESS_TITLE = new SVStringID("WEBTOP_CLIENT_APP_LOGOUT_WHILE_TRANSFER_IN_PROGRESS_TITLE");
	public static final SVStringID STRING_WEBTOP_CLIENT_APP_RESOURCE_NOT_FOUND_BODY = new SVStringID("WEBTOP_CLIENT_APP_RESOURCE_NOT_FOUND_BODY");
	public static final SVStringID STRING_WEBTOP_CLIENT_APP_RESOURCE_NOT_FOUND_TITLE = new SVStringID("WEBTOP_CLIENT_APP_RESOURCE_NOT_FOUND_TITLE");
	public static final SVStringID STRING_WEB_DISK_FRAME_BLURB = new SVStringID("WEB_DISK_FRAME_BLURB");
	public static final SVStringID STRING_WEB_DISK_FRAME_CHOOSE_NAME_BODY = new SVStringID("WEB_DISK_FRAME_CHOOSE_NAME_BODY");
	public static final SVStringID STRING_WEB_DISK_FRAME_CONFIRM_DELETE_BODY = new SVStringID("WEB_DISK_FRAME_CONFIRM_DELETE_BODY");
	public static final SVStringID STRING_WEB_DISK_FRAME_CONFIRM_DELETE_TITLE = new SVStringID("WEB_DISK_FRAME_CONFIRM_DELETE_TITLE");
	public static final SVStringID STRING_WEB_DISK_FRAME_CONFIRM_REPLACE_BODY = new SVStringID("WEB_DISK_FRAME_CONFIRM_REPLACE_BODY");
	public static final SVStringID STRING_WEB_DISK_FRAME_CONFIRM_REPLACE_TITLE = new SVStringID("WEB_DISK_FRAME_CONFIRM_REPLACE_TITLE");
	public static final SVStringID STRING_WEB_DISK_FRAME_COULD_NOT_CREATE_BODY = new SVStringID("WEB_DISK_FRAME_COULD_NOT_CREATE_BODY");
	public static final SVStringID STRING_WEB_DISK_FRAME_CREATE_NEW_FOLDER = new SVStringID("WEB_DISK_FRAME_CREATE_NEW_FOLDER");
	public static final SVStringID STRING_WEB_DISK_FRAME_CURRENT_LOCATION = new SVStringID("WEB_DISK_FRAME_CURRENT_LOCATION");
	public static final SVStringID STRING_WEB_DISK_FRAME_DELETE = new SVStringID("WEB_DISK_FRAME_DELETE");
	public static final SVStringID STRING_WEB_DISK_FRAME_DELETE_ONLY_FOLDERS_BODY = new SVStringID("WEB_DISK_FRAME_DELETE_ONLY_FOLDERS_BODY");
	public static final SVStringID STRING_WEB_DISK_FRAME_ERROR_TITLE = new SVStringID("WEB_DISK_FRAME_ERROR_TITLE");
	public static final SVStringID STRING_WEB_DISK_FRAME_FILE_EXISTS_BODY = new SVStringID("WEB_DISK_FRAME_FILE_EXISTS_BODY");
	public static final SVStringID STRING_WEB_DISK_FRAME_MAY_NOT_BE_EMPTY_BODY = new SVStringID("WEB_DISK_FRAME_MAY_NOT_BE_EMPTY_BODY");
	public static final SVStringID STRING_WEB_DISK_FRAME_MAY_NOT_INCLUDE_BODY = new SVStringID("WEB_DISK_FRAME_MAY_NOT_INCLUDE_BODY");
	public static final SVStringID STRING_WEB_DISK_FRAME_NEW_FOLDER = new SVStringID("WEB_DISK_FRAME_NEW_FOLDER");
	public static final SVStringID STRING_WEB_DISK_FRAME_NO_WRITE_PERMISSION_BODY = new SVStringID("WEB_DISK_FRAME_NO_WRITE_PERMISSION_BODY");
	public static final SVStringID STRING_WEB_DISK_FRAME_OPEN = new SVStringID("WEB_DISK_FRAME_OPEN");
	public static final SVStringID STRING_WEB_DISK_FRAME_RENAME = new SVStringID("WEB_DISK_FRAME_RENAME");
	public static final SVStringID STRING_WEB_DISK_FRAME_RENAME_BODY = new SVStringID("WEB_DISK_FRAME_RENAME_BODY");
	public static final SVStringID STRING_WEB_DISK_FRAME_RENAME_TITLE = new SVStringID("WEB_DISK_FRAME_RENAME_TITLE");
	public static final SVStringID STRING_WHO_AM_I_DIALOG_BORDER_TITLE_COMPUTERS = new SVStringID("WHO_AM_I_DIALOG_BORDER_TITLE_COMPUTERS");
	public static final SVStringID STRING_WHO_AM_I_DIALOG_BORDER_TITLE_NAME = new SVStringID("WHO_AM_I_DIALOG_BORDER_TITLE_NAME");
	public static final SVStringID STRING_WHO_AM_I_DIALOG_LABEL_ALL_COMPUTERS = new SVStringID("WHO_AM_I_DIALOG_LABEL_ALL_COMPUTERS");
	public static final SVStringID STRING_WHO_AM_I_DIALOG_LABEL_CURRENT_COMPUTER_NAME = new SVStringID("WHO_AM_I_DIALOG_LABEL_CURRENT_COMPUTER_NAME");
	public static final SVStringID STRING_WHO_AM_I_DIALOG_LABEL_EMAIL = new SVStringID("WHO_AM_I_DIALOG_LABEL_EMAIL");
	public static final SVStringID STRING_WHO_AM_I_DIALOG_LABEL_FULLNAME = new SVStringID("WHO_AM_I_DIALOG_LABEL_FULLNAME");
	public static final SVStringID STRING_WHO_AM_I_DIALOG_LABEL_USERNAME = new SVStringID("WHO_AM_I_DIALOG_LABEL_USERNAME");
	public static final SVStringID STRING_WHO_AM_I_DIALOG_TITLE = new SVStringID("WHO_AM_I_DIALOG_TITLE");
	public static final SVStringID STRING_WHY_DISABLED_MESSAGE_TITLE = new SVStringID("WHY_DISABLED_MESSAGE_TITLE");
	public static final SVStringID STRING_WHY_DISABLED_WHY_MENU_ITEM = new SVStringID("WHY_DISABLED_WHY_MENU_ITEM");
	public static final SVStringID STRING_WIZARD_MANAGER_BACK = new SVStringID("WIZARD_MANAGER_BACK");
	public static final SVStringID STRING_WIZARD_MANAGER_CANCEL = new SVStringID("WIZARD_MANAGER_CANCEL");
	public static final SVStringID STRING_WIZARD_MANAGER_FINISH = new SVStringID("WIZARD_MANAGER_FINISH");
	public static final SVStringID STRING_WIZARD_MANAGER_NEXT = new SVStringID("WIZARD_MANAGER_NEXT");
	public static final SVStringID STRING_WIZARD_MANAGER_QUIT_BODY = new SVStringID("WIZARD_MANAGER_QUIT_BODY");
	public static final SVStringID STRING_WIZARD_MANAGER_QUIT_TITLE = new SVStringID("WIZARD_MANAGER_QUIT_TITLE");
	public static final SVStringID STRING_WIZARD_MANAGER_TITLE = new SVStringID("WIZARD_MANAGER_TITLE");
	public static final SVStringID STRING_WIZARD_MANAGER_UNABLE_TO_COMMUNICATE_BODY2 = new SVStringID("WIZARD_MANAGER_UNABLE_TO_COMMUNICATE_BODY2");
	public static final SVStringID STRING_WIZARD_MANAGER_UNABLE_TO_COMMUNICATE_TITLE = new SVStringID("WIZARD_MANAGER_UNABLE_TO_COMMUNICATE_TITLE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_CHOICE_HAVE_INSTALLED = new SVStringID("WIZARD_PANEL_INSTALL_CHOICE_HAVE_INSTALLED");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_CHOICE_IDENTIFY = new SVStringID("WIZARD_PANEL_INSTALL_CHOICE_IDENTIFY");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_CHOICE_NO_INSTALLED = new SVStringID("WIZARD_PANEL_INSTALL_CHOICE_NO_INSTALLED");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_CHOICE_YES_INSTALLED = new SVStringID("WIZARD_PANEL_INSTALL_CHOICE_YES_INSTALLED");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_APPEARS_BELOW = new SVStringID("WIZARD_PANEL_INSTALL_NEW_APPEARS_BELOW");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_CANNOT_USE_AGAIN_BODY = new SVStringID("WIZARD_PANEL_INSTALL_NEW_CANNOT_USE_AGAIN_BODY");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_CANNOT_USE_AGAIN_TITLE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_CANNOT_USE_AGAIN_TITLE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_COMPUTER_NAME = new SVStringID("WIZARD_PANEL_INSTALL_NEW_COMPUTER_NAME");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_EMPTY_ERROR_BODY = new SVStringID("WIZARD_PANEL_INSTALL_NEW_EMPTY_ERROR_BODY");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_EMPTY_ERROR_TITLE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_EMPTY_ERROR_TITLE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_INVALID_CHARACTERS = new SVStringID("WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_INVALID_CHARACTERS");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_IS_EMPTY = new SVStringID("WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_IS_EMPTY");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_TOO_LONG = new SVStringID("WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_TOO_LONG");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_PLEASE_CORRECT = new SVStringID("WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_PLEASE_CORRECT");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_TITLE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_ERROR_TITLE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_IDENTIFY = new SVStringID("WIZARD_PANEL_INSTALL_NEW_IDENTIFY");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_NAS_DIALOG_MESSAGE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_NAS_DIALOG_MESSAGE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_NAS_DIALOG_TITLE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_NAS_DIALOG_TITLE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_NAS_LABEL = new SVStringID("WIZARD_PANEL_INSTALL_NEW_NAS_LABEL");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_NAS_MESSAGE_NONE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_NAS_MESSAGE_NONE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_NAS_UPDATE_MESSAGE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_NAS_UPDATE_MESSAGE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_NAS_UPDATE_TITLE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_NAS_UPDATE_TITLE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_NAS_WAN_ERROR_MESSAGE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_NAS_WAN_ERROR_MESSAGE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_NAS_WAN_ERROR_TITLE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_NAS_WAN_ERROR_TITLE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_NO_STANDBY_CHECKBOX = new SVStringID("WIZARD_PANEL_INSTALL_NEW_NO_STANDBY_CHECKBOX");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_UNABLE_TO_REGISTER_BODY = new SVStringID("WIZARD_PANEL_INSTALL_NEW_UNABLE_TO_REGISTER_BODY");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_NEW_UNABLE_TO_REGISTER_TITLE = new SVStringID("WIZARD_PANEL_INSTALL_NEW_UNABLE_TO_REGISTER_TITLE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_OLD_IDENTIFY = new SVStringID("WIZARD_PANEL_INSTALL_OLD_IDENTIFY");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_OLD_PREVIOUSLY_REGISTERED_BODY = new SVStringID("WIZARD_PANEL_INSTALL_OLD_PREVIOUSLY_REGISTERED_BODY");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_OLD_PREVIOUSLY_REGISTERED_TITLE = new SVStringID("WIZARD_PANEL_INSTALL_OLD_PREVIOUSLY_REGISTERED_TITLE");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_OLD_SELECT = new SVStringID("WIZARD_PANEL_INSTALL_OLD_SELECT");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_OLD_UNABLE_TO_REGISTER_BODY = new SVStringID("WIZARD_PANEL_INSTALL_OLD_UNABLE_TO_REGISTER_BODY");
	public static final SVStringID STRING_WIZARD_PANEL_INSTALL_OLD_UNABLE_TO_REGISTER_TITLE = new SVStringID("WIZARD_PANEL_INSTALL_OLD_UNABLE_TO_REGISTER_TITLE");
	public static final SVStringID STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS");
	public static final SVStringID STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_CREATED = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS_CREATED");
	public static final SVStringID STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_EXCLAMATION = new SVStringID("WIZARD_PANEL_SUCCESS_INFO_SUCCESS_EXCLAMATION");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CHOICE_BLURB = new SVStringID("WIZARD_PANEL_USER_CHOICE_BLURB");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CHOICE_NO_REGISTERED = new SVStringID("WIZARD_PANEL_USER_CHOICE_NO_REGISTERED");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CHOICE_NO_REGISTERED_WD_NAS = new SVStringID("WIZARD_PANEL_USER_CHOICE_NO_REGISTERED_WD_NAS");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CHOICE_NO_SELECTION = new SVStringID("WIZARD_PANEL_USER_CHOICE_NO_SELECTION");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CHOICE_REGISTRATION = new SVStringID("WIZARD_PANEL_USER_CHOICE_REGISTRATION");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CHOICE_YES_REGISTERED = new SVStringID("WIZARD_PANEL_USER_CHOICE_YES_REGISTERED");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CHOICE_YES_REGISTERED_WD_NAS = new SVStringID("WIZARD_PANEL_USER_CHOICE_YES_REGISTERED_WD_NAS");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_INVALID_CHARACTER = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_INVALID_CHARACTER");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_INVALID_CHARACTERS = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_INVALID_CHARACTERS");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_MISMATCH = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_MISMATCH");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_FIRST_NAME_CONTAINS_SPACE = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_FIRST_NAME_CONTAINS_SPACE");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_FIRST_NAME_EMPTY = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_FIRST_NAME_EMPTY");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_FIRST_NAME_TOO_LONG = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_FIRST_NAME_TOO_LONG");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_LAST_NAME_CONTAINS_SPACE = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_LAST_NAME_CONTAINS_SPACE");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_LAST_NAME_EMPTY = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_LAST_NAME_EMPTY");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_LAST_NAME_TOO_LONG = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_LAST_NAME_TOO_LONG");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_INVALID_CHARACTER = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_INVALID_CHARACTER");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_INVALID_CHARACTERS = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_INVALID_CHARACTERS");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_MISMATCH = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_MISMATCH");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_TOO_LONG = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_TOO_LONG");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_TOO_SHORT = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_TOO_SHORT");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_USERNAME_EMPTY = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_USERNAME_EMPTY");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_USERNAME_INVALID_CHARACTERS = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_USERNAME_INVALID_CHARACTERS");
	public static final SVStringID STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_USERNAME_TOO_LONG = new SVStringID("WIZARD_PANEL_USER_CREATE_ERROR_BODY_USERNAME_TOO_LONG");
	public static final SVStringID STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_MORE_INFO = new SVStringID("DIALOG_PROPERTIES_CONNECTION_STATUS_MORE_INFO");
	public static final SVStringID STRING_DIALOG_PROPERTIES_CURRENT_CONNECTION = new SVStringID("DIALOG_PROPERTIES_CURRENT_CONNECTION");
	public static final SVStringID STRING_DIALOG_PROPERTIES_HEADER = new SVStringID("DIALOG_PROPERTIES_HEADER");
	public static final SVStringID STRING_DIALOG_PROPERTIES_LOCATION = new SVStringID("DIALOG_PROPERTIES_LOCATION");
	public static final SVStringID STRING_DIALOG_PROPERTIES_NAME = new SVStringID("DIALOG_PROPERTIES_NAME");
	public static final SVStringID STRING_DIALOG_PROPERTIES_PRIORITY = new SVStringID("DIALOG_PROPERTIES_PRIORITY");
	public static final SVStringID STRING_FOLDER_INVITE_USER_DLG_ALREADY_A_PERSON = new SVStringID("FOLDER_INVITE_USER_DLG_ALREADY_A_PERSON");
	public static final SVStringID STRING_FOLDER_INVITE_USER_DLG_CANT_INVITE_SELF = new SVStringID("FOLDER_INVITE_USER_DLG_CANT_INVITE_SELF");
	public static final SVStringID STRING_FOLDER_INVITE_USER_DLG_CANT_INVITE_USER = new SVStringID("FOLDER_INVITE_USER_DLG_CANT_INVITE_USER");
	public static final SVStringID STRING_FOLDER_INVITE_USER_DLG_SELECT_PERSON = new SVStringID("FOLDER_INVITE_USER_DLG_SELECT_PERSON");
	public static final SVStringID STRING_HOMEFRAME_UPGRADE_LINK_BUY_NOW_TEXT = new SVStringID("HOMEFRAME_UPGRADE_LINK_BUY_NOW_TEXT");
	public static final SVStringID STRING_HOMEFRAME_UPGRADE_LINK_TEXT = new SVStringID("HOMEFRAME_UPGRADE_LINK_TEXT");
	public static final SVStringID STRING_INVITE_USER_DIALOG_CANCEL = new SVStringID("INVITE_USER_DIALOG_CANCEL");
	public static final SVStringID STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_CAMERA = new SVStringID("INVITE_USER_DIALOG_FIXED_MESSAGE_CAMERA");
	public static final SVStringID STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_DESKTOP = new SVStringID("INVITE_USER_DIALOG_FIXED_MESSAGE_DESKTOP");
	public static final SVStringID STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_DRIVE = new SVStringID("INVITE_USER_DIALOG_FIXED_MESSAGE_DRIVE");
	public static final SVStringID STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_FOLDER = new SVStringID("INVITE_USER_DIALOG_FIXED_MESSAGE_FOLDER");
	public static final SVStringID STRING_INVITE_USER_DIALOG_INIT_MESSAGE = new SVStringID("INVITE_USER_DIALOG_INIT_MESSAGE");
	public static final SVStringID STRING_INVITE_USER_DIALOG_INIT_SUBJECT = new SVStringID("INVITE_USER_DIALOG_INIT_SUBJECT");
	public static final SVStringID STRING_INVITE_USER_DIALOG_INIT_TO = new SVStringID("INVITE_USER_DIALOG_INIT_TO");
	public static final SVStringID STRING_INVITE_USER_DIALOG_MESSAGE = new SVStringID("INVITE_USER_DIALOG_MESSAGE");
	public static final SVStringID STRING_INVITE_USER_DIALOG_OK = new SVStringID("INVITE_USER_DIALOG_OK");
	public static final SVStringID STRING_INVITE_USER_DIALOG_SHARE_ITEM = new SVStringID("INVITE_USER_DIALOG_SHARE_ITEM");
	public static final SVStringID STRING_INVITE_USER_DIALOG_SUBJECT = new SVStringID("INVITE_USER_DIALOG_SUBJECT");
	public static final SVStringID STRING_INVITE_USER_DIALOG_TO = new SVStringID("INVITE_USER_DIALOG_TO");
	public static final SVStringID STRING_MANAGEMENT_FRAME_PERMISSION_WARNING_CTRL_ALT_DEL_BODY = new SVStringID("MANAGEMENT_FRAME_PERMISSION_WARNING_CTRL_ALT_DEL_BODY");
	public static final SVStringID STRING_MANAGEMENT_FRAME_PERMISSION_WARNING_CTRL_ALT_DEL_TITLE = new SVStringID("MANAGEMENT_FRAME_PERMISSION_WARNING_CTRL_ALT_DEL_TITLE");
	public static final SVStringID STRING_MANAGEMENT_FRAME_PERMISSION_WARNING_DESKTOP_BODY = new SVStringID("MANAGEMENT_FRAME_PERMISSION_WARNING_DESKTOP_BODY");
	public static final SVStringID STRING_MANAGEMENT_FRAME_PERMISSION_WARNING_DESKTOP_TITLE = new SVStringID("MANAGEMENT_FRAME_PERMISSION_WARNING_DESKTOP_TITLE");
	public static final SVStringID STRING_MANAGEMENT_FRAME_RESTORE_TOOLTIP = new SVStringID("MANAGEMENT_FRAME_RESTORE_TOOLTIP");
	public static final SVStringID STRING_MANAGEMENT_FRAME_WARNING_CONTROLLING_USER_BODY = new SVStringID("MANAGEMENT_FRAME_WARNING_CONTROLLING_USER_BODY");
	public static final SVStringID STRING_MANAGEMENT_FRAME_WARNING_CONTROLLING_USER_TITLE = new SVStringID("MANAGEMENT_FRAME_WARNING_CONTROLLING_USER_TITLE");
}
