/*
 * Bootstraps a downloadable client from inside a browser applet. init picks a platform type, shows
 * a loading image with a progress bar, tells the page's JavaScript the applet is ready, and starts
 * a thread that runs init2. init2 tries to clear the security manager, then
 * downloadAndInvokeLaunch compares the recorded version with ONLINE_VERSION. On a mismatch it
 * downloads two jars into a per-platform storage directory and records the new version. It then
 * loads a start class from those jars through an isolated URLClassLoader and calls its static
 * launch, stop and destroy methods by reflection.
 */
package lorlelin.webTop.client.apps.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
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

import netscape.javascript.JSObject;

public class AppletLoader_old extends java.applet.Applet implements Runnable {
	public final static int ONLINE_VERSION = 83;


	public final static int ENVIRONMENT_TYPE_WINDOWS = 1;
	public final static int ENVIRONMENT_TYPE_WINDOWS_OLD = 3;
	public final static int ENVIRONMENT_TYPE_MACINTOSH = 2;
	/**
	 * Stays 0 when the OS name matches none of the checks in init, and the switches below then
	 * take their default (Windows) branches.
	 */
	private int environmentType;

	/**
	 * Assigned in init2 before the downloaded code is launched.
	 */
	public static AppletLoader_old singleton;


	/**
	 * Runs "cmd /c set <name>" and keeps the text after the first '=' of its first output line. If
	 * that fails (no output makes readLine return null, which throws here), it falls back to the
	 * APPDATA environment variable, whatever name was asked for.
	 */
	String getSystemProperty(final String property_name) {
	    String result = null;
	    try {
		    Process p = Runtime.getRuntime().exec("cmd /c set " + property_name);

		    BufferedReader br =
		    new BufferedReader(new InputStreamReader(
		            p.getInputStream()));

		    result = br.readLine();
		    result = result.substring(result.indexOf('=') +1);
	    }
	    catch (final Exception e) {
	        System.out.println("Error in obtaining property: " + e);
	    }

	    if (result == null) {
		    try {
		    	result = System.getenv("APPDATA");
		    }
		    catch (final Throwable e) {
		        System.out.println("Error in obtaining property: " + e);
		    }
	    }
	    return result;
	}

	/**
	 * Any type other than the two named ones, including 0, takes the default branch and uses the
	 * APPDATA lookup.
	 */
	String getProgramFilesDir() {
		String result = null;
		switch (environmentType) {
		case ENVIRONMENT_TYPE_MACINTOSH:
			result = "Applications"; // For mac os x
		break;
		case ENVIRONMENT_TYPE_WINDOWS_OLD:
			result = "C:\\Program Files";
			break;
		default:
			result = getSystemProperty("APPDATA");
			if (result == null) {
				System.out.println("Error: could not obtain programFiles directory on windows, so default directory is assumed.");
				result = "C:\\Program Files";
			}
		}
		return result;
	}

	/**
	 * The returned path always ends with a separator, so callers can append a file name directly.
	 */
	String getLocalStorageDir() {
		switch(environmentType) {
		case ENVIRONMENT_TYPE_MACINTOSH:
		    System.out.println("Storage Directory for Macintosh");
			return getProgramFilesDir() + File.separatorChar + "Priritia.app/Contents/Resources" + File.separatorChar;	    
		default:
		    System.out.println("Storage Directory for Windows");
		    return getProgramFilesDir() + File.separatorChar + "PririTiaApplet" + File.separatorChar;
		}
	}

	String getPropertyFile() {
	    return getLocalStorageDir() + "Properties.txt";
	}

	String getRootDownloadStr() {
	    java.net.URL url = null;
	    try {
	        url = getCodeBase();
	    }
	    catch (Exception e) {
	    }
	    String str = url!=null?url.toString():null;
	    str = str.substring(0, str.indexOf('/',8)+1);
	    str = str + "downloads/old";

        System.out.println("Download URL: " + str);

	    return str;
	}

    /**
     * Key under which the last downloaded version number is stored in the properties file.
     */
    String versionStr= "versionID";
	/**
	 * Returns false on any exception. The storage directory must already exist, which downloadFile
	 * ensures before this is called.
	 */
	boolean recordLastDownloadedVersion(int versionID) {
	     try {
	          java.io.File f = new java.io.File( getPropertyFile());

	          // A missing file is first created with one empty line, so the read below always has
	          // a file to parse.
	          if (!f.exists()) {
	            java.io.FileOutputStream writer = new java.io.FileOutputStream(f);
	            java.io.PrintStream ps = new java.io.PrintStream(writer,
				  true // autoFlush
		  		  );
	            ps.println();
	            ps.close();
	            writer.close();
	          }

	          java.io.FileInputStream reader = new java.io.FileInputStream(f);
	          PropertyFile properties = new PropertyFile( reader );
	          reader.close();

	          properties.setIntValue(versionStr, versionID);

	          java.io.FileOutputStream writer = new java.io.FileOutputStream(f);	
	          properties.write(writer);
	          writer.close();

	          return true;
	     }
	     catch (Exception e) {
	     }
	     return false;	
	}

	/**
	 * Returns defaultValue when the file is missing or cannot be read or parsed;
	 * downloadAndInvokeLaunch passes -1 to mean "nothing recorded".
	 */
	int getLastDownloadedVersion(int defaultValue) {
	     try {
	          java.io.File f = new java.io.File( getPropertyFile());

	          java.io.FileInputStream reader = new java.io.FileInputStream(f);
	          PropertyFile properties = new PropertyFile( reader );
	          reader.close();

	          int versionID = properties.getIntValue(versionStr, defaultValue);

	          return versionID;
	     }
	     catch (Exception e) {
	     }
	     return defaultValue;	
	}

	/**
	 * Returns the whole body as a byte array, or null on a non-200 status, a missing or zero
	 * Content-Length, or any exception.
	 */
	public byte[] getContents(String url) {
		int size = 0;
		int curIndex = 0;
		int wordSize = 1; // For byte
		byte b[] = null;
	    try {
	    	System.out.println("Getting: " + url);
	        URL urlobj = new URL(url);
	        URLConnection con = urlobj.openConnection();
	        con.setUseCaches(false);
	        con.setDoOutput(false);
	        con.setDoInput(true);
	        con.setRequestProperty("Accept-Language", "en-us,ja;q=0.5");
	        // The status line is header field 0; any response whose status line lacks " 200" is
	        // rejected.
	        if (con.getHeaderField(0).indexOf(" 200") == -1) {
	        	return null;
	        }
	        size = con.getContentLength();

	        System.out.println("Download: Size found: size = " + size);

	        InputStream is = con.getInputStream();

	        // Content-Length must be known because the buffer is sized from it in one allocation.
	        if (size <= 0) {
	        	System.out.println("Download: Error: No size returned");
	        	return null;
 	        }
	        
	        b = new byte[size*wordSize];
	        int maxBlockSize = 256*1024;
	        // Reads at most 256 KiB per call, and read may return fewer bytes. Each chunk also
	        // advances the progress bar through updateDownloadProgress.
	        while (curIndex < size) {
	        	int len = size-curIndex;
	        	if (len > maxBlockSize) {
	        		len = maxBlockSize;
	        	}
	        	int nread = is.read(b, curIndex, len);
	        	if (nread < 0) {
	        		throw new java.io.EOFException("Stream ended at index " + curIndex);
	        	}
	        	curIndex += nread;
	        	updateDownloadProgress(nread);

	        	System.out.println("Download: Progress: Index= " + curIndex);
	        }
	        System.out.println("Download: Done: url = " + url);
	    } catch (Exception e) {
	    	System.out.println("Download: Error: exception = " + e.toString());
	    	e.printStackTrace();
	    	b = null;
	    }
	    return b;
	}

    /**
     * Not final: init replaces it with the beta jar name on Macintosh, and every later use sees
     * the new name.
     */
    public static String jarFile1 = "LorlelinApplet.jar";

    public final static String jarFile1Beta = "LorlelinAppletBeta.jar";

    public final static String jarFile2 = "cryptix-jce-provider.jar";

	/**
	 * Creates the storage directory if needed, fetches <root>/downloads/old/<name> and writes it
	 * under the same name. Returns null on any failure so the caller can retry.
	 */
	private File downloadFile(String str) {
	    try {
	        File f = new File(getLocalStorageDir());
	        if (!f.exists()) {
	        	System.out.println("Making directory: " + f.getAbsolutePath());
	        	boolean b = f.mkdirs();
	        	System.out.println("Made   directory: " + b);
	        }
	        else {
	        	System.out.println("Already Existing directory: " + f.getAbsolutePath());
	        }
	        
	        
		    String filename = str;
		    String urlStr = getRootDownloadStr() + "/" + filename;

		    byte[] b = getContents(urlStr);
		    if (b==null || b.length==0)
		    	throw new Exception("Download null or empty" + filename);

	        f = new File(getLocalStorageDir() + File.separatorChar + filename);

	        FileOutputStream fos = new FileOutputStream(f);
	        fos.write(b);
	        fos.close();
	        return f;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}

	/**
	 * Each jar gets up to three attempts. If the loop ends with i equal to maxRetryCount, every
	 * attempt failed. The first jar must succeed before the second is tried.
	 */
	boolean downloadCurrentVersion() {
		File f;
		int i;
		int maxRetryCount = 3;
		for (i=0; i<maxRetryCount; i++) {
			f = downloadFile(jarFile1);
			if (f != null)
				break;
		}
		if (i==maxRetryCount)
			return false;

		for (i=0; i<maxRetryCount; i++) {
			f = downloadFile(jarFile2);
			if (f != null)
				break;
		}
		if (i==maxRetryCount)
			return false;

	    		
		// Starts the timed second half of the progress bar only after both jars are on disk.
		markDownloadFinished();

		return true;
	}

	/**
	 * Replaces every space with "%20" so a local path can be used in a URL; for example
	 * "C:/Program Files/x.jar" becomes "C:/Program%20Files/x.jar".
	 */
	private static String convert(String x) {
	    for(;;) {
	        int index=x.indexOf(' ');
	        if (index==-1)
	            break;
	        x=x.substring(0, index)+"%20"+x.substring(index+1, x.length());
	    }
	    return x;
	}
		     
	/**
	 * Built once and reused, so every reflective lookup resolves against the same loaded classes.
	 */
	ClassLoader currentClassLoader = null;
	ClassLoader getClassLoader() throws Exception {
		if (currentClassLoader != null) {  // Cache!!
			return currentClassLoader;
		}
	    String str = "file:" + getLocalStorageDir();
	    // Turns Windows backslashes into forward slashes so the "file:" string parses as a URL.
	    for (;;) {
	    	int i = str.indexOf('\\');
	    	if (i==-1) {
	    		break;
	    	}
		    str = str.substring(0, i) + '/' + str.substring(i+1, str.length());
	    }

		String name = str + jarFile1;
		String name2 = str + jarFile2;

		name = convert(name);
		name2 = convert(name2);
		URL[] urls = { new URL(name), new URL(name2) };
		System.out.println("URL: " + name);

		// A null parent means classes come only from the bootstrap loader and the two jars, not
		// from the loader that loaded this applet.
		currentClassLoader = new URLClassLoader(urls, null);

		// Opens the first jar and reads one byte, so an unreadable or missing jar throws here
		// rather than later during class loading.
		URL url = new URL(name);
		InputStream is = url.openStream();
		int x = is.read();
		is.close();
		System.out.println("Got: " + x);

		return currentClassLoader;
	}

	Class startClass = null;
	Class getStartClass() throws Exception {
		if (startClass != null) {	
			return startClass;
		}
        ClassLoader loader = getClassLoader();
        
        // The downloaded code then sees the jar loader as the thread's context class loader.
        Thread.currentThread().setContextClassLoader(loader);
        
		startClass = loader.loadClass("lorlelin.webTop.client.apps.applet.PririTiaApplet");
		return startClass;
	}


	Method getMainMethod() throws Exception {
		// "[Ljava.lang.String;" is the class name of String[], the parameter type of a standard
		// main method.
		Class c0 = Class.forName("[Ljava.lang.String;");
		Class parameters[] = { c0 };
		return getStartClass().getMethod("main", parameters);
	}

	void invokeMain(String args[]) throws Exception {
		Object[] actalParameters = { args };
		Method m = getMainMethod();
		m.setAccessible(true);
		// A null receiver works only because the target methods are static.
		m.invoke(null, actalParameters);
	}

	Method getLaunchMethod() throws Exception {
		Class c0 = Class.forName("java.lang.String");
		Class c1 = Class.forName("java.applet.Applet");
		Class parameters[] = { c0, c1 };
		return getStartClass().getMethod("launch", parameters);
	}
	Method getDestroyMethod() throws Exception {
		// A null parameter array selects the no-argument overload.
		return getStartClass().getMethod("destroy", null);
	}

	Method getStopMethod() throws Exception {
		return getStartClass().getMethod("stop", null);
	}

	void invokeLaunch(String str, Applet applet) throws Exception {
		Object[] actalParameters = { str, applet };
		Method m = getLaunchMethod();
		m.setAccessible(true);
		m.invoke(null, actalParameters);
	}
	void invokeStop() throws Exception {
		Method m = getStopMethod();
		m.setAccessible(true);
		m.invoke(null, null);
	}
	void invokeDestroy() throws Exception {
		Method m = getDestroyMethod();
		m.setAccessible(true);
		m.invoke(null, null);
	}

	/**
	 * Files of 10000 bytes or less are treated as absent, so a truncated or error-page download
	 * forces a fresh download.
	 */
	boolean doBothDownloadedJarsExist() {
		File f = new File(getLocalStorageDir() + File.separatorChar + jarFile1);
		File f2 = new File(getLocalStorageDir() + File.separatorChar + jarFile2);
		boolean exists = f.exists() && f.length()>10000;
		boolean exists2 = f2.exists() && f2.length()>10000;
		return exists && exists2;
	}

	/**
	 * Returns false if the download fails or any step throws; init2 then shows the error label.
	 */
	boolean downloadAndInvokeLaunch() {
		String appletPackageName = getClass().getName();
		System.out.println("Name: " + appletPackageName);
		try {
			int lastVersion = getLastDownloadedVersion(-1);
			int currentVersion = ONLINE_VERSION;
			// A recorded version whose jars are gone or too small is ignored by resetting it to
			// -1, which never equals ONLINE_VERSION and so forces a download.
			if (lastVersion != -1 && !doBothDownloadedJarsExist()) {
				lastVersion = -1;
			}
			boolean success = false;

			if (lastVersion != currentVersion) {
				success = downloadCurrentVersion();
				
				if (success) {
					// The version is recorded only after both jars arrived. A failed download
					// leaves the old record, and the next start retries.
					recordLastDownloadedVersion(currentVersion);
				}
			}
			else {
				// With nothing to download, the progress bar moves straight to its connection
				// phase.
				markDownloadFinished();	
				success = true;
			}
			if (!success) {
				return false;
			}

		    // The start class's launch receives the storage directory and this applet.
		    invokeLaunch(getLocalStorageDir(), this);

	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	    return true;
	}

	private JProgressBar progressBar = new JProgressBar(0, 100);

	private void showLoadingImage() {
        try
        {
        	final String allianceId = getParameter("allianceID");
    		final boolean isAWDNAS = "AWDNAS".equalsIgnoreCase(allianceId);
        	
	        // One particular allianceID value selects an alternative image; every other value,
	        // including null, gets the default one.
	        final String imageStr = isAWDNAS ? "/LoadingAWDNAS.gif" : "/Loading.gif";
            URL url = getClass().getResource(imageStr);
            JPanel p = new JPanel(new BorderLayout());
            p.removeAll();
            ImageIcon ii = new ImageIcon(url);
            JLabel l = new JLabel(ii);
            setProgress(0);
            p.setBorder(BorderFactory.createLineBorder(Color.blue, 2));
            p.add(l, BorderLayout.CENTER);
            p.add(progressBar, BorderLayout.SOUTH);
            p.setOpaque(true);
            p.setBackground(Color.white);
            setBackground( Color.white);
            setLayout(new GridLayout(1,1));
            add(p);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * The bar has two phases: downloading fills 0 to downloadPercent, and the timed connection
	 * phase fills the rest up to 100.
	 */
	int downloadPercent = 50;
	int connectionTimeEstimate = 12000;
	int finishDownloadSize = 3000000;
	int totalDownload = 0;
	long finishDownloadTime;

	AppletLoader_old myAppletLoader;
	/**
	 * Progress is the bytes downloaded so far scaled against finishDownloadSize; for example
	 * 1,500,000 bytes gives 50*1500000/3000000 = 25 percent.
	 */
	private void updateDownloadProgress(int nread) {
		totalDownload += nread;

		setProgress(downloadPercent*totalDownload/finishDownloadSize);
	}

	/**
	 * Starts a thread that updates the bar 4 times a second for 15 seconds, 60 updates in all, and
	 * stops early if interrupted.
	 */
	private void markDownloadFinished() {
		finishDownloadTime = System.currentTimeMillis();

		Thread t = new Thread() {
		public void run() { 
			int updatesPerSecond = 4;
			int totalSeconds = 15;
			int max = updatesPerSecond*totalSeconds;
			int i=0;
			for  (i=0; i<max; ++i) {
				try {
					Thread.sleep(1000 / updatesPerSecond);
				} catch (Exception e) {
					break;
				}
				updateConnectionProgress();		
			}
		} };
		t.start();
	}

	  /**
	   * Adds the elapsed share of connectionTimeEstimate to downloadPercent; after 6000 ms this is
	   * 50 + 50*6000/12000 = 75, and from 12000 ms on it is capped at 100.
	   */
	  private void updateConnectionProgress() {
		int timePassed = (int)(System.currentTimeMillis()-finishDownloadTime);
		int connectMaxPercent = 100 - downloadPercent;
		int connectPercent = connectMaxPercent*timePassed / connectionTimeEstimate;
		int totalPercent = downloadPercent + connectPercent;
		if (totalPercent > 100) {
			totalPercent = 100;
		}
		setProgress(totalPercent);
	}

    public void setProgress(int percentDone) {
        progressBar.setValue(percentDone);
    }


    private void notifyJavaScriptAppletReady() {

    	// The anonymous thread below reads this field to get the applet reference.
    	myAppletLoader = this;	

		// The page's appletReady() function is called on a separate thread so init does not wait
		// for the browser.
		Thread t = new Thread() {
		public void run() { 
	        try {
	        	JSObject.getWindow(myAppletLoader).eval("appletReady();");
	        }
	        catch (Exception e) {
		        e.printStackTrace();
	        }
		} };

		t.start();
    }

	public void init() {
		// The order of the checks matters: "WIN" sets the Windows type, a "9" or " ME" then
		// overrides it, and "MAC" overrides both.
		String osType = System.getProperty("os.name").toUpperCase();
		if (osType.indexOf("WIN") != -1) {
			environmentType = ENVIRONMENT_TYPE_WINDOWS;
		}
		if (osType.indexOf("9") != -1 || osType.indexOf(" ME") != -1) { // Windows 9x and ME
			environmentType = ENVIRONMENT_TYPE_WINDOWS_OLD;
		}
		if (osType.indexOf("MAC") != -1) {
			environmentType = ENVIRONMENT_TYPE_MACINTOSH;
		}

		System.out.println("OS.NAME = " + osType);
		System.out.println("Env Type: " + environmentType);

	    String allOSStr = getParameter("allOS");
	    // Any non-empty allOS parameter lets the applet continue on a platform not otherwise
	    // accepted, including old Windows.
	    boolean allOS = allOSStr != null && allOSStr.length()>0;
	    System.out.println("allOSStr: '" + allOSStr + "'");

		boolean beta = environmentType==ENVIRONMENT_TYPE_MACINTOSH;
		if (beta) {
			jarFile1 = jarFile1Beta;
		}


		// On an unaccepted platform only a message is shown, and no loading thread is started.
		if (!(environmentType == ENVIRONMENT_TYPE_WINDOWS || environmentType == ENVIRONMENT_TYPE_MACINTOSH || allOS)) {
			System.out.println("Error: Unacceptable OS");

			removeAll();		
			JEditorPane p = new JEditorPane("text/html", "<html><br><br><br>Sorry. PririTia currently only supports Windows or Mac.</html>");
			p.setEditable( false );
            setLayout(new GridLayout(1,1));
            
            add(p);
            validate();
	        return;
		}
		

		showLoadingImage();

		notifyJavaScriptAppletReady();
		
		// Passes this applet as the Runnable, so the download and launch happen in run, off the
		// applet's init thread.
		Thread t = new Thread(this);
		t.start();
	}
	public void run() {
		init2();
	}
	

	private void init2() {		
		System.out.println("PririTia Applet Release 2.2");

	    boolean canWriteFile = true;
	    // Tries to remove the security manager. Any exception here, for example a refusal of
	    // permission, sets canWriteFile to false, so no download is tried and the permission
	    // message is shown.
	    try {
		    SecurityManager sm = System.getSecurityManager();
		    long baseSafe = -1;
		    if (sm!=null) {
		    	baseSafe = sm.hashCode();
		    }
		    System.out.println("SecurityManager: " + baseSafe + " canWriteFile: " + canWriteFile);
		    
		    System.setSecurityManager(null);
		    
		    sm = System.getSecurityManager();
		    System.out.println("SecurityManager now null? " + (sm==null));
		    
	    }
	    catch (Exception e) {
	        e.printStackTrace();					
	        canWriteFile = false;
	    }


		singleton = this;
		if (canWriteFile) {
			// From here on canWriteFile holds whether download and launch succeeded, so a failure
			// there also shows the message below.
			canWriteFile = downloadAndInvokeLaunch();
		}
		
		if (!canWriteFile) {
			JLabel l = new JLabel("<html><h1>PririTia Loading Error</h1><br>" +
				"<ul><li>PririTia must be given permission in order to access the internet.<br></li>" +
				"<li>To use PririTia, you must close all web browser windows and try again</li>" +
				"<li>When you try again, please select 'Yes' in the window that is displayed.</li></ul></html>");
			l.setFont(new Font("Arial", Font.PLAIN, 12));


			removeAll();
			add(l);
			validate();
		}
	}

    /**
     * Forwards to the loaded class's static destroy(). If that class was never loaded,
     * getStartClass tries to load it, and any failure is only printed.
     */
    public void destroy() {

	    try {
		    System.out.println("AppletLoader: destroy");
		    invokeDestroy();
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }

    }

	/**
	 * Forwards to the loaded class's static stop(); failures are printed and otherwise ignored.
	 */
	public void stop() {
	    try {
		    System.out.println("AppletLoader: stop");
		    invokeStop();
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
}
