package com.priritia.communication.scalability;

import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class writes the log for scalability test.
 */

public class ScalabilityLogger {
    
    /**
     * Shared by all instances; also used directly by log(String), which bypasses the
     * ENABLE_STATISTIC check.
     */
    private static transient Logger log = LoggerFactory.getLogger(ScalabilityLogger.class);

    public static final String ACTION_RAMPUP="RAMPUP";
    public static final String ACTION_RAMPDOWN="RAMPDOWN";
    public static final String ACTION_ONLINE="ONLINE";
    public static final String ACTION_OFFLINE="OFFLINE";
    public static final String ACTION_ONLINE_LISTENER="ONLINE-LISTENER";
    public static final String ACTION_OFFLINE_LISTENER="OFFLINE-LISTENER";
    public static final String ACTION_AUTHORIZATION="AUTHORIZATION";
    public static final String ACTION_AUTHORIZATION_UPDATE="AUTHORIZATION-UPDATE";
    public static final String ACTION_MSG_DIRECT_TCP="DIRECT-TCP-MESSAGE";
    public static final String ACTION_MSG_RELAY_TCP="RELAY-TCP-MESSAGE";
    public static final String ACTION_MSG_DIRECT_UDP="DIRECT-UDP-MESSAGE";
    public static final String ACTION_UDP_DISCOVERY="UDP_DISCOVER";
    public static final String ACTION_TEST_STARTED="TEST-STARTED";
    
    /**
     * main starts one worker per entry here. ACTION_TEST_STARTED is not in this list, so main
     * never logs that action.
     */
    public static final String[] ACTIONS = { ACTION_RAMPUP, ACTION_RAMPDOWN, ACTION_ONLINE, ACTION_ONLINE_LISTENER,
    	ACTION_OFFLINE, ACTION_OFFLINE_LISTENER, ACTION_AUTHORIZATION, ACTION_AUTHORIZATION_UPDATE,
    	ACTION_MSG_DIRECT_TCP, ACTION_MSG_RELAY_TCP, ACTION_MSG_DIRECT_UDP, ACTION_UDP_DISCOVERY};

    /**
     * A single instance backs every static log method, so the logRamping flag applies
     * process-wide.
     */
    private static final ScalabilityLogger logger = new ScalabilityLogger();
    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_FAIL = "FAIL";

    
    //the configuration to control if the scalability logging is enabled, 
    //users can set this configuration to true to enable the logging
    public static final boolean ENABLE_STATISTIC = ResourceUtilities.getResourceBoolean(
    		"priritia4",
    		"ScalabilityStatistic", false);
    /**
     * Pattern for the datetime field of every entry, down to milliseconds.
     */
    public static final String DATE_FORMAT="yyyy-MM-dd HH:mm:ss.SSS";
    
    private final SimpleDateFormat sdf;
    /**
     * Starts true, so RAMPUP and RAMPDOWN entries are written as given until setLogRamping(false)
     * is called.
     */
    private final AtomicBoolean logRamping;
    
    private ScalabilityLogger() {
    	sdf = new SimpleDateFormat(DATE_FORMAT);
    	logRamping = new AtomicBoolean(true);
    }
    
    
    /**
     * log the test scenario info
     * @param action
     * @param success if the operation is success
     */
    public static void log(String action, boolean success) {
    	// Time is logged as 0 and count as 1.
    	logger.doLog(action, success, 0, 1, null);
    }
    
    /**
     * log the test scenario info
     * @param action
     * @param success if the operation is success
     * @param expend operation time
     *
     */
    public static void log(String action, boolean success, long expend) {
    	logger.doLog(action, success, expend, 1, null);
    }
    
    /**
     * log the test scenario info
     * @param action
     * @param success if the operation is success
     * @param expend operation time
     * @param count operation count
     */
    public static void log(String action, boolean success, long expend, int count) {
    	logger.doLog(action, success, expend, count, null);
    }
    
    /**
     * log the test scenario info
     * @param action
     * @param success if the operation is success
     * @param expend operation time
     * @param count operation count
     * @param e the failure cause, may be null
     */
    public static void log(String action, boolean success, long expend, int count, 
    		Throwable e) {
    	logger.doLog(action, success, expend, count, e);
    }
    
    /**
     * if set to true, write the ramping state into scalability log
     * if false, replace the ramping state to ONLINE for rampup, 
     * OFFLINE for rampdown, with a count of 1. 
     * @param logRamping
     */
    public static void setLogRamping(boolean logRamping) {
    	logger.logRamping.set(logRamping);
    }
    
    /**
     * @return the logRamping
     */
    public static boolean isLogRamping() {
    	return logger.logRamping.get();
    }
    
    /**
     * record the output string
     * @param output
     */
    public static void log(String output) {
    	// Unlike the other log overloads, this writes even when ENABLE_STATISTIC is false and adds
    	// no datetime or action fields.
    	log.info(output);
    }
    
    /**
     * @param action
     * @param success
     * @param expend
     * @param count
     * @param exception
     */
    @SuppressWarnings("boxing")
	private void doLog(String action, boolean success, long expend, int count, 
			Throwable exception) {
    	// ENABLE_STATISTIC is a static final set once when the class loads. Changing the resource
    	// later does not turn logging on or off.
    	if (!ENABLE_STATISTIC) {
    		return;
    	}
    	
    	// A null action drops the entry without any output.
    	if (action==null) {
    		return;
    	}
    	
    	// The flag is read once, so both branches test the same value even if setLogRamping runs
    	// at the same time.
    	boolean ramping = this.logRamping.get();
		// Matching ignores case. The rewrite also forces count to 1, so RAMPUP with count 50 is
		// logged as ONLINE with count 1.
		if (ACTION_RAMPUP.equalsIgnoreCase(action) && !ramping) {
			action = ACTION_ONLINE;
			count = 1;
		} else if (ACTION_RAMPDOWN.equalsIgnoreCase(action) && !ramping) {
			action = ACTION_OFFLINE;
			count = 1;
		}
    	
        // Produces e.g. "datetime = <timestamp>; action = ONLINE; result = SUCCESS; Time = 0;
        // count = 1". Anything that parses these lines depends on the field names and their order.
        final StringBuffer buffer = new StringBuffer();
        final String now;
        synchronized (sdf) {
        	now = sdf.format(new Date());
        }
        buffer.append("datetime").append(" = ").append(now);
        buffer.append("; ").append("action").append(" = ").append(action);
        buffer.append("; ").append("result").append(" = ").append(success ? RESULT_SUCCESS : RESULT_FAIL);
        buffer.append("; ").append("Time").append(" = ").append(expend);
        buffer.append("; ").append("count").append(" = ").append(count);
        // Written as "exception=" with no spaces around the equals sign, unlike the other fields.
        // Only toString() is used, so no stack trace appears.
        if (exception != null) {
        	buffer.append("; ").append("exception").append("=").append(exception.toString());
        }
        log.info(buffer.toString());
    }
    
    /**
     * Writes nothing unless ENABLE_STATISTIC is true. The latch holds main until every runner has
     * counted down. If the wait is interrupted, main logs at debug level and returns early.
     */
    public static void main(String[] args) {
    	final CountDownLatch latch = new CountDownLatch(ACTIONS.length);
    	for (int i=0; i<ACTIONS.length; i++) {
    		Runnable work = new LoggerRunner(ACTIONS[i], latch);
    		WorkDistributor.getWorkDistributorSingleton().doWork(1, work);
    	}
    	try {
			latch.await();
		} catch (InterruptedException e) {
			log.debug(e);
		}
    }


	private static class LoggerRunner implements Runnable {
		
		private String action;
		private CountDownLatch latch;
		
		public LoggerRunner(String action, CountDownLatch latch) {
			this.action = action;
			this.latch = latch;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@SuppressWarnings("boxing")
		public void run() {
    		// Each runner logs 16 entries. Even i is SUCCESS and odd i is FAIL. Integer division
    		// makes the time 0 for i 0–3, 100 for 4–7, 200 for 8–11 and 300 for 12–15.
    		final int num = 16;
			for (int i=0; i<num; i++) {
        		ScalabilityLogger.log(action, i % 2 == 0, i / 4 * 100, 1);
    		}
    		// Counted down only after all 16 entries have been logged.
    		latch.countDown();
		}
		
	}
	
	/**
	 * Keeps per-action totals. update and toString are synchronized, so a count and its time
	 * always change together and are read as one snapshot.
	 */
	protected class Summary {
		
		private final String action;
		
		private AtomicInteger successCount;
		private AtomicLong successExpend;
		
		private AtomicInteger failedCount;
		private AtomicLong failedExpend;
		
		public Summary(String action) {
			successCount = new AtomicInteger(0);
			successExpend = new AtomicLong(0);
			
			failedCount = new AtomicInteger(0);
			failedExpend = new AtomicLong(0);
			this.action = action;
		}
		
		/**
		 * count is added to the count, but expend is added once per call whatever the count. For
		 * example, update(true, 300, 3) adds 3 to successCount and 300 to successExpend.
		 */
		public synchronized void update(boolean success, long expend, int count) {
			if (success) {
				successCount.addAndGet(count);
				successExpend.addAndGet(expend);
			} else {
				failedCount.addAndGet(count);
				failedExpend.addAndGet(expend);
			}
		}
		
		public synchronized String toString() {
			final StringBuffer buffer = new StringBuffer();
			buffer.append("action").append("=").append(action);
			
			buffer.append("; ").append("Success").append(" Count=").append(successCount.intValue());
			double average = average(successCount.intValue(), successExpend.longValue());
			buffer.append("; ").append("Success").append(" Average Time=").append(average).append(" ms/c");
			
			buffer.append("; ").append("Failed").append(" Count=").append(failedCount.intValue());
			average = average(failedCount.intValue(), failedExpend.longValue());
			buffer.append("; ").append("failed").append(" Average Time=").append(average).append(" ms/c");
			
			buffer.append("; ").append("total").append(" Count=").append(
					successCount.intValue() + failedCount.intValue());
			buffer.append("; ").append("total").append(" Operation Time=").append(
					successExpend.longValue() + failedExpend.longValue());
			
			// This is the overall average over the combined totals, not the mean of the two
			// averages. With 2 successes taking 200 and 2 failures taking 600, it is 800 / 4 =
			// 200.0.
			average = average(
					successCount.intValue() + failedCount.intValue(), 
					successExpend.longValue() + failedExpend.longValue());
			buffer.append("; ").append("average").append("=").append(average).append(" ms/c");
			
			return buffer.toString();
		}
		
		/**
		 * A zero count returns 0 instead of dividing by zero. Otherwise the division is floating
		 * point: expend 300 over count 4 gives 75.0.
		 */
		private double average(int count, long expend) {
			if (count == 0) {
				return 0;
			}
			return (0.0 + expend)/count;
		}
	}
}
