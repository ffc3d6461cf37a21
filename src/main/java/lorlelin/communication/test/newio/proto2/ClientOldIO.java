/*
 * Blocking-socket client for the same port-4900 echo protocol. Each of CLIENT_NUMBER threads
 * repeatedly connects, sends five "Hello World Old <i>" messages, reads each reply, disconnects
 * and sleeps five seconds before the next round. Replies are framed only by how they end, so the
 * reader keeps reading until the text ends with "response".
 */
package lorlelin.communication.test.newio.proto2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class ClientOldIO implements Runnable {
    public static final int REQUEST_PERIOD = 500;  // milliseconds sleep between requests
    public static final int CLIENT_NUMBER = 50;

    public ClientOldIO() {
        new Thread(this, "ClientOldIO").start();
    }

    public void run() {
         while (true) {
             doTest();
             try {
                 Thread.sleep(5000);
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

            for (int i = 0; i < 5; i++) {
                dout.write((msg + i).getBytes());
                dout.flush();

                readData = new byte[1024];
                int byteRead = 0;
                int offset = 0;
                String readMsg = null;

                // Reads into the 1024-byte array until the accumulated text ends with "response".
                // For example, sending "Hello World Old 3" expects "Hello World Old 3 - response",
                // which may arrive over several reads.
                do {
                    byteRead = din.read(readData, offset, readData.length - offset);

                    // At end of stream the loop stops with whatever was read. If nothing was read,
                    // offset is 0 and an empty reply is printed.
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
