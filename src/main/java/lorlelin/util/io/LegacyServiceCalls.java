/*
 * Keeps the signatures of a message-based service call API but refuses every call. Each public
 * method throws UnsupportedOperationException whatever its arguments, so callers fail at run time
 * rather than at compile time. The overloads differ only in how the destination is given and
 * whether a timeout is passed.
 */
package lorlelin.util.io;

import com.priritia.communication.server.database.hibernate.NodeItem;

import java.util.Vector;

public class LegacyServiceCalls {
    
    
    public final static int ANY_MESSAGE=-1;
    public final static int DEFAULT_TIMEOUT = 30000;
    
    
    /**
     * Takes no destination, only a service ID, plus a timeout.
     */
    public static lorlelin.service.b.Message callServiceToServers(lorlelin.service.b.Message inputMessage,
            long serviceID,long requiredResponseMessageID,int timeout) {
        
        throw new UnsupportedOperationException("Old communication system is no longer supported");
        
    }
    
    public static lorlelin.service.b.Message callServiceToServers(
            lorlelin.service.b.Message inputMessage, long serviceID,
            long requiredResponseMessageID) {
        throw new UnsupportedOperationException("Old communication system is no longer supported");
    }
    
    /**
     * The destination is given as a NodeItem; the next overload adds a timeout.
     */
    public static lorlelin.service.b.Message callService(lorlelin.service.b.Message inputMessage,
            long serviceID, NodeItem destinationNode,
            long requiredResponseMessageID) {
        
        throw new UnsupportedOperationException("Old communication system is no longer supported");
    }
    
    public static lorlelin.service.b.Message callService(lorlelin.service.b.Message inputMessage,
            long serviceID, NodeItem destinationNode,
            long requiredResponseMessageID, int timeout) {
        
        throw new UnsupportedOperationException("Old communication system is no longer supported");
    }
    
    
    /**
     * The destination is given as a numeric node ID instead of a NodeItem.
     */
    public static lorlelin.service.b.Message callService(lorlelin.service.b.Message inputMessage, long serviceID,
            long globalDestNodeID, long requiredResponseMessageID) {
        throw new UnsupportedOperationException("Old communication system is no longer supported");
        
    }
    
    public static lorlelin.service.b.Message callService(lorlelin.service.b.Message inputMessage,
            long serviceID, long globalDestNodeID, long requiredResponseMessageID, int timeout) {
        throw new UnsupportedOperationException("Old communication system is no longer supported");
        
    }
    
    
    private static Vector peerToPeerStartedNodes = new Vector(10);
    
    
    /**
     * Throws like the call methods, whatever node data is passed.
     */
    public static void startPeerToPeer(lorlelin.webTop.client.databaseObject.NodeData srcNodeData) {
        throw new UnsupportedOperationException("Old communication system is no longer supported");
    }    
    
}
