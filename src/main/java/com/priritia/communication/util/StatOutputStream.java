/*
 * Counts the bytes passed to a wrapped output stream while forwarding every write and flush. Each
 * write overload forwards first and adds to an atomic counter only after the forward returns, so a
 * write that throws is not counted. getWriteSize and toString report the total, and reset sets it
 * back to zero. close is not overridden, so closing this wrapper does not close the wrapped
 * stream, which main closes directly.
 */
package com.priritia.communication.util;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.lang.text.StrBuilder;

public class StatOutputStream extends OutputStream {
    private static Logger log = LoggerFactory.getLogger(StatOutputStream.class);

    private final static int PAD_SIZE = 20;
    private final OutputStream out;
    /**
     * Atomic so that writes from several threads add without losing counts; it holds the total
     * since construction or the last reset.
     */
    private AtomicLong writeSize = new AtomicLong();
    public StatOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        out.write(b);
        writeSize.incrementAndGet();
    }

    public void write(byte[] b) throws IOException {
        out.write(b);
        writeSize.addAndGet(b.length);
    }

    /**
     * Adds len, not b.length, because only the slice starting at off is forwarded.
     */
    public void write(final byte[] b, final int off, final int len) throws IOException {
        out.write(b, off, len);
        writeSize.addAndGet(len);
    }

    public String toString() {
        StrBuilder strBuilder = new StrBuilder();
        // Pads the label to 20 characters: for 1000000 bytes the result is "Sum:" followed by 16
        // spaces, then "1000000 bytes" and a line break.
        strBuilder.appendFixedWidthPadRight("Sum:", StatOutputStream.PAD_SIZE, ' ')
                .append(writeSize).appendln(" bytes");
        return strBuilder.toString();
    }

    public void flush() throws IOException {
        out.flush();
    }

    public long getWriteSize() {
        return writeSize.longValue();
    }

    public void reset() {
        writeSize.set(0L);
    }

    public static void main(final String[] args) {
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream("C:\\TEST.TXT");
            final StatOutputStream statOut = new StatOutputStream(fileOut);
            // The buffer sits outside the counter, so the counter sees the buffered chunk writes
            // rather than each 100-byte call; after the flush the total still equals all bytes
            // written.
            final OutputStream out = new BufferedOutputStream(statOut);
            final long start = System.currentTimeMillis();
            final byte[] buffer = new byte[100];
            // 10000 lines of 100 bytes each, made of 99 copies of one letter cycling A to Z plus a
            // newline, give a total of 1000000 bytes.
            for(int i = 0; i < 10000; i++) {
                Arrays.fill(buffer, (byte) ('A' + i % 26));
                buffer[buffer.length - 1] = '\n';
                out.write(buffer);
            }
            // Without this flush, bytes still held in the buffer would be neither written nor
            // counted when the total is logged.
            out.flush();
            final long end = System.currentTimeMillis();
            log.info(statOut);
            log.info("time = " + (end - start));
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(fileOut != null)
                try {
                    fileOut.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
        }
    }
}
