/*
 * Wraps doubles as Double objects in a java.util.Vector, reading them back by cast, so only Double
 * objects may be stored. Beyond typed get, set and search it converts the list to a double array,
 * and static helpers copy, concatenate and join double arrays into comma-separated text.
 */
package lorlelin.util.b;

import java.util.Vector;

/**
 * Lists of doubles in vector form
 * <p>
 * Provides simple indexing and some array manipulation
 */

public class DoubleVector extends Vector {

  /**
   * @param initialCapacity int
   * @param capacityIncrement int
   */
  public DoubleVector(int initialCapacity, int capacityIncrement) {
    super(initialCapacity, capacityIncrement);
  }
  /**
   * @param initialCapacity int
   */
  public DoubleVector(int initialCapacity) {
    super(initialCapacity);
  }

  public DoubleVector() {
    super();
  }

  public int indexOf(double value) {
    return indexOf(new Double(value));
  }

  public void setDouble(double value, int index) {
    setElementAt(new Double(value), index);
  }

  public void add(double[] values) { for (int i = 0 ; i < values.length ; i++) addElement(new Double(values[i]));}
  public void add(double value) {addElement(new Double(value));}

  public double getDouble(int index) {return ((Double) elementAt(index)).doubleValue();}

  public int getIndex(double value) {
    return getIndex(value, 0, size());
  }

  /**
   * Compares with ==, so NaN is never found and 0.0 matches -0.0, whereas indexOf(double) goes
   * through Double.equals, where NaN matches NaN and 0.0 does not match -0.0.
   */
  public int getIndex(double value, int startIndex, int endIndex) {
    int index = -1;
    for (int i = startIndex ; i<endIndex ; i++)
      if (((Double) elementAt(i)).doubleValue() == value) return i;
    return index;
  }
  
  public double[] getArray() {
    int size = size();
    // An empty vector gives null instead of a zero-length array.
    if (size == 0) return null;
    double[] result = new double[size];
    for (int i = 0 ; i< size ; i++)
      result[i] = ((Double) elementAt(i)).doubleValue();
    return result;
  }
  //
  // array manipulation
  //
  public static double[] copyArray (double[] a) {
    int size_a = a.length;
    double[] result = new double[size_a];
    for (int i = 0 ;i<size_a ; i++) {
      result[i] = a[i];
    }
    return result;
  }

  public static double[] addArray (double[] a, double[] b) {
    // A null argument counts as empty; the non-null side is copied, and two nulls give null.
    if (a==null && b==null) return null;
    if (a==null) return copyArray(b);
    if (b==null) return copyArray(a);
    
    // adding arrays
    int size_a = a.length;
    int size_b = b.length;

    double[] c = new double[size_a + size_b];
    for (int i = 0 ;i<size_a ; i++) {
      c[i] = a[i];
    }
    for (int i = 0 ;i<size_b ; i++) {
      c[i+size_a] = b[i];
    }
    return c;
  }

  public static double[] addArray (double[] a, double b) {
    // adding arrays
    int size_a = a.length;

    double[] c = new double[size_a + 1];
    for (int i = 0 ;i<size_a ; i++) {
      c[i] = a[i];
    }
    c[size_a] = b;
    return c;
  }
  
  /**
   * Prefixes every value with a comma and space, then drops the first two characters; {1.5, 2.0}
   * builds ", 1.5, 2.0" and returns "1.5, 2.0". An empty array returns null.
   */
  public static String getCSV(double[] values) {
  String valuesStr = "";
  int size = values.length;
  if (size == 0) return null;
  for (int i = 0 ; i< size ; i++) {
    valuesStr = valuesStr + ", " + values[i];
  }
  return valuesStr.substring(2);
}


}
