/*
 * Describes a write of bytes into a file: size bytes taken from dataBuffer starting at
 * bufferOffset are meant for position fileOffset in the file, with the current file hash kept
 * alongside. The array is stored by reference, not copied. Packing sends the sizes, offsets and
 * buffer but not the hash, so an unpacked request always has a null hash. It updates the file
 * system and is never sent unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

public class SetFileDataRequest extends AbstractPririTiaFileAction implements Packable {

    private static final long serialVersionUID = 3581200684960472594L;

    private long fileOffset;
    private int size;
    private byte[] dataBuffer;
    private int bufferOffset;
    private FileHash currentHash;
	public static final int fileActionType = FileActionType.SETFILEDATAREQUEST_TYPE;

    public SetFileDataRequest( FileIdentifier file, long fileOffset, int size, byte[] data, int offset, FileHash currentHash ) {
        super( file );
        this.fileOffset = fileOffset;
        this.size = size;
        dataBuffer = data;
        bufferOffset = offset;
        this.currentHash = currentHash;
    }

    /**
     * Same as the full constructor, with the slice starting at index 0 of data.
     */
    public SetFileDataRequest( FileIdentifier file, long fileOffset, int size, byte[] data, FileHash currentHash ) {
        super( file );
        this.fileOffset = fileOffset;
        this.size = size;
        dataBuffer = data;
        bufferOffset = 0;
        this.currentHash = currentHash;
    }
    
    /**
     * Leaves numeric fields at zero and references null until getFrom fills them.
     */
    public SetFileDataRequest() {
        super( null );
    }
    
    public long getFileOffset() {
        return fileOffset;
    }

    public int getSize() {
        return size;
    }
    
    public byte[] getDataBuffer() {
        return dataBuffer;
    }
    
    public int getBufferOffset() {
        return bufferOffset;
    }

    public FileHash getCurrentHash() {
    	return currentHash;
    }

   	public boolean allowUnsecuredTransmission() {
   	    return false;
   	}
   	
   	public boolean updatesFileSystem() {
   	    return true;
   	}

	public String toString() {
		StringBuffer	result;
		// Each field goes to the inherited appendRightPaddedString with a width: 5 for size and
		// offset, 48 for the hash, and a null hash prints as "null hash".
		int paddedFileOffsetLength = 5;
		int paddedWriteSizeLength = 5;
		int paddedfileHashLength = 48;
		long fileOffset = this.getFileOffset();
		int writeSize = this.getSize();
		FileHash fileHash = getCurrentHash();
	
		result = new StringBuffer( 100 );
		result.append( super.toString() );
	
		result.append( ", size: " );
		appendRightPaddedString( result, Integer.toString( writeSize ), paddedWriteSizeLength );
		result.append( ", offset: " );
		appendRightPaddedString( result, Long.toString( fileOffset ), paddedFileOffsetLength );
		result.append( ", hash: " );
		appendRightPaddedString( result, ( fileHash == null ) ? "null hash" : fileHash.toString(), paddedfileHashLength );
		return result.toString();
	}

	public int getFileActionType() { 
		return FileActionType.SETFILEDATAREQUEST_TYPE;
	}
	
	/**
	 * The whole array is packed with bufferOffset beside it, so the receiver can find the slice;
	 * getFrom reads the fields back in this same order.
	 */
	public void addTo( PackedClass packed ) {
        super.addTo( packed );
        packed.addInt( size );
        packed.addInt( bufferOffset );
        packed.addLong( fileOffset );
        packed.addBytes( dataBuffer );
    }
	
    public void getFrom( PackedClass packed ) throws IOException {
        super.getFrom( packed );
        size = packed.getInt();
        bufferOffset = packed.getInt();
        fileOffset = packed.getLong();
        // the hash is not transmitted
        currentHash = null;
        dataBuffer = packed.getBytes();
    }
}
