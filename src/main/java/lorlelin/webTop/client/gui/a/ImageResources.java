/*
 * Maps integer IDs to image files under a local "images" directory and loads them as AWT Images or
 * Swing ImageIcons. There are two separate ID spaces: the IMAGE_ID_ constants index the filenames
 * array and are served by getImage and getApplicationIcon through getIconImage and ImageUtil,
 * while the IMAGE_ICON_, IMAGE_BUTTON_, IMAGE_BACKDROP_ and IMAGE_CURSOR_ constants index
 * filenames2 and are served by getImageFullPath, getImageIcon and getIndexedImageIcon. The only
 * shared state is the two static name arrays, which the methods only read. Whether a directory
 * prefix is added depends on ClientUtilities.getIsApplication(), and waitForImage lets a caller
 * block until an image obtained here has finished loading.
 */
package lorlelin.webTop.client.gui.a;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.File;

import javax.swing.ImageIcon;

import lorlelin.ui.support.ImageUtil;

/**
 * Provides access to the image resources used in the application.
 */
public class ImageResources {

    /**
     * IMAGE_ID_ values are positions in filenames, so each one must equal the index of its file;
     * for example IMAGE_ID_VIDEO = 3 selects "camera.gif".
     */
    public static final int IMAGE_ID_COMPUTER = 0;
    public static final int IMAGE_ID_FOLDER = 1;
    public static final int IMAGE_ID_DESKTOP = 2;
    public static final int IMAGE_ID_VIDEO = 3;
    public static final int IMAGE_ID_DRIVE = 4;

    /**
     * The second set at 5 to 9 repeats the order of the first set (computer, folder, desktop,
     * video, drive), so adding 5 to a first-set ID gives its counterpart here.
     */
    public static final int IMAGE_ID_COMPUTER2 = 5;
    public static final int IMAGE_ID_FOLDER2 = 6;
    public static final int IMAGE_ID_DESKTOP2 = 7;
    public static final int IMAGE_ID_VIDEO2 = 8;
    public static final int IMAGE_ID_DRIVE2 = 9;

    /**
     * Indexes 10 to 12 select "lockkey.gif", "lockkey2.gif" and "AppIcon.gif"; getApplicationIcon
     * depends on 12.
     */
    public static final int IMAGE_ID_LOCKKEY = 10;
    public static final int IMAGE_ID_LOCKKEY2 = 11;
    public static final int IMAGE_ID_APPICON = 12;

    /**
     * Indexes 13 and 14 select "users.gif" and "user2.gif".
     */
    public static final int IMAGE_ID_USERS = 13;
    public static final int IMAGE_ID_USER2 = 14;

    /**
     * The third set at 15 to 19 again keeps the computer, folder, desktop, video, drive order,
     * matching the capitalised file names.
     */
    public static final int IMAGE_ID_COMPUTER3 = 15;
    public static final int IMAGE_ID_FOLDER3 = 16;
    public static final int IMAGE_ID_DESKTOP3 = 17;
    public static final int IMAGE_ID_VIDEO3 = 18;
    public static final int IMAGE_ID_DRIVE3 = 19;

    /**
     * Index 20 selects "MessageWarning.gif".
     */
    public static final int IMAGE_ID_MESSAGE_WARNING = 20;

    /**
     * Indexes 21 to 23 select the corner icon and the open and closed folder files, in that order.
     */
    public static final int IMAGE_ID_CORNER_ICON = 21;
    public static final int IMAGE_ID_FOLDER_OPEN = 22;
    public static final int IMAGE_ID_FOLDER_CLOSED = 23;

    /**
     * The eight check-state IDs at 24 to 31 follow the same order as their file names, so swapping
     * two entries in filenames would swap the pictures these IDs give.
     */
    public static final int IMAGE_ID_CHECKED_FILE = 24;
    public static final int IMAGE_ID_NONCHECKED_FILE = 25;
    public static final int IMAGE_ID_CHECKED_FOLDER_OPEN = 26;
    public static final int IMAGE_ID_HALFCHECKED_FOLDER_OPEN = 27;
    public static final int IMAGE_ID_NONCHECKED_FOLDER_OPEN = 28;
    public static final int IMAGE_ID_CHECKED_FOLDER_CLOSED = 29;
    public static final int IMAGE_ID_HALFCHECKED_FOLDER_CLOSED = 30;
    public static final int IMAGE_ID_NONCHECKED_FOLDER_CLOSED = 31;

    /**
     * Index 32 is the first ".png" entry; getIconImage passes the name on without looking at its
     * extension.
     */
    public static final int IMAGE_ID_SECURITY = 32;

    /**
     * 33 is the last index of filenames, which has 34 entries, so a new IMAGE_ID_ needs both a new
     * constant and a file name appended at the matching position.
     */
    public static final int IMAGE_ID_WORKSTATION = 33;

    /**
     * File names for the IMAGE_ID_ constants, indexed by ID; position in this array is the only
     * link between an ID and its file, and the names carry no directory.
     */
    private static String[] filenames = {
        "computer.gif",
        "folder.gif",
        "desktop.gif",
        "camera.gif",
        "drive.gif",

        "computer2.gif",
        "folder2.gif",
        "desktop2.gif",
        "camera2.gif",
        "drive2.gif",
        "lockkey.gif",
        "lockkey2.gif",
        "AppIcon.gif",
        "users.gif",
        "user2.gif",

        "Computer3.gif",
        "Folder3.gif",
        "Desktop3.gif",
        "Camera3.gif",
        "Drive3.gif",

        "MessageWarning.gif",

        "CornerIcon.gif",
        "folderOpen.gif",
        "folderClosed.gif",

        "checkedFile.gif",
        "nonCheckedFile.gif",
        "checkedFolderOpen.gif",
        "halfCheckedFolderOpen.gif",
        "nonCheckedFolderOpen.gif",
        "checkedFolderClosed.gif",
        "halfCheckedFolderClosed.gif",
        "nonCheckedFolderClosed.gif",

        "security.png",

        "workstation.png"

    };

    /**
     * This and the following constants index filenames2, not filenames, and their values overlap
     * the IMAGE_ID_ range; 1 here is "icons/VideoResource.gif" but 1 passed to getImage gives
     * "folder.gif".
     */
    public static final int IMAGE_ICON_VIDEO = 1;

    /**
     * 33 and 34 are the desktop and folder resource icons, placed after the gray rights icons in
     * filenames2.
     */
    public static final int IMAGE_ICON_DESKTOP = 33;
    public static final int IMAGE_ICON_FOLDER = 34;
    /**
     * 23 is the shortcut bar placeholder and 24 the combo box thumb, the two entries right after
     * the backdrop at 22.
     */
    public static final int IMAGE_ICON_EMPTY_SHORTCUT = 23;
    public static final int IMAGE_ICON_COMBO_BOX_THUMB = 24;

    /**
     * 25 to 27 are the collapsed, expanded and shared halo resource icons, consecutive in
     * filenames2.
     */
    public static final int IMAGE_ICON_RESOURCE_COLLAPSED = 25;
    public static final int IMAGE_ICON_RESOURCE_EXPANDED = 26;
    public static final int IMAGE_ICON_RESOURCE_SHARED_HALO = 27;

    /**
     * 60, 77 and 78 point at files named "persona_.gif" in the small, medium and large folders;
     * getIndexedImageIcon inserts a number before ".gif", so index 3 with 60 loads
     * ".../small/persona_3.gif".
     */
    public static final int IMAGE_ICON_USER_GENERIC = 28;
    public static final int IMAGE_ICON_USER_FIND_EXISTING = 42;
    public static final int IMAGE_ICON_USER_INVITE_NEW = 43;
    public static final int IMAGE_ICON_USER_INDEXED_PERSONA_SMALL = 60;
    public static final int IMAGE_ICON_USER_INDEXED_PERSONA_MEDIUM = 77;
    public static final int IMAGE_ICON_USER_INDEXED_PERSONA_LARGE = 78;

    /**
     * The empty user sharing icon has the small size at 29 and the medium and large sizes at 79
     * and 80.
     */
    public static final int IMAGE_ICON_EMPTY_USER_SHARING_SMALL = 29;
    public static final int IMAGE_ICON_EMPTY_USER_SHARING_MEDIUM = 79;
    public static final int IMAGE_ICON_EMPTY_USER_SHARING_LARGE = 80;

    /**
     * The gray rights icons sit at 30 to 32 in the order access, modify, admin.
     */
    public static final int IMAGE_ICON_RIGHTS_ACCESS_SMALL_GRAY = 30;
    public static final int IMAGE_ICON_RIGHTS_MODIFY_SMALL_GRAY = 31;
    public static final int IMAGE_ICON_RIGHTS_ADMIN_SMALL_GRAY = 32;

    /**
     * The color rights icons at 81 to 83 keep the same access, modify, admin order as the gray
     * set, each 51 above its gray counterpart.
     */
    public static final int IMAGE_ICON_RIGHTS_ACCESS_SMALL_COLOR = 81;
    public static final int IMAGE_ICON_RIGHTS_MODIFY_SMALL_COLOR = 82;
    public static final int IMAGE_ICON_RIGHTS_ADMIN_SMALL_COLOR = 83;

    /**
     * Each button takes four consecutive entries in the order up, down, rollover, disabled, so a
     * state is the up value plus 0 to 3; the five shortcut list buttons fill 2 to 21.
     */
    public static final int IMAGE_BUTTON_SHARE_RESOURCE_UP = 2;
    public static final int IMAGE_BUTTON_SHARE_RESOURCE_DOWN = 3;
    public static final int IMAGE_BUTTON_SHARE_RESOURCE_ROLLOVER = 4;
    public static final int IMAGE_BUTTON_SHARE_RESOURCE_DISABLED = 5;

    public static final int IMAGE_BUTTON_CONFERENCING_UP = 6;
    public static final int IMAGE_BUTTON_CONFERENCING_DOWN = 7;
    public static final int IMAGE_BUTTON_CONFERENCING_ROLLOVER = 8;
    public static final int IMAGE_BUTTON_CONFERENCING_DISABLED = 9;

    public static final int IMAGE_BUTTON_CHAT_UP = 10;
    public static final int IMAGE_BUTTON_CHAT_DOWN = 11;
    public static final int IMAGE_BUTTON_CHAT_ROLLOVER = 12;
    public static final int IMAGE_BUTTON_CHAT_DISABLED = 13;

    public static final int IMAGE_BUTTON_BACKUP_UP = 14;
    public static final int IMAGE_BUTTON_BACKUP_DOWN = 15;
    public static final int IMAGE_BUTTON_BACKUP_ROLLOVER = 16;
    public static final int IMAGE_BUTTON_BACKUP_DISABLED = 17;

    public static final int IMAGE_BUTTON_PEOPLE_PICKER_UP = 18;
    public static final int IMAGE_BUTTON_PEOPLE_PICKER_DOWN = 19;
    public static final int IMAGE_BUTTON_PEOPLE_PICKER_ROLLOVER = 20;
    public static final int IMAGE_BUTTON_PEOPLE_PICKER_DISABLED = 21;

    /**
     * The note close button at 38 to 41 follows the three cursors at 35 to 37.
     */
    public static final int IMAGE_BUTTON_NOTE_CLOSE_UP = 38;
    public static final int IMAGE_BUTTON_NOTE_CLOSE_DOWN = 39;
    public static final int IMAGE_BUTTON_NOTE_CLOSE_ROLLOVER = 40;
    public static final int IMAGE_BUTTON_NOTE_CLOSE_DISABLED = 41;

    /**
     * The OK, find existing user, invite new person and close buttons fill 44 to 59 in blocks of
     * four.
     */
    public static final int IMAGE_BUTTON_OK_UP = 44;
    public static final int IMAGE_BUTTON_OK_DOWN = 45;
    public static final int IMAGE_BUTTON_OK_ROLLOVER = 46;
    public static final int IMAGE_BUTTON_OK_DISABLED = 47;

    public static final int IMAGE_BUTTON_FIND_EXISTING_USER_UP = 48;
    public static final int IMAGE_BUTTON_FIND_EXISTING_USER_DOWN = 49;
    public static final int IMAGE_BUTTON_FIND_EXISTING_USER_ROLLOVER = 50;
    public static final int IMAGE_BUTTON_FIND_EXISTING_USER_DISABLED = 51;

    public static final int IMAGE_BUTTON_INVITE_NEW_PERSON_UP = 52;
    public static final int IMAGE_BUTTON_INVITE_NEW_PERSON_DOWN = 53;
    public static final int IMAGE_BUTTON_INVITE_NEW_PERSON_ROLLOVER = 54;
    public static final int IMAGE_BUTTON_INVITE_NEW_PERSON_DISABLED = 55;

    public static final int IMAGE_BUTTON_CLOSE_UP = 56;
    public static final int IMAGE_BUTTON_CLOSE_DOWN = 57;
    public static final int IMAGE_BUTTON_CLOSE_ROLLOVER = 58;
    public static final int IMAGE_BUTTON_CLOSE_DISABLED = 59;

    /**
     * The cancel button starts at 61 because 60 is the small persona icon.
     */
    public static final int IMAGE_BUTTON_CANCEL_UP = 61;
    public static final int IMAGE_BUTTON_CANCEL_DOWN = 62;
    public static final int IMAGE_BUTTON_CANCEL_ROLLOVER = 63;
    public static final int IMAGE_BUTTON_CANCEL_DISABLED = 64;

    /**
     * The small picker and notepad buttons fill 65 to 76 in blocks of four.
     */
    public static final int IMAGE_BUTTON_SMALL_PEOPLE_PICKER_UP = 65;
    public static final int IMAGE_BUTTON_SMALL_PEOPLE_PICKER_DOWN = 66;
    public static final int IMAGE_BUTTON_SMALL_PEOPLE_PICKER_ROLLOVER = 67;
    public static final int IMAGE_BUTTON_SMALL_PEOPLE_PICKER_DISABLED = 68;

    public static final int IMAGE_BUTTON_SMALL_DEVICE_PICKER_UP = 69;
    public static final int IMAGE_BUTTON_SMALL_DEVICE_PICKER_DOWN = 70;
    public static final int IMAGE_BUTTON_SMALL_DEVICE_PICKER_ROLLOVER = 71;
    public static final int IMAGE_BUTTON_SMALL_DEVICE_PICKER_DISABLED = 72;

    public static final int IMAGE_BUTTON_SMALL_NOTEPAD_UP = 73;
    public static final int IMAGE_BUTTON_SMALL_NOTEPAD_DOWN = 74;
    public static final int IMAGE_BUTTON_SMALL_NOTEPAD_ROLLOVER = 75;
    public static final int IMAGE_BUTTON_SMALL_NOTEPAD_DISABLED = 76;

    /**
     * The share and unshare buttons fill 84 to 91 after the color rights icons.
     */
    public static final int IMAGE_BUTTON_SHARE_UP = 84;
    public static final int IMAGE_BUTTON_SHARE_DOWN = 85;
    public static final int IMAGE_BUTTON_SHARE_ROLLOVER = 86;
    public static final int IMAGE_BUTTON_SHARE_DISABLED = 87;

    public static final int IMAGE_BUTTON_UNSHARE_UP = 88;
    public static final int IMAGE_BUTTON_UNSHARE_DOWN = 89;
    public static final int IMAGE_BUTTON_UNSHARE_ROLLOVER = 90;
    public static final int IMAGE_BUTTON_UNSHARE_DISABLED = 91;

    /**
     * 22 is the only backdrop entry, placed between the people picker button block and the
     * placeholder icon.
     */
    public static final int IMAGE_BACKDROP_GREYSCALE = 22;

    /**
     * Cursors at 35 to 37, and 92 is the highest index in filenames2, its final entry.
     */
    public static final int IMAGE_CURSOR_LEFT_POINTER = 35;
    public static final int IMAGE_CURSOR_RIGHT_POINTER = 36;
    public static final int IMAGE_CURSOR_HAND = 37;
    public static final int IMAGE_CURSOR_AUSER_DRAG = 92;

    /**
     * Paths relative to the image directory for every non IMAGE_ID_ constant, indexed by constant
     * value; they use '/' separators, which getImageFullPath and getIndexedImageIcon convert for
     * the local system. No constant in this class uses index 0.
     */
    private static String[] filenames2 = {
        "",
        "icons/VideoResource.gif", //1

        "buttons/ShareResourcesShortcutListItemUp.gif", //2
        "buttons/ShareResourcesShortcutListItemDown.gif",
        "buttons/ShareResourcesShortcutListItemRollover.gif",
        "buttons/ShareResourcesShortcutListItemDisabled.gif",

        "buttons/conferencingShortcutListItemUp.gif",
        "buttons/conferencingShortcutListItemDown.gif",
        "buttons/conferencingShortcutListItemRollover.gif",
        "buttons/conferencingShortcutListItemDisabled.gif",

        "buttons/chatResourcesShortcutListItemUp.gif",
        "buttons/chatResourcesShortcutListItemDown.gif",
        "buttons/chatResourcesShortcutListItemRollover.gif",
        "buttons/chatResourcesShortcutListItemDisabled.gif",

        "buttons/backupResourcesShortcutListItemUp.gif",
        "buttons/backupResourcesShortcutListItemDown.gif",
        "buttons/backupResourcesShortcutListItemRollover.gif",
        "buttons/backupResourcesShortcutListItemDisabled.gif",

        "buttons/PeoplePickerShortcutListItemUp.gif",
        "buttons/PeoplePickerShortcutListItemDown.gif",
        "buttons/PeoplePickerShortcutListItemRollover.gif",
        "buttons/PeoplePickerShortcutListItemDisabled.gif",

        "backdrops/backdrop.gif", //22

        "icons/ShortcutsBarListPlaceHolder.gif", //23
        "icons/comboBoxThumb.gif",

        "icons/ResourceCollapsed.gif",
        "icons/ResourceExpanded.gif",
        "icons/ResourceSharedHalo.gif",
        "icons/UserSharingMyDevice/generic.gif", //28
        "icons/UserSharingMyDevice/small/EmptyUserSharing.gif",

        "icons/RightsIcons/accessRightsIconSmall_Gray.gif", //30
        "icons/RightsIcons/modifyRightsIconSmall_Gray.gif",
        "icons/RightsIcons/adminRightsIconSmall_Gray.gif",

        "icons/DesktopResource.gif", //33
        "icons/FolderResource.gif",

        "cursors/pointerLeft.gif",
        "cursors/pointerRight.gif",
        "cursors/hand.gif",

        "buttons/NoteCloseUp.gif",
        "buttons/NoteCloseDown.gif",
        "buttons/NoteCloseRollover.gif",
        "buttons/NoteCloseDisabled.gif",

        "icons/UserSharingMyDevice/FindExistingUser.gif",
        "icons/UserSharingMyDevice/InviteNewUser.gif",

        "buttons/OKButtonUp.gif",
        "buttons/OKButtonDown.gif",
        "buttons/OKButtonRollover.gif",
        "buttons/OKButtonDisabled.gif",

        "buttons/FindExistingUserUp.gif",
        "buttons/FindExistingUserDown.gif",
        "buttons/FindExistingUserRollover.gif",
        "buttons/FindExistingUserDisabled.gif",

        "buttons/InviteNewPersonUp.gif",
        "buttons/InviteNewPersonDown.gif",
        "buttons/InviteNewPersonRollover.gif",
        "buttons/InviteNewPersonDisabled.gif",

        "buttons/CloseButtonUp.gif",
        "buttons/CloseButtonDown.gif",
        "buttons/CloseButtonRollover.gif",
        "buttons/CloseButtonDisabled.gif",

        "icons/UserSharingMyDevice/small/persona_.gif",

        "buttons/CancelButtonUp.gif",
        "buttons/CancelButtonDown.gif",
        "buttons/CancelButtonRollover.gif",
        "buttons/CancelButtonDisabled.gif",

        "buttons/SmallPeoplePickerUp.gif",
        "buttons/SmallPeoplePickerDown.gif",
        "buttons/SmallPeoplePickerRollover.gif",
        "buttons/SmallPeoplePickerDisabled.gif",

        "buttons/SmallDevicePickerUp.gif",
        "buttons/SmallDevicePickerDown.gif",
        "buttons/SmallDevicePickerRollover.gif",
        "buttons/SmallDevicePickerDisabled.gif",

        "buttons/SmallNotepadUp.gif",
        "buttons/SmallNotepadDown.gif",
        "buttons/SmallNotepadRollover.gif",
        "buttons/SmallNotepadDisabled.gif",

        "icons/UserSharingMyDevice/medium/persona_.gif",
        "icons/UserSharingMyDevice/large/persona_.gif",

        "icons/UserSharingMyDevice/medium/EmptyUserSharing.gif",
        "icons/UserSharingMyDevice/large/EmptyUserSharing.gif",

        "icons/RightsIcons/accessRightsIconSmall_Color.gif",
        "icons/RightsIcons/modifyRightsIconSmall_Color.gif",
        "icons/RightsIcons/adminRightsIconSmall_Color.gif",

        "buttons/ShareButtonUp.gif",
        "buttons/ShareButtonDown.gif",
        "buttons/ShareButtonRollover.gif",
        "buttons/ShareButtonDisabled.gif",

        "buttons/UnshareButtonUp.gif",
        "buttons/UnshareButtonDown.gif",
        "buttons/UnshareButtonRollover.gif",
        "buttons/UnshareButtonDisabled.gif",

        "cursors/UserDrag.gif"
    };

    /**
     * Get an image used by the application. The image is returned as a
     * <code>java.awt.Image</code> object. The first parameter is the image
     * resource ID. This is one of the <code>IMAGE_ID_</code> values defined
     * in the class. The second parameter is a component used for loading
     * the image.
     *
     * <br><em>Parameter:</em> iconID - the application's ID for this image
     * <br><em>Parameter:</em> component - the component on which this image will be displayed
     * <br><em>Returns:</em> the image in the form of a <code>java.awt.Image</code> object
     */
    public static Image getImage(int iconID, Component component) {
        // Indexes filenames directly, so an ID outside 0 to 33 throws
        // ArrayIndexOutOfBoundsException; the directory prefix is added in getIconImage.
        return getIconImage(filenames[iconID], component);
    }

    /**
     * Get the application icon, to be displayed beside the application window
     * titlebar, or on the taskbar.
     *
     * <br><em>Returns:</em> the image in the form of a <code>java.awt.Image</code> object
     */
    public static Image getApplicationIcon(Component component) {
        // Loads "AppIcon.gif" through the same path as any other IMAGE_ID_ image.
        return getImage(IMAGE_ID_APPICON, component);
    }

    /**
     * Get the directory (on the local file system) in which the images are
     * stored.
     *
     * <br><em>Parameter:</em>imageID - the ID of the required image
     * <br><em>Returns:</em>
     * The image directory on the local file system, or null when not
     * running as an application.
     */
    public static String getImageLocation(int imageID) {
        // The imageID argument is not read, so every ID gets the same directory.
        String path = null;
        // In application mode images are read from the relative "images" directory, resolved
        // against the process working directory.
        if (lorlelin.communication.client.ClientUtilities.getIsApplication()) {
            path = "images";
        } else {
            // Otherwise only a console message is printed and null is returned, so the string
            // callers build starts with "null".
            System.out.println("ERROR: NOT YET SUPPORTED for imageLoader");
        }
        return path;
    }

    /**
     * Get the full path (in the local file system) of the file containing the
     * image.
     *
     * <br><em>Parameter:</em>imageID - the ID of the required image
     * <br><em>Returns:</em>
     * The full path (including image filename) of the image on the local
     * file system.
     */
    public static String getImageFullPath(int imageID) {
        // Joins directory, separator and the filenames2 entry; for IMAGE_BUTTON_OK_UP (44) this
        // gives "images" + separator + "buttons/OKButtonUp.gif".
        String fullPath = getImageLocation(imageID) + File.separatorChar
                + filenames2[imageID];
        // Replacing '/' lets the entries in filenames2 work on any platform; on Windows the
        // example above becomes "images\buttons\OKButtonUp.gif".
        fullPath = fullPath.replace('/', File.separatorChar);
        return fullPath;
    }

    /**
     * Returns an indexed image icon. For example, the file names will be
     * returned as follows:
     * <br>image0.gif
     * <br>image1.gif
     * <br>image2.gif
     * <br>....
     * <p>
     * The image is returned as a
     * <code>javax.swing.ImageIcon</code> object.
     * <br><em>Parameter:</em> imageID - the ID for the base image
     * <br><em>Parameter:</em> index - the image index
     * <br><em>Returns:</em> the image icon, or null if not found
     */
    public static ImageIcon getIndexedImageIcon(int imageID, int index) {
        // Builds the same path as getImageFullPath before the index is inserted.
        String fullPath = getImageLocation(imageID) + File.separatorChar
                + filenames2[imageID];
        fullPath = fullPath.replace('/', File.separatorChar);

        // Insert the index
        int extensionLocation = fullPath.indexOf(".gif");
        // Tries ".gif" first, then ".jpg", ".mpg" and ".avi"; indexOf returns the first
        // occurrence, so the number goes before the earliest match in the whole path.
        if (extensionLocation == -1) {
            extensionLocation = fullPath.indexOf(".jpg");
        }
        if (extensionLocation == -1) {
            extensionLocation = fullPath.indexOf(".mpg");
        }
        if (extensionLocation == -1) {
            extensionLocation = fullPath.indexOf(".avi");
        }
        // A path with none of the four extensions yields null without any load being attempted.
        if (extensionLocation == -1) {
            return null;
        }
        // Splits at the extension and puts the decimal index between; with ID 77 and index 12 the
        // result ends in "medium" + separator + "persona_12.gif".
        fullPath = fullPath.substring(0, extensionLocation)
                + Integer.toString(index)
                + fullPath.substring(extensionLocation);
        // An ImageIcon built from a file name loads the image before the constructor returns and
        // records the outcome in its load status.
        ImageIcon newImageIcon = new ImageIcon(fullPath);

        // Only a fully loaded image is returned; a missing or unreadable numbered file gives a
        // status other than COMPLETE and therefore null.
        if (newImageIcon.getImageLoadStatus() != MediaTracker.COMPLETE) {
            return null;
        } else {
            return newImageIcon;
        }
    }

    /**
     * Get an image resource and return it as an image icon object.
     * The image is returned as a
     * <code>javax.swing.ImageIcon</code> object.
     * <br><em>Parameter:</em> imageID - the ID for the image
     * <br><em>Returns:</em> the image icon
     */
    public static ImageIcon getImageIcon(int imageID) {
        // Unlike getIndexedImageIcon this does not check the load status, so a missing file still
        // yields an ImageIcon, just one whose image did not load.
        return new ImageIcon(getImageFullPath(imageID));
    }

    /**
     * Get an image resource using the image file name.
     *
     * <br><em>Parameter:</em> filename - the name of the file containing the required image
     * <br><em>Parameter:</em> componenet - the component to use for image loading
     * <br><em>Returns:</em> the image
     */
    private static Image getIconImage(String filename, Component componenet) {
        // Outside application mode the bare file name is used, whereas getImageLocation returns
        // null in that case.
        String fullFileName = filename;
        if (lorlelin.communication.client.ClientUtilities.getIsApplication()) {
            fullFileName = "images" + File.separatorChar + filename;
        }

        Image image = null;
        // Loading is handed to ImageUtil.getImage with the component and the built name, and its
        // result is returned unchanged.
        image = ImageUtil.getImage(componenet, fullFileName);
        return image;
    }

    /**
     * Wait for an image to be loaded.
     *
     * <br><em>Parameter:</em>image - the image to wait for
     * <br><em>Parameter:</em>waitingComponent - the component which will make use of the image
     */
    public static void waitForImage(Image image, Component waitingComponent) {
        // The ID only groups images inside this new tracker; since it holds a single image, any
        // value works as long as addImage uses the same one.
        final int trackerID = 0x2a;

        // A fresh tracker per call means concurrent waits on different images do not share state.
        MediaTracker myTracker = new MediaTracker(waitingComponent);
        myTracker.addImage(image, trackerID);
        if (trackerID != -1) {
            try {
                // checkAll returns true once every tracked image has finished, failed or been
                // aborted, so the loop also ends when loading fails; waitForAll blocks until then
                // and the condition is tested again.
                while (!myTracker.checkAll()) {
                    myTracker.waitForAll();
                }
            } catch (InterruptedException e) {
                // On interruption only a message is printed and the method returns, possibly
                // before the image has finished loading.
                System.out.println("Error: Image failed to load!");
            }
        }
    }
}
