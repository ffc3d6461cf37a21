/*
 * Tracks the progress of one transfer between a user and either a device or a file path, so that
 * status listeners and views can poll it. Every constructor chains to the four-argument one, which
 * stamps the start time and seeds the idle clock. Progress fields are volatile and their accessors
 * synchronized, so a worker thread can write byte counts and completion while another thread reads
 * the percent done, idle time and done time.
 */
package lorlelin.webTop.device.disksharing.util.transferStatus;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class DeviceTransfer
{
	/**
	 * The sign gives the direction: negative toward the user, positive toward the device.
	 */
	public static final short DIRECTION_TO_USER = -1;
	public static final short DIRECTION_TO_DEVICE = 1;

	private UserItem userItem;
	private String path;
	private short direction;
	private int deviceType;
	private String deviceName;
	private boolean owner;	// true when the device's node is owned by the root user

	private volatile long bytesTransferred = 0;
	private volatile long lastTransferTime;
	private volatile long totalSize = 0;
	/**
	 * Both stay -1 until stamped; every constructor sets startTime, so only doneTime is ever seen
	 * as -1, until setDone is called.
	 */
	private volatile long startTime = -1;
	private volatile long doneTime = -1;
	private volatile boolean isDone = false;

	// Transfer of a file path; uses device type 11
	public DeviceTransfer(UserItem userItem, short direction, String path, long totalSize)
	{
		this(userItem, 11, path, direction);
		// The chained constructor also stored the path as the device name, so getName and getPath
		// both return it; the other constructors leave path null.
		this.path = path;
      this.totalSize = totalSize;
      this.lastTransferTime = System.currentTimeMillis();
	}

	public DeviceTransfer(UserItem userItem, DeviceItem deviceItem, short direction)
	{
		this(userItem, deviceItem.getType().intValue(), getDeviceItemDisplayName(userItem,deviceItem), direction);
		// Needs the device's node and that node's owner to be non-null, since both are
		// dereferenced here.
		owner = deviceItem.getNode().getOwner().equals(AuthorizationUtil.getRootUser());
	}

	public DeviceTransfer(UserItem userItem, int deviceType, String deviceName, short direction)
	{
		this.userItem = userItem;
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.direction = direction;
      this.startTime = System.currentTimeMillis();
      this.lastTransferTime = this.startTime;
	}

	public int getDeviceType()
	{
		return deviceType;
	}

	public UserItem getUserItem()
	{
		return userItem;
	}

	public short getDirection()
	{
		return direction;
	}

	public boolean isOwner()
	{
		return owner;
	}

	public synchronized boolean isDone()
	{
		return isDone;
	}

	public synchronized void setDone(boolean done)
	{
		this.isDone = done;
		// The done time is stamped on every call, including setDone(false).
		this.doneTime = System.currentTimeMillis();
	}

   public long getStartTime()
   {
      return startTime;
   }

   public long getDoneTime()
   {
      return doneTime;
   }

   public synchronized void setBytesTransferred(long bytesTransferred)
   {
      this.bytesTransferred = bytesTransferred;
      // Each progress report resets the idle clock that getIdlePeriod reads.
      this.lastTransferTime = System.currentTimeMillis();
   }

	public synchronized double getPercentTransferred()
	{
		long t = getTotalSize();
		// For example 250 of 1000 bytes gives 25.0; an unknown or non-positive total gives 0
		// instead of dividing by zero.
		return t <= 0 ? 0 : (getBytesTransferred() * 100.0) / t;
	}

   // Returns the number of milliseconds since the last transfer of data.
   public synchronized int getIdlePeriod()
   {
      // The long difference is cast to int, which holds gaps up to Integer.MAX_VALUE milliseconds,
      // about 24.8 days.
      return (int) (System.currentTimeMillis() - lastTransferTime);
   }

   public synchronized void setTotalSize(long totalSize)
   {
      this.totalSize = totalSize;
   }

   public synchronized long getBytesTransferred()
   {
      return bytesTransferred;
   }

	public synchronized long getTotalSize()
	{
		return totalSize;
	}

	public String getPath()
	{
		return path;
	}

	public String getUserItemDisplayName()
	{
		if (userItem == null)
			return "???";
		return UserItemUtil.getFullName(userItem);
	}

	public String getName()
	{
		return deviceName;
	}

   /*
    * Gets a user-friendly name for a DeviceItem.
    */
   public static String getDeviceItemDisplayName(UserItem item, DeviceItem device)
   {
      // 1. Get the node name
      NodeItem node = device.getNode();

      // 2. Build the entire string:  [UserItem] on [NodeItem]

      if (item == null && node == null)
      {
         // There are four outcomes: empty when both user and node are null, the node name alone,
         // the user's full name alone, or, with both present, the file-transfer-on template with
         // its PERSON and COMPUTER tokens replaced.
         return "";
      }
      else if (item == null)
      {
         return node.getNodeName();
      }
      else if (node == null)
      {
         return UserItemUtil.getFullName(item);
      }
      else
         return UIStrings.getStringWithTokenReplace(UIStrings.STRING_FILE_TRANSFER_ON,
                                              "PERSON",
                                              UserItemUtil.getFullName(item),
                                              "COMPUTER",
                                              node.getNodeName());
   }
}
