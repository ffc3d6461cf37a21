/*
 * Keeps process-wide pipe and traffic counters in one lazily started singleton and, once a second,
 * turns the running totals into per-second deltas. Pipe implementations bump the atomic counters
 * from any thread. A single scheduled task reads them, subtracts the values it saw last time, and
 * optionally logs one fixed-width row. The snapshot and current fields are written only by that
 * scheduler thread. The getCurrent getters therefore report the last completed one-second window,
 * not a live value.
 */
package com.priritia.communication.routing.pipe;

import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.ScheduledExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.text.StrBuilder;

public class PipeStatistic {
	private static transient Log log = LogFactory.getLog(PipeStatistic.class);

	/**
	 * Read once at class load and false when the resource is missing; it only turns logging on or
	 * off, while counting and delta computation always run.
	 */
	private static final boolean ENABLE_STATISTIC = ResourceUtilities
			.getResourceBoolean("priritia4", "EnableNetworkStatistic", false);

	private static final int PAD_WIDTH = 16;

	/**
	 * DATE_FORMAT and STAT_PERIOD are compile-time constants, so the constructor can use them even
	 * though they are declared below this initializer.
	 */
	private static final PipeStatistic pipeStatisticSingleton = new PipeStatistic();

	private static final long STAT_PERIOD = 1000L;

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final SimpleDateFormat sdf;

	private final AtomicInteger pipeSum;

	private final AtomicInteger alivePipes;

	/**
	 * Highest alivePipes value seen at a once-a-second sample, so a peak that rises and falls
	 * between two ticks is never recorded.
	 */
	private int maxPipes;

	private final AtomicLong receivedBytes;

	private final AtomicLong sentBytes;

	private long receivedBytesLastSnapshot;

	private long sentBytesLastSnapshot;

	private final AtomicLong receivedMessages;

	private final AtomicLong sentMessages;

	private long receivedMessagesLastSnapshot;

	private long sentMessagesLastSnapshot;

	private final AtomicInteger authorizationCount;

	private int authorizationCountLastSnapshot;

	private final AtomicInteger updateAuthCount;

	private int updateAuthCountLastSnapshot;

	private final AtomicBoolean isRunning;

	private final ScheduledExecutorService scheduledExecutor;

	private long currentReceivedBytes;

	private long currentSentBytes;

	private long currentReceivedMsgs;

	private long currentSentMsgs;

	private int currentAuthorizationCount;

	private int currentUpdateAuthCount;

	private PipeStatistic() {
		this.sdf = new SimpleDateFormat(DATE_FORMAT);
		this.pipeSum = new AtomicInteger();
		this.alivePipes = new AtomicInteger();
		this.maxPipes = 0;
		this.receivedBytes = new AtomicLong();
		this.sentBytes = new AtomicLong();
		this.receivedMessages = new AtomicLong();
		this.sentMessages = new AtomicLong();
		this.authorizationCount = new AtomicInteger();
		this.updateAuthCount = new AtomicInteger();
		this.isRunning = new AtomicBoolean(false);
		// A single thread means processStat runs serially, which is why the LastSnapshot and
		// current fields can be plain non-atomic fields.
		this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * get the statistic singleton object. The first call of this method will
	 * begin the statistic.
	 * 
	 * @return the statistic object.
	 */
	public static PipeStatistic getPipeStatisticSingleton() {
		// begin the statistic task when first call this method
		if (pipeStatisticSingleton.isRunning.compareAndSet(false, true)) {
			// compareAndSet lets exactly one caller start the scheduler even if several threads
			// make the first call at once; later calls just return the instance.
			pipeStatisticSingleton.startStat();
		}
		return pipeStatisticSingleton;
	}

	public int getAlivePipes() {
		return alivePipes.get();
	}

	/**
	 * pipeSum only grows and counts every pipe ever opened, while alivePipes is also lowered by
	 * pipeDecrement and so tracks pipes currently open.
	 */
	public void pipeIncrement() {
		pipeSum.incrementAndGet();
		alivePipes.incrementAndGet();
	}

	public void authorizationIncrement() {
		authorizationCount.incrementAndGet();
	}

	public int getAuthorizationCount() {
		return authorizationCount.intValue();
	}

	public void updateAuthCountIncrement() {
		updateAuthCount.incrementAndGet();
	}

	public int getUpdateAuthCount() {
		return updateAuthCount.intValue();
	}

	public void pipeDecrement() {
		alivePipes.decrementAndGet();
	}

	public int getPipeSum() {
		return pipeSum.get();
	}

	public long getReceivedBytes() {
		return receivedBytes.get();
	}

	/**
	 * Takes an int per call but accumulates into a long and returns the new running total.
	 */
	public long addReceivedBytes(int receivedBytes) {
		return this.receivedBytes.addAndGet(receivedBytes);
	}

	public long getSentBytes() {
		return sentBytes.get();
	}

	public long addSentBytes(int sentBytes) {
		return this.sentBytes.addAndGet(sentBytes);
	}

	public long getReceivedMessages() {
		return receivedMessages.get();
	}

	public long incrementReceivedMessages() {
		return receivedMessages.incrementAndGet();
	}

	public long addReceivedMessages(int receivedMessages) {
		return this.receivedMessages.addAndGet(receivedMessages);
	}

	public long getSentMessages() {
		return sentMessages.get();
	}

	public long incrementSentMessages() {
		return sentMessages.incrementAndGet();
	}

	public long addSentMessages(int sentMessages) {
		return this.sentMessages.addAndGet(sentMessages);
	}

	public long getCurrentReceivedBytes() {
		return currentReceivedBytes;
	}

	public long getCurrentSentBytes() {
		return currentSentBytes;
	}

	public long getCurrentReceivedMsgs() {
		return currentReceivedMsgs;
	}

	public long getCurrentSentMsgs() {
		return currentSentMsgs;
	}

	public int getMaxPipes() {
		return this.maxPipes;
	}

	private void startStat() {
		logHead();

		Runnable task = new Runnable() {
			public void run() {
				processStat();
			}
		};

		// Aligns ticks to 10 ms past each whole second, e.g. if the clock reads ...300 ms, the
		// delay is 1000 - 300 + 10 = 710 ms.
		long initialDelay = STAT_PERIOD - System.currentTimeMillis()
				% STAT_PERIOD + 10;
		long period = STAT_PERIOD;
		this.scheduledExecutor.scheduleAtFixedRate(task, initialDelay, period,
				TimeUnit.MILLISECONDS);
	}

	private void logHead() {
		if (!ENABLE_STATISTIC) {
			return;
		}

		StrBuilder strBuilder = new StrBuilder();
		// The date column is padded to the pattern's length, 19 characters, so headers line up
		// with the formatted timestamps in processStat rows.
		strBuilder.appendFixedWidthPadLeft("date-time", DATE_FORMAT.length(),
				' ');
		strBuilder.appendFixedWidthPadLeft("receivedBytes", PAD_WIDTH, ' ');
		strBuilder.appendFixedWidthPadLeft("sentBytes", PAD_WIDTH, ' ');
		strBuilder.appendFixedWidthPadLeft("receivedMsgs", PAD_WIDTH, ' ');
		strBuilder.appendFixedWidthPadLeft("sentMessages", PAD_WIDTH, ' ');
		strBuilder.appendFixedWidthPadLeft("alivePipes", PAD_WIDTH, ' ');
		strBuilder.appendFixedWidthPadLeft("sumPipes", PAD_WIDTH, ' ');
		log.info(strBuilder.toString());
	}

	private void processStat() {
		long receivedBytSnapshot = getReceivedBytes();
		long sentBytSnapshot = getSentBytes();
		long receivedMsgSnapshot = getReceivedMessages();
		long sentMsgSnapshot = getSentMessages();
		int authorizationCountSnapshot = getAuthorizationCount();
		int updateAuthCountSnapshot = getUpdateAuthCount();

		// Each current value is the growth since the previous tick, e.g. a total of 7500 received
		// bytes against a last snapshot of 5000 gives 2500 for this second.
		this.currentReceivedBytes = receivedBytSnapshot
				- this.receivedBytesLastSnapshot;
		this.currentSentBytes = sentBytSnapshot - this.sentBytesLastSnapshot;
		this.currentReceivedMsgs = receivedMsgSnapshot
				- this.receivedMessagesLastSnapshot;
		this.currentSentMsgs = sentMsgSnapshot - this.sentMessagesLastSnapshot;
		this.currentAuthorizationCount = authorizationCountSnapshot
				- authorizationCountLastSnapshot;
		this.currentUpdateAuthCount = updateAuthCountSnapshot
				- updateAuthCountLastSnapshot;

		int alivePipes = getAlivePipes();
		if (this.maxPipes < alivePipes) {
			this.maxPipes = alivePipes;
		}

		// This early return also skips the snapshot update below. Authorization counts that
		// changed during a quiet tick therefore show up in the next tick that gets past this
		// check.
		if (this.currentReceivedBytes == 0 && this.currentSentBytes == 0
				&& this.currentReceivedMsgs == 0 && this.currentSentMsgs == 0
				&& alivePipes == 0) {
			// do not log statistic when no data received or sent, except some
			// pipes are alive.
			return;
		}
		if (ENABLE_STATISTIC) {
			StrBuilder strBuilder = new StrBuilder();
			strBuilder.append(this.sdf.format(new Date()));
			strBuilder.appendFixedWidthPadLeft(String
					.valueOf(this.currentReceivedBytes), PAD_WIDTH, ' ');
			strBuilder.appendFixedWidthPadLeft(String
					.valueOf(this.currentSentBytes), PAD_WIDTH, ' ');
			strBuilder.appendFixedWidthPadLeft(String
					.valueOf(this.currentReceivedMsgs), PAD_WIDTH, ' ');
			strBuilder.appendFixedWidthPadLeft(String
					.valueOf(this.currentSentMsgs), PAD_WIDTH, ' ');
			strBuilder.appendFixedWidthPadLeft(alivePipes, PAD_WIDTH, ' ');
			strBuilder.appendFixedWidthPadLeft(getPipeSum(), PAD_WIDTH, ' ');
			log.info(strBuilder.toString());
		}

		// Snapshots are stored only after the deltas are computed, so the next tick measures from
		// exactly the totals read at the start of this one.
		this.receivedBytesLastSnapshot = receivedBytSnapshot;
		this.sentBytesLastSnapshot = sentBytSnapshot;
		this.receivedMessagesLastSnapshot = receivedMsgSnapshot;
		this.sentMessagesLastSnapshot = sentMsgSnapshot;
		this.authorizationCountLastSnapshot = authorizationCountSnapshot;
		this.updateAuthCountLastSnapshot = updateAuthCountSnapshot;
	}
}
