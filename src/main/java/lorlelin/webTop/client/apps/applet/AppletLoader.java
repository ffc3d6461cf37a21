/*
 * Bootstrap applet that downloads the application's jar files into a per-OS local directory, loads
 * them through a private class loader and hands control to PririTiaApplet by reflection. init
 * detects the OS, shows a loading image with a progress bar and starts a worker thread; run then
 * drops the SecurityManager and calls downloadAndInvokeLaunch. That method compares the version
 * stored in Properties.txt with ONLINE_VERSION and checks the files on disk, downloading every
 * entry of jarFiles when needed. The progress bar's first half follows downloaded bytes and its
 * second half follows elapsed time after the download ends. stop and destroy forward to the loaded
 * class's static methods of the same names.
 */
package lorlelin.webTop.client.apps.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

import netscape.javascript.JSObject;

public class AppletLoader extends Applet implements Runnable
{
  /*----------------------------------------------------------------------------------------*/
  /** Version number of the jar files currently offered for download */
  public static final int ONLINE_VERSION = 67;


  /*----------------------------------------------------------------------------------------*/
  /** Enum Code: The Operating System is Windows */
  public static final int ENVIRONMENT_TYPE_WINDOWS = 1;
  /** Enum Code: The Operating System is Windows 98/Win ME or Earlier */
  public static final int ENVIRONMENT_TYPE_WINDOWS_OLD = 3;
  /** Enum Code: The Operating System is Macintosh */
  public static final int ENVIRONMENT_TYPE_MACINTOSH = 2;


  /*----------------------------------------------------------------------------------------*/
  /** The Current Environment Type. Note: Only Windows and Macintosh are currently supported. */
  private int environmentType;


  /*----------------------------------------------------------------------------------------*/
  /** Returns a System Property. We use this to get the Application Data Path. */
  String getSystemProperty(String propertyName)
  {
    // Stays null unless the shell query succeeds, so the APPDATA environment fallback below can
    // take over.
    String result = null;
    BufferedReader reader = null;

    try
    {
      // Runs "cmd /c set NAME" and takes the first output line, such as
      // "APPDATA=C:\Users\x\AppData\Roaming", keeping everything after the first '='. Where cmd is
      // absent or prints nothing, an exception is caught here and result stays null.
      Process p = Runtime.getRuntime().exec("cmd /c set " + propertyName);
      reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
      result = reader.readLine();
      result = result.substring(result.indexOf('=')+1);
    }
    catch(Exception e)
    {
      System.out.println("Error in obtaining property: " + e);
    }
    finally
    {
      if(reader != null)
      {
        try
        {
          reader.close();
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    
    // Fallback for the shell query: reads APPDATA directly. Throwable is caught so that any
    // failure of the lookup still leads to a null return.
    if(result == null)
    {
    	try
    	{
    		result = System.getenv("APPDATA");
    	}
        catch(Throwable e)
        {
          System.out.println("Error in obtaining property: " + e);
        }
    }

    return result;
  }

  /*----------------------------------------------------------------------------------------*/
  /** Returns the base directory for local storage: the Application Data path on Windows,
   *  'C:\Program Files' on old Windows or if the Application Data path is unknown,
   *  and 'Applications' on Macintosh. */
  String getProgramFilesDir()
  {
    String result = null;

    // The default branch also covers environmentType 0, which init leaves in place for an OS name
    // that matches none of its checks.
    switch(environmentType)
    {
      case ENVIRONMENT_TYPE_WINDOWS_OLD:
        result = "C:\\Program Files"; break;
      case ENVIRONMENT_TYPE_MACINTOSH:
        result = "Applications"; break;
      default:
      	// Both this result and the Macintosh "Applications" value are used as path prefixes by
      	// getLocalStorageDir.
      	result = getSystemProperty("APPDATA");
      	if(result == null)
      	{
          System.out.println("Error: could not obtain programFiles directory on windows, so default directory is assumed.");
          result = "C:\\Program Files";
      	}
        break;
    }

    return result;
  }

  /** Returns the local storage directory. <br>
   *  For Windows, this is: <br>
   *    &lt;base directory&gt;\MioNetApplet\ <br>
   *  For Macintosh, this is: <br>
   *    Applications/Priritia.app/Contents/Resources/ <br>
   */
  String getLocalStorageDir()
  {
    // Any type other than Macintosh, including old Windows, takes the Windows layout below.
    switch(environmentType)
    {
      case ENVIRONMENT_TYPE_MACINTOSH:
      {
        System.out.println("Storage Directory for Macintosh");
        // The result always ends with a separator, so callers can append a file name directly.
        return getProgramFilesDir() + File.separatorChar + "Priritia.app/Contents/Resources" + File.separatorChar; 
      }
    }

    System.out.println("Storage Directory for Windows");
    return getProgramFilesDir() + File.separatorChar + "PririTiaApplet" + File.separatorChar;
  }

  /** Returns the path of the properties file.
   */
  String getPropertyFile()
  {
    return getLocalStorageDir() + "Properties.txt";
  }

  /** Returns the root download URL, without trailing /. */
  String getRootDownloadStr()
  {
    // codeBase stays null if getCodeBase throws.
    URL codeBase = null; 
    try
    {
      // This call may fail
      codeBase = getCodeBase();
    }
    catch(Exception e)
    {
    }
    
    String baseURL = (codeBase != null) ? codeBase.toString() : null;
    baseURL = baseURL.substring(0, baseURL.indexOf('/', 8)+1);
    baseURL = baseURL + "downloads";
    System.out.println("Download URL: " + baseURL);
    return baseURL;
  }


  /*----------------------------------------------------------------------------------------*/
  /*----------------------------------------------------------------------------------------*/
  /*----------------------------------------------------------------------------------------*/

  /** Key of the last downloaded version in the properties file */
  String versionStr = "versionID";

  
  /*----------------------------------------------------------------------------------------*/
  /** Saves the last downloaded version */
  boolean recordLastDownloadedVersion(int versionID)
  {
    // Any I/O failure makes this return false. downloadAndInvokeLaunch ignores that result, so the
    // next start would simply download again.
    try
    {
      File file = new File(getPropertyFile());
      boolean exists = file.exists();
      // If it does not exist, then create a properties file
      if(!exists)
      {
  	     FileOutputStream fos = new FileOutputStream(file);
  	     PrintStream ps = new PrintStream(fos, true);
  	     ps.println();
  	     ps.close();
  	     fos.close();
      }
      
      // The file is read fully and closed before being rewritten, so other keys in it are kept and
      // only versionID changes.
      FileInputStream in = new FileInputStream(file);
      PropertyFile properties = new PropertyFile (in);
      in.close();
      properties.setIntValue(versionStr, versionID);
      FileOutputStream out = new FileOutputStream(file);
      properties.write(out);
      out.close();
    }
    catch(Exception e)
    {
      return false;
    }
    return true;
  }
  
  /*----------------------------------------------------------------------------------------*/
  /** Returns the last downloaded version */
  int getLastDownloadedVersion(int defaultValue)
  {
    try
    {
      // A missing or unreadable file falls through to defaultValue. downloadAndInvokeLaunch passes
      // -1, meaning "nothing downloaded yet".
      File file = new File(getPropertyFile());
	  FileInputStream in = new FileInputStream(file);
	  PropertyFile properties = new PropertyFile (in);
	  in.close();
	  return properties.getIntValue(versionStr, defaultValue);
    }
    catch(Exception e)
    {
      return defaultValue;
    }
  }


  /*------------------------------------------------------------------------------------*/
  /** Get a array of bytes from a URL */
  public byte[] getContents(String urlStr)
  {
    int size = 0;
    int currentIndex = 0;
    byte[] tempBuffer = null;

    try
    {
      System.out.println("Getting: " + urlStr); 

      URL url = new URL(urlStr);
      URLConnection urlConnection = url.openConnection();

      // Caching is turned off so a new server copy is always fetched rather than a cached older
      // jar.
      urlConnection.setUseCaches(false);      // BEFORE Connecting
      urlConnection.setDoOutput(false);
      urlConnection.setDoInput(true);      // BEFORE Connecting

      // prefer English content
      urlConnection.setRequestProperty("Accept-Language", "en-us,ja;q=0.5"); 

      // Status line of the HTTP response
      String contentType = urlConnection.getHeaderField(0);
      // Header field 0 is the HTTP status line, such as "HTTP/1.1 200 OK". Any status without "
      // 200" yields null, which downloadFile treats as a failed attempt.
      if(contentType.indexOf(" 200") == -1)
      {
        return null;
      }

      size = urlConnection.getContentLength();
      System.out.println("Download: Size found: size = " + size);
      InputStream inputStream = urlConnection.getInputStream();

      // A missing Content-Length shows up as -1 and is rejected, because the buffer is sized from
      // it.
      if(size <= 0)
      {
        System.out.println("Download: Error: No size returned");
        return null;
      }

      tempBuffer = new byte[size];
      // Reads are capped at 256 KiB each. read may return fewer bytes than asked, so the index
      // advances by the actual count, and progress is reported after each read.
      int maxReadBlockSize = 256 * 1024;

      while(currentIndex < size)
      {
        // readSize is the size to read
        int readSize = size - currentIndex;
        // Don't exceed maxReadBlockSize
        if(readSize > maxReadBlockSize) readSize = maxReadBlockSize;
        // sizeRead is the size that was actually read
        int sizeRead = inputStream.read(tempBuffer, currentIndex, readSize);
        // A stream that ends early throws, and the catch below turns that into a null result.
        if(sizeRead == -1) throw new IOException("Stream ended before content length was read: " + urlStr);
        currentIndex += sizeRead;
        
        // update progress
        updateDownloadProgress(sizeRead);

        // Status
        System.out.println("Download: Progress: Index= " + currentIndex);
      }
      System.out.println("Download: Done: url = " + urlStr);
    }
    catch(Exception e)
    {
      System.out.println("Download: Error: exception = " + e.toString());
      e.printStackTrace();
      tempBuffer = null;
    }
    return tempBuffer;
  }


  /*----------------------------------------------------------------------------------------*/
  /** Files that are downloaded and put on the class path */
  public static String [] jarFiles = 
      new String [] 
      {
          "LorlelinApplet.jar",
          "cryptix-jce-provider.jar",
          
          "commons-logging-1.0.4.jar",
          "commons-lang-2.4.jar",
                  
          "log4j-1.2.7.jar",
          "log4j-all-1.3alpha-8.jar",
                  
          "xstream-1.3.jar",
          "xpp3_min-1.1.4c.jar",
                  
          "backport-util-concurrent_3.1.jar",
          "commons-httpclient-3.1.jar",
          "commons-httpclient-contrib.jar",
          "commons-codec-1.3.jar",
          "commons-beanutils-1.7.0.jar",          
          "license.zip"
      };

  /**
   * Replaced by jarFile1Beta in init when the OS is Macintosh.
   */
  public static String jarFile1 = "LorlelinApplet.jar";
  /*----------------------------------------------------------------------------------------*/
  /** Main jar file used on Macintosh */
  public static final String jarFile1Beta = "LorlelinAppletBeta.jar";
  

  
  /*----------------------------------------------------------------------------------------*/
  /** Second jar file checked for an existing download */
  
  public static final String jarFile2 = "cryptix-jce-provider.jar";

  /*----------------------------------------------------------------------------------------*/
  /** Downloads a file */
  private File downloadFile(String filename)
  {
    // Returns the written file, or null on any failure. The three retries are made by
    // downloadCurrentVersion.
    try
    {
      // Create the directory if need be
      File destDir = new File(getLocalStorageDir());
      if(!destDir.exists())
      {
        System.out.println("Making directory: " + destDir.getAbsolutePath());
        boolean success = destDir.mkdirs();
        System.out.println("Made   directory: " + success);
      }
      else
      {
        System.out.println("Already Existing directory: " + destDir.getAbsolutePath());
      }
      
      // getLocalStorageDir already ends with a separator, so this path holds a doubled separator,
      // which the file system resolves to the same file.
      File file = new File(getLocalStorageDir() + File.separatorChar + filename);

      // Start the download
      String urlStr = getRootDownloadStr() + "/" + filename;
      byte [] data = getContents(urlStr);
      // An empty or failed download throws before the output file is opened, so a failed attempt
      // does not truncate an existing local copy.
      if(data == null || data.length == 0) throw new Exception("Download null or empty" + filename);
      FileOutputStream fos = new FileOutputStream(file);
      fos.write(data);
      fos.close();
      return file;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /*----------------------------------------------------------------------------------------*/
  /** Checks that all jar files exist locally */
  boolean verifyDownloadFile()
  {
	  // Checks only that each file exists. Sizes and the stored version are checked in
	  // doBothDownloadedJarsExist and downloadAndInvokeLaunch.
	  File destDir = new File(getLocalStorageDir());
	  if(!destDir.exists())
	  {
		  return false;
	  }
	  
	  for (int i=0; i<jarFiles.length; i++)
	  {
		    String jarFile = jarFiles[ i ];
			File file = new File(getLocalStorageDir() + File.separatorChar + jarFile);
			boolean exists = (file.exists());
			if (!exists)
			{
			
				return false;
			}
	  }
	  
	  return true;
	  
	  

  }
  
  /** Downloads the current version */
  boolean downloadCurrentVersion()
  {
	// Each file gets up to three attempts. If the loop ends with j equal to maxRetryCount, all
	// three failed, and the remaining files are not attempted.
	for (int i=0; i<jarFiles.length; i++)
    {
	    int maxRetryCount = 3;
		String jarFile = jarFiles[ i ];
		int j;
		for(j=0; j<maxRetryCount; j++)
		{
			if(downloadFile(jarFile) != null) break;
		}
		if(j == maxRetryCount) return false;
    }
    
    // Starts the time-based second half of the progress bar only after every file has been
    // written.
    markDownloadFinished();
    return true;
  }

  /*----------------------------------------------------------------------------------------*/
  /** Replaces spaces with %20 */
  private static String convert(String x)
  {
    // Replaces one space per pass until none remain. For example, "file:C:/Program Files/x.jar"
    // becomes "file:C:/Program%20Files/x.jar", so the string can be parsed as a URL.
    while(true)
    {
      int index = x.indexOf(' ');
      if(index == -1) return x;
      x = x.substring(0, index) + "%20" + x.substring(index+1, x.length());
    }
  }

  /*----------------------------------------------------------------------------------------*/
  /** The cached class loader over the local jar files */
  ClassLoader currentClassLoader = null;
  
  /*----------------------------------------------------------------------------------------*/
  /** Returns a class loader over the locally stored jar files */
  ClassLoader getClassLoader() throws Exception
  {
    // Built once and cached. The same loader then serves getStartClass and every later reflective
    // call.
    if(currentClassLoader != null) return currentClassLoader;

    // Get the URL Base
    String baseURL = "file:" + getLocalStorageDir();

    // get rid of backslashes
    while(true)
    {
      // Turns Windows separators into '/'. For example, "file:C:\Users\a\PririTiaApplet\" becomes
      // "file:C:/Users/a/PririTiaApplet/".
      int i = baseURL.indexOf('\\');
      if(i == -1) break;
      baseURL = baseURL.substring(0,i) + '/' + baseURL.substring(i+1,baseURL.length());
    }

    // get URL Classloader
    URL [] urls = new URL[jarFiles.length];
    String urlStr = null;
    for(int i=0; i<jarFiles.length; i++)
    {
    	// Each entry of jarFiles, in order, becomes a class-path URL. After the loop, urlStr holds
    	// the last entry's URL, which the access test below uses.
    	urlStr = baseURL + jarFiles[i];
    	urlStr = convert(urlStr);
    	urls[i] = new URL(urlStr);
    }

    System.out.println("URL: " + urlStr);
    // A null parent means classes resolve only from the bootstrap loader and these jars, never
    // from the loader that loaded AppletLoader.
    currentClassLoader = new URLClassLoader(urls, null);
    {
      // Read one byte of the last file to test access
      URL url = new URL(urlStr);
      // Reading one byte of the last file makes a missing or unreadable file throw here, before
      // any class is loaded.
      InputStream stream = url.openStream();
      int x = stream.read();
      stream.close();
      System.out.println("Got: " + x);
    }
    return currentClassLoader;
  }
  
  /*----------------------------------------------------------------------------------------*/
  /** Returns the main start class */
  Class startClass = null;
  /**
   * Unused by the shown methods; the bar is driven through progressBar.
   */
  BasicProgressBarUI progressBarUI;
  Class getStartClass() throws Exception
  {
    // Cached after the first load, so stop and destroy reuse the class that launch was invoked on.
    if(startClass != null) return startClass;
    ClassLoader classLoader = getClassLoader();
    // Installs the download loader as the current thread's context loader, for code that looks up
    // classes or resources through that loader.
    Thread.currentThread().setContextClassLoader(classLoader);
    // Loads by name from the downloaded jars; the name matches the class AppletDebug calls
    // directly.
    startClass = classLoader.loadClass("lorlelin.webTop.client.apps.applet.PririTiaApplet");
    return startClass;
  }

  /*----------------------------------------------------------------------------------------*/
  /** Returns the main method */
  Method getMainMethod() throws Exception
  {
	 // The descriptor "[Ljava.lang.String;" names the String[] class, so this finds
	 // main(String[]).
	 Class cls = Class.forName("[Ljava.lang.String;");
     Class [] parameters = new Class[] { cls };
     Method mainMethod = getStartClass().getMethod("main", parameters);
    return mainMethod;
  }
  
  /*----------------------------------------------------------------------------------------*/
  /** Invoke the main method */
  void invokeMain(String [] args) throws Exception
  {
    // The String array is wrapped as a single element so that reflection passes it as one
    // argument, not as varargs.
    Object [] args2 = new Object[] { args };
    Method m = getMainMethod();
    m.setAccessible(true);
    m.invoke(null, args2);
  }
  

  /*----------------------------------------------------------------------------------------*/
  /** Returns the launch method */
  Method getLaunchMethod() throws Exception
  {
    Class cls0 = Class.forName("java.lang.String");
    Class cls1 = Class.forName("java.applet.Applet");
    Class [] parameters = new Class[] { cls0, cls1 };
    // Matches the static launch(String, Applet) signature that AppletDebug calls directly.
    return getStartClass().getMethod("launch", parameters);
  }

  /** Returns the destroy method */
  Method getDestroyMethod() throws Exception
  {
    return getStartClass().getMethod("destroy", null);
  }

  /** Returns the stop method */
  Method getStopMethod() throws Exception
  {
    return getStartClass().getMethod("stop", null);
  }

  /*----------------------------------------------------------------------------------------*/
  /** Invoke the launch */
  void invokeLaunch(String storageDir, Applet applet) throws Exception
  {
    // Passes the local storage directory and this applet. The null receiver below requires launch
    // to be static.
    Object [] args2 = new Object[] { storageDir, applet };
    Method m = getLaunchMethod();
    m.setAccessible(true);
    m.invoke(null, args2);
  }

  /** Invoke the stop */
  void invokeStop() throws Exception
  {
    // If the start class has not been loaded yet, getStartClass builds the class loader first. Any
    // failure propagates to stop, which prints it.
    Method m = getStopMethod();
    m.setAccessible(true);
    m.invoke(null, null);
  }

  /** Invoke the destroy */
  void invokeDestroy() throws Exception
  {
    Method m = getDestroyMethod();
    m.setAccessible(true);
    m.invoke(null, null);
  }




  /*----------------------------------------------------------------------------------------*/
  /** Checks that the two main jar files exist with a plausible size */
  boolean doBothDownloadedJarsExist()
  {
    // Both files must be over 10000 bytes, so empty or truncated leftovers count as missing.
    File file1 = new File(getLocalStorageDir() + File.separatorChar + jarFiles[0]);
    File file2 = new File(getLocalStorageDir() + File.separatorChar + jarFile2);
    boolean file1Exists = file1.exists() && file1.length() > 10000;
    boolean file2Exists = file2.exists() && file2.length() > 10000;
    return file1Exists && file2Exists;
  }
  

  
  /*----------------------------------------------------------------------------------------*/

  /**
   * Runs the launch method, forcing downloads if need be.
   * @return true if the downloads were succssful and the application ran.
   */
  boolean downloadAndInvokeLaunch()
  {
    // Returns true only when launch was invoked without throwing. A reflective or download failure
    // returns false, which makes init2 show its error panel.
    String name = this.getClass().getName();
    System.out.println("Name: " + name);
    try
    {
      // Was the last Downloaded Version the same as the current version?
      int lastVersion = getLastDownloadedVersion(-1);

      // Do they both exist?
      if((lastVersion != -1) && (!doBothDownloadedJarsExist())) lastVersion = -1;


      int onlineVersion = ONLINE_VERSION;

      boolean success = false;
      
      boolean verifyDownloadFile = verifyDownloadFile();
      // compareVersion is true when the stored version differs from ONLINE_VERSION. For example, a
      // stored 66 against 67 means a new download.
      boolean compareVersion = lastVersion != onlineVersion;
      
      // Downloading is skipped only when the version matches and every file in jarFiles is
      // present. Either failing check downloads all files again.
      if(!compareVersion && verifyDownloadFile) // final check to see if already current
      {
        markDownloadFinished();
        success = true;
      }
      else
      {      
        success = downloadCurrentVersion();
        // Remember this current version
        if((compareVersion) && (success)) recordLastDownloadedVersion(onlineVersion);
      }
      
      if(!success) return false;

      {
    	invokeLaunch(getLocalStorageDir(), this);
        return true;
      }
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }


  /**
   * Range 0 to 100. Both progress phases write percentages into it through setProgress.
   */
  private JProgressBar progressBar = new JProgressBar(0,100);

  // Shows an image
  private void showLoadingImage()
  {
    try
    {		
      // allianceID equal to "AWDNAS", ignoring case, selects the alternative GIF. The image is
      // looked up as a classpath resource of this class.
      String allianceStr = getParameter("allianceID");
      boolean isAWDNAS = allianceStr.equalsIgnoreCase("AWDNAS");
      
      String imageStr = isAWDNAS ? "/LoadingAWDNAS.gif" : "/Loading.gif";
      
      // Get the URL
      URL url = getClass().getResource(imageStr);

      // Put the panel where the image can be in 
      JPanel panel = new JPanel(new BorderLayout());
      panel.removeAll();

      // Debug
      System.out.println("------------- Image URL: " + url + "---------------");

      // Create the icon with the image
      ImageIcon imageIcon = new ImageIcon( url );
      JLabel label = new JLabel(imageIcon);

      // Resets the bar before it is shown. The catch below means any failure here leaves the
      // applet without the panel, while the download still proceeds.
      setProgress(0);
      // Sets a border
      panel.setBorder(BorderFactory.createLineBorder(Color.blue, 2));

      // Add the Progress Bar to the Panel
      panel.add(label,"Center");
      panel.add(progressBar, "South");
      panel.setOpaque(true);
      panel.setBackground(Color.white);
      this.setBackground(Color.white);

      // Place the panel in the applet
      this.setLayout(new GridLayout(1,1));
      this.add(panel);
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
//calculate download progress 
  int downloadPercent = 50; // how much does download occupy of overall progress
  /**
   * Milliseconds assumed for the connection phase, which fills the second half of the bar.
   */
  int connectionTimeEstimate = 35000;
  /**
   * Byte total that counts as the full download half of the bar: 10 MiB, or 10485760 bytes.
   */
  int finishDownloadSize = 10 * 1024 * 1024;
  int totalDownload = 0;
  long finishDownloadTime;
  AppletLoader myAppletLoader;    
  
      private void updateDownloadProgress(int downloadBytes) {
          // Accumulates across all files. For example, 5 MiB downloaded in total gives
          // 50*5242880/10485760 = 25 percent.
          totalDownload += downloadBytes;
          setProgress(downloadPercent*totalDownload/finishDownloadSize);
      }
      private void markDownloadFinished() {
          // The timestamp is set before the thread starts, so updateConnectionProgress always
          // measures from the end of the download.
          finishDownloadTime = System.currentTimeMillis();
          Thread t = new Thread () {
              public void run() {
                  int updatesPerSecond = 4;
                  int totalSeconds = 15;
                  // Sixty updates, one every 250 ms, so the thread runs for about 15 seconds and
                  // then ends. An interrupt stops it early.
                  int updateCount = updatesPerSecond * totalSeconds;
                  for (int i=0; i<updateCount; i++) {
                      try {
                          Thread.sleep(1000/updatesPerSecond);
                      } catch(Exception e) {
                          return;
                      }
                      updateConnectionProgress();
                  }
              }

          };
          t.start();
      }

      private void updateConnectionProgress() {
          int timePassed = (int)(System.currentTimeMillis() - finishDownloadTime);
          int connectMaxPercent = 100 - downloadPercent;
          // For example, after 17500 ms, 50*17500/35000 = 25 and the total is 75. Within the 15
          // seconds the thread runs, the bar reaches about 50 + 50*15000/35000 = 71.
          int connectPercent = connectMaxPercent * timePassed / connectionTimeEstimate;
          int totalPercent = downloadPercent + connectPercent;
          // Caps the value at 100 once timePassed exceeds connectionTimeEstimate.
          if (totalPercent > 100)
              totalPercent = 100;
          setProgress(totalPercent);
      }

  /*----------------------------------------------------------------------------------------*/
  public void setProgress(int percentDone)
  {
    progressBar.setValue( percentDone);
  }

/*----------------------------------------------------------------------------------------*/
 // notify javascript appplet is ready  
 private void notifyJavaScriptAppletReady() {
         // Holds this applet for the anonymous thread, which passes it to JSObject.getWindow.
         myAppletLoader = this;
         // Calls the page's appletReady() through LiveConnect on its own thread, so init does not
         // wait on the browser. Failures are only printed.
         Thread t = new Thread () {
             public void run() {
                 try {
                     JSObject win = JSObject.getWindow(myAppletLoader);
                     String script = "appletReady();";
                     win.eval(script);
                 } catch(Exception e) {
                     e.printStackTrace();
                 }
            }
         };
         t.start();
         
     }
  /*----------------------------------------------------------------------------------------*/
  /** Initialization routine; may over-rride */
  public void init()
  {
    // Initialize the Environment Type
    String osName = System.getProperty("os.name").toUpperCase();
    // The checks run in order and later matches override earlier ones: "WINDOWS 98" becomes
    // WINDOWS_OLD, and any name containing "MAC" becomes Macintosh. A name matching none leaves 0.
    if(osName.indexOf("WIN") != -1)     environmentType = ENVIRONMENT_TYPE_WINDOWS;
    if(osName.indexOf("9") != -1 || osName.indexOf(" ME") != -1)     environmentType = ENVIRONMENT_TYPE_WINDOWS_OLD;
    if(osName.indexOf("MAC") != -1)     environmentType = ENVIRONMENT_TYPE_MACINTOSH;
    System.out.println("OS.NAME = " + osName);
    System.out.println("Env Type: " + environmentType);
    
    String allOSStr = this.getParameter("allOS");
    // Any non-empty allOS parameter lets unsupported OS types through to the download path.
    boolean isAllOS = (allOSStr != null && allOSStr.length() > 0);
    System.out.println("allOSStr: '" + allOSStr + "'");

    // If Macintosh, use the beta application
    boolean isBeta = environmentType == ENVIRONMENT_TYPE_MACINTOSH;
    if(isBeta)
    {
    	jarFile1 = jarFile1Beta;
    }

    // if not win or mac, then not supported
    if(
        (environmentType != ENVIRONMENT_TYPE_WINDOWS) &&
        (environmentType != ENVIRONMENT_TYPE_MACINTOSH) &&
        !isAllOS
      )
    {
      System.out.println("Error: Unacceptable OS");
      removeAll();
      JEditorPane errorComp = new JEditorPane("text/html", "<html><br><br><br>Sorry. PririTia currently only supports Windows or Mac.</html>");
      errorComp.setEditable(false);
      setLayout(new GridLayout(1,1));
      add(errorComp);
      validate();
      return;
    }

    // Create The Loading Image
    showLoadingImage();
    
    // Signals the page before the download starts, in parallel with the worker thread.
    notifyJavaScriptAppletReady();
    // Start the thread
    Thread thread = new Thread(this);
    // Downloading and launching run on this thread so init returns promptly.
    thread.start();
  }
  
  public void run()
  {
    init2();
  }
  private void init2()
  {
    System.out.println("PririTia Applet Release 2.2");
    AppletLoader appletLoader = this;
    boolean canWriteFile = true;

    // Test for Permissions. If the SecurityManager can be removed, then we have permissions
    try
    {
      // The hash code is printed only as an identifier; -1 means no manager was installed.
      SecurityManager securityManager = System.getSecurityManager();
      long hashCode = -1;
      if(securityManager != null) hashCode = securityManager.hashCode();
      System.out.println("SecurityManager: " + hashCode + " canWriteFile: " + canWriteFile);
      // If there is a SecurityManager installed, then set it to null
      System.setSecurityManager(null);
      securityManager = System.getSecurityManager();
      System.out.println("SecurityManager now null? " + (securityManager == null));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      canWriteFile = false;
    }
    // Stores this applet in the static field before any download or launch happens.
    this.singleton = appletLoader;

    // Download and Invoke Launch
    boolean isOK = canWriteFile;
    // isOK is false when permission was missing, when a download failed or when the launch threw.
    // Each case replaces the applet contents with the message below.
    if(canWriteFile) isOK = downloadAndInvokeLaunch();

    // Show an error if there was a problem!
    if(!isOK)
    {
      JLabel errorComponent = new JLabel("<html>" +
          "<h1>PririTia Loading Error</h1><br>" +
          "<ul><li>PririTia must be given permission in order to access the internet.<br></li>" +
          "<li>To use PririTia, you must close all web browser windows and try again</li>" +
          "<li>When you try again, please select 'Yes' in the window that is displayed.</li>" +
          "</ul></html>");
      // Sets the font
      errorComponent.setFont( new Font("Arial", 0, 12) );

      // Add the error comp to the applet
      removeAll();
      add(errorComponent);
      validate();
    }

  }

  /** Over-rideable Destroy Method */
  public void destroy()
  {
    try
    {
    	System.out.println("AppletLoader: destroy");
    	// Forwards to the loaded class's static destroy. Exceptions, including failure to load the
    	// class, are printed and not rethrown.
    	invokeDestroy();
    }
    catch(Exception e)
    {
    	e.printStackTrace();
    }
  }

  /** Over-rideable Stop Method */
  public void stop()
  {
    try
    {
  	System.out.println("AppletLoader: stop");
  	// Forwards to the loaded class's static stop, with the same exception handling as destroy.
  	invokeStop();
    }
    catch(Exception e)
    {
  	e.printStackTrace();
    }
  }
  
  /**
   * Set by init2 on the loader thread. It stays null until that thread runs.
   */
  public static AppletLoader singleton;



}
