/*
 * Accepts cache file names that start with "dr" and end in ".ch1" for overhead or ".ch2" for data.
 * The device and file IDs that CacheOperations parses from the name must also equal the
 * constructor values.
 */
package lorlelin.webTop.device.disksharing.cache;

import java.io.File;
import java.io.FilenameFilter;

public class CacheFilenameFilter implements FilenameFilter{

	private long deviceID = Long.MIN_VALUE;
	private long fileID   = Long.MIN_VALUE;
	private boolean isOverhead = false;
	
	public CacheFilenameFilter(long deviceID, long fileID, boolean isOverhead) {
		this.deviceID = deviceID;
		this.fileID = fileID;
		this.isOverhead = isOverhead;
	}

	public boolean accept(File dir, String filename){
		if(!filename.startsWith("dr")){
			return false;
		}
		if(isOverhead){
			if(!filename.endsWith(".ch1")){
				return false;
			}
		}else{
			if(!filename.endsWith(".ch2")){
				return false;
			}
		}
		long extractNumber;
		extractNumber = CacheOperations.getDeviceIDfromCacheFileName(filename);
		// A result of -1 means the name could not be parsed, so it is rejected before any
		// comparison.
		if(extractNumber == -1){
			return false;
		}
		if(extractNumber != deviceID){
			return false;
		}
		extractNumber = CacheOperations.getFileIDfromCacheFileName(filename);
		if(extractNumber == -1){
			return false;
		}
		if(extractNumber != fileID){
			return false;
		}
		return true;
	}
}
