package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.communication.LocalParticipant;
import com.priritia.communication.channel.Channel;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Contains information about locally-registered <tt>LocalParticipant</tt>
 * and a <tt>Hashtable</tt> of <tt>Channel</tt>s to remote MEIDs.
 * 
 */
public class DeviceInfo {
	/**
	 * Local participant of the device who owns this <tt>FileSystem</tt>.
	 */
	private LocalParticipant deviceLocalParticipant;
	/**
	 * Hashtable containing mappings between device names and Channels.
	 * A Channel instance will be stored in this structure if it is destined
	 * to the device represented by this <tt>FileSystem</tt> and
	 * it uses the non-encrypted CHANNEL.
	 */
	private final Hashtable unencryptedChannelTable = new Hashtable(10);
	/**
	 * Hashtable containing mappings between device names and Channels.
	 * A Channel instance will be stored in this structure if it is destined
	 * to the device represented by this <tt>FileSystem</tt> and
	 * it uses the encrypted CHANNEL.
	 */
	private final Hashtable encryptedChannelTable = new Hashtable(10);

	/**
	 * Used for logging.
	 */
	private static final Logger LOGGER;
	static
	{
		LOGGER=LoggerFactory.getLogger((DeviceInfo.deviceInfoClass==null ? (DeviceInfo.deviceInfoClass=loadClass("com.priritia.fileSystem.implementations.singleDestination.DeviceInfo")) : DeviceInfo.deviceInfoClass));
	}

	public LocalParticipant getDeviceLocalParticipant() {
		return deviceLocalParticipant;
	}

	public void setDeviceLocalParticipant(
				LocalParticipant deviceLocalParticipant) {
		this.deviceLocalParticipant = deviceLocalParticipant;
	}

	public DeviceInfo(
			LocalParticipant localParticipant) {
		this.deviceLocalParticipant = localParticipant;
	}

	/**
	 * Encrypted and unencrypted channels are kept apart, so the same key can map to one channel in
	 * each table.
	 */
	private Hashtable getChannelTable(boolean encrypted) {
		return encrypted ? this.encryptedChannelTable : this.unencryptedChannelTable;
	}

	/**
	 * Get the Channel identified by <tt>key</tt>.
	 * @param key Identifier of the channel (e.g. a device name like D371178)
	 * @return The channel, or <tt>null</tt> if none is stored for the key.
	 */
	public Channel getChannel(Object key, boolean encrypted) {
		Hashtable channelTable = getChannelTable(encrypted);

		// Returns null when no channel is stored. Hashtable throws NullPointerException for a null
		// key.
		return (Channel) channelTable.get(key);
	}


	/**
	 * Insert the provided <tt>Channel</tt> into the table that is supposed to contain
	 * the specified key, overwriting a previous value if it exists.
	 * @param key
	 * @param channel
	 */
	public void putChannel(Object key, Channel channel, boolean encrypted) {
		Hashtable channelTable = getChannelTable(encrypted);
		// A channel already stored under the key is replaced without being closed. Hashtable
		// rejects a null key or a null channel.
		channelTable.put(key, channel);
	}


	/**
	 * Remove the <tt>Channel</tt> related to the specified
	 * identifier from the hashmap containing mappings between
	 * MEIDs and <tt>Channel</tt>s.
	 * 
	 * @param key
	 */
	public void removeChannel(Object key, boolean encrypted) {
		Hashtable channelTable = getChannelTable(encrypted);
		// The removed channel is not closed.
		channelTable.remove(key);
	}
	
	/**
	 * Identify the channel releated to the specified key and close it. Also
	 * remove the closed channel from the hashmap.
	 * @param key
	 */
	public void closeChannel(Object key, boolean encrypted) {
		Hashtable channelTable = getChannelTable(encrypted);

		// The entry is removed before closing, so it is gone from the table even if closeChannel
		// throws.
		Channel channel = (Channel) channelTable.remove(key);
		if (channel != null) {
			channel.closeChannel();
			LOGGER.info(channel.getChannelId() + " channel is destroyed");
			channel = null;
		}
	}

	public void closeChannel(Object key)
	{
		// Closes the key's channel in both tables. A table without the key is skipped.
		this.closeChannel(key,false);
		this.closeChannel(key,true);
	}

	/**
	 * Closes the input channel.
	 *  
	 * @param channel
	 */
	public void closeChannel(Channel channel) {
		// Leaves both tables untouched. The caller must remove the entry itself.
		channel.closeChannel();
	}

	/**
	 * Closes all Channels in the mapping and clears both tables.
	 */
	public void closeAllChannels()
	{
		// Entries are looked up while their keys are enumerated. The tables are cleared only after
		// both loops have finished.
		Enumeration enumeration;
		enumeration = this.encryptedChannelTable.keys();
		while(enumeration.hasMoreElements())
		{
			closeChannel((Channel)this.encryptedChannelTable.get(
				enumeration.nextElement()) );
		}

		enumeration = this.unencryptedChannelTable.keys();
		while(enumeration.hasMoreElements())
		{
			closeChannel((Channel)this.unencryptedChannelTable.get(enumeration.nextElement()));
		}
		this.encryptedChannelTable.clear();
		this.unencryptedChannelTable.clear();
	}
	
	/**
	 * String format of device participant and channel table.
	 */	
	public String toString()
	{
		StringBuffer stringB = new StringBuffer();
		
		// Requires a non-null local participant.
		stringB.append("Device:" + this.deviceLocalParticipant.getParticipantId().getName() + "\n");
		
		Enumeration keyNames = null;
		Object key = null;

		// Lists encrypted entries first. A key present in both tables appears twice.
		keyNames = this.encryptedChannelTable.keys();		
		while(keyNames.hasMoreElements())
		{
			key = keyNames.nextElement();
			
			stringB.append("key:" + key + "\n");
			stringB.append("channel:" + ((Channel)this.encryptedChannelTable.get(key)).getChannelId() + "\n");
		}
		
		keyNames = this.unencryptedChannelTable.keys();
		while(keyNames.hasMoreElements())
		{
			key = keyNames.nextElement();

			stringB.append("key:" + key + "\n");
			stringB.append("channel:" + ((Channel)this.unencryptedChannelTable.get(key)).getChannelId() + "\n");
		}

		return stringB.toString();
	}

	static Class loadClass(String p0)
	{
		try {
			try {
				return Class.forName(p0);
			}
			catch(ClassNotFoundException p1) {
				throw ((NoClassDefFoundError)(new NoClassDefFoundError()).initCause(p1));
			}
		}
		catch(Throwable p2) {
			throw rethrow(p2);
		}
	}

	static Class deviceInfoClass;
	private static <T extends Throwable> RuntimeException rethrow(Throwable p0) throws T {
		throw (T)p0;
	}
}
