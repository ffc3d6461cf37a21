/*
 * Turns a message type into a fixed label and one parameter into text. getParamValueAsString only
 * accepts InternalMessage instances. It reads the stored data type code at the given index, then
 * calls the matching typed getter with that same index. Arrays are rendered as bracketed,
 * comma-separated lists.
 */
package lorlelin.service.b;

import lorlelin.service.internal.InternalMessage;

public class MessageFormatter {

	public static String getMessageTypeAsString(Message message) {
		// Compares against the four MESSAGE_TYPE constants in turn; any other value, e.g. 7, gives
		// "unknown message type".
		if (message.getMessageType() == Message.MESSAGE_TYPE_INPUT) {
			return new String("Input Message");
		} else if (message.getMessageType() == Message.MESSAGE_TYPE_OUTPUT) {
			return new String("Output Message");
		} else if (message.getMessageType() == Message.MESSAGE_TYPE_UPDATE) {
			return new String("Update Message");
		} else if (message.getMessageType() == Message.MESSAGE_TYPE_EXCEPTION) {
			return new String("Exception Message");
		} else {
			return new String("unknown message type");
		}
	}

	public static String getParamValueAsString(Message message, int index) {

		// A Message that is not an InternalMessage fails here with a ClassCastException.
		InternalMessage msg = (InternalMessage) message;

		// The type code alone picks the getter, so it has to match how the value at this index was
		// stored.
		int dataType = msg.getParamTypes().getInt(index);
		switch (dataType) {
			case Message.DATA_TYPE_BOOLEAN:
				
				// Concatenating with "" converts the value to text, e.g. true gives "true" and a
				// byte of -3 gives "-3".
				return msg.getParameterBoolean(index) + "";
			case Message.DATA_TYPE_BYTE:
				return msg.getParameterByte(index) + "";
			case Message.DATA_TYPE_SHORT:
				return msg.getParameterShort(index) + "";
			case Message.DATA_TYPE_INT:
				return msg.getParameterInt(index) + "";
			case Message.DATA_TYPE_LONG:
				return msg.getParameterLong(index) + "";
			case Message.DATA_TYPE_FLOAT:
				return msg.getParameterFloat(index) + "";
			case Message.DATA_TYPE_DOUBLE:
				return msg.getParameterDouble(index) + "";
			case Message.DATA_TYPE_STRING:
				// A null string becomes "null" through concatenation, unlike the array cases
				// below, which return "Null".
				return msg.getParameterString(index) + "";
			case Message.DATA_TYPE_BOOLEAN_ARRAY:
				boolean boolData[] = msg.getParameterBooleanArray(index);
				if (boolData == null) {
					return new String("Null");
				}
				// Example: {true, false} gives "[ true, false ]". An empty array gives "[  ]" with
				// two spaces, because no element or separator is written.
				String msgstr = "[ ";
				for (int i = 0; i < boolData.length; i++) {
					msgstr += boolData[i];
					if (i != boolData.length - 1) {
						msgstr += ", ";
					}
				}
				msgstr += " ]";
				return msgstr;
			case Message.DATA_TYPE_BYTE_ARRAY:
				byte byteData[] = msg.getParameterByteArray(index);
				if (byteData == null) {
					return new String("Null");
				}
				// msgstr was declared in the boolean case. Every later case assigns it before
				// reading it, because jumping straight to a case skips that earlier initializer.
				msgstr = "[ ";
				for (int i = 0; i < byteData.length; i++) {
					msgstr += byteData[i];
					if (i != byteData.length - 1) {
						msgstr += ", ";
					}
				}
				msgstr += " ]";
				return msgstr;
			case Message.DATA_TYPE_SHORT_ARRAY:
				short shortData[] = msg.getParameterShortArray(index);
				if (shortData == null) {
					return new String("Null");
				}
				msgstr = "[ ";
				for (int i = 0; i < shortData.length; i++) {
					msgstr += shortData[i];
					if (i != shortData.length - 1) {
						msgstr += ", ";
					}
				}
				msgstr += " ]";
				return msgstr;
			case Message.DATA_TYPE_INT_ARRAY:
				int intData[] = msg.getParameterIntArray(index);
				if (intData == null) {
					return new String("Null");
				}
				msgstr = "[ ";
				for (int i = 0; i < intData.length; i++) {
					msgstr += intData[i];
					if (i != intData.length - 1) {
						msgstr += ", ";
					}
				}
				msgstr += " ]";
				return msgstr;
			case Message.DATA_TYPE_LONG_ARRAY:
				long longData[] = msg.getParameterLongArray(index);
				if (longData == null) {
					return new String("Null");
				}
				msgstr = "[ ";
				for (int i = 0; i < longData.length; i++) {
					msgstr += longData[i];
					if (i != longData.length - 1) {
						msgstr += ", ";
					}
				}
				msgstr += " ]";
				return msgstr;
			case Message.DATA_TYPE_FLOAT_ARRAY:
				float floatData[] = msg.getParameterFloatArray(index);
				if (floatData == null) {
					return new String("Null");
				}
				msgstr = "[ ";
				for (int i = 0; i < floatData.length; i++) {
					msgstr += floatData[i];
					if (i != floatData.length - 1) {
						msgstr += ", ";
					}
				}
				msgstr += " ]";
				return msgstr;
			case Message.DATA_TYPE_DOUBLE_ARRAY:
				double doubleData[] = msg.getParameterDoubleArray(index);
				if (doubleData == null) {
					return new String("Null");
				}
				msgstr = "[ ";
				for (int i = 0; i < doubleData.length; i++) {
					msgstr += doubleData[i];
					if (i != doubleData.length - 1) {
						msgstr += ", ";
					}
				}
				msgstr += " ]";
				return msgstr;
			case Message.DATA_TYPE_STRING_ARRAY:
				String stringData[] = msg.getParameterStringArray(index);
				if (stringData == null) {
					return new String("Null");
				}
				msgstr = "[ ";
				for (int i = 0; i < stringData.length; i++) {
					msgstr += stringData[i];
					if (i != stringData.length - 1) {
						msgstr += ", ";
					}
				}
				msgstr += " ]";
				return msgstr;

			// DATA_TYPE_ITEM_REFERENCE and any unlisted code end up here. They print the fixed
			// text "value" instead of the parameter.
			default:
				return new String("value");
		}
	}
}
