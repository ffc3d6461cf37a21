/*
 * Request for the children of a directory, filtered by a pattern and paged by a start index and a
 * maximum count, with a short flag that the caller sets to ask for file information. The four
 * fields are written after the base fields in the packed encoding and read back in the same order.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

public class GetChildListRequest extends AbstractPririTiaFileAction implements Packable {
	private static final long serialVersionUID = 8464363253345727298L;
	/**
	 * Filter applied to child names; it can be null, including in an instance built with the empty
	 * constructor.
	 */
	private String pattern;
	/**
	 * Position of the first child to return; together with maxCount it selects one page of the
	 * listing.
	 */
	private int index;
	private int maxCount;
	/**
	 * Kept as a short rather than a boolean because it is packed with addShort and read back with
	 * getShort.
	 */
	private short getFileInfo;

	public static final int fileActionType = FileActionType.GETCHILDLISTREQUEST_TYPE;

	public GetChildListRequest(FileIdentifier file, String pattern, int index, int maxCount,
		short getFileInfo) {
		super(file);
		this.pattern = pattern;
		this.index = index;
		this.maxCount = maxCount;
		this.getFileInfo = getFileInfo;
	}

	/**
	 * Leaves the pattern null and the numeric fields at 0 until getFrom fills them.
	 */
	public GetChildListRequest() {
		super(null);
	}
	
	public String getPattern() {
		return pattern;
	}
	
	public int getIndex() {
		return index;
	}
	public int getMaxCount() {
		return maxCount;
	}
	public short getFileInfo() {
		return getFileInfo;
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}

	public int getFileActionType() {
		return GetChildListRequest.fileActionType;
	}

	/**
	 * The layout is the base fields, then the short flag, index, maxCount and finally the pattern;
	 * getFrom relies on this exact order.
	 */
	public void addTo(PackedClass packed) {
		super.addTo(packed);
		packed.addShort(getFileInfo);
		packed.addInt(index);
		packed.addInt(maxCount);
		packed.addString(pattern);
	}

	public void getFrom(PackedClass packed) throws IOException {
		super.getFrom(packed);
		getFileInfo = packed.getShort();
		index = packed.getInt();
		maxCount = packed.getInt();
		pattern = packed.getString();
	}

}
