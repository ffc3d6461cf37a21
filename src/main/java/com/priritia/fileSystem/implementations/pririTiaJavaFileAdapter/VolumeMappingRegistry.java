/*
 * Keeps a process-wide map from logical volume names to real root paths and translates paths
 * between the two. getInstance lazily creates the single registry under a lock, and addMapping and
 * removeMapping change the shared concurrent map that every lookup reads. toRealPath turns a
 * slash-separated logical path into a real path by replacing its first component with the mapped
 * root. It rejects paths whose .. components climb above that root. getLogicalPath goes the other
 * way and returns one logical path for every volume whose root is a prefix of the given real path.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class VolumeMappingRegistry {
	private final ConcurrentHashMap logicalRealMap = new ConcurrentHashMap();
	
	private static VolumeMappingRegistry instance = null; 

	private VolumeMappingRegistry() {
		
	}
	
	public synchronized static VolumeMappingRegistry getInstance() {
		if(null == instance) {
			instance = new VolumeMappingRegistry();
		}
		return instance;
	}

	/**
	 * @return the map from logical volume name to real volume path
	 */
	protected Map getRootPririTiaFileMap() {
		// Returns the live map, so changes made through it alter every later lookup.
		return logicalRealMap;
	}
	
	/**
	 * return set all root file Name
	 */
	Set getRootFileSet(){
		return logicalRealMap.keySet();
	}

	public Collection getRealRootFiles(){
        return logicalRealMap.values();
    }

    public void addMapping(String logicalName, String realPath) {
    	logicalRealMap.put(logicalName, realPath);
    }

    public void removeMapping(String logicalName) {
        logicalRealMap.remove(logicalName);
    }
	
	/**
	 * This will convert the real path to virtual path
	 * @param pathName it should be the real path
	 */
	public List getLogicalPath(String pathName) {
	    // The input and every volume root are converted to '/' separators, and roots get a
	    // trailing '/', so a prefix match stops at a component boundary. With data mapped to
	    // C:\data, C:\data\stuff matches, while C:\database and C:\data itself do not.
	    String realPath = StringUtils.replace(pathName, File.separator, ""+'/');
		List logicalPathList = new ArrayList();
		final String standardSeperator = ""+'/';
		Set volumeSet = logicalRealMap.entrySet();
		for(Iterator iterator = volumeSet.iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String volumeLogicalPath = (String)entry.getKey();
			String volumeRealPath = (String)entry.getValue();
		    volumeRealPath = StringUtils.replace(volumeRealPath, File.separator, standardSeperator);
			if(!volumeRealPath.endsWith(standardSeperator)) {
			    volumeRealPath= new StringBuffer().append(volumeRealPath).append(standardSeperator).toString();
			}
			// Matching ignores case, and several volumes can match, giving several results. E.g.
			// C:\data\stuff with data mapped to C:\data gives data/ + stuff, which becomes
			// /data/stuff once the leading '/' is added.
			if(StringUtils.startsWithIgnoreCase(realPath, volumeRealPath)) {
				if(!volumeLogicalPath.endsWith(standardSeperator)){
				    volumeLogicalPath = new StringBuffer().append(volumeLogicalPath).append(standardSeperator).toString();
				}
				String logicalPath = volumeLogicalPath + realPath.substring(volumeRealPath.length());
				// remove a leading separator
				if(logicalPath.startsWith(File.separator)) {
					logicalPath = logicalPath.substring(1);
				}
				logicalPath = StringUtils.replace(logicalPath, File.separator, ""+'/');
				if(!logicalPath.startsWith("/")) {
					logicalPath = new StringBuffer().append("/").append(logicalPath).toString();
				}
				logicalPathList.add(logicalPath);
			}
		}
		return logicalPathList;
	}

	/**
	 * This method will match up the leftmost component of a logical path with the
     * logical name and replace it with the real volume path.<br><br>
     * e.g. /data/stuff/photos -> c:\data\stuff\photos (with data mapped to c:\data)<br>
	 * @param pathName this should be the logical path
	 */
	public String toRealPath(String pathName){

		// StringUtils.split drops empty pieces, so leading, trailing and doubled slashes are
		// ignored. A null path or one made only of slashes yields null, as does an unmapped first
		// component.
		String[] pathArray = StringUtils.split(pathName, '/');
		if(pathArray == null || pathArray.length == 0) {
			return null;
		}
		String realVolume = (String)logicalRealMap.get(pathArray[0]);
		if(StringUtils.isEmpty(realVolume)) { 
		    return null;
		}
		if(!staysInsideVolume(pathArray)) {
		    return null;
		}
		// replace the volume name
		StringBuffer realPath = new StringBuffer(pathName.length()+realVolume.length());
		realPath.append(realVolume);
		// A separator is added only when the buffer does not already end with one, so a root of
		// c:\ gives c:\stuff rather than c:\\stuff.
		for(int i=1; i<pathArray.length; i++) {
			if(realPath.charAt(realPath.length()-1) != File.separatorChar){
			    realPath.append(File.separatorChar);
			}
			realPath.append(pathArray[i]);
		}
		return realPath.toString();
		
	}
    /**
     * Works like toRealPath(String) but inserts append right after the volume root, before the
     * remaining components; when append ends with the separator, no extra one is added.
     */
    public String toRealPath(String pathName, String append){

        String[] pathArray = StringUtils.split(pathName, '/');
        if(pathArray == null || pathArray.length == 0) {
            return null;
        }
        String realVolume = (String)logicalRealMap.get(pathArray[0]);
        if(StringUtils.isEmpty(realVolume)) { 
            return null;
        }
        if(!staysInsideVolume(pathArray)) {
            return null;
        }
        // replace the volume name
        StringBuffer realPath = new StringBuffer(pathName.length()+realVolume.length());
        realPath.append(realVolume);
        realPath.append(append);
        for(int i=1; i<pathArray.length; i++) {
            if(realPath.charAt(realPath.length()-1) != File.separatorChar){
                realPath.append(File.separatorChar);
            }
            realPath.append(pathArray[i]);
        }
        return realPath.toString();
        
    }
	
    private static boolean staysInsideVolume(String[] pathArray) {
        int depth = 0;
        // Tracks depth below the volume root, starting after the volume name. Each component is
        // split again on the platform separator, '.' is ignored and '..' steps up. E.g.
        // data/a/../.. reaches -1 and is rejected, while data/a/../b ends at 1 and passes.
        for(int i=1; i<pathArray.length; i++) {
            String[] parts = StringUtils.split(pathArray[i], File.separatorChar);
            if(parts == null) {
                continue;
            }
            for(int j=0; j<parts.length; j++) {
                if("..".equals(parts[j])) {
                    depth--;
                    if(depth < 0) {
                        return false;
                    }
                } else if(!".".equals(parts[j])) {
                    depth++;
                }
            }
        }
        return true;
    }

    /**
     * Only the first component is used: the result is the mapped root followed by rootPath exactly
     * as given, with no separator handling or .. check. It is null when the first component is
     * missing or unmapped.
     */
    public String getRootOfWDphotosPath(String pathName,String rootPath){

        // pathName "/wdphotos" resolves the same as "/wdphotos/";
        // rootPath should be "/" or like "/xxx/xxx/xxx/"
        String[] pathArray = StringUtils.split(pathName, '/');
        if(pathArray == null || pathArray.length == 0) {
            return null;
        }
        String realVolume = (String)logicalRealMap.get(pathArray[0]);
        if(StringUtils.isEmpty(realVolume)) { 
            return null;
        }
        // replace the volume name
        StringBuffer realPath = new StringBuffer(pathName.length()+realVolume.length());
        realPath.append(realVolume);
        realPath.append(rootPath);
        return realPath.toString();
        
    }
    
}
