/*
 * Fetches version information from the security server's VersionInfo servlet, downloads each
 * listed file into a temporary directory and checks each one by size and an MD5-derived hash.
 * isVersionCurrent fetches and parses the reply into versionInfo. downloadUpdate, getVersionInfo
 * and getProgressPercent all read that field, so isVersionCurrent must be called first.
 * downloadUpdate reports progress through a SubProgressListener wrapping the caller's listener,
 * and directly to that listener after each item. It also sets isDownloadDone so getProgressPercent
 * can report 100. main is a separate tool that prints SQL recording file sizes and hashes.
 */
package lorlelin.webTop.client.autoUpdate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import lorlelin.communication.security.fastMD5.MD5;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.webTop.client.autoUpdate.a.VersionInfo;
import lorlelin.webTop.client.autoUpdate.a.UpdateFileInfo;

public class UpdateDownloader
{
  int applicationID;
  int currentVersionID;
  int nodeID;
  int updatePriorityID;
  String tempDirStr;

  /**
   * Most recent update info.
   */
  private VersionInfo versionInfo;

  /**
   * Items whose size the server did not report; their size is only an estimate.
   */
  private Vector unknownSizeUpdates = new Vector();

  /**
   * Set once every item has been downloaded and verified.
   */
  private boolean isDownloadDone = false;

  public static final int DO_NOT_UPDATE = -1;
  
  public static int DOWNLOAD_SOURCE_PRIMARY = 0;
  public static int DOWNLOAD_SOURCE_SECONDARY = 1;

  public static final int servletVersion = 3;


  /**
   * Copies the manager's values once; later changes on the manager are not seen, except nodeID
   * through setNodeId.
   */
  public UpdateDownloader(UpdateManager versionUpdateManager)
  {
    applicationID = versionUpdateManager.getApplicationID();
    currentVersionID = versionUpdateManager.getCurrentVersionID();
    nodeID = versionUpdateManager.getNodeID();
    updatePriorityID = versionUpdateManager.getUpdatePriorityID();
    tempDirStr = versionUpdateManager.getTempDirStr();
    
System.out.println("appid = " + applicationID);
  }



  public void setNodeId(int nodeID)
  {
    this.nodeID = nodeID;
  }


  /**
   * @throws an exception if some problem occurs while communicating with the webtop server
   */
  public boolean isVersionCurrent() throws Exception
  {
    updateVersionInfoFromServer();
    return versionInfo.isVersionCurrent;
  }


  /**
   * The reply is read with DataInputStream: big-endian ints and length-prefixed modified UTF-8
   * strings. It holds a version ID, and only when that differs from the current one, a version
   * name, an item count, and per item: type, filename, primary URL, backup URL, destination root
   * type, destination directory, size and hash.
   */
  private void updateVersionInfoFromServer() throws Exception
  {
    //contact server information
    String serverUrl = lorlelin.webTop.client.apps.AppRegistry.getTheApp().getSecurityServerURL();
    String url = serverUrl + "servlet/lorlelin.webTop.server.VersionInfo" + servletVersion
    + "?" + "currentVersionID=" + currentVersionID + "&nodeID=" + nodeID + "&updatePriority=" + updatePriorityID
    + "&applicationID=" + applicationID;

System.out.println("Version Update: URL = " + url);

    byte[] authData = UrlContentsFetcher.getContents(url);
    if (authData == null) throw new Exception("Servlet gave null response");
    ByteArrayInputStream bis = new ByteArrayInputStream(authData);
    DataInputStream dis = new DataInputStream(bis);
    VersionInfo versionInfo = new VersionInfo();
    // Both results are built in locals and stored in the fields only after the whole reply parses,
    // so a failed fetch or parse keeps the previous version info.
    Vector unknownSizeUpdates = new Vector();
    try
    {
      int newVersionID = dis.readInt();
      versionInfo.isVersionCurrent = (newVersionID == currentVersionID);
      versionInfo.versionID = newVersionID;
System.out.println("Version Update: CurrentVersion = " + currentVersionID + "  New version ID = " + newVersionID + "  isVersionCurrent=" + versionInfo.isVersionCurrent);
      if (! versionInfo.isVersionCurrent)
      {
        versionInfo.versionName = dis.readUTF();
        int changeCount = dis.readInt();
System.out.println("Version Update: changeCount = " + changeCount);
        for (int i = 0; i < changeCount ; i ++)
        {
          UpdateFileInfo update = new UpdateFileInfo();
          update.updateType = dis.readInt();
          update.filename = dis.readUTF();
          update.downloadUrl = dis.readUTF();
          update.backupDownloadUrl = dis.readUTF();
          update.destRootDirType = dis.readInt();
          update.destDir = dis.readUTF();
          update.size = dis.readInt();
          update.hash = dis.readInt();

          // A size of zero or less is replaced by an estimate, 10 MiB for Lorlelin.jar and 100 KiB
          // otherwise, so the download total can still grow. Listing the item here makes
          // downloadUpdate skip its size check.
          if( update.size <= 0 )
          {
            unknownSizeUpdates.addElement(update);
            if( update.filename.equalsIgnoreCase("Lorlelin.jar") )
            {
              update.size = 10 * 1024 * 1024;
            }
            else
            {
              update.size = 100 * 1024;
            }
          }

          System.out.println("   Update Item: " + update.filename );

          versionInfo.versionUpdateInfos.addElement(update);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new Exception("Parsing response gave exception");
    }

    this.versionInfo = versionInfo;
    this.unknownSizeUpdates = unknownSizeUpdates;
  }


  SubProgressListener subProgressListener;

  ProgressListener tempListener = null;

  public void downloadUpdateOnSeparateThread(ProgressListener listener)
  {
    // Stored in a field so the thread below can read it; no download result comes back, so callers
    // poll getProgressPercent.
    tempListener = listener;
    
    Thread thread = new Thread("Update Downloader")
    {
      public void run()
      {
        // The secondary source is tried only when the primary attempt returns false.
        if (!downloadUpdate(tempListener, DOWNLOAD_SOURCE_PRIMARY))
        {
          downloadUpdate(tempListener, DOWNLOAD_SOURCE_SECONDARY);
        }
        
        
      }
    };
    thread.start();
  }


  public VersionInfo getVersionInfo()
  {
    return versionInfo;
  }


  public int getProgress()
  {
    if (subProgressListener == null) return 0;
    return subProgressListener.getProgress();
  }


  /**
   * @return percent expressed as 0 to 100
   */
  public int getProgressPercent()
  {
    long size = versionInfo.getTotalSize();
    long progress = getProgress();
    if (size == 0) return 0;
    // Computed in long to avoid overflow. E.g. 1,990,000 of 2,000,000 bytes gives 99, and a full
    // 2,000,000 is held at 99 until isDownloadDone is set.
    int percent = (int)((progress * 100) / size);
    if (percent >= 100) percent = 99;
    //only a finished download reports 100
    if( isDownloadDone )
    {
      percent = 100;
    }

    return percent;
  }



  public boolean downloadUpdate(ProgressListener listener, int source)
  {
    // Cleared at the start so a new attempt reports at most 99 until every item passes.
    isDownloadDone = false;
    
    // notifyOfMax(-1) tells the listener there is nothing to download, which UpdateChecker turns
    // into the no-update status 2.
    if (versionInfo.isVersionCurrent)
    {
      if (listener != null)
      {
        listener.notifyOfMax(-1);
        listener.notifyDone();
      }
      return true;
    }
    //create temp dirs

    File tempDir = new File(tempDirStr);

    //invariant: if tempDir exists then it has no contents
    lorlelin.webTop.client.apps.FileUtil.deleteDirContents(tempDir);
    // Emptying and recreating the folder means a secondary attempt never sees files left by a
    // failed primary one.
    tempDir.delete();

    tempDir.mkdirs();


    int totalSize = versionInfo.getTotalSize();
    //a single sub-listener wraps the caller's listener for all items
    int downloadedByteCount = 0;


    subProgressListener = new SubProgressListener(listener);

    if (listener != null)
      listener.notifyOfMax(totalSize);


    for (int i = 0; i < versionInfo.versionUpdateInfos.size(); i++)
    {
      UpdateFileInfo versionUpdateInfo = (UpdateFileInfo) versionInfo.versionUpdateInfos.elementAt(i);

      String url;

      //use the primary or the secondary source
      if( source == DOWNLOAD_SOURCE_PRIMARY )
      {
        // The filename is appended to the chosen base URL after a slash.
        url = versionUpdateInfo.downloadUrl + '/' + versionUpdateInfo.filename;
      }
      else
      {
        url = versionUpdateInfo.backupDownloadUrl + '/' + versionUpdateInfo.filename;
      }

      File file = new File(tempDirStr + File.separatorChar + versionUpdateInfo.filename);

      System.out.println("VersionUpdateManager: Downloading time: " + System.currentTimeMillis() + " item: " + url);

      //abort if any item fails to download
      boolean success = UrlContentsFetcher.saveContents(url,file, subProgressListener,2,60000);

      if (! success)
      {
        System.out.println("VersionUpdateManager: Failed to download item " + url);
        return false;
      }

System.out.println("VersionUpdateManager: Downloaded  time: " + System.currentTimeMillis() + " size: " + file.length() + " item: " + url);

      //verify integrity
      boolean isSizeVerified = unknownSizeUpdates.contains(versionUpdateInfo) || verifySize(file, versionUpdateInfo.size);
      if (! isSizeVerified)
      {
        System.out.println("VersionUpdateManager: Failed to confirm size " + url);
        return false;
      }

      //check the hash
      boolean isHashVerified = verifyHash(file, versionUpdateInfo.hash);
      if (! isHashVerified)
      {
        System.out.println("VersionUpdateManager: Failed to confirm hash " + url);
        return false;
      }
      // Adds the declared or estimated size, not file.length(). setParentProgress gives the
      // sub-listener the running base for the next item, and the listener gets the same running
      // count.
      downloadedByteCount += versionUpdateInfo.size;

      subProgressListener.setParentProgress(downloadedByteCount);
      if (listener != null)
      {
          listener.notifyOfCurrentProgress(downloadedByteCount);
      }

    }
    isDownloadDone = true;
    return true;
  }


  private static boolean verifySize(File file, int size)
  {
      System.out.println("The size of the downloaded file is " + file.length()  + " and the incoming size is " + size);
      return file.length() == size;
  }


  private static boolean verifyHash(File file, int hash)
  {
      int fileHash = getFileHash(file);
      System.out.println("Computed the hash of " + file.getAbsolutePath() + " as " + fileHash + " and the incoming hash is " + hash);
      return (fileHash == hash);
  }

  /**
   * @return the first four bytes of the file's MD5 digest as an int, or -1 on error
   */
  private static int getFileHash(File file)
  {
    try
    {
      byte[] buffer = new byte[4096];
      InputStream in = new BufferedInputStream(new FileInputStream(file));
      MD5 md5 = new MD5();
      int bytesRead;
      while ( (bytesRead = in.read(buffer)) != -1)
      {
        md5.Update(buffer, 0, bytesRead);
      }
      // Only the first four digest bytes become the hash, read big-endian; an IO error yields -1.
      byte[] md5Data = md5.Final();
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(md5Data));
      int result = dis.readInt();
      dis.close();
      return result;
    }
    catch (IOException e)
    {
      System.out.println("UpdateDownloader.getFileHash ERROR " + e);
      return -1;
    }
  }


  /**
   * Prints SQL statements that record the size and hash of the given file,
   * or of every file in the given directory.
   */
  public static void main(String[] args)
  {
    File argFile = new File(args[0]);
    System.out.println("File: " + argFile.getName());
    File[] files;
    if( argFile.isDirectory() )
    {
      files = argFile.listFiles();
    }
    else
    {
      files = new File[] { argFile };
    }

    for( int i=0; i < files.length; i++ )
    {
      File file = files[i];
      
      int hash = getFileHash(file);
      // Single quotes in names are doubled. Rows match by filename and by a downloaddir ending in
      // the argument's name, e.g. a directory v5 holding x.jar gives filename='x.jar' and
      // downloaddir like '%v5'.
      String updateStr = "update VersionUpdateInfo set size=" + file.length() + ", hash=" + hash + " where filename='" + file.getName().replace("'", "''") 
          + "' and versioninfoid in (select versioninfoid from versioninfo where downloaddir like '%" 
          + argFile.getName().replace("'", "''") + "');";
      System.out.println(updateStr);
    }

  }
}
