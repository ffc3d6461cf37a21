/*
 * Holds one node's last probed LAN address with the time it was stored, and offers a check for
 * whether two dotted addresses share their first two parts.
 */
package lorlelin.webTop.device.disksharing.diskClient.nas;

public class LanDetectionResult {
    private final static int MAX_AGE = 1 * 60 * 1000;
    
    long nodeID;
    String LANIPAddress;
    long timestamp;
    
    public LanDetectionResult(long nodeID) {
        this.nodeID = nodeID;
        this.LANIPAddress = null;
        // A timestamp of 0 means never updated, so isOutdated is true until the first update.
        this.timestamp = 0;
    }
    
    public void update(String ipAddress) {
        this.LANIPAddress = ipAddress;
        timestamp = System.currentTimeMillis();
    }
    
    public boolean isOutdated() {
        return System.currentTimeMillis() - timestamp > MAX_AGE;
    }
    
    public static boolean doSubNetsMatch(String ip1, String ip2) {
        int dot1 = ip1.indexOf('.');
        int dot2 = ip2.indexOf('.');
        
        String part1 = ip1.substring(0, dot1);
        String part2 = ip2.substring(0, dot2);
        if (!part1.equals(part2)) {
            return false;
        }
        // Advances past dot chars
        ip1 = ip1.substring(dot1+1);
        ip2 = ip2.substring(dot2+1);
        
        dot1 = ip1.indexOf('.');
        dot2 = ip2.indexOf('.');
        
        part1 = ip1.substring(0, dot1);
        part2 = ip2.substring(0, dot2);
        return (part1.equals(part2));
    }
}
