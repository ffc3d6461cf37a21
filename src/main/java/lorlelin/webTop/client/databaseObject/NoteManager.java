package lorlelin.webTop.client.databaseObject;

import java.util.Collections;
import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.webTop.client.Transaction;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.HTMLEntityConverter;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTableResourceBundle;
import lorlelin.webTop.parser.SimpleXML;

/**************************************************************************/
public class NoteManager extends InstanceManager {

	/*
	 * Constants.
	 */

	// XML attribute keys.
	public static final String xmlKeyDeviceItemID = "deviceID";
	public static final String xmlKeyGrantItemID = "grantID";
	public static final String xmlKeyDeviceName = "deviceName";

	/**
	 * Placeholder in the *_PERSONAL templates; it is replaced by the personalized note after
	 * numeric HTML-entity encoding.
	 */
	private static final String STRING_TOKEN_PERSONAL_MESSAGE = "PERSONAL_MESSAGE";

	/**********************************************************************/
	/*
	 * Initialization.
	 */
	/**********************************************************************/

	/*
	 * Finds the note with the given ID.
	 */
	public Note findNote(int instanceID)
	{
		return (Note) find(instanceID);
	}

	/*
	 * Allocator.
	 */
	public Note findOrCreateNote(int instanceID)
	{
		return (Note) findOrCreate(instanceID, tableSetManager);
	}

	/*
	 * Allocator.
	 */
	public Note transactionCreateNote(UserData userData, int noteType, int priority,
		String bodyHtml, String attributesXml, int status)
	{
		// Stamps the note with the client clock; the longer overload is then called with no
		// parent.
		long creationTime = System.currentTimeMillis();
		return transactionCreateNote(userData, creationTime, noteType, priority,
			bodyHtml, attributesXml, status, null);
	}

	/*
	 * Allocator.
	 */
	public Note transactionCreateNote(UserData userData, long creationTime,
		int noteType, int priority, String bodyHtml, String attributesXml, int status,
		Note parent)
	{
		Transaction transaction = tableSetManager.getClientTransaction();
		// The same temporary ID keys both the queued insert row and the cached object created
		// below, so the two refer to one note.
		int noteItemID = TableSetManager.getTemporaryID();
		// Zero stands for "no parent"; processChanges reads a zero parent ID back as null.
		int parentID = (parent == null ? 0 : parent.getInstanceID());

		// Put data into transaction (table 5 is the note table).
		transaction.appendInsert(DatabaseConstants.TABLE_NOTE, noteItemID);
		// Values must be appended in the note table's column order, which is the order
		// processChanges reads them back; moving or dropping one shifts every later column.
		transaction.appendDataValue(userData);
		transaction.appendDataValue(creationTime);
		transaction.appendDataValue(noteType);
		transaction.appendDataValue(priority);
		transaction.appendDataValue(bodyHtml);
		transaction.appendDataValue(attributesXml);
		transaction.appendDataValue(status);
		transaction.appendDataValue(parentID);

		// Add a local note object under the temporary ID.
		Note noteData = findOrCreateNote(noteItemID);

		// Initialize.
		noteData.userData = userData;
		// The cached copy mirrors the values just queued, so readers see the new note before any
		// change message arrives for it.
		noteData.creationTime = creationTime;
		noteData.noteType = noteType;
		noteData.priority = priority;
		noteData.bodyHtml = bodyHtml;
		noteData.attributesXml = attributesXml;
		noteData.status = status;
		noteData.parent = parent;

		// Success.
		return noteData;
	}

	/**********************************************************************/
	/*
	 * Modifiers.
	 */
	/**********************************************************************/

	/*
	 * Creates the notes for deleting a grant.
	 */
	public boolean createGrantDeletionNote(GrantData grantData, String personalizedNote)
	{
		// The sender's name is encoded with named entities before it goes into the HTML body; the
		// personalized note uses numeric entities.
		String grantingPersonName =
			HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(TableSetManager.getRootUserData().getFullName());
		String noteString;
		if (personalizedNote == null) {
			// Construct note for deleting a permission.
			noteString =
				StringTableResourceBundle.getStringWithTokenReplace(StringTableResourceBundle.STRING_PERMISSION_REVOKED_MESSAGE,
				"PERSON", grantingPersonName,
				"DEVICE", getDeviceDisplayName(grantData));
		} else {
			// Construct PERSONALIZED note for deleting a permission.
			noteString =
				StringTableResourceBundle.getStringWithTokenReplace(StringTableResourceBundle.STRING_PERMISSION_REVOKED_MESSAGE_PERSONAL,
				"PERSON", grantingPersonName,
				"DEVICE", getDeviceDisplayName(grantData),
				STRING_TOKEN_PERSONAL_MESSAGE, HTMLEntityConverter.hTMLEntityEncodeStringUsingNumbers(personalizedNote));
		}

		// Construct xml.
		String xmlStr = SimpleXML.setInt("", xmlKeyDeviceItemID, grantData.getDeviceData().getInstanceID(), null);
		xmlStr = SimpleXML.setString(xmlStr, xmlKeyDeviceName, grantData.getDeviceData().getName(), null);
		System.out.println("Creating note, xmlStr = " + HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(xmlStr));

		// Create note.
		NoteManager noteManager = tableSetManager.getNoteManager();
		noteManager.transactionCreateNote(grantData.getUserData(),
			120,
			2000, noteString,
			xmlStr, 1000);

		// Success.
		return true;
	}

	/*
	 * Creates the notes for a new grant.
	 */
	public boolean createGrantCreationNote(GrantData grantData, String personalizedNote)
	{
		String grantingPersonName =
			HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(TableSetManager.getRootUserData().getFullName());
		String noteString;
		if (personalizedNote == null) {
			// Construct note for the new grant.
			noteString =
				StringTableResourceBundle.getStringWithTokenReplace(StringTableResourceBundle.STRING_PERMISSION_ADDED_MESSAGE,
				"PERSON", grantingPersonName,
				"DEVICE",
				HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(grantData.getDeviceData().getName()));
		} else {
			// Construct PERSONALIZED note for the new grant.
			noteString =
				StringTableResourceBundle.getStringWithTokenReplace(StringTableResourceBundle.STRING_PERMISSION_ADDED_MESSAGE_PERSONAL,
				"PERSON", grantingPersonName,
				"DEVICE",
				HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(grantData.getDeviceData().getName()),
				STRING_TOKEN_PERSONAL_MESSAGE, HTMLEntityConverter.hTMLEntityEncodeStringUsingNumbers(personalizedNote));
		}

		// Construct xml.
		String xmlStr = "";
		// Each SimpleXML setter takes the XML built so far and returns it extended, so the three
		// calls accumulate device ID, grant ID and device name.
		xmlStr = SimpleXML.setInt(xmlStr, xmlKeyDeviceItemID, grantData.getDeviceData().getInstanceID(), null);
		xmlStr = SimpleXML.setInt(xmlStr, xmlKeyGrantItemID, grantData.getInstanceID(), null);
		xmlStr = SimpleXML.setString(xmlStr, xmlKeyDeviceName, grantData.getDeviceData().getName(), null);
		System.out.println("Creating note, xmlStr = " + HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(xmlStr));

		// Create note.
		NoteManager noteManager = tableSetManager.getNoteManager();
		// This note is addressed to the grant's user.
		noteManager.transactionCreateNote(grantData.getUserData(),
			100,
			2000, noteString, xmlStr,
			1000);

		// Success.
		return true;
	}

	/*
	 * Creates the notes for a modified grant.
	 */
	public boolean createGrantEditNote(GrantData grantData, String personalizedNote)
	{
		String grantingPersonName =
			HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(TableSetManager.getRootUserData().getFullName());
		String noteString;
		if (personalizedNote == null) {
			// Construct note for the modified grant.
			noteString =
				StringTableResourceBundle.getStringWithTokenReplace(StringTableResourceBundle.STRING_PERMISSION_EDIT_MESSAGE,
				"PERSON", grantingPersonName,
				"DEVICE", 
				HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(grantData.getDeviceData().getName()));
		} else {
			// Construct PERSONALIZED note for the modified grant.
			noteString =
				StringTableResourceBundle.getStringWithTokenReplace(StringTableResourceBundle.STRING_PERMISSION_EDIT_MESSAGE_PERSONAL,
				"PERSON", grantingPersonName,
				"DEVICE", 
				HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(grantData.getDeviceData().getName()),
				STRING_TOKEN_PERSONAL_MESSAGE, HTMLEntityConverter.hTMLEntityEncodeStringUsingNumbers(personalizedNote));
		}

		// Construct xml.
		String xmlStr = SimpleXML.setInt("", xmlKeyDeviceItemID, grantData.getDeviceData().getInstanceID(), null);
		xmlStr = SimpleXML.setInt(xmlStr, xmlKeyGrantItemID, grantData.getInstanceID(), null);
		xmlStr = SimpleXML.setString(xmlStr, xmlKeyDeviceName, grantData.getDeviceData().getName(), null);
		System.out.println("Creating note, xmlStr = " + HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(xmlStr));

		// Create note.
		NoteManager noteManager = tableSetManager.getNoteManager();
		noteManager.transactionCreateNote(grantData.getUserData(),
			110,
			2000, noteString, xmlStr,
			1000);

		// Success.
		return true;
	}

	/*
	 * Creates the notes for a response to a permission.
	 */
	public boolean createGrantResponseNote(GrantData grantData, String personalizedNote, boolean doAccept)
	{
		String grantingPersonName =
			HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(TableSetManager.getRootUserData().getFullName());
		String noteString;
		if (personalizedNote == null) {
			// Construct note for the response.
			noteString =
				StringTableResourceBundle.getStringWithTokenReplace((doAccept ? StringTableResourceBundle.STRING_PERMISSION_ACCEPT_MESSAGE :
				StringTableResourceBundle.STRING_PERMISSION_DECLINE_MESSAGE),
				"PERSON", grantingPersonName,
				"DEVICE", 
				HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(grantData.getDeviceData().getName()));
		} else {
			// Construct PERSONALIZED note for the response.
			noteString =
				StringTableResourceBundle.getStringWithTokenReplace((doAccept ? StringTableResourceBundle.STRING_PERMISSION_ACCEPT_MESSAGE_PERSONAL :
				StringTableResourceBundle.STRING_PERMISSION_DECLINE_MESSAGE_PERSONAL),
				"PERSON", grantingPersonName,
				"DEVICE",
				getDeviceDisplayName(grantData),
				STRING_TOKEN_PERSONAL_MESSAGE, HTMLEntityConverter.hTMLEntityEncodeStringUsingNumbers(personalizedNote));
		}

		// Construct xml.
		String xmlStr = SimpleXML.setInt("", xmlKeyDeviceItemID, grantData.getDeviceData().getInstanceID(), null);
		xmlStr = SimpleXML.setString(xmlStr, xmlKeyDeviceName, grantData.getDeviceData().getName(), null);
		System.out.println("Creating note, xmlStr = " + HTMLEntityConverter.hTMLEntityEncodeStringUsingNumbers(xmlStr));

		// Create note for the owner of the device's node.
		NoteManager noteManager = tableSetManager.getNoteManager();
		int noteType = (doAccept ? 101 : 102);
		// Unlike the other grant notes, this one goes to the owner of the node that holds the
		// device, not to the grant's user.
		noteManager.transactionCreateNote(grantData.getDeviceData().getNodeData().getOwnerData(),
			noteType, 2000, noteString, xmlStr,
			1000);

		// Success.
		return true;
	}

	private String getDeviceDisplayName(GrantData grantData)
	{
		return HTMLEntityConverter.hTMLEntityEncodeStringUsingNames(grantData.getDeviceData().getName());
	}

	/**********************************************************************/
	/*
	 * Iterators.
	 */
	/**********************************************************************/

	/*
	 * Allocator.
	 */
	public Vector find(UserData userData)
	{
		// Matches by reference, so only notes holding this exact cached UserData instance qualify.
		// An equal but separate object does not match. The result is a new Vector.
		Vector result = new Vector(10, 10);

		// Navigate list.
		for (int i = 0; i < instanceVector.size(); i++) {

			// Get the next element.
			Note noteData = (Note) instanceVector.elementAt(i);

			// Determine whether the search condition is satisfied.
			if (noteData.getUserData() == userData)
				result.add(noteData);
		}

		// Return list.
		return result;
	}

	/**********************************************************************/
	/*
	 * Table updates.
	 */
	/**********************************************************************/

	/*
	 * Applies the note changes in the message starting at the given index
	 * and returns the index after them.
	 */
	public int processChanges(Message message, int startIndex)
	{
		// Reads one boolean, then nine parallel arrays only when it is true. The return is
		// startIndex + 1 for no change and startIndex + 10 otherwise, so the caller can go on to
		// the next section of the message.
		int currentIndex = startIndex;

		// Get whether or not anything changed.
		boolean isChanged = message.getParameterBoolean(currentIndex++);

		// If nothing changed, then do nothing.
		if (!isChanged)
			return currentIndex;

		// Get the data.
		int[] instanceIDs = message.getParameterIntArray(currentIndex++);
		// These arrays are read in the same column order that transactionCreateNote writes. They
		// are parallel: entry i of each belongs to instanceIDs[i].
		int[] userItemIDs = message.getParameterIntArray(currentIndex++);
		long[] creationTimes = message.getParameterLongArray(currentIndex++);
		int[] noteTypes = message.getParameterIntArray(currentIndex++);
		int[] priorities = message.getParameterIntArray(currentIndex++);
		String[] bodyHtmls = message.getParameterStringArray(currentIndex++);
		String[] attributesXmls = message.getParameterStringArray(currentIndex++);
		int[] statuses = message.getParameterIntArray(currentIndex++);
		int[] parentIDs = message.getParameterIntArray(currentIndex++);

		// Inject the data into the database.
		int size = instanceIDs.length;
		// The row count comes from instanceIDs alone. A shorter companion array throws
		// ArrayIndexOutOfBoundsException, and an empty one changes nothing.
		for (int i = 0; i < size; i++) {

			// Get next entry.
			int instanceID = instanceIDs[i];
			int userItemID = userItemIDs[i];
			long creationTime = creationTimes[i];
			int noteType = noteTypes[i];
			int priority = priorities[i];
			String bodyHtml = bodyHtmls[i];
			String attributesXml = attributesXmls[i];
			int status = statuses[i];
			int parentID = parentIDs[i];

			// Find object that matches the row.
			Note instance = findOrCreateNote(instanceID);

			// Initialize. Note that we include data that is not supposed
			// to change, and therefore will set them equal to the same
			// value they were at creation. This is to allow streaming synch
			// sections of the table without having to test explicitly
			// for inserted rows. Since the data for inserted rows is the
			// same as the original data, the update will not actually
			// modify anything if the row was inserted.
			instance.isOldData = false;
			// A row may name a user or parent note that is not cached yet. findOrCreate then
			// supplies an object under that ID, which its own row fills in when it is processed.
			instance.userData =
				tableSetManager.getUserManager().findOrCreateUser(userItemID);
			instance.creationTime = creationTime;
			instance.noteType = noteType;
			instance.priority = priority;
			instance.bodyHtml = bodyHtml;
			instance.attributesXml = attributesXml;
			instance.status = status;
			// A zero parent ID clears the parent, matching the zero written by
			// transactionCreateNote.
			instance.parent =
				(parentID == 0 ? null : findOrCreateNote(parentID));
		}

		// Return the index.
		return currentIndex;
	}

	/**********************************************************************/
	/*
	 * Other utilities.
	 */
	/**********************************************************************/

	/*
	 * Creates an empty note object.
	 */
	public DataInstance getNewInstance()
	{
		return new Note();
	}

	/**********************************************************************/
	/*
	 * Data reporting.
	 */
	/**********************************************************************/

	/*
	 * Displays a table of the cached note data.
	 */
	public void displayDataReport()
	{
		int size = instanceVector.size();

		// Get data in the form we need.
		String[] columnTitles =
			new String[] { "ID", "UserItemID", "Status", "Priority", "Body", "Attributes" };
		// Six columns, matching columnTitles; noteType, creationTime and parent are not shown.
		String[][] cells = new String[size][6];
		for (int i = 0; i < size; i++) {
			Note instance = (Note) instanceVector.elementAt(i);
			cells[i][0] = getFormattedReference(instance);
			cells[i][1] = getFormattedReference(instance.getUserData());
			cells[i][2] = "" + instance.status;
			cells[i][3] = "" + instance.priority;
			cells[i][4] = instance.bodyHtml;
			cells[i][5] = instance.attributesXml;
		}

		// Display a report of the data.
		displayAlignedData("NOTE DATA", columnTitles, cells);
	}

	/**********************************************************************/
	/*
	 * Utilities.
	 */
	/**********************************************************************/

	/**
	 * Allocator. Returns a vector of the user's notes sorted with NoteComparator.
	 * @return the sorted notes
	 */
	public Vector getNotesSortedByPriorityThenDate(UserData user)
	{
		// find returns a new Vector, so sorting it leaves the cache's order untouched.
		Vector notes = this.find(user);
		Collections.sort(notes, new NoteComparator());
		return notes;
	}

	/**
	 * Merges new notes in the order given by NoteComparator.
	 * Notes that are already in mergedNotes are skipped.
	 * @param mergedNotes - the notes that the newNotes notes will be merged into.
	 * @param newNotes - the notes to merge in.
	 */
	public void mergeNoteListWithPriorityAndDateSort(Vector mergedNotes, Vector newNotes)
	{
		// mergedNotes must already be sorted by NoteComparator, or binarySearch returns no
		// meaningful position. Each insertion keeps it sorted for the next iteration.
		for (int i = 0; i < newNotes.size(); i++) {
			Note noteData = (Note) newNotes.elementAt(i);
			// contains uses equals, so a note is skipped if an equal element is already present.
			// When binarySearch finds an element that compares equal, the new note goes in at that
			// index, ahead of it. A return of -3 means insertion at index 2.
			if (!mergedNotes.contains(noteData)) {
				// Since the note isn't in the list, insert it in sorted order.
				int insertionPosition =
					Collections.binarySearch(mergedNotes, noteData, new NoteComparator());
				// A negative result encodes the insertion point when no equal element exists.
				if (insertionPosition < 0)
					mergedNotes.insertElementAt(noteData, -(insertionPosition + 1));
				else
					mergedNotes.insertElementAt(noteData, insertionPosition);
			}
		}
	}

	/**
	 * Given a pair of notes, find the notes in B that are not in A.
	 * @param notesA
	 * @param notesB
	 * @return The notes in B that are not in A.
	 */
	public Vector getNotesFromBThatAreNotInA(Vector notesA, Vector notesB)
	{
		// A null list counts as empty. The result keeps B's order and any duplicates in B. Each B
		// element is checked with contains against all of A.
		Vector delta = new Vector(0, 1);
		if (notesA == null)
			notesA = new Vector(0, 1);
		if (notesB == null)
			notesB = new Vector(0, 1);

		for (int i = 0; i < notesB.size(); i++) {
			Note noteData = (Note) notesB.elementAt(i);
			if (!notesA.contains(noteData))
				delta.addElement(noteData);
		}

		return delta;
	}
}
