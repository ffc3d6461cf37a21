/*
 * Holds one tracking row as a row ID, a row type and a timestamp kept as a string, with no parsing
 * or checks in its setters.
 */
package lorlelin.marketingSystem.c;

public class PublicTrackingRow  {
	
	private int rowID;
	private String rowType;
	private String timeStamp;
	
	public void setRowID(int v) {
		rowID = v;
	}
	public int getRowID() {
		return rowID;
	}
	
	public void setRowType(String v) {
		rowType = v;
	}
	public String getRowType() {
		return rowType;
	}
	
	public void setTimeStamp(String v) {
		timeStamp = v;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	

}
