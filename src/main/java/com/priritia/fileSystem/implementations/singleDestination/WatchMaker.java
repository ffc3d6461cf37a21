/*
 * Keeps a process-wide registry of file change watches, reached through getInstance. addWatch
 * derives a device name from the first segment of the watched path, files the request under that
 * device and path, and registers the caller's presence listener for the device's participant id
 * when the device gets its first watch. removeWatch undoes this step by step: it drops the
 * request, then the path's Watch once that is empty, then the device and its presence listener
 * once the device has no watches left. Every table access is synchronized on globalWatchTable.
 */
package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.RemoveChangeNotificationRequest;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class WatchMaker{
    private static final Logger LOGGER = LoggerFactory.getLogger(WatchMaker.class);
    /**
     * Created lazily by the synchronized getInstance, so all callers share one table.
     */
    private static WatchMaker instance = null;

    // outer key: deviceName; inner key: pathName of the file
    private final Hashtable globalWatchTable = new Hashtable();

    private WatchMaker(){
    }

    public static synchronized WatchMaker getInstance(){
        if (instance == null) {
            instance = new WatchMaker();
        }

        return instance;
    }

    /**
     * Returns a new ArrayList snapshot of the device's Watch objects, or an empty list when the
     * device has none, so later table changes don't affect it. The asserts run only when
     * assertions are enabled.
     */
    public List getList(String deviceName) throws Exception{
        assert deviceName != null;
        assert deviceName.length() > 0;

        try{
            List hashValues;

            synchronized(this.globalWatchTable){
                Hashtable perDeviceHashTable = (Hashtable) this.globalWatchTable.get(deviceName);

                if (perDeviceHashTable == null) // no watches for this device
                    hashValues = new ArrayList();
                else
                    hashValues = new ArrayList(perDeviceHashTable.values());
            }

            return hashValues;
        }catch (Exception e) {
            LOGGER.error("[addWatchTable] error: \"" + e.getMessage() + "\"");
            throw e;
        }
    }

    /**
     * Drops every watch of the device at once; unlike removeWatch, it makes no call to the
     * presence manager.
     */
    public synchronized void removeDevice(String deviceName) throws Exception{
        assert deviceName != null;
        assert deviceName.length() > 0;

        try{
            synchronized(this.globalWatchTable){
                this.globalWatchTable.remove(deviceName);
            }
        }catch (Exception e) {
            LOGGER.error("[removeWatchTable] error: \"" + e.getMessage() + "\"");
            throw e;
        }
    }

    /**
     * Takes the text between the leading slash and the next one: "/D1111/test" gives
     * secondSlashPos 6 and "D1111". For "/D1111", indexOf returns -1, so the end becomes the
     * length 6 and the result is still "D1111". For "/" the position stays -1 and substring
     * throws. A path without a leading slash throws NullPointerException. Errors are logged and
     * rethrown.
     */
    private static String getDeviceName(FileIdentifier file) throws Exception{
        try{
            String pathName = file.getPathName();

            if (!pathName.startsWith("/"))
                throw new NullPointerException("missing root prefix in \"" + pathName + "\"");
            int secondSlashPos = pathName.indexOf('/', 1);

            if (secondSlashPos < 1 && pathName.length() > 1) // no second slash, but not root of entire file tree
                secondSlashPos = pathName.length();

            String deviceName = pathName.substring(1, secondSlashPos);

            return deviceName;
        }catch (Exception e) {
            LOGGER.error("[getDeviceName] error: \"" + e.getMessage() + "\"");
            throw e;
        }
    }

    private static ParticipantId getDeviceParticipantId(String deviceName) throws Exception{
        assert deviceName != null;
        ParticipantId participantId = CommunicationFactory.getSingleton().createParticipantId(deviceName);
        LOGGER.info("deviceName: \"" + deviceName + "\"; participantId: \"" + participantId + "\"");

        return participantId;
    }

    /**
     * Only the listener passed with a device's first watch is registered with the presence
     * manager; listeners given with later watches for the same device are not. A duplicate action
     * id on the same path is ignored by Watch.addWatchRequest, whose result is discarded here.
     */
    public void addWatch(AddChangeNotificationRequest watchRequest, PresenceListener presenceListener) throws Exception{
        assert watchRequest != null;
        assert presenceListener != null;

        try{
            FileIdentifier file = watchRequest.getFile();

            String deviceName = getDeviceName(file);
            String pathName = file.getPathName();
            ParticipantId participantId = getDeviceParticipantId(deviceName);

            // The check for a new device, the listener registration and the insert all happen
            // under one lock, so two concurrent first watches for a device cannot both register a
            // listener.
            synchronized(this.globalWatchTable){
                Hashtable perDeviceHashTable = (Hashtable) this.globalWatchTable.get(deviceName);

                if (perDeviceHashTable == null){ // first watch for this device
                    perDeviceHashTable = new Hashtable();
                    this.globalWatchTable.put(deviceName, perDeviceHashTable);

                    PresenceManager presenceManager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
                    presenceManager.addPresenceListener(presenceListener, participantId);
                    LOGGER.info("[addWatchRequest] info: add watch on DeviceParticipantId\"" + participantId + "\"");
                }

                Watch watch = (Watch)perDeviceHashTable.get(pathName);

                if (watch == null) { // first watch on this file for this device
                    watch = new Watch(deviceName, participantId, pathName);
                    perDeviceHashTable.put(pathName, watch);
                }

                watch.addWatchRequest(watchRequest);
                LOGGER.info("[addWatchRequest] info: add watch on file\"" + file.getPathName() + "\"");
            }
        }catch (Exception e) {
            LOGGER.error("[addWatchRequest] error: \"" + e.getMessage() + "\"");
            throw e;
        }
    }

    /**
     * Throws NullPointerException when the device has no table, or when no request with this
     * action id exists on the path. Cleanup runs from inner to outer, so the presence listener is
     * removed only when the last watch of the device goes away. The participant id is derived
     * again from the device name for that call.
     */
    public void removeWatch(RemoveChangeNotificationRequest removeWatchRequest,
                            PresenceListener presenceListener) throws Exception{
        assert removeWatchRequest != null;
        assert presenceListener != null;

        try{
            FileIdentifier file = removeWatchRequest.getFile();

            String deviceName = getDeviceName(file);
            String pathName = file.getPathName();

            synchronized(this.globalWatchTable){
                Hashtable perDeviceHashTable = (Hashtable)this.globalWatchTable.get(deviceName);

                if (perDeviceHashTable == null)
                    throw new NullPointerException("no watches found for device \"" + deviceName + "\"");

                boolean removedSuccessfully = false;
                Watch watch = (Watch)perDeviceHashTable.get(pathName);

                if (watch != null) {
                    removedSuccessfully = watch.removeWatchRequest(removeWatchRequest.getActionID());

                    if (watch.isEmpty()) { // no more watch requests on this file for this device
                        perDeviceHashTable.remove(pathName);
                    }
                }

                if (!removedSuccessfully)
                    throw new NullPointerException("Remove watch request not found: \"" + removeWatchRequest.toString() + "\"");

                if (perDeviceHashTable.isEmpty()) { // no more watches on any file for this device
                    this.globalWatchTable.remove(deviceName);

                    PresenceManager presenceManager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
                    ParticipantId participantId = getDeviceParticipantId(deviceName);
                    LOGGER.info("[removeWatchRequest]: info: remove watch on DeviceParticipantId: \"" +
                                participantId + "\"");
                    presenceManager.removePresenceListener(presenceListener, participantId);
                }
            }
        }catch (Exception e) {
            LOGGER.error("[removeWatchRequest] error: \"" + e.getMessage() + "\"");
            throw e;
        }
    }
}
