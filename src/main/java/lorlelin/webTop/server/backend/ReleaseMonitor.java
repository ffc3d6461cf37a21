/*
 * Keeps one monitor per release type, each caching in memory the bytes of the file that the
 * release table lists as that type's latest entry. getReleaseMonitor creates monitors lazily under
 * a lock on a shared registry, starts their worker thread and waits for a new one to become ready;
 * every static getter goes through it. The monitor loop polls the database every interval
 * milliseconds, rereads the file when its path or modification time changes, and publishes the
 * result through the setters. eventGenerated logs errors reported by the worker thread and starts
 * a replacement thread bound to the same monitor.
 */
package lorlelin.webTop.server.backend;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.datastructures.IndexedHashMap;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;

import lorlelin.db.util.PreparedStatements;

/**
 * Monitors the latest release file of a release type and caches its contents
 */
public class ReleaseMonitor implements GenericEventListener {
	private static Log log = LogFactory.getLog(ReleaseMonitor.class);
	/**
	 * Registry from release type to its monitor, shared by all callers; the shown code reads and
	 * writes it only inside the synchronized block in getReleaseMonitor.
	 */
	private static IndexedHashMap releaseTypeToMonitor = new IndexedHashMap();
	private String releaseType;
	private String fileName;
	private String filePath;
	private long lastModified;
	private byte[] data;
	private long dataLength;
	private boolean ready;
	/**
	 * Pause between database polls in milliseconds; 60000 is one minute.
	 */
	private long interval = 60000;
	private WorkThread monitorThread;
	
	public static final String PRIRITIA_CLIENT = "PririTiaClient";
	public static final String PRIRITIA_CLIENT_SMC = "PririTiaClientSMC";
	public static final String PRIRITIA_CLIENT_APW = "PririTiaClientAPW";
	public static final String PRIRITIA_CLIENT_AG = "PririTiaClientAG";
	public static final String PRIRITIA_CLIENT_AHCC = "PririTiaClientAHCC";
	public static final String PRIRITIA_CLIENT_AHCR = "PririTiaClientAHCR";
	public static final String PRIRITIA_CLIENT_AWDNAS = "PririTiaClientAWDNAS";
	public static final String PRIRITIA_CLIENT_AWDMBO = "PririTiaClientAWDMBO";
	public static final String PRIRITIA_CLIENT_BETA_SUFFIX = "_BETA";
	public static final String PRIRITIA_CLIENT_SIXTY_FOUR_BIT_SUFFIX = "_x64";
	public static final String PRIRITIA_CLIENT_64BIT_SUFFIX = "_x64";
	public static final String SIXTY_FOUR_BIT_ENABLE = "64bitenable";

	public static final String PRIRITIA_CLIENT_AD = "PririTiaClientAD";
	public static final String PRIRITIA_CLIENT_BETA = "PririTiaClientNG";

	public ReleaseMonitor(String releaseType) throws WrappedException
	{
		setReleaseType(releaseType);
		init();
	}
	
	/**
	 * Creates, registers and starts a monitor under the map lock if none exists for releaseType.
	 * The wait happens outside the lock, so lookups for other types are not blocked. Only the
	 * creating call waits; later callers get the monitor back at once, even if its data is still
	 * null.
	 */
	public static ReleaseMonitor getReleaseMonitor(String releaseType) throws WrappedException {
		ReleaseMonitor releaseMonitor;
		boolean created = false;
		synchronized (releaseTypeToMonitor) {
			releaseMonitor = (ReleaseMonitor)releaseTypeToMonitor.get(releaseType);
			if (releaseMonitor == null) {
				releaseMonitor = new ReleaseMonitor(releaseType);
				releaseTypeToMonitor.put(releaseType, releaseMonitor);
				releaseMonitor.start();
				created = true;
			}
		}
		if (created) {
			// Checks isReady once a second for at most 300 tries, about five minutes, then returns
			// the monitor whether or not it is ready. An interrupt is logged and counting
			// continues.
			final int MAX_ITERATIONS_TO_WAIT = 300;
			for ( int i = 0; !releaseMonitor.isReady() && i < MAX_ITERATIONS_TO_WAIT; i++ ) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					log.error(ie);
				}
			}
		}
		return releaseMonitor;
	}

	/**
	 * Each static accessor resolves the monitor first, so the first call for a type may block
	 * while that monitor loads its file.
	 */
	public static byte[] getReleaseData(String releaseType) throws WrappedException
	{
		ReleaseMonitor releaseMonitor = getReleaseMonitor(releaseType);
			return releaseMonitor.getData();
	}
	
	public static long getReleaseDataLength(String releaseType) throws WrappedException
	{
		ReleaseMonitor releaseMonitor = getReleaseMonitor(releaseType);
			return releaseMonitor.getDataLength();
	}
	
	public static String getFileName(String releaseType) throws WrappedException
	{
		ReleaseMonitor releaseMonitor = getReleaseMonitor(releaseType);
			return releaseMonitor.getFileName();
	}
	
	public static String getFilePath(String releaseType) throws WrappedException
	{
		ReleaseMonitor releaseMonitor = getReleaseMonitor(releaseType);
			return releaseMonitor.getFilePath();
	}

	
	public static long getLastModified(String releaseType) throws WrappedException
	{
		ReleaseMonitor releaseMonitor = getReleaseMonitor(releaseType);
			return releaseMonitor.getLastModified();
	}
	/**
	 * read a file from disk into a newly allocated buffer
	 *
	 * caution: the whole file is loaded into memory
	 * @param file File
	 */
	public static byte[] getFileBytes(File file) {
			            
		log.info("---> ReleaseMonitor.java::getFileBytes() reading into cache, file = " + file);
		ByteBuffer byteBuffer = null;
		try {
			// The buffer is sized from file.length() cast to int. Exceptions are logged, not
			// thrown; null comes back when the file cannot be read in full.
			byteBuffer = ByteBuffer.allocate((int) file.length());
			BufferedInputStream bufferedInStream = new BufferedInputStream(new FileInputStream(file));
			
			//read available bytes into buffer until none are left
			int tmpAvailable = bufferedInStream.available();
			// Reads in chunks the size of available(). For example, a 10-byte file gives one read
			// of 10 bytes, after which available() is 0. A file that grows past its measured
			// length makes put throw BufferOverflowException, which the catch turns into null.
			while (tmpAvailable > 0) {
				byte[] tmpByteArray = new byte[tmpAvailable];
				bufferedInStream.read(tmpByteArray, 0, tmpAvailable);
				byteBuffer.put(tmpByteArray);
				tmpAvailable = bufferedInStream.available();
			}

		} catch (Exception exception) {
			log.error(exception);
			return null;
		}
		// The array is returned only when the buffer is exactly full. An empty file gives a
		// zero-length array, while a short read leaves space and yields null.
		if( byteBuffer != null && !byteBuffer.hasRemaining() ) {
			return byteBuffer.array();
		} else {
			return null;
		}
	}

	public byte[] getData() {
		return data;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public long getInterval() {
		return interval;
	}

	public String getReleaseType() {
		return releaseType;
	}

	public boolean isReady() {
		return ready;
	}
	
	public String getFileName() {
		return fileName;
	}

	public long getLastModified() {
		return lastModified;
	}
	
	public long getDataLength() {
		return dataLength;
	}
	public void setData(byte[] data) {
		this.data = data;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setReleaseType(String releaseType) {
		this.releaseType = releaseType;
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setFileName(String fileName) {
		
		this.fileName = fileName;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setDataLength(long dataLength) {
		this.dataLength = dataLength;
	}
	
	/**
	 * Creates the worker thread and registers this object as its listener so eventGenerated
	 * receives its errors; start must follow, as getReleaseMonitor does.
	 */
	public void init() throws WrappedException {
		monitorThread = new WorkThread(this, "monitor");
		monitorThread.addThreadListener(this);
	}
	
	public void monitor() {
		while (true) {
			// Both placeholders take releaseType: the subquery finds this type's latest ENTEREDON
			// and the outer query returns that row's FILEPATH. A null result skips the reload and
			// leaves ready unchanged.
			String queryString = "select r.FILEPATH from `release` r where r.releaseType=? AND r.enteredOn = (select MAX(ENTEREDON) from `release` where RELEASETYPE=?)";        	
			String tmpFilePath = PreparedStatements.getStringAndCatch(queryString, releaseType, releaseType, (String)null);
			if (tmpFilePath != null) {
				File tmpFile = new File(tmpFilePath);
				//if a new master file is detected, read its contents into memory
				if ( (tmpFile.lastModified() != getLastModified()) || (!tmpFilePath.equals(getFilePath())) ){
	
					log.info("---> ReleaseMonitor.java::monitor() NEW FILE " + 
							"DETECTED [" + tmpFile.getName() + "] [" + tmpFile.length() + "]");
					
					byte[] tmpData = getFileBytes(tmpFile);
					// A failed read leaves every cached field untouched, so lastModified still
					// differs and the next poll retries the read.
					if (tmpData != null) {
						setData(tmpData);
						setDataLength(tmpData.length);
						setLastModified(tmpFile.lastModified());
						setFilePath(tmpFilePath);
						setFileName(tmpFile.getName());
					}
				}

				// Set after any non-null path lookup, even when the read failed, so waiting
				// callers can stop on a monitor whose data is still null.
				ready = true;
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException ie) {
				log.error(ie);
			}

		}
	}

	/**
	 * Logs the event's attributes and the stack trace from its Inner Throwable attribute. It then
	 * replaces monitorThread with a new thread built as in init and starts it, so polling resumes
	 * with the cached data kept.
	 */
	public void eventGenerated(GenericEvent e) {
		log.error("ReleaseMonitor detected an error while monitoring, attributesMap = \n" 
				+ e.getAttributesMap());
		Throwable t = (Throwable) e.getAttribute("Inner Throwable");
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		t.printStackTrace(printWriter);
		log.error("ReleaseMonitor providing error stack trace\n" + stringWriter.toString());
		//restart the monitor thread
		monitorThread = new WorkThread(this, "monitor");
		monitorThread.addThreadListener(this);
		monitorThread.start();
		log.error("ReleaseMonitor restarted monitor thread");
	}
	
	public void start() {
		monitorThread.start();
	}

}
