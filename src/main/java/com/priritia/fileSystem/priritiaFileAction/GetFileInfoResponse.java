/*
 * Holds a file's attributes in two independent forms: typed fields (size, times, flags, child
 * count) and an optional map of string names to string values, keyed by the NAME_ and DISK_
 * constants. Setters write the typed fields only and the typed getters never read the map, so the
 * two views are kept apart. The copy constructors duplicate both forms into a ConcurrentHashMap.
 * addTo and getFrom write and read the typed fields in one fixed order, then a pair count followed
 * by each name and value.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GetFileInfoResponse extends AbstractResponse implements Packable 
{
	private static final long serialVersionUID = 305969745301802616L;
	
	/**
	 * Map keys that getValue and the typed map readers accept; they are never used to fill the
	 * typed fields.
	 */
	public final static String NAME_IS_DIRECTORY   = "isDirectory";
	public final static String NAME_SIZE           = "size";
	public final static String NAME_CREATION_TIME  = "createdTime";
	public final static String NAME_ACCESS_TIME    = "accessTime";
	public final static String NAME_MODIFY_TIME    = "modifiedTime";
	public final static String NAME_IS_READ_ONLY   = "readOnly";
	public final static String NAME_IS_HIDDEN      = "hidden";
	public final static String NAME_IS_ARCHIVE     = "archive";
	public final static String NAME_IS_SYSTEM      = "system";
	public final static String NAME_CHILD_COUNT    = "childCount";

	// names used for disk partition information
	public final static String DISK_FREE_SIZE        = "diskFreeSize";
	public final static String DISK_TOTAL_SIZE       = "diskTotalSize";
	public final static String DISK_SIZE_PER_BLOCK   = "diskSizePerBlock";
	public final static String DISK_BLOCKS_PER_UNIT  = "diskBlocksPerUnit";

	/**
	 * Kept as strings so they can be stored directly as map values.
	 */
	public final static String DISK_SIZE_PER_BLOCK_VALUE  = "4096";
	public final static String DISK_BLOCKS_PER_UNIT_VALUE = "1";
	
	private boolean directory = false;
	private long    size      = 0;

	private long createdTime    = 0;
	private long accessTime     = 0;
    private long modifiedTime   = 0;

    private boolean readOnly = false;
	private boolean hidden   = false;
	private boolean archive  = false;
	private boolean system   = false;
	
    private int childCount = 0;

	/**
	 * May be null. A constructor stores the caller's map as given, a copy constructor makes a
	 * ConcurrentHashMap, and getFrom makes a HashMap.
	 */
	private Map nameValuePairs;

	public final static int fileActionType = FileActionType.GETFILEINFORESPONSE_TYPE;
	
	public GetFileInfoResponse(FileIdentifier file, int actionID, Map nameValues, int result)
	{
		super(file, actionID, result);
		this.nameValuePairs = nameValues;
	}

	public GetFileInfoResponse(FileIdentifier file, int actionID,
			Map nameValues, int result, Exception e) {
		super(file, actionID, result, e);
		this.nameValuePairs = nameValues;
	}

	public GetFileInfoResponse(FileIdentifier file, int actionID, int result)
	{
		super(file, actionID, result);
	}
	
	/**
	 * Initializes all variables to defaults
	 */
	public GetFileInfoResponse()
	{
		super(null, 0, 0);
	}
	
	public GetFileInfoResponse(GetFileInfoResponse fileInfoResponse)
	{
		super(new FileIdentifier(fileInfoResponse.getFile()), fileInfoResponse.getActionID(),fileInfoResponse.getResult(), null);
		
		this.directory    = fileInfoResponse.directory;
		this.size         = fileInfoResponse.size;
		this.createdTime  = fileInfoResponse.createdTime;
		this.accessTime   = fileInfoResponse.accessTime;
		this.modifiedTime = fileInfoResponse.modifiedTime;
		this.readOnly     = fileInfoResponse.readOnly;
		this.hidden       = fileInfoResponse.hidden;
		this.archive      = fileInfoResponse.archive;
		this.system       = fileInfoResponse.system;
		this.childCount   = fileInfoResponse.childCount;
		
        if (fileInfoResponse.nameValuePairs != null) {
			// Each key and value is cast to String and passed to new String, so the source map
			// must hold only non-null strings; otherwise the copy throws ClassCastException or
			// NullPointerException.
			nameValuePairs = new ConcurrentHashMap(); // may be accessed by concurrent threads
        	Set keys = fileInfoResponse.nameValuePairs.keySet();
        	Iterator iter = keys.iterator();
        	while (iter.hasNext()) {
        		String name = new String((String) iter.next()); // deep copy
        		String value = new String((String) fileInfoResponse.nameValuePairs.get(name)); // deep copy
        		this.nameValuePairs.put(name,value);
        	}
        }
	}

	public GetFileInfoResponse(GetFileInfoResponse fileInfoResponse, int actionId)
	{
		// Same deep copy as the constructor above, but with the given action ID in place of the
		// source's.
		super(new FileIdentifier(fileInfoResponse.getFile()), actionId,fileInfoResponse.getResult(), null);

		this.directory    = fileInfoResponse.directory;
		this.size         = fileInfoResponse.size;
		this.createdTime  = fileInfoResponse.createdTime;
		this.accessTime   = fileInfoResponse.accessTime;
		this.modifiedTime = fileInfoResponse.modifiedTime;
		this.readOnly     = fileInfoResponse.readOnly;
		this.hidden       = fileInfoResponse.hidden;
		this.archive      = fileInfoResponse.archive;
		this.system       = fileInfoResponse.system;
		this.childCount   = fileInfoResponse.childCount;
		
        if (fileInfoResponse.nameValuePairs != null) {
			nameValuePairs = new ConcurrentHashMap(); // may be accessed by concurrent threads
        	Set keys = fileInfoResponse.nameValuePairs.keySet();
        	Iterator iter = keys.iterator();
        	while (iter.hasNext()) {
        		String name = new String((String) iter.next()); // deep copy
        		String value = new String((String) fileInfoResponse.nameValuePairs.get(name)); // deep copy
        		this.nameValuePairs.put(name,value);
        	}
        }
	}

	public Map getNameValuePairs() {
		return nameValuePairs;
	}

	public String getValue(String name)
	{
		if(nameValuePairs == null)
			return null;
		return (String)nameValuePairs.get(name);
	}

	public boolean isDirectory()
	{
		return directory;
	}

	public long getSize()
	{
		return size;
	}

	public boolean getBooleanValue(String name)
	{
		// True only for the exact text "true": "TRUE", a missing name or a null map all give
		// false.
		return Boolean.TRUE.toString().equals(getValue(name)) ? true : false;
	}

	public int getIntValue(String name)
	{
		// A missing name hands null to Integer.parseInt, which throws NumberFormatException, as
		// does any text that is not a number; the same holds for getLongValue.
		return Integer.parseInt(getValue(name));
	}

	public long getLongValue(String name)
	{
		return Long.parseLong(getValue(name));
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public void setNameValuePairs(Map nameValuePairs) {
		this.nameValuePairs = nameValuePairs;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getFileActionType() {
		return fileActionType;
	}
	
	
	/* (non-Javadoc)
	 * @see com.priritia.util.performance.Packable#addTo(com.priritia.util.performance.PackedClass)
	 */
	public void addTo(PackedClass packed) {
		super.addTo(packed);
		packed.addLong(size);
		packed.addLong(createdTime);
        packed.addLong(accessTime);
		packed.addLong(modifiedTime);
		packed.addBoolean(directory);
		packed.addBoolean(readOnly);
		packed.addBoolean(hidden);
		packed.addBoolean(archive);
		packed.addBoolean(system);
		packed.addInt(childCount);
		// A null map and an empty map are both written as a count of 0, so the reader cannot tell
		// them apart.
		if (nameValuePairs != null && !nameValuePairs.isEmpty())
		{
			packed.addInt(nameValuePairs.size());
			Set names = nameValuePairs.keySet();
			Iterator iter = names.iterator();
			while(iter.hasNext())
			{
				String name = (String)iter.next();
				packed.addString(name);
				packed.addString((String)nameValuePairs.get(name));
			}
		} else
			packed.addInt(0);
	}
	
	/* (non-Javadoc)
	 * @see com.priritia.util.performance.Packable#getFrom(com.priritia.util.performance.PackedClass)
	 */
	public void getFrom(PackedClass packed) throws IOException {
		super.getFrom(packed);
		this.size = packed.getLong();
		this.createdTime = packed.getLong();
		this.accessTime = packed.getLong();
		this.modifiedTime = packed.getLong();
		this.directory = packed.getBoolean();
		this.readOnly = packed.getBoolean();
		this.hidden = packed.getBoolean();
		this.archive = packed.getBoolean();
		this.system = packed.getBoolean();
		this.childCount = packed.getInt();
		// With a count of 0 the current map is left as it is; on an instance built with the empty
		// constructor it stays null, so an empty map sent out comes back as null.
		int nvcount = packed.getInt();
		if(nvcount > 0)
		{
			this.nameValuePairs = new HashMap(nvcount);
			for(int i=0; i < nvcount; i++)
				nameValuePairs.put(packed.getString(), packed.getString());
		}
	}

}
