package lorlelin.webTop.client.gui3.lorlelinUIUtilities;
import java.util.ResourceBundle;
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
	 * SVStringID constant below. The constructor is the implicit one and reads none of them. A
	 * constructor added later that touched a STRING_ constant would see null. The field is not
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

}
