package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.util.List;

/**
 * Static helpers that extract path components and decide whether file actions need an encrypted
 * channel.
 */
public class Common{
	public static final String messageName="FileMessage";
	/**
	 * Extensions, without the dot, that may travel unencrypted. They are compared
	 * case-insensitively.
	 */
	private static final String[] mayBeUnencrypted = {"aac", "aif", "aiff", "avi", "flac", "m4a",
		"m4p", "mkv", "mov", "mp3", "mp4", "mpeg", "mpg", "mts", "ogg", "tp", "ts", "wav",
		"wma", "wmv"};
	private static final char EXTENSION_DELIMITER_CHAR = '.';
	private static final Log log;
	static
	{
		// The class object is loaded by name once and cached in commonClass.
		log=LogFactory.getLog((Common.commonClass==null ? (Common.commonClass=loadClass("com.priritia.fileSystem.implementations.singleDestination.Common")) : Common.commonClass));
	}

	/**
	 * A path without an extension is never treated as unencrypted. isRequiresEncryption gives the
	 * opposite answer for every path.
	 */
	private static boolean isUnencrypted(FileIdentifier fileId) {
		String extensionStr = Common.getPathExtensionFromPathname(fileId.getPathName());
		if (extensionStr == null) return false;

		for (int i=0; i < mayBeUnencrypted.length; ++i) {
			String allowedUnencryptedExtension = mayBeUnencrypted[i];
			if (extensionStr.equalsIgnoreCase(allowedUnencryptedExtension)) {
				return true;
			}
		}

		return false;
	}

	private static boolean isRequiresEncryption(FileIdentifier fileId) {
		String extensionStr = Common.getPathExtensionFromPathname(fileId.getPathName());
		if (extensionStr == null) return true;

		for (int i=0; i < mayBeUnencrypted.length; ++i) {
			String allowedUnencryptedExtension = mayBeUnencrypted[i];
			if (extensionStr.equalsIgnoreCase(allowedUnencryptedExtension)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the file extension for the given pathname. Will return <code>null</code> if the pathname does not
	 * have an extension.
	 *
	 * @param pathname The pathname for which is to return the extension from.
	 * @return The file extension for the given pathname, or <code>null</code> if it doesn't have one.
	 * @throws NullPointerException Thrown in case the given <code>pathname</code> is not well-formed.
	 */
	private static String getPathExtensionFromPathname(String pathname) throws NullPointerException {
		// A dot before the last '/' belongs to a directory, so it gives no extension.
		// "/D1/a.b/readme" yields null, "/D1/song.MP3" yields "MP3" and "/D1/name." yields "". A
		// path with a dot but no '/' throws.
		int indexDelimiter = pathname.lastIndexOf(EXTENSION_DELIMITER_CHAR, pathname.length());
		if (indexDelimiter == -1) {
			return null;
		}

		int indexSeparator = pathname.lastIndexOf('/', pathname.length());
		if (indexSeparator == -1) {
			throw new NullPointerException("pathname not well-formed: \"" + pathname + "\".");
		}

		if (indexSeparator > indexDelimiter) {
			return null;
		}

		return pathname.substring(indexDelimiter + 1);
	}

	/**
	 *
	 * @param pathIndex The index of the path component to be returned. The device name has index
	 * zero, if this variable has value zero this method will return the device name.
	 * @throws NullPointerException If the given <code>pathName</code> is not well-formed. A well-formed path
	 * name must start with <code>&quot;/&quot;</code>.
	 */
	public static String getPathComponentFromFileId(FileIdentifier fileId, int pathIndex) throws NullPointerException {
		String pathName = fileId.getPathName();
		// An empty path name throws StringIndexOutOfBoundsException here, before the check.
		if (pathName.charAt(0) != '/') {
			throw new NullPointerException("pathName not well-formed: \"" + pathName + "\".");
		}

		int startIndex = 0;
		// Each step moves startIndex to the next '/'. For "/D1/dir/f.txt", index 0 gives "D1",
		// index 1 gives "dir" and index 3 gives null.
		for (int i=0; i < pathIndex; ++i) {
			startIndex = pathName.indexOf('/', startIndex + 1);
			if (startIndex == -1) {
				// Soft fail.
				return null;
			}
		}

		int endIndex = pathName.indexOf('/', startIndex + 1);
		if (endIndex == -1) {
			endIndex = pathName.length();
		}

		// A trailing slash gives an empty component: "/D1/" with index 1 returns "".
		return pathName.substring(startIndex + 1, endIndex);
	}

	/**
	 * Returns <tt>true</tt> if encrypted channels are enabled and any of the given actions
	 * does not allow unsecured transmission.
	 */
	public static boolean requiresEncryption(List priritiaFileActionList) {
		// When encrypted channels are disabled the actions are not inspected at all. An empty list
		// returns false.
		boolean enableEncryptedChannel = ResourceUtilities.getResourceBoolean("priritia4", "EnableEncryptedChannel");
		if (enableEncryptedChannel == false) return false;

		for (int i=0; i < priritiaFileActionList.size(); ++i) {
			PririTiaFileAction pririTiaFileAction = (PririTiaFileAction) priritiaFileActionList.get(i);
			if (pririTiaFileAction.allowUnsecuredTransmission() == false) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns <tt>null</tt> on error.
	 */
	public static SessionIdentifier getCommonSessionIdentifier(List priritiaFileActionList) {
		// An empty list returns null, the same result as a session mismatch.
		SessionIdentifier commonSessionId = null;
		for (int i=0; i < priritiaFileActionList.size(); ++i) {
			PririTiaFileAction pririTiaFileAction = (PririTiaFileAction) priritiaFileActionList.get(i);
			SessionIdentifier sessionId = pririTiaFileAction.getFile().getSession();

			if (commonSessionId == null) {
				commonSessionId = sessionId;
			}

			if (!commonSessionId.equals(sessionId)) {
				log.error("commonSessionId:" + commonSessionId.toString() + ", current sessionId:" + sessionId.toString());
				return null;
			}
		}

		return commonSessionId;
	}
	
	/**
	 * Get common destination name of <code> fileActionList</code> for Root Directories.
	 * Destination indicates device like D123456.
	 * Returns <code>null</code> on error.
	 * 
	 */
	public static String getCommonDestinationName(List fileActionList) {
		// An empty list, an action without a file and a mismatch between devices all return null.
		String commonDestination = null;
		for (int i = 0; i < fileActionList.size(); ++i) {
			PririTiaFileAction fileAction = (PririTiaFileAction) fileActionList.get(i);
			if (null == fileAction.getFile())
				return null;

			// Throws NullPointerException for a path that does not start with '/'.
			String destination = getPathComponentFromFileId(fileAction.getFile(), 0);// get the first name from path.it is device name

			if (commonDestination == null) {
				commonDestination = destination;
			}
			
			if (!commonDestination.equals(destination)) {
				return null;
			}
		}

		return commonDestination;
	}

	/**
	 * Get the MEID of the device to which the specified file belongs (e.g. 
	 * "D371187").
	 * 
	 * Note that execution of this method assumes that the specified path name 
	 * contains at least 2 elements including the root element (e.g. this 
	 * method assumes "/D371178/readme.txt").
	 * 
	 * @param pathName 
	 *            Path name of the file to be inspected.
	 * @return The MEID of the device containing the specified file (e.g. 
	 *         "D371187"). 
	 * @throws Exception 
	 *            Thrown if the specified file name does not follow the expected 
	 *            path name structure (i.e. cannot find ROOT and SEPARATOR 
	 *            element).
	 */
	public static String getDeviceName(String pathName) throws Exception {
        try {
    		if (pathName.startsWith("/") == false) {
    			throw new NullPointerException("missing root prefix in " + pathName);
    		}
    
    		// indexOf from position 1 returns either -1 or a value of at least 1, so only a
    		// missing second '/' fails. "/D1/x" gives "D1", and "/D371178" throws.
    		int separatorIndex = pathName.indexOf('/', 1);
    		if (separatorIndex < 1) {
    			throw new NullPointerException("missing separator in " + pathName);
    		}
    
    		return pathName.substring(1, separatorIndex);
        }
        catch (Exception e) {
            throw e;
        }
	}

	/**
	 * @see Common#getDeviceName(java.lang.String)
	 * 
	 * @throws Exception  
	 */
	public static String getDeviceName(
				FileIdentifier		fileId
			) throws Exception {
		// The identifier's getName() must have the "/device/..." form checked above.
		return Common.getDeviceName(fileId.getName());
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError. rethrow uses an unchecked generic cast
	 * so that any Throwable can leave this method without being declared.
	 */
	static Class loadClass(String p0)
	{
		try {
			try {
				return Class.forName(p0);
			}
			catch(ClassNotFoundException p1) {
				throw ((NoClassDefFoundError)(new NoClassDefFoundError()).initCause(p1));
			}
		}
		catch(Throwable p2) {
			throw rethrow(p2);
		}
	}

	static Class commonClass;
	private static <T extends Throwable> RuntimeException rethrow(Throwable p0) throws T {
		throw (T)p0;
	}
}
