/*
 * Attribute names, request-type codes and timeouts that the subscriber and publisher sides use to
 * tag and route subscription system messages.
 */
package com.priritia.communication.subscription;


public interface SubscriptionConstants {

	public static final String ATTRIBUTE_SUBSCRIBER_ID =  "SubscriberID";
	
	public static final String ATTRIBUTE_PUBLISHER_ID = "PublisherID";
	
	public static final String ATTRIBUTE_TOPIC_NAME = "TopicName";
	
	public static final String ATTRIBUTE_SUBSCRIPTION_START =  "startSubscription";
	
	public static final String ATTRIBUTE_SUBSCRIPTION_STOP = "stopSubscription";
	
	/**
	 * Milliseconds; SubscriberChannelImpl.sendMessage multiplies it by the attempt number, giving
	 * waits of 30000, 60000 and 90000.
	 */
	public static final int ATTRIBUTE_PREDEFINED_TIMEOUT = 30000;
	
	public static final int ATTRIBUTE_WAIT_RESPONSE_TIMEOUT = 30000;
	
	public static final String SUBSCRIPTION_SYSTEM_MESSAGE_REQUEST_TYPE 
								= "subscriptionSystemMessageRequestType" ;
	
	/**
	 * Values of SUBSCRIPTION_SYSTEM_MESSAGE_REQUEST_TYPE; SubscriptionManager dispatches on 1, 2
	 * and 4, while 3 tags subscriber responses.
	 */
	public static final int TYPE_REQUEST_SUBSCRIPTION_START = 1;
	public static final int TYPE_REQUEST_SUBSCRIPTION_STOP = 2;
	public static final int TYPE_REQUEST_SUBSCRIBER_CONTROL_MSG = 3;
	public static final int TYPE_REQUEST_PUBLISHER_CONTROL_MSG = 4;

	public static final String ATTRIBUTE_PUBLISHER_CONTROL_MSG = "PublisherControlMessage";
	public static final String ATTRIBUTE_SUBSCRIBER_CONTROL_MSG = "SubscriberControlMessage";
	
	public static final String ATTRIBUTE_PUBLISHER_EXCEPTION_MSG = "PublisherExceptionMessage";

	public static final String ATTRIBUTE_PUBLISHER_STOP_MSG = "PublisherStopMessage";
}
