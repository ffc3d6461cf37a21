/*
 * Static helpers for tests that work under a root folder picked from the operating system name.
 * They create folders and files beneath it, overwrite file contents and copy streams. The root is
 * set once when the class loads, so every path given to these helpers is appended to it as is.
 */
package com.priritia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class TestFileUtil {

    private final static int BUF_SIZE = 8192;
    public final static String ISBASEONMOCK = "BaseOnMockSupplier";
    public final static int TIMEOUT = 16;
    public final static String TESTDATA = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW";
    /**
     * Filled by the static block below; it stays empty when the operating system is not one of the
     * three names checked.
     */
    public static String ROOTPATH = "";
    public final static String TESTDATAPATH = "testdata";
    public static String osName = "";

    static {
        ROOTPATH = checkOS();
    }

    /**
     * The path is joined to the root with no separator, so it should start with one: "/data" gives
     * "/opt/apps/data" on Linux. A null path creates the root itself, and mkdir makes only the
     * last folder level.
     */
    public static void createDirectory (String path) {

        File tmpFile = null;
        if (path == null) {
            tmpFile = new File (ROOTPATH);
        }
        else {
            tmpFile = new File (ROOTPATH + path);
        }
        if (!tmpFile.exists()) {
            tmpFile.mkdir ();

        }
    }

    /**
     * Matches the exact "os.name" string, so any other Windows name falls through to the message
     * branch and the root stays empty.
     */
    private static String checkOS () {
        osName = System.getProperty ("os.name");
        if (osName.toString ().equals ("Windows XP")) {
            ROOTPATH = "c:/unittest";
        }
        else if (osName.toString ().equals ("Linux")) {
            ROOTPATH = "/opt/apps";
        }
        else if (osName.toString ().equals ("SunOS")) {
            ROOTPATH = "/opt/apps";
        }
        else {
            System.out.println ("Junit Test is Not Implemented For : " + osName + "!!!!!");
        }

        return ROOTPATH;
    }


    public static File createFile (String path) throws IOException {

        File tmpFile = new File (ROOTPATH + path);
        if (!tmpFile.exists()) {
            tmpFile.createNewFile ();
        }

        return tmpFile;
    }


    /**
     * Writes from offset 0 without truncating, so an older file longer than the new contents keeps
     * its trailing bytes.
     */
    public static void writeFile (File file, byte[] contents)
            throws IOException {
        RandomAccessFile randomAccessFile =
                new RandomAccessFile (file, "rw");

        FileChannel fileChannel = randomAccessFile.getChannel ();

        fileChannel.position (0);

        ByteBuffer byteBuf = ByteBuffer.wrap (contents, 0, contents.length);
        fileChannel.write (byteBuf);

        fileChannel.close ();
        randomAccessFile.close ();
    }

    /**
     * Reads until read returns -1 and writes each chunk of up to 8192 bytes as it arrives; the
     * output stream is closed here, but the input stream is left open for the caller.
     */
    public static void copyFully (OutputStream outs, InputStream ins)
            throws IOException {
        byte[] buffer = new byte[ BUF_SIZE ];
        int count;

        while (true) {
            count = ins.read (buffer, 0, buffer.length);
            if (count == -1)
                break;
            outs.write (buffer, 0, count);
        }

        outs.close ();
    }
}
