/*
 * Request for a range of a file's data, given by a byte offset and a size, optionally with the
 * caller's current hash of the file. The packed form carries the base fields, the size and the
 * offset but not the hash, so an instance rebuilt with getFrom has a null hash.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

public class GetFileDataRequest extends AbstractPririTiaFileAction implements Packable {
	private static final long serialVersionUID = 7187239292706382183L;

	private long fileOffset;

	private int size;

	/**
	 * Final, so it can be set only in a constructor; the empty constructor sets it to null, and
	 * getFrom cannot restore it.
	 */
	private final FileHash currentHash;

	public static final int fileActionType = FileActionType.GETFILEDATAREQUEST_TYPE;

	public GetFileDataRequest(FileIdentifier file, long fileOffset, int size, FileHash currentHash) {
		super(file);
		this.fileOffset = fileOffset;
		this.size = size;
		this.currentHash = currentHash;
	}

	public GetFileDataRequest() {
		super(null);
		this.currentHash = null;
	}

	public long getFileOffset() {
		return fileOffset;
	}

	public int getSize() {
		return size;
	}

	public FileHash getCurrentHash() {
		return currentHash;
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}

	/**
	 * Pads size and offset to 5 characters and the hash text to 47 so that consecutive log lines
	 * line up; a missing hash prints as "no Hash".
	 */
	public String toString() {
		final StringBuffer result = new StringBuffer(100);
		result.append(super.toString());
		final int paddedFileOffsetLength = 5;
		final int paddedReadSizeLength = 5;
		final int paddedFileHashLength = 47;
		result.append(", size: ");
		this.appendRightPaddedString(result, Integer.toString(size), paddedReadSizeLength);
		result.append(", offset: ");
		this.appendRightPaddedString(result, Long.toString(fileOffset), paddedFileOffsetLength);
		result.append(", hash: ");
		this.appendRightPaddedString(result, currentHash == null ? "no Hash" : currentHash.toString(),
			paddedFileHashLength);
		return result.toString();
	}

	public int getFileActionType() {
		return GetFileDataRequest.fileActionType;
	}

	/**
	 * The size is written before the offset, and getFrom must read them in the same order.
	 */
	public void addTo(PackedClass packed) {
		super.addTo(packed);

		packed.addInt(size);
		packed.addLong(fileOffset);
		// currentHash skipped
	}

	public void getFrom(PackedClass packed) throws IOException {
		super.getFrom(packed);

		size = packed.getInt();
		fileOffset = packed.getLong();
	}
}
