package lorlelin.webTop.client;

/** Holds the shared property interface */
public class PropertyInterfaceHolder
{
	/**
	 * Null until setPropertyInterface is called. Access is unsynchronized.
	 */
	private static i propertyInterface;

	public static i getPropertyInterface()
	{
		return propertyInterface;
	}
	
	public static void setPropertyInterface(i propertyInterface)
	{
		PropertyInterfaceHolder.propertyInterface = propertyInterface;
	}
	
}
