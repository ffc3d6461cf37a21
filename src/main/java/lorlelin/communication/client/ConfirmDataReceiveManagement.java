/*
 * Receives segmented data streams from remote sources and answers each with status packets. Every
 * incoming segment, check request or cancel request first runs maintenance. Maintenance cancels
 * streams idle past ConfirmDataManagement.NON_ACTIVE_TIMEOUT, moves cancelled or done streams out
 * of the active list and records a DataStreamStatus for each one. A request is then matched by
 * source ID and stream ID, first against the active SegmentTransfer list and then against those
 * reports, so a finished stream is answered with -1 instead of being started again. init must run
 * before any other method, because both lists are created there.
 */
package lorlelin.communication.client;

import java.util.ArrayList;
import java.util.List;

public class ConfirmDataReceiveManagement
  {

    /**
     * Used to check the connection and send reply packets; its userID is the sender ID on every
     * packet.
     */
    private p client = null;

    /**
     * Active SegmentTransfer objects, one per source and stream ID pair; entries leave only
     * through maintanance or terminate.
     */
    private List confirmReceiveStreams = null;

    /**
     * DataStreamStatus records of streams removed from the active list, appended in removal order
     * and trimmed by reportMaintanace.
     */
    private List dataStreamReport = null;

    /**
     * Scratch reference shared by the synchronized request methods; each one sets it fresh by
     * lookup before using it.
     */
    private SegmentTransfer confirmReceiveStream = null;

    /**
     * Last status array sent back: index 0 is the source ID the reply goes to, 1 the stream ID, 2
     * the expected segment number.
     */
    private int[] confirmationStatus = null;
    
    private int[] transmissionCheckStatus = null;
    
    /**
     * 15 000 ms minimum gap between maintenance runs, consulted only when maintanance is called
     * with now false.
     */
    private static final int MIN_MAINTANANCE_PERIOD = 1000 * 15;

    private long lastMaintananceTime = 0;

    /**
     * The communicationStatus result is ignored here; both lists start with capacity 16 and must
     * exist before any request arrives.
     */
    public void init(p clientL) throws Exception
      {
        client = clientL;
        client.communicationStatus();
        this.confirmReceiveStreams = new ArrayList(16);
        this.dataStreamReport = new ArrayList(16);
      }

    /**
     * Cancels every not yet cancelled stream from the source; the streams stay in the list until
     * the next maintanance pass removes and reports them.
     */
    public synchronized void cancelConfirmReceiving(int dataSourceID)
      {
        int sizeL = confirmReceiveStreams.size();
        for (int i = 0; i < sizeL; i++)
          {
            SegmentTransfer confirmReceiveStream = (SegmentTransfer) confirmReceiveStreams.get(i);
            if (confirmReceiveStream.getDataSourceID() != dataSourceID)
                continue;
            if (confirmReceiveStream.isCancelled() == false)
              {
                confirmReceiveStream.cancelOperation();
              }
          }
      }

    /**
     * Cancels only the first live stream matching both IDs, then stops; a match that is already
     * cancelled is skipped and the scan goes on.
     */
    public synchronized void cancelConfirmReceiving(int dataSourceID,
        int dataStreamID)
      {
        int sizeL = confirmReceiveStreams.size();
        for (int i = 0; i < sizeL; i++)
          {
            confirmReceiveStream = (SegmentTransfer) confirmReceiveStreams
                .get(i);
            if (confirmReceiveStream.getDataSourceID() != dataSourceID)
                continue;
            if (confirmReceiveStream.getConfirmDataStreamID() != dataStreamID)
                continue;
            if (confirmReceiveStream.isCancelled() == false)
              {
                confirmReceiveStream.cancelOperation();
                break;
              }
          }
      }

    /**
     * Handles a remote cancel: it cancels the matching stream if it is still active, then always
     * replies with no check array and expected segment -1, even when the stream was never seen.
     */
    public synchronized void markForCancelRequest(int dataSourceID,
        int confirmDataStreamID)
      {
        System.out.println("ConfirmDataReceiveManagement.markForCancelRequest "
            + "mark For Cancel Request -- mark For Cancel Request dataSourceID:"
            + dataSourceID
            + " confirmDataStreamID:"
            + confirmDataStreamID);
        // Maintenance runs first, so a stream that has just ended is found in the reports instead
        // of the active list.
        maintanance (true);
        confirmReceiveStream = null;
        confirmReceiveStream = getConfirmReceiveStream(dataSourceID,
            confirmDataStreamID);
        if (confirmReceiveStream != null)
          {
            confirmReceiveStream.cancelOperation();
          }
        sendTransmissionCheckStatus (dataSourceID, null, -1, confirmDataStreamID);
      }
    
    /**
     * Answers a sender's check: an active stream supplies its check array and next expected
     * segment, a reported stream gives -1, and an unknown stream gives 0 with no array; for
     * example, a check for a stream never seen from this source replies with segment 0.
     */
    public synchronized void transmissionCheckRequest(int dataSourceID,
        int confirmDataStreamID)
      {
        maintanance (true);
        this.transmissionCheckStatus = null;
        
        int expectedSegmentNumber = 0;
        
        confirmReceiveStream = null;
        confirmReceiveStream = getConfirmReceiveStream(dataSourceID,
            confirmDataStreamID);
        
        if (confirmReceiveStream != null)
          {
            this.transmissionCheckStatus = confirmReceiveStream.transmissionCheckRequest ();
            expectedSegmentNumber = confirmReceiveStream.expectedSegmentNumber();
          }
        else
          {
            DataStreamStatus report = getDataReport(
                dataSourceID, confirmDataStreamID);
            if (report != null)
              {
                // stream already finished or cancelled
                expectedSegmentNumber = -1;
              }
            else
              {
                // unknown stream
                expectedSegmentNumber = 0;
              }
          }
        
        sendTransmissionCheckStatus (dataSourceID, transmissionCheckStatus, expectedSegmentNumber, confirmDataStreamID);
      }

    /**
     * Linear scan for the first report matching both IDs; returns null when nothing matches or the
     * scan throws.
     */
    private DataStreamStatus getDataReport(
        int dataSourceID, int confirmDataStreamID)
      {
        try
          {
            int sizeL = dataStreamReport.size();
            for (int index = 0; index < sizeL; index++)
              {
                DataStreamStatus report = (DataStreamStatus) dataStreamReport.get(index);
                if (dataSourceID != report.dataSourceID)
                    continue;
                if (confirmDataStreamID != report.dataStreamID)
                    continue;
                return report;
              }
            return null;
          }
        catch (Exception e)
          {
            e.printStackTrace();
            return null;
          }
      }
    
    /**
     * Sends nothing when the client reports no connection; failures are only logged, so callers
     * never see a send error.
     */
    private void sendTransmissionCheckStatus (int dataSourceID, 
                                              int[] transmissionCheckStatus, 
                                              int expectedSegmentNumber,
                                              int confirmDataStreamID)
      {
        try
          {
            if (client.communicationStatus())
              {
                // Addressed to the requesting source and signed with this client's user ID.
                DataPacket packet = new DataPacket(dataSourceID, client.userID);
                // arguments: packet, protocol id, field id, value
                if (transmissionCheckStatus != null)
                    p.addIntArray(packet, 
                        CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID, CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_CHECK_TRANSMISSION_RESPONSE, 
                        transmissionCheckStatus);
                // Written on every reply, with or without the check array above, followed by the
                // stream ID.
                p.addInt(packet, CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID, CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_SEGMENT_NUMBER, expectedSegmentNumber);
                p.addInt(packet, CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID, CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_CHECK_TRANSMISSION_RESPONSE, confirmDataStreamID);
                client.sendDataPacket(packet);
              }
          }
        catch (Exception e)
          {
            System.out
                .println("ConfirmDataReceiveManagement.sendTransmissionCheckStatus "
                    + "Error in sending confirmation status: " + e);
          }
      }
    
    /**
     * Feeds one segment into its stream and returns the assembled payload only on the call that
     * completes it, otherwise null. A segment for a stream already in the reports gets a reply of
     * -1 and is dropped without creating a stream. The first segment for an unknown pair creates a
     * stream sized by that segment's totalSegmentNumber.
     */
    public synchronized byte[] receiveDataSegment(int dataSourceID,
        int confirmDataStreamID, int totalSegmentNumber,
        int segmentNumber, byte[] dataSegment) throws Exception
      {
        maintanance(true);
        byte[] result = null;
        confirmReceiveStream = null;
        confirmReceiveStream = getConfirmReceiveStream(dataSourceID,
            confirmDataStreamID);
        if (confirmReceiveStream == null)
          {
            DataStreamStatus report = getDataReport(
                dataSourceID, confirmDataStreamID);
            if (report != null)
              {
                // Layout read by sendConfirmationStatus: source ID, stream ID, and -1 as the
                // expected segment to tell the sender the stream is over.
                confirmationStatus = new int[3];
                confirmationStatus[0] = report.dataSourceID;
                confirmationStatus[1] = report.dataStreamID;
                confirmationStatus[2] = -1;
                sendConfirmationStatus(confirmationStatus);
                return null;
              }
            confirmReceiveStream = new SegmentTransfer();
            confirmReceiveStream.init(dataSourceID,
                confirmDataStreamID, totalSegmentNumber);
            addConfirmReceiveStream(confirmReceiveStream);
          }

        // processDataSegment supplies the status array sent back below, in the same layout.
        this.confirmationStatus = confirmReceiveStream.processDataSegment(
            segmentNumber, dataSegment);

        // The isDone check keeps a completed stream from handing out its payload twice, and
        // makeFinalPayload must succeed before getFinalPayload is read.
        if (confirmReceiveStream.isComplete()
            && confirmReceiveStream.isDone() == false
            && confirmReceiveStream.makeFinalPayload())
          {
            result = confirmReceiveStream.getFinalPayload();
          }

        // A status reply goes out for every accepted segment, whether or not the payload is
        // finished.
        sendConfirmationStatus(this.confirmationStatus);

        return result;
      }

    /**
     * Each step has its own catch, so a failing stream terminate does not stop the lists from
     * being cleared.
     */
    public synchronized void terminate()
      {
        System.out
            .println("ConfirmDataReceiveManagement.terminate terminate all confirmStreams");
        try
          {
            int sizeL = confirmReceiveStreams.size();
            for (int i = 0; i < sizeL; i++)
              {
                SegmentTransfer confirmReceiveStream = (SegmentTransfer) confirmReceiveStreams
                    .get(i);
                confirmReceiveStream.terminate();
              }
          }
        catch (Exception e)
          {}
        try
          {
            confirmReceiveStreams.clear();
          }
        catch (Exception e)
          {}
        try
          {
            dataStreamReport.clear();
          }
        catch (Exception e)
          {}
      }

    /**
     * With now false, returns early if the last run was under 15 s ago; every caller here passes
     * true, so it runs on each request.
     */
    private synchronized void maintanance(boolean now)
      {
        if (now == false
            && (System.currentTimeMillis() - lastMaintananceTime) < MIN_MAINTANANCE_PERIOD)
            return;

        lastMaintananceTime = System.currentTimeMillis();

        reportMaintanace();
        try
          {

            if (confirmReceiveStreams.size() > 0)
              {
                int sizeL = confirmReceiveStreams.size();
                // Walks backwards so that remove(i) does not shift the entries still to be
                // visited.
                for (int i = sizeL - 1; i >= 0; i--)
                  {
                    SegmentTransfer rec = (SegmentTransfer) confirmReceiveStreams
                        .get(i);
                    // Check for time not active and force
                    // cancellation
                    if (rec.getTimeElapsedSinceLastActivity() > ConfirmDataManagement.NON_ACTIVE_TIMEOUT
                        && rec.isComplete() == false)
                      {
                        System.out
                            .println("ConfirmReceiveManagement.maintanance "
                                + "Non Active -> Force Cancel: "
                                + rec.getConfirmDataStreamID());
                        rec.cancelOperation();
                      }

                    // A stream force-cancelled just above is removed in the same pass;
                    // reportDataStream runs before terminate, so createReport sees the stream
                    // before it is shut down.
                    if (rec.isCancelled() || rec.isDone())
                      {
                        confirmReceiveStreams.remove (i);
                        reportDataStream(rec);
                        rec.terminate();
                      }
                  }
              }
          }
        catch (Exception e)
          {
            System.out
                .println("ConfirmReceiveManagement.maintanance Error in maintanance: "
                    + e);
            e.printStackTrace();
          }
      }

    /**
     * Trims only once more than 64 reports are kept, and only from the front while the oldest is
     * over 600 000 ms old, stopping at the first younger one. With 70 reports whose first 10 are
     * over ten minutes old, all 10 go and 60 remain, below the 64 threshold.
     */
    private void reportMaintanace()
      {
        try
          {
            // drop reports older than 10 minutes once more than 64 are kept
            if (dataStreamReport.size() > 64)
              {
                while (true)
                  {
                    DataStreamStatus report = (DataStreamStatus) dataStreamReport
                        .get(0);
                    if (System.currentTimeMillis() - report.timeStamp > 600000L)
                      {
                        dataStreamReport.remove(0);
                        if (dataStreamReport.size() == 0)
                            break;
                      }
                    else break;
                  }
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
      }

    /**
     * A null report leaves no trace of the stream, so a later segment for the same pair would
     * start a new stream in receiveDataSegment.
     */
    private void reportDataStream(
        SegmentTransfer confirmReceiveStream)
      {
        try
          {
            DataStreamStatus report = confirmReceiveStream.createReport();
            if (report != null)
                dataStreamReport.add(report);
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
      }

    /**
     * Uses index 0 as the packet target and sends indexes 1 and 2 as stream ID and expected
     * segment; nothing is sent without a connection, and failures are only logged.
     */
    private void sendConfirmationStatus(int[] confirmationStatus)
      {
        try
          {
            if (client.communicationStatus())
              {
                DataPacket packet = new DataPacket(
                    confirmationStatus[0], client.userID);
                // arguments: packet, protocol id, field id, value
                p.addInt(packet,
                    CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID,
                    CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_DATA_STREAM_ID,
                    confirmationStatus[1]);
                p.addInt(packet,
                    CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID,
                    CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_EXPECTED_SEGMENT_NUMBER,
                    confirmationStatus[2]);
                client.sendDataPacket(packet);
              }
          }
        catch (Exception e)
          {
            System.out
                .println("ConfirmReceiveManagement.sendConfirmationStatus "
                    + "Error in sending confirmation status: " + e);
          }
      }

    /**
     * Returns the first active stream matching both IDs, or null when none matches or the scan
     * throws.
     */
    private SegmentTransfer getConfirmReceiveStream(
        int dataSourceID, int confirmDataStreamID)
      {
        try
          {
            int sizeL = this.confirmReceiveStreams.size();
            for (int i = 0; i < sizeL; i++)
              {
                SegmentTransfer rec = (SegmentTransfer) confirmReceiveStreams
                    .get(i);
                if (dataSourceID != rec.getDataSourceID())
                    continue;
                if (confirmDataStreamID != rec.getConfirmDataStreamID())
                    continue;
                return rec;
              }
            return null;
          }
        catch (Exception e)
          {
            e.printStackTrace();
            return null;
          }
      }

    /**
     * receiveDataSegment calls this only after finding neither an active stream nor a report for
     * the pair.
     */
    private synchronized void addConfirmReceiveStream(
        SegmentTransfer confirmReceiveStream) throws Exception
      {
        this.confirmReceiveStreams.add(confirmReceiveStream);
      }
  }
