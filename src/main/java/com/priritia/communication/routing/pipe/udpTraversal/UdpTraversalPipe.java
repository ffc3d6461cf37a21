/*
 * Carries datagrams over a non-blocking DatagramChannel watched by a Selector. Both constructors
 * open the channel in non-blocking mode. createPipe then registers it for reads, binds it to the
 * address and port from the network binding info and optionally connects it to destSocketAddress,
 * and init() is called afterwards. readData waits up to 300 ms for readability, drains every
 * pending datagram into exact-size arrays and offers them to offerData as one list. doSendData
 * sends under sendLock, the connect methods and createPipe synchronize on the instance, and
 * close() runs once, releasing the key, channel and selector before notifying the listener.
 */
package com.priritia.communication.routing.pipe.udpTraversal;

import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalNetInfo;
import com.priritia.communication.routing.pipe.UdpPipeImpl;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Future;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UdpTraversalPipe extends UdpPipeImpl {
	private static final long serialVersionUID = 1L;
	private static Logger log = LoggerFactory.getLog(UdpTraversalPipe.class);
	private Selector channelSelector;
	private InetSocketAddress sourceAddress = null;
	private SelectionKey selectionKey;
	private DatagramChannel channel;
	private Object sendLock = new Object();
	protected Future handler;
	private long bytesRcvSinceLast = 0, bytesSentSinceLast = 0;
	private long lastLoggedSent = 0, lastLoggedRcv = 0;

	public UdpTraversalPipe(UdpTraversalNetInfo networkBindingInfo) {
		super(networkBindingInfo);
		DatagramChannel datagramChannel = null;
		try {
			datagramChannel = DatagramChannel.open();
			datagramChannel.configureBlocking(false);

		} catch (IOException ex) {
			log.error(ex);
		}
		// Non-blocking mode must be set before createPipe, because register() rejects a channel
		// that is in blocking mode.
		createPipe(datagramChannel, false);

		init();
	}

	public UdpTraversalPipe(UdpTraversalNetInfo networkBindingInfo,
			boolean connect) {
		super(networkBindingInfo);
		DatagramChannel datagramChannel = null;
		try {
			datagramChannel = DatagramChannel.open();
			datagramChannel.configureBlocking(false);

		} catch (IOException ex) {
			log.error(ex);
		}
		createPipe(datagramChannel, connect);

		init();
	}

	@Override
	public void doSendData(byte[] buffer) {
		try {
			synchronized (sendLock) {

				channel.send(ByteBuffer.wrap(buffer), destSocketAddress);

				bytesSentSinceLast += buffer.length;

				// The first send only records a start time. After that, once 5 s have passed, the
				// accumulated bytes divided by whole elapsed seconds are logged and the counter
				// resets.
				if (lastLoggedSent > 0
						&& System.currentTimeMillis() - lastLoggedSent >= 5 * 1000) {
					int elapsedSecs = (int) (System.currentTimeMillis() - lastLoggedSent) / 1000;
					log.info(">>>>>>> UDP PIPE - Send Rate: "
							+ (int) bytesSentSinceLast / elapsedSecs
							+ " bytes/sec");
					bytesSentSinceLast = 0;
					lastLoggedSent = System.currentTimeMillis();
				} else if (lastLoggedSent == 0) {
					lastLoggedSent = System.currentTimeMillis();
				}

			}
		} catch (IOException exception) {
			log.error("IOException", exception);
			exception.printStackTrace();
			close();
		} catch (Exception exception) {
			log.error("Exception", exception);
			exception.printStackTrace();
			close();
		}
	}

	/**
	 * Returns true after a timeout or a processed selection, and false on any exception, which it
	 * logs without closing the pipe.
	 */
	public boolean readData() {

		try {
			// Wait for 300ms for the socket to indicate readability

			int numOfKeysReady = channelSelector.select(300);
			// Zero ready keys means the 300 ms wait ran out or the selector was woken, so the call
			// ends as an empty read.
			if (numOfKeysReady <= 0) {
				return true;
			}

			// Get set of ready sockets
			Set readyKeys = channelSelector.selectedKeys();
			Iterator iterator = readyKeys.iterator();

			// Walk through the ready set
			while (iterator.hasNext()) {
				SelectionKey sk = (SelectionKey) iterator.next();

				// Remove key from set so we don't process it twice
				iterator.remove();
				DatagramChannel readyChannel = (DatagramChannel) sk.channel();
				// receiveStartTime is set on the first readable selection and kept afterwards.
				if (receiveStartTime == 0)
					receiveStartTime = System.currentTimeMillis();
				// Read data from the channel
				List buffers = new ArrayList();

				int totalBytes = 0;

				// On a non-blocking channel, receive() returns null once no datagram is queued,
				// which ends the loop. Any datagram longer than datalength has its excess
				// discarded. Example: queued datagrams of 100 and 40 bytes yield arrays of those
				// sizes and totalBytes 140.
				do {
					byte[] buf = new byte[datalength];
					ByteBuffer byteBuffer = ByteBuffer.wrap(buf);
					InetSocketAddress channelSourceAddress = null;
					channelSourceAddress = (InetSocketAddress) readyChannel
							.receive(byteBuffer);

					if (channelSourceAddress != null) {
						sourceAddress = channelSourceAddress;
						// Only the received bytes are queued, and totalBytes grows by the
						// received length of each datagram.
						int received = byteBuffer.position();
						byte[] data = new byte[received];
						System.arraycopy(buf, 0, data, 0, received);
						buffers.add(data);
						totalBytes += received;
					} else
						break;

				} while (true);

				// An empty drain offers nothing. The receive counter and its timestamp are reset
				// once at least a second has passed since the last mark, without logging.
				if (totalBytes > 0) {
					bytesRcvSinceLast += totalBytes;

					if (lastLoggedRcv > 0
							&& System.currentTimeMillis() - lastLoggedRcv >= 1 * 1000) {

						int elapsedSecs = (int) (System.currentTimeMillis() - lastLoggedRcv) / 1000;
						bytesRcvSinceLast = 0;
						lastLoggedRcv = System.currentTimeMillis();
					} else if (lastLoggedRcv == 0) {
						lastLoggedRcv = System.currentTimeMillis();
					}

					// All datagrams from one drain are offered together as a list, then counted as
					// a single receive statistic.
					super.offerData(buffers);
					super.updateReceiveStat(totalBytes);
				}

			}
			return true;
		} catch (IOException e) {
			log.error("IOException while reading Datagram Channel", e);
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			log.error("Exception while reading Datagram Channel", e);
			e.printStackTrace();
			return false;
		}

	}

	public void close() {
		// Only the first call passes the compareAndSet. The finally block clears handler and
		// notifies the listener even when disconnecting or closing throws.
		if (isClosed.compareAndSet(false, true)) {
			selectionKey.cancel();
			try {
				disconnect();

				channel.close();

				channelSelector.close();

				log.info("!!! CLOSING CHANNEL  !!!");

				Thread.dumpStack();

			} catch (IOException e) {
				log.error("Exception while closing channel", e);
				e.printStackTrace();
			} finally {
				handler = null;

				super.notifyPipeClosedToListener();
			}
		}
	}

	@Override
	public InetSocketAddress getSocketAddress() {
		if (channel.socket() != null) {
			return (InetSocketAddress) channel.socket().getLocalSocketAddress();
		}
		return null;
	}

	@Override
	public InetSocketAddress getRemoteSocketAddress() {
		if (channel.socket() != null) {
			return (InetSocketAddress) channel.socket()
					.getRemoteSocketAddress();
		}
		return null;
	}
	
	@Override
	public InetSocketAddress getSourceAddress() {
		return sourceAddress;
	}

	
	/**
	 * Does nothing when the address equals the current destination. Otherwise it disconnects,
	 * stores the new address and connects, so destSocketAddress is updated even when connect
	 * fails.
	 */
	public synchronized boolean connect(InetSocketAddress destinationAddress) {
		if (!destinationAddress.equals(destSocketAddress)) {
			if (this.channel.isConnected()) {
				try {
					this.channel.disconnect();
				} catch (IOException ex) {
					log.error("Failed to disconnect channel", ex);
					ex.printStackTrace();
					return false;
				}
			}
			try {
				destSocketAddress = destinationAddress;
				this.channel.connect(destSocketAddress);
			} catch (IOException ex) {
				log.error("Failed to connect channel", ex);
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns false without a destination, and does nothing when already connected.
	 */
	public synchronized boolean connect() {
		if (destSocketAddress == null)
			return false;

		if (!this.channel.isConnected()) {
			try {
				this.channel.connect(destSocketAddress);
			} catch (IOException ex) {
				log.error("Failed to connect channel", ex);
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public synchronized boolean disconnect() {
		if (this.channel.isConnected()) {
			try {
				this.channel.disconnect();
			} catch (IOException ex) {
				log.error("Failed to disconnect channel", ex);
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * The channel is registered before it is bound. A bind or other I/O failure is logged and the
	 * socket closed without rethrowing, so the constructor still calls init().
	 */
	private synchronized void createPipe(DatagramChannel channel,
			boolean connect) {
		this.channel = channel;
		int localPort = networkBindingInfo.getPort();

		try {
			channelSelector = SelectorProvider.provider().openSelector();

			// Register interest in readability of the channel
			selectionKey = channel.register(channelSelector, SelectionKey.OP_READ);

			InetSocketAddress localSocketAddress = new InetSocketAddress(
					networkBindingInfo.getAddress(), localPort);
			channel.socket().setReuseAddress(true);
			channel.socket().bind(localSocketAddress);

			if (connect)
				this.channel.connect(destSocketAddress);

		} catch (BindException ex) {
			log
					.error("Unable to bind DatagramSocket to local port: "
							+ localPort);
			ex.printStackTrace();
			if (channel.socket() != null)
				channel.socket().close();
		} catch (ClosedChannelException e) {
			log.error("Channel closed exception", e);
			e.printStackTrace();
			if (channel.socket() != null)
				channel.socket().close();
		} catch (IOException e) {
			log.error("IO exception while creating pipe", e);
			e.printStackTrace();
			if (channel.socket() != null)
				channel.socket().close();
		}
	}

}
