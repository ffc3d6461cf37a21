package lorlelin.webTop.client.databaseObject;

/**
*  Base class for the data objects that exist in the database.
*/
public class DataInstance
{
  /**
  *  True iff this instance is no longer needed since it 
  *  was not updated by the latest changes.
  */
  protected boolean isOldData = false;

  /**
  *  True iff this DataInstance has been removed from its Manager.
  */
  protected boolean isRemoved = false;

  /**
  *  The item id of the data instance.
  */
  protected int instanceID;

  /**
  *  The TableSetManager that the data instance is part of.
  */
  protected TableSetManager tableSetManager;

  /**
  *  Returns the item ID of the data instance.
  */
  public int getInstanceID()
  { return instanceID; }

  /**
  *  Returns the TableSetManager that the data instance belongs to.
  */
  public TableSetManager getTableSetManager()
  { return tableSetManager; }

  /**
   * These are bit flags, combined with | and tested with &. For example, shared and connected
   * together give 0x3.
   */
  public static final int FLAG_IS_NAS 			= 0x8;
  public static final int FLAG_IS_SHARED			= 0x1;
  public static final int FLAG_IS_CONNECTED   		= 0x2;
  public static final int FLAG_IS_GROUP_NODE  		= 0x100;
}
