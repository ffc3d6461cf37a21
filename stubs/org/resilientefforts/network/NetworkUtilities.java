/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.util.OSUtilities;

/**
 * Facts about this host's network. changeLocalStaticIPAddress drives Windows' netsh, the host
 * the failover workers ran on; elsewhere it refuses.
 */
public class NetworkUtilities {

	public static String getHostName() throws WrappedException {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			throw new WrappedException("NetworkUtilities.ErrorGettingHostName", e);
		}
	}

	public static String getIPAddress() throws WrappedException {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			throw new WrappedException("NetworkUtilities.ErrorGettingIPAddress", e);
		}
	}

	/**
	 * The hardware address of the interface holding this host's address (else of the first
	 * interface that has one), as "00-1A-2B-3C-4D-5E".
	 */
	public static String getNICMACAddress() throws WrappedException {
		try {
			byte[] mac = null;
			NetworkInterface nic = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			if (nic != null)
				mac = nic.getHardwareAddress();
			for (Enumeration e = NetworkInterface.getNetworkInterfaces(); (mac == null || mac.length == 0) && e.hasMoreElements();)
				mac = ((NetworkInterface) e.nextElement()).getHardwareAddress();
			if (mac == null || mac.length == 0)
				throw new IOException("no network interface has a hardware address");
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < mac.length; i++) {
				if (i > 0)
					text.append('-');
				String hex = Integer.toHexString(mac[i] & 0xff).toUpperCase();
				text.append(hex.length() == 1 ? "0" + hex : hex);
			}
			return text.toString();
		} catch (IOException e) {
			throw new WrappedException("NetworkUtilities.ErrorGettingMACAddress", e);
		}
	}

	/**
	 * Milliseconds a host takes to answer, or -1 when it does not answer within 5 seconds.
	 */
	public static int getPingResponseTime(String ipAddress) throws WrappedException {
		try {
			long start = System.currentTimeMillis();
			if (!InetAddress.getByName(ipAddress).isReachable(5000))
				return -1;
			return (int) (System.currentTimeMillis() - start);
		} catch (IOException e) {
			throw new WrappedException("NetworkUtilities.ErrorPinging", e);
		}
	}

	public static void changeLocalStaticIPAddress(String ipAddress, String subnetMask, String gateway) throws WrappedException {
		if (!System.getProperty("os.name", "").startsWith("Windows"))
			throw new WrappedException("NetworkUtilities.ErrorChangingIPAddress",
					new UnsupportedOperationException("the static address is set through Windows' netsh only"));
		OSUtilities.executeCommand("netsh interface ip set address \"Local Area Connection\" static "
				+ ipAddress + " " + subnetMask + " " + gateway + " 1");
	}
}
