/*
 * Collects the change-notification requests on one path of one device, keyed by the Integer form
 * of each request's action id in a concurrent map. WatchMaker creates one Watch per device and
 * path, adds and removes requests by id, and drops the Watch once isEmpty reports that no requests
 * are left.
 */
package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.communication.ParticipantId;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

public class Watch{
    private static final Logger LOGGER = LoggerFactory.getLogger(Watch.class);
    private Map watchRequestMap = new ConcurrentHashMap();
    private String deviceName;
    private String pathName;
    private ParticipantId participantId;

    public Watch(String deviceName, ParticipantId participantId, String pathName){
        this.deviceName = deviceName;
        this.participantId = participantId;
        this.pathName = pathName;
    }

    public String getDeviceName() throws Exception {
        return this.deviceName;
    }

    public String getPathName() throws Exception{
        return this.pathName;
    }

    public ParticipantId getDeviceParticipantId(){
        return this.participantId;
    }

    /**
     * Returns false and keeps the stored request when its action id is already present; returns
     * true once the new request is stored.
     */
    public boolean addWatchRequest(AddChangeNotificationRequest watchRequest){
        Integer watchRequestIdInInteger = new Integer(watchRequest.getActionID());
        boolean success = false;
        if (!this.watchRequestMap.containsKey(watchRequestIdInInteger)) {
            this.watchRequestMap.put(watchRequestIdInInteger, watchRequest);
            success = true;
        }
        return success;
    }

    public boolean removeWatchRequest(int watchRequestId){
        Object removedObject = this.watchRequestMap.remove(new Integer(watchRequestId));
        return (removedObject != null);
    }

    public boolean isEmpty() {
        return this.watchRequestMap.isEmpty();
    }

    /**
     * Returns null, not an empty array, when no requests are held, so callers must check for null.
     */
    public AddChangeNotificationRequest[] findAllWatchRequests(){
        AddChangeNotificationRequest[] retArray = null;
        if (this.watchRequestMap.size() > 0){
            retArray = (AddChangeNotificationRequest[])
                    this.watchRequestMap.values().toArray(new AddChangeNotificationRequest[this.watchRequestMap.size()]);
        }
        return retArray;
    }
}
