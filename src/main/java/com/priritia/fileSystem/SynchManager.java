/*
 * Turns the asynchronous file action channel into blocking calls. sendAndWait registers a
 * ThreadResult under the first action's ID, sends the list, and waits on that object until
 * receiveFileActions, on whichever thread delivers responses, stores a reply with the same ID and
 * notifies it. shutdown wakes every registered waiter so blocked calls return, and prepare or
 * startup turn waiting back on.
 */
package com.priritia.fileSystem;

import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//	Sends file actions and blocks the caller until the matching response arrives.

public class SynchManager implements FileActionListener
{
    public static final int SYNCHMANAGER_NUMTHREADS = 16;
    
    private final Map waitingThreads;	// key is actionID, value is object to wait on
    
    protected FileSystemInterface fileSystemInterface;

    private AtomicBoolean alive = new AtomicBoolean(true);

    public SynchManager(FileSystemInterface fsi)
    {
        fileSystemInterface = fsi;
        fileSystemInterface.addFileActionListener(this);
        waitingThreads = new ConcurrentHashMap(SYNCHMANAGER_NUMTHREADS);
    }

    public void close()
    {
        fileSystemInterface.removeFileActionListener(this);
    }

    /**
     * Guarded by its own monitor: the listener sets results, and the waiter sets done once it
     * stops, after which late replies are ignored.
     */
    private class ThreadResult
    {
        private boolean done = false;
        private List results = null;
    }

    public PririTiaFileAction sendAndWaitSingle(PririTiaFileAction mfa, long timeout)
    {
        ArrayList list = new ArrayList(1);
        list.add(mfa);

        List result = sendAndWait(list, timeout);
        if(result == null || result.size() < 1)
            return null;

        return (PririTiaFileAction)result.get(0);
    }

    public List sendAndWait(List mnfal, long timeout)
    {
        int id = ((PririTiaFileAction)mnfal.get(0)).getActionID();
        Integer key = new Integer(id);
        ThreadResult tr = new ThreadResult();
        // Registered before sending, so a reply that arrives before this thread reaches wait is
        // still stored; the loop then sees non-null results and does not wait.
        waitingThreads.put(key, tr);
        
        fileSystemInterface.sendFileActions(mnfal);
        
        synchronized(tr)
        {
            int actionIdentifier = 0;
            int actionType = ((PririTiaFileAction)mnfal.get(0)).getFileActionType();
            while(true)
            {
                if(!(tr.results == null && alive.get()))
                    break;
                try{
                    // As Object.wait defines, a timeout of 0 waits until notified.
                    tr.wait(timeout);
                    // these action types give up after four timed-out waits
                    if((actionType == FileActionType.SETFILEDATAREQUEST_TYPE
                    || actionType == FileActionType.SETFILEINFOREQUEST_TYPE
                    || actionType == FileActionType.GETDISKINFOREQUEST_TYPE
                    || actionType == FileActionType.GETFILEINFOREQUEST_TYPE
                    || actionType == FileActionType.GETFILEDATAREQUEST_TYPE
                    || actionType == FileActionType.CRAWLDIRECTORYREQUEST_TYPE
                    || actionType == FileActionType.CRAWLIMAGELISTREQUEST_TYPE
                    || actionType == FileActionType.CRAWLDATABASEREQUEST_TYPE
                    || actionType == FileActionType.CRAWLSTATUSREQUEST_TYPE))
                    {
                        // Every return from wait counts, so for these types a call gives up after
                        // four waits, about four times timeout, and returns null.
                        actionIdentifier++;
                        if(actionIdentifier == 4)
                            break;
                    }
                } catch (InterruptedException e)
                {
                    // An interrupt ends the wait with whatever result has arrived, possibly none.
                    break;
                }
            }
            // Set under the lock so receiveFileActions cannot store a result after this call has
            // stopped waiting.
            tr.done = true;
        }
        waitingThreads.remove(key);
        return(tr.results);
    }

    public void prepare()
    {
        alive.set(true);
    }

    public void shutdown()
    {
        // Waiters see alive as false when they wake and leave their loop, returning null unless a
        // result had already arrived.
        alive.set(false);
        Collection values = waitingThreads.values();
        if( values == null )
        {
            return;
        }

        Iterator iter = values.iterator();
        while(iter.hasNext())
        {
            Object o = iter.next();
            synchronized(o)
            {
                o.notifyAll();
            }
        }
    }

    public void startup()
    {
        alive.set(true);
    }

    public void receiveFileActions(List mnfal)
    {
        int id = ((PririTiaFileAction)mnfal.get(0)).getActionID();
        // ID 0 is never matched to a waiter.
        if(id == 0)
            return;
        Object threadObj = waitingThreads.get(new Integer(id));

        if(threadObj == null)
            return;
        
        synchronized(threadObj)
        {
            ThreadResult wt = (ThreadResult)(threadObj);
            if(wt.done)
                return;
            wt.results = mnfal;
            // A single notify is enough because only the thread that registered this ThreadResult
            // waits on it.
            wt.notify();
        }
    }
}
