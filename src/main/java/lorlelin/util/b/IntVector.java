/*
 * Keeps ints as boxed Integer objects in a java.util.Vector and adds set-style operations on top
 * of indexing: duplicate-free appends, removal by value and a unique-subset copy. Static helpers
 * on int arrays cover concatenation, subtraction, duplicate removal, in-place sorting, searching,
 * comma-separated text and console output. Instance reads cast elements back to Integer, so only
 * Integer objects may be stored; getUniqueSubset chains getArray, removeDuplicates and add to
 * build its result.
 */
package lorlelin.util.b;

import java.util.Vector;

/**
 * This class provides indexed handling of vectors of integers, inherited 
 * from java.util.Vector
 *<p>
 * Array manipulation routines are included in addition to methods parallel
 * to the superclass
 */


public class IntVector 
  extends Vector {

  static final long serialVersionUID = 5531751432834971710L;

  public IntVector(int initialCapacity, int capacityIncrement) {
    super(initialCapacity, capacityIncrement);
  }

  public IntVector(int initialCapacity) {
    super(initialCapacity);
  }

  public IntVector() {
    super();
  }

  /**
   * Scans from the end, so it returns the last position holding value, unlike getIndex, which
   * returns the first; with 5, 8, 5 it returns 2.
   */
  public int indexOf(int value) {
    int index = -1;
    int size = size();
    for (int i = size-1 ; i>=0 ; i--)
      if (((Integer) elementAt(i)).intValue() == value) {
        index = i;
        break;
      }
    return index;
  }

  public void setInt(int value, int index) {
    setElementAt(new Integer(value), index);
  }

  /**
   * Since indexOf sees values appended earlier in the same call, repeats inside the input are
   * skipped too: adding 4, 4, 6 to an empty vector gives 4, 6.
   */
  public void addNonDuplicates(IntVector iv) {
    for (int i=0;i<iv.size();i++) {
      int value = iv.getInt(i);
      if (indexOf(value) == -1)
        add(value);      
    }    
  }

  public void addNonDuplicates(int[] iv) {
    if (iv == null) return;
    int appendLength = iv.length;
    for (int i=0;i<appendLength;i++) {
      int value = iv[i];
      if (indexOf(value) == -1)
        add(value);
    }
  }

  public void add(int[] values) {
    for (int i = 0 ; i < values.length ; i++) {
      addElement(new Integer(values[i]));
    }
  }

  public void add(int value) {
    addElement(new Integer(value));
  }

  /**
   * Removes only the last occurrence, because indexOf searches from the end; an absent value
   * changes nothing.
   */
  public void removeValue(int value) {
    int index = indexOf(value);
    if (index >= 0) removeElementAt(index);
  }

  public void setIntAt(int value, int index) {
    setElementAt(new Integer(value), index);
  }

  public int getInt(int index) {return ((Integer) elementAt(index)).intValue();}

  public int getIndex(int value) {
    return getIndex(value, 0, size());
  }

  public int getIndex(int value, int startIndex, int endIndex) {
    int index = -1;
    for (int i = startIndex ; i < endIndex ; i++)
      if (((Integer) elementAt(i)).intValue() == value) return i;
    return index;
  }

  public int[] getArray() {
    int size = size();
    if (size == 0) return null;
    int[] result = new int[size];
    for (int i = 0 ; i< size ; i++)
      result[i] = ((Integer) elementAt(i)).intValue();
    return result;
  }

  public IntVector getUniqueSubset() {
    // The empty case is handled here because getArray returns null for an empty vector; the copy
    // keeps this vector's capacityIncrement.
    int[] uniqueSubset = size() == 0 ? new int[0] : removeDuplicates(getArray());
    IntVector uniqueVector = new IntVector(size(), capacityIncrement);
    uniqueVector.add(uniqueSubset);
    return uniqueVector;
  }

  //
  // array manipulation
  //
  public static int[] copyArray (int[] a) {
    int size_a = a.length;
    int[] result = new int[size_a];
    for (int i = 0 ;i<size_a ; i++) {
      result[i] = a[i];
    }
    return result;
  }

  public static int[] addArray (int[] a, int[] b) {
    if (a==null && b==null) return null;
    if (a==null) return copyArray(b);
    if (b==null) return copyArray(a);

    // adding arrays
    int size_a = a.length;
    int size_b = b.length;

    int[] c = new int[size_a + size_b];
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

  /**
   * Keeps the elements of a that occur nowhere in b, in order, and returns null when nothing is
   * left, including when a is empty; a = {1, 2, 3, 2} and b = {2} gives {1, 3}.
   */
  public  static int[] subtractArray (int[] a, int[] b) {
    if (a==null) return null;
    if (b==null) return copyArray(a);
    int size_a = a.length;
    int size_b = b.length;

    // remove true elements from a
    boolean[] isExcluded = new boolean[size_a];
    int excludedCount = 0;
    for (int i = 0 ;i<size_a ; i++) {
      for (int j=0; j<size_b;j++) {
        if (a[i] == b[j]) {
          isExcluded[i] = true;
          excludedCount++;
          break;
        }
      }
    }
    if (size_a == excludedCount) return null;
    int[] c = new int[size_a-excludedCount];
    int currentIndex = 0;
    for (int i = 0 ;i<size_a ; i++) {
      if (!isExcluded[i]) c[currentIndex++] = a[i];
    }
    return c;
  }

  public  static int[] subtractArray (int[] a, int b) {
    // subtracts int b from arrays a - if not present in a, just returns a
    // -1 if not found
    if (a == null) return null;
    int index = indexOf(b, a);
    if (index == -1) return copyArray(a);
    int size_a = a.length;
    int size = size_a - 1;
    int[] result = new int[size];
    for (int i=0;i<size;i++) {
      // Removes only the first occurrence; from the removed index on, each slot reads one further
      // along a, so a = {4, 7, 9} and b = 7 gives {4, 9}.
      int ii = i >= index ? 1:0;
      result[i] = a[i+ii];
    }    
    return result;
  }



  /**
   * Keeps the first occurrence of each value in order, so {3, 1, 3, 2, 1} gives {3, 1, 2}; b holds
   * the unique values at its front and c copies that prefix.
   */
  public  static int[] removeDuplicates(int[] a) {
    int[] b = new int[a.length];
    int duplicateCount = 0;
    int currentIndex = 0;
    for (int i=0;i<a.length;i++) {
      boolean duplicate = false;
      for (int j=0;j<i;j++) {
        if (a[j] == a[i]) {
          duplicateCount++;
          duplicate = true;
          break;
        }
      }
      if (!duplicate) b[currentIndex++] = a[i];
    }
    int[] c = new int[b.length - duplicateCount];
    for (int i=0;i<c.length;i++) c[i]=b[i];
    return c;

  }

  /**
   * In-place selection sort: each position takes the best remaining value; with ascending true a
   * later value wins when it is not greater than the current pick, so the smallest comes first.
   */
  public static void sort(int[] a, boolean ascending) {
    int size = a.length;
    for (int i=0;i<size;i++) {
      int selectedIndex = i;
      int selectedValue = a[i];
      for (int j=i+1;j<size;j++) {
        boolean better = (a[j]>selectedValue) ^ ascending;   // xor high or low priority
        if (better) {
          selectedIndex = j;
          selectedValue = a[j];
        }
      }
      a[selectedIndex]=a[i];
      a[i] = selectedValue;
    }
  }
  
  /**
   * Joins with comma and space, so {1, 2, 3} gives "1, 2, 3"; an empty array gives null.
   */
  public static String getCSV(int[] values) {
    int size = values.length;
    if (size == 0) return null;
    if (size == 1) return Integer.toString(values[0]);
    StringBuffer valuesStr = new StringBuffer(100);
    valuesStr.append(values[0]);
    for (int i = 1 ; i< size ; i++) {
      valuesStr.append(", ");
      valuesStr.append(values[i]);
    }
    return valuesStr.toString();
  }
  
  public static int indexOf(int value, int[] array) {
    int size = array.length;
    for (int i=0;i<size;i++)
      if (value == array[i]) return i;
    return -1;
  }
  public static void displayArray(int[] array) {
    int size = array.length;
    System.out.println("Size : "+size);
    for(int i = 0; i< size; i++) 
      System.out.println("   ["+i+"] = "+array[i]);
  }

  /**
   * Uses Vector.indexOf with Integer.equals, which compares by value.
   */
  public boolean containsInt(int i) {
    return indexOf(new Integer(i), 0) >= 0;
  }
  
}
