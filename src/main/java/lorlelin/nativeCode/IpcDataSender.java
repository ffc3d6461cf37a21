/*
 * Delivers one string read from a channel to each listener registered for that channel's address.
 * The constructor takes a snapshot of the listener vector. send passes this object as a timer job
 * to the TimerScheduler singleton, and run does the delivery.
 */
package lorlelin.nativeCode;

import java.util.Vector;

import lorlelin.util.thread.TimerScheduler;
import lorlelin.webTop.client.interProcessCommManager.IPCXMLMessage;

public
class IpcDataSender
       implements Runnable
{
    Vector ipcListeners;
    long channelAddress;
    String dataRead;

    public IpcDataSender(long channelAddressIn, Vector ipcListenersIn, String dataReadIn)
    {
	channelAddress = channelAddressIn;
	dataRead = dataReadIn;
	// Copies the elements so that later additions or removals in the shared vector do not change
	// who receives this message.
	ipcListeners = new Vector(ipcListenersIn.size(), ipcListenersIn.size());
	for (int i=0; i<ipcListenersIn.size(); i++)
	    ipcListeners.add(ipcListenersIn.elementAt(i));
    }

    public
    void send()
    {
	TimerScheduler.getSingleton().addTimerJob(2, this);
    }
    public
    void run()
    {
	for (int i=0; i<ipcListeners.size(); i++)
	{
	    WindowsUtil2005.ListenerChannel listenerChannel = (WindowsUtil2005.ListenerChannel) ipcListeners.elementAt(i);
	    if (listenerChannel.channelAddress == channelAddress)
	    {
		// Each matching listener gets its own IPCXMLMessage built from the same string.
		listenerChannel.listener.dataReadFromChannel(new IPCXMLMessage(dataRead));
	    }
	}
    }
}
