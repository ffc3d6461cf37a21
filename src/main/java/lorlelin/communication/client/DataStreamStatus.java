/*
 * Progress record for one data stream: initialises the inherited stream id and total size, then
 * holds source, percent done, completion and cancellation as public fields.
 */
package lorlelin.communication.client;

public class DataStreamStatus extends DataStreamInfo
{
    public int dataSourceID;

    public byte percentCompleted;

    public boolean isComplete;

    public boolean isCancelled;

    public DataStreamStatus(int dataStreamIDL, int totalDataSizeL)
    {
        super();
        super.init(dataStreamIDL, totalDataSizeL);
    }

    /**
     * Overwrites all four fields in one call.
     */
    public void setStatus(int dataSourceIDL, byte percentCompletedL, boolean isCompleteL,
            boolean isCancelledL)
    {
        this.dataSourceID = dataSourceIDL;
        this.percentCompleted = percentCompletedL;
        this.isComplete = isCompleteL;
        this.isCancelled = isCancelledL;
    }
}
