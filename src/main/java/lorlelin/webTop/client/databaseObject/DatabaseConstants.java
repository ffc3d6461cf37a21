package lorlelin.webTop.client.databaseObject;

/**
*  Contains constants used with the ClientTransaction to 
*  indicate the table and change type that is affected by 
*  the change.
*/
public class DatabaseConstants
{
  /**
   * Table codes passed to the ClientTransaction append methods to name the affected table.
   */
  public static final int TABLE_DEVICE = 0;           
  public static final int TABLE_NODE = 1;           
  public static final int TABLE_USER = 2;             
  public static final int TABLE_GRANT = 3;             
  public static final int TABLE_GRANT_PERMISSION = 4;  
  public static final int TABLE_NOTE = 5;

  // constants that indicate the type of change made
  // to the database during the transaction
  public static final int CHANGE_TYPE_INSERT = 0;
  /**
   * Change-type codes. CHANGE_TYPE_CHANGE_ID is negative, which keeps it apart from the 0 to 2
   * range.
   */
  public static final int CHANGE_TYPE_DELETE = 1;
  public static final int CHANGE_TYPE_UPDATE = 2;
  public static final int CHANGE_TYPE_CHANGE_ID = -1;
}
