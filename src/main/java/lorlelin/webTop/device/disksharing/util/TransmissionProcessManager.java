/*
 * Keeps the list of active transmission processes, one per device and file pair, and lets callers
 * add, merge, pause, look up and remove them under the object's lock. A worker polls
 * getTransmissionProcessBasedOnPriority to choose the batch it sends next. processCompression
 * hands each process that asked for new data to an ObjectDispenser this manager listens to, and
 * its getObject callback compresses that process. The subscriber IDs and the peer-to-peer flag are
 * copied into a process only when it is created, so a later change to the flag affects new
 * processes only.
 */
package lorlelin.webTop.device.disksharing.util;

import java.util.Vector;

import lorlelin.util.objectdispenser.ObjectDispenser;
import lorlelin.util.objectdispenser.ObjectDispenserListener;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.diskClient.internal.AppDiskDataRunTime;

public class TransmissionProcessManager implements ObjectDispenserListener
{

  private Vector transmissionList = null;
  /**
   * Long.MIN_VALUE means unset; the value is passed unchanged into every new TransmissionProcess.
   */
  private long dynamicLoadingSubscriberID = Long.MIN_VALUE;
  private long dynamicLoadingSubscriberInternalID = Long.MIN_VALUE;
  private boolean isPeerToPeer = false;
  private ObjectDispenser dispenser = null;

  public TransmissionProcessManager()
  {
    this.transmissionList = new Vector(8, 8);
    init();
  }

  public synchronized void setPeerToPeer(boolean isPeerToPeer)
  {
    this.isPeerToPeer = isPeerToPeer;
  }

  /**
   * If either ID is Long.MIN_VALUE, both IDs stay unset; the dispenser is created either way.
   */
  public TransmissionProcessManager(long subscriberID, long subscriberInternalID)
  {
    this.transmissionList = new Vector(8, 8);
    init();

    if (subscriberID == Long.MIN_VALUE)
      return;
    if (subscriberInternalID == Long.MIN_VALUE)
      return;
    this.dynamicLoadingSubscriberID = subscriberID;
    this.dynamicLoadingSubscriberInternalID = subscriberInternalID;
  }

  private void init()
  {
    this.dispenser = new ObjectDispenser();
    this.dispenser.addListener(this);
  }

  /**
   * Ends every listed process, empties the list, then stops the dispenser; unlike the other
   * mutators it does not take the object's lock.
   */
  public void terminate()
  {
    for (int i = 0; i < this.transmissionList.size(); i++)
    {
      TransmissionProcess transProc = (TransmissionProcess)this.transmissionList.elementAt(i);
      transProc.terminate();
    }

    this.transmissionList.removeAllElements();

    this.dispenser.terminate();
  }

  public synchronized boolean isTranmissionProcessExist(long deviceID, long fileID)
  {
    TransmissionProcess tp = null;

    for (int i = 0; i < this.transmissionList.size(); i++)
    {
      tp = (TransmissionProcess)this.transmissionList.elementAt(i);
      if ((tp.getDeviceID() != deviceID) || (tp.getFileID() != fileID)) continue;
      return true;
    }

    return false;
  }

  public synchronized TransmissionProcess addTransmissionProcess(DiskData[] diskDatas, long deviceID, long fileID, int priority, int diskDataVersionNumber)
  {
    // The whole batch is refused with null if any DiskData lacks a cache data file name; an empty
    // array passes this check.
    for (int i = 0; i < diskDatas.length; i++)
    {
      if (diskDatas[i].getCacheDataFileName() != null)
        continue;
      return null;
    }

    // Priorities outside 1 to 10 are rejected; a lower number is served earlier by
    // getTransmissionProcessBasedOnPriority.
    if ((priority > 10) || (priority < 1))
      return null;
    TransmissionProcess tp = null;

    for (int i = 0; i < this.transmissionList.size(); i++)
    {
      tp = (TransmissionProcess)this.transmissionList.elementAt(i);
      // An existing process for the same device and file absorbs the new data, so adds made here
      // keep at most one entry per pair.
      if ((tp.getDeviceID() != deviceID) || (tp.getFileID() != fileID)) continue;
      tp.mergeDiskDatas(diskDatas, priority, diskDataVersionNumber);

      return tp;
    }

    tp = new TransmissionProcess(diskDatas, deviceID, fileID, priority, diskDataVersionNumber, this.dynamicLoadingSubscriberID, this.dynamicLoadingSubscriberInternalID, this.isPeerToPeer);

    this.transmissionList.addElement(tp);

    return tp;
  }

  public synchronized void pauseTransmissionProcess(long deviceID, long fileID)
  {
    TransmissionProcess tp = null;

    for (int i = 0; i < this.transmissionList.size(); i++)
    {
      tp = (TransmissionProcess)this.transmissionList.elementAt(i);
      if ((tp.getDeviceID() != deviceID) || (tp.getFileID() != fileID)) continue;
      // Only the first match is paused; an unknown pair is silently ignored.
      tp.internalSetPaused(true);
      return;
    }
  }

  public synchronized void unpauseTransmissionProcess(long deviceID, long fileID)
  {
    TransmissionProcess tp = null;

    for (int i = 0; i < this.transmissionList.size(); i++)
    {
      tp = (TransmissionProcess)this.transmissionList.elementAt(i);
      if ((tp.getDeviceID() != deviceID) || (tp.getFileID() != fileID)) continue;
      tp.internalSetPaused(false);
      return;
    }
  }

  public synchronized void removeTransmissionProcess(TransmissionProcess tp)
  {
    for (int i = 0; i < this.transmissionList.size(); i++)
    {
      // Matches by hashCode rather than by reference, and terminates the process before dropping
      // it; a process that is not listed is left running.
      if (this.transmissionList.elementAt(i).hashCode() != tp.hashCode())
        continue;
      tp.terminate();
      this.transmissionList.removeElementAt(i);
      return;
    }
  }

  public synchronized TransmissionProcess[] getAllTransmissionProcess()
  {
    // Callers get null, not an empty array, when nothing is queued.
    if (this.transmissionList.size() <= 0)
      return null;

    TransmissionProcess[] tps = new TransmissionProcess[this.transmissionList.size()];

    for (int i = 0; i < this.transmissionList.size(); i++)
    {
      tps[i] = ((TransmissionProcess)this.transmissionList.elementAt(i));
    }
    return tps;
  }

  /**
   * Finds the lowest priority number among eligible processes, then returns all eligible processes
   * with that number, or null if none qualify.
   */
  public synchronized TransmissionProcess[] getTransmissionProcessBasedOnPriority()
  {
    int priority = 10;
    int matchedCount = 0;
    TransmissionProcess tp = null;

    for (int i = 0; i < this.transmissionList.size(); i++)
    {
      tp = (TransmissionProcess)this.transmissionList.elementAt(i);

      // A process is eligible only if it is dynamic or the app reports itself non-active, and only
      // if it is unpaused with a priority from 1 up to the best found so far.
      if ((!tp.isDynamic()) && (!AppDiskDataRunTime.get().isNonActive()))
        continue;
      if (tp.internalIsPaused())
        continue;
      if (tp.getPriority() > priority)
        continue;
      if (tp.getPriority() <= 0) continue;
      // Example: eligible priorities 3, 5, 3 leave priority 3 and matchedCount 2; a process at 10
      // first counts once, because the search starts at 10.
      if (tp.getPriority() == priority)
      {
        matchedCount++;
      }
      else {
        matchedCount = 1;
        priority = tp.getPriority();
      }

    }

    if (matchedCount == 0) return null;

    TransmissionProcess[] matchedTps = new TransmissionProcess[matchedCount];

    int j = 0;

    for (int i = 0; i < this.transmissionList.size(); i++)
    {
      tp = (TransmissionProcess)this.transmissionList.elementAt(i);

      // The second pass repeats the filters so that the counted entries fill the array.
      if ((!tp.isDynamic()) && (!AppDiskDataRunTime.get().isNonActive()))
        continue;
      if (tp.getPriority() != priority) continue;
      if (tp.internalIsPaused()) continue;
      matchedTps[j] = tp;
      j++;
    }

    return matchedTps;
  }

  public synchronized void processCompression()
  {
    TransmissionProcess tp = null;

    for (int i = 0; i < this.transmissionList.size(); i++)
    {
      tp = (TransmissionProcess)this.transmissionList.elementAt(i);

      // Only processes flagged as wanting new data are queued for compression.
      if (!tp.isNewDataRequested()) continue;
      this.dispenser.addObject(tp);
    }
  }

  /**
   * Dispenser callback; every object queued here comes from processCompression, so the cast holds.
   */
  public void getObject(Object obj)
  {
    TransmissionProcess tp = (TransmissionProcess)obj;

    tp.compress();
  }
}
