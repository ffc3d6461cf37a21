/*
 * Serves one open file of a network file system from the local cache: open, read, write, seek,
 * truncate and close all go through an AppRandomAccessFile opened on the cache file of the group's
 * final DiskData or, when there is none, its reference DiskData. Writing to a complete reference
 * node first turns it into a final node; writing to an incomplete one goes into a WriteBuffer that
 * reads overlay, while reads of missing ranges wait for segments to arrive. Each write calls
 * startTemporalCompressionThread, which queues this object with the run manager, or with
 * OfflineManager when offline. run() waits until writes go quiet, then computes a delta between
 * the final and reference cache files and sends it. The file-system threads and the compression
 * thread share lastWriteTime, keepRunning, the signalers and transmissionProcessSuccess, and use
 * synchronized accessors where one is provided.
 */
package lorlelin.webTop.device.disksharing.diskClient.internal;

import com.drabedor.server.filesys.NetworkFile;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import lorlelin.util.g.LoggingFlags;
import lorlelin.util.Signaler;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.diskClient.DiskClient;
import lorlelin.webTop.device.disksharing.diskClient.DiskPermission;
import lorlelin.webTop.device.disksharing.util.ConnectionWatcher;
import lorlelin.webTop.device.disksharing.util.TransmissionProcess;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.FileUpdateResponse;
import lorlelin.webTop.device.disksharing.util.drm.tracking.TrackingManager;
import lorlelin.webTop.device.disksharing.util.drm.tracking.messaging.TrackingMessenger;
import lorlelin.webTop.device.disksharing.util.drm.tracking.rule.Rule;
import lorlelin.webTop.device.disksharing.util.drm.tracking.rule.RuleManager;
import lorlelin.webTop.device.disksharing.util.dynamicTracking.DynamicTracking;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineManager;

/**
 * This class is used to keep the data of each opened file
 */
public class AppDiskData extends NetworkFile implements Comparable, Runnable {
	
	//Last Use of File
	private long lastFileActivityTime = -1;
	/**
	 * Stays -1 until updateLastFileSubscriptionVerificationTime stamps it; this class only stores
	 * it and returns it.
	 */
	private long lastFileSubscriptionVerificationTime = -1;
	
	
	//Pointers to the original objects in the cache
	private DiskDataGroupAppsInterface diskDataGroupUser = null;
	/**
	 * Supplies the run manager, the remote communication object and the subscriber id used for
	 * offline bookkeeping. The main constructor dereferences it, so it must not be null there.
	 */
	private DiskClient diskClient = null;
	
	//Local AppRandomAccessFile File Pointer
	private AppRandomAccessFile m_io_app = null;
	/**
	 * The cache file m_io_app was opened on. assignRandomAccessFile sets it, closeFile stamps its
	 * modify time after writes, and deleteAndResetRandomAccessFile deletes it from disk.
	 */
	private File m_file = null;	
	
	//Faster way to access binary content
	public static final int DISK_DATA_BINARY_NOM_INIT_STATUS = 0x1;
	/**
	 * NOM_INIT means no random access file has been assigned yet. FINAL and REFERENCE record which
	 * kind of DiskData m_io_app was opened on; assignRandomAccessFile sets them and readFile,
	 * writeFile and truncateFile branch on them.
	 */
	public static final int DISK_DATA_FINAL_TYPE_STATUS = 0x2;
	public static final int DISK_DATA_REFERENCE_TYPE_STATUS = 0x3;
	/**
	 * internalCloseRandomAccessFile puts this back to NOM_INIT, so the next
	 * waitForRandomAccessFile call reopens the file instead of taking the fast path.
	 */
	private int diskDataBinaryStatus = DISK_DATA_BINARY_NOM_INIT_STATUS;	
	
	/**
	 * Used only through its two accessors. openFile decides whether to initialize by looking at
	 * diskDataBinaryStatus, not this flag.
	 */
	private boolean isDiskDataBinaryContentInitialized = false;

	//Compression Thread - The thread that runs after the file is opened for write
	private boolean keepRunning = false;
	/**
	 * Stops startTemporalCompressionThreadExecute from starting a second thread while one is
	 * running. shouldCompressionThreadKilled and setReleaseable(true) clear it so a later write
	 * can start a new thread.
	 */
	private boolean isCompressionThreadRunning = false;
	/**
	 * Created lazily when the first compression thread starts. run and sendTemporalCompression
	 * wait on it with timeouts, and terminate signals it to cut those waits short.
	 */
	private Signaler compressionSignaler = null;
	/**
	 * Set by every startTemporalCompressionThread call. run measures the quiet period from it, and
	 * shouldCompressionThreadKilled compares it with an earlier snapshot to see whether a write
	 * came in meanwhile.
	 */
	private long lastWriteTime = 0;
	/**
	 * Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice only the quiet-period rule
	 * in run ends the wait.
	 */
	private static final int TOTAL_MAX_WAIT_TIME_BEFORE_TEMPORAL_COMPRESSION = Integer.MAX_VALUE;
	/**
	 * Base quiet period of 4000 ms after the last write.
	 * calculateMinWaitTimeAftherTheLatestWriting raises it to at most double that for large files.
	 */
	private static final int MIN_WAIT_TIME_AFTER_THE_LATEST_WRITING = 4000;
		

	//Delta Sender (Temporal compression)
	public TransmissionProcess transmissionProcessSuccess = null;
	/**
	 * tranmissionProcessReceivedSuccessfully and tranmissionProcessReceivedError signal this so a
	 * waiting loop picks up transmissionProcessSuccess without waiting out its full timeout.
	 */
	public Signaler transmissionProcessSignaler = null;
	
	//Remote Access
	private long globalFolderID = -1;
	
	
	/**
	 * Long.MIN_VALUE unless the group reported a new file at construction. In that case it keeps
	 * the id the group had then, even after modifyFileID gives the group its official id.
	 */
	private long newFileTempID = Long.MIN_VALUE;
	/**
	 * True only while run is inside its sendTemporalCompression call.
	 */
	private boolean isPerformingTemporalCompression = false;
	/**
	 * Created on the first write or truncate against an incomplete reference node. From then on
	 * readFile clamps lengths to its file length and overlays its bytes.
	 */
	private WriteBuffer writeBuffer = null;
	/**
	 * run sets this to false on entry and back to true on exit, so it is false exactly while a
	 * compression thread body is running.
	 */
	private boolean isReleaseable = true;

	/**
	 * Paired with globalFolderID; both are set together through setGlobalFolderID.
	 */
	public DiskPermission getDiskPermission() {
		return diskPermission;
	}

	private DiskPermission diskPermission = null;
	
	//Opened Process
	private int numberOfOpenedProcess = 0;
	
	
	/**
	 * Taken from diskClient at construction. startTemporalCompressionThread hands this object to
	 * it when online.
	 */
	private AppDiskDataRunManager appDiskDataRunManager = null;
	
	/**
	 * Constructor
	 */
	public AppDiskData(DiskDataGroupAppsInterface diskDataGroupAppsInterface, DiskClient diskClient) {
		// The NetworkFile id is derived from the group's hash code, so the group must be non-null
		// here.
		super(diskDataGroupAppsInterface.hashCode());
		
		this.diskDataGroupUser = diskDataGroupAppsInterface;
		// New files keep their id at creation time in newFileTempID, because modifyFileID can
		// later replace the group's id.
		if (diskDataGroupUser.isNewFile()){
			newFileTempID = diskDataGroupUser.getFileID();
		}
		
		this.diskClient = diskClient;
		keepRunning = true;
		
		numberOfOpenedProcess = 0;

		// Copied once, so a run manager swapped inside diskClient later is not seen by this
		// object.
		appDiskDataRunManager = diskClient.getAppDiskDataRunManager();
	}
	
	/**
	 * Count of opens still outstanding. openFile increments it and closeFile decrements it;
	 * closeFile marks the reference DiskData closed only when it drops to zero.
	 */
	private synchronized int getNumberOfOpenedProcess(){
		return numberOfOpenedProcess;
	}
	
	private synchronized void incrementNumberOfOpenedProcess(){
		numberOfOpenedProcess++;
	}

	private synchronized void decrementNumberOfOpenedProcess(){
		numberOfOpenedProcess--;
		// Clamping keeps extra closes from going negative: one open then two closes leaves 0
		// rather than -1, so the zero check in closeFile still works.
		if (numberOfOpenedProcess < 0){
			numberOfOpenedProcess = 0;
		}
	}
	
	public synchronized long getGlobalFolderID() {
		return globalFolderID;
	}
	
	/**
	 * Both values are written under the same lock, so a reader using the synchronized getter never
	 * sees the new id with an old permission.
	 */
	public synchronized void setGlobalFolderID(long globalFolderID, DiskPermission diskPermission) {
		this.globalFolderID = globalFolderID;
		this.diskPermission = diskPermission;
	}
	
	public synchronized void setDiskDataGroupUser(DiskDataGroupAppsInterface diskDataGroupUser) {
		// A null argument is ignored, so the group reference, once set, is never cleared through
		// this setter.
		if(diskDataGroupUser == null) return;
		this.diskDataGroupUser = diskDataGroupUser;
	}

	public synchronized DiskDataGroupAppsInterface getDiskDataGroupUser() {
		return diskDataGroupUser;
	}	
	

	/**
	 * Gets a random NetworkFile id in [0, Integer.MAX_VALUE). The group, client and run manager
	 * stay null and keepRunning stays false, so startTemporalCompressionThread returns at once for
	 * such an instance.
	 */
	public AppDiskData(){
		super((int)(Integer.MAX_VALUE*Math.random()));
	}
	
	//Close the compression thread. This helps the GC to clear all the related classes
	private synchronized void setReleaseable(boolean isReleaseable){
		// Marking releasable also clears the running flag, so after run exits the next
		// startTemporalCompressionThreadExecute starts a fresh thread.
		this.isReleaseable = isReleaseable;
		if (isReleaseable){
			isCompressionThreadRunning = false;
		}
	}
	
	public synchronized boolean isReleaseable(){
		return this.isReleaseable;
	}
	
	
	//Terminates the thread
	public void terminate(){
		// Clearing keepRunning ends the loops in run, readFile, sendTemporalCompression,
		// processSendingDeltaDiskData and waitForReferenceDataToBeComplete at their next check.
		// Errors while closing the file handle are swallowed so the signalers below are still
		// woken.
		keepRunning = false;
		
		try{
			if (m_io_app != null){
				m_io_app.terminate();
			}
		}catch(Throwable e){
			
		}
		
		
		//Close Compression Thread
		if (compressionSignaler != null){
			// Wakes the waits in run and sendTemporalCompression that block on this signaler, so
			// they reach their keepRunning check now instead of after a wait of up to 25 seconds.
			compressionSignaler.signal();
			compressionSignaler.signal();
			compressionSignaler.signal();
		}
		
		// Wakes any loop blocked on transmission results so it sees keepRunning is false.
		if (transmissionProcessSignaler != null){
			transmissionProcessSignaler.signal();
			transmissionProcessSignaler.signal();
			transmissionProcessSignaler.signal();
		}
		
		// The write buffer is shut down too; pending buffered data is not moved into the cache
		// file here.
		if (writeBuffer != null){
			writeBuffer.terminate();
		}
		
	}
	
	/**
	 * Accessor for isDiskDataBinaryContentInitialized
	 */
	public synchronized boolean isDiskDataBinaryContentInitialized() {
		return isDiskDataBinaryContentInitialized;
	}
	
	/**
	 * Accessor for isDiskDataBinaryContentInitialized
	 */
	public synchronized void setDiskDataBinaryContentInitializationStatus(boolean isDiskDataBinaryContentInitialized) {
		this.isDiskDataBinaryContentInitialized = isDiskDataBinaryContentInitialized;
	}	
	
	/**
	 * Accessor for diskDataBinaryStatus
	 */
	private synchronized int getDiskDataBinaryStatus() {
		return diskDataBinaryStatus;
	}
	
	/**
	 * Accessor for diskDataBinaryStatus
	 */
	private synchronized void setDiskDataBinaryStatus(int diskDataBinaryStatus) {
		this.diskDataBinaryStatus = diskDataBinaryStatus;
	}	
	
	/**
	 * Accessor for DeviceID
	 */
	public long getDeviceID() {
		// Delegates to the group, so the result follows whichever group setDiskDataGroupUser last
		// installed.
		return diskDataGroupUser.getDeviceID();
	}
	
	/**
	 * Accessor for FileID
	 */
	public long getFileID() {
		// The id can change after modifyFileID renames the group's file id; use getNewFileTempID
		// for the id the file had at creation.
		return diskDataGroupUser.getFileID();
	}	
	

	
	/**
	 * Accessor for LastFileSubscriptionVerificationTime
	 */
	public synchronized long getLastFileSubscriptionVerificationTime() {
		return this.lastFileSubscriptionVerificationTime;
	}		
	
	/**
	 * Updates the lastFileSubscriptionVerificationTime with current System time
	 */
	public synchronized void updateLastFileSubscriptionVerificationTime() {
		// Only records the time; nothing in this class reads it except the getter.
		this.lastFileSubscriptionVerificationTime = System.currentTimeMillis();
	}	
	
	/**
	 * Returns true if time passed from last time of use is less than two hours
	 */
	public synchronized boolean isActive() {
		// 7200000 ms is two hours. Before the first activity update the field is -1, so the
		// difference is the whole current epoch time and the file counts as inactive.
		if (System.currentTimeMillis() - lastFileActivityTime < 7200000L){
			return true;
		}
		else{
			return false;
		}
	}	
	
	/**
	 * Access for LastFileActivity
	 */
	public synchronized long getLastFileActivityTime(){
		return lastFileActivityTime;
	}
	
	/**
	 * Update last File Activity Time to current time
	 */
	public synchronized void updateLastFileActivityTime(){
		// Also refreshes the group's own access time, so cache housekeeping sees the same
		// activity.
		lastFileActivityTime = System.currentTimeMillis();
		diskDataGroupUser.updateLastAccessTime();
	}	
	
	/**
	 * Closes the local File pointer (on this client)
	 */
	public final void closeFile() throws IOException {
		// Decrementing first lets the zero check below count this close. Two opens then one close
		// leave 1, and the reference node stays open.
		decrementNumberOfOpenedProcess();
		
		updateLastFileActivityTime();
		
		// Two minutes to obtain a random access file. If none arrives, the file is not flagged
		// closed, but the open count has already been decremented.
		int timeout = 120000;
		AppRandomAccessFile appRandomAccessFile = waitForRandomAccessFile(timeout);
		
		if (appRandomAccessFile != null) {
			// getWriteCount comes from NetworkFile. The cache file's modify time is touched only
			// when writes were counted, so read-only sessions leave it unchanged.
			if(getWriteCount() > 0){
				m_file.setLastModified(System.currentTimeMillis());
			}
			// Only the NetworkFile flag is set; m_io_app stays open for later reopen calls, which
			// take the fast path in openFile.
			this.setClosed(true);
		}
		
		
		//Close the Reference Disk Data once no process has the file opened
		DiskData refdiskData = diskDataGroupUser.getReferenceDiskData();
		if (refdiskData != null && getNumberOfOpenedProcess() == 0){
			refdiskData.setFileClosed(true);		
		}

		
		// The overhead info is read only for the log line, which dereferences it when logging is
		// on.
		FileOverheadInfo info = diskDataGroupUser.getFileOverheadInfo();
		if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("BBB BBB BBB BBB closeFile 10: "+info.path+"::"+info.filename);		}
	}
	
	
	/**
	 * Returns the current file pointer position
	 */
	public final long currentPosition() {
		// Any failure or a missing handle yields 0, so callers cannot tell position 0 from an
		// error. This may assign the random access file as a side effect.
		try {
			int timeout = 120000;
			AppRandomAccessFile appRandomAccessFile = waitForRandomAccessFile(timeout);
			
			if (appRandomAccessFile == null){
				return 0;
			}else{
				return appRandomAccessFile.getFilePointer();
			}
		} catch (Exception e) {
		}
		return 0;
	}
	
	
	/**
	 * Flushes the opened file
	 */
	public final void flushFile() throws IOException {
		updateLastFileActivityTime();
		if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("BBB BBB BBB BBB flushFile 10");		}
		int timeout = 120000;
		AppRandomAccessFile appRandomAccessFile = waitForRandomAccessFile(timeout);
		
		if (appRandomAccessFile != null){
			appRandomAccessFile.flushFile();
		}
		if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("BBB BBB BBB BBB flushFile 100");		}
	}
	
	
	/**
	 * checks if we reached the end of file
	 */
	public final boolean isEndOfFile() throws IOException {
		// Unlike the other accessors this neither waits nor assigns a handle; with no handle it
		// reports false.
		if(m_io_app != null && (m_io_app.getFilePointer()==m_io_app.length())){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * Opens the local copy of the file on this client
	 */
	public final void openFile(boolean flg) throws IOException {
		// The count goes up before any check, so it is incremented even when the method later
		// throws.
		incrementNumberOfOpenedProcess();
		updateLastFileActivityTime();
		
		//Note that here I read from diskDataBinaryStatus, not from isDiskDataBinaryContentInitialized
		if (getDiskDataBinaryStatus() != DISK_DATA_BINARY_NOM_INIT_STATUS){
			//Pre-initialized whenther it is FINAL state or REFERENCE state
			//We do not need to init the AppDiskData binary context here
			this.setClosed(false);
			// A handle already assigned means size, name and modify date were set on an earlier
			// open; reopening only clears the closed flag.
			return;
		}
		
		
		//Initialize 
		FileOverheadInfo fInfo = diskDataGroupUser.getFileOverheadInfo();
		// Without overhead info there is no size, date or name to publish, so the open fails here
		// after the count was already raised.
		if (fInfo == null){
			throw new IOException("File Overhead Info does not exist");
		}
		
		
		this.setModifyDate(fInfo.lastModifiedDate);
		this.setClosed(false);
		
		// A null filename leaves the file open at size 0 with no handle; later calls assign one
		// lazily through waitForRandomAccessFile.
		if (fInfo.filename == null){
			this.setFileSize(0);
			return;
		}
		
		
		this.setFileSize(fInfo.fileSize);
		this.setName(fInfo.filename);
		// Failures inside assignRandomAccessFile are swallowed and return null. The status then
		// stays NOM_INIT, so the next read or write retries the assignment.
		assignRandomAccessFile();
	}
	
	
	/**
	 * Sets close/open status of the file
	 */		
	public void setCloseNetworkFile(boolean closeNetworkFile){
		// Toggles only the NetworkFile flag; the handle and the open count are left alone.
		super.setClosed(closeNetworkFile);
	}
	
	
	/**
	 * Accessor for Current File Pointer Position
	 */
	public synchronized long getCurrentFilePointerPosition() {
		// Synchronized and non-waiting: returns 0 when no handle exists instead of trying to
		// assign one.
		try{
			if (m_io_app == null){
				return 0;
			}else{
				return m_io_app.getFilePointer();
			}	
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return 0;
	}	
	
	
	/**
	 * Closes and removes the AppRandomAccessFile object so that it can be reassigned.
	 */
	public synchronized void internalCloseRandomAccessFile(){
		// The handle is closed but the reference is kept. Resetting the status makes the next
		// waitForRandomAccessFile call reopen through assignRandomAccessFile. If terminate throws,
		// the status is not reset.
		try {
			if (m_io_app != null){
				m_io_app.terminate();
			}
			diskDataBinaryStatus = DISK_DATA_BINARY_NOM_INIT_STATUS;	
		} 
		
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Set current File pointer position to the passed value
	 */
	public synchronized boolean resetRandomAccessFile(File newCacheDataFileName, long currentFilePointerPosition) {
		// Replaces the final node with a new one backed by newCacheDataFileName, moved into a
		// fresh storage sequence. The handle is then reopened at the caller's position, the
		// overhead size and date are updated, and compression is started. Returns false if there
		// is no node to take a version from, the rename fails, or any step throws.
		try{
			if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("resetRandomAccessFile resetRandomAccessFile &&&&&&&&&&&&&& 10");		}
			//Find last node
			DiskData refDiskData = diskDataGroupUser.getFinalDiskData();
			// The new node inherits its version number from the final node, or from the reference
			// node when there is no final node.
			if (refDiskData == null){
				refDiskData = diskDataGroupUser.getReferenceDiskData();
			}
			if (refDiskData == null){
				return false;
			}
			if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("resetRandomAccessFile resetRandomAccessFile &&&&&&&&&&&&&& 21");		}

			//Add new node
			DiskData newDiskData = new DiskData();
			// Code type 0, with the size taken from the incoming file before it is moved.
			newDiskData.init(diskDataGroupUser.getDeviceID(), diskDataGroupUser.getFileID(), refDiskData.getVersionNumber(), 0, newCacheDataFileName.length());
	
			//Set the fileID to the new storage sequence
			long seq = diskDataGroupUser.getNextSequenceStorage();
			File newFinalFile = diskDataGroupUser.createNewCacheDataFile(seq);
			//Rename File
			
			if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("resetRandomAccessFile resetRandomAccessFile &&&&&&&&&&&&&& 31:"+newCacheDataFileName.exists()+": "+newCacheDataFileName.getAbsolutePath());		}
			if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("resetRandomAccessFile resetRandomAccessFile &&&&&&&&&&&&&& 32:"+newFinalFile.exists()+": "+newFinalFile.getAbsolutePath());		}
			
			// The length is read before renameTo, because after a successful rename the old path
			// no longer names the data.
			long newFileSize = newCacheDataFileName.length();
			// A failed rename returns before any node or handle changes, but the sequence number
			// from getNextSequenceStorage has already been used up.
			if (!newCacheDataFileName.renameTo(newFinalFile)){
				if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("resetRandomAccessFile resetRandomAccessFile &&&&&&&&&&&&&& 33");		}
				return false;
			}
			
			newDiskData.setStorageSequence(seq);
			
			//Close IO
			try {
				// The old handle is closed before the nodes are swapped so it does not stay open
				// on the replaced file; assignRandomAccessFile below opens the new one.
				if (m_io_app != null){
					m_io_app.terminate();
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}
			
			// Removing the old final node before adding the new one means getFinalDiskData, and so
			// assignRandomAccessFile, picks up the new node.
			diskDataGroupUser.removeFinalDiskData();
			diskDataGroupUser.addDiskData(newDiskData);
			
			if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("resetRandomAccessFile resetRandomAccessFile &&&&&&&&&&&&&& 40");		}
			assignRandomAccessFile();
			
			
			if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("resetRandomAccessFile resetRandomAccessFile &&&&&&&&&&&&&& 50: "+newFileSize);		}
			// Restores the caller's position in the new file. If assignRandomAccessFile returned
			// null, this throws and the catch makes the method return false after the nodes were
			// already swapped.
			m_io_app.seek(currentFilePointerPosition);
			if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("resetRandomAccessFile resetRandomAccessFile &&&&&&&&&&&&&& 60: "+currentFilePointerPosition);		}	
			
			
			//Modify File Overhead Info
			FileOverheadInfo fileInfo = diskDataGroupUser.getFileOverheadInfo();
			fileInfo.fileSize = newFileSize;
			fileInfo.lastModifiedDate = System.currentTimeMillis();
				
			this.setFileSize(fileInfo.fileSize);
			this.setModifyDate(fileInfo.lastModifiedDate);
				
			try{
					diskDataGroupUser.setFileOverheadInfo(fileInfo);
			}catch(Throwable e){
					e.printStackTrace();
			}		
			
			//Initialize Temporal Compression
			this.startTemporalCompressionThread();
			
			if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("resetRandomAccessFile resetRandomAccessFile &&&&&&&&&&&&&& 70: ");		}
			return true;
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
		
	
	/**
	 * Destroys old AppRandomAccessFile and creates new one with the current m_file pointer so that the
	 * m_file pointer of the new AppRandomAccessFile will have the same value as the old one had
	 */
	public synchronized void deleteAndResetRandomAccessFile(){
		// Keeps the current pointer, closes and drops the handle, deletes the cache file from
		// disk, reopens through assignRandomAccessFile and seeks back. A failure at any step is
		// logged and the remaining steps still run.
		long currentFilePointer = 0;
		if (m_io_app != null){
			try{
				currentFilePointer = m_io_app.getFilePointer();
			}catch(Exception e){
				if (LoggingFlags.isLoggingFileSystem()) {  System.out.println("Error in deleteAndResetRandomAccessFile 1: "+e);		}
				e.printStackTrace();
			}
			
			try{
				m_io_app.terminate();
			}catch(Exception e){
				if (LoggingFlags.isLoggingFileSystem()) {  System.out.println("Error in deleteAndResetRandomAccessFile 2: "+e);		}
				e.printStackTrace();
			}
		}
		m_io_app = null;
		
		if (m_file != null){
			// The deletion uses m_file as set by the last assignment; assignRandomAccessFile then
			// opens whatever file the group's current final or reference node names.
			m_file.delete();
		}
		m_file = null;
		
		assignRandomAccessFile();
		
		if (m_io_app != null){
			try{
				// Seeks only if reassignment produced a handle; otherwise m_io_app stays null and
				// the status set by the last successful assignment is unchanged.
				m_io_app.seek(currentFilePointer);
			}catch(Exception e){
				if (LoggingFlags.isLoggingFileSystem()) {  System.out.println("Error in deleteAndResetRandomAccessFile 3: "+e);		}
				e.printStackTrace();
			}
		}
		
		
		//Update overhead information
		FileOverheadInfo fileInfo = diskDataGroupUser.getFileOverheadInfo();
		// Only the date is refreshed; the size published to NetworkFile is whatever the overhead
		// info already held, and the info is not written back to the group.
		fileInfo.lastModifiedDate = System.currentTimeMillis();
		this.setFileSize(fileInfo.fileSize);
		this.setModifyDate(fileInfo.lastModifiedDate);
	}
	
	
	/**
	 * Sets m_io_app with a AppRandomAccessFile object that is corresponding to the current version of the file
	 */
	private synchronized AppRandomAccessFile assignRandomAccessFile() {
		// Prefers the final node and falls back to the reference node. Returns null when the group
		// has neither or when anything throws, including a node without a cache file name.
		try {			
		
			DiskData diskData = diskDataGroupUser.getFinalDiskData();
			
			if (diskData == null){
				diskData = diskDataGroupUser.getReferenceDiskData();			
			}
			if (diskData == null){
				return null;
			}
			
			m_file = diskData.getCacheDataFileName();
			if (m_file == null){
				throw new IOException("Invalid DiskData Cache File");
			}
			// Any previous handle is closed before being replaced, so repeated assignments do not
			// leave handles open.
			if (m_io_app != null){
				m_io_app.terminate();
			}
			
			m_io_app = new AppRandomAccessFile(m_file,"rw");
			// The status records the kind of node the handle was opened on; readFile uses FINAL to
			// skip the availability checks.
			if (diskData.isFinalDiskData()){
				setDiskDataBinaryStatus(DISK_DATA_FINAL_TYPE_STATUS);
			}else{
				setDiskDataBinaryStatus(DISK_DATA_REFERENCE_TYPE_STATUS);
			}
			return m_io_app;			
		}
		
		catch (Throwable e) {
			if (LoggingFlags.isLoggingFileSystem()) {  System.out.println("Error assignRandomAccessFile: "+e);		}
			e.printStackTrace();
			return null;
		}
	}	
	
	
	/**
	 * Once a handle exists this returns it at once without waiting. Otherwise it calls
	 * assignRandomAccessFile every 50 ms until it succeeds or millis pass; 120000 ms gives about
	 * 2400 attempts. An exception inside the loop, such as an interrupted sleep, is logged and
	 * polling goes on.
	 */
	private AppRandomAccessFile waitForRandomAccessFile(int millis){
		//In some cases the disk data may be initialized by loaded FINAL!!!
		if (getDiskDataBinaryStatus() != DISK_DATA_BINARY_NOM_INIT_STATUS){
			//Pre-initialized as FINAL
			//We do not need to init the AppDiskData binary context here
			return m_io_app;
		}
		
		AppRandomAccessFile appRandomAccessFile = null;
		long starttime = System.currentTimeMillis();
		while(true){
			try{
				appRandomAccessFile = this.assignRandomAccessFile();
				if (appRandomAccessFile != null){
					break;
				}
			
				// The deadline is checked only after a failed attempt, so an attempt made just
				// after the deadline can still succeed.
				if(System.currentTimeMillis() - starttime > millis){
					return null;
				}
				Thread.sleep(50);
			}catch(Exception e){
				if (LoggingFlags.isLoggingFileSystem()) {  System.out.println("Error in waiting for Random Access File: "+e);		}
				e.printStackTrace();
			}
		}
		return appRandomAccessFile;
	}
	
	
	
	/**
	 * Reads a block of data from a file at the current file position. Returns the actual number of bytes read, or -1 if there is no more data.
	 */
	public final int readFile(byte buf[], int len, int pos, long fileOff) throws IOException {
		// Data is read at the handle's own pointer, which seekFile sets; fileOff is used only to
		// clamp against the write buffer, to overlay buffered bytes and to place the DRM mark.
		updateLastFileActivityTime();
		
		//wait
		int timeout = 150000;
		// 150000 ms bounds both getting the handle and the segment wait below. The wait loop
		// restarts its own clock, so a call can block for up to about five minutes in total.
		AppRandomAccessFile appRandomAccessFile = waitForRandomAccessFile(timeout);
		

		
		if (appRandomAccessFile == null){
			throw new IOException("Error in reading XXXSSDDD1: ");
		}
		
		// A final node holds the whole local content, so the bytes are read directly without
		// checking availability or applying the write buffer.
		if (getDiskDataBinaryStatus() == DISK_DATA_FINAL_TYPE_STATUS){
			int readLen =  appRandomAccessFile.read(buf,pos,len);
			embeedDRMMark(buf, pos, readLen, fileOff, diskDataGroupUser.getFileOverheadInfo().fileSize, diskDataGroupUser.getDrmRuleFileExtention());
			return readLen;
		}
		
		// Reference path: its content may still be arriving, so availability is checked before
		// reading.
		DiskData refDiskData = diskDataGroupUser.getReferenceDiskData();
		refDiskData.resetLastAccessActivity();
		
		//Shorten the length of the data
		if (writeBuffer != null){
			// Clamps the read to the buffered file length. For example, length 1000, fileOff 900
			// and len 200 give len 100; fileOff 1000 gives 0 and returns 0 at once.
			long writeBufferFileLength = writeBuffer.getFileLength();
			if (fileOff + len > writeBufferFileLength){
				len = (int)(writeBufferFileLength - fileOff);
				if (len <= 0){
					return 0;
				}
			}
		}
		
		
		
		// First attempt without waiting, covering complete files and ranges already received.
		if (isReadPossible(refDiskData, appRandomAccessFile.getFilePointer(), len)){
			int readLen = appRandomAccessFile.read(buf,pos,len);
			
			//Overlay the data held in the write buffer
			if (writeBuffer != null){
				// Bytes written locally but kept in the buffer replace what was just read from the
				// reference file.
				writeBuffer.read(buf, len, pos,  fileOff);
			}
			embeedDRMMark(buf, pos, readLen, fileOff, diskDataGroupUser.getFileOverheadInfo().fileSize, diskDataGroupUser.getDrmRuleFileExtention());
			return readLen;
		}
		
		//Trigger Update
		requestSegmentsForDynamicLoading(refDiskData, appRandomAccessFile.getFilePointer(), len);
		
		// Segments were requested just above; this loop rechecks availability each time the
		// reference node signals, or every 3000 ms, until keepRunning is cleared or less than 100
		// ms of the 150000 ms remain.
		long startTime = System.currentTimeMillis();
		long timeLeft = 0;
		Signaler signaler = new Signaler();
		// The signaler is registered with the reference node so its updates can wake this loop;
		// every exit path removes it again.
		refDiskData.addReferenceDiskDataSignaler(signaler);
		int signalTime = 3000;
		while(keepRunning){
			//read is possible
			if (isReadPossible(refDiskData, appRandomAccessFile.getFilePointer(), len)){
				int readLen =  appRandomAccessFile.read(buf,pos,len);
				//Overlay the data held in the write buffer
				if (writeBuffer != null){
					writeBuffer.read(buf, len, pos,  fileOff);
				}
				
				refDiskData.removeReferenceDiskDataSignaler(signaler);
				
				embeedDRMMark(buf, pos, readLen, fileOff, diskDataGroupUser.getFileOverheadInfo().fileSize, diskDataGroupUser.getDrmRuleFileExtention());
				return readLen;
			}
			
			//Update Timeout stats
			timeLeft = timeout - (System.currentTimeMillis() - startTime);
			if (timeLeft < 100){
				break;
			}
			
			signaler.waitForSignal(signalTime);
			// Refreshes the reference node's activity on each pass so it keeps counting as in use
			// while this read waits.
			refDiskData.resetLastAccessActivity();
		}
		
		if (LoggingFlags.isLoggingFileSystem()) { System.out.println("BBB readFile 40: buf: "+buf.length+" len:"+len+" pos:"+pos+" fOff:"+fileOff);		}
		
		refDiskData.removeReferenceDiskDataSignaler(signaler);
		// Reached on timeout or after terminate cleared keepRunning; the caller gets an
		// IOException rather than partial data.
		throw new IOException("Error in reading XXXSSDDD1: ");
	}

	/**
	 * Changes buf in place, and only when the group names a DRM rule extension and RuleManager has
	 * a tracking rule for it; otherwise the bytes are returned as read.
	 */
	private void embeedDRMMark(byte[] buf, int pos, int len, long filePos, long fileLength, String drmRuleFileExtention) {
		if (drmRuleFileExtention == null){
			return;
		}
		Rule rule = RuleManager.get().getTrackingRule(drmRuleFileExtention);
		if (rule == null){
			return;
		}
		
		rule.getMarker().encodeSharedMark(buf, pos, len, filePos, fileLength);
	}

	private void requestSegmentsForDynamicLoading(DiskData refDiskData, long filePointerPosition, int len) {
		// Only when dynamic tracking exists. The reference node is stored only when the tracker
		// reports that it actually requested segments.
		DynamicTracking dynamicTracking = refDiskData.getDynamicTrackingManager().getReceiverDynamicTracking();
		if (dynamicTracking == null){
			return;
		}
		
		//Request Segments and store the reference disk data if they were requested
		if (dynamicTracking.segmentsRequested(filePointerPosition, len)){
			refDiskData.store();
		}
	}
	
	/**
	 * A complete cache file allows any read. Without dynamic tracking, the end of the range must
	 * be strictly below the size received so far: position 0 and length 100 need 101 bytes, not
	 * 100. With tracking, the tracker decides whether the segments exist.
	 */
	private boolean isReadPossible(DiskData refDiskData, long filePointerPosition, int len){
		if (refDiskData.isCacheDataFileComplete()){
			return true;
		}
		
		DynamicTracking dynamicTracking = refDiskData.getDynamicTrackingManager().getReceiverDynamicTracking();
		if (dynamicTracking == null){
			//Regular Case
			if (filePointerPosition + len < refDiskData.getCurrentTotalFileSize()){
				return true;
			}
		}else{
			if (dynamicTracking.isSegmentsExist(filePointerPosition, len)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sets the current file pointer to a specified offset within a file and returns the new position.
	 */
	public final long seekFile(long pos, int typ) throws IOException {
		// typ 0 seeks to an absolute position, 1 moves relative to the current position, and 2
		// moves relative to the end. Any other value leaves the pointer alone. For example, length
		// 500, typ 2 and pos -100 seek to 400.
		updateLastFileActivityTime();
		
		
		
		int timeout = 120000;
		AppRandomAccessFile appRandomAccessFile = waitForRandomAccessFile(timeout);
		if (appRandomAccessFile == null){
			throw new IOException("Error in seekFile XXXSSDDD1: ");
		}
		
		
		switch (typ)
		{
		case 0:
			// Skips the seek when the handle is already at the target.
			if (currentPosition() != pos){
				appRandomAccessFile.seek(pos);
			}
			break;
		case 1:
			appRandomAccessFile.seek(currentPosition() + pos);
			break;
		case 2:
			long tempPos = appRandomAccessFile.length();
			tempPos += pos;
			appRandomAccessFile.seek(tempPos);
			break;
		default:
		}
		
		// Returns the position after the seek, or 0 if reading it fails.
		return currentPosition();		
	}
	
	
	/**
	 * Truncates a file to a specific length
	 */
	public final void truncateFile(long siz) throws IOException {
		// Same flow as writeFile: a complete reference becomes a final node before the change, and
		// an incomplete one takes the truncation into the write buffer.
		AppDiskDataRunTime.get().setActiveTime();
		
		updateLastFileActivityTime();
		int timeout = 120000;
		AppRandomAccessFile appRandomAccessFile = waitForRandomAccessFile(timeout);
		if (appRandomAccessFile == null){
			throw new IOException("Error in truncateFile XXXSSDDD1: ");
		}

		
		// Only a handle on a reference node needs converting; a final node falls straight through
		// to the truncation below.
		if (getDiskDataBinaryStatus() == DISK_DATA_REFERENCE_TYPE_STATUS){
			DiskData refDiskData = diskDataGroupUser.getReferenceDiskData();
			refDiskData.setWriteOccured();
			
			//Final Node
			if (refDiskData.isCacheDataFileComplete()){
				//Here it always transforms into one time write node
				
				DiskData newFinalDiskData = diskDataGroupUser.createFinalFromReferenceDiskData();					
				// Conversion replaces the reference handle with one on the new final node, so the
				// truncation below changes the final copy and leaves the reference as the delta
				// base.
				if (newFinalDiskData == null){
					throw new IOException("Error: in creating final Disk data");
				}
				
				//Reassign Random Access File
				{
					appRandomAccessFile = assignRandomAccessFile();

					
					if (appRandomAccessFile == null){
						throw new IOException("Error: in reassigbing Random Access Filea");
					}
				}				
			}

			//Reference Node (Imcomplete)
			else{
				// The truncation goes only into the buffer. The published size follows the buffer,
				// and neither the sync flag nor compression is touched on this path.
				createWriteBuffer();
				writeBuffer.truncate(siz);
				
				this.modifyOverheadInfo(writeBuffer.getFileLength());
				
				return;
			}
		}
		// The file is marked unsynced before it changes, so a compression pass that starts during
		// this call still sees work to do.
		if (!diskDataGroupUser.isNeedSynced()) {
			try{
				diskDataGroupUser.setIsNeedSynced(true);
			}catch(Throwable e){
				e.printStackTrace();
				throw new IOException("Error in setting isNeedSync: "+e);
			}
		}
		
		//Trigger Temporal Compression
		this.startTemporalCompressionThread();
		
		// Compression has already been queued and lastWriteTime stamped before the length changes,
		// so the quiet-period timer in run counts from this call.
		appRandomAccessFile.setLength(siz);
		
		this.modifyOverheadInfo(appRandomAccessFile.length());
		
		if (LoggingFlags.isLoggingFileSystem()) { System.out.println("BBB BBB BBB BBB truncateFile 100: "+siz);		}
	}
	
	/**
	 * Polls every 500 ms until the reference cache file is complete (true), waitTime passes
	 * (false), or keepRunning is cleared (false). Exceptions, including an interrupted sleep, are
	 * logged and polling goes on.
	 */
	private boolean waitForReferenceDataToBeComplete(DiskData refDiskData, int waitTime){
		long startTime = System.currentTimeMillis();
		while(keepRunning){
			try{
				if (refDiskData.isCacheDataFileComplete()){
					return true;
				}
				Thread th = Thread.currentThread();
				th.sleep(500);
				if (System.currentTimeMillis() - startTime > waitTime){
					return false;
				}
			}catch (Throwable e){
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Writes a block of data to a the file at the current file pointer; extends the file if wrposition it past the end.
	 */
	public final void writeFile(byte buf[], int len, int pos, long offset) throws IOException {
		
		
		// Each write follows one of three paths: a complete reference node is first converted into
		// a final node, an incomplete one writes into the write buffer, and a final node is
		// written directly with the file marked unsynced and compression queued.
		AppDiskDataRunTime.get().setActiveTime();
		
		if (LoggingFlags.isLoggingFileSystem()) {		System.out.println("BBB BBB BBB BBB BBB BBB BBB BBB writeFile 10: "+buf.length+":"+len+":"+pos+":"+offset);		}
		updateLastFileActivityTime();
		
		int timeout = 120000;
		AppRandomAccessFile appRandomAccessFile = waitForRandomAccessFile(timeout);
		if (appRandomAccessFile == null){
			throw new IOException("Error in writeFile XXXSSDDD1: ");
		}
		
		// A first write to a complete reference creates a final node from it and reopens the
		// handle there. The write then goes to the final copy and the reference keeps the last
		// synced content for the delta.
		if (getDiskDataBinaryStatus() == DISK_DATA_REFERENCE_TYPE_STATUS){
			DiskData refDiskData = diskDataGroupUser.getReferenceDiskData();
			refDiskData.setWriteOccured();
			
			//Final Node
			if (refDiskData.isCacheDataFileComplete()){
				//Here it always transforms into one time write node
				
				DiskData newFinalDiskData = diskDataGroupUser.createFinalFromReferenceDiskData();
				if (newFinalDiskData == null){
					throw new IOException("Error: in creating final Disk data");
				}
				
				//Reassign Random Access File
				{
					appRandomAccessFile = assignRandomAccessFile();

					
					if (appRandomAccessFile == null){
						throw new IOException("Error: in reassigbing Random Access File");
					}
				}				
			}

			//Reference Node (Imcomplete)
			else{
				// Incomplete reference: the bytes are kept in the buffer at the given offset and
				// reads overlay them. No sync flag is set and no compression is queued on this
				// path.
				createWriteBuffer();
				writeBuffer.write(buf, len,pos,offset);
				this.modifyOverheadInfo(writeBuffer.getFileLength());
				return;
			}
		}
		
		// The file is marked unsynced before the bytes change, so a concurrent compression pass
		// does not treat it as already in sync.
		if (!diskDataGroupUser.isNeedSynced()) {
			try{
				diskDataGroupUser.setIsNeedSynced(true);
			}catch(Throwable e){
				e.printStackTrace();
				throw new IOException("Error in setting isNeedSync: "+e);
			}
		}
		
		
		//Trigger Temporal Compression
		this.startTemporalCompressionThread();
		
		// Grows the file before seeking past its end. For example, offset 1000, len 24 and a
		// length of 900 set the length to 1024 first.
		long writeEnd = offset + len;
		long currentFileLength =  appRandomAccessFile.length();
		if (writeEnd > currentFileLength ){
			//In case of creating a higher end, we set the file length before seeking to it. 
			appRandomAccessFile.setLength(writeEnd);
		}
		
		//No write, do not do anything
		if (len == 0){
			// A zero-length write returns here, but may already have extended the file to offset,
			// with the size left unpublished.
			return;
		}
		//We always have to seek to the offset because one thread may do the truncation while the other does the writing
		appRandomAccessFile.seek(offset);
		
		// Seeking to offset on every call makes the write land at the caller's offset even if
		// another thread moved the pointer or truncated in between.
		appRandomAccessFile.write(buf, pos, len);
		this.modifyOverheadInfo(appRandomAccessFile.length());
		if (LoggingFlags.isLoggingFileSystem()) { System.out.println("BBB BBB BBB BBB BBB BBB BBB BBB writeFile 100");		}
	}
	
	/**
	 * Changes the shared overhead info object in place, updates NetworkFile's size and date, then
	 * hands the object back to the group. A failure in that hand-back is logged, and the local
	 * values keep the change.
	 */
	private void modifyOverheadInfo(long fileLength){
		//Update overhead information
		FileOverheadInfo fileInfo = diskDataGroupUser.getFileOverheadInfo();
		fileInfo.fileSize = fileLength;
		fileInfo.lastModifiedDate = System.currentTimeMillis();
		
		this.setFileSize(fileInfo.fileSize);
		this.setModifyDate(fileInfo.lastModifiedDate);
		
		try{
				diskDataGroupUser.setFileOverheadInfo(fileInfo);
		}catch(Throwable e){
				e.printStackTrace();
		}
	}
	
	/**
	 * At most one buffer per instance; later calls return the existing one.
	 */
	private synchronized WriteBuffer createWriteBuffer(){
		if (writeBuffer == null){
			writeBuffer = new WriteBuffer(this);
		}
		return writeBuffer;
	}
	
	public synchronized boolean isCompressionThreadRunning(){
		return isCompressionThreadRunning;
	}
	
	private void initializeFileTransferStatus(){
		
	}
	
	/**
	 * lastWriteTime is stamped before the early returns, so a temporary file or an offline write
	 * still pushes back the quiet period of a running thread. New files with temporary names are
	 * not sent. When offline, the change is recorded with OfflineManager by subscriber, device and
	 * file id instead of being queued.
	 */
	public void startTemporalCompressionThread(){
		if (keepRunning == false){
			return;
		}
		setLastWriteTime(System.currentTimeMillis());
		
		
		//Temporary new files are not uploaded
		if (diskDataGroupUser.isNewFile()){
			String filename = diskDataGroupUser.getFilename();
			if (filename != null && DiskConstants.isTemporaryFile(filename)){
				return;
			}
		}
		
		
		
		//Check to see if it is offline
		if (ConnectionWatcher.isOnline() == false){
			if (LoggingFlags.isLoggingFileSystem()) { System.out.println("TEMPORAL startTemporalCompressionThread %%%%%%%%%%%%%%%%%%%%%% (OFFLINE)");		}
			
			//Handle Later Communication
			//SubscriberID, DeviceID, FileID
			OfflineManager.getOfflineManager().addActivityModify(diskClient.getSubscriberID(), diskDataGroupUser.getDeviceID(), diskDataGroupUser.getFileID());
			return;
			
		}
		
		// The run manager is handed this object; thread creation itself happens in
		// startTemporalCompressionThreadExecute.
		appDiskDataRunManager.addDiskData(this);
		
		this.initializeFileTransferStatus();

	}
	
	private synchronized void setLastWriteTime(long lastWriteTime){
		this.lastWriteTime = lastWriteTime;
	}
	
	/**
	 * Starts at most one thread per instance while isCompressionThreadRunning is set. The thread
	 * runs run() under the name AppDiskData.
	 */
	public synchronized void startTemporalCompressionThreadExecute(){	
		if (LoggingFlags.isLoggingFileSystem()) { System.out.println("TEMPORAL startTemporalCompressionThread % % % % % <NNN> 10");		}
		if (isCompressionThreadRunning == false){
			//Start a new thread here
			if (compressionSignaler == null){
				compressionSignaler = new Signaler();
			}
			(new Thread(this, "AppDiskData")).start();
			// The flag is set after start(), but the new thread's first call, setReleaseable,
			// needs this object's lock, so it cannot run until this method has returned.
			isCompressionThreadRunning = true;
		}	
		if (LoggingFlags.isLoggingFileSystem()) { System.out.println("TEMPORAL startTemporalCompressionThread % % % % % <NNN> 20");		}
	}
	
	private synchronized long getLastWriteTime(){
		return lastWriteTime;
	}
	
	/**
	 * Stops the thread only if no write came in since the snapshot. For example, a snapshot of
	 * 5000 with lastWriteTime still 5000 stops it; 6200 keeps it running.
	 */
	private synchronized boolean shouldCompressionThreadKilled(long writeTime){
		if (writeTime == getLastWriteTime()){
			//Kill Thread
			isCompressionThreadRunning = false;
		}else{
			isCompressionThreadRunning = true;
		}		
		return (isCompressionThreadRunning == false);
	}
		
	/**
	 * Writes final minus reference into a new cache file, retrying up to 10 times. Returns
	 * {snapshot of lastWriteTime, 1} when a delta node was added, or {snapshot, 0} when nothing
	 * was kept or keepRunning is off. Throws when a cache file is missing or an error escapes the
	 * inner steps.
	 */
	private synchronized long[] performTemporalCompression() throws Exception{
		long writeTime = getLastWriteTime();
		if (keepRunning == false){
			return new long[] {writeTime, 0};
		}
		DiskData finalDiskData = diskDataGroupUser.getFinalDiskData();
		File finalCacheFile = finalDiskData.getCacheDataFileName();
		if (finalCacheFile == null){
			throw new Exception("error: Final Disk Data cache file is not available");
		}
		DiskData refDiskData = diskDataGroupUser.getReferenceDiskData();
		File referenceFile = refDiskData.getCacheDataFileName();
		if (referenceFile == null){
			throw new Exception("error: Reference Disk Data cache file is not available");
		}
		File deltaCacheFile = null;
		int temReverseVerNum = Integer.MIN_VALUE;
		try{
			//create Tem Delta/Abs 
			long seq = diskDataGroupUser.getNextSequenceStorage();
			
			
			deltaCacheFile = diskDataGroupUser.createNewCacheDataFile(seq);
			System.out.println("TEMPORAL performTemporalCompression %%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 10a ****: "+seq);
			
			int value = -1;
			// Each attempt deletes any output left by the previous one before subtracting again.
			for (int k=0; k<10; k++){
				try{
					try{
						if (deltaCacheFile != null){
							deltaCacheFile.delete();
						}
					}catch(Throwable e){
						
					}
					
					
					value = lorlelin.util.compression.difference.FileDifference.subtractAbsFromAbs(finalCacheFile.getAbsolutePath(),
							 referenceFile.getAbsolutePath(),deltaCacheFile.getAbsolutePath());
					// A negative result triggers another attempt after 5 s. If all 10 attempts
					// fail, value stays negative and the method takes the no-delta path below.
					if (value < 0){//Reattempt
						Thread th = Thread.currentThread();
						th.sleep(5000);
						System.out.println("TEMPORAL processFileBinaryChanges %%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 15a (retry) ****: "+value+",: "+k);
					}else{//Successfully created
						break;
					}
				}catch (Throwable e){
					System.out.println("Error in temporal comression: "+k+",: "+e);
					e.printStackTrace();
				}
			}		
			
			System.out.println("TEMPORAL performTemporalCompression %%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 20a ****: "+value);
		
			//Complete Binary Change
			if (value >= 0 && diskDataGroupUser.isNeedSynced()){
				// Any non-negative result clears the sync flag, including 0, which keeps no delta
				// node.
				diskDataGroupUser.setIsNeedSynced(false);
			}
			
			//nullify the delta
			if (value <= 0){
				
				// Results of 0 and below, including a value still negative after every retry,
				// delete the output file and report no delta.
				try{
					if (deltaCacheFile != null){
						deltaCacheFile.delete();
					}
				}catch(Throwable e){
					
				}
				
				return new long[] {writeTime, 0};
			}
			
			//Create Delta Node for Itself which has a negative version number
			//Keep the deltaCacheFile and create a Delta node
			temReverseVerNum = -1*diskDataGroupUser.getNextSequenceVersion();
			
			// The delta node gets the negated next sequence version, so a next version of 7 gives
			// -7, with code type 2. temReverseVerNum is set before the node is built, so the catch
			// below can remove it, and the reference version records which base the delta applies
			// to.
			DiskData newDeltaDiskData = new DiskData();
			newDeltaDiskData.init(diskDataGroupUser.getDeviceID(), diskDataGroupUser.getFileID(), temReverseVerNum, 2, deltaCacheFile.length());
			
			newDeltaDiskData.setStorageSequence(seq);
			newDeltaDiskData.setReferenceVersionNumber(refDiskData.getVersionNumber());

			diskDataGroupUser.addDiskData(newDeltaDiskData);		

			return new long[] {writeTime, 1};
		} 
		
		catch (Exception e) {
			if (LoggingFlags.isLoggingFileSystem()) {  System.out.println("Error performTemporalCompression: "+e);		}
			e.printStackTrace();
			if (temReverseVerNum != Integer.MIN_VALUE){
				//also remove the Tem Delta
				diskDataGroupUser.removeDiskData(diskDataGroupUser.getDeviceID(), diskDataGroupUser.getFileID(), temReverseVerNum, 2);
			}
			
		}	
		// Reached only after an exception was caught above; the caller receives a fresh Exception
		// instead of the original one.
		throw new Exception("Error in performTemporalCompression:");
	}
		
		
	/**
	 * Equal ids succeed at once. Otherwise the pointer is saved, the handle closed, the group's id
	 * changed, and the file reopened and moved back to the saved position. A null handle after
	 * reassignment makes seek throw, which returns false.
	 */
	private synchronized boolean modifyFileID(long oldFileID, long newFileID, String ancestorPath) {
		if (oldFileID == newFileID){
			return true;
		}
		long currentFilePointerPosition = 0;
		try{
			if (m_io_app != null){
				currentFilePointerPosition = m_io_app.getFilePointer();
				m_io_app.terminate();
				m_io_app = null;
			}
			diskDataGroupUser.modifyNewFileID(newFileID);
			m_io_app = assignRandomAccessFile();
			m_io_app.seek(currentFilePointerPosition);
			
			return true;
		}catch(Throwable e){
			System.out.println("Error in modifyFileID: "+e);
			e.printStackTrace();
			
		}
		return false;
	}

	
	/**
	 * Sends a new file. Nothing is sent when the final node is missing or empty, and those cases
	 * return the write-time snapshot. TrackingManager's upload check comes first: a result of 0
	 * records a warning for the filename, deletes the file through diskClient and returns
	 * Long.MIN_VALUE, which makes run decide whether to stop.
	 */
	private long sendTemporalCompressionForNewFile(){
		long writeTime = getLastWriteTime();
		if (keepRunning == false){
			return writeTime;
		}
		
		DiskData finalDiskData = diskDataGroupUser.getFinalDiskData();
		if (finalDiskData == null){
			return writeTime;
		}
		if (finalDiskData.getCurrentTotalFileSize() == 0){
			return writeTime;
		}
		FileOverheadInfo overheadInfo = diskDataGroupUser.getFileOverheadInfo();
		File finalCacheFile = finalDiskData.getCacheDataFileName();
		//Apply DRM Rule to add extra information about device
		int sendCode = TrackingManager.get().isUploadAllow(finalCacheFile, overheadInfo.filename, 
				TrackingManager.get().getCurrentOwnerUserID(),
				diskClient.getDiskClientComm().getRemoteOwnerUserID(),
				diskClient.getDiskClientComm().getRemoteOwnerNodeID());
		//Upload is blocked
		if (sendCode == 0){
			//throw message for collaboration to warn users
			TrackingMessenger.get().addWarningFilename(overheadInfo.filename);
			//Delete file
			diskClient.deleteFileAppDiskData(diskDataGroupUser.getFileID());
			
			return Long.MIN_VALUE;
		}
		
		if (LoggingFlags.isLoggingFileSystem()) { System.out.println("sendTemporalCompressionForNewFile *** *** *** *** *** *** 10 *");		}
		
		// The DRM field stays empty unless the upload check returned 2. In that case it carries
		// the extension of the tracking rule for the filename, if there is one.
		String drm = "";
		//Marked share
		if (sendCode == 2){
			Rule rule = TrackingManager.get().getRuleManager().getTrackingRule(overheadInfo.filename);
			drm = "";
			if (rule != null){
				drm = rule.getFileExtention();
			}
		}
		
		
		// A single-file request built from one-element arrays, with a 30000 ms timeout.
		FileUpdateResponse[] fileUpdateResponses = diskClient.getDiskClientComm().sendNewFileRequest(new long[]{diskDataGroupUser.getFileID()}, 
				new int[]{finalDiskData.getVersionNumber()}, 
				new String[]{overheadInfo.path}, new String[]{overheadInfo.filename}, new long[]{finalCacheFile.length()}, new String[]{drm}, 30000);
		
		
		if (LoggingFlags.isLoggingFileSystem()) { System.out.println("sendTemporalCompressionForNewFile *** *** *** *** *** *** 20 --");		}
		if (fileUpdateResponses == null){
			System.out.println("Error in fileupdateResponses !!!!!!!!!!! *****()()()");
			return writeTime;
		}
		FileUpdateResponse fileUpdateResponse = fileUpdateResponses[0];
		// Response code 3 clears the sync flag and returns without changing ids or nodes.
		if (fileUpdateResponse.responseCode == 3){
			if (LoggingFlags.isLoggingFileSystem()) {  System.out.println("sendTemporalCompressionForNewFile *** *** *** *** *** *** 30 --");		}
			try{
				if (diskDataGroupUser.isNeedSynced()){
					diskDataGroupUser.setIsNeedSynced(false);
				}
			}catch (Exception ex) {
			}				
			return writeTime;

		}
		
		// The temporary id is replaced with the official one from the response before the nodes
		// are rebuilt; if that fails, nothing else changes.
		if (!modifyFileID(fileUpdateResponse.fileID, fileUpdateResponse.officialFileIDForNewFileOnly, overheadInfo.path)){
			return writeTime;
		}
		
		try
		{
			//Replace the reference node with one created from the final node
			DiskData refDiskData = diskDataGroupUser.getReferenceDiskData();
			// The old reference node is removed and a new one is built from the final node at the
			// official version the response gives.
			if (refDiskData != null){
				diskDataGroupUser.removeDiskData(refDiskData.getDeviceID(), refDiskData.getFileID(), refDiskData.getVersionNumber(), refDiskData.getCodetype());
			}
			DiskData newRefDiskData = diskDataGroupUser.createReferenceFromFinalDiskData(fileUpdateResponse.officialVersionNumberAfterSuccessfulTransmission);
			
			TransmissionProcess transmissionProcess = null;
			if (transmissionProcess == null){
				return writeTime;
			}
			
			if (transmissionProcessSignaler == null){
				transmissionProcessSignaler = new Signaler();
			}
			
			long startTime = System.currentTimeMillis();
			int signalTime = 30000;
			int weekTime = 60*60*1000*24*2;
			while(keepRunning){
				try{
					System.out.println("tempdebug xtxtxtxtxtxtxt vvv check 0 ***: "+weekTime);
					if(System.currentTimeMillis() - startTime <= weekTime){
						TransmissionProcess txProcess = getTransmissionProcessSuccess();
						if (txProcess == null){
							transmissionProcessSignaler.waitForSignal(signalTime);
							updateLastFileActivityTime();
							continue;
						}
						if (transmissionProcess.hashCode() == txProcess.hashCode()){
							//successful
							if (diskDataGroupUser.isNeedSynced()){
								diskDataGroupUser.setIsNeedSynced(false);
							}
							diskDataGroupUser.setNewFile(false);	
							if (LoggingFlags.isLoggingFileSystem()) {  System.out.println("sendTemporalCompressionForNewFile *** *** *** *** *** *** 30");		}
							return writeTime;
						}
					}
					
				}catch(Throwable e){
					if (LoggingFlags.isLoggingFileSystem()) { 		System.out.println("Error in sending delta data: "+e);			}
					e.printStackTrace();
				}
				break;
			}
			
			//Remove Transmission Process
			diskClient.removeTransmissionProcess(transmissionProcess);
			
			if (newRefDiskData != null){
				diskDataGroupUser.removeDiskData(newRefDiskData.getDeviceID(), newRefDiskData.getFileID(), newRefDiskData.getVersionNumber(), newRefDiskData.getCodetype());
			}
			if (LoggingFlags.isLoggingFileSystem()) {  System.out.println("sendTemporalCompressionForNewFile *** *** *** *** *** *** 40 ");		}
			return writeTime;
		}catch(Throwable e){
			if (LoggingFlags.isLoggingFileSystem()) 
			{	
				System.out.println("Error in sendTemporalCompressionForNewFile: "+e);
			}
			e.printStackTrace();	
		}		
		
		return writeTime;
	}	
	
	
/**
 * Returns the write-time snapshot, or Long.MIN_VALUE when the server refuses. New files go to
 * sendTemporalCompressionForNewFile. Otherwise an init request carrying the reference version is
 * sent: a first byte of 0 builds and sends a delta, 3 gives up, 4 reloads the file, and anything
 * else, or no response, waits up to 25 s and tries again.
 */
private long sendTemporalCompression(){
	if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 10");}
	long writeTime = getLastWriteTime();
	if (keepRunning == false){
		return writeTime;
	}
	

	if (diskDataGroupUser.isNewFile()){
		return sendTemporalCompressionForNewFile();
	}
	
	DiskData newDeltaDiskData = null;
	do{
			DiskData refDiskData = diskDataGroupUser.getReferenceDiskData();
			if (refDiskData == null){
				return writeTime;
			}
			if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 20");}
			
			byte[] initialFileUpdateResponse = diskClient.getDiskClientComm().sendFileUpdateInitRequest(new long[]{diskDataGroupUser.getFileID()}, new int[]{refDiskData.getVersionNumber()}, 30000);
			if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 21");}
			if (initialFileUpdateResponse != null){
				
				if (initialFileUpdateResponse[0] == 0){
					//Create the Change
					try{	
						if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 50: "+diskDataGroupUser.getFileID());}
						// Older unsynced deltas are dropped first, so getUnsyncedDelta below can
						// only find the one built now.
						diskDataGroupUser.removeAllUnsyncedDelta();
						
						// The snapshot taken inside performTemporalCompression, under the lock,
						// replaces the one from method entry, so writes made while the delta was
						// built count as new.
						writeTime = performTemporalCompression()[0];
						if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 51");}
					}catch(Throwable e){
						e.printStackTrace();
						
						//Cancel Request
						diskClient.getDiskClientComm().sendFileUpdateCancelRequest(new long[]{diskDataGroupUser.getFileID()}, 30000);
						
						// When the delta cannot be built, the started update is cancelled so the
						// remote side is not left waiting.
						return writeTime;
					}
					
					
					if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 52");}
					// A delta of size 0 adds no node; the update is then cancelled as having
					// nothing to send.
					newDeltaDiskData = diskDataGroupUser.getUnsyncedDelta(refDiskData.getVersionNumber());
					if (newDeltaDiskData == null){
						if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 53");}
						//Cancel Request
						diskClient.getDiskClientComm().sendFileUpdateCancelRequest(new long[]{diskDataGroupUser.getFileID()}, 30000);
						if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 54");}
				
						return writeTime;
					}
					//send the Change now
					
					if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 55");}
					// The result is ignored; run later checks isNeedSynced to decide whether
					// another pass is needed.
					processSendingDeltaDiskData(refDiskData, newDeltaDiskData);
					
					if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 56");}
					return writeTime;
				}
				
				if (initialFileUpdateResponse[0] == 3){
					return Long.MIN_VALUE;
				}
				
				if (initialFileUpdateResponse[0] == 4){
					System.out.println("SEND_FILE_UPDATE_REQUEST_MSG_INIT_CODE_FILE_ID_NOT_EXIST");
					// Init response 4: diskClient reloads another instance for this file id.
					// Getting back an instance with the same id ends the attempt. Otherwise this
					// waits up to an hour for that instance's reference to complete, swaps it in,
					// and signals so the wait at the bottom returns at once and the loop retries.
					AppDiskData appDiskData = diskClient.reloadAppDiskDataForBinaryUsage(getFileID(), 30000);
					
					if (appDiskData == null){
						return Long.MIN_VALUE;
					}
					
					if (appDiskData.getFileID() == this.getFileID()){
						return Long.MIN_VALUE;
					}
					
					long startTime = System.currentTimeMillis();
					while(keepRunning){
						DiskData refDiskDataAnotherDevice = appDiskData.getDiskDataGroupUser().getReferenceDiskData();
						if (refDiskDataAnotherDevice != null && refDiskDataAnotherDevice.isCacheDataFileComplete()){
							break;
						}
						//wait for x milliseconds
						compressionSignaler.waitForSignal(1000);
						
						// 60*60*1000 is 3,600,000 ms, one hour.
						if (System.currentTimeMillis() - startTime > 60*60*1000){
							return Long.MIN_VALUE;
						}
					}
					
					if (!diskClient.reassignAppDiskData(appDiskData, this)){
						return Long.MIN_VALUE;
					}
					
					//Re-run this thread
					compressionSignaler.signal();
				}
			}
		
		if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 22");}
		// Pause before the next init request; a signal from terminate or from the reassignment
		// above ends it early.
		compressionSignaler.waitForSignal(25000);
		if (LoggingFlags.isLoggingFileSystem()) {System.out.println("Send ------------------------------- TTTTT 23");}
	}while(keepRunning);
	
	return writeTime;
}

/**
 * Sends the update request with the delta's version, its reference version and the group's
 * reversible versions. Returns false when there is no response or the response code is 3.
 */
private boolean processSendingDeltaDiskData(DiskData refDiskData, DiskData newDeltaDiskData){
	
	// The request takes one entry per file id, so this Vector holds just the group's reversible
	// version numbers for this file.
	Vector reversableFileVersionNumbersArr = new Vector(1);
	reversableFileVersionNumbersArr.addElement(diskDataGroupUser.getReversableFileVersionNumbers());
	
	
	if (LoggingFlags.isLoggingFileSystem()) { System.out.println("TEMPORAL sendTemporalCompression %%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 10 @@@@@@@@");		}
	// One file per request with a 30000 ms timeout; a null result is treated as refused.
	FileUpdateResponse[] fileUpdateResponses = diskClient.getDiskClientComm().sendFileUpdateRequest(
			new long[]{diskDataGroupUser.getFileID()},
			new int[]{newDeltaDiskData.getVersionNumber()},
			new int[]{newDeltaDiskData.getReferenceVersionNumber()},
			reversableFileVersionNumbersArr,
			30000);
	
	if (fileUpdateResponses != null && LoggingFlags.isLoggingFileSystem()) { System.out.println("     GOT response %%%%%: "+fileUpdateResponses[0].deviceID+":"+fileUpdateResponses[0].fileID+":"+fileUpdateResponses[0].responseCode+":"+fileUpdateResponses[0].officialVersionNumberAfterSuccessfulTransmission);		}
	//no authorization
	if (fileUpdateResponses == null){
		return false;
	}
	FileUpdateResponse fileUpdateResponse = fileUpdateResponses[0];
	if (fileUpdateResponse.responseCode == 3){
		return false;
	}
	
	TransmissionProcess transmissionProcess = null;
	if (fileUpdateResponse.responseCode == 1){
		transmissionProcess = null;
	}
	if (fileUpdateResponse.responseCode == 2){
	}
	
	if (transmissionProcess == null){
		return false;
	}
	
	if (transmissionProcessSignaler == null){
		transmissionProcessSignaler = new Signaler();
	}
	
	DiskData newDiskData = null;
	DiskData newRefDiskData = null;
	long startTime = System.currentTimeMillis();
	int waitTime = 60*60*1000*24*2;
	while(keepRunning){
		try{
			if (System.currentTimeMillis() - startTime > waitTime){
				break;
			}
			TransmissionProcess txProcess = getTransmissionProcessSuccess();
			if (txProcess == null){
				transmissionProcessSignaler.waitForSignal(30000);
				updateLastFileActivityTime();
				continue;
			}
			if (transmissionProcess.hashCode() != txProcess.hashCode()){
				continue;
			}
			if (txProcess.isError()){
				break;
			}
			
			//Apply the delta to the reference to create the new reference node
			long seq = diskDataGroupUser.getNextSequenceStorage();
			File newCacheFile = diskDataGroupUser.createNewCacheDataFile(seq);
			lorlelin.util.compression.difference.FileDifference.addDeltaToAbs(refDiskData.getCacheDataFileName().getAbsolutePath(),
					newDeltaDiskData.getCacheDataFileName().getAbsolutePath(), newCacheFile.getAbsolutePath());
			newDiskData = new DiskData();
			newDiskData.init(diskDataGroupUser.getDeviceID(), diskDataGroupUser.getFileID(),
					txProcess.getVersionNumberUponSuccededTransmission(), 1, newCacheFile.length());
			newDiskData.setStorageSequence(seq);
			diskDataGroupUser.addDiskData(newDiskData);
			diskDataGroupUser.removeDiskData(refDiskData.getDeviceID(), refDiskData.getFileID(), refDiskData.getVersionNumber(), refDiskData.getCodetype());
			return true;
		}catch(Throwable e){
			System.out.println("Error in sending delta data: "+e);
			e.printStackTrace();
		}
		break;
	}
	
	diskClient.removeTransmissionProcess(transmissionProcess);
	
	if (!diskDataGroupUser.isNeedSynced()){
		try{
			diskDataGroupUser.setIsNeedSynced(true);
		}catch(Exception ex){
			System.out.println("Error in seting isneedsync: "+ex);
			ex.printStackTrace();
		}
	}
	
	if (newDiskData != null){
		try{
			diskDataGroupUser.removeDiskData(newDiskData.getDeviceID(), newDiskData.getFileID(), newDiskData.getVersionNumber(), newDiskData.getCodetype());
		}catch(Throwable e){
		}
	}
	if (newRefDiskData != null){
		try{
			diskDataGroupUser.removeDiskData(newRefDiskData.getDeviceID(), newRefDiskData.getFileID(), newRefDiskData.getVersionNumber(), newRefDiskData.getCodetype());
		}catch(Throwable e){
		}
	}
	
	System.out.println("TEMPORAL sendTemporalCompression ERROR ERROR ERROR ERROR 30 !!!!! @@@@ @@@@");
	return false;
}



/**
 * Take-and-clear: each posted process is handed to exactly one caller, and a second call returns
 * null until another is posted.
 */
private synchronized TransmissionProcess getTransmissionProcessSuccess(){
	if (transmissionProcessSuccess != null){
		TransmissionProcess txProcess = transmissionProcessSuccess;
		transmissionProcessSuccess = null;
		return txProcess;
	}
	return null;
}

/**
 * Posts the process and wakes any waiter. If the signaler does not exist yet, the process simply
 * waits in the field for the next getTransmissionProcessSuccess.
 */
public synchronized void tranmissionProcessReceivedSuccessfully(TransmissionProcess txProcess){
	this.transmissionProcessSuccess = txProcess;
	if (transmissionProcessSignaler != null){
		transmissionProcessSignaler.signal();
	}
}

/**
 * Errors go into the same field as successes; a consumer tells them apart with isError.
 */
public synchronized void tranmissionProcessReceivedError(TransmissionProcess txProcess){
	this.transmissionProcessSuccess = txProcess;
	if (transmissionProcessSignaler != null){
		transmissionProcessSignaler.signal();
	}
}


	public long getNewFileTempID() {
		return newFileTempID;
	}


	public synchronized boolean isPerformingTemporalCompression(){
		return isPerformingTemporalCompression;
	}
	
	
	private synchronized void setPerformingTemporalCompression(boolean isPerformingTemporalCompression) {
		this.isPerformingTemporalCompression = isPerformingTemporalCompression;
	}


	/**
	 * Scales the quiet period with file size up to 15,000,000 bytes. 7,500,000 bytes gives a = 0.5
	 * and 6000 ms; 15,000,000 bytes or more gives 8000 ms; missing info or size 0 gives 4000 ms.
	 */
	private int calculateMinWaitTimeAftherTheLatestWriting(){
		long size = 0;
		FileOverheadInfo fileOverheadInfo = diskDataGroupUser.getFileOverheadInfo();
		if (fileOverheadInfo != null){
			if (fileOverheadInfo.fileSize > 0){
				size = fileOverheadInfo.fileSize;
			}
		}
		//range 0 to 1
		double a = size/(double)(15*1000*1000);
		if (a > 1){
			a = 1;
		}
		return (int)(MIN_WAIT_TIME_AFTER_THE_LATEST_WRITING + a*MIN_WAIT_TIME_AFTER_THE_LATEST_WRITING);
	}
	
	//Runnable Request
	public void run() {
		
		// Marked not releasable for the whole loop; setReleaseable(true) at the end also clears
		// the running flag.
		setReleaseable(false);
		
		
		long flgResult = 0;
		
		long startCompressionTime = 0;
		WHILELOOP1:while (keepRunning){
			
			// The start time is reset on every outer pass, so the overall cap counts per cycle,
			// not across the thread's life.
			startCompressionTime = System.currentTimeMillis();
			
				long minWaitTime = 0;
				WHILELOOP2:while(keepRunning){

					
					// Recomputed on each pass because new writes move lastWriteTime. With a 6000
					// ms quiet period and the last write 2500 ms ago, the wait is 3500 ms; 10 ms
					// or less remaining ends the wait.
					minWaitTime = calculateMinWaitTimeAftherTheLatestWriting();
					minWaitTime = minWaitTime - (System.currentTimeMillis() - getLastWriteTime());
					if (minWaitTime <= 10){
						break WHILELOOP2;
					}
					
					
					//wait for an x millisecond
					compressionSignaler.waitForSignal(minWaitTime);
					
					
					
					if (System.currentTimeMillis() - startCompressionTime > TOTAL_MAX_WAIT_TIME_BEFORE_TEMPORAL_COMPRESSION ){
						break WHILELOOP2;
					}
				}
				

			
			// terminate may have cleared keepRunning during the wait; nothing is sent after that.
			if (keepRunning == false){
				break WHILELOOP1;
			}
			
			
			//Perform Temporal compression If Write Occured
			setPerformingTemporalCompression(true);
			try{
				flgResult = sendTemporalCompression();
			}catch(Throwable e){
				System.out.println("Error in Temporal Compression: "+e);
				e.printStackTrace();
			}

			setPerformingTemporalCompression(false);
			
			
			// A refusal stops the thread only if no write came in since; otherwise the next pass
			// tries again with the newer content.
			if (flgResult == Long.MIN_VALUE){
				flgResult = getLastWriteTime();
				if (shouldCompressionThreadKilled(flgResult)){
					break WHILELOOP1;
				}
			}	
			
			
			//Make sure to remove any extra change
			try{
				// Leftover deltas are cleared after each pass. When the file no longer needs
				// syncing and no write came in since the snapshot, the thread stops; otherwise it
				// loops.
				diskDataGroupUser.removeAllUnsyncedDelta();
				
				if (!diskDataGroupUser.isNeedSynced()){
					if (shouldCompressionThreadKilled(flgResult)){
						break WHILELOOP1;
					}
				}
			}catch(Throwable e){
				e.printStackTrace();
			}			
			
			
			try{
				Thread th = Thread.currentThread();
				// A 200 ms pause between cycles keeps repeated failures from spinning.
				th.sleep(200);
			}catch(Throwable e){
			}
		}
		
		//Close Compression Thread
		setReleaseable(true);
		
		if (LoggingFlags.isLoggingFileSystem()) { System.out.println("Compression Thread End End end ****************000");	}			
	}


	/**
	 * Orders by last activity time, oldest first. Any argument that is not an AppDiskData throws
	 * ClassCastException.
	 */
	public int compareTo(Object o) {
		if (this.getLastFileActivityTime() < ((AppDiskData)o).getLastFileActivityTime()) return -1;
		if (this.getLastFileActivityTime() == ((AppDiskData)o).getLastFileActivityTime()) return 0;
		else return 1;
	}
	
}
