/*
 * Builds and parses cache file names, stores and loads serialized objects, and copies files in
 * abortable chunks, using static methods that share no state. A data file name reads
 * dr_<deviceID>_<fileID>_<sequence>_.ch2, and an overhead name uses sequence 0 with .ch1. Each
 * parser finds its field by walking underscores leftward from the suffix. The parsers and the
 * store, fetch and copy methods print errors and return -1, null or false instead of throwing.
 */
package lorlelin.webTop.device.disksharing.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheOperations {
	
	public static final String cacheFileNameStarter = "dr";
	public static final String cacheFileNameEnder = ".ch2";
	public static final String cacheFileNameEnderOverhead = ".ch1";
	private static final String cacheFileNameSeparator = "_";
	
	/**
	 * Device 5, file 7, sequence 3 gives dr_5_7_3_.ch2; the parsers rely on the underscore that
	 * sits just before the suffix.
	 */
	public static String constructCacheFileName(long deviceID, long fileID, long sequence)
	{
		return new StringBuffer().append(cacheFileNameStarter).append(cacheFileNameSeparator).append(deviceID).append(cacheFileNameSeparator)
		.append(fileID).append(cacheFileNameSeparator).append(sequence).append(cacheFileNameSeparator).append(cacheFileNameEnder).toString(); 		
	}
	
	/**
	 * Device 5, file 7 gives dr_5_7_0_.ch1, which the same parsers read.
	 */
	public static String constructCacheFileNameOverhead(long deviceID, long fileID)
	{
		return new StringBuffer().append(cacheFileNameStarter).append(cacheFileNameSeparator).append(deviceID).append(cacheFileNameSeparator)
		.append(fileID).append(cacheFileNameSeparator).append(0).append(cacheFileNameSeparator).append(cacheFileNameEnderOverhead).toString(); 		
	}

	public static long getDeviceIDfromCacheFileName(String filename)
	{
		try {
			int endlength = 0;
			if (filename.endsWith(cacheFileNameEnder)) {endlength = cacheFileNameEnder.length();}
			else {endlength = cacheFileNameEnderOverhead.length();}
			
			// Both suffixes are four characters long, so the search starts just left of the
			// suffix. In dr_5_7_3_.ch2 (length 13) it begins at 8, then steps left to 6, 4 and 2,
			// and the device ID is the text between 2 and 4, here 5. A non-numeric field or a null
			// name ends in the catch with -1.
			int index1 = filename.lastIndexOf(cacheFileNameSeparator, filename.length()-endlength - 1);
			if (index1 == -1) {return -1;}
			
			index1 = filename.lastIndexOf(cacheFileNameSeparator, index1-1);
			if (index1 == -1) {return -1;}
			
			index1 = filename.lastIndexOf(cacheFileNameSeparator, index1-1);
			if (index1 == -1) {return -1;}

			int index2 = filename.lastIndexOf(cacheFileNameSeparator, index1-1);
			if (index2 == -1) {return -1;}

			return new Long(filename.substring(index2+1, index1)).longValue();
			
		} catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	public static long getFileIDfromCacheFileName(String filename)
	{
		try {
			int endlength = 0;
			if (filename.endsWith(cacheFileNameEnder)) {endlength = cacheFileNameEnder.length();}
			else {endlength = cacheFileNameEnderOverhead.length();}
			
			int index1 = filename.lastIndexOf(cacheFileNameSeparator, filename.length()-endlength - 1);
			// If the first search fails it yields -1, and searching from -2 also yields -1, so the
			// single check below covers both searches; for dr_5_7_3_.ch2 this leaves underscores 6
			// and 4, giving file ID 7.
			index1 = filename.lastIndexOf(cacheFileNameSeparator, index1-1);
			if (index1 == -1) {return -1;}
			
			int index2 = filename.lastIndexOf(cacheFileNameSeparator, index1-1);
			if (index2 == -1) {return -1;}

			return new Long(filename.substring(index2+1, index1)).longValue();
			
		} catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	public static long getSequencefromCacheFileName(String filename)
	{
		try {
			int endlength = 0;
			if (filename.endsWith(cacheFileNameEnder)) {endlength = cacheFileNameEnder.length();}
			else {endlength = cacheFileNameEnderOverhead.length();}

			// For dr_5_7_3_.ch2 the underscores at 8 and 6 give sequence 3; an overhead name gives
			// 0.
			int index1 = filename.lastIndexOf(cacheFileNameSeparator, filename.length()-endlength - 1);
			if (index1 == -1) {return -1;}
			
			int index2 = filename.lastIndexOf(cacheFileNameSeparator, index1-1);
			if (index2 == -1) {return -1;}

			return new Long(filename.substring(index2+1, index1)).longValue();
			
		} catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Writes the object in Java serialization form, replacing any existing file; false means an
	 * error occurred and was printed.
	 */
	public static boolean storeObject(Object object, String fullFileName)
	{
		try {
			FileOutputStream fout = new FileOutputStream(fullFileName);
			ObjectOutputStream out = new ObjectOutputStream(fout);
			out.writeObject(object);
			out.flush();
			out.close();
			fout.close();
			return true;
		} catch (Throwable e) 
		{
			System.out.println("Error in storeObject: "+e);
		}
		return false;
	}
	
	/**
	 * A failed read and a stored null both return null.
	 */
	public static Object fetchObject(String fullFileName)
	{
		try {
			Object obj = null;
			FileInputStream fin = new FileInputStream(fullFileName);
			ObjectInputStream in = new ObjectInputStream(fin);					
			obj = in.readObject();
			in.close();
			fin.close(); 
			return obj;
		} 
		
		catch (Throwable e) 
		{
			System.out.println("Error in fetchObject: "+e);
		}
		return null;
	}

	/**
	 * Checks abortFileOperation before each read of up to 512 KiB, so with full reads a 2 MiB
	 * source takes four reads plus a fifth that returns -1. An abort seen after the loop returns
	 * false even if every byte was written, and the partly written destination is left in place.
	 */
	public static boolean copyFile(File sourceFile, File destinationFile, AbortFileOperation abortFileOperation)
	{
		try {
					
			FileInputStream fis = new FileInputStream(sourceFile);
			FileOutputStream fos = new FileOutputStream(destinationFile);
			int bufferSize = 1024*512;
			long fileSize = sourceFile.length();
			// a zero-length buffer would make read() return 0 forever
			if (bufferSize > fileSize) {bufferSize = (int) Math.max(fileSize, 1);}
			byte[] buffer = new byte[bufferSize];
						
			int readSize = -1;
			while (!abortFileOperation.isAbort())
			{
				readSize = fis.read(buffer);
				if (readSize == -1)	{break;}
				fos.write(buffer, 0, readSize);
			}
			fis.close();
			fos.close();
			if (abortFileOperation.isAbort()) {return false;}
			return true;
	        
		} catch (Throwable e) 
		{
			System.out.println("Error in copy File: "+e);
			e.printStackTrace();
		}

		return false;
		
	}
	
	/**
	 * Copies one fixed local file, prints the result and the elapsed milliseconds, then deletes
	 * the copy after two seconds.
	 */
	public static void main(String[] args)
	{
		File sourceFile = new File("C:/folder test11/New Folder", "Experience.mpg");
		File destFile = new File("C:/folder test11/New Folder", "Experience_copy.mpg");

		AbortFileOperation abortFileOperation = new AbortFileOperation();

		try {Thread.currentThread().sleep(500);} catch (Exception e) {}
		
		System.out.println("CopyFile 10");
		long now = System.currentTimeMillis();
		System.out.println("CopyFile 20: "+copyFile(sourceFile, destFile, abortFileOperation)+":"+(System.currentTimeMillis()-now));
		try {Thread.currentThread().sleep(2000);} catch (Exception e) {}		
		destFile.delete();
		System.out.println("CopyFile 30");
	}
	
}
