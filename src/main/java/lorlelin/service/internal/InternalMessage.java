/*
 * Holds a message's type code, its ID, a cancel flag and an ordered list of typed parameters. The
 * parameters live in two parallel lists that always move together: dataTypes keeps one numeric
 * type code per slot and dataValues keeps the boxed value or array. The add methods append to both
 * lists. The set methods first grow both lists to index + 1, then overwrite that slot. The get
 * methods check the index and the runtime class of the stored object, and return a fallback (-1,
 * false or null) on a miss. The cancel flag is read and written through synchronized accessors, so
 * other threads can flip it.
 */
package lorlelin.service.internal;

import java.io.Serializable;
import java.util.Vector;

import lorlelin.service.b.Message;

public class InternalMessage implements Serializable, Message
{
	private long messageID;

	/**
	 * Type code that print() maps to names: 0 INPUT, 1 OUTPUT, 2 EXCEPTION, 3 UPDATE; ServiceCall
	 * accepts only 0 as an input message.
	 */
	private int messageType;

	/**
	 * Guarded by the instance lock through isCancelled/setIsCancelled, unlike the other fields.
	 */
	private boolean isCancelled = false;

	// numeric type code of each parameter, as written by the addParameter*/setParameter* methods
	private lorlelin.util.b.IntVector dataTypes;
	/**
	 * Index i here pairs with index i in dataTypes; each setter writes both at the same index so
	 * the pair stays aligned.
	 */
	private Vector dataValues;

	public InternalMessage(int messageType)
	{
		dataTypes = new lorlelin.util.b.IntVector(32);
		dataValues = new Vector(32);

		this.messageType = messageType;
	}

	public int getMessageType()
	{
		return messageType;
	}

	public long getMessageID()
	{
		return messageID;
	}

	/**
	 * No ID is given in the constructor, so it stays 0 until this is called.
	 */
	public void setMessageID(long messageID)
	{
		this.messageID = messageID;
	}

	//-------------------------------------------------
	// Message Parameter related.
	//-------------------------------------------------

	public int getDataType(int index)
	{
		// Returns -1 for an index outside the list. No real type code is negative, so callers can
		// use this to tell a missing slot from a stored value that equals a getter's fallback.
		if(index < 0 || index >= dataTypes.size())
			return -1;

		return dataTypes.getInt(index);
	}

	public int getParameterCount()
	{
		return dataTypes.size();
	}

	/**
	 * Grows both lists, never shrinks them. Example: on an empty message, setParameterInt(7, 2)
	 * calls this with 3; both lists become size 3 and dataValues slots 0 and 1 hold null from
	 * Vector.setSize.
	 */
	private boolean allocateParameterVectors(int size)
	{
		// Reached when index + 1 is negative, for example index -5 or index Integer.MAX_VALUE,
		// whose +1 overflows. The caller then returns without storing anything.
		if (size < 0)
			return false;

		// A size at or below the current count leaves both lists as they are, so setting an
		// existing slot just overwrites it.
		if (size > dataTypes.size())
		{
			dataTypes.setSize(size);
			dataValues.setSize(size);
		}
		return true;
	}

	/**
	 * Only checks the range against dataTypes; it relies on dataValues having the same length.
	 */
	private boolean verifyValidIndex(int index)
	{
		if (index < 0 || index >= dataTypes.size())
			return false;

		return true;
	}

	// byte
	public void addParameterByte(byte value)
	{
		// Scalar type codes are boolean 0, byte 1, short 2, int 3, long 4, float 8, double 9,
		// String 10. The array form of each is its scalar code plus 16, for example int 3 and
		// int[] 19.
		dataTypes.add(1);
		dataValues.addElement(new Byte(value));
	}

	public void setParameterByte(byte value, int index)
	{
		// index + 1 is the minimum list size needed for index to be valid.
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(1, index);
		dataValues.setElementAt(new Byte(value), index);
	}

	public byte getParameterByte(int index)
	{
		if (verifyValidIndex(index) == false)
			return (byte)-1;

		Object obj = dataValues.elementAt(index);
		// The check is on the stored object's class, not on dataTypes. A padded null slot or a
		// slot of another type both yield the fallback. So in the example above,
		// getParameterInt(0) returns -1 while getParameterCount() returns 3.
		if(!(obj instanceof Byte))
			return (byte)-1;

		return ((Byte)obj).byteValue();
	}

	// short
	public void addParameterShort(short value)
	{
		dataTypes.add(2);
		dataValues.addElement(new Short(value));
	}

	public void setParameterShort(short value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(2, index);
		dataValues.setElementAt(new Short(value), index);
	}

	public short getParameterShort(int index)
	{
		if (verifyValidIndex(index) == false)
			return (short)-1;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof Short))
			return (short)-1;

		return ((Short)obj).shortValue();
	}

	// int
	public void addParameterInt(int value)
	{
		dataTypes.add(3);
		dataValues.addElement(new Integer(value));
	}

	public void setParameterInt(int value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(3, index);
		dataValues.setElementAt(new Integer(value), index);
	}

	public int getParameterInt(int index)
	{
		if (verifyValidIndex(index) == false)
			return -1;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof Integer))
			return -1;

		return ((Integer)obj).intValue();
	}

	// long
	public void addParameterLong(long value)
	{
		dataTypes.add(4);
		dataValues.addElement(new Long(value));
	}

	public void setParameterLong(long value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(4, index);
		dataValues.setElementAt(new Long(value), index);
	}

	public long getParameterLong(int index)
	{
		if (verifyValidIndex(index) == false)
			return -1;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof Long))
			return -1;

		return ((Long)obj).longValue();
	}

	// float
	public void addParameterFloat(float value)
	{
		dataTypes.add(8);
		dataValues.addElement(new Float(value));
	}

	public void setParameterFloat(float value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(8, index);
		dataValues.setElementAt(new Float(value), index);
	}

	public float getParameterFloat(int index)
	{
		if (verifyValidIndex(index) == false)
			return (float)-1.0;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof Float))
			return (float)-1.0;

		return ((Float)obj).floatValue();
	}

	// double
	public void addParameterDouble(double value)
	{
		dataTypes.add(9);
		dataValues.addElement(new Double(value));
	}

	public void setParameterDouble(double value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(9, index);
		dataValues.setElementAt(new Double(value), index);
	}

	public double getParameterDouble(int index)
	{
		if (verifyValidIndex(index) == false)
			return -1.0;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof Double))
			return -1.0;

		return ((Double)obj).doubleValue();
	}

	// String
	public void addParameterString(String value)
	{
		dataTypes.add(10);
		// The String is copied, so the stored object is never the caller's instance. By contrast,
		// the array setters below store the caller's array reference itself, so later changes to
		// that array show through the getters.
		dataValues.addElement(new String(value));
	}

	public void setParameterString(String value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(10, index);
		dataValues.setElementAt(new String(value), index);
	}

	public String getParameterString(int index)
	{
		if (verifyValidIndex(index) == false)
			return null;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof String))
			return null;

		return (String)obj;
	}

	// boolean
	public void addParameterBoolean(boolean value)
	{
		dataTypes.add(0);
		dataValues.addElement(new Boolean(value));
	}

	public void setParameterBoolean(boolean value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(0, index);
		dataValues.setElementAt(new Boolean(value), index);
	}

	public boolean getParameterBoolean(int index)
	{
		if (verifyValidIndex(index) == false)
			return false;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof Boolean))
			return false;

		return ((Boolean)obj).booleanValue();
	}

	// byte[]
	public void addParameterByteArray(byte[] value)
	{
		dataTypes.add(17);
		// Stored as given with no copy, and getParameterByteArray returns that same reference.
		dataValues.addElement(value);
	}

	public void setParameterByteArray(byte[] value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(17, index);
		dataValues.setElementAt(value, index);
	}

	public byte[] getParameterByteArray(int index)
	{
		if (verifyValidIndex(index) == false)
			return null;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof byte[]))
			return null;

		return (byte[])obj;
	}

	// short[]
	public void addParameterShortArray(short[] value)
	{
		dataTypes.add(18);
		dataValues.addElement(value);
	}

	public void setParameterShortArray(short[] value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(18, index);
		dataValues.setElementAt(value, index);
	}

	public short[] getParameterShortArray(int index)
	{
		if (verifyValidIndex(index) == false)
			return null;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof short[]))
			return null;

		return (short[])obj;
	}

	// int[]
	public void addParameterIntArray(int[] value)
	{
		dataTypes.add(19);
		dataValues.addElement(value);
	}

	public void setParameterIntArray(int[] value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(19, index);
		dataValues.setElementAt(value, index);
	}

	public int[] getParameterIntArray(int index)
	{
		if (verifyValidIndex(index) == false)
			return null;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof int[]))
			return null;

		return (int[])obj;
	}

	// long[]
	public void addParameterLongArray(long[] value)
	{
		dataTypes.add(20);
		dataValues.addElement(value);
	}

	public void setParameterLongArray(long[] value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(20, index);
		dataValues.setElementAt(value, index);
	}

	public long[] getParameterLongArray(int index)
	{
		if (verifyValidIndex(index) == false)
			return null;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof long[]))
			return null;

		return (long[])obj;
	}

	// float[]
	public void addParameterFloatArray(float[] value)
	{
		dataTypes.add(24);
		dataValues.addElement(value);
	}

	public void setParameterFloatArray(float[] value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(24, index);
		dataValues.setElementAt(value, index);
	}

	public float[] getParameterFloatArray(int index)
	{
		if (verifyValidIndex(index) == false)
			return null;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof float[]))
			return null;

		return (float[])obj;
	}

	// double[]
	public void addParameterDoubleArray(double[] value)
	{
		dataTypes.add(25);
		dataValues.addElement(value);
	}

	public void setParameterDoubleArray(double[] value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(25, index);
		dataValues.setElementAt(value, index);
	}

	public double[] getParameterDoubleArray(int index)
	{
		if (verifyValidIndex(index) == false)
			return null;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof double[]))
			return null;

		return (double[])obj;
	}

	// String[]
	public void addParameterStringArray(String[] value)
	{
		dataTypes.add(26);
		dataValues.addElement(value);
	}

	public void setParameterStringArray(String[] value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(26, index);
		dataValues.setElementAt(value, index);
	}

	public String[] getParameterStringArray(int index)
	{
		if (verifyValidIndex(index) == false)
			return null;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof String[]))
			return null;

		return (String[])obj;
	}

	// boolean[]
	public void addParameterBooleanArray(boolean[] value)
	{
		dataTypes.add(16);
		dataValues.addElement(value);
	}

	public void setParameterBooleanArray(boolean[] value, int index)
	{
		if (allocateParameterVectors(index + 1) == false)
			return;

		dataTypes.setIntAt(16, index);
		dataValues.setElementAt(value, index);
	}

	public boolean[] getParameterBooleanArray(int index)
	{
		if (verifyValidIndex(index) == false)
			return null;

		Object obj = dataValues.elementAt(index);
		if(!(obj instanceof boolean[]))
			return null;

		return (boolean[])obj;
	}

	//-------------------------------------------------
	// Message related.
	//-------------------------------------------------

	/**
	 * print the message.
	 */
	public void print()
	{
		// Writes to standard output only and does not change the message.
		System.out.println("     >> messageID   : " + getMessageID());

		// Type codes other than 0 to 3 print no type line at all.
		switch(getMessageType())
		{
			case 0:
					System.out.println("     >> messageType : INPUT");
					break;
			case 1:
					System.out.println("     >> messageType : OUTPUT");
					break;
			case 2:
					System.out.println("     >> messageType : EXCEPTION");
					break;
			case 3:
					System.out.println("     >> messageType : UPDATE");
					break;
		}

		// Padded slots print a value of null.
		for (int i = 0; i < dataTypes.size(); i++)
		{
			System.out.println("     >> param" + i + "  :" + "  type:" + dataTypes.elementAt(i) + "  value: " + dataValues.elementAt(i));
		}
		System.out.println("");
	}

	// isCancelled
	public synchronized boolean isCancelled()
	{
		// A ServiceCall reset this to false before each call and set it to true on cancel, so
		// readers on other threads take the same lock.
		return this.isCancelled;
	}

	public synchronized void setIsCancelled(boolean b)
	{
		this.isCancelled = b;
	}

	public lorlelin.util.b.IntVector getParamTypes()
	{
		// Returns the live list, not a copy; changing it outside this class can break the pairing
		// with dataValues.
		return dataTypes;
	}

	public Vector getParamValues()
	{
		// Also the live list; it must be kept the same length as getParamTypes() for the get and
		// print methods to stay consistent.
		return dataValues;
	}
}
