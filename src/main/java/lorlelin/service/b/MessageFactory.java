/*
 * Builds messages of each of the four types as InternalMessage instances, either with no ID given
 * or with a caller-supplied ID. Each public method forwards to one of two private helpers. The
 * helpers differ only in whether setMessageID is called after construction.
 */
package lorlelin.service.b;

import lorlelin.service.internal.InternalMessage;

/**
 * MessageFactory: the factory to generate input and output messages
 * 
 */
public class MessageFactory {

	public static Message createInputMessage() {
		return createMessage(Message.MESSAGE_TYPE_INPUT);
	}
	public static Message createInputMessage(long messageID) {
		return createMessage(Message.MESSAGE_TYPE_INPUT, messageID);
	}

	public static Message createOutputMessage() {
		return createMessage(Message.MESSAGE_TYPE_OUTPUT);
	}

	public static Message createOutputMessage(long messageID) {
		return createMessage(Message.MESSAGE_TYPE_OUTPUT, messageID);
	}
	
	public static Message createUpdateMessage() {
		return createMessage(Message.MESSAGE_TYPE_UPDATE);
	}

	public static Message createUpdateMessage(long messageID) {
		return createMessage(Message.MESSAGE_TYPE_UPDATE, messageID);
	}
	
	public static Message createExceptionMessage() {
		return createMessage(Message.MESSAGE_TYPE_EXCEPTION);
	}
	
	public static Message createExceptionMessage(long messageID) {
		return createMessage(Message.MESSAGE_TYPE_EXCEPTION, messageID);
	}

	/**
	 * The ID stays at whatever InternalMessage starts with.
	 */
	private static Message createMessage(int messageType) {
		return new InternalMessage(messageType);
	}
	
	private static Message createMessage(int messageType, long messageID) {
		// Any long is passed through unchanged as the ID, including zero and negative values.
		InternalMessage imessage = new InternalMessage(messageType);
		// messageID optional
		imessage.setMessageID(messageID);
		return imessage;
	}	
}
