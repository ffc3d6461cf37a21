/*
 * Orders objects by up to four comparators in sequence, each one consulted only when every earlier
 * one reports a tie. The constructors fill the slots from the front, so unused later slots stay
 * null and end the chain.
 */
package lorlelin.webTop.client.databaseObject.a;

import java.util.Comparator;

 public class ChainedComparator implements Comparator {
    private Comparator comparator1 = null;

    private Comparator comparator2 = null;

    private Comparator comparator3 = null;

    private Comparator comparator4 = null;

    public ChainedComparator(Comparator comparator1) {
      this.comparator1 = comparator1;
    }
    public ChainedComparator(Comparator comparator1, Comparator comparator2) {
      this.comparator1 = comparator1;
      this.comparator2 = comparator2;
    }
    public ChainedComparator(Comparator comparator1, Comparator comparator2,
        Comparator comparator3) {
      this.comparator1 = comparator1;
      this.comparator2 = comparator2;
      this.comparator3 = comparator3;
    }
    public ChainedComparator(Comparator comparator1, Comparator comparator2,
        Comparator comparator3, Comparator comparator4) {
      this.comparator1 = comparator1;
      this.comparator2 = comparator2;
      this.comparator3 = comparator3;
      this.comparator4 = comparator4;
    }
    /**
     * Returns the first non-zero result in slot order, or 0 when all configured comparators tie.
     * comparator1 is called without a null check, so every constructor must receive a non-null
     * first argument.
     */
    public int compare(Object o1, Object o2) {
      int result = comparator1.compare(o1, o2);
      if (result == 0) {
        if (comparator2 != null) {
          result = comparator2.compare(o1, o2);
          if (result == 0) {
            if (comparator3 != null) {
              result = comparator3.compare(o1, o2);
              if (result == 0) {
                if (comparator4 != null)
                  result = comparator4.compare(o1, o2);
              }
            }
          }
        }
      }
      return result;
    }
  }
