/*
 * Polls a web page at a fixed interval and reports how often each known server answered and how
 * often probes failed, by email and in an appended log file. The constructor reads the settings
 * from a properties file and clears allParametersValid if any is missing; doMonitor then refuses
 * to run. Each loop pass builds a ServerProbe, reads the URL, and feeds the result into two
 * independent ResponseStatistics, one with the email intervals and one with the log intervals.
 * Whichever says a send is needed is reported and reset. A failed probe, marked by a null server
 * name, can trigger a report sooner than a routine one.
 */
package lorlelin.util.debug;


import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;

import lorlelin.communication.server.SmtpMessage;
import lorlelin.db.SimpleDateFunctions;
import lorlelin.util.configurationFile.ConfigurationFile;

public class MonitorServer {

	String serverURL;
	String logFileName;
	String adminEmail;
	String smtpServer;
	long probeInterval;
	long maxLogInterval;
	long minLogInterval;
	long maxEmailInterval;
	long minEmailInterval;
	
	boolean allParametersValid = true;
	
	public MonitorServer(String propertyFileName) {
		System.out.println("Getting properties from: " + propertyFileName);
		try {
			ConfigurationFile configFile = new ConfigurationFile(propertyFileName);
			serverURL = configFile.getStringValue("serverURL", null);
			if (serverURL == null) {
				System.out.println("Failing due to missing parameter 'serverURL'");
				allParametersValid = false;
			}

			logFileName = configFile.getStringValue("logFileName", null);
			if (logFileName == null) {
				System.out.println("Failing due to missing parameter 'logFileName'");
				allParametersValid = false;
			}
			
			adminEmail = configFile.getStringValue("adminEmail", null);
			if (adminEmail == null) {
				System.out.println("Failing due to missing parameter 'adminEmail'");
				allParametersValid = false;
			}

			smtpServer = configFile.getStringValue("smtpServer", null);
			if (smtpServer == null) {
				System.out.println("Failing due to missing parameter 'smtpServer'");
				allParametersValid = false;
			}

			// Int values use -1 as the sign for missing or unparseable, so a configured value of
			// -1 is also treated as missing.
			probeInterval = configFile.getIntValue("probeInterval", -1);
			if (probeInterval == -1) {
				System.out.println("Failing due to missing parameter 'probeInterval'");
				allParametersValid = false;
			}

			maxLogInterval = configFile.getIntValue("maxLogInterval", -1);
			if (maxLogInterval == -1) {
				System.out.println("Failing due to missing parameter 'maxLogInterval'");
				allParametersValid = false;
			}
			// Intervals are configured in minutes and stored in milliseconds, e.g. 30 becomes
			// 30*60*1000 = 1,800,000; probeInterval is not converted and snore takes it as
			// milliseconds.
			maxLogInterval = maxLogInterval * 60 * 1000; // convert minutes to ms

			minLogInterval = configFile.getIntValue("minLogInterval", -1);
			if (minLogInterval == -1) {
				System.out.println("Failing due to missing parameter 'minLogInterval'");
				allParametersValid = false;
			}
			minLogInterval = minLogInterval * 60 * 1000; // convert minutes to ms

			maxEmailInterval = configFile.getIntValue("maxEmailInterval", -1);
			if (maxEmailInterval == -1) {
				System.out.println("Failing due to missing parameter 'maxEmailInterval'");
				allParametersValid = false;
			}
			maxEmailInterval = maxEmailInterval * 60 * 1000; // convert minutes to ms

			minEmailInterval = configFile.getIntValue("minEmailInterval", -1);
			if (minEmailInterval == -1) {
				System.out.println("Failing due to missing parameter 'minEmailInterval'");
				allParametersValid = false;
			}
			minEmailInterval = minEmailInterval * 60 * 1000; // convert minutes to ms
			
			configFile.close();
		}
		catch (Exception e) {
			System.out.println("Could not open property file to read required parameters " + propertyFileName);
			allParametersValid = false;
		}
	}
			
	/**
	 * Returns false instead of throwing when the sleep is interrupted, so the monitor loop carries
	 * on.
	 */
	public static boolean snore(long ms) {
		try { 
			Thread.currentThread().sleep(ms);
			return true;
		} 
		catch (Exception e) {
			return false;
		}
	}
	
	boolean doAbort = false;
	
	public boolean doMonitor() {
		if (!allParametersValid) {
			return false;
		}
		ResponseStatistics emailStats = new ResponseStatistics(minEmailInterval, maxEmailInterval);
		ResponseStatistics logStats = new ResponseStatistics(minLogInterval, maxLogInterval);
		// Each pass sleeps probeInterval ms after reporting, so the period between probes is that
		// sleep plus the probe time.
		while(!doAbort) {
			ServerProbe serverResponse = new ServerProbe();
			serverResponse.read(serverURL);
			System.out.println("Got response from server: " + serverResponse.serverName + 
					" with delay: " + serverResponse.responseTime);
			if (serverResponse.errorMessage != null) {
				System.out.println("  Error: " + serverResponse.errorMessage);
			}
			// Both statistics see the same probe but keep separate counts and timers, so resetting
			// one leaves the other untouched.
			emailStats.addData(serverResponse);
			if (emailStats.getIsSendNeeded()) {
				System.out.println("Sending update via email");
				emailMessage("Monitor update", emailStats.getStatisticsString());
				emailStats.reset();
			}
			logStats.addData(serverResponse);
			if (logStats.getIsSendNeeded()) {
				System.out.println("Writing update to log file");
				appendToLog(logStats.getStatisticsString());
				logStats.reset();
			}
			snore(probeInterval);
		}
		return true;
	}

	/**
	 * Holds the result of one HTTP read; serverName stays null on any error or when the page lacks
	 * the ID marker, and ResponseStatistics counts that null as a failure.
	 */
	class ServerProbe {
		String pageContents = null;
		String serverName = null;
		String errorMessage = null;
		long responseTime = -1;

		/**
		 * @return true if the page was read, false on error. 
		 */
		public boolean read(String urlStr) {
			byte[] resultBuffer = null;
			String inString = null;
			int size = 0;
			int currentIndex = 0; // the next byte to be read from the inputStream
			try {
				long startTime = System.currentTimeMillis();
				URL url = new URL(urlStr);
				URLConnection urlConnection = url.openConnection();
				// The content length sent by the server sizes the buffer; a length of -1 makes the
				// array allocation throw, which ends in the catch with errorMessage set.
				size = urlConnection.getContentLength();
				InputStream inputStream = url.openStream();

				byte[] inBuffer = new byte[size];
				while (currentIndex < size) {
					// read can return fewer bytes than asked for, so the loop keeps filling from
					// currentIndex until size bytes are in.
					currentIndex += inputStream.read(inBuffer, 
								currentIndex, size - currentIndex);
				} 
				inputStream.close();
				long endTime = System.currentTimeMillis();
				responseTime = endTime - startTime;
				inString = new String(inBuffer,0,currentIndex);
				pageContents = inString;
				serverName = getServerName(inString);
				return true;
			}
			catch (Exception e) {
				errorMessage = e.getMessage();
				System.out.println("Error at " + currentIndex + " of " + size);
				return false;
			}
		}

		/**
		 * @return the server name within the server probe page.
		 * 
		 * Relies on this property only being set in this page.
		 */
		public String getServerName(String pageContents) {
			String startString = "Server Unique ID: ";
			String endString = "<br>";
			if (pageContents == null) {
				return null;
			}
			int startIndex = pageContents.indexOf(startString);
			if (startIndex == -1) {
				return null;
			}
			// Example: in "Server Unique ID: abc<br>" the name is the text between the marker and
			// the next "<br>", here abc.
			startIndex += startString.length();
			int endIndex = pageContents.indexOf(endString, startIndex);
			if (endIndex == -1) {
				return null;
			}
			return pageContents.substring(startIndex, endIndex);
		}
	}

	/**
	 * Counts probes since the last reset and decides when a report is due. A failure makes one due
	 * once minInterval has passed since the last failure-driven report, and a success once
	 * maxInterval has passed since any report. Both timestamps start at 0, so the first probe of
	 * either kind makes a report due at once.
	 */
	class ResponseStatistics {
		long minInterval;
		long maxInterval;
		private boolean isSendNeeded = false;
		long lastSendTime = 0;
		long lastFailureDrivenSendTime = 0;
		int totalTrialCount;
		int failureCount;
		
		/**
		 * Only probes naming one of these servers get a hit count; any other non-null name adds to
		 * the total but to no server's count.
		 */
		String[] serverNames = {"Fourier1", "Fourier2"};
		int[] hitCounts;
		int serverCount;
		
		public ResponseStatistics(long minInterval, long maxInterval) {
			this.minInterval = minInterval;
			this.maxInterval = maxInterval;
			
			serverCount =  serverNames.length;
			hitCounts = new int[serverCount];
			
			reset();
		}
		
		/**
		 * @return true if the send predicate is true.
		 */
		public boolean getIsSendNeeded() {
			return isSendNeeded;
		}
		
		private void markSendNeeded(long time, boolean isFailureDriven) {
			isSendNeeded = true;
			lastSendTime = time;
			// A failure-driven report also moves lastSendTime, which postpones the next routine
			// report by maxInterval.
			if (isFailureDriven) {
				lastFailureDrivenSendTime = time;
			}
		}
		
		public void addData(ServerProbe serverResponse) {
			long time = System.currentTimeMillis();
			totalTrialCount++;
			
			if (serverResponse.serverName == null) {
				failureCount++;
				// With minInterval at 300,000 ms, a failure report marked at time t means further
				// failures before t + 300,000 only add to failureCount.
				if (time > lastFailureDrivenSendTime + minInterval) {
					markSendNeeded(time, true);
				}
			}
			else {
				int serverIndex = getServerIndex(serverResponse.serverName);
				if (serverIndex != -1) {
					hitCounts[serverIndex]++;
				}
				
				if (time > lastSendTime + maxInterval) {
					markSendNeeded(time, false);
				}
			}
		}
		
		/**
		 * @return the index for a server with the given name or -1 if not found
		 */
		private int getServerIndex(String serverName) {
			// Scans from the last name down; the loop stops on a match or runs past index 0 and
			// returns -1.
			int i = serverCount - 1;
			for (; i >= 0 && !serverNames[i].equals(serverName); i--) {
			}
			return i;
		}

		public String getStatisticsString() { 
			String result = "";
			result = result + SimpleDateFunctions.getFormattedDate("MM dd yyyy 'at' hh:mm:ss", "PST", System.currentTimeMillis());
			result = result + " Total: " + totalTrialCount;
			result = result + " Failures: " + failureCount;
			for (int i = 0; i < serverCount; i++) {
				result = result + " " + serverNames[i] + ": " + hitCounts[i];
			}
			// Each report ends with CRLF, so each appended log entry takes one line.
			result = result + "\r\n";
			return result; 
		}
		
		/**
		 * Clears the counts and the send flag but keeps lastSendTime and
		 * lastFailureDrivenSendTime, so interval timing carries across reports.
		 */
		public void reset() {
			isSendNeeded = false;
			totalTrialCount = 0;
			failureCount = 0;

			for (int i = 0; i < serverCount; i++) {
				hitCounts[i] = 0;
			}
		}
	}


	/**
	 * Sends one message to adminEmail through smtpServer; on IOException it tries to close the
	 * connection and returns false, and doMonitor resets the email statistics whether or not the
	 * send worked.
	 */
	private boolean emailMessage(String title, String message) {
		SmtpMessage smtp = null;
		try {
			smtp = new SmtpMessage(smtpServer, null);
			smtp.from("info@notify.example");
			smtp.to(adminEmail);
			smtp.contents(title, message);
			smtp.sendMessage();
			smtp.close();
			return true;
		}
		catch (IOException ioe){
			try { if (smtp != null) smtp.close(); } catch (IOException e) {}
			return false;
		}
	}
	
	private boolean appendToLog(String appendStr) {
		try {
			// The true flag opens the file in append mode, so each report is added after earlier
			// ones; getBytes uses the platform default charset.
			FileOutputStream fileOutputStream = new FileOutputStream(logFileName, true);
			fileOutputStream.write(appendStr.getBytes());
			fileOutputStream.close();
			return true;
		} 
		catch (Exception e) {
			return false;
		}
	}

	
	public static void main(String[] args) {
		// Registers the handler package and the security provider before any URL is opened, so the
		// probe's URL handling can use them.
		System.setProperty("java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");
		Security.addProvider(Security.getProvider("SunJSSE"));

		String propertyFileName;
		if (args.length > 0) {
			propertyFileName = args[0];
		}
		else {
			// Without an argument the settings come from MonitorServer.txt, looked up on the class
			// path first and then as a file.
			propertyFileName = "MonitorServer.txt";
		}
		MonitorServer monitorServer = new MonitorServer(propertyFileName);
		monitorServer.doMonitor();
	}

}
