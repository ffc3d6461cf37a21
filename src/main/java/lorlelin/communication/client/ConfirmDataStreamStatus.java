/*
 * Extends the stream ID, size and timestamp of DataStreamInfo with a transmission cancel flag, a
 * done flag and per-destination status arrays, which setStatus stores by reference. clone gives
 * the copy its own destinationsIDs array, while the other arrays stay shared with the original.
 */
package lorlelin.communication.client;

public class ConfirmDataStreamStatus extends DataStreamInfo 
                                     implements Cloneable
  {
    public boolean isTrasmissionCancelled;

    public boolean isDone;

    public int[] destinationsIDs;

    public byte[] percentCompleted;

    public boolean[] isCompleted;

    public boolean[] isCancelled;

    public boolean[] isMarkForCancel;

    public ConfirmDataStreamStatus(int dataStreamIDL, int totalDataSizeL,
        boolean isTrasmissionCancelledL)
      {
        super.init(dataStreamIDL, totalDataSizeL);
        this.isTrasmissionCancelled = isTrasmissionCancelledL;
      }

    public void setStatus(int[] destinationsIDsL,
        byte[] percentCompletedL, boolean[] isCompletedL,
        boolean[] isCancelledL, boolean[] isMarkForCancelL)
      {
        this.destinationsIDs = destinationsIDsL;
        this.percentCompleted = percentCompletedL;
        this.isCompleted = isCompletedL;
        this.isCancelled = isCancelledL;
        this.isMarkForCancel = isMarkForCancelL;
      }
    
    /**
     * Expects destinationsIDs to be set already, since clone is called on it.
     */
    public Object clone ()
        throws CloneNotSupportedException
    {
        ConfirmDataStreamStatus returnValue = (ConfirmDataStreamStatus)super.clone ();
        returnValue.destinationsIDs = destinationsIDs.clone ();
        return returnValue;
    }
  }
