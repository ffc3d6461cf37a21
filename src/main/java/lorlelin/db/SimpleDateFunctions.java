/*
 * Builds GregorianCalendars, formatted strings and epoch-millisecond values for instants in a
 * named time zone, and rounds instants down to the start of a week, month, day, hour or minute, or
 * to a multiple of a duration. Most methods build a fresh calendar from
 * TimeZone.getTimeZone(zone), so calls share no calendar state. The shared state is the mutable
 * currentTimeZone, which the one-argument formatting and calendar methods read at call time, and
 * two parallel Vectors of zone ids and long names that a static initializer fills and
 * calculateTimeZoneInfo clears and rebuilds. Unit ids 0 to 5 and text ids 6 to 8 are indexes into
 * one message array.
 */
package lorlelin.db;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/*
*** SimpleDateFunctions - simple date function library
*/

public class SimpleDateFunctions {
	// Time units:
	public static final int UNIT_WEEK = 	5;
	/**
	 * Unit ids 0 to 5 also serve as indexes into englishMessages through getUnitName, so each
	 * value must match the position of its name in that array.
	 */
	public static final int UNIT_DAY = 		4;
	public static final int UNIT_HOUR = 	3;
	public static final int UNIT_MINUTE = 	2;
	public static final int UNIT_SECOND = 	1;
	public static final int UNIT_MILLISECOND = 	0;
	/**
	 * Text ids 6 to 8 index the date, time and date-time patterns that follow the six unit names
	 * in englishMessages.
	 */
	private static final int TEXT_ID_DATE_FORMAT = 6;
	private static final int TEXT_ID_TIME_FORMAT = 7;
	private static final int TEXT_ID_DATETIME_FORMAT = 8;
	
	// Durations for time units:
	public static final int DURATION_WEEK = 	(7*24*60*60*1000);
	/**
	 * Durations are int milliseconds; the largest, a week, is 604,800,000, which still fits in an
	 * int.
	 */
	public static final int DURATION_DAY = 		(24*60*60*1000);
	public static final int DURATION_HOUR = 	(60*60*1000);
	public static final int DURATION_MINUTE =	(60*1000);
	public static final int DURATION_SECOND = 	(1000);
	public static final int DURATION_MILLISECOND = 	1;

	// Defining Messages:
	private static String[] englishMessages = {
		"Millisecond",
		"Second",
		"Minute",
		"Hour",
		"Day",
		"Week",
		"MMM dd, yyyy",
		"HH:mm:ss z",
		"MMM dd, yyyy HH:mm:ss z"
	};
	
	// Members:
	public static String currentTimeZone = "PST";	
	
	//
	// Construction
	//
	
	public static Calendar getGregorianCalendar(long time) {
		// Reads currentTimeZone at call time, so a later change to that field affects only later
		// calls.
		return getGregorianCalendar(time, getCurrentTimeZone());
	}
	
	public static Calendar getGregorianCalendar(long time, String zone) {
		// An id that TimeZone does not recognise gives the GMT zone rather than an error.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(zone));
		Date date = new Date(time);
		cal.setTime(date);
		return cal;
	}
	
	//
	// Basic functions:
	//
	public static String getCurrentTimeZone(){
		return currentTimeZone;
	}
	
	/**
	 * An index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getMessage(int messageIndex){
		return englishMessages[messageIndex];
	}
	
	public static String getDateTimeFormat() {
		return getMessage(TEXT_ID_DATETIME_FORMAT);
	}

	public static String getDateFormat() {
		return getMessage(TEXT_ID_DATE_FORMAT);
	}

	public static String getTimeFormat() {
		return getMessage(TEXT_ID_TIME_FORMAT);
	}

	public static String getUnitName(int unitIdentifier) {
		// The unit id is used directly as the array index, so an id of 6 to 8 returns a format
		// pattern instead of a unit name.
		return getMessage(unitIdentifier);
	}
	
	public static long getDuration(int unitIdentifier) {
		// An unknown unit id returns -1, so callers must check before multiplying or dividing by
		// the result.
		switch (unitIdentifier) {
			case (UNIT_MILLISECOND):
				return DURATION_MILLISECOND;
			case (UNIT_SECOND):
				return DURATION_SECOND;
			case (UNIT_MINUTE):
				return DURATION_MINUTE;
			case (UNIT_HOUR):
				return DURATION_HOUR;
			case (UNIT_DAY):
				return DURATION_DAY;
			case (UNIT_WEEK):
				return DURATION_WEEK;
			default:
				return -1;
		} // END-SWITCH
	} // END-METHOD getDuration()
	
	public static int getMaxUnitMultiple(long period) {
		// Tries units from largest to smallest and returns the first that divides the period
		// exactly; for 5,400,000 ms (90 minutes) week, day and hour fail and UNIT_MINUTE is
		// returned, while a period of 0 passes the first test and returns UNIT_WEEK.
		if ((period / DURATION_WEEK) * DURATION_WEEK == period) {
			return UNIT_WEEK;
		}
		else if ((period / DURATION_DAY) * DURATION_DAY == period) {
			return UNIT_DAY;
		}
		else if ((period / DURATION_HOUR) * DURATION_HOUR == period) {
			return UNIT_HOUR;
		}
		else if ((period / DURATION_MINUTE) * DURATION_MINUTE == period) {
			return UNIT_MINUTE;
		}
		else if ((period / DURATION_SECOND) * DURATION_SECOND == period) {
			return UNIT_SECOND;
		}
		else {
			return UNIT_MILLISECOND;
		}
	} // END-METHOD getMaxUnitMultiple()

	//
	// Zone functions:
	//
	private static int FIRST_TIME_ZONE_LISTED = 14;		// Should support PST.
	/**
	 * tzNames and tzFullNames are parallel: the same index holds a zone id and its long display
	 * name, and both are rebuilt together.
	 */
	private static Vector tzNames = new Vector(24, 24);
	private static Vector tzFullNames = new Vector(24, 24);

	static {
		// Fills the lists once at class load, starting at hour offset 14 (which wraps to -10) and
		// keeping one three-letter zone per offset.
		calculateTimeZoneInfo(FIRST_TIME_ZONE_LISTED, true);
	}

	public static Vector getTimeZoneFullNames() {
		// Returns the shared Vector itself, so a later calculateTimeZoneInfo call clears and
		// refills what the caller holds.
		return tzFullNames;
	}

	public static Vector getTimeZoneNames() {
		return tzNames;
	}

	public static String getTimeZoneFullName(String timeZoneStr) {
		String result = timeZoneStr;
		try {
			// Asks for the long standard-time name (daylight false); if an Error is thrown, the id
			// string is kept as the result.
			result = TimeZone.getTimeZone(timeZoneStr).getDisplayName(false, TimeZone.LONG); 
		} catch (Error e) {
			/// Just use the time zone string.
		}
		return result;
	}
	
	public static boolean calculateTimeZoneInfo(int offset, boolean limitOnePerOffset) {
		// Covers 24 consecutive hour offsets starting at offset.
		return calculateTimeZoneInfo(offset, offset+23, limitOnePerOffset);
	}
	
	public static boolean calculateTimeZoneInfo(int startOffset, int endOffset, boolean limitOnePerOffset) {
		final int hourDuration = (60*60*1000);
		// Both lists are cleared first, so each call replaces earlier results instead of adding to
		// them.
		tzNames.removeAllElements();
		tzFullNames.removeAllElements();

		if (endOffset < startOffset) {
			// A range that wraps, such as start 20 and end 5, becomes 20 to 29.
			endOffset += 24;	// Allow exceeding +12.
		}
		for (int i=startOffset; i<=endOffset; ++i) {
			// Folds i into -11 to +12; with the static start of 14 the loop runs 14 to 37, so 14
			// becomes -10, 24 becomes 0, 36 stays 12 and 37 becomes -11.
			int dh = i;
			if (dh > 12) {
				dh -= 24;
			}
			if (dh > 12) {
				dh -= 24;
			}
			// The second subtraction and second addition handle values more than a day outside the
			// range, such as 40, which becomes 16 and then -8.
			if (dh <= -12) {
				dh += 24;
			}
			if (dh <= -12) {
				dh += 24;
			}
			
			// Lists the zone ids whose raw offset equals dh hours.
			String[] tzLocalNames = TimeZone.getAvailableIDs(dh*hourDuration);
			if (tzLocalNames.length == 0) {
				// Returns false at the first offset with no zones; entries added for earlier
				// offsets stay in the lists.
				return false;
			}
			
			boolean found = false;
			// With the limit on, the loop ends at the first accepted name; with it off, every id
			// except UTC is added.
			for (int j=0; j<tzLocalNames.length && !found; ++j) {
				String name = tzLocalNames[j];
				String fullName = getTimeZoneFullName(name);
				// UTC is never listed.
				if (name.compareTo("UTC") != 0) {
					// With the limit, only three-letter zone names are taken, one per offset.
					if (!limitOnePerOffset || name.length() == 3) {
						tzNames.addElement(name);
						tzFullNames.addElement(fullName);
						if (limitOnePerOffset) {
							found = true;
						}
					} // END-IF 
				} // END-IF
			} // END-FOR
		} // END-FOR
		
		return true;
	}
	
	//
	// Real date functions:
	//
	public static long getTimeInMilliSeconds(String timeZoneStr, int year, int month, int day, int hour, int minute, int second) {
		GregorianCalendar cal = 
			new GregorianCalendar(TimeZone.getTimeZone(timeZoneStr));
		
		// Month is zero-based as in Calendar; the new calendar starts at the current time, so
		// milliseconds must be zeroed on the next line.
		cal.set(year,month,day,hour,minute,second);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime().getTime();
	} 

	public static int getField(long time, String timeZoneStr, int field) {
		GregorianCalendar cal = 
			new GregorianCalendar(TimeZone.getTimeZone(timeZoneStr));
		cal.setTime(new Date(time));
		// field is a Calendar constant such as Calendar.YEAR or Calendar.HOUR_OF_DAY.
		return cal.get(field);
	}

	public static String getFormattedDateTime(long time) {
		// The three one-argument formatters use the fixed English pattern and currentTimeZone.
		return getFormattedDate(getDateTimeFormat(), getCurrentTimeZone(), time);
	}

	public static String getFormattedDate(long time) {
		return getFormattedDate(getDateFormat(), getCurrentTimeZone(), time);
	}

	public static String getFormattedTime(long time) {
		return getFormattedDate(getTimeFormat(), getCurrentTimeZone(), time);
	}

	public static String getFormattedDate(String format, String timeZoneStr, long time) {
		TimeZone tz = TimeZone.getTimeZone(timeZoneStr);
		
		// A new formatter is built per call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(tz); 
		return formatter.format(new Date(time));
	} 

	public static long roundDownToNearestWeek(long time, String timeZoneStr) {
		GregorianCalendar cal = 
			new GregorianCalendar(TimeZone.getTimeZone(timeZoneStr));
		cal.setTime(new Date(time));

		// DAY_OF_WEEK 1 is Calendar.SUNDAY; with Sunday as the first day, the date moves back to
		// the Sunday that starts the same week.
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		cal.set(Calendar.DAY_OF_WEEK, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime().getTime();		
	}

	public static long roundDownToNearestMonth(long time, String timeZoneStr) {
		GregorianCalendar cal = 
			new GregorianCalendar(TimeZone.getTimeZone(timeZoneStr));
		cal.setTime(new Date(time));

		// Moves to day 1 of the same month at local midnight.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime().getTime();		
	} // END-METHOD roundDownToNearestMonth()
	
	public static long roundDownToNearestDay(long time, String timeZoneStr) {
		GregorianCalendar cal = 
			new GregorianCalendar(TimeZone.getTimeZone(timeZoneStr));
		cal.setTime(new Date(time));

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime().getTime();		
	}

	public static long roundDownToNearestMultiple(long time, long duration, String timeZoneStr) {
		// With time 10:47 and a 15-minute duration, the offset from midnight is 38,820,000 ms,
		// slotIndex is 43 and the result is midnight plus 38,700,000 ms, which is 10:45.
		long roundedTime = roundDownToNearestDay(time, timeZoneStr);
		// Milliseconds since local midnight; this is under a day, so it fits in an int.
		int offset = (int)(time-roundedTime);
		long slotIndex = offset / duration;
		roundedTime = roundedTime + (duration*slotIndex); 

		return roundedTime;
	}
	
	public static long roundDownToNearestHour(long time, String timeZoneStr) {
		return roundDownToNearestHour(time, timeZoneStr, 1);
	} //END-METHOD roundDownToNearestHour() - defaulted interval multiple

	public static long roundDownToNearestHour(long time, String timeZoneStr, int hourMultiple) {
		GregorianCalendar cal = 
			new GregorianCalendar(TimeZone.getTimeZone(timeZoneStr));
		cal.setTime(new Date(time));

		if (hourMultiple > 1) {
			int hr = cal.get(Calendar.HOUR_OF_DAY);
			// With hour 14 and hourMultiple 6, 14 % 6 is 2, so the hour becomes 12; a multiple of
			// 1 or less leaves the hour unchanged.
			hr -= hr % hourMultiple;
			cal.set(Calendar.HOUR_OF_DAY, hr);
		}
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime().getTime();		
	} //END-METHOD roundDownToNearestHour()

	public static long roundDownToNearestMinute(long time, String timeZoneStr) {
		return roundDownToNearestMinute(time, timeZoneStr, 1);
	} //END-METHOD roundDownToNearestMinute() - defaulted interval multiple

	public static long roundDownToNearestMinute(long time, String timeZoneStr, int minuteMultiple) {
		GregorianCalendar cal = 
			new GregorianCalendar(TimeZone.getTimeZone(timeZoneStr));
		cal.setTime(new Date(time));

		if (minuteMultiple > 1) {
			int min = cal.get(Calendar.MINUTE);
			// With minute 47 and minuteMultiple 15, 47 % 15 is 2, so the minute becomes 45.
			min -= min % minuteMultiple;
			cal.set(Calendar.MINUTE, min);
		}
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime().getTime();		
	} //END-METHOD roundDownToNearestMinute()
	
	//
	// Main:
	//
	/**
	 * -> Possible test zones:
	 * - EST: Eastern Standard Time
	 * - MST: Mountain Standard Time
	 * - IST: Indian Standard Time
	 * - JST: Japanese Standard Time
	 * - PRC: China Standard Time
	 */
	public static void main(String[] args) {
		// Overrides the shared zone before formatting, so the printed date-time is in that zone.
		currentTimeZone = "JST";
		System.out.println("Current time: " + System.currentTimeMillis());
		System.out.println("Current time: " + SimpleDateFunctions.getFormattedDateTime(System.currentTimeMillis()));
	} // END-MAIN-METHOD 

}
