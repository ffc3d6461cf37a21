/*
 * Holds four process-wide long values, a read value and a write value for the server side and for
 * the client side, in static fields reached through paired static setters and getters. Any caller
 * can set a value and any other can read the last one written; each value stays 0 until its setter
 * runs.
 */
package com.priritia.communication;

public class TimeKeeperConstants {
    private static long m_read_external_time_server = 0;
    private static long m_write_external_time_server = 0;
    private static long m_read_external_time_client = 0;
    private static long m_write_external_time_client = 0;
    
    public static void setReadExternalServer(long l) {
        m_read_external_time_server = l;
    }
    public static long getReadExternalServer() {
        return m_read_external_time_server;
    }
    
    public static void setWriteExternalServer(long l) {
        m_write_external_time_server = l;
    }
    public static long getWriteExternalServer() {
        return m_write_external_time_server;
    }
    
    public static void setReadExternalClient(long l) {
        m_read_external_time_client = l;
    }
    public static long getReadExternalClient() {
        return m_read_external_time_client;
    }
    
    public static void setWriteExternalClient(long l) {
        m_write_external_time_client = l;
    }
    public static long getWriteExternalClient() {
        return m_write_external_time_client;
    }
}
