package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

import lorlelin.webTop.client.Transaction;

/**************************************************************************/
/*
 * Provides a DatabaseObject class for the Grant class, and extends the
 * capabilities of that class to include database-specific operations.
 */
public class GrantData extends DataInstance {

	/*
	 * Database table data items.
	 */
	protected UserData userData;
	protected DeviceData deviceData;
	protected String attributesXml;
	protected int status;

	/**
	 * Status is a bit set in which a set bit means pending or disabled. Zero is therefore an
	 * accepted, enabled grant.
	 */
	public static final int STATUS_PENDING_ACCEPTANCE = 0x02;
	public static final int STATUS_DISABLED = 0x01;

	public UserData getUserData()
	{
		return userData;
	}

	public DeviceData getDeviceData()
	{
		return deviceData;
	}

	public boolean isAccepted()
	{
		return ((status & STATUS_PENDING_ACCEPTANCE) == 0);
	}

	public boolean isEnabled()
	{
		return ((status & STATUS_DISABLED) == 0);
	}

	public String getAttributesXml()
	{
		return attributesXml;
	}

	public int getStatus()
	{
		return status;
	}

	public Vector getGrantPermissions()
	{
		return tableSetManager.getGrantPermissionManager().find(this);
	}

	public boolean includesPermission(int permissionID)
	{
		// The permission list is fetched fresh from the manager on every call.
		Vector grantPermission = getGrantPermissions();
		for (int i = 0; i < grantPermission.size(); i++) {
			GrantPermissionData grantPermissionData =
				(GrantPermissionData) grantPermission.elementAt(i);
			if (grantPermissionData.permissionID == permissionID)
				return true;
		}

		return false;
	}

	public void setAttributesXml(String newAttributesXml)
	{
		// Create and initialize transaction (table 3, attributes field).
		Transaction transaction = tableSetManager.getClientTransaction();
		transaction.appendUpdate(DatabaseConstants.TABLE_GRANT, this,
			new byte[] { 2 });

		// Put data into transaction.
		transaction.appendDataValue(newAttributesXml);

		// Update local data in client cache.
		this.attributesXml = newAttributesXml;
	}

	private void setStatus(int newStatus)
	{	
		// Create and initialize transaction (table 3, status field).
		Transaction transaction = tableSetManager.getClientTransaction();
		transaction.appendUpdate(DatabaseConstants.TABLE_GRANT, this,
			new byte[] { 3 });

		// Put data into transaction.
		transaction.appendDataValue(newStatus);
		
		// Update local data in client cache.
		this.status = newStatus;
	}

	public void setEnabled(boolean isEnabled)
	{
		boolean isDisabled = (!isEnabled);
		boolean currentDisabled = ((status & STATUS_DISABLED) != 0);
		// After this early return the bit's current state is known, so adding or subtracting the
		// flag flips only that bit. Example: a pending grant (2) being disabled becomes 3, and
		// re-enabling it returns it to 2.
		if (isDisabled == currentDisabled)
			// There is no change.
			return;
		// There is a change.
		int newStatus = (isDisabled ? (status + STATUS_DISABLED) : (status - STATUS_DISABLED));

		// Create and initialize transaction.
		setStatus(newStatus);
	}

	/*
	 * Transactional.
	 */
	public void setAccepted(boolean isAccepted)
	{
		boolean isNotAccepted = (!isAccepted);
		boolean currentNotAccepted = ((status & STATUS_PENDING_ACCEPTANCE) != 0);
		// Same arithmetic as setEnabled: an enabled grant that is disabled (1) and marked pending
		// becomes 3.
		if (isNotAccepted == currentNotAccepted)
			// There is no change.
			return;
		// There is a change.
		int newStatus = (isNotAccepted ? (status + STATUS_PENDING_ACCEPTANCE) : (status - STATUS_PENDING_ACCEPTANCE));

		// Create and initialize transaction.
		setStatus(newStatus);
	}

	/**********************************************************************/
	/*
	 * Deletion.
	 */
	/**********************************************************************/

	/*
	 * Transactional.
	 */
	public void deleteWithNote(String personalizedNote)
	{
		// Create note.
		tableSetManager.getNoteManager().createGrantDeletionNote(this, personalizedNote);

		// Delete the grant.
		delete();
	}

	/**
	 * Deletes with the plain revocation note, which has no personal message.
	 */
	public void deleteWithNote()
	{
		deleteWithNote(null);
	}

	/*
	 * Transactional.
	 */
	public void delete()
	{
		// Create and initialize transaction.
		Transaction transaction = tableSetManager.getClientTransaction();

		// Get the dependency lists.
		Vector grantPermissions = getGrantPermissions();

		/*
		 * Delete dependent items first.
		 */

		// Delete grant permissions.
		GrantPermissionManager grantPermissionManager =
			tableSetManager.getGrantPermissionManager();
		// The grant's permission rows are queued for deletion before the grant's own delete.
		grantPermissionManager.transactionDeleteGrantPermissions(grantPermissions);

		// Delete object itself.
		transaction.appendDelete(DatabaseConstants.TABLE_GRANT, this);

		// Remove entry from local client cache.
		tableSetManager.getGrantManager().instanceVector.removeElement(this);
	}

	/**********************************************************************/
	/*
	 * Equality checking.
	 */
	/**********************************************************************/

	public boolean equals(Object object)
	{
		// If not an instance of this class, then not equal.
		if (!(object instanceof GrantData))
			return false;

		// If the instance IDs are equal, then equal.
		GrantData grantData2 = (GrantData) object;
		// Equality is by instance ID alone, so contains and removeElement match any GrantData with
		// the same ID.
		return (instanceID == grantData2.instanceID);
	}
}
