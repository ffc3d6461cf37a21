package lorlelin.webTop.client.databaseObject;

import lorlelin.webTop.client.Transaction;
import lorlelin.webTop.parser.SimpleXML;

/**
*  Contains a message that can be displayed to users. The message
*  can have any number of attributes, kept as XML.  Each note may 
*  contain a parent note to which it is related.
*/
public class Note extends DataInstance
{
  /**
   * These codes are stored in noteType. The permission notes are grouped by number: create-related
   * codes in the 100s, update 110, delete 120.
   */
  public static final int NOTE_TYPE_PERMISSION_CREATE_CHOICE = 100;
  public static final int NOTE_TYPE_PERMISSION_CREATE_RESPONSE_ACCEPT = 101;
  public static final int NOTE_TYPE_PERMISSION_CREATE_RESPONSE_DECLINE = 102;
  public static final int NOTE_TYPE_PERMISSION_UPDATE = 110;
  public static final int NOTE_TYPE_PERMISSION_DELETE = 120;
  public static final int NOTE_TYPE_ADVERTISEMENT = 1000;

  /**
   * A larger value means a higher priority.
   */
  public static final int PRIORITY_HIGH = 3000;
  public static final int PRIORITY_MEDIUM = 2000;
  public static final int PRIORITY_LOW = 1000;

  /**
   * Status codes rise from ACTIVE to REMOVED, and STATUS_THRESHOLD lies between them.
   */
  public static final int STATUS_ACTIVE = 1000;
  public static final int STATUS_THRESHOLD = 1500;
  public static final int STATUS_REMOVED = 2000;

  // the user of this note
  protected UserData userData;

  // time stamps
  protected long creationTime;

  // the type of note this is (see the NOTE_TYPE_* constants)
  protected int noteType;

  // priority or importance of the note (see the PRIORITY_* constants)
  protected int priority;

  // body of HTML text to display to the user
  protected String bodyHtml;

  // XML attributes that can potentially be embedded into the note
  protected String attributesXml;

  // status of the note (see the STATUS_* constants)
  protected int status;

  // the parent note, if applicable
  protected Note parent;

  /**
  * Returns the user of this note.
  */
  public UserData getUserData()
  { return userData; }

  /**
  * Returns the date value of the creation time timestamp 
  * in long Java format, which can be inserted into a Date 
  * or Timestamp constructor.
  */
  public long getCreationTime()
  { return creationTime; }

  /**
  * Returns the note type code.
  */
  public int getNoteType()
  { return noteType; }

  /**
  * Returns the priority of the note.
  */
  public int getPriority()
  { return priority; }

  /**
  * Returns the html that makes up the note's body.
  */
  public String getBodyHtml()
  { return bodyHtml; }

  /**
  * The xml that specifies any attributes for the note, such as
  * the device id.
  */
  public String getAttributesXml()
  { return attributesXml; }

  /**
  * Returns the note's status.
  */
  public int getStatus()
  { return status; }

  /**
  * Returns the parent note to which this note is related or null if none.
  */
  public Note getParent() 
  { return parent; }

  /**
  * Sets the attributesXml field of this note to the specified value and
  * records the change in the client transaction.
  */
  public void setAttributesXml(String newAttributesXml)
  {
    // retrieves the ClientTransaction
    Transaction transaction = tableSetManager.getClientTransaction();

    // appends an UPDATE command to note with the attributesXml field (field 5)
    transaction.appendUpdate(DatabaseConstants.TABLE_NOTE, this,
                             new byte[]{5});

    // insert the new values into the 
    // transactionData that will be sent to the server
    transaction.appendDataValue(newAttributesXml);

    // updates the client cache
    attributesXml = newAttributesXml;
  }

  /**
  * Sets the status field of this note to the specified value and
  * records the change in the client transaction.
  */
  public void setStatus(int newStatus)
  {
    // retrieves the ClientTransaction
    Transaction transaction = tableSetManager.getClientTransaction();

    // appends an UPDATE command to note with the status field (field 6)
    transaction.appendUpdate(DatabaseConstants.TABLE_NOTE, this,
                             new byte[]{6});

    // insert the new values into the 
    // transactionData that will be sent to the server
    transaction.appendDataValue(newStatus);

    // updates the client cache
    status = newStatus;
  }

  /**
  * Deletes this note on the server through the client transaction
  * and removes it from the local client cache.
  */
  public void delete()
  {
    // retrieves the ClientTransaction
    Transaction transaction = tableSetManager.getClientTransaction();

    // appends a DELETE command to note 
    transaction.appendDelete(DatabaseConstants.TABLE_NOTE, this);

    // remove this from the instanceVector of this client cache on the client side
    tableSetManager.getNoteManager().instanceVector.removeElement(this);
  }

  /**
  *  Retrieves the deviceData associated with this note by searching the 
  *  attributesXml attribute.  The 'deviceID' XML parameter should
  *  contain this device's item ID.
  */
  public DeviceData getAssociatedDeviceData()
  {
    // retrieve the deviceID that is associated with this note's attributes
    int deviceItemID = SimpleXML.getInt(attributesXml, "deviceID", null);

    // if the item ID is invalid, then return null
    if (deviceItemID == -1)
      return null;

    // use the DeviceManager to retrieve the device with this item ID
    return tableSetManager.getDeviceManager().findDevice(deviceItemID);
  }

  /**
  *  Retrieves the grantData of the root user for the device whose 
  *  deviceID is given in this note's attributesXml field.
  */
  public GrantData getAssociatedGrantData()
  {
    // retrieve the device that is associated with this
    // note's attributes
    DeviceData deviceData = getAssociatedDeviceData();

    // if the device is null, then return null
    if (deviceData == null)
      return null;

    // retrieves the root user using the user manager
    UserData userData = tableSetManager.getUserManager().
                                            findUser(TableSetManager.getRootUserItemID());
    // Null comes back if any link is missing: no deviceID attribute (-1), the device not cached,
    // or the root user not cached. This check keeps a null user out of the grant search.
    if (userData == null)
      return null;
 
    // find the appropriate grantData instance that 
    // has this user and device
    return tableSetManager.getGrantManager().find(userData, deviceData);
  }
}
