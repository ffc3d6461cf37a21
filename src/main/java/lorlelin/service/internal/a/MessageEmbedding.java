/*
 * Packs one message inside another and unpacks it again. embedMessage appends a header of type
 * (byte), ID (long) and parameter count (int) to the target, then the embedded message's own types
 * and values. getEmbededMessage reads that header at a given index and rebuilds a message of the
 * same kind from the parameters that follow. Both methods cast their arguments to InternalMessage.
 */
package lorlelin.service.internal.a;

import java.util.Vector;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.service.internal.InternalMessage;
import lorlelin.util.b.IntVector;

public class MessageEmbedding {
	
	public static int embedMessage(Message targetMessage, Message messageToEmbed) {
		InternalMessage target = (InternalMessage) targetMessage;
		InternalMessage message = (InternalMessage) messageToEmbed;
		
		IntVector dataTypes = target.getParamTypes();
		IntVector addDataTypes = message.getParamTypes();
		Vector dataValues = target.getParamValues();
		Vector addDataValues = message.getParamValues();
		
		// The header starts at this index, and it is returned for later use with
		// getEmbededMessage. For example, a target with 2 values gets its header at 2, 3 and 4,
		// and 3 embedded values at 5 to 7.
		int startIndex = dataValues.size();
		
		// header of the embedded message: type, id, parameter count
		target.addParameterByte((byte) message.getMessageType());
		target.addParameterLong(message.getMessageID());
		target.addParameterInt(message.getParameterCount());
		
		for (int i = 0; i < addDataTypes.size(); i++) {
			dataTypes.addElement(addDataTypes.elementAt(i));
		}
		
		for (int i = 0; i < addDataValues.size(); i++) {
			dataValues.addElement(addDataValues.elementAt(i));
		}
		
		return startIndex;
	}
	
	public static Message getEmbededMessage(Message message, int startMessageIndex) {
		int messageType = message.getParameterByte(startMessageIndex);
		long messageID = message.getParameterLong(startMessageIndex + 1);
		long paramCount = message.getParameterInt(startMessageIndex + 2);
		
		Message result = null;
		// Type codes are 0 input, 3 update, 2 exception and 1 output; any other code returns null
		// with nothing copied.
		if (messageType == 0) {
			result = MessageFactory.createInputMessage(messageID);
		} else if (messageType == 3) {
			result = MessageFactory.createUpdateMessage(messageID);
		} else if (messageType == 2) {
			result = MessageFactory.createExceptionMessage(messageID);
		} else if (messageType == 1) {
			result = MessageFactory.createOutputMessage(messageID);
		} else {
			return null;
		}
		
		IntVector dataTypes = ((InternalMessage) message).getParamTypes();
		IntVector resultDataTypes = ((InternalMessage) result).getParamTypes();
		
		// Skips the three header entries and copies exactly paramCount entries, so anything stored
		// after them is left out.
		for (int i = startMessageIndex + 3; i < startMessageIndex + paramCount + 3; i++) {
			resultDataTypes.addElement(dataTypes.elementAt(i));
		}
		
		Vector dataValues = ((InternalMessage) message).getParamValues();
		Vector resultDataValues = ((InternalMessage) result).getParamValues();
		
		for (int i = startMessageIndex + 3; i < startMessageIndex + paramCount + 3; i++) {
			resultDataValues.addElement(dataValues.elementAt(i));
		}
		
		return result;
	}
}
