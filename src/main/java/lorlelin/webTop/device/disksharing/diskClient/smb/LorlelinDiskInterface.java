package lorlelin.webTop.device.disksharing.diskClient.smb;

import com.drabedor.server.SrvSession;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.DeviceContextException;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.DiskSizeInterface;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.SrvDiskInfo;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;

import java.io.FileNotFoundException;
import java.io.IOException;

import lorlelin.util.g.LoggingFlags;
import lorlelin.util.Log;
import lorlelin.webTop.device.disksharing.diskClient.DiskClientSMBMessageProcessor;
import lorlelin.webTop.device.disksharing.diskClient.smbNotify.SMBNotifier;

/**
 * <p>Lorlelin disk interface, implemented as a filesystem driver.</p>
 * 
 */
public class LorlelinDiskInterface implements  DiskInterface, DiskSizeInterface {
	
	/**
	 * One cached processor is shared by every share. A call that names a share it does not support
	 * replaces it, so alternating shares trigger a fresh lookup each time.
	 */
	private DiskInterface lorlelinSMBProcessor_M = null;
	/**
	 * Class constructor
	 */
	public LorlelinDiskInterface() {
	  		// Make sure the SMB notifier is initialized
	  		Log.log("JLAN", "Initializing LorlelinDiskInterface...");
	  		// Called for its side effect: the notifier exists before createContext registers
	  		// device contexts with it.
	  		SMBNotifier.get ();
	  		Log.log("JLAN", "Initializing LorlelinDiskInterface, SMBNotifier initialized");
	   		if ( LoggingFlags.isLoggingFileSystem() ) System.out.println("LorlelinDiskInterface 11111111111111111111111111111: " + hashCode());
	   }


	  /**
	   * Return disk size/free space information
	   *
	   * @param diskCtx DiskDeviceContext
	   * @param diskDev SrvDiskInfo
	   * @exception IOException
	   */
	  public void getDiskInformation(DiskDeviceContext diskCtx, SrvDiskInfo diskDev)
	    throws IOException {
		  
		  Log.log("JLAN", "LorlelinDiskInterface:getDiskInformation()");
		  
		  // Defaults when no processor reports sizes: one 4096-byte block, so 4096 / 4096 / 1
		  // gives 1 total unit and 1 free unit.
		  long freeSize = 4096L; // Size in bytes
		  long totalSize = 4096L; // Size in bytes
		  int blockSize = 4096;
		  int blockUnit = 1;
	
		  diskDev.setBlockSize(blockSize);
		  diskDev.setBlocksPerAllocationUnit(blockUnit);
		  // Units are bytes divided by block size and by blocks per unit, e.g. 8192 / 4096 / 1 =
		  // 2.
		  diskDev.setTotalUnits(totalSize / blockSize / blockUnit);
		  diskDev.setFreeUnits(freeSize / blockSize / blockUnit);
		  
		  // There is no tree here, so this uses whichever processor was cached last. When none is
		  // cached yet, instanceof is false and the defaults above stand.
		  if (lorlelinSMBProcessor_M instanceof DiskSizeInterface) {
			  ((DiskSizeInterface)lorlelinSMBProcessor_M).getDiskInformation(diskCtx, diskDev);
		  }
	}

	 
	// Reuse the cached processor if it supports the share, otherwise look it up again
	private synchronized DiskInterface getLorlelinSMBProcessor( String smbSharedName ) {
		// The cast requires every cached processor to be a DiskClientSMBMessageProcessor. A null
		// lookup result is cached too, so the next call looks up again.
		if ( null != lorlelinSMBProcessor_M 
		  && ((DiskClientSMBMessageProcessor)lorlelinSMBProcessor_M).isSharedDiskSupported( smbSharedName) ) {
			return lorlelinSMBProcessor_M;
		}
		// Returns null when no disk depot is set or the depot has no disk client for this share
		// name.
		lorlelinSMBProcessor_M = LorlelinSMBServer.getSMBProxy().getLorlelinSMBProceesor(smbSharedName);
		return lorlelinSMBProcessor_M;
	}

    /**
   * Close the file.
   *
   * @param sess Server session
   * @param tree Tree connection
   * @param file Network file context.
   * @exception IOException
   */
  public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file)
    throws java.io.IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: closeFile: "+ file.getName());
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  // A null processor means the share currently has no disk client. Every file operation turns
	  // this into an IOException.
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  lorlelinSMBProceesor.closeFile(sess, tree, file);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: closeFile (done): "+ file.getName());
  }
  
  /**
   * Create a new directory
   *
   * @param sess  Server session
   * @param tree  Tree connection
   * @param params FileOpenParams
   * @exception IOException
   */
  public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params)
    throws java.io.IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: createDirectory: "+ params.getPath());
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  lorlelinSMBProceesor.createDirectory(sess, tree, params);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: createDirectory (done): "+ params.getPath());
  }
  
  /**
     * Create a new file on the file system
     *
     * @param sess Server session
     * @param tree Tree connection
     * @param params FileOpenParams
     * @exception IOException
     */
    public NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params)
      throws java.io.IOException {
  	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: createFile: "+ params.getPath());
  	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
  	  if ( null == lorlelinSMBProceesor ) {
  		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
  	  }
  	  
  	  NetworkFile netorkFil = lorlelinSMBProceesor.createFile(sess, tree, params);

  	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: createFile (done): "+ netorkFil.getFileId());
  	  return netorkFil;
    }
  
  /**
   * Delete a directory
   *
   * @param sess  Server session
   * @param tree  Tree connection
   * @param dir java.lang.String
   * @exception IOException
   */
  public void deleteDirectory(SrvSession sess, TreeConnection tree, java.lang.String dir)
    throws java.io.IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: deleteDirectory: "+ dir);
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  lorlelinSMBProceesor.deleteDirectory(sess, tree, dir);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: deleteDirectory (done): "+ dir);
  }
  
  /**
   * Delete the file from the file system
   *
   * @param sess  Server session
   * @param tree  Tree connection
   * @param name java.lang.String
   * @exception IOException
   */
  public void deleteFile(SrvSession sess, TreeConnection tree, java.lang.String name)
    throws java.io.IOException {
	  
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: deleteFile: " + name);
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  lorlelinSMBProceesor.deleteFile(sess, tree, name);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: deleteFile (done): "+ name);
  }
  
  /**
     * Determine if a file exists.
     *
     * @param sess Server session
     * @param tree Tree connection
     * @param name java.lang.String
     * @return int
     */
    public int fileExists(SrvSession sess, TreeConnection tree, java.lang.String name) {
      String smbSharedName = tree.getSharedDevice().getName();
  	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: fileExists: " + smbSharedName+ " \"" + name+ "\"");
  	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(smbSharedName);
  	  if ( null == lorlelinSMBProceesor ) {
  		  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: fileExists (N0): \"" + name+ "\"");
  		  // fileExists cannot throw, so an unavailable disk is reported as 0. The log treats 0 as
  		  // "No", the same as a 0 from the processor.
  		  return 0;
  	  }
  	  
  	  int result = lorlelinSMBProceesor.fileExists(sess, tree, name);
  	  if ( 0 == result ) {
  		  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: fileExists (No): \"" + name+ "\"");
  	  }
  	  else if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: fileExists (Yes): \"" + name+ "\" => "+ result);
  	  
  	  return result;
    }
  
 
  /**
   * Flush any buffered data
   *
   * @param sess Server session
   * @param tree Tree connection
   * @param file Network file context.
   * @exception IOException
   */
  public void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file)
    throws IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: flushFile: "+ file.getName());
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  lorlelinSMBProceesor.flushFile(sess, tree, file);
	
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: flushFile (done):"+ file.getName());
  }

 
  /**
   * Get file information about a file or directory.
   *
   * @param sess Server session
   * @param tree Tree connection
   * @param name java.lang.String
   * @return FileInfo
   * @exception IOException
   */
  public FileInfo getFileInformation(SrvSession sess, TreeConnection tree, java.lang.String name)
    throws IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: getFileInformation: \"" + name+ "\"");
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	 
	  FileInfo fileinfo = lorlelinSMBProceesor.getFileInformation(sess, tree, name);
	  
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: getFileInformation (done): "+
	     (fileinfo == null? "NULL" : fileinfo.getFileName()));
	  
	  return fileinfo;
  }

  /**
   * Always reports read-only and never consults the processor, whatever the share or context.
   */
  public boolean isReadOnly(SrvSession sess, DeviceContext ctx)
	    throws IOException {
	  
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: isReadOnly: "+ ctx.getDeviceName());
	  	
	  return true;
	  
	  
	  }

  /**
   * Open a network file
   *
   * @param sess               Server session
   * @param tree               Tree connection
   * @param params FileOpenParams
   * @return NetworkFile
   * @exception IOException
   */
  public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params)
    throws IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: openFile: "+ params.getPath());
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  NetworkFile netorkFil = lorlelinSMBProceesor.openFile(sess, tree, params);
	  
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: openFile (done): "+ netorkFil.getFileId());
	  
	  return netorkFil;
  }

  /**
   * Read from a file
   *
   * @param sess Server session
   * @param tree Tree connection
   * @param file Network file context.
   * @param buf  Buffer to return data to.
   * @param bufPos  Offset within that buffer to start putting data.
   * @param siz     Maximum size of data to return.
   * @param filePos Offset within the file to start reading data from.
   * @return Number of bytes read.
   * @exception IOException
   */
  public int readFile(SrvSession sess, TreeConnection tree, NetworkFile file,
    byte[] buf, int bufPos, int siz, long filePos)
    throws IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: readFile: "+ file.getName()+":" +
	      bufPos+":"+siz+":"+filePos);
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  int readNum = lorlelinSMBProceesor.readFile(sess, tree, file, buf, bufPos, siz, filePos);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: readFile (done): "+ readNum);
	  
	  return readNum;
  }
  
  /**
   * Rename a file
   *
   * @param sess    Server session
   * @param tree    Tree connection
   * @param oldName java.lang.String
   * @param newName java.lang.String
   * @exception IOException
   */
  public void renameFile(SrvSession sess, TreeConnection tree, java.lang.String oldName,
    java.lang.String newName)
    throws IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: renameFile: "+ oldName);
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  lorlelinSMBProceesor.renameFile(sess, tree, oldName, newName);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: renameFile (done): "+ oldName);
  }
  
  /**
   * Seek to the specified file position
   *
   * @param sess Server session
   * @param tree Tree connection
   * @param file Network file context.
   * @param pos long
   * @param typ int
   * @return long
   * @exception IOException
   */
  public long seekFile(SrvSession sess, TreeConnection tree, NetworkFile file, long pos, int typ)
    throws IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: seekFile: "+ file.getName());
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  long seekNum = lorlelinSMBProceesor.seekFile(sess, tree, file, pos, typ);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: seekFile (done): "+ seekNum);

	  return seekNum;
  }
  
  /**
   * Set file information about a file or directory.
   *
   * @param sess Server session
   * @param tree Tree connection
   * @param name java.lang.String
   * @param info FileInfo
   * @exception IOException
   */
  public void setFileInformation(SrvSession sess, TreeConnection tree, java.lang.String name,
    FileInfo info)
    throws IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: setFileInformation: "+ name);
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  lorlelinSMBProceesor.setFileInformation(sess, tree, name, info);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: setFileInformation (done): "+ name);
  }
  
  /**
   * Start a new search on the filesystem.
   * <p>
   * The searchPath may contain wildcards.
   *
   * @param sess Server session
   * @param tree Tree connection
   * @param searchPath java.lang.String
   * @param attrib int
   * @return SearchContext
   */
  public SearchContext startSearch(SrvSession sess, TreeConnection tree, java.lang.String searchPath,
    int attrib) throws FileNotFoundException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: startSearch: "+ searchPath);
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: startSearch XXX: "+ searchPath);
		  // startSearch may only throw FileNotFoundException, so an unavailable disk is reported
		  // as not found.
		  throw new FileNotFoundException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: startSearch 222: "+ searchPath);
	  SearchContext searchContext = lorlelinSMBProceesor.startSearch(sess, tree, searchPath, attrib);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: startSearch (done): "+ searchContext.getMaximumFiles());
	  return searchContext;
  }
  
  /**
   * Truncate a file to the specified size.
   *
   * @param sess Server session
   * @param tree Tree connection
   * @param file Network file context.
   * @param siz long
   * @exception IOException
   */
  public void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long siz)
    throws IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: truncateFile: "+ siz);
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  lorlelinSMBProceesor.truncateFile(sess, tree, file, siz);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: truncateFile (done): "+ siz);
  }
  
  
  /**
   * Write to a file
   *
   * @param sess Server session
   * @param tree Tree connection
   * @param file Network file context.
   * @param buf  Buffer containing the data to write.
   * @param bufoff  Offset within that buffer to start taking data from.
   * @param siz     Number of bytes to write.
   * @param fileoff Offset within the file to start storing data at.
   * @return Value returned by the underlying processor.
   * @exception IOException
   */
  public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file,
    byte[] buf, int bufoff, int siz, long fileoff)
    throws IOException {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: writeFile: "+ file.getName());
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null == lorlelinSMBProceesor ) {
		  throw new IOException( "Lorlelin Shared Disk is not availale at this time.");
	  }
	  
	  int writeInt = lorlelinSMBProceesor.writeFile(sess, tree, file, buf, bufoff, siz, fileoff);

	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: writeFile (done): "+ file.getName());

	  return writeInt;
  }
  
  /**
   * Create a device context object for this shared device. The device context
   * can be used to store filesystem specific details.
   * 
   * @param args NameValueList
   * @return DeviceContext
   * @exception DeviceContextException - If the LocalPath parameter is not specified
   */
  public DeviceContext createContext(NameValueList args)
    throws DeviceContextException {
	  Log.log("JLAN", "LorlelinDiskInterface:createContext(), localPath = "+ args.findItem("LocalPath"));
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: createContext: "+ args.findItem("LocalPath"));
	  // LocalPath is required; its value becomes the path of the new DiskDeviceContext.
	  NameValue path = args.findItem("LocalPath");  
	  if ( path != null ) {
		  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: createContext (done): "+ args.findItem("LocalPath"));
		  DiskDeviceContext context = new DiskDeviceContext(path.getValue());
		  // Every created context is added to the notifier's device context registry before it is
		  // returned.
		  SMBNotifier.get ().getDeviceContextRegistry ().addDiskContext (context);
		  return context;
	  }
	  // Reached only when LocalPath is absent.
	  throw new DeviceContextException( "LocalPath parameter not specified");
  }
  
  /**
   * A tree connect request has been received for this filesystem.
   *
   * The request is passed on to the processor for the shared device, if there is one.
   *
   * @param sess Server session
   * @param tree TreeConnection
   */
  public void treeOpened(SrvSession sess, TreeConnection tree) {
	  // Logging uses the context's device name, but the processor lookup uses the shared device
	  // name.
	  Log.log("JLAN", "LorlelinDiskInterface:treeOpened(), deviceName = "+ tree.getContext().getDeviceName() );
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: treeOpened: "+ tree.getContext().getDeviceName());
	  // Tree open and close throw nothing, so a share without a processor is skipped instead of
	  // failing.
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null != lorlelinSMBProceesor ) {
		  lorlelinSMBProceesor.treeOpened(sess, tree);
	  }	  
	  
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: treeOpened (done): "+ tree.getContext().getDeviceName());
  }
  
  /**
   * Tree connect has been closed.
   *
   * @param sess Server session
   * @param tree TreeConnection
   */
  public void treeClosed(SrvSession sess, TreeConnection tree) {
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: treeClosed: "+ tree.getContext().getDeviceName());
	  DiskInterface lorlelinSMBProceesor = getLorlelinSMBProcessor(tree.getSharedDevice().getName());
	  if ( null != lorlelinSMBProceesor ) {
		  lorlelinSMBProceesor.treeClosed(sess, tree);
	  }
	  
	  if ( LoggingFlags.isLoggingFileSystem() ) System.out.println(" *** SMB interface: treeClosed (done): "+ tree.getContext().getDeviceName());
  }

}
