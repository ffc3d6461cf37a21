package com.priritia.communication.channel;

import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;

import java.util.Collection;
import java.util.List;

/**
 * A ChannelManager keeps track of all running Channels. All incoming messages
 * are routed through the ChannelManager that keeps a list of all
 * processing Channels that handled the message and makes sure that it is
 * delivered to the ChannelListeners of each Channel and also to the
 * MessageListeners of all the hosts and participants that the message is
 * destined to.
 * 
 */
public interface ChannelManager extends MessageListener {

    /**
     * Add a MessageListener to the ChannelManager to be notified of incoming
     * messages addressed to a particular ParticipantId.
     * 
     * @param destinationParticipantId
     *            The MessageListeners will be notified of incoming messages
     *            for this destination Participant.
     * @param messageListener
     *            The MessageListener to be notified.
     */
    public void addMessageListener(ParticipantId destinationParticipantId,
            MessageListener messageListener);

    /**
     * Removes a MessageListener from the ChannelManager so that it will not be
     * notified anymore of incoming messages destined to the given
     * ParticipantId.
     * 
     * @param destinationParticipantId
     *            Participant ID.
     * @param messageListener
     *            The MessageListener to remove.
     */
    public void removeMessageListener(
            ParticipantId destinationParticipantId,
            MessageListener messageListener);

    /**
     * Returns a list containing the MessageListeners for a particular
     * ParticipantId.
     * 
     * @param destinationParticipantId
     *            The MessageListeners list will belong to this Participant.
     * @return List of <code>MessageListener</code> objects.
     */
    public List getMessageListeners(ParticipantId destinationParticipantId);

    /**
     * Add a ChannelListener to the ChannelManager to be notified of Channel
     * creations and destructions.
     * 
     * @param channelListener
     *            The ChannelListener to be notified.
     */
    public void addChannelListener(ChannelListener channelListener);

    /**
     * Removes a ChannelListener from the ChannelManager so that it will not be
     * notified anymore about Channel creations and destructions.
     * 
     * @param channelListener
     *            The ChannelListener to remove.
     */
    public void removeChannelListener(ChannelListener channelListener);

    /**
     * Returns a list containing the ChannelListeners for the ChannelManager.
     * 
     * @return List of <code>ChannelListener</code> objects.
     */
    public List getChannelListeners();

    /**
	 * Removes all <code>MessageListener</code>s and all
	 * <code>ChannelListener</code>s from this <code>ChannelManager</code>.
	 * Also, removes all active <code>Channel</code>s from the
	 * <code>ChannelManager</code>
	 */
    public void removeAllChannelsandAllListeners();

    /**
	 * Returns the Channel with given ID. If no such Channel exists, returns
	 * null.
	 * 
	 * @param channelId
	 *            Channel id.
	 * @return Channel.
	 */
    public Channel getChannel(String channelId);

    /**
	 * Returns the current number of channels registered at the
	 * <code>ChannelManager</code>.
	 * 
	 * @return Current number of registered channels.
	 */
    public int getChannelCount();

    /**
	 * Returns the current <code>Channel</code> IDs registered at
	 * <code>ChannelManager</code>.
	 * 
	 * @return Channel IDs as <code>Collection</code>.
	 */
    public Collection getChannelIds();
}
