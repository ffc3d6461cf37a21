package lorlelin.marketingSystem.b;

import java.util.Comparator;

import lorlelin.marketingSystem.c.RowData;

/**
 * Sorts RowData rows by tracking row count in descending order, so the highest count comes first. Equal
 * counts return 0.
 */
public class TrackingRowCountComparator implements Comparator 
{
  public static final int ID = RowData.TRACKINGROWCOUNT_ROW_DATA_ID;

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

    // The comparison is reversed: a larger count maps to LESS_THAN.
    if (row1.getTrackingRowCount() > row2.getTrackingRowCount())
    {
      return LESS_THAN;
    }
    else if (row1.getTrackingRowCount() < row2.getTrackingRowCount())
    {
      return GREATER_THAN;
    }
    else
    {
      return relativePosition;
    }
  }
}
