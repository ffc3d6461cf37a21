/*
 * Describes one unit of outgoing data in one of two forms: an overhead part plus a payload part,
 * or a single slice of a byte array. The constructor that is called decides which form's fields
 * are set.
 */
package lorlelin.communication.server;

public class DataTransmissionUnit
{
    protected byte[] overheadMessage = null;
    protected int overheadOffset = 0;
    protected int overheadSize = 0;

    protected byte[] payloadMessage = null;
    protected int payloadOffset = 0;
    protected int payloadSize = 0;

    public byte[] byteArrayMessage = null;
    public int byteArrayOffset = 0;
    public int byteArraySize = 0;

    public DataTransmissionUnit(byte[] overheadMessageL, int overheadSizeL, byte[] payloadMessageL, int payloadSizeL)
    {
        this.overheadMessage = overheadMessageL;
        this.overheadSize = overheadSizeL;
        this.payloadMessage = payloadMessageL;
        this.payloadSize = payloadSizeL;
    }

    public DataTransmissionUnit(byte[] byteArrayMessageL, int byteArrayOffsetL, int byteArraySizeL)
    {
        this.byteArrayMessage = byteArrayMessageL;
        this.byteArrayOffset = byteArrayOffsetL;
        this.byteArraySize = byteArraySizeL;
    }

    public int getTotalSize()
    {
        // The sizes of the form that was not built stay 0, so the sum is the size of the form that
        // was. For example, overhead 12 plus payload 100 gives 112.
        return overheadSize + payloadSize + byteArraySize;
    }
}
