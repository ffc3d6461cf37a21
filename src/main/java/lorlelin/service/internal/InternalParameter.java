/*
 * Holds one named parameter with an int type code, an owning service ID and a single untyped
 * value. Setters store fields directly, and each typed getter casts the stored value to the
 * wrapper or array class it names. Callers must use the getter that matches what setValue
 * received, or a ClassCastException is thrown.
 */
package lorlelin.service.internal;

import lorlelin.service.device.DeviceProperty;

public class InternalParameter implements DeviceProperty {
	private String name = null;
	private int type = Integer.MIN_VALUE;
	private Object value = null;
	/**
	 * Like type, this keeps its MIN_VALUE starting value until its setter is called.
	 */
	private long associatedServiceID = Long.MIN_VALUE;
	
	public InternalParameter() {

	}
	
	public void setAssociatedServiceID(long id) {
		associatedServiceID = id;
	}
	
	public long getAssociatedServiceID() {
		return associatedServiceID;
	}

	public void setName(String paramName) {
		name = paramName;
	}

	public String getName() {
		return name;
	}

	public void setType(int paramType) {
		type = paramType;
	}

	public int getType() {
		return type;
	}

	public void setValue(Object paramValue) {
		value = paramValue;
	}

	/**
	 * Unboxing a null value throws NullPointerException here, as in every scalar getter below.
	 */
	public boolean getBooleanValue() {
		return ((Boolean) value).booleanValue();
	}

	/**
	 * Returns the stored array itself, so changes made through it are seen by later callers.
	 */
	public boolean[] getBooleanArrayValue() {
		return (boolean[]) value;
	}

	public byte getByteValue() {
		return ((Byte) value).byteValue();
	}

	public byte[] getByteArrayValue() {
		return (byte[]) value;
	}

	public short getShortValue() {
		return ((Short) value).shortValue();
	}

	public short[] getShortArrayValue() {
		return (short[]) value;
	}

	public int getIntValue() {
		return ((Integer) value).intValue();
	}

	public int[] getIntArrayValue() {
		return (int[]) value;
	}

	public long getLongValue() {
		return ((Long) value).longValue();
	}

	public long[] getLongArrayValue() {
		return (long[]) value;
	}

	public float getFloatValue() {
		return ((Float) value).floatValue();
	}

	public float[] getFloatArrayValue() {
		return (float[]) value;
	}

	public double getDoubleValue() {
		return ((Double) value).doubleValue();
	}

	public double[] getDoubleArrayValue() {
		return (double[]) value;
	}

	/**
	 * A null value passes through as null rather than failing.
	 */
	public String getStringValue() {
		return (String) value;
	}

	public String[] getStringArrayValue() {
		return (String[]) value;
	}

}
