package com.priritia.communication.routing;

/**
 * Constants.  This is a public constants for framework.
 */
public interface Constants {

  /**
   * Both ends use the loopback address, so sender and receiver run on one host.
   */
  public static final String SENDER_SERVER = "127.0.0.1";
  public static final String RECEIVER_SERVER = "127.0.0.1";
  public static final String SENDER_ROUTING_AGENT = "Source-" + SENDER_SERVER;
  public static final String RECEIVER_ROUTING_AGENT = "Dest-" + RECEIVER_SERVER;
  public static final String TEST_MESSAGE = "this is a test";
  public static final String TEST_RESPONSE_MESSAGE = "this is a response";
  public static final int CENTRAL_SERVER_PORT = 1111;
  
}
