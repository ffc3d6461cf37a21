/*
 * Handles one decoded remote request on a worker thread. run first checks whether the request
 * targets an engine-internal receiver: -1000 for cancellation, -1003 for device-info discovery. If
 * so, it handles the request there and stops. Otherwise it creates the service, runs it locally
 * through DeviceManager, encodes and sends each non-null reply through the lab client, and then
 * removes the registree from ReceiveRegister. As an UpdateMessageListener, it forwards update
 * messages produced during execution. init and setLabClient supply the state that run reads, so
 * both come first.
 */
package lorlelin.service.internal.engine;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.p;
import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Service;
import lorlelin.service.b.ServiceFactory;
import lorlelin.service.b.Message;
import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.internal.InternalMessage;
import lorlelin.service.internal.ServiceConstants;

public class ServiceRequestRunner
         implements Runnable, UpdateMessageListener 
{
   private ReceiveRegistree receiveRegistree = null;
   private ReceiveRegister receiveRegister = null;
   private p labClient = null;
   /**
    * Passed to DeviceManager to scope which remote device lists this runner reads and changes.
    */
   private long remoteServiceEngineID = -1;
   
   public void init(ReceiveRegistree receiveRegistreeL, 
                    ReceiveRegister receiveRegisterL,
                    long remoteServiceEngineID) {
      receiveRegistree = receiveRegistreeL;
      receiveRegister = receiveRegisterL;
      this.remoteServiceEngineID = remoteServiceEngineID;
   }
   
   public void setLabClient(p labClientL) {
      labClient = labClientL;
   }
   
   public void run() {
   
      // Internal engine requests are consumed here and never executed as a service.
      boolean shouldReturn = processInternalEngineMessage();
      if (shouldReturn == true) return;
         
      //make and execute the service for this callerID
      DeviceManager deviceManager = DeviceManager.getDeviceManager();
      Service service = ServiceFactory.createService(receiveRegistree.getCallerID(),
                                                     receiveRegistree.getServiceID(),
                                                     receiveRegistree.getMessage());
      // Only when the caller asked for updates does the service get this runner as its listener,
      // which routes updates to processUpdateMessage.
      if (receiveRegistree.isListenForUpdate() == true) {
         service.setUpdateMessageListener(this);
      }
      
      // Sized from the receiver IDs, so messages[index] is the reply of receiver
      // getReceiverIDs()[index], which is then encoded as that reply's sender.
      ReturnMessages returnMessages = 
                        new ReturnMessages(receiveRegistree.getReceiverIDs());
      deviceManager.executeLocalCall(service, 
                                     returnMessages,
                                     -11111111,
                                     receiveRegistree.getLockID());

      // Read right after executeLocalCall, so the replies it holds when the call returns are the
      // ones sent.
      Message messages[] = returnMessages.getMassages();
      // A cancelled request sends no replies but is still unregistered below.
      if (service.getInputMessage().isCancelled() == false) {
         //send the reply
         //NOTE: if any reply is null, that means no reply should be sent.
         for (int index = 0; index < messages.length; index++) {
            if (messages[index] != null) {
               // Each reply has its own try, so one failed encode or send does not stop the
               // remaining replies.
               try {
                  DataPacket dataPacket = RemoteServiceEncoder.encode(
                                                      labClient.userID,
                                                      receiveRegistree.getCallerConnectionID(),
                                                      receiveRegistree.getCallerID(),
                                                      receiveRegistree.getReceiverIDs()[index],
                                                      receiveRegistree.getServiceID(),
                                                      (InternalMessage)messages[index],
                                                      receiveRegistree.getRegistreeID(),
                                                      false, //isUpdate
                                                      receiveRegistree.getLogID(),
                                                      receiveRegistree.getParentLogID(),
                                                      Long.MIN_VALUE,//executionID
                                                      Long.MIN_VALUE); //pipeID
                  if (dataPacket != null) {
                     // Replies use the confirmed send, while updates below use the plain
                     // sendDataPacket.
                     labClient.sendDataPacketConfirm(dataPacket);
                  }
               }
               catch (Exception e) {
                  System.out.println("Error in sending service response: " + e);
               }
            }
         }
      }
      //unregister
      receiveRegister.remove(receiveRegistree);
   }

   /**
    * Sends an update only when the reporting device still exists in DeviceManager. The packet
    * reuses the registree's connection, caller, service, registree and log IDs, so it is addressed
    * like a reply to the original request.
    */
   public void processUpdateMessage(Message message,
                                    long receiverDeviceID) {
      try {
         if (DeviceManager.getDeviceManager().isDeviceExist(receiverDeviceID) == true) {
            DataPacket dataPacket = RemoteServiceEncoder.encode(
                                                labClient.userID,
                                                receiveRegistree.getCallerConnectionID(),
                                                receiveRegistree.getCallerID(),
                                                receiverDeviceID,
                                                receiveRegistree.getServiceID(),
                                                (InternalMessage)message,
                                                receiveRegistree.getRegistreeID(),
                                                false, //isUpdate
                                                receiveRegistree.getLogID(),
                                                receiveRegistree.getParentLogID(),
                                                Long.MIN_VALUE,//executionID
                                                Long.MIN_VALUE); //pipeID
            if (dataPacket != null) {
               labClient.sendDataPacket(dataPacket);
               System.out.println("Update sent --->!!!!!!!!!!!!!!******** from: " + receiverDeviceID + "   for: " + receiveRegistree.getCallerID());
            }
         }
      }
      catch (Exception e) {
         System.out.println("Error in sending update message from runner: " + e);
      }
   }
   
   /**
    * Returns true when the registree targets exactly one internal receiver, and false otherwise.
    * In both internal branches the registree is removed first, so it is gone even if handling
    * throws. Exceptions are logged and still yield true.
    */
   private boolean processInternalEngineMessage() {
      long[] receiverIDs = receiveRegistree.getReceiverIDs();

      //engine service receiver
      if (receiverIDs != null && receiverIDs.length == 1 && 
         receiverIDs[0] == -1000L) {
         try {
            //unregister
            receiveRegister.remove(receiveRegistree);
            
            Message message = receiveRegistree.getMessage();
            //cancel request
            if (receiveRegistree.getServiceID() == ServiceConstants.SERVICE_ID_SERVICE_CANCELATION &&
               message.getMessageID() == ServiceConstants.MESSAGE_ID_INPUT_SERVICE_CANCEL_REQUEST) {
               //set cancel
               ReceiveRegistree cancelRegistree = 
                     receiveRegister.getReceiveRegistree(receiveRegistree.getCallerID(),
                                                         message.getParameterInt(0));
               if (cancelRegistree != null) {
                  InternalMessage iMessage = (InternalMessage)cancelRegistree.getMessage();
                  if (iMessage != null) {
                     iMessage.setIsCancelled(true);
                  }
               }
            }
         }
         catch (Exception e) {
            System.out.println("Error in processing internnal engine message: " + e);
         }
         return true;
      }
      //device info engine service receiver
      else if (receiverIDs != null && receiverIDs.length == 1 && 
         receiverIDs[0] == -1003L) {
         try {
            //unregister
            receiveRegister.remove(receiveRegistree);
            
            Message message = receiveRegistree.getMessage();
            //device info registration
            if (receiveRegistree.getServiceID() == ServiceConstants.SERVICE_ID_DISCOVERY_DEVICE_INFO &&
               message.getMessageID() == ServiceConstants.MESSAGE_ID_INPUT_DISCOVERY_DEVICE_INFO) {
               long versionL = message.getParameterLong(0); 
               long sourceConnectionIDL = message.getParameterLong(1);
               long[] deviceIDsL = message.getParameterLongArray(2);
               long[] deviceTypeIDsL = message.getParameterLongArray(3);
               String[] deviceNamesL = message.getParameterStringArray(4);
               long[] undefinesL = message.getParameterLongArray(5);
               sendConfirmationReply(versionL, sourceConnectionIDL);
               processDeviceInfo(sourceConnectionIDL, deviceIDsL, deviceTypeIDsL, deviceNamesL);
               processUndefinedDeviceIDs(undefinesL, sourceConnectionIDL);
            }
            //device info confirmation
            else if (receiveRegistree.getServiceID() == ServiceConstants.SERVICE_ID_DISCOVERY_DEVICE_INFO_CONFIRMATION &&
               message.getMessageID() == ServiceConstants.MESSAGE_ID_INPUT_DISCOVERY_DEVICE_INFO_CONFIRMATION) {
               long versionL = message.getParameterLong(0);   
               long destinationConnectionIDL = message.getParameterLong(1);
               processDeviceInfoConfirmation(labClient.canID, destinationConnectionIDL, versionL);
            }
         }
         catch (Exception e) {
            System.out.println("Error in processing internnal engine message: " + e);
         }
         return true;
      }
      else {
         return false;
      }
   }
   
   /**
    * Builds a confirmation input message holding the version and this client's userID, addressed
    * to the -1003 receiver on the source connection, which the remote runner handles in its
    * confirmation branch. The registree ID is the next sequence number of the remote service
    * engine. Without a lab client it does nothing.
    */
   private void sendConfirmationReply(long version, long sourceConnectionIDL) {
      try {
         if (labClient == null) {
            return;
         }
         Message message = MessageFactory.createInputMessage(ServiceConstants.MESSAGE_ID_INPUT_DISCOVERY_DEVICE_INFO_CONFIRMATION);
         message.addParameterLong(version);
         message.addParameterLong(labClient.userID);
         
         DataPacket packet = RemoteServiceEncoder.encode(
                                     labClient.userID,
                                     new long[] {sourceConnectionIDL},
                                     new long[] {-1003L},
                                     -1003L,
                                     ServiceConstants.SERVICE_ID_DISCOVERY_DEVICE_INFO_CONFIRMATION,
                                     (InternalMessage)message,
                                     DeviceManager.getDeviceManager().getRemoteServiceEngine().getNextSequenceNumber(),
                                     false, //isUpdate
                                     -1, //logID
                                     -1, //parentLogID
                                     Long.MIN_VALUE,//executionID
                                     Long.MIN_VALUE); //pipeID
         labClient.sendDataPacket(packet);
      }
      catch (Exception e) {
         System.out.println("Error in sendConfirmationReply (ServiceRequestRunner): " + e);
      }
   }
   
   /**
    * Syncs the stored remote device list for the source connection with the received one in two
    * passes: first remove, then add. For example, current {1,2,3} and received {2,4} removes 1 and
    * 3, adds 4, and notifies the discovery engine once. A null list leaves everything unchanged.
    */
   private void processDeviceInfo(long sourceConnectionID, long[] deviceIDs, long[] deviceIDTypes, String[] deviceNames)  {
      try {
         if (deviceIDs == null) {
            return;
         }
         
         DeviceManager deviceManager = DeviceManager.getDeviceManager();
         boolean isAnythingChanged = false;

         long[] currentDeviceIDs =     
            deviceManager.getRemoteDeviceIDs(sourceConnectionID, 
                                             remoteServiceEngineID); 
         int currentDeviceCount = currentDeviceIDs == null ? 0 : currentDeviceIDs.length;
         
         //first remove the non-using ones
         long deviceIDtoRemove = Long.MIN_VALUE;
         for (int i = 0; i < currentDeviceCount; i++) {
            deviceIDtoRemove = currentDeviceIDs[i];
            
            //if there is one in the new list, keep it.
            for (int j = 0; j < deviceIDs.length; j++) {
               if (deviceIDs[j] == deviceIDtoRemove) {
                  deviceIDtoRemove = Long.MIN_VALUE;
                  break;
               }
            }
            //no equal device ID. Therefore remove this one.
            if (deviceIDtoRemove != Long.MIN_VALUE) {
               deviceManager.removeRemoteDeviceID(deviceIDtoRemove, 
                                                  sourceConnectionID, 
                                                  remoteServiceEngineID);
               isAnythingChanged = true;
            }
         }
         //a list holding only the negative-update marker adds nothing
         if (deviceIDs.length != 1 || deviceIDs[0] != -9223372036854775807L) {
            for (int i = 0; i < deviceIDs.length; i++) {
               long deviceID = deviceIDs[i];
               
               boolean found = false;
               
               //check if we have it
               for (int j = 0; j < currentDeviceCount; j++) {
                  long currentDeviceID = currentDeviceIDs[j];
                  if (currentDeviceID == deviceID) {
                     found = true;
                     break;
                  }
               }   
               if (found == false) {
                  deviceManager.addRemoteDeviceID(deviceIDs[i], 
                                                  sourceConnectionID, 
                                                  remoteServiceEngineID);
                  isAnythingChanged = true;
               }
            }
         }

            //if anything is changed (added or removed), then 
            //inform the controller through DiscoveryEngine
            if (isAnythingChanged == true) {         
               deviceManager.getRemoteDiscoveryEngine(labClient.canID)
                            .updateConnectionInfo(sourceConnectionID);
            }
         }
         catch (Exception e) {
            System.out.println("Error in processDeviceInfo (ServiceRequestRunner): " + e);
            e.printStackTrace();
         }
   } 

   /**
    * If this client's userID appears among the undefined IDs, resets the discovery engine's
    * version info and the monitor info updater for the source connection, then stops at that first
    * match. A null list or a marker-only list is ignored.
    */
   private void processUndefinedDeviceIDs(long[] connectionIDsL, long sourceConnectionIDL) {
      if (connectionIDsL == null || (connectionIDsL.length == 1 && connectionIDsL[0] == -9223372036854775807L)) {
         return; 
      }
      else if (labClient == null){
         return;
      }
      
      for (int i = 0; i < connectionIDsL.length; i++) {
         if (labClient.userID == connectionIDsL[i]) {
            DeviceManager.getDeviceManager().getRemoteDiscoveryEngine(labClient.canID).resetVersionRemoteDeviceConnectionInfo(sourceConnectionIDL);
            DeviceManager.getDeviceManager().resetMonitorInfoUpdater(sourceConnectionIDL, remoteServiceEngineID);
            return;
         }
      }   
   }

   /**
    * Forwards the confirmed version for the destination connection to the discovery engine of the
    * given canID.
    */
   private void processDeviceInfoConfirmation(int canID, long destinationConnectionIDL, long versionL) 
   {
      DeviceManager.getDeviceManager().getRemoteDiscoveryEngine(canID).receiveConfirmation(destinationConnectionIDL, versionL);
   }                  
}
