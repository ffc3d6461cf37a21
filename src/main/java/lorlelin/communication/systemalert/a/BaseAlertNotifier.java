package lorlelin.communication.systemalert.a;

import java.util.Vector;

import lorlelin.communication.systemalert.client.a.a_2;

public class BaseAlertNotifier implements lorlelin.util.objectdispenser.c
{

	private Vector notifierInfos = new Vector();
	private int type = -1;
	private lorlelin.util.objectdispenser.a_2 eventDispenser = null;

	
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
	
		// Registers this object as a listener on the dispenser for that named pool.
		eventDispenser = new lorlelin.util.objectdispenser.a_2("GENERAL_SERVICE_THREAD_POOL_M100");
		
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
	 * Returns a copy, so callers can iterate without holding the lock.
	 */
	protected synchronized e[] getNotifierInfos()
	{
		e[] result = new e[notifierInfos.size()];
		
		for(int i=0; i<notifierInfos.size(); i++)
		    result[i] = ((e)notifierInfos.elementAt(i));
		
		return result;
	}

	public synchronized void addNotifierInfo(e info)
	{
		notifierInfos.addElement(info);
	}
	
	public synchronized void removeNotifierInfo(e info)
	{
		e notifierInfo = null;
		
		for(int i=0; i<notifierInfos.size(); i++)
		{
			notifierInfo = (e)notifierInfos.
			    elementAt(i);
			
			// Step back after removal so every matching entry is removed.
			if(e.compare(notifierInfo, info))
			{
				notifierInfos.removeElementAt(i);
				i --;
			}
		}
	}
	
	public synchronized void removeALLNotifierInfo()
	{
		notifierInfos.removeAllElements();
	}
	
	public void dispenseEvent(a_2[] eventClientExt)
	{
		eventDispenser.addObject(eventClientExt);
	}
	
	/**
	 * Casts to a_2[], so anything dispensed must be of that type or a ClassCastException is
	 * thrown.
	 */
	public void getObject(Object object)
	{
		alert((a_2[]) object);
	}
	
	public void alert(a_2[] eventClientExt)
	{
		System.out.println("Got alert - do nothing about it");
	}
}
