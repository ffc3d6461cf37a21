/*
 * Blocking-socket client for the proto3 servers on port 4900. Each of CLIENT_NUMBER threads loops
 * forever: it connects, exchanges LOOP_NUMBER request/reply pairs, disconnects and pauses three
 * seconds. Each request ends with "*" because the proto3 handlers keep reading until that
 * character. Each reply is read until it ends with "response".
 */
package lorlelin.communication.test.newio.proto3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class ClientOldIO implements Runnable {
    public static final int REQUEST_PERIOD = 100;  // milliseconds sleep between requests
    public static final int CLIENT_NUMBER = 5;
    public static final int LOOP_NUMBER = 5;

    public ClientOldIO() {
        new Thread(this, "ClientOldIO").start();
    }

    public void run() {
         while (true) {
             doTest();
             try {
                 Thread.sleep(3000);
             } catch (Exception e) {
             }
         }
    }

    private void doTest() {
        Socket socket = null;
        DataInputStream din = null;
        DataOutputStream dout = null;

        try {
            socket = new Socket("127.0.0.1", 4900);
            din = new DataInputStream(socket.getInputStream());
            dout = new DataOutputStream(socket.getOutputStream());
            byte[] readData = new byte[1024];
            String msg = "Hello World Old ";

            for (int i = 0; i < LOOP_NUMBER; i++) {
                // For example, i = 2 sends "Hello World Old 2 *", and the server echoes "Hello
                // World Old 2 * - response".
                dout.write((msg + i + " *").getBytes());
                dout.flush();

                readData = new byte[1024];
                int byteRead = 0;
                int offset = 0;
                String readMsg = null;

                // The reply may arrive over several reads, so bytes accumulate at offset until the
                // text ends with "response" or the stream ends.
                do {
                    byteRead = din.read(readData, offset, readData.length - offset);

                    // At end of stream whatever was collected is printed; if offset is still 0,
                    // that is an empty string.
                    if (byteRead == -1) {
                        break;
                    }
                    offset += byteRead;
                    readMsg = new String(readData, 0, offset);
                } while (!readMsg.endsWith("response"));

                System.out.println("Got: " + new String(readData, 0, offset));
                Thread.sleep(REQUEST_PERIOD);
            }

            din.close();
            dout.close();
            socket.close();
            System.out.println("Close Connection, fPort: " + socket.getLocalPort());
        } catch (Exception e) {
            System.out.println("Error in doTest: " + e);
        }
    }

    public static void main(String[] args) {
        for (int i = 0; i < CLIENT_NUMBER; i++)
            new ClientOldIO();
    }
}
