/*
 * Buffers CSV text in memory, either raw or as a zip archive with one entry named data.csv. The
 * expected order is construct, begin (which opens the entry when zipped), write, close (which ends
 * the entry and the archive), then toByteArray. The static zip method does the same in one call
 * for a whole byte array and times it with a StopWatch.
 */
package com.priritia.fileSystem.implementations.crawlFileAdapter;

import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CsvZipper   {
  private static Logger LOGGER = LoggerFactory.getLogger(CrawlFileHandler.class);

	private static final String CSV_FILE_NAME = "data.csv";
	/**
	 * Initial buffer capacity for zip(), read from the priritia4 resource bundle with 300000 bytes
	 * as the default.
	 */
	private static final int MAX_BYTE_ARRAY_OUTPUT_STREAM = 
	        ResourceUtilities.getResourceInt("priritia4", "MaxByteArrayOutPutStream", 300000);
	private final ByteArrayOutputStream byteOutStream;
	private final ZipOutputStream zipOutStream;
	private final OutputStream output;
	private boolean isBegin = false;
	/**
	 * Counts bytes handed to write before compression, so when zipped it is not the size of
	 * toByteArray's result.
	 */
	private long size;

	public CsvZipper(boolean zipped) {
	    byteOutStream = new ByteArrayOutputStream();
	    
		if (zipped) {
			// output and zipOutStream point to the same stream here, so writes go through
			// compression into byteOutStream.
			output = zipOutStream = new ZipOutputStream(byteOutStream);
		} else {
			output = byteOutStream;
			zipOutStream = null;
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		output.write(b, off, len);
		size += len;
	}


	public void write(String string) throws IOException {
		// Uses the platform default charset, so the bytes depend on where the code runs.
		byte[] b = string.getBytes();
		write(b, 0, b.length);
	}

	/**
	 * 开始压缩
	 * 
	 * @throws IOException
	 */
	public synchronized void begin() throws IOException {
		// The isBegin flag makes repeat calls do nothing, so the zip entry is opened at most once.
		if (!isBegin) {
			if (zipOutStream != null) {
				zipOutStream.putNextEntry(new ZipEntry(CSV_FILE_NAME));
			}
			isBegin = true;
		}
	}


	public void flush() throws IOException{
		output.flush();
	}

	/**
	 * The entry must be closed and the archive finished before toByteArray, or the bytes lack the
	 * zip trailer; closing a ByteArrayOutputStream has no effect, so its contents stay readable
	 * afterwards.
	 */
	public void close() {
	    try {	        
            if (zipOutStream != null) {
              zipOutStream.flush();
              zipOutStream.closeEntry();
              zipOutStream.finish();
            }
	        
	    } catch (IOException e1) {
            LOGGER.error("", e1);
        } finally {
            // Each stream closes in its own try so one failure is logged without skipping the next
            // close.
            try {
                if (zipOutStream != null) {
                  zipOutStream.close();
                }
            } catch (IOException e) {
                LOGGER.error("", e);
            }
            try {
                byteOutStream.close();
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }
	}

	public byte[] toByteArray() {
		byte[] bytes = byteOutStream.toByteArray();
		// 512 * 1024 = 524288 bytes; only results larger than this are logged.
		if (bytes.length > 512 * 1024) {
			LOGGER.info("zipper to byte array size: " + bytes.length);
		}
		return bytes;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Compresses message into a single data.csv zip entry; an IOException is logged and whatever
	 * bytes were produced are still returned.
	 */
	public static byte[] zip(final byte[] message) {
	  StopWatch stopWatch = new StopWatch(CsvZipper.class.getSimpleName());
	  stopWatch.begin();
	  ByteArrayOutputStream byteOutStream = null;
	  ZipOutputStream zipOutStream = null;
	    try {
         byteOutStream = new ByteArrayOutputStream(MAX_BYTE_ARRAY_OUTPUT_STREAM);
          zipOutStream = new ZipOutputStream(byteOutStream);
          zipOutStream.putNextEntry(new ZipEntry(CSV_FILE_NAME));
          zipOutStream.write(message, 0, message.length);
        } catch (IOException e) {
          LOGGER.error("", e);
        }finally {
            try {
              if (zipOutStream != null) {
                // closeEntry runs before close so the entry's data is completed before the archive
                // is finished.
                zipOutStream.closeEntry();
                zipOutStream.close();
              }
            } catch (IOException e) {
                LOGGER.error("", e);
            }
            try {
                if (byteOutStream != null) {
                  byteOutStream.close();
                }
            } catch (IOException e) {
                LOGGER.error("", e);
            }
            // Ends the timing in finally, so it is recorded even when compression fails.
            stopWatch.end();
        }
	    return byteOutStream.toByteArray();
	}

}
