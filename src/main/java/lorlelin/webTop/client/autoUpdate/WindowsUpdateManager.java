package lorlelin.webTop.client.autoUpdate;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.util.ThreadUtil;

/**
 * The WindowsUpdateManager leads the update process on a windows client.
 * 
 * It checks for the latest version and downloads it.  Once an update is
 * ready and no file transfers are active, it runs the update script.
 *
 */
public class WindowsUpdateManager extends UpdateManager implements Runnable
{
	/**
	 * Created lazily by getSingleton; the private constructor keeps this the only instance.
	 */
	private static WindowsUpdateManager singleton=null;
	/**
	 * Read once when the class loads; 1 is used when the property is absent.
	 */
	private static int applicationID=
		lorlelin.webTop.client.WebtopProperties.getWebtopProperties().getIntValue("applicationID",1);
	
	////////////////////////////////////////////////////////// getSingleton
	public static synchronized WindowsUpdateManager getSingleton()
	{
		if(singleton==null)
			singleton=new WindowsUpdateManager();
		return singleton;
	}
	
	////////////////////////////////////////////////////////// WindowsUpdateManager
	private WindowsUpdateManager()
	{
		super(applicationID);
	}
	
	////////////////////////////////////////////////////////// cleanAfterUpdate
	public static void cleanAfterUpdate()
	{
		// Static so cleanup can run without building the manager.
		cleanAfterUpdate(getTempDirStrStatic());
	}
	
	////////////////////////////////////////////////////////// getTempDirStrStatic
	public static String getTempDirStrStatic()
	{
		// For an application directory C:\App this gives C:\App\pendingUpdateFiles, where
		// downloaded files wait until the script moves them.
		return lorlelin.webTop.client.apps.AppRegistry.getApplicationDirectoryStr()+
			File.separatorChar+"pendingUpdateFiles";
	}
	
	////////////////////////////////////////////////////////// getTempDirStr
	public String getTempDirStr()
	{
		return getTempDirStrStatic();
	}
	
	////////////////////////////////////////////////////////// isActive
	public boolean isActive()
	{
		// Only file-type device transfers count; any nonzero count postpones the update.
		boolean ret=(lorlelin.webTop.client.gui3.l.TransferStatusTracker.getSingleton().
			getDeviceTransferCountOfTypeFile()>0);
		if(ret)
			return true;
		return false;
	}
	
	////////////////////////////////////////////////////////// getFirstUserChosenDelay
	private int getFirstUserChosenDelay()
	{
		//Get user delay property, default 40 seconds
		return lorlelin.webTop.client.apps.main.DeviceAppCommunicator.getSingleton().getFirstUserChosenDelay(40*1000);
	}
	
	////////////////////////////////////////////////////////// subrun
	public int subrun() throws Exception
	{
		// isReady is true when an update was already ready on entry or a check in this call
		// succeeded.
		boolean isReady=isUpdateReady();
		// The secondary source is asked only when the primary returns false, because ||
		// short-circuits.
		if(!isReady)
			isReady=
				checkForUpdateAndDownload(null,UpdateDownloader.DOWNLOAD_SOURCE_PRIMARY) ||
				checkForUpdateAndDownload(null,UpdateDownloader.DOWNLOAD_SOURCE_SECONDARY);
		// Return values are the wait in milliseconds before the next pass.
		if(!isUpdateReady())
			return getUpdatePollingInterval(); //No update exists 

		//check if a transfer is pending
		if(isActive())
			return 5*1000; //Wait 5 seconds, a transfer is active
		
		//Get user delay property
		int userChosenDelay=getFirstUserChosenDelay();
		if(userChosenDelay>0)
		{
			boolean askAgain=true;
			if(askAgain)
				return userChosenDelay;
			ThreadUtil.snore(userChosenDelay);
		}
		if(isActive()) //check again if a transfer is pending
			return 5*1000; //Wait 5 seconds, a transfer is active
		
		lorlelin.webTop.client.apps.main.DeviceAppCommunicator.getSingleton().announceUpdateStop();
		
		resetURLManager();
		if(isReady)
			executeUpdateScript();
		else
		{
			//A download failure.
			notifyUpdateFailed();
		}
		return getUpdatePollingInterval();
	}
	
	////////////////////////////////////////////////////////// getVersionStatus
	/**
	 * Checks versions: 1 if current, 2 if not, -1 on error.
	 */
	public int getVersionStatus()
	{
		try
		{
			boolean isCurrent=updateDownloader.isVersionCurrent();
			return (isCurrent?1:2);
		}
		catch(Exception e)
		{
			System.out.println("Unable to check for updates "+e);
			return -1; //error
		}
	}
	
	////////////////////////////////////////////////////////// beginDownload
	public void beginDownload()
	{
		updateDownloader.downloadUpdateOnSeparateThread(null);
	}
	
	////////////////////////////////////////////////////////// checkForUpdateAndDownload
	/**
	 * Here's the entire download and .bat create process
	 * We are going to ask the specified source for a version.  If the result is not
	 * current, then we will start the process of downloading it.
	 * If we cannot get the version, then we return false.
	 */
	public boolean checkForUpdateAndDownload(ProgressListener listener,int source)
	{
		try
		{
			// A current version counts as success, so the caller sees it as ready without a
			// download.
			boolean isCurrent=updateDownloader.isVersionCurrent();
			if(isCurrent)
				return true;
		}
		catch(Exception e)
		{
			System.out.println("Unable to check for updates "+e);
			return false; //error
		}

		// The script is built only after a full download, and the listener hears notifyDone only
		// on that path.
		boolean isSuccessful=updateDownloader.downloadUpdate(listener,source);
		if(!isSuccessful) {
			return false;
		}
		isSuccessful=createUpdateScript();
		if(listener!=null) listener.notifyDone();
		
		return isSuccessful;
	}
	
	////////////////////////////////////////////////////////// getProgress
	public int getProgress()
	{
		return updateDownloader.getProgress();
	}
	
	////////////////////////////////////////////////////////// getProgressPercent
	public int getProgressPercent()
	{
		return updateDownloader.getProgressPercent();
	}
	
	////////////////////////////////////////////////////////// createUpdateScript
	public boolean createUpdateScript()
	{
		try {
			String tempDirStr=getTempDirStr();
			lorlelin.webTop.client.autoUpdate.a.VersionInfo versionInfo=updateDownloader.getVersionInfo();
			
			System.out.println("VersionUpdateManager: Making batch file");
			WindowsUtil.setCurrentDir(lorlelin.webTop.client.apps.AppRegistry.getInstallDirectoryStr());
			
			// Make the move files command file;  if it exists, make sure
			// it's deleted
			File batFile=new File("moveFiles.bat");
			// Removes a script from an earlier run; a missing file is fine, delete then just
			// returns false.
			batFile.delete();
			
			FileOutputStream fos=new FileOutputStream(batFile);
			DataOutputStream dos=new DataOutputStream(fos);
			
			String quote="\"";
			
			// Go over each file that is being updated, and write-remove
			// read-only attribute, verify that it arrived, and issues a
			// force copy over the file we are updating.
			for(int i=0;i<versionInfo.versionUpdateInfos.size();i++) {
				lorlelin.webTop.client.autoUpdate.a.UpdateFileInfo update=(lorlelin.webTop.client.autoUpdate.a.UpdateFileInfo)versionInfo.versionUpdateInfos.elementAt(i);
				
				// Only replace-or-add updates are handled
				if(update.updateType==0) {
					// Names go into a quoted cmd script, so one bad entry aborts the whole build;
					// the catch returns false and no pending version is recorded.
					if(!isInstallRelativePath(update.filename)||
						(update.destDir!=null&&update.destDir.length()>0&&!isInstallRelativePath(update.destDir)))
						throw new IllegalArgumentException("Invalid update path: "+update.destDir+" "+update.filename);
					String tempStr=quote+tempDirStr+File.separatorChar+update.filename+quote;
					
					// Only destRootDirType 0 is written; other entries are logged and skipped.
					if(update.destRootDirType==0) {
						String destStr;
						if(update.destDir!=null&&update.destDir.length()>0)
							destStr=update.destDir+File.separatorChar+update.filename;
						else
							destStr=update.filename;
						
						// For destDir lib and filename x.jar the target is "lib\x.jar" and the
						// backup "lib\x.jar.tmp", relative to the directory the script runs in.
						String backupStr=quote+destStr+".tmp"+quote;
						destStr=quote+destStr+quote;
						
						// Read-only is cleared on both target and backup so the move /Y steps can
						// overwrite them.
						String s="attrib -R "+destStr+"\r\n";
						// getBytes uses the platform default charset; lines end in CRLF for cmd.
						dos.write(s.getBytes());
						s="attrib -R "+backupStr+"\r\n";
						dos.write(s.getBytes());
						// Stops the script before the original is moved aside when a downloaded
						// file is missing, so later entries are not applied either.
						s="if NOT EXIST "+tempStr+" EXIT\r\n";
						dos.write(s.getBytes());
						System.out.println("Verify: "+tempStr);
						// The original goes to the backup first, the new file takes its place, and
						// the backup is deleted only after that move.
						s="move /Y "+destStr+" "+backupStr+"\r\n";
						dos.write(s.getBytes());
						System.out.println("File: "+destStr+" => "+backupStr);
						s="move /Y "+tempStr+" "+destStr+"\r\n";
						dos.write(s.getBytes());
						System.out.println("File: "+tempStr+" => "+destStr);
						s="del /Q "+backupStr+"\r\n";
						dos.write(s.getBytes());
						System.out.println("File: "+backupStr+" => X");
						}
					else
						System.out.println("Update dest dir can only be webtop");
					}
				else
					System.out.println("Update type not supported (ignoring)");
				}
			
			// The pending version is recorded only after every entry is written and the file
			// closed.
			fos.close();
			
			// When the command file is done, record the pending version
			setPendingVersion(versionInfo.versionID,versionInfo.versionName);
			System.out.println("Updating done to version "+versionInfo.versionName);
			return true;
			}
		catch(Exception e) {
			e.printStackTrace();
			return false;
			}
	}
	
	////////////////////////////////////////////////////////// isInstallRelativePath
	private static boolean isInstallRelativePath(String path)
	{
		if(path==null||path.length()==0)
			return false;
		// A colon rules out drive letters such as C:, and either slash at the start gives a rooted
		// path on Windows.
		if(new File(path).isAbsolute()||path.startsWith("/")||path.startsWith("\\")||path.indexOf(':')>=0)
			return false;
		for(int i=0;i<path.length();i++) {
			char c=path.charAt(i);
			// A quote would end the quoting in the script and % would be expanded by cmd; control
			// characters could split a line.
			if(c=='"'||c=='%'||c<0x20||c==0x7f)
				return false;
			}
		String[] parts=path.split("[/\\\\]");
		for(int i=0;i<parts.length;i++) {
			// Segments are split on both separators and trimmed, so "a\ ..\b" is rejected too.
			if(parts[i].trim().equals(".."))
				return false;
			}
		return true;
	}
	
	////////////////////////////////////////////////////////// executeUpdateScript
	public void executeUpdateScript()
	{
		try {
			// Note: to avoid path-name problems (i.e.
			// batch could change directories or we could be
			//   using relative paths), we will pass in the
			//   installDirectory hard-coded.
			String rootDir=lorlelin.webTop.client.apps.AppRegistry.getInstallDirectoryStr()+File.separatorChar;
			
			// check if the BatchRunner exists
			boolean doesBatchRunnerExist=doesBatchRunnerExist();

			// BatchRunner.exe in the install directory is used when present; otherwise cmd start
			// runs restart.bat with the install directory as its working directory.
			if(doesBatchRunnerExist){
				// Execute command file for the batchRunner.exe
				String callStr=batchRunnerFileName+" restart.bat \""+rootDir+"\"";
				System.out.println("VersionUpdateManager: runBatchFile: executeSystem: "+callStr);
				lorlelin.util.j.CommandRunner.runFromCurrentDirectory(callStr);
			} else {
				// if batchRunner.exe does not exists
				// Execute command file for the CMD
				String callStr="cmd.exe /C start /D\""+rootDir+"\" restart.bat";
				System.out.println("VersionUpdateManager: runBatchFile: executeSystem: "+callStr);
				lorlelin.util.j.CommandRunner.runFromCurrentDirectory(callStr);
			}
		} catch (Exception e) {
			// Failures are only printed; subrun still returns the polling interval.
			e.printStackTrace();
		}
	}
//	---------------------------------------------------------- ensure BatchRunner exists
	private static String batchRunnerFileName="BatchRunner.exe";
	
	public boolean doesBatchRunnerExist()
	{
		File testFile=new File(lorlelin.webTop.client.apps.AppRegistry.getInstallDirectoryStr()+File.separatorChar+batchRunnerFileName);
		return testFile.exists();
	}
}
