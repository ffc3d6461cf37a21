/*
 * Keeps one static PropertyInterface for all callers. It returns null until setPropertyInterface
 * is called, and each call replaces the last.
 */
package lorlelin.webTop.client;

/** Holds the shared property interface */
public class PropertyInterfaceHolder
{
	private static PropertyInterface propertyInterface;

	public static PropertyInterface getPropertyInterface()
	{
		return propertyInterface;
	}
	
	public static void setPropertyInterface(PropertyInterface propertyInterface)
	{
		PropertyInterfaceHolder.propertyInterface = propertyInterface;
	}
	
}
