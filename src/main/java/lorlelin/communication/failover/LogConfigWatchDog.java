/*
 * Keeps log4j configured from a properties file on disk and reloads it whenever the file's
 * modification time changes. The constructor records the file name and polling interval, reads the
 * local MAC address for log messages, and prepares a worker thread named after this class, built
 * around this object and the method name "monitor"; start launches that thread. monitor first
 * makes sure the file exists, copying it from the class path if it does not. It then applies the
 * file once and loops forever, comparing the file's last-modified time with the previous value
 * every interval milliseconds.
 */
package lorlelin.communication.failover;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.resilientefforts.datastructures.numeric.DateTime;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.network.NetworkUtilities;
import org.resilientefforts.util.FileUtilities;

import lorlelin.util.thread.WorkThread;

/**
 * Watches the log configuration file and reconfigures log4j when it changes.
 */
public class LogConfigWatchDog {

	private static Log log = LogFactory.getLog(LogConfigWatchDog.class);
	private String fileName;
	private long interval;
	private String macAddress;
	private WorkThread monitorThread;
	private static final String DATEFORMATSTRING = "yyyy-MM-dd HH:mm:ss";

	public LogConfigWatchDog(String fileName, long interval) throws WrappedException {
		init(fileName, interval);
	}

	public void init(String fileName, long interval) throws WrappedException {
		this.fileName = fileName;
		this.interval = interval;
		try{
			// If the lookup fails, the error is only logged and macAddress stays null, so later
			// log lines show "null" in its place.
			macAddress = NetworkUtilities.getNICMACAddress();
		}catch(WrappedException we){
			log.error(we);
		}
		// The thread is only created here; nothing is watched until start is called.
		monitorThread = new WorkThread(this, "monitor");
		monitorThread.setName("LogConfigWatchDog");
		log.debug("LogConfigWatchDog [" + macAddress + "] has been initialized");
	}

	/**
	 * MONITOR
	 */
	public void monitor(){
		log.info("LogConfigWatchDog [" + macAddress + "] beginning to monitor [" 
				+ fileName + "]");
		getClass().getClassLoader().getResource(fileName);
		File file = null;
		InputStream is = null;
		// The -1 sentinel matters when the setup below fails: a missing file reports 0 from
		// lastModified, which differs from -1, so the first loop pass attempts configuration once
		// and then settles on 0 until the file appears.
		long lastModified = -1;
		try{
			file = new File(fileName);
			if(file.exists()){
				log.info("LogConfigWatchDog [" + macAddress + "] using found config file ["
						+ file.getAbsolutePath() +"]");
			}else{
				log.info("LogConfigWatchDog [" + macAddress + "] copy config file from jar");
				is = LogConfigWatchDog.class.getClassLoader().getResourceAsStream(fileName);
				FileUtilities.saveFile(file, is);
			}
			// The timestamp is taken before the initial configure, so the first loop pass sees no
			// change and does not reload the same file again.
			lastModified = file.lastModified();
			log.info("LogConfigWatchDog [" + macAddress + "]" 
					+ ", file [" + file.getAbsolutePath() + "]"
					+ ", lastModified [" + new DateTime(lastModified)
				.getFormattedDateCustom(DATEFORMATSTRING) + "]");
			PropertyConfigurator.configure(file.getAbsolutePath());
		}catch(WrappedException we){
			log.error(we);
		}//end catch
		while(true){
			try{
				// Any difference triggers a reload, including an older timestamp. For example,
				// with an interval of 5000, an edit is picked up within about five seconds.
				long temp = file.lastModified();
				if(temp != lastModified){
					PropertyConfigurator.configure(file.getAbsolutePath());
					log.info("LogConfigWatchDog [" + macAddress + "] detected change in log file"
							+ " [" + file.getAbsolutePath() + "]"
							+ ", lastModified [" + new DateTime(temp)
							.getFormattedDateCustom(DATEFORMATSTRING) + "]");
					System.out.println(
							"##########################################################");
					System.out.println(
							"##########################################################");
					
					System.out.println(
							"LogConfigWatchDog [" + macAddress + "] detected change in log file"
							+ " [" + file.getAbsolutePath() + "]"
							+ ", lastModified [" + new DateTime(temp)
							.getFormattedDateCustom(DATEFORMATSTRING) + "]");
					System.out.println(
							"##########################################################");
					System.out.println(
							"##########################################################");
				}
				// Updated on every pass, so each change causes exactly one reload.
				lastModified = temp;
			}catch(Exception e){
				e.printStackTrace();
				log.error(e);
			}//end catch(Exception e)
			try{
				// interval must not be negative: Thread.sleep throws IllegalArgumentException for
				// negative values, and only InterruptedException is caught here. An interrupt is
				// logged and the loop continues.
				Thread.sleep(interval);
			}catch(InterruptedException ie){
				ie.printStackTrace();
				log.error(ie);
			}
		}//end while(true)
	}
	/**
	 * START
	 */
	public void start(){
		// Runs monitor on its own thread so the caller is not blocked by its endless loop.
		monitorThread.start();
	}//public void start()
}
