package lorlelin.communication.perfmon;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides access to the system level counter statistics. 
 * 
 */

public class PerfmonProviderImpl implements PerfmonProvider {

	
	/**
	 * Reads the windows performance monitor logs to retrieve the system 
	 * statistics at the time closest to the date provided as the argument.
	 * 
	 * @param dt the date value
	 * @param cfg the perfmon configuration
	 * @return the performance counters for the system nearest the time specified
	 */
	public Vector getSystemStatistics(Date dt, PerfmonConfig cfg) {
		
		// Starts empty so any failure below returns an empty vector, not null.
		Vector stats = new Vector();
		
		PerfLogReader winLog = null;
		
		try {

			/* grab list of recent log files */
			File logsDir = new File(cfg.getWinPerfMonLogsDir());
			FilenameFilter filter = new LogFileFilter(cfg.getWinPerfMonLogsFilename(), cfg.getWinPerfMonLogsSuffix());
			// listFiles gives null for a missing directory and an empty array when nothing
			// matches; both end in the catch with stats still empty. Sorting is by pathname, so
			// "latest" means the name that sorts last.
			File[] logs = logsDir.listFiles( filter );
			
			/* sort the log files */
			Arrays.sort(logs);
			
			/* grab the latest log file */
			winLog = new PerfLogReader(logs[logs.length-1]);
			
			/* 
			 * look up the performance record nearest the date provided
			 */
			stats = winLog.getRowByDate(dt);
			
			/* display for testing */
			for (int i=0; i < stats.size(); i++) {
				String val = (String) stats.get(i);
				// Only column 0, the sample date, is printed.
				if (i==0) System.out.println("[" + i + "] " + val);
			}
		}
		catch (Exception e1) {
			// Every failure, including an unreadable log or a bad date, is only printed here.
			e1.printStackTrace();
		}
		
		return stats;
		
	}
	
	/**
	 * @param dt the sample date
	 * @param id the id stored with each counter
	 * @param cfg the perfmon configuration
	 * @param stats the statistics row to read the values from
	 * @return Vector holding the system counters and the process counters
	 */
	public Vector genCounters( Date dt, 
						  	   int id,
							   PerfmonConfig cfg,
							   Vector stats ) {
		
		/* the containers for returning results */
		Vector sysCtrs = new Vector();
		// Becomes element 1 of the result; element 0 holds the single SystemCounter.
		Vector processCtrs = new Vector();
		
		/* grab the column mapping */
		Properties map = cfg.getColumnMapping();
		
		/* create the system counter instance */
		SystemCounters sc = 
			new SystemCounters(
					 dt, id,
					 extractValue(map.getProperty("systemcounter.PCT_PROCESSOR_TIME"), stats),
					 extractValue(map.getProperty("systemcounter.MEM_USAGE"), stats),
					 extractValue(map.getProperty("systemcounter.BYTES_RECEIVED_PER_SEC"), stats),
					 extractValue(map.getProperty("systemcounter.BYTES_SENT_PER_SEC"), stats),
					 extractValue(map.getProperty("systemcounter.UPTIME"), stats)
				);
		
		/* add the system counter to the system counter collection */
		sysCtrs.add(sc);
		
		/* initialize the process counters data structures */
		Vector processV = new Vector();
		
		/* 
		 * load the list of processes we have counters for into the local data
		 * structure
		 */
		String processList = map.getProperty("processcounter.processes", "");
		
		// Names are split on commas, with empty tokens skipped and spaces kept: "a,,b" gives two
		// names, and "a, b" looks up keys under " b".
		StringTokenizer st = new StringTokenizer(processList, ",", false);
		while (st.hasMoreTokens()) {
			processV.add(st.nextToken());
		}	
		
		/* iterate over the process counters */
		for (int i=0; i<processV.size(); i++) {
			
			/* grab the process in question */
			String process = null;
			// Each process gets its 1-based list position i+1; any counter key missing from the
			// mapping yields 0.
			try {
				process = (String) processV.elementAt(i);
			} catch (ArrayIndexOutOfBoundsException ae) {
				ae.printStackTrace();
				continue;
			}
			
			/* create the process counter instance and add it the return set */
			ProcessCounters pc = 
				new ProcessCounters(
						dt, id, i+1,
						extractValue(map.getProperty("processcounter." + process + ".PCT_PROCESSOR_TIME"), stats),
						extractValue(map.getProperty("processcounter." + process + ".MEM_USAGE"), stats),
						extractValue(map.getProperty("processcounter." + process + ".VMEM_USAGE"), stats),
						extractValue(map.getProperty("processcounter." + process + ".THREAD_COUNT"), stats),
						extractValue(map.getProperty("processcounter." + process + ".HANDLE_COUNT"), stats),
						extractValue(map.getProperty("processcounter." + process + ".IO_READ_BYTES_PER_SEC"), stats),
						extractValue(map.getProperty("processcounter." + process + ".IO_WRITE_BYTES_PER_SEC"), stats),
						extractValue(map.getProperty("processcounter." + process + ".ELAPSED_TIME"), stats)
					);
			
			/* add this process counter to the return collection */
			processCtrs.add(pc);
			
		}
		
		/* create the counters return set */
		Vector counters = new Vector();
		// Result order is fixed: index 0 system counters, index 1 process counters.
		counters.add(sysCtrs);
		counters.add(processCtrs);
		
		return counters;
		
	}
	
	/**
	 * Removes old log files from the logging directory keeping only the most 
	 * recent set.
	 * 
	 */
	public void cleanup(PerfmonConfig cfg) {
		try {
			/* grab list of recent log files */
			File logsDir = new File(cfg.getWinPerfMonLogsDir());
			
			FilenameFilter filter = new LogFileFilter(cfg.getWinPerfMonLogsFilename(), cfg.getWinPerfMonLogsSuffix());
			File[] logs = logsDir.listFiles( filter );
			
			/* sort the log files */
			Arrays.sort(logs);	
			
			/* calculate the number of files to remove */
			int filesToRemove = logs.length - cfg.getWinPerfMonLogsKeep();
			
			// Deletes the first files in pathname order. With keep 1000 and 1005 matching files,
			// five go; at or below keep, none do.
			for (int i=0; i < filesToRemove; i++) {
				logs[i].delete();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * @param idxStr the column indices of the counter, separated by '+'
	 * @param stats the statistics row to read the values from
	 * @return int value of the sum of the columns at the given indices
	 */
	public static int extractValue(String idxStr, Vector stats) {
		
		// A counter with no mapping entry reads as 0.
		if (idxStr == null) return 0;
		
		try {
			// "3+7" sums columns 3 and 7 as floats, then truncates toward zero: 12.5 and 30.9 give
			// 43.
			float flt = 0;
			Vector indices = new Vector();
			StringTokenizer st = new StringTokenizer(idxStr, "+", false);
			while (st.hasMoreTokens()) {
				indices.add(st.nextToken());
			}
			
			for (int i=0; i < indices.size(); i++) {
				int idx = Integer.parseInt((String) indices.elementAt(i));
				flt += Float.valueOf((String) stats.elementAt(idx));
			}
			// Sums beyond the int range are clamped to Integer.MAX_VALUE or MIN_VALUE by the
			// float-to-int conversion.
			return new Float(flt).intValue();
		} catch (ArrayIndexOutOfBoundsException aie) {
			System.out.println("[" + new Date() + "]" + "Performance Monitor ArrayIndexOutOfBoundsException Caught in SystemLevelCountersProviderImpl.extractValue(): " + aie.getMessage());
			// Any bad index or non-numeric cell discards the partial sum and returns 0.
			return 0;
		}
		catch (NumberFormatException nfe) {
			System.out.println("[" + new Date() + "]" + "Performance Monitor NumberFormatException Caught in SystemLevelCountersProviderImpl.extractValue(): " + nfe.getMessage());
			return 0;
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Filter implementation for use with the file listing method
	 * 
	 */
	public class LogFileFilter implements FilenameFilter {
		
		private String filename = null;
		private String suffix = null;
		
		public LogFileFilter(String name, String suff) {
			this.filename = name;
			this.suffix = suff;
		}
		
		public boolean accept(File dir, String name) {
			// Both prefix and suffix must match, case-sensitively; with the defaults,
			// ExamplePerformanceCounters_000123.csv is accepted.
			if (name.startsWith(filename) && name.endsWith(suffix)) {
				return true;
			}
			return false;
		}		
	}	
	
}
