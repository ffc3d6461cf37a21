/*
 * Adds acknowledgement-based reliable delivery to a channel. Outgoing messages get increasing
 * sequence ids, wait in waitingList until a semaphore permit lets them into senderWindows, and
 * stay there until every destination has acknowledged them; a periodic retransmit task resends
 * timed-out ones and sends queued ones when the window drains. Incoming messages are buffered by
 * sequence id and released to the channel in order, with acknowledgements queued on one job
 * sequencer and sent back as system messages. Peer acknowledgements arrive in receiveMessage and
 * go through a second job sequencer to AckSenderWindow, which frees permits and adapts the resend
 * timeout. A separate periodic monitor reports slow destinations to backlog listeners.
 */
package com.priritia.communication.channel.channelProcessor;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelImpl;
import com.priritia.communication.channel.ChannelProcessor;
import com.priritia.communication.channel.ChannelProcessorDescriptor;
import com.priritia.communication.channel.MessageBacklogListener;
import com.priritia.communication.channel.MessageBacklogManager;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.util.concurrent.JobSequencer;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentLinkedQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ScheduledFuture;
import edu.emory.mathcs.backport.java.util.concurrent.Semaphore;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ReliabilityChannelProcessor implementing the ACK featrue for reliable delivery communication protocol.
 */
public class ReliabilityChannelProcessor implements MessageListener, ChannelProcessor, MessageBacklogManager {
	private static Logger log = LoggerFactory.getLogger(ReliabilityChannelProcessor.class);
	private final static boolean DEBUG = log.isDebugEnabled();
	/**
	 * Combined with a participant name to form the attribute key that carries the first sequence
	 * id sent to that participant.
	 */
	private static String seqenceIdStartPrefix = "CP-RCP-";
	/**
	 * Attribute naming the participant a first message is meant for; the receiver reads it to find
	 * the matching start key.
	 */
	private static String participantId_Key = "Participant-Id";
	private static final long MAX_VALUE = Long.MAX_VALUE;
	/**
	 * Upper and lower bounds, in milliseconds, between which ackSending adapts
	 * slidingWindowTimeout.
	 */
	private static final long MAX_TIME_OUT = 30000;
	private static final long MIN_TIME_OUT = 10000;
	private Channel channel;
	private List messageBacklogListeners = new ArrayList();
	/**
	 * A value below 1 turns backlog monitoring off, because monitorMessageBacklog returns before
	 * checking any destination.
	 */
	private long messageBacklogThresholdSize = 0;
	/**
	 * Age in milliseconds after which a message still in senderWindows is resent; the constructor
	 * replaces the initial value with the descriptor's.
	 */
	private AtomicLong slidingWindowTimeout = new AtomicLong(2);
	private ChannelProcessorDescriptor desc = null;
	/**
	 * Sent but not fully acknowledged messages, in increasing sequence order because they are
	 * offered in the order their ids were assigned.
	 */
	private ConcurrentLinkedQueue senderWindows = new ConcurrentLinkedQueue();
	/**
	 * Received messages keyed by Long sequence id, held until every lower id has arrived.
	 */
	private Map receiverWindows = Collections.synchronizedMap(new HashMap());
	/**
	 * Messages that already have a sequence id but are waiting for a sliding window permit.
	 */
	private ConcurrentLinkedQueue waitingList = new ConcurrentLinkedQueue();
	/**
	 * For each destination, the lowest sequence id not yet counted as acknowledged; the first
	 * entry is the id of the first message sent to it.
	 */
	private ConcurrentHashMap ackDestinationMap = new ConcurrentHashMap(); // <PartipantId, AtomicLong(sequenceId)>
	private AckSenderWindow ackSenderWindow;
	private AckReceiverWindow ackReceiverWindow;
	/**
	 * Next sequence id to assign; both windows are built from its starting value of 1.
	 */
	private long seqenceId = 1;

	/**
	 * Each permit is one message allowed in senderWindows: acquired when a message enters the
	 * window, released when it is acknowledged.
	 */
	private Semaphore slidingWindowSize = null;
	/**
	 * Retransmit period in milliseconds; start enforces a floor of 100 and retransmit scales it
	 * with window occupancy.
	 */
	private long retransmitInterval = 500;

	private JobSequencer ackReceiveJob;
	private JobSequencer ackSendJob;
	private ScheduledFuture monitorWorker;
	/**
	 * Total send attempts of removed messages plus the values at the last sample, used to compute
	 * the average number of sends per message.
	 */
	private AtomicLong sendCounts = new AtomicLong(0);
	private AtomicLong lastSendCounts = new AtomicLong(0);
	private AtomicLong lastPeekMsgId = new AtomicLong(0);
	private double averageSendTimes = 1;

	/**
	 * constructs ReliabilityChannelProcessor
	 * 
	 * @param channel Channel
	 * @param desc ChannelProcessorDescriptor
	 */
	public ReliabilityChannelProcessor(Channel channel, ChannelProcessorDescriptor desc) {
		this.channel = channel;
		this.desc = desc;
		// The retransmit task is scheduled here, before the descriptor interval is applied below,
		// so it first runs with the 500 ms default until retransmit restarts it.
		ackSenderWindow = new AckSenderWindow(seqenceId);
		ackReceiverWindow = new AckReceiverWindow(seqenceId);
		slidingWindowSize = new Semaphore(desc.getSlidingWindowSize(), true);
		slidingWindowTimeout.set(desc.getSlidingWindowTimeout());
		SystemMessageManager systemMessageManager =
			InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
		// Acknowledgements from peers arrive as confirm-received system messages, so registering
		// here routes them to receiveMessage.
		systemMessageManager.registerSystemMessageListener(SystemMessageManager.TYPE_SYSTEM_MESSAGE_CONFIRM_RECEIVED, this);
		if (desc.getRetransmitInterval() != 0) {
			retransmitInterval = desc.getRetransmitInterval();
		}

		// The job sequencers must exist before any message is received or acknowledged, since both
		// windows enqueue onto them.
		initQueue();

		initMonitorMessageBacklog();
	}

	/**
	 * Messages still held by this processor: those waiting for a permit plus those awaiting
	 * acknowledgement.
	 */
	private long getCachedMessageCount() {
		return waitingList.size() + senderWindows.size();
	}

	/**
	 * resets the waitingList, the senderWindows and the sliding window size
	 */
	public void reset() {
		// Both queues are emptied, so a new semaphore with the full permit count matches the empty
		// window; any exception is swallowed.
		try {
			waitingList.clear();
			senderWindows.clear();
			slidingWindowSize = new Semaphore(desc.getSlidingWindowSize(), true);
		} catch (Exception e) {
		}
	}

	/**
	 * it should be called before the channel is closed
	 */
	public void stop() {
		// Clears held messages and cancels every background activity: the retransmit task, both
		// job sequencers and the backlog monitor.
		waitingList.clear();
		senderWindows.clear();
		ackSenderWindow.stop(); // cancel retransmit thread;

		if (ackSendJob != null)
			ackSendJob.stop();
		if (ackReceiveJob != null)
			ackReceiveJob.stop();

		monitorWorker.cancel(true);
	}

	public void init() throws Exception {
		log.debug("init of ReliabilityChannelProcessor");
	}

	/**
	 * creates the job sequencers that send acknowledgements and process received acknowledgements
	 */
	public void initQueue() {
		// Acknowledgements are built and sent one job at a time on this sequencer, away from the
		// receiving thread; exceptions are logged so they do not escape processJob.
		ackReceiveJob = new JobSequencer(500, -1) {
			public void processJob(Object job) {
				try {
					sendAcknowledgeReceivePackage((AcknowledgePackage) job);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		};
		ackSendJob = new JobSequencer(500, -1) {
			public void processJob(Object job) {
				try {
					ackSenderWindow.ackSending((Message) job);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		};
	}

	private void addAckReceiveQueue(AcknowledgePackage job) {
		ackReceiveJob.addJob(job);
	}

	private void addAckSendQueue(Message job) {
		ackSendJob.addJob(job);
	}

	/**
	 * invoked by channel to receive the message
	 * 
	 * @param messages messages received
	 * @throws Exception in case of an error
	 */
	public synchronized List processMessageReceiving(List messages) throws Exception {

		List results = new ArrayList(5);
		// ackReceiving adds to results only the messages that can now be delivered in sequence
		// order.
		ackReceiverWindow.ackReceiving(messages, results);
		return results;
	}

	/**
	 * invoked by channel to send the message
	 * 
	 * @param messages messages to be sent
	 * @throws Exception exception
	 */
	public synchronized List processMessageSending(List messages) throws Exception {
		if (DEBUG)
			log.debug(new StringBuffer().append("start RprocessMessageSending:").append(messages.size()).toString());

		// Numbers every message, enqueues them, then moves as many as free permits allow into
		// senderWindows; only those are returned for sending now, and the rest are sent later by
		// retransmit once the window empties.
		List results = new ArrayList();

		long currentSeqId = 0;
		for (int i = 0; i < messages.size(); i++) {
			currentSeqId = getNextSeqId();
			Message message = (Message) messages.get(i);
			message.addAttribute("ChannelProcessorMessageSequenceID", currentSeqId);
			// The message id becomes the sequence number as a decimal string, for example "42".
			message.setMessageId(new StringBuffer().append(currentSeqId).append("").toString());
			ParticipantId participantId = null;
			for (Iterator it = message.getDestinations().iterator(); it.hasNext();) {
				participantId = (ParticipantId) it.next();
				// putIfAbsent makes only the first message to each destination record its start;
				// e.g. the first message to participant B with id 7 stores 7 and carries
				// Participant-Id=B and CP-RCP-B=7.
				Object old = ackDestinationMap.putIfAbsent(participantId, new AtomicLong(currentSeqId));
				if (old == null) {
					message.addAttribute(participantId_Key, participantId.getName());
					message.addAttribute(seqenceIdStartPrefix + participantId.getName(), new Long(currentSeqId));
				}
			}
		}

		waitingList.addAll(messages);

		while (!waitingList.isEmpty()) {

			// tryAcquire does not block; with no permit left the loop stops and the remaining
			// messages stay in waitingList.
			boolean available = slidingWindowSize.tryAcquire();

			if (!available) {
				break;
			}

			Message message = (Message) waitingList.poll();
			if (null != message) {
				message.addAttribute("ChannelProcessorMessageSendTime", System.currentTimeMillis());
				// Send count starts at 1 and is incremented on every resend; ackSending sums it to
				// measure resends.
				message.addAttribute("ChannelProcessorMessageSendTimeS", 1);
				senderWindows.offer(message);
				if (DEBUG)
					log.debug(
						new StringBuffer()
							.append("\nsend message with sequence:")
							.append(message.getAttribute("ChannelProcessorMessageSequenceID"))
							.append(", message Id:")
							.append(message.getMessageId())
							.toString());

				results.add(message);
			} else {
				// The queue turned out empty, so the permit just taken is given back.
				slidingWindowSize.release();
			}

		}

		return results;

	}

	/**
	 * Synchronized so concurrent senders never receive the same id; after Long.MAX_VALUE the
	 * numbering restarts at 1.
	 */
	private synchronized long getNextSeqId() {
		if (seqenceId == MAX_VALUE)
			seqenceId = 1;
		return seqenceId++;
	}

	/**
	 * Builds a high priority acknowledgement carrying the channel id and confirmed sequence id and
	 * sends it as a confirm-received system message to the routing agent the original message came
	 * from.
	 */
	private void sendAcknowledgeReceivePackage(AcknowledgePackage pack) {

		Message ackMessage = CommunicationFactory.getSingleton().createMessage();

		ackMessage.addAttribute("AttrChannelId", pack.getChannelId());
		ackMessage.setPriority(Message.PRIORITY_HIGH);
		ackMessage.addAttribute("ChannelProcessorMessageAcknowledgedID", pack.getConfirmedSeqId());

		((ChannelImpl) channel).setSystemReplyMessage(ackMessage);

		if (DEBUG)
			log.info(new StringBuffer().append("\nDest routagentId:").append(pack.getSourceRoutingAgentId()).toString());

		SystemMessageManager systemMessageManager =
			InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
		systemMessageManager.sendSystemMessage(
			SystemMessageManager.TYPE_SYSTEM_MESSAGE_CONFIRM_RECEIVED,
			pack.getSourceRoutingAgentId(),
			ackMessage,
			true);
	}

	/**
	 * invoked when exception occurs
	 * 
	 * @param exception exception
	 */
	public void handleException(Exception exception) {
		log.error(exception);
	}

	/**
	 * handle received acknowledgement message
	 */
	public void receiveMessage(Message message, Channel assocChannel) {
		try {
			// Only acknowledgements for this channel that carry an acknowledged id are handled;
			// they are processed asynchronously by ackSendJob.
			if (StringUtils.equals(
				message.getStringAttribute("AttrChannelId"),
				channel.getChannelId())
				&& message.getAttribute("ChannelProcessorMessageAcknowledgedID") != null) {
				if (DEBUG)
					log.info(
						new StringBuffer()
							.append("\nSys-Ack:")
							.append(message.getAttribute("ChannelProcessorMessageAcknowledgedID"))
							.append(", timestamp= ")
							.append(System.currentTimeMillis())
							.toString());
				addAckSendQueue(message);
			}
		} catch (Exception e) {
			log.error(e);
		}

	}

	/**
	 * Sender side of the protocol: releases acknowledged messages from senderWindows and runs the
	 * periodic retransmit task.
	 */
	class AckSenderWindow {

		private ScheduledFuture scheduledFuture;

		/**
		 * Sequence id of the message expected next at the head of senderWindows.
		 */
		private long nextToRemove = 0;

		/**
		 * Highest acknowledged id seen from any destination; the backlog monitor compares each
		 * destination against it.
		 */
		private long maxConfirmedId = 0;

		/**
		 * constructor
		 * 
		 * @param startSeqenceId long to initialize the sequence Id
		 */
		public AckSenderWindow(long startSeqenceId) {
			nextToRemove = startSeqenceId;
			start();
		}

		public long getNextToRemove() {
			return nextToRemove;
		}

		/**
		 * process a received acknowledgement and release the confirmed messages
		 * 
		 * @param message acknowledgement message
		 */
		public void ackSending(Message message) {

			// A destination's expected id advances by one when its ack is at least that id; the
			// minimum over all destinations minus one is then the highest id every destination has
			// confirmed. Example: A at 5, B at 3, B acks 4, so B becomes 4, the minimum is 4 and
			// ids up to 3 are removed.
			long singleAcknowledgedId = message.getLongAttribute("ChannelProcessorMessageAcknowledgedID");
			if (message.getSource() == null) {
				return;
			}
			AtomicLong minimumSequence = (AtomicLong) ackDestinationMap.get(message.getSource());
			if (minimumSequence == null) {
				return;
			}
			long miniAcknowledgedId = 0;
			if (minimumSequence.longValue() <= singleAcknowledgedId) {
				minimumSequence.incrementAndGet();
				if (maxConfirmedId < singleAcknowledgedId) {
					maxConfirmedId = singleAcknowledgedId;
				}

				long currentSeqenceId = 0;
				for (Iterator it = ackDestinationMap.values().iterator(); it.hasNext();) {
					currentSeqenceId = ((AtomicLong) it.next()).longValue();
					// Zero means no minimum has been taken yet.
					if (miniAcknowledgedId == 0) {
						miniAcknowledgedId = currentSeqenceId;
					} else {
						if (miniAcknowledgedId > currentSeqenceId)
							miniAcknowledgedId = currentSeqenceId;
					}
				}
				miniAcknowledgedId--;
			}

			if (DEBUG)
				log.debug(new StringBuffer().append("\ngot acknowledgedId:").append(miniAcknowledgedId).toString());

			// An ack below the source's expected id leaves miniAcknowledgedId at 0, which is below
			// nextToRemove, so nothing new is released.
			if (nextToRemove > miniAcknowledgedId) {
				if (DEBUG)
					log.debug(
						new StringBuffer().append("\nhas got confirm of sequnce:").append(miniAcknowledgedId).toString());
				return;
			}

			while (!senderWindows.isEmpty()) {

				Message peekMsg = (Message) senderWindows.peek();
				if (null == peekMsg)
					continue;

				long peekMsgId = peekMsg.getLongAttribute("ChannelProcessorMessageSequenceID");
				// senderWindows is in sequence order, so the first unconfirmed id ends the
				// removal.
				if (peekMsgId > miniAcknowledgedId)
					break;

				/******* calculate counts of send*************/
				sendCounts.set(
					sendCounts.longValue() + peekMsg.getIntegerAttribute("ChannelProcessorMessageSendTimeS"));
				// Every 50th removed id, the average sends per message since the last sample is
				// computed; e.g. 60 sends over 50 ids gives 1.2.
				if (peekMsgId % 50 == 0) {
					averageSendTimes = (sendCounts.longValue() - lastSendCounts.longValue())
						/ (double) (peekMsgId - lastPeekMsgId.longValue());
					if (DEBUG)
						log.debug(
							new StringBuffer()
								.append("average send times:")
								.append(averageSendTimes)
								.append(",peekMsgId=")
								.append(peekMsgId)
								.toString());
					lastSendCounts.set(sendCounts.longValue());
					lastPeekMsgId.set(peekMsgId);

					// Resends seen, so the timeout grows: with 4000 ms and average 1.2 it becomes
					// 2 * 4800 = 9600, and any result above 30000 is capped at 30000.
					if (averageSendTimes > 1 && slidingWindowTimeout.longValue() < MAX_TIME_OUT) {

						if (2 * slidingWindowTimeout.longValue() * averageSendTimes > MAX_TIME_OUT) {
							slidingWindowTimeout.set(MAX_TIME_OUT);
						} else {
							slidingWindowTimeout.set(2
								* (long) ((slidingWindowTimeout.longValue()) * averageSendTimes));
						}

					}
					// No resends, so the timeout shrinks by 10% with a floor of 10000: 20000
					// becomes 18000, while 10500 would give 9450 and is set to 10000.
					if (averageSendTimes == 1 && slidingWindowTimeout.longValue() > MIN_TIME_OUT) {
						if (slidingWindowTimeout.longValue() * 90 / 100 < MIN_TIME_OUT)
							slidingWindowTimeout.set(MIN_TIME_OUT);
						else
							slidingWindowTimeout.set(slidingWindowTimeout.longValue() * 90 / 100);
					}
					if (DEBUG)
						log.debug(
							new StringBuffer()
								.append("slidingWindowTimeout=")
								.append(slidingWindowTimeout.longValue())
								.append(",getCachedMessageCount()=")
								.append(getCachedMessageCount())
								.toString());
				}

				/************ end **************************/

				slidingWindowSize.release();

				nextToRemove++;
				senderWindows.poll();

				if (DEBUG)
					log.debug(new StringBuffer().append("\nremove message:").append(peekMsgId).toString());
			}
		}

		/**
		 * Removed destinations are dropped first so they no longer hold down the minimum
		 * acknowledged id. With an empty window, waiting messages are moved in and sent directly;
		 * otherwise timed-out messages are resent. Finally the interval is adapted.
		 */
		private void retransmit() throws Exception {

			ConcurrentLinkedQueue removedDestinationIds = ((ChannelImpl) channel).getRemovedDestinationIds();
			for (ParticipantId removedParticipantId = (ParticipantId) removedDestinationIds.poll();
				removedParticipantId != null;
				removedParticipantId = (ParticipantId) removedDestinationIds.poll()) {
				ackDestinationMap.remove(removedParticipantId);
			}

			if (senderWindows.isEmpty()) {

				while (!waitingList.isEmpty()) {

					boolean available = slidingWindowSize.tryAcquire();
					if (!available && DEBUG)
						log.info("\nsending window is full.");
					// No permit left, so the remaining messages wait for the next run.
					if (!available) {
						break;
					}

					Message message = (Message) waitingList.poll();
					if (null != message) {

						message.addAttribute("ChannelProcessorMessageSendTime", System.currentTimeMillis());
						message.addAttribute("ChannelProcessorMessageSendTimeS", 1);
						senderWindows.add(message);
						if (DEBUG)
							log.info(
								new StringBuffer()
									.append("\nsend message with sequence:")
									.append(message.getAttribute("ChannelProcessorMessageSequenceID"))
									.append(", message Id:")
									.append(message.getMessageId())
									.toString());

						((ChannelImpl) channel).sendFastMessage(message);
					} else {
						// The queue was empty, so the permit just taken is given back.
						slidingWindowSize.release();
					}

				}

			} else {

				// The ConcurrentLinkedQueue iterator is weakly consistent, so messages removed by
				// ackSending during the loop do not cause an exception.
				Iterator it = senderWindows.iterator();
				while (it.hasNext()) {

					Message message = (Message) it.next();
					int sendCount = message.getIntegerAttribute("ChannelProcessorMessageSendTimeS");
					// Example: with a 2000 ms timeout, a message sent at 10000 is resent at 12500,
					// its send time is reset and its count becomes 2.
					if (System.currentTimeMillis()
						- message.getLongAttribute("ChannelProcessorMessageSendTime") >= slidingWindowTimeout
						.longValue()) {
						message.addAttribute("ChannelProcessorMessageSendTime", System.currentTimeMillis());
						message.addAttribute("ChannelProcessorMessageSendTimeS", sendCount + 1);
						if (DEBUG) {
							log.info(
								new StringBuffer()
									.append("\nresend message:")
									.append(message.getLongAttribute("ChannelProcessorMessageSequenceID"))
									.append(", message Id:")
									.append(message.getMessageId())
									.append(",senderWindows.size:")
									.append(senderWindows.size())
									.toString());
							log.info(
								new StringBuffer()
									.append("Time diff: ")
									.append(
										System.currentTimeMillis()
											- message.getLongAttribute("ChannelProcessorMessageSendTime"))
									.toString());
							log.info(
								new StringBuffer()
									.append("slidingWindowTimeout.longValue(): ")
									.append(slidingWindowTimeout.longValue())
									.append(", timestamp= ")
									.append(System.currentTimeMillis())
									.toString());
						}
						((ChannelImpl) channel).sendFastMessage(message);

						if (DEBUG)
							log.info(
								new StringBuffer().append("retransmit:").append(message.getMessageId()).toString());
					}

				}
			}

			/* adjust retransmitInterval*/
			if (retransmitInterval >= 5000) {
				return;
			} else if (senderWindows.size() >= desc.getSlidingWindowSize()) {
				retransmitInterval *= 1.3;
				restart();
			} else if (senderWindows.size() >= desc.getSlidingWindowSize() / 2) {
				retransmitInterval *= 1.2;
				restart();
			} else if (senderWindows.size() >= desc.getSlidingWindowSize() / 4) {
				retransmitInterval *= 1.1;
				restart();
			} else if (senderWindows.size() >= desc.getSlidingWindowSize() / 5) {
				retransmitInterval *= 0.8;
				restart();
			} else if (senderWindows.size() < 2 && retransmitInterval != desc.getRetransmitInterval()) {
				retransmitInterval = desc.getRetransmitInterval();
				restart();
			}

		}

		/**
		 * schedule the retransmit task
		 */
		private void start() {
			// The task catches and logs exceptions so that a failing run does not propagate out of
			// run.
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						retransmit();
					} catch (Exception e) {
						log.error(e);
					}
				}
			};
			if (retransmitInterval < 100)
				retransmitInterval = 100; // the min interval of retransmit
			// retransmitInterval is read only when scheduling, so a changed interval applies only
			// after restart.
			scheduledFuture =
				WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(
					1,
					runnable,
					1000,
					retransmitInterval);
		}

		/**
		 * cancel the retransmit task
		 */
		public void stop() {
			if (null != scheduledFuture)
				scheduledFuture.cancel(true);
		}

		/**
		 * Cancels the current task and schedules a new one, which picks up the current
		 * retransmitInterval.
		 */
		private void restart() {
			stop();
			if (DEBUG)
				log.info(new StringBuffer().append("\nretransmitInterval=").append(retransmitInterval).toString());
			start();
		}

	}

	/**
	 * Receiver side: nextToConfirm is the next id needed for in-order delivery, and cachedId is
	 * the lowest buffered id not yet delivered.
	 */
	class AckReceiverWindow {

		private long nextToConfirm = 0;

		private long cachedId = 0;

		public AckReceiverWindow(long startSeqenceId) {
			nextToConfirm = startSeqenceId;
			cachedId = startSeqenceId;
		}

		/**
		 * Control messages on the channel initiator are acknowledged and passed through at once.
		 * Others are buffered; when a message fills the gap at nextToConfirm, all contiguous
		 * buffered ids are acknowledged together and delivered in order. Example: nextToConfirm 5
		 * with 6 and 7 buffered, receiving 5 acks 7, delivers 5, 6 and 7, and sets cachedId to 8.
		 */
		public void ackReceiving(List messages, List results) throws Exception {

			for (int j = 0; j < messages.size(); j++) {

				Message message = (Message) messages.get(j);
				long sequenceId = message.getLongAttribute("ChannelProcessorMessageSequenceID");

				if (CommunicationUtility.getSubscriberControlMsgFlagStatus(message)
					&& ((ChannelImpl) channel).getChannelInitiatorStatus()) {
					addAckReceiveQueue(
						new AcknowledgePackage(
							sequenceId,
							message.getSource(),
							CommunicationUtility.getSourceRoutingAgent(message),
							message.getStringAttribute("AttrChannelId")));

					results.add(message);
				} else {

					// A first message carries its start id, which resets both counters so delivery
					// begins at that id.
					if (message.attributeExists(participantId_Key)
						&& message.attributeExists(
							seqenceIdStartPrefix + message.getStringAttribute(participantId_Key))) {
						nextToConfirm =
							message.getLongAttribute(
								seqenceIdStartPrefix + message.getStringAttribute(participantId_Key));
						cachedId = nextToConfirm;
					}

					// Still at the initial value, so the first id seen becomes the starting point.
					if (nextToConfirm == 1) {
						nextToConfirm = sequenceId;
						cachedId = nextToConfirm;
					}

					if (DEBUG)
						log.info(
							new StringBuffer()
								.append("\ngot sequence id:")
								.append(sequenceId)
								.append(", nextToConfirm:")
								.append(nextToConfirm)
								.toString());

					// An id already delivered is a duplicate; it is acknowledged again with its
					// own id and not delivered twice.
					if (nextToConfirm > sequenceId) {
						if (DEBUG)
							log.info(new StringBuffer().append("reget sequenceId:").append(sequenceId).toString());
						addAckReceiveQueue(
							new AcknowledgePackage(
								sequenceId,
								message.getSource(),
								CommunicationUtility.getSourceRoutingAgent(message),
								message.getStringAttribute("AttrChannelId")));

					} else {
						// Ids above nextToConfirm are only buffered; no acknowledgement is sent
						// until the gap closes.
						receiverWindows.put(new Long(sequenceId), message);
						if (nextToConfirm == sequenceId) {
							nextToConfirm++;
							while (receiverWindows.get(new Long(nextToConfirm)) != null) {
								if (DEBUG)
									log.info(
										new StringBuffer().append("\nhas got sequence:").append(nextToConfirm).toString());
								nextToConfirm++;
							}

							if (DEBUG)
								log.info(
									new StringBuffer().append("\n nextToRemove:").append(nextToConfirm).toString());

							long confirmedSeqId = nextToConfirm - 1;

							addAckReceiveQueue(
								new AcknowledgePackage(
									confirmedSeqId,
									message.getSource(),
									CommunicationUtility.getSourceRoutingAgent(message),
									message.getStringAttribute("AttrChannelId")));

							long firstKey = cachedId;
							if (DEBUG)
								log.info(
									new StringBuffer()
										.append("\nfirst key:")
										.append(firstKey)
										.append(", confirmedSeqId:")
										.append(confirmedSeqId)
										.toString());
							for (long i = firstKey; i <= confirmedSeqId; i++) {
								Message msg = (Message) receiverWindows.get(new Long(i));
								results.add(msg);

								receiverWindows.remove(new Long(i));

								cachedId = msg.getLongAttribute("ChannelProcessorMessageSequenceID") + 1;
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Data for one outgoing acknowledgement, queued on ackReceiveJob and read by
	 * sendAcknowledgeReceivePackage.
	 */
	class AcknowledgePackage {
		private long confirmedSeqId;
		private ParticipantId pid;
		private RoutingAgentId sourceRoutingAgentId;
		private String channelId;

		public AcknowledgePackage(
			long confirmedSeqId,
			ParticipantId pid,
			RoutingAgentId sourceRoutingAgentId,
			String channelId) {
			this.confirmedSeqId = confirmedSeqId;
			this.sourceRoutingAgentId = sourceRoutingAgentId;
			this.pid = pid;
			this.channelId = channelId;
		}

		public long getConfirmedSeqId() {
			return confirmedSeqId;
		}

		public void setConfirmedSeqId(long confirmedSeqId) {
			this.confirmedSeqId = confirmedSeqId;
		}

		public ParticipantId getPid() {
			return pid;
		}

		public void setPid(ParticipantId pid) {
			this.pid = pid;
		}

		public RoutingAgentId getSourceRoutingAgentId() {
			return sourceRoutingAgentId;
		}

		public void setSourceRoutingAgentId(RoutingAgentId sourceRoutingAgentId) {
			this.sourceRoutingAgentId = sourceRoutingAgentId;
		}

		public String getChannelId() {
			return channelId;
		}

		public void setChannelId(String channelId) {
			this.channelId = channelId;
		}

	}

	/**
	 * set the value of <code>messageBacklogThresholdSize</code>
	 */
	public void setMessageBacklogThresholdSize(long messageBacklogThresholdSize) {
		this.messageBacklogThresholdSize = messageBacklogThresholdSize;
	}

	/**
	 * add MessageBacklogListener <code>messageBacklogListener</code>
	 */
	public void addMessageBacklogListener(MessageBacklogListener messageBacklogListener) {
		messageBacklogListeners.add(messageBacklogListener);
	}

	/**
	 * remove MessageBacklogListener <code>messageBacklogListener</code>
	 */
	public void removeMessageBacklogListener(MessageBacklogListener messageBacklogListener) {
		messageBacklogListeners.remove(messageBacklogListener);
	}

	private void initMonitorMessageBacklog() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					monitorMessageBacklog();
				} catch (Exception e) {
					log.error(e);
				}
			}
		};

		// Runs monitorMessageBacklog repeatedly through the work distributor until stop cancels
		// it.
		monitorWorker =
			WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(
				1,
				runnable,
				10000,
				5000);
	}

	/**
	 * With one destination, it is slow when the held message count exceeds the threshold. With
	 * several, each destination's backlog is maxConfirmedId minus its expected ack id; e.g. 120
	 * minus 90 gives 30, which is slow against a threshold of 20. Destinations missing from
	 * ackDestinationMap are skipped.
	 */
	private void monitorMessageBacklog() {
		if (DEBUG) {
			log.info(new StringBuffer().append("ackDestinationMap.size=").append(ackDestinationMap.size()).toString());
		}

		// monitor MessageBacklog
		if (DEBUG)
			log.info(new StringBuffer().append("senderWindows.size=").append(senderWindows.size()).toString());

		if (messageBacklogThresholdSize < 1) {
			return;
		}

		List slowParticipants = new ArrayList();

		List destinationList = channel.getDestinations();
		if (destinationList.size() == 1) {
			if (getCachedMessageCount() > messageBacklogThresholdSize) {
				slowParticipants.add(destinationList.get(0));
			}
		} else if (destinationList.size() > 1) {
			// monitor the maxConfirmedId

			long maxConfirmedId = ackSenderWindow.maxConfirmedId;
			ParticipantId[] destinations = new ParticipantId[destinationList.size()];
			destinationList.toArray(destinations);
			for (int i = 0; i < destinations.length; i++) {
				ParticipantId participantId = destinations[i];
				AtomicLong participantAckId = (AtomicLong) ackDestinationMap.get(participantId);

				if (participantAckId != null) {
					long bocklogCount = maxConfirmedId - participantAckId.longValue();
					if (bocklogCount > messageBacklogThresholdSize) {
						if (DEBUG) {
							log.info(
								new StringBuffer()
									.append(participantId.getName())
									.append("'s accumulated message count:")
									.append(bocklogCount)
									.toString());
						}

						slowParticipants.add(participantId);
					}
				}
			}
		}

		// Only the first slow participant receives a backlog count, and it is the total held
		// message count, not that participant's own difference.
		if (slowParticipants.size() > 0) {
			((ParticipantId) slowParticipants.get(0)).setBocklogCount(getCachedMessageCount());
		}

		//notify MessageBacklogListener
		notifyMessageBacklogListener(slowParticipants);
		// Listeners are called on every run past the threshold check, even when the list is empty.
		if (DEBUG)
			log.info(
				new StringBuffer()
					.append("*****Current slidingWindowTimeout=")
					.append(slidingWindowTimeout.longValue())
					.append(",getCachedMessageCount()=")
					.append(getCachedMessageCount())
					.toString());
	}

	/**
	 * Each listener receives the same list instance.
	 */
	private void notifyMessageBacklogListener(List slowParticipants) {
		for (Iterator it = messageBacklogListeners.iterator(); it.hasNext();) {
			((MessageBacklogListener) it.next()).receiveMessage(slowParticipants);
		}
	}
}
