/*
 * Tracks file data transfers passing through this decorator and reports them to the
 * TransferStatusManager without looking up file sizes. The first get or set file data request for
 * a file creates and registers a DeviceTransfer with a fixed total size. Later requests set its
 * byte count to the end position of the request. A daemon timer checks every second and removes
 * transfers idle beyond 10000, and actions in both directions are passed on unchanged.
 */
package com.priritia.fileSystem.implementations.g;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.FileSystemDecorator;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lorlelin.webTop.device.disksharing.util.transferStatus.DeviceTransfer;
import lorlelin.webTop.device.disksharing.util.transferStatus.TransferStatusManager;

/**
 * Tracks file data transfers with a fixed assumed size and reports them to the TransferStatusManager.
 */
public class SimpleFileTransferMonitor extends FileSystemDecorator {
  private Map activeFileMap = new Hashtable(10);
  Timer timer;

  public static final int CLEANING_INTERVAL = 1000;
  /**
   * Larger than FileTransferMonitor's 3000, so idle transfers stay listed longer before clean
   * removes them.
   */
  public static final int MAX_IDLE_FILE_ACTIVITY_PERIOD = 10000;

  public SimpleFileTransferMonitor(com.priritia.fileSystem.FileSystemInterface fileSystem) {
    super(fileSystem);
    scheduleCleanerTimer();
  }

  /**
   * This method is started to remove non-active files from notifaciton window.
   */
  private void scheduleCleanerTimer() {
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
    timer.cancel();
  }

  private void clean() {
    if (activeFileMap.size() == 0)
      return;

    // Any exception is swallowed without logging, which keeps the timer thread alive for the next
    // run.
    try {
      Iterator iterator = activeFileMap.keySet().iterator();
      while (iterator.hasNext()) {
        FileIdentifier fileKey = (FileIdentifier) iterator.next();
        DeviceTransfer deviceTransfer = (DeviceTransfer) activeFileMap.get(fileKey);
        int idlePeriod = deviceTransfer.getIdlePeriod();
        if (idlePeriod > MAX_IDLE_FILE_ACTIVITY_PERIOD) {
          // Removing through the iterator keeps the iteration valid before the status manager is
          // told.
          iterator.remove();
          TransferStatusManager.getSingleton().removeDeviceTransfer(deviceTransfer);
        }
      }
    } catch (Exception e) {
      // todo stop the cleaner timer if there is an exception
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

        if (deviceTransfer == null) {
          //todo use real user item
          UserItem user = AuthorizationUtil.getRootUser();
          // A get request is a read (direction -1) and a set request a write (direction 1).
          boolean isRead = pririTiaFileAction.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE;
          short direction = isRead ? (short) -1 : (short) 1;
          //todo incorporate file size here
          long totalSize = 1000000;
          deviceTransfer = new DeviceTransfer(user, direction,
                                              file.getName(), totalSize);
          activeFileMap.put(file, deviceTransfer);
          TransferStatusManager.getSingleton().addDeviceTransfer(deviceTransfer);
        } else {
          long bytesTransferred = 0;
          if (actionType == FileActionType.GETFILEDATAREQUEST_TYPE) {
            GetFileDataRequest getFileDataRequest = (GetFileDataRequest) pririTiaFileAction;
            // The count is set to the request's end position, not added to, so a request earlier
            // in the file lowers it.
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
        }
      }
    }

    super.sendFileActions(fileActions);
  }

  /**
   * Inbound actions pass through untouched, since no lookup is ever pending here.
   */
  public void receiveFileActions(List fileActions) {
    super.receiveFileActions(fileActions);
  }

}
