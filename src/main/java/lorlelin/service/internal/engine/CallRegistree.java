/*
 * Registry entry for one outgoing service call: it binds the Service, the remote device and
 * connection IDs it targets, the ReturnMessages that collects its replies, and its log and lock
 * IDs. init must run before use, because it also sets the inherited caller ID from the service.
 * The entry counts as called once a data stream ID is stored.
 */
package lorlelin.service.internal.engine;

import lorlelin.service.b.Service;

public class CallRegistree extends ServiceRegistree {

    private Service service = null;

    private lorlelin.util.b.LongVector validRemoteDeviceIDs = null;

    private lorlelin.util.b.LongVector validRemoteConnectionIDs = null;

    private ReturnMessages returnMessages = null;

    // data stream ID of the call; stays Integer.MIN_VALUE until called
    private int dataStreamID = Integer.MIN_VALUE;

    // the log ID
    private int logID = -1;

    // the parent log ID
    private int parentLogID = -1;

    // the lock ID
    private long lockID = Long.MIN_VALUE;

    public CallRegistree() {
    }

    public void init(Service serviceL,
                    lorlelin.util.b.LongVector validRemoteDeviceIDsL,
                    lorlelin.util.b.LongVector validRemoteConnectionIDsL,
                    ReturnMessages returnMessagesL, int registreeIDL,
                     int logIDL, int parentLogIDL, long lockIDL) {
        // The caller ID comes from the service, so serviceL must be non-null; the pair of caller
        // ID and registree ID is what ServiceRegister lookups match on.
        super.init(serviceL.getCallerID(), registreeIDL);

        service = serviceL;
        validRemoteDeviceIDs = validRemoteDeviceIDsL;
        validRemoteConnectionIDs = validRemoteConnectionIDsL;
        returnMessages = returnMessagesL;
        logID = logIDL;
        parentLogID = parentLogIDL;
        lockID = lockIDL;
    }

    public int getLogID() {
        return logID;
    }

    public int getParentLogID() {
        return parentLogID;
    }

    public long getLockID() {
        return lockID;
    }

    public ReturnMessages getReturnMessages() {
        return returnMessages;
    }

    public lorlelin.util.b.LongVector getValidRemoteConnectionIDs() {
        return validRemoteConnectionIDs;
    }

    public lorlelin.util.b.LongVector getValidRemoteDeviceIDs() {
        return validRemoteDeviceIDs;
    }

    public Service getService() {
        return service;
    }

    public void setDataStreamID(int dataStreamIDL) {
        dataStreamID = dataStreamIDL;
    }

    public int getDataStreamID() {
        return dataStreamID;
    }

    /**
     * Tests only the data stream sentinel, not the inherited flag set by setIsCalled, so the two
     * can disagree; storing Integer.MIN_VALUE again makes this return false.
     */
    public boolean isCalled() {
        if (dataStreamID == Integer.MIN_VALUE) {
            return false;
        }
        return true;
    }

}
