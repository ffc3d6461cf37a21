package lorlelin.webTop.client.databaseObject.a;

import com.priritia.communication.server.database.hibernate.GrantItem;

import java.io.Serializable;
import java.util.Comparator;

public class GrantItemComparator implements Serializable, Comparator{
  public static final boolean DIRECTION_INCREASING = true;
  public static final boolean DIRECTION_DECREASING = false;
  public static final int SORT_TYPE_DEVICE_NAME = 1;
  public static final int SORT_TYPE_USER_FULL_NAME = 2;
  public static final int SORT_TYPE_DEVICE_TYPE = 3;
  public static final int SORT_TYPE_DEVICE_PRIORITY = 4;
  public static final int SORT_TYPE_NODE_NAME = 5;
  private int orderFactor;
  private int sortType;

  private Comparator comparator;

  public GrantItemComparator(int sortType,
                                boolean isIncreasing){
    this.sortType = sortType;
    // The direction is passed into the delegate, which applies it itself; compare returns the
    // delegate's result unchanged.
    orderFactor = (isIncreasing == true ? 1 : -1);
    switch(sortType){
      case SORT_TYPE_DEVICE_NAME:
        comparator = new DeviceItemComparator(DeviceItemComparator.SORT_TYPE_NAME, isIncreasing);
        break;
      case SORT_TYPE_USER_FULL_NAME:
        comparator = new UserItemComparator(UserItemComparator.SORT_TYPE_FULL_NAME, isIncreasing);
        break;
      case SORT_TYPE_DEVICE_TYPE:
        comparator = new DeviceItemComparator(DeviceItemComparator.SORT_TYPE_TYPE, isIncreasing);
        break;
      case SORT_TYPE_DEVICE_PRIORITY:
        comparator = new DeviceItemComparator(DeviceItemComparator.SORT_TYPE_PRIORITY, isIncreasing);
        break;
      case SORT_TYPE_NODE_NAME:
        comparator = new DeviceItemComparator(DeviceItemComparator.SORT_TYPE_NODE_NAME, isIncreasing);
        break;
      // An unrecognized sort type leaves no delegate; compare then takes its default branch and
      // never touches the null field.
      default:
        comparator = null;
        break;
    }
  }
  public int compare(Object o1, Object o2) {
    // Casts without checking, so both arguments must be GrantItem instances or a
    // ClassCastException is thrown. A null device or user item reaches the delegate, whose
    // instanceof test makes it compare as equal.
    GrantItem g1 = (GrantItem)o1;
    GrantItem g2 = (GrantItem)o2;
    int returnValue = 0;
    switch(sortType){
      case SORT_TYPE_DEVICE_NAME:
      case SORT_TYPE_DEVICE_TYPE:
      case SORT_TYPE_DEVICE_PRIORITY:
      case SORT_TYPE_NODE_NAME:
        returnValue = comparator.compare(g1.getDeviceItem(), g2.getDeviceItem());
        break;
      case SORT_TYPE_USER_FULL_NAME:
        returnValue = comparator.compare(g1.getUserItem(), g2.getUserItem());
        break;
      default:
        break;
    }
    return(returnValue);
  }
}
