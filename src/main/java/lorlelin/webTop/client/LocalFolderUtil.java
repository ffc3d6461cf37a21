/*
 * Reads the Windows desktop and personal documents folder paths and registers each as a folder
 * device item of the local node. A timer job first checks whether a device item that qualifies
 * already exists and whether the local node is owned by the root user, and only then calls
 * addLocalFolders. Folder paths are read from the Explorer Shell Folders registry key and kept
 * only when they start with a fixed drive letter from B to Z. Both items are created through one
 * cloned authorization agent and committed together.
 */
package lorlelin.webTop.client;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.util.List;

import lorlelin.nativeCode.WindowsRegistryNative;
import lorlelin.nativeCode.WindowsUtil;
import lorlelin.util.thread.TimerScheduler;

public class LocalFolderUtil {

  /**
   * Queues the check as a job on the shared TimerScheduler, to run after delay.
   */
  public static void scheduleCheckingForAddingOfLocalFolders(int delay) {
    Runnable runner = new Runnable() {
      public void run() {
        // areLocalFoldersAlreadyAdded is evaluated first and short-circuits, so the ownership
        // check on the local node is skipped whenever a qualifying device already exists.
        if ( !LocalFolderUtil.areLocalFoldersAlreadyAdded() && NodeUtil.isOwnedByRootUser(NodeUtil.getLocalNodeForUser())) {
          LocalFolderUtil.addLocalFolders();
        }
      }
    };

    TimerScheduler thread = TimerScheduler.getSingleton();
    thread.addTimerJob(runner, delay, -1L);
  }

  /**
   * Returns true at the first device item that is shown as mine and whose location is not 1 to 3
   * characters long. A null location is skipped, but an empty one counts. Example: "C:\" (length
   * 3) is passed over, while "C:\Users\a\Desktop" returns true.
   */
  public static boolean areLocalFoldersAlreadyAdded() {
    NodeItem node = (NodeItem) CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton().getRootDataObject();
    List devices = node.getDeviceItems();
    for (int i = 0; i < devices.size(); i++) {
      DeviceItem deviceData = (DeviceItem) devices.get(i);
      String location = deviceData.getLocationStr();
      if (location != null) {
        boolean isShortLocation = (location.length() > 0) && (location.length() <= 3);
        if (deviceData.isDeviceShownAsMine() && !isShortLocation) {
          return true;
        }
      }
    }

    return false;
  }

  public static String convertPathToDisplayName(String path) {
    if (path == null) {
      return null;
    }

    // Keeps the text after the last backslash. With no backslash, lastIndexOf gives -1 and the
    // whole path is kept; a trailing backslash yields an empty name. Example: "C:\Users\a\Desktop"
    // gives "Desktop".
    String result = path.substring(path.lastIndexOf('\\') + 1, path.length());

    // The match ignores case, so "desktop" becomes "desktop Folder".
    if (result.equalsIgnoreCase("Desktop")) {
      result = result + " " + "Folder";
    }
    return result;
  }

  /**
   * Returns whether the given path is on a fixed drive.
   */
  private static boolean isFixedDrive(String path) {
    // An empty path has no drive letter.
    if(path.length() == 0) {
        return false;
    }
    // Only the first character is tested, upper-cased so "c:\" and "C:\" are treated alike; a
    // leading slash or backslash means there is no drive letter.
    char driveLetter = Character.toUpperCase(path.charAt(0));
    if (driveLetter == '/') {
      return false;
    }
    if (driveLetter == '\\') {
      return false;
    }

    // Letters B through Z go to the native fixed-drive check; A and every other first character
    // give false.
    if ((driveLetter >= 'B') && (driveLetter <= 'Z')) {
      return WindowsUtil.isDriveFixed(driveLetter);
    }
    return false;
  }

  /**
   * True when the os.name system property contains WIN, in any case.
   */
  private static boolean isWindowsNT() {
    String osName = System.getProperty("os.name");
    osName = osName.toUpperCase();
    return osName.indexOf("WIN") != -1;
  }

  public static String getDesktopDirectory() {
    if (!isWindowsNT()) {
      return null;
    }

    String desktopDirectory = WindowsRegistryNative.getRegistryString("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Desktop", "");

    // An empty or non-fixed-drive result from the registry lookup makes this method return null.
    if (!isFixedDrive(desktopDirectory)) {
      return null;
    }

    return desktopDirectory;
  }

  public static String getMyDocumentsDirectory() {
    if (!isWindowsNT()) {
      return null;
    }

    // Same lookup as getDesktopDirectory, reading the Personal value instead of Desktop.
    String myDocumentsDirectory = WindowsRegistryNative.getRegistryString("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Personal", "");

    if (!isFixedDrive(myDocumentsDirectory)) {
      return null;
    }

    return myDocumentsDirectory;
  }

  /**
   * Registers the desktop and My Documents folders as folder devices of the local node.
   */
  public static boolean addLocalFolders() {
    // Both directories are resolved before anything is created, so if either is unavailable
    // nothing is written and false is returned.
    String desktopDirectory = getDesktopDirectory();
    if (desktopDirectory == null) {
      return false;
    }
    String desktopDisplayName = convertPathToDisplayName(desktopDirectory);

    String myDocumentsDirectory = getMyDocumentsDirectory();
    if (myDocumentsDirectory == null) {
      return false;
    }
    String myDocumentsDisplayName = convertPathToDisplayName(myDocumentsDirectory);

    try {
      // Both creations below go through this cloned agent and are committed together.
      AuthorizationAgent transactionAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();

      System.out.println("Creating folders");
      System.out.println("   Dir: " + desktopDirectory);
      System.out.println("   Dir: " + myDocumentsDirectory);

      // The display name fills both name arguments, while the device properties are built from the
      // full directory path.
      DeviceItemUtil.createOwnedDeviceItemOnLocalNodeForRootUser(11, desktopDisplayName, desktopDisplayName, DeviceItem.getProperties(desktopDirectory), transactionAgent);
      DeviceItemUtil.createOwnedDeviceItemOnLocalNodeForRootUser(11, myDocumentsDisplayName, myDocumentsDisplayName, DeviceItem.getProperties(myDocumentsDirectory), transactionAgent);

      // Reached only if both creations succeed; an authorization failure in either one skips the
      // commit.
      transactionAgent.commitTransaction();
    } catch (PririTiaAuthorizationException ex) {
      // The failure shows up only as a printed stack trace and a false result, which the timer job
      // ignores.
      ex.printStackTrace();
      return false;
    }
    return true;
  }
}
