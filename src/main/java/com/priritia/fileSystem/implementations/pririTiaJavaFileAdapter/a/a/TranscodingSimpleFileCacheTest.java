package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a;

import com.priritia.util.exception.PririTiaException;

import java.io.File;
import java.util.Date;

import junit.framework.TestCase;

/**
 * setUp and tearDown empty the transcodingcache directory under the working directory, so a run
 * never reads entries left by an earlier one.
 */
public class TranscodingSimpleFileCacheTest extends TestCase {
	g transcodingSimpleFileCache;
	d key;
	String[] bytes;
	String testContent = "test put data";
	
	String transcodingCacheDirectoryPath = System.getProperty("user.dir") + File.separator
			+ "transcodingcache";
	
	protected void setUp(){
		try{
			super.setUp();
			transcodingSimpleFileCache = new g();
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
	 * Only entries directly inside are deleted. A non-empty subdirectory stays, since File.delete
	 * cannot remove it, and failed deletes are ignored.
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
	
	/**
	 * A null key, null data, or both must each be rejected.
	 */
	public void testPutData() {
		try{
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
			transcodingSimpleFileCache.putData(new d("testPath2", "123456", 1221124458597L), null);
			fail("no exception thrown");
		}catch(PririTiaException e){
			
		}
	}
	
	/**
	 * A hit needs all three key parts to match: path, transcoding string and timestamp.
	 */
	public void testGetPutData() {
		d key = null;
		long date = new Date().getTime();
		byte[] data = "just a test".getBytes();
		byte[] cache = null;
		try{
			key = new d("testpath1", "transcodingstring", date);
			transcodingSimpleFileCache.putData(key, data);
			
			cache = (byte[])transcodingSimpleFileCache.getData(key);
			assertEquals(new String(data), new String(cache));
			
			key = new d("different", "transcodingstring", date);
			cache = (byte[])transcodingSimpleFileCache.getData(key);
			assertNull(cache);
			
			key = new d("testpath1", "different", date);
			cache = (byte[])transcodingSimpleFileCache.getData(key);
			assertNull(cache);
			
			// The same path and string with an older timestamp must miss.
			key = new d("testpath1", "transcodingstring", 111111L);
			cache = (byte[])transcodingSimpleFileCache.getData(key);
			assertNull(cache);
			
			key = new d("testpath1", "transcodingstring", date);
			// Putting under an existing key replaces the stored bytes.
			transcodingSimpleFileCache.putData(key, "change test".getBytes());
			cache = (byte[])transcodingSimpleFileCache.getData(key);
			assertEquals("change test", new String(cache));
			
			// After four more entries, the two most recent must still be readable.
			d key2 = new d("testpath2", "transcodingstring", date);
			transcodingSimpleFileCache.putData(key2, "test2".getBytes());
			
			d key3 = new d("testpath3", "transcodingstring", date);
			transcodingSimpleFileCache.putData(key3, "test3".getBytes());
			
			d key4 = new d("testpath4", "transcodingstring", date);
			transcodingSimpleFileCache.putData(key4, "test4".getBytes());

			d key5 = new d("testpath5", "transcodingstring", date);
			transcodingSimpleFileCache.putData(key5, "test5".getBytes());
			
			cache = (byte[])transcodingSimpleFileCache.getData(key5);
			assertEquals("test5", new String(cache));
			cache = (byte[])transcodingSimpleFileCache.getData(key4);
			assertEquals("test4", new String(cache));
		}catch(Exception e){
			fail("unexcepted exception thrown");
		}
	}
}
