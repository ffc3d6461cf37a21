package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.drabedor.server.SrvSession;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.TreeConnection;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Title: RequestFilter</p>
 *
 * <p>Description: Decorator to filter duplicated requests.</p> 
 */

public class RequestFilter extends DiskInterfaceDecorator {

	/*
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(RequestFilter.class);

	/*
	 * map used to cache recent requests. 
	 */
	private final Map requestMap = new ConcurrentHashMap();

	/*
	 * Disk driver manager for resolving file identifiers. 
	 */
	private final DiskDriverManager diskDriverManager;

	/**
	 * Constructor. 
	 * 
	 * @param supplier
	 *              Disk interface supplier. 
	 * @param diskDriverManager
	 *              Disk driver manager.
	 */
	public RequestFilter(DiskInterface supplier,
			DiskDriverManager diskDriverManager) {
		// Keeps one cached PririTiaNetworkFile per FileIdentifier so repeated opens of a file share
		// one underlying open.
		super(supplier);
		this.diskDriverManager = diskDriverManager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.priritia.fileSystem.implementations.pririTiaJlanAdapter.DiskInterfaceDecorator#openFile(com.drabedor.server.SrvSession,
	 *      com.drabedor.server.filesys.TreeConnection,
	 *      com.drabedor.server.filesys.FileOpenParams)
	 */
	public NetworkFile openFile(SrvSession sess, TreeConnection tree,
			FileOpenParams params) throws IOException {
		FileIdentifier fileID = diskDriverManager.getFileIdentifier(
				tree.getContext(), params.getPath());
		// Read-only opens are tracked as access 0, all others as 2.
		int grantedAccess = 0;
		if (params.isReadOnlyAccess())
			grantedAccess = 0;
		else
			grantedAccess = 2;

		PririTiaNetworkFile netFile = getOpenedFile(sess, tree, fileID,
				grantedAccess);
		if (netFile == null) {
			/*
			 * The file is not opened.
			 */
			NetworkFile networkFile = super.openFile(sess, tree, params);
			if (networkFile instanceof PririTiaNetworkFile) {
				netFile = (PririTiaNetworkFile) networkFile;
				addNetworkFile(netFile);
			}
			LOGGER.debug(new StringBuffer("open ")
					.append(fileID.getPathName()).append(". granted access: ")
					.append(grantedAccess).append(". networFile: ")
					.append(netFile.getGrantedAccess()).toString());
			return networkFile;
		} else {
			netFile.increaseOpenTimes();

			// A cached file is reused when the access matches or when it already has access 2; a
			// cached access-0 file asked for access 2 is dropped and opened again.
			if ((netFile.getGrantedAccess() == grantedAccess)
					|| (netFile.getGrantedAccess() == 2)) {
				/*
				 * Already opened with the same or write access, return the opened file.
				 */
				LOGGER.debug(new StringBuffer("open ")
						.append(fileID.getPathName())
						.append(". granted access: ").append(grantedAccess)
						.append(". networFile: ").append(netFile.getGrantedAccess())
						.append(". already opened.").toString());
				return netFile;
			} else {
				NetworkFile networkFile = super.openFile(sess, tree, params);
				if (networkFile instanceof PririTiaNetworkFile) {
					PririTiaNetworkFile cachedFile = (PririTiaNetworkFile) requestMap.get(fileID);
					removeFile(fileID);
					netFile = (PririTiaNetworkFile) networkFile;
					if (cachedFile != null)
						netFile.setOpenTimes(cachedFile.getOpenTimes());
					addNetworkFile(netFile);
					if (cachedFile != null && !cachedFile.isDirectory())
						super.closeFile(sess, tree, cachedFile);
				}
				LOGGER.debug(new StringBuffer("open ")
						.append(fileID.getPathName()).append(". granted access: ")
						.append(grantedAccess).append(". reopen.").toString());
				return networkFile;
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.priritia.fileSystem.implementations.pririTiaJlanAdapter.DiskInterfaceDecorator#closeFile(com.drabedor.server.SrvSession,
	 *      com.drabedor.server.filesys.TreeConnection,
	 *      com.drabedor.server.filesys.NetworkFile)
	 */
	public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file)
			throws IOException {
		// Delete-on-close files are closed at once and dropped from the cache, so a later open
		// cannot reuse them.
		if (file.hasDeleteOnClose()) {
			super.closeFile(sess, tree, file);
			if (file instanceof PririTiaNetworkFile) {
				removeFile(((PririTiaNetworkFile) file).getFileIdentifier());
			}
		} else {
			boolean needClose = true;
	
			if (file instanceof PririTiaNetworkFile) {
				PririTiaNetworkFile networkFile = (PririTiaNetworkFile) file;
				// For a cached file only the open count goes down; the underlying close happens
				// only when the file is not cached.
				needClose = closeFile(networkFile.getFileIdentifier());
			}
	
			if (needClose) {
				super.closeFile(sess, tree, file);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.priritia.fileSystem.implementations.pririTiaJlanAdapter.DiskInterfaceDecorator#writeFile(com.drabedor.server.SrvSession,
	 *      com.drabedor.server.filesys.TreeConnection,
	 *      com.drabedor.server.filesys.NetworkFile, byte[], int, int, long)
	 */
	public int writeFile(SrvSession sess, TreeConnection tree,
			NetworkFile file, byte[] buf, int bufoff, int size, long fileoff)
			throws IOException {
		int writeLen = super.writeFile(sess, tree, file, buf, bufoff, size,
				fileoff);
		
		// The cached entry gets the new size so later users of the shared file see it.
		if(writeLen > 0) {
			setFileSize(file);
		}
		return writeLen;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.priritia.fileSystem.implementations.pririTiaJlanAdapter.DiskInterfaceDecorator#truncateFile(com.drabedor.server.SrvSession,
	 *      com.drabedor.server.filesys.TreeConnection,
	 *      com.drabedor.server.filesys.NetworkFile, long)
	 */
	public void truncateFile(SrvSession sess, TreeConnection tree,
			NetworkFile file, long size) throws IOException {
		super.truncateFile(sess, tree, file, size);
		// A negative size leaves the cached size unchanged.
		if (size < 0)
			return;
		setFileSize(file);
	}
	
	/**
	 * Set up file size to update size in cache.
	 * @param file
	 *            File whose size is copied to the cached entry.
	 */
	private void setFileSize(NetworkFile file) {
		if (file instanceof PririTiaNetworkFile) {
			FileIdentifier fileID = ((PririTiaNetworkFile) file)
					.getFileIdentifier();
			PririTiaNetworkFile networkFile = (PririTiaNetworkFile) requestMap
					.get(fileID);
			if (networkFile != null) {
				networkFile.setFileSize(file.getFileSize());
			}
		}
	}

	/**
	 * Get opened file.
	 * 
	 * @param file
	 *            File info.
	 * @param grantedAccess
	 *            Granted access.
	 * @return Return opened file.
	 */
	private PririTiaNetworkFile getOpenedFile(SrvSession sess, TreeConnection tree, 
			FileIdentifier file, int grantedAccess) {
		if (file == null)
			return null;

		// The requested entry is taken out first so the sweep below covers only other files, and
		// it is put back afterward.
		PririTiaNetworkFile networkFile = (PririTiaNetworkFile) requestMap.remove(file);
		if (networkFile == null)
			return null;
	
		networkFile.increaseOpenTimes();
		PririTiaNetworkFile pririTiaNetworkFile;
		for (Iterator iterator = requestMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			pririTiaNetworkFile = (PririTiaNetworkFile) requestMap.remove(entry.getKey());
			if (pririTiaNetworkFile == null)
				continue;
			LOGGER.debug(new StringBuffer("get from map, access: ").append(
					pririTiaNetworkFile.getGrantedAccess()).toString());
			
			// Cached files with no remaining opens are dropped from the cache and, unless they are
			// directories, closed through the wrapped interface.
			if(pririTiaNetworkFile.getOpenTimes() > 0) {
				/*
				 * still in use, keep it cached
				 */
				requestMap.put(entry.getKey(), pririTiaNetworkFile);
			} else {
				if(!pririTiaNetworkFile.isDirectory()) {
					try {
						super.closeFile(sess, tree, pririTiaNetworkFile);
					} catch (IOException e) {
						LOGGER.error(new StringBuffer("Fail to close ").append(
								file.getPathName()).toString(), e);
					}
				}
			}
		}
		
		requestMap.put(file, networkFile);
		// The caller gets a new PririTiaNetworkFile built from the cached one with its granted
		// access.
		return new PririTiaNetworkFile(networkFile, networkFile.getGrantedAccess());
	}
	
	/**
	 * Add a new opened network file.
	 * 
	 * @param networkFile
	 *            File to add.
	 */
	private void addNetworkFile(PririTiaNetworkFile networkFile){
		FileIdentifier fileID = networkFile.getFileIdentifier();
		PririTiaNetworkFile pririTiaNetworkFile;
		// A file is cached only if none is cached yet, or it replaces an access-0 entry with
		// access 2; otherwise the existing entry stays.
		if((pririTiaNetworkFile = (PririTiaNetworkFile)(requestMap.get(fileID))) == null) {
			requestMap.put(fileID, networkFile);
		} else if(pririTiaNetworkFile.getGrantedAccess() == 0 
				&& networkFile.getGrantedAccess() == 2) {
			/*
			 * upgrade read access to write access. 
			 */
			requestMap.remove(fileID);
			// The open count carries over so earlier opens are still counted after the upgrade.
			networkFile.setOpenTimes(pririTiaNetworkFile.getOpenTimes());
			requestMap.put(fileID, networkFile);
		}
	}

	/**
	 * Close file. Return true if the file is closed,
	 * return false if the file is still opened.
	 * @param file 
	 * 			file identifier. 
	 * @return true if file is closed, otherwise false. 
	 */
	private boolean closeFile(FileIdentifier file) {
		// A null identifier returns false, so the caller skips the underlying close.
		if (file == null)
			return false;
	
		PririTiaNetworkFile networkFile = (PririTiaNetworkFile) requestMap
				.get(file);
		// Files not in the cache must be closed by the caller.
		if (networkFile == null)
			return true;
	
		networkFile.reduceOpenTimes();
		return false;
	}
	
	/**
	 * Remove file from cache. 
	 * 
	 * @param file
	 *            File to remove from cache.
	 */
	private void removeFile(FileIdentifier file) {
		requestMap.remove(file);
	}
}
