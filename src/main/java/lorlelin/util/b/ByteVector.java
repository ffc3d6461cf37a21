package lorlelin.util.b;

import java.util.Vector;

public class ByteVector extends Vector {

  public ByteVector(int initialCapacity, int capacityIncrement) {
    super(initialCapacity, capacityIncrement);
  }

  public ByteVector(int initialCapacity) {
    super(initialCapacity);
  }

  public ByteVector() {
    super();
  }

  public int indexOf(byte value) {
    return indexOf(new Byte(value));
  }

  public void setByte(byte value, int index) {
    setElementAt(new Byte(value), index);
  }

  public void add(byte[] values) { for (int i = 0 ; i < values.length ; i++) addElement(new Byte(values[i]));}
  public void add(byte value) {addElement(new Byte(value));}

  public byte getByte(int index) {return ((Byte) elementAt(index)).byteValue();}

  public int getIndex(byte value) {
    return getIndex(value, 0, size());
  }

  /**
   * Checks positions startIndex through endIndex minus one and stops at the first match; -1 means
   * no match in that range.
   */
  public int getIndex(byte value, int startIndex, int endIndex) {
    int index = -1;
    for (int i = startIndex ; i<endIndex ; i++)
      if (((Byte) elementAt(i)).byteValue() == value) return i;
    return index;
  }
  
  public byte[] getArray() {
    int size = size();
    // Returns null, not an empty array, when nothing is stored.
    if (size == 0) return null;
    byte[] result = new byte[size];
    for (int i = 0 ; i< size ; i++)
      result[i] = ((Byte) elementAt(i)).byteValue();
    return result;
  }
  //
  // array manipulation
  //
  public static byte[] copyArray (byte[] a) {
    int size_a = a.length;
    byte[] result = new byte[size_a];
    for (int i = 0 ;i<size_a ; i++) {
      result[i] = a[i];
    }
    return result;
  }
  
  public static byte[] addArray (byte[] a, byte[] b) {
    // When one array is null the result is a fresh copy of the other.
    if (a==null && b==null) return null;
    if (a==null) return copyArray(b);
    if (b==null) return copyArray(a);
    
    // adding arrays
    int size_a = a.length;
    int size_b = b.length;

    byte[] c = new byte[size_a + size_b];
    for (int i = 0 ;i<size_a ; i++) {
      c[i] = a[i];
    }
    for (int i = 0 ;i<size_b ; i++) {
      c[i+size_a] = b[i];
    }
    return c;
  }

  /**
   * Builds a new array one longer than a with b in the last slot; a must be non-null.
   */
  public static byte[] addArray (byte[] a, byte b) {
    // adding arrays
    int size_a = a.length;

    byte[] c = new byte[size_a + 1];
    for (int i = 0 ;i<size_a ; i++) {
      c[i] = a[i];
    }
    c[size_a] = b;
    return c;
  }

}
