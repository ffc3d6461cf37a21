/*
 * Declares the set of text keys the client UI refers to. Each public static final field wraps one
 * upper-case key string in an SVStringID, which is created once when the class is initialized and
 * then shared by every caller. Comment headings group the fields by screen or feature. Nearly
 * every key string equals its field name minus the STRING_ prefix; the two things-to-do tab keys
 * are the exceptions. The class adds no methods or instance state to StringTable, so it only
 * supplies keys and does not turn them into text itself.
 */
package lorlelin.webTop.client.gui3.lorlelinUIUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;

/**
 * Java supplies the only constructor, a public no-argument one that calls StringTable's
 * no-argument constructor; the fields are reached through the class name, not an instance. Each
 * field is a static final object, not a compile-time constant, so callers read it at run time, and
 * editing a key string here takes effect in code that uses the field without recompiling that
 * code.
 */
public class UIStringKeys extends StringTable {

	// Buttons and labels common everywhere
	public static final SVStringID STRING_ALL_CAPS_OR = new SVStringID("ALL_CAPS_OR");

	// For HomeFrame
	public static final SVStringID STRING_MATCHING_REGISTRATION_FOUND = new SVStringID("MATCHING_REGISTRATION_FOUND");
	/**
	 * This key string starts with a digit, which a Java identifier cannot do, so the STRING_
	 * prefix is what gives it a legal field name.
	 */
	public static final SVStringID STRING_2_COMPUTER_SAME_NAME = new SVStringID("2_COMPUTER_SAME_NAME");
	/**
	 * Title and message keys come in pairs here and in the Startup and disabled-items groups, so
	 * the _TITLE and _MESSAGE halves can carry different text; renaming or editing one half does
	 * not touch the other.
	 */
	public static final SVStringID STRING_INVALID_COMPUTER_NAME_TITLE = new SVStringID("INVALID_COMPUTER_NAME_TITLE");
	public static final SVStringID STRING_INVALID_COMPUTER_NAME_MESSAGE = new SVStringID("INVALID_COMPUTER_NAME_MESSAGE");
	public static final SVStringID STRING_CREATION_FAILED_TITLE = new SVStringID("CREATION_FAILED_TITLE");
	public static final SVStringID STRING_CREATION_FAILED_MESSAGE = new SVStringID("CREATION_FAILED_MESSAGE");

	// Sharing and deletion
	public static final SVStringID STRING_CONTROL_SHARING_SHARE_BUTTONS_LABEL = new SVStringID("CONTROL_SHARING_SHARE_BUTTONS_LABEL");
	public static final SVStringID STRING_REMOVE_ALL_SHARES = new SVStringID("REMOVE_ALL_SHARES");
	/**
	 * The three don't-show-again keys differ only in their last word: MESSAGE, QUESTION or
	 * WARNING. All have the same SVStringID type, so picking the wrong one still compiles; only
	 * the choice of field decides which key a caller passes on.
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
	 * SUCCESSFULLY_DELETED and HAS_BEEN_SUCCESSFULLY_DELETED are different strings and so separate
	 * keys, even though their wording overlaps; NO_CHANGES_FOUND and NO_CHANGES_WERE_FOUND below
	 * are likewise two keys.
	 */
	public static final SVStringID STRING_HAS_BEEN_SUCCESSFULLY_DELETED = new SVStringID("HAS_BEEN_SUCCESSFULLY_DELETED");
	public static final SVStringID STRING_COULD_NOT_BE_DELETED = new SVStringID("COULD_NOT_BE_DELETED");
	public static final SVStringID STRING_CHOOSE_DIRECTORY_TO_SHARE = new SVStringID("CHOOSE_DIRECTORY_TO_SHARE");
	public static final SVStringID STRING_VIDEO_CAMERA = new SVStringID("VIDEO_CAMERA");

	// Device scan stuff
	public static final SVStringID STRING_FOUND_CURRENT_DRIVE_SYSTEM_SCAN = new SVStringID("FOUND_CURRENT_DRIVE_SYSTEM_SCAN");
	/**
	 * Checked field by field, every key string in this class is distinct, so no two fields stand
	 * for the same key. A new field keeps that rule only if its string is not already present
	 * here.
	 */
	public static final SVStringID STRING_DEVICE_SCAN = new SVStringID("DEVICE_SCAN");
	public static final SVStringID STRING_STARTING_DEVICE_SCAN = new SVStringID("STARTING_DEVICE_SCAN");
	public static final SVStringID STRING_ADD_DRIVE = new SVStringID("ADD_DRIVE");
	public static final SVStringID STRING_REMOVE_DRIVE = new SVStringID("REMOVE_DRIVE");
	public static final SVStringID STRING_ADD_CAMERA = new SVStringID("ADD_CAMERA");
	public static final SVStringID STRING_REMOVE_CAMERA = new SVStringID("REMOVE_CAMERA");
	public static final SVStringID STRING_ADDING_CHECKBOX = new SVStringID("ADDING_CHECKBOX");
	public static final SVStringID STRING_SCANNING_DONE = new SVStringID("SCANNING_DONE");
	public static final SVStringID STRING_NO_CHANGES_FOUND = new SVStringID("NO_CHANGES_FOUND");
	public static final SVStringID STRING_NO_CHANGES_WERE_FOUND = new SVStringID("NO_CHANGES_WERE_FOUND");
	public static final SVStringID STRING_CHECK_CHANGES = new SVStringID("CHECK_CHANGES");
	public static final SVStringID STRING_NO_CHANGES_PROCESSED = new SVStringID("NO_CHANGES_PROCESSED");
	public static final SVStringID STRING_FINISHED_PROCESSING_CHANGES = new SVStringID("FINISHED_PROCESSING_CHANGES");
	public static final SVStringID STRING_FAILED_PROCESSING_CHANGES = new SVStringID("FAILED_PROCESSING_CHANGES");
	public static final SVStringID STRING_PROCESSING_CHANGES = new SVStringID("PROCESSING_CHANGES");
	public static final SVStringID STRING_PLEASE_WAIT_WHILE_CHANGES_MADE = new SVStringID("PLEASE_WAIT_WHILE_CHANGES_MADE");
	public static final SVStringID STRING_SCANNING_DEVICES = new SVStringID("SCANNING_DEVICES");
	public static final SVStringID STRING_PLEASE_WAIT_DEVICE_SCAN = new SVStringID("PLEASE_WAIT_DEVICE_SCAN");
	/**
	 * HOME sits under the device-scan heading, but headings are only comments. Moving a field
	 * between groups changes nothing except the textual order in which class initialization
	 * creates it.
	 */
	public static final SVStringID STRING_HOME = new SVStringID("HOME");

	// Regular buttons
	public static final SVStringID STRING_OK = new SVStringID("OK");
	/**
	 * Class initialization runs these constructors in textual order the first time the class is
	 * used. If any SVStringID constructor throws, initialization fails with
	 * ExceptionInInitializerError and later uses of the class fail with NoClassDefFoundError, so
	 * each field depends on all the others being constructible.
	 */
	public static final SVStringID STRING_CANCEL = new SVStringID("CANCEL");
	public static final SVStringID STRING_ERROR = new SVStringID("ERROR");
	public static final SVStringID STRING_YES = new SVStringID("YES");
	public static final SVStringID STRING_NO = new SVStringID("NO");
	/**
	 * Like every key in this class, this one uses only upper-case letters, digits and underscores;
	 * the ellipsis is spelled out as a word, not written as dots.
	 */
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
	/**
	 * Singular and plural are separate keys, so each can map to its own text; this class holds no
	 * rule for choosing between them.
	 */
	public static final SVStringID STRING_NOTE_ARRIVED_PLURAL = new SVStringID("NOTE_ARRIVED_PLURAL");
	public static final SVStringID STRING_ALERT_MANAGER_DIALOG_TITLE = new SVStringID("ALERT_MANAGER_DIALOG_TITLE");
	public static final SVStringID STRING_DESCRIPTION = new SVStringID("DESCRIPTION");
	public static final SVStringID STRING_PERSONAL_NOTE = new SVStringID("PERSONAL_NOTE");
	public static final SVStringID STRING_DATE = new SVStringID("DATE");


	public static final SVStringID STRING_CANT_OPEN_DISABLED_ITEMS_TITLE = new SVStringID("CANT_OPEN_DISABLED_ITEMS_TITLE");
	public static final SVStringID STRING_CANT_OPEN_DISABLED_ITEMS_MESSAGE = new SVStringID("CANT_OPEN_DISABLED_ITEMS_MESSAGE");
	public static final SVStringID STRING_LOCATED_ON = new SVStringID("LOCATED_ON");

	// Managers
	public static final SVStringID STRING_PERMISSIONS = new SVStringID("PERMISSIONS");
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
	/**
	 * Each permission message key here has a _PERSONAL twin: added, edit, revoked, accept and
	 * decline. The plain revoked key sits earlier under the Email and Notes heading, so changing
	 * one side of a pair means finding its twin, which may be in another group.
	 */
	public static final SVStringID STRING_PERMISSION_EDIT_MESSAGE = new SVStringID("PERMISSION_EDIT_MESSAGE");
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
	 * The blank line above does not start a new group. The plain, DETAILED and BRIEF
	 * application-title keys are three separate keys, each with its own text.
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
	/**
	 * The thirteen language keys all use MENU_ITEM_LANGUAGE_ followed by a name. Nothing in this
	 * class lists or counts them, so adding a language means adding one field in that form and
	 * nothing else here.
	 */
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
	 * Whatever supplies text for this key must use the key string exactly as written, character
	 * for character. The compiler checks the field name at call sites but never the string inside
	 * it.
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
	 * The other tab fields use a TAB_..._TITLE and TAB_..._ALT pattern, but the things-to-do keys
	 * put TAB after the name. This field holds THINGS_TO_DO_TAB_ALT, and its title partner holds
	 * THINGS_TO_DO_TAB, not TAB_THINGS_TO_DO_TITLE. A key built from the field name would not
	 * match the stored string, so refer to the field itself.
	 */
	public static final SVStringID STRING_TAB_THINGS_TO_DO_ALT = new SVStringID("THINGS_TO_DO_TAB_ALT");
	public static final SVStringID STRING_TAB_MY_STUFF_ALT = new SVStringID("TAB_MY_STUFF_ALT");
	public static final SVStringID STRING_TAB_THEIR_STUFF_ALT = new SVStringID("TAB_THEIR_STUFF_ALT");
	public static final SVStringID STRING_TAB_SHARING_ALT = new SVStringID("TAB_SHARING_ALT");

	// Home Frame
	public static final SVStringID STRING_HOMEFRAME_EMC_BACKUP_INFORMATION_ADDENDUM_MESSAGE = new SVStringID("HOMEFRAME_EMC_BACKUP_INFORMATION_ADDENDUM_MESSAGE");
	/**
	 * Both keys under this heading keep a HOMEFRAME_ prefix in the key string, unlike the earlier
	 * HomeFrame group, whose keys have no screen prefix. The prefix is part of the key, so moving
	 * a field between groups must leave the string unchanged.
	 */
	public static final SVStringID STRING_HOMEFRAME_EMC_BACKUP_INFORMATION_MESSAGE = new SVStringID("HOMEFRAME_EMC_BACKUP_INFORMATION_MESSAGE");


}
