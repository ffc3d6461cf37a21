/*
 * Holds an array of wait times and a cursor that steps forward through it and stops at the last
 * entry, so repeated next calls settle on the final value; every method is synchronized on the
 * instance.
 */
package lorlelin.communication.oasis.client.transmission;

public class IntervalSequence {
  private int num[] = null;
  int index = 0;

  public IntervalSequence(int num[]) {
    // The caller's array is stored, not copied, so setInitialWaitTime also writes into that array.
    this.num = num;
    resetIndex();
  }

  /**
   * Only the first entry is replaced; for example, with {100, 200, 400} and i = 50, get after
   * resetIndex returns 50 and the later entries stay as they were.
   */
  public synchronized void setInitialWaitTime(int i) {
    if (num[0] != i) {
      num[0] = i;
    }
  }

  public synchronized void resetIndex() {
    index = 0;
  }

  // the index is clamped to the bounds of the sequence
  public synchronized void setIndex(int indexL) {
    if (index == indexL) {
      return;
    }
    if (indexL < 0) {
      index = 0;
      return;
    } else if (indexL > num.length-1) {
      index = num.length-1;
      return;
    } else {
      index = indexL;
    }
  }

  /**
   * With three entries and index 2, next asks for 3, which setIndex clamps back to 2.
   */
  public synchronized void next() {
    int idx = index;
    idx++;
    setIndex(idx);
  }

  public synchronized int get() {
    return num[index];
  }

}
