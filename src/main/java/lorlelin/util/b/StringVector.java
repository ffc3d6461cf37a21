/*
 * Keeps Strings in a java.util.Vector with typed get and set, a ranged equals-based search and
 * conversion to a String array. Static helpers copy and concatenate String arrays, append to an
 * int array, build comma-separated text with or without a surrounding delimiter, and sort arrays
 * in place with a selection sort that relies on the private swap helper.
 */
package lorlelin.util.b;

import java.util.Vector;

/**
 * List of string objects in vector form  
 * Implements some additional needed functions to java.util.Vector
 */

public class StringVector extends Vector {

  /**
   * @param initialCapacity int
   * @param capacityIncrement int
   */
  public StringVector(int initialCapacity, int capacityIncrement) {
    super(initialCapacity, capacityIncrement);
  }

  /**
   * @param initialCapacity int
   */
  public StringVector(int initialCapacity) {
    super(initialCapacity);
  }

  public StringVector() {
    super();
  }

  public void add(String value) {
    addElement(value);
  }

  public void add(String[] values) { for (int i = 0 ; i < values.length ; i++) addElement(values[i]);}

  public void setString(String value, int index) {
    setElementAt(value, index);
  }

  public String getString(int index) {return (String) elementAt(index);}

  public int getIndex(String value) {
    return getIndex(value, 0, size());
  }

  /**
   * Calls equals on each stored element, so elements in the searched range must be non-null; a
   * null value never matches.
   */
  public int getIndex(String value, int startIndex, int endIndex) {
    int index = -1;
    for (int i = startIndex ; i<endIndex ; i++)
      if (((String) elementAt(i)).equals(value)) return i;
    return index;
  }
  
  public String[] getArray() {
    int size = size();
    // An empty vector gives null, not an empty array.
    if (size == 0) return null;
    String[] result = new String[size];
    for (int i = 0 ; i< size ; i++)
      result[i] = ((String) elementAt(i));
    return result;
  }
  //
  // array manipulation
  //
  public static String[] copyArray (String[] a) {
    int size_a = a.length;
    String[] result = new String[size_a];
    for (int i = 0 ;i<size_a ; i++) {
      result[i] =new String(a[i]);
    }
    return result;
  }

  public static String[] addArray (String[] a, String[] b) {
    if (a==null && b==null) return null;
    if (a==null) return copyArray(b);
    if (b==null) return copyArray(a);
    
    // adding arrays
    int size_a = a.length;
    int size_b = b.length;

    String[] c = new String[size_a + size_b];
    for (int i = 0 ;i<size_a ; i++) {
      c[i] = a[i];
    }
    for (int i = 0 ;i<size_b ; i++) {
      c[i+size_a] = b[i];
    }
    return c;
  }

  public static int[] addArray (int[] a, int b) {
    // adding arrays
    int size_a = a.length;

    int[] c = new int[size_a + 1];
    for (int i = 0 ;i<size_a ; i++) {
      c[i] = a[i];
    }
    c[size_a] = b;
    return c;
  }
  public static String getCSV(String[] values) {
  String valuesStr = "";
  int size = values.length;
  if (size == 0) return null;
  for (int i = 0 ; i< size ; i++) {
    valuesStr = valuesStr + ", " + values[i];
  }
  return valuesStr.substring(2);
}

public static String getCSV(String[] values, char delimiter) {
  String valuesStr = "";
  // With a double-quote delimiter and values a and b, the built text after the closing quote is ",
  // "a", "b" and cutting three characters leaves "a", "b".
  String separator = delimiter + ", " + delimiter;
  int size = values.length;
  if (size == 0) return null;
  for (int i = 0 ; i< size ; i++) {
    valuesStr = valuesStr + separator + values[i];
  }

  // the leading "x, " of the first separator is cut off below
  valuesStr = valuesStr + delimiter;
  return valuesStr.substring(3);
}

private static void swapElements(String[] data,int firstElemPos,int secondElemPos){
     String temp = data[firstElemPos];
     data[firstElemPos] = data[secondElemPos];
     data[secondElemPos] = temp;
  }

  /**
   * With ascending true a later element replaces the current pick when compareTo gives zero or
   * less, so the smallest string comes first; a swap happens only when a later element won.
   */
  public static void sort(String[] data, boolean ascending) {
    int sizeOfData = data.length;
    for(int i = 0;i<sizeOfData;i++){
        //find the position of the minimun
	int minElemPos = i;
	String minVal = data[i];
	for(int j = i+1;j<sizeOfData;j++) {
	    boolean smaller = (data[j].compareTo(minVal) > 0) ^ ascending;
	    if(smaller){
		minElemPos = j;
		minVal = data[j];
	    }
        }

	// Now swap the element found with the "i" element
	if(minElemPos != i){
	    swapElements(data, i,minElemPos);
	}
    }
    
  }
}
