/*
 * Holds traffic figures for one can: its id, a timestamp, kilobytes received and sent, and a
 * Vector of connection ids, all read and written through plain getters and setters.
 */
package lorlelin.communication.perfmon.servlet;

import java.util.Date;
import java.util.Vector;

public class CanStatistics {

    /**
     * The id, the timestamp and both counters start at -1 or null, so a value not yet set can be
     * told apart from a real zero reading.
     */
    private int canId = -1;
    private Date timestamp = null;
    private long kbReceived = -1L;
    private long kbSent = -1L;
    private Vector connIds = null;

    public CanStatistics( int id ) {
        super();
        canId = id;
        connIds = new Vector();
    }

    /**
     * Stores the caller's Vector reference itself, so later changes made through either reference
     * are seen by both.
     */
    public CanStatistics( int id, Vector ids ) {
        super();
        canId = id;
        connIds = ids;
    }

    public CanStatistics( int id, Date ts, long kbRec, long kbSent, Vector ids ) {
        super();
        canId = id;
        timestamp = ts;
        kbReceived = kbRec;
        this.kbSent = kbSent;
        connIds = ids;
    }


    // Accessor Methods

    public int getCanId() {
        return canId;
    }

    public void setCanId( int id ) {
        canId = id;
    }

    public Date getTimestamp() {
      return timestamp;
    }

    public void setTimestamp( Date ts ) {
      timestamp = ts;
    }

    public long getKbReceived() {
        return kbReceived;
    }

    public void setKbReceived( long kb ) {
        kbReceived = kb;
    }

    public long getKbSent() {
        return kbSent;
    }

    public void setKbSent( long kb ) {
        kbSent = kb;
    }

    public Vector getConnIds() {
        return connIds;
    }

    public void setConnIds( Vector ids ) {
        connIds = ids;
    }

}
