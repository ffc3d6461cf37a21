/*
 * Plain holder that pairs a class name with the Device instance created from it; the name starts
 * as an empty string and the device as null.
 */
package lorlelin.communication.internalserver;

public class InternalServerEntry
{
	private String className = "";
	private lorlelin.service.device.Device	device = null;

	public String getClassName()
	{
		return className;
	}
	public void setClassName(String className)
	{
		this.className = className;
	}

	public lorlelin.service.device.Device getDevice()
	{
		return device;
	}

	public void setDevice(lorlelin.service.device.Device device)
	{
		this.device = device;
	}
}
