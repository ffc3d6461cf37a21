package lorlelin.webTop.client.databaseObject;

import lorlelin.webTop.client.Transaction;

/**************************************************************************/
/*
 * Provides a DatabaseObject class for the GrantPermission class, and extends the
 * capabilities of that class to include database-specific operations.
 */
public class GrantPermissionData extends DataInstance {

	/*
	 * Database table data items.
	 */
	protected GrantData grantData;
	/**
	 * GrantData.includesPermission compares this value directly.
	 */
	protected int permissionID;

	public GrantData getGrantData()
	{
		return grantData;
	}

	public int getPermissionID()
	{
		return permissionID;
	}

	/**********************************************************************/
	/*
	 * Deletion.
	 */
	/**********************************************************************/

	/*
	 * Transactional.
	 */
	public void delete()
	{
		// Create and initialize transaction.
		Transaction transaction = tableSetManager.getClientTransaction();

		// Delete object itself (table 4).
		transaction.appendDelete(DatabaseConstants.TABLE_GRANT_PERMISSION, this);

		// Remove entry from local client cache.
		tableSetManager.getGrantPermissionManager().instanceVector.removeElement(this);
	}

	/**********************************************************************/
	/*
	 * Equality checking.
	 */
	/**********************************************************************/

	public boolean equals(Object object)
	{
		// If not an instance of this class, then not equal.
		if (!(object instanceof GrantPermissionData))
			return false;

		// If the instance IDs are equal, then equal.
		GrantPermissionData grantPermissionData2 = (GrantPermissionData) object;
		// ID-only equality lets removeElement in delete drop the cached entry that has this ID.
		return (instanceID == grantPermissionData2.instanceID);
	}
}
