/*
 * Carries the result of a file-data read: a byte buffer, the file offset it came from and a size,
 * on top of the base response fields. The copy constructors build a new FileIdentifier and drop
 * any exception, and they either copy the buffer or share it. addTo and getFrom pack and unpack
 * the fields in one fixed order. A static set of lowercase media extensions backs isMediaFile,
 * which pulls the extension out of a pathname.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GetFileDataResponse extends AbstractResponse implements Packable
{
	/**
	 * Creates a copy that deep copies the byte[].
	 * @param fileDataResponse the object to copy
	 */
	public GetFileDataResponse(GetFileDataResponse fileDataResponse)
	{
		// The copy gets a null exception, so an exception held by the source is not carried over.
		super(new FileIdentifier(fileDataResponse.getFile()), fileDataResponse.getActionID(),fileDataResponse.getResult(), null);
		if(fileDataResponse.dataBuffer != null)
		{
			this.dataBuffer = new byte[fileDataResponse.dataBuffer.length];
			System.arraycopy(fileDataResponse.dataBuffer,0,this.dataBuffer,0,fileDataResponse.dataBuffer.length);
		}
		else
		{
			this.dataBuffer = null;
		}
		this.size = fileDataResponse.size;
		this.fileOffset = fileDataResponse.fileOffset;
		
	}

	
	
	private static final long serialVersionUID = 2709883220192300540L;
	/**
	 * May be null; the constructor that takes a buffer keeps the caller's array itself, so later
	 * changes by the caller show through.
	 */
	private byte dataBuffer[];
	/**
	 * getFrom uses size, not the buffer, to decide whether bytes follow in the packed data.
	 */
	private int size;
	private long fileOffset;
	public static final int fileActionType = FileActionType.GETFILEDATARESPONSE_TYPE;
	
	private static final char EXTENSION_DELIMITER_CHAR = '.';
	
	/**
	 * Holds lowercase entries only; isMediaFile lowercases before the lookup.
	 */
	private static Set mediaFileExtensions = new HashSet();
	
	static
	{
		final String mayBeUnencrypted[] = {"aac","aif","aiff","avi","flac","m4a","m4p","mkv","mov","mp3","mp4","mpeg","mpg","mts","ogg","tp","ts","wav","wma","wmv"};
		
		for(int i = 0; i < mayBeUnencrypted.length; i++)
			mediaFileExtensions.add(mayBeUnencrypted[i]);
	}
	
	
	
	/**
	 * Returns the text after the last '.', or null when there is no dot or the last '/' comes
	 * after it, e.g. "/music/song.MP3" gives "MP3" and "/a.b/readme" gives null. A pathname with a
	 * dot but no '/' throws NullPointerException with a message, and a null pathname throws from
	 * lastIndexOf.
	 */
	private static String getPathExtensionFromPathname(String pathname) throws NullPointerException {
		
		// find the specified character in pathname
    	int indexDelimiter = pathname.lastIndexOf(EXTENSION_DELIMITER_CHAR,pathname.length());
    	
    	// if there is no extension, then return null
    	if (indexDelimiter == -1) {
    		return null;
    	}
    	
    	int indexSeparator = pathname.lastIndexOf('/',pathname.length());
    	if (indexSeparator == -1) {
    		throw new NullPointerException("pathname not well-formed: \"" + pathname + "\".");
    	}
    	if (indexSeparator > indexDelimiter) {
    		return null;
    	}

    	// return extension segment
    	return pathname.substring(indexDelimiter + 1);
	}
	
	/**
	 * Matching is case-insensitive: "/music/song.MP3" gives "mp3", which is in the set, so the
	 * result is true. A path with no extension gives false.
	 */
	public static boolean isMediaFile(FileIdentifier fileId)
	{
		String extensionStr = getPathExtensionFromPathname(fileId.getPathName());
		if(extensionStr == null)
			return false;
		
		extensionStr = extensionStr.toLowerCase();
		if(mediaFileExtensions.contains(extensionStr))
			return true;
		
		return false;
		
	}
	
	public GetFileDataResponse(FileIdentifier file, int actionID, byte dataBuffer[], long fileOffset, int size, int result)
	{
		super(file, actionID, result);
		this.dataBuffer = dataBuffer;
		this.fileOffset = fileOffset;
		this.size = size;
	}
	
	
	public GetFileDataResponse(FileIdentifier file, int actionID, byte dataBuffer[], long fileOffset, int size, int result, Exception e)
	{
		super(file, actionID, result, e);
		this.dataBuffer = dataBuffer;
		this.size = size;
		this.fileOffset = fileOffset;
	}
	
	/**
	 * Initializes all variables to 0.
	 */
	public GetFileDataResponse()
	{
		// Leaves the buffer null and size and offset at 0, giving an empty instance that getFrom
		// can fill.
		super(null, 0, 0, null);
	}
	
	/**
	 * 
	 * @param fileDataResponse	this object is copied
	 * @param makeDeepCopy		if true, make a deep copy of the byte[].
	 * If false make a shallow copy of the byte[].
	 */
	public GetFileDataResponse(GetFileDataResponse fileDataResponse,boolean makeDeepCopy)
	{
		super(new FileIdentifier(fileDataResponse.getFile()), fileDataResponse.getActionID(),fileDataResponse.getResult(), null);
		if(makeDeepCopy && fileDataResponse.dataBuffer != null)
		{
			this.dataBuffer = new byte[fileDataResponse.dataBuffer.length];
			System.arraycopy(fileDataResponse.dataBuffer,0,this.dataBuffer,0,fileDataResponse.dataBuffer.length);
		}
		else
		{
			// Also reached when makeDeepCopy is true but the source buffer is null, so the copy's
			// buffer is null as well.
			this.dataBuffer = fileDataResponse.dataBuffer;
		}
		this.size = fileDataResponse.size;
		this.fileOffset = fileDataResponse.fileOffset;
		
	}
	
	/**
	 * 
	 * @param fileDataResponse this object is copied
	 * @param makeDeepCopy if true, make a deep copy of the byte[].
	 * If false make a shallow copy of the byte[].
	 * @param actionId the new action id
	 */
	public GetFileDataResponse(GetFileDataResponse fileDataResponse, int actionId, boolean makeDeepCopy)
	{
		// Same as the constructor above, but the copy takes the given action ID instead of the
		// source's.
		super(new FileIdentifier(fileDataResponse.getFile()),actionId,fileDataResponse.getResult(), null);

		if(makeDeepCopy && fileDataResponse.dataBuffer != null)
		{
			this.dataBuffer = new byte[fileDataResponse.dataBuffer.length];
			System.arraycopy(fileDataResponse.dataBuffer,0,this.dataBuffer,0,fileDataResponse.dataBuffer.length);
		}
		else
		{
			this.dataBuffer = fileDataResponse.dataBuffer;
		}
		this.size = fileDataResponse.size;
		this.fileOffset = fileDataResponse.fileOffset;
	}

	public byte[] getFileData() {
		return dataBuffer;
	}
	
	public long getFileOffset() {
		return fileOffset;
	}
	
	public int getSize() {
		return size;
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}

	public String toString()
	{
		// Adds only the size to the base text; the offset and the data are left out.
		StringBuffer result = new StringBuffer(100);
		result.append(super.toString());

		final int      paddedReadSizeLength    = 5;
		
		
		result.append(", size: ");
		appendRightPaddedString(result,Integer.toString(size),paddedReadSizeLength);

		return result.toString();
	}

	public int getFileActionType() {
		return fileActionType;
	}
	
	
	
	
	
	
	/* (non-Javadoc)
	 * @see com.priritia.util.performance.Packable#addTo(com.priritia.util.performance.PackedClass)
	 */
	public void addTo(PackedClass packed) {
		// The order here (base, size, offset, bytes) must match getFrom. Bytes are written only
		// for a non-null buffer, while getFrom reads them only when size is positive, so size must
		// be positive exactly when a buffer is present or the two sides fall out of step.
		super.addTo(packed);
		packed.addInt(size);
		packed.addLong(fileOffset);
		if(dataBuffer != null)
			packed.addBytes(dataBuffer);
	}
	
	/* (non-Javadoc)
	 * @see com.priritia.util.performance.Packable#getFrom(com.priritia.util.performance.PackedClass)
	 */
	public void getFrom(PackedClass packed) throws IOException {
		super.getFrom(packed);
		size = packed.getInt();
		fileOffset = packed.getLong();
		// A size of 0 or less means no bytes are read and the buffer is set to null.
		if(size > 0)
			dataBuffer = packed.getBytes();
		else
			dataBuffer = null;
	}
	
}
