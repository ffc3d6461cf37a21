/*
 * Describes one segment of a transfer: its total count, number, index and size are fixed at
 * construction, and a list of destination IDs grows as they are added. terminate empties and drops
 * that list, so addDestinationID and getDestinationIDS must not be called afterwards.
 */
package lorlelin.communication.client;

import java.util.Vector;

public class SegmentInfo
  {
    private int totalSegmentNumber = 0;

    private int segmentNumber = 0;

    private int segmentIndex = 0;

    private int segmentSize = 0;

    private Vector destinationIDs = null;

    public SegmentInfo(int totalSegmentNumberL, int segmentNumberL,
        int segmentIndexL, int segmentSizeL)
      {
        this.totalSegmentNumber = totalSegmentNumberL;
        this.segmentNumber = segmentNumberL;
        this.segmentSize = segmentSizeL;
        this.segmentIndex = segmentIndexL;
        // Vector(4, 4) starts with capacity 4 and grows by 4.
        this.destinationIDs = new Vector(4, 4);
      }

    public int getTotalSegmentNumber()
      {
        return this.totalSegmentNumber;
      }

    public int getSegmentIndex()
      {
        return this.segmentIndex;
      }

    public int getSegmentNumber()
      {
        return this.segmentNumber;
      }

    public int getSegmentSize()
      {
        return this.segmentSize;
      }

    public void addDestinationID(int DestinationID)
      {
        this.destinationIDs.addElement(new Integer(DestinationID));
      }

    /**
     * Copies the IDs in insertion order into a new array; returns null, not an empty array, when
     * none were added.
     */
    public int[] getDestinationIDS()
      {
        if (this.destinationIDs.size() <= 0)
          {
            return null;
          }

        int[] result = new int[this.destinationIDs.size()];
        for (int i = 0; i < result.length; i++)
          {
            result[i] = ((Integer) this.destinationIDs.elementAt(i))
                .intValue();
          }
        return result;
      }

    /**
     * A second call meets the null list, and the exception is swallowed.
     */
    public void terminate()
      {
        try
          {
            this.destinationIDs.removeAllElements();
            this.destinationIDs = null;
          }
        catch (Exception e)
          {}
      }
  }
