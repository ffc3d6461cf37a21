package lorlelin.communication.perfmon;

import java.io.IOException;
import java.util.Properties;

import lorlelin.util.configurationFile.ConfigurationFile;

/**
 * Settings are read from perfmon.properties once, at construction. The setters change only this
 * object, never the file.
 */
public class PerfmonConfig {

	/* the various configuration variables to be used throughout the class */
	private static final String  CONFIG_FILENAME = "perfmon.properties";
	/**
	 * Logging is enabled only when this value is exactly 1; any other value disables it.
	 */
	private static final String  PERFMON_ENABLE_KEY = "perfmon.enable";
    private static final String  SAMPLING_INTERVAL = "sampling.interval";
    private static final String  SYSTEM = ".system";
    private static final String  PROCESS = ".process";
    private static final String  CONNECTIONSERVER = ".connectionserver";
    private static final String  CONNECTION = ".connection";
	/**
	 * The process and connection server intervals also fall back to this value of 1. Only the
	 * connection interval has its own default, 15.
	 */
	private static final int     DEFAULT_SYSTEM_SAMPLING_INTERVAL = 1;
	private static final int     DEFAULT_CONNECTION_SAMPLING_INTERVAL = 15;
	private static final String  WIN_PERFMON_LOGS_DIR_KEY = "win.perfmon.logs.dir";
	private static final String  WIN_PERFMON_LOGS_FILENAME_KEY = "win.perfmon.logs.filename";
	private static final String  WIN_PERFMON_LOGS_SUFFIX_KEY = "win.perfmon.logs.suffix";
	private static final String  WIN_PERFMON_LOGS_KEEP_KEY = "win.perfmon.logs.keep";
	/**
	 * The backslash is escaped for Java; the path is C:\PerfLogs.
	 */
	private static final String  DEFAULT_WIN_PERFMON_LOGS_DIR = "C:\\PerfLogs";
	/**
	 * Log files are matched by this prefix plus the suffix below, so both must agree with the
	 * names the logs are written under.
	 */
	private static final String  DEFAULT_WIN_PERFMON_LOGS_FILENAME = "ExamplePerformanceCounters_";
	private static final String  DEFAULT_WIN_PERFMON_LOGS_SUFFIX = ".csv";
	/**
	 * cleanup keeps this many files, the last ones in name order, and deletes the rest.
	 */
	private static final int     DEFAULT_WIN_PERFMON_LOGS_KEEP = 1000;

	/* initialize local storage */
	private boolean perfmonEnabled = false;
    /**
     * These initial values remain for any field not yet loaded when an exception stops the
     * constructor.
     */
    private int systemSamplingInterval = -1;
    private int processSamplingInterval = -1;
    private int connectionServerSamplingInterval = -1;
    private int connectionSamplingInterval = -1;
    private String winPerfMonLogsDir = null;
	private String winPerfMonLogsFilename = null;
	private String winPerfMonLogsSuffix = null;
	private int winPerfMonLogsKeep = -1;
	/**
	 * This property set also supplies the systemcounter.* and processcounter.* keys that
	 * PerfmonProviderImpl reads.
	 */
	private java.util.Properties columnMapping = null;
	
	/**
	 * Loads the settings from the perfmon configuration file.
	 */
	public PerfmonConfig() {
		// Fields load in order, so a failure part way leaves the later ones at their initial
		// values.
		try {
            
			/* configuration file object */
			ConfigurationFile config = new ConfigurationFile(CONFIG_FILENAME);
			
			/* load perfmon enable */
			perfmonEnabled = (config.getIntValue(PERFMON_ENABLE_KEY) == 1);
		
			/* load the system sampling interval */
			systemSamplingInterval = config.getIntValue(SAMPLING_INTERVAL+SYSTEM, 
					DEFAULT_SYSTEM_SAMPLING_INTERVAL);
			
			/* load the process sampling interval */
			processSamplingInterval = config.getIntValue(SAMPLING_INTERVAL+PROCESS, 
					DEFAULT_SYSTEM_SAMPLING_INTERVAL);
            
			/*load the connection server sampling interval*/
			connectionServerSamplingInterval = config.getIntValue(SAMPLING_INTERVAL+CONNECTIONSERVER, 
					DEFAULT_SYSTEM_SAMPLING_INTERVAL);
            
			/*load the connection sampling interval*/
			connectionSamplingInterval = config.getIntValue(SAMPLING_INTERVAL+CONNECTION, 
					DEFAULT_CONNECTION_SAMPLING_INTERVAL);			
            
			/* load the win perf log dir */
			winPerfMonLogsDir = config.getStringValue(WIN_PERFMON_LOGS_DIR_KEY,
					DEFAULT_WIN_PERFMON_LOGS_DIR);
			
			/* load the win perf log filename */
			winPerfMonLogsFilename = config.getStringValue(WIN_PERFMON_LOGS_FILENAME_KEY, 
					DEFAULT_WIN_PERFMON_LOGS_FILENAME);
			
			/* load the win perf log file suffix */
			winPerfMonLogsSuffix = config.getStringValue(WIN_PERFMON_LOGS_SUFFIX_KEY, 
					DEFAULT_WIN_PERFMON_LOGS_SUFFIX);
			
			/* load the win perf log keep value */
			winPerfMonLogsKeep = config.getIntValue(WIN_PERFMON_LOGS_KEEP_KEY, 
					DEFAULT_WIN_PERFMON_LOGS_KEEP);
			
			/* grab the mapping */
			columnMapping = config.getProperties();
			
		} catch(IOException ie) {
			// Load failures are only printed, and the object is still returned.
			ie.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * @return the perfmonEnabled
	 */
	public boolean isPerfMonEnabled() {
		return perfmonEnabled;
	}

	/**
	 * @param bool the perfmonEnabled to set
	 */
	public void setPerfMonEnabled(boolean bool) {
		this.perfmonEnabled = bool;
	}

	/**
	 * @return the systemSamplingInterval
	 */
	public int getSystemSamplingInterval() {
		return systemSamplingInterval;
	}

	/**
	 * @param interval the systemSamplingInterval to set
	 */
	public void setSystemSamplingInterval(int interval) {
		this.systemSamplingInterval = interval;
	}

	/**
	 * @return the processSamplingInterval
	 */
	public int getProcessSamplingInterval() {
		return processSamplingInterval;
	}

	/**
	 * @param interval the processSamplingInterval to set
	 */
	public void setProcessSamplingInterval(int interval) {
		this.processSamplingInterval = interval;
	}
    
	/**
	 * @return the connectionServerSamplingInterval
	 */
	public int getConnectionServerSamplingInterval() {
		return connectionServerSamplingInterval;
	}

	/**
	 * @param interval the connectionServerSamplingInterval to set
	 */
	public void setConnectionServerSamplingInterval(int interval) {
		this.connectionServerSamplingInterval = interval;
	}    

	/**
	 * @return the connectionSamplingInterval
	 */
	public int getConnectionSamplingInterval() {
		return connectionSamplingInterval;
	}

	/**
	 * @param interval the connectionSamplingInterval to set
	 */
	public void setConnectionSamplingInterval(int interval) {
		this.connectionSamplingInterval = interval;
	}    
    
	/**
	 * @return the winPerfMonLogsDir
	 */
	public String getWinPerfMonLogsDir() {
		return winPerfMonLogsDir;
	}

	/**
	 * @param path the winPerfMonLogsDir to set
	 */
	public void setWinPerfMonLogsDir(String path) {
		this.winPerfMonLogsDir = path;
	}

	/**
	 * @return the winPerfMonLogsFilename
	 */
	public String getWinPerfMonLogsFilename() {
		return winPerfMonLogsFilename;
	}

	/**
	 * @param name the winPerfMonLogsFilename to set
	 */
	public void setWinPerfMonLogsFilename(String name) {
		this.winPerfMonLogsFilename = name;
	}

	/**
	 * @return the winPerfMonLogsSuffix
	 */
	public String getWinPerfMonLogsSuffix() {
		return winPerfMonLogsSuffix;
	}

	/**
	 * @param name the winPerfMonLogsSuffix to set
	 */
	public void setWinPerfMonLogsSuffix(String name) {
		this.winPerfMonLogsSuffix = name;
	}

	/**
	 * @return the winPerfMonLogsKeep
	 */
	public int getWinPerfMonLogsKeep() {
		return winPerfMonLogsKeep;
	}

	/**
	 * @param count the winPerfMonLogsKeep to set
	 */
	public void setWinPerfMonLogsKeep(int count) {
		this.winPerfMonLogsKeep = count;
	}

	/**
	 * @return the mapping
	 */
	public java.util.Properties getColumnMapping() {
		return columnMapping;
	}

	/**
	 * @param mapping the mapping to set
	 */
	public void setColumnMapping(java.util.Properties mapping) {
		this.columnMapping = mapping;
	}
	
	
	
}
