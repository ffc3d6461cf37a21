/*
 * Called by the proto3 Server for each readable key. processConnection writes only when
 * readMessageNew returns non-empty text. Because readMessageNew loops until the marker, a message
 * split across several TCP segments is still answered once, but the selector's thread serves no
 * other client while it waits. A failed read or a message longer than 1024 bytes closes the
 * channel.
 */
package lorlelin.communication.test.newio.proto3;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Reads one message up to the "*" marker straight from the non-blocking channel, then writes it back
 * with " - response" appended.
 */
public class MessageHandler {
    public static void processConnection (SelectionKey key) {
        String result = readMessageNew(key);

        if (result != null && result.length() > 0) {
            writeMessage(key, result);
        }
    }

    private static String readMessageNew (SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel)key.channel();
        // ByteBuffer.wrap lets the channel read straight into the array at the current offset.
        String result = null;

        try {
            byte[] data = new byte[1024];
            int offset = 0;
            int dataRead = 0;

            do {
                System.out.println("ddddd * new 10 ");
                System.out.println("ddddd * new 11");
                // Once 1024 bytes are held without a "*", the remaining window would be
                // zero-length and every read would return 0, so the message is rejected instead.
                if (offset == data.length) {
                    throw new IOException("Message exceeds buffer");
                }
                // On the non-blocking channel, read returns 0 when no data is waiting, and the
                // loop simply tries again until more bytes or the marker arrive.
                dataRead = socketChannel.read(ByteBuffer.wrap(data, offset, data.length - offset));

                System.out.println("ddddd * new 12");

                if (dataRead == -1) {
                    throw new IOException("No longer connected a");
                }
                offset += dataRead;
                // The whole prefix is rebuilt after each read so the endsWith check sees the full
                // text. For example, reads of "Hello World Old 1" and then " *" give "Hello World
                // Old 1 *", which ends the loop.
                result = new String(data, 0, offset);
            } while (!result.endsWith("*")); // read the complete message

            System.out.println("read nBytes = " + offset + ", fPrt: " +
                    socketChannel.socket().getPort() + ", result: " + result
            );
        } catch (IOException e) {
            // On failure, result keeps any text decoded before the error and the channel is
            // closed. In that case processConnection may still call writeMessage, whose write on
            // the closed channel throws and is only printed.
            System.out.println("Error in readMessage: ");
            System.out.println(e);

            try {
                socketChannel.close();
            } catch (Throwable t) {
            }
        }

        return result;
    }

    private static String readMessage (SelectionKey key) {
        int nBytes = 0;
        SocketChannel socketChannel = (SocketChannel)key.channel();
        Socket socket = socketChannel.socket();
        DataInputStream din = null;
        String result = null;

        try {
            socket = socketChannel.socket();
            din = new DataInputStream(socket.getInputStream());
            byte[] data = new byte[1024];
            int offset = 0;
            int dataRead = 0;

            do {
                System.out.println("ddddd * 10 ");
                System.out.println("ddddd * 11");
                dataRead = din.read(data, offset, data.length - offset);

                System.out.println("ddddd * 12");

                if (dataRead == -1) {
                    throw new IOException("No longer connected a");
                }
                offset += dataRead;
                result = new String(data, 0, offset);
            } while (!result.endsWith("*")); // read the complete message

            System.out.println("read nBytes = " + offset + ", fPrt: " +
                    socket.getPort() + ", result: " + result
            );
            din.close();
        } catch (IOException e) {
            System.out.println("Error in readMessage: ");
            System.out.println(e);

            try {
                socket.close();
            } catch (Throwable t) {
            }
        }

        return result;
    }

    private static void writeMessage (SelectionKey key, String ret) {
        try {
            SocketChannel socket = (SocketChannel)key.channel();
            // The reply is the message plus " - response", the suffix ClientOldIO waits for. On
            // the non-blocking channel, write may accept fewer bytes than the buffer holds, and
            // nBytes reports how many it took.
            ByteBuffer buffer = ByteBuffer.wrap((ret + " - response").getBytes());
            int nBytes = socket.write(buffer);

            System.out.println("write nBytes = " + nBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
