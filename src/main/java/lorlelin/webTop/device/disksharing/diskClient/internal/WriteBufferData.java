/*
 * Holds one contiguous run of buffered bytes starting at a fixed file position; writes grow the
 * run and truncate shrinks it. WriteBuffer sorts these runs with compareTo and locates them with
 * isIndexPositionContained. read and write take absolute file positions and turn them into array
 * indexes by subtracting startIndexPosition.
 */
package lorlelin.webTop.device.disksharing.diskClient.internal;

/**
 * 
 * It resides in WriteBuffer
 *
 */
public class WriteBufferData implements Comparable{
    /**
     * Absolute file position of data[0]; set once in the constructor and used as the sort key.
     */
    private long startIndexPosition = -1;
    /**
     * Null until the first write, which has to start exactly at startIndexPosition.
     */
    private byte[] data = null;

    public WriteBufferData(long startIndexPosition) {
        this.startIndexPosition = startIndexPosition;
    }

    /**
     * Compares start positions only, so two segments with the same start compare as equal.
     */
    public int compareTo(Object otherBufferData) {
        if (startIndexPosition < ((WriteBufferData)otherBufferData).getStartIndexPosition())
            return -1;
        else if (startIndexPosition == ((WriteBufferData)otherBufferData).getStartIndexPosition())
            return 0;
        else
            return 1;
    }

    /**
     * truncate data in the buffer
     * @param trucationSize the new length of the whole buffered file
     * @return if truncation is performed.
     */
    public boolean truncate(long trucationSize) {
        if (data == null) {
            return false;
        }
        if(isIndexPositionContained(trucationSize-1) == false) {
            return false;
        }

        //shrink
        byte[] newData = new byte[(int) (trucationSize-startIndexPosition)];
        for(int i=0;i<newData.length;i++) {
            newData[i] = data[i];
        }
        data = newData;
        return true;
    }

    public boolean isIndexPositionContained(long indexPosition) {
        if (startIndexPosition <= indexPosition && getEndIndexPosition() >= indexPosition)
            return true;
        else
            return false;
    }

    public long getStartIndexPosition() {
        return startIndexPosition;
    }

    /**
     * An empty segment reports its start as its end, so it still counts as containing its own
     * start position.
     */
    public long getEndIndexPosition() {
        if (getLength() == 0) {
            return startIndexPosition;
        }
        else {
            return startIndexPosition + getLength() - 1; // get end index of buffer
        }
    }

    private long getLength() {
        if (data == null)
            return 0;
        else
            return data.length;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Read data from array into buf[]
     * @return the number of bytes read
     */
    public int read(byte[] buf, long dataOffset, int bufferOffset, int len) {
        if (buf == null) {
            return 0;
        }
        if (bufferOffset < 0) {
            return 0;
        }
        if (len <= 0) {
            return 0;
        }

        if(isIndexPositionContained(dataOffset) == false) {
            // not found
            return 0;
        }
        int byteRead = 0;
        for(int i=0;i<len;i++) {
            buf[bufferOffset+i] = data[(int)dataOffset-(int)(startIndexPosition)+i];
            byteRead ++;
        }
        return byteRead;
    }

    /**
     * write from buf[] into data[]
     * @return the number of bytes written
     */
    public int write(byte[] buf, int dataOffset, int bufferOffset, int len) {
        if(buf==null) {
            return 0;
        }
        if (bufferOffset<0) {
            return 0;
        }
        if (len<=0) {
            return 0;
        }
        int byteWritten = 0;

        if (data == null) {
            // special case: dataOffset must match startIndexPosition
            if (startIndexPosition != dataOffset) {
                return 0;
            }
            data = new byte[len];
            for(int i=0;i<len;i++) {
                data[i] = buf[bufferOffset+i];
                byteWritten ++;
            }
            return byteWritten;
        }

        //backup original array
        byte[] existingData = data;
        //resize the array
        if((dataOffset-startIndexPosition+len) > data.length) {
            data = new byte[(int)(dataOffset-startIndexPosition+len)];
        }
        //set data[] to its origin data
        for (int i=0;i<(dataOffset-startIndexPosition); i++) {
            data[i] = existingData[i];
        }
        //write data at its appropriate position
        for(int i=0;i<len;i++) {
            data[(int)(dataOffset-startIndexPosition)+i] = buf[bufferOffset+i];
            byteWritten ++;
        }
        return byteWritten;
    }

    public String getStringBufferData() {
        return getByteString(data);
    }

    public static String getByteString(byte[] bytes) {
        if (bytes == null) return "[ NULL ]";
        
        String stringBuffer = "[ ";
        for (int i = 0; i < bytes.length; i++) {
            stringBuffer = stringBuffer + bytes[i] + " ";
        }
        stringBuffer = stringBuffer + "]";
        return stringBuffer;
    }
}
