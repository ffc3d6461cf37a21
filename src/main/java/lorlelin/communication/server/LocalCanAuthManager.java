/*
 * Keeps one process-wide record of CAN authentication entries (CAN ID, key ID, auth code), a
 * random per-instance probe token, and the local addresses peers can use to connect. Entries live
 * in three parallel vectors updated together under the object lock. getConnDatas builds the
 * private/public address list from the network interfaces and the dynamic port, so setDynamicPort
 * must be called first or it yields null. replyProbe lets a peer confirm it reached this instance
 * by echoing the token.
 */
package lorlelin.communication.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

import lorlelin.communication.client.p;
import lorlelin.communication.server.localdiscovery.ConnData;

public class LocalCanAuthManager
{
	/**
	 * Fixed for the instance's lifetime: a random double in [0,1) times a positive constant, so
	 * the result is never negative.
	 */
	private final long localauth = (long)(9.223372036854775E18*new SecureRandom().nextDouble());
	
	private int localUserID = -1;
	
	/**
	 * Parallel lists: index i in canIDs, keyIDs and authCodes describes one entry, so every insert
	 * or removal must touch all three at the same index.
	 */
	private Vector canIDs = null;
	private Vector keyIDs = null;
	private Vector authCodes = null;
	
	private String securityServerURL = "https://www.security-server.example/";
	
	/**
	 * Holds at most one ConnData per address type, because addConnData replaces an entry of the
	 * same type instead of appending.
	 */
	private Vector connDatas = null;
	
	private p localLabClient = null;
	
	private int dynamicPort = -1;
	
	private static LocalCanAuthManager manager = null;
	
	public LocalCanAuthManager()
	{
		canIDs = new Vector(8,8);
		keyIDs = new Vector(8,8);
		authCodes = new Vector(8,8);
		connDatas = new Vector(8,8);
	}
	
	/**
	 * Creates the shared instance on first call; getConnDatas adds addresses through this
	 * instance.
	 */
	public static LocalCanAuthManager get()
	{
		if(manager == null)
		{
			manager = new LocalCanAuthManager();
		}
		
		return manager;
	}
	
	public long getLocalauth()
	{
		return localauth;
	}
	
	public synchronized p getLocalLabClient()
	{
		return localLabClient;
	}
	
	public synchronized void setLocalLabClient(p localLabClient)
	{
		this.localLabClient = localLabClient;
	}
	
	public synchronized int getLocalUserID()
	{
		return localUserID;
	}
	
	public synchronized void setLocalUserID(int localUserID)
	{
		this.localUserID = localUserID;
	}
	
	public synchronized void setDynamicPort(int dynamicPort)
	{
		this.dynamicPort = dynamicPort;
	}
	
	public synchronized int getDynamicPort()
	{
		return dynamicPort;
	}
	
	public synchronized int[] getCanIDs()
	{
		int[] result = new int[canIDs.size()];
		
		for(int i = 0; i < result.length; ++i)
		{
			result[i] = ((Integer)canIDs.elementAt(i)).intValue();
		}
		
		return result;
	}
	
	public synchronized int[] getKeyIDs()
	{
		int[] result = new int[keyIDs.size()];
		
		for(int i = 0; i < result.length; ++i)
		{
			result[i] = ((Integer)keyIDs.elementAt(i)).intValue();
		}
		
		return result;
	}
	
	public synchronized int[] getAuthCodes()
	{
		int[] result = new int[authCodes.size()];
		
		for(int i = 0; i < result.length; ++i)
		{
			result[i] = ((Integer)authCodes.elementAt(i)).intValue();
		}
		
		return result;
	}
	
	/**
	 * With addresses [A, B, C], A becomes the private entry and B the public one, and C is
	 * ignored; with only [A], A fills both roles.
	 */
	public ConnData[] getConnDatas()
	{
		try
		{
			int localPort = getDynamicPort();
			// No port set yet (still -1) means no usable connection data.
			if(localPort <= 0) return null;
			
			String[] ipAddresses = getLocalIPAddresses(); 
			if(ipAddresses.length <= 0) return null;
			
			if(ipAddresses.length == 1) //a single address serves as both the private and the public one
			{
				get().addPrivateConnData(ipAddresses[0],localPort);
				get().addPublicConnData(ipAddresses[0],localPort);
			}
			else
			{
				for(int i = 0; i < ipAddresses.length; ++i)
				{
					if(i == 0) get().addPrivateConnData(ipAddresses[i],localPort);
					if(i == 1) get().addPublicConnData(ipAddresses[i],localPort);
				}
			}
			
			return getConnDatasInternal();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns null rather than an empty array when nothing was stored.
	 */
	private synchronized ConnData[] getConnDatasInternal()
	{
		if(connDatas.size() <= 0) return null;
		
		ConnData[] result = new ConnData[connDatas.size()];
		
		for(int i = 0; i < connDatas.size(); ++i)
		{
			result[i] = (ConnData)connDatas.elementAt(i);
		}
		return result;
	}
	
	/**
	 * Host addresses from every interface, in enumeration order, skipping loopback; IPv6 addresses
	 * are included as well.
	 */
	public static String[] getLocalIPAddresses()
	{
		Vector result = null;
		
		try
		{
			for(Enumeration enumer = NetworkInterface.getNetworkInterfaces(); enumer.hasMoreElements();)
			{
				NetworkInterface nic = (NetworkInterface)enumer.nextElement();
				for(Enumeration inetAddd = nic.getInetAddresses(); inetAddd.hasMoreElements();)
				{
					InetAddress address = (InetAddress)inetAddd.nextElement();
					if(address.isLoopbackAddress()) continue;
					if(address.getHostAddress().equalsIgnoreCase("localhost")) continue;
					
					if(result == null) result = new Vector();
					result.addElement(address.getHostAddress());
				}
			}
		}
		catch(Exception e){e.printStackTrace();}
		
		// An empty array rather than null, so the length check in getConnDatas is enough.
		if(result == null) return new String[0];
		
		String[] arrayString = new String[result.size()];
		for(int i = 0; i < result.size(); ++i)
		{
			arrayString[i] = (String)result.elementAt(i);
		}
		
		return arrayString;
	}
	
	private synchronized void addPrivateConnData(String address, int port)
	{
		if(!isAddressOK(address,port)) return;
		
		// address type 1: private
		addConnData(new ConnData(1,address,port), connDatas);
	}
	
	private synchronized void addPublicConnData(String address, int port)
	{
		if(!isAddressOK(address,port)) return;
		
		// address type 2: public
		addConnData(new ConnData(2,address,port), connDatas);
	}
	
	/**
	 * Entries with an unknown type or a null or empty address are dropped without error.
	 */
	private void addConnData(ConnData conndataL, Vector connectionDatas)
	{
		if(conndataL.getAddressType() != 1 && conndataL.getAddressType() != 2) return;
		if(conndataL.getAddress() == null) return;
		if(conndataL.getAddress().equalsIgnoreCase("")) return;
		
		ConnData conndata = null;
		for(int i = 0; i < connectionDatas.size(); ++i)
		{
			conndata = (ConnData)connectionDatas.elementAt(i);
			if(conndata.getAddressType() == conndataL.getAddressType())
			{
				connectionDatas.setElementAt(conndataL,i);
				return;
			}
		}
		connectionDatas.addElement(conndataL);
	}
	
	/**
	 * Rejects loopback text forms and any non-positive port, such as the initial -1.
	 */
	private boolean isAddressOK(String address, int port)
	{
		if(address == null) return false;
		if(address.equalsIgnoreCase("127.0.0.1")) return false;
		if(address.equalsIgnoreCase("localhost")) return false;
		
		if(port <= 0) return false;
		
		return true;
	}
	
	public synchronized void setSecurityServerURL(String securityServerURL)
	{
		if(securityServerURL == null) return;
		
		this.securityServerURL = securityServerURL;
	}
	
	public synchronized String getSecurityServerURL()
	{
		return securityServerURL;
	}
	
	/**
	 * Moves the CAN ID to the front: every existing entry with that ID is removed, then the new
	 * one is inserted at index 0, so getIndex finds it first.
	 */
	public synchronized void updateDefaultAuthInfo(int canID, int keyID, int authCode)
	{
		for(int i = 0; i < canIDs.size(); ++i)
		{
			if(((Integer)canIDs.elementAt(i)).intValue() == canID)
			{
				canIDs.removeElementAt(i);
				keyIDs.removeElementAt(i);
				authCodes.removeElementAt(i);
				// Steps back so the element that shifted into slot i is checked too.
				--i;
			}
		}

		canIDs.add(0,new Integer(canID));
		keyIDs.add(0,new Integer(keyID));
		authCodes.add(0,new Integer(authCode));
		
		System.out.println("LocalCanAuthManager, updateAuthInfo 2: "+canID+" : "+keyID);
	}
	
	/**
	 * Updates the first entry matching the CAN ID in place, keeping its position; an unknown ID is
	 * appended at the end.
	 */
	public synchronized void updateAuthInfo(int canID, int keyID, int authCode)
	{
		for(int i = 0; i < canIDs.size(); ++i)
		{
			if(((Integer)canIDs.elementAt(i)).intValue() == canID)
			{
				keyIDs.setElementAt(new Integer(keyID),i);
				authCodes.setElementAt(new Integer(authCode),i);
				
				System.out.println("LocalCanAuthManager, updateAuthInfo 1: "+canID+" : "+keyID);
				return;
			}
		}
		
		canIDs.addElement(new Integer(canID));
		keyIDs.addElement(new Integer(keyID));
		authCodes.addElement(new Integer(authCode));
		
		System.out.println("LocalCanAuthManager, updateAuthInfo 2: "+canID+" : "+keyID);
	}
	
	/**
	 * True only when one entry holds both this CAN ID and this auth code, so a right code under
	 * another CAN ID does not match.
	 */
	public synchronized boolean isConnectionValid(int userID, int canID, int authCode)
	{
		for(int i = 0; i < canIDs.size(); ++i)
		{
			int canIDL = ((Integer)canIDs.elementAt(i)).intValue();
			int authCodeL = ((Integer)authCodes.elementAt(i)).intValue();
			
			System.out.println("LocalCanAuthManager, isConnectionValid 1: "+canIDL);
			System.out.println("LocalCanAuthManager, isConnectionValid 2: "+canID);
			
			if(canIDL == canID && authCodeL == authCode) return true;
		}
		return false;
	}
	
	/**
	 * Not synchronized itself; getAuthCode and getKeyID call it while already holding the lock, so
	 * the index stays valid for their lookup. Returns the first match.
	 */
	private int getIndex(int canID)
	{
		for(int i = 0; i < canIDs.size(); ++i)
		{
			if(((Integer)canIDs.elementAt(i)).intValue() == canID) return i;
		}
		
		return -1;
	}
	
	public synchronized int getAuthCode(int canID)
	{
		int index = getIndex(canID);
		// -1 signals an unknown CAN ID.
		if(index == -1) return -1;
		
		int authCode = ((Integer)authCodes.elementAt(index)).intValue();
		
		return authCode;
	}

	public synchronized int getKeyID(int canID)
	{
		int index = getIndex(canID);
		if(index == -1) return -1;
		
		int keyID = ((Integer)keyIDs.elementAt(index)).intValue();
		
		return keyID;
	}

	/**
	 * Reads one long from the peer and answers with the same long if it equals the token,
	 * otherwise -1. Returns true if the exchange finished, even when the token did not match, and
	 * false if reading or writing threw.
	 */
	public boolean replyProbe(DataInputStream dataReceive, DataOutputStream dataSend)
	{
		try
		{
			long localauth = dataReceive.readLong();
			if(localauth == getLocalauth())
			{
				dataSend.writeLong(localauth);
			}
			else
			{
				dataSend.writeLong(-1);
			}
			// Flushes so the peer gets its reply without waiting for more output.
			dataSend.flush();

			System.out.println("replyProbe 10: "+(localauth == getLocalauth()));
			
			return true;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
}
