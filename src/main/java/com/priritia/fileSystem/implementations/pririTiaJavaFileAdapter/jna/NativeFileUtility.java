package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna;

import java.util.Date;

/**
 * to get file attribute and file time function interface
 */
public interface NativeFileUtility {

	/**
	 * @param fileName
	 * @return the fileAttribute
	 */
	public int getFileAttributes(String fileName);

	/**
	 * @param fileName
	 * @param fileAttributes
	 * @return true if set file attribute successful
	 */
	public boolean setFileAttributes(String fileName, int fileAttributes);

	/**
	 * 
	 * @param fileName
	 * @return the last access time
	 */
	public Date getFileAccessTime(String fileName);

	/**
	 * @param fileName
	 * @param accessTime
	 */
	public void setFileAccessTime(String fileName, Date accessTime);

	/**
	 * @param fileName
	 * @return the create time
	 */
	public Date getFileCreateTime(String fileName);
}
