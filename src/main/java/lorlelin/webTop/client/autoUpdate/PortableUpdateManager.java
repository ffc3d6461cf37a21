/*
 * Prepares updates for the Windows portable application (ID 10) through one shared instance.
 * checkForUpdateAndDownload asks the inherited updateDownloader whether the version is current. If
 * not, it downloads into a tempUpdate folder under the portable temp path, from the primary source
 * and then the secondary one, and on success writes moveFiles.bat with createUpdateScript. That
 * script only swaps files into place; executeUpdateScript later hands restart.bat to
 * BatchRunner.exe in the portable root. The listener passed in receives the downloader's progress
 * and a final notifyDone.
 */
package lorlelin.webTop.client.autoUpdate;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import lorlelin.webTop.client.apps.portable.PortableApp;
import lorlelin.webTop.client.autoUpdate.a.VersionInfo;
import lorlelin.webTop.client.autoUpdate.a.UpdateFileInfo;

public class PortableUpdateManager extends UpdateManager
{

  public static final int APPLICATION_ID_WINDOWS_PORTABLE = 10;

  private static PortableUpdateManager singleton = null;

  public synchronized static PortableUpdateManager getSingleton()
  {
    if (singleton == null)
      singleton = new PortableUpdateManager();

    return singleton;
  }

  private PortableUpdateManager()
  {
    super(APPLICATION_ID_WINDOWS_PORTABLE);
  }

  public boolean checkForUpdateAndDownload(ProgressListener listener) throws Exception
  { 
  
    //errors while checking with the server are reported as a failed attempt
    try
    {
      // This call also fetches and stores the version info that downloadUpdate and
      // createUpdateScript read, so it must run before them.
      boolean isVersionCurrent = updateDownloader.isVersionCurrent();
      if( isVersionCurrent )
      {
        return true;
      }
    }
    catch( Exception e )
    {
      System.out.println("Unable to check for updates " + e);
      return false;
    }

    //try the primary source first
    boolean isSuccessful = updateDownloader.downloadUpdate(listener,UpdateDownloader.DOWNLOAD_SOURCE_PRIMARY);

    //try to do it from secondary if earlier attempt did not work
    if( !isSuccessful )
    {
      isSuccessful = updateDownloader.downloadUpdate(listener,UpdateDownloader.DOWNLOAD_SOURCE_SECONDARY);
    }

    //return if failed
    if( !isSuccessful )
    {
      System.out.println("Could not download the update from both primary and secondary sources");
      return false;
    }

    // The script step decides the return value, and notifyDone is still sent when writing the
    // script failed.
    isSuccessful = createUpdateScript();

    if( listener != null )
    {
      listener.notifyDone(); //signal to observers
    }

    return isSuccessful;
  }  
  
  
  public String getTempDirStr()
  {
    return getTempDirStrStatic();
  }
  
  public static String getTempDirStrStatic()
  {
    return PortableApp.getTempPathStr() + File.separatorChar + "tempUpdate";
  }

  public int subrun() throws Exception
  {
    // 3,600,000, which is one hour in milliseconds.
    return 3600 * 1000;
  }

  public boolean createUpdateScript()
  {
    VersionInfo versionInfo = updateDownloader.getVersionInfo();
    try
    {
      System.out.println("VersionUpdateManager: Making batch file");
      
      File batFile = new File("moveFiles.bat");
      batFile.delete();
      
      FileOutputStream fos = new FileOutputStream(batFile);
      DataOutputStream dos = new DataOutputStream(fos);
      String quote = "\"";
      // Each supported item yields four CRLF-terminated lines. For filename a.jar with destDir lib
      // (Windows separators), it writes attrib -R on lib\a.jar and on lib\a.jar.tmp, moves
      // lib\a.jar to lib\a.jar.tmp, then moves the downloaded temp copy to lib\a.jar.
      for (int i = 0; i < versionInfo.versionUpdateInfos.size(); i++)
      {
        UpdateFileInfo update = (UpdateFileInfo) versionInfo. versionUpdateInfos.elementAt(i);
        //move to final location
        if( update.updateType == 0 )
        {
          //update
          String tempStr = quote + getTempDirStr() + File.separatorChar + update.filename + quote;
          if( update.destRootDirType == 0 )
          {
            String destStr;
            // A null or empty destDir leaves the destination as the bare filename, relative to the
            // directory the script runs in.
            if( update.destDir != null && update.destDir.length()>0 )
            {
              destStr = update.destDir + File.separatorChar + update.filename;
            }
            else
            {
              destStr = update.filename;
            }
            String backupStr = quote + destStr + ".tmp" + quote;
            destStr = quote + destStr + quote;
            
            //Make sure they are writeable otherwise the batch script can fail
            String attribStr;
            attribStr = "attrib -R " + destStr + "\r\n";
            dos.write(attribStr.getBytes());
            attribStr = "attrib -R " + backupStr + "\r\n";
            dos.write(attribStr.getBytes());
            
            String moveStr;
            //first move the existing
            moveStr = "move /Y " + destStr + " " + backupStr + "\r\n";
            dos.write(moveStr.getBytes());
            //now the temp one into its place
            System.out.println("File: " + destStr + " => " + backupStr);
            moveStr = "move /Y " + tempStr + " " + destStr + "\r\n";
            dos.write(moveStr.getBytes());
            System.out.println("File: " + tempStr + " => " + destStr);
          }
          else
          {
            // Items with any other root type are logged and left out of the script.
            System.out.println("Update dest dir can only be webtop");  
          }
          
            
        }
        else
        {
          //not supported
          System.out.println("Update type not supported (ignoring)");

        }
      }
      fos.close();
      
      // This is reached only after the whole script is written; an exception before it returns
      // false without marking a pending version.
      setPendingVersion(versionInfo.versionID, versionInfo.versionName);
      System.out.println("Updating prepared for version " + versionInfo.versionName);
      
      return true;

    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  private static boolean isFileExcluded(String filename)
  {
    // True for names containing .dll in any case but lacking a case-sensitive v2, e.g. Foo.DLL
    // gives true and foov2.dll gives false.
    boolean isDll = filename.toLowerCase().indexOf(".dll") != -1;
    return isDll &  filename.indexOf("v2") == -1;
  }

  public static void cleanAfterUpdate()
  {
    //clean up the temp dirs
    UpdateManager.cleanAfterUpdate(getTempDirStrStatic());
  }
  
    
  public void executeUpdateScript()
  {
    try
    {
      String rootDir = PortableApp.getRootPathStr();
      // The runner must sit in the portable root; without it the exception below is caught at
      // once, so nothing runs and only a stack trace is printed.
      boolean doesBatchRunnerExist = doesBatchRunnerExist();

      if( !doesBatchRunnerExist )
      {
        throw new Exception("BatchRunner.exe is required");
       
      }
      
      // The portable root is passed in quotes as the argument for restart.bat; exec starts the
      // process and returns without waiting for it.
      String callStr = batchRunnerFileName + " restart.bat \"" + rootDir + "\"";
      System.out.println("VersionUpdateManager: runBatchFile: executeSystem: " + callStr);
      Runtime.getRuntime().exec(callStr);


    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  private static String batchRunnerFileName = "BatchRunner.exe";
   
  public boolean doesBatchRunnerExist()
  {
    File testFile =  new File(PortableApp.getRootPathStr() + File.separatorChar + batchRunnerFileName);
    System.out.println("Checking For: " + PortableApp.getRootPathStr() + File.separatorChar + batchRunnerFileName);
    return testFile.exists();
  }     
  
      
  
  
}
