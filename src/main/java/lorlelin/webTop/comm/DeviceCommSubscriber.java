package lorlelin.webTop.comm;

import lorlelin.service.b.Message;

/**
 * Implemented by the subscribing side. It receives subscription definition changes, updates,
 * service replies, status codes and connection changes for subscriptions to a provider device.
 */
public interface DeviceCommSubscriber {
	
	/**
	 * Called with the subscriber ID, a URI and a website ID. Returns a boolean result.
	 */
	public boolean		initialize(long subscriberID,
			              String uri,
			              long websiteID);

	public long getProviderDeviceID();
	public long getSubscriberID();
	
	//Subscription functions
	/**
	 * SubscriptionHandle subscription represents the subscription. The subscription definition
	 * message includes the parameters needed to define the subscription.
	 * **/
	public void processSubscriptionDefinitionMessageUpdate(ClientCommSubscription subscription,
							             Message subscriptionDefinitionMessage);
	
	/**
	 * Processes an update received for the subscription.
	 **/	
	public void processSubscriptionUpdate(ClientCommSubscription subscription,
			                  Message subscriptionUpdate);
	
	/**
	 * Processes a subscription service message together with its reply message.
	 **/
	
    public void processSubscriptionUpdate(ClientCommSubscription subscription,
     		              Message subcriptionService,
     		              Message replyMessage);
    
    /**
     * The system notifies the subscriber about the subscription status.
     * @param statusCode the status of the subscription.
     */
   public void notifySubscriptionStatus(ClientCommSubscription subscription,
    		                          int statusCode);
	
   /**
    * If isConnected is false, the device is not connected.
    * **/
   public void notifyIsConnected(boolean isConnected);
        
}
