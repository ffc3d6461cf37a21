package lorlelin.webTop.comm.a;

import lorlelin.service.b.d;
import lorlelin.service.b.h;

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
  h processService(long callerDeviceID,
                                    long serviceID,
                                    h message,
                                    d registreeCreator);
}
