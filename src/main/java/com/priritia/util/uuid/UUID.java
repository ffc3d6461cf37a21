/*
 * Builds an uppercase, colon-separated hex identifier from four parts: the host's address, the
 * current time in milliseconds, four hex digits from a SecureRandom int, and this object's
 * identity hash code. getIp takes the first address CommunicationUtility reports and caches its
 * hex form in a static field, so the lookup runs once per class load; it is synchronized so
 * concurrent first calls share that one result. toString delegates to getUUID, so each call builds
 * a fresh value.
 */
package com.priritia.util.uuid;

import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.CollectionUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

public class UUID
{
	//	Debugging log stream
	private static Logger log = LoggerFactory.getLogger(UUID.class);

	private static String ipStr = null;
	private static synchronized String getIp() throws UnknownHostException
	{
		if (ipStr == null)
		{
			StringBuffer strBuffer = new StringBuffer();
			List ips = CommunicationUtility.getLocalInetAddresses();
			byte ipaddr[] = null;
			if (CollectionUtil.isEmpty(ips))
			{
				// With no local addresses, the loopback bytes are used, giving "7f000001".
				ipaddr = new byte[]{127,0,0,1};
			}
			else
			{
				InetAddress addr = (InetAddress)ips.get(0);
				ipaddr = addr.getAddress();
			}
			String strTemp;
			for (int i = 0; i < ipaddr.length; i++)
			{
				Byte b = new Byte(ipaddr[i]);
				// Masking with 0xFF turns signed bytes into 0-255, so byte -64 becomes "c0" rather
				// than a negative value.
				strTemp = Integer.toHexString(b.intValue() & 0x000000FF);
				while (strTemp.length() < 2)
				{
					strTemp = ('0' + strTemp);
				}
				strBuffer.append(strTemp);
			}
			ipStr = strBuffer.toString();
		}
		return ipStr;
	}

	public String toString ()
	{
		return this.getUUID();
	}

	public String getUUID()
	{
		String strTemp;
		StringBuffer strRetVal = new StringBuffer();

		try
		{
			// Get our inet address
			strRetVal.append(getIp()).append(':');

			// Get current time
			strTemp = Long.toHexString( System.currentTimeMillis() );
			while (strTemp.length() < 12)
			{
				strTemp = ('0' + strTemp);
			}
			strRetVal.append(strTemp).append(':');

			//	Get a psuedo-random number
			SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
			strTemp = Integer.toHexString(prng.nextInt());
			while (strTemp.length() < 8)
			{
				strTemp = ('0' + strTemp);
			}
			// Keeps only the last four digits of the padded value, e.g. "0001abcd" yields "abcd".
			strRetVal.append(strTemp.substring(4)).append(':');

			// Get the identity hash code of this object
			strTemp = Long.toHexString( System.identityHashCode(this) );
			while (strTemp.length() < 8)
			{
				strTemp = ('0' + strTemp);
			}
			strRetVal.append(strTemp);

		} catch (java.net.UnknownHostException ex)
		{
			log.error("Unknown Host Exception Caught: " + ex.getMessage());
		} catch (java.security.NoSuchAlgorithmException ex)
		{
			log.error("No Such Algorithm Exception Caught: " + ex.getMessage());
		}
		// If either exception is caught, whatever parts were appended before it are returned.
		return strRetVal.toString().toUpperCase();
	}
}
