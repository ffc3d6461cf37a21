package lorlelin.webTop.comm.a;

import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.b.Message;

/**
 * An interface which provides an approach on processing
 * call messages with certain <em>callerDeviceID</em>.
 */
public interface InternalCallProcessor{

  void initializeInternalCallProcessor();

  void terminateInternalCallProcessor();

  /**
   * Processes one call message from the given caller device for the given service ID and returns
   * the reply message.
   */
  Message processService(long callerDeviceID,
                                    long serviceID,
                                    Message message,
                                    UpdateMessageListener registreeCreator);
}
