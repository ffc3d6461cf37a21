package com.priritia.communication.routing;

/**
 * Communication status listener. Other module, such as B|E, can use this listener
 * to stop handling resend message if the communication status changed to non-communication
 * instead of block handling thread. 
 */
public interface CommunicationStatusListener {
    
  /**
   * Values passed to notifyCommunicationStatus, numbered 1 to 4.
   */
  public static final int STATUS_CONNECTED = 1;
  public static final int STATUS_CONNECTING = 2;
  public static final int STATUS_DISCONNECTED = 3;
  public static final int STATUS_NOTSIGNIN = 4;
  
  /**
   * status is one of the STATUS_ codes above.
   */
  public void notifyCommunicationStatus(int status);
}
