package lorlelin.webTop.client.autoUpdate;

import com.priritia.communication.util.CommunicationUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import lorlelin.util.PropertyFile;
import lorlelin.webTop.client.apps.nas.TransferIdleMonitor;

public class NasUpdateManager extends UpdateManager
{
	/**
	 * Default application ID when the property is missing.
	 */
	private static final int APPLICATION_ID_LINUX_NAS = 20;
	private static NasUpdateManager singleton=null;
	public static String tempDirectory=".";
	/**
	 * Built once at class load from tempDirectory, giving ./tempUpdate; assigning tempDirectory
	 * later does not change it.
	 */
	public static String tempUpdateDir=tempDirectory+File.separatorChar+"tempUpdate";
    int totalSize;
    int finishedPortion;

	public static synchronized NasUpdateManager getSingleton()
	{
		if(singleton==null)
			singleton=new NasUpdateManager();
		return singleton;
	}
	
	////////////////////////////////////////////////////////// NasUpdateManager
	private NasUpdateManager()
	{
		super(lorlelin.webTop.client.WebtopProperties.getWebtopProperties().getIntValue("applicationID",APPLICATION_ID_LINUX_NAS));
	}
	
	////////////////////////////////////////////////////////// isActive
	boolean isActive()
	{
		// Only application types 21 to 24 consult the samba server.
		if(lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType() == 21
		  || lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType() == 22
		  || lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType() == 23
		  || lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType() == 24) {

			// To be safe, check the samba server
			final String statusStr = lorlelin.util.j.CommandRunner.getResultFromCommand("/etc/init.d/S90smbd check", 5*1000);
			if (statusStr != null) {
				if (statusStr.trim().equals("1")) {
					return true;  // cannot update as smbd is running
				}
			}
		}
		// Otherwise the manager counts as busy whenever isIdle() is false.
		return !TransferIdleMonitor.getSingleton().isIdle();
	}
	
	////////////////////////////////////////////////////////// subrun
	public int subrun() throws Exception
	{
		boolean isReady=isUpdateReady();
		// The secondary source is tried only when the primary returns false.
		if(!isUpdateReady())
			isReady=
				checkForUpdateAndDownloadAndCreateScript(
                    null, UpdateDownloader.DOWNLOAD_SOURCE_PRIMARY) ||
				checkForUpdateAndDownloadAndCreateScript(
                    null, UpdateDownloader.DOWNLOAD_SOURCE_SECONDARY);
		if(!isUpdateReady())
			return getUpdatePollingInterval(); //No update exists 

		//Download is READY
		//Now check if file transfer pending
		//check if a transfer is pending
		if(isActive()) {
			System.out.println("NASVersionUpdateManager.doUpdateWork waiting for file transfers to be idle");
			return 5*1000; //Wait 5 seconds, a transfer is active
		}
		
		// isReady is true when an update was already ready on entry or was prepared in this
		// call.
		if(isReady)
		{
			CommunicationUtility.debugTrace("We have downloaded the new version, "+
                                            "about to execute the udpate script",
										  	getClass());
			executeUpdateScript();
			CommunicationUtility.debugTrace("Done with executing the update script",
												getClass());
		}
		else
		{
			CommunicationUtility.
				debugTrace("Unable to download new version from primary and secondary",
										  	getClass());
			CommunicationUtility.
				debugTrace("Current version is : "+getCurrentVersionID(),getClass());
			CommunicationUtility.
				debugTrace("Current node id : "+getNodeID(),getClass());
			CommunicationUtility.
				debugTrace("Application Id is : "+getApplicationID(),getClass());
			//A download failure.
			notifyUpdateFailed();
		}
		return getUpdatePollingInterval();
	}
	
	////////////////////////////////////////////////////////// checkForUpdateAndDownloadAndCreateScript
	/**
	 * Here's the all in one method used by this class to
	 * check if a new version is available using the passed
	 * DOWNLOAD_SOURCE.  If the version is not current then it
	 * proceeds with the download and create script to replace
	 * the current version
	 * If we cannot get the version, then we
	 * return false.
	 */
	public boolean checkForUpdateAndDownloadAndCreateScript(
        ProgressListener listener,int source) {
		try
		{
			boolean isCurrent=updateDownloader.isVersionCurrent();
			// A current version returns true, which subrun treats as ready.
			if(isCurrent)
				return true;
		}
		catch(Exception e)
		{
			System.out.println("Unable to check for updates "+e);
			return false; //error
		}
		return downloadAndCreateScript(
                listener,source);
	}
	
	////////////////////////////////////////////////////////// downloadAndCreateScript
	/**
	 * Here's the all in one method used by this class to
	 * do a download and create script once the version check
	 * has been done
	 * If we cannot then
	 * return false.
	 */
	public boolean downloadAndCreateScript(
        ProgressListener listener,int source) {

        // The script is built only after a successful download, and notifyDone is sent only on
        // that path.
        boolean isSuccessful=
			updateDownloader.downloadUpdate(listener, source);
		if(!isSuccessful) {
			return false;
		}
		System.out.println("Done with the downloadUpdate from " +
                          (source ==
                            UpdateDownloader.DOWNLOAD_SOURCE_PRIMARY ?
                              "PRIMARY" : "SECONDARY")+
						  "about to create the update script");
		isSuccessful=createUpdateScript();
		System.out.println("Done with the create update script. Return code is "+
			isSuccessful);
		if(listener!=null) listener.notifyDone();
		
		return isSuccessful;
	}
	
	////////////////////////////////////////////////////////// isVersionCurrent
	/**
	 * Returns whether the installed version is current.
	 */
	public boolean isVersionCurrent() throws Exception
	{
		return updateDownloader.isVersionCurrent();
	}
	
	
	////////////////////////////////////////////////////////// getTempDirStr
	public String getTempDirStr()
	{
		return tempUpdateDir;
	}
	
	////////////////////////////////////////////////////////// createUpdateScript
	public boolean createUpdateScript()
	{
		//Read the version info of the downloaded update
		lorlelin.webTop.client.autoUpdate.a.VersionInfo versionInfo=updateDownloader.getVersionInfo();
		// A current version has nothing to install, so no script is written.
		if(versionInfo.isVersionCurrent)
		{
			System.out.println("Error: createUpdateScript called "+
				"when isVersionCurrent=true.");
			return false; //error
		}

		try
		{	
			System.out.println("VersionUpdateManager: Making batch file");
			
			// Make the move files command file;  if it exists, make sure
			// it's deleted
			File batFile=new File("moveFiles.sh");
			// Removes a script from an earlier run; delete on a missing file just returns false.
			batFile.delete();
			PrintWriter pw=new PrintWriter(new FileOutputStream(batFile));
			
			String quote="\"";
			
			// Go over each file that is being updated, move it over the
			// file we are updating, remove the backup, and make
			// executables and patches runnable.
			for(int i=0;i<versionInfo.versionUpdateInfos.size();i++)
			{
				lorlelin.webTop.client.autoUpdate.a.UpdateFileInfo update=(lorlelin.webTop.client.autoUpdate.a.UpdateFileInfo)versionInfo.
					versionUpdateInfos.elementAt(i);
				if(update.updateType==0)
				{
					// Names are placed in double quotes in a sh script, so one bad entry aborts
					// the build; the catch returns false and no pending version is recorded.
					if(!isInstallRelativePath(update.filename)||
						(update.destDir!=null&&update.destDir.length()>0&&!isInstallRelativePath(update.destDir)))
						throw new IllegalArgumentException("Invalid update path: "+update.destDir+" "+update.filename);
					// The names cvm and mionetd, in any case, and any name containing runpatch get
					// chmod a+x after the move.
					boolean requiresExecutability=update.filename.equalsIgnoreCase("cvm");
					requiresExecutability |= update.filename.equalsIgnoreCase("mionetd");
					boolean isPatch = update.filename.indexOf("runpatch") != -1;
					if (isPatch) {
						requiresExecutability = true;
					}

					String tempStr=quote+tempUpdateDir+File.separatorChar+
						update.filename+quote;
				
					if(update.destRootDirType==0)
					{	
						String destStr;
						if(update.destDir!=null&&update.destDir.length()>0)
						{
							destStr=update.destDir+File.separatorChar+
								update.filename;
						} else {
							destStr = update.filename;
						}
						
						// For destDir bin and filename cvm the script moves bin/cvm to
						// bin/cvm.tmp, moves ./tempUpdate/cvm to bin/cvm, then removes the backup.
						String backupStr=quote+destStr+".tmp"+quote;
						destStr=quote+destStr+quote;
						
						String moveStr="mv -f "+destStr
								+" "+backupStr;
						pw.println(moveStr);
						moveStr="mv -f "+tempStr
							+" "+destStr;
						pw.println(moveStr);
						moveStr="rm -f "+backupStr;
						pw.println(moveStr);
						
						// chmod is written before the patch line, so the patch is executable when
						// the script reaches it.
						if(requiresExecutability)
							pw.println("chmod a+x "+destStr);
						if(isPatch) {
							// run the patch from the script
							pw.println(destStr);
						}
					}
					else
						System.out.println("Update dest dir can only be ROOT_DIR");
				}
				else
					System.out.println("Update type can only be REPLACE_OR_ADD");
			}
			
			// The pending version is recorded only after the whole script is written and closed.
			pw.close();
			
			// When the script is done, record the pending version
			setPendingVersion(versionInfo.versionID, versionInfo.versionName);
			System.out.println("Updating ready to version "+versionInfo.versionID);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	////////////////////////////////////////////////////////// isInstallRelativePath
	private static boolean isInstallRelativePath(String path)
	{
		if(path==null||path.length()==0)
			return false;
		if(path.startsWith("/")||new File(path).isAbsolute())
			return false;
		for(int i=0;i<path.length();i++)
		{
			char c=path.charAt(i);
			// Inside double quotes sh still expands $ and backquotes and treats backslash as an
			// escape, so these and " are refused; control characters could break a line.
			if(c=='"'||c=='$'||c=='`'||c=='\\'||c<0x20||c==0x7f)
				return false;
		}
		// Only / separates segments here, since backslash is already refused above.
		String[] parts=path.split("/");
		for(int i=0;i<parts.length;i++)
		{
			if(parts[i].equals(".."))
				return false;
		}
		return true;
	}

    public int getPercentDone() {
        if (totalSize == 0) {
            return -1;
        }
        // finishedPortion 5000 of totalSize 20000 gives 5000/(20000/100) = 25; -1 means no size is
        // known.
        return finishedPortion/(totalSize/100);
    }
    
    ////////////////////////////////////////////////////////// cleanAfterUpdate
	public static void cleanAfterUpdate()
	{
		cleanAfterUpdate(tempUpdateDir);
	}
	
	////////////////////////////////////////////////////////// executeUpdateScript
	public void executeUpdateScript()
	{
		lorlelin.webTop.client.autoUpdate.a.VersionInfo versionInfo=updateDownloader.getVersionInfo();
		// The URL manager is reset before the script is launched.
		resetURLManager();
		
		int newVersionID=versionInfo.versionID;
		String newVersionName=versionInfo.versionName;
		// The version values are only logged here.
		System.out.println("Updating property file: "+newVersionID+", "+
			"'"+newVersionName+"'");

		try
		{
			String callStr="./mionetd restart.sh";
			System.out.println("VersionUpdateManager: runBatchFile: executeSystem: "+callStr);
			// Runtime.exec splits on spaces, so ./mionetd runs from the process working directory
			// with restart.sh as its argument, and it is not waited for.
			Runtime.getRuntime().exec(callStr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the version to LorlelinReset.txt; failures are only printed.
	 */
	public static void setResetVersionProperties(int newVersionID, String newVersionName) {
		try {
			PropertyFile resetProperties=new  PropertyFile("LorlelinReset.txt");
			resetProperties.setIntValue("versionID", newVersionID);
			resetProperties.setStringValue("versionName", newVersionName);
			resetProperties.commitToFile();
		} catch (Exception e)
		{
				System.out.println("NASVersionUpdateManager Error could not write reset properties "+e);
		}
	}
  

}
