/*
 * Pairs a Message with its sequence number and, optionally, the SubscriberKey it belongs to. It
 * orders such pairs by sequence through SequenceLoop.compare, so a sorted collection of them
 * follows that order.
 */
package lorlelin.webTop.comm;

import lorlelin.service.b.Message;
import lorlelin.util.SequenceLoop;

public class BufferedMessage implements Comparable {
    
    private Message message = null;
    private int sequence = -1;
    private SubscriberKey subscriberIdentifier = null;
    
    public BufferedMessage(Message message, int sequence) {
        this.message = message;
        this.sequence = sequence;
    }
    
    public BufferedMessage(Message message, int sequence, SubscriberKey subscriberIdentifier) {
        this.message = message;
        this.sequence = sequence;
        this.subscriberIdentifier = subscriberIdentifier;
    }
    
    public int getSequence() { return sequence; }
    public Message getMessage() { return message; }
    public SubscriberKey getSubscriberIdentifier() {
        return subscriberIdentifier;
    }
    
    public int compareTo(Object bufferedMessage) {
        BufferedMessage buffMsg = (BufferedMessage) bufferedMessage;
        // The other message's sequence is passed first and this one's second, so Collections.sort
        // orders by SequenceLoop.compare with that argument order.
        return SequenceLoop.compare(buffMsg.getSequence(), sequence);
    }
}
