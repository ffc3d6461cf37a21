/*
 * Wraps native calls from PriritiaNASNativeUtils to read and set the Unix-style permission bits of
 * files and to query disk figures, turning integer modes into "rwx" strings. getFileAttribute and
 * isFileReadOnly fetch the integer mode natively and decode it with the masks in modes, readModes
 * and writeModes, while the set methods pass the caller's mode through and return the native
 * result unchanged. A static verbose flag shared by every method switches diagnostic printing on.
 * The test entry points call loadLibrary before any native call, then loop over files or paths
 * printing results, and mainFileTest picks which test runs from testInput.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import lorlelin.webTop.device.webDisk.device.PriritiaNASNativeUtils;

public class NativeFileUtilityNASJNIImpl {
    
    
    /**
     * Nine masks in user, group, others order, from owner-read 0400 down to others-execute 0001;
     * index i % 3 lines each mask up with its letter in symbols.
     */
    private static final int modes[] = {
	0400, 0200, 0100,
	0040, 0020, 0010,
	0004, 0002, 0001
    };
    
    private static final String symbols[] = {
	"r", "w", "x"
	};
    
    /**
     * Read bits for user, group and others; writeModes holds the matching write bits in the same
     * order.
     */
    private static final int[] readModes = {0400, 0040, 0004};	
    private static final int[] writeModes = {0200, 0020, 0002};
    
    private static boolean isVerbose = false;			//DEBUG:
	private static boolean isLibraryLoaded = false;
    
    
    /**
     * True only when at least one read bit is set and no write bit is set in any class: 0444 gives
     * true, 0644 gives false because of 0200, and 0000 gives false because it has no read bit.
     */
    private static boolean isReadOnlyMode(int att) {
	int intAtt = att;
	boolean isReadMode  = (((att & readModes[0]) != 0) || ((att & readModes[1]) != 0) || ((att & readModes[2]) != 0));
	boolean isWriteMode = (((att & writeModes[0]) != 0) || ((att & writeModes[1]) != 0) || ((att & writeModes[2]) != 0));
	if(isReadMode && !isWriteMode) return true;
	return false;
    }
    
    /**
     * Builds a ten-character string in ls style: a leading "-" that never marks directories, then
     * for each of the nine masks either its letter or "-". Example: 0754 gives "-rwxr-xr--". Bits
     * above 0777, such as 01000, are ignored.
     */
    private static String intToSymbol(int att) {
	int intAtt = att;
	String attributeSymbol = "-";
	for (int i = 0; i < 9; i++){
	    if((modes[i] & intAtt) != 0) {
		attributeSymbol += symbols[i % 3];
	    } else {
		attributeSymbol += "-";
	    }
	}
	return attributeSymbol;
    }
			  
    
    /**
     * Returns the native result as is; the tests treat 0 as success and anything else as failure.
     */
    public static int setFileAttribute(String fileName, int fileMode){			//using JNI directly
	String attributeSymbol = null;
	final int returnVal = PriritiaNASNativeUtils.setFileAttribute_native(fileName, fileMode);
	
    if(getVerboseStatus())								//DEBUG:
		System.out.println(fileName + ", fileMode= " + fileMode +", returnValue= " + returnVal);
	return returnVal;
    }
    
    public static String getFileAttribute(String fileName) {
	String attributeSymbol = null;
	int fileIntMode = PriritiaNASNativeUtils.getFileAttribute_native(fileName);
	attributeSymbol = intToSymbol(fileIntMode);
	
	if(getVerboseStatus())									//DEBUG:
		System.out.println(fileName + ", fileIntMode= " + fileIntMode +", octal= " + Integer.toOctalString(fileIntMode) + ", attributeSymbol=" + attributeSymbol + ", readOnly= " + isReadOnlyMode(fileIntMode));
	return attributeSymbol;
    }	
    
    /**
     * Makes the same native call as setFileAttribute, but always prints a trace line whatever the
     * verbose flag says.
     */
    public static int setFileAttributes(String fileName, int dwFileAttributes){
	System.out.println("[NativeFileUtilityNASJNIImpl.java(109)] ### Calling PriritiaNASNativeUtils.setFileAttribute_native ");
	return PriritiaNASNativeUtils.setFileAttribute_native(fileName, dwFileAttributes);
    }

    /**
     * Decodes the mode the same way as getFileAttribute, without building the symbol string or
     * printing.
     */
    public static boolean isFileReadOnly(String filename) {
	String attributeSymbol = null;
	final int fileIntMode = PriritiaNASNativeUtils.getFileAttribute_native(filename);
	return isReadOnlyMode(fileIntMode);
    }
	
    public static void setVerboseStatus(boolean bool){ 
	isVerbose = bool;
	// Prints the new setting every time, including when verbose is turned off.
	System.out.println(new StringBuffer().append(" File Attribute JNI Util VERBOSE =").append(isVerbose).toString());
    }			//DEBUG:
	
    public static boolean getVerboseStatus(){ return isVerbose;}						//DEBUG:
	
    
    
///////////////////////////////////////////////////////////////////////    
/////  TEST Methods /////
///////////////////////////////////////////////////////////////////////    
    
    
    public static void test() {
	String dir = ".";
	
	// Loads the native library and turns verbose on, then repeatedly lists "." and prints each
	// entry's symbol string.
	PriritiaNASNativeUtils.loadLibrary();
	setVerboseStatus(true);
	
	int iter = 1000000000;
	for(int i = 0; i < iter; i++) {
	    System.out.println("i= " + i + "   --#################################");
	    System.out.println("dir= " + dir);
	    File file = new File(dir);
	    File[] files = file.listFiles();
	    for(int fileInList = 0; fileInList < files.length; fileInList++) {
		String fileName = files[fileInList].toString();
		System.out.println(fileName + " : " + getFileAttribute(fileName));
	    }
	}	
    }
    
    /**
     * For each of four fixed paths, prints the raw array from getDiskInfo_native under its labels,
     * then used and available bytes from getDiskInfo_jni, pausing one second per round. It loads
     * no library itself; mainFileTest does that before calling it.
     */
    static void testGetDiskSizeInfo(){
	String path[] = {
		"/var", "/DataVolume", "/shares/Public", "/shares/Download"};
	int iter = 10000000;
	
	for(int i = 0; i < iter; i++) {
	    System.out.println("i= " + i + "   --######### " + " test Disk Size Info " + "##############");
	    for(int j=0; j<path.length; j++){
		//JNI directly access DiskInfo Native Code.
		
		long []diskInfo = PriritiaNASNativeUtils.getDiskInfo_native(path[j]);
		System.out.println( "path=" + path[j] 
			+ ",   f_bsize:" +  diskInfo[0]  + 
			",    f_frsize:" + diskInfo[1] + 
			",    f_blocks:" + diskInfo[2] +
			",    f_bavail:" + diskInfo[3]);
		
		
		// used and available bytes
		
		long []sizeInfo = PriritiaNASNativeUtils.getDiskInfo_jni(path[j]);
		System.out.println("--------------------------------------------------------");
		System.out.println("path=" + path[j] + 
			",   Used Bytes:" + sizeInfo[0] + 
			",    Available Bytes:" + sizeInfo[1]);
		// Integer division by 1073741824 (2^30) truncates, so 1610612736 bytes prints as 1.
		System.out.println("path=" + path[j] + 
			",   Used GB:" + sizeInfo[0]/1073741824 + 
			",    Available GB:" + sizeInfo[1]/1073741824);
		System.out.println("--------------------------------------------------------");
	    }
	    
	    try {
		// An interrupted sleep is only printed, and the loop goes on.
		Thread.sleep(1000);
	    } catch(Exception e) {
		e.printStackTrace();
	    }

	}	
    }
    
    
    
    
    /**
     * Same listing loop as test(), but over the given directory and without loading the library or
     * changing the verbose flag.
     */
    static void testFileGetAttributes(String dir){
	int iter = 1000000000;
	for(int i = 0; i < iter; i++) {
	    System.out.println("i= " + i + "   --######### " + " testFileGetAttributes " + "##############");
	    System.out.println("dir= " + dir);
	    File file = new File(dir);
	    File[] files = file.listFiles();
	    for(int fileInList = 0; fileInList < files.length; fileInList++) {
		String fileName = files[fileInList].toString();
		System.out.println(fileName + " : " + getFileAttribute(fileName));
	    }
	}	
    }
    
    
    static void testFileSetAttributes(){
   	String fileName = "FileAttributeTest/testSetAttribute";
           
	NumberFormat objNumberFormat = new DecimalFormat("0000"); 

           // Declared outside the pass loop and incremented once per file, so pass 1 sets modes 0
           // through 0777 (512 files) and pass 2 continues from 01000.
           int octalMode = 00; //start with octal 0
    
	int iter = 10000000;
	for(int i = 1; i <= iter; i++) {
	    long totalTime = 0;
	    long count = 0;
	    for (int user=0; user<0010; user++){
		for (int group=0; group<0010; group++){
		    for (int others=0; others<0010; others++){
			String userStr = Integer.toString(user);
			String groupStr = Integer.toString(group);
			String othersStr = Integer.toString(others);
			// The three digits are joined, parsed as decimal and padded to four digits: user 7,
			// group 5, others 0 gives "750" and then "0750". In pass 1 the name's digits therefore
			// match the octal mode set on that file.
			String fileNameExt = new StringBuffer().append(fileName).append(objNumberFormat.format(Integer.parseInt(new StringBuffer().append(userStr).append(groupStr).append(othersStr).toString()))).toString();
			
			try {
			    File file = new File(fileNameExt);
                		
			    // The path is relative to the working directory; an IOException is printed and the
			    // loop continues to the set call.
			    if (file.exists() == false) {
				file.createNewFile();
			    }
                		
			} catch (IOException e) {
			    e.printStackTrace();
			}
    
			// Only the native set call is timed.
			long startTime = System.currentTimeMillis();
                		
			final int val = setFileAttribute(fileNameExt, octalMode++);
                		
			long endTime = System.currentTimeMillis();
			totalTime += (endTime - startTime);
			count++;
                		
			// Any nonzero result stops the JVM, with exit status 0.
			if(val != 0) {
			    System.out.println("Error!!!  val= " + val + ", fileNameExt=" + fileNameExt + " : " + getFileAttribute(fileNameExt));
			    System.exit(0);
			}
			if(getVerboseStatus()) { 
			    System.out.println("val= " + val + ", fileNameExt=" + fileNameExt + ", time " + (endTime - startTime) + ", " + getFileAttribute(fileNameExt));
			    System.out.println("totalTime=" + totalTime + ", startTime=" + startTime + ", endTime=" + endTime + ", count=" + count);
			}
		    }
		}
	    }
    
	    // count is 512 per pass, so this is the mean time per call for the pass just finished.
	    float aveTime = (float)totalTime/(float)count;	
	    System.out.println("i= " + i + "   --########## " + "testFileSetAttributes" + " ########## : ave time (millisec): " + aveTime );
			
	    //Reset File Attributes
	    for (int user=0; user<0010; user++){
		for (int group=0; group<0010; group++){
		    for (int others=0; others<0010; others++){
			String userStr = Integer.toString(user);
			String groupStr = Integer.toString(group);
			String othersStr = Integer.toString(others);
			String fileNameExt = new StringBuffer().append(fileName).append(objNumberFormat.format(Integer.parseInt(new StringBuffer().append(userStr).append(groupStr).append(othersStr).toString()))).toString();
			// Every test file is set back to the same fixed mode 01001 before the next pass.
			final int val = setFileAttribute(fileNameExt, 01001);  //Oct
			if(val != 0) {
			    System.out.println("Error!!!  val= " + val + ", fileNameExt=" + fileNameExt);
			    System.exit(0);
			}
    
		    }
		}
	    }
		
	}			
    }
    
    static void mainFileTest(String dir, boolean verbose){   
	
 	PriritiaNASNativeUtils.loadLibrary();
 	setVerboseStatus(verbose);
           
 	final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
           String sInput = null;
           int testInput = 0;
 	
	// Fixed at 3, so only the disk-size test runs; the other branches run only when this value is
	// changed.
	testInput =3;
                
        if(testInput == 1) {
        	testFileSetAttributes();
        } else if(testInput == 2) {
        	testFileGetAttributes(dir);
        } else if(testInput == 3) {
            testGetDiskSizeInfo();
        } else if(testInput == 0) {
          	testFileSetAttributes();
          	testFileGetAttributes(dir);
        } else {
        	System.out.println("Wrong your input:" + sInput);
        	System.out.println("Enter to test: 1(Set-Attiribute), 2(Get-Attribute), 3(Both?)" );
        }
    }
	
    public static void main(String[] args){

	String dir = ".";
	// The first non-empty argument replaces "." as the directory, and verbose stays false.
	if(args != null && args.length > 0 && args[0] != null && args[0].length() > 0 ) {
	    dir = args[0];
	}
	
	boolean verbose = false;	
    mainFileTest(dir, verbose);
    }
}
