package lorlelin.webTop.client.databaseObject.a;

import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;

import java.io.Serializable;
import java.util.Comparator;

public class DeviceItemComparator implements Serializable, Comparator{
  public static final boolean DIRECTION_INCREASING = true;
  public static final boolean DIRECTION_DECREASING = false;
  public static final int SORT_TYPE_NAME = 1;
  public static final int SORT_TYPE_TYPE = 2;
  public static final int SORT_TYPE_PRIORITY = 3;
  public static final int SORT_TYPE_NODE_NAME = 4;
  public static final int SORT_TYPE_OWNERS_FULL_NAME = 5;
  public static final int SORT_TYPE_OWNERS_USERNAME = 6;
  /**
   * Holds +1 for increasing and -1 for decreasing; compare multiplies its result by this, so a -1
   * result becomes 1 when decreasing.
   */
  private int orderFactor = 1;
  private int sortType = 1;

  // Sort priority per device type, indexed by the device type value.
  private static int[] deviceTypePriorities;

  static{
    // The 101 slots cover type values 0 through 100. Any type not set below keeps priority 0 and
    // so sorts ahead of every listed type.
    deviceTypePriorities = new int[101];

    deviceTypePriorities[14] = 1;
    deviceTypePriorities[11] = 2;
    deviceTypePriorities[10] = 10;
    deviceTypePriorities[12] = 20;
    deviceTypePriorities[100] = 30;
  }

  public static int getComparisonPriority(int deviceType){
    // Values outside the table give -1 instead of throwing.
    if(deviceType >= 0 && deviceType < deviceTypePriorities.length) return deviceTypePriorities[deviceType];
    return -1;
  }
  public DeviceItemComparator(int sortType,
                              boolean isIncreasing){
    this.sortType = sortType;
    orderFactor = (isIncreasing == true ? 1 : -1);
  }

  public int compare(Object o1, Object o2) {
    // Any argument that is not a DeviceItem compares as equal to everything.
    if(! (o1 instanceof DeviceItem)) return 0;
    if(! (o2 instanceof DeviceItem)) return 0;
    DeviceItem deviceData1 = (DeviceItem)o1;
    DeviceItem deviceData2 = (DeviceItem)o2;
    int result = 0;
    // An unknown sortType matches no case and leaves result at 0.
    switch(sortType){
      case SORT_TYPE_NAME:
        result = deviceData1.getName().compareToIgnoreCase(deviceData2.getName());
        break;
      case SORT_TYPE_TYPE:
        int type1 = deviceData1.getType();
        int type2 = deviceData2.getType();
        // Indexes the table directly, so a type below 0 or above 100 throws
        // ArrayIndexOutOfBoundsException here, unlike getComparisonPriority.
        int p1 = deviceTypePriorities[type1];
        int p2 = deviceTypePriorities[type2];
        if(p1 < p2) result = -1;
        if(p1 > p2) result = 1;
        break;
      case SORT_TYPE_PRIORITY:
        p1 = deviceData1.getPriorityAttribute();
        p2 = deviceData2.getPriorityAttribute();
        if(p1 < p2) result = -1;
        if(p1 > p2) result = 1;
        break;
      case SORT_TYPE_NODE_NAME:
        result = deviceData1.getNode().getNodeName().compareToIgnoreCase(deviceData2.getNode().getNodeName());
        break;
      case SORT_TYPE_OWNERS_FULL_NAME:
        result = UserItemUtil.getFullName(deviceData1.getNode().getOwner()).compareToIgnoreCase(
            UserItemUtil.getFullName(deviceData2.getNode().getOwner()));
        break;
      case SORT_TYPE_OWNERS_USERNAME:
        result = deviceData1.getNode().getOwner().getUserName()
            . compareToIgnoreCase(deviceData2.getNode().getOwner().getUserName());
        break;
    }
    return result * orderFactor;
  }
}
