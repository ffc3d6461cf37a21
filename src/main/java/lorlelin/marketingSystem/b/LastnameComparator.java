package lorlelin.marketingSystem.b;

import java.util.Comparator;

import lorlelin.marketingSystem.c.RowData;

/**
 * Sorts RowData rows by last name ascending, ignoring case. Ties return 0, and a null name on either row
 * throws NullPointerException.
 */
public class LastnameComparator implements Comparator 
{
  public static final int ID = RowData.LASTNAME_ROW_DATA_ID;

  public static int getId()   { return ID; }

  public static final int LESS_THAN = -1;
  public static final int EQUAL_TO = 0;
  public static final int GREATER_THAN = 1;


  public int compare(Object o1, Object o2)
  {
    int relativePosition = EQUAL_TO;
    RowData row1 = null;
    RowData row2 = null;

    row1 = (RowData)o1;
    row2 = (RowData)o2;

    if (row1.getLastname().compareToIgnoreCase(row2.getLastname()) < 0)
    {
      return LESS_THAN;
    }
    else if (row1.getLastname().compareToIgnoreCase(row2.getLastname()) > 0)
    {
      return GREATER_THAN;
    }
    else
    {
      return relativePosition;
    }
  }
}
