/*
 * Holds the fields of one decoded incoming service request: caller connection, receiver IDs,
 * service ID, message, update-listening flag, and log, lock and monitor IDs. The caller ID and
 * registree ID are kept by the parent class through super.init. Until init runs, the getters
 * return the field defaults, such as MIN_VALUE for the lock and monitor IDs.
 */
package lorlelin.service.internal.engine;

import lorlelin.service.b.Message;

public class ReceiveRegistree extends ServiceRegistree 
{
   private Message message = null;
   private long[] receiverIDs = null;
   /**
    * Equals Integer.MIN_VALUE widened to long, marking a service ID that was never set.
    */
   private long    serviceID = -2147483648L;
   private boolean listenForUpdate = false;
   private int callerConnectionID;
   private int logID;
   private int parentLogID;
   private long lockID = Long.MIN_VALUE;
   private long monitorID = Long.MIN_VALUE;
   
   /**
    * Must be called before the getters are used. The message and receiver array are stored by
    * reference, so later changes to them are seen through this object.
    */
   public void init(int callerConnectionIDL,
                    long callerIDL,
                    long[] receiverIDsL,
                    long serviceIDL,
                    Message messageL,
                    int registreeIDL,
                    boolean listenForUpdateL,
                    int logIDL,
                    int parentLogIDL,
                    long lockIDL,
                    long monitorIDL) 
   {
      super.init(callerIDL, registreeIDL);
      message = messageL;
      receiverIDs = receiverIDsL;
      serviceID = serviceIDL;
      listenForUpdate = listenForUpdateL;
      callerConnectionID = callerConnectionIDL;
      logID = logIDL;
      parentLogID = parentLogIDL; 
      lockID = lockIDL;
      monitorID = monitorIDL;
   }
   
   public long getLockID(){
      return lockID;
   }
   
   public long getMonitorID(){
      return monitorID;
   }
   
   public int getLogID() {
      return logID;
   }
   
   public int getParentLogID() {
      return parentLogID;
   }
   
   public int getCallerConnectionID() {
      return callerConnectionID;
   }

   public long getServiceID() {
      return serviceID;
   }
   
   public Message getMessage() {
      return message;
   }
   
   public long[] getReceiverIDs() {
      return receiverIDs;
   }
   
   public boolean isListenForUpdate() {
      return listenForUpdate;
   }
}
