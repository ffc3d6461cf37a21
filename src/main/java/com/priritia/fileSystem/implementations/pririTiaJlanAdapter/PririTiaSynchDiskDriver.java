package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.exception.PririTiaAccessDeniedException;
import com.priritia.fileSystem.exception.PririTiaDirectoryNotEmptyException;
import com.priritia.fileSystem.exception.PririTiaFileExistsException;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.fileSystem.exception.PririTiaFileNotFoundException;
import com.priritia.fileSystem.FileSystemFactory;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;
import com.drabedor.locking.LockConflictException;
import com.drabedor.locking.NotLockedException;
import com.drabedor.server.SrvSession;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.DeviceContextException;
import com.drabedor.server.filesys.AccessDeniedException;
import com.drabedor.server.filesys.DirectoryNotEmptyException;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.DiskSizeInterface;
import com.drabedor.server.filesys.FileExistsException;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileName;
import com.drabedor.server.filesys.FileOfflineException;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.FileSharingException;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.SrvDiskInfo;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.server.locking.FileLockingInterface;
import com.drabedor.server.locking.LockManager;
import com.drabedor.smb.LockingAndX;
import com.drabedor.smb.server.disk.NIOFileLock;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Adapts the file server's disk, disk-size and locking interfaces to remote file actions. Most
 * calls queue one or more requests on the shared action handler, send them together with
 * sendAndWait, and turn the remote cause into the matching server exception.
 */
public class PririTiaSynchDiskDriver implements DiskInterface, DiskSizeInterface,
		FileLockingInterface
{
	/**
	 * GET_DISKINFORMATION_CAHCE_LIFECYCLE
	 * */
	private static final int CACHE_ITEM_LIFECYCLE = ResourceUtilities
			.getResourceInt("priritia4", "getdiskinfo_cache_lifecycle", 10 * 1000);

	/**
	 * Holds the disk geometry last returned for a share root and the time until which it may be
	 * reused.
	 */
	private class CachedResponse
	{
		private SrvDiskInfo diskInfo;

		private long aliveTime;
	}

	/**
	 * LockManager
	 * */
	private final PririTiaLockManager lockManager;

	/**
	 * FileActionSender
	 * */
	private final FileActionSender fileActionSender;

	/**
	 * time out
	 * */
	private static final long SEND_TIMEOUT = PririTiaFileActionHandler.DEFAULT_TIME_OUT;

	/**
	 * LOGGER
	 * */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(PririTiaSynchDiskDriver.class);

	/**
	 * DEBUG
	 * */
	private static final boolean DEBUG = LOGGER.isDebugEnabled();

	/**
	 * staticSupplier
	 * */
	private static FileSystemInterface staticSupplier = null;

	/**
	 * Reference to the associated DiskDriverManager instance.
	 */
	private final DiskDriverManager diskDriverManager;
	/**
	 * <FileIdentifier,CachedResponse>
	 */
	private final Map GetDiskInfoRequestMap = new ConcurrentHashMap();

	/**
	 * PriritiaSynchDiskDriver
	 * */
	public PririTiaSynchDiskDriver(FileActionSender fileActionSender,
			DiskDriverManager diskDriverManager)
	{
		this.fileActionSender = fileActionSender;
		this.diskDriverManager = diskDriverManager;
		// The lock manager is given this instance during construction. Both final fields are
		// assigned first so that it sees them set.
		this.lockManager = new PririTiaLockManager(this);
	}

	/**
	 * PriritiaSynchDiskDriver
	 * */
	public PririTiaSynchDiskDriver(FileSystemInterface staticSupplier)
	{
		this(new FileActionSender(staticSupplier), null);
	}

	/**
	 * PriritiaSynchDiskDriver
	 * */
	public PririTiaSynchDiskDriver()
	{
		// Installs the default file system module and session when no supplier has been set. Later
		// instances reuse whatever supplier is already in place.
		if (staticSupplier == null)
		{
			LOGGER
					.warn("Initialize PririTiaSynchDiskDriver with default module.");
			setStaticSupplier(FileSystemFactory
					.getFileSystemInstance(1));
			setStaticSession(new SessionIdentifier("testSessionName",
					"testUserName"));
		}
		this.fileActionSender = new FileActionSender(staticSupplier);
		this.diskDriverManager = null;
		this.lockManager = new PririTiaLockManager(this);
	}

	/**
	 * setStaticSupplier
	 * */
	public static void setStaticSupplier(FileSystemInterface staticSupplier2)
	{
		staticSupplier = staticSupplier2;
	}

	public static void setStaticSession(
			SessionIdentifier staticSessionIdentifier)
	{
	}

	/** Close an open file.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param file Network file.
	 * @exception IOException The exception description.
	 */
	public void closeFile(SrvSession sess, TreeConnection tree,
			NetworkFile file) throws IOException
	{

		// A handle of any other type is logged and ignored rather than rejected.
		if (!(file instanceof PririTiaNetworkFile))
		{
			LOGGER.error("Invalid NetworkFile instance.");
			return;
		}
		PririTiaNetworkFile networkFile = getPririTiaNetworkFile(file);
		// The local handle is closed before anything is sent. It stays closed even if the send
		// fails with FileOfflineException.
		networkFile.closeFile();
		FileIdentifier fileID = networkFile.getFileIdentifier();
		PririTiaFileActionHandler handler = getFileActionHandler();

		// 发送删除请求
		int actionID = -1;
		// The close request is sent only for files, but the delete request is sent for directories
		// too. Both travel in one round trip, and only the delete result is checked.
		boolean hasDeleteOnClose = file.hasDeleteOnClose();
		if (!networkFile.isDirectory())
		{
			handler.addCloseRequest(fileID);
		}
		if (hasDeleteOnClose)
		{
			actionID = handler.addDeleteRequest(fileID);
		}
		if (!handler.sendAndWait(fileActionSender, SEND_TIMEOUT))
		{
			throw new FileOfflineException("Fail to send close request.");
		}
		if (hasDeleteOnClose)
		{
			try
			{
				handler.checkResponseResult(actionID);
			}
			catch (PririTiaException e)
			{
				Throwable throwable = e.getCause();
				if (throwable instanceof PririTiaAccessDeniedException)
				{
					final String error = new StringBuffer()
							.append("Fail to delete ")
							.append(fileID.getPathName())
							.append(" (delete on close): Access denied.")
							.toString();
					LOGGER.error(error);
					throw new AccessDeniedException(throwable.getMessage());
				}
				// A delete-on-close of a file that is already gone counts as success, and the
				// close returns normally.
				if (throwable instanceof PririTiaFileNotFoundException)
				{
					return;
				}
				if (throwable instanceof PririTiaDirectoryNotEmptyException)
				{
					final String error = new StringBuffer()
							.append("Fail to delete ")
							.append(fileID.getPathName())
							.append(" (delete on close): directory is not empty.")
							.toString();
					LOGGER.error(error);
					throw new DirectoryNotEmptyException(throwable.getMessage());
				}
				if (throwable instanceof PririTiaFileIOException)
				{
					final String error = new StringBuffer()
							.append("Fail to delete ")
							.append(fileID.getPathName())
							.append(" (delete on close): sharing violation.")
							.toString();
					LOGGER.error(error);
					throw new FileSharingException(throwable.getMessage());
				}
				final String error = new StringBuffer().append(
						"Fail to delete ").append(fileID.getPathName()).append(
						" (delete on close).").toString();
				LOGGER.error(error, throwable);
				throw new IOException(throwable.getMessage());
			}
		}
	}

	/** Create a new directory
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param params File open parameters.
	 * @exception IOException The exception description.
	 */
	public void createDirectory(SrvSession sess, TreeConnection tree,
			FileOpenParams params) throws IOException
	{
		if (params == null)
		{
			LOGGER.error("Fail to create directory. params is null.");
			throw new IOException("FileOpenParams is null.");
		}
		try
		{
			FileIdentifier file = diskDriverManager.getFileIdentifier(tree
					.getContext(), params.getPath());
			PririTiaFileActionHandler handler = getFileActionHandler();
			int actionID = handler.addCreateDirectoryRequest(file);
			if (!handler.sendAndWait(fileActionSender, SEND_TIMEOUT))
			{
				throw new FileOfflineException();
			}
			handler.checkResponseResult(actionID);
		}
		catch (PririTiaException e)
		{
			Throwable throwable = e.getCause();
			if (throwable instanceof PririTiaAccessDeniedException)
			{
				String error = new StringBuffer().append(
						"Fail to create directory ").append(params.getPath())
						.append(": Access denied.").toString();
				LOGGER.error(error);
				throw new AccessDeniedException(throwable.getMessage());
			}
			if (throwable instanceof PririTiaFileExistsException)
			{
				String error = new StringBuffer().append("Fail to create ")
						.append(params.getPath()).append(
								": file already existed.").toString();
				LOGGER.error(error);
				throw new FileExistsException(throwable.getMessage());
			}
			String error = new StringBuffer().append("Fail to create ").append(
					params.getPath()).append("; ").append(
					throwable.getMessage()).toString();
			LOGGER.error(error);
			throw new IOException(throwable.getMessage());
		}
	}

	/** Create and open a new file.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param params File open parameters.
	 * @exception IOException The exception description.
	 * @return NetworkFile
	 */
	public NetworkFile createFile(SrvSession sess, TreeConnection tree,
			FileOpenParams params) throws IOException
	{

		if (params == null)
		{
			IOException e = new IOException("FileOpenParams is null.");
			LOGGER.error(e);
			throw e;
		}
		try
		{
			FileIdentifier file = diskDriverManager.getFileIdentifier(tree
					.getContext(), params.getPath());
			PririTiaFileActionHandler handler = getFileActionHandler();
			// Create, open and set-attributes are queued, then sent together with the get-info
			// request in sendActionAndGetFileInfo. A failure in any of them surfaces only through
			// the returned info or a PririTiaException.
			handler.addCreateFileRequest(file);
			handler.addOpenRequest(file, 3);
			// set file attributes
			FileInfo jlanFileInfo = new FileInfo(file.getPathName(),
					(long) 0, -1);
			jlanFileInfo.setFileAttributes(params.getAttributes());
			int setFlags = 4;
			jlanFileInfo.setFileInformationFlags(setFlags);
			PririTiaFileInfo pririTiaFileInfo = new PririTiaFileInfo(file);
			JLanAdapterUtil.fillPririTiaFileInfo(jlanFileInfo, pririTiaFileInfo);
			handler.addSetFileInfoRequest(file, pririTiaFileInfo);
			PririTiaFileInfo fileInfo = sendActionAndGetFileInfo(handler, file,
					false);
			PririTiaNetworkFile netFile = new PririTiaNetworkFile(fileInfo);
			// A created file is always granted access 2, regardless of the access requested in
			// params.
			netFile.setGrantedAccess(2);
			netFile.openFile(true);
			netFile.setFullName(params.getPath());
			return netFile;
		}
		catch (PririTiaException e)
		{
			Throwable throwable = e.getCause();
			if (throwable instanceof PririTiaAccessDeniedException)
			{
				String error = new StringBuffer().append(
						"Fail to create file ").append(params.getPath())
						.append(": Access denied.").toString();
				LOGGER.error(error);
				throw new AccessDeniedException(throwable.getMessage());
			}
			LOGGER.error(new StringBuffer().append("Fail to create file: ")
					.append(params.getPath()).append(". ").append(
							e.getMessage()).toString());
			throw new IOException(new StringBuffer().append(
					"Fail to create file: ").append(params.getPath())
					.toString());
		}
	}

	/** Delete a directory.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param dir Directory name.
	 * @exception IOException The exception description.
	 */
	public void deleteDirectory(SrvSession sess, TreeConnection tree, String dir)
			throws IOException
	{
		if (StringUtils.isBlank(dir))
		{
			LOGGER.error("Invalid directory name.");
			throw new FileNotFoundException("Invalid directory name.");
		}
		try
		{
			deleteFile(tree.getContext(), dir);
		} catch (PririTiaException e)
		{
			Throwable throwable = e.getCause();
			if (throwable instanceof PririTiaAccessDeniedException)
			{
				String error = new StringBuffer().append(
						"Fail to delete directory ").append(dir).append(
						": Access denied.").toString();
				LOGGER.error(error);
				throw new AccessDeniedException(throwable.getMessage());
			}
			// Only directory deletes map a not-empty cause to DirectoryNotEmptyException.
			// deleteFile maps only access denied.
			if (throwable instanceof PririTiaDirectoryNotEmptyException)
			{
				String error = new StringBuffer().append(
						"Fail to delete directory ").append(dir).append(
						": Directory is not empty.").toString();
				LOGGER.error(error);
				throw new DirectoryNotEmptyException(throwable.getMessage());
			}
			LOGGER.error(new StringBuffer().append("Fail to delete ").append(
					dir).toString());
			throw new IOException(e.getMessage());
		}
	}

	/** Delete a file.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param name Name of file to be deleted.
	 * @exception IOException The exception description.
	 */
	public void deleteFile(SrvSession sess, TreeConnection tree, String name)
			throws IOException
	{
		if (StringUtils.isBlank(name))
		{
			LOGGER.error("Invalid name.");
			throw new FileNotFoundException("Invalid name.");
		}
		try
		{
			deleteFile(tree.getContext(), name);
		} catch (PririTiaException e)
		{
			Throwable throwable = e.getCause();
			if (throwable instanceof PririTiaAccessDeniedException)
			{
				String error = new StringBuffer().append(
						"Fail to delete file ").append(name).append(
						": Access denied.").toString();
				LOGGER.error(error);
				throw new AccessDeniedException(throwable.getMessage());
			}
			LOGGER.error(new StringBuffer().append("Fail to delete ").append(
					name).toString());
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * deleteFile.
	 * 
	 * @param context
	 *            DeviceContext
	 * @param fileName
	 *            String
	 * @throws PririTiaException
	 * @throws IOException 
	 * @throws FileOfflineException 
	 */
	private void deleteFile(DeviceContext context, String fileName)
			throws PririTiaException, IOException
	{
		FileIdentifier file = diskDriverManager.getFileIdentifier(context,
				fileName);
		PririTiaFileActionHandler handler = getFileActionHandler();
		int actionID = handler.addDeleteRequest(file);
		if (!handler.sendAndWait(fileActionSender, SEND_TIMEOUT))
		{
			throw new FileOfflineException();
		}
		// A false result is wrapped as a PririTiaException with no cause. Callers then find a null
		// cause and fall through to a plain IOException.
		if (!handler.checkResponseResult(actionID))
		{
			throw new PririTiaException("Unexpect FileAction result.");
		}
	}

	/** Check if a file exists.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param name File name to check.
	 * @return int 0: not found, 1: file, 2: directory
	 */
	public int fileExists(SrvSession sess, TreeConnection tree, String name)
	{
		// Returns 0 for not found, 1 for a file and 2 for a directory. Any remote failure,
		// including offline, also reports 0.
		if (name == null)
		{
			LOGGER.error("File name is null.");
			return 0;
		}
		try
		{
			FileIdentifier file = diskDriverManager.getFileIdentifier(tree
					.getContext(), name);
			PririTiaFileActionHandler handler = getFileActionHandler();
			PririTiaFileInfo fileInfo = sendActionAndGetFileInfo(handler, file,
					false);
			if (!fileInfo.isDirectory())
			{
				return 1;
			}
			return 2;
		}
		catch (PririTiaException e)
		{
			return 0;

		}
		catch (IOException e)
		{
			LOGGER.error(new StringBuffer().append(e.getClass()).append(
					" has been thrown.").toString());
			return 0;
		}
	}

	/** Flush buffered file data to the file.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param file Network file details.
	 * @exception IOException The exception description.
	 */
	public void flushFile(SrvSession sess, TreeConnection tree,
			NetworkFile file) throws IOException
	{
		PririTiaNetworkFile networkFile = null;
		if ((networkFile = getPririTiaNetworkFile(file)) == null)
		{
			LOGGER.error(new StringBuffer().append("File ").append(
					file.getFullName()).append(" is invalide NetworkFile")
					.toString());
			return;
		}
		// Flushes locally, then sends the remote flush without waiting. A remote flush failure is
		// never reported to the caller.
		file.flushFile();
		FileIdentifier fileID = networkFile.getFileIdentifier();
		PririTiaFileActionHandler handler = getFileActionHandler();
		handler.addFlushRequest(fileID);
		handler.sendAsynch(fileActionSender);
	}

	/** Get file information.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param name File name.
	 * @exception IOException The exception description.
	 */
	public FileInfo getFileInformation(SrvSession sess, TreeConnection tree,
			String name) throws IOException
	{
		if (name == null)
		{
			LOGGER.error("file name is null. ");
			// A null name or any remote failure yields null rather than an exception. Other
			// IOExceptions still propagate.
			return null;
		}
		try
		{
			return buildFileInformation(tree.getContext(), name, name);
		}
		catch (PririTiaException e)
		{
			if (DEBUG)
				LOGGER.debug(new StringBuffer().append("Fail to get ").append(
						name)
						.append(" information.").append(e.getClass())
						.toString());
		} catch (FileOfflineException e)
		{
			LOGGER.error(new StringBuffer().append("Fail to get ").append(name)
					.append(" information.").append(e.getClass()).toString());
		}
		return null;
	}

	/** Check if the disk device context is read-only.
	 *
	 * @param sess Server session.
	 * @param ctx Device context.
	 * @return boolean
	 */
	public boolean isReadOnly(SrvSession sess, DeviceContext ctx)
	{
		return true;
	}

	/** Open a file.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param params File open parameters.
	 * @exception IOException The exception description.
	 * @return NetworkFile
	 */
	public NetworkFile openFile(SrvSession sess, TreeConnection tree,
			FileOpenParams params) throws IOException
	{
		if (params == null)
		{
			LOGGER.error("Fail to open file, params is null.");
			throw new IOException("FileOpenParams is null.");
		}
		FileIdentifier file = diskDriverManager.getFileIdentifier(tree
				.getContext(), params.getPath());
		PririTiaFileActionHandler handler = getFileActionHandler();
		int grantedAccess = 0;
		try
		{
			int accessMode = 0;
			// Write-only and read-write opens are both granted access 2 and sent with mode 3.
			// Every other open gets access 0 and mode 1.
			if (params.isWriteOnlyAccess() || params.isReadWriteAccess())
			{
				grantedAccess = 2;
				accessMode = 3;
			} else
			{
				grantedAccess = 0;
				accessMode = 1;
			}
			// Only bit 0x10000 of the requested access mode is passed through to the remote open
			// mode.
			if ((params.getAccessMode() & 0x10000) == 0x10000)
			{
				accessMode |= 0x10000;
			}
			PririTiaNetworkFile netFile = null;
			int actionID;
			// Process create file request
			if (params.isOverwrite())
			{
				actionID = handleOverwrite(file, handler, accessMode, params
						.getAttributes());
			}
			else
			{
				actionID = handleOpen(file, handler, accessMode);
			}
			// The open or overwrite requests queued above go out in the same round trip as this
			// get-info request.
			PririTiaFileInfo fileInfo = sendActionAndGetFileInfo(handler, file,
					false);
			netFile = new PririTiaNetworkFile(fileInfo);
			netFile.setGrantedAccess(grantedAccess);
			netFile.openFile(true);
			netFile.setFullName(params.getPath());
			// The open result is checked only for files. For a directory the returned info alone
			// decides success.
			if (!fileInfo.isDirectory())
			{
				if (!handler.checkResponseResult(actionID))
				{
					LOGGER.error(new StringBuffer().append(
							file.getPathName()).append(" does not found.")
							.toString());
					throw new FileNotFoundException(file.getPathName());

				}
			}
			return netFile;
		}
		catch (PririTiaException e)
		{
			Throwable throwable = e.getCause();
			if (throwable instanceof PririTiaAccessDeniedException)
			{
				LOGGER.error(new StringBuffer().append("Open ").append(
						file.getPathName()).append(
						" denied, grantedAccess: ").append(grantedAccess)
						.append(". ").append(throwable.getClass())
						.toString());
				throw new AccessDeniedException(throwable.getMessage());
			}
			LOGGER.error(new StringBuffer().append("Fail to get ").append(
					file.getPathName()).append(" information. ").append(
					e.getClass()).toString());
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * handleOverwrite.
	 * 
	 * @param file
	 *            FileIdentifier
	 * @param handler
	 *            PririTiaFileActionHandler
	 * @param accessMode
	 *            int
	 * @param fileAttributes
	 *            int
	 * @return int
	 */
	private int handleOverwrite(FileIdentifier file,
			PririTiaFileActionHandler handler, int accessMode, int fileAttributes)
	{
		// Overwrite is queued as delete, create, open, then set-attributes, in that order. Only
		// the open's id is returned, so the caller never checks whether the delete or create
		// succeeded.
		handler.addDeleteRequest(file);
		handler.addCreateFileRequest(file);
		int actionID = handler.addOpenRequest(file, accessMode);
		// Build set file information request to set the file attributes
		FileInfo jlanFileInfo = new FileInfo(file.getPathName(), (long) 0, -1);
		jlanFileInfo.setFileAttributes(fileAttributes);
		// Flag value 4 is passed as given. The same value is used in createFile.
		int setFlags = 4;
		jlanFileInfo.setFileInformationFlags(setFlags);
		// Fill the file information data
		PririTiaFileInfo pririTiaFileInfo = new PririTiaFileInfo(file);
		JLanAdapterUtil.fillPririTiaFileInfo(jlanFileInfo, pririTiaFileInfo);
		handler.addSetFileInfoRequest(file, pririTiaFileInfo);
		return actionID;
	}

	/**
	 * handleOpen.
	 * 
	 * @param file
	 *            FileIdentifier
	 * @param handler
	 *            PririTiaFileActionHandler
	 * @param accessMode
	 *            int
	 * @return int
	 */
	private int handleOpen(FileIdentifier file, PririTiaFileActionHandler handler,
			int accessMode)
	{
		return handler.addOpenRequest(file, accessMode);
	}

	/** Read a block of data from a file.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param file NetworkFile.
	 * @param buf Buffer to return data to.
	 * @param bufPos Starting position in the return buffer.
	 * @param size Maximum size of data to return.
	 * @param filePos File offset to read data.
	 * @exception IOException The exception description.
	 * @return int
	 */
	public int readFile(SrvSession sess, TreeConnection tree,
			NetworkFile file, byte[] buf, int bufPos, int size, long filePos)
			throws IOException
	{
		PririTiaNetworkFile networkFile = null;
		if ((networkFile = getPririTiaNetworkFile(file)) == null)
		{
			LOGGER.error("NetworkFile is null.");
			throw new IOException("NetworkFile is null.");
		}
		if (file.isDirectory())
		{
			throw new AccessDeniedException();
		}
		// The local handle reads first. A result of 0 ends the read without a remote request.
		if (file.readFile(buf, size, bufPos, filePos) == 0)
		{
			return 0;
		}
		FileIdentifier fileID = networkFile.getFileIdentifier();
		PririTiaFileActionHandler handler = getFileActionHandler();
		int actionID = handler.addReadRequest(fileID, filePos, size,
				new FileHash());
		if (!handler.sendAndWait(fileActionSender, SEND_TIMEOUT))
		{
			throw new FileOfflineException();
		}
		try
		{
			int rdlen = handler.getFileData(actionID, buf, bufPos, size);
			// A negative length from the handler is returned as 0 bytes read.
			if (rdlen < 0)
			{
				rdlen = 0;
			}
			return rdlen;
		}
		catch (PririTiaException e)
		{
			LOGGER.error(new StringBuffer().append(
					"PriritiaSynchDiskDriver.readFile() Fail to read file data. ")
					.append(e.getClass()).toString());
			throw new IOException(e.getMessage());
		}
	}

	/** Rename a file.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param oldName Existing file name details.
	 * @param newName New file name details.
	 * @exception IOException The exception description.
	 */
	public void renameFile(SrvSession sess, TreeConnection tree,
			String oldName, String newName) throws IOException
	{

		if (StringUtils.isBlank(oldName) || StringUtils.isBlank(newName))
		{
			FileNotFoundException e = new FileNotFoundException(
					"Params are null.");
			LOGGER.error(e);
			throw e;
		}
		// The rename is refused when the target already exists. fileExists also returns 0 on
		// lookup errors, so a failed lookup lets the move proceed.
		if (fileExists(sess, tree, newName) != 0)
		{
			throw new FileExistsException();
		}
		try
		{
			FileIdentifier sourFile = diskDriverManager.getFileIdentifier(tree
					.getContext(), oldName);
			FileIdentifier destfile = diskDriverManager.getFileIdentifier(tree
					.getContext(), newName);
			PririTiaFileActionHandler handler = getFileActionHandler();
			int actionID = handler.addMoveRequest(sourFile, destfile
					.getPathName());
			if (!handler.sendAndWait(fileActionSender, SEND_TIMEOUT))
			{
				throw new FileOfflineException();
			}

			// A false result becomes IOException directly and bypasses the cause mapping below.
			if (!handler.checkResponseResult(actionID))
			{
				throw new IOException(new StringBuffer()
						.append("Fail to rename ").append(oldName).append(
								" to ").append(newName).append(".").toString());
			}
		} catch (PririTiaException e)
		{
			Throwable throwable = e.getCause();
			if (throwable instanceof PririTiaAccessDeniedException)
			{
				String error = new StringBuffer().append("Rename ").append(
						oldName).append(" to ").append(newName).append(
						" failed: Access denied.").toString();
				LOGGER.error(error);
				throw new AccessDeniedException(throwable.getMessage());
			}
			if (throwable instanceof PririTiaFileIOException)
			{
				String error = new StringBuffer().append("Rename ").append(
						oldName).append(" to ").append(newName).append(
						" failed. ").append(e.getClass()).toString();
				LOGGER.error(error);
				throw new FileSharingException();
			}
			String error = new StringBuffer().append("Rename ")
					.append(oldName).append(" to ").append(newName).append(
							" failed. ").append(e.getClass()).toString();
			LOGGER.error(error);
			throw new IOException(new StringBuffer().append("Rename ").append(
					oldName).append(" to ").append(newName).append(" failed")
					.toString());
		}
	}

	/** Seek to a specific file position within an open file.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param file Network file details.
	 * @param pos File position to seek to.
	 * @param typ Seek type: SeekSet, SeekCur, SeekEnd
	 * @exception IOException The exception description.
	 * @return The new file position, relative to the start of the file.
	 */
	public long seekFile(SrvSession sess, TreeConnection tree,
			NetworkFile file, long pos, int typ) throws IOException
	{

		PririTiaNetworkFile networkFile = null;
		if ((networkFile = getPririTiaNetworkFile(file)) == null)
		{
			LOGGER.error(new StringBuffer().append("File ").append(
					file.getFullName()).append(" is invalide NetworkFile")
					.toString());
			throw new FileNotFoundException("Seek file is null");
		}
		// Seeking is purely local; no remote request is made.
		return networkFile.seekFile(pos, typ);
	}

	/** Set file information.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param name File name.
	 * @param jlanFileInfo File information to set.
	 * @exception IOException The exception description.
	 */
	public void setFileInformation(SrvSession sess, TreeConnection tree,
			String name, FileInfo jlanFileInfo) throws IOException
	{
		// A null info or a blank name returns silently without sending anything.
		if (jlanFileInfo == null || StringUtils.isBlank(name))
		{
			LOGGER.error("info == null in setFileInformation");
			return;
		}
		FileIdentifier file = diskDriverManager.getFileIdentifier(
				tree.getContext(), name);
		PririTiaFileInfo pririTiaFileInfo = new PririTiaFileInfo(file);
		JLanAdapterUtil.fillPririTiaFileInfo(jlanFileInfo, pririTiaFileInfo);
		PririTiaFileActionHandler handler = getFileActionHandler();
		handler.addSetFileInfoRequest(file, pririTiaFileInfo);
		// The set-info result is never checked; only a send timeout is reported as an error.
		if (!handler.sendAndWait(fileActionSender, SEND_TIMEOUT))
		{
			LOGGER.error("Waited long enough. Throwing IOException.");
			throw new IOException(
					"Remote share is taking long time to respond. May be disconnected.");
		}

	}

	/** Start a search.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param searchPath Search path, may include wildcards.
	 * @param attrib Search attributes.
	 * @exception FileNotFoundException The exception description.
	 * @return SearchContext
	 */
	public SearchContext startSearch(SrvSession sess, TreeConnection tree,
			String searchPath, int attrib) throws FileNotFoundException
	{

		StopWatch stopWatch = new StopWatch("Get Child List request");
		stopWatch.begin();
		PririTiaSearchContext srch = new PririTiaSearchContext(searchPath, attrib);
		try
		{
			PririTiaFileActionHandler handler = getFileActionHandler();
			List fileInfoList = null;
			// Splits the search path into a parent path and a final name pattern.
			String[] pathStr = FileName.splitPath(searchPath,
					FileName.DOS_SEPERATOR);
			// pathStr[0] == parent path
			// pathStr[1] == child path
			FileIdentifier parentFile = diskDriverManager.getFileIdentifier(
					tree.getContext(), pathStr[0]);
			// A single-file search looks up the full path directly. Otherwise the parent's
			// children matching the pattern are listed, up to getMaxChildCount entries.
			if (srch.isSingleFileSearch())
			{
				FileIdentifier searchFile = diskDriverManager
						.getFileIdentifier(tree.getContext(), searchPath);
				PririTiaFileInfo fileInfo = sendActionAndGetFileInfo(handler,
						searchFile, false);
				fileInfoList = new ArrayList();
				fileInfoList.add(fileInfo);
			}
			else
			{
				int actionID = handler.addGetChildrenRequest(parentFile,
						pathStr[1], 0, getMaxChildCount(), (short) 0);
				if (!handler.sendAndWait(fileActionSender, SEND_TIMEOUT))
				{
					throw new FileOfflineException();
				}
				fileInfoList = handler.getChildren(actionID);
			}
			srch.initSearch(fileInfoList);
			stopWatch.end();
			return srch;
		} catch (PririTiaException e)
		{
			LOGGER.error(new StringBuffer().append(searchPath).append(
					" not found. ").append(e.getClass()).toString());
			throw new FileNotFoundException(e.getMessage());
		} catch (IOException e)
		{
			// Any other IOException, including going offline, falls through to the message-less
			// FileNotFoundException below. The stop watch is not ended on that path.
			LOGGER.error(new StringBuffer().append(e.getClass()).append(
					" has been thrown. ").toString());
		}
		throw new FileNotFoundException();
	}

	/** Truncate a file to the specified size.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param file Network file details.
	 * @param size New file length.
	 * @exception IOException The exception description.
	 */
	public void truncateFile(SrvSession sess, TreeConnection tree,
			NetworkFile file, long size) throws IOException
	{
		PririTiaNetworkFile networkFile = null;
		// A negative size is rejected before any request is queued.
		if ((networkFile = getPririTiaNetworkFile(file)) == null || size < 0L)
		{
			LOGGER.error("Invalid params.");
			throw new IOException("Invalid params.");
		}
		try
		{
			FileIdentifier fileID = networkFile.getFileIdentifier();
			PririTiaFileActionHandler handler = getFileActionHandler();
			int actionID = handler.addTruncateRequest(fileID, size);
			if (!handler.sendAndWait(fileActionSender, SEND_TIMEOUT))
			{
				throw new FileOfflineException();
			}
			if (!handler.checkResponseResult(actionID))
			{
				throw new IOException(new StringBuffer().append(
						"Fail to truncate ").append(file.getFullName()).append(
						" to ").append(size).append(" bytes.").toString());
			}
			// The local handle is truncated only after the remote truncate succeeds, so a failure
			// leaves both sizes as they were.
			file.truncateFile(size);
		}
		catch (PririTiaException e)
		{
			Throwable throwable = e.getCause();
			if (throwable instanceof PririTiaAccessDeniedException)
			{
				String error = new StringBuffer().append(
						"Fail to truncate ").append(file.getFullName()).append(
						": Access denied.").toString();
				LOGGER.error(error);
				throw new AccessDeniedException(throwable.getMessage());
			}
			LOGGER.error(new StringBuffer().append("Fail to truncate ").append(
					file.getFullName()).append(" to ").append(size).append(
					" bytes.").toString());
			throw new IOException(e.getMessage());

		}
	}

	/** Write a block of data to a file.
	 *
	 * @param sess Server session.
	 * @param tree Tree connection.
	 * @param file NetworkFile.
	 * @param buf byte[] Data to be written.
	 * @param bufoff int Offset within the buffer that the data starts.
	 * @param size int Data length.
	 * @param fileoff long File offset to write the data.
	 * @exception IOException The exception description.
	 * @return int The number of bytes actually written to the file.
	 */
	public int writeFile(SrvSession sess, TreeConnection tree,
			NetworkFile file, byte[] buf, int bufoff, int size, long fileoff)
			throws IOException
	{
		PririTiaNetworkFile networkFile = null;
		if ((networkFile = getPririTiaNetworkFile(file)) == null)
		{
			LOGGER.error("NetworkFile is null.");
			throw new IOException("NetworkFile is null.");
		}
		if (file.isDirectory())
		{
			AccessDeniedException e = new AccessDeniedException();
			LOGGER.error("Write file fail.");
			throw e;
		}
		// If the local write leaves the write count unchanged, nothing is sent remotely and 0 is
		// returned.
		int writeCount = file.getWriteCount();
		file.writeFile(buf, size, bufoff, fileoff);
		if (file.getWriteCount() == writeCount)
		{
			return 0;
		}
		try
		{
			FileIdentifier fileID = networkFile.getFileIdentifier();
			PririTiaFileActionHandler handler = getFileActionHandler();
			int actionID = handler.addWriteRequest(fileID, fileoff, size, buf,
					bufoff);
			if (!handler.sendAndWait(fileActionSender, SEND_TIMEOUT))
			{
				throw new FileOfflineException();
			}
			// A failed remote write returns 0 instead of throwing, and the cached size is left
			// unchanged.
			if (!handler.checkResponseResult(actionID))
			{
				return 0;
			}
			// Extends the cached size only when the write ends past it. For example, a 100-byte
			// write at offset 4096 into a 4000-byte file sets the size to 4196.
			if (fileoff + (long) size > file.getFileSize())
			{
				file.setFileSize(fileoff + (long) size);
			}
			return size;
		}
		catch (PririTiaException e)
		{
			Throwable throwable = e.getCause();
			if (throwable instanceof PririTiaAccessDeniedException)
			{
				String error = new StringBuffer().append("Fail to write ")
						.append(file.getFullName()).append(
								": Access denied.").toString();
				LOGGER.error(error);
				throw new AccessDeniedException(throwable.getMessage());
			}
			LOGGER.error(new StringBuffer().append("Fail to write ").append(
					file.getFullName()).append(". ").append(e.getClass())
					.toString());
			throw new IOException(e.getMessage());
		}
	}

	/** Create a device context.
	 *
	 * @param nameValueList List of parameters describing the context.
	 * @exception DeviceContextException The exception description.
	 * @return DeviceContext
	 */
	public DeviceContext createContext(NameValueList nameValueList)
			throws DeviceContextException
	{

		// See if the local path has been specified
		NameValue path = nameValueList.findItem("LocalPath");
		// LocalPath is required. Without it no context is created and the share cannot be set up.
		if (path != null)
		{
			// Create the device context
			DiskDeviceContext ctx = new DiskDeviceContext(path.getValue());
			// Filesystem attribute value 6 is passed through as given.
			ctx.setFilesystemAttributes(6);
			return ctx;
		}
		LOGGER.error("LocalPath parameter not specified.");
		throw new DeviceContextException("LocalPath parameter not specified");
	}

	/** Tree connection opened on this disk device.
	 *
	 * @param sess Server session.
	 * @param tree Connection details.
	 */
	public void treeOpened(SrvSession sess, TreeConnection tree)
	{
	}

	/** Tree connection closed to this disk device.
	 *
	 * @param sess Server session.
	 * @param tree Connection details.
	 */
	public void treeClosed(SrvSession sess, TreeConnection tree)
	{
	}

	/**
	 * @param sess
	 *            SrvSession
	 * @param tree
	 *            TreeConnection
	 * @return LockManager
	 */
	public LockManager getLockManager(SrvSession sess, TreeConnection tree)
	{
		LOGGER.info(new StringBuffer().append(
				"[getLockManager] info: lockManager=").append(lockManager)
				.toString());
		return lockManager;

	}

	/**
	 * The file path names and the relative path from network share root
	 * directory, build file information. FileInfo has file system attributes,
	 * file size, creation time, access time, modification time, file allocation
	 * size, allocation size and allocation size flags.
	 * 
	 * @param context
	 *            DeviceContext
	 * @param path
	 *            String
	 * @param relPath
	 *            String 相对于根路径的目录名，即从根路径的下一级开始的目录路径
	 * @return FileInfo
	 * @throws IOException 
	 * @throws PririTiaException 
	 */
	private FileInfo buildFileInformation(DeviceContext context, String path,
			String relPath) throws PririTiaException, IOException
	{

		FileIdentifier file = diskDriverManager.getFileIdentifier(context,
				path);
		PririTiaFileInfo pririTiaFileInfo = null;
		PririTiaFileActionHandler handler = getFileActionHandler();
		pririTiaFileInfo = sendActionAndGetFileInfo(handler, file, false);
		FileInfo jlanFileInfo = new FileInfo();
		JLanAdapterUtil.fillJlanFileInfo(jlanFileInfo, pririTiaFileInfo, relPath);
		if (!pririTiaFileInfo.isDirectory())
		{
			// Set allocation size flag, so that we get file allocation size for
			// browse
			// requests, the allocation size should be a multiple of the file
			// system
			// allocation unit of clusters
			long alloc = (pririTiaFileInfo.getSize() + 512L) & 0xFFFFFFFFFFFFFE00L;
			jlanFileInfo.setAllocationSize(alloc);
		}
		return jlanFileInfo;
	}

	/**
	 * 得到MioNetNetworkFile对象，如果file为空，返回空值。
	 * 
	 * @param file
	 *            NetworkFile
	 * @return PririTiaNetworkFile
	 */
	private static PririTiaNetworkFile getPririTiaNetworkFile(NetworkFile file)
	{
		if (file == null || !(file instanceof PririTiaNetworkFile))
		{
			return null;
		}
		return (PririTiaNetworkFile) file;
	}

	/**
	 * SendActionAndGetFileInfo.
	 * 
	 * @param handler
	 *            PririTiaFileActionHandler
	 * @param file
	 *            FileIdentifier
	 * @return PririTiaFileInfo
	 * @throws PririTiaException
	 *             PririTiaException
	 * @throws FileOfflineException 
	 */
	private PririTiaFileInfo sendActionAndGetFileInfo(
			PririTiaFileActionHandler handler, FileIdentifier file,
			boolean needDiskInfo) throws PririTiaException, IOException
	{
		// The share root is answered locally, and every request already queued on the handler is
		// dropped. For a root path, an open, create or set-info request queued by the caller is
		// therefore never sent. Otherwise the queued requests and this get-info request go out in
		// one round trip.
		if (JLanAdapterUtil.isRootPath(file.getPathName()))
		{
			handler.clearReqeustList();
			return PririTiaFileInfo.getRootFileInfo(file);
		}
		int actionID = handler.addGetFileInfoRequest(file, needDiskInfo);
		if (!handler.sendAndWait(fileActionSender, SEND_TIMEOUT))
		{
			throw new FileOfflineException();
		}
		return handler.getFileInfo(actionID, file);
	}

	/**
	 * GetFileActionHandler.
	 * 
	 * @return PririTiaFileActionHandler
	 */
	private PririTiaFileActionHandler getFileActionHandler()
	{
		// Every operation obtains its handler from DiskDriverManager. Requests queued on it are
		// sent by the next sendAndWait or sendAsynch.
		return DiskDriverManager.getFileActionHandler();
	}

	/**
	 * GetMaxChildCount.
	 * 
	 * @return int
	 */
	public int getMaxChildCount()
	{
		return DiskDriverManager.getMaxChildCount();
	}

	/**
	 * This method stuffs data retuned from the file system into the object
	 * ServerDiskInfo.
	 * 
	 * @param ctx
	 *            The device context of the share.
	 * @param diskDev
	 *            The object that should be stuffed.
	 */
	public void getDiskInformation(DiskDeviceContext ctx, SrvDiskInfo diskDev)
			throws IOException
	{
		StopWatch stopWatch = new StopWatch(new StringBuffer().append(
				" Get Disk Information for ").append(ctx.getDeviceName())
				.toString());
		stopWatch.begin();
		FileIdentifier fileID = diskDriverManager.getFileIdentifier(ctx, "");
		CachedResponse response = (CachedResponse) GetDiskInfoRequestMap
				.get(fileID);
		// 已经创建
		if (response != null && System.currentTimeMillis() <= response.aliveTime)
		{
			diskDev.setBlockSize(response.diskInfo.getBlockSize());
			diskDev.setBlocksPerAllocationUnit(response.diskInfo
					.getBlocksPerAllocationUnit());
			diskDev.setTotalUnits(response.diskInfo.getTotalUnits());
			diskDev.setFreeUnits(response.diskInfo.getFreeUnits());
			stopWatch.end();
			return;
		}
		else
		{
			response = new CachedResponse();
			GetDiskInfoRequestMap.put(fileID, response);
		}
		queryDiskInformation(ctx, diskDev);
		// 最新信息
		response.diskInfo = diskDev;
		response.aliveTime = System.currentTimeMillis() + CACHE_ITEM_LIFECYCLE;
		stopWatch.end();
	}

	/**
	 * QueryDiskInformation.
	 * 
	 * @param context
	 *            DiskDeviceContext
	 * @param info
	 *            SrvDiskInfo
	 */
	public void queryDiskInformation(DiskDeviceContext context, SrvDiskInfo info)
			throws IOException
	{
		FileIdentifier fileIdentifier = diskDriverManager.getFileIdentifier(
				context, "");
		LOGGER.info(new StringBuffer().append("getDiskInformation for ")
				.append(fileIdentifier.toString()).toString());
		long freeBytes = 0L;
		long totalBytes = 0L;
		int blockSize = 4096;
		int blocksPerAllocationUnit = 1;
		PririTiaFileActionHandler fileActionHandler = getFileActionHandler();
		try
		{
			PririTiaFileInfo fileInfo = sendActionAndGetFileInfo(
					fileActionHandler, fileIdentifier, true);
			String freeSizeValue = (String) fileInfo
					.getValue("diskFreeSize");
			String totalSizeValue = (String) fileInfo
					.getValue("diskTotalSize");
			if (freeSizeValue != null)
			{
				// A missing or unparseable size is reported as 0 bytes.
				freeBytes = StringUtil.toLong(freeSizeValue, 0L);
			}
			if (totalSizeValue != null)
			{
				totalBytes = StringUtil.toLong(totalSizeValue, 0L);
			}
			info.setBlockSize(blockSize);
			info.setBlocksPerAllocationUnit(blocksPerAllocationUnit);
			// Units are whole 4096-byte blocks, and any remainder is dropped. For example,
			// 1,073,741,824 total bytes give 262,144 units, and 5000 free bytes give 1 unit.
			info.setTotalUnits(totalBytes / blockSize
					/ blocksPerAllocationUnit);
			info.setFreeUnits(freeBytes / blockSize / blocksPerAllocationUnit);
		}
		catch (PririTiaException e)
		{
			throw new IOException(e.getMessage());
		}
		catch (FileOfflineException e)
		{
			// When the remote side is offline, fixed default geometry is reported so the size
			// query still succeeds. Other remote failures become IOException instead.
			SrvDiskInfo defaultInfo = new SrvDiskInfo(1280, 64, 512, 1152);
			info.setBlockSize(defaultInfo.getBlockSize());
			info
					.setBlocksPerAllocationUnit(defaultInfo
							.getBlocksPerAllocationUnit());
			info.setTotalUnits(defaultInfo.getTotalUnits());
			info.setFreeUnits(defaultInfo.getFreeUnits());
		}
	}

	/**
	 * lockFile.
	 * 
	 * @param connection
	 *            TreeConnection
	 * @param file
	 *            PririTiaNetworkFile
	 * @param lock
	 *            NIOFileLock
	 * @throws LockConflictException
	 *             LockConflictException
	 * @throws FileOfflineException 
	 */
	void lockFile(TreeConnection connection, PririTiaNetworkFile file,
			NIOFileLock lock) throws LockConflictException, IOException
	{
		LOGGER.info(new StringBuffer().append("[lockFile] info: lock=\"")
				.append(lock.toString()).append("\"").append(", file=\"")
				.append(file.toString()).toString());
		PririTiaFileActionHandler fileActionHandler = getFileActionHandler();
		FileIdentifier fileIdentifier = file
				.getFileIdentifier();
		// The shared or exclusive choice comes from the SMB lock type. Offset and length are sent
		// as they are.
		int addLockRequest = fileActionHandler.addLockRequest(fileIdentifier,
				lock.getOffset(), lock.getLength(), LockingAndX
						.hasSharedLock(lock.getLockType()));
		if (!fileActionHandler.sendAndWait(fileActionSender, SEND_TIMEOUT))
		{
			throw new FileOfflineException();
		}
		try
		{
			fileActionHandler.checkResponseResult(addLockRequest);
		} catch (PririTiaException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof PririTiaAccessDeniedException)
			{
				LOGGER.error(new StringBuffer().append("Fail to lock file ")
						.append(fileIdentifier.getPathName())
						.append(": Access denied.").toString());
				throw new AccessDeniedException(cause.getMessage());
			}
			// An access-denied cause becomes AccessDeniedException. Every other remote failure is
			// reported as a lock conflict.
			throw new LockConflictException(e.getMessage());
		}
	}

	/**
	 * unlockFile.
	 * 
	 * @param connection
	 *            TreeConnection
	 * @param file
	 *            PririTiaNetworkFile
	 * @param lock
	 *            NIOFileLock
	 * @throws NotLockedException
	 *             NotLockedException
	 * @throws FileOfflineException 
	 */
	void unlockFile(TreeConnection connection, PririTiaNetworkFile file,
			NIOFileLock lock) throws NotLockedException, IOException
	{
		LOGGER.info(new StringBuffer().append("[lockFile] info: lock=\"")
				.append(lock.toString()).append("\"").append(", file=\"")
				.append(file.toString()).toString());
		PririTiaFileActionHandler fileActionHandler = getFileActionHandler();
		FileIdentifier fileIdentifier = file
				.getFileIdentifier();
		int addUnLockRequest = fileActionHandler.addUnLockRequest(
				fileIdentifier, lock.getOffset(), lock.getLength());
		// An offline sender is reported before the unlock result is examined. It surfaces as
		// FileOfflineException, not NotLockedException.
		if (!fileActionHandler.sendAndWait(fileActionSender, SEND_TIMEOUT))
		{
			throw new FileOfflineException();
		}
		try
		{
			fileActionHandler.checkResponseResult(addUnLockRequest);
		} catch (PririTiaException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof PririTiaAccessDeniedException)
			{
				LOGGER.error(new StringBuffer().append(
						"Fail to unlock file ").append(
						fileIdentifier.getPathName())
						.append(": Access denied.").toString());
				throw new AccessDeniedException(cause.getMessage());
			}
			// Any failure other than access denied is reported as the range not being locked.
			throw new NotLockedException(e.getMessage());
		}
	}

	/**
	 * setEnableLocking.
	 * 
	 * @param enable
	 *            boolean
	 */
	public void setEnableLocking(boolean enable)
	{
		// Only toggles the lock manager's flag; locks already granted are not affected.
		lockManager.setJlanLockingEnabled(enable);
	}

	/**
	 * shutdown.
	 */
	public void shutdown()
	{
		fileActionSender.shutdown();
	}

	/**
	 * Startup
	 */
	public void startup()
	{
		fileActionSender.startup();
	}

	/**
	 * Call prepare method of fileActionSender
	 */
	public void prepareSender()
	{
		fileActionSender.prepare();
	}

}
