/*
 * Keeps the watch tree in step with shared folders. addFolder, removeFolder and terminate queue
 * requests as long arrays {op, deviceID, fileID} on an ObjectDispenser, and getObject handles them
 * one by one. A synchronized registry records each folder's IDs and path. Duplicates are therefore
 * ignored, and removal uses the path recorded at add time rather than a fresh name lookup.
 */
package lorlelin.webTop.device.disksharing.diskDevice;

import java.util.Vector;

import lorlelin.util.objectdispenser.ObjectDispenser;
import lorlelin.util.objectdispenser.ObjectDispenserListener;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.diskDevice.nas.inotify.WatchTreeModifier;

public class WatchTreeInformer implements ObjectDispenserListener
{
	private ObjectDispenser watchTreeupdater = null;
	private Vector registry = null;
	
	public WatchTreeInformer()
	{
		watchTreeupdater = new ObjectDispenser ("GENERAL_SERVICE_THREAD_POOL_M100");		
		watchTreeupdater.addListener (this);
		
		registry = new Vector (64, 64);
	}
	
	public void terminate()
	{
		// Op 3 carries no IDs; its handler removes the watch for every registered folder.
		watchTreeupdater.addObject (new long[] {3, -1, -1});
	}
	
	public void addFolder (long deviceID, long fileID)
	{
		watchTreeupdater.addObject (new long[] {1, deviceID, fileID});
	}
	
	public void removeFolder (long deviceID, long fileID)
	{
		watchTreeupdater.addObject (new long[] {2, deviceID, fileID});
	}
	
	/**
	 * Called by the dispenser for each queued request. Ops other than 1, 2 and 3 are ignored, and
	 * any error is printed rather than thrown.
	 */
	public void getObject (Object object)
	{
		long[] ids;
		
		try
		{
			if (object == null) return;
				
			ids = (long[])object;
			
			if (ids[0] == 1)
			{
				String[] fileName = NameIDMapper.getNameIDMapper().getFilename (ids[1], ids[2]);
				
				// The folder is watched only when the mapper's array has its first entry set and
				// its second null, and only if the pair was not already registered.
				if ((fileName != null) && (fileName[1] == null) && (fileName[0] != null))
					if (addFolderInfo (ids[1], ids[2], fileName[0]))
					{
						try
						{
							WatchTreeModifier.get().addFolder (fileName[0]);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
			}
			else if (ids[0] == 2)
			{
				FolderInfo info = removeFolderInfo (ids[1], ids[2]);

				// A pair that was never registered leaves the watch tree unchanged.
				if ((info != null) && (info.path != null))
				{
					try
					{
						WatchTreeModifier.get().removeFolder (info.path);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}				
			}
			else if (ids[0] == 3)
			{
				// Takes a copy of the registry and empties it in one synchronized call, then
				// removes each watch outside the lock.
				FolderInfo[] infos = removeAll();
				
				FolderInfo info = null;
				
				for (int i = 0; i < infos.length; i++)
				{
					info = infos[i];
					
					if (info.path != null)
					{
						try
						{
							WatchTreeModifier.get().removeFolder (info.path);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}				
				}				
			}
		}
		catch (Throwable e)
		{
			System.out.println ("Error in addFolder in watch tree: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan by device and file ID. It returns false on a duplicate, so the watch is added
	 * only once.
	 */
	private synchronized boolean addFolderInfo (long deviceID, long fileID, String path)
	{
		FolderInfo info = null;
		
		for (int i = 0; i < registry.size(); i++)
		{
			info = (FolderInfo)registry.elementAt(i);

			if ((info.deviceID == deviceID) &&
					(info.fileID == fileID))
			{
				//-------------------------------------------------
				// Already exists
				//-------------------------------------------------
				return false;
			}
		}
		
		registry.addElement (new FolderInfo (deviceID, fileID, path));
		
		return true;
	}
	
	/**
	 * Returns the removed entry so its recorded path can be used, or null when the pair is not
	 * registered.
	 */
	private synchronized FolderInfo removeFolderInfo (long deviceID, long fileID)
	{
		FolderInfo info = null;
		
		for (int i = 0; i < registry.size(); i++)
		{
			info = (FolderInfo)registry.elementAt(i);

			if ((info.deviceID == deviceID) &&
					(info.fileID == fileID))
			{
				registry.removeElementAt (i);
				
				return info;
			}
		}
		
		return null;
	}

	private synchronized FolderInfo[] removeAll()
	{
		FolderInfo[] result = new FolderInfo[registry.size()];
		
		for (int i = 0; i < registry.size(); i++)
		{
			result[i] = (FolderInfo)registry.elementAt(i);
		}
		
		registry.removeAllElements();
		
		return result;
	}

	private class FolderInfo
	{
		private long deviceID = -1;
		private long fileID = -1;
		private String path = null;
		
		private FolderInfo (long deviceIDL, long fileIDL, String pathL)
		{
			deviceID = deviceIDL;
			fileID = fileIDL;
			path = pathL;
		}
	}
}
