/*
 * Holds the numeric graph types and process name constants shared by the performance monitor
 * servlets. SystemView sends one of these numbers as the graphType query parameter of its graph
 * links.
 */
package lorlelin.communication.perfmon.servlet;

public class PerfMonConstants {

    /**
     * Graph types are grouped by their tens digit: 1x for the whole system, 2x for a process, 3x
     * for a connection server and 4x for a single connection. -1 marks no valid type.
     */
    protected static final int INVALID_TYPE = -1;
    protected static final int SYS_PCTPROCTIME = 10;
    protected static final int SYS_MEMUSAGE = 11;
    protected static final int SYS_RECEIVEDSENT = 12;
    protected static final int PROC_PCTPROCTIME = 20;
    protected static final int PROC_MEMUSAGE = 21;
    protected static final int PROC_VMEMUSAGE = 22;
    protected static final int PROC_THREADCOUNT = 23;
    protected static final int PROC_HANDLECOUNT = 24;
    protected static final int PROC_IOREAD = 25;
    protected static final int PROC_IOWRITE = 26;
    protected static final int CS_RECEIVEDSENT = 30;
    protected static final int CS_CANCOUNT = 31;
    protected static final int CS_CONNCOUNT = 32;
    protected static final int CONN_RECEIVEDSENT = 40;
    protected static final int CONN_RECEIVED = 41;
    protected static final int CONN_SENT = 42;

    /**
     * Names used to pick a process: the system total, the connection server or the HTTP server.
     */
    protected static final String TOTALSYSTEM_PROCESS = "TOTAL";
    protected static final String CONNECTIONSERVER_PROCESS = "CONNECTIONSERVER";
    protected static final String HTTPSERVER_PROCESS = "HTTPSERVER";

}
