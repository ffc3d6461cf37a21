package com.priritia.communication.routing.pipe;

import com.priritia.communication.Message;
import com.priritia.communication.MessageImpl;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalNetInfo;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.PackedClass;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base of the UDP pipes (BlockingUdpPipeImpl, UdpTraversalPipe). Each message travels packed in
 * one datagram. A read loop calls readData until it answers false; the subclass hands each
 * datagram to offerData. While the pipe has no listener (during discovery) received messages wait
 * for getNextMessage or sendMessageAndWaitResponse; once a listener is added they go to it.
 */
public abstract class UdpPipeImpl extends PipeImpl {

	private static final long serialVersionUID = 1L;

	private static transient Logger log = LoggerFactory.getLogger(UdpPipeImpl.class);

	/** Receive buffer length: the largest datagram a pipe takes in. */
	protected static final int datalength = ResourceUtilities.getResourceInt("udpTraversal",
			"MaximumDataLength", 65507);

	/** How long getNextMessage waits for a datagram, in ms. */
	protected static final int READ_TIMEOUT = ResourceUtilities.getResourceInt("udpTraversal",
			"ReadTimeout", 300);

	protected transient UdpTraversalNetInfo networkBindingInfo;

	/** The address datagrams are sent to. */
	protected InetSocketAddress destSocketAddress;

	private final transient LinkedBlockingQueue unclaimedMessages = new LinkedBlockingQueue();

	public UdpPipeImpl(UdpTraversalNetInfo networkBindingInfo) {
		super();
		this.networkBindingInfo = networkBindingInfo;
		if (networkBindingInfo.getRemoteAddress() != null && networkBindingInfo.getRemotePort() > 0) {
			this.destSocketAddress = new InetSocketAddress(networkBindingInfo.getRemoteAddress(),
					networkBindingInfo.getRemotePort());
		}
	}

	public int getPipeType() {
		return Pipe.TYPE_UDP_TRAVERSAL;
	}

	/**
	 * Starts the read loop; the subclass calls it once its socket is made.
	 */
	protected void init() {
		Runnable work = new Runnable() {
			public void run() {
				try {
					while (!isClosed.get() && readData()) {
						// readData returns after at most its read timeout
					}
				} catch (Exception e) {
					log.error(getDescription(), e);
				}
				if (!isClosed.get()) {
					try {
						close();
					} catch (Exception e) {
						log.warn(getDescription(), e);
					}
				}
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWork(2, work);
	}

	/**
	 * Reads what is waiting on the socket (waiting a short time at most) and hands it to
	 * offerData. Returns false when reading has to stop.
	 */
	public abstract boolean readData();

	/** Sends one datagram to destSocketAddress. */
	public abstract void doSendData(byte[] buffer);

	public abstract InetSocketAddress getSocketAddress();

	public abstract InetSocketAddress getRemoteSocketAddress();

	/** The address the last datagram came from. */
	public abstract InetSocketAddress getSourceAddress();

	public abstract boolean connect(InetSocketAddress destinationAddress);

	public abstract boolean connect();

	public abstract boolean disconnect();

	protected void doSendMessage(Message message) {
		byte[] buffer = new PackedClass((MessageImpl) message).getByteArray();
		updateSendStartTime();
		doSendData(buffer);
		updateSendStat(buffer.length);
	}

	/** One received datagram. */
	protected void offerData(byte[] buffer) {
		try {
			MessageImpl message = (MessageImpl) new PackedClass(buffer).unpack();
			if (listenerList.isEmpty()) {
				unclaimedMessages.offer(message);
			} else {
				super.readData(message);
			}
		} catch (Exception e) {
			log.warn(getDescription() + ": a datagram that is no message is dropped", e);
		}
	}

	/** Datagrams received together. */
	protected void offerData(List buffers) {
		for (Iterator it = buffers.iterator(); it.hasNext();) {
			offerData((byte[]) it.next());
		}
	}

	/**
	 * The next received message that no listener took, waiting READ_TIMEOUT ms at most; null
	 * when none came.
	 */
	public Message getNextMessage() {
		return pollMessage(READ_TIMEOUT);
	}

	private Message pollMessage(long timeout) {
		try {
			return (Message) unclaimedMessages.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Sends the message and waits up to timeout ms for an answer: with matchRequest only one with
	 * the same message id (others are dropped), else the next message. Null when none came.
	 */
	public Message sendMessageAndWaitResponse(Message message, int timeout, boolean matchRequest) {
		long deadline = System.currentTimeMillis() + timeout;
		sendMessage(message);
		long left = timeout;
		while (left > 0) {
			Message response = pollMessage(left);
			if (response == null) {
				return null;
			}
			if (!matchRequest || (message.getMessageId() != null
					&& message.getMessageId().equals(response.getMessageId()))) {
				return response;
			}
			left = deadline - System.currentTimeMillis();
		}
		return null;
	}

	/**
	 * Starts the traffic counts afresh and drops messages that no one took.
	 */
	public void resetCounters() {
		unclaimedMessages.clear();
		synchronized (sendLock) {
			sentBytes = 0;
		}
		receivedBytes = 0;
		sentMessageCount.set(0);
		receivedMessageCount.set(0);
		receiveOperationTime = receiveStartTime = sendOperationTime = sendStartTime = 0;
		receiveLastTime = sendLastTime = System.currentTimeMillis();
	}
}
