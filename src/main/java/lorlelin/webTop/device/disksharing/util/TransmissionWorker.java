/*
 * Runs one background thread that repeatedly takes the highest-priority batch from a
 * TransmissionProcessManager, packs data from those processes into one update message, sends it
 * through the listener and applies the reply. When nothing is ready, it resolves the destination's
 * internal device ID if needed, resets the size cap to the non peer-to-peer value and waits up to
 * five seconds for signal(). The thread starts in the constructor and loops until terminate()
 * clears keepRunning. The per-message size cap is guarded by the object's lock.
 */
package lorlelin.webTop.device.disksharing.util;

import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.service.device.DeviceRegistry;
import lorlelin.util.Signaler;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;
import lorlelin.webTop.device.disksharing.cache.monitor.CacheMonitorTime;

public class TransmissionWorker implements Runnable
{
  private Signaler signaler = null;
  private boolean keepRunning = false;

  private TransmissionProcessManager transmissionProcessManager = null;
  private TransmissionWorkerListener transmissionWorkerListener = null;
  /**
   * Cap on data gathered per message: 250000 normally, 360000 in peer-to-peer mode.
   */
  private int dataTranmissionMaximumSize = 250000;

  /**
   * The constructor sets exactly one of these IDs, chosen by isInternalID; the other stays
   * Long.MIN_VALUE until run() may derive the internal ID.
   */
  private long internalDevideID = Long.MIN_VALUE;
  private long destDevideID = Long.MIN_VALUE;
  private boolean isInternalDeviceID = false;

  public TransmissionWorker(TransmissionProcessManager tpManager, TransmissionWorkerListener l, long destDeviceID, boolean isInternalID)
  {
    this.transmissionProcessManager = tpManager;
    this.transmissionWorkerListener = l;
    this.isInternalDeviceID = isInternalID;

    if (isInternalID)
      this.internalDevideID = destDeviceID;
    else
      this.destDevideID = destDeviceID;
    // Refuses to start while the application is exiting, failing with an Error rather than an
    // exception.
    if (AppRegistry.getTheApp().isExitPending())
    {
      throw new Error("TransmissionWorker: constructor called while application trying to exit.");
    }
    this.signaler = new Signaler();
    this.keepRunning = true;

    // The thread starts before the constructor returns, so run() may already be polling the
    // manager when the caller receives the object.
    new Thread(this, "TransmissionWorker").start();
  }

  /**
   * Updates the manager's flag, which affects future processes, and then this worker's size cap;
   * the two updates are not atomic together.
   */
  private void setPeerToPeerMode(boolean isPeerToPeer)
  {
    this.transmissionProcessManager.setPeerToPeer(isPeerToPeer);
    setPeerToPeerInternal(isPeerToPeer);
  }

  private synchronized void setPeerToPeerInternal(boolean isPeerToPeer)
  {
    if (isPeerToPeer)
    {
      if (this.dataTranmissionMaximumSize == 360000) return;
      this.dataTranmissionMaximumSize = 360000;
    }
    else
    {
      if (this.dataTranmissionMaximumSize == 250000) return;
      this.dataTranmissionMaximumSize = 250000;
    }
  }

  private synchronized int getDataTranmissionMaximumSize()
  {
    return this.dataTranmissionMaximumSize;
  }

  public void terminate()
  {
    // Clears the loop flag first, then signals so that a run() blocked in waitForSignal wakes and
    // sees it.
    this.keepRunning = false;
    this.signaler.signal();
    this.signaler.signal();
    this.signaler.signal();
  }

  public void signal()
  {
    this.signaler.signal();
  }

  public void run()
  {
    TransmissionProcess[] tps = null;

    while (this.keepRunning)
    {
      try
      {
        tps = this.transmissionProcessManager.getTransmissionProcessBasedOnPriority();

        if (tps == null)
        {
          // The literal equals Long.MIN_VALUE; the lookup is retried on every idle pass until it
          // yields an ID, and only when a destination ID was given.
          if ((this.internalDevideID == -9223372036854775808L) && (!this.isInternalDeviceID))
          {
            this.internalDevideID = lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().getInternalDeviceID(this.destDevideID);
          }

          if (this.internalDevideID != Long.MIN_VALUE)
          {
            DeviceRegistry deviceRegistry = DeviceRegistry.getDeviceRegistry();
            // A missing device registry ends the thread permanently without clearing keepRunning.
            if (deviceRegistry == null)
            {
              System.out.println("TransmissionWorker exiting due to null deviceRegistry");

              return;
            }

            setPeerToPeerMode(false);
          }

          // Idle wait of at most 5000 ms, cut short by signal() or terminate().
          this.signaler.waitForSignal(5000L);
        }
        else
        {
          performSending(tps);
        }

        // A short pause separates rounds; any Throwable thrown above is printed and the loop
        // continues.
        Thread.sleep(3L);
      }
      catch (Throwable t)
      {
        System.out.println("Error in trasnmission thread RUN: " + t);
        t.printStackTrace();
      }
    }
  }

  private void performSending(TransmissionProcess[] tps)
  {
    int OneFileMaxSize = 0;

    if (tps.length == 0) return;

    // The cap is split evenly across files with a floor of 10000: 250000 over 4 files gives 62500
    // each, while 30 files would give 8333, raised to 10000.
    OneFileMaxSize = getDataTranmissionMaximumSize() / tps.length;

    if (OneFileMaxSize < 10000)
      OneFileMaxSize = 10000;
    TransmissionProcess tp = null;
    Message sendingMessage = lorlelin.service.b.MessageFactory.createInputMessage(DiskConstants.UPDATE_DISK_DATAS_REQUEST_MSG_ID_IN);

    int totalGet = 0; int lastTotalGet = 0; int getData = 0;
    boolean[] statusGetData = new boolean[tps.length];
    for (int z = 0; z < statusGetData.length; z++) statusGetData[z] = false;

    DiskDataEncoder.encodeStartDiskDataTransmission(sendingMessage);

    // Rounds repeat until a round adds nothing or the cap is reached; each process contributes at
    // most once, as recorded in statusGetData.
    do {
      lastTotalGet = totalGet;
      for (int z = 0; z < tps.length; z++) {
        tp = tps[z];

        // A failed process is reported and removed, with exceptions from either step swallowed so
        // the rest of the batch still gets sent.
        if (tp.isError()) {
          try {
            this.transmissionWorkerListener.tranmissionProcessReceivedError(tp);
          }
          catch (Throwable th) {
          }
          try {
            this.transmissionProcessManager.removeTransmissionProcess(tp);
          }
          catch (Throwable th)
          {
          }
          if (totalGet >= getDataTranmissionMaximumSize()) break;
          continue;
        }

        if (statusGetData[z] != false) {
          if (totalGet >= getDataTranmissionMaximumSize()) break;
          continue;
        }

        // Only the first ten processes of the batch are flagged for new data, which makes
        // processCompression below queue them for compression.
        if (z < 10)
        {
          tp.setNewDataRequested(true);
        }

        getData = tp.getNewDataToTransfer(sendingMessage, OneFileMaxSize);

        if (getData > 0) {
          totalGet += getData;

          statusGetData[z] = true;
        }

        if (totalGet >= getDataTranmissionMaximumSize())
          break;
      }
    }
    while ((totalGet != lastTotalGet) && (totalGet < getDataTranmissionMaximumSize()));

    DiskDataEncoder.encodeEndDiskDataTranmsission(sendingMessage);

    this.transmissionProcessManager.processCompression();

    // The list of other live processes is appended after the end marker even when no data was
    // gathered.
    TransmissionProcess[] checkTps = sendCheckMessage(sendingMessage, tps, statusGetData);

    // Nothing is sent unless some data was gathered; the reply is awaited for up to 120000 ms.
    if (totalGet > 0) {
      CacheMonitorTime.get().setLastCacheMonitorTime();
      Message receivedMessage = this.transmissionWorkerListener.sendDiskDataUpdateFromTransmissionWorker(sendingMessage, 120000L);

      processReceivingStatus(receivedMessage, tps, checkTps);
    }

    // Processes that finished are reported and then removed, whether or not a message was sent
    // this time.
    for (int z = 0; z < statusGetData.length; z++)
    {
      if (!tps[z].isDone())
        continue;
      this.transmissionWorkerListener.tranmissionProcessReceivedSuccessfully(tps[z]);
      this.transmissionProcessManager.removeTransmissionProcess(tps[z]);
    }
  }

  /**
   * Appends a count, then one [deviceID, fileID] pair for each managed process that is neither
   * errored nor done and did not supply data in this batch; those processes are returned so the
   * reply can confirm them.
   */
  private TransmissionProcess[] sendCheckMessage(Message stream, TransmissionProcess[] currentTps, boolean[] currentStatus)
  {
    if (currentTps == null) return null;

    TransmissionProcess[] tps = this.transmissionProcessManager.getAllTransmissionProcess();

    if (tps == null) return null;

    TransmissionProcess tp = null;

    boolean[] statusTpNeedSend = new boolean[tps.length];

    int count = 0;

    for (int i = 0; i < tps.length; i++) {
      statusTpNeedSend[i] = true;

      tp = tps[i];

      if ((!tp.isError()) && (!tp.isDone())) {
        for (int j = 0; j < currentTps.length; j++) {
          if ((tp.hashCode() == currentTps[j].hashCode()) && (currentStatus[j])) {
            statusTpNeedSend[i] = false;
          }
        }
      }
      else {
        statusTpNeedSend[i] = false;
      }

      if (statusTpNeedSend[i]) {
        count++;
      }
    }
    // The count is written even when it is zero, in which case null is returned.
    stream.addParameterInt(count);

    if (count == 0) return null;

    TransmissionProcess[] needTps = new TransmissionProcess[count];
    count = 0;

    for (int i = 0; i < tps.length; i++) {
      if (!statusTpNeedSend[i]) continue;
      tp = tps[i];

      needTps[count] = tp;
      count++;

      stream.addParameterLongArray(new long[] { tp.getDeviceID(), tp.getFileID() });
    }

    return needTps;
  }

  /**
   * A null reply changes nothing; an OUT reply confirms processes group by group, and an EXP reply
   * drops the whole batch.
   */
  private void processReceivingStatus(Message stream, TransmissionProcess[] currentTps, TransmissionProcess[] checkTps)
  {
    if (stream != null)
    {
      if (stream.getMessageID() == DiskConstants.UPDATE_DISK_DATAS_REQUEST_MSG_ID_OUT) {
        Vector dgros = DiskDataEncoder.decodeReplyDiskDataGroup(stream);

        DiskDataGroupReceivingObject dgro = null;
        TransmissionProcess tp = null;
        boolean isCheckTp = true;

        for (int i = 0; i < dgros.size(); i++) {
          dgro = (DiskDataGroupReceivingObject)dgros.elementAt(i);
          isCheckTp = true;
          for (int j = 0; j < currentTps.length; j++) {
            tp = currentTps[j];

            // Matching is by file ID only, tried first against the batch and then against the
            // check list.
            if (tp.getFileID() == dgro.fileID) {
              tp.receiveConfirmation(dgro.statusCode, dgro.dynamicRequestedSegments, dgro.dynamicNullifiedSegments, dgro.transmissionPriority);

              isCheckTp = false;
              break;
            }
          }

          if ((isCheckTp) && (checkTps != null)) {
            for (int j = 0; j < checkTps.length; j++) {
              tp = checkTps[j];

              if (tp.getFileID() == dgro.fileID) {
                tp.receiveConfirmation(dgro.statusCode, dgro.dynamicRequestedSegments, dgro.dynamicNullifiedSegments, dgro.transmissionPriority);

                break;
              }
            }
          }

        }

      }
      else if (stream.getMessageID() == DiskConstants.UPDATE_DISK_DATAS_REQUEST_MSG_ID_EXP)
      {
        // Every process in the batch is removed and terminated, with one error line printed for
        // each.
        for (int i = 0; i < currentTps.length; i++)
        {
          this.transmissionProcessManager.removeTransmissionProcess(currentTps[i]);

          System.out.println("ERRORsds s ERROR ERROR in RECEVING DISKData");
        }
      }
    }
  }
}
