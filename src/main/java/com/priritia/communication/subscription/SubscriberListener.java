/*
 * Callbacks a subscriber gets: delivered messages, errors, and the end of a subscription.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.Message;


public interface SubscriberListener {
	
	public void receiveMessage( Message m );	
	
	public void handleException( Exception e );
	
	public void subscriptionClosed();

}
