/*
 * Checks UDP port availability by binding a DatagramSocket to the port and closing it at once; a
 * successful bind means available, and the caller still has to bind the port itself afterward.
 * Sequential and random searches both use this check within the range 1 to 49151, and out-of-range
 * ports raise IllegalArgumentException.
 */
package com.priritia.communication.util;

import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.NoSuchElementException;

import org.apache.commons.lang.math.RandomUtils;

public class AvailableUdpPortFinder {

	private static transient Log log = LogFactory.getLog(AvailableUdpPortFinder.class);

	public static final int MIN_PORT_NUMBER = 1;

	public static final int MAX_PORT_NUMBER = 49151;

	private AvailableUdpPortFinder() {
	}

	public static int getNextAvailable() {
		return getNextAvailable(MIN_PORT_NUMBER);
	}

	public static int getRandomAvailable() {
		int port;
		do {
			// nextInt(49150) yields 0 to 49149, so ports 1 to 49150 are drawn; the loop retries
			// with no limit until one binds.
			port = RandomUtils.nextInt(MAX_PORT_NUMBER - 1) + MIN_PORT_NUMBER;
		} while (!available(port));
		return port;
	}

	public static int getNextAvailable(int fromPort) {
		if (fromPort < MIN_PORT_NUMBER || fromPort > MAX_PORT_NUMBER) {
			throw new IllegalArgumentException("Invalid start port: " + fromPort);
		}

		// Scans upward one port at a time; starting from 49151, only that one port is tried before
		// the exception below.
		for (int i = fromPort; i <= MAX_PORT_NUMBER; i++) {
			if (available(i)) {
				return i;
			}
		}

		throw new NoSuchElementException("Could not find an available port above " + fromPort);
	}

	/**
	 * Static synchronized, so both available overloads share the class lock and checks in this JVM
	 * never overlap.
	 */
	public static synchronized boolean available(int port) {
		if (port < MIN_PORT_NUMBER || port > MAX_PORT_NUMBER) {
			throw new IllegalArgumentException("Invalid start port: " + port);
		}

		DatagramSocket datagramSocket = null;
		boolean isAvailable = false;
		try {
			datagramSocket = new DatagramSocket(port);
			isAvailable = true;
		} catch (IOException e) {
			return isAvailable;
		} finally {
			if (datagramSocket != null) {
				datagramSocket.close();
			}
		}
		return isAvailable;
	}

	public static synchronized boolean available(String localAddress, int localPort) {
		if (localPort < MIN_PORT_NUMBER || localPort > MAX_PORT_NUMBER) {
			throw new IllegalArgumentException("Invalid start port: " + localPort);
		}

		boolean isAvailable = false;
		DatagramSocket datagramSocket = null;
		try {
			InetSocketAddress localSocketAddress = new InetSocketAddress(localAddress, localPort);
			datagramSocket = new DatagramSocket(localSocketAddress);
			isAvailable = true;
		} catch (IOException e) {
			return isAvailable;
		} finally {
			if (datagramSocket != null) {
				datagramSocket.close();
			}
		}
		return isAvailable;
	}
}
