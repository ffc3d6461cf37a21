/*
 * Holds a stream's ID and total size and stamps the current time whenever init is called.
 */
package lorlelin.communication.client;

public class DataStreamInfo
  {
    public int dataStreamID;

    public int totalDataSize;

    public long timeStamp;

    protected void init(int dataStreamIDL, int totalDataSizeL)
      {
        this.dataStreamID = dataStreamIDL;
        this.totalDataSize = totalDataSizeL;
        timeStamp = System.currentTimeMillis();
      }
  }
