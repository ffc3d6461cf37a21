/*
 * Compares two plain values rather than rows: String values alphabetically ignoring case, and Long
 * or Integer values in ascending numeric order. Results are always exactly -1, 0 or 1.
 */
package lorlelin.marketingSystem.b;

import java.util.Comparator;

public class ObjectComparator implements Comparator {
	public static final int ID = 5;
	public static final int LESS_THAN = -1;
	public static final int EQUAL_TO = 0;
	public static final int GREATER_THAN = 1;

	public int compare(Object arg0, Object arg1) {
		int relativePosition = EQUAL_TO;
		// The type of arg0 picks the branch, and arg1 is cast to that same type, so both arguments
		// must share it. A value of any other type, or a null arg0, matches no branch and compares
		// as EQUAL_TO. For Integer 2 against 7 the result is LESS_THAN.
		if(arg0 instanceof String) {
			String row1 = (String)arg0;
			String row2 = (String)arg1;
			if(row1.compareToIgnoreCase(row2) < 0) {
				return LESS_THAN;
			} else if(row1.compareToIgnoreCase(row2) > 0) {
				return GREATER_THAN;
			}		
		} else if(arg0 instanceof Long) {
			Long row1 = (Long)arg0;
			Long row2 = (Long)arg1;
			if(row1.longValue() < row2.longValue()) {
				return LESS_THAN;
			} else if(row1.longValue() > row2.longValue()) {
				return GREATER_THAN;
			}
		} else if(arg0 instanceof Integer) {
			Integer row1 = (Integer)arg0;
			Integer row2 = (Integer)arg1;
			if(row1.intValue() < row2.intValue()) {
				return LESS_THAN;
			} else if(row1.intValue() > row2.intValue()) {
				return GREATER_THAN;
			}
		}
		return relativePosition;	
	}
}
