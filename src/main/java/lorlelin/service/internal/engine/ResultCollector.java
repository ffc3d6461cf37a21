/*
 * Groups remote targets by remote service engine ID, so one RemoteTarget collects every device and
 * connection reached through the same engine.
 */
package lorlelin.service.internal.engine;

import java.util.Vector;

public class ResultCollector {
    private Vector result = new Vector(2, 2);

    public ResultCollector() {
    }

    public void addResult(long deviceID, long connectionID,
                          long remoteServiceEngineID, int sourceConnectionID) {
        RemoteTarget re = null;

        for (int i = 0; i < result.size(); i++) {
            re = (RemoteTarget) result.elementAt(i);
            // Merges into the existing group and ignores the later sourceConnectionID. Example:
            // (5,7,100,1) then (6,8,100,2) give one target with devices 5 and 6, connections 7 and
            // 8, and source connection 1.
            if (re.remoteServiceEngineID == remoteServiceEngineID) {
                re.remoteDeviceIDs.addElement(new Long(deviceID));
                re.remoteConnectionIDs.addElement(new Long(connectionID));
                return;
            }
        }
        re = new RemoteTarget();
        re.sourceConnectionID = sourceConnectionID;
        re.remoteServiceEngineID = remoteServiceEngineID;
        re.remoteDeviceIDs.addElement(new Long(deviceID));
        re.remoteConnectionIDs.addElement(new Long(connectionID));
        result.addElement(re);
    }

    public int getResultCount() {
        return result.size();
    }

    /**
     * Returns the live Vector, not a copy, so callers see later additions.
     */
    public Vector getResult() {
        return result;
    }

}
