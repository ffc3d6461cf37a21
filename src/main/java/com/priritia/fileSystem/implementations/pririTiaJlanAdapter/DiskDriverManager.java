/*
 * Keeps the network server's share list in step with the top-level folders of one session's file
 * system. initShare lists the children of "/" in one blocking request and publishes one disk share
 * per child. Every share is backed by a single driver that is created lazily and held statically.
 * initShare also watches the root, so later create or online notifications add a share and delete
 * or offline ones remove it. The session must be set before initShare runs; a new session clears
 * the initialized flag so the next initShare rebuilds the list.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.priritiaFileAction.CreateChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.DeleteChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OfflineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OnlineChangeNotification;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.exception.PririTiaTimeoutException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.drabedor.server.NetworkServer;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.DeviceContextException;
import com.drabedor.server.core.SharedDevice;
import com.drabedor.server.core.SharedDeviceList;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.DiskSharedDevice;
import com.drabedor.server.filesys.DiskSizeInterface;
import com.drabedor.server.filesys.SrvDiskInfo;
import com.drabedor.server.filesys.VolumeInfo;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class DiskDriverManager {

  /**
   * Count limit passed in the root listing request. It is static, so setMaxChildCount changes it
   * for every manager.
   */
  private static int maxChildCount = Integer.MAX_VALUE;

  /**
   * The class is looked up by name and cached in diskDriverManagerClass. That field is declared
   * further down without an initializer, so it is still null here and keeps the value assigned
   * during this call.
   */
  private static final Logger LOGGER = LoggerFactory
	    .getLogger(DiskDriverManager.diskDriverManagerClass == null ? (diskDriverManagerClass = classForName("com.priritia.fileSystem.implementations.pririTiaJlanAdapter.DiskDriverManager")) : DiskDriverManager.diskDriverManagerClass);
  private final NetworkServer networkServer;

  /**
   * Null until set; initShare throws while it is null.
   */
  private SessionIdentifier sessionID = null;
  private FileActionSender fileActionSender = null;
  /**
   * Set once an initShare call claims initialization. It is cleared by setSessionID with a new
   * session, by unitialize, and by a failed listing.
   */
  private boolean shareInitialized = false;

  /**
   * Static, so one driver serves every share of every manager in the JVM. Once created,
   * synchDiskDriver and diskDrv refer to the same object.
   */
  private  static PririTiaSynchDiskDriver synchDiskDriver = null;
  private static DiskInterface diskDrv = null;
	
  private final DiskNotificationHandler diskNotificationHandler;

  /**
   * Maps each share's local path, which equals its name, to its DiskDeviceContext, so deleteShare
   * can turn off that context's change handler.
   */
  private Map devCtxMap = new ConcurrentHashMap();

  /**
   * Remembered so that a driver created later starts with the last value passed to enableLock.
   */
  private static boolean lockEnabled = true;


  public DiskDriverManager(NetworkServer networkServer, FileSystemInterface supplier) {
    this.diskNotificationHandler =  new DiskNotificationHandler();
    fileActionSender = new FileActionSender(supplier);
    this.networkServer = networkServer;
  }

  /**
   * Shares are initialized at once, so a PririTiaException from the listing propagates out of the
   * constructor.
   */
  public DiskDriverManager(NetworkServer networkServer, FileSystemInterface supplier, SessionIdentifier sessionID)
      throws PririTiaException {
    this(networkServer, supplier);
    this.sessionID = sessionID;
    initShare();
  }

  /**
   * Null is ignored, and the same session changes nothing. A different session clears the
   * initialized flag without removing current shares, and the shared driver, if it exists,
   * prepares its sender again.
   */
  public void setSessionID(SessionIdentifier sessionID) {

    if (sessionID == null) {
      return;
    }
    if (!sessionID.equals(this.sessionID)) {
      shareInitialized = false;
      this.sessionID = sessionID;
      if (synchDiskDriver != null) {

        synchDiskDriver.prepareSender();
      }
    }
  }

  public SessionIdentifier getSessionID() {
    return sessionID;
  }

  /**
   * Only a direct child of the root becomes a share, named after the converted folder. The watch
   * is keyed on the identifier as passed in, and deleteShare uses that same key to cancel it.
   */
  public void addShare(FileIdentifier sharedFolder) {

    FileIdentifier pririTiaSharedFolder = JLanAdapterUtil.changeToPririTiaFilePath(sharedFolder);
    // is not device
    if (!isDevice(pririTiaSharedFolder)) {
      return;
    }

    addShare(pririTiaSharedFolder.getName(), pririTiaSharedFolder.getName());

    diskNotificationHandler.addWatch(sharedFolder);
  }

  /**
   * Returns early when a share of that name already exists, so a duplicate name keeps its first
   * device.
   */
  private void addShare(String name, String path) {

    if (networkServer.getConfiguration().getShares().findShare(name) != null) {
      return;
    }

    try {
      DiskInterface diskDrv = createDiskInterface(fileActionSender);

      NameValueList nameList = new NameValueList();
      // These parameters go to the driver's createContext and are also stored on the context. The
      // "class" entry carries the RequestFilter class name, and LocalPath carries the folder.
      NameValue nameVal = new NameValue("class",
          "com.priritia.fileSystem.implementations.pririTiaJlanAdapter.RequestFilter");
      nameList.addItem(nameVal);

      nameVal = new NameValue("LocalPath", path);
      nameList.addItem(nameVal);

      DiskDeviceContext devCtx = (DiskDeviceContext) diskDrv.createContext(nameList);
      devCtx.setConfigurationParameters(nameList);
      // Enables the change handler that the NotificationHandler is attached to below; deleteShare
      // turns it off again.
      devCtx.enableChangeHandler(true);
      devCtxMap.put(path, devCtx);
      NotificationHandler notificationHandler = new NotificationHandler(devCtx, fileActionSender);
      devCtx.getChangeHandler().addNotifyRequestListener(notificationHandler);

      VolumeInfo volInfo = new VolumeInfo(name);
      devCtx.setVolumeInformation(volInfo);

      SrvDiskInfo diskInfo = new SrvDiskInfo();
      try {
        // Falls back to a fixed geometry when the driver can't report size or throws IOException.
        // 1280 units of 64 blocks of 512 bytes is 41,943,040 bytes (40 MiB) in total, and 1152
        // free units is 37,748,736 bytes (36 MiB) free.
        if (diskDrv instanceof DiskSizeInterface) {
          ((DiskSizeInterface) diskDrv).getDiskInformation(devCtx, diskInfo);
        } else {

          diskInfo = new SrvDiskInfo(1280, 64, 512, 1152);
        }
      } catch (IOException e) {
         diskInfo = new SrvDiskInfo(1280, 64, 512, 1152);
      }
      devCtx.setDiskInformation(diskInfo);

      DiskSharedDevice diskDev = new DiskSharedDevice(name, diskDrv, devCtx);

      diskDev.setComment(name);
      diskDev.setAccessControlList(null);

      devCtx.startFilesystem(diskDev);

      networkServer.getConfiguration().getShares().addShare(diskDev);

    } catch (DeviceContextException e) {
      // The failure is only logged; the caller is not told that the share was not added.
      LOGGER.error("Fail to add share " + name, e);
    }

  }

  public boolean isAddedShare(String name) {
    return (networkServer.getConfiguration().getShares().findShare(name) != null);
  }

  /**
   * Creates the shared driver on the first call only, using the given sender, this manager and the
   * current lock setting. Later calls ignore the argument and return the same driver.
   */
  private synchronized DiskInterface createDiskInterface(FileActionSender fileActionSender) {
    if (diskDrv == null) {
      synchDiskDriver = new PririTiaSynchDiskDriver(fileActionSender, this);
      synchDiskDriver.setEnableLocking(lockEnabled);
      diskDrv = synchDiskDriver;
    }

    return diskDrv;
  }

  /**
   * This and startup do nothing until the first share has created the driver.
   */
  public void shutdown() {

    if (null != synchDiskDriver) {
      synchDiskDriver.shutdown();
    }

  }

  public void startup() {
    if (null != synchDiskDriver) {
      synchDiskDriver.startup();
    }

  }

  /**
   * Static: the value is stored for drivers created later and applied to the existing one.
   */
  public static void enableLock(boolean enable) {
    lockEnabled = enable;
    if (synchDiskDriver != null) {
      synchDiskDriver.setEnableLocking(enable);
    }

  }

  /**
   * Only a direct child of the root is handled. The share is removed from the server list and its
   * watch is cancelled. Its change handler is then disabled through the context stored here; if
   * none was stored, the removed device's context is used when it is a disk context.
   */
  public void deleteShare(FileIdentifier sharedFolder) {

    FileIdentifier pririTiaSharedFolder = JLanAdapterUtil.changeToPririTiaFilePath(sharedFolder);
    // is not device
    if (!isDevice(pririTiaSharedFolder)) {
      return;
    }

    SharedDevice device = deleteShare(pririTiaSharedFolder.getName());

    diskNotificationHandler.removeWatch(sharedFolder);

    if (devCtxMap.containsKey(pririTiaSharedFolder.getName())) {
      DiskDeviceContext devCtx = (DiskDeviceContext) devCtxMap.get(pririTiaSharedFolder.getName());
      devCtx.enableChangeHandler(false);
      devCtxMap.remove(pririTiaSharedFolder.getName());

    } else if (device != null) {
      DeviceContext context = device.getContext();
      if (context instanceof DiskDeviceContext) {
        ((DiskDeviceContext) context).enableChangeHandler(false);
      }
    }
  }

  private SharedDevice deleteShare(String name) {
    return networkServer.getConfiguration().getShares().deleteShare(name);
  }

  /**
   * Throws a plain PririTiaException when the session or the server is missing.
   */
  public void initShare() throws PririTiaException {

    if ((sessionID == null) || (networkServer == null)) {
      throw new PririTiaException();
    }
    // Check-and-set under the lock lets only one caller continue. The flag is set before the
    // listing and cleared again if the listing fails, so a later call can retry.
    synchronized (this) {
      if (shareInitialized) {
        return;
      }
      shareInitialized = true;
    }
    // Existing shares are removed first, so the list is rebuilt only from this session's root
    // listing.
    clearShare();
    // The root watch is what turns later notifications about top-level folders into share changes.
    diskNotificationHandler.addWatch(getRootFileIdentifier());

    fileActionSender.addNotificationListener(diskNotificationHandler);

    try {
      initShare(sessionID);
    } catch (PririTiaException e) {
      synchronized (this) {
        shareInitialized = false;
      }
      throw e;
    }
  }

  /**
   * Clears the flag and removes every share, so the next initShare lists the root again.
   */
  public void unitialize() {
    shareInitialized = false;
    clearShare();

  }

  /**
   * Each share name becomes an identifier under the current session and goes through the public
   * deleteShare. That call also cancels the share's watch and disables its change handler.
   */
  private void clearShare() {

    SharedDeviceList shares = networkServer.getConfiguration().getShares();
    Enumeration shrEnum = shares.enumerateShares();

    while (shrEnum.hasMoreElements()) {
      SharedDevice shr = (SharedDevice) shrEnum.nextElement();
      FileIdentifier shareFolderID = getFileIdentifier(shr.getName());
      deleteShare(shareFolderID);

    }

  }

  /**
   * Lists the root's children in one blocking request, starting at offset 0 and returning up to
   * maxChildCount entries. A share is then added for each child, and an empty list adds none.
   */
  private void initShare(SessionIdentifier sessionID) throws PririTiaException {

    PririTiaFileActionHandler handler = getFileActionHandler();
    FileIdentifier absoluteRoot = new FileIdentifier(sessionID, "/", null);

    int actionID = handler.addGetChildrenRequest(absoluteRoot, null, 0, maxChildCount,
        (short) 0);

    // On timeout no shares are added, and PririTiaTimeoutException is thrown.
    if (!handler.sendAndWait(fileActionSender, PririTiaFileActionHandler.DEFAULT_TIME_OUT)) {
      throw new PririTiaTimeoutException();
    }

    List childInfoList = handler.getChildren(actionID);

    int childCount = childInfoList.size();

    for (int i = 0; i < childCount; i++) {
      // Each entry must be a PririTiaFileInfo; any other type makes this cast throw.
      PririTiaFileInfo shareFolderInfo = (PririTiaFileInfo) childInfoList.get(i);
      addShare(shareFolderInfo.getFileIdentifier());
    }

    handler.sendAsynch(fileActionSender);

  }

  public boolean isShareInitialized() {
    return shareInitialized;
  }

  /**
   * Returns a new handler on every call, so requests from different callers are never queued
   * together.
   */
  static PririTiaFileActionHandler getFileActionHandler() {
    return new PririTiaFileActionHandler();
  }

  FileIdentifier getFileIdentifier(DeviceContext context, String path) {
    return getFileIdentifier(context.getDeviceName(), path);
  }

  FileIdentifier getRootFileIdentifier() {
    return getFileIdentifier("/");
  }

  FileIdentifier getFileIdentifier(String pathName) {
    SessionIdentifier session = getSessionID();
    return new FileIdentifier(session, pathName);
  }

  /**
   * Joins the device name and path with JLanAdapterUtil.buildPath and binds the result to the
   * current session.
   */
  FileIdentifier getFileIdentifier(String deviceName, String path) {
    String pathName = JLanAdapterUtil.buildPath(deviceName, path);
    return getFileIdentifier(pathName);
  }

  /**
   * Affects only listings made after the call.
   */
  public static void setMaxChildCount(int count) {
    maxChildCount = count;
  }

  // assume that the path name is PririTia Logical Path
  private boolean isDevice(FileIdentifier file) {
    // True only for a direct child of the root: "/docs" named "docs" passes, while "/docs/a" named
    // "a" fails. The char '/' plus the String name concatenates to a String.
    return file.getPathName().equals('/' + file.getName());
  }

  public static int getMaxChildCount() {
    return maxChildCount;
  }

  /**
   * Tracks change-notification watches by file and turns notifications about top-level folders
   * into share additions and deletions.
   */
  private class DiskNotificationHandler implements NotificationListener {

    /**
     * Maps each file to the action ID of its watch request; incoming notifications are matched
     * against these IDs.
     */
    private final Map watchMap = new ConcurrentHashMap();

    /**
     * Sends the watch request without waiting. A second watch on the same file replaces the stored
     * ID.
     */
    private void addWatch(FileIdentifier file) {
      PririTiaFileActionHandler handler = getFileActionHandler();

      int watchActionID = handler.addChangeNotificationRequest(file);
      watchMap.put(file, new Integer(watchActionID));

      handler.sendAsynch(fileActionSender);
    }

    /**
     * A null file, or one without a stored watch, is ignored. Otherwise the removal request is
     * sent with the watch's action ID, without waiting.
     */
    private void removeWatch(FileIdentifier file) {
      if (file == null) {
        return;
      }

      Integer actionID = (Integer) watchMap.remove(file);
      if (actionID == null) {
        return;
      }

      PririTiaFileActionHandler handler = getFileActionHandler();
      handler.addRemoveChangeNotificationRequest(file, actionID);

      handler.sendAsynch(fileActionSender);
    }

    /**
     * Handles the notifications one at a time, in list order.
     */
    public void notifyChange(List notificationList) {
      int n = notificationList.size();

      for (int i = 0; i < n; i++) {
        notifyChange((PririTiaChangeNotification) notificationList.get(i));
      }
    }

    /**
     * A notification is dropped unless its action ID belongs to a current watch and its file is a
     * direct child of the root. Create and online add a share, delete and offline remove it, and
     * any other kind is ignored.
     */
    private void notifyChange(PririTiaChangeNotification notification) {

      if (!watchMap.containsValue(new Integer(notification.getActionID()))
          || !isDevice(notification.getFile())) {
        return;
      }

      if ((notification instanceof CreateChangeNotification)
          || (notification instanceof OnlineChangeNotification)) {
        addShare(notification.getFile());
      } else if ((notification instanceof DeleteChangeNotification)
          || (notification instanceof OfflineChangeNotification)) {
        deleteShare(notification.getFile());
      }
    }

    /**
     * Does nothing; shares change only through notifyChange.
     */
    public void fileDelete(FileIdentifier fileId) {
      // do nothing
    }

  }
  
  
  /**
   * A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException as its
   * cause. This lets the static LOGGER initializer call it without handling a checked exception.
   */
  static Class classForName(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
  }

  /**
   * Cache filled by the LOGGER initializer; it has no initializer of its own, so that value is
   * kept.
   */
  static Class diskDriverManagerClass;
}
