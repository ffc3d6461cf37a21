/*
 * Collects file actions into one batch, sends it through a FileActionSender, and lets callers read
 * each reply by the action ID returned when the request was queued. Each add method builds a
 * request and passes it to addRequest, which converts the file path and appends it to the shared
 * request list. sendAndWait and sendAsynch hand a copy of that list to the sender and then empty
 * it. sendAndWait also stores the replies in a map keyed by action ID, and the getters check each
 * reply's type and result before reading it. Callers must add requests, send, and then read; every
 * send discards the replies from the previous batch.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.exception.PririTiaClassCastException;
import com.priritia.fileSystem.exception.PririTiaUnknownException;
import com.priritia.fileSystem.priritiaFileAction.AbstractPririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.FlushFileRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetDiskInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.LockRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.RemoveChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.TruncateFileRequest;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * to add irequests to list and get Response by request.
 * 
 */
class PririTiaFileActionHandler {

  /**
   * Resource name used to look up the synch_manager_timeout setting, with 10000 passed as the
   * fallback value.
   */
  public static final String FILE_SYSTEM_RES_NAME = "priritia4";
  //default timeout value
  static final long DEFAULT_TIME_OUT = ResourceUtilities
          .getResourceInt(FILE_SYSTEM_RES_NAME, "synch_manager_timeout", 10000);
  private static final Logger LOGGER = LoggerFactory.getLogger(PririTiaFileActionHandler.class);
  /**
   * Requests queued for the next send; each send that finds requests empties this list.
   */
  private final List requestList = new ArrayList();
  /**
   * Replies from the most recent sendAndWait, keyed by Integer action ID; a later reply with the
   * same ID replaces an earlier one.
   */
  private final Map responseMap = new HashMap();
  private boolean dynamicTimeout = false;

  PririTiaFileActionHandler() {
  }

  int addOpenRequest(FileIdentifier file, int access) {
    OpenRequest request = new OpenRequest(file, access);
    return addRequest(request);
  }

  int addReadRequest(FileIdentifier file, long fileOff, int len, FileHash currentHash) {
    GetFileDataRequest request = new GetFileDataRequest(file, fileOff, len, currentHash);
    return addRequest(request);
  }

  /**
   * Copies only the len bytes starting at pos into a new array, so the request does not hold the
   * caller's buffer; e.g. pos 100 and len 10 copy buf[100..109] into a 10-byte array written from
   * index 0. A range past the end of buf makes System.arraycopy throw.
   */
  int addWriteRequest(FileIdentifier file, long offset, int len, byte[] buf, int pos) {
    byte[] buffer = new byte[len];
    System.arraycopy(buf, pos, buffer, 0, len);//only copy the data to write
    SetFileDataRequest request = new SetFileDataRequest(file, offset, len, buffer, 0,
            new FileHash());
    return addRequest(request);
  }

  int addCreateDirectoryRequest(FileIdentifier file) {
    CreateDirectoryRequest request = new CreateDirectoryRequest(file);
    return addRequest(request);
  }

  int addCreateFileRequest(FileIdentifier file) {
    CreateFileRequest request = new CreateFileRequest(file);
    return addRequest(request);
  }

  int addDeleteRequest(FileIdentifier file) {
    DeleteRequest request = new DeleteRequest(file);
    return addRequest(request);
  }

  int addMoveRequest(FileIdentifier file, String newPath) {
    // The target path is converted here because addRequest converts only the request's own file.
    String newPririTiaFilePath = JLanAdapterUtil.changeToPririTiaFilePath(newPath);
    MoveRequest request = new MoveRequest(file, newPririTiaFilePath);
    return addRequest(request);
  }

  int addGetFileInfoRequest(FileIdentifier file, boolean needDiskInfo) {
    GetFileInfoRequest request = null;
    // GetDiskInfoRequest is queued in place of a plain file-info request when disk info is needed;
    // it is assignable to GetFileInfoRequest, so it is read back through getFileInfo.
    if (needDiskInfo) {
      request = new GetDiskInfoRequest(file);
    } else {
      request = new GetFileInfoRequest(file);
    }
    return addRequest(request);
  }

  int[] addGetFileInfoRequest(List fileList) {
    // An empty list gives an empty array. Entries that are not FileIdentifier are skipped, which
    // leaves 0 in their slot, so the array keeps one position per list element.
    if (CollectionUtil.isEmptyList(fileList)) {
      return new int[0];
    }
    int[] actionIDs = new int[fileList.size()];
    for (int i = 0; i < fileList.size(); i++) {
      Object obj = fileList.get(i);
      if (obj instanceof FileIdentifier) {
        GetFileInfoRequest request = new GetFileInfoRequest((FileIdentifier) obj);
        actionIDs[i] = addRequest(request);
      }
    }
    return actionIDs;
  }

  int addGetChildrenRequest(FileIdentifier file, String pattern, int index, int maxCount,
          short preloadHint) {
    // The request is built with hint 0, whatever preloadHint is passed.
    GetChildListRequest request = new GetChildListRequest(file, pattern, index, maxCount,
            (short) 0);
    return addRequest(request);
  }

  int addCloseRequest(FileIdentifier file) {
    CloseRequest request = new CloseRequest(file);
    return addRequest(request);
  }

  int addSetModifiedTimeReqeust(FileIdentifier file, long modifiedTime) {
    SetFileInfoRequest request = new SetFileInfoRequest(file);
    request.setNameValue("modifiedTime", String.valueOf(modifiedTime));
    return addRequest(request);
  }

  int addSetReadOnlyRequest(FileIdentifier file, boolean readOnly) {
    SetFileInfoRequest request = new SetFileInfoRequest(file);
    request.setNameValue("readOnly", String.valueOf(readOnly));
    return addRequest(request);
  }

  int addSetFileInfoRequest(FileIdentifier file, PririTiaFileInfo fileInfo) {
    SetFileInfoRequest request = new SetFileInfoRequest(file);

    // Only the groups whose set flags are on are sent. For example, flags 0x6 (SET_ATTRIBUTES plus
    // SET_MODIFY_DATE) send readOnly, archive, hidden, system and modifiedTime, but not
    // accessTime; size and creation-date flags are not read here.
    if (fileInfo.hasSetFlag(PririTiaFileInfo.SET_ATTRIBUTES)) {
      request.setNameValue("readOnly", String.valueOf(fileInfo.isReadOnly()));
      request.setNameValue("archive", String.valueOf(fileInfo.isArchive()));
      request.setNameValue("hidden", String.valueOf(fileInfo.isHidden()));
      request.setNameValue("system", String.valueOf(fileInfo.isSystem()));
    }
    if (fileInfo.hasSetFlag(PririTiaFileInfo.SET_ACCESS_DATE)) {
      request.setNameValue("accessTime", String.valueOf(fileInfo.getAccessTime()));
    }
    if (fileInfo.hasSetFlag(PririTiaFileInfo.SET_MODIFY_DATE)) {
      request.setNameValue("modifiedTime", String.valueOf(fileInfo.getModifiedTime()));
    }
    return addRequest(request);
  }

  int addFlushRequest(FileIdentifier file) {
    FlushFileRequest request = new FlushFileRequest(file);
    return addRequest(request);
  }

  int addChangeNotificationRequest(FileIdentifier file) {
    AddChangeNotificationRequest request = new AddChangeNotificationRequest(file);
    return addRequest(request);
  }

  int addRemoveChangeNotificationRequest(FileIdentifier file, int actionID) {
    // The given actionID is passed into the new request, which gets its own ID from addRequest.
    RemoveChangeNotificationRequest request = new RemoveChangeNotificationRequest(file, actionID);
    return addRequest(request);
  }

  int addTruncateRequest(FileIdentifier file, long size) {
    TruncateFileRequest request = new TruncateFileRequest(file, size);
    return addRequest(request);
  }

  /**
   * Logs the range and then queues a LockRequest whose type code comes from the shared flag.
   */
  int addLockRequest(FileIdentifier file, long offset, long length, boolean shared) {
    LOGGER.debug(
            "[addLockRequest] debug: file=" + file.toString() + ", offset=" + offset + ", length="
            + length + ", shared=" + shared);
    int lockType;
    // lock type codes: 1 = shared, 2 = exclusive
    if (shared) {
      lockType = 1;
    } else {
      lockType = 2;
    }
    LockRequest request = new LockRequest(file, offset, length, lockType);
    return addRequest(request);
  }

  int addUnLockRequest(FileIdentifier file, long offset, long length) {
    LOGGER.debug(
            "[addUnlockRequest] debug: file=" + file.toString() + ", offset=" + offset + ", length="
            + length);
    // lock type code 3 = unlock
    LockRequest request = new LockRequest(file, offset, length, 3);
    return addRequest(request);
  }

  /**
   * The returned ID is the key for reading the reply after sendAndWait. The file path is turned
   * into PririTia form before the request is queued. A null file is left as is.
   */
  private int addRequest(PririTiaFileAction request) {
    // The ID comes from the request object itself. Callers keep it to find this request's reply
    // after sendAndWait.
    int actionID = request.getActionID();
    FileIdentifier file = request.getFile();
    if (file != null) {
      request.setFile(JLanAdapterUtil.changeToPririTiaFilePath(file));
    }
    requestList.add(request);
    return actionID;
  }

  /**
   * Returns true when nothing is queued or when replies arrive. Returns false when the sender
   * gives back no replies; the queued requests are still dropped in that case.
   */
  boolean sendAndWait(FileActionSender fileActionSender, long timeoutPassedIn) {
    // Cleared first so IDs from an earlier batch can't find stale replies. A lookup then throws
    // PririTiaClassCastException.
    clearResponseMap();
    if (CollectionUtil.isEmptyList(requestList)) {
      return true;
    }
    long timeout;
    // With dynamicTimeout on, the wait time comes from TimeoutMap for the first queued request's
    // file instead of the passed-in value.
    if (dynamicTimeout) {
      timeout = TimeoutMap.getInstance().getTimeout(
              ((PririTiaFileAction) requestList.get(0)).getFile());
    } else {
      timeout = timeoutPassedIn;
    }
    LOGGER.debug("Send file actions to " + ((PririTiaFileAction) requestList.get(0)).getFile().
            getPathName() + ", timeout is " + timeout);
    // The sender receives a copy, so the clearReqeustList call below cannot empty the list it is
    // working on.
    List responseList = fileActionSender.sendAndWait(new ArrayList(requestList), timeout);
    clearReqeustList();

    if (CollectionUtil.isEmpty(responseList)) {
      return false;
    }

    int n = responseList.size();
    for (int i = 0; i < n; i++) {
      Object obj = responseList.get(i);
      // Reply entries that are not AbstractResponse are ignored; a lookup for their IDs later
      // throws PririTiaClassCastException.
      if (obj instanceof AbstractResponse) {
        AbstractResponse response = (AbstractResponse) obj;
        responseMap.put(new Integer(response.getActionID()), response);
      }
    }
    return true;
  }

  /**
   * Sends without waiting and stores no replies, so any getter called afterward finds the map
   * empty and throws.
   */
  void sendAsynch(FileActionSender fileActionSender) {
    clearResponseMap();
    if (CollectionUtil.isEmptyList(requestList)) {
      return;
    }

    fileActionSender.sendAsynch(new ArrayList(requestList));
    clearReqeustList();
  }

  void clearReqeustList() {
    requestList.clear();
  }

  private void clearResponseMap() {
    responseMap.clear();
  }

  /**
   * Returns true or throws; it never returns false.
   */
  boolean checkResponseResult(int actionID) throws PririTiaException {
    Object obj = responseMap.get(new Integer(actionID));
    return checkResponse(obj, AbstractResponse.class);
  }

  PririTiaFileInfo getFileInfo(int actionID, FileIdentifier file) throws PririTiaException {
    Object obj = responseMap.get(new Integer(actionID));
    // The caller's file, not a file taken from the reply, becomes the identity of the returned
    // info.
    checkResponse(obj, GetFileInfoResponse.class);
    GetFileInfoResponse response = (GetFileInfoResponse) obj;
    return new PririTiaFileInfo(file, response);
  }

  /**
   * Copies the reply's bytes into fileData at bufPos and returns the count. For example, with size
   * 512, a reply of 300 bytes copies 300 and returns 300. A reply of 600 bytes is logged, nothing
   * is copied, and 0 is returned. A negative reply size is returned unchanged with nothing copied.
   */
  int getFileData(int actionID, byte[] fileData, int bufPos, int size) throws PririTiaException {
    Object obj = responseMap.get(new Integer(actionID));
    checkResponse(obj, GetFileDataResponse.class);
    GetFileDataResponse response = (GetFileDataResponse) obj;
    int rdlen = response.getSize();
    if (rdlen >= 0 && rdlen <= size) {
      System.arraycopy(response.getFileData(), 0, fileData, bufPos, rdlen);
    } else if (rdlen > -1) {
      LOGGER.error("!!!! PririTiaFileActionHandler.getFileData(), asked for: " + size
              + " bytes, but got: " + rdlen);
      rdlen = 0; //oversized reply: report nothing read
    }
    return rdlen;
  }

  List getChildren(int actionID) throws PririTiaException {
    List childFileInfoList = new ArrayList();
    Object obj = responseMap.get(new Integer(actionID));
    checkResponse(obj, GetChildListResponse.class);
    GetChildListResponse response = (GetChildListResponse) obj;

    // Child paths come back in PririTia form and are converted to JLan form. A child that fails
    // the cast or the conversion is logged and skipped, so the result can be shorter than the
    // reply's list.
    List fileInfoResponseList = response.getPririTiaFileList();
    if (CollectionUtil.isEmptyList(fileInfoResponseList)) {
      return new ArrayList();
    }
    int n = fileInfoResponseList.size();
    for (int i = 0; i < n; i++) {
      try {
        GetFileInfoResponse getFileInfoResponse = (GetFileInfoResponse) fileInfoResponseList.get(i);
        FileIdentifier file = JLanAdapterUtil.changeToJLanFilePath(getFileInfoResponse.getFile());
        childFileInfoList.add(new PririTiaFileInfo(file, getFileInfoResponse));
      } catch (Exception e) {
        LOGGER.error("Fail to get child, " + response.getFile() + ": " + e.getClass());
      }
    }

    return childFileInfoList;
  }

  /**
   * A missing (null) or wrongly typed reply throws PririTiaClassCastException. Result 1 rethrows the
   * server's exception. Any other nonzero result throws PririTiaUnknownException.
   */
  private static boolean checkResponse(Object obj, Class responseClass) throws PririTiaException {
    if (!(responseClass.isInstance(obj))) {
      LOGGER.info("&&&& PRIRITIA Class Cast Exception, got: " + obj + " was expecting: "
              + responseClass);
      throw new PririTiaClassCastException("It is not a " + responseClass + " instance");
    }
    //check for a fatal error (0 = success, 1 = failure)
    AbstractResponse response = (AbstractResponse) obj;
    // Result RESULT_OK passes; result 1 wraps the server's exception; any other code is reported
    // as unknown.
    if (response.getResult() != AbstractPririTiaFileAction.RESULT_OK) {
      int result = response.getResult();
      switch (result) {
        case 1:
          throw new PririTiaException(response.getException());
        default:
          throw new PririTiaUnknownException("Unknown type Exception threw out (num: "
                  + result + ").");
      }
    }
    return true;
  }
}
