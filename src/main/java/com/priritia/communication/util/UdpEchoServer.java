/*
 * Runs a UDP echo server that binds one socket per local address on a shared port and sends every
 * datagram back to its sender. The constructor builds a SocketHandler for each address, keeps it
 * in handlers and hands it to the work distributor. There each handler loops receiving and
 * replying until isRunning turns false or its socket fails. close flips the shared flag once and
 * closes every handler's socket, which makes any blocked receive throw and end its loop.
 */
package com.priritia.communication.util;

import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UdpEchoServer {
	private static transient Logger log = LoggerFactory
			.getLogger(UdpEchoServer.class);
	
	public static final int DEFAULT_ECHO_PORT = 2323;
	/**
	 * Longer incoming datagrams are cut to this many bytes, so only the first 256 are echoed.
	 */
	public static final int BUFFER_SIZE = 256;

	private final String hostIp;
	private final AtomicBoolean isRunning = new AtomicBoolean(true);
	private final Set handlers = new HashSet();

	/**
	 * Constructor.
	 */
	public UdpEchoServer() {
		this(DEFAULT_ECHO_PORT);
	}

	/**
	 * Constructor.
	 * 
	 * @param port
	 *            , listener port.
	 */
	public UdpEchoServer(int port) {
		hostIp = CommunicationUtility.getLocalIP();

		// create a SocketHandler for each local address
		List list = CommunicationUtility.getLocalInetAddresses();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			InetAddress inetAddress = (InetAddress) iterator.next();
			SocketHandler handler;
			// An address that cannot be bound is logged and skipped, so the server still runs on
			// the others.
			try {
				handler = new SocketHandler(port, inetAddress);
				log.info("server is running at " + handler.getAddress());
				handlers.add(handler);
				WorkDistributor.getWorkDistributorSingleton().doWork(
						2, handler);
			} catch (SocketException e) {
				log.error("",e);
			}
		}
		
	}

	public void close() {
		// compareAndSet lets only the first call close the handlers; later calls do nothing.
		if (isRunning.compareAndSet(true, false)) {
			for (Iterator iterator = handlers.iterator(); iterator.hasNext();) {
				SocketHandler handler = (SocketHandler) iterator.next();
				handler.close();
			}
		}

	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		int port = DEFAULT_ECHO_PORT;
		if (args.length > 0) {
			try {
				// A port that does not parse is logged and the default 2323 is kept.
				port = Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				log.info("Invalid arguements:" + args[0]);
			}
		}

		log.info("UdpEchoServer starting ...");
		new UdpEchoServer(port);

	}

	/**
	 * Each handler owns one socket bound to one local address, and its echo count is kept per
	 * handler.
	 */
	private class SocketHandler implements Runnable {

		private DatagramSocket datagramSocket;

		/**
		 * Constructor
		 * @param port
		 * @param inetAddress
		 * @throws SocketException
		 */
		public SocketHandler(int port, InetAddress inetAddress)
				throws SocketException {
			this.datagramSocket = new DatagramSocket(port, inetAddress);
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {

			int count = 0;
			while (isRunning.get()) {
				byte[] buffer = new byte[BUFFER_SIZE];
				DatagramPacket packet = new DatagramPacket(buffer, BUFFER_SIZE);

				try {
					datagramSocket.receive(packet);
					// Replies with the received length, so the reply carries the received bytes.
					DatagramPacket returnPacket = new DatagramPacket(packet
							.getData(), packet.getLength(), packet
							.getSocketAddress());
					datagramSocket.send(returnPacket);
					// Counts only datagrams that were received and sent back without error.
					count++;
					log.info(getAddress() + " echo count: " + count);
				} catch (Exception e) {
					log.error("",e);
					break;
				}
			}
			// Closes the socket on any loop exit; the null check in close lets this run again
			// after the server already closed it.
			close();

		}

		/**
		 * Synchronized with the null check so the server's close and the handler's own exit close
		 * the socket only once.
		 */
		public synchronized void close() {
			if (datagramSocket != null) {
				datagramSocket.close();
				datagramSocket = null;
			}

		}

		public String getAddress() {
			return datagramSocket.getLocalAddress().getHostAddress() + ":"
					+ datagramSocket.getLocalPort();
		}

	}

}
