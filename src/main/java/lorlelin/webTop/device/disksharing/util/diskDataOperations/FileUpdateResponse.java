/*
 * Holds one reply about a device and file pair: a response code choosing delta, full update or
 * rejection, plus a version number and a new file's ID; -1 and MIN_VALUE defaults mean unset.
 */
package lorlelin.webTop.device.disksharing.util.diskDataOperations;

public class FileUpdateResponse {
    
    public static final byte RESP_CODE_SEND_DELTA = 1;
    public static final byte RESP_CODE_SEND_FULL_UPDATE = 2;
    public static final byte RESP_CODE_DO_NOT_SEND_REJECTRED = 3;
    
    public long deviceID = -1;
    public long fileID = -1;
    
    public byte responseCode = -1;
    
    public int officialVersionNumberAfterSuccessfulTransmission = Integer.MIN_VALUE;
    public long officialFileIDForNewFileOnly = Long.MIN_VALUE;
}
