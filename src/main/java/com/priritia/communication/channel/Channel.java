package com.priritia.communication.channel;

import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;

import java.util.List;

/**
 * A Channel represents a channel on which a source Participant (or a Host or
 * Fabric) can send messages to a destination Participant (or Host or Fabric).
 * Channels also provide methods to communicate their real time status
 * (connected, disconnected) etc... to the users of the Channel.
 * 
 */

public interface Channel {

	/**
	 * Default channel type is non-encrypted, non-reliable.
	 */
	public static final int CHANNEL_TYPE_DEFAULT = 0;

	/**
	 * Encrypted Channel Type.
	 */
	public static final int CHANNEL_TYPE_ENCRYPTED = 1;

	/**
	 * Encrypted and Reliable connection.
	 */
	public static final int CHANNEL_TYPE_ENCRYPTED_AND_RELIABLE = 2;

	/**
	 * Sets the ID of the channel. This method is called when a new Channel is
	 * created or established by receiving a message with ID from another node.
	 * 
	 * @param channelId
	 *            The channel ID to be set.
	 * @see com.priritia.communication.channel.Channel#getChannelId()
	 */
	public void setChannelId(String channelId);

	/**
	 * Returns the channel ID.
	 * 
	 * @return String The channel ID.
	 * @see com.priritia.communication.channel.Channel#setChannelId(java.lang.String)
	 */
	public String getChannelId();

	/**
	 * Adds a destination to the Channel.
	 * 
	 * @param destination
	 *            A destination participant ID.
	 */
	public void addDestination(ParticipantId destination);

	/**
	 * Adds multiple destinations to the Channel.
	 * 
	 * @param destinations
	 *            A List of destination participant IDs.
	 */
	public void addDestinations(List destinations);

	/**
	 * Removes a destination from the Channel.
	 * 
	 * @param destination
	 *            A destination participant ID.
	 */
	public void removeDestination(ParticipantId destination);

	/**
	 * Returns a list with all the destinations of the Channel.
	 * 
	 * @return List The List of destinations.
	 */
	public List getDestinations();

	/**
	 * Returns the source participant ID of this channel.
	 * 
	 * @return ParticipantId in charge of sending data on the Channel.
	 */
	public ParticipantId getSource();

	/**
	 * Send a synchronous message. The method returns with a reply message from
	 * the destination or an exception.
	 * 
	 * @param message
	 *            Message to be sent.
	 * @param transactionTimeout
	 *            The transaction timeout value to be applied for this message
	 *            sent synchronously.
	 * @return Message The reply message as a result of the synchronous message
	 *         sent.
	 */
	public Message sendSingleSynchronous(Message message,
			int transactionTimeout) throws Exception;

	/**
	 * Send a synchronous message. The method waits for all the recipients to
	 * reply.
	 * 
	 * @param message
	 *            Message to be sent.
	 * @param transactionTimeout
	 *            The transaction timeout value to be applied for this message
	 *            sent synchronously.
	 * @return List of the replies as a result of the synchronous message sent.
	 * @throws Exception
	 */
	public List sendSynchronous(Message message, int transactionTimeout)
			throws Exception;

	/**
	 * Closes the channel and removes itself from the ChannelManager.
	 */
	public void closeChannel();

	/**
	 * Receive a message only destined for this channel. Channel classes are
	 * responsible for calling the message listeners with this message. This
	 * method should not be called directly.
	 * 
	 * @param message
	 *            Message to be processed.
	 */
	public void receiveMessage(Message message);

	/**
	 * Sends a message to a Channel to be processed.
	 * 
	 * @param message
	 *            Message to be sent.
	 */
	public void sendMessage(Message message);

	/**
	 * Returns whether the channel is encrypted.
	 * 
	 * @return <code>true</code> if channel is encrypted.
	 */
	public boolean isEncrypted();

	/**
	 * Returns true if this channel is on a LAN.
	 * 
	 * @param dest
	 * @return TRUE if the channel is on a LAN, FALSE otherwise.
	 * @throws Exception
	 */
	public boolean isOnLAN(ParticipantId dest) throws Exception;

	/**
	 * Return the speed of the channel.
	 * @param dest
	 * @return speed.
	 * @exception Exception
	 */
	public int getSpeed(ParticipantId dest) throws Exception;

	/**
	 * Return the send speed of the channel.
	 * @param dest
	 * @return send speed.
	 * @exception Exception
	 */
	public int getSendSpeed(ParticipantId dest) throws Exception;

	/**
	 * Return the receive speed of the channel.
	 * @param dest
	 * @return receive speed
	 * @exception Exception
	 */	
	public int getReceiveSpeed(ParticipantId dest) throws Exception;
	/**
	 * Returns the backlog manager used by this particular channel.
	 * 
	 * @return MessageBacklogManager
	 */
	public MessageBacklogManager getMessageBacklogManager();
}
