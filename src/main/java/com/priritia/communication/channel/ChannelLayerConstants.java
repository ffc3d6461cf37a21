package com.priritia.communication.channel;

/**
 *<p>
 *Defines constants for Channel processor descriptor.</p>
 */
public interface ChannelLayerConstants {
	/**
	 * Name of attribute used to store Channel processor descriptor in messages
	 * exchanged during handshake.
	 */
	public static final String CHANNEL_PROCESSOR_DESCRIPTOR = "ChannelProcessorDescriptor";

	/*
	 * Default timeout for sending handshaking message.
	 */
	public static final int ATTRIBUTE_PREDEFINED_TIMEOUT = 20000;

	/** Denote whether message is a handshake reply message */
	public static final String HANDSHAKE_REPLY = "handshakeReply";

	/** Denote whether message is a handshake request message */
	public static final String HANDSHAKE_REQUEST = "handshakeRequest";

	/** Denote whether message is a no handshake notification message */
	public static final String NO_HANDSHAKE_NOTIFICATION = "noHandshakeNotification";

	/** Type of handshaking message */
	public static final int TYPE_REQUEST_CHANNEL_PROCESSOR_PROPERTY = 1;

	/** Property key for handshake system message */
	public static final String HANDSHAKE_SYSTEM_MESSAGE_REQUEST_TYPE = "handshakeSystemMessageRequestType";

	/**
	 * Name of attribute used in messages exchanged during handshake.
	 */
	public static final String HANDSHAKE_MESSAGE = "handshakeMessage";

}
