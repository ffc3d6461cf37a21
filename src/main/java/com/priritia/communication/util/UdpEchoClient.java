/*
 * Sends numbered UDP datagrams to an echo server and logs the round-trip time of each, in the
 * manner of ping. startWork connects the socket, hands a receiver loop to the work distributor,
 * then sends one counter value at a time and waits up to five seconds for the matching echo. The
 * two threads share sendCounter as both the sequence number and the monitor: the receiver records
 * receiveTime and notifies when a reply arrives, and the sender reads it after waking. The
 * receiver ends the process with System.exit once the reply to the last count arrives or the
 * socket fails.
 */
package com.priritia.communication.util;

import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UdpEchoClient {
	private static transient Logger log = LoggerFactory
			.getLogger(UdpEchoClient.class);
	
	private static final long DELAY = 5000; /* 5 seconds */
	private final DatagramSocket datagramSocket;
	private final InetSocketAddress socketAddress;
	private final int loops;
	/**
	 * Incremented only by the sending loop; the receiver compares each echoed number against it.
	 */
	private final AtomicLong sendCounter = new AtomicLong();
	/**
	 * Stamped in send; receiveTime is reset there and stays 0 until an echo matching the current
	 * count arrives.
	 */
	private long sendTime;
	private long receiveTime;
	private final AtomicBoolean isRunning = new AtomicBoolean(true);

	/**
	 * Constructor.
	 * 
	 * @param loops
	 *            , how many times to send message.
	 * @param serverIp
	 *            , server host address.
	 */
	public UdpEchoClient(int loops, String serverIp) throws SocketException {
		this(loops, serverIp, UdpEchoServer.DEFAULT_ECHO_PORT);
	}

	/**
	 * Constructor.
	 * 
	 * @param loops
	 *            , how many times to send message.
	 * @param serverIp
	 *            , server host address.
	 * @param serverPort
	 *            , server port.
	 */
	public UdpEchoClient(int loops, String serverIp, int serverPort)
			throws SocketException {

		this.loops = loops;
		this.socketAddress = new InetSocketAddress(serverIp, serverPort);
		// Port 0 binds an ephemeral local port chosen by the system.
		this.datagramSocket = new DatagramSocket(0);

	}

	public void startWork() throws SocketException {
		log.info("connect to "
				+ socketAddress.getAddress().getHostAddress() + ":"
				+ socketAddress.getPort());
		datagramSocket.connect(socketAddress);

		Runnable work = new Runnable() {
			public void run() {
				doReceive();
			}

		};
		WorkDistributor workDistributor = WorkDistributor
				.getWorkDistributorSingleton();
		workDistributor.doWork(2, work);

		// A loops value of 0 or less sends without limit; with loops = 3 the counts 1, 2 and 3 are
		// sent, then the check 3 > 3 fails.
		while (isRunning.get() && (loops <= 0 || loops > sendCounter.get())) {

			try {
				synchronized (sendCounter) {
					// Sending inside the monitor means a reply cannot call notify before the
					// sender is waiting, so a fast echo is not missed.
					send(sendCounter.incrementAndGet());
					sendCounter.wait(DELAY); // wait echo.
				}

				// calc the receive time.
				if (receiveTime == 0) {
					log.info("Request timed out.");
				} else {
					long time = receiveTime - sendTime;
					// A reply within the same clock millisecond gives 0, reported as under one
					// millisecond.
					if (time > 0) {
						log.info("Reply from "
								+ socketAddress.getAddress().getHostAddress()
								+ ": time=" + time + "ms");
					} else {
						log.info("Reply from "
								+ socketAddress.getAddress().getHostAddress()
								+ ": time =< 1 ms");
					}
				}
			} catch (Exception e) {
				log.error("",e);
				break;
			}
		} // end while().

	}

	/**
	 * send data.
	 * 
	 * @param count
	 * @throws IOException
	 */
	public void send(long count) throws IOException {

		try {
			// Cleared before sending so a late echo from an earlier count cannot count as a reply
			// to this one.
			receiveTime = 0;
			sendTime = System.currentTimeMillis();
			String line = String.valueOf(count);
			byte[] buffer = line.getBytes();
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length,
					socketAddress);
			datagramSocket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	public void close() {

	}

	private void doReceive() {

		log.info("wait for receivering data:");
		while (isRunning.get()) {
			long count = 0;
			try {
				byte[] buffer = new byte[UdpEchoServer.BUFFER_SIZE];
				DatagramPacket packet = new DatagramPacket(buffer,
						UdpEchoServer.BUFFER_SIZE);
				datagramSocket.receive(packet);
				String line = new String(packet.getData(), 0, packet
						.getLength());
				count = Long.parseLong(line.trim());
				synchronized (sendCounter) {
					// An echo for an older count still wakes the sender but leaves receiveTime at
					// 0.
					if (count == sendCounter.get()) {
						receiveTime = System.currentTimeMillis();
					}
					sendCounter.notify();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				break;
			} catch (IOException e) {
				log.error("",e);
				break;
			}

			// Stops after the reply to the last count; with loops of 0 or less no echoed count
			// matches, so only an error ends the loop.
			if (count == loops) {
				break;
			}
		} // end while();

		// Ends the whole JVM, including the sending thread.
		System.exit(0);

	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Needs count, server address and port; fewer arguments only log the usage line.
		if (args.length < 3) {
			log.info("UdpEchoClient count serverIp serverPort");
			return;
		}

		try {

			UdpEchoClient udpEchoClient = new UdpEchoClient(Integer
					.parseInt(args[0]), args[1], Integer.parseInt(args[2]));

			udpEchoClient.startWork();

		} catch (NumberFormatException e) {
			log.info("Invalid arguement:" + args[0] + ", " + args[1] + ", "
					+ args[2]);
		} catch (SocketException e) {
			e.printStackTrace();
		}

	}

}
