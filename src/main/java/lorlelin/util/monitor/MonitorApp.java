/*
 * Runs a multi-threaded availability monitor for one URL and reports on it. The constructor reads
 * settings from a configuration file, and doMonitor does one trial fetch before starting
 * threadCount PagePoller threads. Each poller sleeps a jittered interval, fetches the page, and
 * reports to the synchronized addData. addData prints a line and feeds two Statistics objects, one
 * deciding when to email a summary and one when to append it to the log file. The main thread
 * checks doAbort once a second, then signals every poller and waits for each to stop.
 */
package lorlelin.util.monitor;


import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;

import lorlelin.communication.server.SmtpMessage;
import lorlelin.db.SimpleDateFunctions;
import lorlelin.util.configurationFile.ConfigurationFile;
import lorlelin.util.UrlContentsFetcher;

public class MonitorApp{

	String serverURL;
	String logFileName;
	String adminEmail;
	String smtpServer;
	long probeInterval;
	long plusMinus;
	int threadCount;
	long maxLogInterval;
	long minLogInterval;
	long maxEmailInterval;
	long minEmailInterval;
	
	boolean allParametersValid = true;
	boolean doAbort = false;

	Statistics emailStats;
	Statistics logStats;
	
	/**
	 * Reads every parameter even after one is missing, so each missing name gets printed. A
	 * missing value clears allParametersValid, and any exception from opening or reading the file
	 * does the same.
	 */
	public MonitorApp(String propertyFileName) {
		System.out.println("Getting properties from: " + propertyFileName);
		try {
			ConfigurationFile configFile = new ConfigurationFile(propertyFileName);
						
			serverURL = getPropertyString("serverURL", configFile);
			System.out.println("Server URL   : " + serverURL);
			logFileName = getPropertyString("logFileName", configFile);
			adminEmail  = getPropertyString("adminEmail", configFile);
			smtpServer  = getPropertyString("smtpServer", configFile);
			probeInterval = getPropertyInt("probeInterval", configFile);
			plusMinus     = getPropertyInt("plusMinus", configFile);
			threadCount   = getPropertyInt("threadCount", configFile);
			System.out.println("Probe Interval: " + probeInterval);
			System.out.println("Thread Count  : " + threadCount);
			// Configured in minutes and stored in milliseconds, so for example a value of 5
			// becomes 5 * 1000 * 60 = 300000.
			minLogInterval = getPropertyInt("minLogInterval", configFile) * 1000 * 60;
			maxLogInterval = getPropertyInt("maxLogInterval", configFile) * 1000 * 60;
			maxEmailInterval = getPropertyInt("maxEmailInterval", configFile) * 1000 * 60;
			minEmailInterval = getPropertyInt("minEmailInterval", configFile) * 1000 * 60;
			configFile.close();
		} catch (Exception e) {
			System.out.println("Could not open property file to read required parameters " + propertyFileName);
			allParametersValid = false;
		}
	}	
	
	/**
	 * -1 is the default returned for an absent key, so a value configured as -1 is also reported
	 * as missing.
	 */
	private int getPropertyInt(String name, ConfigurationFile configFile) {
		int value = configFile.getIntValue(name, -1);
		if (value == -1) {
			System.out.println("Failing due to missing parameter '" + name + "'");
			allParametersValid = false;
		}
		return value;
	}

	private String getPropertyString(String name, ConfigurationFile configFile) {
		String value = configFile.getStringValue(name, null);
		if (value == null) {
			System.out.println("Failing due to missing parameter '" + name + "'");
			allParametersValid = false;
		}
		return value;
	}	
	
	/**
	 * Returns false when the sleep is interrupted or otherwise fails, and true once the full time
	 * has passed.
	 */
	public static boolean snore(long ms) {
		try {
			Thread.currentThread().sleep(ms);
			return true;
		} catch (Exception e) {
			return false;
		}
	}	

	/**
	 * Adds a random offset from -plusMinus up to plusMinus - 1. For example, ms 1000 with
	 * plusMinus 200 gives an offset of (0..399) - 200, so the sleep lasts 800 to 1199 ms.
	 */
	public static boolean snore(long ms,int plusMinus) {
		ms += (int)(Math.random() * 2 * plusMinus) - plusMinus;
		return snore(ms);
	}
	
	private String getHeaderInfo() {
		String headerInfo = "";
		headerInfo += "Server URL: " + serverURL + "\r\n";
		headerInfo += "Interval  : " + probeInterval + " +-" + plusMinus + " milliseconds\r\n";
		headerInfo += "Threads   : " + threadCount + "\r\n";
		headerInfo += "File name : " + logFileName + "\r\n";	
		return headerInfo;
	}
	
	/**
	 * The header is logged before the validity check, so even a run with bad settings leaves a
	 * trace in the log file. That run then returns false.
	 */
	public boolean doMonitor() {
		
		appendToLog("\r\n\r\nStarting monitoring\r\n");
			appendToLog(getHeaderInfo());
		if (!allParametersValid) {
			return false;
		}
		
		//test as a quick sanity test
		System.out.print("Trying to load sample page...");
		// This trial fetch only prints its outcome, and monitoring continues even when it returns
		// null.
		UrlContentsFetcher urlContentsFetcher = new UrlContentsFetcher(serverURL, 60000);
		byte result[] = urlContentsFetcher.getContentsByteArray();
		System.out.println("Done.");
		if (result == null) {
			System.out.println("Failed to load a single page\r\nAborting.");
		} else {
			System.out.println("Got it: Size=" + result.length
					+ " Time=" + urlContentsFetcher.getDownloadTime());
		}
		
		// These must exist before any poller starts, because every poller's first report calls
		// addData on both of them.
		emailStats = new Statistics(minEmailInterval,maxEmailInterval);
		logStats = new Statistics(minLogInterval,maxLogInterval);
					
		//setup the threads
		PagePoller[] fetchers = new PagePoller[threadCount];
		Thread[]      threads = new Thread[threadCount];
		
		System.out.print("Creating");
		for(int i=0; i<threadCount; i++ ){
			PagePoller fetcher = new PagePoller(i,
				this, probeInterval, plusMinus, serverURL);
			fetchers[i] = fetcher;
			Thread thread = new Thread(fetcher);
			threads[i] = thread;
			System.out.print(".");
		}
		System.out.println();
		
		//Start them up
		System.out.print("Starting");
		for(int i=0; i<threadCount; i++ ){
			threads[i].start();
			System.out.print(".");
		}	
		System.out.println();
		
		while(!doAbort) {			
			snore(1000);
		}
		
		//shutdown the threads
		for(int i=0; i<threadCount; i++ ){
			fetchers[i].doAbort();
		}
		
		for(int i=0; i<threadCount; i++ ){
			fetchers[i].waitForAbort();
		}
		
		return true;
	} //end of doMonitor()
	
	int pageNum = 0;
	
	/**
	 * Synchronized because each poller thread calls it; pageNum counts reports from all pollers
	 * together. Size is -1 when the fetch failed.
	 */
	public synchronized void addData(PagePoller contentsFetcher) {
		pageNum++;
			
		int size = contentsFetcher.pageContents == null ? -1 :
			contentsFetcher.pageContents.length();
		long responseTime = contentsFetcher.responseTime;
		String responseTimeStr = getFixedLengthInteger((int)responseTime,5);
		String pageNumStr = getFixedLengthInteger(pageNum,5);
		String idStr = getFixedLengthInteger(contentsFetcher.id,2);
		System.out.println(pageNumStr +
				" User: " + idStr +
				" Server: " + contentsFetcher.serverName +
				" Size: " + size +
				" Time: " + responseTimeStr);
		
		// reset clears the counters but keeps the send times, so the next interval is measured
		// from this send.
		emailStats.addData(contentsFetcher);
		if (emailStats.getIsSendNeeded()) {
			System.out.println("Sending update via email");
			emailMessage("Monitor update",emailStats.getStatisticsString());
			emailStats.reset();
		}
		
		logStats.addData(contentsFetcher);
		if (logStats.getIsSendNeeded()) {
			System.out.println("Writing update to log file");
			appendToLog(logStats.getStatisticsString());
			logStats.reset();
		}
	}
	
	/**
	 * Left-pads with spaces from a 15-space string, so desiredLength can be at most 15. For
	 * example, 42 with length 5 gives "   42", and longer numbers are returned unchanged.
	 */
	private String getFixedLengthInteger(int x, int desiredLength) {
		String result = "" + x;
		if (result.length() > desiredLength) {
			return result;
		} else {
			String pad = "               ";
			pad = pad.substring(0,desiredLength - result.length());
			return pad + result;
		}
	}
		
	/**
	 * Returns false only on an IOException, closing the connection when it was opened. The header
	 * info is appended to the body.
	 */
	private boolean emailMessage(String subject, String message) {
		SmtpMessage smtp = null;
		try {
			smtp = new SmtpMessage(smtpServer,null);
			smtp.from("info@company.example");
			smtp.to(adminEmail);
			
			message += "\r\n\r\n" + getHeaderInfo();
			smtp.contents(subject,message);
			smtp.sendMessage();
			smtp.close();
		} catch(IOException ioe){
			try { if (smtp != null) smtp.close(); } catch (IOException e) {}
			return false;
		}		
		return true;
	}
	
	/**
	 * Opens in append mode on each call, creating the file if needed. It writes with the platform
	 * default charset and returns false on any exception.
	 */
	public boolean appendToLog(String appendStr){
		try{
			FileOutputStream fileOutputStream = new FileOutputStream(logFileName, true);
			fileOutputStream.write(appendStr.getBytes());
			fileOutputStream.close();
			return(true);
		} catch(Exception e) {
			return(false);
		}
	}
	
	public static void main(String[] args) {
		
		//some stuff necessary for URL SSL stuff
		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		// Registers the JSSE provider and handler package so that https URLs can be fetched.
		Security.addProvider(Security.getProvider("SunJSSE"));
		
		String propertyFileName;
		if (args.length>0) {
			propertyFileName = args[0];
		} else {
			propertyFileName = "MonitorApp.txt";
		}		
		MonitorApp monitorApp = new MonitorApp(propertyFileName);
		monitorApp.doMonitor();
	}
	
	/**
	 * Tallies results between sends and raises a flag when a summary is due. The owner reads the
	 * flag, sends the summary, then calls reset.
	 */
	class Statistics {
		
		long minInterval;
		long maxInterval;
		private boolean isSendNeeded = false;
		long lastSendTime = 0;
		long lastFailureDrivenSendTime = 0;
		int totalTrialCount;
		int failureCount;
		int hitCounts[];
		String serverNames[] = new String[] { "Fourier1", "Fourier2" };
		int serverCount;
		
		public Statistics(long minInterval, long maxInterval) {
			this.minInterval = minInterval;
			this.maxInterval = maxInterval;
			serverCount = serverNames.length;
			hitCounts = new int[serverCount];
			reset();
		}
		
		public boolean getIsSendNeeded() {
			return isSendNeeded;
		}
		
		private void markSendNeeded(long time,boolean isFailureDriven) {
			isSendNeeded = true;
			lastSendTime = time;
			if (isFailureDriven) {
				lastFailureDrivenSendTime = time;
			}			
		}
		
		/**
		 * A failure requests a send at most once per minInterval after the last failure-driven
		 * send. A success requests one when maxInterval has passed since the last send of either
		 * kind. For example, with minInterval 300000, failures 1 s apart after a failure-driven
		 * send trigger nothing until 300 s have passed.
		 */
		public void addData(PagePoller contentsFetcher) {
			long time = System.currentTimeMillis();
			totalTrialCount++;
			if (contentsFetcher.pageContents == null) {
				failureCount++;
				if (time > (lastFailureDrivenSendTime + minInterval)) {
					markSendNeeded(time,true);	
				}
			} else {
				int serverIndex = getServerIndex(contentsFetcher.serverName);
				if (serverIndex != -1) {
					hitCounts[serverIndex]++;
				}
				if (time > (lastSendTime + maxInterval)) {
					markSendNeeded(time,false);
				}
			}
		}
		
		/**
		 * The scan runs backward and leaves i at -1 when no name matches, so unknown server names
		 * are not counted in hitCounts.
		 */
		private int getServerIndex(String serverName) {
			
			if (serverName == null) {
				return -1;
			}
			
			int i;
			for(i=(serverCount - 1);i>=0;i--) {
				if (serverNames[i].equals(serverName)) {
					break;
				}
			}
			return i;
		}
		
		/**
		 * Builds one line of the form date, totals, failures, then one count per known server
		 * name.
		 */
		public String getStatisticsString() {
			String result = "";
			result += SimpleDateFunctions.getFormattedDate(
					"MM dd yyyy 'at' HH:mm:ss",
					"PST", System.currentTimeMillis());
			result += " Total: " + totalTrialCount;
			result += " Failures: " + failureCount;
			for(int i=0;i<serverCount;i++) {
				result += " " + serverNames[i] +
							": " + hitCounts[i];
			}
			result += "\r\n";
			return result;
		}	
		   
		/**
		 * The send times are not cleared, so the interval checks in addData keep working across
		 * resets.
		 */
		public void reset() {
			isSendNeeded = false;
			totalTrialCount = 0;
			failureCount    = 0;
			for(int i=0;i<serverCount;i++) {
				hitCounts[i] = 0;
			}
			
		}
	}
	
	/**
	 * Polls the URL in its own thread. After each read it hands itself to addData, which reads its
	 * fields before the next cycle overwrites them.
	 */
	class PagePoller implements Runnable {
		
		public int id = -1;

		UrlContentsFetcher fetcher;
		String pageContents  = null;
		String serverName    = null;
		String errorMessage  = null;
		long responseTime    = -1;
		String serverURL;
		int poleInterval;
		int plusMinus;
		boolean doAbort     = false;
		boolean isRunning   = false;
		
		MonitorApp monitorApp;
		
		public PagePoller( int newID,
				MonitorApp monitorApp, 
				long poleInterval, 
				long plusMinus, 
				String serverURL) 
		{
			this.id = newID;
			
			// Narrowed to int for the snore(long, int) call.
			this.poleInterval = (int)poleInterval;	
			this.plusMinus    = (int)plusMinus;
			
			this.monitorApp = monitorApp;
			this.serverURL = serverURL;
			
			// One fetcher per poller, reused for every read.
			fetcher = new UrlContentsFetcher(serverURL, 60000);
		}
		
		public void reset() {
			pageContents  = null;
			serverName    = null;
			errorMessage  = null;
			responseTime  = -1;
			doAbort       = false;			
		}
		
		/**
		 * Waits in 20 ms steps until run has left its loop.
		 */
		public void waitForAbort() {
			while (isRunning) {				
				snore(20);	
			}			
		}
		
		public void doAbort() {
			doAbort = true;	
		}
		
		public void run() {
			isRunning = true;
			while (!doAbort) {
				snore(poleInterval,plusMinus);
				this.read();
				monitorApp.addData(this);
			}
			isRunning = false;
		}
		
		/**
		 * pageContents is set even when null, so Statistics can count the failure. serverName is
		 * only updated on success.
		 */
		public boolean read()  
		{
			String inString = null;

			inString = fetcher.getContentsString();
			
			responseTime = fetcher.getDownloadTime();
			pageContents = inString;
			
			if(inString == null) return false;
			
			serverName = this.getServerName(inString);
					
			return true;
		}
		
		/**
		 * Returns the text between the marker and the next "<br>" after it. For example, "Server
		 * Unique ID: Fourier1<br>" gives "Fourier1". It returns null if either marker is absent.
		 */
		public String getServerName(String pageContents) {
			String startString = "Server Unique ID: ";
			String endString = "<br>";
			
			if (pageContents == null) return null;
			
			int startIndex = pageContents.indexOf(startString);

			if (startIndex == -1) return null;
			
			startIndex += startString.length();

			int endIndex = pageContents.indexOf(endString,startIndex);
			if (endIndex == -1) return null;
			
			return pageContents.substring(startIndex,endIndex);
		}
		
		
	}
}
