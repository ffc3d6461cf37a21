/*
 * Carries datagrams over a blocking DatagramSocket bound to the address and port from the network
 * binding info. The constructor sets a 300 ms receive timeout, connects to destSocketAddress if
 * asked, then calls init(). doSendData sends whole buffers under sendLock and logs a send rate.
 * readData performs one receive per call and hands an exact-size copy to offerData. close() runs
 * once through the isClosed flag; after it, sends are skipped and readData returns false.
 */
package com.priritia.communication.routing.pipe.udpTraversal;

import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalNetInfo;
import com.priritia.communication.routing.pipe.UdpPipeImpl;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class BlockingUdpPipeImpl extends UdpPipeImpl {

	private static final long serialVersionUID = 1L;
	private static transient Logger log = LoggerFactory.getLogger(BlockingUdpPipeImpl.class);
	private DatagramSocket datagramSocket = null;
	private final Object sendLock = new Object();
	/**
	 * Byte counters since the last rate mark; a timestamp of 0 means no mark has been taken yet.
	 */
	private long bytesRcvSinceLast = 0, bytesSentSinceLast = 0;
	private long lastLoggedSent = 0, lastLoggedRcv = 0;
	private InetSocketAddress sourceAddress = null;

	public BlockingUdpPipeImpl(UdpTraversalNetInfo networkBindingInfo,
			boolean connect) {
		super(networkBindingInfo);
		int localPort = networkBindingInfo.getPort();

		try {
			InetSocketAddress localSocketAddress = new InetSocketAddress(
					networkBindingInfo.getAddress(), localPort);
			datagramSocket = new DatagramSocket(localSocketAddress);
			// receive() in readData blocks at most 300 ms before throwing SocketTimeoutException,
			// which readData treats as an empty read.
			datagramSocket.setSoTimeout(300);
			datagramSocket.setReuseAddress(true);

			// connect to destination address immediately if specified
			if (connect)
				connect();

		} catch (BindException ex) {
			log.warn("Unable to bind DatagramSocket to local port: "
					+ localPort + " trying next available port");
			if (datagramSocket != null)
				datagramSocket.close();

		} catch (SocketException e) {
			log.error("Error in creating DatagramSocket for IP address : "
					+ destSocketAddress.getHostName() + " port :" + localPort);
			e.printStackTrace();
			if (datagramSocket != null)
				datagramSocket.close();
		}

		init();
	}

	@Override
	public void doSendData(byte[] buffer) {
		try {
			DatagramPacket datagramPacket = new DatagramPacket(buffer,
					buffer.length, destSocketAddress);

			// The lock serializes sends and the rate counters, and the isClosed check skips the
			// send once close() has set the flag.
			synchronized (sendLock) {
				if (!isClosed.get() && datagramSocket != null) {
					// sends UDP data to the destination address
					datagramSocket.send(datagramPacket);

					bytesSentSinceLast += buffer.length;

					// The first send only records a start time, and later sends log once 5 s have
					// passed. Example: 60000 bytes over 6 s gives elapsedSecs 6 and a logged rate
					// of 10000 bytes/sec, then the counter resets.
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
			}
		} catch (IOException exception) {
			log.error("IOException", exception);
			close();
		} catch (Exception exception) {
			log.error("Exception", exception);
			close();
		}
	}

	@Override
	public void close() {
		// Only the first caller passes compareAndSet, so later calls neither close nor notify
		// again.
		if (isClosed.compareAndSet(false, true)) {
			if (datagramSocket != null)
				datagramSocket.close();
			super.notifyPipeClosedToListener();
			log.info("!!! CLOSING SOCKET  !!!");
		}
	}

	/**
	 * Returns true for a delivered datagram, a timeout, an unreachable port or an interrupted
	 * system call. Returns false when the pipe is closed or another socket or I/O error occurs.
	 * Datagrams longer than datalength are truncated by the socket.
	 */
	public boolean readData() {

		if (!isClosed.get() && datagramSocket != null) {
			byte[] buf = new byte[datalength];
			DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);

			try {
				datagramSocket.receive(datagramPacket);
				byte[] tempBuf = datagramPacket.getData();
				int readSize = datagramPacket.getLength();
				if (readSize <= 0) {
					log.warn("Receive buffer size[" + readSize + "] < 1");
					return true;
				}
				sourceAddress = (InetSocketAddress) datagramPacket
						.getSocketAddress();
				// Only the received length is copied out of the datalength-sized buffer before it
				// is counted and offered.
				byte[] readBuf = new byte[readSize];
				System.arraycopy(tempBuf, 0, readBuf, 0, readSize);

				super.updateReceiveStat(readBuf.length);

				super.offerData(readBuf);

			} catch (SocketTimeoutException timeoutExp) {
				return true;
			} catch (PortUnreachableException portExp) {
				return true;
			} catch (SocketException socketExp) {

				if ("Interrupted system call".equals(socketExp.getMessage()))
					return true;
				return false;
			} catch (java.io.IOException e) {
				e.printStackTrace();
				return false;
			}

		} else {
			return false;
		}

		return true;
	}

	public InetSocketAddress getSocketAddress() {
		if (datagramSocket != null) {
			return (InetSocketAddress) datagramSocket.getLocalSocketAddress();
		}
		return null;
	}

	@Override
	public InetSocketAddress getRemoteSocketAddress() {
		if (datagramSocket != null) {
			return (InetSocketAddress) datagramSocket.getRemoteSocketAddress();
		}
		return null;
	}
	

	@Override
	public InetSocketAddress getSourceAddress() {
		return sourceAddress;
	}

	/**
	 * Reconnects only when the target differs from destSocketAddress. The field is set before
	 * connecting, so it keeps the new address even when connect fails.
	 */
	public boolean connect(InetSocketAddress destinationAddress) {
		if (!destinationAddress.equals(destSocketAddress)) {
			if (datagramSocket.isConnected()) {
				datagramSocket.disconnect();
			}
			try {
				destSocketAddress = destinationAddress;
				datagramSocket.connect(destSocketAddress);
			} catch (IOException ex) {
				log.error("Failed to connect channel", ex);
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public boolean connect() {
		if (destSocketAddress == null)
			return false;

		if (!datagramSocket.isConnected()) {
			try {
				datagramSocket.connect(destSocketAddress);
			} catch (IOException ex) {
				log.error("Failed to connect channel", ex);
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public boolean disconnect() {

		if (datagramSocket.isConnected()) {
			datagramSocket.disconnect();
		}
		return true;
	}

}
