package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.webTop.client.Transaction;

/**
*  Keeps track of GrantPermissionData instances, the permissions that 
*  have been granted to users.
*/
public class GrantPermissionManager extends InstanceManager
{
  /**
   * The cast holds because getNewInstance only ever creates GrantPermissionData.
   */
  public GrantPermissionData findGrantPermission(int instanceID) 
  { return (GrantPermissionData)find(instanceID); }

  public GrantPermissionData findOrCreateGrantPermission(int instanceID)
  { return (GrantPermissionData)findOrCreate(instanceID, tableSetManager); }

  /**
  *  Creates a GrantPermissionData instance on the server and records
  *  the action in the client cache.
  */
  public GrantPermissionData transactionCreateGrantPermission(
                                        GrantData grantData, int permissionCode)
  {
    // retrieve the client transaction
    Transaction transaction = tableSetManager.getClientTransaction();

    // create a temporary item ID to use while the transaction is in
    // progress
    int grantPermissionID = TableSetManager.getTemporaryID();

    // append the appropriate table and change type for inserting a GrantPermissionData entry
    transaction.appendInsert(DatabaseConstants.TABLE_GRANT_PERMISSION, grantPermissionID);

    // append the data values of the new grant permission
    transaction.appendDataValue(grantData);
    // The values follow the insert header in column order: grant, then permission code. This is
    // the same order as the arrays read in processChanges.
    transaction.appendDataValue(permissionCode);

    // create the new GrantPermissionData instance in this manager
    GrantPermissionData grantPermissionData = findOrCreateGrantPermission(grantPermissionID);
    // The cache is updated at once under the temporary id, before the server has applied the
    // transaction.
    grantPermissionData.grantData = grantData;
    grantPermissionData.permissionID = permissionCode;

    return grantPermissionData;
  }

  /**
  *  Deletes the specified grantPermission instances, both on the
  *  server and in the client cache.
  */
  public void transactionDeleteGrantPermissions(Vector grantPermissionDataVector)
  {
    // for each data instance specified...
    for (int i = 0; i < grantPermissionDataVector.size(); i++)
    {
      // get a single grant permission
      GrantPermissionData grantPermissionData 
                                  = (GrantPermissionData)grantPermissionDataVector.elementAt(i);

      // delete the grantPermission instance on the server and the client
      grantPermissionData.delete();
    }
  }

  /**
  * Searches this managed collection for any grantPermissions with the specified grant data instance.
  * Returns an empty vector if none are found.
  *
  * @param grantData     The grant data instance to match.
  */
  public Vector find(GrantData grantData)
  {
    // creates a new vector to store all matching GrantPermissionData instances
    Vector result = new Vector(10, 10);

    // for each grant permission in this collection
    for (int i = 0; i < instanceVector.size(); i++)
    {
      // retrieves the current grant permission in this for-loop iteration
      GrantPermissionData grantPermissionData 
                                = (GrantPermissionData)instanceVector.elementAt(i);

      // if this current grantPermission is associated with the 
      // specified grantData, then add it to the results
      if (grantPermissionData.getGrantData() == grantData)
      {
        // Matching uses reference identity (==), not equals, so only the cached GrantData object
        // itself matches.
        result.add(grantPermissionData);
      }
    }
    
    return result;
  }

  /**
  * Searches this managed collection for a grantPermission matching the 
  * specified user, device, and permission code.
  *
  * @param userData        owner of the GrantData instance that is associated with the 
  *                        permission you're trying to find
  * @param deviceData      particular device that the GrantData instance was created for
  * @param permissionCode  integer code that indicates the permission that was granted 
  *                        to the device
  *
  * @return the matching GrantPermissionData instance or null if none is found
  */
  public GrantPermissionData find(UserData userData, DeviceData deviceData,
                                  int permissionCode)
  {
    // for each grantPermission in this manager...
    for (int i = 0; i < instanceVector.size(); i++)
    {
      // get this grantPermissionData instance
      GrantPermissionData grantPermissionData = (GrantPermissionData)instanceVector.elementAt(i);

      // get the grantData associated with this grantPermissionData
      GrantData grantData = grantPermissionData.getGrantData();

      // if the userData, deviceData, and permissionCode match what was specified by the parameters...
      if (grantData.getUserData().equals(userData)
       && grantData.getDeviceData().equals(deviceData)
       && (grantPermissionData.permissionID == permissionCode))
      {
        // Unlike the other find overloads, user and device are compared with equals. The first
        // match in vector order is returned.
        return grantPermissionData;
      }
    }

    return null;
  }

  /**
  * Searches this managed collection for a grantPermission matching the 
  * specified grantData instance and permission code.
  *
  * @param grantData       used for the grantData field of the grantPermission instances
  * @param permissionCode  integer code that indicates the permission that was granted 
  *                        to the device
  *
  * @return the matching GrantPermissionData instance or null if none is found
  */
  public GrantPermissionData find(GrantData grantData, int permissionCode)
  {
    // for each grantPermission in this collection...
    for (int i = 0; i < instanceVector.size(); i++)
    {
      // store this current iteration's grantPermission
      GrantPermissionData grantPermissionData = (GrantPermissionData)instanceVector.elementAt(i);

      // if the grantData and permission code match the parameters and 
      // this instance's fields...
      if ((grantPermissionData.getGrantData() == grantData)
       && (grantPermissionData.getPermissionID() == permissionCode))
      {
        // Grant is matched by reference identity. The first match in vector order wins.
        return grantPermissionData;
      }
    }

    // no matches, return null
    return null;
  }

  /**
  *  Retrieves the list of data changes that were received from
  *  the server and applies them to this GrantPermissionManager.
  *
  *  @param message      message that was received from the server
  *  @param startIndex   index in the parameter array at which to begin processing
  *
  *  @return the index in the parameter array that was reached after processing; 
  *          this index is where additional processing should begin (such as the 
  *          next part of the message to process)
  */
  public int processChanges(
                  Message message, int startIndex)
  {
    // Section layout: a boolean flag, then three int arrays (instance ids, grant ids, permission
    // codes). With startIndex 4 the method returns 8 when the flag is true, or 5 when it is false.
    int currentIndex = startIndex;

    // get the boolean flag that indicates whether or not the rest of the parameters 
    // in this message concern the GrantPermissionManager data instances
    boolean isChanged = message.getParameterBoolean(currentIndex++);
    if (!isChanged)
    {
      return currentIndex;
    }

    // get the three parameters (column value arrays) from the message
    int[] instanceIDs = message.getParameterIntArray(currentIndex++);
    // The grant and permission arrays must be at least as long as instanceIDs, or the loop throws
    // ArrayIndexOutOfBoundsException.
    int[] grantIDs = message.getParameterIntArray(currentIndex++);
    int[] permissionIDs = message.getParameterIntArray(currentIndex++);

    // store the number of elements
    int size = instanceIDs.length;

    // update each instance id's entry
    for (int i = 0; i < size; i++)
    {
      // get the current instance that we're going to process
      int instanceID = instanceIDs[i];
      // A grant id not yet cached still gets a GrantData created for it, so the reference is never
      // null here.
      int grantID = grantIDs[i];
      int permissionID = permissionIDs[i];

      // get the DataInstance of the corresponding table
      GrantPermissionData instance = findOrCreateGrantPermission(instanceID);
      // Clearing the flag keeps this row from being dropped by removeAllOldInstances.
      instance.isOldData = false;

      // update the local cache by finding (or creating) the 
      // GrantData instance referenced by this instance
      instance.grantData = tableSetManager.getGrantManager().
                                                    findOrCreateGrant(grantID);

      // update the local cache based on this change by MODIFYING
      // the DataInstance
      instance.permissionID = permissionID;
    }

    return currentIndex;
  }

  /**
  * Creates a new instance of GrantPermissionData.
  */
  public DataInstance getNewInstance()
  { return new GrantPermissionData(); }

  /**
  * Displays a report on the data managed by this instance manager.
  * This is used mostly for debugging.
  */
  public void displayDataReport()
  {
    // number of dataInstances in this managed collection
    int size = instanceVector.size();

    // labels of the columns in the table this method will display
    String[] columnTitles = {"ID", "GrantID", "PermissionCode"};

    // one row of cells per instance, one cell per column
    String[][] cells = new String[size][columnTitles.length];

    // for each dataInstance...
    for (int i = 0; i < size; i++)
    {
      // get the current instance
      GrantPermissionData instance = (GrantPermissionData)instanceVector.elementAt(i);

      // insert instance's fields into cells string array
      cells[i][0] = getFormattedReference(instance);
      // A null grant prints as "ERROR: NULL" through getFormattedReference.
      cells[i][1] = getFormattedReference(instance.getGrantData());
      cells[i][2] = ""+instance.getPermissionID();
    }

    // display this table
    displayAlignedData("GRANT PERMISSION DATA", columnTitles, cells);
  }

  /**
  *  Returns true iff a GrantPermissionData instance exists with the specified 
  *  user, device, and permissionID.
  *
  *  @param userData         find a permission that is associated with this user
  *  @param deviceData       find a permission that is associated with this device
  *  @param permissionCode   find this particular type of permission 
  *                          (not a bitwise field -- just one permission)
  */
  public static boolean doesUserHaveThisPermission(
                       UserData userData, DeviceData deviceData, int permissionCode)
  {
    // retrieve the grantPermissionManager
    TableSetManager tableSetManager = userData.getTableSetManager();
    // The lookup uses the user's own TableSetManager, so userData must not be null.
    GrantPermissionManager gpm = tableSetManager.getGrantPermissionManager();

    // search for a specific grant permission instance
    GrantPermissionData grantPermissionData 
                          = gpm.find(userData, deviceData, permissionCode);

    // if the grant permission instance is not null, then the 
    // user has the specified permission for that particular device
    if (grantPermissionData == null)
      return false;
    else
      return true;
  }
}
