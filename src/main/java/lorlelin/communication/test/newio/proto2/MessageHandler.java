/*
 * Echo step for the proto2 Server. When a client channel is readable, processConnection reads once
 * from it and, if any text arrived, writes that text back with " - response" appended. A read
 * failure or end of stream closes the channel instead of answering.
 */
package lorlelin.communication.test.newio.proto2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class MessageHandler {
    public static void processConnection (SelectionKey key) {
        String result = readMessage(key);

        if (result != null && result.length() > 0) {
            writeMessage(key, result);
        }
    }

    private static String readMessage (SelectionKey key) {
        int nBytes = 0;
        SocketChannel socket = (SocketChannel)key.channel();
        ByteBuffer buf = ByteBuffer.allocate(1024);
        String result = null;

        try {
            // A single read on the non-blocking channel returns only what has arrived, up to 1024
            // bytes, so one call may see part of a message or several merged together.
            nBytes = socket.read(buf);
            buf.flip();
            Charset charset = Charset.forName("us-ascii");
            CharsetDecoder decoder = charset.newDecoder();
            CharBuffer charBuffer = decoder.decode(buf);
            result = charBuffer.toString(); // result contains the message from client

            System.out.println("read nBytes = " + nBytes + ", fPrt: " +
                    socket.socket().getPort() + ", result: " + result
            );

            // This check comes after decoding. At end of stream the buffer is empty, so result is
            // already "" when the exception is thrown, and processConnection skips writing because
            // its length is 0.
            if (nBytes == -1) {
                throw new IOException("No longer connected");
            }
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
            ByteBuffer buffer = ByteBuffer.wrap((ret + " - response").getBytes());
            int nBytes = socket.write(buffer);

            System.out.println("write nBytes = " + nBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
