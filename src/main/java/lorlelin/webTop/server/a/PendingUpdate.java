/*
 * Describes one update to deliver, for either a node or a user, with the connection server name it
 * is addressed to and the retry state UpdateDistributor keeps. equals compares only the kind and
 * the three IDs, ignoring csName and retry state. It overloads rather than overrides
 * Object.equals, so collections calling equals(Object) do not use it.
 */
package lorlelin.webTop.server.a;

class PendingUpdate {
    boolean isNodeUpdate;
    int nodeID;
    int userID;
    String csName;
    int connectionID;

    /**
     * A value of -1 means the update has not failed yet, so UpdateDistributor schedules it without
     * delay.
     */
    long lastFailureTime = -1;
    int failureCount = 0;

    public PendingUpdate(boolean isNodeUpdate, int nodeID, int userID, String csName, int connectionID) {
        this.isNodeUpdate = isNodeUpdate;
        this.userID = userID;
        this.nodeID = nodeID;
        this.csName = csName;
        this.connectionID = connectionID;
    }

    public boolean equals(PendingUpdate item2) {
        if (this.isNodeUpdate != item2.isNodeUpdate) {
            return false;
        }

        if (nodeID != item2.nodeID) {
            return false;
        }
        if (userID != item2.userID) {
            return false;
        }
        if (connectionID != item2.connectionID) {
            return false;
        }
        return true;
    }

    public String getText() {
        if (isNodeUpdate) {
            return "Node (nodeID=" + nodeID + ")";
        }

        return "User (nodeID=" + nodeID + ", userID=" + userID + ", connectionID=" + connectionID +")";
    }
}
