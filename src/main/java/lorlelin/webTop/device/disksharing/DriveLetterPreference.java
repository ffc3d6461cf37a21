package lorlelin.webTop.device.disksharing;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * <p>Use this class to store to keep track of the user's drive letter preferences
 * 			for network drives</p>
 *
 */
public class DriveLetterPreference implements Externalizable{
	public boolean isUserSelected = false;
	public char driveLetter;
	public long lastDateUsed;
	
	/**
	 * Written first by writeExternal; readExternal restores the fields only when the stored value
	 * equals this one.
	 */
	public static final int VERSION_OF_SERIALIZED_DATA_FORMAT1 = 1;

	/**
	 * Externalizable needs a public no-argument constructor, because deserialization creates the
	 * object before calling readExternal.
	 */
	public DriveLetterPreference() {
	}

	/**
	 * Records the current time as the last use.
	 */
	public DriveLetterPreference(final char driveLetter) {
		this.driveLetter = driveLetter;
		this.lastDateUsed = System.currentTimeMillis();
	}

	public DriveLetterPreference(final char driveLetter,
			final long lastDateUsed) {
		this.driveLetter = driveLetter;
		this.lastDateUsed = lastDateUsed;
	}
	
	/** Use this method to set the lastDateUsed field to the current time */
	public void updateLastDateUsed(){
		this.lastDateUsed = System.currentTimeMillis();
	}
	/**
	 * The object implements the readExternal method to restore its
	 * contents by calling the methods of DataInput for primitive
	 * types and readObject for objects, strings and arrays.  The
	 * readExternal method must read the values in the same sequence
	 * and with the same types as were written by writeExternal.
	 * 
	 * @param in the stream to read data from in order to restore the object
	 * @exception IOException if I/O errors occur
	 * @exception ClassNotFoundException If the class for an object being
	 *              restored cannot be found.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version is read first. For any other version nothing more is read, and the fields
		// keep their current values.
		int formatVersion = in.readInt();
		if(formatVersion == VERSION_OF_SERIALIZED_DATA_FORMAT1){
			this.isUserSelected = in.readBoolean();
			this.driveLetter = in.readChar();
			this.lastDateUsed = in.readLong();
		}
	}

	/**
	 * The object implements the writeExternal method to save its contents
	 * by calling the methods of DataOutput for its primitive values or
	 * calling the writeObject method of ObjectOutput for objects, strings,
	 * and arrays.
	 * 
	 * @serialData Overriding methods should use this tag to describe
	 *             the data layout of this Externalizable object.
	 *             List the sequence of element types and, if possible,
	 *             relate the element to a public/protected field and/or
	 *             method of this Externalizable class.
	 * 
	 * @param out the stream to write the object to
	 * @exception IOException Includes any I/O exceptions that may occur
	 */
	public void writeExternal(ObjectOutput out) throws IOException{
		// The order int, boolean, char, long must match readExternal exactly.
		out.writeInt(VERSION_OF_SERIALIZED_DATA_FORMAT1); // serialized data format version (1)
		out.writeBoolean(this.isUserSelected);
		out.writeChar(this.driveLetter);
		out.writeLong(this.lastDateUsed);
	}
}
