/*
 * Tracks one outgoing segmented transfer to a destination, deciding which segment to send next and
 * capping how many sent segments may await confirmation. The sender asks
 * getNextSendingSegmentNumber for a number or a negative control code, reports each send through
 * registerSendingSegmentNumber, and passes peer replies to registerConfirmation and
 * registerTransmissionCheckStatus. Confirmations retire outstanding segments and resize the window
 * by measured round trip. A repeated confirmation, or 12 seconds without activity, switches to an
 * interrupted mode that stops sending until a check status reply resets the position; cancellation
 * and completion override normal sending.
 */
package lorlelin.communication.client;

import java.util.ArrayList;
import java.util.List;

public class ConfirmTracking
{
    private int destinationID = 0;

    private int totalSegmentCount = 0;

    private int nextSendingSegmentNumber = 0;

    /**
     * Highest confirmation number seen so far; starting at -1 lets any first confirmation of 0 or
     * more count as progress.
     */
    private int repeatConfimationSegmentNumber = -1;

    private int repeatConfimationSegmentNumberCount = 0;

    private boolean isComplete = false;

    private boolean isCancelled = false;

    private boolean isMarkForCancel = false;

    /**
     * Holds SentSegment entries sent but not yet retired by a confirmation; its size is compared
     * with maxNumberUnconfirmedSent to gate sending.
     */
    private List confirmSentSegments;

    /**
     * Refreshed on every send, confirmation and check status reply; 12 seconds without a refresh
     * triggers interruption.
     */
    private long lastTransmisionAccessTime = 0;

    private static final int TIME_OUT_FOR_AN_INACTIVE_TRANMISSION = 12000;

    private boolean isTransferInterupted = false;

    private long lastTransmisionCheckTime = 0;

    private static final int MINIMUM_PERIOD_BETWEEN_TRANSMISSION_CHECK = 5000;

    /**
     * Segment numbers taken from a check status reply; sending skips them until a confirmation
     * reaches all of them.
     */
    private int[] advancedReceivedSegmentNumber = null;

    private int MAX_NUMBER_OF_UNCONFIRM_SENT_LOW_LIMIT = 4;

    private int MAX_NUMBER_OF_UNCONFIRM_SENT_START_LIMIT = 8;

    private int MAX_NUMBER_OF_UNCONFIRM_SENT_HIGH_LIMIT = 12;

    private int MAX_ROUND_TRIP_LATENCY_FOR_DECREASING_PERFORMANCE = 1200;

    private int maxNumberUnconfirmedSent = MAX_NUMBER_OF_UNCONFIRM_SENT_START_LIMIT;

    public ConfirmTracking(int destinationIDL, int totalSegmentNumberL, boolean isPeerToPeer)
    {
        super();

        if (isPeerToPeer)
        {
            MAX_NUMBER_OF_UNCONFIRM_SENT_LOW_LIMIT = 10;
            MAX_NUMBER_OF_UNCONFIRM_SENT_START_LIMIT = 20;
            MAX_NUMBER_OF_UNCONFIRM_SENT_HIGH_LIMIT = 30;
        }

        // Reassigned because the field initializer ran with the default start limit, before the
        // peer-to-peer branch raised it.
        maxNumberUnconfirmedSent = MAX_NUMBER_OF_UNCONFIRM_SENT_START_LIMIT;

        // initiation
        this.destinationID = destinationIDL;
        this.totalSegmentCount = totalSegmentNumberL;

        confirmSentSegments = new ArrayList(16);

        lastTransmisionAccessTime = System.currentTimeMillis();
    }

    public int getDestinationID()
    {
        return destinationID;
    }

    /**
     * @return Returns the totalSegmentCount.
     */
    public int getTotalSegmentCount()
    {
        return totalSegmentCount;
    }

    public void cancelOperation()
    {
        isMarkForCancel = true;
        // Zeroing the check time makes the elapsed time exceed 5000 ms, so the next
        // getNextSendingSegmentNumber call returns -4 at once.
        lastTransmisionCheckTime = 0;
    }

    public void forceCancel()
    {
        isMarkForCancel = true;
        isCancelled = true;
    }

    /**
     * Beyond the codes listed below, -5 means cancelled, and -3 marks an interrupted transfer,
     * returned at most once per five seconds.
     */
    public int getNextSendingSegmentNumber()
    {
        // for cancellation operation:
        // -4 : send cancelling dataframe
        // -2 : pause flow
        // -1 : stop flow

        if (isCancelled)
        {
            return -5;
        }
        else if (isMarkForCancel)
        {
            if (timeElapsedSinceLastTransmissionCheck() > MINIMUM_PERIOD_BETWEEN_TRANSMISSION_CHECK)
            {
                lastTransmisionCheckTime = System.currentTimeMillis();
                return -4;
            }
            else
                return -2;
        }

        // A number is handed out only while not interrupted, segments remain and the window has
        // room; e.g. 8 outstanding with a window of 8 blocks sending.
        if ((!isTransferInterupted) && (totalSegmentCount > nextSendingSegmentNumber)
                && (confirmSentSegments.size() < maxNumberUnconfirmedSent))
        {
            return nextSendingSegmentNumber;
        }
        else if (isComplete)
        {
            return -1;
        }
        else
        {
            // Twelve seconds with no send or reply switches to interrupted mode.
            if (timeElapsedSinceLastTransmisionAccess() > TIME_OUT_FOR_AN_INACTIVE_TRANMISSION
                    && (!isTransferInterupted))
            {
                isTransferInterupted = true;
                System.out
                        .println("ConfirmTracking.getNextSendingSegmentNumber interuption mode -- time out");
            }

            if ((isTransferInterupted) && (!isMarkForCancel)
                    && timeElapsedSinceLastTransmissionCheck() > MINIMUM_PERIOD_BETWEEN_TRANSMISSION_CHECK)
            {
                lastTransmisionCheckTime = System.currentTimeMillis();
                return -3;
            }

            return -2;
        }
    }

    /**
     * Records a send, then sets the next number one past the highest outstanding segment and skips
     * numbers the peer already reported; a number already outstanding is not added twice.
     */
    public void registerSendingSegmentNumber(int segmentNumber)
    {
        lastTransmisionAccessTime = System.currentTimeMillis();

        if (checkUniqueNumber(confirmSentSegments, segmentNumber))
            confirmSentSegments.add(new SentSegment(segmentNumber));

        int maxSentSegmentNumber = getMaximumSentIndex();

        // A maximum of 0 means only segment 0 is outstanding, so the counter is just advanced.
        if (maxSentSegmentNumber == 0)
        {
            nextSendingSegmentNumber++;
        }
        else
            nextSendingSegmentNumber = maxSentSegmentNumber + 1;

        // check to see if the "nextSendingSegmentNumber" has already been confirmed in "advancedReceivedSegmentNumber"
        while (isNumberExist(nextSendingSegmentNumber, advancedReceivedSegmentNumber))
            nextSendingSegmentNumber++;
    }

    private boolean isNumberExist(int numberToCheck, int[] registry)
    {
        if (registry == null)
            return false;

        for (int i = 0; i < registry.length; i++)
        {
            if (registry[i] == numberToCheck)
                return true;
        }

        return false;
    }

    private long timeElapsedSinceLastTransmisionAccess()
    {
        return System.currentTimeMillis() - lastTransmisionAccessTime;
    }

    private long timeElapsedSinceLastTransmissionCheck()
    {
        return System.currentTimeMillis() - lastTransmisionCheckTime;
    }

    /**
     * An expected number of -1 means the peer cancelled. Otherwise the reply only acts while
     * interrupted: sending restarts from expectedSegmentNumber, outstanding segments are dropped
     * and the window falls to the low limit, e.g. with 5 to 9 outstanding and 7 expected, the list
     * empties and 7 is sent next.
     */
    public void registerTransmissionCheckStatus(int expectedSegmentNumber,
            int[] transmissionCheckStatus)
    {
        lastTransmisionAccessTime = System.currentTimeMillis();

        if (expectedSegmentNumber == -1)
        {
            isCancelled = true;
            return;
        }

        if (isTransferInterupted)
        {
            advancedReceivedSegmentNumber = transmissionCheckStatus;
            nextSendingSegmentNumber = expectedSegmentNumber;
            repeatConfimationSegmentNumber = -1;

            confirmSentSegments.clear();

            maxNumberUnconfirmedSent = MAX_NUMBER_OF_UNCONFIRM_SENT_LOW_LIMIT;
            isTransferInterupted = false;
        }
    }

    /**
     * A confirmation n retires every outstanding segment below n while segment n stays; n at or
     * above the total marks completion, e.g. 10 for a 10-segment transfer. -1 means the peer
     * cancelled.
     */
    public void registerConfirmation(int segmentNumber)
    {
        lastTransmisionAccessTime = System.currentTimeMillis();

        if (segmentNumber == -1)
        {
            isCancelled = true;
            return;
        }

        if (segmentNumber >= totalSegmentCount)
            isComplete = true;

        int sizeL = confirmSentSegments.size();
        SentSegment confSeg;

        for (int i = sizeL - 1; i >= 0; i--)
        {
            confSeg = (SentSegment) confirmSentSegments.get(i);
            // Each retired segment adjusts the window: a round trip under 1200 ms widens it by one
            // up to the high limit, a slower one narrows it by one but never below the low limit.
            if (segmentNumber > confSeg.segmentNumber)
            {
                // calculate round trip latency and use that to to decide whether to increase of decease bandwidth
                // control window

                if ((System.currentTimeMillis() - confSeg.sentTimeStamp) < MAX_ROUND_TRIP_LATENCY_FOR_DECREASING_PERFORMANCE)
                {
                    if ((maxNumberUnconfirmedSent + 1) <= MAX_NUMBER_OF_UNCONFIRM_SENT_HIGH_LIMIT)
                        maxNumberUnconfirmedSent++;
                }
                else
                {
                    if ((maxNumberUnconfirmedSent - 1) > MAX_NUMBER_OF_UNCONFIRM_SENT_LOW_LIMIT)
                        maxNumberUnconfirmedSent--;
                    else
                        maxNumberUnconfirmedSent = MAX_NUMBER_OF_UNCONFIRM_SENT_LOW_LIMIT;
                }

                confirmSentSegments.remove(i);
            }
        }

        // check the confirmation number incremental: repeating confirmation
        // indication for interruption in flow
        if (repeatConfimationSegmentNumber >= segmentNumber)
        {
            // A confirmation not above the previous one shows no progress; the count reaches 1 on
            // the first repeat, so a single repeat already interrupts the transfer.
            repeatConfimationSegmentNumber = segmentNumber;
            repeatConfimationSegmentNumberCount++;

            if (repeatConfimationSegmentNumberCount >= 1)
                isTransferInterupted = true;
        }
        else
        {
            repeatConfimationSegmentNumber = segmentNumber;
            repeatConfimationSegmentNumberCount = 0;
        }

        // might not calculate correctly because of lagging; check the before confirmation completion
        if (advancedReceivedSegmentNumber != null)
        {
            // The skip list is dropped once a confirmation reaches every listed number or the
            // transfer is complete.
            if (isNumberLargest(segmentNumber, advancedReceivedSegmentNumber) || isComplete)
                advancedReceivedSegmentNumber = null;
        }

    }

    // compare and see if the given number is the largest among all values in the registry
    private boolean isNumberLargest(int numberToCheck, int[] registry)
    {
        if (registry == null)
            return true;

        for (int i = 0; i < registry.length; i++)
        {
            if (registry[i] > numberToCheck)
                return false;
        }

        return true;
    }

    /**
     * @return Returns the isComplete.
     */
    public boolean isComplete()
    {
        return isComplete;
    }

    /**
     * @return Returns the isCancelled.
     */
    public boolean isCancelled()
    {
        return isCancelled;
    }

    /**
     * @return Returns the isMarkForCancel.
     */
    public boolean isMarkForCancel()
    {
        return isMarkForCancel;
    }

    /**
     * Marks the transfer complete and drops outstanding and skipped segment state.
     */
    public void terminate()
    {
        isComplete = true;

        try
        {
            confirmSentSegments.clear();
            advancedReceivedSegmentNumber = null;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        advancedReceivedSegmentNumber = null;
    }

    /**
     * Returns the highest outstanding segment number, or 0 when the list is empty.
     */
    private int getMaximumSentIndex()
    {
        int index = 0;

        int tempIndex = 0;
        int sizeL = confirmSentSegments.size();
        for (int i = 0; i < sizeL; i++)
        {
            tempIndex = ((SentSegment) confirmSentSegments.get(i)).segmentNumber;

            if (tempIndex > index)
                index = tempIndex;
        }

        return index;
    }

    /**
     * Returns true when no outstanding entry has the number; if reading the list throws, the error
     * is printed and true is returned.
     */
    private boolean checkUniqueNumber(List numberVector, int numberToCheck)
    {

        try
        {
            int sizeL = numberVector.size();
            for (int i = 0; i < sizeL; i++)
            {
                if (((SentSegment) numberVector.get(i)).segmentNumber == numberToCheck)
                {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Error in checkUniqueNumber: " + e);
            e.printStackTrace();
        }

        return true;
    }
}
