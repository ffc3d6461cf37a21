/*
 * Wraps one message attribute value with two flags that record whether the value has been
 * compressed and whether it has been encrypted, so the receiving side can tell which steps to
 * undo. addTo and getFrom write and read the same fixed sequence: the compressed flag, the
 * encrypted flag, a type tag string, and then either raw bytes or a general object. Any change to
 * one of the two methods must be mirrored in the other.
 */
package com.priritia.communication.channel.channelProcessor;

import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.io.Serializable;

/**
 * This class wraps an attribute value with two flags, 
 * 1. isEncrypted - indicates whether the value is encrypted
 * 2. isCompressed - indicates whether the value is compressed
 *
 */
public class ChannelProcessorAttributeValue implements Packable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Serializable value;
	
	private boolean isCompressed;
	
	private boolean isEncrypted;
	
	private static final String BYTE_ARRAY_NAME = "ByteArray";

    private static final String OBJECT_NAME = "object";

	public Serializable getAttrValue() {
		return value;
	}

	public boolean getIsCompressed() {
		return isCompressed;
	}

	public boolean getIsEncrypted() {
		return isEncrypted;
	}

	public void setAttrValue(Serializable value) {
		this.value = value;
	}

	public void setIsCompressed(boolean compressed) {
		this.isCompressed = compressed;
	}

	public void setIsEncrypted(boolean encrypted) {
		this.isEncrypted = encrypted;
	}
	
	public String toString() {
		  return new StringBuffer()
				  .append("isCompressed=").append(isCompressed)
				  .append(";").append("isEncrypted=").append(isEncrypted)
				  .append(";").append("value=").append(value).toString();
	  }

	public void addTo(PackedClass packed) {
		packed.addBoolean(isCompressed);
		packed.addBoolean(isEncrypted);
		// Byte arrays are written through addBytes and tagged so that getFrom reads them back with
		// getBytes; every other value, including null, goes through addObject.
		if(value instanceof byte[]) {
			packed.addString(BYTE_ARRAY_NAME);
			packed.addBytes((byte[])value);
		}
		else {
			packed.addString(OBJECT_NAME);
			packed.addObject(value);
		}
	}

	public void getFrom(PackedClass packed)  throws IOException {
		isCompressed = packed.getBoolean();
		isEncrypted = packed.getBoolean();
		String objectName = packed.getString();
		// Any tag other than the byte array tag falls through to getObject, so only these two tags
		// are ever expected.
		if(objectName.equals(BYTE_ARRAY_NAME)) {
			value = packed.getBytes();
		}
		else {
			value = (Serializable)packed.getObject();
		}
	}
	
}
