package lorlelin.service.device.translator;

import java.util.Vector;

import lorlelin.service.device.DeviceProperty;

/**
 * This class is used to manage the Translator device properties and their status.
 *
 */

public class PropertyBuffer
{
	// device connection initiated
	private boolean isInitiated = false;
	// properties waiting for commit
	private DeviceProperty[] preparedManagedProperties = null;
	// committed properties
	private Vector managedProperties = new Vector(8, 8);
	private Vector deviceProperties = new Vector(8, 8);
	

	public synchronized boolean getIsInitiated()
	{
		return isInitiated;
	}
	
	/**
	 * Initiate the prepare update process
	 * 
	 * @param updatedProperties
	 * @throws Exception
	 */
	public synchronized void preparePropertyUpdate(DeviceProperty[] updatedProperties) throws Exception
	{
		// Keeps the caller's array reference. A second prepare replaces the first rather than
		// merging with it.
		preparedManagedProperties = updatedProperties;
	}
	
	
	/**
	 * commit update
	 * 
	 * @throws Exception
	 */
	public synchronized void commitPropertyUpdate() throws Exception
	{
		// The prepared set is not cleared here, so a second commit applies it again.
		if (preparedManagedProperties != null)
		{
			// approve the updates 
			int index = -1;
			for (int i = 0; i < preparedManagedProperties.length; i++)
			{
				// Properties match on associated service ID plus name, ignoring case. A later
				// duplicate in the same batch overwrites the earlier one.
				index = searchPropertyIndex(managedProperties, preparedManagedProperties[i]);
				
				if (index == -1) // insert new element
				{
					managedProperties.addElement(preparedManagedProperties[i]);
				}
				else // update existing element
				{
					managedProperties.setElementAt(preparedManagedProperties[i], index);
				}
			}
		}

		// Set even when nothing was prepared. getPropertiesForDeviceUpdate throws until the first
		// commit.
		isInitiated = true;
	}

	
	/**
	 * cancel update
	 * 
	 * @throws Exception
	 */
	public synchronized void cancelPropertyUpdate() throws Exception
	{
		preparedManagedProperties = null;
	}
	
	
	/**
	 * Device Agent can look for new properties for its device.
	 * 
	 * @return
	 * @throws Exception
	 */
	public synchronized DeviceProperty[] getPropertiesForDeviceUpdate() throws Exception
	{
		if (!isInitiated)
			throw new Exception("Error the property buffer has not been initiated");
		
		// An empty set returns null, not an empty array.
		if (managedProperties.size() == 0)
			return null;
		
		// A fresh array on each call; its elements are the stored property objects.
		DeviceProperty[] updates = new DeviceProperty[managedProperties.size()];
		for (int i = 0; i < managedProperties.size(); i++)
			updates[i] = (DeviceProperty) managedProperties.elementAt(i);
		
		return updates;
	}
	
    /**
     * Does nothing.
     */
    public synchronized void normalized()
    {
    }
    
	/**
	 * Search for Property index in the vector. 
	 * 
	 * @param properties
	 * @param searchProperty
	 * @return
	 */
	private int searchPropertyIndex(Vector properties, DeviceProperty searchProperty)
	{
		for (int i = 0; i < properties.size(); i++)
		{
			DeviceProperty prop = ((DeviceProperty) properties.elementAt(i));
			
			if ((prop.getAssociatedServiceID() == searchProperty.getAssociatedServiceID()) && 
				(prop.getName().equalsIgnoreCase(searchProperty.getName())))
				return i; // found...
		}
		
		return -1; // not found
	}
}
