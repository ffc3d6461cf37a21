/*
 * Tracks the current desktop username by polling a native call on a background thread and tells
 * registered listeners when it changes. The single instance loads the native library, reads the
 * first value and starts the thread in its constructor. Each poll passes the native result to
 * respondToCurrentLoginStatus, which stores it and calls every listener with the new and previous
 * names; null means logged out.
 */
package lorlelin.util.i;

import java.util.Vector;

import lorlelin.nativeCode.TrayIconNative;
import lorlelin.nativeCode.WindowsRegistryNative;
import lorlelin.util.ThreadUtil;

public class LoginStatus implements Runnable
{
	private String currentUsername = null;
	private static LoginStatus singleton;
	private Vector listeners;
	boolean isLibraryLoaded=false;
	public static synchronized LoginStatus getSingleton()
	{
		if (singleton == null)
		singleton = new LoginStatus();
		return singleton;
	}
	private LoginStatus()
	{
		try{
			WindowsRegistryNative.loadLibrary();
			isLibraryLoaded=true;
		}
		catch (Throwable e){
		System.out.println("ERROR: cannot load libray WindowsRegistryNative in lorlelin.util.loginStatus.LoginStatus");
		}

		listeners = new Vector(10);
		// Read before the thread starts so that the first poll only reports real changes.
		currentUsername = getCurrentUsernameFromNative();
		Thread thread = new Thread(this);
		thread.start();
	}
	public String getCurrentUsername()
	{
	return currentUsername;
	}
	public synchronized void addListener(LoginStatusListener listener)
	{
		// Duplicates are ignored, so each listener is called once per change.
		if (listeners.indexOf(listener)==-1)
		listeners.addElement(listener);
	}
	public synchronized void removeListener(LoginStatusListener listener)
	{
	listeners.removeElement(listener);
	}
	private synchronized void informAllListeners(String previousUsername)
	{
	System.out.println("Login Status: Informing listeners of status change "+previousUsername+" to "+currentUsername);
	for (int i=0; i<listeners.size(); i++)
	{
		LoginStatusListener loginStatusListener = (LoginStatusListener) listeners.elementAt(i);
		loginStatusListener.loginStatusChanged(currentUsername,previousUsername);
	}
	}
	private String getCurrentUsernameFromNative()
	{

		if(!isLibraryLoaded)
		return null;
			String defaultStr="null";
			String username=WindowsRegistryNative.getCurrentWindowsUsername(defaultStr);
			// The native call returns the default when no user is found. If that happens while the
			// tray is not dead, the tray is marked dead, so later polls return null while it stays
			// dead.
			if (username.equals(defaultStr)) username=null;
			boolean isFundamentallyLoggedOut=(username ==null);
			boolean isTrayDead=TrayIconNative.getIsTrayDead();
			
			//if tray icon is dead, we also assume that the user is logged out
			//if programmer didnt set the tray icon dead but logged out, we shall
			// log him out
			
			
			if(isTrayDead)
			username=null;
			if (!isTrayDead && isFundamentallyLoggedOut)
			TrayIconNative.setIsTrayDead(true);
		return username;
	}
	public void respondToCurrentLoginStatus(String newUsername)
	{
		boolean isChanged;

		// Null-safe comparison: null to null is no change, while null to a name, or a name to
		// null, is one.
		if (newUsername == null)
		isChanged = (currentUsername != null);
		else
		isChanged = !newUsername.equals(currentUsername);
		if (isChanged)
		{
			String previousUsername=currentUsername;
			currentUsername = newUsername;
			informAllListeners(previousUsername);
		}

	}
	/*
	 *
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		while (true)
		{
			ThreadUtil.snore(100);
			String newUsername = getCurrentUsernameFromNative();
			respondToCurrentLoginStatus(newUsername);
		}
	}
}
