package com.priritia.communication.util;

import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.NoSuchElementException;

import org.apache.commons.lang.math.RandomUtils;

/**
 * Probes TCP ports by binding a ServerSocket and closing it at once, as AvailableUdpPortFinder does
 * for UDP. The result is a snapshot, and another process may take the port before the caller binds
 * it.
 */
public class AvailableTcpPortFinder {

	private static transient Log log = LogFactory.getLog(AvailableTcpPortFinder.class);

	public static final int MIN_PORT_NUMBER = 1;

	public static final int MAX_PORT_NUMBER = 49151;

	private AvailableTcpPortFinder() {
	}

	public static int getNextAvailable() {
		return getNextAvailable(MIN_PORT_NUMBER);
	}

	public static int getRandomAvailable() {
		int port;
		do {
			port = RandomUtils.nextInt(MAX_PORT_NUMBER - 1) + MIN_PORT_NUMBER;
		} while (!available(port));
		return port;
	}

	public static int getNextAvailable(int fromPort) {
		if (fromPort < MIN_PORT_NUMBER || fromPort > MAX_PORT_NUMBER) {
			throw new IllegalArgumentException("Invalid start port: " + fromPort);
		}

		for (int i = fromPort; i <= MAX_PORT_NUMBER; i++) {
			if (available(i)) {
				return i;
			}
		}

		throw new NoSuchElementException("Could not find an available port above " + fromPort);
	}

	public static synchronized boolean available(int port) {
		if (port < MIN_PORT_NUMBER || port > MAX_PORT_NUMBER) {
			throw new IllegalArgumentException("Invalid start port: " + port);
		}

		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(port);
			serverSocket.setReuseAddress(true);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					log.debug("close of probe socket failed", e);
				}
			}
		}
	}
}
