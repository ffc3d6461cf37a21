package lorlelin.webTop.comm;

import lorlelin.service.b.h;

/**
 * Implementers must also provide everything lorlelin.service.device.b declares. Subscribers are
 * passed as j, subscriptions as b and messages as h throughout.
 */
public interface SubscriptionHandler extends lorlelin.service.device.b {
    
    // A simple utility to find matching subscription from the existing subscription list
    public b findMatchingSubscription(h message, j subscriberIdentifier);
    
    // Create new subscription
    public b createSubscription(h subscribeMessage, j subscriberIdentifier);
    
    // Verify if a subscriber could be added to existing subscription
    public boolean verifySubscriberAdding(j subscriberIdentifier, b subscription, int messageType);
    
    // Process Subscription Service
    public h processSubscriptionService(j subscriberIdentifier, b subscription, h message);
    
    // Process Subscription Message
    public void processSubscriptionMessage(j subscriberIdentifier, b subscription, h message);
    
    // Process a message
    public void processMessage(long msgID, h message);
    
    // Notify the connection status
    public void notifyIsConnected(boolean isConnected);
    
    // Open the indicated subscription.
    public int open(long id, String mimeType);
    
    // Close the indicated subscription.
    public int close();
    
    // Notify that a subscriber was added
    public void notifySubscriberAdded(j subscriberIdentifier, b subscription, int newCount);
    
    // Notify that a subscriber was removed
    public void notifySubscriberRemoved(j subscriberIdentifier, b subscription, int newCount);
}
