/*
 * Watches outbound get and set file data requests and reports each file's transfer progress to the
 * TransferStatusManager. For a file not yet tracked, it sends a GetFileInfoRequest ahead of the
 * original actions and records the originating request under that lookup's action ID. When an
 * inbound action carries a pending ID, receiveFileActions builds a DeviceTransfer sized from the
 * response, registers it and swallows the response. Later data requests set the transfer's byte
 * count. A daemon timer removes transfers that have stayed idle too long.
 */
package com.priritia.fileSystem.implementations.g;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.FileSystemDecorator;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lorlelin.webTop.device.disksharing.util.transferStatus.DeviceTransfer;
import lorlelin.webTop.device.disksharing.util.transferStatus.TransferStatusManager;

/**
 * Tracks file data transfers and reports them to the TransferStatusManager.
 */
public class FileTransferMonitor extends FileSystemDecorator {
  /**
   * Maps each FileIdentifier to the DeviceTransfer tracking it; written on the send and receive
   * paths and scanned by the cleaner thread.
   */
  private Map activeFileMap = new Hashtable(10);
  /**
   * Maps the action ID of each outstanding GetFileInfoRequest, as an Integer, to the data request
   * that caused it.
   */
  private Map pendingRequests = new Hashtable(10);
  Timer timer;

  public static final int CLEANING_INTERVAL = 1000;
  /**
   * A transfer whose DeviceTransfer idle period exceeds this value is dropped by clean.
   */
  public static final int MAX_IDLE_FILE_ACTIVITY_PERIOD = 3000;

  public FileTransferMonitor(com.priritia.fileSystem.FileSystemInterface fileSystem) {
    super(fileSystem);
    scheduleCleanerTimer();
  }

  /**
   * This method is started to remove non-active files from notifaciton window.
   */
  private void scheduleCleanerTimer() {
    // Passing true makes the timer thread a daemon, so it does not keep the JVM running.
    timer = new Timer(true);

    TimerTask timerTask = new TimerTask() {
      public void run() {
        clean();
      }
    };

    timer.schedule(timerTask, CLEANING_INTERVAL, CLEANING_INTERVAL);
  }

  /**
   * This method cancel active file check timer.
   */
  public void cancelCleanerTimer() {
    // A cancelled Timer cannot take new tasks, so after this the map is no longer cleaned for the
    // life of the object.
    timer.cancel();
  }

  private void clean() {
    if (activeFileMap.size() == 0)
      return;

    try {
      Iterator iterator = activeFileMap.keySet().iterator();
      while (iterator.hasNext()) {
        FileIdentifier fileKey = (FileIdentifier) iterator.next();
        DeviceTransfer deviceTransfer = (DeviceTransfer) activeFileMap.get(fileKey);
        int idlePeriod = deviceTransfer.getIdlePeriod();
        if (idlePeriod > MAX_IDLE_FILE_ACTIVITY_PERIOD) {
          // Removing through the iterator keeps the key-set iteration valid; the transfer is then
          // also removed from the status manager.
          iterator.remove();
          TransferStatusManager.getSingleton().removeDeviceTransfer(deviceTransfer);
        }
      }
    } catch (Exception e) {
      // Exceptions are caught here because an exception escaping a TimerTask would end the timer
      // thread and stop all later cleaning.
      e.printStackTrace();
    }
  }

  /* (non-Javadoc)
   * @see com.priritia.fileSystem.FileSystemDecorator#sendFileActions(java.util.List)
   */
  public void sendFileActions(List fileActions) {
    for (int i = 0; i < fileActions.size(); i++) {
      PririTiaFileAction pririTiaFileAction = (PririTiaFileAction) fileActions.get(i);
      FileIdentifier file = pririTiaFileAction.getFile();
      int actionType = pririTiaFileAction.getFileActionType();
      // 15: get file data request, 25: set file data request
      if (actionType == FileActionType.GETFILEDATAREQUEST_TYPE ||
          actionType == FileActionType.SETFILEDATAREQUEST_TYPE) {

        DeviceTransfer deviceTransfer = (DeviceTransfer) activeFileMap.get(file);
        //Check if this file is already active
        if (deviceTransfer != null) {
          long bytesTransferred = 0;
          if (actionType == FileActionType.GETFILEDATAREQUEST_TYPE) {
            GetFileDataRequest getFileDataRequest = (GetFileDataRequest) pririTiaFileAction;
            // The byte count is the end position of this request, not a running sum: offset 4096
            // with size 4096 gives 8192, and the transfer is marked done when that equals the
            // total size, as for the last block of an 8192-byte file.
            bytesTransferred = (getFileDataRequest.getFileOffset() + getFileDataRequest.getSize());
          }
          if (actionType == FileActionType.SETFILEDATAREQUEST_TYPE) {
            SetFileDataRequest setFileDataRequest = (SetFileDataRequest) pririTiaFileAction;
            bytesTransferred = (setFileDataRequest.getFileOffset() + setFileDataRequest.getSize());
          }

          deviceTransfer.setBytesTransferred(bytesTransferred);

          if (bytesTransferred == deviceTransfer.getTotalSize()) {
            deviceTransfer.setDone(true);
          }
        } else if (!isRequestPending(file)) {
          //This file is not in active map so it's added after receiving all file info
          //We send file info request so that the requestId can be captured and the sent file info can be used
          //to initialize the file size
          GetFileInfoRequest getFileInfoRequest = new GetFileInfoRequest(pririTiaFileAction.getFile());
          // The pending entry is stored before the request is sent, so a response arriving on
          // another thread already finds its action ID.
          pendingRequests.put(new Integer(getFileInfoRequest.getActionID()), new PendingFileInfoRequest(pririTiaFileAction));

          List getFileInfoRequestList = new ArrayList(1);
          getFileInfoRequestList.add(getFileInfoRequest);
          super.sendFileActions(getFileInfoRequestList);
        }
      }
    }

    // Every original action is forwarded unchanged, whether or not it was tracked.
    super.sendFileActions(fileActions);
  }

  private boolean isRequestPending(FileIdentifier file) {
    // Holding the Hashtable's own lock keeps this scan from interleaving with puts and with the
    // removal in receiveFileActions, which lock the same object.
    synchronized (pendingRequests) {
      Iterator iterator = pendingRequests.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        PendingFileInfoRequest pendingFileInfoRequest = (PendingFileInfoRequest) entry.getValue();
        if (pendingFileInfoRequest.getFile().equals(file)) {
          return true;
        }
      }
      return false;
    }
  }

  /* (non-Javadoc)
  * @see com.priritia.fileSystem.FileSystemDecorator#receiveFileActions(java.util.List)
  */
  public void receiveFileActions(List fileActions) {
    // Only the first action of the list is matched, by action ID, against pending lookups.
    if (!pendingRequests.isEmpty()) {
      PririTiaFileAction pririTiaFileAction = (PririTiaFileAction) fileActions.get(0);
      FileIdentifier fileId = pririTiaFileAction.getFile();
      PendingFileInfoRequest pendingFileInfoRequest = null;
      synchronized (pendingRequests) {
        Integer key = new Integer(pririTiaFileAction.getActionID());
        pendingFileInfoRequest = (PendingFileInfoRequest) pendingRequests.get(key);
        if (pendingFileInfoRequest != null)
          pendingRequests.remove(key);
      }
      // A match is the reply to the monitor's own lookup: its size becomes the transfer's total,
      // and the method returns without passing the list up.
      if (pendingFileInfoRequest != null) {
        GetFileInfoResponse getFileInfoResponse = (GetFileInfoResponse) pririTiaFileAction;

        long totalSize = getFileInfoResponse.getSize();
        boolean isRead = pendingFileInfoRequest.isRead();
        short direction = isRead ? (short) -1 : (short) 1;
        //todo use real UserItem for each transfer
        UserItem user = AuthorizationUtil.getRootUser();
        DeviceTransfer deviceTransfer = new DeviceTransfer(user, direction,
                                                           fileId.getName(), totalSize);
        activeFileMap.put(fileId, deviceTransfer);
        TransferStatusManager.getSingleton().addDeviceTransfer(deviceTransfer);
        return;
      }
    }
    super.receiveFileActions(fileActions);
  }

  private static class PendingFileInfoRequest {
    private final boolean isRead;
    private final FileIdentifier file;

    public PendingFileInfoRequest(PririTiaFileAction pririTiaFileAction) {
      // True only for a get file data request; a set request counts as a write.
      this.isRead = pririTiaFileAction.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE;
      this.file = new FileIdentifier(pririTiaFileAction.getFile());
    }

    public boolean isRead() {
      return isRead;
    }

    public FileIdentifier getFile() {
      return file;
    }
  }
}
