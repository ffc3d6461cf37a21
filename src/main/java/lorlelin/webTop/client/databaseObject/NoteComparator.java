/*
 * Orders ClientNoteItem objects by priority, lowest first, and breaks ties by creation time,
 * earliest first.
 */
package lorlelin.webTop.client.databaseObject;

import com.priritia.communication.authorization.dataObject.ClientNoteItem;

import java.util.Comparator;

public class NoteComparator implements Comparator
{
	public static final int LESS_THAN = -1;
	public static final int EQUAL_TO = 0;
	public static final int GREATER_THAN = 1;

	public int compare(Object xx, Object yy)
	{
		int relativePosition = EQUAL_TO;

		ClientNoteItem x = (ClientNoteItem)xx;
		ClientNoteItem y = (ClientNoteItem)yy;
		
		// Creation time matters only at equal priority: priorities 1 and 2 give -1 whatever the
		// times, and equal priority and time give 0.
		if (x.getPriority() < y.getPriority())
			relativePosition = LESS_THAN;
		else if (x.getPriority() > y.getPriority())
			relativePosition = GREATER_THAN;
		else if (x.getCreationTime() < y.getCreationTime())
			relativePosition = LESS_THAN;
		else if (x.getCreationTime() > y.getCreationTime())
			relativePosition = GREATER_THAN;
		else
			relativePosition = EQUAL_TO;
		
		return relativePosition;
	}
}
