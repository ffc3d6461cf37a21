/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.datastructures.numeric;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.resilientefforts.exceptions.WrappedException;

/**
 * A point in time with date helpers.
 */
public class DateTime {

	private final long time;

	public DateTime(long time) {
		this.time = time;
	}

	/** The time that date gives in the SimpleDateFormat pattern format. */
	public DateTime(String date, String format) throws WrappedException {
		this(getDateInFormat(date, format).getTime());
	}

	public static Timestamp getCurrentTimeStamp() throws WrappedException {
		return new Timestamp(System.currentTimeMillis());
	}

	public static DateTime getCurrentDateTime() throws WrappedException {
		return new DateTime(System.currentTimeMillis());
	}

	public static String convertDateToString(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * Whole seconds from first to second (negative when second is earlier).
	 */
	public static long secondsBetween(Date first, Date second) {
		return (second.getTime() - first.getTime()) / 1000;
	}

	public static Date getDateInFormat(String date, String format) throws WrappedException {
		try {
			return new SimpleDateFormat(format).parse(date);
		} catch (ParseException e) {
			throw new WrappedException("DateTime.ErrorParsingDate", e);
		}
	}

	public String getFormattedDateCustom(String format) {
		return convertDateToString(new Date(time), format);
	}

	public String toString() {
		return new Date(time).toString();
	}
}
