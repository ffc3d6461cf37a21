/*
 * Holds long values as boxed Long objects in a java.util.Vector, with searches, typed reads, and
 * conversion to long or int arrays. Static helpers treat long arrays as small sets: concatenation,
 * difference, intersection, duplicate removal, in-place sorting, equality, searching and
 * comma-separated text. Several static helpers accept null arrays and usually give null back, and
 * an empty vector converts to null rather than an empty array.
 */
package lorlelin.util.b;

import java.util.Vector;

public class LongVector extends Vector {

  public LongVector(int initialCapacity, int capacityIncrement) {
    super(initialCapacity, capacityIncrement);
  }

  public LongVector(int initialCapacity) {
    super(initialCapacity);
  }

  public LongVector() {
    super();
  }
  
  /**
   * Pre-sizes the vector to the input length and appends each value boxed as a Long, in input
   * order.
   */
  public LongVector(long[] v) {
    super(v.length);
    for (int i=0;i<v.length;i++) {
	long x = v[i];
	add(new Long(x));
    }
  }

  /**
   * Returns the last matching position, since it scans from the end.
   */
  public int indexOf(long value) {
    int index = -1;
    int size = size();
    for (int i = size-1 ; i>=0 ; i--)
      if (((Long) elementAt(i)).longValue() == value) {
        index = i;
        break;
      }
    return index;
  }

  public void setLong(long value, int index) {
    setElementAt(new Long(value), index);
  }
  
  public void add(long[] values) { for (int i = 0 ; i < values.length ; i++) addElement(new Long(values[i]));}
  public void add(long value) {addElement(new Long(value));}
  
  /**
   * A null element makes the unboxing throw NullPointerException, which is caught and reported as
   * -1, the same result a stored -1 gives; an index out of range still throws.
   */
  public long getLong(int index) {
    try {
      return ((Long) elementAt(index)).longValue();
    } 
    catch (NullPointerException n) {return -1;}
  }

  public int getIndex(long value) {
    return getIndex(value, 0, size());
  }

  public int getIndex(long value, int startIndex, int endIndex) {
    int index = -1;
    for (int i = startIndex ; i<endIndex ; i++)
      if (((Long) elementAt(i)).longValue() == value) return i;
    return index;
  }
  
  public long[] getArray() {
    int size = size();
    if (size == 0) return null;
    long[] result = new long[size];
    for (int i = 0 ; i< size ; i++)
      result[i] = ((Long) elementAt(i)).longValue();
    return result;
  }
  
  /**
   * Each value is narrowed by an int cast that keeps only its low 32 bits, so 4294967297 becomes
   * 1.
   */
  public int[] getIntArray() {
    int size = size();
    if (size == 0) return null;
    int[] result = new int[size];
    for (int i = 0 ; i< size ; i++)
      result[i] = (int) ((Long) elementAt(i)).longValue();
    return result;
  }
  
  public static long[] addArray (long[] a, long[] b) {
    if (a==null && b==null) return null;
    if (a==null) return copyArray(b);
    if (b==null) return copyArray(a);

    // adding arrays
    int size_a = a.length;
    int size_b = b.length;

    long[] c = new long[size_a + size_b];
    for (int i = 0 ;i<size_a ; i++) {
      c[i] = a[i];
    }
    for (int i = 0 ;i<size_b ; i++) {
      c[i+size_a] = b[i];
    }
    return c;
  }
  
  public static long[] addArray (long[] a, long b) {
    // adding arrays
    int size_a = a.length;
	
    long[] c = new long[size_a + 1];
    for (int i = 0 ;i<size_a ; i++) {
      c[i] = a[i];
    }
    c[size_a] = b;
    return c;
  }


  public static long[] copyArray (long[] a) {
    int size_a = a.length;
    long[] result = new long[size_a];
    for (int i = 0 ;i<size_a ; i++) {
      result[i] = a[i];
    }
    return result;
  }
  
  /**
   * Returns a's elements absent from b, in order; null when every element is removed or a is
   * empty.
   */
  public static long[] subtractArray (long[] a, long[] b) {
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
    long[] c = new long[size_a-excludedCount];
    int currentIndex = 0;
    for (int i = 0 ;i<size_a ; i++) {
      if (!isExcluded[i]) c[currentIndex++] = a[i];
    }
    return c;
  }
	
  /**
   * Intersection that keeps a's order and a's repeats: a = {5, 6, 5} and b = {5} gives {5, 5};
   * null when either input is null or nothing matches.
   */
  public static long[] andArray (long[] a, long[] b) {
    if (a==null) return null;
    if (b==null) return null;
	
    int size_a = a.length;
    int size_b = b.length;

    // keep true elements from a
    boolean[] isIncluded = new boolean[size_a];
    int includedCount = 0;
    for (int i = 0 ;i<size_a ; i++) {
      for (int j=0; j<size_b;j++) {
	if (a[i] == b[j]) {
	  isIncluded[i] = true;
	  includedCount++;
	  break;
	}
      }
    }
    if (includedCount == 0) return null;
    long[] c = new long[includedCount];
    int currentIndex = 0;
    for (int i = 0 ;i<size_a ; i++) {
      if (isIncluded[i]) c[currentIndex++] = a[i];
    }
    return c;
  }
  
  /**
   * In-place selection sort; the xor flips the comparison, so with ascending false a later value
   * wins only when strictly greater.
   */
  public static void sort(long[] a, boolean ascending) {
    int size = a.length;
    for (int i=0;i<size;i++) {
      int selectedIndex = i;
      long selectedValue = a[i];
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
   * Keeps first occurrences in order, so {2, 2, 9} gives {2, 9}.
   */
  public static long[] removeDuplicates(long[] a) {
    long[] b = new long[a.length];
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
    long[] c = new long[b.length - duplicateCount];
    for (int i=0;i<c.length;i++) c[i]=b[i];
    return c;
  }
  
  /**
   * Two nulls are equal; otherwise length and every position must match, so {1, 2} and {2, 1}
   * differ.
   */
  public static boolean areEqual(long[] a, long[] b) {
    if (a==null && b==null) return true;
    if (a==null || b==null) return false;
    int size_a = a.length;
    int size_b = b.length;
    if (size_a != size_b) return false;
    
    for (int i=0;i<size_a;i++)
    if (a[i] != b[i]) return false;
    return true;
  }

  public static void displayArray(long[] array) {
    int size = array.length;
    System.out.println("Size : "+size);
    for(int i = 0; i< size; i++) 
      System.out.println("   ["+i+"] = "+array[i]);
  }

  /**
   * Null or empty input gives null, and a single value comes back without a separator.
   */
  public static String getCSV(long[] values) {
	  if (values == null) return null;
  int size = values.length;
  if (size == 0) return null;
  if (size == 1) return Long.toString(values[0]);
  StringBuffer valuesStr = new StringBuffer(100);
  valuesStr.append(values[0]);
  for (int i = 1 ; i< size ; i++) {
    valuesStr.append(", ");
    valuesStr.append(values[i]);
  }
  return valuesStr.toString();
}

  /**
   * Returns the first matching position, or -1 for a null array or no match.
   */
  public static int indexOf(long x, long[] array) {
    if (array == null) return -1;
    for (int i=0;i<array.length;i++) 
      if (array[i] == x) return i;
    return -1;
  }

}
