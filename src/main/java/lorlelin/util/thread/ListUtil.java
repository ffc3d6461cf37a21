package lorlelin.util.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A static utility routine for the common list related tasks.
 * 
 */
public class ListUtil{
        
    /**
     * Append the second list to the first
     * @param mainList the list to add to
     * @param listToAdd the list to add 
     * @return the combined lists
     */
    public static List addLists(List mainList, List listToAdd) {
        // Changes and returns mainList itself; listToAdd is left unchanged.
        mainList.addAll(listToAdd);
        return mainList;
    }
    
    /**
     * Takes the given String array and returns a delimeted concatenated String of
     * the elements of the array
     * @param strArray the String array to build a String from
     * @param delimeter the delimeter to use 
     * @return a String of delimeter concatenated elements of the given array
     */
    public static String buildDeliminatedStrFromArray(String[] strArray, String delimeter) {
        return buildDeliminatedStrFromCollection(ListUtil.toList(strArray),
                                                 delimeter);
    }
    
    /**
     * Takes the given Collection and returns a delimeted concatenated String of
     * the elements of the Collection
     * @param collection the Collection to build a String from
     * @param delimeter the delimeter to use 
     * @return a String of delimeter concatenated elements of the given Collection
     */
    public static String buildDeliminatedStrFromCollection( Collection collection,
                                                            String delimeter) {
        return buildDeliminatedStrFromIterator(collection.iterator(), delimeter);
    }
    
    /**
     * Takes the given Iterator and returns a delimeted concatenated String of
     * the elements of the Iterator
     * @param iterator the Iterator to build a String from
     * @param delimeter the delimeter to use 
     * @return a String of delimeter concatenated elements of the given Iterator
     */
    public static String buildDeliminatedStrFromIterator(Iterator iterator,
                                                         String delimeter) {

        // The delimiter goes only between elements: "a", "b", "c" with "," give "a,b,c"; one
        // element gives "a"; none gives "". A null element throws NullPointerException.
        StringBuffer deliminatedStr = new StringBuffer();

        boolean first = true;
        while( iterator.hasNext()){
            if(!first) {
                deliminatedStr.append(delimeter);    
            } else {
                first = false;
            }
            deliminatedStr.append(iterator.next().toString());
        }
        return deliminatedStr.toString();
    }

    /**
     * Takes the given Enumeration and returns a delimeted concatenated String of
     * the elements of the Enumeration
     * @param enumeration the Enumeration to build a String from
     * @param delimeter the delimeter to use 
     * @return a String of delimeter concatenated elements of the given Enumeration
     */
    public static String buildDeliminatedStrFromEnum(Enumeration enumeration,
                                                     String delimeter) {

        // Same joining rule as the Iterator version.
        StringBuffer deliminatedStr = new StringBuffer();

        boolean first = true;
        while( enumeration.hasMoreElements()){
            if(!first) {
                deliminatedStr.append(delimeter);    
            } else {
                first = false;
            }
            deliminatedStr.append(enumeration.nextElement().toString());
        }
        return deliminatedStr.toString();
    }

    /**
     * Builds a String of the given list's items separated by a delimeter
     * and surrounded by a start and an end marker
     * @param list the list of items to build the String from
     * @param startMarker to put before the delimeted items
     * @param endMarker to put after the delimeted items
     * @param delimeter the String used to delimit items in the list 
     * @return a marker surrounded and delimeted String of items in the given list
     */
    public static String buildDeliminatedStrWithMarkers(List list, String startMarker, 
            String endMarker, String delimeter){

        // Example: "int", "long" with "(", ")", "," give "(int,long)"; an empty list gives "()".
        StringBuffer results = new StringBuffer();
        results.append(startMarker);
        results.append(buildDeliminatedStrFromCollection(list, delimeter));
        results.append(endMarker);
        
        return results.toString();
    }

    /**
     * Builds a String of the given array's items separated by a delimeter
     * and surrounded by a start and an end marker
     * @param objectArray the array of items to build the String from
     * @param startMarker to put before the delimeted items
     * @param endMarker to put after the delimeted items
     * @param delimeter the String used to delimit items in the array 
     * @return a marker surrounded and delimeted String of items in the given array
     */
    public static String buildDeliminatedStrWithMarkers(Object [] objectArray, 
            String startMarker, String endMarker, String delimeter) {

        return buildDeliminatedStrWithMarkers(toList(objectArray),
                                              startMarker,
                                              endMarker,
                                              delimeter);
    }

    public static void removeArrayfromList(Object[] itemsToDelete, List list) {
        // Removes every occurrence, by equals, of each item in the array.
        list.removeAll(Arrays.asList(itemsToDelete));
    }

    public static List getUniqueList(List originalList) {
        // Works on a copy; the original list is not changed.
        List uniqueList = cloneList(originalList);

        // Keeps the first occurrence of each value, so [a, b, a, c, b] becomes [a, b, c]. Each
        // step scans from the start, so the cost grows with the square of the size.
        for(int i=uniqueList.size()-1; i >= 0 ; i--) {
            Object tmpObj = uniqueList.get(i);
            // an earlier equal element means this one is a duplicate
            if( uniqueList.indexOf(tmpObj) != i) {
                uniqueList.remove(i);
            }
        }
        
        return uniqueList;
    }
    
    public static List insertArrayToList(Object[] itemsToInsert, List list) {
        list.addAll(Arrays.asList(itemsToInsert));
        return list;
    }

    /**
     * Sorts the passed in list between low and high via the merge sort
     * algorithm.  The passed in list must be filled with items that 
     * implement the Comparable interface.
     * @param list the list to sort  
     * @param low the lowest index of the list to sort  
     * @param high the highest index of the list to sort  
     * @param ascending a boolean indicating the sort direction 
     */
    public static void mergeSortComparable(List list, int low, int high,
                                           boolean ascending) { 

        /* Find the length of list subsets we will be merging */
        if(low == high)  // List of size 1 is sorted already 
            return;
        // Bounds are inclusive and low must not exceed high. Example: low 2 and high 6 give length
        // 5, pivot 4, and halves 2..4 and 5..6.
        int length = high - low + 1;
        int pivot = (low+high)/2;

        /* Make recursive call for the two subarrays */
        mergeSortComparable(list, low, pivot, ascending);
        mergeSortComparable(list, pivot+1, high, ascending);

        /* Merge the two results */
        Vector working = new Vector();
        for(int i=0; i < length; i++) {
            working.addElement(list.get(low+i));
        }    
        // m1 walks the left half at indexes 0..pivot-low of working; m2 walks the right half at
        // pivot-low+1..high-low.
        int m1=0, m2=pivot-low+1;
        for(int i=0; i < length; i++) {
            // Once one half is used up, the rest comes from the other half.
            if(m2 <= high-low) {
                if( m1 <= pivot-low) {
                    if(ascending) {
                        // On equal elements the left one is taken in either direction, so the sort
                        // is stable.
                        if(((Comparable)working.elementAt(m1)).compareTo
                               (working.elementAt(m2)) > 0) {
                            list.set((i+low), working.elementAt(m2++));
                        } else {
                            list.set((i+low), working.elementAt(m1++));                    
                        }
                    } else {
                        if(((Comparable)working.elementAt(m1)).compareTo
                               (working.elementAt(m2)) < 0) {
                            list.set((i+low), working.elementAt(m2++));
                        } else {
                            list.set((i+low), working.elementAt(m1++));                    
                        }    
                    } 
                } else {
                    list.set((i+low), working.elementAt(m2++));
                }
            } else {
                list.set((i+low), working.elementAt(m1++));
            }
        }
    } 

    /**
     * Sorts the passed in int array between low and high via the
     * merge sort algorithm 
     * @param a the int array to sort  
     * @param low the lowest index of the array to sort  
     * @param high the highest index of the array to sort  
     * @param ascending a boolean indicating the sort direction 
     */
    public static void mergeSortInt(int[] a, int low, int high,
                                    boolean ascending) { 

        /* Find the length of list subsets we will be merging */
        if(low == high) // Array of size 1 is sorted already 
            return;
        int length = high - low + 1;
        int pivot = (low+high)/2;

        /* Make recursive call for the two subarrays */
        mergeSortInt(a, low, pivot, ascending);
        mergeSortInt(a, pivot+1, high, ascending);

        /* Merge the two results */
        int[] working = new int[length];
        for(int i=0; i < length; i++) {
            working[i] = a[low+i];
        }    
        int m1=0, m2=pivot-low+1;
        for(int i=0; i < length; i++) {
            if(m2 <= high-low) {
                if( m1 <= pivot-low) {
                    if(ascending) {
                        if(working[m1] > working[m2]) {
                            a[(i+low)] = working[m2++];
                        } else {
                            a[(i+low)] = working[m1++];                    
                        }
                    } else {
                        if(working[m1] < working[m2]) {
                            a[(i+low)] = working[m2++];
                        } else {
                            a[(i+low)] = working[m1++];                    
                        }    
                    } 
                } else {
                    a[(i+low)] = working[m2++];
                }
            } else {
                a[(i+low)] = working[m1++];
            }
        }
    } 

    /**
     * Sorts the passed in Vector of Comparable objects 
     * via the merge sort algorithm.
     * @param vectorToSort the Vector to sort 
     * @param ascending a boolean indicating the sort direction 
     * @return the sorted Vector
     */
    public static Vector sortVector(Vector vectorToSort, boolean ascending) {
        // The cast holds because sortList sorts in place and returns the same list object.
        return (Vector)sortList(vectorToSort, ascending);
    } 

    /**
     * Sorts the passed in ArrayList of Comparable objects 
     * via the merge sort algorithm.
     * @param arrayListToSort the ArrayList to sort 
     * @param ascending a boolean indicating the sort direction 
     * @return the sorted ArrayList
     */
    public static ArrayList sortArrayList(ArrayList arrayListToSort, boolean ascending) {
        return (ArrayList)sortList(arrayListToSort, ascending);
    } 

    /**
     * Sorts the passed in List of Comparable objects 
     * via the merge sort algorithm.
     * @param listToSort the List to sort 
     * @param ascending a boolean indicating the sort direction 
     * @return the sorted List
     */
    public static List sortList(List listToSort, boolean ascending) {
        // Only the first and last elements are checked for Comparable; the others are cast when
        // compared, so a mixed list throws ClassCastException. A null or empty list is returned
        // unchanged.
        if(listToSort != null && listToSort.size() > 0) {
            Object firstElement = listToSort.get(0);
            Object lastElement = listToSort.get(listToSort.size()-1);
            if(firstElement instanceof Comparable &&
               lastElement instanceof Comparable) {
                mergeSortComparable(listToSort, 0, listToSort.size()-1, ascending);
            }
        }
        return listToSort;
    } 

    /**
     * Splits the given List into (x) number of sublists and returns a list 
     * containing all the sublists     
     * @param orginalList to split into sublists
     * @param objectsPerList each sublist may contain, the last sublist
     * may contain less than this amount.
     * @return a list containing all the sublists generated
     */
    public static List splitList(List orginalList, int objectsPerList) {
        // The result and every sublist are new instances of the original list's class, so that
        // class needs a public no-arg constructor; ArrayList and Vector qualify. objectsPerList
        // must be positive, since zero makes the division below throw ArithmeticException.
        List compositeList = (List)ReflectionUtil.buildSimilar(orginalList);
        int tmpFromIndex, tmpToIndex;

        int originalListSize = orginalList.size();
        // Example: 10 elements with 3 per list give three full sublists plus one holding the last
        // element.
        int numOfSubLists = originalListSize / objectsPerList;
        int remainderElements = originalListSize % objectsPerList;
        
        tmpFromIndex = 0;
        tmpToIndex = 0;
        for(int i=0; i < numOfSubLists; i++) {
            tmpFromIndex = (i*objectsPerList);
            tmpToIndex = tmpFromIndex + objectsPerList;
            List tmpSubList = (List)ReflectionUtil.buildSimilar(orginalList);
            // Elements are copied, so the sublists do not depend on the original list afterwards.
            tmpSubList.addAll(orginalList.subList(tmpFromIndex, tmpToIndex));
            compositeList.add(tmpSubList);
        }

        if(remainderElements > 0) {
            // Starts where the last full sublist ended. With no full sublists tmpToIndex is still
            // 0, so the remainder is the whole list.
            tmpFromIndex = tmpToIndex;
            tmpToIndex = originalListSize; // remainder, so list size is only amount
            List tmpSubList = (List)ReflectionUtil.buildSimilar(orginalList);
            tmpSubList.addAll(orginalList.subList(tmpFromIndex, tmpToIndex));
            compositeList.add(tmpSubList);
        }
        
        return compositeList;
    }

    public static String[] toStringArray(List list) {
        // A non-String element throws ArrayStoreException.
        return (String[])list.toArray(new String[0]);
    }

    public static List toList(Enumeration enumeration) {
        if(enumeration == null) {
            return null;
        }
        List list = new ArrayList();
        while(enumeration.hasMoreElements()) {
            Object tmpObject = enumeration.nextElement();
            list.add(tmpObject);
        }
        return list;
    }

    public static List toList(Object[] objArray) {
        if(objArray == null) {
            return null;
        }
        // The returned list is a fixed-size view backed by the array: add and remove throw
        // UnsupportedOperationException, and set writes through to the array.
        return Arrays.asList(objArray);
    }

    public static Vector toVector(Object[] objArray) {
        if(objArray == null) {
            return null;
        }
        // Copies, so the Vector can grow and is independent of the array.
        return new Vector(ListUtil.toList(objArray));
    }

    public static String[][] listOfListsTo2DStringArray(List listOfLists) {
        // Rows may differ in length. Each element must be a String, or the cast throws
        // ClassCastException.
        String[][] twoDArray = new String[listOfLists.size()][];   
        for(int i=0; i < listOfLists.size(); i++) {
            List tmpRow = (List)listOfLists.get(i);
            twoDArray[i] = new String[tmpRow.size()];
            for(int i2=0; i2 < tmpRow.size(); i2++) {
                twoDArray[i][i2] = (String)tmpRow.get(i2);
            }
        }
        return twoDArray; 
    }    

    public static List twoDStringArrayToListOfLists(String[][] twoDArray) {
        List listOfLists = new ArrayList();   
        for(int i=0; i < twoDArray.length; i++) {
            String [] tmpArray = twoDArray[i];
            // Each row is a fixed-size view backed by the original array row.
            List tmpRow = ListUtil.toList(tmpArray);
            listOfLists.add(tmpRow);
        }
        return listOfLists;
    }    

    public static String listToString(List list) {
        StringBuffer listStr = new StringBuffer();
        for(int i=0; i < list.size(); i++) {
            // Each element is wrapped in brackets: a, b give "[a][b]"; an empty list gives "".
            listStr.append("[").append(list.get(i).toString()).append("]");
        }
        return listStr.toString(); 
    }

    /**
     * Builds a copy of the given list.
     * <p>The build copy may not be a full clone of the list
     * @param list to copy
     * @return a copy of the given list
     */
    public static List copyList(List list){
        // The copy shares the element objects. The list class needs a public no-arg constructor;
        // otherwise buildSimilar returns null and addAll throws NullPointerException.
        List copy = (List)ReflectionUtil.buildSimilar(list);
        copy.addAll(list);
        return copy;
    }
    
    /**
     * Builds a clone of the given list
     * @param list to copy
     * @return a copy of the given list
     */
    public static List cloneList(List list){
        // Same as copyList, so the elements are not cloned.
        return copyList(list);
    }
}
