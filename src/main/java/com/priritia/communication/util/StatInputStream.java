/*
 * Wraps an InputStream and counts, in an AtomicLong, the bytes that each read call actually
 * returned, passing every read straight through. The count can be read with getReadSize, shown by
 * toString, or set back to zero with reset.
 */
package com.priritia.communication.util;

import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.text.StrBuilder;

/**
 * An <code>InputStream</code> wrapper that counts the bytes read.
 */
public class StatInputStream extends InputStream {

    private static transient Log log = LogFactory.getLog(StatInputStream.class);

    private static final int PAD_SIZE = 20;
    private final InputStream in;

    private AtomicLong readSize = new AtomicLong();

    public StatInputStream(InputStream in) {
        this.in = in;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        int b = this.in.read();
        if (b >= 0) {
            // A result of -1 marks the end of the stream and is not counted; any byte value from 0
            // to 255 adds one.
            this.readSize.incrementAndGet();
        }
        return b;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] b) throws IOException {
        int r = this.in.read(b);
        // Only positive results are counted, so a read that returns 0, or -1 at the end of the
        // stream, leaves the total unchanged.
        if (r > 0) {
            this.readSize.addAndGet(r);
        }
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int r = in.read(b, off, len);
        // InputStream.skip is not overridden and reads through this method, so skipped bytes are
        // counted too.
        if (r > 0) {
            this.readSize.addAndGet(r);
        }
        return r;
    }

    public String toString() {
        StrBuilder strBuilder = new StrBuilder();
        // "Sum:" is padded to 20 characters and followed by the count, " bytes" and a line break;
        // a count of 1024 gives "Sum:", 16 spaces and "1024 bytes".
        strBuilder.appendFixedWidthPadRight("Sum:", PAD_SIZE, ' ').append(this.readSize).appendln(
                " bytes");
        return strBuilder.toString();
    }

    /**
     * @return the readSize
     */
    public long getReadSize() {
        return this.readSize.longValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#reset()
     */
    @Override
    public void reset() throws IOException {
        // Only zeroes the counter; the wrapped stream is not reset, so reading carries on from
        // where it was.
        this.readSize.set(0);
    }

    public static void main(String[] args) {
        String filePath = "D:\\p4branches\\PririTia4\\java\\unittestdata\\testdata\\read100m.doc";
        FileInputStream fileIn = null;
        try {
            log.info("check " + filePath);
            fileIn = new FileInputStream(filePath);
            StatInputStream statIn = new StatInputStream(fileIn);
            // The buffering layer sits above the counter, so each counted read is one buffer fill
            // rather than one 1024-byte request, and at the end of the stream both totals match.
            BufferedInputStream in = new BufferedInputStream(statIn);
            byte[] buffer = new byte[1024];
            int r = 0;
            int sum = 0;
            long start = System.currentTimeMillis();
            log.info("start = " + start);
            while ((r = in.read(buffer)) > 0) {
                sum += r;
            }
            long end = System.currentTimeMillis();
            log.info("end = " + end + ", " + (end - start));
            log.info("sum=" + sum);
            log.info(statIn);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (fileIn != null) {
                try {
                    // The file is closed directly because StatInputStream does not override close,
                    // and the inherited InputStream.close does nothing.
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
