/*
 * Writes dataVector to the file named by fileName as an element count followed by each element
 * serialized in order, and reads it back the same way. setFileName must be called before store or
 * load, and both return false instead of throwing on any failure.
 */
package lorlelin.util.d;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Data vector that can be stored to and loaded from a file.
 */
public class DataStore implements Serializable {

	protected String fileName;
	public Vector dataVector = new Vector(10,10);

	/* 
	 * Accessors/Mutators
	 */
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/*
	 * Methods to store/load the data
	 */
	public boolean store() {
		try {
			FileOutputStream outStream = new FileOutputStream(fileName);
			ObjectOutputStream objectStream = new ObjectOutputStream(outStream);
			writeData(objectStream);
			objectStream.flush();
			outStream.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	/**
	 * The layout is one int count, then that many objects; readData expects exactly this, so
	 * overriding one method without the other breaks loading.
	 */
	protected void writeData(ObjectOutputStream objectStream) throws Exception {
		int size = dataVector.size();
		objectStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			Object o = dataVector.elementAt(i);
			objectStream.writeObject(o);
		}
	}
	public boolean load() {
		try {
			FileInputStream inStream = new FileInputStream(fileName);
			ObjectInputStream objectStream = new ObjectInputStream(inStream);
			readData(objectStream);
			inStream.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	protected void readData(ObjectInputStream objectStream) throws Exception {
		int size = objectStream.readInt();
		for (int i = 0; i < size; i++) {
			Object o = objectStream.readObject();
			// Elements are appended to what is already in dataVector, so loading into a non-empty
			// store keeps the old elements ahead of the loaded ones.
			dataVector.addElement(o);
		}
	}

}
