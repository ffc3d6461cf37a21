package lorlelin.communication.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class contains utility functions.
 */
public class ClientUtilities {
  private static String tempDirectoryName = "lorlelinData";
  /**
   * Read once, when the class loads; getTempDirectoryPath always uses this cached value.
   */
  private static String rootDirectory = getWorkingDirectory();

  private static boolean isDetectionFinished = false;
  private static boolean isWindows = false;
  private static boolean isMacintosh = false;

  public static final int DISPLAY_TYPE_UNKNOWN = 0;
  public static final int DISPLAY_TYPE_NORMAL = 1;
  public static final int DISPLAY_TYPE_240x320 = 2;
  private static int displayType = ClientUtilities.DISPLAY_TYPE_UNKNOWN;

  public static final int PROCESSOR_TYPE_UNKNOWN = 0;
  public static final int PROCESSOR_TYPE_STRONGARM = 1;
  private static int processorType = ClientUtilities.PROCESSOR_TYPE_UNKNOWN;

  /**
   * False means applet mode until setIsApplication(true) is called.
   */
  private static boolean isApplication = false;



  /**
   * Get current working directory.
   *
   * @return       String - Current working directory of this process.
   */
  public static String getWorkingDirectory() {
      try {
          File file = new File(".");
          String workingDirectoryStr = file.getAbsolutePath();
          // Strip the trailing separator and "."
          workingDirectoryStr = workingDirectoryStr.substring(0, workingDirectoryStr.length()-2);
          return workingDirectoryStr;
      }
      catch(Throwable e) {
          return "";
      }
  }

 /**
  * Check whether or not a file is readable.
  *
  * @param  filename - the file to check.
  * @return boolean - true if readable, false otherwise.
  */
  public static boolean isFileReadable(String filename) {
      try {
          FileInputStream in = new FileInputStream(filename);

          // A missing or unopenable file throws and yields false; an empty file also yields false,
          // because available() is 0.
          if (in.available() > 0) {
              // We need to read at least one byte to actually force the check
              in.read();

              in.close();

              return true;
          }
          else {
              in.close();
              return false;
          }
      }
      catch(IOException e) {
          return false;
      }
  }


 /**
  * Rename a file (or directory) To a new name.
  *
  * @param  oldName
  * @param  newName
  */
  public static boolean moveFile(String oldName, String newName) {
       File oldFile = new File(oldName);
       File newFile = new File(newName);

       try {
           // Delete the file if it exists
           if (newFile.exists()) {
               // The existing target is deleted first because renameTo behaviour with an existing
               // target depends on the platform. A failed delete is ignored, and renameTo then
               // decides the result.
               newFile.delete();
           }
       }
       catch (Exception e) {
       }

       try {
           return oldFile.renameTo(newFile);
       }
       catch (Exception e) {
           System.out.println("Rename failed: " + oldName + " -> " + newName + ", " + e);
           return false;
       }
   }


  /**
   * Establish whether a directory exists.
   *
   * @param  directoryName - The directory path name to check.
   * @return boolean - true if directory exists, false otherwise.
   */
  public static boolean doesDirectoryExist(String directoryName) {
      File lorlelinDirFile = new File(directoryName);

      try {
          // exists() is also true for a regular file, not only a directory.
          return lorlelinDirFile.exists();
      }
      catch(Exception e) {
      }

      return false;
  }


 /**
   * Create a directory to store application data.
   *
   * @return       boolean - true if directory is created sucessfully, false otherwise.
   */
  public static boolean createDirectory(String newDirectoryName) {
      File lorlelinDirFile = new File(newDirectoryName);

      try {
          // Any existing path, even a file, counts as success. mkdir creates only the last path
          // component, so the parent must already exist.
          if (lorlelinDirFile.exists()) {
              return true;
          }
          else if (lorlelinDirFile.mkdir()) {
              return true;
          }
          else {
              return false;
          }
      }
      catch(Exception e) {
          return false;
      }
  }


 /**
   * Get the path of the directory that stores temporary application data.
   *
   * @return       String - path of the temporary data directory.
   */
  public static String getTempDirectoryPath() {
      // For example, a root of "/home/app" gives "/home/app/lorlelinData".
      return rootDirectory + File.separatorChar + tempDirectoryName;
  }


 /**
   * Get Prcessor Type.
   *
   * @return       int - Prcessor Type.
   */
  public static int getProcessorType() {
      return processorType;
  }


 /**
   * Set Prcessor Type.
   *
   * @param processorType - Processor Type/
   */
  public static void setProcessorType(int processorType) {
      // No range check; any int is stored and returned as is.
      ClientUtilities.processorType = processorType;
  }


 /**
   * Get Display Type.
   *
   * @return       int - Display Type.
   */
  public static int getDisplayType() {
      return displayType;
  }


 /**
   * Set Display Type.
   *
   * @param displayType - Display Type.
   */
  public static void setDisplayType(int displayType) {
      ClientUtilities.displayType = displayType;
  }


 /**
   * Get whether or not it's Windows environment.
   *
   * @return       boolean - true if it's Windows environment, false otherwise.
   */
  public static boolean getIsWindows() {
      detectEnvironment();
      return isWindows;
  }


 /**
   * Get whether or not it's Macintosh environment.
   *
   * @return       boolean - true if it's Macintosh environment, false otherwise.
   */
  public static boolean getIsMacintosh() {
      detectEnvironment();
      return isMacintosh;
  }


 /**
   * Get whether or not it's application mode environment.
   *
   * @return       boolean - true if it's application mode environment, false otherwise (applet mode).
   */
  public static boolean getIsApplication() {
      detectEnvironment();
      return isApplication;
  }


 /**
   * Set whether or not it's application mode environment.
   *
   * @param isApplicationL - true if it's application mode environment, false otherwise (applet mode).
   * @return       boolean - true if it's application mode environment, false otherwise.
   */
  public static boolean setIsApplication(boolean isApplicationL) {
      isApplication = isApplicationL;
      // Returns the value just stored.
      return isApplication;
  }


 /**
   * Detect application running environment.
   */
  private static void detectEnvironment() {
      // Detection runs only once; later calls reuse the cached flags.
      if (isDetectionFinished == true) {
          return;
      }

      detectOS();

      isDetectionFinished = true;
  }


 /**
   * Detect OS running environment.
   */
  public static void detectOS() {
      String osName = "";

      try{
          // getProperty can throw SecurityException, and a null name makes indexOf throw. In both
          // cases the catch retries, and if the name is still null or empty it assumes Windows.
          osName = System.getProperty("os.name");
          isWindows = (osName.indexOf("Win") != -1);
          isMacintosh = (osName.indexOf("Mac") != -1);
      }
      catch(Exception e) {
          try {
              osName = System.getProperty("os.name");
          }
          catch(Exception e2) {
          }

          try {
              osName = System.getProperty("os.name");
          }
          catch(Exception e2) {
          }

          if ((osName != null) && (osName.length() > 0)) {
              isWindows = (osName.indexOf("Win") != -1);
              isMacintosh = (osName.indexOf("Mac") != -1);
          }
          else {
              isWindows = true;

              System.out.println("OS detection failed: assuming windows");
          }
      }
  }


 /**
   * Download a content from URL to local file.
   *
   * @param  sourceURL - URL of the content.
   * @param  destURL - Filename of the downloaded content.
   * @return       boolean - true if download successfully, false otherwise.
   */
  public static boolean copyURL(String sourceURL, String destURL) {
      System.out.println("Copying: " + sourceURL +" to " + destURL +
                         "...");
      try {
          URL url = new URL(sourceURL);
          // The connection returned here is discarded; openStream opens its own.
          url.openConnection();
          InputStream is = url.openStream();
          System.out.flush();

          // Open a file to save the byte stream
          FileOutputStream fos = null;
          // An existing destination file is overwritten.
          fos = new FileOutputStream(destURL);

          // Read input stream and store it to the file
          int oneChar;
          // Copies one byte per read and write call, with no buffering.
          while ((oneChar = is.read()) != -1)
            fos.write(oneChar);

          is.close();
          fos.close();
      } catch (MalformedURLException e) {
          System.err.println(e.toString());
          return false;
      } catch (IOException e) {
          System.err.println(e.toString());
          return false;
      }
      System.out.println("  Copying finished.");

      return true;
  }
}
