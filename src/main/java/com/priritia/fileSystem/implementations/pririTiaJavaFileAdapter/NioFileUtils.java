/*
 * File I/O for a PririTiaFileEntry through its RandomAccessFile's channel: name filters,
 * positional reads and writes, a lock probe, and flushing. Reads and writes take an optional
 * FileHash. A hash equal to a fresh FileHash() counts as absent. A matching hash makes a read
 * return -2, and makes a write skip the bytes already on disk. Failures are logged at debug level
 * and rethrown as PririTiaFileIOException.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.OverlappingFileLockException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NioFileUtils extends PririTiaFileUtils {
   private static final Log LOGGER = LogFactory.getLog(NioFileUtils.class);

    /**
     * Returns null for an empty pattern, so callers must treat null as "no filter". Otherwise the
     * superclass turns the pattern into a regular expression that is compiled once per filter.
     */
    public FileFilter fileFilter(String pattern){
    	if (StringUtil.isEmpty(pattern)){
    		return null;
    	}
    	final String regularPattern = getFilterPattern(pattern);
    	FileFilter fileFilter = new FileFilter(){
    		final Pattern patternRegular = Pattern.compile(regularPattern);
			public boolean accept(File file) {
				if (file == null){
					return false;
				}
				
				return matches (file, patternRegular) ;
			}
    		
    	};
    	
    	return fileFilter;
    }
    
    private static boolean matches ( File file ,Pattern patternRegular){
    	// The whole lowercased file name must match, not just a part of it. For example,
    	// "Report.TXT" is tested as "report.txt".
    	String extName = file.getName().toLowerCase();
    	Matcher matcher = patternRegular.matcher(extName);

    	return matcher.matches() ;
    }

	/**
	 * Reads up to size bytes from the file position offset into dataBuffer at bufferOffset,
	 * without moving the file pointer. It returns the channel's count (-1 at end of file), or -2
	 * when a non-empty hash equals the hash of the size bytes now in the buffer.
	 */
	public int basicRead(PririTiaFileEntry pririTiaFile, long offset, int size,
		byte[] dataBuffer, int bufferOffset, 
		FileHash currentHash) throws PririTiaFileIOException {
		if (dataBuffer == null) {
			throw new PririTiaFileIOException("data buffer is null");
		}
		try {
			// Bad bufferOffset or size throw here and leave as PririTiaFileIOException.
			ByteBuffer byteBuf =
				ByteBuffer.wrap(dataBuffer, bufferOffset, size);
			int rdlen =
                pririTiaFile.getRandomAccessFile().getChannel().read(byteBuf, offset);
			if ((currentHash != null) && !(currentHash.equals(new FileHash()))) {
				FileHash readFileHash =
					new FileHash(dataBuffer, bufferOffset, size);
				// -2 tells the caller the data read matches the expected hash
				if (currentHash.equals(readFileHash)) {
					rdlen = -2;
				}
			}
			return rdlen;
		}
		catch (Exception e) {
			LOGGER.debug(e);
			throw new PririTiaFileIOException(e);
		}
	}

	/**
	 * Writes size bytes from dataBuffer at bufferOffset to the file position offset. The file is
	 * first grown to offset + size when shorter. For example, a 100-byte file with offset 90 and
	 * size 20 becomes 110 bytes long.
	 */
	public void basicWrite(PririTiaFileEntry pririTiaFile, long offset, int size, 
		byte[] dataBuffer, int bufferOffset, 
		FileHash currentHash) throws PririTiaFileIOException {
		try {
			long fileLength = pririTiaFile.getRandomAccessFile().length();
			if (offset + size > fileLength) {
				pririTiaFile.getRandomAccessFile().setLength(offset + size);
			}
			// The length change above still happens when size is 0. With offset 200 on a 100-byte
			// file, the file grows to 200 bytes and nothing else is written.
			if (size == 0) {
				return;
			}
			ByteBuffer byteBuf = ByteBuffer.wrap(dataBuffer, bufferOffset, size);
			if ((currentHash == null) || currentHash.equals(new FileHash())) {
                pririTiaFile.getRandomAccessFile().getChannel().write(byteBuf, offset);
			} else {
				// only write when the data on disk differs from the expected hash
				byte[] byteRead = new byte[size];
				ByteBuffer byteReadBuf = ByteBuffer.wrap(byteRead, 0, size);
                pririTiaFile.getRandomAccessFile().getChannel().read(byteReadBuf, offset);
				if (!currentHash.equals(new FileHash(byteRead, 0, size))) {
                    pririTiaFile.getRandomAccessFile().getChannel().write(byteBuf, offset);
				}
			}
			
		}
		catch (Exception e) {
			LOGGER.debug(new StringBuffer().append("Write file fail,")
				.append(e.getMessage()).toString());
			throw new PririTiaFileIOException(e);
		}
	}
	
	/**
	 * Locks the whole file range. The call returns null when another process holds a conflicting
	 * lock. It throws OverlappingFileLockException when this JVM already holds an overlapping
	 * lock.
	 */
	private java.nio.channels.FileLock tryLockFile(RandomAccessFile randomAccessFile, boolean shared) throws IOException {
        return randomAccessFile.getChannel().tryLock( 0, Long.MAX_VALUE, shared );
	}


	/**
	 * Checks that the file can be locked in the requested mode by taking the lock and releasing it
	 * at once. On conflict, an open entry gets its explicit-close flag set, and the unchecked
	 * OverlappingFileLockException leaves the method.
	 */
	public void lockWhileOpening(PririTiaFileEntry pririTiaFile,
		boolean isOpen, boolean explicit, boolean shared) throws PririTiaFileIOException {
		java.nio.channels.FileLock fileLock = null;
		try {
			fileLock = tryLockFile(pririTiaFile.getRandomAccessFile(), shared);
			if (fileLock == null) {
				if (isOpen) {
					pririTiaFile.setExplicitClose(explicit);
				}
				// A null lock is turned into the same exception as an in-JVM overlap, so both
				// conflicts go through the first catch.
				throw new OverlappingFileLockException();
			}
			if (!fileLock.isValid()) {
				String exceptionString =
					new StringBuffer().append(
						"[openFile] error: cannot determinine status of \"")
						.append(pririTiaFile.getFile().toString()).append("\"")
						.toString();
				// This exception is thrown inside the try, so the general catch below replaces it
				// with the unknown-exception message.
				throw new PririTiaFileIOException(exceptionString);
			}
			fileLock.release();
		} catch (OverlappingFileLockException exception) {
			String exceptionString =
				new StringBuffer().append(
					"[openFile] error: file is open in conflicting way \"")
					.append(pririTiaFile.getFile().toString()).append("\"")
					.toString();
			if (isOpen) {
				pririTiaFile.setExplicitClose(explicit); 
			}
			if (fileLock != null && fileLock.isValid()) {
				try {
					fileLock.release();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			throw exception;
		} catch (Exception exception) {
			if (isOpen) {
				pririTiaFile.setExplicitClose(explicit);
			}
			String exceptionString =
				new StringBuffer().append(
					"[openFile] error: unknown exception on file \"")
					.append(pririTiaFile.getFile().toString()).append("\"")
					.toString();
			throw new PririTiaFileIOException(exceptionString);
		}
	}
	
	public void flush(PririTiaFileEntry pririTiaFile) throws PririTiaFileIOException {
		if (pririTiaFile.getRandomAccessFile().getChannel() == null) {
			throw new PririTiaFileIOException("file closed");
		}
		try {
            // force(false) writes the file content to the device but not necessarily its metadata.
            pririTiaFile.getRandomAccessFile().getChannel().force(false);
		} catch (IOException e) {
			LOGGER.debug(e);
			throw new PririTiaFileIOException(e);
		}
	}


}
