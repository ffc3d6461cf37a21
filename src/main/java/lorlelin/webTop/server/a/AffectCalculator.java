package lorlelin.webTop.server.a;

import java.sql.Connection;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.b.IntVector;

/**
 * Summary of class: AffectCalculator represents an object that will take a list of modified items and will return the
 * IDs of the affected users and nodes.
 * 
*/
public class AffectCalculator {
  /**
   * Fields containing the IDs of the directly modified items.
   **/
  int[] directlyModifiedNotes;
  /**
   * A null array means nothing of that kind was modified, and calculateAffects then runs no query
   * for it.
   */
  int[] directlyModifiedUsers;
  int[] directlyModifiedNodes;
  int[] directlyModifiedDevices;
  int[] directlyModifiedGrants;
  int[] directlyModifiedGrantPermissions;

  /**
   * Fields containing the IDs of the affected items
   **/
  private int[] affectedUsers;
  private int[] affectedNodes;

  /**
   * Returns the affected node item IDs as a primitive array
   * @return int[]
   **/
  public int[] getAffectedNodeIDs() {
    // This is null until calculateAffects has run. The field itself is returned, not a copy, so a
    // caller's changes show up here.
    return affectedNodes;
  }

  /**
   * Returns the affected user item IDs as a primitive array
   * @return int[]
   **/
  public int[] getAffectedUserItemIDs() {
    return affectedUsers;
  }

  /**
   * Sets the directly modified items from an array of b vectors. 
   * Note: It is assumed that the array is formatted appropriately. 
   * @param modifiedIDs b vectors with the ints to set as modified items<BR>
   * [0] : DeviceIDs <BR>
   * [1] : NodeIDs <BR>
   * [2] : UserItemIDs <BR>
   * [3] : GrantIDs <BR>
   * [4] : GrantPermissionIDs <BR>
   * [5] : NoteIDs <BR>
   **/
  public void setDirectlyModifiedIDs(IntVector[] modifiedIDs) {

    // The array needs at least six elements in the order listed above. A shorter one throws
    // ArrayIndexOutOfBoundsException, possibly after some fields are already assigned.
    directlyModifiedGrantPermissions = modifiedIDs[4].getArray();

    directlyModifiedGrants = modifiedIDs[3].getArray();

    directlyModifiedUsers = modifiedIDs[2].getArray();

    directlyModifiedNodes = modifiedIDs[1].getArray();

    directlyModifiedDevices = modifiedIDs[0].getArray();

    directlyModifiedNotes = modifiedIDs[5].getArray();
  }

  /**
   * Sets the directly modified items from primitive integer arrays
   **/
  public void setDirectlyModifiedIDs(int[] noteIDs,
                                     int[] userItemIDs,
                                     int[] nodeIDs,
                                     int[] deviceIDs,
                                     int[] grantIDs,
                                     int[] grantPermissionIDs) {
    // The parameter order here differs from the index order of the array overload. Null arrays are
    // accepted and mean nothing of that kind changed.
    directlyModifiedNotes = noteIDs;
    directlyModifiedUsers = userItemIDs;
    directlyModifiedNodes = nodeIDs;
    directlyModifiedDevices = deviceIDs;
    directlyModifiedGrants = grantIDs;
    directlyModifiedGrantPermissions = grantPermissionIDs;
  }

  public void setDirectlyModifiedIDs(IntVector noteIDs,
                                     IntVector userItemIDs,
                                     IntVector nodeIDs,
                                     IntVector deviceIDs,
                                     IntVector grantIDs,
                                     IntVector grantPermissionIDs) {
    // Every argument must be non-null, since getArray is called on each. A null one throws
    // NullPointerException after the earlier fields are set.
    directlyModifiedNotes = noteIDs.getArray();
    directlyModifiedUsers = userItemIDs.getArray();
    directlyModifiedNodes = nodeIDs.getArray();
    directlyModifiedDevices = deviceIDs.getArray();
    directlyModifiedGrants = grantIDs.getArray();
    directlyModifiedGrantPermissions = grantPermissionIDs.getArray();
  }

  /**
   * Attempts to add the affected items to the transaction processor.
   **/
  public void addAffectsToTransactionProcessor() {
    // This reads the results of calculateAffects, so that must run first. Both additions use one
    // connection and are committed together.
    TransactionProcessor tp = TransactionProcessor.getTransactionProcessor();

    Connection con = null;

    try {
      con = ConnectionPools.getConnection();
      tp.addUserIDsNeedingUpdates(getAffectedUserItemIDs(), con);
      tp.addNodeIDsNeedingUpdates(getAffectedNodeIDs(), con);
      con.commit();
      ConnectionPools.closeConnection(con);
    } catch (Exception e) {
      // The failure is printed and swallowed, so the caller gets no sign that the affects were not
      // recorded.
      e.printStackTrace();
      ConnectionPools.closeConnectionAndCatchExceptions(con);
    }
  }

  /**
   * Calculates the affects resulting from the directly modified items.
   **/
  public void calculateAffects(Connection con) {
    /* Start with modified grantPermissions, trace changes to grants, devices and nodes */
    //use grantPermission to retrieve grantItems from modified grantPermissionIDs

    int[] affectedGrants = null;

    // Each stage feeds the next: permissions to grants, grants to devices, devices to nodes. For
    // example, if permission 7 belongs to grant 3 on device 12 at node 4, then node 4 is affected.
    if (directlyModifiedGrantPermissions != null) {
      affectedGrants = PreparedStatements.getIntArray(
          "select grantItemID from GrantPermission where grantPermissionID in (" +
          IntVector.getCSV(directlyModifiedGrantPermissions) +
          ")", con);
    }

    affectedGrants = IntVector.addArray(affectedGrants, directlyModifiedGrants);
    int[] affectedDevices = null;

    if (affectedGrants != null) {
      affectedDevices = PreparedStatements.getIntArray(
          "select deviceItemID from GrantItem where GrantItemID in (" +
          IntVector.getCSV(affectedGrants) + ")", con);
    }

    affectedDevices = IntVector.addArray(affectedDevices, directlyModifiedDevices);
    
    if (affectedDevices != null) {
      affectedNodes = PreparedStatements.getIntArray(
          "select nodeID from DeviceItem where DeviceItemID in (" +
          IntVector.getCSV(affectedDevices) + ")", con);
    }

    affectedNodes = IntVector.addArray(affectedNodes, directlyModifiedNodes);

    // Now for affected users from modified grantItems 

    int[] affectedGrants2 = null;

    // In the second pass, for users, the grants held by modified users are added to the grants
    // found above. This way users behind changed permissions and grants are traced as well.
    if (directlyModifiedUsers != null) {
      affectedGrants2 = PreparedStatements.getIntArray(
          "select grantItemID from GrantItem where userItemID in (" +
          IntVector.getCSV(directlyModifiedUsers) + ")", con);
    }

    affectedGrants = IntVector.addArray(affectedGrants, affectedGrants2);

    int[] affectedDevices2 = null;

    if (affectedGrants != null) {
      affectedDevices2 = PreparedStatements.getIntArray(
          "select deviceItemID from GrantItem where grantItemID in (" +
          IntVector.getCSV(affectedGrants) + ")", con);
    }
    // This is rebuilt from directlyModifiedDevices rather than the first-pass affectedDevices.
    // affectedDevices2 already covers every grant the first pass used, plus those of modified
    // users.
    affectedDevices =IntVector.addArray(directlyModifiedDevices, affectedDevices2 );
    
    affectedDevices2 = null;

    // Devices at a modified node count as affected, so users with grants on those devices are
    // reached.
    if (directlyModifiedNodes != null) {
      affectedDevices2 = PreparedStatements.getIntArray(
          "select deviceItemID from DeviceItem where nodeID in (" + 
          IntVector.getCSV(directlyModifiedNodes) + ")", con);
    }

    affectedDevices = IntVector.addArray(affectedDevices, affectedDevices2);
    
    affectedGrants = null;
    
    // Widening to every grant on an affected device makes all users sharing that device affected,
    // not only the holder of the changed grant.
    if (affectedDevices != null) {
      affectedGrants = PreparedStatements.getIntArray(
          "select grantItemID from GrantItem where deviceItemID in (" +
          IntVector.getCSV(affectedDevices) + ")", con);
    }

    affectedGrants = IntVector.addArray(affectedGrants, directlyModifiedGrants);
    
    if (affectedGrants != null) {
      affectedUsers = PreparedStatements.getIntArray(
             "select userItemID from GrantItem where grantItemID in (" +
             IntVector.getCSV(affectedGrants) + ")", con);
    }

    affectedUsers = IntVector.addArray(affectedUsers, directlyModifiedUsers);

    /* Get directly affected users from changed notes */
    if (directlyModifiedNotes != null) {
      // Notes map straight to their user and are not traced through grants or devices.
      int[] modifiedUsers2 = PreparedStatements.getIntArray(
          "select userItemID from Note where noteID in (" +
          IntVector.getCSV(directlyModifiedNotes) + ")", con);
      affectedUsers = IntVector.addArray(affectedUsers, modifiedUsers2);
    }
  }
}
