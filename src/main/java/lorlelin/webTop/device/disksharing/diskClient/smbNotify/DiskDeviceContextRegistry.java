package lorlelin.webTop.device.disksharing.diskClient.smbNotify;

import com.drabedor.server.filesys.DiskDeviceContext;

import java.util.Vector;

/**
 * Registry of the com.drabedor.server.filesys.DiskDeviceContext instances used
 * by the SMBNotifier. Contexts are looked up by their device (share) name.
 */
public class DiskDeviceContextRegistry
{
	private Vector deviceContext = new Vector(32, 32);

	/**
	 * Registers the supplied DiskDeviceContext in DiskDeviceContextRegistry.
	 * A context with the same hash code is only registered once.
	 *
	 * @param ctx
	 *            DiskDeviceContext
	 */
	public synchronized void addDiskContext(DiskDeviceContext ctx)
	{
		// A null context is ignored without error, so callers get no signal that nothing was
		// registered.
		if (ctx == null)
		{
			return;
		}

		for (int i = 0; i < deviceContext.size(); i++)
		{
			// Duplicates are detected by hash code alone rather than equals(); the first context
			// registered with a given hash code is kept and later ones are dropped.
			if (deviceContext.elementAt(i).hashCode() == ctx.hashCode())
			{
				return;
			}
		}

		deviceContext.addElement(ctx);
	}

	/**
	 * Looks up the DiskDeviceContext for the specified share.
	 *
	 * @param sharedName
	 *            String
	 * @return DiskDeviceContext
	 */
	public synchronized DiskDeviceContext getDiskContext(String sharedName)
	{
		if (sharedName == null)
		{
			return null;
		}

		DiskDeviceContext ctx = null;
		for (int i = 0; i < deviceContext.size(); i++)
		{
			ctx = (DiskDeviceContext) deviceContext.elementAt(i);
			// Share names match case-insensitively; if several contexts share a device name, the
			// earliest registered one is returned.
			if (sharedName.equalsIgnoreCase(ctx.getDeviceName()))
			{
				return ctx;
			}
		}

		return null;
	}
}
