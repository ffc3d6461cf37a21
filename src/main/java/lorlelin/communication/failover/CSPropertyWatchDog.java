/*
 * Polls a properties file and reloads a set of public static switches from it whenever the file's
 * modification time changes. init stores the file name and polling interval, looks up the MAC
 * address used in log lines, and builds a WorkThread from this object and the method name monitor.
 * start launches that thread. monitor makes sure the file exists on disk, copying it from the
 * classpath if needed. It then loads the switches, configures log4j from the same file once, and
 * loops forever comparing lastModified with the last value seen.
 */
package lorlelin.communication.failover;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.resilientefforts.datastructures.numeric.DateTime;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.network.NetworkUtilities;
import org.resilientefforts.util.FileUtilities;

import lorlelin.util.configurationFile.ConfigurationFile;
import lorlelin.util.thread.WorkThread;

public class CSPropertyWatchDog {
	private static final String DATEFORMATSTRING = "yyyy-MM-dd HH:mm:ss";
	private static Log log = LogFactory.getLog(CSPropertyWatchDog.class);
	private String macAddress;
	private String fileName;
	private long interval;

	protected ConfigurationFile configFile = null;
	/**
	 * Defaults hold until readProperty succeeds. Each key is assigned in turn, so if a later key
	 * throws, the earlier ones keep their new values and the rest keep their old ones.
	 */
	public static int runCanIDWorkaround = 1;
	public static int removeWISConnectionIfNotInCCM = 1;
	public static int fixCloggedConfirmDataStreams = 1;
	public static int debugThisCanID = -1;
	public static int cloggedThreshold = 200;

	Properties properties;

	private WorkThread monitorThread;

	public CSPropertyWatchDog(String fileName, long interval)
			throws WrappedException {
		init(fileName, interval);
	}

	public void init(String fileName, long interval) throws WrappedException {
		this.fileName = fileName;
		this.interval = interval;

		try {
			// A failed lookup is only logged, so macAddress stays null and the log lines show
			// [null].
			macAddress = NetworkUtilities.getNICMACAddress();
		} catch (WrappedException e) {
			log.error(e);
		}

		monitorThread = new WorkThread(this,
				"monitor");
		monitorThread.setName("CSPropertyWatchDog");
		 log.debug("CSPropertyWatchDog [" + macAddress +
		 "] has been initialized");
	}

	/**
	 * Returns true only when all five keys were read, and false on any exception. The finally
	 * block closes whatever ConfigurationFile the field holds.
	 */
	public boolean readProperty(String fileName) {
		try {
			configFile = new ConfigurationFile(fileName);
			runCanIDWorkaround = configFile.getIntValue("runCanIDWorkaround");
			removeWISConnectionIfNotInCCM = configFile
					.getIntValue("removeWISConnectionIfNotInCCM");
			fixCloggedConfirmDataStreams = configFile
					.getIntValue("fixCloggedConfirmDataStreams");
			debugThisCanID = configFile.getIntValue("debugThisCanID");
			cloggedThreshold = configFile.getIntValue("cloggedThreshold");

			System.out.println("^^^  runCanIDWorkaround=" + runCanIDWorkaround
					+ ", removeWISConnectionIfNotInCCM="
					+ removeWISConnectionIfNotInCCM
					+ ", fixCloggedConfirmDataStreams="
					+ fixCloggedConfirmDataStreams + ", cloggedThreshold="
					+ cloggedThreshold + ", debugThisCanID=" + debugThisCanID);
		} catch (Exception e) {
			System.out.println("Unable to load properties file: " + fileName);
			e.printStackTrace();
			return false;
		} finally {
			if (configFile != null)
				configFile.close();
		}

		return true;
	}

	public void monitor() {
		log.info("CSPropertyWatchDog [" + macAddress
				+ "] beginning to monitor [" + fileName + "]");

		getClass().getClassLoader().getResource(fileName);

		File file = null;
		long lastModified = -1;
		try {
			file = new File(fileName);

			if (file.exists()) {
				log.info("CSPropertyWatchDog [" + macAddress
						+ "] using found config file ["
						+ file.getAbsolutePath() + "]");
			} else {
				// When the file is absent, the classpath resource of the same name is written to
				// that path, so later runs find it on disk.
				log.info("CSPropertyWatchDog [" + macAddress
						+ "] copy config file from jar");
				InputStream stream = CSPropertyWatchDog.class.getClassLoader()
						.getResourceAsStream(fileName);
				FileUtilities.saveFile(file, stream);
			}
			// The boolean result is ignored, so a failed read leaves the switches unchanged and
			// monitoring still starts.
			readProperty(file.getAbsolutePath());

			// The baseline is taken after the first read, so the loop only reloads on a later
			// change.
			lastModified = file.lastModified();
			log.info("CSPropertyWatchDog [" + macAddress + "], file ["
					+ file.getAbsolutePath() + "], lastModified ["
					+ new DateTime(lastModified).getFormattedDateCustom(DATEFORMATSTRING)
					+ "]");

			// log4j is configured from this file only here. Later changes reload the switches but
			// not the logging setup.
			PropertyConfigurator.configure(file.getAbsolutePath());
		} catch (WrappedException e1) {
			log.error(e1);
		}

		while (true) {
			long tmpModified;
			try {
				// File.lastModified returns 0 for a missing file. That differs from the baseline
				// and triggers a reload attempt, and the file reappearing causes another.
				tmpModified = file.lastModified();
				if (tmpModified != lastModified) {
					// load properties again...
					readProperty(file.getAbsolutePath());

					log.info("CSPropertyWatchDog [" + macAddress
							+ "] detected change in log file ["
							+ file.getAbsolutePath() + "], lastModified ["
							+ new DateTime(tmpModified).getFormattedDateCustom(DATEFORMATSTRING) + "]");
					log.info("CSPropertyWatchDog updated, file="
							+ file.getAbsolutePath());
				}
				// Updated on every pass, so each change is acted on once. With an interval of
				// 60000 ms, an edit is picked up within about a minute.
				lastModified = tmpModified;
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}

			try {
				// An interrupt is only logged, so it does not end the loop.
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
				log.error(e);
			}
		}
	}

	public void start() {
		monitorThread.start();
	}

	/**
	 * Standalone check that reads one key from a fixed path and prints it.
	 */
	public static void main(String[] args) {
		ConfigurationFile configurationFile = null;

		try {
			configurationFile = new ConfigurationFile(
					"D:\\p4_workspace\\property4staging\\connectionServer.properties");

			int i = configurationFile.getIntValue("runCanIDWorkaround");
			System.out.println("value: " + i);
			configurationFile.close();
		}

		catch (Exception e) {
			System.out.println(e);
		}
	}

}
