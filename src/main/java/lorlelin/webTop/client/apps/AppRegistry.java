/*
 * Holds process-wide static state for the client: the registered App, directory paths, the
 * alliance string and per-key UI hold flags. The alliance and application-type queries call into
 * the registered App, so setTheApp or setTopLevelClass must run before them or they throw
 * NullPointerException. Directory paths come from one of the initializeDirectoryInfo overloads,
 * and the configuration file paths are rebuilt from them on each call. UI holds are Boolean flags
 * keyed by the SYNCH_* constants: holdAllUI sets them and waitForUIHoldToEnd polls them.
 */
package lorlelin.webTop.client.apps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import lorlelin.util.ThreadUtil;

public class AppRegistry
{
	/**
	 * Null until setTheApp or setTopLevelClass runs; both write this same field.
	 */
	private static App theAppSingleton = null;
	public static boolean modalDialogOpen = false;
	/**
	 * Lazy cache for getAlliance; null means the next read asks the registered App again.
	 */
	private static String alliance = null;

	private static String installDirectoryStr = null;
	private static String applicationDirectoryStr = null;
	private static String userDirectoryStr = null;

	/**
	 * Values that App.getApplicationType returns and that the is* predicates below compare
	 * against.
	 */
	public static final int APPLICATION_TYPE_APPLICATION = 1;
	public static final int APPLICATION_TYPE_APPLET = 2;
	public static final int APPLICATION_TYPE_APPLICATION25 = 3;
	public static final int APPLICATION_TYPE_USER_APP = 5;
	public static final int APPLICATION_TYPE_APPLICATION64 = 6;
	public static final int APPLICATION_TYPE_PORTABLE = 10;
	public static final int APPLICATION_TYPE_NAS = 20;

	// NAS subtypes
	public static final int APPLICATION_TYPE_NAS_4NC = 21;
	public static final int APPLICATION_TYPE_NAS_NG  = 22;
	public static final int APPLICATION_TYPE_NAS_3G  = 23;
	public static final int APPLICATION_TYPE_NAS_HP  = 24;

	private static final String configurationFileName = "Lorlelin.txt";


	/**
	 * Keys into synchObjects; each names a separate UI hold with its own flag.
	 */
	public static final Integer SYNCH_1 = new Integer(0);
	public static final Integer SYNCH_EMAIL_AND_NAT = new Integer(1);

	/**
	 * The static block seeds both SYNCH keys with false, so isHoldAllUI can read them before any
	 * holdAllUI call.
	 */
	private static HashMap synchObjects = new HashMap(0, 1);

	static
	{
		synchObjects.put(SYNCH_1,new Boolean(false));
		synchObjects.put(SYNCH_EMAIL_AND_NAT,new Boolean(false));
	}

	/**
	 * Monitor that serializes writes to synchObjects in holdAllUI.
	 */
	private static Object uiLocker	= new Object();

	public static void setTheApp(App theApp)
	{
		theAppSingleton = theApp;
	}
	public static App getTheApp()
	{
		return theAppSingleton;
	}

	/**
	 * Returns null when no App is registered or when the registered App does not implement
	 * UserApp, since instanceof is false for null.
	 */
	public static UserApp getTheAppUser() {
		if (theAppSingleton instanceof UserApp)
			return (UserApp)theAppSingleton;

		return null;
	}

	/**
	 * Blocks the calling thread with no timeout, pausing with ThreadUtil.snore(200) between checks
	 * until the flag for key reads false.
	 */
	public static void waitForUIHoldToEnd(Integer key) {
		while (isHoldAllUI(key)) {
			ThreadUtil.snore(200);
		}
	}

	/**
	 * Passing true starts a hold for key and false ends it; a key not seeded before is added here.
	 */
	public static void holdAllUI(Integer key, boolean holdAllUIIn)
	{
		synchronized(uiLocker)
		{
			synchObjects.put(key, new Boolean(holdAllUIIn));
		}
	}

	public static String getInstallDirectoryStr() {
		return installDirectoryStr;
	}


    public static String getApplicationDirectoryStr() {
		return applicationDirectoryStr;
	}

	/**
	 * this will return the application data directory as the webtop was previously setup
	 * @return
	 */
	public static String getDeprecatedApplicationDirectoryStr()
	{
		// Uses installDirectoryStr as it stands, so before initialization the result begins with
		// the text "null".
		return installDirectoryStr	+ File.separatorChar + "lorlelinData";
	}

	public static String getUserDirectoryStr() {
		return userDirectoryStr;
	}

	public static void setUserDirectoryStr(final String userDirectoryStrIn)
	{
		userDirectoryStr = userDirectoryStrIn;
	}

	/**
	 * Takes the install directory from the working directory and sets the application directory to
	 * lorlelinData under it, creating that directory if absent.
	 */
	public static void initializeDirectoryInfo()
	{
		// look for file that we know exists
		String testFile = "Lorlelin.jar";

		File file = new File(testFile);
		// With working directory /opt/app this is /opt/app/Lorlelin.jar (21 characters); removing
		// 12 for the name and 1 for the separator leaves /opt/app.
		String temp = file.getAbsolutePath();
		// "Lorlelin.jar" is relative, so it resolves against the working directory and need not
		// exist. Stripping its 10 characters plus the separator turns "C:\App\Senvid.jar" into
		// "C:\App".
		installDirectoryStr = temp.substring(0, temp.length() -  testFile.length() -1);

		applicationDirectoryStr = null;


		if (applicationDirectoryStr == null) {
			applicationDirectoryStr = getDeprecatedApplicationDirectoryStr();
		} else {
			if (applicationDirectoryStr.indexOf("ProgramData") == -1) {
				applicationDirectoryStr	= applicationDirectoryStr + File.separatorChar + "Application Data";
			}
			applicationDirectoryStr = applicationDirectoryStr + File.separatorChar + "PririTia";
		}

		File appDirectory = new File(applicationDirectoryStr);

		if (!appDirectory.exists())
		{
			// mkdirs also creates any missing parent directories; its boolean result is not
			// checked.
			appDirectory.mkdirs();
		}

	}

	/**
	 * Takes both paths as given, with no derivation and no directory creation.
	 */
	public static void initializeDirectoryInfo(final String installDirectoryStrIn, final String applicationDirectoryStrIn)
	{
		installDirectoryStr = installDirectoryStrIn;
		applicationDirectoryStr = applicationDirectoryStrIn;
	}

	/**
	 * Rebuilt on every call, so it follows later changes to installDirectoryStr.
	 */
	public static String getConfigurationFileStr()
	{
	   return installDirectoryStr + File.separatorChar + configurationFileName;
	}

	public static String getDeprecatedConfigurationFileStr()
	{
	   return getDeprecatedApplicationDirectoryStr() + File.separatorChar + configurationFileName;
	}


	/**
	 * Throws NullPointerException for a key that was never seeded or passed to holdAllUI, because
	 * the cast null is then unboxed.
	 */
	public static boolean isHoldAllUI(Integer key)
	{
		return ((Boolean) synchObjects.get(key)).booleanValue();
	}



	/**
	 * The first call needs a registered App; the value it returns is cached until setAlliance
	 * replaces it.
	 */
	public static String getAlliance() {
		if (alliance == null)
		{
			alliance = theAppSingleton.getInitialAlliance();
		}
		return alliance;
	}

	public static void setAlliance(String alliance) {
		AppRegistry.alliance = alliance;
	}

	public static void setTopLevelClass(App theAppInterface) {
		theAppSingleton = theAppInterface;
	}

	/**
	 * True only when the clientBuild system property is exactly "true", matched case-sensitively.
	 */
	public static boolean isDeveloperBuild()
	{
		String theClientBuild = System.getProperty("clientBuild");
		if (theClientBuild != null && theClientBuild.equals("true"))
		{
			return true;
		}
		return false;
	}

	public static URL getResource(String path)
	{
		return AppRegistry.class.getResource(path);
	}

	public static InputStream getResourceAsInputStream(String name) {
		return AppRegistry.class.getResourceAsStream(name);
    }

	/**
	 * Returns null both when no resource matches name and when opening the connection or its
	 * output stream throws IOException.
	 */
	public static OutputStream getResourceAsOutputStream(String name) {
		OutputStream os = null;
		URL url = getResource(name);
        if (url == null) {
			System.out.println("no resource found");
		} else {
			 try {
				URLConnection urlConnection = url.openConnection();
				urlConnection.setDoInput(false);
				urlConnection.setDoOutput(true);
				os = urlConnection.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return os;
     }

	public static boolean isWindows() {
		// Matches any os.name that contains "win" in any letter case.
		return (System.getProperties().getProperty("os.name").toUpperCase().indexOf("WIN") != -1);
	}

	public static boolean isApplet() {
		return (theAppSingleton.getApplicationType()==AppRegistry.APPLICATION_TYPE_APPLET);
	}


    /**
     * Matches types 1 and 6 only, so APPLICATION_TYPE_APPLICATION25 (3) does not count.
     */
    public static boolean isApplication() {
		return ( theAppSingleton.getApplicationType() == AppRegistry.APPLICATION_TYPE_APPLICATION ||
									 theAppSingleton.getApplicationType() == AppRegistry.APPLICATION_TYPE_APPLICATION64);
	}


	public static boolean isPortable() {
		return (theAppSingleton.getApplicationType()== AppRegistry.APPLICATION_TYPE_PORTABLE);
	}

	/**
	 * True for the base NAS type 20 and for each subtype from 21 to 24.
	 */
	public static boolean isNAS() {
		return ( theAppSingleton.getApplicationType() == AppRegistry.APPLICATION_TYPE_NAS ||
				 theAppSingleton.getApplicationType() == AppRegistry.APPLICATION_TYPE_NAS_4NC ||
				 theAppSingleton.getApplicationType() == AppRegistry.APPLICATION_TYPE_NAS_NG ||
				 theAppSingleton.getApplicationType() == AppRegistry.APPLICATION_TYPE_NAS_3G ||
				 theAppSingleton.getApplicationType() == AppRegistry.APPLICATION_TYPE_NAS_HP );
	}

	public static boolean isUserApp() {
		return (theAppSingleton.getApplicationType()==AppRegistry.APPLICATION_TYPE_USER_APP);
	}

	/**
	 * Instance method that delegates to the registered App, which must already be set.
	 */
	public int getApplicationType() {
		return theAppSingleton.getApplicationType();

	}


}
