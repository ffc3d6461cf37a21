package lorlelin.webTop.device.usageSystemClient.internals.a;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

// Represents a sequence of equally sized calendar intervals starting at a given date
public class IntervalWindow implements Serializable
{
	static final long serialVersionUID = -2810174879388378507L;

	private Date			startDate;
	
	private int				calendarField;
	private int				calendarFieldAmount;

	// Constructor
	public IntervalWindow(Date startDate, int calendarField, int calendarFieldAmount)
	{
		this.startDate = startDate;

		this.calendarField = calendarField;
		this.calendarFieldAmount = calendarFieldAmount;
	}

	// Gets the left interval edge at the given intervalID.
	// The intervalID includes the interval at the edge.
	public long getLeftEdge(int intervalID) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( startDate );
		// Interval 0 starts exactly at startDate, and interval n starts after n calendar steps;
		// e.g. monthly steps from the first of a month give the first of the third month for n =
		// 2.
		for( int i = 0; i < intervalID; i++ ) advanceByOneInterval(calendar);

		return calendar.getTimeInMillis();
	}

	// Gets the right interval edge at the given intervalID.
	// The intervalID includes the interval at the edge.
	public long getRightEdge(int intervalID) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( startDate );
		for( int i = 0; i <= intervalID; i++ ) advanceByOneInterval(calendar);
		// The right edge is one second before the next left edge, so neighbouring intervals never
		// share an edge.
		subtractSmallestWidth(calendar);
		
		return calendar.getTimeInMillis();
	}
	
	public long getWidth(int intervalID) {
		long rightEdge = getRightEdge(intervalID);
		long leftEdge = getLeftEdge(intervalID);
		// The width is therefore one second short of a full calendar step.
		return rightEdge - leftEdge;
	}

	// Maps the given absolute time position to the appropriate interval ID.
	public int mapToIntervalID(long absTimePosition) {
		int numIntervals = 0;		
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( startDate );

		// the left edge of the 1st interval is always the 1st interval's start date
		advanceByOneInterval(calendar);

		// get the right edge of the current interval
		subtractSmallestWidth(calendar);
		long curIntervalRightEdgePosition = calendar.getTimeInMillis();
				
		// Positions at or before the first interval's right edge, including ones before startDate,
		// map to 0. The cost grows linearly with the distance from startDate.
		while( curIntervalRightEdgePosition < absTimePosition ) {
			// step from the next left edge, then take the right edge again
			calendar.add(Calendar.SECOND, 1);
			advanceByOneInterval(calendar);
			subtractSmallestWidth(calendar);

			curIntervalRightEdgePosition = calendar.getTimeInMillis();
			numIntervals++;
		}

		return numIntervals;
	}
	
	private void advanceByOneInterval(Calendar calendar)
	{
		calendar.add( calendarField, calendarFieldAmount );
	}

	private void subtractSmallestWidth(Calendar calendar)
	{
		// One second is the smallest step used between intervals.
		calendar.add(Calendar.SECOND, -1);
	}

	private void printEdge(long edgePosition)
	{
		Date date = new Date( edgePosition );
	}
	
	public long getStartTime()
	{
		return startDate.getTime();
	}
	
	public String toString()
	{
		return
			  "[IntervalWindow: "
			+ "startDate = " + startDate
			+ " calendarField=" + calendarField
			+ " calendarFieldAmount=" + calendarFieldAmount
			+ " ]" + "\n";
	}
	
}
