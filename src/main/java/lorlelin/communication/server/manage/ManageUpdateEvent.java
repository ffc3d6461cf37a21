/*
 * Pairs an integer type code with an arbitrary payload object. The constants run from 1 to 11 and
 * name the kinds of update. Nothing here checks that the payload suits the type, so the receiver
 * must cast it according to updateEventType.
 */
package lorlelin.communication.server.manage;

public class ManageUpdateEvent {

  public static final int CS_CUMULATIVE_INFO_UPDATE = 1;
  public static final int CS_CAN_INFO_UPDATE = 2;
  public static final int CAN_DETAILS_UPDATE = 3;
  public static final int DEBUG_MESSAGE = 4;

  public static final int CS_LIST_UPDATE = 5;

  public static final int USER_ITEM_UPDATE = 6;

  public static final int MONITORED_CAN_UPDATE = 7;

  public static final int INCONSISTENT_CANS_UPDATE = 8;

  public static final int SERVER_INCONSISTENT_UPDATE = 9;
  public static final int CLEAR_SERVER_INCONSISTENT = 10;

  public static final int DETAILED_CANS_INFO_UPDATE = 11;

  /**
   * Defaults to 0, which matches none of the constants until setUpdateEventType is called.
   */
  private int updateEventType;
  private Object updateObject;

  public int getUpdateEventType() {
    return updateEventType;
  }

  public Object getUpdateObject() {
    return updateObject;
  }

  public void setUpdateEventType(int _updateEventType) {
    this.updateEventType = _updateEventType;
  }

  public void setUpdateObject(Object _updateObject) {
    this.updateObject = _updateObject;
  }
}
