package com.priritia.communication.channel;

/**
 * A <code>ChannelListener</code> can be implemented by a class that is
 * interested in keeping track of Channel creations and destructions.
 * Implementers of <code>ChannelListener</code> can add themselves as
 * <code>ChannelListener</code>s using
 * {@link ChannelManager#addChannelListener} method.
 * 
 */
public interface ChannelListener{	
	/**
	* A new <code>Channel</code> has been created.
	* 
	* @param channel
	*            New Channel.
	*/
	public void channelCreated(Channel channel);

	/**
	* An existing <code>Channel</code> has been destroyed.
	* 
	* @param channel
	*            Existing Channel.
	*/
	public void channelDestroyed(Channel channel);
}
