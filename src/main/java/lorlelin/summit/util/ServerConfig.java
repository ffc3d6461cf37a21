package lorlelin.summit.util;

import javax.naming.Context;
import javax.naming.InitialContext;

import lorlelin.util.configurationFile.ConfigurationFile;

/*******************************************************************************
 *| ServerConfig.java
 * it reads and holds the server configuration used in this applicaon. <br><br> 
 *******************************************************************************/
public class ServerConfig  {

// CONSTANTS
    final private static String globalPropertyFileName = "GlobalServletProperties.txt";
    /**
     * On the first load this file is read before globalPropertyFileName.
     */
    final private static String localPropertyFileName = "LocalServletProperties.txt";

// CONFIGURATION
    private static String templateRootDirectory;
    /**
     * This flag is checked and set without any locking, so two threads making the first call
     * together can both run the load. It is set true even when a file failed to load, so a failed
     * load is never retried.
     */
    private static boolean isConfigurationLoaded = false;

// GLOBAL SERVLET CONFIGURATION
    private static int defaultMaxIdleTime = 30 * 60000;  // 30 minutes
    /**
     * This is null until the global file loads, and "PST" when the file loads without the key.
     */
    private static String defaultTimeZone = null;
    /**
     * This value is kept only if the global file fails to load. When the file loads without this
     * key, loadGlobal sets 8.
     */
    private static int minimumPasswordLength =5;
    
// LOCAL SERVLET CONFIGURATION
    private static String smtpServer = null;
    /**
     * This is an empty string when the key is missing, so "" means not configured while null means
     * not yet loaded.
     */
    private static String failedoverSmtpServer = null;
    private static String downloadRootDir = null;
    private static String serverURL = null;
    private static String serverUniqueID = null;
    private static boolean isReaperActive = true;
    private static String lorlelinDownloadURL = null;  
    /**
     * This getter does not trigger the load, so it returns "" until another getter has loaded the
     * files.
     */
    public static String getDigicertID(){
	    return digicertID;
	}

/** 3 letter long user type code  */
    private static final int userTypeCodeLength = 3;
    /**
     * These stay null until loadLocal reads them, and their keys have no defaults.
     */
    private static String pririTiaURL = null;
    private static String adminURL = null;
    private static String pririTiaAtLorlelinNet = null;
    private static String statusUpdateLogDir = null; 
    private static String downloadURL= null;
    private static String backupDownloadURL= null;
    private static String installerURL= null;

    /**
     * The file value replaces this with no default given, unlike most keys read in loadLocal.
     */
    private static String hashedPasswordOnly = "false";
/** System may be beta when it is true, otherwise it is not beta */
    private static boolean isSystemBetaFlag = false;

/** This is ID for Digicert digital signature web service */
    private static String digicertID = "";
    
/**
 * This method returns default maximum idle time in mill seconds<br><br>
 *
 * @return default maximum idle time in mill seconds
 */
public static int getDefaultMaxIdleTime()  {loadConfiguration(); return defaultMaxIdleTime;}


/**
 * This method returns 3 letter user type code length<br><br>
 *
 * @return 3 letter user type code length
 */
public static int getUserTypeCodeLength()  {loadConfiguration(); return userTypeCodeLength;}
	
/**
 * This method returns minimum password length<br><br>
 *
 * @return  minimum password length
 */
public static int getMinimumPasswordLength()  {loadConfiguration(); return minimumPasswordLength;}

/**
 * This method returns default time zone<br><br>
 *
 * @return default time zone
 */
public static String getDefaultTimeZone()  {loadConfiguration(); return defaultTimeZone;}


/**
 * This method returns SMTP server<br><br>
 *
 * @return SMTP server
 */
public static String getSmtpServer()  {loadConfiguration(); return smtpServer;}

/**
 * This method returns failover SMTP server<br><br>
 *
 * @return failover SMTP server
 */
public static String getFaileroverSmtpServer()  {loadConfiguration(); return failedoverSmtpServer;}


/**
 * This method returns download root directory<br><br>
 *
 * @return download root directory
 */
public static String getDownloadRootDir()  {loadConfiguration(); return downloadRootDir;}

/**
 * This method returns download URL<br><br>
 *
 * @return download URL
 */
public static String getDownloadURL()  {loadConfiguration(); return downloadURL;}

/**
 * This method returns secondary download URL ( backup download URL )<br><br>
 *
 * @return secondary download URL ( backup download URL )
 */
public static String getBackupDownloadURL()  {loadConfiguration(); return backupDownloadURL;}

/**
 * This method returns Client Installer URL<br><br>
 *
 * @return Client Installer URL
 */
public static String getInstallerURL()  {loadConfiguration(); return installerURL;}

/**
 * This method returns server URL<br><br>
 *
 * @return server URL
 */
public static String getServerURL()  {loadConfiguration(); return serverURL;}

/**
 * This method returns server unique ID<br><br>
 *
 * @return server unique ID
 */
public static String getServerUniqueID()  {loadConfiguration(); return serverUniqueID;}

/**
 * This method returns true when reaper is active, otherwise false<br><br>
 *
 * @return true when reaper is active, otherwise false
 */
public static boolean getIsReaperActive()  {loadConfiguration(); return isReaperActive;}


/**
 * This method returns true when system is beta version, otherwise false<br><br>
 *
 * @return true when system is beta version, otherwise false
 */
public static boolean isSystemBetaFlag() {
	loadConfiguration();  
	return isSystemBetaFlag;
} 

/**
 * This method returns pririTia URL<br><br>
 *
 * @return pririTia URL
 */
public static String getPririTiaURL()  {
	loadConfiguration();   
	return pririTiaURL;
}

/**
 * This method returns admin URL<br><br>
 *
 * @return admin URL
 */
public static String getAdminURL()  {
	loadConfiguration();   
	return adminURL;
}

/**
 * This method returns if the hashedPasswordOnly setting is "true"<br><br>
 *
 * @return true if the hashedPasswordOnly setting is "true" (ignoring case), otherwise false
 */
public static boolean getHashedPasswordOnly()  {
	loadConfiguration();   
	// The comparison ignores case, so "TRUE" counts here. systemBetaFlag, by contrast, must be
	// exactly lowercase "true".
	if (hashedPasswordOnly.equalsIgnoreCase("true") )
	    return true;
	else
	    return false;
}

/**
 * Unlike the other getters this does not trigger the load, so it returns null until some other
 * getter has run. A value passed to the setter before that first load is replaced when loadLocal
 * reads pririTiaAtLorlelinNet.
 */
public static String getPririTiaAtLorlelinNet() {  return pririTiaAtLorlelinNet;}
public static void   setPririTiaAtLorlelinNet(String pririTiaAtLorlelinNet) 
{ 
    ServerConfig.pririTiaAtLorlelinNet = pririTiaAtLorlelinNet;
}   
	
/*****************************************************************************/
/**
 * This method loads Local and Global configuration, it will use cache if it is loaded.<br><br>
 *****************************************************************************/
private static void loadConfiguration() {
    if (isConfigurationLoaded)
	return;

    // Each loader catches its own exceptions, so a failure in the local file does not stop the
    // global file from being read.
    loadLocal();
    loadGlobal();

    isConfigurationLoaded = true;
} 

/*****************************************************************************/
/**
 * This method returns web top root directory.<br><br>
 * 
 * @return web top root directory 
 *****************************************************************************/
public static String getWebtopRootDir() { loadConfiguration(); return (getRootDirectory() + "/privateTemplates/" + "webtop"); }

/*****************************************************************************/
/**
 * This method loads local configuration file. 
 *****************************************************************************/
private static void loadLocal() {
    try {
	ConfigurationFile config = new ConfigurationFile(localPropertyFileName);
	templateRootDirectory =  config.getStringValue("TemplateRootDirectory");

    	// The container's java:comp/env entry takes precedence over the file. Any failure, whether
    	// a missing name, no naming context or a value that is not a String, falls back to the
    	// serverURL key in the local file.
    	try {
		Context ctx = new InitialContext();
		Context env = (Context)ctx.lookup("java:comp/env");
		serverURL = (String)env.lookup("serverURL");
	} catch (Exception e) {
		serverURL = config.getStringValue("serverURL");
		System.out.println("error, not context attribute found for serverURL, using properties! ");	
		}
	System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
	System.out.println("serverURL: " + serverURL);
	System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");

	// the id for this server
	serverUniqueID = config.getStringValue("serverUniqueID","No server ID Found");

	downloadRootDir = config.getStringValue("downloadRootDir");
	smtpServer = config.getStringValue("smtpServer","");
	failedoverSmtpServer = config.getStringValue("failedoverSmtpServer","");
	lorlelinDownloadURL = config.getStringValue("lorlelinDownloadURL","");
	// Any nonzero value, including a negative one, keeps the reaper active, and a missing key
	// reads as 1.
	isReaperActive = (config.getIntValue("reaperActive",1) == 0) ? false : true;
	statusUpdateLogDir = config.getStringValue("statusUpdateLogDir","");
	
	pririTiaURL = config.getStringValue("pririTiaURL");
	adminURL = config.getStringValue("adminURL");
	pririTiaAtLorlelinNet = config.getStringValue("pririTiaAtLorlelinNet");

	hashedPasswordOnly = config.getStringValue("hashedPasswordOnly");

    // Only the exact string "true" turns the flag on; "True" or "yes" leave it false.
    isSystemBetaFlag = 
	   config.getStringValue("systemBetaFlag", "false").equals("true");

       digicertID = config.getStringValue("digicertID");

	System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
	System.out.println("isSystemBetaFlag: " + isSystemBetaFlag);
	System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");

	downloadURL = config.getStringValue("downloadURL");
	backupDownloadURL = config.getStringValue("backupDownloadURL");
	System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
	System.out.println("downloadURL: " + downloadURL );
	System.out.println("backupDownloadURL: " + backupDownloadURL );
	System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");

	installerURL = config.getStringValue("installerURL");
	System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
	System.out.println("installerURL: " + installerURL );
	System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");

	
	// set the debug variable for lorlelin.servlet.util.b
	boolean DEBUG = (config.getIntValue("debugHTML",0) != 0);

	// This passes true only when debugHTML is a nonzero integer; 0 or a missing key passes false.
	lorlelin.servlet.util.HtmlTemplate.setAlwaysReload(DEBUG);
		
	config.close();
	}
    catch (Exception e) {
	// After an exception, fields read before the failure keep their new values and the rest keep
	// their initial values.
	e.printStackTrace();
	System.out.println("ERROR in loading Local configuration file");
    }
}

/*****************************************************************************/
/**
 * This method loads global configuration file.
 *****************************************************************************/
private static void loadGlobal() {
    try {
	ConfigurationFile config = new ConfigurationFile(globalPropertyFileName);
	minimumPasswordLength      = config.getIntValue("minimumPasswordLength",8);
	// 1000*60*30 = 1,800,000 ms, the same 30 minutes as the field's initial value.
	defaultMaxIdleTime         = config.getIntValue("defaultMaxIdleTime",1000*60*30); // 30 mins
	defaultTimeZone            = config.getStringValue("defaultTimeZone","PST");
        
	config.close();
	}
    catch (Exception e) {
	// No stack trace is printed here. minimumPasswordLength, defaultMaxIdleTime and
	// defaultTimeZone keep their initial 5, 30 minutes and null.
	System.out.println("ERROR in loading global configuration file");
    }
}

/*****************************************************************************/
/**
 * This method returns root directory of template file.<br><br>
 * 
 * @return root directory of template file.
 *****************************************************************************/
public static String getRootDirectory() {
   loadConfiguration();
   return templateRootDirectory;
}

/*****************************************************************************/
/**
 * This method returns download url of Lorlelin server.<br><br>
 * 
 * @return download url of Lorlelin server.
 *****************************************************************************/
public static String getLorlelinDownLoadURL() {  loadConfiguration();  return lorlelinDownloadURL;}

/*****************************************************************************/
/**
 * This method returns status update log directory.<br><br>
 * 
 * @return status update log directory.
 *****************************************************************************/
public static String getStausUpdateLogDirectory() { loadConfiguration(); return statusUpdateLogDir; }
}
