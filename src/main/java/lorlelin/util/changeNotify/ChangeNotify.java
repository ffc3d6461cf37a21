/*
 * Provides one shared change-notification service whose watches run through ChangeNotifyNative,
 * except on NAS, where a ServerForC is created and native support stays off. getChangeNotify
 * builds and opens the instance on first use, and terminate closes and discards it. Reports arrive
 * through addPendingNotification and are queued. A TimerScheduler job runs run(), which drains the
 * queue into informListeners, and that fans each entry out to every registered
 * ChangeNotifyListener by action type. The watch methods do nothing until the instance is open,
 * and they call native code only when it is supported.
 */
package lorlelin.util.changeNotify;

import java.util.Vector;

import lorlelin.nativeCode.ChangeNotifyNative;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.device.disksharing.diskDevice.nas.inotify.ServerForC;

public class ChangeNotify implements Runnable
{
	// ---------- code to make us singleton ----------
	private static ChangeNotify changeNotify = null;
	/**
	 * Set only inside getChangeNotify. It gates every native call, so a failed load leaves the
	 * instance working but inert.
	 */
	private static boolean isSupported = false;
	/**
	 * Tested by the watched-tree methods, which return early while it is false.
	 */
	private static boolean isOpen = false;
	
	// ---------- notification action types ----------
	private static final int CHANGENOTIFY_CREATE = 1;
	private static final int CHANGENOTIFY_DELETE = 2;
	private static final int CHANGENOTIFY_MOVE = 3;
	private static final int CHANGENOTIFY_ADMINDATACHANGE = 4;
	private static final int CHANGENOTIFY_CONTENTDATACHANGE = 5;
	
	static public synchronized ChangeNotify getChangeNotify()
	{
		if (changeNotify == null)
		{
			System.out.println("Change Notify: Load library");
			// Load failures of either kind are logged, not thrown, so an instance is still created
			// below. On the first call, isSupported is then still false.
			try
			{
				if(lorlelin.webTop.client.apps.AppRegistry.isNAS())
				{
					new ServerForC();
					isSupported = false;
				}
				else
				{					
					System.loadLibrary("ChangeNotifyDll");
					isSupported = ChangeNotifyNative.isSupported();
					
				}
				
				 
			}
			catch(Exception e)
			{
				System.out.println("ERROR: CAUGHT EXCEPTION: ChangeNotify:getChangeNotify " + e);
				e.printStackTrace();
			}
			catch(Error e)
			{
				System.out.println("ERROR: CAUGHT ERROR: ChangeNotify:getChangeNotify " + e);
				e.printStackTrace();
			}
			changeNotify = new ChangeNotify();
			changeNotify.open();
			isOpen = true;
		}
		return changeNotify;
	}
	
	/**
	 * Reports true only while terminate is closing the native side.
	 */
	static public boolean isTerminationInProgress()
	{
		return isTerminationInProgress;
	}
	
	static private boolean isTerminationInProgress = false;
	
	static public synchronized void terminate()
	{
		isTerminationInProgress = true;
		if (changeNotify != null)
		{
			changeNotify.close();
			changeNotify = null;
			isOpen = false;
		}
		// The flag is cleared even when there was no instance to close.
		isTerminationInProgress = false;
	}
	
	/**
	 * Copied with toArray before each delivery, so adding or removing a listener during a callback
	 * does not affect the pass in progress.
	 */
	private Vector listeners = new Vector(10,10);
	
	private ChangeNotify()
	{
		// opened by getChangeNotify
	}
	
	// ---------- public status ----------
	
	public boolean isSupported()
	{
		System.out.println("Change Notify: Is supported");
		return isSupported;
	}

	// ---------- start and stop ----------
	
	private void open()
	{
		System.out.println("Change Notify: OPENING AND STARTING");
		if (isSupported)
		{
			ChangeNotifyNative.open();
		}
	}
	
	private void close()
	{
		System.out.println("Change Notify: STOPPING AND CLOSING");
		if (isSupported)
		{
			System.out.println("Change Notify: STOPPING AND CLOSING2");
			ChangeNotifyNative.close();
			System.out.println("Change Notify: STOPPING AND CLOSING3");
		}
	}
	
	// ---------- set ignore path -----------
	
	public void setIgnorePath(String filename)
	{
		if (!isSupported) return;
		ChangeNotifyNative.setIgnorePath(filename);
	}
	
	// ---------- listener management ----------
	
	public void addChangeNotifyListener(ChangeNotifyListener l)
	{
		System.out.println("Change Notify: Adding Listener");
		listeners.addElement(l);
	}
	
	public void removeChangeNotifyListener(ChangeNotifyListener l)
	{
		System.out.println("Change Notify: Remove listener");
		listeners.removeElement(l);
	}
	
	// ---------- watched tree management ----------
	
	public int addWatchedTree(String filename)
	{
		if (!isOpen)
		{
			// The result is -1 on every path, because index is never reassigned.
			return -1;
		}
		System.out.println("Change Notify: Adding watched tree " + filename);
		int index = -1;
		if (isSupported)
		{
			ChangeNotifyNative.addWatchedTree(filename);
		}
		return index;
	}
	
	public void removeWatchedTree(String filename,boolean waitForCompletion)
	{
		if (!isOpen)
		{
			return;
		}
		System.out.println("Change Notify: remove tree " + filename);
		if (isSupported)
		{
			ChangeNotifyNative.removeWatchedTreeName(filename,waitForCompletion);
		}
	}
	
	public void removeWatchedTree(int index,boolean waitForCompletion)
	{
		if (!isOpen)
		{
			return;
		}
		System.out.println("Change Notify: remove tree " + index);
		if (isSupported)
		{
			ChangeNotifyNative.removeWatchedTreeIndex(index,waitForCompletion);
		}
	}
	
	public void removeAllWatchedTrees(boolean waitForCompletion)
	{
		if (!isOpen)
		{
			return;
		}
		System.out.println("Change Notify: remove all trees");
		if (isSupported)
		{
			ChangeNotifyNative.removeAllWatchedTrees(waitForCompletion);
		}
	}
	
	// ---------- change notify notification ----------
	
	private class PendingNotification
	{
		public PendingNotification(int aType, String n1, String n2)
		{
			actionType = aType;
			filename = n1;
			filename2 = n2;
		}
		
		public int actionType;
		public String filename;
		public String filename2;
	}
	
	/**
	 * Every access except size() goes through its own lock, so addPendingNotification and run can
	 * touch it from different threads.
	 */
	Vector pendingNotifications = new Vector(10,10);
	
	// queues a notification and starts the delivery job if it is not running
	public synchronized void addPendingNotification(int actionType,String filename1,String filename2)
	{
		synchronized(pendingNotifications)
		{
			pendingNotifications.addElement(new PendingNotification(actionType,filename1,filename2));
		}
		
		// Schedules at most one delivery job at a time. The flag is set false here and set back to
		// true only when run exits.
		if (isListenerThreadDead)
		{
			isListenerThreadDead = false;
			lorlelin.util.thread.TimerScheduler pm = lorlelin.util.thread.TimerScheduler.getSingleton();
			pm.addTimerJob(this);
		}
	}
	
	private boolean isListenerThreadDead = true;
	
	// delivers queued notifications until the queue stays empty for a second
	public void run()
	{
		// Never changed, so each pass takes the oldest entry first.
		int index = 0;
		long lastNonEmptyTime = System.currentTimeMillis();
		// Exits once a full second passes with no entry delivered, or at once after terminate has
		// cleared changeNotify.
		while ( (System.currentTimeMillis() - lastNonEmptyTime) < 1000)
		{
			if (changeNotify == null)
			{
				break;
			}
			if (pendingNotifications.size() > 0)
			{
				PendingNotification pn = null;
				synchronized(pendingNotifications)
				{
					pn = (PendingNotification)pendingNotifications.elementAt(index);
					pendingNotifications.removeElementAt(index);
				}
				// Delivered outside the queue lock, so a slow listener does not block new entries
				// from being queued.
				informListeners(pn);
				lastNonEmptyTime = System.currentTimeMillis();
			}
			else
			{
				ThreadUtil.snore(100);
			}
		}
		isListenerThreadDead = true;
	}
	
	private void informListeners(PendingNotification pn)
	{
		Object[] ls = listeners.toArray();
		for (int i=0;i<ls.length; i++)
		{
			ChangeNotifyListener l = (ChangeNotifyListener)ls[i];
			try
			{
				switch(pn.actionType)
				{
					case CHANGENOTIFY_CREATE:
						l.notifyCreate(pn.filename);
						break;
					case CHANGENOTIFY_DELETE:
						l.notifyDelete(pn.filename);
						break;
					case CHANGENOTIFY_MOVE:
						l.notifyMove(pn.filename,pn.filename2);
						break;
					case CHANGENOTIFY_ADMINDATACHANGE:
						l.notifyAdminDataChange(pn.filename);
						break;
					case CHANGENOTIFY_CONTENTDATACHANGE:
						l.notifyContentDataChange(pn.filename);
						break;
					default:
						break;
				}
			}
			catch(Exception e)
			{
				System.out.println("ERROR: Exception caught from a changeNotify listener " + e);
				e.printStackTrace();
			}
		}
	}
	
	
	
}
