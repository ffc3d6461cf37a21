package lorlelin.webTop.device.disksharing.diskClient.internal;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 
 * IMPORTANT :
 *
 *  - to test the writing and truncations, use small files, say 1-2M.
 *  - to test read, use larger files E.g. 200M, with WRITE_POS at the end of the file.
 */
public class WriteBufferTest {
    private static final int FILE_LENGTH = 20000000;  // 20MB only ... since they are sparsed files, this should be OK
    private static final int WRITE_POS   = 10100100;

    public static final String C_DRIVE = "C:";
    public static final String E_DRIVE = "E:";
    public static final String filename = "/ASharedFolder/filetest.ttt";

    public static void main(String[] args) {
        System.out.println("WriteBufferTest --------------- ");

        // With any argument the run only creates the test file. Without arguments it runs the
        // write and read tests.
        if (args.length>0) {
            createTestFile();  //run once to createTestFile
        }
        else {
            File filePointerNew = new File(E_DRIVE + filename);
            File filePointerOld = new File(C_DRIVE + filename);

            System.out.println("Do test..."); //DEBUG
            try {
                //*** WRITE TO FILE         

                testWrite(filePointerOld);

                //*** READ FROM FILE
                
                testRead(filePointerOld, filePointerOld);

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void testWrite(File file) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            int writeStart = WRITE_POS;

            System.out.println("test write 0: "); //DEBUG

            byte[] buf = {10, 11, 12, 13, 14};
            raf.seek(writeStart);
            // Writes 11, 12 and 13 at WRITE_POS. The second write puts 22 to 25 ten bytes further
            // on.
            raf.write(buf, 1, 3); //write at odd position
            System.out.println("test write 10: " + writeStart + ":" + WriteBufferData.getByteString(buf));  //DEBUG

            writeStart += 10;  // 10 bytes from previous write
            buf = new byte[]{20, 21, 22, 23, 24, 25, 26};
            raf.seek(writeStart);
            raf.write(buf, 2, 4); //write at middle
            System.out.println("test write 20: " + writeStart + ":" + WriteBufferData.getByteString(buf));  //DEBUG

            raf.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void testRead(File localFile, File remoteFile) {
        try {
            // Only 3 bytes remain before FILE_LENGTH, so the 15-byte request returns fewer.
            // Filling starts at buf[2], and untouched slots keep the -1 marker.
            int seekPosition = (FILE_LENGTH - 3);
            RandomAccessFile raf = new RandomAccessFile(localFile, "rw");
            byte[] buf = new byte[20];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) -1;
            }
            raf.seek(seekPosition);
            int byteRead = raf.read(buf, 2, 15);
            System.out.println("test read 10: " + seekPosition + ":" + buf.length + ":" + byteRead + ":" + WriteBufferData.getByteString(buf));  //DEBUG
            raf.close();

            raf = new RandomAccessFile(remoteFile, "rw");
            buf = new byte[20];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) -1;
            }
            raf.seek(seekPosition);
            byteRead = raf.read(buf, 2, 15);
            System.out.println("test read 20: " + seekPosition + ":" + buf.length + ":" + byteRead + ":" + WriteBufferData.getByteString(buf));  //DEBUG
            raf.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void createTestFile() {
        try {
            File file = new File(C_DRIVE + filename);
            System.out.println("createTestFile 10: " + file.getAbsolutePath());  //DEBUG
            System.out.println("createTestFile 20 delete: " + file.delete());  //DEBUG
            System.out.println("createTestFile 30 create: " + file.createNewFile());  //DEBUG
            // create an empty file of expected length
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Sets the length without writing any data. testRead reads its last 3 bytes.
            raf.setLength(FILE_LENGTH);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
