/*
 * Saves and restores a CacheObject as one Java-serialized object in a file. loadInitialCacheObject
 * first seeds a missing file with an empty object, then reads it back. loadCacheObjectFromDisk
 * returns a fresh empty object whenever reading fails or yields null. Write errors are printed and
 * never thrown.
 */
package lorlelin.webTop.device.usageSystemClient.internals.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheStorage
{

	public static void writeCacheObjectToDisk( String filePath, CacheObject cacheObject )
	{
		System.out.println( "Thread: " + Thread.currentThread().getName() + " writing cache object to disk...\n" + cacheObject );

		// Opening a new FileOutputStream replaces any earlier content of the file, and
		// try-with-resources closes the stream even if writeObject throws.
		try ( ObjectOutputStream objOutputStream = new ObjectOutputStream( new FileOutputStream(new File( filePath ) ) ) )
		{
			objOutputStream.writeObject( cacheObject );
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
		}
	}

	public static CacheObject loadInitialCacheObject( String filePath )
	{
		File usageSeralizationFile = new File( filePath );

		try
		{
			if ( !usageSeralizationFile.exists() )
			{
				// Writing first means the read below always goes through the same path, whether or
				// not the file existed.
				CacheObject emptyCacheObject = UsageCacheManager.createEmptyCacheObject();
				writeCacheObjectToDisk( filePath, emptyCacheObject );
			}

			return loadCacheObjectFromDisk( filePath );
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
		}

		return null;
	}

	public static CacheObject loadCacheObjectFromDisk( String filePath )
	{
		try ( ObjectInputStream objInputStream = new ObjectInputStream(new FileInputStream(new File( filePath ) ) ) )
		{
			CacheObject cacheObjectFromDisk = (CacheObject)objInputStream.readObject();

			if ( cacheObjectFromDisk != null )
			{
				return cacheObjectFromDisk;
			}
			// Falls back to an empty object so that callers which dereference the result get state
			// they can use.
			return UsageCacheManager.createEmptyCacheObject();
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
			return UsageCacheManager.createEmptyCacheObject();
		}
	}

}
