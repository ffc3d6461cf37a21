/*
 * Polls a fixed servlet path under the given base URL about twice a second for 480000 rounds. Each
 * round records the time, the base string, the server id parsed from the response (or ERROR) and
 * the elapsed milliseconds. Records are appended in batches to a timestamped text file under a
 * fixed directory. main picks the file name, waits a random delay, writes a start line, sets the
 * fields and then calls run. The static writeMessage is also used by SpeedTestClient.
 */
package lorlelin.communication.infrastructure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

/**
 * Client to connect to the security server so that it can test if
 * it is still running or not.
 *
 *
 */
public class SecurityServerTest {

    /**
     * Full request URL, which main builds as the base plus SERVLET_NAME.
     */
    private String urlString = "";

    private String ipString = "";

    private static final String SERVLET_NAME = "/servlet/lorlelin.util.debug.ID";

    private static final String resultDirectoryRoot = "C:/infratrutureTest/securityServer";

    /**
     * Set once in main before the first write and shared by all later writes.
     */
    private static String fileName = null;

    /**
     * Reads exactly 250 bytes. If the stream ends early, read returns -1, which is stored as the
     * byte -1 for the rest of the array. Text after the first 250 bytes is never seen. Bytes are
     * decoded with the platform default charset, and any exception gives null.
     */
    private String callURL(final String urlString) {
        try {
            final URL url = new URL(urlString);
            final URLConnection urlConnection = url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            final InputStream inStream = urlConnection.getInputStream();

            final byte resp[] = new byte[250];
            for (int i = 0; i < resp.length; i++) {
                resp[i] = (byte) inStream.read();
            }
            inStream.close();
            return new String(resp);
        } catch (final Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }

    /**
     * Example: for "…Server Unique ID: A1<br>…" the value starts 18 characters after the label and
     * ends before the next "<br>", giving "A1".
     */
    private String extractServerName(final String resp) {
        final String serverName = "Server Unique ID: ";
        final int serverNameIndex = resp.indexOf(serverName, 0);
        final int serverValueIndexStart = serverNameIndex + serverName.length();
        final int serverValueIndexEnd = resp.indexOf("<br>", serverValueIndexStart);
        // With the label missing, indexOf gives -1 and the start would be 17, so serverNameIndex
        // is checked and not the start.
        if (serverNameIndex < 0 || serverValueIndexEnd < 0) {
            return "ERROR";
        }
        return resp.substring(serverValueIndexStart, serverValueIndexEnd);
    }

    private void run() {
        final Thread t1 = Thread.currentThread();
        long now = 0;
        String resp = null;
        String serverName = null;
        System.out.println("--------------------------------------------------------------");
        // Holds records not yet written; it is cleared after each write.
        Vector result = new Vector(256, 256);
        String message = null;
        boolean isError = false;
        // At 500 ms of pause per round, 480000 rounds last at least about 66.7 hours.
        for (int i = 0; i < 480000; i++) {
            System.out.print("Call, " + new Date() + ", ");
            now = System.currentTimeMillis();
            resp = this.callURL(this.urlString);
            // Elapsed time covers connect, request and the 250-byte read.
            now = System.currentTimeMillis() - now;

            if (resp == null) {
                message = this.ipString + ", " + "ERROR" + ", " + now;
                System.out.print(message);
                result.addElement(new Date() + ", " + message);
                isError = true;
            } else {
                serverName = this.extractServerName(resp);
                message = this.ipString + ", " + serverName + ", " + now;
                System.out.print(message);
                result.addElement(new Date() + ", " + message);
            }

            System.out.println("");

            // After a failed call the buffer is written once it holds 10 or more records;
            // otherwise the limit is 50. For example, 12 successes followed by a failure write 13
            // records at once.
            if (isError) {
                isError = false;
                if (result.size() >= 10) {
                    SecurityServerTest.writeMessage(SecurityServerTest.resultDirectoryRoot, SecurityServerTest.fileName, result);
                    result.removeAllElements();
                }
            } else if (result.size() >= 50) {
                SecurityServerTest.writeMessage(SecurityServerTest.resultDirectoryRoot, SecurityServerTest.fileName, result);
                result.removeAllElements();
            }

            try {
                t1.sleep(500);
            } catch (final Exception exc0) {
            }
        }
    }

    /**
     * Write the given text message to a filename.
     *
     * @param path
     * @param filename
     * @param message
     * @return
     */
    public static boolean writeMessage(final String path, final String filename, final String message) {
        // Wraps the single line in a one-element Vector so that both overloads share one write
        // path.
        final Vector v = new Vector(1, 1);
        v.addElement(message);
        return SecurityServerTest.writeMessage(path, filename, v);

    }// end write.

    /**
     * Write the given vector of strings to the given filename.
     *
     * @param path
     * @param filename
     * @param message
     * @return
     */
    public static boolean writeMessage(final String path, final String filename, final Vector message) {
        // Creates the directory and file if missing, prints every element on its own line into
        // memory with the platform line separator, then appends the bytes to the file. Every
        // element must be a String. Any failure, including a cast failure, prints the trace and
        // returns false.
        try {
            // >> create the directory if it does not exist yet.
            File file = new File(path);
            if (!file.exists()) {
                // The result of mkdirs is ignored; a failure shows up as an exception from
                // createNewFile.
                file.mkdirs();
            }

            file = new File(path, filename);
            if (!file.exists()) {
                file.createNewFile();
            }

            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final PrintWriter pw = new PrintWriter(bout);
            for (int i = 0; i < message.size(); i++) {
                pw.println((String) message.elementAt(i));
            }

            pw.flush();
            final byte[] result = bout.toByteArray();
            pw.close();
            bout.close();

            final RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Seeking to the current length makes the write an append, so earlier batches are
            // kept.
            raf.seek(raf.length());
            raf.write(result);
            raf.close();
            return true;
        } catch (final Exception exc) {
            exc.printStackTrace();
            return false;
        }
    } // end write.

    public static void main(final String[] args) {
        System.out.println("SecurityServerTest");

        if (args == null || args.length <= 0 || args[0] == null || args[0].length() <= 0) {
            System.out.println("Please specify the URL !!!");
            System.exit(-1);
        }


        // Math.random is in [0, 1), so the pause is 0 to 8887 ms.
        int randomWait = (int) (8888 * Math.random());
        System.out.println("Please wait: " + randomWait);
        try {
            final Thread t1 = Thread.currentThread();
            t1.sleep(randomWait);
        } catch (final Exception exc) {}

        // prepare the file name to write the results to.
        SecurityServerTest.fileName = "securityServerTest" + System.currentTimeMillis() + ".txt";

        System.out.println("File Name" + "Please wait: " + SecurityServerTest.fileName);


        final SecurityServerTest securityServerTest = new SecurityServerTest();

        // Writing the start line first creates the file and proves the directory is writable; the
        // program exits with -1 otherwise.
        if (!SecurityServerTest.writeMessage(SecurityServerTest.resultDirectoryRoot, SecurityServerTest.fileName, "Start Test")) {
            System.out.println("Error in wrting to file.");
            System.exit(-1);
        }

        securityServerTest.ipString = args[0];
        securityServerTest.urlString = securityServerTest.ipString + SecurityServerTest.SERVLET_NAME;
        System.out.println("Run Security Server Test: " + securityServerTest.urlString);

        securityServerTest.run();

    }// end main.
}
