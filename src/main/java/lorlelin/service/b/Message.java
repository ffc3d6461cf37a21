/*
 * Describes a message as a type, an ID and an ordered list of typed parameters, with add, set and
 * get methods for each Java type and its array form. MessageFactory creates the instances as
 * InternalMessage. MessageFormatter reads each parameter's data type code to choose which getter
 * renders its value.
 */
package lorlelin.service.b;

/**
 * Message: help to execute services
 */

public interface Message {
	
	/**
	 * The four message kinds. MessageFactory stamps one of them on each message it creates, and
	 * MessageFormatter maps each one to a label.
	 */
	public static final int MESSAGE_TYPE_INPUT = 0;
	public static final int MESSAGE_TYPE_OUTPUT = 1;
	public static final int MESSAGE_TYPE_EXCEPTION = 2;
	public static final int MESSAGE_TYPE_UPDATE = 3;
	/**
	 * Parameter data type codes. The (byte) casts leave every value unchanged because each fits in
	 * a signed byte. Each array code is its scalar code plus 0x10, e.g. DATA_TYPE_INT 0x3 and
	 * DATA_TYPE_INT_ARRAY 0x13.
	 */
	public static final int DATA_TYPE_BOOLEAN = (byte)0;
	public static final int DATA_TYPE_BYTE    = (byte)0x1;
	public static final int DATA_TYPE_SHORT   = (byte)0x2;
	public static final int DATA_TYPE_INT     = (byte)0x3;
	public static final int DATA_TYPE_LONG    = (byte)0x4;
	public static final int DATA_TYPE_FLOAT   = (byte)0x8;
	public static final int DATA_TYPE_DOUBLE  = (byte)0x9;
	public static final int DATA_TYPE_STRING  = (byte)0xA;
	public static final int DATA_TYPE_BOOLEAN_ARRAY = (byte)0x10;
	public static final int DATA_TYPE_BYTE_ARRAY    = (byte)0x11;
	public static final int DATA_TYPE_SHORT_ARRAY   = (byte)0x12;
	public static final int DATA_TYPE_INT_ARRAY     = (byte)0x13;
	public static final int DATA_TYPE_LONG_ARRAY    = (byte)0x14;
	public static final int DATA_TYPE_FLOAT_ARRAY   = (byte)0x18;
	public static final int DATA_TYPE_DOUBLE_ARRAY  = (byte)0x19;
	public static final int DATA_TYPE_STRING_ARRAY  = (byte)0x1A;
	/**
	 * No add, set or get method here takes this type, and MessageFormatter has no case for it, so
	 * it prints as "value".
	 */
	public static final int DATA_TYPE_ITEM_REFERENCE = (byte)0x20;

	public int getMessageType();

	public long getMessageID();

	public void setMessageID(long id);

	/**
	 * MessageFormatter passes the same index to the type lookup and to the typed getter, so an
	 * index counts every parameter, whatever its type.
	 */
	public void addParameterByte(byte param);

	public void setParameterByte(byte param, int index);

	public byte getParameterByte(int index);
	
	public void addParameterShort(short param);

	public void setParameterShort(short param, int index);

	public short getParameterShort(int index);

	public void addParameterInt(int param);

	public void setParameterInt(int param, int index);

	public int getParameterInt(int index);

	public void addParameterLong(long param);

	public void setParameterLong(long param, int index);

	public long getParameterLong(int index);

	public void addParameterFloat(float param);

	public void setParameterFloat(float param, int index);

	public float getParameterFloat(int index);

	public void addParameterDouble(double param);

	public void setParameterDouble(double param, int index);

	public double getParameterDouble(int index);

	public void addParameterString(String param);

	public void setParameterString(String param, int index);

	public String getParameterString(int index);

	public void addParameterBoolean(boolean param);

	public void setParameterBoolean(boolean param, int index);

	public boolean getParameterBoolean(int index);
	
	public void addParameterByteArray(byte[] param);

	public void setParameterByteArray(byte[] param, int index);

	public byte[] getParameterByteArray(int index);

	public void addParameterShortArray(short[] param);

	public void setParameterShortArray(short[] param, int index);

	public short[] getParameterShortArray(int index);
	
	public void addParameterIntArray(int[] param);

	public void setParameterIntArray(int[] param, int index);

	public int[] getParameterIntArray(int index);
	
	public void addParameterLongArray(long[] param);

	public void setParameterLongArray(long[] param, int index);

	public long[] getParameterLongArray(int index);


	public void addParameterFloatArray(float[] param);

	public void setParameterFloatArray(float[] param, int index);

	public float[] getParameterFloatArray(int index);

	public void addParameterDoubleArray(double[] param);

	public void setParameterDoubleArray(double[] param, int index);

	public double[] getParameterDoubleArray(int index);

	public void addParameterStringArray(String[] param);

	public void setParameterStringArray(String[] param, int index);

	public String[] getParameterStringArray(int index);

	public void addParameterBooleanArray(boolean[] param);

	public void setParameterBooleanArray(boolean[] param, int index);

	public boolean[] getParameterBooleanArray(int index);

	/**
	 * A simple implementation method to be able to cancel the service oneday. Currently, service call is not synchronized!
	 * @return
	 *   true: cancelled; false: null or not cancelled
	 */
	public boolean isCancelled();
}
