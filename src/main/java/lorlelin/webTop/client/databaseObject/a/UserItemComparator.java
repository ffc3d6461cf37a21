package lorlelin.webTop.client.databaseObject.a;

import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.io.Serializable;
import java.util.Comparator;

public class UserItemComparator implements Serializable, Comparator{
  public static final boolean DIRECTION_INCREASING = true;
  public static final boolean DIRECTION_DECREASING = false;
  public static final int SORT_TYPE_FULL_NAME = 1;
  public static final int SORT_TYPE_USERNAME = 2;
  private int orderFactor = 1;
  private int sortType = 1;

  public UserItemComparator(int sortType,
                            boolean isIncreasing){
    this.sortType = sortType;
    orderFactor = (isIncreasing == true ? 1 : -1);
  }
  public int compare(Object o1, Object o2) {
    // When either argument is not a UserItem the result is 0, so a null user item passed in from
    // GrantItemComparator compares as equal to anything.
    if(! (o1 instanceof UserItem)) return 0;
    if(! (o2 instanceof UserItem)) return 0;
    UserItem userData1 = (UserItem)o1;
    UserItem userData2 = (UserItem)o2;
    int result = 0;
    // An unknown sort type matches no case and compares everything as equal.
    switch(sortType){
      case SORT_TYPE_FULL_NAME:
        result = UserItemUtil.getFullName(userData1).compareToIgnoreCase(UserItemUtil.getFullName(userData2));
        break;
      case SORT_TYPE_USERNAME:
        result = userData1.getUserName().compareToIgnoreCase(userData2.getUserName());
        break;
    }
    return result * orderFactor;
  }
}
