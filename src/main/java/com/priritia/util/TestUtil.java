package com.priritia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 
 * A convenience class used for test cases
 * 
 *
 */
public class TestUtil {

	
	/**
	 * Chunk size for copyFully: 8 * 1024 = 8192 bytes per read.
	 */
	private static final int BUF_SIZE = 8 * 1024;
	
	
	/** A string which is a flag for the test data supplier to reduce its work */
	public static final String ISBASEONMOCK = "BaseOnMockSupplier";
	
	/** Number of seconds to wait for a response */
	public static final int TIMEOUT = 16;
	
	/** Random test data */
	public static final String TESTDATA =
		"aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW";
	
	/** A directory path to write test data */
	public static String ROOTPATH = "e:/unittest";
	
	/** The operating system for the test */
	public static String osName = "";

	public static final String TESTDATAPATH = "testdata";
	
	
	/**
	 * A public constructor used to create the class instance
	 *
	 */	
	public TestUtil() {};
	
	
	
	
	static {
		
		/** Check for supported OS */
		ROOTPATH = TestUtil.checkOS();
		
	}
	
	
	/**
	 * Returns a string, specifying the OS specific test root path
	 * 
	 * @return A string with OS specific test root path
	 * 
	 */
	private static String checkOS(){
		
		osName = System.getProperty("os.name");
		if (osName.toString().equals("Windows XP")){
			ROOTPATH = "c:/unittest";
		}	
		else if (osName.toString().equals("Linux")) {
			ROOTPATH = "/opt/apps";
		}
		else if (osName.toString().equals("SunOS")){
			ROOTPATH = "/opt/apps";
		}
		else {
			// ROOTPATH is left unchanged. The static block runs after the field initializer, so
			// "e:/unittest" is what gets returned.
			System.out.println("Junit Test is Not Implemented For : "+ osName + "!!!!!");
		}
		return ROOTPATH;
	}
    

	/**
	 * Creates a directory from a given file path
	 * 
	 *  @param path A String containing a target directory path
	 * 
	 */
	public static void createDirectory(String path){
		File tmpFile = null;
		
		if (path == null){
			tmpFile = new File(ROOTPATH);
		} else {
			 // No separator is inserted, so path should start with one. For example, "/sub" under
			 // "/opt/apps" gives "/opt/apps/sub". mkdir creates only the last level, so the parent
			 // must already exist.
			 tmpFile = new File(ROOTPATH + path);	
		}
		if (!tmpFile.exists()) {
			tmpFile.mkdir();	
		}
		
	
	}
	

	/**
	 * Creates a file from a given file path
	 * 
	 *  @param path A String containing a target file path.
	 *  
	 *  @return The File requested 
	 * 
	 */
	public static File createFile(String path) throws IOException {
		File tmpFile = new File(ROOTPATH + path);		
		if (!tmpFile.exists()) {
			tmpFile.createNewFile();
		}
		return tmpFile;	
	}
	
	
	/**
	 * Writes data to a file from a byte[]
	 * 
	 *  @param file A target file object 
	 *  
	 *  @param contents A byte array  containing contents to be written to the file 
	 * 
	 */
	public static void writeFile(File file, byte[] contents) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		FileChannel fc = raf.getChannel(); 
		// Writing starts at offset 0 and the file is not truncated. If the existing file is
		// longer, its bytes past contents.length remain.
		fc.position(0);
		ByteBuffer byteBuf = ByteBuffer.wrap(contents, 0, contents.length);
		fc.write(byteBuf);
		fc.close();
		raf.close();	
	}
	
	
	
	/**
	 * 
	 * A simple utility method to read all input from an InputStream and
	 * write it to an OutputStream, closing the OutputStream afterwards
	 * 
	 * @param  out The destination stream to write to
	 *  
	 * @param  in The source stream to read from
	 *
	 * @throws IOException 
	 * 
	 */
	public static void copyFully(OutputStream out, InputStream in)
    	throws IOException 
	{
		byte[] buffer = new byte[BUF_SIZE];
		int count;
		do {
			count = in.read(buffer, 0, BUF_SIZE);
			// -1 marks end of stream. A read may return fewer than BUF_SIZE bytes, so only count
			// bytes are written.
			if (count == -1) {
				break;
			}
			out.write(buffer, 0, count);
		} while (true);
		// Only out is closed; in is left open.
		out.close();
	}


	/**
	 * Deletes the file located by a given path
	 * 
	 * @param path A string containing a file path
	 * 
	 */
	public static void deleteFile(String path) {
		File tmpFile = null;
		if (path == null){
			// A null path targets ROOTPATH itself. File.delete does not remove a directory that
			// still has entries.
			tmpFile = new File(ROOTPATH);
		} else {
			tmpFile = new File(ROOTPATH + path);
		}
		if (tmpFile.exists()) {			
			tmpFile.delete();
		}
	}



	/**
	 * Copies the named file from the test data resources to the Junit rootPath 
	 * 
	 * @param initFileName A string containing the name of a file that needs to be copied
	 *
	 */
	public static void buildInitFile(String initFileName) throws IOException {
		/** Loads the image scaling test class; the class loader itself is not used */
		Class loader = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.ImageScalingHandlerTest.class;
		
		loader.getClassLoader();
		
		// The name is appended to "testdata" with no separator, so it should begin with "/". The
		// system class loader returns null when the resource is absent.
		InputStream ins = ClassLoader.getSystemResourceAsStream
			(TESTDATAPATH + initFileName);
	
		// An existing file is truncated and overwritten. copyFully closes this stream.
		FileOutputStream fos = new FileOutputStream(ROOTPATH + initFileName); 
		TestUtil.copyFully(fos, ins);
	}
	
	
	
	
}
