/*
 * Tracks, per session, the change notification request placed on each device and the file-level
 * requests that depend on it, so several file requests on one device can share one device request.
 * A single instance holds a concurrent map from session to SessionRecord; each SessionRecord maps
 * device FileIdentifiers to DeviceRecords and maps each associated file to the set of its request
 * ids. generateAddChangeNotificationRequestOnDevice either returns a new device request or
 * attaches the file request to the existing one and returns null. findAssociatedFileNeedNotify
 * maps an incoming notification back to file paths and request ids, and the remove methods build
 * RemoveChangeNotificationRequests from the stored device ids. Records are created lazily with
 * putIfAbsent, so concurrent callers end up sharing one record.
 */
package com.priritia.fileSystem.implementations.d;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.OfflineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OnlineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.RemoveChangeNotificationRequest;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;
import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArraySet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeNotificationRequestManager
{
  /**
   * Created on first use; getInstance is synchronized, so the check and the creation run as one
   * step even with concurrent callers.
   */
  private static ChangeNotificationRequestManager instance = null;
  
  /**
   * SessionIdentifier to SessionRecord; entries are created by getSessionRequestRecord and removed
   * only by removeChangeNotificationRecord.
   */
  private ConcurrentMap sessionChangeNotificationRequestRecordMap = new ConcurrentHashMap(10);
  
  private ChangeNotificationRequestManager() {}
  
  public static synchronized ChangeNotificationRequestManager getInstance()
  {
    if (instance == null) {
      instance = new ChangeNotificationRequestManager();
    }
    return instance;
  }
  


  /**
   * The device key is built from the given device name plus the associated file's session and
   * transcoding string, and later lookups depend on FileIdentifier equality for keys built this
   * way. A null return means the device already has an add request, so the caller sends nothing.
   */
  public AddChangeNotificationRequest generateAddChangeNotificationRequestOnDevice(String device, AddChangeNotificationRequest associatedFileRequest)
  {
    FileIdentifier associatedFile = associatedFileRequest.getFile();
    FileIdentifier deviceFile = new FileIdentifier(associatedFile.getSession(), device, associatedFile.getTransCodingString());
    

    // Reuse applies only when the device record carries an add id; a record that holds only
    // associated files does not count.
    if (existChangeNotificationRequest(deviceFile, associatedFile.getSession()))
    {
      registeAssociatedFileRequest(deviceFile, associatedFileRequest);
      return null;
    }
    

    // The new request's action id becomes the device's add id, which findAssociatedFileNeedNotify
    // later compares against the notification's action id.
    AddChangeNotificationRequest result = new AddChangeNotificationRequest(deviceFile);
    SessionRecord sessionRequestRecord = getSessionRequestRecord(associatedFile.getSession());
    sessionRequestRecord.addChangeNotificationRequest(deviceFile, result.getActionID(), associatedFileRequest);
    

    return result;
  }
  
  /**
   * Issues a fresh add request for an already known device and overwrites its stored add id;
   * associated file entries already on the record stay in place.
   */
  public AddChangeNotificationRequest updateAddChangeNotificationRequestOnDevice(FileIdentifier device)
  {
    AddChangeNotificationRequest result = new AddChangeNotificationRequest(device);
    SessionRecord sessionRequestRecord = getSessionRequestRecord(device.getSession());
    sessionRequestRecord.addChangeNotificationRequest(device, result.getActionID(), null);
    

    return result;
  }
  
  /**
   * Null when the session is unknown or has no device records; an empty list when records exist
   * but none has an add id.
   */
  public List generateRemoveChangeNotificationRequest(SessionIdentifier session)
  {
    SessionRecord sessionRequestRecord = (SessionRecord)sessionChangeNotificationRequestRecordMap.get(session);
    if (sessionRequestRecord != null) {
      return sessionRequestRecord.generateRemoveChangeNotificationRequest();
    }
    return null;
  }
  


  /**
   * Null when there is no session record, no device record or no add id for that device.
   */
  public RemoveChangeNotificationRequest generateRemoveChangeNotificationRequest(FileIdentifier device)
  {
    SessionRecord sessionRequestRecord = (SessionRecord)sessionChangeNotificationRequestRecordMap.get(device.getSession());
    if (sessionRequestRecord != null) {
      return sessionRequestRecord.generateRemoveChangeNotificationRequest(device);
    }
    return null;
  }
  
  public Integer getChangeNotificationRequestIdOnDevice(FileIdentifier device) {
    SessionRecord sessionRequestRecord = (SessionRecord)sessionChangeNotificationRequestRecordMap.get(device.getSession());
    if (sessionRequestRecord != null) {
      return sessionRequestRecord.getChangeNotificationRequestIdOnDevice(device);
    }
    return null;
  }
  
  /**
   * Null for anything that is not a PririTiaChangeNotification, for an unknown session, or for a
   * notification on a device with no record.
   */
  public Map findAssociatedFileNeedNotify(PririTiaFileAction changeNotificationResponse)
  {
    // Filters out every other action type before the session map is consulted.
    if (!isChangeNotification(changeNotificationResponse)) {
      return null;
    }
    
    // The notification's file is also used as the device key inside SessionRecord.
    SessionRecord sessionRequestRecord = (SessionRecord)sessionChangeNotificationRequestRecordMap.get(changeNotificationResponse.getFile().getSession());
    if (sessionRequestRecord != null)
      return sessionRequestRecord.findAssociatedFileNeedNotify(changeNotificationResponse);
    return null;
  }
  
  /**
   * Detaches one request id from the device record and from the file's own id set; the device's
   * add id is left in place, and nothing happens for an unknown session.
   */
  public void removeAssociatedFileChangeNotification(String device, FileIdentifier associatedFile, Integer requestId)
  {
    SessionRecord sessionRequestRecord = (SessionRecord)sessionChangeNotificationRequestRecordMap.get(associatedFile.getSession());
    if (sessionRequestRecord != null) {
      sessionRequestRecord.removeAssociatedFileRequest(device, associatedFile, requestId);
    }
  }
  
  /**
   * Drops all device and file records for the session without building remove requests, so
   * generateRemoveChangeNotificationRequest(session) must run first if they are needed; a later
   * call for the session starts from a fresh record.
   */
  public void removeChangeNotificationRecord(SessionIdentifier session)
  {
    sessionChangeNotificationRequestRecordMap.remove(session);
  }
  
  /**
   * Looks up ids stored under the path string on the given device record; null when the device or
   * path has none.
   */
  public Integer[] findOriginalRequestsOnFile(FileIdentifier device, String file)
  {
    SessionRecord sessionRequestRecord = (SessionRecord)sessionChangeNotificationRequestRecordMap.get(device.getSession());
    if (sessionRequestRecord != null) {
      return sessionRequestRecord.findOriginalRequestsOnFile(device, file);
    }
    return null;
  }
  
  /**
   * Creates the session record if needed; an id already in the file's set leaves it unchanged.
   */
  public void registerFileOriginalRequest(AddChangeNotificationRequest originalRequest) {
    SessionRecord sessionRequestRecord = getSessionRequestRecord(originalRequest.getFile().getSession());
    sessionRequestRecord.registerFileOriginalRequest(originalRequest);
  }
  
  /**
   * Once the file's set becomes empty its entry is removed.
   */
  public void removeFileOriginalRequest(FileIdentifier file, Integer requestId) {
    SessionRecord sessionRequestRecord = getSessionRequestRecord(file.getSession());
    if (sessionRequestRecord != null) {
      sessionRequestRecord.removeFileOriginalRequest(file, requestId);
    }
  }
  
  /**
   * Returns a copy of the file's id set as an array, or null when the session or file has none.
   */
  public Integer[] findOriginalRequestsOnFile(FileIdentifier file)
  {
    SessionRecord sessionRequestRecord = (SessionRecord)sessionChangeNotificationRequestRecordMap.get(file.getSession());
    if (sessionRequestRecord != null) {
      return sessionRequestRecord.findOriginalRequestsOnFile(file);
    }
    return null;
  }
  
  /**
   * Returns the key set of the file map, which as a ConcurrentHashMap view reflects later changes;
   * null for an unknown session or when no files are recorded.
   */
  public Set findFilesBeingWatched(SessionIdentifier session)
  {
    SessionRecord sessionRequestRecord = (SessionRecord)sessionChangeNotificationRequestRecordMap.get(session);
    if (sessionRequestRecord != null) {
      return sessionRequestRecord.findFilesBeingWatched();
    }
    return null;
  }
  
  public static boolean isChangeNotification(PririTiaFileAction fileAction) {
    return fileAction instanceof PririTiaChangeNotification;
  }
  
  public static boolean isOffOnLineChangeNotification(PririTiaFileAction fileAction) {
    return ((fileAction instanceof OfflineChangeNotification)) || ((fileAction instanceof OnlineChangeNotification));
  }
  
  public static boolean isChangeNotificationRequest(PririTiaFileAction fileAction) {
    return ((fileAction instanceof AddChangeNotificationRequest)) || ((fileAction instanceof RemoveChangeNotificationRequest));
  }
  
  /**
   * True only when a session record exists and the device record has a non-null add id.
   */
  private boolean existChangeNotificationRequest(FileIdentifier device, SessionIdentifier session)
  {
    SessionRecord sessionRequestRecord = (SessionRecord)sessionChangeNotificationRequestRecordMap.get(session);
    return (sessionRequestRecord != null) && (sessionRequestRecord.existChangeNotificationRequest(device));
  }
  
  private void registeAssociatedFileRequest(FileIdentifier device, AddChangeNotificationRequest associatedFileRequest)
  {
    FileIdentifier associatedFile = associatedFileRequest.getFile();
    SessionRecord sessionRequestRecord = getSessionRequestRecord(associatedFile.getSession());
    sessionRequestRecord.registeAssociatedFileRequest(device, associatedFileRequest);
  }
  
  /**
   * Get-or-create: when two threads race, putIfAbsent keeps the first stored record and the other
   * new record is discarded, so both callers return the same instance.
   */
  private SessionRecord getSessionRequestRecord(SessionIdentifier session)
  {
    SessionRecord result = null;
    result = (SessionRecord)sessionChangeNotificationRequestRecordMap.get(session);
    
    if (result == null)
    {
      result = new SessionRecord(session);
      
      SessionRecord previousRecord = (SessionRecord)sessionChangeNotificationRequestRecordMap.putIfAbsent(session, result);
      

      return previousRecord == null ? result : previousRecord;
    }
    
    return result;
  }
  


  // Per-session record of device change notification requests and of the original requests on each file.
  private class SessionRecord
  {
    private SessionIdentifier session = null;
    /**
     * Device FileIdentifier to DeviceRecord.
     */
    private ConcurrentMap deviceChangeNotificationRequestRecordMap = new ConcurrentHashMap(10);
    

    /**
     * Associated file FileIdentifier to a CopyOnWriteArraySet of Integer request ids.
     */
    private ConcurrentMap fileOriginalRequestMap = new ConcurrentHashMap(10);
    
    private SessionIdentifier getSession()
    {
      return session;
    }
    
    private SessionRecord(SessionIdentifier session) {
      this.session = session;
    }
    
    private boolean existChangeNotificationRequest(FileIdentifier device) {
      DeviceRecord deviceRequestRecord = (DeviceRecord)deviceChangeNotificationRequestRecordMap.get(device);
      return (deviceRequestRecord != null) && (deviceRequestRecord.getAddChangeNotificationRequestId() != null);
    }
    
    /**
     * Writes the request to both the device record (by path) and the per-file set, so lookups from
     * either side find it. Integer.valueOf(String.valueOf(id)) yields an Integer with the same
     * value as the int action id.
     */
    private void registeAssociatedFileRequest(FileIdentifier device, AddChangeNotificationRequest associatedFileRequest)
    {
      DeviceRecord deviceRequestRecord = getDeviceRequestRecord(device);
      deviceRequestRecord.addAccociatedFileRequest(associatedFileRequest.getFile().getPathName(), Integer.valueOf(String.valueOf(associatedFileRequest.getActionID())));
      


      registerFileOriginalRequest(associatedFileRequest);
    }
    
    /**
     * Overwrites any earlier add id. Example: file request 7 attached to new device request 12
     * leaves the device record with add id 12 and path mapped to {7}, and the file's set as {7}.
     */
    private void addChangeNotificationRequest(FileIdentifier device, int requestId, AddChangeNotificationRequest associatedFileRequest)
    {
      DeviceRecord deviceRequestRecord = getDeviceRequestRecord(device);
      deviceRequestRecord.setAddChangeNotificationRequestId(Integer.valueOf(String.valueOf(requestId)));
      
      if (associatedFileRequest != null)
      {
        deviceRequestRecord.addAccociatedFileRequest(associatedFileRequest.getFile().getPathName(), Integer.valueOf(String.valueOf(associatedFileRequest.getActionID())));
        


        registerFileOriginalRequest(associatedFileRequest);
      }
    }
    

    /**
     * Same putIfAbsent get-or-create as the session and device records, so concurrent first adds
     * share one set.
     */
    private void registerFileOriginalRequest(AddChangeNotificationRequest originalRequest)
    {
      FileIdentifier file = originalRequest.getFile();
      Set requestIdSet = (Set)fileOriginalRequestMap.get(file);
      if (requestIdSet == null)
      {
        requestIdSet = new CopyOnWriteArraySet();
        Object previousValue = fileOriginalRequestMap.putIfAbsent(file, requestIdSet);
        if (previousValue != null) {
          requestIdSet = (Set)previousValue;
        }
      }
      requestIdSet.add(new Integer(originalRequest.getActionID()));
    }
    
    private void removeFileOriginalRequest(FileIdentifier file, Integer requestId)
    {
      Set requestIdSet = (Set)fileOriginalRequestMap.get(file);
      if (requestIdSet != null)
      {
        requestIdSet.remove(requestId);
        // Removing the empty set keeps the file out of findFilesBeingWatched.
        if (requestIdSet.size() == 0)
          fileOriginalRequestMap.remove(file);
      }
    }
    
    /**
     * Race handling matches getSessionRequestRecord: the record that putIfAbsent stored first is
     * returned to every caller.
     */
    private DeviceRecord getDeviceRequestRecord(FileIdentifier device)
    {
      DeviceRecord result = null;
      result = (DeviceRecord)deviceChangeNotificationRequestRecordMap.get(device);
      
      if (result == null)
      {
        result = new DeviceRecord(device);
        
        DeviceRecord previousRecord = (DeviceRecord)deviceChangeNotificationRequestRecordMap.putIfAbsent(device, result);
        
        return previousRecord == null ? result : previousRecord;
      }
      
      return result;
    }
    
    private void removeAssociatedFileRequest(String device, FileIdentifier associatedFile, Integer requestId)
    {
      // Rebuilds the device key the same way generateAddChangeNotificationRequestOnDevice does.
      FileIdentifier deviceFile = new FileIdentifier(associatedFile.getSession(), device, associatedFile.getTransCodingString());
      
      DeviceRecord deviceRequestRecord = (DeviceRecord)deviceChangeNotificationRequestRecordMap.get(deviceFile);
      if (deviceRequestRecord != null) {
        deviceRequestRecord.removeAccociatedFileRequest(associatedFile.getPathName(), requestId);
      }
      
      // Runs even when no device record exists, so the per-file set is still cleaned up.
      removeFileOriginalRequest(associatedFile, requestId);
    }
    
    /**
     * Example: two device records, one with add id 12 and one with none, yield a list holding one
     * remove request for id 12.
     */
    private List generateRemoveChangeNotificationRequest()
    {
      if (deviceChangeNotificationRequestRecordMap.size() == 0) {
        return null;
      }
      List result = new ArrayList();
      Iterator iterator = deviceChangeNotificationRequestRecordMap.values().iterator();
      
      DeviceRecord deviceRequestRecord = null;
      while (iterator.hasNext())
      {
        deviceRequestRecord = (DeviceRecord)iterator.next();
        // Records holding only associated files have no add request to remove and are skipped.
        if (deviceRequestRecord.getAddChangeNotificationRequestId() != null)
        {
          RemoveChangeNotificationRequest removeChangeNotificationRequest = new RemoveChangeNotificationRequest(deviceRequestRecord.getDevice(), deviceRequestRecord.getAddChangeNotificationRequestId());
          

          result.add(removeChangeNotificationRequest);
        }
      }
      
      return result;
    }
    

    /**
     * Null when the session has no device records, the device is unknown or it has no add id.
     */
    private RemoveChangeNotificationRequest generateRemoveChangeNotificationRequest(FileIdentifier device)
    {
      if (deviceChangeNotificationRequestRecordMap.size() == 0) {
        return null;
      }
      DeviceRecord deviceRequestRecord = (DeviceRecord)deviceChangeNotificationRequestRecordMap.get(device);
      if (deviceRequestRecord != null)
      {
        Integer addChangeNotificationRequestId = deviceRequestRecord.getAddChangeNotificationRequestId();
        if (addChangeNotificationRequestId != null) {
          return new RemoveChangeNotificationRequest(device, addChangeNotificationRequestId);
        }
      }
      
      return null;
    }
    
    /**
     * Returns the stored add id, or null when there is no record for the device.
     */
    private Integer getChangeNotificationRequestIdOnDevice(FileIdentifier device)
    {
      if (deviceChangeNotificationRequestRecordMap.size() == 0) {
        return null;
      }
      DeviceRecord deviceRequestRecord = (DeviceRecord)deviceChangeNotificationRequestRecordMap.get(device);
      if (deviceRequestRecord != null) {
        return deviceRequestRecord.getAddChangeNotificationRequestId();
      }
      return null;
    }
    

    /**
     * Matches only when the notification's file equals a device key and its action id equals that
     * device's add id. Returns the record's own map of path to id set, so changes made through it
     * reach the record.
     */
    private Map findAssociatedFileNeedNotify(PririTiaFileAction changeNotificationResponse)
    {
      DeviceRecord deviceRequestRecord = (DeviceRecord)deviceChangeNotificationRequestRecordMap.get(changeNotificationResponse.getFile());
      

      if ((deviceRequestRecord != null) && (deviceRequestRecord.getAddChangeNotificationRequestId().intValue() == changeNotificationResponse.getActionID())) {
        return deviceRequestRecord.getAssociatedFileRequestMap();
      }
      return null;
    }
    
    private Integer[] findOriginalRequestsOnFile(FileIdentifier device, String file)
    {
      DeviceRecord deviceRequestRecord = (DeviceRecord)deviceChangeNotificationRequestRecordMap.get(device);
      if (deviceRequestRecord != null) {
        return deviceRequestRecord.findOriginalRequestsOnFile(file);
      }
      return null;
    }
    
    /**
     * Converts the set to a sized array copy; null when the file has no set.
     */
    private Integer[] findOriginalRequestsOnFile(FileIdentifier file)
    {
      Set requestIdSet = (Set)fileOriginalRequestMap.get(file);
      if (requestIdSet != null) {
        return (Integer[])requestIdSet.toArray(new Integer[requestIdSet.size()]);
      }
      return null;
    }
    
    /**
     * Null rather than an empty set when no files are recorded.
     */
    private Set findFilesBeingWatched() {
      if (fileOriginalRequestMap.size() > 0) {
        return fileOriginalRequestMap.keySet();
      }
      return null;
    }
  }
  
  // Change notification request placed on a device, with the file requests that depend on it.
  private class DeviceRecord
  {
    private FileIdentifier device = null;
    /**
     * Null until setAddChangeNotificationRequestId runs; existChangeNotificationRequest and the
     * remove builders treat null as no device request.
     */
    private Integer addChangeNotificationRequestId = null;
    /**
     * Associated file path string to a CopyOnWriteArraySet of Integer request ids.
     */
    private ConcurrentMap associatedFileRequestMap = new ConcurrentHashMap(10);
    
    private FileIdentifier getDevice() {
      return device;
    }
    
    private Integer getAddChangeNotificationRequestId() {
      return addChangeNotificationRequestId;
    }
    
    private void setAddChangeNotificationRequestId(Integer addChangeNotificationRequestId) {
      this.addChangeNotificationRequestId = addChangeNotificationRequestId;
    }
    
    private DeviceRecord(FileIdentifier device) {
      this.device = device;
    }
    
    /**
     * Same putIfAbsent get-or-create pattern as registerFileOriginalRequest, keyed by path string
     * instead of FileIdentifier.
     */
    private void addAccociatedFileRequest(String file, Integer requestId) {
      Set requestIdSet = (Set)associatedFileRequestMap.get(file);
      if (requestIdSet == null)
      {
        requestIdSet = new CopyOnWriteArraySet();
        Object previousValue = associatedFileRequestMap.putIfAbsent(file, requestIdSet);
        if (previousValue != null) {
          requestIdSet = (Set)previousValue;
        }
      }
      requestIdSet.add(requestId);
    }
    
    private void removeAccociatedFileRequest(String file, Integer requestId)
    {
      Set requestIdSet = (Set)associatedFileRequestMap.get(file);
      if (requestIdSet != null)
      {
        requestIdSet.remove(requestId);
        // Empty sets are removed, so a path with no ids is absent from the map.
        if (requestIdSet.size() == 0)
          associatedFileRequestMap.remove(file);
      }
    }
    
    /**
     * Null for an unknown path or an empty set; toArray with a zero-length array returns a
     * correctly sized new array.
     */
    private Integer[] findOriginalRequestsOnFile(String file)
    {
      Set requestIdSet = (Set)associatedFileRequestMap.get(file);
      if ((requestIdSet != null) && (requestIdSet.size() > 0)) {
        return (Integer[])requestIdSet.toArray(new Integer[0]);
      }
      return null;
    }
    
    private Map getAssociatedFileRequestMap() {
      return associatedFileRequestMap;
    }
  }
}
