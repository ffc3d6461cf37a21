/*
 * Builds the names under which shared devices appear: a UNC path on a per-session host address,
 * and a display name capped at 32 characters. When NodeUtil reports the node as owned by the root
 * user, the name is node name, separator and drive name. Otherwise it is the owner's full name,
 * the separator, an optional localized shared label and the drive name, plus a numeric suffix.
 * That suffix comes from counting the root user's earlier grants that would produce the same name.
 * The Windows session id is looked up once and kept in static state.
 */
package lorlelin.webTop.device.disksharing.diskClient.driveMounting;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.util.List;

import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class LorlelinMountingInfo
{
	  public static final int UNKNOWN_WINDOW_STATION = -10;
	  /**
	   * Holds the cached session id; the value -10 means it has not been fetched yet, so getIpStr
	   * queries Windows only on its first call.
	   */
	  private static int windowStation = UNKNOWN_WINDOW_STATION;
	  private static final String separatorString = " - ";
	  private static final int MAX_SHARE_NAME_LENGTH = 32;

	  // The share host address is derived from the Windows user session id.
	  private static String getIpStr() {
	    if (windowStation == UNKNOWN_WINDOW_STATION) {
	      windowStation = WindowsUtil2005.getUserSessionID();
	    }
	    return "100.100.100." + (200 + windowStation);
	  }

	  public static String getSMBName(String shareName)
	  {
	    return "\\\\" + getIpStr() + "\\" + shareName;
	  }

  public static String getDisplayedName(DeviceItem deviceData, boolean isRoot) {
    boolean isOwner = NodeUtil.isOwnedByRootUser(deviceData.getNode());

    if (isOwner) {
      return getOwnedDisplayName(deviceData);
    }

    // Conflicts are counted against names without a suffix, so among same-named devices the first
    // keeps the plain name and later ones are numbered.
    int nameConflictCount = getCountOfPreceedingNameConflicts(deviceData, isRoot);
    return getSharedDisplayName(deviceData, nameConflictCount, isRoot);
  }

  private static String getOwnedDisplayName(DeviceItem deviceData) {
    String nodeName = deviceData.getNode().getNodeName();
    String driveName = deviceData.getName();
    return getCatenatedString(nodeName, " - ", driveName, 32);
  }

  private static String getSharedDisplayName(DeviceItem deviceData, int index, boolean isRoot) {
    UserItem owner = deviceData.getNode().getOwner();
    String ownerName = getUserDisplayName(owner);
    String driveName = deviceData.getName();
    

    String midStr =  " - ";

    if (!isRoot)
    {
      // The label and a trailing space are inserted only when isRoot is false, so the same device
      // yields a different name in each mode.
      midStr = midStr + UIStrings.getString(UIStrings.STRING_DISK_NAME_TRACKER_SHARED).toString() + ' ';
    }

    // Index 0 gives no suffix, index 1 gives "2" and index 2 gives "3"; the suffix length is taken
    // from the 32-character budget, so the joined text plus suffix still fits.
    String uniquenessPostfix = index > 0 ? Integer.toString(index + 1) : "";
    int uniquenessPostfixLength = uniquenessPostfix.length();

    return getCatenatedString(ownerName, midStr, driveName, 32 - uniquenessPostfixLength) + 
      uniquenessPostfix;
  }

  private static String getUserDisplayName(UserItem user) {
    return user.getFirstName() + ' ' + user.getLastName();
  }

  /**
   * Counts the root user's grants on devices it does not own whose grant id is smaller than this
   * device's grant and whose unsuffixed name matches. Returns 0 when the root user holds no grant
   * for this device.
   */
  private static int getCountOfPreceedingNameConflicts(DeviceItem deviceItem, boolean isRoot)
  {
    // The unsuffixed name of this device is the key that every other grant's name is compared
    // with.
    String baseDisplayName = getSharedDisplayName(deviceItem, 0, isRoot);

    UserItem rootUser = AuthorizationUtil.getRootUser();
    List grants = rootUser.getGrants();
    GrantItem grant = null;
    // Finds the root user's own grant for this device; its id fixes this device's place in the
    // ordering.
    for (int i = 0; i < grants.size(); i++) {
      GrantItem grantItem = (GrantItem)grants.get(i);
      if ((grantItem.getDeviceItem().equals(deviceItem)) && 
        (grantItem.getUserItem().equals(rootUser))) {
        grant = grantItem;
        break;
      }
    }
    if (grant == null) {
      return 0;
    }
    long grantId = grant.getGrantItemId();
    UserItem deviceOwner = deviceItem.getNode().getOwner();
    int conflictCount = 0;
    for (int i = 0; i < grants.size(); i++) {
      GrantItem grantItem = (GrantItem)grants.get(i);

      if (grantItem.getUserItem().equals(rootUser))
      {

        // Devices owned by the root user are skipped because they are shown with the owned-name
        // format and cannot clash with shared names.
        if (!grantItem.getDeviceItem().getNode().getOwner().equals(rootUser))
        {

          // Only grants with smaller ids count. For three same-named devices with grant ids 5, 7
          // and 9, the counts are 0, 1 and 2, so the suffixes are "", "2" and "3".
          if (grantItem.getGrantItemId() < grantId) {
            String displayName = getSharedDisplayName(grantItem.getDeviceItem(), 0, isRoot);
            if (displayName.equals(baseDisplayName)) {
              conflictCount++;
            }
          }
        }
      }
    }
    return conflictCount;
  }

  private static String getCatenatedString(String first, String midStr, String second, int maxTotalLength)
  {
    // The separator length comes off the budget first. With limit 32 and " - ", 29 characters
    // remain for the two parts.
    maxTotalLength -= midStr.length();
    if (second.length() + first.length() > maxTotalLength) {
      // With 29 characters, first may keep 14 and second 15. Two 20-character parts become 14 + 3
      // + 15 = 32 characters.
      int maxDriveLength = maxTotalLength / 2;
      int maxNodeLength = maxTotalLength - maxDriveLength;
      if ((first.length() > maxDriveLength) && (second.length() > maxNodeLength)) {
        first = first.substring(0, maxDriveLength);
        second = second.substring(0, maxNodeLength);
      }
      else if (first.length() > maxDriveLength) {
        // Here second already fits its share, so first takes whatever second leaves of the budget.
        first = first.substring(0, maxTotalLength - second.length());
      }
      else if (second.length() > maxDriveLength) {
        // Here first fits its share, so second is cut to fill the rest. When neither part exceeds
        // its half, their sum cannot exceed the budget.
        second = second.substring(0, maxTotalLength - first.length());
      }
    }
    return first + midStr + second;
  }
}
