/*
 * Collects reply DataPackets in insertion order, capped at 254 entries, for callers to read back
 * by index or as the whole backing Vector.
 */
package lorlelin.communication.asm;

import java.util.Vector;

import lorlelin.communication.client.DataPacket;

/**
 *  This class collects the response data packets of an application service.
 */
public class ResponseCollector {
    private Vector dataPacketList = null;

    // Maximum number of responses
    private static final int MAX_DESTINATION_NUM = 254;



    public ResponseCollector() {
        dataPacketList = new Vector(1,5);
    }

    public Vector getAllResponses() {
        return dataPacketList;
    }

    public void addResponse(DataPacket dataPacket) {
        // Packets beyond the cap are dropped with no error or return value.
        if (dataPacketList.size() < MAX_DESTINATION_NUM) {
            dataPacketList.addElement(dataPacket);
        }
    }


    public void removeResponse(DataPacket dataPacket) {
        for (int x = 0; x < dataPacketList.size(); x++) {
            // Matches by reference, not equals, and removes only the first match.
            if ((DataPacket)dataPacketList.elementAt(x) == dataPacket) {
                dataPacketList.removeElementAt(x);

                break;
            }
        }
    }

    public void clearResponse() {
        try {
            dataPacketList.clear();
        }
        catch (Exception e) {
        }
    }

    public int getResponseNumber() {
        return dataPacketList.size();
    }

    public DataPacket getReponse(int index) {
        try {
            // An out-of-range index returns null instead of throwing.
            return (DataPacket)dataPacketList.elementAt(index);
        }
        catch (Exception e) {
            return null;
        }
    }
}
