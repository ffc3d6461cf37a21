/*
 * Exercises the Java file adapter through the FileSystemManager singleton against a small on-disk
 * tree that is rebuilt for every test. setUp lays down a root holding a 40-byte file, an empty
 * nulldir, and a dir with one empty file and one 40-byte file; tearDown removes them children
 * first. Each test gets PririTiaFile handles from getPririTiaFileFileAdapter and checks results
 * both through the manager and directly with java.io.File on the same paths under
 * TestUtil.ROOTPATH. Sections that need a missing entry create it on disk, build the handle, then
 * remove the disk entry before the call under test. Expected failures take the form of a caught
 * PririTiaFileIOException, with fail() placed right after the call.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.fileSystem.exception.PririTiaFileNotFoundException;
import com.priritia.util.TestUtil;
import com.priritia.util.exception.PririTiaException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

/**
 * Tests for the file adapter, driven through FileSystemManager. setUp builds a fixture under
 * TestUtil.ROOTPATH, which getPririTiaFileFileAdapter maps to the volume "Volume1". Every path below
 * is relative to that root.
 */
public class PririTiaJavaFileAdapterTest extends TestCase {
	/**
	 * Forty ASCII letters in four runs of ten identical characters. They are written into both
	 * non-empty fixture files and serve as the write source, so any ten-byte slice taken from
	 * offset 0 is ten 'a' bytes.
	 */
	private byte[] testdata;
	/**
	 * Starts with a slash, so it is appended directly to TestUtil.ROOTPATH or to volumeName. It
	 * names the 40-byte file at the root of the volume.
	 */
	private final static String fileName = "/PririTiaFileImplTestData.txt";
	/**
	 * Starts empty after setUp. Tests create throwaway entries inside it and remove them in
	 * finally blocks, which is what lets testGetChildCount expect a count of 0.
	 */
	private final static String nullDirName = "/nulldir";
	/**
	 * After setUp it holds exactly the two files named below. testFileFilter, testGetChildren and
	 * testGetChildCount all rely on that count of 2.
	 */
	private final static String dirName = "/dir";
	/**
	 * Has no leading slash; callers join it to dirName with '/'. The file is created but never
	 * written, so it has length 0.
	 */
	private final static String zeroFileName = "sizeequals0.txt";
	/**
	 * Receives all of testdata in setUp, so it is 40 bytes long and a ten-byte read from offset 0
	 * can be fully satisfied.
	 */
	private final static String largeFileName = "sizelarge10.txt";
	/**
	 * Carries no leading slash. getPririTiaFileFileAdapter adds it, and the expected paths in
	 * testGetChildren spell out "/Volume1" themselves.
	 */
	private final static String volumeName = "Volume1";
	
	public PririTiaJavaFileAdapterTest(){
	}
	/**
	 * JUnit 3 calls this before every test method, so each test starts from a freshly built tree.
	 * testdata must be assigned before prepareFolderAndFile runs, because that method writes it to
	 * disk.
	 */
	protected void setUp() {
	    testdata = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW".getBytes();
		prepareFolderAndFile();
	}
	
	/**
	 * Children are removed before the directory that holds them, so each directory is empty when
	 * its turn comes. The root is removed last by passing null, matching the null that
	 * prepareFolderAndFile uses to create it.
	 */
	protected void tearDown() {
		TestUtil.deleteFile(fileName);
		TestUtil.deleteFile(nullDirName);
		TestUtil.deleteFile(dirName+'/'+zeroFileName);
		TestUtil.deleteFile(dirName+'/'+largeFileName);
		TestUtil.deleteFile(dirName);
		TestUtil.deleteFile(null); //clear the test root dir
	}
	
	/**
	 * Builds the tree top-down: the root first, then dir and its two files, then nulldir and the
	 * root-level file. A parent therefore exists before anything is created inside it.
	 */
	private void prepareFolderAndFile(){
		try{
			TestUtil.createDirectory(null); //create the test root dir
			TestUtil.createDirectory(dirName);
			
			File file = TestUtil.createFile(dirName+'/'+zeroFileName); //create dir/sizeequals0.txt
			// The File returned for the second file is reused for the write, so only
			// sizelarge10.txt gets content and sizeequals0.txt stays at length 0.
			file = TestUtil.createFile(dirName+'/'+largeFileName); //create dir/sizelarge10.txt
			TestUtil.writeFile(file, testdata); //write dir/sizelarge10.txt

			TestUtil.createDirectory(nullDirName);
			
			file = TestUtil.createFile(fileName);
			TestUtil.writeFile(file,testdata);
		}catch(Exception e){
			e.printStackTrace();
			// Failing here aborts the test from setUp, so no test ever runs against a partly built
			// tree.
			fail("prepare folder and file: unexcepted exception");
		}
	}
	
	
	/**
	 * Applies the manager's glob-style filter to a real java.io.File listing of dir, which
	 * contains sizeequals0.txt and sizelarge10.txt, and counts the matches.
	 */
	public void testFileFilter() {
		String pattern1 = "*";
		String pattern2 = "*.*";
		String pattern3 = "*0.txt";
		String pattern4 = "size*10.*t";
		
		File dir = new File(TestUtil.ROOTPATH+dirName);
		FileFilter filter = FileSystemManager.getSingleton().fileFilter(pattern1);
		File[] files = dir.listFiles(filter);
		assertEquals("testFileFilter",2,files.length);
		filter = FileSystemManager.getSingleton().fileFilter(pattern2);
		files = dir.listFiles(filter);
		assertEquals("testFileFilter",2,files.length);
		// Both names match, because "sizelarge10.txt" also ends in "0.txt", so the expected count
		// is 2 rather than 1.
		filter = FileSystemManager.getSingleton().fileFilter(pattern3);
		files = dir.listFiles(filter);
		assertEquals("testFileFilter",2,files.length);
		// Only sizelarge10.txt matches: "size", then "large" for the star, then "10.", then "txt"
		// for "*t". sizeequals0.txt has no "10." after "size", so the count is 1.
		filter = FileSystemManager.getSingleton().fileFilter(pattern4);
		files = dir.listFiles(filter);
		assertEquals("testFileFilter",1,files.length);
	}
	
	/**
	 * Covers three cases in turn: opening a directory, opening a file removed through the manager,
	 * and opening and then closing an existing file.
	 */
	public void testOpen() {
		PririTiaFile fileImpl = null;
		String tmpFileName = null;
		File tmpFile = null;
		//test directory
		try{
			String urlPath = volumeName+dirName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			// Opening a directory must throw PririTiaFileIOException.
			FileSystemManager.getSingleton().openFile(fileImpl);
			// Reached only when openFile returns normally. The AssertionFailedError that fail
			// throws is not a PririTiaFileIOException, so it passes through the catch below and
			// fails the test.
			fail("testOpen: test directory, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}
		
		//test not exist file
		try{
			// The file is created on disk and then removed through the manager's own delete, so
			// this section only passes if that delete succeeded and openFile then refuses the
			// missing file.
			tmpFileName = nullDirName+"/tofile1.txt";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.createNewFile();
			fileImpl = getPririTiaFileFileAdapter(volumeName+tmpFileName);
			FileSystemManager.getSingleton().delete(fileImpl);
			FileSystemManager.getSingleton().openFile(fileImpl);
			
			fail("testOpen: test not exist file, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}catch(IOException e){
			fail("testOpen: test not exist file, unexcepted exception thrown");
	    }finally{
	    	// Removes the file if the manager's delete threw first and left it on disk.
	    	if(tmpFile!=null && tmpFile.exists()){
	    		tmpFile.delete();
		    }
	    }
		
		//test exist file
		try {
			String urlPath = volumeName+fileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			// The root-level file holds 40 bytes, so open must succeed. Any
			// PririTiaFileIOException fails the section.
			FileSystemManager.getSingleton().openFile(fileImpl);
		}catch (PririTiaFileIOException mnfExc) {
			fail("testOpen: test exist file, unexcepted exception thrown");
		}finally{
			try {
				// Runs even when openFile threw. If building the handle threw instead, fileImpl
				// still holds the previous section's handle, and that handle is the one closed.
				FileSystemManager.getSingleton().close(fileImpl);
			} catch (PririTiaFileIOException mnfExc) {
				mnfExc.printStackTrace();
				fail("testOpen: fail while closing the file");
			}
		}
	}
	
	/**
	 * offset is the number of entries to skip, and maxCount caps how many entries are returned.
	 * preloadHint and the "*" pattern are passed unchanged to every call.
	 */
	public void testGetChildren() {
		PririTiaFile fileImpl = null;
		List children = null;
		Vector paths = (Vector)new Vector();
		int offset = 0; //>=0
		int maxCount = 1; //>0
		short preloadHint = 20;
		String pattern = "*";

		//test file
		try{
			String urlPath = volumeName+fileName; //exit
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			// The handle is a regular file, so listing children must throw.
			children = FileSystemManager.getSingleton().getChildren(fileImpl,offset,maxCount,preloadHint,pattern);
			fail("testGetChildren: test file, no exception thrown");
		}catch(PririTiaFileIOException e){	
		}

		//test directory, child include file or directory
		try{
			// The volume root holds three entries: the data file, dir and nulldir. A Vector of the
			// expected paths is checked by membership, so the test does not depend on listing
			// order.
			maxCount = 3;
			paths.add("/Volume1"+fileName);
			paths.add("/Volume1"+dirName);
			paths.add("/Volume1"+nullDirName);
			
			String urlPath = volumeName; //exit
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			children = FileSystemManager.getSingleton().getChildren(fileImpl,offset,maxCount,preloadHint,pattern);
			assertNotNull("testGetChildren: test directory, child include file & dir",children);
			assertTrue("testGetChildren: test directory, child include file & dir",children.size()==3);
			for(int i=0;i<3;i++){
				// getPath returns volume-qualified paths with a leading slash, such as
				// "/Volume1/dir". That is why the expected entries are prefixed with "/Volume1"
				// rather than with ROOTPATH.
				assertTrue("testGetChildren: test directory, child include file & dir",paths.contains(FileSystemManager.getSingleton().getPath((PririTiaFile)children.get(i))));				
			}
		}catch(PririTiaFileIOException e){
			fail("testGetChildren: test directory, child include file & dir, unexcepted exception thrown");
		}finally{
			// Resets the shared variables so the next section starts from offset 0, maxCount 1 and
			// an empty expected list, whether or not this one passed.
			maxCount = 1;
			paths.clear();
		}
		
		//test directory, child include file or directory, and offset=1
		try{
			// With 3 entries, offset 1 and maxCount 3, one entry is skipped and min(3-1, 3) = 2
			// come back. Which entry is skipped depends on listing order, so only membership is
			// asserted.
			offset = 1;
			maxCount = 3;
			paths.add("/Volume1"+fileName);
			paths.add("/Volume1"+dirName);
			paths.add("/Volume1"+nullDirName);
			
			String urlPath = volumeName; //exit
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			children = FileSystemManager.getSingleton().getChildren(fileImpl,offset,maxCount,preloadHint,pattern);
			assertNotNull("testGetChildren: test directory, child include file & dir, offset=1",children);
			assertTrue("testGetChildren: test directory, child include file & dir, offset=1",children.size()==2);
			for(int i=0;i<children.size();i++){
				assertTrue("testGetChildren: test directory, child include file & dir, offset=1",paths.contains(FileSystemManager.getSingleton().getPath((PririTiaFile)children.get(i))));				
			}
		}catch(PririTiaFileIOException e){
			e.printStackTrace();
			fail("testGetChildren: test directory, child include file & dir, offset=1, unexcepted exception thrown");
		}finally{
			offset = 0;
			maxCount = 1;
			paths.clear();
		}
		
		// test directory, child include file only
		try{
			// Lists dir, whose only two children are the fixture files, so maxCount 2 returns
			// both.
			maxCount = 2;
			paths.add("/Volume1"+dirName+'/'+zeroFileName);
			paths.add("/Volume1"+dirName+'/'+largeFileName);
			
			String urlPath = volumeName+dirName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			children = FileSystemManager.getSingleton().getChildren(fileImpl,offset,maxCount,preloadHint,pattern);
			assertNotNull("testGetChildren: test directory, child include files",children);
			assertTrue("testGetChildren: test directory, child include files",children.size()==2);
			for(int i=0;i<2;i++){
				assertTrue("testGetChildren: test directory, child include files",paths.contains(FileSystemManager.getSingleton().getPath((PririTiaFile)children.get(i))));
			}
		}catch(PririTiaFileIOException e){
			fail("testGetChildren: test directory, child include files, unexcepted exception thrown");
		}finally{
			maxCount = 1;
			paths.clear();
		}
		
		//test offset value
		try{
			// A negative offset must be rejected with PririTiaFileIOException.
			offset = -1;
			String urlPath = volumeName+dirName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			children = FileSystemManager.getSingleton().getChildren(fileImpl,offset,maxCount,preloadHint,pattern);
			fail("testGetChildren: test directory, offset<0, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}finally{
			offset = 0;
		}
		
		//test maxCount value
		try{
			// A negative count must be rejected like the negative offset above, with
			// PririTiaFileIOException.
			maxCount = -1;
			String urlPath = volumeName+dirName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			children = FileSystemManager.getSingleton().getChildren(fileImpl,offset,maxCount,preloadHint,pattern);
			fail("testGetChildren: test directory, maxCount<0, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}finally{
			maxCount = 1;
		}
		
		//test maxCount value which > max children count
		try{
			// A cap larger than the number of children still yields only the 2 files in dir, so
			// maxCount is an upper bound and not a required count.
			maxCount = 5;
			String urlPath = volumeName+dirName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			children = FileSystemManager.getSingleton().getChildren(fileImpl,offset,maxCount,preloadHint,pattern);
			assertNotNull("testGetChildren: test directory, maxCount>max size",children);
			assertTrue("testGetChildren: test directory, maxCount>max size",children.size()==2);
		}catch(PririTiaFileIOException e){
			fail("testGetChildren: test directory, maxCount>max size, unexcepted exception thrown");
		}finally{
			maxCount = 1;
		}
	}
		
	/**
	 * Covers deleting an empty directory, a non-empty directory, a vanished directory, an existing
	 * file and a vanished file. Each section creates its own entry under nulldir.
	 */
	public void testDelete() {
		PririTiaFile fileImpl = null;
		File tmpDir = null;
		File tmpFile = null;
		String tmpDirName = null;
		String tmpFileName = null;
		
		//test exist null directory
		try{
			tmpDirName = "/nulldir/tddir1";
			tmpDir = new File(TestUtil.ROOTPATH+tmpDirName);
			tmpDir.mkdir();
			fileImpl = getPririTiaFileFileAdapter(volumeName+tmpDirName);
			FileSystemManager.getSingleton().delete(fileImpl);
			// Success is checked on disk with java.io.File, not through the manager.
			assertTrue("testDelete: exit null dir",!tmpDir.exists());
		}catch(PririTiaFileIOException e){
			fail("testDelete: exsit null directory, unexpected exception thrown");
		}finally{
			if(tmpDir.exists()){
				tmpDir.delete();
		    }
		}

		//test exist not null directory
		try{
			// The directory gets one file inside it, so the manager's delete must refuse it with
			// PririTiaFileIOException.
			tmpDirName = "/nulldir/tddir2";
			tmpDir = new File(TestUtil.ROOTPATH+tmpDirName);
			tmpDir.mkdir();
			tmpFileName = "/nulldir/tddir2/tdfile1.txt";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.createNewFile();
			
			fileImpl = getPririTiaFileFileAdapter(volumeName+tmpDirName);
			FileSystemManager.getSingleton().delete(fileImpl);
			
			fail("testDelete: exit not null dir, now exception thrown");
		}catch(PririTiaFileIOException e){
		}catch(IOException e){
			fail("testDelete: exit not null dir, unexcepted exception thrown");
		}finally{
			// The file goes before the directory, because java.io.File.delete does not remove a
			// directory that still has entries.
			if(tmpFile.exists()){
				tmpFile.delete();
			}
			if(tmpDir.exists()){
				tmpDir.delete();
			}
		}
		
		//test not exit dir
		try{
			// The directory exists when the handle is built and is removed with java.io.File
			// before the manager's delete, so that call meets a missing path.
			tmpFileName = "/nulldir/tddir3";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.mkdir();
			String urlPath = volumeName+tmpFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			tmpFile.delete();
			FileSystemManager.getSingleton().delete(fileImpl);
			
			fail("testDelete: not exsit directory, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}finally{
			if(tmpFile!=null && tmpFile.exists()){
				tmpFile.delete();
		    }
		}
		
		//test exist file
		try{
			tmpFileName = "/nulldir/tdfile2.txt";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.createNewFile();
			fileImpl = getPririTiaFileFileAdapter(volumeName+tmpFileName);
			
			FileSystemManager.getSingleton().delete(fileImpl);
			// After a successful delete the file must be gone from disk.
			assertTrue("testDelete: test exsit file",!tmpFile.exists());
		}catch(PririTiaFileIOException e){
			fail("testDelete: exsit file, unexpected exception thrown");
		}catch(IOException e){
			fail("testDelete: exsit file, unexpected exception thrown");
		}finally{
			if(tmpFile.exists()){
				tmpFile.delete();
		    }
		}
		
		//test not exit file
		try{
			// Same pattern as the vanished directory above, applied to a plain file.
			tmpFileName = "/nulldir/tdfile3.txt";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.createNewFile();
			String urlPath = volumeName+tmpFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			tmpFile.delete();
			FileSystemManager.getSingleton().delete(fileImpl);
			
			fail("testDelete: not exsit file, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}catch(IOException e){
			fail("testDelete: not exsit file, unexcepted exception thrown");
		}finally{
			if(tmpFile!=null && tmpFile.exists()){
				tmpFile.delete();
		    }
		}
	}
	
	/**
	 * Expects 0 for the empty nulldir, 2 for dir, and an exception for a vanished directory and
	 * for a regular file.
	 */
	public void testGetChildCount(){
		PririTiaFile fileImpl = null;
		String tmpFileName = null;
		File tmpFile = null;
		int amount;

		//test exit null directory
		try{
			String urlPath = volumeName+nullDirName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			amount = FileSystemManager.getSingleton().getChildCount(fileImpl);
			
			assertTrue("testChildCount: exit null dir",amount==0);
		}catch(PririTiaFileIOException e){
			fail("testChildCount: exsit null directory, unexpected exception thrown");
		}
		
		//test exit not null directory
		try{
			String urlPath = volumeName+dirName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			amount = FileSystemManager.getSingleton().getChildCount(fileImpl);
			
			// dir holds exactly sizeequals0.txt and sizelarge10.txt, so the count is 2.
			assertTrue("testChildCount: exit not null dir",amount==2);
		}catch(PririTiaFileIOException e){
			fail("testChildCount: exsit not null directory, unexpected exception thrown");
		}
		
		//test not exit directory
		try{
			// The directory is created, wrapped in a handle, then removed, so getChildCount is
			// asked about a path that no longer exists.
			tmpFileName = "/nulldir/tgcdir";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.mkdir();
            String urlPath = volumeName+tmpFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			tmpFile.delete();
			amount = FileSystemManager.getSingleton().getChildCount(fileImpl);
			fail("testGetChildCount: not exsit directory, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}finally{
			if(tmpFile!=null && tmpFile.exists()){
				tmpFile.delete();
		    }
		}		
		
		//test file
		try{
			// A regular file has no children to count, and the call must throw rather than return
			// 0.
			fileImpl = getPririTiaFileFileAdapter(volumeName+fileName);
			amount = FileSystemManager.getSingleton().getChildCount(fileImpl);
			
			fail("testGetChildCount: test file, no exception thrown");
		}catch(PririTiaFileIOException e){
		}
	}
	
	/**
	 * Calls isDirectory on the handle itself instead of going through the manager. For an entry
	 * removed after the handle was built, it must throw PririTiaFileIOException.
	 */
	public void testIsDirectory(){
		PririTiaFile fileImpl = null;
		String tmpFileName = null;
		File tmpFile = null;
		//test exit file
		try{
			String urlPath = volumeName+fileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			assertTrue("testIsDirectory: exsit file",fileImpl.isDirectory()==false);
		}catch(PririTiaFileIOException e){
			fail("testIsDirectory: exsit file, unexpected exception thrown");
		}

		//test exit directory
		try{
			String urlPath = volumeName+dirName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			assertTrue("testIsDirectory: exit dir",fileImpl.isDirectory()==true);
		}catch(PririTiaFileIOException e){
			fail("testIsDirectory: exsit directory, unexpected exception thrown");
		}
		
		//test not exit file		
		try{
			tmpFileName = "/nulldir/tidfile.txt";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.createNewFile();
			System.out.println("tmpFile = "+tmpFile.getAbsolutePath());
			fileImpl = getPririTiaFileFileAdapter(tmpFileName);
			System.out.println("fileImpl = "+fileImpl.getRealPath());
			// The disk file is removed after the handle is built, so isDirectory runs against a
			// missing entry.
			tmpFile.delete();
			fileImpl.isDirectory();
			fail("testIsDirectory: not exsit file, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}catch(IOException e){
			fail("testIsDirectory: not exsit file, unexcepted exception thrown");
		}finally{
			if(tmpFile!=null && tmpFile.exists()){
				tmpFile.delete();
		    }
		}
		
		//test not exit directory
		try{
			tmpFileName = "/nulldir/tiddir";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.mkdir();
			fileImpl = getPririTiaFileFileAdapter(tmpFileName);
			// The directory is removed after the handle is built, so isDirectory runs against a
			// missing entry.
			tmpFile.delete();
			fileImpl.isDirectory();
			
			fail("testIsDirectory: not exsit directory, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}finally{
			if(tmpFile!=null && tmpFile.exists()){
				tmpFile.delete();
		    }
		}
	}
		
	/**
	 * offset is the position in the file, size is the byte count, and bufferOffset is the start
	 * index in dataBuffer. Every call shares the same FileHash instance.
	 */
	public void testBasicRead(){
		PririTiaFile fileImpl = null;
		int amount=0;
		String tmpFileName = null;
		File tmpFile = null;
		long offset = 0;
		int size = 10;
		byte[] dataBuffer = new byte[10];
		int bufferOffset = 0;
		FileHash currentHash = new FileHash();
		//test directory
		try{
			String urlPath = volumeName+nullDirName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			// In this section either openFile or basicRead may throw on the directory; either one
			// satisfies the catch.
			FileSystemManager.getSingleton().openFile(fileImpl);
			amount = FileSystemManager.getSingleton().basicRead(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			fail("testBasicRead: test directory, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}
		//test not exist file
		try{
			tmpFileName = nullDirName+"/tbrfile.txt";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.createNewFile();
			fileImpl = getPririTiaFileFileAdapter(volumeName+tmpFileName);
			// No openFile is done here. The file is removed after the handle is built, so
			// basicRead itself meets the missing file.
			tmpFile.delete();
			amount = FileSystemManager.getSingleton().basicRead(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);

			fail("testBasicRead: test not exist file, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}catch(IOException e){
			fail("testBasicRead: test not exist file, unexcepted exception thrown");
	    }finally{
	    	if(tmpFile!=null && tmpFile.exists()){
	    		tmpFile.delete();
		    }
	    }
		
		//test exist file, file size = 0
		try {
			String urlPath = volumeName+dirName+'/'+zeroFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			FileSystemManager.getSingleton().openFile(fileImpl);
			amount = FileSystemManager.getSingleton().basicRead(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			// Reading from an empty file returns -1 rather than 0, which marks end of data.
			assertEquals("testBasicRead: test exist file, filesize==0",-1,amount);
		}catch (PririTiaFileIOException mnfExc) {
			fail("testBasicRead: test exist file, filesize==0, unexcepted exception thrown");
		}finally{
			try {
				FileSystemManager.getSingleton().close(fileImpl);
			} catch (PririTiaFileIOException mnfExc) {
				mnfExc.printStackTrace();
				fail("testBasicRead: fail while closing");
			}
		}		
		//test exist file, file size > 0
		try {
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			FileSystemManager.getSingleton().openFile(fileImpl);
			amount = FileSystemManager.getSingleton().basicRead(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			// Ten bytes requested at offset 0 from a 40-byte file come back in full, so the amount
			// equals size.
			assertEquals("testBasicRead: test exist file, filesize>0",size,amount);
		}catch (PririTiaFileIOException mnfExc) {
			fail("testBasicRead: test exist file, filesize>0, unexcepted exception thrown");
		}finally{
			try {
				FileSystemManager.getSingleton().close(fileImpl);
			} catch (PririTiaFileIOException mnfExc) {
				mnfExc.printStackTrace();
				fail("testBasicRead: fail while closing");
			}	
		}
		//test offset value <0,
		offset = -1;
		try{
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			amount = FileSystemManager.getSingleton().basicRead(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			
			fail("testBasicRead: test exist file, offset<0, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}finally{
			try {
				FileSystemManager.getSingleton().close(fileImpl);
			} catch (PririTiaFileIOException mnfExc) {
				mnfExc.printStackTrace();
				fail("testBasicRead: fail while closing");
			}
		}
		
		//test size value <0
		offset = 0;
		// offset goes back to 0 so that only size is invalid in this section.
		size = -1;
		try{
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			amount = FileSystemManager.getSingleton().basicRead(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			
			fail("testBasicRead: test exist file, size<0, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}finally{
			try {
				FileSystemManager.getSingleton().close(fileImpl);
			} catch (PririTiaFileIOException mnfExc) {
				mnfExc.printStackTrace();
				fail("testBasicRead: fail while closing");
			}
		}
		
		//test bufferOffset < 0
		size = 10;
		// size goes back to 10 so that only bufferOffset is invalid in this section.
		bufferOffset = -1;
		try{
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			amount = FileSystemManager.getSingleton().basicRead(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			
			fail("testBasicRead: test exist file, bufferOffset<0, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}finally{
			try {
				FileSystemManager.getSingleton().close(fileImpl);
			} catch (PririTiaFileIOException mnfExc) {
				mnfExc.printStackTrace();
				fail("testBasicRead: fail while closing");
			}
		}
		
		bufferOffset = 10;
	}
	
	/**
	 * Mirrors testBasicRead for writes, and adds a round trip that reads back what was written
	 * into an empty file.
	 */
	public void testBasicWrite(){
		PririTiaFile fileImpl = null;
		String tmpFileName = null;
		File tmpFile = null;
		long offset = 0;
		int size = 10;
		byte[] dataBuffer = new byte[10];
		int bufferOffset = 0;
		// Copies testdata[0..9], so dataBuffer holds ten 'a' bytes.
		for(int i=0;i<10;i++){
			dataBuffer[i] = testdata[i];			
		}
		byte[] readBuffer = new byte[10];
		FileHash currentHash = new FileHash();
		//test directory
		try{
			String urlPath = volumeName+nullDirName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			FileSystemManager.getSingleton().openFile(fileImpl);
			FileSystemManager.getSingleton().basicWrite(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			fail("testBasicWrite: test directory, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}
		//test not exist file
		try{
			tmpFileName = nullDirName+"/tbwfile1.txt";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.createNewFile();
			fileImpl = getPririTiaFileFileAdapter(volumeName+tmpFileName);
			tmpFile.delete();
			FileSystemManager.getSingleton().basicWrite(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			fail("testBasicWrite: test not exist file, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}catch(IOException e){
			fail("testBasicWrite: test not exist file, unexcepted exception thrown");
	    }finally{
	    	if(tmpFile!=null && tmpFile.exists()){
	    		tmpFile.delete();
		    }
	    }
		
		//test exist file, file size = 0
		try{
			tmpFileName = nullDirName+"/tbwfile2.txt";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.createNewFile();
			fileImpl = getPririTiaFileFileAdapter(volumeName+tmpFileName);
			FileSystemManager.getSingleton().openFile(fileImpl);
			FileSystemManager.getSingleton().basicWrite(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			// Reads the same ten bytes back into a separate buffer. Arrays.equals compares length
			// and content, and both buffers are 10 long.
			FileSystemManager.getSingleton().basicRead(fileImpl,offset,size,readBuffer,bufferOffset,currentHash);
			assertTrue("testBasicWrite: test exist file, filesize==0",Arrays.equals(readBuffer,dataBuffer));
		}catch (PririTiaFileIOException mnfExc) {
			fail("testBasicWrite: test exist file, filesize==0, unexcepted exception thrown");
		}catch(IOException e){
			fail("testBasicWrite: test exist file, filesize==0, unexcepted exception thrown");
	    }finally{
	    	// The handle is closed before the disk file is removed.
	    	if(fileImpl!=null){
		    	try {
					FileSystemManager.getSingleton().close(fileImpl);
		    	}catch (PririTiaFileIOException mnfExc) {
		    		fail("testBasicWrite: test exist file, filesize==0, unexcepted exception thrown");
				}
	    	}
	    	if(tmpFile!=null && tmpFile.exists()){
	    		tmpFile.delete();
		    }
	    }
	    
		//test offset value <0
		offset = -1;
		// As in the read tests, each bad argument is isolated: offset, then size, then
		// bufferOffset is made negative while the others stay valid. None of these sections opens
		// or closes the handle.
		try{
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			FileSystemManager.getSingleton().basicWrite(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			
			fail("testBasicWrite: test exist file, offset<0, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}
		
		//test size value <0
		offset = 0;
		size = -1;
		try{
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			FileSystemManager.getSingleton().basicWrite(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			
			fail("testBasicWrite: test exist file, size<0, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}
		
		//test bufferOffset value <0
		size = 10;
		bufferOffset = -1;
		try{
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			FileSystemManager.getSingleton().basicWrite(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
			
			fail("testBasicWrite: test exist file, bufferOffset<0, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		}
		bufferOffset = 10;
	}
	
	/**
	 * Covers moving onto an existing file, onto itself, to a new name, to null, into an existing
	 * directory, and onto an existing name in another directory. The test checks on disk whether
	 * the source survived.
	 */
	public void testMove(){
		PririTiaFile fileFrom = null;
		File tmpTo = null;
		String tmpToName = null;
		File tmpFrom = null;
		String fromName = null;
		
		//test file to file
		try{
			fromName = dirName+"/"+largeFileName;
			fileFrom = getPririTiaFileFileAdapter(volumeName+fromName);
			// Moving onto an existing file must throw PririTiaFileIOException and leave the source
			// in place. Any other PririTiaException fails the section.
			FileSystemManager.getSingleton().move(fileFrom,"/"+volumeName+fileName);
			fail("testMove: test file");
		}catch(PririTiaException mnExc){
			if(mnExc instanceof PririTiaFileIOException){
				assertTrue("testMove: test file",(new File(TestUtil.ROOTPATH+fromName)).exists());
			}else{
		        fail("testMove: test file, unexcepted exception thrown");
			}
		}
		
		//test same from and to
		try{
			fromName = dirName+"/"+largeFileName;
			fileFrom = getPririTiaFileFileAdapter(volumeName+fromName);
			// No fail follows this call, so both a successful no-op and an exception pass. The
			// source only has to exist afterwards when an exception was thrown.
			FileSystemManager.getSingleton().move(fileFrom,"/"+volumeName+fromName);
		}catch(PririTiaException mnExc){
			assertTrue("testMove: same from and to",(new File(TestUtil.ROOTPATH+fromName)).exists());
		}
		
		//test target file not exist
		try{
			// Writes all 40 bytes of testdata into a new file in dir, closes it, then moves it
			// into nulldir under the same name.
			fromName = dirName+"/tmfile4.txt";
			tmpToName = nullDirName+"/tmfile4.txt";
			tmpFrom = new File(TestUtil.ROOTPATH+fromName);
			tmpFrom.createNewFile();
			fileFrom = getPririTiaFileFileAdapter(volumeName+fromName);
			FileSystemManager.getSingleton().openFile(fileFrom);
			FileSystemManager.getSingleton().basicWrite(fileFrom,0,testdata.length,testdata,0,new FileHash());
			FileSystemManager.getSingleton().close(fileFrom);
			// A new handle is built after close, so the move is given a handle that was never
			// opened.
			fileFrom = getPririTiaFileFileAdapter(volumeName+fromName);
			FileSystemManager.getSingleton().move(fileFrom,"/"+volumeName+tmpToName);
			assertTrue("testMove: test file, file not exist",!tmpFrom.exists());
			tmpTo = new File(TestUtil.ROOTPATH+tmpToName);
			assertTrue("testMove: test file, file not exist",tmpTo.exists());
			long toSize = tmpTo.length();
			// The target must be at least as long as the 40 bytes written, checked with
			// java.io.File.length.
			assertTrue("testMove: test file, file not exist",testdata.length<=(int)toSize);
		}catch(PririTiaException mnExc){
			fail("testMove: test file, file not exist, unexcepted exception thrown");
		}catch(IOException e){
			fail("testMove: test file, file not exist, unexcepted exception thrown");
		}finally{
			// Close runs on whichever handle fileFrom holds at this point, and then any file left
			// at either path is removed.
			if(fileFrom!=null){
				try {
					FileSystemManager.getSingleton().close(fileFrom);
				} catch (PririTiaFileIOException mnfExc) {
					fail("testMove: test file, file not exist, unexcepted exception thrown");
				}
			}
			if(tmpFrom!=null && tmpFrom.exists()){
				tmpFrom.delete();
			}
			if(tmpTo!=null && tmpTo.exists()){
				tmpTo.delete();
			}
		}
		
		//test newName is null		
		try{
			fromName = dirName+"/"+largeFileName;
			fileFrom = getPririTiaFileFileAdapter(volumeName+fromName);
			// A null target must throw PririTiaFileNotFoundException specifically and leave the
			// source untouched.
			FileSystemManager.getSingleton().move(fileFrom,null);
			fail("testMove: test newName is null, no exception thrown");
		}catch(PririTiaFileNotFoundException mnExc){
			// Beyond throwing the specific not-found exception, the move must leave the source
			// file in place.
			assertTrue("testMove: test newName is null",(new File(TestUtil.ROOTPATH+fromName)).exists());
		}catch(PririTiaException mnExc){
			fail("testMove: test newName is null, unexcepted exception thrown");
		}
		
		//test move into an existing directory
	    try{
			// Same flow as the previous move, but the target is built from a directory path ending
			// in "/" plus the file name, giving "/Volume1/nulldir/tmfile3.txt".
			fromName = dirName+"/tmfile3.txt";
			tmpToName = nullDirName+"/";
			tmpFrom = new File(TestUtil.ROOTPATH+fromName);
			tmpFrom.createNewFile();
			fileFrom = getPririTiaFileFileAdapter(volumeName+fromName);
			FileSystemManager.getSingleton().openFile(fileFrom);
			FileSystemManager.getSingleton().basicWrite(fileFrom,0,testdata.length,testdata,0,new FileHash());
			FileSystemManager.getSingleton().close(fileFrom);
			fileFrom = getPririTiaFileFileAdapter(volumeName+fromName);
			FileSystemManager.getSingleton().move(fileFrom,"/"+volumeName+tmpToName+"tmfile3.txt");
			assertTrue("testMove: test newName exist, same name file not exist",!tmpFrom.exists());
			System.out.println("tmpTo String"+TestUtil.ROOTPATH+tmpToName+'/'+"tmfile3.txt");
			// The check path ends up with "nulldir//tmfile3.txt". java.io.File collapses repeated
			// separators, so it names the same file the move should have produced.
			tmpTo = new File(TestUtil.ROOTPATH+tmpToName+'/'+"tmfile3.txt");
			System.out.println("tmpTo.exists() = "+tmpTo.exists());
			assertTrue("testMove: test newName exist, same name file not exist",tmpTo.exists());
			long toSize = tmpTo.length();
			assertTrue("testMove: test newName exist, same name file not exist",testdata.length<=(int)toSize);
		}catch(PririTiaException mnExc){
			mnExc.printStackTrace();
			fail("testMove: test newName exist, same name file not exist, unexcepted exception thrown");
		}catch(IOException e){
			fail("testMove: test newName exist, same name file not exist, unexcepted exception thrown");
		}finally{
			if(fileFrom!=null){
				try {
					FileSystemManager.getSingleton().close(fileFrom);
				} catch (PririTiaFileIOException mnfExc) {
					fail("testMove: test newName exist, same name file not exist, unexcepted exception thrown");
				}
			}
			if(tmpFrom!=null && tmpFrom.exists()){
				tmpFrom.delete();
			}
			if(tmpTo!=null && tmpTo.exists()){
				tmpTo.delete();
			}
		}
	    
		//test newParent exist, new name exist
		try{
			// A file of the same name is created in nulldir first, so the move must refuse with
			// PririTiaFileIOException rather than overwrite it.
			tmpTo = new File(TestUtil.ROOTPATH+nullDirName+'/'+zeroFileName);
			tmpTo.createNewFile();
			fromName = dirName+"/"+zeroFileName;
			fileFrom = getPririTiaFileFileAdapter(volumeName+fromName);
			FileSystemManager.getSingleton().move(fileFrom,volumeName+"/"+nullDirName+'/'+zeroFileName);
			
			fail("testMove: test newParent exist, new name exist, no exception thrown");
		}catch(PririTiaFileIOException mnfExc){
		    // After the refusal, the empty source file must still be in dir.
		    assertTrue("testMove: test newParent exist, new name exist",(new File(TestUtil.ROOTPATH+fromName)).exists());
		}catch(PririTiaException mnExc){
	        fail("testMove: test newParent exist, new name exist, unexcepted exception thrown");
		}catch(IOException e){
		    fail("testMove: test newParent exist, new name exist, unexcepted exception thrown");
		    }finally{
			// Only the blocking file is removed here. The source was never moved, so it stays as
			// part of the fixture that tearDown removes.
			if(tmpTo!=null && tmpTo.exists()){
				tmpTo.delete();
			}
		}
	}
	
	/**
	 * Sets the 40-byte fixture file's modified time to the current clock through the manager and
	 * reads it back through the manager.
	 */
	public void testSetAndGetModifyTime(){
		PririTiaFile fileImpl = null;
		long time = (new Date()).getTime();
		try {
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			FileSystemManager.getSingleton().setModifiedTime(fileImpl,time);
			// The check allows a stored time at or below the one set, so a value rounded down to
			// the file system's resolution still passes. PririTiaFileIOException is swallowed here
			// and in the attribute tests below, so an adapter that rejects the call also passes.
			assertTrue("testSetAndGetModifyTime",time>=FileSystemManager.getSingleton().getModifiedTime(fileImpl));
		} catch (PririTiaFileIOException mnfExc) {
		} 
	}
	
	/**
	 * Unlike the modified-time test, this one calls the handle directly and requires an exact
	 * round trip of the millisecond value.
	 */
	public void testSetAndGetAccessTime(){
		PririTiaFile fileImpl = null;
		long time = (new Date()).getTime();
		try {
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			fileImpl.setAccessTime(time);
			assertEquals("testSetAndGetAccessTime",time,fileImpl.getAccessTime());
		} catch (PririTiaFileIOException mnfExc) {
		}
	}
	
	/**
	 * Calls the handle directly, sets the created time to now, and requires the same millisecond
	 * value back.
	 */
	public void testSetAndGetCreatedTime(){
		PririTiaFile fileImpl = null;
		long time = (new Date()).getTime();
		try {
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			fileImpl.setCreatedTime(time);
			assertEquals("testSetAndGetAccessTime",time,fileImpl.getCreatedTime());
		} catch (PririTiaFileIOException mnfExc) {
		}
	}
	
	/**
	 * Only the false value is round-tripped, so setting the flag to true is not exercised here.
	 */
	public void testSetAndIsArchive(){
		PririTiaFile fileImpl = null;
		boolean archive=false;
		try {
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			fileImpl.setArchive(archive);
			assertEquals("testSetAndIsArchive",archive,fileImpl.isArchive());
		} catch (PririTiaFileIOException mnfExc) {
		}
	}
	
	/**
	 * Round-trips the hidden flag with false only, directly on the handle.
	 */
	public void testSetAndIsHidden(){
		PririTiaFile fileImpl = null;
		boolean hidden=false;
		try {
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			fileImpl.setHidden(hidden);
			assertEquals("testSetAndIsArchive",hidden,fileImpl.isHidden());
		} catch (PririTiaFileIOException mnfExc) {
		}
	}
	
	/**
	 * Unlike the other attribute tests, this one sets true, goes through the manager, and works on
	 * a throwaway file in nulldir that finally removes.
	 */
	public void testSetAndIsReadOnly(){
		PririTiaFile fileImpl = null;
		boolean readOnly=true;
		String tmpFileName = null;
		File tmpFile = null;
		try{
			tmpFileName = "/nulldir/tsairfile.txt";
			tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
			tmpFile.createNewFile();
			fileImpl = getPririTiaFileFileAdapter(volumeName+tmpFileName);
			FileSystemManager.getSingleton().setReadOnly(fileImpl,readOnly);
			assertEquals("testSetAndIsArchive",readOnly,FileSystemManager.getSingleton().isReadOnly(fileImpl));
		}catch (PririTiaFileIOException mnfExc) {
		}catch(IOException e){
			fail("testSetAndIsArchive: unexcepted exception thrown");
		}finally{
			if(tmpFile!=null && tmpFile.exists()){
	    		tmpFile.delete();
		    }
	    }
	}

	/**
	 * Round-trips the system flag with false only, directly on the handle.
	 */
	public void testSetAndIsSystem(){
		PririTiaFile fileImpl = null;
		boolean system=false;
		try {
			String urlPath = volumeName+dirName+'/'+largeFileName;
			fileImpl = getPririTiaFileFileAdapter(urlPath);
			fileImpl.setSystem(system);
			assertEquals("testSetAndIsArchive",system,fileImpl.isSystem());
		} catch (PririTiaFileIOException mnfExc) {
		}
	}
	
	/**
	 * For each target length, writes ten bytes into a fresh empty file, truncates it, and checks
	 * the on-disk length.
	 */
	public void testTruncate(){
		PririTiaFile fileImpl = null;
		String tmpFileName = null;
		File tmpFile = null;
		long offset = 0;
		int size = 10;
		byte[] dataBuffer = new byte[10];
		int bufferOffset = 0;
		for(int i=0;i<10;i++){
			dataBuffer[i] = testdata[i];			
		}
		FileHash currentHash = new FileHash();
		// With size 10, the lengths are 0, 9, 10 and 11. That covers cutting to empty, cutting by
		// one, keeping the same length, and growing by one byte past the written data.
		long[] sizes = {0,size-1,size,size+1};
		for (int i=0;i<sizes.length;i++){
			try{
				// Each iteration uses its own name, ttfile0 to ttfile3, so a file left behind by
				// one iteration cannot affect the next.
				tmpFileName = "/nulldir/ttfile"+i+".txt";
				tmpFile = new File(TestUtil.ROOTPATH+tmpFileName);
				tmpFile.createNewFile();
				fileImpl = getPririTiaFileFileAdapter(volumeName+tmpFileName);
				FileSystemManager.getSingleton().openFile(fileImpl);
				FileSystemManager.getSingleton().basicWrite(fileImpl,offset,size,dataBuffer,bufferOffset,currentHash);
				FileSystemManager.getSingleton().truncate(fileImpl,sizes[i]);
				// The length is read through java.io.File while the handle is still open, so the
				// truncation must already be visible on disk before close.
				assertEquals("testTruncate",sizes[i],tmpFile.length());
			}catch(Exception e){
				fail("testTruncate: unexcepted exception thrown");
		    }finally{
		    	if(fileImpl!=null){
		    		try {
						FileSystemManager.getSingleton().close(fileImpl);
		    		}catch (PririTiaFileIOException mnfExc) {
		    			fail("testTruncate: unexcepted exception thrown");
		    		}
		    	}
		    	if(tmpFile!=null && tmpFile.exists()){
		    		tmpFile.delete();
			    }
		    }
		}
	}
	
	/**
	 * Every call re-registers the Volume1 mapping to ROOTPATH, so no test relies on another having
	 * run first. The leading "/" turns "Volume1/dir" into "/Volume1/dir". This method can itself
	 * throw PririTiaFileIOException, so sections that expect that exception also pass when building
	 * the adapter fails.
	 */
	private PririTiaFile getPririTiaFileFileAdapter(String path) throws PririTiaFileIOException{
		System.out.println("path:"+path);
		new JavaFileAdapter();
		VolumeMappings.getInstance().addMapping("Volume1",TestUtil.ROOTPATH);
		PririTiaFile fileImpl = FileSystemManager.getSingleton().createPririTiaFile("/"+path);
		return fileImpl;
	}
}
