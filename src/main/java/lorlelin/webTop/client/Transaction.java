/*
 * Builds one batched database transaction as a single service message and sends it to the servers.
 * The constructor writes a header, each append method then adds one record or a bare value to the
 * shared message in call order, and processTransaction closes the batch with a terminator byte,
 * sends it and reads the reply. On success the reply supplies parallel old/new ID arrays, which
 * getRemappedID uses to translate non-positive IDs into the IDs the server assigned. deleteNode is
 * a separate static call that does not use the batch.
 */
package lorlelin.webTop.client;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.webTop.client.databaseObject.TableSetManager;
import lorlelin.webTop.client.databaseObject.UserData;
import lorlelin.webTop.client.databaseObject.DataInstance;
import lorlelin.webTop.client.databaseObject.DeviceData;

@SuppressWarnings("static-access")
public class Transaction {
	/**
	 * The one message every append call writes into; the receiver reads it as a stream, so the
	 * order of calls is the record format.
	 */
	private Message message;
	/**
	 * Record type codes, written as the first byte of each record; TRANSACTION_TYPE_NONE is the
	 * terminator appended by processTransaction.
	 */
	public static final byte TRANSACTION_TYPE_DELETE = 1; 
	public static final byte TRANSACTION_TYPE_INSERT = 2; 
	public static final byte TRANSACTION_TYPE_UPDATE = 3; 
	public static final byte TRANSACTION_TYPE_NONE = 4; 
	public static final byte TRANSACTION_TYPE_INSERT_NOTIFICATION = 5; 
	public static final byte TRANSACTION_TYPE_EMAIL = 6; 
	
	/**
	 * Table codes, cast to a byte as the second byte of delete, insert, update and notification
	 * records.
	 */
	public static final byte TABLE_ID_DEVICE = 0; 
	public static final byte TABLE_ID_NODE = 1; 
	public static final byte TABLE_ID_USER = 2; 
	public static final byte TABLE_ID_GRANT = 3; 
	public static final byte TABLE_ID_GRANT_PERMISSION = 4; 
	public static final byte TABLE_ID_NOTE = 5; 

	/**
	 * Column positions restart at zero for each table, so the same number names different columns
	 * in different tables.
	 */
	public static final byte COLUMN_ID_Device_deviceType = 0;
	public static final byte COLUMN_ID_Device_nodeID = 1;
	public static final byte COLUMN_ID_Device_name = 2;
	public static final byte COLUMN_ID_Device_description = 3;
	public static final byte COLUMN_ID_Device_flags = 4;
	public static final byte COLUMN_ID_Device_properties = 5;
	
	public static final byte COLUMN_ID_Node_name = 0;
	public static final byte COLUMN_ID_Node_description = 1;
	public static final byte COLUMN_ID_Node_connectionID = 2;
	public static final byte COLUMN_ID_Node_authCode = 3;
	public static final byte COLUMN_ID_Node_ownerID = 4;
	public static final byte COLUMN_ID_Node_flags = 5;
	public static final byte COLUMN_ID_Node_attributesXml = 6;
	
	public static final byte COLUMN_ID_User_attributesXml = 0;
	public static final byte COLUMN_ID_User_status = 1; 

	public static final byte COLUMN_ID_Grant_userData = 0;
	public static final byte COLUMN_ID_Grant_deviceData = 1;
	public static final byte COLUMN_ID_Grant_attributesXml = 2;
	public static final byte COLUMN_ID_Grant_status = 3;
	
	public static final byte COLUMN_ID_GrantPermission_grantID = 0;
	public static final byte COLUMN_ID_GrantPermission_permissionCode = 1;
	
	public static final byte COLUMN_ID_Note_userItemID = 0;
	public static final byte COLUMN_ID_Note_creationTime = 1;
	public static final byte COLUMN_ID_Note_noteType = 2;
	public static final byte COLUMN_ID_Note_priority = 3;
	public static final byte COLUMN_ID_Note_bodyHtml = 4;
	public static final byte COLUMN_ID_Note_attributesXml = 5;
	public static final byte COLUMN_ID_Note_status = 6;
	public static final byte COLUMN_ID_Note_parentID = 7;
	
	public static final int TRANSACTION_VERSION = 2;

	/**
	 * Read by both the constructor and processTransaction, so the header format and the service ID
	 * (10026 or 10006) always agree.
	 */
	private boolean activateV2 = true; 
	
	/**
	 * With V2 the message starts with the version int and then the root user item ID, before any
	 * record.
	 */
	public Transaction(){
		if(activateV2){
			
			message = MessageFactory.createInputMessage(10026L);
			
			message.addParameterInt(TRANSACTION_VERSION);
			
			message.addParameterInt(TableSetManager.getRootUserItemID());
		}
		else{
			message = MessageFactory.createInputMessage(10006L);		
		}
	}

	public Message getTransactionMessage(){
		return message;
	}
	
	public void appendEndTransaction(){
		message.addParameterByte(TRANSACTION_TYPE_NONE);		
	}

	
	/**
	 * Delete record layout: type byte, table byte, instance ID int; tableID is truncated to a
	 * byte, so for example 200 would be sent as -56.
	 */
	public void appendDelete(int tableID, DataInstance tableData){
		message.addParameterByte(TRANSACTION_TYPE_DELETE);		
		message.addParameterByte((byte)tableID);
		message.addParameterInt(tableData.getInstanceID());		
	}
	
	/**
	 * Same layout as a delete record but with the insert code; the two println calls only trace to
	 * standard output.
	 */
	public void appendInsert(int tableID, DataInstance tableData){
		System.out.println("***appendInsert() tableID: " + tableID);
		message.addParameterByte(TRANSACTION_TYPE_INSERT);		
		message.addParameterByte((byte)tableID);		
		message.addParameterInt(tableData.getInstanceID());
		System.out.println("*** tableData.getInstanceID(): " + tableData.getInstanceID());
	}

	/**
	 * Writes one delete record per ID in array order; an empty array writes nothing.
	 */
	public void appendDeletes(int tableID, int[] instanceIDs){
		for(int i=0; i<instanceIDs.length; i++) {
			int instanceID = instanceIDs[i];
			appendDelete(tableID, instanceID);
		}		
	}

	public void appendDelete(int tableID, int instanceID){
		message.addParameterByte(TRANSACTION_TYPE_DELETE);		
		message.addParameterByte((byte)tableID);
		message.addParameterInt(instanceID);		
	}
	
	public void appendInsert(int tableID, int instanceID){
		System.out.println("***appendInsert() tableID: " + tableID);
		message.addParameterByte(TRANSACTION_TYPE_INSERT);
		message.addParameterByte((byte)tableID);
		message.addParameterInt(instanceID);
		System.out.println("***appendInsert() instanceID: " + instanceID);
	}

	/**
	 * Update record: the usual type, table and ID fields, followed by the column positions as a
	 * byte array.
	 */
	public void appendUpdate(int tableID, DataInstance tableData, byte[] columnIndices){
		message.addParameterByte(TRANSACTION_TYPE_UPDATE);
		message.addParameterByte((byte)tableID);		
		message.addParameterInt(tableData.getInstanceID());		
		message.addParameterByteArray(columnIndices);		
	}
	
	/**
	 * Email record has no table byte: type byte, an int 1, sender ID and name, recipient ID and
	 * name, subject, body, then the device ID.
	 */
	public void appendEmail(UserData fromUser, String fromName, 
			UserData toUser, String toName, String subject, String body, DeviceData deviceData){
		message.addParameterByte(TRANSACTION_TYPE_EMAIL);
		message.addParameterInt(1);
		message.addParameterInt(fromUser.getInstanceID());
		message.addParameterString(fromName);
		message.addParameterInt(toUser.getInstanceID());
		message.addParameterString(toName);
		message.addParameterString(subject);
		message.addParameterString(body);
		// A null device is encoded as -1.
		message.addParameterInt(deviceData==null ? -1 : deviceData.getInstanceID());
	}
	
	/**
	 * Same layout as an insert record but tagged with the insert-notification code.
	 */
	public void appendInsertNotification(int tableID, int instanceID){
		message.addParameterByte(TRANSACTION_TYPE_INSERT_NOTIFICATION);
		message.addParameterByte((byte)tableID);
		message.addParameterInt(instanceID);
	}
	
	/**
	 * The appendDataValue overloads write untagged values after a record, so the receiver must
	 * know their order and types; the DataInstance overload sends only its instance ID as an int.
	 */
	public void appendDataValue(int value){
		message.addParameterInt(value);		
	}
	
	public void appendDataValue(String value){
		message.addParameterString(value);		
	}
	
	public void appendDataValue(DataInstance value){
		message.addParameterInt(value.getInstanceID());		
	}
	
	public void appendDataValue(long value){
		message.addParameterLong(value);		
	}
	
	/**
	 * Returns true only when a reply arrives, is not an exception reply (type 2), and its boolean
	 * parameter 0 is true; on a false status the reason in parameter 1 is printed.
	 */
	public boolean processTransaction(boolean displayErrorMessageOnFailure){
		boolean status = false;
		// The terminator must be the last record, so it is added just before sending.
		appendEndTransaction();		
		
		
		int serviceID = 10006;
		if(activateV2){
			
			serviceID = 10026;
		}
		
		Message outgoingMessage = lorlelin.util.io.LegacyServiceCalls.callServiceToServers(message, serviceID, -1);
		
		// message type 2 is an exception reply
		if(outgoingMessage != null && outgoingMessage.getMessageType() != 2){
			status = outgoingMessage.getParameterBoolean(0);
			if(status == false){
				String errorCause = outgoingMessage.getParameterString(1);
				System.out.println("Transaction Error: " + errorCause);
			}
			else{
				
				if(activateV2){        
					// On success the reply carries parallel arrays at parameters 1 and 2:
					// oldIDs[i] was replaced by newIDs[i]; they are kept in fields for
					// getRemappedID, the loop only logs them, and the whole reply goes to the user
					// table set manager.
					oldIDs = outgoingMessage.getParameterIntArray(1);
					newIDs = outgoingMessage.getParameterIntArray(2);
					TableSetManager userTableSetManager = TableSetManager.getUserTableSetManager();
					if(oldIDs != null && newIDs != null && userTableSetManager != null){
						for(int i=0; i<oldIDs.length; i++){
							int oldID = oldIDs[i];
							int newID = newIDs[i];
							System.out.println("REMAP: " + oldID + " => " + newID);
						}
						userTableSetManager.processUserMessage(outgoingMessage);
					}
					System.out.println("Done");
				}
			}
		}
		else{
			System.out.println("Result of Process Transaction is null or exception");
			if(outgoingMessage != null)
				System.out.println("   Exception ID: " + outgoingMessage.getMessageID());
		}
		return status;
	}
	
	/**
	 * Set only by a successful V2 processTransaction.
	 */
	int[] oldIDs;
	int[] newIDs;
	
	/**
	 * Positive IDs are returned unchanged; zero or negative IDs are looked up in oldIDs. Example:
	 * oldIDs {-1, -2}, newIDs {40, 41}: -2 gives 41, 5 gives 5, -3 gives -1.
	 */
	public int getRemappedID(int ID){
		int returnID = -1;
		
		if(ID > 0) return ID;
			for(int i=0; i<oldIDs.length; i++) {
				int oldID = oldIDs[i];
				if(ID == oldID) return newIDs[i];
			}
			
		return returnID;
	}
	
	/**
	 * Sends the node ID to service 10014; returns true only when the reply has ID 10015 and its
	 * first boolean parameter is true.
	 */
	public static boolean deleteNode(int nodeID){
		boolean status = false;
	
	    Message inputMessage = MessageFactory.createInputMessage(10014L);
	    inputMessage.addParameterInt(nodeID); 

	   
	    Message outputMessage = lorlelin.util.io.LegacyServiceCalls.callServiceToServers(inputMessage, 10014L, 10015L);
       
        if(outputMessage != null && outputMessage.getMessageID() == 10015L){
            status = outputMessage.getParameterBoolean(0);
        }
	
		return status;
	}	

}
