/*
 * Tests the local disk by creating a directory and a file under a randomly numbered path, writing
 * ten UTF records, reading them back to compare, and then deleting both. Each failing stage
 * removes what was created and returns its own code, 1201 to 1204 in stage order, and full success
 * returns 3202. init and getEventType only store and return the caller's event type.
 */
package lorlelin.communication.systemalert.server.verifier;

import java.io.File;
import java.io.RandomAccessFile;

public class DiskVerifier implements Verifier
{
    private int eventType = -1;

    private static final String TEST_FILE_PATH_BASE = "C:/DiskVerifier_";
    private static final String TEST_FILE_NAME_BASE = "TestFile_";
    private static final String TEST_MESSAGE = "TEST_MESSAGE_1234567890_TEST_MESSAGE_abcdefg_TEST_MESSAGE";
    private static final int ITERATION_NUM = 10;

    /**
     * init
     *
     * @param eventType int
     */
    public void init(int eventType)
    {
       this.eventType = eventType;
    }

    /**
     * getEventType
     *
     * @return int
     */
    public int getEventType()
    {
       return this.eventType;
    }

    /**
     * terminate
     */
    public void terminate()
    {
    }

    /**
     * verify
     *
     * @return AlertEvent
     */
    public lorlelin.communication.systemalert.b.AlertEvent verify()
    {
        return doVerify();
    }

    /**
     * doVerify
     *
     * @return AlertEvent
     */
    private lorlelin.communication.systemalert.b.AlertEvent doVerify()
    {
        boolean status = true;
        // Math.random() lies in [0, 1), so the cast yields 0 to Integer.MAX_VALUE - 1; for 42 the
        // directory is C:/DiskVerifier_42 and the file inside it is TestFile_42.txt.
        int random = (int)(Math.random() * (double)Integer.MAX_VALUE);

        File file = new File(TEST_FILE_PATH_BASE + random,
                                                    TEST_FILE_NAME_BASE + random + ".txt");
        File dir = new File(TEST_FILE_PATH_BASE + random);

        // Removes any leftover directory and file with the same number first, because mkdirs
        // returns false when the directory already exists.
        deleteFile(dir, file);

        status = dir.mkdirs();
        if(!status)
        {
            deleteFile(dir, file);
            return new lorlelin.communication.systemalert.b.AlertEvent(1201,
                                       System.currentTimeMillis(), "Unable to create directory");
        }

        try
        {
            // createNewFile returns false if the file already exists and throws on an I/O failure;
            // the code treats both as failure.
            status = file.createNewFile();
        }
        catch(Throwable t)
        {
            status = false;
        }

        if(!status)
        {
            deleteFile(dir, file);
            return new lorlelin.communication.systemalert.b.AlertEvent(1202,
                                       System.currentTimeMillis(), "Unable to create file");
        }

        status = testWrite(file);

        if(!status)
        {
            deleteFile(dir, file);
            return new lorlelin.communication.systemalert.b.AlertEvent(1203,
                                       System.currentTimeMillis(), "Unable to write to file");
        }

        status = testRead(file);
        if(!status)
        {
            deleteFile(dir, file);
            return new lorlelin.communication.systemalert.b.AlertEvent(1204,
                                       System.currentTimeMillis(), "Unable to read file");
        }

        deleteFile(dir, file);

        return new lorlelin.communication.systemalert.b.AlertEvent(3202,
                                           System.currentTimeMillis(), "Disk access is OK.");
    }

    private boolean testWrite(File file)
    {
        try
        {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");

            for(int i = 0;i < ITERATION_NUM;++i)
            {
                // writeUTF stores a two-byte length before each string, so testRead must use
                // readUTF in the same order to get the records back.
                raf.writeUTF(i + ":-->" + TEST_MESSAGE);
            }

            raf.close();

            return true;
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    private boolean testRead(File file)
    {
        try
        {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");

            String readMessage = null;
            boolean status = true;

            for(int i = 0;i < ITERATION_NUM;++i)
            {
                // A fresh RandomAccessFile starts at offset 0, so record 0 is read first; running
                // out of data throws EOFException, which the catch turns into false.
                readMessage = raf.readUTF();
                status = readMessage.equals(i + ":-->" + TEST_MESSAGE);

                if(!status)
                {
                    // Stops at the first record that differs, so status stays false and is
                    // returned.
                    break;
                }
            }

            raf.close();

            return status;
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    private void deleteFile(File dir, File file)
    {
        // The file goes first because File.delete cannot remove a non-empty directory; failures
        // are ignored, so calling this when nothing exists does nothing.
        file.delete();
        dir.delete();
    }

    public static void main(String args[])
    {
        DiskVerifier v = new DiskVerifier();
        // Calls doVerify directly, which gives the same result as verify.
        System.out.println("v.: " + v.doVerify().getDescription());
    }
}
