/*
 * Keeps one shared LogMessage that writes to a fixed log file, and creates it the first time get()
 * is called. terminate() ends that log, and does nothing if get() was never called.
 */
package lorlelin.communication.databasecentral.server;

import lorlelin.util.logmessage.LogFileWriter;
import lorlelin.util.logmessage.LogMessage;

public class CentralLog
{
    public static final String logPath = "c:/DatabaseCentralLog";
    public static final String logFilename = "DatabaseCentralLog.txt";
    
    
    private LogMessage log = null;
    
    
    private static CentralLog centralLog = null;
     
    
    public CentralLog()
    {
        log = new LogMessage(5000, 30, new LogFileWriter(logPath, logFilename));
    }
    
    
    public static void terminate()
    {
        if (centralLog!=null) centralLog.log.terminate();
    }
    
    
    public static LogMessage get()
    {
        // Later calls skip this and reuse the stored instance.
        if (centralLog==null) 
        {
            centralLog = new CentralLog();
            return centralLog.log;
        }
        
        return centralLog.log;
    }
    
    
    
}
