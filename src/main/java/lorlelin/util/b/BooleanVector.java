/*
 * Stores booleans as boxed Boolean objects in a java.util.Vector and converts between that list
 * and plain boolean arrays. Values go in through add or setBoolean and come out through
 * getBoolean, getIndex or getArray, each of which casts the element back to Boolean, so only
 * Boolean objects may be stored. The static helpers work on arrays alone.
 */
package lorlelin.util.b;

import java.util.Vector;

public class BooleanVector extends Vector {

  public BooleanVector(int initialCapacity, int capacityIncrement) {
    super(initialCapacity, capacityIncrement);
  }

  public BooleanVector(int initialCapacity) {
    super(initialCapacity);
  }

  public BooleanVector() {
    super();
  }

  public int indexOf(boolean value) {
    return indexOf(new Boolean(value));
  }

  public void setBoolean(boolean value, int index) {
    setElementAt(new Boolean(value), index);
  }

  public void add(boolean[] values) { for (int i = 0 ; i < values.length ; i++) addElement(new Boolean(values[i]));}
  public void add(boolean value) {addElement(new Boolean(value));}

  public boolean getBoolean(int index) {return ((Boolean) elementAt(index)).booleanValue();}

  public int getIndex(boolean value) {
    return getIndex(value, 0, size());
  }

  /**
   * Searches the half-open range from startIndex up to but not including endIndex and returns the
   * first match, or -1; with true, false, false, searching false over 0 to 3 returns 1.
   */
  public int getIndex(boolean value, int startIndex, int endIndex) {
    int index = -1;
    for (int i = startIndex ; i<endIndex ; i++)
      if (((Boolean) elementAt(i)).booleanValue() == value) return i;
    return index;
  }
  
  public boolean[] getArray() {
    int size = size();
    // An empty vector yields null rather than a zero-length array, so callers must check for null.
    if (size == 0) return null;
    boolean[] result = new boolean[size];
    for (int i = 0 ; i< size ; i++)
      result[i] = ((Boolean) elementAt(i)).booleanValue();
    return result;
  }
  //
  // array manipulation
  //
  public static boolean[] copyArray (boolean[] a) {
    int size_a = a.length;
    boolean[] result = new boolean[size_a];
    for (int i = 0 ;i<size_a ; i++) {
      result[i] = a[i];
    }
    return result;
  }
  
  public static boolean[] addArray (boolean[] a, boolean[] b) {
    // A null side counts as empty and the other side is copied; only two nulls give null back.
    if (a==null && b==null) return null;
    if (a==null) return copyArray(b);
    if (b==null) return copyArray(a);
    
    // adding arrays
    int size_a = a.length;
    int size_b = b.length;

    boolean[] c = new boolean[size_a + size_b];
    for (int i = 0 ;i<size_a ; i++) {
      c[i] = a[i];
    }
    for (int i = 0 ;i<size_b ; i++) {
      c[i+size_a] = b[i];
    }
    return c;
  }

  public static boolean[] addArray (boolean[] a, boolean b) {
    // adding arrays
    int size_a = a.length;

    boolean[] c = new boolean[size_a + 1];
    for (int i = 0 ;i<size_a ; i++) {
      c[i] = a[i];
    }
    c[size_a] = b;
    return c;
  }

}
