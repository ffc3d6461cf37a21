/*
 * Computes a position-weighted checksum over a file's bytes, alongside shared constants for
 * compression types, ping message IDs and file attribute flags.
 */
package lorlelin.webTop.device.webDisk;

import java.io.File;
import java.io.FileInputStream;

public class FileHashUtils {

    public static final byte COMPRESSION_TYPE_NONE = 0x00;
    public static final byte COMPRESSION_TYPE_STANDARD = 0x01;
    public static final byte COMPRESSION_TYPE_AUTO_DETECT = 0x02;
    public static final int SERVICE_ID_PING = 135178;
    public static final int MESSAGE_ID_PING_REQUEST = SERVICE_ID_PING;
    /**
     * The response ID is the request ID plus one, so the two stay paired if the service ID
     * changes.
     */
    public static final int MESSAGE_ID_PING_RESPONSE = SERVICE_ID_PING + 1;
    /**
     * The flags are distinct powers of two, so they combine with bitwise OR, e.g. read-only plus
     * hidden is 5.
     */
    public static final int FLAG_READ_ONLY = 1;
    public static final int FLAG_LOCKED = 2;
    public static final int FLAG_HIDDEN = 4;

    /**
     * Computes a simple checksum of the file: the file length plus every unsigned byte
     * multiplied by a weight cycling from 3 to 42. Returns -1 if the file cannot be read.
     */
    public static long getFileHashCode(File f) {
        int buffersize = 8192;
        int x, z;
        // The sum is an int seeded with the length, so large files wrap around before the result
        // is widened to long.
        int r = (int) f.length();

        byte[] b = new byte[buffersize];
        try {
            FileInputStream fin = new FileInputStream(f);
            int len;
            z = 3;
            while ((len = fin.read(b)) != -1) {
                for (int i = 0; i < len; i++) {
                    if (b[i] < 0) {
                        // Maps a signed byte to 0..255, e.g. -1 becomes 255.
                        x = b[i] + 256;
                    } else {
                        x = b[i];
                    }

                    r += x * z++;

                    // The weights run 3 to 42, forty per cycle, so the 41st byte is weighted 3
                    // again.
                    if (z == 43) {
                        z = 3;
                    }

                }
            }
            fin.close();
        } catch (Exception e) {
            return -1;
        }
        return r;
    }

}
