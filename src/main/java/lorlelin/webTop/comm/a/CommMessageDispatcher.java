package lorlelin.webTop.comm.a;

import lorlelin.service.internal.engine.ReceiveRegistree;
import lorlelin.webTop.comm.ClientCommManager;
import lorlelin.webTop.comm.DeviceCommManager;

/**
 * Routes a comm message to the client or the device comm manager,
 * depending on its service ID.
 *
 * @see SubscriptionCommMessages
 */

public class CommMessageDispatcher{


  /**
   * Hands the message to a comm manager chosen by service ID; any other service ID is dropped
   * without notice.
   */
  public static void dispatchMessage(ReceiveRegistree dispatchingRegistree){

    // get serviceID
    long serviceID = dispatchingRegistree.getServiceID();

    // Subscription update, end, device unsubscribe and definition update messages go to the client
    // comm manager.
    if(serviceID==SubscriptionCommMessages.UPDATE_SUBSCRIPTION_SERVICE_ID ||
       serviceID==SubscriptionCommMessages.END_SUBSCRIPTION_SERVICE_ID ||
       serviceID==SubscriptionCommMessages.UNSUBSCRIBE_DEVICE_SERVICE_ID ||
       serviceID==SubscriptionCommMessages.UPDATE_SUBSCRIPTION_DEFINITION_MSG_SERVICE_ID){

        //  for update subscription message
        ClientCommManager.getClientCommManager().
          receiveCommMessage(dispatchingRegistree.getMessage());
        return;
    }


    // Unsubscribe, device update and device subscription update messages go to the device comm
    // manager.
    if(serviceID==SubscriptionCommMessages.UNSUBSCRIBE_SERVICE_ID ||
       serviceID==SubscriptionCommMessages.UPDATE_DEVICE_SERVICE_ID ||
       serviceID==SubscriptionCommMessages.UPDATE_DEVICE_SUBSCRIPTION_SERVICE_ID ){

      //  for device messages
      DeviceCommManager.getDeviceCommManager().
        receiveCommMessage(dispatchingRegistree.getMessage());
      return;
    }



  }


}
