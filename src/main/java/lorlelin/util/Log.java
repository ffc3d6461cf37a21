/*
 * Writes per-category log files, each switched on by a "LogIt.<category>" entry in a PropertyFile.
 * Until initProperties is called, every category reads as disabled and nothing is written. The
 * first log call for an enabled category opens an append-mode writer, through initLogCategory or
 * with defaults, and keeps it in a static map for reuse. Each message is also echoed to standard
 * output, and any failure is printed and swallowed.
 */
package lorlelin.util;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import lorlelin.db.SimpleDateFunctions;

public class Log {
	
	private static final String DEFAULT_LOGFILE_PREFIX = "DefaultLog"; 
	
	/**
	 * Maps category name to its open FileWriter; there is at most one per category, and nothing
	 * here closes or replaces it.
	 */
	private static Hashtable logCategoryToFileWriter = new Hashtable();
	
	private static PropertyFile propertyFile = null;
	public static void initProperties(PropertyFile propertyFile) {
		Log.propertyFile = propertyFile;
	}
	
	public static boolean isCategoryEnabled(String logCategory) {
		if (propertyFile == null) {
			return false;
		}
		
		// For category "Net" the key read is "LogIt.Net", with false when it is absent.
		return propertyFile.getBooleanValue("LogIt." + logCategory, false);
	}
	
	/**
	 * Builds "[time] [thread name] ", used by log lines and by LogLinePrintStream.
	 */
	public final static String getLogLinePrefix() {
		long currentTime = System.currentTimeMillis();
		String currentTimeStamp = SimpleDateFunctions.getFormattedTime(currentTime);
		StringBuffer logLinePrefix = new StringBuffer(50);
		logLinePrefix.append("[").append(currentTimeStamp).append("] [").append(Thread.currentThread().getName()).append("] ");			
		
		return logLinePrefix.toString();
	}
	
	public static void initLogCategory(String logCategory, String logDirPath, String logFilePrefix) {
		try {
			
			if (!isCategoryEnabled(logCategory)) {
				return;
			}
			
			
			// A category that is already open keeps its first file, so a later call with another
			// directory or prefix is ignored.
			if (logCategoryToFileWriter.containsKey(logCategory)) {
				return;
			}
			
			long currentTimeStamp = System.currentTimeMillis();
			
			String currentTimeStampStr = SimpleDateFunctions.getFormattedDateTime(currentTimeStamp);
						
			// With prefix "DefaultLog" the name is "DefaultLog", a space, the formatted date-time,
			// then ".txt".
			String logFileName = logFilePrefix + " " + currentTimeStampStr + ".txt";				
			
			// Files go in a "Logs" subdirectory of the given directory, which mkdirs creates if it
			// is absent.
			File logDir = new File(logDirPath,"Logs");
			File logFile = new File(logDir, logFileName);
			
			System.out.println("---> LogIt init: logCategory = " + logCategory + ", logFile = " + logFile.getAbsolutePath());
			
			logDir.mkdirs();
			
			logFile.createNewFile();
			
			boolean append = true;
			FileWriter fileWriter = new FileWriter(logFile, append);
			logCategoryToFileWriter.put(logCategory, fileWriter);			
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static void initLogCategoryWithDefaults(String logCategory) {
		// The default directory is the file-system root, so the file lands in a Logs folder there.
		String logDirPath = File.separator;
		
		initLogCategory(logCategory, logDirPath, DEFAULT_LOGFILE_PREFIX);				
	}
	
	public static void log(String logCategory,  String message) {
		try {
			if (!isCategoryEnabled(logCategory)) {				
				return;
			}
			
			// If the default setup fails, no writer is stored, the write below throws, and the
			// catch prints it.
			if (!logCategoryToFileWriter.containsKey(logCategory)) {
				initLogCategoryWithDefaults(logCategory);				
			}
			
			FileWriter fileWriter = (FileWriter) logCategoryToFileWriter.get(logCategory);
			
			// Each line ends with a carriage return only.
			fileWriter.write(getLogLinePrefix() + message + "\r");
			fileWriter.flush();			
			
			System.out.println(message);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Same as log, but writes the message with no prefix and no line end, and echoes it with
	 * print.
	 */
	public static void logNoNewLn(String logCategory,  String message) {
		try {
			if (!isCategoryEnabled(logCategory)) {
				return;
			}
			
			if (!logCategoryToFileWriter.containsKey(logCategory)) {
				initLogCategoryWithDefaults(logCategory);				
			}
			
			FileWriter fileWriter = (FileWriter) logCategoryToFileWriter.get(logCategory);

			fileWriter.write(message);

			fileWriter.flush();
			
			System.out.print(message);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}	
}
