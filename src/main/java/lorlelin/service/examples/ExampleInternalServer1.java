/*
 * Registers with the device registry so it is told about remote device connection info, and hosts
 * a service that echoes its string input. It can also call service 10 on every distinct remote
 * device known to the registry. doDemo collects the device IDs, sends the call through a
 * CallRunner and prints each reply against the receiver at the same index. Update messages coming
 * back from those calls reach processUpdateMessage.
 */
package lorlelin.service.examples;

/**
 * the server receives service calls, update messages and remote device
 * connection informations.
 *
 */

public class ExampleInternalServer1 implements Runnable,
                                              lorlelin.service.b.UpdateMessageListener,
                                              lorlelin.service.device.Device,
                                              lorlelin.service.device.RemoteDeviceConnectionListener
{
  /**
   * Fixed, negative ID that getDeviceID reports and that doDemo uses as the caller ID.
   */
  public static final int INTERNAL_SERVER_DEVICE_ID = -42;






  /**
   * Registers as a listener before the thread starts, so connection info pushed by the registry
   * can arrive from construction on.
   */
  public ExampleInternalServer1() {
    // listen for remote device connection infos and start the demo thread

    lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addRemoteDeviceConnectionListener(this);
    new Thread(this, "ExampleInternalServer").start();

  }






  public long getDeviceID() {
    return this.INTERNAL_SERVER_DEVICE_ID;
  }





  /**
   * Returns an output message with ID 456 holding "RRR " followed by string parameter 0 of the
   * input. Any exception raised while reading the input or building the reply is printed and turns
   * into a null result.
   */
  public lorlelin.service.b.Message   processService(long callerID, long serviceID, lorlelin.service.b.Message inputMessage, lorlelin.service.b.UpdateMessageListener updateListener) {
    try {
      System.out.println("ExampleInternalServer1 receive service call, from: "+callerID +":" + serviceID +":" + inputMessage.getParameterString(0));
      lorlelin.service.b.Message out = lorlelin.service.b.MessageFactory.createOutputMessage(456);
      out.addParameterString("RRR " + inputMessage.getParameterString(0));
      return out;
    }
    catch (Exception e) {
      System.out.println("Exception in processService(ExampleInternalServer1): " + e);
      e.printStackTrace();
      return null;
    }
  }





  /**
   * if a local property is internaly changed, the hosting servers must
   * inform the LORLELIN engine by calling preparePropertyUpdate(), commitPropertyUpdate()
   * and in error cancelPropertyUpdate() methods.
   */
  public void preparePropertyUpdate(lorlelin.service.device.DeviceProperty[] changedProperties) throws Exception {
  }

  public void commitPropertyUpdate() throws Exception {
  }

  public void cancelPropertyUpdate() throws Exception {
  }







  /**
   * Only logs how many connection entries arrived; the entries themselves are not stored.
   */
  public void receiveRemoteDeviceConnectionInfo(lorlelin.service.device.RemoteDeviceConnectionInfo[] connectionInfo) {
    System.out.println(" *** ExampleInternalServer1 -> RemoteDevConnInfo: " + connectionInfo.length);
  }






  /**
   * An exception from the loop, including an interrupted sleep, is printed and ends the thread.
   */
  public void run() {
    try {
      for (int i = 0; i < 0; i ++) {
        doDemo(i);
        Thread.currentThread().sleep(1000);
      }
    }
    catch (Exception e) {
      System.out.println("ExampleInternalServer1 RUN method: " + e);
      e.printStackTrace();
    }
  }




  /**
   * Returns without calling anyone when the registry knows no remote devices.
   */
  private void doDemo(int c) {
    System.out.println("Demo service Call: " + c);
    lorlelin.service.device.RemoteDeviceConnectionInfo[] devices = lorlelin.service.device.DeviceRegistry.getDeviceRegistry().getRemoteDeviceConnectionInfo();
    if (devices.length == 0) return;

    // collect the distinct device IDs
    lorlelin.util.b.LongVector tmpReceiver = new lorlelin.util.b.LongVector();
    // Removes duplicate IDs with a linear search and keeps first-seen order; for example, entries
    // for devices 5, 7 and 5 yield receivers 5 and 7.
    for (int i = 0; i < devices.length; i ++) {
      boolean isExist = false;
      for (int j = 0; j < tmpReceiver.size(); j ++) {
        if (tmpReceiver.getLong(j) == devices[i].deviceID) {
          isExist = true;
          break;
        }
      }
      if (!isExist) {
        tmpReceiver.addElement(new Long(devices[i].deviceID));
      }
    }
    long[] receiverIDs = tmpReceiver.getArray();

    lorlelin.service.b.Message inputMessage = lorlelin.service.b.MessageFactory.createInputMessage(10);
    inputMessage.addParameterString("hello:" + c);
    // The modulo keeps the long parameter below 100000.
    inputMessage.addParameterLong(c % 100000);
    lorlelin.service.b.Service servicePackage = lorlelin.service.b.ServiceFactory.createService(this.getDeviceID(), 10, inputMessage);
    servicePackage.setUpdateMessageListener(this);
    lorlelin.service.b.Message[] message;
    try {
      // send messages to servers
      long time = System.currentTimeMillis();
      lorlelin.service.internal.engine.CallRunner serviceRunner = new lorlelin.service.internal.engine.CallRunner();
      // Sends the service to all receivers through a fresh CallRunner, passing 5000 as its limit,
      // and collects one message array for printing.
      message = serviceRunner.call(servicePackage, receiverIDs, 5000);
      System.out.println("Service call completed: " + this.getDeviceID()+" : " + (System.currentTimeMillis()-time)+" ms");
    }
    catch (Exception e) {
      System.out.println("Error: " + e);
      return;
    }
    // print received messages
    printMessage(message, receiverIDs);
  }

  /**
   * Pairs message[i] with receiverIDs[i] by index, which requires the reply array to be no longer
   * than the receiver list.
   */
  private  void printMessage(lorlelin.service.b.Message[] message, long[] receiverIDs) {
    for (int i = 0; i < message.length; i ++) {
      printMessage(message[i], receiverIDs[i]);
    }
  }

  /**
   * For type 1 it prints long parameter 1, for type 2 only the message ID, and for every other
   * type its type and ID.
   */
  private  void printMessage(lorlelin.service.b.Message message, long senderDeviceID) {
    if (message.getMessageType() == 1) {
      System.out.println("reply from: " + senderDeviceID + ":" + message.getParameterLong(1));
    }
    else if (message.getMessageType() == 2) {
      System.out.println("reply from: " + senderDeviceID + ":" + "Exception: " + message.getMessageID());
    }
    else {
      System.out.println("other reply (input/update): " + message.getMessageType() + ":" +  message.getMessageID());
    }
  }




  /**
   * if the service provider (sender) sends an update message back to the caller,
   * this method is called. update messages are printed.
   */
  public void processUpdateMessage(lorlelin.service.b.Message updateMessage, long senderDeviceID) {
    // Only messages of type 3 are printed; other types are ignored.
    if (updateMessage.getMessageType() == 3) {
        System.out.println("Update Message to: " + this.getDeviceID()+ "   from: " + senderDeviceID + "  message: " + updateMessage.getParameterString(0));
    }
  }


}
