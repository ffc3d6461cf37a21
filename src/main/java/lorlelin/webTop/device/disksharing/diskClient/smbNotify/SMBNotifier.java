package lorlelin.webTop.device.disksharing.diskClient.smbNotify;

import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.smb.server.notify.NotifyChangeHandler;

import java.io.File;
import java.util.Vector;

import lorlelin.webTop.device.disksharing.diskClient.DiskClient;
import lorlelin.webTop.device.disksharing.diskClient.DiskClientSMBMessageProcessor;
import lorlelin.webTop.device.disksharing.diskClient.internal.DiskClientInterface;

/**
 * SMBNotifier uses a DiskDeviceContextRegistry to look up the
 * DiskDeviceContext of the shares and notifies SMB clients when:
 * <p/>
 * A file has been added.
 * A file has been deleted.
 * A file has been renamed.
 * A directory has been added.
 * The attributes for a file has changed.
 *
 */
public class SMBNotifier
{
	// NL Device Context Registry
	private DiskDeviceContextRegistry deviceContext = null;

	// Notification actions handled by processNotify()
	private final static int ACTION_ADD_NEW_FILE = 1;
	private final static int ACTION_ADD_NEW_DIRECTORY = 2;
	private final static int ACTION_DELETE = 3;
	private final static int ACTION_ATTRIBUTE_CHANGE = 4;
	private final static int ACTION_RENAME = 5;

	/** This instance of the class is a singleton */
	private static SMBNotifier instance = null;

	/**
	 * get()
	 *
	 * Returns the singleton instance, creating it on first use.
	 *
	 * @return public static SMBNotifier
	 */
	public static SMBNotifier get()
	{
		if (instance == null)
		{
			instance = new SMBNotifier();
		}

		return instance;
	}

	/**
	 * Constructor for initialising a SMBNotifier instance and the
	 * DiskDeviceContextRegistry for registration of the NL device
	 * and context.
	 */
	public SMBNotifier()
	{
		// Each instance owns its own registry, so contexts registered on one instance are never
		// seen by notifications sent through another.
		deviceContext = new DiskDeviceContextRegistry();
	}

	/**
	 * Returns the DiskDeviceContextRegistry instance used for
	 * registration of the device contexts.
	 * @return DiskDeviceContextRegistry
	 */
	public DiskDeviceContextRegistry getDeviceContextRegistry()
	{
		return deviceContext;
	}

	/**
	 * Used by a DiskClient instance to indicate that a new file has been added.
	 * The SMBNotifier instance uses the DiskClientInterface instance and the
	 * file path to locate the concerning shares and notifies their clients
	 * that the file has been added.
	 *
	 * @param diskClientInterface
	 *            DiskClientInterface
	 * @param path
	 *            String
	 * @param filename
	 *            String
	 */
	public void notifyAddNewFile(DiskClientInterface diskClientInterface, String path, String filename)
	{
		processNotify(ACTION_ADD_NEW_FILE, diskClientInterface, path, filename);
	}

	/**
	 * Used by a DiskClient instance to indicate that a new directory has been added.
	 * The SMBNotifier instance uses the DiskClientInterface instance and the
	 * directory path to locate the concerning shares and notifies their clients
	 * that the directory has been added.
	 *
	 * @param diskClientInterface
	 *            DiskClientInterface
	 * @param path
	 *            String
	 */
	public void notifyAddNewDirectory(DiskClientInterface diskClientInterface, String path)
	{
		// Notifier gets from path whether a file or directory has been added and adjusts itself automatically
		processNotify(ACTION_ADD_NEW_DIRECTORY, diskClientInterface, path, null);
	}

	/**
	 * Used by a DiskClient instance to indicate that a file or directory has been deleted.
	 * The SMBNotifier instance uses the DiskClientInterface instance and the
	 * file path to locate the concerning shares and notifies their clients
	 * that the file has been deleted.
	 *
	 * @param diskClientInterface
	 *            DiskClientInterface
	 * @param path
	 *            String
	 * @param filename
	 *            String
	 */
	public void notifyDelete(DiskClientInterface diskClientInterface, String path, String filename)
	{
		// filename can be null when delete occurred on directory
		// Notifier gets from path whether a file or directory has been deleted and adjusts itself automatically
		processNotify(ACTION_DELETE, diskClientInterface, path, filename);
	}

	/**
	 * Used by a DiskClient instance to indicate that the attributes of a file or directory have changed.
	 * The SMBNotifier instance uses the DiskClientInterface instance and the
	 * file path to locate the concerning shares and notifies their clients
	 * that the attributes have changed.
	 *
	 * @param diskClientInterface
	 *            DiskClientInterface
	 * @param path
	 *            String
	 * @param filename
	 *            String (directory entry)
	 */
	public void notifyAttributeChange(DiskClientInterface diskClientInterface, String path, String filename)
	{
		// filename can be null when operation is performed on directory itself
		// Notifier gets from path whether a file or directory has attributes changed and adjusts itself automatically
		processNotify(ACTION_ATTRIBUTE_CHANGE, diskClientInterface, path, filename);
	}

	/**
	 * Used by a DiskClient instance to indicate that a file or folder have
	 * been renamed. The SMBNotifier instance uses the DiskClientInterface
	 * instance and the file paths to locate the concerning shares and
	 * notifies their clients for both the old and the new name.
	 *
	 * @param diskClientInterface
	 *            DiskClientInterface
	 * @param oldPathAndName
	 *            String[] namely: path, filename
	 * @param newPathAndName
	 *            String[] namely: path, filename
	 */
	public void notifyRename(DiskClientInterface diskClientInterface, String[] oldPathAndName, String[] newPathAndName)
	{
		// Both arrays must hold at least two elements (path, then filename). The filename element
		// may be null for a directory. The old name is notified first, then the new one, both with
		// the rename action.
		processNotify(ACTION_RENAME, diskClientInterface, oldPathAndName[0], oldPathAndName[1]);
		processNotify(ACTION_RENAME, diskClientInterface, newPathAndName[0], newPathAndName[1]);
	}

	/**
	 * Processes the notifications in the SMBNotifier instance.
	 *
	 * @param action
	 *            int
	 * @param diskClientInterface
	 *            DiskClientInterface
	 * @param path
	 *            String
	 * @param filename
	 *            String
	 */
	private void processNotify(int action, DiskClientInterface diskClientInterface, String path, String filename)
	{
		// All preparations for the notifying of a File or Directory is handled in this method

		// Control check on disk client interface instance
		if (diskClientInterface == null)
		{
			// A missing interface or path drops the notification silently, with nothing sent to
			// any share.
			return;
		}

		// Check on parameters
		if (path == null)
		{
			return;
		}

		// Depending on
		// - filename (file or directory)
		// - add, delete, attributeChange or rename
		// -- do some meshing of the paths, etc. to make it fit the generalised NL

		// Check if we need a filename
 		String fullFileName = path;
  		// The joined name is used only for the directory test below; share lookup and relative
  		// paths use the path alone. With path "d:\data" and filename "a.txt" on Windows it becomes
  		// "d:\data\a.txt".
  		if (filename != null)
 		{
  			fullFileName += File.separatorChar;
  			fullFileName += filename;
  		}

  		// Check if we are handling a directory or a file
		File f = new File(fullFileName);
		// File.isDirectory() is false for a path that no longer exists, so a deleted node or the
		// old name of a renamed node is reported as not a directory.
		boolean isDirectory = f.isDirectory();

 		DiskDeviceContext diskDeviceContext = null;
 		ShareNameResult shareName = null;

 		// Get the share name results based on the root directory
 		DiskClientSMBMessageProcessor msgProcessor = (DiskClientSMBMessageProcessor) ((DiskClient) diskClientInterface).getSMBProcessor();

 		// Note that a file can be shared by multiple share names
 		Vector shareNameList = msgProcessor.getShareNamesBasedOnRootDirectory(path);

 		// One notification is sent for every share whose root contains the path, because a file
 		// can be visible through several shares.
 		int shareNameListIdx = 0;

 		while (shareNameListIdx < shareNameList.size())
 		{
 			// Obtain the share name instance
 			shareName = (ShareNameResult) (shareNameList.elementAt(shareNameListIdx));

 			// Get the relative path
 			String realativePath = getRelativePath(shareName.getRootDirectory(), path);

 			// Prefix the multi share name when there is one
 			if (realativePath != null && shareName.getMultiShareName() != null && !"".equals(shareName.getMultiShareName()))
 			{
				// Example: multi share name "m1" and relative path "\docs" give "\m1\docs"; a
				// share root itself (relative path "") gives "\m1". Null or empty names leave the
				// path unchanged.
				realativePath = "\\" + shareName.getMultiShareName() + realativePath;
 			}

 			// Check and execute the action on the notify path that must be handled
 			if (realativePath != null)
 			{
				// Shares whose path lies outside their root, or that have no registered context,
				// are skipped silently.
				diskDeviceContext = deviceContext.getDiskContext(shareName.getShareName());

				if (diskDeviceContext != null)
				{
					// An unknown action code matches no case, so nothing is sent for that share.
					switch (action)
					{
					case ACTION_ADD_NEW_FILE:
						performNotifyAddNewFile(diskDeviceContext, realativePath, filename, isDirectory);
						break;
					case ACTION_ADD_NEW_DIRECTORY:
						// The filename is not passed on, because notifyAddNewDirectory always
						// supplies null.
						performNotifyAddNewDirectory(diskDeviceContext, realativePath, isDirectory);
						break;
					case ACTION_DELETE:
						performNotifyDelete(diskDeviceContext, realativePath, filename, isDirectory);
						break;
					case ACTION_ATTRIBUTE_CHANGE:
						performNotifyAttributeChange(diskDeviceContext, realativePath, filename, isDirectory);
						break;
					case ACTION_RENAME:
						performNotifyRename(diskDeviceContext, realativePath, filename, isDirectory);
						break;
					}
				}
 			}

 			// Increment share name index
			++shareNameListIdx;
 		}

		return;
	}

	/**
	 * This method returns the relative path. It removes the root directory
	 * from the full path, or returns null if the path is not below it.
	 *
	 * @param rootDir
	 *            String
	 * @param filePath
	 *            String
	 * @return String
	 */
	private String getRelativePath(String rootDir, String filePath)
	{
		// Both paths are converted to backslashes and compared case-insensitively, so "C:/share"
		// matches "c:\share\docs" and yields "\docs". The root directory must not be null, because
		// convertSeperators dereferences it.
		rootDir = convertSeperators(rootDir, '\\');
		filePath = convertSeperators(filePath, '\\');

		if (!filePath.toLowerCase().startsWith(rootDir.toLowerCase()))
		{
			return null;
		}
		else
		{
			// Continue with the processing since this is our file
			String filePathRemoveSharePath = filePath.substring(rootDir.length(), filePath.length());

			// If the remaining path is just one slash after the removal, then return nothing
			if (filePathRemoveSharePath.equalsIgnoreCase("\\"))
			{
				// A path equal to the root, with or without one trailing backslash, maps to "",
				// which means the share root.
				return "";
			}
			else
			{
				return filePathRemoveSharePath;
			}
		}
	}

	/**
	 * This method returns the parent directory, i.e. the part of the path
	 * before the last seperator.
	 *
	 * @param relativePath
	 * @return String
	 */
	private String getParentDir(String relativePath)
	{
		String parentDir = relativePath;
		int indexSep = -1;
		int startIndex = 0;
		int currentIndex = 0;

		// Find the last occurance of seperator character.
		while ((currentIndex = parentDir.indexOf("\\", startIndex)) != -1)
		{
			indexSep = currentIndex;
			startIndex = indexSep + 1;
		}

		// Example: "\docs\sub" gives "\docs", "\docs" gives "" (text before index 0), and a path
		// without any backslash also gives the root "".
		if (indexSep == -1)
		{
			parentDir = "";
		}
		else
		{
			parentDir = relativePath.substring(0, indexSep);
		}

		// Double check whether we are not taking the root directory
		if (parentDir.equalsIgnoreCase("\\"))
		{
			// A lone backslash also stands for the share root, so it is normalised to "".
			parentDir = "";
		}

		return (parentDir);
	}

	/**
	 * This method notifies all clients about the renaming of a file or
	 * directory. It notifies the parent directory of the affected node and
	 * the attributes of the node.
	 *
	 * @param diskDeviceContext
	 *            DiskDeviceContext
	 * @param relativePath
	 *            String
	 * @param filename
	 *            String
	 * @param isDirectory
	 *            boolean
	 */
	private void performNotifyRename(DiskDeviceContext diskDeviceContext, String relativePath, String filename, boolean isDirectory)
	{
		NotifyChangeHandler ctxChgHandler = diskDeviceContext.getChangeHandler();

		if (ctxChgHandler == null)
		{
			return;
		}
		else
		{
			if (filename != null)
			{
				// Change occurred on file
				ctxChgHandler.notifyDirectoryChanged(3, relativePath);
				// A backslash is inserted only when the path lacks one, so root "" gives "\a.txt"
				// and "\docs\" gives "\docs\a.txt".
				String fileNodeName = relativePath + (relativePath.endsWith("\\") ? "" : "\\") + filename;
				ctxChgHandler.notifyAttributesChanged(fileNodeName, isDirectory);
			}
			else
			{
				// Change occurred on directory
				String parentDir = getParentDir(relativePath);
				// For a renamed directory, the parent listing is notified before the node itself,
				// so clients watching either one are told.
				ctxChgHandler.notifyDirectoryChanged(3, parentDir);
				ctxChgHandler.notifyAttributesChanged(relativePath, isDirectory);
			}
		}
	}

	/**
	 * This method notifies all clients about the attribute changes in a file
	 * or directory. It notifies the directory of the affected node and, for
	 * a file, all attributes including the file size, the changes in the last
	 * access time and last write time.
	 *
	 * @param diskDeviceContext
	 *            DiskDeviceContext
	 * @param relativePath
	 *            String
	 * @param filename
	 *            String
	 * @param isDirectory
	 *            boolean
	 */
	private void performNotifyAttributeChange(DiskDeviceContext diskDeviceContext, String relativePath, String filename, boolean isDirectory)
	{
		NotifyChangeHandler ctxChgHandler = diskDeviceContext.getChangeHandler();

		if (ctxChgHandler == null)
		{
			return;
		}
		else
		{
			// The directory listing is always notified. Node attributes, size and times are sent
			// only for a file entry; with a null filename only this call happens.
			ctxChgHandler.notifyDirectoryChanged(3, relativePath);

			// This can be notified to both file and directory, if filename is not null, it is file attribute changes, otherwise directory attribute changes.
			if (filename != null)
			{
				String fileNodeName = relativePath + (relativePath.endsWith("\\") ? "" : "\\") + filename;
				ctxChgHandler.notifyAttributesChanged(fileNodeName, isDirectory);
				ctxChgHandler.notifyFileSizeChanged(fileNodeName);
				ctxChgHandler.notifyLastAccessTimeChanged(fileNodeName, isDirectory);
				ctxChgHandler.notifyLastWriteTimeChanged(fileNodeName, isDirectory);
			}
		}
	}

	/**
	 * This method notifies all clients about the deletion of a file or
	 * directory.
	 *
	 * @param diskDeviceContext
	 *            DiskDeviceContext
	 * @param relativePath
	 *            String
	 * @param filename
	 *            String
	 * @param isDirectory
	 *            boolean
	 */
	private void performNotifyDelete(DiskDeviceContext diskDeviceContext, String relativePath, String filename, boolean isDirectory)
	{
		NotifyChangeHandler ctxChgHandler = diskDeviceContext.getChangeHandler();

		if (ctxChgHandler == null)
		{
			return;
		}
		else
		{
			if (filename != null)
			{
				// Change occurred on file
				ctxChgHandler.notifyDirectoryChanged(3, relativePath);
			}
			else
			{
				// Change occurred on directory
				String parentDir = getParentDir(relativePath);
				ctxChgHandler.notifyDirectoryChanged(3, parentDir);
				// A deleted directory is notified on its parent first and then on its own path, so
				// watchers of both are told.
				ctxChgHandler.notifyDirectoryChanged(3, relativePath);
			}
		}
	}

	/**
	 * This method notifies all clients about the creation of a new directory.
	 * It notifies the parent directory and the new directory.
	 *
	 * @param diskDeviceContext
	 *            DiskDeviceContext
	 * @param relativePath
	 *            String
	 * @param isDirectory
	 *            boolean
	 */
	private void performNotifyAddNewDirectory(DiskDeviceContext diskDeviceContext, String relativePath, boolean isDirectory)
	{
		NotifyChangeHandler ctxChgHandler = diskDeviceContext.getChangeHandler();

		if (ctxChgHandler == null)
		{
			return;
		}
		else
		{
			String parentDir = getParentDir(relativePath);
			// The parent is notified first so clients watching it see the new entry; the new
			// directory's own path follows.
			ctxChgHandler.notifyDirectoryChanged(3, parentDir);
			ctxChgHandler.notifyDirectoryChanged(3, relativePath);
		}
	}

	/**
	 * This method notifies all clients about the addition of a new file. It
	 * notifies the parent directory of the new file and all attributes
	 * including the file size, the changes in the last access time and last
	 * write time.
	 *
	 * @param diskDeviceContext
	 *            DiskDeviceContext
	 * @param relativePath
	 *            String
	 * @param filename
	 *            String
	 * @param isDirectory
	 *            boolean
	 */
	private void performNotifyAddNewFile(DiskDeviceContext diskDeviceContext, String relativePath, String filename, boolean isDirectory)
	{
		NotifyChangeHandler ctxChgHandler = diskDeviceContext.getChangeHandler();

		if (ctxChgHandler == null)
		{
			return;
		}
		else
		{
			// new file added to the parent directory
			ctxChgHandler.notifyDirectoryChanged(3, relativePath);

			// With a null filename only the directory listing is notified; the per-file calls
			// below need the joined node name.
			if (filename != null)
			{
				// Change occurred on file
				String fileNodeName = relativePath + (relativePath.endsWith("\\") ? "" : "\\") + filename;
				// create file
				ctxChgHandler.notifyFileChanged(1, fileNodeName);
				// write file
				ctxChgHandler.notifyFileChanged(3, fileNodeName);
				// create directory operation refers to directory operation itself
				ctxChgHandler.notifyDirectoryChanged(1, fileNodeName);
				// attributes changed
				ctxChgHandler.notifyAttributesChanged(fileNodeName, isDirectory);
				// file size changed
				ctxChgHandler.notifyFileSizeChanged(fileNodeName);
				// last access time and write time can be changed
				ctxChgHandler.notifyLastAccessTimeChanged(fileNodeName, isDirectory);
				ctxChgHandler.notifyLastWriteTimeChanged(fileNodeName, isDirectory);
			}
		}
	}

	// This method takes input message and returns the same message but with the separators substituted with the sep character.
	private String convertSeperators(String msg, char sep)
	{
		// Every '/' and '\' is replaced with sep, so mixed separators compare equal afterwards. A
		// null msg throws NullPointerException.
		StringBuffer buffer = new StringBuffer();
		int i = 0;

		while (i < msg.length())
		{
			char ch = msg.charAt(i++);

			if (ch == '\\' || ch == '/')
			{
				buffer.append(sep);
			}
			else
			{
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}
}
