/*
 * Holds one desktop subscriber's id, display name and user item id, sorts subscribers by display
 * name and treats two as equal when all three fields match. It also works out the control level a
 * subscriber may have on a device. That lookup finds the user through the node table set manager,
 * then checks the user's permissions on the device from strongest to weakest and returns the first
 * level granted. A separately stored control level is read and written through its own getter and
 * setter.
 */
package lorlelin.webTop.device.fastDesktop;

import java.io.Serializable;

import lorlelin.webTop.client.PermissionUtil;
import lorlelin.webTop.client.databaseObject.TableSetManager;
import lorlelin.webTop.client.databaseObject.UserData;
import lorlelin.webTop.client.databaseObject.DeviceData;

public class SubscriberInfo implements Serializable, Comparable
{
	/**
	 * A fixed serial version keeps already serialized instances readable even if the compiler
	 * would compute a different one.
	 */
	static final long serialVersionUID = 7951055215168385395L;
	
   public long desktopSubscriberID;
   public String displayName;
   public long userItemID;
   /**
    * Starts at full control and changes only through setAllowedControlLevel; the device-based
    * overload neither reads nor updates it.
    */
   private int allowedControlLevel = FastDesktopConstants.CONTROL_LEVEL_FULL;

   public SubscriberInfo(long desktopSubscriberID, String displayName, long userItemID)
   {
      this.desktopSubscriberID = desktopSubscriberID;
      this.displayName = displayName;
      this.userItemID = userItemID;
   }

   public long getDesktopSubscriberID()
   {
      return desktopSubscriberID;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public long getUserItemID()
   {
      return userItemID;
   }

   /**
    * Uses String natural ordering, so case matters and a null display name on this object throws
    * NullPointerException; any argument that is not a SubscriberInfo compares as 0.
    */
   public int compareTo(Object o)
   {
      if (!(o instanceof SubscriberInfo))
      {
         return 0;
      }

      SubscriberInfo info = (SubscriberInfo) o;
      return displayName.compareTo(info.displayName);
   }

   public int getAllowedControlLevel()
   {
      return allowedControlLevel;
   }

   public void setAllowedControlLevel(int allowedControlLevel)
   {
      this.allowedControlLevel = allowedControlLevel;
   }

   // The level this subscriber's grant on the device allows
   public int getAllowedControlLevel(DeviceData deviceData)
   {
       // userItemID is narrowed to int for findUser, and the user found is passed with the device
       // to the static helper.
       return getAllowedControlLevel(TableSetManager.getNodeTableSetManager().getUserManager().findUser((int) userItemID), deviceData);
   }

   // Permission ids: 2 and 3 give full control, 4 move, 6 view
   private static int getAllowedControlLevel(UserData userData, DeviceData deviceData)
   {
      boolean controlEnabled = PermissionUtil.getIsPermissionEnabled(userData,
                                                        deviceData,
                                                        2,
                                                        TableSetManager.getNodeTableSetManager());
      // Full control needs either of the first two permissions; the second result is ORed into the
      // first.
      controlEnabled |= PermissionUtil.getIsPermissionEnabled(userData,
                                                        deviceData,
                                                        3,
                                                        TableSetManager.getNodeTableSetManager());

      if (controlEnabled)
      {
         return FastDesktopConstants.CONTROL_LEVEL_FULL;
      }

      boolean movableEnabled = PermissionUtil.getIsPermissionEnabled(userData,
                                                        deviceData,
                                                        4,
                                                        TableSetManager.getNodeTableSetManager());

      // Checks stop at the first level granted, so a user with both move and view permissions gets
      // move.
      if (movableEnabled)
      {
         return FastDesktopConstants.CONTROL_LEVEL_MOVE;
      }

      boolean viewingEnabled = PermissionUtil.getIsPermissionEnabled(userData,
                                                        deviceData,
                                                        6,
                                                        TableSetManager.getNodeTableSetManager());

      if (viewingEnabled)
      {
         return FastDesktopConstants.CONTROL_LEVEL_VIEW;
      }

      // Reached only when none of the four permission checks is enabled.
      return FastDesktopConstants.CONTROL_LEVEL_NONE;
   }

   /**
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Requires the exact class, so a subclass instance is never equal to a plain SubscriberInfo.
      if (getClass() != obj.getClass())
         return false;
      final SubscriberInfo other = (SubscriberInfo) obj;
      // allowedControlLevel is not compared, and a null display name on the other object throws
      // NullPointerException.
      if (other.getDesktopSubscriberID() == desktopSubscriberID
          && other.getDisplayName().equals(displayName)
          && other.getUserItemID() == userItemID)
         return true;
      return false;
   }
}
