/*
 * Orders RowData rows by getNumNodes in descending order, largest count first. ID and getId both
 * give the RowData constant this comparator is tied to.
 */
package lorlelin.marketingSystem.b;

import java.util.Comparator;

import lorlelin.marketingSystem.c.RowData;

public class NumNodesComparator implements Comparator {
	public static final int ID = RowData.NUMNODES_ROW_DATA_ID;
	public static final int LESS_THAN = -1;
	public static final int EQUAL_TO = 0;
	public static final int GREATER_THAN = 1;

	public int compare(Object arg0, Object arg1) {
		int relativePosition = EQUAL_TO;
		
		RowData row1 = (RowData)arg0;
		RowData row2 = (RowData)arg1;
		
		// The greater-than test returns LESS_THAN, which reverses the order: for 5 against 3 the
		// result is -1, so the row with 5 sorts ahead of the row with 3.
		if(row1.getNumNodes() > row2.getNumNodes()) {
			return LESS_THAN;
		} else if(row1.getNumNodes() < row2.getNumNodes()) {
			return GREATER_THAN;
		}		
		return relativePosition;	
	}
	
	public static int getId() {
		return ID;
	}

}
