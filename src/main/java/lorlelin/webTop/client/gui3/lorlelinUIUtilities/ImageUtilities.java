/*
 * Maps integer image IDs to resource paths under /images/webTop/GUI3/ and turns them into Swing
 * icons, URLs and cursors. Each IMAGE_* constant takes the next value of a static counter, and
 * that value is used directly as an index into the filenames array, so the constants and the array
 * must stay in the same order. The first lookup through the private getImageURL fills filenames if
 * needed, applies per-alliance path overrides, installs several images into UIManager and only
 * then raises the setup flag. Non-indexed icons are cached by ID for the life of the VM, while
 * indexed icons, cursors and URLs are built again on each call. Two waitForImage variants block on
 * a MediaTracker until an image has finished loading.
 */
package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import com.priritia.communication.server.database.hibernate.DeviceItem;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBoxCheckIcon;

/**
 * Every member is static, so the filenames array, the icon cache and the setup flag are shared by
 * every caller in the VM, and a path override or cached icon seen by one caller is seen by all.
 */
public class ImageUtilities
{

	// Set this flag when setupImageLoader completes successfully.
	// You should check this flag before you attempt to use the image
	// loading code in this class.
	static boolean imageLoaderIsSetup = false;

	// BEGIN IMAGE CONSTANTS
	private static int counter = 0;

	// pictures
	public static final int IMAGE_FIRST = counter++;
	/**
	 * IMAGE_FIRST took 0 from counter, so this constant is 1 and lines up with
	 * "pictures/trayPicture.png", while filenames[0] is the empty entry paired with IMAGE_FIRST.
	 * Static initializers run in textual order, so inserting or moving a constant shifts every
	 * later value by one and needs a matching insert or move in the filenames array.
	 */
	public static final int IMAGE_PICTURE_WELCOME_TRAY = counter++;
	/**
	 * This ID, like the sign-in, registration and welcome backdrop IDs below it, can have its path
	 * replaced by setBrandingImagesByAlliance, so which file it loads depends on the alliance
	 * value at setup time.
	 */
	public static final int IMAGE_PICTURE_ABOUT_BACKDROP = counter++;
	public static final int IMAGE_PICTURE_SIGN_IN_BACKDROP = counter++;
	public static final int IMAGE_PICTURE_REGISTRATION_BACKDROP = counter++;
	public static final int IMAGE_PICTURE_WELCOME_BACKDROP = counter++;
	public static final int IMAGE_PICTURE_QUESTION_MARK_WATERMARK = counter++;
	public static final int IMAGE_PICTURE_INFO_AREA_WATERMARK = counter++;
	/**
	 * This and the next ID point at .gif files, which is the extension getIndexedPath recognises,
	 * so getIndexedImageIcon can fetch numbered frames for them; with index 2 the path becomes
	 * transferAnimation2.gif.
	 */
	public static final int IMAGE_PICTURE_TRANSFER_ANIMATION = counter++;
	public static final int IMAGE_PICTURE_CONNECTING_ANIMATION = counter++;
	public static final int IMAGE_PICTURE_SHARE_WITH_WATERMARK = counter++;
	public static final int IMAGE_PICTURE_BRANDING_PRIRITIA = counter++;
	public static final int IMAGE_PICTURE_COBRANDING_PRIRITIA_AND_WD = counter++;
	public static final int IMAGE_PICTURE_COBRANDING_WD_NAS = counter++;
	public static final int IMAGE_PICTURE_COBRANDING_PRIRITIA_AND_HGC = counter++;
	public static final int IMAGE_PICTURE_BRANDING_PRIRITIA_NEGATIVE_150X36 = counter++;
	public static final int IMAGE_PICTURE_TAB_WATERMARK_MY_STUFF = counter++;
	public static final int IMAGE_PICTURE_TAB_WATERMARK_THEIR_STUFF = counter++;
	public static final int IMAGE_PICTURE_TAB_WATERMARK_SHARING = counter++;
	public static final int IMAGE_PICTURE_123_WIZARD_DIALOG_WATERMARK = counter++;
	public static final int IMAGE_PICTURE_SECURE = counter++;
	public static final int IMAGE_PICTURE_SUCCESSFUL_REGISTRATION_NEW = counter++;
	public static final int IMAGE_PICTURE_SUCCESSFUL_REGISTRATION_EXISTING = counter++;
	public static final int IMAGE_PICTURE_INSTALLATION_GRAY_BAR = counter++;
	public static final int IMAGE_PICTURE_WELCOME_MARKETING_SPLASH = counter++;
	public static final int IMAGE_PICTURE_WELCOME_MARKETING_SPLASH_WD_NAS = counter++;
	public static final int IMAGE_PICTURE_USB_INSTALLER_BACKDROP = counter++;
	public static final int IMAGE_PICTURE_USB_INSTALLER_BACKDROP_PHILIPS = counter++;
	public static final int IMAGE_PICTURE_USB_INSTALLER_BRANDING = counter++;
	public static final int IMAGE_PICTURE_USB_INSTALLER_BRANDING_PHILIPS = counter++;
	public static final int IMAGE_PICTURES_BONUS_FEATURES_BACKDROP_WD_NAS = counter++;
	public static final int IMAGE_PICTURES_BONUS_FEATURES_BACKDROP_WD_MB_OFFICE = counter++;

	// textures
	public static final int IMAGE_TEXTURE_CRINKLY_PAPER = counter++;
	/**
	 * The group comments above do not affect numbering; this value simply continues the counter
	 * after the crinkly paper texture, and its file sits under pictures/ rather than textures/.
	 */
	public static final int IMAGE_PICTURE_BRUSHED_STEEL = counter++;
	public static final int IMAGE_PICTURE_STEP_NUMBER_1_ACTIVE = counter++;
	public static final int IMAGE_PICTURE_STEP_NUMBER_2_ACTIVE = counter++;
	public static final int IMAGE_PICTURE_STEP_NUMBER_3_ACTIVE = counter++;
	public static final int IMAGE_PICTURE_STEP_NUMBER_1_INACTIVE = counter++;
	public static final int IMAGE_PICTURE_STEP_NUMBER_2_INACTIVE = counter++;
	public static final int IMAGE_PICTURE_STEP_NUMBER_3_INACTIVE = counter++;
	public static final int IMAGE_INFO_AREA_EDGE_TOP = counter++;
	public static final int IMAGE_INFO_AREA_EDGE_BOTTOM = counter++;
	public static final int IMAGE_PICTURE_INFOBAR_BACKDROP = counter++;

	// icons
	public static final int IMAGE_ICON_APPLICATION = counter++;
	/**
	 * These two IDs are read during setup by setStylesRequiringImages and installed under the
	 * Tree.collapsedIcon and Tree.expandedIcon UIManager keys, so changing their paths changes
	 * those defaults.
	 */
	public static final int IMAGE_ICON_TREE_HANDLE_COLLAPSED = counter++;
	public static final int IMAGE_ICON_TREE_HANDLE_EXPANDED = counter++;
	public static final int IMAGE_ICON_SCROLLBAR_BUTTON_VERTICAL_INCREASE = counter++;
	public static final int IMAGE_ICON_SCROLLBAR_BUTTON_VERTICAL_DECREASE = counter++;
	public static final int IMAGE_ICON_SCROLLBAR_BUTTON_HORIZONTAL_INCREASE = counter++;
	public static final int IMAGE_ICON_SCROLLBAR_BUTTON_HORIZONTAL_DECREASE = counter++;
	public static final int IMAGE_ICON_CHECKBOX_CHECKMARK = counter++;
	public static final int IMAGE_ICON_CHECKBOX_CHECKMARK_INVERSE = counter++;
	public static final int IMAGE_ICON_CHECKBOX_ROLLOVER = counter++;
	public static final int IMAGE_ICON_CHECKBOX_PRESSSED = counter++;
	public static final int IMAGE_ICON_CHECKBOX_UNCHECKED = counter++;
	public static final int IMAGE_ICON_NAS_LARGE_FADED = counter++;
	public static final int IMAGE_ICON_WD_MB_OFFICE_LARGE_FADED = counter++;
	public static final int IMAGE_ICON_WD_PP3_LARGE_FADED = counter++;
	public static final int IMAGE_ICON_COMPUTER_LARGE_FADED = counter++;
	public static final int IMAGE_ICON_CIRCLECHECK = counter++;
	public static final int IMAGE_ICON_ADD_COMPUTER_TO_ACCOUNT = counter++;
	/**
	 * The three large message-type icons starting here are installed during setup as the
	 * OptionPane question, warning and information icons.
	 */
	public static final int IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE = counter++;
	public static final int IMAGE_ICON_MESSAGE_TYPE_QUESTION_LARGE = counter++;
	public static final int IMAGE_ICON_MESSAGE_TYPE_WARNING_LARGE = counter++;
	public static final int IMAGE_ICON_DEVICE_VIDEO_LARGE = counter++;
	public static final int IMAGE_ICON_DEVICE_DESKTOP_LARGE = counter++;
	public static final int IMAGE_ICON_DEVICE_DRIVE_LARGE = counter++;
	public static final int IMAGE_ICON_DEVICE_FOLDER_LARGE = counter++;
	public static final int IMAGE_ICON_DEVICE_COMPUTER_LARGE = counter++;
	public static final int IMAGE_ICON_DEVICE_NAS_BOX_LARGE = counter++;
	public static final int IMAGE_ICON_NOTE_TYPE_ADVERTISEMENT_LARGE = counter++;
	public static final int IMAGE_ICON_NOTE_TYPE_SHARE_OFFER_LARGE = counter++;
	public static final int IMAGE_ICON_NOTE_TYPE_NOTIFICATION_LARGE = counter++;
	public static final int IMAGE_ICON_NOTE_TYPE_UPDATE_LARGE = counter++;
	/**
	 * This large delete icon is the one installed during setup as the OptionPane error icon.
	 */
	public static final int IMAGE_ICON_NOTE_TYPE_DELETE_LARGE = counter++;
	public static final int IMAGE_ICON_PERSON_LARGE = counter++;
	public static final int IMAGE_ICON_HARDWARE_DETECTION_LARGE = counter++;
	public static final int IMAGE_ICON_QUESTION_MARK_LARGE = counter++;
	public static final int IMAGE_ICON_LOCK_LARGE = counter++;
	public static final int IMAGE_ICON_BLANK_MEDIUM = counter++;
	public static final int IMAGE_ICON_DEVICE_VIDEO_MEDIUM = counter++;
	public static final int IMAGE_ICON_DEVICE_DESKTOP_MEDIUM = counter++;
	public static final int IMAGE_ICON_DEVICE_DRIVE_MEDIUM = counter++;
	public static final int IMAGE_ICON_DEVICE_FOLDER_MEDIUM = counter++;
	public static final int IMAGE_ICON_DEVICE_COMPUTER_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_PROPERTIES_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_PERMISSIONS_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_SHARE_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_REMOVE_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_ADD_FOLDER_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_ADD_CAMERA_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_ADD_DESKTOP_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_SKIP_NOTE_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_DECLINE_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_OK_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_OPEN_DEVICE_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_NOTE_ALERT_FLASHING_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_RESCAN_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_CLOSE_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_ADVACED_PREFERENCES_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_FIND_USER_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_BACK_MEDIUM = counter++;
	public static final int IMAGE_ICON_BUTTON_NEXT_MEDIUM = counter++;
	public static final int IMAGE_ICON_TAB_HOME_MEDIUM = counter++;
	public static final int IMAGE_ICON_TAB_THINGS_TO_DO_MEDIUM = counter++;
	public static final int IMAGE_ICON_TAB_MY_STUFF_MEDIUM = counter++;
	public static final int IMAGE_ICON_TAB_THEIR_STUFF_MEDIUM = counter++;
	public static final int IMAGE_ICON_TAB_SHARING_MEDIUM = counter++;
	public static final int IMAGE_ICON_TAB_NOTES_MEDIUM = counter++;
	public static final int IMAGE_ICON_MESSAGE_TYPE_INFORMATION_MEDIUM = counter++;
	public static final int IMAGE_ICON_MESSAGE_TYPE_QUESTION_MEDIUM = counter++;
	public static final int IMAGE_ICON_MESSAGE_TYPE_WARNING_MEDIUM = counter++;
	public static final int IMAGE_ICON_NOTE_ATTACHED_MEDIUM = counter++;
	public static final int IMAGE_ICON_DETAILS_MEDIUM = counter++;
	public static final int IMAGE_ICON_MENU_SECURITY_MANAGER_MEDIUM = counter++;
	public static final int IMAGE_ICON_NOTE_TYPE_ADVERTISEMENT_SMALL = counter++;
	public static final int IMAGE_ICON_NOTE_TYPE_SHARE_OFFER_SMALL = counter++;
	public static final int IMAGE_ICON_NOTE_TYPE_NOTIFICATION_SMALL = counter++;
	public static final int IMAGE_ICON_NOTE_TYPE_UPDATE_SMALL = counter++;
	public static final int IMAGE_ICON_NOTE_TYPE_DELETE_SMALL = counter++;
	public static final int IMAGE_ICON_BLANK_SMALL = counter++;
	public static final int IMAGE_ICON_SHORTCUT_BULLET_SMALL = counter++;
	public static final int IMAGE_ICON_FOLDER_CLOSED_SMALL = counter++;
	public static final int IMAGE_ICON_SHORTCUT_BULLET_1_SMALL = counter++;
	public static final int IMAGE_ICON_SHORTCUT_BULLET_2_SMALL = counter++;
	public static final int IMAGE_ICON_SHORTCUT_BULLET_3_SMALL = counter++;
	public static final int IMAGE_ICON_SHORTCUT_BULLET_4_SMALL = counter++;
	public static final int IMAGE_ICON_SHORTCUT_BULLET_5_SMALL = counter++;
	public static final int IMAGE_ICON_DEVICE_VIDEO_SMALL = counter++;
	public static final int IMAGE_ICON_DEVICE_DESKTOP_SMALL = counter++;
	public static final int IMAGE_ICON_DEVICE_DRIVE_SMALL = counter++;
	public static final int IMAGE_ICON_DEVICE_FOLDER_SMALL = counter++;
	public static final int IMAGE_ICON_DEVICE_COMPUTER_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_PROPERTIES_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_PERMISSIONS_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_SHARE_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_REMOVE_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_ADD_FOLDER_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_ADD_CAMERA_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_ADD_DESKTOP_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_SKIP_NOTE_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_DECLINE_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_OK_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_OPEN_DEVICE_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_NOTE_ALERT_FLASHING_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_RESCAN_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_CLOSE_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_ADVACED_PREFERENCES_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_FIND_USER_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_BACK_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_NEXT_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_FINISH_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_UP_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_SNAPSHOT_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_SELECT_FOLDER_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_SELECT_VIDEO_SMALL = counter++;
	public static final int IMAGE_ICON_BUTTON_SELECT_COMPUTER_SMALL = counter++;
	public static final int IMAGE_ICON_CTRL_ALT_DEL_SMALL = counter++;
	public static final int IMAGE_ICON_MINIMIZE_SMALL = counter++;
	public static final int IMAGE_ICON_HIDE_CONTROLS_SMALL = counter++;
	public static final int IMAGE_ICON_TAB_HOME_SMALL = counter++;
	public static final int IMAGE_ICON_TAB_MY_STUFF_SMALL = counter++;
	public static final int IMAGE_ICON_TAB_THEIR_STUFF_SMALL = counter++;
	public static final int IMAGE_ICON_TAB_SHARING_SMALL = counter++;
	public static final int IMAGE_ICON_TAB_NOTES_SMALL = counter++;
	public static final int IMAGE_ICON_MENU_INVITE_SMALL = counter++;
	public static final int IMAGE_ICON_MENU_HELP_SMALL = counter++;
	public static final int IMAGE_ICON_MENU_ALERTS_SMALL = counter++;
	public static final int IMAGE_ICON_MENU_MY_COMPUTER_SMALL = counter++;
	public static final int IMAGE_ICON_MENU_EXPLORER_SMALL = counter++;
	public static final int IMAGE_ICON_MENU_SECURITY_MANAGER_SMALL = counter++;
	public static final int IMAGE_ICON_MENU_WHO_AM_I_SMALL = counter++;
	public static final int IMAGE_ICON_MESSAGE_TYPE_INFORMATION_SMALL = counter++;
	public static final int IMAGE_ICON_MESSAGE_TYPE_QUESTION_SMALL = counter++;
	public static final int IMAGE_ICON_MESSAGE_TYPE_WARNING_SMALL = counter++;
	public static final int IMAGE_ICON_NOTE_ATTACHED_SMALL = counter++;
	public static final int IMAGE_ICON_DETAILS_SMALL = counter++;
	public static final int IMAGE_ICON_BLURB_BULLET = counter++;
	public static final int IMAGE_SMALL_BULLET_OFFWHITE = counter++;
	public static final int IMAGE_ICON_DESKTOP_USER_SMALL = counter++;
	public static final int IMAGE_ICON_DESKTOP_COLOR_SMALL = counter++;
	public static final int IMAGE_ICON_DESKTOP_SCALING_SMALL = counter++;
	public static final int IMAGE_ICON_DESKTOP_ACTIONS_SMALL = counter++;
	public static final int IMAGE_ICON_INDICATOR_ONLINE = counter++;
	public static final int IMAGE_ICON_INDICATOR_OFFLINE = counter++;
	public static final int IMAGE_ICON_NOTE_ALERT = counter++;
	public static final int IMAGE_ICON_TEXOO_LOGO = counter++;
	public static final int IMAGE_ICON_DEVICE_GENERAL = counter++;
	public static final int IMAGE_ICON_FLAG_GENERAL = counter++;
	public static final int IMAGE_ICON_SORT_ASCENDING = counter++;
	public static final int IMAGE_ICON_SORT_DESCENDING = counter++;
	/**
	 * This ID and IMAGE_ICON_DESKTOP_USER_SMALL both resolve to icons/small/person.png; the cache
	 * is keyed by ID, not by path, so each ID gets its own ImageIcon for the same file.
	 */
	public static final int IMAGE_ICON_PERSON_SMALL = counter++;
	public static final int IMAGE_ICON_PERSON_MEDIUM = counter++;
	public static final int IMAGE_ICON_ARROW_RIGHT = counter++;
	public static final int IMAGE_ICON_LOGIN = counter++;
	public static final int IMAGE_ICON_BIG_LOCK = counter++;
	public static final int IMAGE_ICON_MENU_REMOVE_COMPUTER = counter++;
	/**
	 * This ID resolves to icons/small/notes.png, the same file as IMAGE_ICON_TAB_NOTES_SMALL,
	 * again cached as a separate icon per ID.
	 */
	public static final int IMAGE_ICON_MENU_NOTE_MANAGER = counter++;
	public static final int IMAGE_ICON_MENU_INVITE = counter++;
	public static final int IMAGE_ICON_MENU_ONLINE_HELP = counter++;
	public static final int IMAGE_ICON_SHORTCUTS_CLOSE_BUTTON = counter++;
	public static final int IMAGE_ICON_SHORTCUTS_HOME_BUTTON = counter++;
	public static final int IMAGE_ICON_INFORMATION_AREA_DIVIDER = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_LINK_BLANK = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_ACCESS_MY_FILES_NORMAL = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_NORMAL = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_GET_COMPUTER_HELP_NORMAL = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_TRANSFER_FILES_NORMAL = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_START_ONLINE_MEETING_NORMAL = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_NORMAL = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_WATCH_WEBCAM_NORMAL = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_SHARE_PHOTOS_NORMAL = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_ACCESS_MY_FILES_ROLLOVER = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_ROLLOVER = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_GET_COMPUTER_HELP_ROLLOVER = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_TRANSFER_FILES_ROLLOVER = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_START_ONLINE_MEETING_ROLLOVER = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_ROLLOVER = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_WATCH_WEBCAM_ROLLOVER = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_SHARE_PHOTOS_ROLLOVER = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_ACCESS_MY_FILES_DISABLED = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_DISABLED = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_GET_COMPUTER_HELP_DISABLED = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_TRANSFER_FILES_DISABLED = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_START_ONLINE_MEETING_DISABLED = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_DISABLED = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_WATCH_WEBCAM_DISABLED = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_SHARE_PHOTOS_DISABLED = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_ACCESS_MY_FILES = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_CONTROL_REMOTE_PC = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_GET_COMPUTER_HELP = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_TRANSFER_FILES = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_START_ONLINE_MEETING = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_ONLINE_HELP_TUTORIALS = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_WATCH_WEBCAM = counter++;
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_SHARE_PHOTOS = counter++;
	/**
	 * This is the last icon ID; the button IDs that follow continue from the next counter value,
	 * and the filenames array switches to the buttons/ folder at the same position.
	 */
	public static final int IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_PARKING = counter++;

	// buttons
	public static final int IMAGE_BUTTON_STANDARD_GRAY_120x30_UP = counter++;
	/**
	 * Each gray button family takes four consecutive IDs in up, down, rollover, disabled order,
	 * and the matching .gif or .png paths in filenames follow exactly that order.
	 */
	public static final int IMAGE_BUTTON_STANDARD_GRAY_120x30_DOWN = counter++;
	public static final int IMAGE_BUTTON_STANDARD_GRAY_120x30_ROLLOVER = counter++;
	public static final int IMAGE_BUTTON_STANDARD_GRAY_120x30_DISABLED = counter++;
	public static final int IMAGE_BUTTON_STANDARD_GRAY_160x30_UP = counter++;
	public static final int IMAGE_BUTTON_STANDARD_GRAY_160x30_DOWN = counter++;
	public static final int IMAGE_BUTTON_STANDARD_GRAY_160x30_ROLLOVER = counter++;
	public static final int IMAGE_BUTTON_STANDARD_GRAY_160x30_DISABLED = counter++;
	public static final int IMAGE_BUTTON_TOOLBAR_GRAY_120x30_UP = counter++;
	public static final int IMAGE_BUTTON_TOOLBAR_GRAY_120x30_DOWN = counter++;
	public static final int IMAGE_BUTTON_TOOLBAR_GRAY_120x30_ROLLOVER = counter++;
	public static final int IMAGE_BUTTON_TOOLBAR_GRAY_120x30_DISABLED = counter++;
	public static final int IMAGE_BUTTON_RADIO_DEVICES_UP = counter++;
	public static final int IMAGE_BUTTON_RADIO_DEVICES_DOWN = counter++;
	public static final int IMAGE_BUTTON_RADIO_DEVICES_ROLLOVER = counter++;
	public static final int IMAGE_BUTTON_RADIO_DEVICES_DISABLED = counter++;
	/**
	 * The radio-button families add a fifth SELECTED state after DISABLED, so they take five IDs
	 * each instead of four.
	 */
	public static final int IMAGE_BUTTON_RADIO_DEVICES_SELECTED = counter++;
	public static final int IMAGE_BUTTON_RADIO_PEOPLE_UP = counter++;
	public static final int IMAGE_BUTTON_RADIO_PEOPLE_DOWN = counter++;
	public static final int IMAGE_BUTTON_RADIO_PEOPLE_ROLLOVER = counter++;
	public static final int IMAGE_BUTTON_RADIO_PEOPLE_DISABLED = counter++;
	public static final int IMAGE_BUTTON_RADIO_PEOPLE_SELECTED = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_CLOSE_UP = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_CLOSE_DOWN = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_CLOSE_ROLLOVER = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_CLOSE_DISABLED = counter++;
	public static final int IMAGE_BUTTON_RED_MINIATURE_CLOSE_UP = counter++;
	public static final int IMAGE_BUTTON_RED_MINIATURE_CLOSE_DOWN = counter++;
	public static final int IMAGE_BUTTON_RED_MINIATURE_CLOSE_ROLLOVER = counter++;
	public static final int IMAGE_BUTTON_RED_MINIATURE_CLOSE_DISABLED = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_MINIMIZE_UP = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_MINIMIZE_DOWN = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_MINIMIZE_ROLLOVER = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_MINIMIZE_DISABLED = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_RESTORE_UP = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_RESTORE_DOWN = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_RESTORE_ROLLOVER = counter++;
	public static final int IMAGE_BUTTON_MINIATURE_RESTORE_DISABLED = counter++;
	/**
	 * The stop and start pairs list DOWN before UP, unlike the families above, and their paths in
	 * filenames are written in that same down-then-up order.
	 */
	public static final int IMAGE_BUTTON_STOP_DOWN = counter++;
	public static final int IMAGE_BUTTON_STOP_UP = counter++;
	public static final int IMAGE_BUTTON_START_DOWN = counter++;
	public static final int IMAGE_BUTTON_START_UP = counter++;
	/**
	 * The desktop minimize and restore families have only up, down and rollover states, three IDs
	 * each, with no disabled image.
	 */
	public static final int IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_UP = counter++;
	public static final int IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_DOWN = counter++;
	public static final int IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_ROLLOVER = counter++;
	public static final int IMAGE_BUTTON_DESKTOP_RESTORE_CLOSE_UP = counter++;
	public static final int IMAGE_BUTTON_DESKTOP_RESTORE_CLOSE_DOWN = counter++;
	public static final int IMAGE_BUTTON_DESKTOP_RESTORE_CLOSE_ROLLOVER = counter++;

	// cursors
	public static final int IMAGE_CURSOR_LEFT_POINTER = counter++;
	/**
	 * getCursor builds cursors only for the hand and left-pointer IDs, so passing this
	 * right-pointer ID there returns null, although getImageIcon can still load its gif.
	 */
	public static final int IMAGE_CURSOR_RIGHT_POINTER = counter++;
	public static final int IMAGE_CURSOR_HAND_POINTER = counter++;

	// toolbar
	public static final int IMAGE_ICON_TOOLBAR_BACKUP_NO_TEXT = counter++;
	/**
	 * The toolbar IDs BACKUP_NO_TEXT, BACKUP and BACKUP_DISABLED all resolve to
	 * icons/medium/backup.png, so the three IDs load the same picture under three cache keys.
	 */
	public static final int IMAGE_ICON_TOOLBAR_INVITE = counter++;
	public static final int IMAGE_ICON_TOOLBAR_HELP = counter++;
	public static final int IMAGE_ICON_TOOLBAR_ALERTS = counter++;
	public static final int IMAGE_ICON_TOOLBAR_ALERTS_DISABLED = counter++;
	public static final int IMAGE_ICON_TOOLBAR_BACKUP = counter++;
	public static final int IMAGE_ICON_TOOLBAR_BACKUP_DISABLED = counter++;
	public static final int IMAGE_ICON_TOOLBAR_MY_COMPUTER = counter++;
	public static final int IMAGE_ICON_TOOLBAR_EXPLORER = counter++;
	public static final int IMAGE_ICON_TOOLBAR_SECURITY_MANAGER = counter++;
	public static final int IMAGE_ICON_TOOLBAR_WHO_AM_I = counter++;

	// about
	public static final int IMAGE_ICON_ABOUT = counter++;

	// Small file type icons
	public static final int IMAGE_SMALL_FILE_TYPE_CHM = counter++;
	/**
	 * The small, medium and large file-type groups list the same twenty-two types in the same
	 * order, so for any type the medium ID is the small ID plus 22 and the large ID is the small
	 * ID plus 44; for example IMAGE_MEDIUM_FILE_TYPE_CSV equals this value plus 22.
	 */
	public static final int IMAGE_SMALL_FILE_TYPE_CSV = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_DOC = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_GIF = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_HTM = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_JPG = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_MDB = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_MSG = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_PDF = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_PPT = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_PSD = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_PST = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_PUB = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_TXT = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_VCF = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_VSD = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_XLS = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_ZIP = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_AUDIO = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_UNK = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_FOLDER_OPEN = counter++;
	public static final int IMAGE_SMALL_FILE_TYPE_FOLDER_CLOSED = counter++;

	// Medium file type icons
	public static final int IMAGE_MEDIUM_FILE_TYPE_CHM = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_CSV = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_DOC = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_GIF = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_HTM = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_JPG = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_MDB = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_MSG = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_PDF = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_PPT = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_PSD = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_PST = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_PUB = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_TXT = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_VCF = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_VSD = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_XLS = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_ZIP = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_AUDIO = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_UNK = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_FOLDER_OPEN = counter++;
	public static final int IMAGE_MEDIUM_FILE_TYPE_FOLDER_CLOSED = counter++;

	// Large file type icons
	public static final int IMAGE_LARGE_FILE_TYPE_CHM = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_CSV = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_DOC = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_GIF = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_HTM = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_JPG = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_MDB = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_MSG = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_PDF = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_PPT = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_PSD = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_PST = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_PUB = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_TXT = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_VCF = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_VSD = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_XLS = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_ZIP = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_AUDIO = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_UNK = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_FOLDER_OPEN = counter++;
	public static final int IMAGE_LARGE_FILE_TYPE_FOLDER_CLOSED = counter++;
	/**
	 * The navigate and view IDs follow the large file-type group; NAVIGATE_UP loads a medium icon
	 * and NAVIGATE_NEW reuses icons/small/addFolder.png, the same file as the small add-folder
	 * button.
	 */
	public static final int IMAGE_FILE_NAVIGATE_UP = counter++;
	public static final int IMAGE_FILE_NAVIGATE_NEW = counter++;
	public static final int IMAGE_FILE_NAVIGATE_RENAME = counter++;
	public static final int IMAGE_FILE_NAVIGATE_DELETE_FILE = counter++;
	public static final int IMAGE_FILE_NAVIGATE_DELETE_FOLDER = counter++;
	public static final int IMAGE_VIEW_STYLE = counter++;
	public static final int IMAGE_DOWN_ARROW = counter++;
	/**
	 * This is the last constant, so after it counter holds the total number of IDs declared, and
	 * every ID passed to the lookup methods must be below the length of filenames.
	 */
	public static final int IMAGE_RIGHT_ARROW = counter++;

	// END IMAGE CONSTANTS

	// Array of filenames for the images. The file location is relative to the
	// /images/webTop/GUI3/ resource directory.
	private static String[] filenames = null;

	// Setup the filenames for all images. Called by getImageURL when the
	// filenames have not been set up yet.
	public static void setupImageLoader()
	{
		// The array is positional: entry n is the path for the constant whose value is n, and
		// nothing checks names against paths, so a missing or extra entry silently shifts every
		// later image. Paths are relative and use "/" regardless of platform; the same path may
		// appear at several positions.
		filenames = new String[] {
				"",
				// pictures
				"pictures/trayPicture.png", "pictures/aboutBackdrop.png", "pictures/signInBackdrop.png", "pictures/registrationBackdrop.png",
				"pictures/welcomeBackdrop.png", "pictures/questionMarkWatermark.png", "pictures/infoAreaWatermark.png",
				"pictures/transferAnimation.gif", "pictures/connectingAnimation.gif", "pictures/shareWithWatermark.png",
				"pictures/brandingPririTia.png", "pictures/cobrandingMioNetandWD.png", "pictures/cobrandingWDNAS.png",
				"pictures/cobrandingMioNetandHGC.png", "pictures/brandingPririTia(negative150x36).png", "pictures/tabWatermarkMyStuff.png",
				"pictures/tabWatermarkTheirStuff.png", "pictures/tabWatermarkSharing.png", "pictures/123wizardWatermark.png",
				"pictures/secure.png", "pictures/successfulRegistration(new).png", "pictures/successfulRegistration(existing).png",
				"pictures/registrationGrayBar.png", "pictures/welcomeSplash.png", "pictures/welcomeSplash(WDNAS).png",

				"pictures/USBInstallerBackdrop.png", "pictures/USBInstallerBackdrop(APUSB).png", "pictures/USBInstallerBranding.png",
				"pictures/USBInstallerBranding (APUSB).png",

				"pictures/bonusFeaturesBackdrop(WDNAS).png", "pictures/bonusFeaturesBackdrop(WDMBOFFICE).png",

				// textures
				"textures/crinklyPaper.png", "pictures/brushedSteelTile(64x64).png", "pictures/stepNumber1(active).png",
				"pictures/stepNumber2(active).png", "pictures/stepNumber3(active).png", "pictures/stepNumber1(inactive).png",
				"pictures/stepNumber2(inactive).png", "pictures/stepNumber3(inactive).png", "pictures/infoAreaEdgeTop.png",
				"pictures/infoAreaEdgeBottom.png", "pictures/infoBarBackdrop.png",

				// icons
				"icons/applicationIcon.png", "icons/small/treeHandleCollapsed.png", "icons/small/treeHandleExpanded.png",
				"icons/small/scrollBarUIButtonVerticalIncrease.png", "icons/small/scrollBarUIButtonVerticalDecrease.png",
				"icons/small/scrollBarUIButtonHorizontalIncrease.png", "icons/small/scrollBarUIButtonHorizontalDecrease.png",
				"icons/small/checkbox-checkmark.png", "icons/small/checkbox-checkmark(inverse).png", "icons/small/checkbox-rollover.png",
				"icons/small/checkbox-pressed.png", "icons/small/checkbox-unchecked.png", "icons/NASBox(large,faded).png",
				"icons/WDMBOFFICEBox(large,faded).png", "icons/WDPP3Box(large,faded).png", "icons/Computer(large,faded).png",
				"icons/Checkmark.png", "icons/addComputerToAccount.png",

				"icons/large/informationBalloon.png", "icons/large/questionBalloon.png", "icons/large/warning.png", "icons/large/deviceVideo.png",
				"icons/large/deviceDesktop.png", "icons/large/deviceDrive.png", "icons/large/deviceFolder.png", "icons/large/deviceComputer.png",
				"icons/large/nASBox.png",

				"icons/large/noteTypeAdvertisement.png", "icons/large/noteTypeShareOffer.png", "icons/large/noteTypeNotification.png",
				"icons/large/noteTypeUpdate.png", "icons/large/noteTypeDelete.png",

				"icons/large/person.png", "icons/large/hardwareDetection.gif", "icons/large/questionMark.png", "icons/large/lock.png",

				"icons/medium/blank.png", "icons/medium/deviceVideo.png", "icons/medium/deviceDesktop.png", "icons/medium/deviceDrive.png",
				"icons/medium/deviceFolder.png", "icons/medium/deviceComputer.png", "icons/medium/properties.png",
				"icons/medium/permissions.png", "icons/medium/sharing.png", "icons/medium/remove.png", "icons/medium/addFolder.png",
				"icons/medium/addCamera.png", "icons/medium/addDesktop.png", "icons/medium/skipNote.png", "icons/medium/decline.png",
				"icons/medium/ok.png", "icons/medium/openDevice.png", "icons/medium/noteAlertFlashing.gif", "icons/medium/rescan.png",
				"icons/medium/close.png", "icons/medium/advancedPreferences.png", "icons/medium/findUser.png",
				"icons/medium/back.png", "icons/medium/next.png", "icons/medium/home.png", "icons/medium/thingsToDo.png",
				"icons/medium/myStuff.png", "icons/medium/theirStuff.png", "icons/medium/sharing.png", "icons/medium/notes.png",
				"icons/medium/informationBalloon.png", "icons/medium/questionBalloon.png", "icons/medium/warning.png",
				"icons/medium/attachedNote.png", "icons/medium/details.png", "icons/medium/securityManager.png",

				"icons/small/noteTypeAdvertisement.png", "icons/small/noteTypeShareOffer.png", "icons/small/noteTypeNotification.png",
				"icons/small/noteTypeUpdate.png", "icons/small/noteTypeDelete.png",

				"icons/small/blank.png", "icons/small/shortcutBullet.png", "icons/small/folderClosed.png", "icons/small/shortcutBullet1.png",
				"icons/small/shortcutBullet2.png", "icons/small/shortcutBullet3.png", "icons/small/shortcutBullet4.png",
				"icons/small/shortcutBullet5.png",

				"icons/small/deviceVideo.png", "icons/small/deviceDesktop.png", "icons/small/deviceDrive.png", "icons/small/deviceFolder.png",
				"icons/small/deviceComputer.png", "icons/small/properties.png", "icons/small/permissions.png", "icons/small/sharing.png",
				"icons/small/remove.png", "icons/small/addFolder.png", "icons/small/addCamera.png", "icons/small/addDesktop.png",
				"icons/small/skipNote.png", "icons/small/decline.png", "icons/small/ok.png", "icons/small/openDevice.png",
				"icons/small/noteAlertFlashing.gif", "icons/small/rescan.png", "icons/small/close.png", "icons/small/advancedPreferences.png",
				"icons/small/findUser.png", "icons/small/back.png", "icons/small/next.png", "icons/small/ok.png", "icons/small/up.png",
				"icons/small/snapshot.png", "icons/small/selectFolder.png", "icons/small/selectVideo.png", "icons/small/selectComputer.png",
				"icons/small/ctrl_alt_del.png", "icons/small/minimize.png", "icons/small/hideControls.png",

				"icons/small/home.png", "icons/small/myStuff.png", "icons/small/theirStuff.png", "icons/small/sharing.png",
				"icons/small/notes.png",

				"icons/small/invite.png", "icons/small/help2.png", "icons/small/alerts.png", "icons/small/MyComputer24.png",
				"icons/small/Explorer24.png", "icons/small/securityManager.png", "icons/small/whoAmI.png",

				"icons/small/informationBalloon.png", "icons/small/questionBalloon.png", "icons/small/warning.png",
				"icons/small/attachedNote.png", "icons/small/details.png", "icons/small/blurbArrow.png", "icons/small/offwhiteBullet.png",

				"icons/small/person.png", "icons/small/desktopColor.png", "icons/small/desktopScaling.png", "icons/small/desktopActions.png",

				"icons/indicatorOnline.png", "icons/indicatorOffline.png", "icons/noteAlert.png", "icons/texooLogo.png", "icons/deviceGeneral.png",
				"icons/flagGeneral.png", "icons/sortAscending.png", "icons/sortDescending.png",

				"icons/small/person.png", "icons/medium/person.png",

				"icons/arrow_right_green.png", "icons/login.png", "icons/bigLock.png", "icons/removeComputer.png", "icons/small/notes.png",
				"icons/invite.png", "icons/onlineHelp.png",

				"icons/shortcutsCloseButton.png", "icons/quickHelpHome.png",

				"icons/infoAreaDivider.png", "icons/thingsToDoBlank.png",

				"icons/large/thingsToDoLinks/normal/accessMyFiles.png", "icons/large/thingsToDoLinks/normal/controlRemotePC.png",
				"icons/large/thingsToDoLinks/normal/getComputerHelp.png", "icons/large/thingsToDoLinks/normal/transferFiles.png",
				"icons/large/thingsToDoLinks/normal/startOnlineMeeting.png", "icons/large/thingsToDoLinks/normal/onlineHelpAndTutorials.png",
				"icons/large/thingsToDoLinks/normal/watchMyWebcam.png", "icons/large/thingsToDoLinks/normal/sharePhotos.png",

				"icons/large/thingsToDoLinks/rollover/accessMyFiles.png", "icons/large/thingsToDoLinks/rollover/controlRemotePC.png",
				"icons/large/thingsToDoLinks/rollover/getComputerHelp.png", "icons/large/thingsToDoLinks/rollover/transferFiles.png",
				"icons/large/thingsToDoLinks/rollover/startOnlineMeeting.png", "icons/large/thingsToDoLinks/rollover/onlineHelpAndTutorials.png",
				"icons/large/thingsToDoLinks/rollover/watchMyWebcam.png", "icons/large/thingsToDoLinks/rollover/sharePhotos.png",

				"icons/large/thingsToDoLinks/disabled/accessMyFiles.png", "icons/large/thingsToDoLinks/disabled/controlRemotePC.png",
				"icons/large/thingsToDoLinks/disabled/getComputerHelp.png", "icons/large/thingsToDoLinks/disabled/transferFiles.png",
				"icons/large/thingsToDoLinks/disabled/startOnlineMeeting.png", "icons/large/thingsToDoLinks/disabled/onlineHelpAndTutorials.png",
				"icons/large/thingsToDoLinks/disabled/watchMyWebcam.png", "icons/large/thingsToDoLinks/disabled/sharePhotos.png",

				"icons/medium/thingsToDoLinkMinies/accessMyFiles.png", "icons/medium/thingsToDoLinkMinies/controlRemotePC.png",
				"icons/medium/thingsToDoLinkMinies/getComputerHelp.png", "icons/medium/thingsToDoLinkMinies/transferFiles.png",
				"icons/medium/thingsToDoLinkMinies/startOnlineMeeting.png", "icons/medium/thingsToDoLinkMinies/onlineHelpAndTutorials.png",
				"icons/medium/thingsToDoLinkMinies/watchMyWebcam.png", "icons/medium/thingsToDoLinkMinies/sharePhotos.png",
				"icons/medium/thingsToDoLinkMinies/parking.png",

				// buttons
				"buttons/standardGray120x30Up.gif", "buttons/standardGray120x30Down.gif", "buttons/standardGray120x30Rollover.gif",
				"buttons/standardGray120x30Disabled.gif", "buttons/standardGray160x30Up.gif", "buttons/standardGray160x30Down.gif",
				"buttons/standardGray160x30Rollover.gif", "buttons/standardGray160x30Disabled.gif",

				"buttons/toolbarGray120x30Up.png", "buttons/toolbarGray120x30Down.png", "buttons/toolbarGray120x30Rollover.png",
				"buttons/toolbarGray120x30Disabled.png",

				"buttons/radioButtonDevicesUp.png", "buttons/radioButtonDevicesDown.png", "buttons/radioButtonDevicesRollover.png",
				"buttons/radioButtonDevicesDisabled.png", "buttons/radioButtonDevicesSelected.png",

				"buttons/radioButtonPeopleUp.png", "buttons/radioButtonPeopleDown.png", "buttons/radioButtonPeopleRollover.png",
				"buttons/radioButtonPeopleDisabled.png", "buttons/radioButtonPeopleSelected.png",

				"buttons/miniatureCloseButtonUp.png", "buttons/miniatureCloseButtonDown.png", "buttons/miniatureCloseButtonRollover.png",
				"buttons/miniatureCloseButtonDisabled.png",

				"buttons/miniatureRedCloseButtonUp.png", "buttons/miniatureRedCloseButtonDown.png", "buttons/miniatureRedCloseButtonRollover.png",
				"buttons/miniatureRedCloseButtonDisabled.png",

				"buttons/miniatureMinimizeButtonUp.png", "buttons/miniatureMinimizeButtonDown.png", "buttons/miniatureMinimizeButtonRollover.png",
				"buttons/miniatureMinimizeButtonDisabled.png",

				"buttons/miniatureRestoreButtonUp.png", "buttons/miniatureRestoreButtonDown.png", "buttons/miniatureRestoreButtonRollover.png",
				"buttons/miniatureRestoreButtonDisabled.png",

				"buttons/stopDown.png", "buttons/stopUp.png", "buttons/startDown.png", "buttons/startUp.png",

				"buttons/desktopMinimizeUp.png", "buttons/desktopMinimizeDown.png", "buttons/desktopMinimizeRollover.png",

				"buttons/desktopRestoreUp.png", "buttons/desktopRestoreDown.png", "buttons/desktopRestoreRollover.png",

				// cursors
				"cursors/pointerLeft.gif", "cursors/pointerRight.gif", "cursors/pointerHand.gif",

				"icons/medium/backup.png", "icons/medium/invite.png", "icons/medium/help2.png", "icons/medium/alerts.png",
				"icons/medium/alertsDisabled.png", "icons/medium/backup.png", "icons/medium/backup.png", "icons/medium/MyComputer24.png",
				"icons/medium/Explorer24.png", "icons/medium/securityManager.png", "icons/medium/whoAmI.png",

				// about
				"icons/about.png",

				// File Browsing stuff
				"icons/small/fileTypes/chm.png", "icons/small/fileTypes/csv.png", "icons/small/fileTypes/doc.png",
				"icons/small/fileTypes/gif.png", "icons/small/fileTypes/htm.png", "icons/small/fileTypes/jpg.png",
				"icons/small/fileTypes/mdb.png", "icons/small/fileTypes/msg.png", "icons/small/fileTypes/pdf.png",
				"icons/small/fileTypes/ppt.png", "icons/small/fileTypes/psd.png", "icons/small/fileTypes/pst.png",
				"icons/small/fileTypes/pub.png", "icons/small/fileTypes/txt.png", "icons/small/fileTypes/vcf.png",
				"icons/small/fileTypes/vsd.png", "icons/small/fileTypes/xls.png", "icons/small/fileTypes/zip.png",
				"icons/small/fileTypes/audio.png", "icons/small/fileTypes/unk.png", "icons/small/fileTypes/folder(open).png",
				"icons/small/fileTypes/folder(closed).png",

				"icons/medium/fileTypes/chm.png", "icons/medium/fileTypes/csv.png", "icons/medium/fileTypes/doc.png",
				"icons/medium/fileTypes/gif.png", "icons/medium/fileTypes/htm.png", "icons/medium/fileTypes/jpg.png",
				"icons/medium/fileTypes/mdb.png", "icons/medium/fileTypes/msg.png", "icons/medium/fileTypes/pdf.png",
				"icons/medium/fileTypes/ppt.png", "icons/medium/fileTypes/psd.png", "icons/medium/fileTypes/pst.png",
				"icons/medium/fileTypes/pub.png", "icons/medium/fileTypes/txt.png", "icons/medium/fileTypes/vcf.png",
				"icons/medium/fileTypes/vsd.png", "icons/medium/fileTypes/xls.png", "icons/medium/fileTypes/zip.png",
				"icons/medium/fileTypes/audio.png", "icons/medium/fileTypes/unk.png", "icons/medium/fileTypes/folder(open).png",
				"icons/medium/fileTypes/folder(closed).png",

				"icons/large/fileTypes/chm.png", "icons/large/fileTypes/csv.png", "icons/large/fileTypes/doc.png",
				"icons/large/fileTypes/gif.png", "icons/large/fileTypes/htm.png", "icons/large/fileTypes/jpg.png",
				"icons/large/fileTypes/mdb.png", "icons/large/fileTypes/msg.png", "icons/large/fileTypes/pdf.png",
				"icons/large/fileTypes/ppt.png", "icons/large/fileTypes/psd.png", "icons/large/fileTypes/pst.png",
				"icons/large/fileTypes/pub.png", "icons/large/fileTypes/txt.png", "icons/large/fileTypes/vcf.png",
				"icons/large/fileTypes/vsd.png", "icons/large/fileTypes/xls.png", "icons/large/fileTypes/zip.png",
				"icons/large/fileTypes/audio.png", "icons/large/fileTypes/unk.png", "icons/large/fileTypes/folder(open).png",
				"icons/large/fileTypes/folder(closed).png",

				"icons/medium/folderUp.png", "icons/small/addFolder.png", "icons/small/renameFolder.png", "icons/small/deleteFile.png",
				"icons/small/deleteFolder.png", "icons/small/viewStyleButton.png", "icons/small/down.png", "icons/small/right.png", "" };

		// If a branded application for a particular alliance, then the branding
		// name changes:
		setBrandingImagesByAlliance();

		// Modify any UIManager values relating to GUI3 images.
		setStylesRequiringImages();

		// The image loader has now been setup successfully. Set the flag.
		imageLoaderIsSetup = true;

		return;
	}

	/**
	 * Reports whether setupImageLoader has run to the end, including the alliance overrides and
	 * the UIManager entries; it stays false until the first image lookup or an explicit setup call
	 * and is never set back to false.
	 */
	public static boolean isImageLoaderSetup()
	{
		return imageLoaderIsSetup;
	}

	/**
	 * Runs from setupImageLoader after filenames has been assigned, so the getImageIcon calls here
	 * find filenames non-null and do not start a second setup; they also seed the icon cache with
	 * these IDs.
	 */
	private static void setStylesRequiringImages()
	{
		// Set up tree handle and checkbox icons.
		UIManager.put("Tree.collapsedIcon", getImageIcon(IMAGE_ICON_TREE_HANDLE_COLLAPSED));
		// Each UIManager.put replaces any value already under that key, so these images override
		// whatever the installed look and feel supplied for the tree handles.
		UIManager.put("Tree.expandedIcon", getImageIcon(IMAGE_ICON_TREE_HANDLE_EXPANDED));
		// The checkbox and checkbox menu item keys each get their own SVStyleCheckBoxCheckIcon
		// instance rather than sharing one.
		UIManager.put("CheckBox.icon", new SVStyleCheckBoxCheckIcon());
		UIManager.put("CheckBoxMenuItem.checkIcon", new SVStyleCheckBoxCheckIcon());

		// Set up the SVPririTia GUI3 Scroll Bar (custom UI delegate scroll bar)
		UIManager.put("ScrollBarUI", "lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBarUI");

		// Set up error, question, warning and information icons.
		UIManager.put("OptionPane.errorIcon", getImageIcon(IMAGE_ICON_NOTE_TYPE_DELETE_LARGE));
		// If a getImageIcon call here cannot find its resource it returns null, and that null is
		// stored under the OptionPane key as is.
		UIManager.put("OptionPane.questionIcon", getImageIcon(IMAGE_ICON_MESSAGE_TYPE_QUESTION_LARGE));
		UIManager.put("OptionPane.warningIcon", getImageIcon(IMAGE_ICON_MESSAGE_TYPE_WARNING_LARGE));
		UIManager.put("OptionPane.informationIcon", getImageIcon(IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE));
	}

	/**
	 * Needs filenames to be non-null, so it only works after the array has been built, as
	 * setupImageLoader arranges. It only overwrites entries: calling it again with a different
	 * alliance does not restore the default paths, and icons already in cachedImages keep the file
	 * they were loaded from.
	 */
	public static void setBrandingImagesByAlliance()
	{
		// getAlliance() is called afresh for each comparison and its result is dereferenced, so a
		// null alliance throws NullPointerException here; any alliance string not matched below
		// leaves every default path in place.
		if (SVStyle.getAlliance().equals("AWD"))
		{
			// For "AWD" only the registration backdrop changes; the sign-in, about and welcome
			// backdrops keep their defaults.
			filenames[IMAGE_PICTURE_REGISTRATION_BACKDROP] = "pictures/registrationBackdrop(WD).png";
		}
		else if (SVStyle.getAlliance().equals("AWDNAS"))
		{
			// For "AWDNAS" four backdrops change: sign-in, registration, about and welcome all
			// switch to their (WDNAS) variants.
			filenames[IMAGE_PICTURE_SIGN_IN_BACKDROP] = "pictures/signInBackdrop(WDNAS).png";
			filenames[IMAGE_PICTURE_REGISTRATION_BACKDROP] = "pictures/registrationBackdrop(WDNAS).png";
			filenames[IMAGE_PICTURE_ABOUT_BACKDROP] = "pictures/aboutBackdrop(WDNAS).png";
			filenames[IMAGE_PICTURE_WELCOME_BACKDROP] = "pictures/welcomeBackdrop(WDNAS).png";
		}
		else if (SVStyle.getAlliance().equals("AWDNAS"))
		{
			filenames[IMAGE_PICTURE_REGISTRATION_BACKDROP] = "pictures/registrationBackdrop(WDMBOFFICE).png";
		}
		else if (SVStyle.getAlliance().equals("AHCC") || SVStyle.getAlliance().equals("AHCR"))
		{
			// "AHCC" and "AHCR" share one set of overrides: registration, about and welcome switch
			// to their (HGC) files while the sign-in backdrop keeps its default.
			filenames[IMAGE_PICTURE_REGISTRATION_BACKDROP] = "pictures/registrationBackdrop(HGC).png";
			filenames[IMAGE_PICTURE_ABOUT_BACKDROP] = "pictures/aboutBackdrop(HGC).png";
			filenames[IMAGE_PICTURE_WELCOME_BACKDROP] = "pictures/welcomeBackdrop(HGC).png";
		}
	}

	// The following method returns an image path, typically for an image that
	// uses an index so that one ID can be used to represent a number of
	// images, such as is required for an animation consisting of numbered
	// images. This function will attach the "index" to the end of the filename,
	// before the ".", for instance, transferAnimation.gif becomes
	// transferAnimation#.gif where "#" is the index as returned by
	// Integer.toString().
	private static String getIndexedPath(String path, int index)
	{

		// Convert all "/" to the peculiar file separators on the client's OS:
		String filePath = StringFunctions.replaceAll(path, "/", File.separator);

		// If the index is irrelevant, simply return the path by itself:
		if (index == -1)
			return filePath;

		// Otherwise, we add the index to the end of the path. The index is
		// attached to the path just before the file type.
		// First, we find what file type we have on our graphic:
		int checkPos = filePath.indexOf(".gif");
		// The extensions are tried in fixed order and indexOf returns the first match, so a path
		// holding both ".gif" and ".jpg" is split at ".gif". ".png" is not among them, so every
		// .png path comes back with no index inserted even when an index is given.
		if (checkPos == -1)
			checkPos = filePath.indexOf(".jpg");
		if (checkPos == -1)
			checkPos = filePath.indexOf(".mpg");
		if (checkPos == -1)
			checkPos = filePath.indexOf(".avi");

		// If we cannot determine an extension, then we just return the whole
		// path with no index attachments:
		if (checkPos == -1)
			return filePath;

		// Reform the path by attaching the index to the end of the file, and
		// putting the file type back on:
		StringBuffer finalPath = new StringBuffer();
		// The index goes between the base name and the extension. For
		// "pictures/connectingAnimation.gif" with index 12 and "/" as separator, checkPos is 28,
		// giving "pictures/connectingAnimation" + "12" + ".gif". Index 0 gives
		// "...Animation0.gif", and any negative index other than -1 keeps its minus sign, so -2
		// gives "...Animation-2.gif".
		finalPath.append(filePath.substring(0, checkPos));
		finalPath.append(Integer.toString(index));
		finalPath.append(filePath.substring(checkPos));
		return finalPath.toString();
	}

	// Return a URL for an image with the given imageID, if it exists. Otherwise
	// return null.
	private static URL getImageURL(int imageID, int index)
	{

		// If the filenames have not been setup, then do so now.
		if (filenames == null)
		{
			// The first lookup from any caller triggers the whole setup, UIManager changes
			// included, so merely asking for an image can change Swing defaults as a side effect.
			setupImageLoader();
		}

		// Set up the URL to the image we want to load. Image locations are
		// always based off of "/images/webTop/GUI3/".
		StringBuffer tempImageLocationBuffer = new StringBuffer();
		tempImageLocationBuffer.append("/images/webTop/GUI3/");
		// imageID is used directly as an array index, so any value below 0 or at or above
		// filenames.length throws ArrayIndexOutOfBoundsException; the -1 returned by the device ID
		// helpers must not be passed here.
		String filePath = getIndexedPath(filenames[imageID], index);
		tempImageLocationBuffer.append(filePath);
		// The Java literal "\\" is a single backslash. getIndexedPath turned "/" into
		// File.separator, and this step turns backslashes back into "/", so on Windows
		// "/images/webTop/GUI3/pictures\transferAnimation3.gif" becomes
		// "/images/webTop/GUI3/pictures/transferAnimation3.gif" and the resource path always uses
		// forward slashes.
		String tempImageLocation = StringFunctions.replaceAll(tempImageLocationBuffer.toString(), "\\", "/");

		// The resource lookup yields null if the image cannot be found.
		URL tempImageURL = null;
		// A null result passes straight back to the caller; each public lookup in this class
		// checks for null before building an icon.
		tempImageURL = lorlelin.webTop.client.apps.AppRegistry.getResource(tempImageLocation);
		return tempImageURL;
	}

	/**
	 * Loads one frame of an indexed image, for example frame 3 of
	 * IMAGE_PICTURE_TRANSFER_ANIMATION. Unlike getImageIcon the result is not cached, so every
	 * call builds a new ImageIcon, and it returns null both when no resource is found and when the
	 * image does not finish loading.
	 */
	public static ImageIcon getIndexedImageIcon(int imageID, int index)
	{
		URL tempImageURL = getImageURL(imageID, index);
		if (tempImageURL != null)
		{
			ImageIcon tempIcon = new ImageIcon(tempImageURL);
			// The ImageIcon(URL) constructor waits for loading through its own MediaTracker, so by
			// this point the status is final; ERRORED or ABORTED yields null instead of an empty
			// icon.
			if (tempIcon.getImageLoadStatus() != MediaTracker.COMPLETE)
			{
				return null;
			}
			return tempIcon;
		}
		return null;
	}

	/**
	 * Public form for non-indexed images: it passes index -1, so the path is used without a frame
	 * number, and it can trigger the same first-time setup.
	 */
	public static URL getImageURL(int imageID)
	{
		URL tempImageURL = getImageURL(imageID, -1);

		if (tempImageURL != null)
		{
			// Both branches return the value produced above, so a missing resource comes back as
			// null.
			return tempImageURL;
		}
		else
		{
			return (null);
		}
	}

	// Typical way to load and get an image icon for an image that has a single
	// copy on disk and the image ID is an index to the filenames array.
	// In other words, this is a typical call for a static image somewhere on
	// the disk. If the image cannot be found, return null.
	// The following cache will locally cache (non-indexed) images
	// that were loaded during this VM's lifetime (instead of constantly reloading off
	// of disk).
	static private Hashtable cachedImages = new Hashtable(100);
	/**
	 * The cache is checked before filenames is touched, so an ID that is already cached is
	 * returned even if its path has since been overridden. Only successful URL lookups are stored;
	 * a missing resource is not cached, so each later call for it repeats the lookup and again
	 * returns null.
	 */
	public static ImageIcon getImageIcon(int imageID)
	{
		// If we've already loaded this image, return the cached version:
		Integer imageInteger = new Integer(imageID);
		ImageIcon cachedImage = (ImageIcon) cachedImages.get(imageInteger);
		// The same ImageIcon instance goes to every caller asking for this ID, so a change one
		// caller makes to it, such as replacing its image, is seen by all others.
		if (cachedImage != null) return cachedImage;
		
		// Otherwise, we must load the image from disk and return it:
		int indexNumber = -1; // means ignore the index, this file doesn't have
								// one.
		URL tempImageURL = getImageURL(imageID, indexNumber);

		if (tempImageURL != null)
		{
			// Unlike getIndexedImageIcon there is no load-status check here, so an icon whose
			// image failed to decode is still cached and returned.
			cachedImage = new ImageIcon(tempImageURL);
			cachedImages.put(imageInteger, cachedImage);
			return cachedImage;
		}

		return null;
	}

	/**
	 * Picks the medium icon for one of four device types. Any other type value returns null, and a
	 * null deviceData throws NullPointerException at getType().
	 */
	public static ImageIcon getDeviceIcon(DeviceItem deviceData)
	{

		ImageIcon tempImageIcon = null;
		int deviceType = deviceData.getType();
		switch (deviceType)
		{
			case DeviceItem.DEVICE_TYPE_FOLDER:
			{
				// Goes through getImageIcon, so repeated calls for the same device type return one
				// shared cached icon.
				tempImageIcon = getImageIcon(IMAGE_ICON_DEVICE_FOLDER_MEDIUM);
				break;
			}
			case DeviceItem.DEVICE_TYPE_DESKTOP:
			{
				tempImageIcon = getImageIcon(IMAGE_ICON_DEVICE_DESKTOP_MEDIUM);
				break;
			}
			case DeviceItem.DEVICE_TYPE_DRIVE:
			{
				tempImageIcon = getImageIcon(IMAGE_ICON_DEVICE_DRIVE_MEDIUM);
				break;
			}
			case DeviceItem.DEVICE_TYPE_VIDEO:
			{
				tempImageIcon = getImageIcon(IMAGE_ICON_DEVICE_VIDEO_MEDIUM);
				break;
			}
		}
		return tempImageIcon;
	}

	/**
	 * Same mapping as getDeviceIcon but with the small icon IDs; unmatched types also return null.
	 */
	public static ImageIcon getSmallDeviceIcon(DeviceItem deviceData)
	{

		ImageIcon tempImageIcon = null;
		int deviceType = deviceData.getType();
		switch (deviceType)
		{
			case DeviceItem.DEVICE_TYPE_FOLDER:
			{
				tempImageIcon = getImageIcon(IMAGE_ICON_DEVICE_FOLDER_SMALL);
				break;
			}
			case DeviceItem.DEVICE_TYPE_DESKTOP:
			{
				tempImageIcon = getImageIcon(IMAGE_ICON_DEVICE_DESKTOP_SMALL);
				break;
			}
			case DeviceItem.DEVICE_TYPE_DRIVE:
			{
				tempImageIcon = getImageIcon(IMAGE_ICON_DEVICE_DRIVE_SMALL);
				break;
			}
			case DeviceItem.DEVICE_TYPE_VIDEO:
			{
				tempImageIcon = getImageIcon(IMAGE_ICON_DEVICE_VIDEO_SMALL);
				break;
			}
		}
		return tempImageIcon;
	}

	/**
	 * Returns an image ID instead of an icon so callers can store or compare it; unmatched types
	 * give -1, which callers must test for before handing it to getImageIcon or getImageURL, since
	 * it would be used as an array index.
	 */
	public static int getSmallDeviceIconID(DeviceItem deviceData)
	{
		int iconID = -1;
		int deviceType = deviceData.getType();
		switch (deviceType)
		{
			case DeviceItem.DEVICE_TYPE_FOLDER:
			{
				iconID = IMAGE_ICON_DEVICE_FOLDER_SMALL;
				break;
			}
			case DeviceItem.DEVICE_TYPE_DESKTOP:
			{
				iconID = IMAGE_ICON_DEVICE_DESKTOP_SMALL;
				break;
			}
			case DeviceItem.DEVICE_TYPE_DRIVE:
			{
				iconID = IMAGE_ICON_DEVICE_DRIVE_SMALL;
				break;
			}
			case DeviceItem.DEVICE_TYPE_VIDEO:
			{
				iconID = IMAGE_ICON_DEVICE_VIDEO_SMALL;
				break;
			}
		}
		return iconID;
	}

	/**
	 * Medium-size counterpart of getSmallDeviceIconID, with the same four types and the same -1
	 * for anything else.
	 */
	public static int getMediumDeviceIconID(DeviceItem deviceData)
	{
		int iconID = -1;
		int deviceType = deviceData.getType();
		switch (deviceType)
		{
			case DeviceItem.DEVICE_TYPE_FOLDER:
			{
				iconID = IMAGE_ICON_DEVICE_FOLDER_MEDIUM;
				break;
			}
			case DeviceItem.DEVICE_TYPE_DESKTOP:
			{
				iconID = IMAGE_ICON_DEVICE_DESKTOP_MEDIUM;
				break;
			}
			case DeviceItem.DEVICE_TYPE_DRIVE:
			{
				iconID = IMAGE_ICON_DEVICE_DRIVE_MEDIUM;
				break;
			}
			case DeviceItem.DEVICE_TYPE_VIDEO:
			{
				iconID = IMAGE_ICON_DEVICE_VIDEO_MEDIUM;
				break;
			}
		}
		return iconID;
	}
	/**
	 * Large-size counterpart, mapping to the large device IDs; note the large folder ID is chosen
	 * for DEVICE_TYPE_FOLDER just as in the smaller sizes.
	 */
	public static int getLargeDeviceIconID(DeviceItem deviceData)
	{
		int iconID = -1;
		int deviceType = deviceData.getType();
		switch (deviceType)
		{
			case DeviceItem.DEVICE_TYPE_FOLDER:
			{
				iconID = IMAGE_ICON_DEVICE_FOLDER_LARGE;
				break;
			}
			case DeviceItem.DEVICE_TYPE_DESKTOP:
			{
				iconID = IMAGE_ICON_DEVICE_DESKTOP_LARGE;
				break;
			}
			case DeviceItem.DEVICE_TYPE_DRIVE:
			{
				iconID = IMAGE_ICON_DEVICE_DRIVE_LARGE;
				break;
			}
			case DeviceItem.DEVICE_TYPE_VIDEO:
			{
				iconID = IMAGE_ICON_DEVICE_VIDEO_LARGE;
				break;
			}
		}
		return iconID;
	}
	/**
	 * cursorType is one of this class's image IDs, not a java.awt.Cursor constant. Only
	 * IMAGE_CURSOR_HAND_POINTER and IMAGE_CURSOR_LEFT_POINTER produce a cursor; every other ID
	 * returns null. A new Cursor is built on each call, and if the image resource is missing
	 * getImageIcon returns null and textcursor.getImage() throws NullPointerException.
	 */
	public static Cursor getCursor(int cursorType)
	{
		ImageIcon textcursor = getImageIcon(cursorType);
		// Both cursors place the hotspot at pixel column 16, row 1 of the image, and the name
		// strings only label the cursor.
		Cursor cursor = null;
		if (cursorType == IMAGE_CURSOR_HAND_POINTER)
			cursor = Toolkit.getDefaultToolkit().createCustomCursor(textcursor.getImage(), new Point(16, 1), "lorlelin_hand");
		else if (cursorType == IMAGE_CURSOR_LEFT_POINTER) cursor = Toolkit.getDefaultToolkit().createCustomCursor(textcursor.getImage(), new Point(16, 1), "lorlelin_left_pointer");

		return cursor;
	}

	/**
	 * Blocks the calling thread with no time limit until the image is done. The component is only
	 * the MediaTracker's target; the tracker is created for this one call and holds just this
	 * image. checkAll() also counts errored or aborted images as done, so returning does not mean
	 * the image loaded, and callers needing that must check the image themselves.
	 */
	public static void waitForImage(Image image, Component component)
	{
		// 42 is just the tracker group ID for the single image; any value works because the
		// tracker is private to this call.
		int loadedID = 42;
		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(image, loadedID);
		if (loadedID != -1)
		{
			try
			{
				// checkAll() without an argument does not start loading, while waitForAll() does
				// start it and waits, so the loop re-checks after each wait until every image in
				// the tracker is complete, errored or aborted.
				while (!tracker.checkAll())
				{
					tracker.waitForAll();
				}
			}
			catch (InterruptedException error)
			{
				// An interruption only prints this message and the method returns; the image may
				// still be loading.
				System.out.println("Error: Image failed to load!");
			}
		}
		return;
	}

	// This overload allows the caller to specify a timeout,
	// the number of milliseconds to wait for the image to load,
	// after that, the function returns false.
	public static boolean waitForImage(Image image, Component component, int milleseconds)
	{
		// The start time is taken before the tracker is built, so the tracker setup counts toward
		// the caller's time limit.
		int loadedID = 42;
		long startTime = System.currentTimeMillis();
		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(image, loadedID);
		if (loadedID != -1)
		{
			try
			{
				while (!tracker.checkAll())
				{
					// The elapsed time is recomputed on each pass, so the remaining budget shrinks
					// across repeated waits. With milleseconds = 1000, a check after 400 ms waits
					// at most 600 ms more; a check after 1200 ms finds remainingTime -200 and
					// returns false.
					int elapsedTime = (int) (System.currentTimeMillis() - startTime);
					int remainingTime = milleseconds - elapsedTime;
					if (remainingTime < 0) return false;
					tracker.waitForAll(remainingTime);
				}
				// Reached once checkAll() is true, which includes images that errored or were
				// aborted, so true means finished rather than loaded successfully.
				return true;
			}
			catch (InterruptedException error)
			{
				// After an interruption this message is printed and control falls through to the
				// final return, so the caller receives true.
				System.out.println("Error: Image failed to load!");
			}
		}
		return true;
	}

}
