/*
 * Holds the series for one chart: an x series and up to three y series as Vectors, plus three
 * strings. The connection server id, can id and connection id identify what the chart is about.
 * Each constructor sets a different number of those ids and always starts with four empty series,
 * so callers can append points right away.
 */
package lorlelin.communication.perfmon.servlet;

import java.util.Vector;

/**
 * Chart Data Storage
 */
public class ChartData {
    private int csId = -1;
    /**
     * The can id and the connection id stay at -1 unless a constructor or setter gives them a
     * value, so -1 means "not scoped to a can or connection".
     */
    private int canId = -1;
    private int connId = -1;
    private Vector xData = null;
    private Vector y1Data = null;
    private Vector y2Data = null;
    private Vector y3Data = null;
    /**
     * The three strings stay null until their setters are called; no constructor fills them.
     */
    private String u1Data = null;
    private String u2Data = null;
    private String u3Data = null;

    /**
     * Only the server id is set here; canId and connId keep -1, so this is the server-wide form.
     */
    public ChartData(int csId) {
        super();
        this.csId = csId;
        xData  = new Vector();
        y1Data = new Vector();
        y2Data = new Vector();
        y3Data = new Vector();
    }

    public ChartData(int csId, int canId) {
        super();
        this.csId  = csId;
        this.canId = canId;
        xData  = new Vector();
        y1Data = new Vector();
        y2Data = new Vector();
        y3Data = new Vector();
    }

    public ChartData(int csId, int canId, int connId) {
        super();
        this.csId   = csId;
        this.canId  = canId;
        this.connId = connId;
        xData  = new Vector();
        y1Data = new Vector();
        y2Data = new Vector();
        y3Data = new Vector();
    }

    // Accessor Methods
    public int getCSId() {
        return csId;
    }

    public void setCSId(int id) {
        csId = id;
    }

    public int getCanId() {
        return canId;
    }

    public void setCanId(int id) {
        canId = id;
    }

    public int getConnId() {
        return connId;
    }

    public void setConnId(int id) {
        connId = id;
    }

    public Vector getXData() {
        return xData;
    }

    /**
     * Replaces the series with the caller's Vector reference; a null passed here makes getXData
     * return null instead of an empty series.
     */
    public void setXData(Vector data) {
        xData = data;
    }

    public Vector getY1Data() {
        return y1Data;
    }

    public void setY1Data(Vector data) {
        y1Data= data;
    }

    public Vector getY2Data() {
        return y2Data;
    }

    public void setY2Data(Vector data) {
        y2Data= data;
    }

    public Vector getY3Data() {
        return y3Data;
    }

    public void setY3Data(Vector data) {
        y3Data= data;
    }

    public String getU1Data() {
        return u1Data;
    }

    public void setU1Data(String data) {
        u1Data= data;
    }

    public String getU2Data() {
        return u2Data;
    }

    public void setU2Data(String data) {
        u2Data= data;
    }

    public String getU3Data() {
        return u3Data;
    }

    public void setU3Data(String data) {
        u3Data= data;
    }

}
