package lorlelin.webTop.client.gui3.sharingDialogs.a;

/*
An entry of the user list: a name and whether it can be selected.
*/
public class UserListEntry
{
	/**
	 * Package-visible; the renderer and the selection model read them directly.
	 */
	String name;
	boolean enabled;
	
	public UserListEntry(String newName, boolean newEnabledState)
	{
		name=newName;
		enabled=newEnabledState;
	}
	
	public String getName()
	{
		return name;
	}
	
	public boolean getEnabled()
	{
		return enabled;
	}
	
}
