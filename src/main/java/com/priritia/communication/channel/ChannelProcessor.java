package com.priritia.communication.channel;

import java.util.List;

/**
 *
 * Channels processors are able to add some functionality on a channel,
 * such as reliability, encryption or compression.
 * If the <i>receiving</i> or <i>sending</i> methods of a channel
 * processor are split into several messages, a channel processor is also
 * responsible for properly assembling this messages before handing it over to it's next neighbor
 * in the channel processor stack.
 *
 */
public interface ChannelProcessor {
	
    /**
     * Same value as Long.MAX_VALUE.
     */
    long MAX_VALUE=Long.MAX_VALUE;
    
    /**
     * Attribute keys the fragmentation processor uses for segment count, total size, sequence id
     * and payload of each fragment.
     */
    public static final String FRAGMENTATION_CHANNEL_PROCESSOR_TOTAL_SEGMENT
           = "f-total";
    public static final String FRAGMENTATION_CHANNEL_PROCESSOR_TOTAL_SIZE
        = "f-total-size";
    public static final String FRAGMENTATION_CHANNEL_PROCESSOR_SEQUENCE_ID
     = "f-seq-id";
    public static final String FRAGMENTATION_CHANNEL_PROCESSOR_SERIALIZED_DATA
        = "f-data";
    public static final String CHANNEL_PROCESSOR_MESSAGE_SEQUENCE_ID
        = "ChannelProcessorMessageSequenceID";
    public static final String CHANNEL_PROCESSOR_MESSAGE_SEND_TIME
        = "ChannelProcessorMessageSendTime";
    public static final String CHANNEL_PROCESSOR_MESSAGE_SEND_TIMES
         = "ChannelProcessorMessageSendTimeS";
    public static final String CHANNEL_PROCESSOR_MESSAGE_ACKNOWLEDGED_ID
        = "ChannelProcessorMessageAcknowledgedID";

    /**
     * Name of attribute used to identify the Channels. It is used when added to a
     * Message.
     */
    public static final String ATTRIBUTE_CHANNEL_ID = "AttrChannelId";

    /**
     * Shared retransmission defaults. The descriptor's retransmitInterval is a separate,
     * configurable value.
     */
    final static int RETRANSMIT_INIT_DELAY = 1000;
    final static int RETRANSMIT_INTERVAL = 200;
    final static int MAX_SEND_TIMES = 10;    

    /**
     * Sequence numbering starts at 1, not 0.
     */
    final static long initialSequenceId = 1l;
    
	/**
	 * Initializes the channel processor.
	 */
    public void init() 
    		throws Exception;
    

    /**
     * Processes one received message or a set of messages.
     * @param messages List of message to be processed.
     * @return List<Message> messages to be passed to upper layer.
     * @throws Exception
     */
    public List processMessageReceiving(List messages) 
    		throws Exception;
    		
    /**
     * Processes one message to be sent or a set of messages.
     * @param messages messages to be processed.
     * @return List<Message> messages to be sent out.
     * @throws Exception
     */
    public List processMessageSending(List messages) 
    		throws Exception;
}
