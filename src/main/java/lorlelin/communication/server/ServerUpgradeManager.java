/*
 * Polls a shared directory for a server jar whose modification time differs from the local copy's
 * by at least 30 s. It then copies that jar over the local one with a Windows cmd copy and exits
 * the JVM with code 10. start reads settings from the configuration file, records the local
 * timestamp once and appends a start line to a log in the shared directory. It then starts the
 * RepeatRunner loop, which calls subrun every pollInterval ms. The instance comes from
 * getSingleton, and setConfigurationFile has to be called before start.
 */
package lorlelin.communication.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.util.configurationFile.ConfigurationFile;

public class ServerUpgradeManager extends lorlelin.util.thread.RepeatRunner
{
	private static Log log = LogFactory.getLog(ServerUpgradeManager.class);

	/**
	 * Default shared folder, overridable through upgradeGlobalPath. Both paths must end with a
	 * separator because file names are appended to them directly.
	 */
	String globalPath = "\\\\10.10.10.201\\c_Drive\\serverUpgrades\\";
	String localPath  =".\\";
	
	/**
	 * Set to -1 if the configuration lacks the key; it appears only in log lines.
	 */
	int serverID = -1;

	/**
	 * Milliseconds between subrun calls.
	 */
	int pollInterval = 10000;
	String logname = "UpgradeLog.txt";
	
	String dateFormat = "MMMMM dd, yyyy 'at' h:mm:ss a"; 

	String filename = "LorlelinServer.jar";
	
	/**
	 * 30000 ms tolerance: a shared jar dated within 30 s either way of the local one counts as the
	 * same.
	 */
	int acceptableTimeDifference =  30000;

	/**
	 * Read once in start and never updated, so a failed copy is retried on every poll.
	 */
	private long localTimeStamp;
	
	// singleton
	private static ServerUpgradeManager singleton = null;
	
	private static String configurationFileName = null;
	
	/**
	 * Created lazily under the class lock, so concurrent callers get one instance.
	 */
	public static synchronized ServerUpgradeManager getSingleton()
	{
        if( singleton == null ) 
        {
        	singleton = new ServerUpgradeManager();
        }
        return singleton;
	}
	
	/**
	 * Set the configuration file name.
	 * 
	 * @param configFile
	 *            The configuration file name.
	 */
	public static void setConfigurationFile(String configFile)
	{
		configurationFileName = configFile;
	}
	
	/**
	 * On any error it returns early. Values read before the error keep their new values, and the
	 * rest keep their defaults.
	 */
	private void readProperties()
	{
		log.debug("UPGRADE: Reading properties");
		ConfigurationFile configurationFile = null;

		try
		{
			configurationFile = new ConfigurationFile(configurationFileName);
			
			// The default of -1 overwrites whatever serverID held.
			serverID = configurationFile.getIntValue("ConnectionServerID", -1);
			log.debug("UPGRADE: param: serverID = " + serverID);
			pollInterval = configurationFile.getIntValue("upgradePollInterval", pollInterval);
			log.debug("UPGRADE: param: pollInterval = " + pollInterval);
			globalPath = configurationFile.getStringValue("upgradeGlobalPath", globalPath);
			log.debug("UPGRADE: param: globalPath = " + globalPath);
			localPath = configurationFile.getStringValue("upgradeLocalPath", localPath);
			log.debug("UPGRADE: param: localPath = " + localPath);
		} 
		catch (Exception e)
		{
			log.debug("UPGRADE; property reading error");
			e.printStackTrace();
			return;
		}

		log.debug("UPGRADE: Done Reading properties");

	}
	
	public void start()
	{
		readProperties();
		
		// File.lastModified gives 0 for a missing file, so a missing local jar yields 0.
		localTimeStamp = getTimeStamp(getLocalFileFullPath());
	
		String nowStr = getFormattedDate(System.currentTimeMillis());
		String localStr = getFormattedDate(localTimeStamp);

		log.debug("UPGRADE: Got local time stamp of "  + localStr + " for file "+ getLocalFileFullPath());
		
		// Appended to the log in the shared directory so every server records there.
		writeCentralLog("Started " + serverID + " at " + nowStr + " with file dated "+ localStr);

		setSubrunRepeatInterval(pollInterval);
		setThreadName("ServerUpgradeManager");
		startRunning(true);
	}

	private String getFormattedDate(long t)
	{
		String timeZone = TimeZone.getDefault().toString();

		return SimpleDateFunctions.getFormattedDate(dateFormat, timeZone , t);
	}


	private void writeCentralLog(String logStr)
	{
		// The stream opens in append mode and each entry ends with CRLF.
		String logFileNameFull = globalPath + logname;
		log.debug("Logging: "+logStr);
		
		try
		{
			FileOutputStream fos = new FileOutputStream(logFileNameFull, true);

			logStr = logStr + "\r\n";
			fos.write(logStr.getBytes());
			fos.close();
		}
		catch (Exception e)
		{
			log.debug("UPGRADE: Logging error for: " + logFileNameFull);
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void subrun()
	{
		// 0 means the shared jar does not exist (File.lastModified), so the poll ends quietly.
		long globalTimeStamp = 	getTimeStamp(getGlobalFileFullPath());
		
		if( globalTimeStamp <= 0)
		{
			log.debug("UPGRADE: abort due to file not found: " + getGlobalFileFullPath());		
			return ; // file not found, return with no worries
		}
		
		// check time difference	
		long dt = globalTimeStamp - localTimeStamp;
		if( dt < 0)
		{
			dt = -dt;
		}
		if( dt < acceptableTimeDifference)
		{
			log.debug("UPGRADE: ignoring due to small time difference: " + dt); 		
			return; // two dates too close, abort
		}
		
		doUpgrade();
	}
	
	private void doUpgrade()
	{
		
		log.debug("=============================================================================");
		log.debug("");
		log.debug("=============================================================================");
		log.debug("");
		log.debug("=============================================================================");
		log.debug("");
		log.debug("UPGRADE: doing upgrade");
		log.debug("=============================================================================");
		log.debug("");
		log.debug("=============================================================================");
		log.debug("");
		log.debug("=============================================================================");
		log.debug("");
		boolean isSuccessful = this.attemptCopy();
		if( isSuccessful)
		{
			String nowStr = getFormattedDate(System.currentTimeMillis());
			writeCentralLog("Stopped " + serverID + " at " + nowStr);
		
			// Ends the whole JVM with code 10 once the log line is written.
			System.exit(10); // exit with code 10 after a successful copy
		}
		else
		{
			// On failure localTimeStamp is unchanged, so the next poll tries again.
			String nowStr = getFormattedDate(System.currentTimeMillis());
			writeCentralLog("Copy failed " + serverID + " at " + nowStr);

			System.out.println("UPGRADE: copy failed " + nowStr);
		}

	}

	private boolean attemptCopy()
	{
		// The paths are quoted so they can contain spaces. /y lets copy overwrite without asking.
		String cmd = "copy /y \"" +  getGlobalFileFullPath() + "\" \"" + getLocalFileFullPath() + "\"";
		
		String expectedResult = "1 file";
		
		String result = executeNativeCommand(cmd);
		
		// Success is judged only by "1 file" appearing in the command's standard output; any other
		// output counts as failure.
		boolean isFound = result.indexOf(expectedResult) != -1;
		
		return isFound;
		
	}
	
	 /**
	  * Executes system command
	  * 
	  * @param command - Command to be executed
	  * @return the concatenated standard output lines of the command
	  */
	public static String executeNative(String command)
	{
		log.debug("Executing: '"+command+"'");
		
		String result = "";
		
		try
	  	{
			Runtime rt = Runtime.getRuntime();

			// Only standard output is read, and its lines are joined without separators. An
			// IOException leaves an empty string, which attemptCopy treats as failure.
			Process ps = rt.exec(command);
			 
			BufferedReader in = new BufferedReader(new InputStreamReader(ps.getInputStream()));
			
			String line = null;
			while( (line = in.readLine()) !=null )
			{
				result = result + (line);
			}
	  	}
	 	catch( IOException ioe )
		{
	 		log.debug(ioe);
	 	}
		return result;
	}

	public static String executeNativeCommand(String command)
	{
		// Prefixing with cmd.exe /C lets shell built-ins such as copy run.
		command = "cmd.exe /C " + command;
		
		return executeNative(command);
	}

	private long getTimeStamp(String fullPath)
	{
		File file = new File(fullPath);
		
		if( file == null)
		{
			return -1;
		}
		
		long time = file.lastModified();

		return time;
	}

	private String getLocalFileFullPath()
	{
		return localPath + filename;
	}

	private String getGlobalFileFullPath()
	{
		return globalPath + filename;
	}

	
	
	
	/**
	 * Manual check of the same copy-and-match logic on fixed local files.
	 */
	public static void main(String[] args)
	{

		
		String cmd = "copy /y c:\\report.txt c:\\report2.txt";
		
		String result = executeNativeCommand(cmd);
		
		String expectedResult = "1 file";
		
		boolean isSuccessful = result.indexOf(expectedResult) != -1;
		
		System.out.println("Got: " + result + ", " + isSuccessful);
	}

}
