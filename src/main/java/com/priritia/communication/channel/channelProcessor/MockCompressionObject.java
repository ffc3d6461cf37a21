/*
 * Serializable payload with int, String, long, boolean and optional byte array fields, whose
 * equals and hashCode cover all five fields, including the bytes of the array element by element.
 * A copy that has been compressed, encrypted or fragmented and then restored can therefore be
 * compared to the original with equals. The third constructor fills the byte array from a
 * classpath resource through FileUtility, so it reads at most 64000 bytes and reports failures
 * through JUnit assertions.
 */
package com.priritia.communication.channel.channelProcessor;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class MockCompressionObject implements Serializable {
	
	private int intValue;
	
	private String stringValue;
	
	private long longValue;
	
	private boolean boolValue;
	
	/**
	 * This stays null when the four-argument constructor is used, and equals, hashCode and
	 * toString all accept that.
	 */
	private byte[] byteData;

	public MockCompressionObject(int intValue, String stringValue, long longValue, boolean boolValue) {
		super();
		this.intValue = intValue;
		this.longValue = longValue;
		this.stringValue = stringValue;
		this.boolValue = boolValue;
	}
	
	public MockCompressionObject(int intValue, 
			String stringValue, long longValue, 
			boolean boolValue, byte[] byteData) {
		super();
		this.intValue = intValue;
		this.longValue = longValue;
		this.stringValue = stringValue;
		this.boolValue = boolValue;
		this.byteData = byteData;
	}
	
	public MockCompressionObject(int intValue, String stringValue, long longValue, 
			boolean boolValue,String fileName) {
		super();
		this.intValue = intValue;
		this.longValue = longValue;
		this.stringValue = stringValue;
		this.boolValue = boolValue;
		// The FileUtility is opened, read once and closed inside the constructor, so the instance
		// keeps no open channel.
		FileUtility fUtil = new FileUtility(fileName);
        byteData = fUtil.readData();
        fUtil.close();
		
	}

	public boolean isBoolValue() {
		return boolValue;
	}
	
	public void setBoolValue(boolean boolValue) {
		this.boolValue = boolValue;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public long getLongValue() {
		return longValue;
	}

	public void setLongValue(long longValue) {
		this.longValue = longValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
	
	public byte[] getByteData() {
		return byteData;
	}

	public void setByteData(byte[] byteData) {
		this.byteData = byteData;
	}

	public boolean equals(Object x) {
		if(null != x && x instanceof MockCompressionObject) {
			MockCompressionObject other = (MockCompressionObject)x;
			// EqualsBuilder compares the byte arrays by content, so two instances holding separate
			// arrays with equal bytes are equal.
			return new EqualsBuilder()
			.append(this.intValue, other.getIntValue())
			.append(this.longValue, other.getLongValue())
			.append(this.stringValue, other.getStringValue())
			.append(this.boolValue, other.isBoolValue())
			.append(this.byteData, other.byteData)
			.isEquals();
		}else {
			return false;
		}
	}
	
	public int hashCode() {
		// The hash takes in the same fields as equals, and the array's elements rather than its
		// identity, which keeps equal objects hashing alike.
		return new HashCodeBuilder()
		.append(this.intValue)
		.append(this.longValue)
		.append(this.stringValue)
		.append(this.boolValue)
		.append(this.byteData)
		.toHashCode();
	}
	
	/**
	 * Only the byte array length is reported, not the other field values.
	 */
	public String toString() {
		if(null != byteData) {
			return "receive MockCompressionObject object with byte data:"+byteData.length;
		}
		else {
			return "receive MockCompressionObject object with no byte data";
		}
	}

}
