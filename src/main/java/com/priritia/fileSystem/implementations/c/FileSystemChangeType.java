package com.priritia.fileSystem.implementations.c;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Type-safe enum on Commons Lang Enum. Each constant registers itself by name when the class
 * loads, and lookups go by that name.
 */
public class FileSystemChangeType extends org.apache.commons.lang.enums.Enum {
	
	public static final FileSystemChangeType FILECREATE = new FileSystemChangeType("FILECREATE");
	public static final FileSystemChangeType FILEMOVE = new FileSystemChangeType("FILEMOVE");
	public static final FileSystemChangeType FILECOPY = new FileSystemChangeType("FILECOPY");
	public static final FileSystemChangeType FILERENAME = new FileSystemChangeType("FILERENAME");
	public static final FileSystemChangeType FILEDELETE = new FileSystemChangeType("FILEDELETE");
	public static final FileSystemChangeType FILECHANGE = new FileSystemChangeType("FILECHANGE");
	/**
	 * The registered name is "DIRCHANGE", not the field name, so getEnum("DIRECTORYCHANGE")
	 * returns null.
	 */
	public static final FileSystemChangeType DIRECTORYCHANGE = new FileSystemChangeType("DIRCHANGE");
	public static final FileSystemChangeType DEVICEONLINE = new FileSystemChangeType("DEVICEONLINE");
	public static final FileSystemChangeType DEVICEOFFLINE = new FileSystemChangeType("DEVICEOFFLINE");

	/**
	 * Constructor for FileSystemChangeType.
	 * @param name
	 */
	public FileSystemChangeType(String name) {
		// Commons Lang rejects a second instance with a name already in use.
		super(name);
	}

    /**
     * Public static type-safe enum get method
     * @param id
     * @return FileSystemChangeType
     */
    public static FileSystemChangeType getEnum(String id) {

        // Returns null for an unknown name.
        return (FileSystemChangeType) getEnum(FileSystemChangeType.class, id);
    }

    /**
     *  Return a Map of Enums keyed by their names
     *
     * @return A Map of enums keyed by their names.
     */
    public static Map getEnumMap() {

        return getEnumMap(FileSystemChangeType.class);
    }

    /**
     *  Return a List of Enums
     *
     * @return A List of Enum Statuses
     */
    public static List getEnumList() {

        // The list is in the order the constants are declared.
        return getEnumList(FileSystemChangeType.class);
    }

    /**
     *  Return iterator of Enums
     *
     * @return A Iterator of Enum Statuses
     */
    public static Iterator iterator() {

        return iterator(FileSystemChangeType.class);
    }

}
