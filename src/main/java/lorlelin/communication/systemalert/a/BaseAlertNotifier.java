/*
 * Receives arrays of TriggerAlert through an ObjectDispenser, which calls back getObject, which
 * passes them to alert; subclasses override alert to act on them. A list of NotifierInfo
 * destinations is kept under the object lock, and subclasses read it as an array snapshot through
 * getNotifierInfos. The type number is set once at construction, and terminate stops the
 * dispenser.
 */
package lorlelin.communication.systemalert.a;

import java.util.Vector;

import lorlelin.communication.systemalert.client.a.TriggerAlert;

public class BaseAlertNotifier implements lorlelin.util.objectdispenser.ObjectDispenserListener
{

	private Vector notifierInfos = new Vector();
	private int type = -1;
	private lorlelin.util.objectdispenser.ObjectDispenser eventDispenser = null;

	
	public BaseAlertNotifier()
	{
		init(-1);
	}
	
	public BaseAlertNotifier(int type)
	{
		init(type);
	}
	
	private void init(int type)
	{
		this.type = type;
	
		eventDispenser = new lorlelin.util.objectdispenser.ObjectDispenser("GENERAL_SERVICE_THREAD_POOL_M100");
		
		// Registering as a listener is what routes each array given to dispenseEvent back into
		// getObject.
		eventDispenser.addListener(this);
	}
	
	public void terminate()
	{
		eventDispenser.terminate();
	}
	
	public int getType()
	{
		return type;
	}

	/**
	 * Copies under the lock into a new array, so callers can loop over it while other threads add
	 * or remove entries.
	 */
	protected synchronized NotifierInfo[] getNotifierInfos()
	{
		NotifierInfo[] result = new NotifierInfo[notifierInfos.size()];
		
		for(int i=0; i<notifierInfos.size(); i++)
		    result[i] = ((NotifierInfo)notifierInfos.elementAt(i));
		
		return result;
	}

	public synchronized void addNotifierInfo(NotifierInfo info)
	{
		notifierInfos.addElement(info);
	}
	
	public synchronized void removeNotifierInfo(NotifierInfo info)
	{
		NotifierInfo notifierInfo = null;
		
		for(int i=0; i<notifierInfos.size(); i++)
		{
			notifierInfo = (NotifierInfo)notifierInfos.
			    elementAt(i);
			
			if(NotifierInfo.compare(notifierInfo, info))
			{
				notifierInfos.removeElementAt(i);
				// Steps back after a removal so the entry that shifted into slot i is also
				// checked. Every entry that compare matches is removed, not only the first.
				i --;
			}
		}
	}
	
	public synchronized void removeALLNotifierInfo()
	{
		notifierInfos.removeAllElements();
	}
	
	public void dispenseEvent(TriggerAlert[] eventClientExt)
	{
		eventDispenser.addObject(eventClientExt);
	}
	
	/**
	 * Casts to TriggerAlert[], so anything dispensed must be of that type or a ClassCastException is
	 * thrown.
	 */
	public void getObject(Object object)
	{
		alert((TriggerAlert[]) object);
	}
	
	public void alert(TriggerAlert[] eventClientExt)
	{
		System.out.println("Got alert - do nothing about it");
	}
}
