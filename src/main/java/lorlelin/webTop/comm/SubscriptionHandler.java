package lorlelin.webTop.comm;

import lorlelin.service.b.Message;

/**
 * Implementers must also provide everything lorlelin.service.device.b declares. Subscribers are
 * passed as j, subscriptions as b and messages as h throughout.
 */
public interface SubscriptionHandler extends lorlelin.service.device.Device {
    
    // A simple utility to find matching subscription from the existing subscription list
    public DeviceCommSubscription findMatchingSubscription(Message message, SubscriberKey subscriberIdentifier);
    
    // Create new subscription
    public DeviceCommSubscription createSubscription(Message subscribeMessage, SubscriberKey subscriberIdentifier);
    
    // Verify if a subscriber could be added to existing subscription
    public boolean verifySubscriberAdding(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, int messageType);
    
    // Process Subscription Service
    public Message processSubscriptionService(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, Message message);
    
    // Process Subscription Message
    public void processSubscriptionMessage(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, Message message);
    
    // Process a message
    public void processMessage(long msgID, Message message);
    
    // Notify the connection status
    public void notifyIsConnected(boolean isConnected);
    
    // Open the indicated subscription.
    public int open(long id, String mimeType);
    
    // Close the indicated subscription.
    public int close();
    
    // Notify that a subscriber was added
    public void notifySubscriberAdded(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, int newCount);
    
    // Notify that a subscriber was removed
    public void notifySubscriberRemoved(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, int newCount);
}
