/*
 * Holds the content of one cell in a note row: the icon column, the subject text or the creation
 * date, with the constructor used fixing which of the three it is. The stored cell type decides
 * what getToolTip returns, and the renderer reads it to pick between the icon, subject and short
 * date getters. Icons are not kept in the cell but looked up from the owning row's note type on
 * each call, so a cell needs a non-null row. Dates are formatted with the locale from SVStyle on
 * every call.
 */
package lorlelin.webTop.client.gui3.d;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.ImageIcon;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

/**
 * A single cell of a NoteTable
 */
public class NoteCell {

	/**
	 * Values returned by getCellType; each constructor sets exactly one of them and nothing in
	 * this class changes it afterwards.
	 */
	public static final int CELL_TYPE_TYPE = 1;
	public static final int CELL_TYPE_SUBJECT = 2;
	public static final int CELL_TYPE_DATE = 3;

	private String subject;
	/**
	 * Only the date constructor sets this; the other two leave it null, so the date getters must
	 * only be called on date cells.
	 */
	private Calendar date;
	public NoteRow rowIBelongTo;
	private int cellType;


	/**
	 * Icon cell: it has no text or date of its own, and its icons come from the owning row's note
	 * type.
	 */
	public NoteCell(NoteRow rowIBelongToIn) {
		rowIBelongTo = rowIBelongToIn;
		subject = "";
		date = null;
		cellType = CELL_TYPE_TYPE;
	}
	
	public NoteCell(NoteRow rowIBelongToIn, String textIn) {
		rowIBelongTo = rowIBelongToIn;
		subject = textIn;
		date = null;
		cellType = CELL_TYPE_SUBJECT;
	}
	
	public NoteCell(NoteRow rowIBelongToIn, Calendar dateIn) {
		rowIBelongTo = rowIBelongToIn;
		subject = "";
		date = dateIn;
		cellType = CELL_TYPE_DATE;
	}
	
	
	/**
	 * Formats the date in the medium date style of the SVStyle locale, without a time part;
	 * date.getTimeInMillis() needs a non-null date, so this only works on date cells.
	 */
	public String getShortDateString() {
		//convert calendar to date
		java.util.Date localDate = new java.util.Date(date.getTimeInMillis());
		//get correctly internationalized date
		SimpleDateFormat fullDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, SVStyle.getLocale());
		String fullDateString = fullDateFormat.format(localDate);
		return fullDateString;
	}

	/**
	 * Builds the long form: weekday, a comma, the medium date, two spaces, the short time, then
	 * the zone name in parentheses.
	 */
	public String getFullDateString() {
		//convert calendar to date
		java.util.Date localDate = new java.util.Date(date.getTimeInMillis());
		//get correctly internationalized day of week
		SimpleDateFormat dayOfWeekFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.FULL, SVStyle.getLocale());
		// Four or more E letters make SimpleDateFormat print the full weekday name rather than its
		// abbreviation.
		dayOfWeekFormat.applyPattern("EEEEEEEEEEE");
		String dayOfWeekString = dayOfWeekFormat.format(localDate);
		//get correctly internationalized dates
		SimpleDateFormat fullDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, SVStyle.getLocale());
		String fullDateString = fullDateFormat.format(localDate);
		//get correctly internationalized times
		SimpleDateFormat fullTimeFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.SHORT, SVStyle.getLocale());
		String fullTimeString = fullTimeFormat.format(localDate);
		//get correctly internationalized timezone
		SimpleDateFormat timezoneFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.FULL, SVStyle.getLocale());
		// A single z prints the short name of the formatter's time zone, which is the default zone
		// here.
		timezoneFormat.applyPattern("z");
		String timezoneString = timezoneFormat.format(localDate);

		//assemble dayOfWeekString, fullDateString, fullTimeString
		return dayOfWeekString + ", " + fullDateString + "  " + fullTimeString + " (" + timezoneString + ")";
	}

	public ImageIcon getMediumIcon() {
		ImageIcon mediumIcon = null;
		// Picks a large icon from the numeric type of the owning row's note; codes 101 and 102
		// share one icon, and any code not listed leaves the result null.
		switch (rowIBelongTo.getNote().getType()) {
			case 100: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_SHARE_OFFER_LARGE);
				break;
			}
			case 101: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_NOTIFICATION_LARGE);
				break;
			}
			case 102: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_NOTIFICATION_LARGE);
				break;
			}
			case 110: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_UPDATE_LARGE);
				break;
			}
			case 120: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_DELETE_LARGE);
				break;
			}
			case 1000: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_ADVERTISEMENT_LARGE);
				break;
			}
			default:
				break;
		}
		return mediumIcon;
	}


	public ImageIcon getImageIcon() {
		ImageIcon mediumIcon = null;
		// Same type-to-icon mapping as getMediumIcon but with the small images; the renderer uses
		// this one for type cells.
		switch (rowIBelongTo.getNote().getType()) {
			case 100: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_SHARE_OFFER_SMALL);
				break;
			}
			case 101: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_NOTIFICATION_SMALL);
				break;
			}
			case 102: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_NOTIFICATION_SMALL);
				break;
			}
			case 110: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_UPDATE_SMALL);
				break;
			}
			case 120: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_DELETE_SMALL);
				break;
			}
			case 1000: {
				mediumIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_NOTE_TYPE_ADVERTISEMENT_SMALL);
				break;
			}
			default:
				break;
		}
		return mediumIcon;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * Type cells get an empty tooltip, subject cells the subject as stored, including any tags the
	 * renderer strips from the visible text, and date cells the long form with weekday, time and
	 * zone.
	 */
	public String getToolTip() {
		String toolTip = "";
		switch (cellType) {
			case CELL_TYPE_TYPE:
				toolTip = "";
				break;
			case CELL_TYPE_SUBJECT:
				toolTip = subject;
				break;
			case CELL_TYPE_DATE:
				toolTip = getFullDateString();
				break;
			default:
				break;
		}
		return toolTip;
	}

	/**
	 * Gives the long form, the same string as the date tooltip, not the short one shown in the
	 * table.
	 */
	public String getDateString() {
		return getFullDateString();
	}
	
	public int getCellType() {
		return cellType;
	}
	
	public NoteRow getRowIBelongTo() {
		return rowIBelongTo;
	}

}
