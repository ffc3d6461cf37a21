package lorlelin.webTop.client.databaseObject.a;

import com.priritia.communication.server.database.hibernate.NoteItem;

import java.io.Serializable;
import java.util.Comparator;

public class NoteItemComparator implements Serializable, Comparator{
  public static final int SORT_TYPE_NOTE_PRIORITY = 1;
  public static final int SORT_TYPE_NOTE_CREATION_TIME = 2;
  private int orderFactor;
  private int sortType;

  public NoteItemComparator(int sortType, boolean isIncreasing){
    this.sortType = sortType;
    orderFactor = (isIncreasing == true ? 1 : -1);
  }

  public int compare(Object o1, Object o2) {
    // Non-NoteItem arguments compare as equal.
    if(! (o1 instanceof NoteItem) ) return 0;
    if(! (o2 instanceof NoteItem) ) return 0;
    NoteItem noteData1 = (NoteItem)o1;
    NoteItem noteData2 = (NoteItem)o2;
    int result = 0;
    switch(sortType){
      case SORT_TYPE_NOTE_PRIORITY:
        // The priority object is unboxed here, so if getPriority returns null this throws
        // NullPointerException.
        int priority1 = noteData1.getPriority().intValue();
        int priority2 = noteData2.getPriority().intValue();
        if(priority1 > priority2) result = 1;
        if(priority1 < priority2) result = -1;
        break;
      case SORT_TYPE_NOTE_CREATION_TIME:
        long level1 = noteData1.getCreationTime();
        long level2 = noteData2.getCreationTime();
        if(level1 > level2) result = 1;
        if(level1 < level2) result = -1;
        break;
    }
    // Results here are only -1, 0 or 1, so the sign flip cannot overflow.
    return result * orderFactor;
  }

  private static Comparator defaultComparator = null;
  /**
   * Built on the first call and reused afterwards; synchronized so that concurrent first callers
   * share one instance. The default puts higher priority first and, among equal priorities, the
   * larger creation time first.
   */
  public static synchronized Comparator getDefaultNoteComparator(){
    if(defaultComparator == null){
      Comparator comparator1 = new NoteItemComparator(NoteItemComparator.SORT_TYPE_NOTE_PRIORITY, false);
      Comparator comparator2 = new NoteItemComparator(NoteItemComparator.SORT_TYPE_NOTE_CREATION_TIME, false);
      defaultComparator = new ChainedComparator(comparator1, comparator2);
    }
    return defaultComparator;
  }
}
