/*
 * Measures transfer speed against SpeedTestServer over one socket. Each round downloads DATA_SIZE
 * bytes, then uploads DATA_SIZE bytes, and times each transfer. The log lines are appended to a
 * timestamped file through SecurityServerTest.writeMessage in batches of 50. Any I/O exception in
 * a transfer leaves init, which ends the test, and main prints the trace. The two transfer methods
 * must run in this request/response order because the server reads one int command before each
 * transfer.
 */
package lorlelin.communication.infrastructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

public class SpeedTestClient {

    private String serverIP = null;

    /**
     * Records go under this fixed directory.
     */
    private static final String resultDirectoryRoot = "C:/infratrutureTest/connectionServer";

    /**
     * Set in main before init runs.
     */
    private static String fileName = null;

    private void init(final String serverIPL) throws Exception {
        this.serverIP = serverIPL;
        final Socket socket = new Socket(this.serverIP, SpeedTestServer.PORT_NUM);
        final DataInputStream din = new DataInputStream(socket.getInputStream());
        final DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
        // Each buffer is 5,000,000 bytes, about 10 MB together.
        final byte[] dataRead = new byte[SpeedTestServer.DATA_SIZE];
        final byte[] dataWrite = new byte[SpeedTestServer.DATA_SIZE];
        for (int i = 0; i < dataWrite.length; i++) {
            // Only the size matters; the fill byte is a constant.
            dataWrite[i] = 8;
        }

        Vector result = new Vector(128, 128);
        String message = null;

        // Each round adds two records, so with a limit of 50 the file is written every 25 rounds.
        for (int i = 0; i < 100000; i++) {
            System.out.println("test..." + i);
            // do download.
            message = this.doDownload(dout, din, dataRead);
            if (message != null) {
                result.addElement(message);
            }

            // do upload.
            message = this.doUpload(dout, din, dataWrite);
            if (message != null) {
                result.addElement(message);
            }

            if (result.size() >= 50) {
                SecurityServerTest.writeMessage(SpeedTestClient.resultDirectoryRoot, SpeedTestClient.fileName, result);
                result.removeAllElements();
            }

            try {
                final Thread t1 = Thread.currentThread();
                t1.sleep(200);
            } catch (final Exception e1) {};
        }
    }

    /**
     * Return the string to write to file.
     */
    private String doUpload(final DataOutputStream dout, final DataInputStream din, final byte[] dataWrite) throws Exception {
        // The server treats any int other than STATUS_RESPONSE as an upload header, reads
        // DATA_SIZE bytes and answers STATUS_GOT_DATA. The timing runs until that answer arrives.
        long time = System.currentTimeMillis();
        dout.writeInt(SpeedTestServer.STATUS_REQUEST);
        dout.write(dataWrite);
        dout.flush();
        final int status = din.readInt();
        if (status == SpeedTestServer.STATUS_GOT_DATA) {
            time = System.currentTimeMillis() - time;
            // DATA_SIZE / time is bytes per millisecond, which equals kilobytes (1000 bytes) per
            // second. For example, 5,000,000 bytes in 2000 ms gives 2500. Integer division drops
            // the fraction, and a time of 0 ms throws ArithmeticException out of init.
            System.out.println("Upload success   : " + SpeedTestServer.DATA_SIZE + " : " + time + " : " + (SpeedTestServer.DATA_SIZE / time) + ", kb/sec");
            return "upload  , " + new Date() + ", " + SpeedTestServer.DATA_SIZE + ", " + time + ", " + (SpeedTestServer.DATA_SIZE / time) + ", " + "kb/sec";
        }

        System.out.println("Upload Error");
        return "upload, " + new Date() + ", " + SpeedTestServer.DATA_SIZE + ", " + time + ", ERROR, " + "kb/sec";
    }


    /**
     * Return the string value to write to io file.
     */
    private String doDownload(final DataOutputStream dout, final DataInputStream din, final byte[] dataRead) throws Exception {
        // readFully blocks until all DATA_SIZE bytes arrive and throws EOFException if the stream
        // ends first, so a returned line always means a complete download.
        long time = System.currentTimeMillis();
        dout.writeInt(SpeedTestServer.STATUS_RESPONSE);
        dout.flush();
        din.readFully(dataRead);
        time = System.currentTimeMillis() - time;
        System.out.println("Download success : " + SpeedTestServer.DATA_SIZE + " : " + time + " : " + (SpeedTestServer.DATA_SIZE / time) + ", kb/sec");
        return "download, " + new Date() + ", " + SpeedTestServer.DATA_SIZE + ", " + time + ", " + (SpeedTestServer.DATA_SIZE / time) + ", " + "kb/sec";
    }

    public static void main(final String[] args) {
        System.out.println("SpeedTestClient");
        if (args == null || args.length <= 0 || args[0] == null || args[0].length() <= 0) {
            System.out.println("Please specify Server IPAddress");
            System.exit(-1);
        }


        // prepare the file name to write the results to.
        SpeedTestClient.fileName = "connectionServerTest" + System.currentTimeMillis() + ".txt";

        try {
            final SpeedTestClient stc = new SpeedTestClient();
            // Any exception, including a failed connection, ends the test and is printed here.
            stc.init(args[0]);
        } catch (final Exception e) {
            e.printStackTrace();
        } // end try/catch.
    }
}
