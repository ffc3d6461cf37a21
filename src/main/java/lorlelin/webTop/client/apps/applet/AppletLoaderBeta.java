/*
 * Downloads a fixed list of jar files from a folder under the applet's code base into a per-user
 * storage directory. It then loads a class from those jars through its own class loader and calls
 * that class's static launch, stop and destroy methods by reflection. init picks the OS type,
 * shows a loading image with a progress bar, tells the page the applet is ready and starts run on
 * a new thread. That thread compares the version recorded in a properties file with
 * ONLINE_VERSION, downloads when they differ or files are missing, then launches. The bar fills to
 * 50% by bytes downloaded, then creeps forward on a timer while the loaded code starts.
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

public class AppletLoaderBeta extends Applet implements Runnable {

	/**
	 * The online version of this downloader. If an applet has a different
	 * version stored on disk, it will use the online version.
	 */
	public static final int ONLINE_VERSION = 83;
	
	/**
	 * The type of Operating System we are using.
	 */
	public static final int ENVIRONMENT_TYPE_WINDOWS = 1;
	public static final int ENVIRONMENT_TYPE_WINDOWS_OLD = 3;
	public static final int ENVIRONMENT_TYPE_MACINTOSH = 2;
	/**
	 * Stays 0 when init matches none of the OS names, so the path methods fall to their Windows
	 * branches.
	 */
	private int environmentType;

	/**
	 * Set by init2 on the loading thread just before downloading and launching.
	 */
	public static AppletLoaderBeta singleton;

	
	/**
	 * Runs cmd's set command and keeps the text after the first '=' on the first output line, e.g.
	 * "APPDATA=C:\X" gives "C:\X". If the command fails or prints nothing, the null from readLine
	 * makes substring throw, the error is printed and result stays null.
	 */
	String getSystemProperty(String propertyName) {
		String result = null;
		BufferedReader reader = null;
		try {
			Process p = Runtime.getRuntime().exec("cmd /c set " + propertyName);
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			result = reader.readLine();
			result = result.substring(result.indexOf('=') + 1);
		} catch (Exception e) {
			System.out.println("Error in obtaining property: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The fallback reads APPDATA whatever propertyName was asked for, so it matches the
		// request only when that name is APPDATA.
		if (result == null) {
			try {
				result = System.getenv("APPDATA");
			} catch (Throwable e) {
				System.out.println("Error in obtaining property: " + e);
			}
		}
		return result;
	}
	
	/**
	 * Every type other than Macintosh and old Windows, including an unset type, uses APPDATA as
	 * the base. A fixed Program Files path is used when neither lookup gives a value.
	 */
	String getProgramFilesDir() {
		String result = null;
		switch (environmentType) {
			case ENVIRONMENT_TYPE_MACINTOSH:
				result = "Applications";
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
				break;
		}
		return result;
	}
	
	/**
	 * The returned path always ends with a separator, so callers can append file names directly.
	 */
	String getLocalStorageDir() {
		switch (environmentType) {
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
		URL codeBase = null;
		try {
			codeBase = getCodeBase();
		} catch (Exception e) {
		}
		String baseURL = codeBase != null ? codeBase.toString() : null;

		baseURL = baseURL.substring(0, baseURL.indexOf('/', 8) + 1);
		baseURL = baseURL + "downloads";

   		System.out.println("Download URL: " + baseURL);

    	return baseURL;
    }

   
    String versionStr = "versionID";
    /**
     * Creates the properties file with one blank line if it is absent, so PropertyFile can read
     * it. It then reads all entries, replaces only the version entry and writes the whole set
     * back. Any exception, such as a missing storage directory, gives false.
     */
    boolean recordLastDownloadedVersion(int versionID) {
    	try {
	        File file = new File(getPropertyFile());
	        
	        // If the file doesn't exist yet, create it
	        if (!file.exists()) {
		        FileOutputStream fos = new FileOutputStream(file);
		        PrintStream ps = new PrintStream(fos, true);
		        ps.println();
		        ps.close();
		        fos.close();
	        }
	        // Read in
	        FileInputStream in = new FileInputStream(file);
	        PropertyFile properties = new PropertyFile(in);
	        in.close();
	        
	        // Alter property
	        properties.setIntValue(versionStr, versionID);
	        
	        // Rewrite
	        FileOutputStream out = new FileOutputStream(file);
	        properties.write(out);
	        out.close();
	        
	        return true;
    	} catch (Exception e) {
    		return false;
    	}
    }
    /**
     * A missing or unreadable file yields defaultValue; downloadAndInvokeLaunch passes -1 to mean
     * nothing recorded.
     */
    int getLastDownloadedVersion(int defaultValue) {
    	try {
	        File file = new File(getPropertyFile());
	        FileInputStream in = new FileInputStream(file);
	        PropertyFile properties = new PropertyFile(in);
	        in.close();
	        
	        return properties.getIntValue(versionStr, defaultValue);
    	} catch (Exception e) {
    		return defaultValue;
    	}
    }

    /**
     * Returns the whole body only when the status line holds " 200" and the server sends a
     * positive Content-Length, which sets the exact buffer size. Otherwise, or on any exception,
     * it returns null.
     */
    public byte[] getContents(String urlStr) {
        int size = 0;
        int currentIndex = 0;
        byte[] tempBuffer = null;

        try {
        	System.out.println("Getting: " + urlStr);

        	URL url = new URL(urlStr);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Accept-Language", "en-us,ja;q=0.5");

            if (urlConnection.getHeaderField(0).indexOf(" 200") == -1) {
            	return null;
            }

            size = urlConnection.getContentLength();
            System.out.println("Download: Size found: size = " + size);

            InputStream inputStream = urlConnection.getInputStream();

            if (size <= 0) {
                System.out.println("Download: Error: No size returned");
                return null;
            }

            tempBuffer = new byte[size];

            // - read the data from the connected resource through the input
            // stream into the byte array
            int maxReadBlockSize = 256 * 1024;
            while (currentIndex < size) {
            	int readSize = size - currentIndex;
            	if (readSize > maxReadBlockSize) {
            		readSize = maxReadBlockSize;
            	}
            	int sizeRead = inputStream.read(tempBuffer, currentIndex, readSize);
            	if (sizeRead == -1) {
            		throw new IOException("Stream ended before content length was read: " + urlStr);
            	}
            	currentIndex += sizeRead;
            	
            	updateDownloadProgress(sizeRead);
                
                System.out.println("Download: Progress: Index= " + currentIndex);
            }
            
            System.out.println("Download: Done: url = " + urlStr);
            
        } catch (Exception e) {
            System.out.println("Download: Error: exception = " + e.toString());
            e.printStackTrace();
            tempBuffer = null;
        }

        return tempBuffer;
    }
    
    /**
     * Every entry is downloaded, checked and put on the class loader path in this order;
     * getClassLoader probes the URL of the last entry.
     */
    public static String[] jarFiles = new String[] {"LorlelinApplet.jar",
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
						    "license.zip"};
    public static String jarFile1 = "LorlelinApplet.jar";
    public static final String jarFile1Beta = "LorlelinAppletBeta.jar";
    public static final String jarFile2 = "cryptix-jce-provider.jar";

	/**
	 * This downloads a single file into the local storage directory.
	 */
    private File downloadFile(String filename) {
        // Fetches the file from downloads/beta under the code base root and writes the bytes over
        // any existing file of the same name. Any failure, including a null or empty body, is
        // printed and gives null so the caller can retry.
        try {
        	File destDir = new File(getLocalStorageDir());
        	if (!destDir.exists()) {
	        	System.out.println("Making directory: " + destDir.getAbsolutePath());
	        	boolean success = destDir.mkdirs();
	        	System.out.println("Made   directory: " + success);
        	} else {
	        	System.out.println("Already Existing directory: " + destDir.getAbsolutePath());
        	}
        	
			File file = new File(getLocalStorageDir() + File.separatorChar + filename);

			String urlStr = getRootDownloadStr() +"/beta/" + filename;
			byte[] data = getContents(urlStr);
			if (data == null || data.length == 0) {
				throw new Exception("Download null or empty" + filename);
			}

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
			
			return file;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return null;
    }

	/**
	 * Checks that all jar files exist in the local storage directory.
	 */
    boolean verifyDownloadFile() {
    	// Only existence is checked here, not size or content, so a truncated file still passes.
    	File destDir = new File(getLocalStorageDir());
    	if (!destDir.exists()) {
    		return false;
    	}
    	
    	for (int i = 0; i < jarFiles.length; i++) {
	    	String jarFile = jarFiles[i];
			File file = new File(getLocalStorageDir() + File.separatorChar + jarFile);
			if (!file.exists()) {
				return false;
			}
    	}
    	
    	return true;
    }

    /**
     * Each file gets up to three attempts. i equals maxRetryCount only when all three returned
     * null; the method then returns false without trying later files, and files already written
     * stay on disk. Progress moves to its timed phase only after every file succeeds.
     */
    boolean downloadCurrentVersion() {
    	final int maxRetryCount = 3;
    	
    	for (int j = 0; j < jarFiles.length; j++) {
        	String jarFile = jarFiles[j];
        	
			int i = 0;
	    	while (i < maxRetryCount) {
	    		File file = downloadFile(jarFile);
	
	    		if (file != null) {
	    			break;
	    		}
	    		i++;
	    	}
	    	
	    	if (i == maxRetryCount) {
	    		return false;
	    	}
    	}
    	
		markDownloadFinished();
    	return true;
    }

    /**
     * Replaces one space per pass with %20, e.g. "a b c" becomes "a%20b%20c", so storage paths
     * containing spaces still form a valid file URL.
     */
    static private String convert(String x) {
    	while (true) {
    		int index = x.indexOf(' ');
	    	if (index == -1) {
	    		return x;
	    	}
	    	
	    	x = x.substring(0, index) + "%20" + x.substring(index + 1, x.length());
    	}
    }
	ClassLoader currentClassLoader = null;
	/**
	 * Built once and cached. Backslashes become forward slashes, so "C:\A\B\" gives
	 * "file:C:/A/B/", and each jar name is appended to that base. The null parent keeps these
	 * classes apart from the loader of this applet, sharing only bootstrap classes.
	 */
	ClassLoader getClassLoader() throws Exception {
    	if (currentClassLoader != null) {
    		return currentClassLoader;
    	}
    	String baseURL = "file:" + getLocalStorageDir();
    	
    	while (true) {
	    	int separatorIndex = baseURL.indexOf('\\');
	    	if (separatorIndex == -1) {
	        	break;
	    	}
	    	baseURL = baseURL.substring(0, separatorIndex) + '/' + baseURL.substring(separatorIndex + 1, baseURL.length());
    	}
		
	    URL[] urls = new URL[jarFiles.length];
	    String urlStr = null;
	    for (int j = 0; j < jarFiles.length; j++) {
	    	String jarFile = jarFiles[j];
	    	
			urlStr = baseURL + jarFile;
			urlStr = convert(urlStr);
			urls[j] = new URL(urlStr);
	    }
			
	    System.out.println("URL: " + urlStr);
		currentClassLoader = new URLClassLoader(urls, null);

		// Opens the last jar's URL and reads one byte, so a missing file throws here. The loader
		// is already cached by this point, so a later call returns it without this check.
		URL url = new URL(urlStr);
		InputStream stream = url.openStream();
		int bite = stream.read();
		stream.close();
		
		System.out.println("Got: " + bite);
	    return currentClassLoader;
	}
	Class startClass = null;
	BasicProgressBarUI progressBarUI;
	Class getStartClass() throws Exception {
		if (startClass != null) {
			return startClass;
		}
		ClassLoader classLoader = getClassLoader();
		
		// The context loader is set before loading, so code on this thread that looks classes up
		// through the context loader finds the downloaded jars.
		Thread.currentThread().setContextClassLoader(classLoader);
		startClass = classLoader.loadClass("lorlelin.webTop.client.apps.applet.PririTiaApplet");
		return startClass;
	}
	Method getMainMethod() throws Exception {
		// This array class name gives String[].class, the parameter type of a main method.
		Class cls = Class.forName("[Ljava.lang.String;");
		Class[] parameters = new Class[1];
		parameters[0] = cls;
		Method mainMethod = getStartClass().getMethod("main", parameters);
		return mainMethod;
	}
	
	void invokeMain(String[] params) throws Exception {
		Object[] args = new Object[1];
		args[0] = params;
		
		Method m = getMainMethod();
		m.setAccessible(true);
		// The null target requires main to be static in the loaded class.
		m.invoke(null, args);
	}
	Method getLaunchMethod() throws Exception {
		Class clsStr = Class.forName("java.lang.String");
		Class clsApplet = Class.forName("java.applet.Applet");
		Class[] parameters = new Class[2];
		parameters[0] = clsStr;
		parameters[1] = clsApplet;
		return getStartClass().getMethod("launch", parameters);
	}
	
	Method getDestroyMethod() throws Exception {
		// A null parameter array is treated as empty, so this finds a public no-argument destroy.
		return getStartClass().getMethod("destroy", null);
	}
	
	Method getStopMethod() throws Exception {
		return getStartClass().getMethod("stop", null);
	}
	
	/**
	 * launch receives the storage directory and this applet, giving the loaded code the applet's
	 * parameters and display area.
	 */
	void invokeLaunch(String localStorageDir, Applet applet) throws Exception {
		Object[] args = new Object[2];
		args[0] = localStorageDir;
		args[1] = applet;
		
		Method m = getLaunchMethod();
		m.setAccessible(true);
		m.invoke(null, args);
	}
	
	void invokeStop() throws Exception {
		Method m = getStopMethod();
		m.setAccessible(true);
		// Null arguments are treated as an empty array for this no-argument static call.
		m.invoke(null, null);
	}
	
	void invokeDestroy() throws Exception {
		Method m = getDestroyMethod();
		m.setAccessible(true);
		m.invoke(null, null);
	}
	
    /**
     * The first jarFiles entry and jarFile2 must both exist and be over 10000 bytes; this is the
     * only size check made before launch.
     */
    boolean doBothDownloadedJarsExist() {
		File file1 = new File(getLocalStorageDir() + File.separatorChar + jarFiles[0]);
		File file2 = new File(getLocalStorageDir() + File.separatorChar + jarFile2);
		boolean file1Exists = file1.exists() && file1.length() > 10000;
		boolean file2Exists = file2.exists() && file2.length() > 10000;

		return file1Exists && file2Exists;
    }

    /**
     * A recorded 83 with all files present skips downloading and only starts the timed progress. A
     * recorded 82, a missing properties file, or jars too small (forcing -1) downloads everything
     * and then records 83. If the version already matched but a file was missing, everything is
     * downloaded again and the record is left as it was. Launch happens only after verification or
     * a full download.
     */
    boolean downloadAndInvokeLaunch() {
    	String name = getClass().getName();
    	System.out.println("Name: " + name);
    	
    	try {
			int lastVersion = getLastDownloadedVersion(-1);
			
			// If jars don't exist, we will need to download
			if (lastVersion != -1 && !doBothDownloadedJarsExist()) {
				lastVersion = -1;
			}

			// 1. Decide whether to update: compare ONLINE_VERSION to lastVersion
			// 2. Download or update as necessary.
			// 3. If success, launch.

			int onlineVersion = ONLINE_VERSION;
			boolean success = false;
			boolean verifyDownloadFile = verifyDownloadFile(); 
			boolean compareVersion = lastVersion != onlineVersion; 
			if (!compareVersion && verifyDownloadFile) {
				markDownloadFinished();
				success = true;
			} else {
				success = downloadCurrentVersion();
				
				if (compareVersion && success) {
					recordLastDownloadedVersion(onlineVersion);
				}
			}
			
			// Handle launch or failure/exception
			if (success) {
				// Exceptions from class loading or from launch itself land in the catch and give
				// false, which makes init2 show its error text.
				invokeLaunch(getLocalStorageDir(), this);
				return true;
			}

			return false;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
		return false;
    }
    
    private JProgressBar progressBar = new JProgressBar(0, 100);
	/**
	 * A match on the allianceID parameter selects a different image from the root of the applet's
	 * classpath. When the parameter is absent, getParameter gives null, equalsIgnoreCase throws,
	 * the exception is printed and no loading panel is added.
	 */
	private void showLoadingImage() {
		try {
    		String allianceStr = getParameter("allianceID");
     		boolean isAWDNAS = allianceStr.equalsIgnoreCase("AWDNAS");
     		String imageStr = isAWDNAS ? "/LoadingAWDNAS.gif" : "/Loading.gif";
    		
			URL url = getClass().getResource(imageStr);
			
			JPanel panel = new JPanel(new BorderLayout());
			panel.removeAll();
	     	System.out.println("------------- Image URL: " + url + "---------------");
	    	ImageIcon imageIcon = new ImageIcon(url);
			JLabel label = new JLabel(imageIcon);
			
			setProgress(0);
			
			panel.setBorder(BorderFactory.createLineBorder(Color.blue, 2));
			panel.add(label, BorderLayout.CENTER);
			panel.add(progressBar, BorderLayout.SOUTH);
			panel.setOpaque(true);
			panel.setBackground(Color.white);
			
			setBackground(Color.white);
			
			setLayout(new GridLayout(1, 1));
			add(panel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The download phase fills the bar from 0 to downloadPercent; the connection phase fills the
	 * rest over connectionTimeEstimate milliseconds.
	 */
	int downloadPercent = 50;			// During downloads, the progress bar goes this far
	int connectionTimeEstimate = 35000;	// This is how long it takes to connect and startup the jar logica
	/**
	 * This many downloaded bytes, 10 MiB, map to the full download share of the bar.
	 */
	int finishDownloadSize = 10 * 1024 * 1024;
	int totalDownload = 0;
	long finishDownloadTime;

	AppletLoaderBeta myAppletLoader;
	
	/**
	 * 
	 * @param downloadBytes  The number of bytes read
	 */
	private void updateDownloadProgress(int downloadBytes) {
		totalDownload += downloadBytes;

		// Example: after 5 MiB, 50 * 5242880 / 10485760 = 25%. The product stays within int range
		// while totalDownload is below about 42.9 million bytes. Past 10 MiB the result exceeds
		// 50, and the JProgressBar model keeps its value within 0 to 100.
		setProgress(downloadPercent * totalDownload / finishDownloadSize);
	}
	/**
	 * This is called once all files have been downloaded or verified.
	 */
	private void markDownloadFinished() {

		// Progress advances over connectionTimeEstimate from here
		finishDownloadTime = System.currentTimeMillis();
		
		// Ticks 60 times, once every 250 ms, for about 15 seconds; an interrupt ends it early.
		Thread thread = new Thread() {
			public void run() {
				final int updatesPerSecond = 4;
				final int totalSeconds = 15;
				final int updateCount = updatesPerSecond * totalSeconds;
				
				for (int i = 0; i != updateCount; i++) {
					try {
						sleep(1000 / updatesPerSecond);
					} catch (Exception e) {
						return;
					}
					updateConnectionProgress();
				}
			}
		};
		
		thread.start();
	}
	/**
	 * Example: 15 s after markDownloadFinished, 50 + 50 * 15000 / 35000 = 50 + 21 = 71%, which is
	 * where the timer thread stops; reaching 100% would need 35 s. The bar jumps to at least 50%
	 * on the first tick even when nothing was downloaded.
	 */
	private void updateConnectionProgress() {
		int timePassed = (int)(System.currentTimeMillis() - finishDownloadTime);
		int connectMaxPercent = 100 - downloadPercent;
		
		int connectPercent = connectMaxPercent * timePassed / connectionTimeEstimate;

		int totalPercent = downloadPercent + connectPercent;

		// Max out at 100%
		if (totalPercent > 100) {
			totalPercent = 100;
		}
		setProgress(totalPercent);
	}
	public void setProgress(int percentDone) {
		progressBar.setValue(percentDone);
	}
	/**
	 * Calls the page's appletReady() through the browser's JavaScript bridge on its own thread, so
	 * init does not wait on the page; errors are only printed. The field gives the anonymous
	 * thread its applet reference.
	 */
	private void notifyJavaScriptAppletReady() {
		this.myAppletLoader = this;
		
		final Thread t = new Thread() {
			public void run() {
			    try {
					JSObject.getWindow(myAppletLoader).eval("appletReady();");
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
			}
		};		
		t.start();
	}
	/**
	 * The OS checks run in order and later matches override earlier ones. "WINDOWS 98" matches WIN
	 * and then 9, ending as the old type; "MAC OS X" ends as Macintosh. Any name containing a 9 or
	 * " ME" gets the old type, even without WIN.
	 */
	public void init() {
    	String osName = System.getProperty("os.name").toUpperCase();
    	if (osName.indexOf("WIN") != -1) {
    		environmentType = ENVIRONMENT_TYPE_WINDOWS;
    	}
    	if (osName.indexOf("9") != -1 || osName.indexOf(" ME") != -1) {
    		environmentType = ENVIRONMENT_TYPE_WINDOWS_OLD;
    	}
    	if (osName.indexOf("MAC") != -1) {
    		environmentType = ENVIRONMENT_TYPE_MACINTOSH;
    	}

    	System.out.println("OS.NAME = " + osName);
    	System.out.println("Env Type: " + environmentType);
    	
    	String allOSStr = getParameter("allOS");
    	boolean isAllOS = allOSStr != null && allOSStr.length() > 0;
    	
    	System.out.println("allOSStr: '" + allOSStr + "'");
    	
    	boolean isBeta = environmentType == ENVIRONMENT_TYPE_MACINTOSH;
    	if (isBeta ) {
    		jarFile1 = jarFile1Beta;
    	}
    	// The old Windows type and unmatched systems are refused unless the page passes a
    	// non-empty allOS parameter. An HTML message then replaces the content, and nothing is
    	// downloaded or launched.
    	if (environmentType != ENVIRONMENT_TYPE_WINDOWS && environmentType != ENVIRONMENT_TYPE_MACINTOSH && !isAllOS) {
    		System.out.println("Error: Unacceptable OS");
    		removeAll();
    		
    		JEditorPane errorComp = new JEditorPane("text/html", "<html><br><br><br>Sorry. PririTia currently only supports Windows or Mac.</html>");
    		errorComp.setEditable(false);
    		
    		setLayout(new GridLayout(1, 1));
    		add(errorComp);
    		
    		validate();
    		return;
    	}
		
		showLoadingImage();

		notifyJavaScriptAppletReady();

    	// Downloading and launching run off the browser's init call, so the loading panel can
    	// paint and keep updating.
    	Thread thread = new Thread(this);
    	thread.start();
    }

    /**
     * Runs the loading on a separate thread started from init().
     */
    public void run() {
    	init2();
    }
	private void init2() {
	    System.out.println("PririTia Applet Release 2.2");
	    
	    boolean isOK = true;
	    
	    try {
	    	SecurityManager securityManager = System.getSecurityManager();
	    	long hash = -1;
	    	if (securityManager != null) {
	    		hash = securityManager.hashCode();
	    	}
	    	System.out.println("SecurityManager: " + hash + " canWriteFile: " + isOK);
	    	
	    	// Disable all checks
	    	System.setSecurityManager(null);
	    	
	    	securityManager = System.getSecurityManager();
	    	System.out.println("SecurityManager now null? " + (securityManager == null));
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	isOK = false;
	    }
	    	
	    singleton = this;
		
	    // isOK is false here only when the step above threw, and then the error label is shown
	    // without any download.
	    if (isOK) {
	    	isOK = downloadAndInvokeLaunch();
	    }
		// Covers both a failed download and a failed launch; the text replaces the loading panel.
		if (!isOK) {
    		JLabel errorComponent = new JLabel("<html><h1>PririTia Loading Error</h1><br><ul>" +
			"<li>PririTia must be given permission in order to access the internet.<br></li>" +
			"<li>To use PririTia, you must close all web browser windows and try again</li>" +
			"<li>When you try again, please select 'Yes' in the window that is displayed.</li>" +
			"</ul></html>");
	    	errorComponent.setFont(new Font("Arial", Font.PLAIN, 12));
    		removeAll();
    		add(errorComponent);
    		validate();
	    }
	}
	/**
	 * Forwards to the loaded class's static destroy. If that class is not cached yet, this first
	 * builds the class loader and loads it, and any failure is only printed.
	 */
	public void destroy() {
		try {
			System.out.println("AppletLoader: destroy");
	    	invokeDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Forwards the same way to the static stop, with the same loading and printing on failure.
     */
    public void stop() {
    	try {
    		System.out.println("AppletLoader: stop");
	    	invokeStop();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
