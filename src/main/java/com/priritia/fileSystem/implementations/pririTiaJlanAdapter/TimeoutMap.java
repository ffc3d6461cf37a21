package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Title: TimeoutMap</p>
 * 
 * <p>Description: this class maps absolute path to timeout.
 * </p>
 */

public class TimeoutMap {
	private static transient Logger log = LoggerFactory
	.getLogger(TimeoutMap.class);
	
	
	/**
	 * File system configuration resource name.
	 */
	public static final String FILE_SYSTEM_RES_NAME = "priritia4";
	
	/**
	 * HTTP Relay timeout.
	 */
	public static final long HTTP_RELAY_TIMEOUT = ResourceUtilities.getResourceInt(
			FILE_SYSTEM_RES_NAME, "synch_manager_http_relay_timeout", 40000);

	/**
	 * LAN timeout.
	 */
	public static final long LAN_TIMEOUT = ResourceUtilities.getResourceInt(
			FILE_SYSTEM_RES_NAME, "synch_manager_lan_timeout", 10000);

	/**
	 * WAN timeout.
	 */
	public static final long WAN_TIMEOUT = ResourceUtilities.getResourceInt(FILE_SYSTEM_RES_NAME,
			"synch_manager_wan_timeout", 20000);

	/**
	 * status of this for debugging.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();

	/**
	 * map used to store the timeout.
	 * key absolute file path
	 * value Long absolute path timeout in mills.
	 */
	private final Map timeoutMap = new ConcurrentHashMap();
	
	/**
	 * singleton.
	 */
	private static final TimeoutMap TIMEOUT_MAP_INSTANCE = new TimeoutMap();
	
	
	/**
	 * One shared instance: NotificationHandler writes timeouts, and getTimeout reads them.
	 */
	static TimeoutMap getInstance() {
		return TIMEOUT_MAP_INSTANCE;
	}
	
	/**
	 * constructor.
	 */
	private TimeoutMap() {
		
	}
	
	/**
	 * add timeout value for a file.
	 * @param filepath
	 * 				absolute path to timeout.
	 * @param timeout
	 * 				timeout.
	 */
	void addTimeoutValue(String filepath, long timeout) {
		// Keys must have the form getTimeout builds, a leading slash and "/"-joined segments with
		// no trailing slash, or they never match.
		timeoutMap.remove(filepath);
		timeoutMap.put(filepath, new Long(timeout));
	}
	/**
	 * Get timeout value of a file.
	 * @param fileID
	 * 				file ID.
	 * @return return timeout
	 */
	long getTimeout(FileIdentifier fileID) {
		// For "/share/docs/a.txt" the lookups are "/share", then "/share/docs", then
		// "/share/docs/a.txt".
		String[] pathArray = StringUtils.split(fileID.getPathName(), '/');
		if(pathArray == null || pathArray.length == 0 ) {
			// A path with no segments gets LAN_TIMEOUT.
			return LAN_TIMEOUT;
		}
		StringBuffer filePath = new StringBuffer();
		if(!pathArray[0].startsWith("/")) {
			filePath.append("/");
		}
		int n = pathArray.length;
		for(int i = 0; i < n; i ++) {
			filePath.append(pathArray[i]);
			// DEBUG is read once at class load, so a later change of log level has no effect here.
			if(DEBUG) {
				StringBuffer debugInfo = new StringBuffer("find ");
				debugInfo.append(filePath.toString());
				debugInfo.append(" from ");
				debugInfo.append(timeoutMap);
				log.debug(debugInfo.toString());
			}
			Long timeout = (Long)timeoutMap.get(filePath.toString());
			// The shortest matching prefix wins, so a folder's timeout overrides entries for
			// anything below it.
			if(timeout != null) {
				return timeout.longValue();
			}
			if(i < n) {
				filePath.append('/');
			}
		}
		
		// HTTP_RELAY_TIMEOUT, read at class load from resource "priritia4" with a default of 40000,
		// applies when no prefix matches.
		return HTTP_RELAY_TIMEOUT;
	}
	
	/**
	 * remove timeout value of a file.
	 * @param filePath
	 * 				absolute path of the file.
	 */
	void removeTimeoutValue(String filePath) {
		timeoutMap.remove(filePath);
	}
}
