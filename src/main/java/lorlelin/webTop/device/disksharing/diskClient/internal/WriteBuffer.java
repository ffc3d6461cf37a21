/*
 * Buffers writes meant for a shared file in memory while its reference cache file is incomplete,
 * and later replays them onto the file. write, read and truncate work on a vector of
 * WriteBufferData segments that are kept sorted and free of overlap, and fileLength tracks the
 * logical length. The constructor that takes an AppDiskData starts a thread running run, which
 * waits on a Signaler registered with the reference DiskData. Once the cache file is complete, run
 * calls syncBufferData, which writes each segment at its start position and then truncates the
 * file to fileLength. Every method that touches the segments synchronizes on the instance, so
 * these calls are serialized with the sync and with terminate.
 */
package lorlelin.webTop.device.disksharing.diskClient.internal;

import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import lorlelin.util.Signaler;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;

/**
 * 
 * DISK File ONLY  ... meant to write to Shared File at specific position
 * <p>
 * The WriteBuffer manages a vector of WriteBufferData objects. The vector is 
 * sorted in the order of ascending starting index position.
 * <br>
 * The length of local buffered file is fileLength.
 * <br>
 * Writing within the current fileLength will not increment fileLength
 * <br>
 * Truncating or writing at a position beyond the fileLength will 
 * increment fileLength.
 * <p>
 * A separate thread waits until the reference cache file is complete and then
 * writes the buffered data to the file, in ascending position order.
 * 
 */
public class WriteBuffer implements Runnable {

    /**
     * The segments. write re-sorts with Collections.sort after adding one and caps each segment at
     * the next one's start, so read, truncate and syncBufferData can scan them in position order.
     */
    private Vector buffer = null;
    /**
     * Raised by write when data ends past it, set by truncate, and passed to truncateFile at sync;
     * it can lie beyond the last buffered byte, leaving unbuffered gaps.
     */
    private long fileLength = 0;
    /**
     * Loop flag for run; it is cleared either by run once the cache file is complete or by
     * terminate.
     */
    private boolean keepRunning = false;
    /**
     * Set only by terminate; makes syncBufferData skip the replay.
     */
    private boolean terminated = false;
    private AppDiskData appDiskData = null;
    private DiskData refDiskData = null;
    private Signaler signaler = null;

    /**
     * Standalone buffer with no file, signaler or thread, as used by main for the demos; nothing
     * from it is ever synced.
     */
    public WriteBuffer(long fileLength) {
        this.fileLength = fileLength;
        buffer = new Vector();
    }

    /**
     * Each early return leaves the buffer without a thread. The thread starts only when the
     * reference DiskData exists and its cache file is still incomplete, and the logical length
     * then starts at the group's file size.
     */
    public WriteBuffer(AppDiskData appDiskDataIn) {
        if (appDiskDataIn == null) return;
        this.appDiskData = appDiskDataIn;
        DiskDataGroupAppsInterface diskDataGroup = appDiskData.getDiskDataGroupUser();
        if (diskDataGroup == null) return;
        refDiskData = diskDataGroup.getReferenceDiskData();
        if (refDiskData == null) return;
        if (refDiskData.isCacheDataFileComplete()) return;

        this.fileLength = diskDataGroup.getFileOverheadInfo().fileSize;

        buffer = new Vector();

        // The signaler must exist before the thread starts, because run registers it with
        // refDiskData first.
        this.signaler = new Signaler();
        keepRunning = true;
        new Thread(this, "WriteBuffer").start();
    }

    /**
     * The three signals wake a run loop blocked in waitForSignal so that it sees keepRunning
     * false; clearing the segments and zeroing fileLength discard the pending writes.
     */
    public synchronized void terminate() {
        terminated = true;
        keepRunning = false;
        signaler.signal();
        signaler.signal();
        signaler.signal();
        buffer.removeAllElements();
        fileLength = 0;
    }

    public void run() {
        refDiskData.addReferenceDiskDataSignaler(signaler);

        // Every wake-up re-checks keepRunning and cache completion; any other signal just loops
        // back to waiting.
        while (keepRunning) {
            signaler.waitForSignal();
            if (keepRunning && refDiskData.isCacheDataFileComplete()) {
                // Clearing keepRunning and then returning means a thread syncs at most once; the
                // signaler is unregistered before the sync starts.
                keepRunning = false;
                refDiskData.removeReferenceDiskDataSignaler(signaler);

                try {
                    Thread.currentThread().sleep(2000);
                } catch (Exception eee) {
                    eee.printStackTrace();
                }

                syncBufferData();

                return;
            }
        }

        // Reached only when terminate ended the loop.
        refDiskData.removeReferenceDiskDataSignaler(signaler);
    }

    /**
     * Obtain the length of the buffered file
     */
    public synchronized long getFileLength() {
        return fileLength;
    }

    /**
     * Write all buffered data to the file, then truncate it to fileLength.
     */
    private synchronized void syncBufferData() {
        // After terminate the segments are gone and fileLength is 0, so going on would truncate
        // the file to zero bytes.
        if (terminated) {
            return;
        }
        System.out.println("syncBufferData syncBufferData syncBufferData 10: " + buffer.size());  //DEBUG
        WriteBufferData writeBufferData = null;
        byte[] buf = null;
        // Segments go out in ascending start order; a failed write is printed and the loop moves
        // on to the next segment.
        for (int i = 0; i < buffer.size(); i++) {
            writeBufferData = (WriteBufferData) buffer.elementAt(i);
            buf = writeBufferData.getData();
            System.out.println("syncBufferData syncBufferData syncBufferData 20: " + i + ":" + buf.length + ":" + writeBufferData.getStartIndexPosition());  //DEBUG
            try {
                appDiskData.writeFile(buf, buf.length, 0, writeBufferData.getStartIndexPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("syncBufferData syncBufferData syncBufferData 25: truncate: " + fileLength);  //DEBUG
        try {
            // Done after all writes so that the file's size follows the buffered truncate and
            // write calls, not just the ends of the segments.
            appDiskData.truncateFile(fileLength);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("syncBufferData syncBufferData syncBufferData 30: DONE" );  //DEBUG
    }

    /**
     * Reads up to bufLen bytes of buffered data starting at
     * <code>dataOffset</code> into an array of bytes. Positions without
     * buffered data are skipped, so a smaller number may be read,
     * possibly zero. The number of bytes actually read is
     * returned as an integer.
     *
     */
    public synchronized int read(byte[] buf, int bufLen, int bufOffset, long dataOffset) throws IOException {
        if (buf == null) {
            throw new IOException("NULL Buffer");
        }
        if (dataOffset<0) {
            throw new IOException("Invalid Offset");
        }
        // A bufOffset equal to buf.length is rejected even when bufLen is zero, because this check
        // comes first; bufLen is then clamped to the space after bufOffset.
        if (bufOffset<0 || bufOffset>=buf.length) {
            throw new IOException("Invalid bufOffset");
        }
        if (bufLen <= 0) {
            return 0;
        }
        if (bufLen > (buf.length - bufOffset)) {
            bufLen = buf.length - bufOffset;
        }

        WriteBufferData currentBufferData = null;
        long readPosition = dataOffset;
        int byteRead = 0;
        int totalByteRead = 0;
        long readableByte=0;
        // Walks positions from dataOffset to dataOffset+bufLen-1. An unbuffered position advances
        // by one and leaves buf untouched; a buffered one copies the lesser of the bytes left in
        // the segment and in the request. Example from main: with segments 100-103 and 105-109,
        // dataOffset 98, bufOffset 2 and length 18 clamped to 16, positions 98-99 are skipped, 4
        // bytes go to buf[4..7], 104 is skipped, 5 bytes go to buf[9..13], 110-113 are skipped,
        // and 9 is returned.
        do {
            currentBufferData = getBufferData(readPosition);
            if (currentBufferData == null) {
                readPosition ++;
                continue;
            }
            if ((currentBufferData.getEndIndexPosition()-readPosition+1) < (bufLen-(readPosition-dataOffset))) {
                readableByte = currentBufferData.getEndIndexPosition()-readPosition+1;
            }
            else {
                readableByte =  (bufLen-(readPosition-dataOffset));
            }
            // The destination index is the position relative to the request plus bufOffset.
            byteRead = currentBufferData.read(buf, readPosition, (int)((readPosition-dataOffset)+bufOffset), (int)(readableByte));
            totalByteRead += byteRead;
            readPosition += byteRead;
        }while(readPosition < (dataOffset+bufLen));
        return totalByteRead;
    }

    /**
     * Linear scan that returns the first segment covering dataPosition, or null.
     */
    private synchronized WriteBufferData getBufferData(long dataPosition) {
        WriteBufferData currentBufferData = null;
        for (int i = 0; i < buffer.size(); i++) {
            currentBufferData = (WriteBufferData) buffer.elementAt(i);
            if (currentBufferData.isIndexPositionContained(dataPosition)) {
                return currentBufferData;
            }
        }
        return null;
    }

    /**
     * Truncate the file to an expected new length
     *
     * @param truncateSize the new length of the buffered file
     */
    public synchronized void truncate(long truncateSize) throws IOException {
        System.out.println("truncate truncate truncate: " + truncateSize);  //DEBUG
        if (truncateSize < 0) {
            throw new IOException("Invalied truncation truncateSize: " + truncateSize);
        }
        if (truncateSize == fileLength) {
            // nothing to do
            return;
        }
        // Shrinking first drops each segment starting at or after truncateSize; the i-- keeps the
        // index on the element that slid down. It then trims the segment that still covers
        // truncateSize-1. Example from main: segments 98-99, 100-104, 105-106 and 112, length 113,
        // after truncate(101) leave 98-99 and 100.
        if (truncateSize <= fileLength) {
            WriteBufferData bufferData = null;
            for (int i = 0; i < buffer.size(); i++) {
                bufferData = (WriteBufferData) buffer.elementAt(i);
                if (bufferData.getStartIndexPosition() >= truncateSize) {
                    buffer.removeElementAt(i);
                    i--;
                }
            }
            for (int i = 0; i < buffer.size(); i++) {
                bufferData = (WriteBufferData) buffer.elementAt(i);
                if (bufferData.isIndexPositionContained(truncateSize - 1)) {
                    bufferData.truncate(truncateSize);
                    break;
                }
            }
            fileLength = truncateSize;
            return;
        }
        // expand
        byte[] buf = new byte[(int) (truncateSize - fileLength)];
        write(buf, buf.length, 0, fileLength);
    }

    public synchronized void write(byte[] buf, int bufLen, int bufOffset, long dataOffset) throws IOException {
        if (buf == null) {
            throw new IOException("NULL Buffer");
        }
        if (dataOffset < 0) {
            throw new IOException("Invalid Offset");
        }
        if (bufOffset < 0 || bufOffset >= buf.length) {
            throw new IOException("Invalid bufOffset");
        }
        if (bufLen <= 0) {
            return;
        }
        if (bufLen > (buf.length - bufOffset)) {
            bufLen = buf.length - bufOffset;
        }

        WriteBufferData currentBufferData = null;
        WriteBufferData startBufferData = null;
        // Looks for a segment already covering dataOffset. If none does, an empty segment starting
        // there is added and the vector re-sorted, so the fill loop below can find it in order.
        for (int i = 0; i < buffer.size(); i++) {
            currentBufferData = (WriteBufferData) buffer.elementAt(i);
            if (currentBufferData.isIndexPositionContained(dataOffset)) {
                startBufferData = currentBufferData;
                break;
            }
        }

        if (startBufferData == null) {
            //no buffer writable... create new buffer
            startBufferData = new WriteBufferData(dataOffset);
            buffer.addElement(startBufferData);
            Collections.sort(buffer);
        }

        WriteBufferData nextBufferData = null;
        long byteWritten = 0;
        long byteWrittable = 0;
        // Fills forward from the start segment. Each segment may take bytes only up to the next
        // segment's start, measured from the current write position; the last segment takes the
        // rest. Example from main: with segments 100-103, 105-109 and 112, writing 9 bytes at 98
        // creates segment 98, which takes 2 bytes (98-99). Segment 100 then takes 5 bytes
        // (100-104, growing by one), and segment 105 takes the last 2 (105-106).
        for (int i = 0; i < buffer.size(); i++) {
            byteWrittable = 0;
            currentBufferData = (WriteBufferData) buffer.elementAt(i);
            if (currentBufferData.getStartIndexPosition() < startBufferData.getStartIndexPosition()) {
                continue; //just incase, skip those to write to before starting to write
            }
            // determine max bytes writable for this buffer
            nextBufferData = null;
            if ((i + 1) < buffer.size()) {
                //get next buffer
                nextBufferData = (WriteBufferData) buffer.elementAt(i + 1);
            }
            if (nextBufferData != null) {
                //get max bytes writable
                byteWrittable = nextBufferData.getStartIndexPosition() - (dataOffset + byteWritten);
            }
            else {
                //get max bytes writable
                byteWrittable = bufLen;
            }

            if ((bufLen - byteWritten) > byteWrittable) {
                // Once a segment has been filled up to the next start, the write position equals
                // that next segment's start, so a later segment is written from its own first
                // byte.
                byteWritten += currentBufferData.write(buf, (int) (byteWritten + dataOffset), (int) byteWritten + bufOffset, (int) byteWrittable);
            }
            else {
                byteWritten += currentBufferData.write(buf, (int) (byteWritten + dataOffset), (int) byteWritten + bufOffset, (int) (bufLen - byteWritten));
            }
            if (byteWritten >= bufLen) {
                break;
            }
        }

        // update length of the whole buffered file
        if ((dataOffset + byteWritten) > fileLength) {
            fileLength = dataOffset + byteWritten;
        }
    }

    /**
     * Debug dump of each segment's range and bytes, called by main.
     */
    private synchronized void printBuffer() {
        WriteBufferData bufferData = null;
        System.out.println("Print Buffer: " + buffer.size() + ":" + fileLength);  //DEBUG
        for (int i = 0; i < buffer.size(); i++) {
            bufferData = (WriteBufferData) buffer.elementAt(i);
            System.out.println(i + ". " + bufferData.getStartIndexPosition() + " : " + bufferData.getEndIndexPosition() + " : " + bufferData.getStringBufferData());
        }
        System.out.println("");  //DEBUG
    }

    /**
     * main
     *
     * @param args unused
     */
    public static void main(String[] args) {

        System.out.println("WRITE DEMO ***"); //DEBUG
        byte[] data1 = {10, 11, 12, 13};
        byte[] data2 = {20, 21, 22, 23, 24};
        byte[] data3 = {30};
        byte[] data4 = {40, 41, 42, 43, 44, 45, 46, 47, 48};
        byte[] data5 = {50, 51, 52, 53};
        byte[] data6 = {60, 61, 62};
        WriteBuffer writeBuffer = new WriteBuffer(110);

        // test write order
        try {
            writeBuffer.write(data1, data1.length, 0, 100);
            writeBuffer.printBuffer();
            writeBuffer.write(data2, data2.length, 0, 105);
            writeBuffer.printBuffer();
            writeBuffer.write(data3, data3.length, 0, 112);
            writeBuffer.printBuffer();
            writeBuffer.write(data4, data4.length, 0, 98);
            writeBuffer.printBuffer();
            writeBuffer.truncate(101);
            writeBuffer.printBuffer();
            writeBuffer.write(data5, data5.length, 0, 110);
            writeBuffer.printBuffer();
            writeBuffer.write(data6, data6.length, 0, 116);
            writeBuffer.printBuffer();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("READ DEMO ***"); //DEBUG

        // test read    
        data1 = new byte[]{10, 11, 12, 13};
        data2 = new byte[]{20, 21, 22, 23, 24};
        data3 = new byte[]{30, 31, 32, 33, 34, 35, 36};
        writeBuffer = new WriteBuffer(110);
        try {
            writeBuffer.write(data1, data1.length, 0, 100);
            writeBuffer.write(data2, data2.length, 0, 105);
            // Writes only the first 3 bytes of data3 at 106, overwriting 106-108 inside the
            // segment at 105 without growing it.
            writeBuffer.write(data3, 3, 0, 106);
            writeBuffer.printBuffer();
            byte[] buf = null;
            // Each pass repeats the same read into a fresh array pre-filled with -1, so skipped
            // positions show up as -1.
            for (int i = 0; i < 10; i++) {
                buf = new byte[18];
                for (int j = 0; j < buf.length; j++) {
                    buf[j] = (byte) -1;
                }
                int dataOffset = 98;
                int bufOffset = 2;
                int len = buf.length;
                writeBuffer.read(buf, len, bufOffset, dataOffset);
                System.out.println("Read: " + buf.length + ":" + bufOffset + ":" + dataOffset + ":" + len + ":" + WriteBufferData.getByteString(buf));  //DEBUG
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
