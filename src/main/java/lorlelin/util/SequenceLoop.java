/*
 * Treats ints from MIN_VALUE to MAX_VALUE as a circular sequence space: getNextSequence advances
 * with wrap-around, compare tells whether a value lies ahead of or behind a reference taking the
 * wrap into account, and getDistanceSize counts the values spanned along the shorter way around.
 * main prints comparisons near the wrap point.
 */
package lorlelin.util;

public class SequenceLoop {
  public static final int MIN_VALUE   = 1;
  public static final int MAX_VALUE   = 2147483550;
  public static final int VALUE_NUM   = MAX_VALUE - MIN_VALUE + 1;
  
  
  public SequenceLoop() {
  }
  
  /**
   * Wraps MAX_VALUE to MIN_VALUE; values below MIN_VALUE, including 0 or an overflowed
   * Integer.MAX_VALUE, also restart at MIN_VALUE.
   */
  public static int getNextSequence(int seq) {
    seq++;
    if      (seq > MAX_VALUE) seq = MIN_VALUE;
    else if (seq < MIN_VALUE) seq = MIN_VALUE;
    return seq;
  }
  
  /**
   * Returns 1 when seq is up to half the space ahead, also across the wrap: refSeq MAX_VALUE and
   * seq 1 satisfy seq < refSeq - VALUE_NUM/2, giving +1; otherwise -1. The long arithmetic avoids
   * int overflow.
   */
  public static int compare(int refSeq, int seq) {
    if (seq == refSeq)
      return 0;            
    else if ( (refSeq < seq) && (seq < (refSeq+(VALUE_NUM/2L))) )
      return 1;            
    else if (seq < (refSeq-(VALUE_NUM/2L)))
      return +1;
    else
      return -1;    
  }

  public static int getDistanceSize(int seq1, int seq2) {
    if (seq1 == seq2) return 1;
    
    int preSize;
    int postSize;

    if ( seq1 > seq2 ) { preSize = seq1;  postSize = seq2; }
                  else { preSize = seq2; postSize = seq1;  }
    
    int size1 = (preSize - postSize  + 1);
    // Counts inclusively the way around through the wrap; for MAX_VALUE and 1, size1 is MAX_VALUE
    // but size2 is 1 + 1 = 2, so 2 is returned.
    int size2 = (SequenceLoop.MAX_VALUE - preSize     + 1) +
                (postSize-1              + 1) ;

    if (size1 < size2)
      return size1;
    else
      return size2;
  }
  
  public static void main(String[] args) {
    int refSeq;
    int seq;
    int i;
    int j;
    
    int trialNum = 6;

    System.out.println("min seq: "+SequenceLoop.MIN_VALUE);
    System.out.println("max seq: "+SequenceLoop.MAX_VALUE);
    System.out.println("num seq: "+SequenceLoop.VALUE_NUM);

    // Starts the reference three steps below MAX_VALUE so the loops cross the wrap point.
    refSeq = (SequenceLoop.MAX_VALUE - (trialNum/2));
    
    for (i = 0; i<trialNum; i++) {
      refSeq = SequenceLoop.getNextSequence(refSeq);
      
      seq = refSeq - (trialNum/2);
      
      for (j = 0; j<trialNum; j++) {
        if (seq < 0)
          seq = (SequenceLoop.MAX_VALUE + seq + 1);
        else
          seq = SequenceLoop.getNextSequence(seq);
        
        int result = SequenceLoop.compare(refSeq, seq);
        
        if (result == 0)
          System.out.println("comp " + refSeq + ":" + seq + " (0)");
        else if (result > 0)
          System.out.println("comp " + refSeq + ":" + seq + " (+)");
        else
          System.out.println("comp " + refSeq + ":" + seq + " (-)");
      }
      System.out.println ("");
    }
    
    System.out.println ("sss: "+(SequenceLoop.MAX_VALUE - 2));
  }  
}
