/*
 * Exercises TranscodingSimpleFileCache directly, storing byte arrays under keys built from a path,
 * a transcoding string and a long time value. Before and after each test the files in the
 * transcodingcache folder under the working directory are deleted, so no entry from an earlier run
 * can answer a lookup. The tests cover null rejection, hits, misses on any changed key part,
 * overwriting, and several entries held at once.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a;

import com.priritia.util.exception.PririTiaException;

import java.io.File;
import java.util.Date;

import junit.framework.TestCase;

public class TranscodingSimpleFileCacheTest extends TestCase {
	TranscodingSimpleFileCache transcodingSimpleFileCache;
	TranscodingCacheKey key;
	String[] bytes;
	String testContent = "test put data";
	
	/**
	 * The folder cleared by clearCacheFiles, built from the user.dir system property, which is the
	 * JVM's working directory.
	 */
	String transcodingCacheDirectoryPath = System.getProperty("user.dir") + File.separator
			+ "transcodingcache";
	
	/**
	 * The cache is constructed before the folder is cleared, so each test starts with no files in
	 * it whatever the constructor does.
	 */
	protected void setUp(){
		try{
			super.setUp();
			transcodingSimpleFileCache = new TranscodingSimpleFileCache();
			clearCacheFiles();
		}catch(Exception e){
			fail("unexcepted exception thrown");
		}
	}

	protected void tearDown() {
		try{
			clearCacheFiles();
		}catch(Exception e){
			fail("unexcepted exception thrown");
		}
	}
	
	/**
	 * Deletes only the direct children of the folder, not the folder itself. listFiles returns
	 * null when the path is not a readable directory, hence the null check.
	 */
	private void clearCacheFiles(){
		File file = new File(transcodingCacheDirectoryPath);
		if(file.exists()){
			File[] files = file.listFiles();
			if(files != null && files.length >0){
				for(int i=0; i<files.length; i++){
					files[i].delete();
				}
			}
		}
	}
	
	/**
	 * A null key must raise PririTiaException rather than return null.
	 */
	public void testGetData() {
		try{
			transcodingSimpleFileCache.getData(null);
			fail("no exception thrown");
		}catch(PririTiaException e){
			
		}
	}
	
	public void testPutData() {
		try{
			// Tests three cases: both arguments null, a null key with data, and a valid key with
			// null data. Each must throw PririTiaException.
			transcodingSimpleFileCache.putData(null, null);
			fail("no exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			transcodingSimpleFileCache.putData(null, "just a test".getBytes());
			fail("no exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			// The third key part is a long time value; any fixed value works here, because the
			// call must fail on the null data.
			transcodingSimpleFileCache.putData(new TranscodingCacheKey("testPath2", "123456", 1221124458597L), null);
			fail("no exception thrown");
		}catch(PririTiaException e){
			
		}
	}
	
	public void testGetPutData() {
		TranscodingCacheKey key = null;
		// One timestamp, shared by every key meant to match; a lookup must match it exactly.
		long date = new Date().getTime();
		byte[] data = "just a test".getBytes();
		byte[] cache = null;
		try{
			key = new TranscodingCacheKey("testpath1", "transcodingstring", date);
			transcodingSimpleFileCache.putData(key, data);
			
			cache = (byte[])transcodingSimpleFileCache.getData(key);
			assertEquals(new String(data), new String(cache));
			
			key = new TranscodingCacheKey("different", "transcodingstring", date);
			// Changing only the path gives a miss, returned as null rather than as an exception.
			cache = (byte[])transcodingSimpleFileCache.getData(key);
			assertNull(cache);
			
			key = new TranscodingCacheKey("testpath1", "different", date);
			cache = (byte[])transcodingSimpleFileCache.getData(key);
			assertNull(cache);
			
			// A different timestamp with the same path and string also misses.
			key = new TranscodingCacheKey("testpath1", "transcodingstring", 111111L);
			cache = (byte[])transcodingSimpleFileCache.getData(key);
			assertNull(cache);
			
			key = new TranscodingCacheKey("testpath1", "transcodingstring", date);
			// Putting again under an equal key replaces the stored bytes.
			transcodingSimpleFileCache.putData(key, "change test".getBytes());
			cache = (byte[])transcodingSimpleFileCache.getData(key);
			assertEquals("change test", new String(cache));
			
			TranscodingCacheKey key2 = new TranscodingCacheKey("testpath2", "transcodingstring", date);
			transcodingSimpleFileCache.putData(key2, "test2".getBytes());
			
			TranscodingCacheKey key3 = new TranscodingCacheKey("testpath3", "transcodingstring", date);
			transcodingSimpleFileCache.putData(key3, "test3".getBytes());
			
			TranscodingCacheKey key4 = new TranscodingCacheKey("testpath4", "transcodingstring", date);
			transcodingSimpleFileCache.putData(key4, "test4".getBytes());

			TranscodingCacheKey key5 = new TranscodingCacheKey("testpath5", "transcodingstring", date);
			transcodingSimpleFileCache.putData(key5, "test5".getBytes());
			
			// After five distinct keys have been stored, the two most recent must still be
			// returned.
			cache = (byte[])transcodingSimpleFileCache.getData(key5);
			assertEquals("test5", new String(cache));
			cache = (byte[])transcodingSimpleFileCache.getData(key4);
			assertEquals("test4", new String(cache));
		}catch(Exception e){
			fail("unexcepted exception thrown");
		}
	}
}
