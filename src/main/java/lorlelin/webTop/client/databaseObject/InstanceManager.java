package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

import lorlelin.util.b.StringVector;

/**
*  InstanceManager is an abstract class from which the managers of 
*  the data instances are extended.  It manages the list of all
*  instances that exist in the cache.
*/
public abstract class InstanceManager
{
  /**
  *  A vector that stores all the instances.
  */
  protected Vector instanceVector = new Vector(10, 10);

  /**
  *  The parent tableSetManager that contains this instance manager.
  */
  protected TableSetManager tableSetManager;

  /**
  *  Returns an instance from this manager with the specified item id.
  *  @param instanceID   item id of the DataInstance to find
  */
  public DataInstance find(int instanceID)
  {
    // for each item in the vector...
    for (int i = 0; i < instanceVector.size(); i++)
    {
      // get the instance
      DataInstance instance = (DataInstance)instanceVector.elementAt(i);

      // if the item ids match, we've found the specified instance
      if (instance.getInstanceID() == instanceID)
        return instance;
    }

    // we didn't find the item, so return null
    return null;
  }

  /**
  * Returns a clone of the vector that contains all instances of 
  * the current class.
  */
  public Vector findAllInstances()
  {
    // The clone is shallow. Callers can add to or remove from the returned vector without touching
    // the cache, but its elements are the cached instances themselves.
    return (Vector)instanceVector.clone();
  }

  /**
  *  Creates a new, empty instance of the managed type.
  */
  public abstract DataInstance getNewInstance();

  /**
  *  Searches for the instance with the specified instance id.
  *  If it is found, it is returned; otherwise, a new instance 
  *  is created.
  *
  *  @param instanceID       a new instance id to use if creating the DataInstance
  *  @param tableSetManager  the TableSetManager that owns this
  */
  public DataInstance findOrCreate(
                        int instanceID, TableSetManager tableSetManager)
  {
    // search for the instance
    DataInstance instance = find(instanceID);
  
    // if it doesn't yet exist in this managed collection
    if (instance == null)
    {
      // create the new instance
      instance = getNewInstance();
      // The id and owner are set before the instance is added, so a later find(instanceID) returns
      // this object. An instance that already exists keeps its own tableSetManager; the argument
      // is ignored for it.
      instance.instanceID = instanceID;
      instance.tableSetManager = tableSetManager;

      // add the instance to the managed collection
      instanceVector.add(instance);
    }
    
    return instance;
  }

  /**
  * Removes all the instances from this instance manager.
  */
  public void removeAllInstances()
  {
    // Unlike removeAllOldInstances, this does not set isRemoved on the dropped instances.
    instanceVector.removeAllElements();
  }

  /**
  *  Returns the tableSetManager that this instance manager 
  *  is a part of.
  */
  public TableSetManager getTableSetManager()
  { return tableSetManager; }

  /**
  * Sets the TableSetManager parent for this instance manager.
  */
  public void setTableSetManager(TableSetManager tableSetManager)
  { this.tableSetManager = tableSetManager; }

  /**
  * Changes the item id of the DataInstance with the old ID 
  * to the new one.  If no such old instance exists, then 
  * false is returned; true is returned upon success.
  *
  * @param oldID    The old item id that was previously in use by the instance.
  * @param newID    The new item id that will be taken.
  */
  public boolean changeID(int oldID, int newID)
  {
    // find the instance with the specified old item id.
    DataInstance instance = find(oldID);
    
    // if it can't be found
    if (instance == null)
      {return false;}
    // if it is found
    else
    {
      // update its item id
      instance.instanceID = newID;

      // Nothing checks whether newID is already in use. If it is, find(newID) returns whichever of
      // the two comes first in the vector.
      return true;
    }
  }

  /**
  *  Checks each data instance and marks it as old data.
  */
  protected void markAllInstancesAsOld()
  {
    // get the total number of instances
    int size = instanceVector.size();

    // for each instance...
    for (int i = 0; i < size; i++)
    {
      // mark the instance as old data
      DataInstance instance = (DataInstance)instanceVector.elementAt(i);
      // Mark-and-sweep with removeAllOldInstances. Any instance whose flag is not cleared in
      // between, as processChanges does for each row it receives, is dropped by the sweep.
      instance.isOldData = true;
    }
  }

  /**
  *  Checks each instance's data status and removes any instances
  *  still marked as old data.
  */
  protected void removeAllOldInstances()
  {
    // get the total number of instances
    int size = instanceVector.size();

    // for each instance (we loop from the back of the vector to 
    // the front so that the index doesn't lose coherence)...
    for (int i = size-1; i >= 0; i--)
    {
      // get the current instance of this iteration
      DataInstance instance = (DataInstance)instanceVector.elementAt(i);

      // if it's old data, we remove it
      if (instance.isOldData)
      {
        // set the old instance as removed
        instance.isRemoved = true;
        // Setting isRemoved lets code that still holds a reference see that the instance has left
        // the cache.
        instanceVector.remove(instance);
      }
    }
  }

  /**
  * Returns the ID of the specified data instance in a formatted string.
  * This is usually used to announce the ID in a data report.
  */
  protected String getFormattedReference(DataInstance data)
  {
    if (data == null)
    {
      // A null reference prints as text, so one missing link does not stop the report.
      return "ERROR: NULL";
    }
    else
    {
      // For example, an instance with id 42 is shown as "[42]".
      return "["+data.getInstanceID()+"]";
    }
  }

  /**
  * Displays a table of data that is passed in as an argument, with columns 
  * sized to allow the content to align properly.
  *
  * @param tableTitle      The title of the table to print.
  * @param columnTitles    Stores the titles of each column.
  * @param cells           Stores the table's cells.   cells[y][x] 
  *                        refers to column x  and row y.
  */
  protected void displayAlignedData(String tableTitle, String columnTitles[], 
                                    String cells[][])
  {
    // get various data about this table and the column sizes
    int columnCount = columnTitles.length;
    // Every row needs at least columnCount cells, or indexing below throws.
    int rowCount = cells.length;
    System.out.println("\n"+tableTitle);
    int widths[] = new int[columnCount];

    // for each column...
    for (int x = 0; x < columnCount; x++)
    {
      // the width starts with the size of the column's title
      widths[x] = columnTitles[x].length();

      // for each row in the table (so that we can look for the width 
      // that accommodates the largest cell)
      for (int y = 0; y < rowCount; y++)
      {
        // if the cell is null (not an array value but an actual
        // Java null pointer), we change it to "-NULL-" for easy
        // visualization of null cells
        if (cells[y][x] == null)
        {
          // This writes into the caller's array, so after the call the caller sees "-NULL-" in
          // place of its null cells.
          cells[y][x] = "-NULL-";
        }

        // get the size of this cell
        int width = cells[y][x].length();

        // if we need to expand the width so that the cell will
        // display in alignment with the rest of the column...
        if (width > widths[x])
        {
          // The width is the longest of the title and all cells. For example, a title "ID" with
          // cells "[7]" and "[1234]" gives a width of 6.
          widths[x] = width;
        }
      }
    }

    // the total width of the finished table (set below)
    int totalWidth = 3;

    // print column labels
    for (int x = 0; x < columnCount; x++)
    {
      // store the size of this title so that we can pad the
      // column out to the appropriate width
      int textLen = columnTitles[x].length();

      // increase the total width; 3 extra spaces for each
      // column are what adds piping and left padding and 
      // right padding, such as:   " | label        |"
      totalWidth += widths[x]+3;

      // start with left padding and a pipe
      System.out.print(" | " + columnTitles[x]);

      // pad to the right of the title string with spaces 
      // by the required amount
      for (int pad = 0; pad < (widths[x]-textLen); pad++)
      {
        System.out.print(" ");
      }
    }

    // end the pipe
    System.out.println(" | ");

    // print a line that is to separate the labels from 
    // the cells when the table is printed
    for (int i = 0; i < totalWidth; i++)
    {
      // Each column prints width+3 characters, and the closing " | " adds 3 more. So the rule
      // equals the row length: widths 2 and 5 give 3+5+8 = 16.
      System.out.print("-");
    }
    System.out.println("");
    
    // print each row of cells
    // for each row...
    for (int y = 0; y < rowCount; y++)
    {
      // for each column...
      for (int x = 0; x < columnCount; x++)
      {
        // store the size of this cell so that we can pad 
        // the column out to the appropriate width
        int textLen = cells[y][x].length();

        // start with left padding and a pipe
        System.out.print(" | " + cells[y][x]);

        // pad to the right of the cell string with spaces 
        // by the required amount
        for (int pad = 0; pad < (widths[x]-textLen); pad++)
        {
          System.out.print(" ");
        }
      }

      // end the pipe
      System.out.println(" | ");
    }
  }

  /**
  * Displays a report on the data managed by this instance manager.
  * This is used mostly for debugging.
  */
  public abstract void displayDataReport();

  /**
  * Sorts the elements of the specified vector according to the elements of 
  * the specified string column.  The string column is sorted along with 
  * the vector.
  *
  * @param objectData        The vector that you want sorted.
  * @param sortByData        The string column you want the vector sorted 
  *                          according to; null strings count as empty.
  * @param isAscending       true if sorting from a-z, false otherwise.
  */
  public static void sortVectorByStrings(Vector objectData, 
                                         StringVector sortByData, 
                                         boolean isAscending)
  {
    // store the number of elements to sort
    int size = objectData.size();

    // for each element...
    for (int i = 0; i < size; i++)
    {
      // we assume the element we are currently at is the one
      // that belongs at this position
      int optimumIndex = i;
      // This is a selection sort, O(n^2). sortByData must hold at least as many entries as
      // objectData.
      String optimumValue = sortByData.getString(i);
      if (optimumValue == null)
        optimumValue = "";

      // check to see if any elements after this one will work better
      // than the one we're currently at
      for (int j = i+1; j < size; j++)
      {
        // for each element after the current one, we retrieve the value
        // (treating nulls as empty)
        String value = sortByData.getString(j);
        if (value == null)
          value = "";

        // if this string value should come before the value we're currently
        // looking at, then...
        boolean isBetter = 
              (value.compareTo(optimumValue) > 0) ^ isAscending;

        // When ascending, the test is compareTo <= 0, so an equal later value also replaces the
        // current choice and ties may be reordered. For example, with the current choice "b", "a"
        // wins and so does a later "b". When descending, only a strictly greater value wins.
        if (isBetter)
        {
          // mark the index 'j' as being the best one we've seen so far
          optimumIndex = j;
          optimumValue = value;
        }
      }

      // if we found a better index to insert than the original
      // one, then...
      if (optimumIndex != i)
      {
        // swap in the vector and swap in the string column too
        swapElements(objectData, i, optimumIndex);
        // This call compiles only because a StringColumn is a Vector. Swapping both keeps each
        // string next to its object.
        swapElements(sortByData, i, optimumIndex);
      }
    }
  }

  /**
  * Swaps the element of the vector at index1 with the element at index2.
  */
  public static void swapElements(Vector vector, int index1, int index2)
  {
    Object object1 = vector.elementAt(index1);
    Object object2 = vector.elementAt(index2);

    // Both elements are read before either write, so swapping an index with itself leaves the
    // vector unchanged.
    vector.setElementAt(object1, index2);
    vector.setElementAt(object2, index1);
  }
}
