/*
 * Orders DeviceListRow objects for a sortable table. The column index chooses the primary key: 0
 * compares priority, 1 compares the device type's comparison priority, and 2 compares names
 * without regard to case. Any other index leaves the primary result EQUAL_TO, so only the
 * tie-breakers decide. Descending order flips only the primary key. Ties then fall through sharer,
 * device type and name, always in ascending order.
 */
package lorlelin.webTop.client.gui3.g;

import java.util.Comparator;

import lorlelin.webTop.client.databaseObject.a.DeviceItemComparator;

public class RowComparator
	implements Comparator
{
	public static final int LESSER_THAN = -1;
	public static final int EQUAL_TO = 0;
	public static final int GREATER_THAN = 1;

	public static final int ASCENDING = 1;
	public static final int DESCENDING = -1;

	private int sortDirection;
	private int columnToSort;

	public RowComparator(final int newColumnToSort, final int newSortDirection)
	{
		columnToSort = newColumnToSort;
		sortDirection = newSortDirection;
	}
	
	/**
	 * Both arguments must be DeviceListRow instances, or the casts throw ClassCastException.
	 */
	public int compare(Object o1, Object o2)
	{
		final DeviceListRow cast1 = (DeviceListRow)o1;
		final DeviceListRow cast2 = (DeviceListRow)o2;
		
		int result = EQUAL_TO;
		
		switch (columnToSort)
		{
			case 0:
			{
				result = intCompare(cast1.getPriority(), cast2.getPriority());
			} break;
			case 1:
			{
				result = intCompare(DeviceItemComparator.getComparisonPriority(cast1.getDeviceType()), DeviceItemComparator.getComparisonPriority(cast2.getDeviceType()));
			} break;
			case 2:
			{
				result = cast1.getNameString().compareToIgnoreCase(cast2.getNameString());
			} break;
		}
		// The sign flip happens before the tie-breakers, so they keep ascending order. For
		// example, two equal-priority rows shared by "b" and "a" put "a" first whichever direction
		// is chosen.
		if (sortDirection == DESCENDING)
		{
			result *= -1;
		}
		// For column 1 the second tie-breaker repeats the primary comparison and cannot break the
		// tie, so the name decides.
		if (result == EQUAL_TO)
		{
			result = cast1.getSharedByString().compareToIgnoreCase(cast2.getSharedByString());
		}
		if (result == EQUAL_TO)
		{
			result = intCompare(DeviceItemComparator.getComparisonPriority(cast1.getDeviceType()), DeviceItemComparator.getComparisonPriority(cast2.getDeviceType()));
		}
		if (result == EQUAL_TO)
		{
			result = cast1.getNameString().compareToIgnoreCase(cast2.getNameString());
		}
		return result;
	}

	/**
	 * Returns only -1, 0 or 1, so multiplying its result by -1 cannot overflow.
	 */
	private int intCompare(int i1, int i2)
	{
		int result;
		if (i1 > i2)
		{
			result = GREATER_THAN;
		}
		else if (i1 < i2)
		{
			result = LESSER_THAN;
		}
		else
		{
			result = EQUAL_TO;
		}
		return result;
	}
}
