package lorlelin.webTop.comm;

import lorlelin.service.b.h;
import lorlelin.util.SequenceLoop;

/**
 * Pairs a message with its sequence number and orders messages for the sort in
 * BufferedMessageRegistry.
 */
public class BufferedMessage implements Comparable {
    
    private h message = null;
    private int sequence = -1;
    private j subscriberIdentifier = null;
    
    public BufferedMessage(h message, int sequence) {
        this.message = message;
        this.sequence = sequence;
    }
    
    public BufferedMessage(h message, int sequence, j subscriberIdentifier) {
        this.message = message;
        this.sequence = sequence;
        this.subscriberIdentifier = subscriberIdentifier;
    }
    
    public int getSequence() { return sequence; }
    public h getMessage() { return message; }
    public j getSubscriberIdentifier() {
        return subscriberIdentifier;
    }
    
    public int compareTo(Object bufferedMessage) {
        BufferedMessage buffMsg = (BufferedMessage) bufferedMessage;
        // Arguments go as (other, this). Swapping them changes the order in which a registry
        // flushes its messages.
        return SequenceLoop.compare(buffMsg.getSequence(), sequence);
    }
}
