/*
 * Static helpers for slide shows: a name-based test for which file entries count as images and a
 * cached lookup of the temporary-file directory.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import com.priritia.fileSystem.SynchronizedFileSystem;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import java.awt.Image;
import java.io.File;

public class ThumbnailUtil {

  /**
   * Directories are checked first. The extension test finds the text anywhere in the upper-cased
   * path, so "photo.jpg.bak" also counts as an image.
   */
  public static boolean isNoThumbnailNeeded
    (GetFileInfoResponse getFileInfoResponse)
  {
    // see if it is a directory, no thumbnail needed
    if(getFileInfoResponse.getBooleanValue("isDirectory"))
      return true;
    String upperName =
      getFileInfoResponse.getFile().getPathName().toUpperCase();
    if(upperName.indexOf(".JPG") != -1)
      return false;
    if(upperName.indexOf(".JPEG") != -1)
      return false;
    if(upperName.indexOf(".GIF") != -1)
      return false;
    if(upperName.indexOf(".PNG") != -1)
      return false;
    return true;
  }

  public static Image getThumbnailImage
    (GetFileInfoResponse getFileInfoResponse,
     SynchronizedFileSystem synchronizedFileSystem,
     int resX,
     int resY)
  {
    return null;
  }

  /**
   * Cached after the first success; if creating the temp file fails the path stays null and the
   * next call tries again.
   */
  private static String tempFilePath = null;
  public static String getTempFilePath() {
    if(tempFilePath == null) {
      try {
        // Creates a temp file only to learn the directory the platform puts temporary files in.
        File tempFile = File.createTempFile("Testing",".tmp");
        tempFilePath = tempFile.getParentFile().getAbsolutePath() +
        File.separatorChar;
      } catch(Exception exc) { }
    }
    return tempFilePath;
  }

}
