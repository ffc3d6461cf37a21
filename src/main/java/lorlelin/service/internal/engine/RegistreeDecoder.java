/*
 * Builds one service request from a stream of instructions. Each instruction for this component
 * sets one field, chosen by its command ID. A device-IDs instruction carrying long-array data
 * starts a new packet by resetting state. The end-packet instruction marks completion, after which
 * getReceiveRegistree packs the fields into a ReceiveRegistree. Order matters: the message type
 * must come before the message ID, which creates the Message, and parameter values must come after
 * that.
 */
package lorlelin.service.internal.engine;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.communication.client.Instruction;
import lorlelin.service.internal.ServiceConstants;

public class RegistreeDecoder 
{
   /**
    * Taken from the user ID of the device-IDs instruction that opened the packet.
    */
   private int      sourceConnectionID;
   private long[]   deviceIDs   = null;
   private long     callerID;
   private long     serviceID;
   private byte     messageType;
   private long     messageID;
   private int      registreeID;
   private boolean  isListenForUpdate;
   private int      logID;
   private int      parentLogID;
   private long     lockID;
   private long     monitorID;
   private int      paramCount;
   private Message message = null;
   /**
    * Set only by the end-packet instruction and cleared by reset, so getReceiveRegistree yields
    * nothing for a half-received packet.
    */
   private boolean  isPacketComplete = false;
   
   public RegistreeDecoder() 
   {
      reset();
   }
   
   public void decode(Instruction instruction) throws Exception 
   {
      //check if it belongs to remote service engine
      if (instruction.getComponentID() != ServiceConstants.COMPONENT_ID) {
         // Instructions for other components leave the decoder state untouched.
         return;
      }
      
      //first instruction of a packet: receiver device IDs as long array
      if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_DEVICE_IDS &&
         instruction.getDataType() == 20) {
         // Clearing first keeps fields from the previous packet out of the new one.
         reset();
         deviceIDs = instruction.longArrayData;
         sourceConnectionID = instruction.getUserID();
      }
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_CALLER_ID) {
         callerID = instruction.longData;
      }
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_SERVICE_ID) {
         serviceID = instruction.longData;
      }
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_MESSAGE_TYPE) {
         messageType = instruction.byteData;
      }        
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_MESSAGE_ID) {
         messageID = instruction.longData;
         //0: input, 1: output, 2: exception, 3: update
         if (messageType == 0) {
            message = MessageFactory.createInputMessage(messageID);
         }
         else if (messageType == 1) {
            message = MessageFactory.createOutputMessage(messageID);
         }
         else if (messageType == 2) {
            message = MessageFactory.createExceptionMessage(messageID);
         }
         else if (messageType == 3) {
            message = MessageFactory.createUpdateMessage(messageID);
         }
         else {
            throw new Exception("DEcode error: Invalid message type: " + messageType);
         }
      }        
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_REGISTREE_ID) {
         registreeID = instruction.intData;
      }        
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_LISTENER_STATUS) {
         isListenForUpdate = instruction.boolData;
      }
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_LOG_ID) {
         logID = instruction.intData;
      }
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_PARENT_LOG_ID) {
         parentLogID = instruction.intData;
      }
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_LOCK_ID) {
         lockID = instruction.longData;
      }
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_MONITOR_ID) {
         monitorID = instruction.longData;
      }
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_PARAMS_COUNT) {
         paramCount = instruction.intData;
      }
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_PARAMS_VALUE) {
         // Parameters are appended in arrival order to the message created by the message-ID
         // instruction, so that instruction must come first.
         decodeParamValue(message, instruction);
      }
      else if (instruction.getCommandID() == ServiceConstants.COMMAND_ID_END_PACKET) {
         isPacketComplete = true;
      }
   }

   /**
    * Maps a data type code to the matching typed add call on the message. Each array code is its
    * scalar code plus 16: boolean 0/16, byte 1/17, short 2/18, int 3/19, long 4/20, float 8/24,
    * double 9/25, string 10/26. Any other code adds nothing.
    */
   private static void decodeParamValue(Message paramMessage, 
                                        Instruction instruction) 
   {
      if (instruction.getDataType() == 0) {
         paramMessage.addParameterBoolean(instruction.boolData);
      }
      else if (instruction.getDataType() == 16) {
         paramMessage.addParameterBooleanArray(instruction.boolArrayData);
      }
      else if (instruction.getDataType() == 1) {
         paramMessage.addParameterByte(instruction.byteData);
      }
      else if (instruction.getDataType() == 17) {
         paramMessage.addParameterByteArray(instruction.byteArrayData);
      }
      else if (instruction.getDataType() == 9) {
         paramMessage.addParameterDouble(instruction.doubleData);
      }
      else if (instruction.getDataType() == 25) {
         paramMessage.addParameterDoubleArray(instruction.doubleArrayData);
      }
      else if (instruction.getDataType() == 8) {
         paramMessage.addParameterFloat(instruction.floatData);
      }
      else if (instruction.getDataType() == 24) {
         paramMessage.addParameterFloatArray(instruction.floatArrayData);
      }
      else if (instruction.getDataType() == 3) {
         paramMessage.addParameterInt(instruction.intData);
      }
      else if (instruction.getDataType() == 19) {
         paramMessage.addParameterIntArray(instruction.intArrayData);
      }
      else if (instruction.getDataType() == 4) {
         paramMessage.addParameterLong(instruction.longData);
      }
      else if (instruction.getDataType() == 20) {
         paramMessage.addParameterLongArray(instruction.longArrayData);
      }
      else if (instruction.getDataType() == 2) {
         paramMessage.addParameterShort(instruction.shortData);
      }
      else if (instruction.getDataType() == 18) {
         paramMessage.addParameterShortArray(instruction.shortArrayData);
      }
      else if (instruction.getDataType() == 10) {
         paramMessage.addParameterString(instruction.stringData);
      }
      else if (instruction.getDataType() == 26) {
         paramMessage.addParameterStringArray(instruction.stringArrayData);
      }
   }
   
   /**
    * MIN_VALUE sentinels mark fields not yet received in the current packet.
    */
   private void reset() 
   {
      sourceConnectionID = 0;
      deviceIDs = null;
      callerID = Long.MIN_VALUE;
      serviceID = Long.MIN_VALUE;
      messageType = -128;
      messageID = Long.MIN_VALUE;
      registreeID = Integer.MIN_VALUE;
      isListenForUpdate = false;
      logID = Integer.MIN_VALUE;
      parentLogID = Integer.MIN_VALUE;
      paramCount = Integer.MIN_VALUE;
      message = null;
      isPacketComplete = false;
   }
   
   public boolean isPacketComplete() 
   {
      return isPacketComplete;
   }
   
   /**
    * Returns null until the end packet arrives. Each call builds a new registree, but the state
    * stays in place until the next device-IDs instruction, so repeated calls share the same
    * message and receiver array.
    */
   public ReceiveRegistree getReceiveRegistree() 
   {
      if (isPacketComplete == true) {
         ReceiveRegistree reg = new ReceiveRegistree();
         reg.init(sourceConnectionID, callerID, deviceIDs, 
                  serviceID, message, registreeID, isListenForUpdate,
                  logID, parentLogID, lockID, monitorID);
         return reg;
      }
      else {
         return null;
      }   
   }
}
