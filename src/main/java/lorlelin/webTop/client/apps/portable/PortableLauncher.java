/*
 * Starts the portable application from a USB stick. It gathers a username, user item ID and node
 * ID from an installed copy's property files, merges them into a property file in the working
 * directory, and then starts the portable application, offers a run-or-install choice, or runs the
 * installer. The USB property file lives in a static field that getPropertyFileOnUSB must load
 * before any get or store helper runs. The store helpers change it only in memory until
 * commitToFile is called. The installer and the local-application probe run as TimerScheduler jobs
 * and report to the waiting thread through static flags.
 */
package lorlelin.webTop.client.apps.portable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

import lorlelin.nativeCode.WindowSourceNative;
import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.util.PropertyFile;
import lorlelin.util.ThreadUtil;
import lorlelin.util.b.IntVector;
import lorlelin.util.thread.TimerScheduler;
import lorlelin.webTop.client.apps.main.MainUserApp;
import lorlelin.webTop.client.gui3.USBInstallerFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class PortableLauncher {
	/**
	 * The working directory for the USB stick
	 */
	public static final String workingDirectory = System.getProperties()
			.getProperty("user.dir", "");

	/**
	 * The property file on the USB stick
	 */
	public static final String propertyFileOnUSBName = workingDirectory
			+ File.separator + "USBProps.txt";

	/**
	 * The default "Program Files" directory
	 */
	public static final String defaultProgramFilesPath = "c:\\Program Files";

	/**
	 * Relative to the "Program Files" directory, where is the PririTia property
	 * file.
	 */
	public static final String propertyFileSubPath = "PririTia\\Lorlelin.txt";

	/**
	 * The environment variable that holds the path to the "Program Files"
	 * directory
	 */
	public static final String programFilesEnvironmentVariable = "ProgramFiles";

	public static final String NODE_ID = "NodeID";

	private static PropertyFile propertyFileOnUSB;

	private static final String PROPERTY_NO_FLASH = "NoFlash";

	/**
	 * The name of a newly delivered launcher, which is moved over the launcher
	 * in the root directory at startup.
	 */
	public static final String TEMP_LAUNCHER_FILE_NAME = "RootLauncher.exe";

	public static final String ROOT_FILE_NAME = "..\\..\\Launcher.exe";

	/**
	 * Both commands use relative names, so they resolve against the current directory: the
	 * launcher two levels up is deleted, then RootLauncher.exe is moved over it.
	 */
	public static final String delete_TEMP_LAUNCHER_FILE_NAME = "cmd.exe /C del /f "
			+ ROOT_FILE_NAME;

	public static final String move_ROOT_FILE_NAME = "cmd.exe /C move /Y "
			+ TEMP_LAUNCHER_FILE_NAME + " " + ROOT_FILE_NAME;

	/**
	 * Each time through "startLocalApplication(int)", this holds whether or
	 * not the local application was reached.
	 */
	private static boolean didApplicationStart;

	/**
	 * Each time through "startLocalApplication(int)", this holds whether or
	 * not we're still trying to start the application
	 */
	private static boolean isStartingInProgress;

	/**
	 * Returns all of the node IDs stored in the USB property file
	 */
	public static IntVector getStoredNodeIDs() {
		// Reads NodeID0, NodeID1 and so on in order, stopping at the first key that is absent or
		// holds -1; NodeID0=5, NodeID1=7, NodeID2=-1 yields [5, 7].
		IntVector nodeIDs = new IntVector();
		int i = 0;
		while (true) {
			int nodeID = propertyFileOnUSB.getIntValue(NODE_ID + i, -1);
			if (nodeID == -1)
				return nodeIDs;
			nodeIDs.add(nodeID);
			i++;
		}
	}

	/**
	 * Completely blow away any previous node IDs, and put in the specified node
	 * IDs
	 */
	public static void storeNodeIDs(IntVector nodeIDs) {
		for (int i = 0; i < nodeIDs.size(); i++) {
			int nodeID = nodeIDs.getInt(i);
			propertyFileOnUSB.setIntValue(NODE_ID + i, nodeID);
		}
		// The -1 written after the last entry ends the list for getStoredNodeIDs, so older
		// higher-numbered keys stay in the file but are never read; a -1 inside the list would cut
		// it short the same way.
		propertyFileOnUSB.setIntValue(NODE_ID + nodeIDs.size(), -1);
	}

	public static void setNoFlash(boolean isNoFlash) {
		// Unlike the other setters, this one commits to disk at once.
		propertyFileOnUSB.setIntValue(PROPERTY_NO_FLASH, isNoFlash ? 1 : 0);
		propertyFileOnUSB.commitToFile();
	}

	public static boolean isNoFlash() {
		return propertyFileOnUSB.getIntValue(PROPERTY_NO_FLASH, 0) != 0;
	}

	/**
	 * Obtain, from the USB property file, the last known username, or null if
	 * there's no username stored on this computer.
	 */
	public static String getStoredUsername() {
		return propertyFileOnUSB.getStringValue("username", null);
	}

	/**
	 * Stored the specified username in the USB property file.
	 */
	public static void storeUsername(String username) {
		// A null username is stored as an empty string, so getStoredUsername later returns ""
		// rather than null.
		if (username == null)
			username = "";
		propertyFileOnUSB.setStringValue("username", username);
	}

	/**
	 * Obtain, from the USB property file, the last known user item ID
	 */
	public static int getStoredUserItemID() {
		return propertyFileOnUSB.getDecryptedIntValue("encryptedUserItemID", -1);
	}

	/**
	 * Stored the specified user item ID in the USB property file.
	 */
	public static void storeUserItemID(int userItemID) {
		propertyFileOnUSB.setEncryptedIntValue("encryptedUserItemID",
				userItemID);
	}

	/**
	 * Gets the property file on the USB drive
	 */
	public static PropertyFile getPropertyFileOnUSB() {
		// Caches the loaded file. A failed load returns null and leaves the cache empty, so the
		// next call tries again.
		if (propertyFileOnUSB != null)
			return propertyFileOnUSB;
		try {
			///check if the file exists
			File file = new File(propertyFileOnUSBName);
			// A missing file is first created holding a single header line, before PropertyFile
			// opens it.
			if (!file.exists()) {
				/// create the file
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(new String("PririTia USB Properties\r\n").getBytes());
				fos.close();
			}
			//Open the property file
			propertyFileOnUSB = new PropertyFile(propertyFileOnUSBName);
			return propertyFileOnUSB;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void moveNewExecToRoot() {
		File newLauncher = new File(TEMP_LAUNCHER_FILE_NAME);
		if (!newLauncher.exists())
			return;
		try {
			// exec does not wait for the delete to finish, so the one-second pause comes before
			// the move; any exception is printed and startup carries on.
			Runtime.getRuntime().exec(delete_TEMP_LAUNCHER_FILE_NAME);
			Thread.sleep(1000);
			Runtime.getRuntime().exec(move_ROOT_FILE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// Runs before any other setup and does nothing when no RootLauncher.exe exists in the
		// current directory.
		moveNewExecToRoot();
		System.out.println("Portable launcher starting");

		//Set up all the directory structure
		lorlelin.webTop.client.apps.AppRegistry
				.initializeDirectoryInfo();
		lorlelin.webTop.client.apps.AppRegistry
				.setUserDirectoryStr(lorlelin.webTop.client.apps.AppRegistry
						.getApplicationDirectoryStr());

		//Attempt to obtain an initial node ID, username and user item ID from any source we can locate on this computer.
		int currentNodeID = -1;
		String currentUsername = null;
		int currentUserItemID = -1;

		//Try grabbing the username and user item ID from the priritia user properties. 
		try {
			// Username and user item ID come from the first source that has them: installed user
			// properties, then installed WebTop properties, then the USB file. The null and -1
			// checks keep a later source from overwriting an earlier one. Any failure, including a
			// null property file, lands in the catch, which only prints a message.
			PropertyFile userPropFile = getUserProperties();

			if (currentUsername == null)
				currentUsername = userPropFile.getStringValue("username", null);
			if (currentUserItemID == -1)
				currentUserItemID = userPropFile.getDecryptedIntValue(
						"encryptedUserItemID", -1);
		} catch (Exception e) {
			System.out
					.println("PririTia user properties not installed on this computer (UserProperties.txt not found)");
		}

		//Try grabbing the node ID, username and user item ID from the WebTop properties for an installed PririTia instance.
		try {
			PropertyFile wtPropFile = getWebtopProperties();

			// The node ID comes only from the installed WebTop properties and stays -1 when they
			// cannot be read.
			currentNodeID = wtPropFile.getIntValue("nodeID", -1);
			if (currentUsername == null)
				currentUsername = wtPropFile.getStringValue("username", null);
			if (currentUserItemID == -1)
				currentUserItemID = wtPropFile.getDecryptedIntValue(
						"encryptedUserItemID", -1);
		} catch (Exception e) {
			System.out
					.println("PririTia not installed on this computer (Lorlelin.txt not found in c:\\Program Files\\PririTia)");
		}

		//Try fetching all of the existing node IDs, the last username, and the last user item ID from the USB property file (if this exists).
		IntVector storedNodeIDs = new IntVector(10, 10);
		String storedUsername = null;
		int storedUserItemID = -1;
		try {
			// If the USB file cannot be loaded, the getters throw on the null field and the stored
			// values keep their empty defaults.
			getPropertyFileOnUSB();
			storedNodeIDs = getStoredNodeIDs();
			storedUsername = getStoredUsername();
			storedUserItemID = getStoredUserItemID();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//If we hadn't been able to establish username and user item ID from any of the sources, use those from the USB property file.
		if (currentUsername == null)
			currentUsername = storedUsername;
		if (currentUserItemID == -1)
			currentUserItemID = storedUserItemID;

		//If we found a node ID on this computer, and that node ID wasn't already in the list of known node IDs, add it now.
		if ((storedNodeIDs.indexOf(currentNodeID) == -1) && (currentNodeID != -1))
			storedNodeIDs.add(currentNodeID);

		//The portable priritia application is installed on this computer if we found even one node ID that's known to us. 
		boolean isPririTiaInstalledAnywhere = storedNodeIDs.size() > 0;
		boolean isPririTiaInstalledHere = currentNodeID != -1;

		//Now, store the current username, user item ID, and node IDs back to the USB property file.
		try {
			// Values are written back only when known, so an empty lookup never erases a stored
			// username or item ID; the node ID list is always rewritten.
			if (currentUsername != null)
				storeUsername(currentUsername);
			if (currentUserItemID != -1)
				storeUserItemID(currentUserItemID);
			storeNodeIDs(storedNodeIDs);
			//Commit the changes to the USB property file.
			propertyFileOnUSB.commitToFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Do the basic initialization.
		boolean isInitializationOK = PortableApp.doBasicInitialization();
		if (!isInitializationOK) {
			System.exit(0);
		}

		try {

			boolean hasInstalledAppBeenStarted = false;
			if (!hasInstalledAppBeenStarted) {
				if (isPririTiaInstalledAnywhere) {
					// A failed update check shows an error dialog and exits before communication
					// is set up.
					if (!PortableApp.isAutoUpdateSuccessful()) {
						SVOptionPane.showMessageDialog(
								null,
								UIStrings.STRING_PORTABLE_APP_UPDATE_FAILED_BODY,
								UIStrings.STRING_PORTABLE_APP_UPDATE_FAILED_TITLE,
								0);

						System.exit(0);
					}

					PortableApp.initializeCommunication();

					if (isPririTiaInstalledHere) {
						// start PririTia right now
						startPortableApplication(currentUsername);
					} else {
						// put up the display asking which action to take
						System.out.println("Starting Choice Dialog");

						PortableApp.markWindowOpened();
						PortableAppRunOrInstallFrame choiceFrame = new PortableAppRunOrInstallFrame(
								currentUsername);

						// Polls once a second until the choice window is disposed, so getResult is
						// read only after it closes.
						while (choiceFrame.isDisplayable())
							Thread.sleep(1000);

						// 1: run the portable application, 2: install
						if (choiceFrame.getResult() == 1)
							startPortableApplication(currentUsername);
						else if (choiceFrame.getResult() == 2) {
							startInstallerOnSeparateThread();
							ThreadUtil.snore(2000);
						}

						PortableApp.markWindowClosed(true);
					}
				} else {
					// start the PririTia "install PririTia" dialog
					System.out.println("Starting Install Dialog");
					// With no known node ID, the installer starts and a separate thread watches
					// for the new installation, so main can return while both keep running.
					startInstallerOnSeparateThread();
					startInstallDetectionProber();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("PortableLauncher.main Exiting");
	}

	private static void startInstallDialog() {
		USBInstallerFrame.start();
	}

	private static void startPortableApplication(String username) {
		PortableApp.startPortableApp(username);
	}

	// Start PririTia via the web - by opening the login page through the shell
	private static void startPririTiaWeb(int currentUserItemID) throws Exception {
		String urlStr = "https://login.example/support/pririTiaWeb/pririTiaWebLogin.jsp";
		// The p1 query parameter is added only when the user item ID is known; exec starts the
		// shell command without waiting for it.
		if (currentUserItemID != -1)
			urlStr = urlStr + "?p1=" + currentUserItemID;
		String runStr = "rundll32 SHELL32.DLL,ShellExec_RunDLL " + urlStr;
		System.out.println("Executing: " + runStr);
		Runtime.getRuntime().exec(runStr);
	}

	// Try to reach PririTia on the local machine. Return true if the command is successful,
	// false otherwise.
	private static boolean startLocalApplication(int timeout) throws Exception {
		// The attempt runs on a separate job and is given "timeout" to complete. If the timeout
		// expires first, the job's late result is ignored and false is returned.
		Runnable runner = new Runnable() {
			public void run() {
				try {
					boolean success = startLocalApplication();
					if (isStartingInProgress) {
						didApplicationStart = success;
						isStartingInProgress = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The job publishes its result only while isStartingInProgress is still true, so clearing
		// the flag at the timeout stops a late answer from changing didApplicationStart. timeout
		// is in milliseconds, and the wait loop checks the flag without sleeping.
		didApplicationStart = false;
		isStartingInProgress = true;
		TimerScheduler.getSingleton().addTimerJob(runner);
		long t1 = System.currentTimeMillis();
		while (System.currentTimeMillis() - t1 < timeout) {
			if (!isStartingInProgress) {
				return didApplicationStart;
			}
		}
		isStartingInProgress = false;
		return false;
	}

	private static boolean startLocalApplication() throws Exception {
		try {
			System.out
					.println("PortableLauncher.startLocalApplication Attempting to launch local application");
			byte[] data = new String("B").getBytes();
			// Success means only that a connection to the local port opened and one byte was
			// written; the stream stays open for two seconds before it is closed. A refused
			// connection or any other failure returns false.
			Socket clientSocket = new Socket("127.0.0.1", 1641);
			OutputStream sos = clientSocket.getOutputStream();
			sos.write(data);
			Thread.sleep(2000);
			sos.close();
			return true;
		} catch (Exception e) {
			System.out
					.println("PortableLauncher.startLocalApplication Couldn't launch local application "
							+ e);
			return false;
		}
	}

	// Start the EXE file that displays a flash clip.
	private static void showIntroFlash() throws Exception {
		if (!isNoFlash()) {

			// Start flash with the locale matching the program's current locale
			String locale = Locale.getDefault().getLanguage();
			// Only English, German and French clips exist here; any other default language falls
			// back to English, so a Spanish default runs IntroFlash_en.exe.
			if (!locale.equals(Locale.ENGLISH.getLanguage())
					&& !locale.equals(Locale.GERMAN.getLanguage())
					&& !locale.equals(Locale.FRENCH.getLanguage())) {
				locale = Locale.ENGLISH.getLanguage();
			}
			String runStr = workingDirectory + File.separator + "IntroFlash_"
					+ locale + ".exe";
			System.out.println("Executing: " + runStr);
			Runtime.getRuntime().exec(runStr);
			WindowSourceNative.loadLibrary();
			WindowsUtil2005.loadLibrary();
			//bring the window on top.
			for (int i = 0; i < 20; i++) {
				ThreadUtil.snore(500);
				// Tried up to 20 times with a 500 ms pause before each, about ten seconds in all,
				// and stops at the first call that reports success.
				boolean success = WindowsUtil2005.setWindowAlwaysOnTop(
						"Macromedia Flash Player 8", true);
				if (success) {
					break;
				}
			}
		} else {
			System.out.println("Skipping flash");
			// The skip lasts for one run: the flag is cleared and committed, so the next launch
			// shows the clip again.
			setNoFlash(false);
		}
	}

	public boolean isInstallerRunning() {
		return isInstallerRunning;
	}

	// Whether the PririTia installer is currently running
	private static boolean isInstallerRunning = false;

	// Start the PririTia installer
	public static void startInstaller(boolean waitForCompletion) {
		try {
			String runStr = "cmd /c " + "\"" + workingDirectory + File.separator
					+ "InstallPririTia.exe\"";
			System.out.println("Executing: " + runStr);
			Process process;
			// Set before the process starts so startInstallerOnSeparateThread can stop waiting. It
			// is cleared after the process exits when waitForCompletion is true, right after the
			// start otherwise, and after a failure.
			isInstallerRunning = true;

			process = Runtime.getRuntime().exec(runStr);
			if (waitForCompletion)
				process.waitFor();
			System.out.println("  Returned from executing");
		} catch (Exception e) {
			e.printStackTrace();
		}
		isInstallerRunning = false;
	}

	public static void startInstallerOnSeparateThread() {
		Runnable runnable = new Runnable() {
			public void run() {
				startInstaller(true);
			}
		};
		// The job waits for the installer to exit, so isInstallerRunning stays true for the
		// installer's whole run.
		TimerScheduler.getSingleton().addTimerJob(runnable);
		// Wait until it's started, then quit.
		while (!isInstallerRunning)
			ThreadUtil.snore(10);
	}

	public static void startInstallDetectionProber() {
		Thread prober = new Thread() {
			public void run() {
				installDetectionProber();
			}
		};
		prober.start();
	}

	// The purpose of this is to detect the presence of a new properties file that's created when PririTia has
	// been newly installed.
	public static void installDetectionProber() {
		PortableApp.markWindowOpened();
		int timeout = 600000; // up to 10 minutes
		long startTime = System.currentTimeMillis();
		// The loop ends at the timeout, once the installer exits and isInstallerRunning turns
		// false, or when a node ID is found.
		while (System.currentTimeMillis() - startTime < timeout
				&& isInstallerRunning) {
			int currentNodeID = -1;
			String currentUsername = null;
			int currentUserItemID = -1;
			// run the prober every second
			ThreadUtil.snore(1000);
			try {
				// Until the installation exists, a file is missing or null and the resulting
				// exception only prints a message, so the next poll tries again.
				PropertyFile wtPropFile = getWebtopProperties();
				PropertyFile userPropFile = getUserProperties();

				currentNodeID = wtPropFile.getIntValue("nodeID", -1);
				currentUsername = userPropFile.getStringValue("username", null);
				currentUserItemID = userPropFile.getDecryptedIntValue(
						"encryptedUserItemID", -1);

				// A found node ID replaces the whole stored list, so stored [5, 7] becomes [9];
				// username and item ID are written only when known, as in main.
				if (currentNodeID != -1) {
					IntVector storedNodeIDs = new IntVector(
							10, 10);
					//this should insure that on return, only one node ID is stored as well as the current user and user item ID

					storedNodeIDs.add(currentNodeID);
					//Now, store the current username, user item ID, and node IDs back to the USB property file.
					if (currentUsername != null)
						storeUsername(currentUsername);
					if (currentUserItemID != -1)
						storeUserItemID(currentUserItemID);
					storeNodeIDs(storedNodeIDs);
					//Commit the changes to the USB property file.
					propertyFileOnUSB.commitToFile();
					break;
				}
			} catch (Exception e) {
				System.out
						.println("PortableLauncher.installDetectionProber Property file not found");
			}
		}
		System.out.println("PortableLauncher.installDetectionProber Done");
		PortableApp.markWindowClosed(true);
	}

	/**
	 * Obtain the WebTop properties for an installed PririTia
	 */
	public static PropertyFile getWebtopProperties() {
		// The ProgramFiles variable is read through cmd, with c:\Program Files as the fallback;
		// the method returns null when the property file cannot be opened.
		String programFileDir = getEnvironmentVariable(programFilesEnvironmentVariable);

		if (programFileDir == null)
			programFileDir = defaultProgramFilesPath;

		String propertyFilePath = programFileDir
				+ File.separator + propertyFileSubPath;

		try {
			PropertyFile propertyFile = new PropertyFile(propertyFilePath);
			return propertyFile;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Obtain the user properties for an installed PririTia
	 */
	public static PropertyFile getUserProperties() {
		return MainUserApp
				.openUserProperties();
	}

	/**
	 * Obtain the value of an environment variable.
	 */
	public static String getEnvironmentVariable(String variableName) {
		// "cmd /C set NAME" lists every variable whose name begins with NAME, and only one read of
		// at most 256 bytes is taken from its output.
		try {
			Process process = Runtime.getRuntime().exec(
					"cmd /C set " + variableName);
			InputStream is = process.getInputStream();
			byte[] data = new byte[256];
			int length = is.read(data);
			String result = new String(data, 0, length);
			// Picks the first line that starts with NAME= (ignoring case), else the first line,
			// and returns the text after its first '='. For example, ProgramFiles=C:\Program Files
			// followed by ProgramFiles(x86)=... gives C:\Program Files.
			String[] lines = result.split("\r?\n");
			result = lines[0];
			String prefix = variableName + "=";
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].regionMatches(true, 0, prefix, 0, prefix.length())) {
					result = lines[i];
					break;
				}
			}
			//Remove white space
			result = result.trim();
			result = result.substring(result.indexOf('=') + 1);
			return result;
		} catch (Exception e) {
			// With no output, read returns -1 and building the string throws, so the method
			// returns null.
			e.printStackTrace();
		}
		return null;
	}
}
