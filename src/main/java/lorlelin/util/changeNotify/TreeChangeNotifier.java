/*
 * Routes notifications from the shared ChangeNotify to one listener per registered root path.
 * pathVector and listenerVector are parallel lists, so entry i of one always pairs with entry i of
 * the other. A single instance, set up lazily by init, is registered with ChangeNotify. For each
 * file name it receives, the listener of the first root that prefixes the name gets the callback.
 */
package lorlelin.util.changeNotify;

import java.util.Vector;

import lorlelin.util.StringFunctions;
import lorlelin.util.b.StringVector;

public class TreeChangeNotifier implements ChangeNotifyListener
{
	// ---------- code to make us singleton ----------
	private static ChangeNotify changeNotify;
	private static StringVector pathVector;
	private static Vector listenerVector;
	
	private static TreeChangeNotifier singleton;
	
	/**
	 * Each public static entry point calls this while singleton is null, and only then.
	 */
	private static void init()
	{
		singleton = new TreeChangeNotifier();
		changeNotify = ChangeNotify.getChangeNotify();
		changeNotify.addChangeNotifyListener(singleton);
		pathVector = new StringVector(10,10);
		listenerVector = new Vector(10,10);
	}
	
	private static synchronized int getDirNameIndex(String dr)
	{
		for (int i=0; i< pathVector.size(); i++)
		{
			String filename =pathVector.getString(i);
			if (dr.equals(filename))
			{
				return i;
			}
		}
		return -1;
	}
	
	public static synchronized boolean isSupported()
	{
		if (singleton == null)
		{
			init();
		}
		return changeNotify.isSupported();
	}
	
	
	/**
	 * Removes both parallel entries at the same index before stopping the native watch. Returns
	 * false when the root was never registered.
	 */
	public static synchronized boolean cancelTreeListener(String drive)
	{
		if (singleton == null)
		{
			init();
		}
		int index = getDirNameIndex(drive);
		if (index == -1)
		{
			return false;
		}
		pathVector.removeElementAt(index);
		listenerVector.removeElementAt(index);
		changeNotify.removeWatchedTree(drive,false);
		return true;
	}
	
	
	
	public static synchronized boolean setTreeListener(String drive,ChangeNotifyListener lst)
	{
		// Passing a null listener is the way to unregister a root.
		if (lst == null)
		{
			return cancelTreeListener(drive);
		}
		if (singleton == null)
		{
			init();
		}
		int index = getDirNameIndex(drive);
		if (index != -1)
		{
			// Registering a known root again only swaps its listener, so no second watch is added.
			listenerVector.setElementAt(lst,index);
		}
		else
		{
			pathVector.add(drive);
			listenerVector.add(lst);
			changeNotify.addWatchedTree(drive);
		}
		return true;
	}
		
	private static ChangeNotifyListener getListener(String filename)
	{
		try
		{
			// is a linear search
			for (int i=0; i< pathVector.size();  i++)
			{
				String rootPath = (String)pathVector.elementAt(i);
				
				// logically start out with "/dir1/dir2" would now convert to \dir1\dir2
				rootPath = StringFunctions.convertToBackslashNotation(rootPath);
				// Too short to hold the root as a prefix.
				if (filename.length() < rootPath.length())
				{
					continue;
				}
				// Compares the name's leading characters with the root, ignoring case, after both
				// use backslashes. For example, root "c:" matches "C:\dir\a.txt".
				String testPath = filename.substring(0,rootPath.length());
				testPath = StringFunctions.convertToBackslashNotation(testPath);
				
				if (rootPath.equalsIgnoreCase(testPath))
				{
					return (ChangeNotifyListener)listenerVector.elementAt(i);
				}
			}
			return null;
		}
		catch (Exception e)
		{
			System.out.println("ChangeNotifyError");
			e.printStackTrace();
			return null;
		}
	}
	
	public void notifyCreate(String filename)
	{
		ChangeNotifyListener lst = getListener(filename);
		if (lst != null)
		{
			lst.notifyCreate(filename);
		}
	}
	
	public void notifyDelete(String filename)
	{
		ChangeNotifyListener lst = getListener(filename);
		if (lst != null)
		{
			lst.notifyDelete(filename);
		}
	}
	
	public void notifyMove(String oldFilename,String newFilename)
	{
		ChangeNotifyListener lst = getListener(oldFilename);
		ChangeNotifyListener lst2;
		if (lst != null)
		{
			lst.notifyMove(oldFilename,newFilename);
		}
		// The destination's listener is told too, unless it is the same object as the source's, so
		// no listener hears the same move twice.
		lst2 = getListener(newFilename);
		if (lst2 != null)
		{
			if (lst2 != lst)
			{
				lst2.notifyMove(oldFilename,newFilename);
			}
		}
	}
	
	
	public void notifyAdminDataChange(String filename)
	{
		ChangeNotifyListener lst = getListener(filename);
		if (lst != null)
		{
			lst.notifyAdminDataChange(filename);
		}
	}
	
	public void notifyContentDataChange(String filename)
	{
		ChangeNotifyListener lst = getListener(filename);
		if (lst != null)
		{
			lst.notifyContentDataChange(filename);
		}
	}
}
