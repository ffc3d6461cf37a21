/*
 * Keeps a list of internal servers keyed by class name, each entry holding the device loaded for
 * it, with at most one entry per name. init must run before any other method because the list is
 * created there, and lookups and removals scan the list in order.
 */
package lorlelin.communication.internalserver;

import java.util.Vector;

public class InternalServerRegister
{
	private Vector register = null;

	public void init()
	{
		register = new Vector(8, 8);
	}

	public void terminate()
	{
		register.removeAllElements();
		register = null;
	}

	/**
	 * Null devices, null or empty names, and names already present are ignored, so the first
	 * device stored under a name stays.
	 */
	public synchronized void add(String internalServerClassName, lorlelin.service.device.Device device)
	{
		if (device == null) return;
		if (internalServerClassName == null) return;
		if (internalServerClassName.equals("")) return;
		if (!isInternalServerExist(internalServerClassName))
		{
			InternalServerEntry registree = new InternalServerEntry();
			registree.setClassName(internalServerClassName);
			registree.setDevice(device);

			register.addElement(registree);
		}
	}

	public synchronized void remove(String internalServerClassName)
	{
		if (internalServerClassName == null) return;

		for (int i = 0; i < register.size(); i++)
		{
			InternalServerEntry registree = (InternalServerEntry)register.elementAt(i);
			if (registree.getClassName().equals(internalServerClassName))
			{
				register.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Matches by the devices' hashCode rather than equality, and removes only the first match.
	 */
	public synchronized void remove(lorlelin.service.device.Device device)
	{
		if (device == null) return;

		for (int i = 0; i < register.size(); i++)
		{
			InternalServerEntry registree = (InternalServerEntry)register.elementAt(i);
			if (registree.getDevice().hashCode() == device.hashCode())
			{
				register.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * A null name matches nothing, since String.equals(null) returns false.
	 */
	public synchronized boolean isInternalServerExist(String internalServerClassName)
	{
		for (int i = 0; i < register.size(); i++)
		{
			InternalServerEntry registree = (InternalServerEntry)register.elementAt(i);
			if (registree.getClassName().equals(internalServerClassName))
			{
				return true;
			}
		}
		return false;
	}	
}
