package lorlelin.webTop.client.gui3.d;

import com.priritia.communication.server.database.hibernate.NoteItem;

import java.util.Calendar;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * A single row of a NoteTable. Consists of icon, subject and date
 */
public class NoteRow extends Vector {

	/**
	 * Searched first, including the trailing space. "*SEPARATOR*" is only used when this text is
	 * absent.
	 */
	private static final String STRING_PERMISSION_CONJUNCTION = "and said ";
	private static final String STRING_PERMISSION_CONJUNCTION2 = "*SEPARATOR*";

	//constants
	public static final int COLUMN_TYPE_NONE = -1;
	public static final int COLUMN_TYPE_TYPE = 0;
	public static final int COLUMN_TYPE_SUBJECT = 1;
	public static final int COLUMN_TYPE_DATE = 2;

	public static final int COLUMN_FIXED_WIDTH_NONE = -1;
	public static final int COLUMN_FIXED_WIDTH_TYPE = 25;
	public static final int COLUMN_FIXED_WIDTH_SUBJECT = 300;
	public static final int COLUMN_MIN_WIDTH_DATE = 50;

	//members
	private NoteItem noteData;
	private NoteCell icon;
	private NoteCell subject;
	private NoteCell date;
	private String personalNote;


	public NoteRow(NoteItem noteDataIn) {
		// Starts with capacity 0 and grows by one per add. The row always ends up holding exactly
		// three cells.
		super(0, 1);
		noteData = noteDataIn;
		icon = new NoteCell(this);
		subject = new NoteCell(this, getAutomaticMessageFromNoteBody(noteData.getBodyHtml().toString()));
		Calendar cal = Calendar.getInstance();
		// Creation time is read as epoch milliseconds into a Calendar in the default zone.
		cal.setTimeInMillis(noteData.getCreationTime());
		date = new NoteCell(this, cal);
		
		//add NoteCells to this NoteRow
		add(COLUMN_TYPE_TYPE, icon);
		// Cells must be inserted in ascending column order, because add(index, ...) throws when
		// index exceeds the current size.
		add(COLUMN_TYPE_SUBJECT, subject);
		add(COLUMN_TYPE_DATE, date);
		
		//extract Personal Note from the note body html
		personalNote = getPersonalMessageFromNoteBody(noteData.getBodyHtml());
		
	}
	
	
	/**
	 * Returns the personal message of the Note, if any.
	 * @param noteBody Note body in HTML format
	 * @return Personal message if any, otherwise an empty string
	 */
	private String getPersonalMessageFromNoteBody(String noteBody) {
		String personalMessage = noteBody;
		
		//get HTML message (contains also non-html special format commands)
		personalMessage = getParsedTextFromAlertHTMLString(personalMessage);
		
		//determine if a personal note is attached at all
		int separatorLength = STRING_PERMISSION_CONJUNCTION.length();
		// Example: "X shared a folder and said hello" gives personal "hello" and subject "X shared
		// a folder ". The separator itself ends up in neither part.
		int beginningOfPersonalMessage = personalMessage.indexOf(STRING_PERMISSION_CONJUNCTION);
		if (beginningOfPersonalMessage < 0) {
			//look for the other separator
			separatorLength = STRING_PERMISSION_CONJUNCTION2.length();
			beginningOfPersonalMessage = personalMessage.indexOf(STRING_PERMISSION_CONJUNCTION2);
		}
		if (beginningOfPersonalMessage < 0) {
			//no personal message there
			personalMessage = "";
		}
		else {
			//cut off the personal message part
			beginningOfPersonalMessage += separatorLength;
			personalMessage = personalMessage.substring(beginningOfPersonalMessage);
			// A body ending right after the separator, with only the closing tag left, counts as
			// no personal note. The match is exact and case-sensitive.
			if (personalMessage.equals("</HTML>")) {
				personalMessage = "";
			}
		}
		
		return personalMessage;
	}


	/**
	 * Returns the automatically generated message of the Note.
	 * @param noteBody Note body in HTML format
	 * @return Part of the body before the personal message separator, otherwise the whole body
	 */
	private String getAutomaticMessageFromNoteBody(String noteBody) {
		String personalMessage = noteBody;
		
		//get HTML message (contains also non-html special format commands)
		personalMessage = getParsedTextFromAlertHTMLString(personalMessage);
		
		//determine if a personal note is attached at all
		int beginningOfPersonalMessage = personalMessage.indexOf(STRING_PERMISSION_CONJUNCTION);
		// Must use the same search order as getPersonalMessageFromNoteBody so both parts split at
		// the same index.
		if (beginningOfPersonalMessage < 0) {
			//look for the other separator
			beginningOfPersonalMessage = personalMessage.indexOf(STRING_PERMISSION_CONJUNCTION2);
		}
		// Without a separator, the whole body becomes the subject.
		if (beginningOfPersonalMessage > -1) {
			//cut off the personal message part
			personalMessage = personalMessage.substring(0, beginningOfPersonalMessage);
		}
		
		return personalMessage;
	}
	
	
	/**
	 * Returns the alert text; currently the HTML String is passed through unchanged.
	 * @param alertHTMLString Alert in HTML format
	 * @return The alert text
	 */
	private String getParsedTextFromAlertHTMLString(String alertHTMLString) {
		String parsedText = "";
		
		parsedText = alertHTMLString;
		
		return parsedText;
	}


	public NoteItem getNote() {
		return noteData;
	}


	public ImageIcon getMediumIcon() {
		return icon.getMediumIcon();
	}
	

	public String getSubject() {
		return subject.getSubject();
	}

	
	public String getFullDateString() {
		return date.getFullDateString();
	}


	public String getPersonalNote() {
		return personalNote;
	}

}
