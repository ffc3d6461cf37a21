/*
 * Caches six boolean logging switches read from the application's configuration file and refreshes
 * them lazily. Each public getter first checks whether more than reloadInterval milliseconds have
 * passed since lastReloadTime. If so, it rereads every flag before returning its own, so a change
 * in the file takes effect on the first call made after the interval has passed. All state is
 * static and shared by the getters.
 */
package lorlelin.util.g;

import lorlelin.util.PropertyFile;
import lorlelin.webTop.client.apps.AppRegistry;

public class LoggingFlags 
{
	private static boolean isLoggingFileSystem = false;
	private static boolean isLoggingDesktop = false;
	private static boolean isLoggingFileChangeDetection = false;
	private static boolean isLoggingGarbageCollection = false;
	private static boolean isLoggingVersionUpdateChecking = false;
	private static boolean isLoggingDatabaseUpdates = false;
	/**
	 * The value used for any key that the property file does not supply.
	 */
	private static boolean defaultValue = false;
	/**
	 * Starting at zero makes the first getter call trigger a load.
	 */
	private static long lastReloadTime = 0;
	private static int reloadInterval = 60 * 1000;
	/**
	 * Created on the first reload and reused afterwards.
	 */
	private static PropertyFile propertyFile = null;
    private static final String PROPERTY_KEY_LOGGING_FILE_SYSTEM = "isLoggingFileSystem";
	private static final String PROPERTY_KEY_LOGGING_DESKTOP = "isLoggingDesktop";
	private static final String PROPERTY_KEY_LOGGING_FILE_CHANGE_DETECTION = "isLoggingFileChangeDetection";
	private static final String PROPERTY_KEY_LOGGING_GARBAGE_COLLECTION = "isLoggingGarbageCollection";
	private static final String PROPERTY_KEY_LOGGING_VERSION_UPDATE_CHECKING = "isLoggingVersionUpdateChecking";
	private static final String PROPERTY_KEY_LOGGING_DATABASE_UPDATES = "isLoggingDatabaseUpdates";

	private static void reloadLoggingFlags()
	{
		if(propertyFile==null)
		{
			try
			{
				String configFile = AppRegistry.getConfigurationFileStr();
				propertyFile = new PropertyFile(configFile);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// The time is recorded even on failure, so the next attempt waits a full interval
				// instead of retrying on every call; the flags keep their previous values.
				lastReloadTime = System.currentTimeMillis();
				return;
			}
		}
		// On later reloads the same PropertyFile object is reused, and rollbackToFile is called
		// before the values are read.
		propertyFile.rollbackToFile();
		isLoggingFileSystem = propertyFile.getBooleanValue(PROPERTY_KEY_LOGGING_FILE_SYSTEM, defaultValue);
		isLoggingDesktop = propertyFile.getBooleanValue(PROPERTY_KEY_LOGGING_DESKTOP, defaultValue);
		isLoggingFileChangeDetection = propertyFile.getBooleanValue(PROPERTY_KEY_LOGGING_FILE_CHANGE_DETECTION, defaultValue);
		isLoggingGarbageCollection = propertyFile.getBooleanValue(PROPERTY_KEY_LOGGING_GARBAGE_COLLECTION, defaultValue);
		isLoggingVersionUpdateChecking = propertyFile.getBooleanValue(PROPERTY_KEY_LOGGING_VERSION_UPDATE_CHECKING, defaultValue);
		isLoggingDatabaseUpdates = propertyFile.getBooleanValue(PROPERTY_KEY_LOGGING_DATABASE_UPDATES, defaultValue);
		lastReloadTime = System.currentTimeMillis();
	}

	public static boolean isLoggingDesktop()
	{
		// For example, after a reload at 1000 ms, the next reload happens on the first call after
		// 61000 ms.
		if(System.currentTimeMillis() > lastReloadTime + reloadInterval)
		{
			reloadLoggingFlags();
		}
		return isLoggingDesktop;
	}

	public static boolean isLoggingFileChangeDetection()
	{
		if(System.currentTimeMillis() > lastReloadTime + reloadInterval)
		{
			reloadLoggingFlags();
		}
		return isLoggingFileChangeDetection;
	}

	public static boolean isLoggingFileSystem()
	{
		if(System.currentTimeMillis() > lastReloadTime + reloadInterval)
		{
			reloadLoggingFlags();
		}
		return isLoggingFileSystem;
	}

	public static boolean isLoggingGarbageCollection()
	{
		if(System.currentTimeMillis() > lastReloadTime + reloadInterval)
		{
			reloadLoggingFlags();
		}
		return isLoggingGarbageCollection;
	}

	public static boolean isLoggingVersionUpdateChecking()
	{
		if(System.currentTimeMillis() > lastReloadTime + reloadInterval)
		{
			reloadLoggingFlags();
		}
		return isLoggingVersionUpdateChecking;
	}

	public static boolean isLoggingDatabaseUpdates()
	{
		if(System.currentTimeMillis() > lastReloadTime + reloadInterval)
		{
			reloadLoggingFlags();
		}
		return isLoggingDatabaseUpdates;
	}
	

	
	
}
